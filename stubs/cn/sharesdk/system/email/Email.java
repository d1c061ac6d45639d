/*
 * Stand-in for ShareSDK's e-mail platform (the real SDK can't be had): only its name is used.
 */
package cn.sharesdk.system.email;

public class Email {
    public static final String NAME = "Email";
}
