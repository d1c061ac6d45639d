/*
 * Checks work that runs beside the screens: SplashActivity's version check and update download,
 * CoreService's polling of new deals into MainActivity's tab badges, opened push notifications,
 * WXEntryActivity and the expandable-list screen. The backend is set up per test through server
 * (setVersion, addDeal, reset), and results are read back from shadows of the application, alarm
 * manager and dialogs. Android does not run services or alarms on its own here, so
 * runServiceStarts plays queued service starts into one CoreService instance and pollOnce fires
 * its repeating alarm by hand. Waits go through idleUntil, which runs the main looper until the
 * expected dialog, activity or stored count appears.
 */
package com.melberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import com.handmark.pulltorefresh.library.PullToRefreshAnimatedExpandableListView;
import com.melberex.AppTestCase;
import com.melberex.app.wxapi.WXEntryActivity;
import com.melberex.db.SubscribeDB;
import com.melberex.service.CoreService;
import com.melberex.utils.SPUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;

import cn.jpush.android.api.JPushInterface;
import lib.http.client.core.RequestParams;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs that run beside the screens: the forced update at start, the new-deal counter service,
 * pushes, WeChat's entry, and the expandable-list demo screen.
 */
public class BackgroundJobsTest extends AppTestCase {

    /**
     * A server version above the app's makes the splash show an AlertDialog carrying the server's
     * release notes before moving on.
     */
    private SplashActivity splashWithUpdate() {
        server.setVersion("9.9.9");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(visibleText(dialog.getWindow().getDecorView()).contains("修复若干问题"));
        return splash;
    }

    @Test
    public void newerVersionDownloadsThePackageAndAsksToInstallIt() throws Exception {
        // External storage is marked mounted before the download starts, since the package file is
        // written there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SplashActivity splash = splashWithUpdate();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One looper pass lets the positive button's handler replace the dialog with the
        // download's ProgressDialog before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The install request comes only once the progress reaches 100, so both conditions are
        // awaited together.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null && progress.getProgress() == 100);
        Intent install = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file named by the install intent's data is read back to show the download was
        // written out in full.
        File apk = new File(install.getData().getPath());
        assertEquals("stand-in update package for melberex.apk\n", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aVersionIsComparedPartByPartAsNumbers() {
        // Part by part, 10 is greater than 2, so 2.0.10 counts as newer; a plain string comparison
        // would put "2.0.10" before "2.0.2" and show no dialog.
        server.setVersion("2.0.10"); // the app is 2.0.2
        Robolectric.buildActivity(SplashActivity.class).setup();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void cancellingTheUpdateClosesTheApp() {
        SplashActivity splash = splashWithUpdate();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining finishes the splash without starting any activity, so the app does not go on
        // to MainActivity.
        idleUntil(splash::isFinishing);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** Runs every service start the app asked for, as Android would. */
    private CoreService runServiceStarts(CoreService service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        // Drains the application's queue of started services, so starts made while running
        // onStartCommand are also handled.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(CoreService.class.getName(), next.getComponent().getClassName());
            if (service == null) {
                // The service is built and created only once; later starts reuse it, as Android
                // does for a running service.
                service = Robolectric.buildService(CoreService.class, next).create().get();
            }
            // Flags are 0 and the start id is always 1.
            service.onStartCommand(next, 0, 1);
        }
        return service;
    }

    /** Fires the service's repeating alarm once and waits for the counts it stores. */
    private void pollOnce(CoreService service, ShadowAlarmManager alarms, int dealCount) throws Exception {
        // Sending the alarm's PendingIntent queues a service start, which runServiceStarts then
        // delivers.
        alarms.peekNextScheduledAlarm().operation.send();
        runServiceStarts(service);
        // The wait ends when the stored new-deal count reaches the expected value, so a poll that
        // stores another count times out.
        idleUntil(() -> (Integer) SPUtils.get(service, "sp_discount_count_new", 0) == dealCount);
    }

    private static String badge(View drop) throws Exception {
        // The badge's number is read from the view's private field text, and a badge that is not
        // visible counts as "".
        Field text = drop.getClass().getDeclaredField("text");
        text.setAccessible(true);
        return drop.getVisibility() == View.VISIBLE ? (String) text.get(drop) : "";
    }

    @Test
    public void counterServicePollsNewDealsIntoTheTabBadges() throws Exception {
        // This device follows category 1 and has passed the subscription guide.
        boolean[] subscribed = {false};
        // A direct subscribe_add request through XUtilsPost subscribes this install to category 1
        // before any screen opens; success is taken from the reply's text.
        RequestParams add = new RequestParams();
        add.put("action", "subscribe_add");
        add.put("cat_id", "1");
        XUtilsPost.doPost(add, new IOAuthCallBack() {
            @Override
            public void getIOAuthCallBack(String result) {
                subscribed[0] = result.contains("订阅成功");
            }

            @Override
            public void getFaileCallBack(String error) {
            }
        });
        idleUntil(() -> subscribed[0]);
        // Setting the first-subscription flag to 1 marks the subscription guide as done before
        // MainActivity starts.
        SPUtils.put(RuntimeEnvironment.getApplication(), "sp_subscription_first", 1);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent toMain = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        MainActivity main = controller.get();
        // MainActivity stores the baseline count of 13 deals, which later polls are measured
        // against.
        idleUntil(() -> (Integer) SPUtils.get(main, "sp_discount_count_old", 0) == 13);
        CoreService service = runServiceStarts(null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        // The repeating alarm's interval is 2 × 60 × 1000 = 120000 ms, two minutes.
        assertEquals(2 * 60 * 1000, alarms.peekNextScheduledAlarm().interval);

        pollOnce(service, alarms, 13); // the first poll only learns the subscription's deals
        assertEquals("", badge(main.findViewById(R.id.tvDealNotice)));
        assertEquals(1, SubscribeDB.getList().size());

        server.addDeal("1", "新到 AirPods 4");
        server.addDeal("2", "新到 卫衣");
        // Two new deals lift the count from 13 to 15, so the deal badge shows 15 − 13 = 2, while
        // only the one in the subscribed category 1 counts toward the subscription badge, giving
        // 1.
        pollOnce(service, alarms, 15);
        idleUntil(() -> main.findViewById(R.id.tvSubscribeNotice).getVisibility() == View.VISIBLE);
        assertEquals("2", badge(main.findViewById(R.id.tvDealNotice)));
        assertEquals("1", badge(main.findViewById(R.id.tvSubscribeNotice)));
        assertEquals(1, (int) (Integer) SPUtils.get(main, "sp_subscribe_count_new", 0));

        // Destroying MainActivity queues a stop request to the service; delivering it cancels the
        // alarm and the service stops itself.
        controller.pause().stop().destroy();
        runServiceStarts(service);
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private Intent openPush(String extra) {
        Application app = RuntimeEnvironment.getApplication();
        // The category must be the app's package name for the app's receiver to take the
        // broadcast; the extra is JSON picked apart by the receiver.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory("com.melberex.app")
                .putExtra(JPushInterface.EXTRA_EXTRA, extra));
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tappedPushOpensADealAWebPageOrTheApp() {
        // Type "0" opens a deal by its id, type "1" a web page by URL, and type "2" only the
        // splash.
        Intent deal = openPush("{\"type\":\"0\",\"type_value\":\"101\"}");
        assertEquals(DiscountDetailActivity.class.getName(), deal.getComponent().getClassName());
        DiscountDetailActivity detail = Robolectric.buildActivity(DiscountDetailActivity.class, deal).setup().get();
        idleUntil(() -> visibleText(detail.getWindow().getDecorView()).contains("iPhone 15 128G 直降800"));

        String url = server.baseUrl() + "/page/about_us";
        Intent web = openPush("{\"type\":\"1\",\"type_value\":\"" + url + "\"}");
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView_bbspage)).getLastLoadedUrl());

        Intent app = openPush("{\"type\":\"2\"}");
        assertEquals(SplashActivity.class.getName(), app.getComponent().getClassName());
    }

    private WXEntryActivity fromWeChat(Intent request) {
        return Robolectric.buildActivity(WXEntryActivity.class, request).setup().get();
    }

    @Test
    public void weChatOpensTheAppOrShowsTheMessagesExtraInfo() {
        // Command type 3 makes the entry screen start the splash and close at once.
        WXEntryActivity asked = fromWeChat(new Intent().putExtra("_wxapi_command_type", 3));
        Intent launch = shadowOf(asked).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(asked.isFinishing());

        // Command type 4 carrying an app-extend object shows its extInfo as a toast and starts
        // nothing.
        WXEntryActivity shown = fromWeChat(new Intent().putExtra("_wxapi_command_type", 4)
                .putExtra("_wxobject_identifier_", "com.tencent.mm.sdk.openapi.WXAppExtendObject")
                .putExtra("_wxappextendobject_extInfo", "deal=101"));
        assertEquals("deal=101", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(shown).getNextStartedActivity());
    }

    @Test
    public void demoListOpensOneGroupAtATimeAndRefreshes() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), TestActivity.class);
        // The screen must be declared in the manifest, since resolveActivity only finds declared
        // activities.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(start, 0));
        TestActivity test = Robolectric.buildActivity(TestActivity.class, start).setup().get();
        PullToRefreshAnimatedExpandableListView pull = (PullToRefreshAnimatedExpandableListView) test.findViewById(R.id.pull_refresh_expandable_list);
        ExpandableListView list = pull.getRefreshableView();
        assertEquals(99, list.getExpandableListAdapter().getGroupCount());
        // Row 2 is group 2, whose header reads Group 3, so labels are one above the index.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertTrue(list.isGroupExpanded(2));
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(2));
        // One looper pass lays out the expanded children before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Group 3\n", visibleText(list.getChildAt(2)));
        assertEquals("Awesome item 0\nToo awesome\n", visibleText(list.getChildAt(3)));
        // group 2's three children now sit between it and group 3
        list.performItemClick(list.getChildAt(6), 6, 6);
        assertTrue(list.isGroupExpanded(3));
        assertFalse(list.isGroupExpanded(2));
        list.performItemClick(list.getChildAt(3), 3, 3);
        assertFalse(list.isGroupExpanded(3));

        pull.setRefreshing();
        // Right after setRefreshing returns, the view already reports that it is not refreshing.
        assertFalse(pull.isRefreshing());
    }
}
