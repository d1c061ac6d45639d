/*
 * Checks the Deals tab of the main screen and the keyword search: each category page lists its own
 * deals, plus paging and refresh, the cached first page, list and card layouts, banners, likes,
 * recycled rows and the search screen. The helpers find the HomeFragment, then the
 * DiscountFragment child whose NavObject type_value matches a category, and from that child the
 * XListView or the banner above it. row scrolls a row into view before returning its view, and
 * rowsText walks every data row this way, so rows not yet laid out are included. list, banner and
 * row are also used by other tests.
 */
package com.melberex.app;

import static com.melberex.app.MainScreenJobsTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melberex.AppTestCase;
import com.melberex.fragment.DiscountFragment;
import com.melberex.fragment.HomeFragment;
import com.melberex.model.NavObject;
import com.melberex.utils.SPUtils;
import com.melberex.widget.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Browsing deals by category on the Deals tab, and searching deals by keyword. */
public class DealsJobsTest extends AppTestCase {

    private static HomeFragment home(MainActivity main) {
        // Returns the first HomeFragment among the main screen's fragments.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) {
                return (HomeFragment) f;
            }
        }
        throw new AssertionError("no Deals tab");
    }

    /** The deal list of the category page with the given type_value. */
    static XListView list(MainActivity main, String category) {
        for (Fragment f : home(main).getChildFragmentManager().getFragments()) {
            // Every child fragment must carry a NavObject under object, because it is read before
            // the type check.
            NavObject nav = (NavObject) f.getArguments().getSerializable("object");
            // A page without a view is skipped, so only pages that have been created match.
            if (f instanceof DiscountFragment && nav.type_value.equals(category) && f.getView() != null) {
                return (XListView) f.getView().findViewById(R.id.lvList);
            }
        }
        throw new AssertionError("no page for category " + category);
    }

    /** The banner above the deal list of the category page. */
    static View banner(MainActivity main, String category) {
        // The banner is found from the list's grandparent, which is the page layout holding both.
        return ((View) list(main, category).getParent().getParent()).findViewById(R.id.viewPager_xviewpager);
    }

    /** The shown row holding the adapter's row index (scrolled to first). */
    static View row(ListView list, int index) {
        // ListView positions count headers, so the row index is shifted by them.
        list.setSelection(index + list.getHeaderViewsCount());
        idleUntil(() -> {
            // The scroll is done when the row is first on screen, or when the list is at its end
            // and the row can't rise any higher.
            if (list.getFirstVisiblePosition() == index + list.getHeaderViewsCount()
                    || list.getLastVisiblePosition() == list.getCount() - 1) {
                return true;
            }
            // Rows that come in before the list is laid out again undo the scroll: scroll again.
            list.setSelection(index + list.getHeaderViewsCount());
            return false;
        });
        // The child index is the row's position minus the first visible one; for example, index 3
        // with one header and first visible 2 gives child 2.
        return list.getChildAt(index + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    private static void tapCategory(MainActivity main, int index) {
        // The tab strip's first child holds the tab views in order, so index 1 is the second
        // category.
        View tabs = home(main).getView().findViewById(R.id.tabs);
        ((ViewGroup) ((ViewGroup) tabs).getChildAt(0)).getChildAt(index).performClick();
        idleUntil(() -> true);
    }

    /** What the user reads scrolling the whole list. */
    static String rowsText(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Only data rows are walked, and each one is scrolled to before its text is read.
        int rows = list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
        for (int i = 0; i < rows; i++) {
            sb.append(visibleText(row(list, i)));
        }
        return sb.toString();
    }

    @Test
    public void eachCategoryTabShowsItsOwnDeals() {
        MainActivity main = startMain();
        // The first category, -3, waits for its banner to show before any tab is tapped.
        idleUntil(() -> banner(main, "-3").getVisibility() == View.VISIBLE);
        tapCategory(main, 1);
        idleUntil(() -> rowsText(list(main, "1")).contains("Sony WH-1000XM5"));
        assertFalse(rowsText(list(main, "1")).contains("Nike"));
        // Only the first category has a banner; the others give it no room.
        assertEquals(View.GONE, banner(main, "1").getVisibility());
        tapCategory(main, 2);
        idleUntil(() -> rowsText(list(main, "2")).contains("Nike Air Max"));
        assertFalse(rowsText(list(main, "2")).contains("iPhone"));
    }

    @Test
    public void retappingTheDealsTabRefreshesAndPagingLoadsTheRestOnce() {
        // With eight more deals added, the first category's list holds 21 rows: a first page of 20
        // and one more.
        for (int i = 0; i < 8; i++) {
            server.addDeal("2", "新品 " + i);
        }
        MainActivity main = startMain();
        main.findViewById(R.id.tvAdPass).performClick();
        XListView list = list(main, "-3");
        assertEquals(20, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // The footer loads the next page, and a second tap past the last page adds nothing.
        list.footerView.performClick();
        idleUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 21);
        list.footerView.performClick();
        idleUntil(() -> true);
        assertEquals(21, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        String last = visibleText(row(list, 20));
        // The last row is a different deal from the first, so the second page was appended rather
        // than repeating the first.
        assertFalse(visibleText(row(list, 0)).contains(last));

        server.addDeal("1", "AirPods Pro 2 直降300");
        // Tapping the Deals tab again refreshes the list, and the deal added since shows at the
        // top.
        main.findViewById(R.id.layout1).performClick();
        idleUntil(() -> visibleText(row(list, 0)).contains("AirPods Pro 2"));
    }

    @Test
    public void aSecondStartShowsTheCachedFirstPageAndADayOldOneIsRefreshed() {
        startMain();
        server.addDeal("1", "AirPods Pro 2 直降300");
        MainActivity again = startMain();
        idleUntil(() -> true);
        // The second start shows the cached first page, so the deal added after the first start is
        // absent.
        assertFalse(visibleText(list(again, "-3")).contains("AirPods"));

        // The cache date key is discount_time followed by the category, and an old date makes the
        // next start fetch again.
        SPUtils.put(again, "discount_time-3", "2000-01-01");
        MainActivity third = startMain();
        idleUntil(() -> visibleText(list(third, "-3")).contains("AirPods Pro 2"));
    }

    @Test
    public void theSwitchButtonTurnsListRowsIntoCardsOfTwo() {
        MainActivity main = startMain();
        XListView list = list(main, "-3");
        View button = home(main).getView().findViewById(R.id.btnRight);
        button.performClick();
        // Card mode puts two deals in one row, left and right, and hides the list layout.
        idleUntil(() -> row(list, 0).findViewById(R.id.layoutGrid).getVisibility() == View.VISIBLE);
        assertTrue(button.isSelected());
        View cards = row(list, 0);
        assertEquals(View.GONE, cards.findViewById(R.id.viewList).getVisibility());
        assertTrue(visibleText(cards.findViewById(R.id.viewLeft)).contains("iPhone 15"));
        assertTrue(visibleText(cards.findViewById(R.id.viewRight)).length() > 0);
        button.performClick();
        idleUntil(() -> row(list, 0).findViewById(R.id.viewList).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aBannerTapAfterADealTapOpensOnlyTheBannersDeal() {
        MainActivity main = startMain();
        main.findViewById(R.id.tvAdPass).performClick();
        XListView list = list(main, "-3");
        row(list, 1).findViewById(R.id.viewList).performClick();
        Intent deal = shadowOf(main).getNextStartedActivity();
        // A list tap carries the row position and the deal list; the banner intent that follows
        // must carry neither.
        assertEquals(1, deal.getIntExtra("position", -1));
        View banner = banner(main, "-3");
        idleUntil(() -> ((ViewGroup) ((ViewGroup) banner).getChildAt(0)).getChildCount() > 0);
        ((ViewGroup) ((ViewGroup) banner).getChildAt(0)).getChildAt(0).performClick();
        Intent bannerIntent = shadowOf(main).peekNextStartedActivity();
        assertEquals("101", bannerIntent.getStringExtra("id"));
        // With no deal list in the intent, the detail screen fetches deal 101 on its own.
        assertNull(bannerIntent.getExtras().get("object"));
        DiscountDetailActivity detail = follow(main, DiscountDetailActivity.class);
        idleUntil(() -> visibleText(detail.getWindow().getDecorView()).contains("iPhone 15 128G 直降800"));
    }

    @Test
    public void likingAndUnlikingADealReachesTheServer() {
        MainActivity main = startMain();
        main.findViewById(R.id.tvAdPass).performClick();
        XListView list = list(main, "-3");
        // The first deal starts with 12 likes.
        TextView count = (TextView) row(list, 0).findViewById(R.id.tvAgree);
        assertEquals("12", count.getText().toString());
        row(list, 0).findViewById(R.id.layoutAgree).performClick();
        idleUntil(() -> "13".equals(count.getText().toString()));
        // After a refresh the count still reads 13, so the like reached the server.
        main.findViewById(R.id.layout1).performClick();
        idleUntil(() -> true);
        idleUntil(() -> !list.getAdapter().isEmpty() && "13".equals(((TextView) row(list, 0).findViewById(R.id.tvAgree)).getText().toString()));
        row(list, 0).findViewById(R.id.layoutAgree).performClick();
        idleUntil(() -> "12".equals(((TextView) row(list, 0).findViewById(R.id.tvAgree)).getText().toString()));
    }

    @Test
    public void aCreditCardDealsTimeExplainsItself() {
        MainActivity main = startMain();
        tapCategory(main, 4);
        idleUntil(() -> visibleText(list(main, "4")).contains("招行信用卡"));
        // A credit-card deal's time text can be tapped and opens a dialog.
        row(list(main, "4"), 0).findViewById(R.id.tvTime).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRecycledRowShowsOnlyItsNewDeal() {
        String id = server.addDeal("1", "iPhone 手机壳 只标原价");
        // An empty price leaves only the market price for this deal.
        server.setDeal(id, "price", "");
        server.setDeal(id, "market_price", "¥99");
        MainActivity main = startMain();
        XListView list = list(main, "-3");
        ListAdapter deals = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Rows 0, 1 and 3: the new deal, iPhone 15 (priced, liked 12 times), a credit-card deal.
        assertTrue(visibleText(deals.getView(3, null, list)).contains("招行信用卡"));
        // Each pair gives the row whose view is recycled, then the row rebound into it: row 0 goes
        // into row 1's view, and row 1 into the credit-card row 3's view.
        for (int[] rows : new int[][] {{1, 0}, {3, 1}}) {
            View fresh = deals.getView(rows[1], null, list);
            View reused = deals.getView(rows[1], deals.getView(rows[0], null, list), list);
            assertEquals(visibleText(fresh), visibleText(reused));
            TextView time = (TextView) fresh.findViewById(R.id.tvTime), reusedTime = (TextView) reused.findViewById(R.id.tvTime);
            // Time colour and clickability are compared as well, because values left over from the
            // earlier row would not show in the text.
            assertEquals(time.getCurrentTextColor(), reusedTime.getCurrentTextColor());
            assertEquals(time.isClickable(), reusedTime.isClickable());
        }
        // The new deal shows its market price even though it has no price.
        assertTrue(visibleText(deals.getView(0, null, list)).contains("¥99"));
    }

    @Test
    public void searchingByKeywordListsTheMatchesAndOpensOne() {
        MainActivity main = startMain();
        // Nineteen keyword matches are added after start.
        for (int i = 0; i < 19; i++) {
            server.addDeal("1", "蓝牙耳机 " + i);
        }
        main.findViewById(R.id.btn4).performClick();
        idleUntil(() -> true);
        main.findViewById(R.id.tvSearch).performClick();
        DiscountSearchActivity search = follow(main, DiscountSearchActivity.class);
        EditText box = (EditText) search.findViewById(R.id.etSearch);
        ListView results = (ListView) search.findViewById(R.id.lvList);
        // The user taps the box (Robolectric keeps the focused view apart).
        shadowOf(search).setCurrentFocus(box);
        // A blank keyword gives no results.
        box.setText("   ");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idleUntil(() -> true);
        assertEquals(0, results.getAdapter().getCount() - results.getHeaderViewsCount() - results.getFooterViewsCount());

        // One Enter press, as a keyboard sends it: down, then up. One first page of 20.
        box.setText("耳机");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        XListView found = (XListView) results;
        // After the first page arrives, idling one more second lets a duplicate search add rows
        // before the count is checked; exactly 20 shows that only one search ran.
        idleUntil(() -> found.getAdapter().getCount() - found.getHeaderViewsCount() - found.getFooterViewsCount() >= 20);
        long settled = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(20, found.getAdapter().getCount() - found.getHeaderViewsCount() - found.getFooterViewsCount());
        // The next page adds the one match beyond 20, while a seeded deal without the keyword
        // stays out.
        found.footerView.performClick();
        idleUntil(() -> rowsText(results).contains("Sony WH-1000XM5"));
        assertEquals(21, found.getAdapter().getCount() - found.getHeaderViewsCount() - found.getFooterViewsCount());
        assertFalse(rowsText(results).contains("iPhone"));
        TextView likes = (TextView) row(results, 1).findViewById(R.id.tvAgree);
        String before = likes.getText().toString();
        row(results, 1).findViewById(R.id.layoutAgree).performClick();
        idleUntil(() -> !before.equals(likes.getText().toString()));
        // performItemClick takes the ListView position with headers included, and the opened deal
        // gets the header-free position 1.
        int second = results.getHeaderViewsCount() + 1;
        results.performItemClick(row(results, 1), second, second);
        Intent open = shadowOf(search).peekNextStartedActivity();
        assertEquals(1, open.getIntExtra("position", -1));
        DiscountDetailActivity detail = follow(search, DiscountDetailActivity.class);
        idleUntil(() -> visibleText(detail.getWindow().getDecorView()).contains("耳机"));
        // Cancel closes the search screen.
        search.findViewById(R.id.tvCancel).performClick();
        assertTrue(search.isFinishing());
    }
}
