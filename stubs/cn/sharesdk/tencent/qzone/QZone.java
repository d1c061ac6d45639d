/*
 * Stand-in for ShareSDK's QZone platform (the real SDK can't be had): only its name is used.
 */
package cn.sharesdk.tencent.qzone;

public class QZone {
    public static final String NAME = "QZone";
}
