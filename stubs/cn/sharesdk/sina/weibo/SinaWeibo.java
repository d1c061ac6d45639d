/*
 * Stand-in for ShareSDK's Sina Weibo platform (the real SDK can't be had): only its name is used.
 */
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
