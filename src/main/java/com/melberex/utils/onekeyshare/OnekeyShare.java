/*
 * Each setter stores a value in one parameter map under a key that Platform.ShareParams reads. The
 * instance also keeps a set of hidden names, a silent flag and a target name. show either shares
 * at once or builds a chooser from the fixed platform list. Every share from the instance uses the
 * same map, so values set before show go to whichever platform is picked. setDialogMode and
 * setTheme accept calls but change nothing.
 */
package com.melberex.utils.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

/**
 * One-key share (ShareSDK's OnekeyShare module, kept in the app): collects what to share, then
 * shares it to the given platform when silent, or to the one picked from a chooser dialog. The
 * outcome is shown as a toast.
 */
public class OnekeyShare {

    /**
     * PLATFORMS and LABELS are parallel arrays: the label at index i names the platform at index
     * i, so the two must always change together.
     */
    private static final String[] PLATFORMS = {Wechat.NAME, WechatMoments.NAME, SinaWeibo.NAME, QQ.NAME,
            QZone.NAME, Facebook.NAME, Email.NAME};
    private static final String[] LABELS = {"微信", "微信朋友圈", "新浪微博", "QQ", "QQ空间", "Facebook", "邮件"};

    /**
     * If a setter is called twice, only its last value stays, and a null value is stored as given.
     */
    private final HashMap<String, Object> params = new HashMap<String, Object>();
    /**
     * Names listed here are left out of the chooser; a name that is not in PLATFORMS has no
     * effect.
     */
    private final Set<String> hidden = new HashSet<String>();
    private boolean silent;
    private String platform;

    public void setTitle(String title) {
        params.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        params.put("titleUrl", titleUrl);
    }

    public void setText(String text) {
        params.put("text", text);
    }

    public void setImagePath(String imagePath) {
        params.put("imagePath", imagePath);
    }

    public void setFilePath(String filePath) {
        params.put("filePath", filePath);
    }

    public void setUrl(String url) {
        params.put("url", url);
    }

    public void setSite(String site) {
        params.put("site", site);
    }

    public void setSiteUrl(String siteUrl) {
        params.put("siteUrl", siteUrl);
    }

    /** The chooser is always a dialog here. */
    public void setDialogMode() {
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void addHiddenPlatform(String name) {
        hidden.add(name);
    }

    /** There is one look only. */
    public void setTheme(OnekeyShareTheme theme) {
    }

    public void setPlatform(String name) {
        platform = name;
    }

    public void show(final Context context) {
        // Silent sharing needs a platform; if silent is set without setPlatform, the chooser is
        // shown instead.
        if (silent && platform != null) {
            share(context, platform);
            return;
        }
        // names is filled in step with labels, so the index the dialog passes back picks the
        // matching platform; for example, with QQ hidden, index 3 is QZone.
        final List<String> names = new ArrayList<String>();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < PLATFORMS.length; i++) {
            if (!hidden.contains(PLATFORMS[i])) {
                names.add(PLATFORMS[i]);
                labels.add(LABELS[i]);
            }
        }
        new AlertDialog.Builder(context).setItems(labels.toArray(new String[0]),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        share(context, names.get(which));
                    }
                }).show();
    }

    private void share(Context context, String name) {
        // The toasts use the application context, which outlives the activity that started the
        // share.
        final Context app = context.getApplicationContext();
        Platform target = ShareSDK.getPlatform(context, name);
        target.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                Toast.makeText(app, "分享成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Platform platform, int action, Throwable t) {
                Toast.makeText(app, "分享失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(Platform platform, int action) {
                Toast.makeText(app, "分享已取消", Toast.LENGTH_SHORT).show();
            }
        });
        // The result arrives later through the listener attached above, which is why the listener
        // must be set before share is called.
        target.share(new Platform.ShareParams(params));
    }
}
