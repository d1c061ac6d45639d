/*
 * Stand-in for ShareSDK's QQ platform (the real SDK can't be had): only its name is used.
 */
package cn.sharesdk.tencent.qq;

public class QQ {
    public static final String NAME = "QQ";
}
