/*
 * Tests the Subscriptions tab in MainActivity and provides helpers that SubscriptionManageJobsTest
 * imports. subscribe() adds a subscription directly through XUtilsPost and waits for its reply.
 * tapItem, pullDown and confirmDialog drive views, while subscriptionTab, listOf, groupRow and
 * groups locate the feed and read it. Tests that put 1 under "sp_subscription_first" open the tab
 * past its first-run guide; the others meet the guide. Unread counts are seeded through
 * SubscribeDB before the tab opens, or changed later and announced by broadcast.
 */
package com.melberex.app;

import static com.melberex.app.BrandStoreJobsTest.mainOnTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melberex.AppTestCase;
import com.melberex.db.SubscribeDB;
import com.melberex.model.SubscriptionKeyWordObject;
import com.melberex.utils.SPUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;

import lib.http.client.core.RequestParams;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Subscriptions tab: its first-run guide (pick and add, or skip), the feed with unread counts,
 * one open group at a time, like, detail, delete, the one-subscription tip and the more row.
 */
@Config(qualifiers = "h1600dp")
public class SubscriptionJobsTest extends AppTestCase {

    /** Subscribes this device as another screen would have; returns the subscription id. */
    static String subscribe(String key, String value) {
        RequestParams p = new RequestParams();
        p.put("action", "subscribe_add");
        p.put(key, value);
        // A one-element array, because the anonymous callback cannot assign a local variable. The
        // slot stays null until one of the callbacks runs.
        String[] id = new String[1];
        XUtilsPost.doPost(p, new IOAuthCallBack() {
            @Override
            public void getIOAuthCallBack(String s) {
                // A successful reply is parsed as JSON, and data.subscribe_id becomes the return
                // value.
                id[0] = JSON.parseObject(s).getJSONObject("data").getString("subscribe_id");
            }

            @Override
            public void getFaileCallBack(String s) {
                // On failure the slot gets "failed", so the wait below still ends and the caller
                // receives that string instead of an id.
                id[0] = "failed";
            }
        });
        idleUntil(() -> id[0] != null);
        return id[0];
    }

    static void tapItem(AdapterView<?> grid, int position) {
        // Builds the row view for the click, so listeners that read the clicked view receive one.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idleUntil(() -> true);
    }

    static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        // The drag starts at y 20. Moves follow at y 60, 140 and so on up to 620 (eight moves),
        // then the finger lifts at 620. That is a 600-pixel pull, and each event's time offset
        // equals its y.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        for (int y = 60; y <= 620; y += 80) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 50, 620, 0));
    }

    static void confirmDialog() {
        // Takes the most recent dialog and presses its right button, the confirm action in these
        // screens.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnRight).performClick();
        idleUntil(() -> true);
    }

    /** The Subscriptions tab's own view. */
    static View subscriptionTab(MainActivity main) {
        // Finds the tab by fragment type, not by position. If no such fragment is attached, it
        // fails with an AssertionError.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.melberex.fragment.SubscriptionFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no subscriptions tab");
    }

    /** The shown header row of the group with this name. */
    static View groupRow(ExpandableListView list, String name) {
        // Waits for the header text first. The loop below scans only children currently on screen,
        // so the group must be visible.
        idleUntil(() -> visibleText(list).contains("订阅推送：" + name));
        for (int i = 0; i < list.getChildCount(); i++) {
            View section = list.getChildAt(i).findViewById(R.id.layoutSection);
            if (section != null && visibleText(section).contains("订阅推送：" + name)) {
                return section;
            }
        }
        throw new AssertionError("no group " + name);
    }

    /** How many subscriptions the feed shows; none before it is built. */
    static int groups(View tab) {
        ExpandableListAdapter adapter = listOf(tab).getExpandableListAdapter();
        // Before the feed loads, the adapter is null, and 0 is returned so that waits can poll
        // this safely.
        return adapter == null ? 0 : adapter.getGroupCount();
    }

    static ExpandableListView listOf(View tab) {
        // The id names the pull-to-refresh wrapper; the ExpandableListView is inside it.
        return ((com.handmark.pulltorefresh.library.PullToRefreshAnimatedExpandableListView) tab.findViewById(R.id.mListView))
                .getRefreshableView();
    }

    @Test
    public void firstRunGuidePicksAndAddsThenPullToRefreshWorks() {
        MainActivity main = mainOnTab(R.id.layout2);
        View tab = subscriptionTab(main);
        TextView add = (TextView) tab.findViewById(R.id.btnAdd);
        AdapterView<?> keywords = (AdapterView<?>) tab.findViewById(R.id.gvSearchList);
        AdapterView<?> stores = (AdapterView<?>) tab.findViewById(R.id.gvStoreList);
        // Waits for the three store suggestions before tapping, since the grids fill
        // asynchronously.
        idleUntil(() -> stores.getAdapter().getCount() == 3);
        // Picking and unpicking leaves nothing to add.
        tapItem(keywords, 0);
        tapItem(keywords, 0);
        assertFalse(add.isEnabled());
        assertEquals("请选择订阅内容", add.getText().toString());
        tapItem(keywords, 0);   // iPhone
        tapItem(stores, 1);     // 京东
        assertEquals("订阅(2)", add.getText().toString());
        add.performClick();
        idleUntil(() -> groups(tab) == 2);
        // Adding from the guide stores 1 under the first-run key, the same value other tests set
        // by hand to skip the guide.
        assertEquals(1, SPUtils.get(main, "sp_subscription_first", 0));
        String shown = visibleText(tab);
        assertTrue(shown, shown.contains("订阅推送：iPhone") && shown.contains("订阅推送：京东"));

        // Added from outside the tab, so only the pull-to-refresh can bring it into the feed,
        // giving 3 groups.
        subscribe("brand_id", "1");
        pullDown(tab.findViewById(R.id.mListView));
        idleUntil(() -> groups(tab) == 3);
        groupRow(listOf(tab), "Apple");
    }

    @Test
    public void skippingTheGuideShowsTheEmptyFeedWhichReloadsAfterAddingAndOnPull() {
        MainActivity main = mainOnTab(R.id.layout2);
        View tab = subscriptionTab(main);
        TextView skip = (TextView) tab.findViewById(R.id.tvRight);
        // The skip control appears only after the guide has loaded.
        idleUntil(() -> skip.getVisibility() == View.VISIBLE);
        assertEquals("跳过", skip.getText().toString());
        skip.performClick();
        idleUntil(() -> tab.findViewById(R.id.layoutEmpty).getVisibility() == View.VISIBLE);
        tab.findViewById(R.id.tvAdd).performClick();
        // Peeked rather than taken, because follow() consumes the same started intent and
        // receiveResult needs it afterwards.
        Intent addIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        follow(main, SubscriptionAddActivity.class);

        // The add screen answers 6402 after adding: the feed reloads.
        subscribe("keyword", "奶瓶");
        // This result code makes the tab reload, so the subscription added just before it appears
        // as the single group.
        shadowOf(main).receiveResult(addIntent, 6402, null);
        idleUntil(() -> groups(tab) == 1);
        subscribe("store_id", "2");
        pullDown(tab.findViewById(R.id.mListView));
        idleUntil(() -> groups(tab) == 2);
    }

    @Test
    public void feedOpensTheUnreadGroupOneAtATimeWithLikeDetailAndDelete() {
        String babyBrand = subscribe("brand_id", "2");   // 贝亲
        String tmall = subscribe("store_id", "4");       // 天猫
        String nike = subscribe("brand_id", "3");        // Nike
        // Set to 1 so that the tab opens straight to the feed rather than the guide.
        SPUtils.put(HtAppcation.getInstance(), "sp_subscription_first", 1);
        SubscriptionKeyWordObject unread = new SubscriptionKeyWordObject();
        unread.subscribe_id = tmall;
        unread.deal_ids = "";
        // A stored count of 2 marks this subscription as unread when the feed is built.
        unread.deal_show_count = 2;
        SubscribeDB.save(unread);

        MainActivity main = mainOnTab(R.id.layout2);
        View tab = subscriptionTab(main);
        ExpandableListView list = listOf(tab);
        idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 3);
        // The unread subscription comes first and is the one opened, its count now read.
        assertEquals(tmall, ((SubscriptionKeyWordObject) list.getExpandableListAdapter().getGroup(0)).subscribe_id);
        // Only the unread group is expanded on load. Expanding it clears its stored count to 0.
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1) || list.isGroupExpanded(2));
        assertEquals(0, SubscribeDB.get(tmall).deal_show_count);
        String shown = visibleText(list);
        assertTrue(shown, shown.contains("小米14") && shown.contains("Nike Air Max") && shown.contains("天猫旗舰店"));

        // A new count for another subscription shows on its header.
        unread.subscribe_id = nike;
        unread.deal_show_count = 4;
        SubscribeDB.save(unread);
        // The "change_broadcast" broadcast with type "notice" makes the tab re-read the stored
        // counts. The new count of 4 then shows on that group's header.
        main.sendBroadcast(new Intent("change_broadcast").putExtra("type", "notice"));
        idleUntil(() -> "4".equals(((TextView) groupRow(list, "Nike").findViewById(R.id.tvNewNum)).getText().toString()));

        // Opening Nike closes 天猫.
        groupRow(list, "Nike").performClick();
        idleUntil(() -> list.isGroupExpanded(1) && !list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(2));

        // Like Nike's deal (8 likes), then open it.
        View deal = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0))
                - list.getFirstVisiblePosition());
        TextView likes = (TextView) deal.findViewById(R.id.tvAgree);
        assertEquals("8", likes.getText().toString());
        deal.findViewById(R.id.layoutAgree).performClick();
        // The like count goes from 8 to 9 once the server answers.
        idleUntil(() -> "9".equals(likes.getText().toString()));
        deal.findViewById(R.id.layoutContent).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DiscountDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("105", detail.getStringExtra("id"));

        // Long-press 贝亲, tap the 删除 bubble, confirm.
        groupRow(list, "贝亲").performLongClick();
        // A long-press shows a popup whose content view is the delete text itself. Clicking that
        // text opens the confirm dialog.
        View bubble = shadowOf(HtAppcation.getInstance()).getLatestPopupWindow().getContentView();
        assertEquals("删除", ((TextView) bubble).getText().toString());
        bubble.performClick();
        confirmDialog();
        idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        assertFalse(visibleText(list).contains("贝亲"));
        // Deleting also removes the subscription's row from SubscribeDB.
        assertEquals(null, SubscribeDB.get(babyBrand));
    }

    @Test
    public void aSingleSubscriptionShowsAClosableTipAndItsMoreRowShowsEveryDeal() {
        subscribe("cat_id", "1");
        // Adds a deal for category 1 on the test server before the tab loads.
        server.addDeal("1", "Kindle 新品直降");
        SPUtils.put(HtAppcation.getInstance(), "sp_subscription_first", 1);
        View tab = subscriptionTab(mainOnTab(R.id.layout2));
        ExpandableListView list = listOf(tab);
        idleUntil(() -> visibleText(list).contains("Kindle"));
        assertFalse(visibleText(list).contains("小米14"));
        // With a single subscription, the list carries one header, the tip. Closing the tip
        // removes the header and stores "1" under "sp_subscribe_close".
        assertEquals(1, list.getHeaderViewsCount());
        tab.findViewById(R.id.btnClose).performClick();
        assertEquals(0, list.getHeaderViewsCount());
        assertEquals("1", SPUtils.get(HtAppcation.getInstance(), "sp_subscribe_close", ""));

        View more = null;
        // Keeps the last visible "more" view among the on-screen rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            View m = list.getChildAt(i).findViewById(R.id.tvMore);
            if (m != null && m.getVisibility() == View.VISIBLE) {
                more = m;
            }
        }
        more.performClick();
        // Pressing "more" loads the rest of the group's deals while the group stays expanded.
        idleUntil(() -> visibleText(list).contains("小米14"));
        assertTrue(list.isGroupExpanded(0));
    }
}
