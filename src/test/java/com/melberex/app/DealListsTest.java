/*
 * Checks that DiscountListActivity, opened for a keyword, pages its deals as the list is scrolled
 * to its end, and that the short last page is fetched only once. rows counts data rows only, and
 * scrollToEnd moves to the last data row before reporting an idle scroll to the list itself.
 */
package com.melberex.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.melberex.AppTestCase;
import com.melberex.model.SubscriptionBrandObject;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Deal lists that page as the user scrolls. */
public class DealListsTest extends AppTestCase {

    private static int rows(ListView list) {
        // Headers and footers are included in the adapter's count, so they are subtracted.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Scrolls the list to its last row and lets it settle there. */
    private static void scrollToEnd(ListView list, int rows) {
        // This selects the last data row; for example, with one header and one footer around 50
        // rows, the adapter count is 52 and position 50 is selected.
        list.setSelection(list.getAdapter().getCount() - list.getFooterViewsCount() - 1);
        // Waits for the last row to be laid out, then sends the idle scroll state straight to the
        // list, which is its own scroll listener, to trigger the next page.
        idleUntil(() -> list.getLastVisiblePosition() >= rows);
        ((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void dealListLoadsItsLastPageOnce() {
        // 57 matches make one full page of 50 and a last page of 7.
        for (int i = 1; i <= 57; i++) {
            server.addDeal("1", "Melberex 特价 " + i);
        }
        SubscriptionBrandObject keyword = new SubscriptionBrandObject();
        keyword.name = "Melberex";
        Intent intent = new Intent().putExtra("object", keyword).putExtra("type", "keyword");
        DiscountListActivity activity = Robolectric.buildActivity(DiscountListActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lvList);
        idleUntil(() -> rows(list) == 50);
        scrollToEnd(list, 50);
        idleUntil(() -> rows(list) == 57);
        scrollToEnd(list, 57);
        // The wait is by wall clock, so a duplicate request for the last page would have landed
        // before the count is checked.
        long settled = System.currentTimeMillis() + 2000; // time enough for a repeated page to come back
        idleUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(57, rows(list));
    }
}
