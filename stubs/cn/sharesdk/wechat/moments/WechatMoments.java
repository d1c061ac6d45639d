/*
 * Stand-in for ShareSDK's WeChat Moments platform (the real SDK can't be had): only its name is used.
 */
package cn.sharesdk.wechat.moments;

public class WechatMoments {
    public static final String NAME = "WechatMoments";
}
