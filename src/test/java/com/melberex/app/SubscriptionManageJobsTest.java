/*
 * Tests SubscriptionAddActivity's suggestion grids and its brand index,
 * SubscriptionSearchActivity, and the keyword screen SubscriptionActivity, reusing the
 * SubscriptionJobsTest helpers. Most tests seed the server with subscribe() and set
 * "sp_subscription_first" to 1, so that the tab opens past its guide. openAdd() then presses "+"
 * and waits for the four brand suggestions. SideBar.letters is static and shared across screens,
 * so it is captured when each test instance is built and restored after each test.
 */
package com.melberex.app;

import static com.melberex.app.BrandStoreJobsTest.mainOnTab;
import static com.melberex.app.SubscriptionJobsTest.*;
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

import com.handmark.pulltorefresh.library.PullToRefreshScrollViewExtend;
import com.melberex.AppTestCase;
import com.melberex.utils.SPUtils;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The suggestion grids and the subscribe-mode index, the search for something to
 * subscribe to, and the keyword and e-mail management screen.
 */
@Config(qualifiers = "h1600dp")
public class SubscriptionManageJobsTest extends AppTestCase {

    /**
     * Captured at construction, before the test body can run the brand index that replaces the
     * shared letters.
     */
    private final String[] defaultLetters = com.melberex.widget.SideBar.letters;

    /** The brand index sets the letters every SideBar shares; later tests expect A–Z again. */
    @After
    public void restoreSideBarLetters() {
        com.melberex.widget.SideBar.letters = defaultLetters;
    }

    /** The Subscriptions tab after the guide, with its "+" pressed. */
    static SubscriptionAddActivity openAdd(MainActivity main) {
        // btnRight is the tab's "+". follow() then takes the add screen that was started from
        // MainActivity.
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
        // Built for the same component as the intent the tab starts. This lets receiveResult match
        // the result to the tab's request.
        Intent addIntent = new Intent(main, SubscriptionAddActivity.class);
        SubscriptionAddActivity add = openAdd(main);
        TextView button = (TextView) add.findViewById(R.id.btnAdd);
        // Subscriptions that already exist start out checked and are counted on the button, here
        // 1.
        assertEquals("订阅(1)", button.getText().toString());   // Apple, already subscribed
        AdapterView<?> brands = (AdapterView<?>) add.findViewById(R.id.gvBrandList);
        // Unchecking the one pre-checked brand leaves zero picks, which disables the button and
        // shows the prompt text.
        tapItem(brands, 0);
        assertFalse(button.isEnabled());
        assertEquals("请选择订阅内容", button.getText().toString());
        tapItem((AdapterView<?>) add.findViewById(R.id.gvTagList), 2);      // 耳机
        tapItem((AdapterView<?>) add.findViewById(R.id.gvProductList), 1);  // 运动鞋
        tapItem((AdapterView<?>) add.findViewById(R.id.gvStoreList), 2);    // 天猫
        assertEquals("订阅(3)", button.getText().toString());
        button.performClick();
        idleUntil(add::isFinishing);
        // After adding, the screen finishes with code 6402, the same code the tab treats as a
        // reload signal.
        assertEquals(6402, shadowOf(add).getResultCode());

        shadowOf(main).receiveResult(addIntent, 6402, null);
        ExpandableListView list = listOf(subscriptionTab(main));
        // The feed shows 4 groups: the earlier subscription plus the three just added.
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
        // The index shows six rows. Row 0 comes up selected because it was subscribed before the
        // index opened.
        idleUntil(() -> list.getChildCount() == 6 && list.getChildAt(0).findViewById(R.id.tvSelect).isSelected());
        list.performItemClick(list.getChildAt(4), 4, 4);   // 小米
        idleUntil(() -> list.getChildAt(4).findViewById(R.id.tvSelect).isSelected());
        list.performItemClick(list.getChildAt(0), 0, 0);   // Apple
        idleUntil(() -> !list.getChildAt(0).findViewById(R.id.tvSelect).isSelected());

        // Reopening with the same intent checks that both toggles reached the server: row 4 is on
        // and row 0 is off.
        BrandOrStoreListActivity again = Robolectric.buildActivity(BrandOrStoreListActivity.class, index.getIntent()).setup().get();
        ListView list2 = (ListView) again.findViewById(R.id.lvList);
        idleUntil(() -> list2.getChildCount() == 6 && list2.getChildAt(4).findViewById(R.id.tvSelect).isSelected());
        assertFalse(list2.getChildAt(0).findViewById(R.id.tvSelect).isSelected());
    }

    /** The label of the search result row with this name, after the results for the text came. */
    static TextView resultLabel(ExpandableListView list, String name) {
        // Matches the name against the row text exactly. The tvSelect label of that row is
        // returned, or null while the results are not yet on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView child = (TextView) list.getChildAt(i).findViewById(R.id.childto);
            if (child != null && child.getText().toString().equals(name)) {
                return (TextView) list.getChildAt(i).findViewById(R.id.tvSelect);
            }
        }
        return null;
    }

    static void search(EditText box, ExpandableListView list, String text, String expect) {
        // Setting the text is enough to start the search; the wait ends once a row named `expect`
        // is shown.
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

        // A match brings a keyword group and a tag group. Child (1, 0) is the tag group's first
        // row, and tapping it subscribes that tag.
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
        // With no bound e-mail, tapping the e-mail toggle opens the bind dialog. Confirming with
        // an empty address gives a toast and keeps the dialog open.
        email.performClick();
        Dialog bind = ShadowDialog.getLatestDialog();
        bind.findViewById(R.id.btnRight).performClick();
        assertEquals("请输入邮箱", ShadowToast.getTextOfLatestToast());
        ((EditText) bind.findViewById(R.id.etEmail)).setText("me@example.com");
        bind.findViewById(R.id.btnRight).performClick();
        idleUntil(() -> !bind.isShowing());
        // Once an address is bound, the same tap switches e-mail on for that keyword.
        email.performClick();
        idleUntil(() -> list.getChildAt(0).findViewById(R.id.tvEmail).isSelected());

        // Delete the other one after confirming.
        list.getChildAt(1).findViewById(R.id.tvPhone).performClick();
        confirmDialog();
        idleUntil(() -> list.getChildCount() == 1);

        // A fresh screen reloads from the server: one keyword remains, still with e-mail on.
        SubscriptionActivity again = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        ListView list2 = (ListView) again.findViewById(R.id.swipeListView);
        idleUntil(() -> list2.getChildCount() == 1);
        assertTrue(list2.getChildAt(0).findViewById(R.id.tvEmail).isSelected());
    }

    @Test
    public void keywordsPageInThirtiesAndTheLastPageLoadsOnce() {
        for (int i = 0; i < 31; i++) {
            subscribe("keyword", "词" + i);
        }
        SubscriptionActivity keywords = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        ListView list = (ListView) keywords.findViewById(R.id.swipeListView);
        // 31 keywords arrive as a first page of 30.
        idleUntil(() -> list.getAdapter().getCount() == 30);
        PullToRefreshScrollViewExtend scroll = (PullToRefreshScrollViewExtend) keywords.findViewById(R.id.layoutScroll);
        // pullUp returns the adapter count after loading. The first pull adds the 31st keyword;
        // the second finds nothing more and the count stays at 31.
        assertEquals(31, TopicJobsTest.pullUp(scroll, list)); // the second page
        assertEquals(31, TopicJobsTest.pullUp(scroll, list)); // past it: nothing more
    }

    @Test
    public void swipingAKeywordAwayCanBeUndoneOrElseDeletesIt() {
        subscribe("keyword", "奶瓶");
        subscribe("keyword", "耳机");
        SubscriptionActivity keywords = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        ListView list = (ListView) keywords.findViewById(R.id.swipeListView);
        // The screen loads on resume and again by its refresh 200 ms on; the second answer would
        // put back a row swiped away before it.
        PullToRefreshScrollViewExtend scroll = (PullToRefreshScrollViewExtend) keywords.findViewById(R.id.layoutScroll);
        // Both loads, on resume and by the refresh 200 ms later, must have finished before the
        // swipe.
        long refresh = SystemClock.uptimeMillis() + 200;
        idleUntil(() -> SystemClock.uptimeMillis() >= refresh && !scroll.isRefreshing() && list.getChildCount() == 2);
        swipeLeft(list, list.getChildAt(0));
        idleUntil(() -> list.getAdapter().getCount() == 1);
        View decor = keywords.getWindow().getDecorView();
        // The undo bar is attached to the window's decor view, not the list, so it is searched
        // from there.
        idleUntil(() -> decor.findViewById(R.id.sb__action) != null);
        View undo = decor.findViewById(R.id.sb__action);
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
        // The reopened screen holds just the keyword that survived the second swipe.
        assertEquals("耳机", ((TextView) list2.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
    }

    static void swipeLeft(ListView list, View row) {
        // Aims at the row's vertical centre.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The swipe runs from 10 px inside the right edge to 60 px inside it, then to x 10, with
        // events 50 ms apart (150 ms in all).
        float[] xs = {list.getWidth() - 10, list.getWidth() - 60, 10};
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, xs[1], y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, xs[2], y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, xs[2], y, 0));
    }
}
