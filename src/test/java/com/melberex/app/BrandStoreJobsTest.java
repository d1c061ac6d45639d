/*
 * Covers the brand and store index screens and a store's deal list, each reached from
 * MainActivity's Search tab. mainOnTab builds MainActivity as the splash would and picks a tab,
 * openIndex follows into BrandOrStoreListActivity, and tapRow and rows read or click list rows by
 * the text they show. The index loads its list either from BrandDB or StoreDB or from the server
 * depending on the stored update time, and it rewrites the letters every SideBar shares, which the
 * @After method puts back. Deal-list checks then work through DiscountListActivity's header, like
 * button, row clicks and the title bar's subscribe toggle.
 */
package com.melberex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melberex.AppTestCase;
import com.melberex.db.BrandDB;
import com.melberex.db.StoreDB;
import com.melberex.model.SubscriptionBrandObject;
import com.melberex.utils.SPUtils;
import com.melberex.widget.SideBar;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Brands or stores A–Z from the Search tab, their cache, side bar and filter, and a brand's or
 * store's deal list with its header, like and the title bar's subscribe button.
 */
public class BrandStoreJobsTest extends AppTestCase {

    /**
     * Taken when the test instance is built, before any test has changed the shared static array.
     */
    private final String[] defaultLetters = SideBar.letters;

    /** The index sets the letters every SideBar shares; later tests expect A–Z again. */
    @After
    public void restoreSideBarLetters() {
        SideBar.letters = defaultLetters;
    }

    /** MainActivity as the splash leaves it, then the given bottom tab. */
    static MainActivity mainOnTab(int tab) {
        // The empty Bundle matches the extras the splash gives MainActivity, so it starts as it
        // would on a real launch.
        Intent intent = new Intent(HtAppcation.getInstance(), MainActivity.class).putExtras(new Bundle());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        main.findViewById(tab).performClick();
        // The condition is already true, so this runs one 20 ms step of the main looper to let the
        // tab's first work go ahead.
        idleUntil(() -> true);
        return main;
    }

    /** Clicks the list row that shows the text, as a tap would. */
    static void tapRow(ListView list, String text) {
        idleUntil(() -> visibleText(list).contains(text));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleText(list.getChildAt(i)).contains(text)) {
                // Child indexes count only rows on screen, so the first visible position is added
                // to get the adapter position.
                int pos = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        throw new AssertionError("no row " + text + " in\n" + visibleText(list));
    }

    /** The text of every row of the list, shown or scrolled out of sight. */
    static String rows(AdapterView<?> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is made fresh with no recycled view, so rows scrolled out of sight are
            // included too.
            sb.append(visibleText(list.getAdapter().getView(i, null, list)));
        }
        return sb.toString();
    }

    private BrandOrStoreListActivity openIndex(int button) {
        // btn4 opens the Search tab, whose brand and store buttons lead to the same index screen.
        MainActivity main = mainOnTab(R.id.btn4);
        main.findViewById(button).performClick();
        return follow(main, BrandOrStoreListActivity.class);
    }

    @Test
    public void brandsComeFromTheServerIntoTheCacheWithSideBarAndPrefixFilter() {
        BrandOrStoreListActivity brands = openIndex(R.id.tvBrand);
        ListView list = (ListView) brands.findViewById(R.id.lvList);
        // Six brands come back from the server and are saved to BrandDB, and the side bar then
        // offers only their six first letters.
        idleUntil(() -> list.getAdapter().getCount() == 6);
        assertEquals("全部品牌", brands.titleView.getText().toString());
        assertEquals(6, BrandDB.getList().size());
        SideBar sideBar = (SideBar) brands.findViewById(R.id.sidrbar);
        assertEquals(View.VISIBLE, sideBar.getVisibility());
        assertArrayEquals(new String[] {"A", "B", "N", "S", "X", "Z"}, SideBar.letters);
        long now = SystemClock.uptimeMillis();
        // A touch one pixel above the bar's bottom lands on the last of the six letters, so the
        // letter overlay shows Z.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, sideBar.getHeight() - 1, 0));
        assertEquals("Z", ((TextView) brands.findViewById(R.id.dialog)).getText().toString());

        // "A" matches names starting with A only, not Zara, which merely contains one.
        ((EditText) brands.findViewById(R.id.filter_edit)).setText("A");
        // The filter narrows the six rows down to one.
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertTrue(visibleText(list).contains("Apple"));
        // Only blanks typed: the whole list again.
        ((EditText) brands.findViewById(R.id.filter_edit)).setText("  ");
        // Blanks are trimmed, so an empty filter gives back all six rows.
        idleUntil(() -> list.getAdapter().getCount() == 6);
    }

    @Test
    public void aStaleStoreCacheIsReplacedWhenTheUpdateTimeChanges() {
        SubscriptionBrandObject old = new SubscriptionBrandObject();
        old.id = "99";
        old.name = "旧商城";
        old.character = "J";
        SPUtils.put(HtAppcation.getInstance(), "sp_store_update_time", "1");
        // One cached store and a stored update time go in before the index first opens.
        StoreDB.save(new ArrayList<>(java.util.List.of(old)));

        // Same update time: the cache is shown as it is.
        ListView cached = (ListView) openIndex(R.id.tvStore).findViewById(R.id.lvList);
        idleUntil(() -> visibleText(cached).contains("旧商城"));
        // Only the cached row is shown, so no server list replaced it.
        assertEquals(1, cached.getAdapter().getCount());

        // A different stored update time makes the index fetch from the server, which replaces
        // both the shown list and the StoreDB cache with six stores.
        SPUtils.put(HtAppcation.getInstance(), "sp_store_update_time", "1700000000");
        ListView fresh = (ListView) openIndex(R.id.tvStore).findViewById(R.id.lvList);
        idleUntil(() -> fresh.getAdapter().getCount() == 6);
        assertFalse(visibleText(fresh).contains("旧商城"));
        assertEquals(6, StoreDB.getList().size());
    }

    @Test
    public void aStoresDealsShowItsHeaderAndItCanBeLikedSubscribedAndUnsubscribed() {
        BrandOrStoreListActivity stores = openIndex(R.id.tvStore);
        tapRow((ListView) stores.findViewById(R.id.lvList), "天猫");
        DiscountListActivity deals = follow(stores, DiscountListActivity.class);
        ListView list = (ListView) deals.findViewById(R.id.lvList);
        // rows reads the adapter and not just the screen, since the matched deals may sit below
        // what is shown.
        idleUntil(() -> rows(list).contains("贝亲奶瓶清洗剂"));
        String shown = rows(list);
        assertTrue(shown, shown.contains("小米14") && shown.contains("Nike Air Max") && !shown.contains("iPhone")
                && shown.contains("天猫 Nike 官方店"));
        assertEquals("天猫", deals.titleView.getText().toString());
        // The store's description appears in the list's header view, which is why it can be found
        // by id in the list.
        assertEquals("天猫品牌旗舰店。", ((TextView) list.findViewById(R.id.tvContent)).getText().toString());

        // Like the newest deal.
        TextView likes = (TextView) list.findViewById(R.id.tvAgree);
        String before = likes.getText().toString();
        list.findViewById(R.id.layoutAgree).performClick();
        idleUntil(() -> !likes.getText().toString().equals(before));
        // One tap raises the count by exactly one.
        assertEquals(String.valueOf(Integer.parseInt(before) + 1), likes.getText().toString());
        tapRow(list, "Nike Air Max");
        Intent detail = shadowOf(deals).getNextStartedActivity();
        assertEquals(DiscountDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen is passed position 0 for this row.
        assertEquals(0, detail.getIntExtra("position", -1));

        // Subscribe from the title bar; a new visit sees it; then unsubscribe.
        assertEquals("订阅", deals.rightTextView.getText().toString());
        deals.rightTextView.performClick();
        // The label switches only once the server has answered the subscribe request.
        idleUntil(() -> deals.rightTextView.getText().toString().equals("取消订阅"));
        // A new visit with the same intent reads the subscription from the server, so it must show
        // the unsubscribe label too.
        DiscountListActivity again = Robolectric.buildActivity(DiscountListActivity.class, deals.getIntent()).setup().get();
        idleUntil(() -> again.rightTextView.getText().toString().equals("取消订阅"));
        again.rightTextView.performClick();
        idleUntil(() -> again.rightTextView.getText().toString().equals("订阅"));
        DiscountListActivity third = Robolectric.buildActivity(DiscountListActivity.class, deals.getIntent()).setup().get();
        // The right text view becomes visible only once the state has loaded; after the
        // unsubscribe it must show the subscribe label again.
        idleUntil(() -> third.rightTextView.getVisibility() == View.VISIBLE);
        assertEquals("订阅", third.rightTextView.getText().toString());
    }
}
