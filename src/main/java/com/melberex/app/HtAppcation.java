/*
 * Sets up app-wide services when the process starts: the image loader with its disk cache, push
 * messaging, the sharing SDK and crash logging. It also offers static helpers for the rest of the
 * app. The like helpers turn the current like state of an item into an add or remove action and
 * post it through XUtilsPost to the given callback. bindPlatform posts an account-binding request,
 * and getEmojiMap maps bracketed emoji tags to drawables. setOnDoubleClickListener tells single
 * clicks from double clicks with a timer thread and a Handler.
 */
package com.melberex.app;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.melberex.model.BlueprintObject;
import com.melberex.model.CommentObject;
import com.melberex.model.DiscountObject;
import com.melberex.model.PlatformObject;
import com.melberex.session.UserSession;
import com.melberex.utils.DialogUtils;
import com.melberex.utils.OnDoubleClickListener;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;
import com.melberex.utils.log.CrashHandler;
import com.melberex.utils.log.FLog;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import lib.http.client.core.RequestParams;

/** @ClassName: HtAppcation */
public class HtAppcation extends Application {

    /**
     * Number of emoji in getEmojiMap.
     * Shared and mutable, since it is not final, so any class can change it for every caller.
     */
    public static int emojiCount = 103;
    /**
     * Number of emoji on one page of the emoji grid; also shared and not final.
     */
    public static int emojisPerPage = 20;

    private Map<String, Integer> emojis = new LinkedHashMap<String, Integer>();
    /**
     * Set in onCreate and never cleared, so getInstance returns null for any code that runs before
     * the Application is created.
     */
    private static HtAppcation instance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        FLog.e("HtAppcation", "onCreate");
        // Stored before the SDKs below are initialised, so code reached from those init calls can
        // already use getInstance.
        instance = this;

        //初始化ImageLoader
        initImageLoader(getApplicationContext());

        // Push must be initialised here, in the Application, so it is ready before any Activity
        // starts.
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);

        // 初始化ShareSDK
        ShareSDK.initSDK(this);

        //启动崩溃日志记录服务
        CrashHandler.getInstance().init(getApplicationContext());
    }

    /**
     * Static, so it can be called again with any Context, but it only needs to run once, before
     * the first ImageLoader.getInstance() display call.
     */
    public static void initImageLoader(Context context) {
        // The folder is named relative to the app's own cache location chosen by StorageUtils, and
        // images persist there across launches.
        File cacheDir = StorageUtils.getOwnCacheDirectory(context, "/.melberex/image/");  //获取到缓存的目录地址

        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);

        // Thread.NORM_PRIORITY is 5, so loader threads run at priority 3, below the UI thread.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        // Keeps a single decoded size per image URI in memory, so the same image shown at two
        // sizes does not take twice the memory.
        config.denyCacheImageMultipleSizesInMemory();
        // Disk files are named by the MD5 of the image URI, so any URI maps to a flat, safe file
        // name.
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 Mb
        config.diskCache(new UnlimitedDiskCache(cacheDir));   //自定义缓存路径
        // LIFO loads the most recently requested images first, which favours rows that have just
        // scrolled into view.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }

    public static HtAppcation getInstance() {
        return instance;
    }

    /**
     * Delegates to UserSession, so the answer is only as current as that session's state.
     */
    public static boolean isLoggedIn() {
        return UserSession.getInstance().isLoggedIn();
    }

    /**
     * Sends one toggle request. The caller must update discount.is_like after the callback reports
     * success, or the next call sends the same action again.
     */
    public static void likeDiscount(Context mContext, DiscountObject discount,
            IOAuthCallBack iOAuthCallBack) {
        RequestParams params = new RequestParams();
        String method = "deals_like_add";// 点赞
        // Only the exact string "1" counts as liked. A null or any other value, such as "0", sends
        // the add action, and the null-safe equals means a missing flag does not throw.
        if ("1".equals(discount.is_like)) {
            method = "deals_like_remove";// 取消点赞
        }
        params.put("action", method);
        params.put("deal_id", discount.deal_id);
        XUtilsPost.doPost(params, iOAuthCallBack);
    }

    /**
     * Same toggle as likeDiscount, keyed by comment_id. For example, is_like "1" sends
     * comment_like_remove, and "0" sends comment_like_add.
     */
    public static void likeComment(Context mContext, CommentObject comment,
            IOAuthCallBack iOAuthCallBack) {
        RequestParams params = new RequestParams();
        String method = "comment_like_add";// 点赞
        if ("1".equals(comment.is_like)) {
            method = "comment_like_remove";// 取消点赞
        }
        params.put("action", method);
        params.put("comment_id", comment.comment_id);
        XUtilsPost.doPost(params, iOAuthCallBack);
    }

    /**
     * Same toggle for a shared blueprint, keyed by share_id, with the deals_share_like actions.
     */
    public static void likeBlueprint(Context mContext, BlueprintObject blueprint,
            IOAuthCallBack iOAuthCallBack) {
        RequestParams params = new RequestParams();
        String method = "deals_share_like_add";// 点赞
        if ("1".equals(blueprint.is_like)) {
            method = "deals_share_like_remove";// 取消点赞
        }
        params.put("action", method);
        params.put("share_id", blueprint.share_id);
        XUtilsPost.doPost(params, iOAuthCallBack);
    }

    /**
     * Posts the third-party account fields (platform user id, nickname, avatar URL, platform type)
     * under the user_bind action.
     */
    public static void bindPlatform(Context mContext, PlatformObject platform,
            IOAuthCallBack iOAuthCallBack) {
        RequestParams params = new RequestParams();
        params.put("action", "user_bind");//绑定第三方登录
        params.put("login_id", platform.userid); // 3rd平台id
        params.put("user_name", platform.nickname);
        params.put("avatar", platform.icon); // 用户头像url
        params.put("login_type", platform.plattype);
        // A null context skips the loading dialog but still sends the request. This method does
        // not dismiss the dialog once it is shown.
        if (mContext != null) {
            DialogUtils.showLoadingProgress(mContext, R.string.operating);
        }
        XUtilsPost.doPost(params, iOAuthCallBack);
    }

    /**
     * Builds a fresh map on each call, so callers may change the result without affecting others,
     * at the cost of rebuilding all entries each time. LinkedHashMap keeps insertion order, which
     * sets the order of the emoji grid when it is paged by emojisPerPage.
     */
    public Map<String, Integer> getEmojiMap() {
        Map<String, Integer> emojis = new LinkedHashMap<String, Integer>();
        emojis.put("[爱你]", R.drawable.d_aini);
        emojis.put("[奥特曼]", R.drawable.d_aoteman);
        emojis.put("[拜拜]", R.drawable.d_baibai);
        emojis.put("[悲伤]", R.drawable.d_beishang);
        emojis.put("[鄙视]", R.drawable.d_bishi);
        emojis.put("[闭嘴]", R.drawable.d_bizui);
        emojis.put("[馋嘴]", R.drawable.d_chanzui);
        emojis.put("[吃惊]", R.drawable.d_chijing);
        emojis.put("[哈欠]", R.drawable.d_dahaqi);
        emojis.put("[打脸]", R.drawable.d_dalian);
        emojis.put("[顶]", R.drawable.d_ding);
        emojis.put("[doge]", R.drawable.d_doge);
        emojis.put("[肥皂]", R.drawable.d_feizao);
        emojis.put("[感冒]", R.drawable.d_ganmao);
        emojis.put("[鼓掌]", R.drawable.d_guzhang);
        emojis.put("[哈哈]", R.drawable.d_haha);
        emojis.put("[害羞]", R.drawable.d_haixiu);
        emojis.put("[汗]", R.drawable.d_han);
        emojis.put("[微笑]", R.drawable.d_hehe);
        emojis.put("[黑线]", R.drawable.d_heixian);
        emojis.put("[哼]", R.drawable.d_heng);
        emojis.put("[色]", R.drawable.d_huaxin);
        emojis.put("[挤眼]", R.drawable.d_jiyan);
        emojis.put("[可爱]", R.drawable.d_keai);
        emojis.put("[可怜]", R.drawable.d_kelian);
        emojis.put("[酷]", R.drawable.d_ku);
        emojis.put("[困]", R.drawable.d_kun);
        emojis.put("[白眼]", R.drawable.d_landelini);
        emojis.put("[泪]", R.drawable.d_lei);
        emojis.put("[马到成功]", R.drawable.d_madaochenggong);
        emojis.put("[喵喵]", R.drawable.d_miao);
        emojis.put("[男孩儿]", R.drawable.d_nanhaier);
        emojis.put("[怒]", R.drawable.d_nu);
        emojis.put("[怒骂]", R.drawable.d_numa);
        emojis.put("[女孩儿]", R.drawable.d_nvhaier);
        emojis.put("[钱]", R.drawable.d_qian);
        emojis.put("[亲亲]", R.drawable.d_qinqin);
        emojis.put("[傻眼]", R.drawable.d_shayan);
        emojis.put("[生病]", R.drawable.d_shengbing);
        emojis.put("[草泥马]", R.drawable.d_shenshou);
        emojis.put("[失望]", R.drawable.d_shiwang);
        emojis.put("[衰]", R.drawable.d_shuai);
        emojis.put("[睡]", R.drawable.d_shuijiao);
        emojis.put("[思考]", R.drawable.d_sikao);
        emojis.put("[太开心]", R.drawable.d_taikaixin);
        emojis.put("[偷笑]", R.drawable.d_touxiao);
        emojis.put("[吐]", R.drawable.d_tu);
        emojis.put("[兔子]", R.drawable.d_tuzi);
        emojis.put("[挖鼻]", R.drawable.d_wabishi);
        emojis.put("[委屈]", R.drawable.d_weiqu);
        emojis.put("[笑cry]", R.drawable.d_xiaoku);
        emojis.put("[熊猫]", R.drawable.d_xiongmao);
        emojis.put("[嘻嘻]", R.drawable.d_xixi);
        emojis.put("[嘘]", R.drawable.d_xu);
        emojis.put("[阴险]", R.drawable.d_yinxian);
        emojis.put("[疑问]", R.drawable.d_yiwen);
        emojis.put("[右哼哼]", R.drawable.d_youhengheng);
        emojis.put("[晕]", R.drawable.d_yun);
        emojis.put("[炸鸡啤酒]", R.drawable.d_zhajipijiu);
        emojis.put("[抓狂]", R.drawable.d_zhuakuang);
        emojis.put("[猪头]", R.drawable.d_zhutou);
        emojis.put("[最右]", R.drawable.d_zuiyou);
        emojis.put("[左哼哼]", R.drawable.d_zuohengheng);
        emojis.put("[给力]", R.drawable.f_geili);
        emojis.put("[互粉]", R.drawable.f_hufen);
        emojis.put("[囧]", R.drawable.f_jiong);
        emojis.put("[萌]", R.drawable.f_meng);
        emojis.put("[神马]", R.drawable.f_shenma);
        emojis.put("[威武]", R.drawable.f_v5);
        emojis.put("[喜]", R.drawable.f_xi);
        emojis.put("[织]", R.drawable.f_zhi);
        emojis.put("[NO]", R.drawable.h_buyao);
        emojis.put("[good]", R.drawable.h_good);
        emojis.put("[haha]", R.drawable.h_haha);
        emojis.put("[来]", R.drawable.h_lai);
        emojis.put("[OK]", R.drawable.h_ok);
        emojis.put("[拳头]", R.drawable.h_quantou);
        emojis.put("[弱]", R.drawable.h_ruo);
        emojis.put("[握手]", R.drawable.h_woshou);
        emojis.put("[耶]", R.drawable.h_ye);
        emojis.put("[赞]", R.drawable.h_zan);
        emojis.put("[作揖]", R.drawable.h_zuoyi);
        emojis.put("[伤心]", R.drawable.l_shangxin);
        emojis.put("[心]", R.drawable.l_xin);
        emojis.put("[蛋糕]", R.drawable.o_dangao);
        emojis.put("[飞机]", R.drawable.o_feiji);
        emojis.put("[干杯]", R.drawable.o_ganbei);
        emojis.put("[话筒]", R.drawable.o_huatong);
        emojis.put("[蜡烛]", R.drawable.o_lazhu);
        emojis.put("[礼物]", R.drawable.o_liwu);
        emojis.put("[绿丝带]", R.drawable.o_lvsidai);
        emojis.put("[围脖]", R.drawable.o_weibo);
        emojis.put("[围观]", R.drawable.o_weiguan);
        emojis.put("[音乐]", R.drawable.o_yinyue);
        emojis.put("[照相机]", R.drawable.o_zhaoxiangji);
        emojis.put("[钟]", R.drawable.o_zhong);
        emojis.put("[浮云]", R.drawable.w_fuyun);
        emojis.put("[沙尘暴]", R.drawable.w_shachenbao);
        emojis.put("[太阳]", R.drawable.w_taiyang);
        emojis.put("[微风]", R.drawable.w_weifeng);
        emojis.put("[鲜花]", R.drawable.w_xianhua);
        emojis.put("[下雨]", R.drawable.w_xiayu);
        emojis.put("[月亮]", R.drawable.w_yueliang);

        // Keys include their square brackets, so text must be matched against the full bracketed
        // tag.
        return emojis;
    }

    /**
     * 区分单击与双击事件：350毫秒内的第二次点击视为双击
     */
    public static void setOnDoubleClickListener(final View clickView,
            final OnDoubleClickListener listener) {
        // With a null listener the view is left untouched, so any click listener set earlier stays
        // in place. A null clickView with a non-null listener throws.
        if (listener != null) {
            clickView.setOnClickListener(new View.OnClickListener() {

                // True when no first click is pending. The first click sets it to false, and
                // either the second click or the timer sets it back to true.
                private volatile boolean waitingSecondClick = true;
                // Counts first clicks, so that a sleeper whose click was followed by a double
                // click and a new first click leaves the single click to the newer sleeper.
                private volatile int firstClicks;
                // Created together with the click listener, so it binds to the Looper of the
                // thread that calls setOnDoubleClickListener (normally the main thread). That
                // makes OnSingleClick run there instead of on the timer thread.
                private Handler singleClickHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        listener.OnSingleClick((View) msg.obj);
                    }
                };

                @Override
                public void onClick(final View v) {
                    // A click that comes while no click is pending starts a 350 ms window instead
                    // of firing OnSingleClick at once.
                    if (waitingSecondClick) {
                        waitingSecondClick = false;
                        // Captures which first click this timer belongs to. For example, click 1
                        // starts timer 1, click 2 at 200 ms is a double click, click 3 at 300 ms
                        // starts timer 2, and at 350 ms timer 1 sees firstClicks is 2 and stays
                        // silent.
                        final int click = ++firstClicks;
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // If the sleep is interrupted, the check below runs early, so
                                    // a single click may fire before 350 ms.
                                    Thread.sleep(350);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Both checks are needed. The first drops the single click if a
                                // second click already arrived, and the second drops it if a newer
                                // first click now owns the window.
                                if (!waitingSecondClick && click == firstClicks) {
                                    waitingSecondClick = true;
                                    Message message = singleClickHandler.obtainMessage();
                                    message.obj = v;
                                    singleClickHandler.sendMessage(message);
                                }
                            }
                        }.start();
                    } else {
                        // Resets the state so the next click starts a new window. The pending
                        // timer then sees waitingSecondClick as true and posts no single click.
                        waitingSecondClick = true;
                        listener.OnDoubleClick(v);
                    }
                }
            });
        }
    }
}
