package com.melberex.app;

import static com.melberex.app.BrandStoreJobsTest.mainOnTab;
import static com.melberex.app.BrandStoreJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melberex.AppTestCase;
import com.melberex.db.SubscribeDB;
import com.melberex.model.SubscriptionKeyWordObject;
import com.melberex.utils.SPUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;

import java.time.Duration;

import lib.http.client.core.RequestParams;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J9–J12: the Subscriptions tab with its first-run guide, the suggestion grids, the subscribe-mode
 * index, the search for something to subscribe to, and the keyword and e-mail management screen.
 */
@Config(qualifiers = "h1600dp")
public class SubscriptionJobsTest extends AppTestCase {

    /** Subscribes this device as another screen would have; returns the subscription id. */
    static String subscribe(String key, String value) {
        RequestParams p = new RequestParams();
        p.put("action", "subscribe_add");
        p.put(key, value);
        String[] id = new String[1];
        XUtilsPost.doPost(p, new IOAuthCallBack() {
            @Override
            public void getIOAuthCallBack(String s) {
                id[0] = JSON.parseObject(s).getJSONObject("data").getString("subscribe_id");
            }

            @Override
            public void getFaileCallBack(String s) {
                id[0] = "failed";
            }
        });
        idleUntil(() -> id[0] != null);
        return id[0];
    }

    static void tapItem(AdapterView<?> grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idleUntil(() -> true);
    }

    static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        for (int y = 60; y <= 620; y += 80) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 50, 620, 0));
    }

    static void confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnRight).performClick();
        idleUntil(() -> true);
    }

    /** The Subscriptions tab's own view. */
    static View subscriptionTab(MainActivity main) {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.melberex.fragment.SubscriptionFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no subscriptions tab");
    }

    /** The shown header row of the group with this name. */
    static View groupRow(ExpandableListView list, String name) {
        idleUntil(() -> visibleText(list).contains("订阅推送：" + name));
        for (int i = 0; i < list.getChildCount(); i++) {
            View section = list.getChildAt(i).findViewById(R.id.layoutSection);
            if (section != null && visibleText(section).contains("订阅推送：" + name)) {
                return section;
            }
        }
        throw new AssertionError("no group " + name);
    }

    static ExpandableListView listOf(View tab) {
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
        idleUntil(() -> listOf(tab).getExpandableListAdapter().getGroupCount() == 2);
        assertEquals(1, SPUtils.get(main, "sp_subscription_first", 0));
        String shown = visibleText(tab);
        assertTrue(shown, shown.contains("订阅推送：iPhone") && shown.contains("订阅推送：京东"));

        subscribe("brand_id", "1");
        pullDown(tab.findViewById(R.id.mListView));
        idleUntil(() -> listOf(tab).getExpandableListAdapter().getGroupCount() == 3);
        groupRow(listOf(tab), "Apple");
    }

    @Test
    public void skippingTheGuideShowsTheEmptyFeedWhichReloadsAfterAddingAndOnPull() {
        MainActivity main = mainOnTab(R.id.layout2);
        View tab = subscriptionTab(main);
        TextView skip = (TextView) tab.findViewById(R.id.tvRight);
        idleUntil(() -> skip.getVisibility() == View.VISIBLE);
        assertEquals("跳过", skip.getText().toString());
        skip.performClick();
        idleUntil(() -> tab.findViewById(R.id.layoutEmpty).getVisibility() == View.VISIBLE);
        tab.findViewById(R.id.tvAdd).performClick();
        Intent addIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        follow(main, SubscriptionAddActivity.class);

        // The add screen answers 6402 after adding: the feed reloads.
        subscribe("keyword", "奶瓶");
        shadowOf(main).receiveResult(addIntent, 6402, null);
        idleUntil(() -> listOf(tab).getExpandableListAdapter().getGroupCount() == 1);
        subscribe("store_id", "2");
        pullDown(tab.findViewById(R.id.mListView));
        idleUntil(() -> listOf(tab).getExpandableListAdapter().getGroupCount() == 2);
    }

    @Test
    public void feedOpensTheUnreadGroupOneAtATimeWithLikeDetailAndDelete() {
        String babyBrand = subscribe("brand_id", "2");   // 贝亲
        String tmall = subscribe("store_id", "4");       // 天猫
        String nike = subscribe("brand_id", "3");        // Nike
        SPUtils.put(HtAppcation.getInstance(), "sp_subscription_first", 1);
        SubscriptionKeyWordObject unread = new SubscriptionKeyWordObject();
        unread.subscribe_id = tmall;
        unread.deal_ids = "";
        unread.deal_show_count = 2;
        SubscribeDB.save(unread);

        MainActivity main = mainOnTab(R.id.layout2);
        View tab = subscriptionTab(main);
        ExpandableListView list = listOf(tab);
        idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 3);
        // The unread subscription comes first and is the one opened, its count now read.
        assertEquals(tmall, ((SubscriptionKeyWordObject) list.getExpandableListAdapter().getGroup(0)).subscribe_id);
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1) || list.isGroupExpanded(2));
        assertEquals(0, SubscribeDB.get(tmall).deal_show_count);
        String shown = visibleText(list);
        assertTrue(shown, shown.contains("小米14") && shown.contains("Nike Air Max"));

        // A new count for another subscription shows on its header.
        unread.subscribe_id = nike;
        unread.deal_show_count = 4;
        SubscribeDB.save(unread);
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
        idleUntil(() -> "9".equals(likes.getText().toString()));
        deal.findViewById(R.id.layoutContent).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DiscountDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("105", detail.getStringExtra("id"));

        // Long-press 贝亲, tap the 删除 bubble, confirm.
        groupRow(list, "贝亲").performLongClick();
        View bubble = shadowOf(HtAppcation.getInstance()).getLatestPopupWindow().getContentView();
        assertEquals("删除", ((TextView) bubble).getText().toString());
        bubble.performClick();
        confirmDialog();
        idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        assertFalse(visibleText(list).contains("贝亲"));
        assertEquals(null, SubscribeDB.get(babyBrand));
    }

    @Test
    public void aSingleSubscriptionShowsAClosableTipAndItsMoreRowShowsEveryDeal() {
        subscribe("cat_id", "1");
        server.addDeal("1", "Kindle 新品直降");
        SPUtils.put(HtAppcation.getInstance(), "sp_subscription_first", 1);
        View tab = subscriptionTab(mainOnTab(R.id.layout2));
        ExpandableListView list = listOf(tab);
        idleUntil(() -> visibleText(list).contains("Kindle"));
        assertFalse(visibleText(list).contains("小米14"));
        assertEquals(1, list.getHeaderViewsCount());
        tab.findViewById(R.id.btnClose).performClick();
        assertEquals(0, list.getHeaderViewsCount());
        assertEquals("1", SPUtils.get(HtAppcation.getInstance(), "sp_subscribe_close", ""));

        View more = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View m = list.getChildAt(i).findViewById(R.id.tvMore);
            if (m != null && m.getVisibility() == View.VISIBLE) {
                more = m;
            }
        }
        more.performClick();
        idleUntil(() -> visibleText(list).contains("小米14"));
        assertTrue(list.isGroupExpanded(0));
    }

    /** The Subscriptions tab after the guide, with its "+" pressed. */
    static SubscriptionAddActivity openAdd(MainActivity main) {
        subscriptionTab(main).findViewById(R.id.btnRight).performClick();
        SubscriptionAddActivity add = follow(main, SubscriptionAddActivity.class);
        AdapterView<?> brands = (AdapterView<?>) add.findViewById(R.id.gvBrandList);
        idleUntil(() -> brands.getAdapter().getCount() == 4);
        return add;
    }

    @Test
    public void suggestionGridsStartWithWhatIsSubscribedAndAddTheChecked() {
        subscribe("brand_id", "1");
        SPUtils.put(HtAppcation.getInstance(), "sp_subscription_first", 1);
        MainActivity main = mainOnTab(R.id.layout2);
        Intent addIntent = new Intent(main, SubscriptionAddActivity.class);
        SubscriptionAddActivity add = openAdd(main);
        TextView button = (TextView) add.findViewById(R.id.btnAdd);
        assertEquals("订阅(1)", button.getText().toString());   // Apple, already subscribed
        AdapterView<?> brands = (AdapterView<?>) add.findViewById(R.id.gvBrandList);
        tapItem(brands, 0);
        assertFalse(button.isEnabled());
        assertEquals("请选择订阅内容", button.getText().toString());
        tapItem((AdapterView<?>) add.findViewById(R.id.gvTagList), 2);      // 耳机
        tapItem((AdapterView<?>) add.findViewById(R.id.gvProductList), 1);  // 运动鞋
        tapItem((AdapterView<?>) add.findViewById(R.id.gvStoreList), 2);    // 天猫
        assertEquals("订阅(3)", button.getText().toString());
        button.performClick();
        idleUntil(add::isFinishing);
        assertEquals(6402, shadowOf(add).getResultCode());

        shadowOf(main).receiveResult(addIntent, 6402, null);
        ExpandableListView list = listOf(subscriptionTab(main));
        idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 4);
        String shown = visibleText(list);
        assertTrue(shown, shown.contains("耳机") && shown.contains("运动鞋") && shown.contains("天猫"));
    }

    @Test
    public void moreBrandsTogglesSubscriptionsInTheIndex() {
        subscribe("brand_id", "1");
        SPUtils.put(HtAppcation.getInstance(), "sp_subscription_first", 1);
        SubscriptionAddActivity add = openAdd(mainOnTab(R.id.layout2));
        add.findViewById(R.id.tvBrandMore).performClick();
        BrandOrStoreListActivity index = follow(add, BrandOrStoreListActivity.class);
        ListView list = (ListView) index.findViewById(R.id.lvList);
        idleUntil(() -> list.getChildCount() == 6 && list.getChildAt(0).findViewById(R.id.tvSelect).isSelected());
        list.performItemClick(list.getChildAt(4), 4, 4);   // 小米
        idleUntil(() -> list.getChildAt(4).findViewById(R.id.tvSelect).isSelected());
        list.performItemClick(list.getChildAt(0), 0, 0);   // Apple
        idleUntil(() -> !list.getChildAt(0).findViewById(R.id.tvSelect).isSelected());

        BrandOrStoreListActivity again = Robolectric.buildActivity(BrandOrStoreListActivity.class, index.getIntent()).setup().get();
        ListView list2 = (ListView) again.findViewById(R.id.lvList);
        idleUntil(() -> list2.getChildCount() == 6 && list2.getChildAt(4).findViewById(R.id.tvSelect).isSelected());
        assertFalse(list2.getChildAt(0).findViewById(R.id.tvSelect).isSelected());
    }

    /** The label of the search result row with this name, after the results for the text came. */
    static TextView resultLabel(ExpandableListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView child = (TextView) list.getChildAt(i).findViewById(R.id.childto);
            if (child != null && child.getText().toString().equals(name)) {
                return (TextView) list.getChildAt(i).findViewById(R.id.tvSelect);
            }
        }
        return null;
    }

    static void search(EditText box, ExpandableListView list, String text, String expect) {
        box.setText(text);
        idleUntil(() -> resultLabel(list, expect) != null);
    }

    @Test
    public void searchSubscribesATagByItsIdAndAStore() {
        SPUtils.put(HtAppcation.getInstance(), "sp_subscription_first", 1);
        SubscriptionAddActivity add = openAdd(mainOnTab(R.id.layout2));
        add.findViewById(R.id.etSearch).performClick();
        SubscriptionSearchActivity search = follow(add, SubscriptionSearchActivity.class);
        EditText box = (EditText) search.findViewById(R.id.etSearch);
        ExpandableListView list = (ExpandableListView) search.findViewById(R.id.explistview);

        // Nothing matches: only the typed keyword is offered.
        search(box, list, "qq", "qq");
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());

        search(box, list, "手", "手机");
        String shown = visibleText(list);
        assertTrue(shown, shown.contains("关键词") && shown.contains("商品标签"));
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        idleUntil(() -> resultLabel(list, "手机").isSelected());
        assertEquals("已订阅", resultLabel(list, "手机").getText().toString());

        search(box, list, "京", "京东");
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        idleUntil(() -> resultLabel(list, "京东").isSelected());

        // A fresh search asks the server again: the tag counts as subscribed, as a tag.
        search(box, list, "手", "手");
        assertTrue(resultLabel(list, "手机").isSelected());
        assertFalse(resultLabel(list, "手").isSelected());
    }

    @Test
    public void keywordScreenTogglesEmailAfterBindingOneAndDeletesAfterConfirming() {
        subscribe("keyword", "奶瓶");
        subscribe("keyword", "耳机");
        MainActivity main = mainOnTab(R.id.btn5);
        main.findViewById(R.id.tvSubscription).performClick();
        SubscriptionActivity keywords = follow(main, SubscriptionActivity.class);
        ListView list = (ListView) keywords.findViewById(R.id.swipeListView);
        idleUntil(() -> list.getChildCount() == 2);
        String shown = visibleText(list);
        assertTrue(shown, shown.contains("奶瓶") && shown.contains("耳机"));

        // No e-mail yet: the bind dialog; an empty address is refused.
        View email = list.getChildAt(0).findViewById(R.id.tvEmail);
        email.performClick();
        Dialog bind = ShadowDialog.getLatestDialog();
        bind.findViewById(R.id.btnRight).performClick();
        assertEquals("请输入邮箱", ShadowToast.getTextOfLatestToast());
        ((EditText) bind.findViewById(R.id.etEmail)).setText("me@example.com");
        bind.findViewById(R.id.btnRight).performClick();
        idleUntil(() -> !bind.isShowing());
        email.performClick();
        idleUntil(() -> list.getChildAt(0).findViewById(R.id.tvEmail).isSelected());

        // Delete the other one after confirming.
        list.getChildAt(1).findViewById(R.id.tvPhone).performClick();
        confirmDialog();
        idleUntil(() -> list.getChildCount() == 1);

        SubscriptionActivity again = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        ListView list2 = (ListView) again.findViewById(R.id.swipeListView);
        idleUntil(() -> list2.getChildCount() == 1);
        assertTrue(list2.getChildAt(0).findViewById(R.id.tvEmail).isSelected());
    }

    @Test
    public void swipingAKeywordAwayCanBeUndoneOrElseDeletesIt() {
        subscribe("keyword", "奶瓶");
        subscribe("keyword", "耳机");
        SubscriptionActivity keywords = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        ListView list = (ListView) keywords.findViewById(R.id.swipeListView);
        idleUntil(() -> list.getChildCount() == 2);
        swipeLeft(list, list.getChildAt(0));
        idleUntil(() -> list.getAdapter().getCount() == 1);
        View undo = keywords.getWindow().getDecorView().findViewById(R.id.sb__action);
        assertEquals("撤销", ((TextView) undo).getText().toString());
        undo.performClick();
        idleUntil(() -> list.getAdapter().getCount() == 2);

        idleUntil(() -> list.getChildCount() == 2);
        swipeLeft(list, list.getChildAt(1));
        idleUntil(() -> list.getAdapter().getCount() == 1);
        // The bar goes away by itself; the deletion of the second swipe alone is sent then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        SubscriptionActivity again = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        ListView list2 = (ListView) again.findViewById(R.id.swipeListView);
        idleUntil(() -> list2.getChildCount() == 1);
        assertEquals("耳机", ((TextView) list2.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
    }

    static void swipeLeft(ListView list, View row) {
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        float[] xs = {list.getWidth() - 10, list.getWidth() - 60, 10};
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, xs[1], y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, xs[2], y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, xs[2], y, 0));
    }
}
