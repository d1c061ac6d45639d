/*
 * Stand-in for the WeChat SDK's WXMediaMessage, as ShareSDK repackages it (not served).
 */
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {

    /** The payload of a message: a link, an image, app data and so on. */
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
}
