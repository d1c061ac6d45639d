/*
 * Builds share and third-party login flows on ShareSDK's OnekeyShare and the shared
 * PopuWindowUtils popup. In the popup from showSharePopuWindow, each button logs an analytics
 * event and starts closing the popup. Most buttons then go through sharePost to showSharePost,
 * which shares to the chosen platform, while the copy-link button only copies the URL. The popup
 * from login has buttons that ask ShareSDK for the platform user through getUserInfo. The listener
 * packs the completed account into a PlatformObject and posts it to a static Handler, which binds
 * it through HtAppcation.bindPlatform and stores the session on success.
 */
package com.melberex.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alibaba.fastjson.JSON;
import com.analytics.tracker.AnalyticsEvents;
import com.melberex.app.HtAppcation;
import com.melberex.app.R;
import com.melberex.model.PlatformObject;
import com.melberex.model.res.ResUserObject;
import com.melberex.session.UserSession;
import com.melberex.utils.PopuWindowUtils.PopuLocation;
import com.melberex.utils.PopuWindowUtils.PopuMode;
import com.melberex.utils.PopuWindowUtils.PopuParams;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.onekeyshare.OnekeyShare;
import com.melberex.utils.onekeyshare.OnekeyShareTheme;
import com.statistics.tracker.EventStatistics;

import java.io.File;
import java.util.HashMap;

public class ShareUtils {


    /**
     * 快捷分享
     */
    public static void post(String title, String text, String url, String path,
                            Context mContext) {
        // Lets the user choose the platform in OnekeyShare's dialog, with QQ hidden and the
        // classic theme; unlike showSharePost, it sets no platform and leaves silent mode off.
        OnekeyShare oks = new OnekeyShare();
        // title标题
        oks.setTitle(title);
        // titleUrl是标题的网络链接
        oks.setTitleUrl(url);
        // text是分享文本
        oks.setText(text);
        // imagePath是图片的本地路径
        oks.setImagePath(path);
        // The same local path is passed as both image path and file path, and url serves as title
        // link, share link and site link.
        oks.setFilePath(path);
        oks.setUrl(url);

        oks.setSite(title);
        oks.setSiteUrl(url);

        oks.setDialogMode();

        oks.setSilent(false);

        oks.addHiddenPlatform(QQ.NAME);

        oks.setTheme(OnekeyShareTheme.CLASSIC);

        oks.show(mContext);
    }

    /**
     * 组装本地图片路径后按指定平台分享
     */
    public static void sharePost(final Context context, final String platform, final String title, final String content, final String url, final String path) {
        // The local image path is rebuilt from FileUtils.getFileName(path), prefixed with
        // FileUtils.initPath() only while external storage is mounted and with an empty string
        // otherwise.
        final String fileName = FileUtils.getFileName(path);
        String dir = "";
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            dir = FileUtils.initPath();
        }
        String filePath = dir + fileName;
        // A null or empty path ends with an empty filePath, so showSharePost receives no image.
        if (path == null || path.equals(""))
            filePath = "";

        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND);// 设置分享行为
        if (path != null && !path.equals("")) {
            File f = new File(filePath);
            if (f != null && f.exists() && f.isFile()) {
                Uri u = Uri.fromFile(f);
                share_intent.putExtra(Intent.EXTRA_STREAM, u);
                share_intent.setType("image/*");
            }
        } else {
            share_intent.setType("text/plain");
        }
        share_intent.putExtra(Intent.EXTRA_SUBJECT, content);
        share_intent.putExtra(Intent.EXTRA_TEXT, content);
        share_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // showSharePost receives the rebuilt filePath rather than the caller's path.
        showSharePost(context, platform, title, content, url, filePath);
    }

    public static void showSharePost(final Context context, final String platform, final String title, final String content, final String url, final String path) {
        // Shares straight to the one platform named by the caller, with silent mode on, instead of
        // the chooser dialog used by post.
        OnekeyShare oks = new OnekeyShare();

        oks.setTitle(title);
        // titleUrl是标题的网络链接
        oks.setTitleUrl(url);
        // text是分享文本
        oks.setText(content);
        // imagePath是图片的本地路径
        oks.setImagePath(path);
        oks.setFilePath(path);
        oks.setUrl(url);

        oks.setSite(title);
        oks.setSiteUrl(url);

        oks.setSilent(true);

        oks.setPlatform(platform);

        oks.show(context);
    }

    /**
     * 显示分享按钮, 和获取分享内容填充
     *
     * @param mContext -上下文
     * @param view     -弹窗定位的参考视图
     * @param title    -标题
     * @param content  -内容
     * @param url      -链接
     * @param picPath  -图片路径
     * @param mode     -1 使用普通分享布局，其他值使用另一种分享布局
     */
    public static void showSharePopuWindow(final Context mContext, View view,
                                           final String title, final String content,
                                           final String url, final String picPath, int mode) {
        // mode 1 picks layout_share_popwindow with a px75 offset; any other value picks
        // layout_share_deal_popwindow with px80. PopuLocation(view, 0, 0, -offset, Anchor) means
        // no self view id, x 0 and y minus the offset, so the panel drops down from view shifted
        // up by that many pixels. The empty title leaves the layout's tvName text unchanged. Every
        // button id below must exist in the chosen layout, because a listener is set on each one.
        PopuWindowUtils.showBasePopuWindow(mContext,
                PopuWindowUtils.Mode.FROM_TOP, mode == 1 ? R.layout.layout_share_popwindow : R.layout.layout_share_deal_popwindow,
                new PopuLocation(view, 0, 0, mode == 1 ? -mContext.getResources().getDimensionPixelOffset(R.dimen.px75) : -mContext.getResources().getDimensionPixelOffset(R.dimen.px80),
                        PopuMode.Anchor), "",
                new PopuParams(R.id.btnWeChatMoments, new View.OnClickListener() {// 朋友圈
                    public void onClick(View v) {
                        // Each button logs the event "share" with its platform label to both
                        // trackers and starts closing the popup before it acts; all eight buttons
                        // follow this order.
                        EventStatistics.onEvent(mContext, "share", "朋友圈");
                        AnalyticsEvents.onEvent(mContext, "share", "朋友圈");
                        PopuWindowUtils.dismiss();
                        sharePost(mContext, WechatMoments.NAME, title, content, url, picPath);
                    }
                }), new PopuParams(R.id.btnWeChat,
                        new View.OnClickListener() {// 微信
                            public void onClick(View v) {
                                EventStatistics.onEvent(mContext, "share", "微信");
                                AnalyticsEvents.onEvent(mContext, "share", "微信");
                                PopuWindowUtils.dismiss();
                                sharePost(mContext, Wechat.NAME, title, content, url, picPath);
                            }
                        }), new PopuParams(R.id.btnSinaWeiBo,
                        new View.OnClickListener() {// 新浪微博
                            public void onClick(View v) {
                                EventStatistics.onEvent(mContext, "share", "新浪微博");
                                AnalyticsEvents.onEvent(mContext, "share", "新浪微博");
                                PopuWindowUtils.dismiss();
                                ShareUtils.sharePost(mContext,
                                        SinaWeibo.NAME, title, content, url, picPath);
                            }
                        }), new PopuParams(R.id.btnFaceBook,
                        new View.OnClickListener() {// facebook
                            public void onClick(View v) {
                                EventStatistics.onEvent(mContext, "share", "facebook");
                                AnalyticsEvents.onEvent(mContext, "share", "facebook");
                                PopuWindowUtils.dismiss();
                                ShareUtils.sharePost(mContext,
                                        Facebook.NAME, title, content, url, picPath);
                            }
                        }), new PopuParams(R.id.btnEmail,
                        new View.OnClickListener() {// 邮件
                            public void onClick(View v) {
                                EventStatistics.onEvent(mContext, "share", "邮件");
                                AnalyticsEvents.onEvent(mContext, "share", "邮件");
                                PopuWindowUtils.dismiss();
                                // Only the email body has its newlines turned into <br/> tags; the
                                // other platforms get content unchanged.
                                ShareUtils.sharePost(mContext,
                                        Email.NAME, title, content.replaceAll("\n", "<br/>"), url, picPath);
                            }
                        }), new PopuParams(R.id.btnLinks,
                        new View.OnClickListener() {// 复制链接
                            public void onClick(View v) {
                                EventStatistics.onEvent(mContext, "share", "复制链接");
                                AnalyticsEvents.onEvent(mContext, "share", "复制链接");
                                PopuWindowUtils.dismiss();
                                // Copying the link never calls sharePost; only url is used.
                                CommonUtil.copyToClipboard(mContext, url);
                            }
                        }), new PopuParams(R.id.btnQQ,
                        new View.OnClickListener() {// QQ
                            public void onClick(View v) {
                                EventStatistics.onEvent(mContext, "share", "qq");
                                AnalyticsEvents.onEvent(mContext, "share", "qq");
                                PopuWindowUtils.dismiss();
                                ShareUtils.sharePost(mContext,
                                        QQ.NAME, title, content, url, picPath);
                            }
                        }), new PopuParams(R.id.btnQzone,
                        new View.OnClickListener() {// Qzone
                            public void onClick(View v) {
                                EventStatistics.onEvent(mContext, "share", "Qzone");
                                AnalyticsEvents.onEvent(mContext, "share", "Qzone");
                                PopuWindowUtils.dismiss();
                                ShareUtils.sharePost(mContext, QZone.NAME, title, content, url, picPath);
                            }
                        }));


    }

    /**
     * new Handler() binds to the Looper of the thread that first initialises ShareUtils, so
     * handleMessage runs there. login posts to it so that the binding and UI work run on that
     * thread, whatever thread ShareSDK calls onComplete on.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 0 is handled, and its obj must be a PlatformObject as built in login.
            switch (msg.what) {
                case 0:
                    PlatformObject object = (PlatformObject) msg.obj;
                    HtAppcation.bindPlatform(null, object, new IOAuthCallBack() {
                        @Override
                        public void getIOAuthCallBack(String response) {
                            // DialogUtils.dismiss runs first on both success and failure.
                            DialogUtils.dismiss();
                            try {
                                // response must not be null; any parse or UI failure is swallowed
                                // silently.
                                ResUserObject user = JSON.parseObject(response.toString(), ResUserObject.class);
                                // error_code "0" is the only success case. The user goes into
                                // UserSession, the platform type and id are saved under
                                // sp_login_type and sp_login_id, and a change_broadcast intent
                                // with type login_status tells receivers the login changed. Any
                                // other code shows error_message.
                                if ("0".equals(user.error_code)) {
                                    // 保存用户信息
                                    UserSession.getInstance().setUser(user.data);
                                    // plattype stays null for platforms other than the three named
                                    // in login; SPUtils.put then throws on it, and the catch below
                                    // absorbs that after setUser has already run.
                                    SPUtils.put(HtAppcation.getInstance(), "sp_login_type", object.plattype);
                                    SPUtils.put(HtAppcation.getInstance(), "sp_login_id", object.userid);
                                    Intent intent = new Intent("change_broadcast");
                                    intent.putExtra("type", "login_status");
                                    HtAppcation.getInstance().sendBroadcast(intent);
                                    ToastUtils.show(HtAppcation.getInstance(), R.string.login_success);
                                } else {
                                    ToastUtils.show(HtAppcation.getInstance(), user.error_message);
                                }
                            } catch (Exception e) {

                            }
                        }

                        @Override
                        public void getFaileCallBack(String message) {
                            // On failure only the dialog closes and the message is shown; nothing
                            // is saved.
                            DialogUtils.dismiss();
                            ToastUtils.show(HtAppcation.getInstance(), message);
                        }
                    });
            }
        }
    };

    /**
     * Shows the login popup and turns a completed authorisation into a PlatformObject that is
     * posted to the handler. onError and onCancel do nothing, and a null platform is ignored.
     */
    public static void login(Context mContext, View view, String title) {
        showLoginPopuWindow(mContext, view, title, new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                if (platform != null) {
                    Log.e("tg", platform.getName());
                    Log.e("tg", platform.getDb().getUserId());
                    Log.e("tg", platform.getDb().getUserName());
                    Log.e("tg", platform.getDb().getUserIcon());
                    PlatformObject object = new PlatformObject();
                    object.userid = platform.getDb().getUserId();
                    object.token = platform.getDb().getToken();
                    object.nickname = platform.getDb().getUserName();
                    object.icon = platform.getDb().getUserIcon();
                    // Platform names map to plattype codes: SinaWeibo 0, Wechat 1, QQ 2. For
                    // SinaWeibo the token also replaces userid, so the id saved later is the
                    // token. Any other name leaves plattype unset.
                    switch (platform.getName()) {
                        case "SinaWeibo":
                            object.plattype = "0";
                            object.userid = platform.getDb().getToken();
                            break;
                        case "Wechat":
                            object.plattype = "1";
                            break;
                        case "QQ":
                            object.plattype = "2";
                            break;
                    }
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = object;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {

            }

            @Override
            public void onCancel(Platform platform, int i) {

            }
        });
    }

    /**
     * 显示三方登录按钮
     */
    public static void showLoginPopuWindow(final Context mContext, View view, String title, final PlatformActionListener platformActionListener) {
        // Uses the same drop-down placement as the ordinary share popup, shifted up by px75, with
        // the login layout; the title goes into tvName unless it is empty. Each of the three
        // buttons starts closing the popup and requests that platform's user through getUserInfo,
        // so the result reaches the listener given here.
        PopuWindowUtils.showBasePopuWindow(mContext,
                PopuWindowUtils.Mode.FROM_TOP, R.layout.layout_login_popwindow,
                new PopuLocation(view, 0, 0, -mContext.getResources().getDimensionPixelOffset(R.dimen.px75),
                        PopuMode.Anchor), title,
                new PopuParams(R.id.btnSinaWeiBo,
                        new View.OnClickListener() {// 新浪微博
                            public void onClick(View v) {
                                PopuWindowUtils.dismiss();
                                getUserInfo(mContext,
                                        SinaWeibo.NAME, platformActionListener);
                            }
                        }), new PopuParams(R.id.btnWeChat,
                        new View.OnClickListener() {// 微信
                            public void onClick(View v) {
                                PopuWindowUtils.dismiss();
                                getUserInfo(mContext,
                                        Wechat.NAME, platformActionListener);
                            }
                        }), new PopuParams(R.id.btnQQ,
                        new View.OnClickListener() {// QQ
                            public void onClick(View v) {
                                PopuWindowUtils.dismiss();
                                getUserInfo(mContext,
                                        QQ.NAME, platformActionListener);
                            }
                        }));
    }

    /**
     * Looks up the ShareSDK platform by its NAME constant; the listener is attached before
     * showUser because the result is delivered to it.
     */
    public static void getUserInfo(Context context, String type, PlatformActionListener platformActionListener) {
        Platform platform = ShareSDK.getPlatform(context, type);
        platform.setPlatformActionListener(platformActionListener);
        // showUser(null) asks for the authorised account's own profile rather than another user's.
        platform.showUser(null);
    }
}
