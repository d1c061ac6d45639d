/*
 * Starts from the splash screen and moves MainActivity to the fourth tab. It waits there until the
 * store grid holds seven cells, then checks that cell 1 opens DiscountListActivity with a brand
 * object and that cell 6 opens BrandOrStoreListActivity with type "store".
 */
package com.melberex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.melberex.AppTestCase;
import com.melberex.model.SubscriptionBrandObject;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The Search tab's store grid: a store opens its deals, the last "more" cell the store index. */
public class SearchTabTest extends AppTestCase {

    @Test
    public void storeGridOpensAStoresDealsOrTheStoreIndex() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = follow(splash, MainActivity.class);
        main.findViewById(R.id.btn4).performClick();
        idleUntil(() -> main.findViewById(R.id.gvStore) != null
                && ((GridView) main.findViewById(R.id.gvStore)).getCount() == 7);
        GridView grid = (GridView) main.findViewById(R.id.gvStore);
        // Cleared so that the next started activity comes from the grid tap, not from the earlier
        // splash-to-main start.
        shadowOf(main).clearNextStartedActivities();
        grid.performItemClick(null, 1, 1);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(DiscountListActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("京东", ((SubscriptionBrandObject) store.getSerializableExtra("object")).name);
        // Cell 6 is the last of the seven cells, the "more" cell.
        grid.performItemClick(null, 6, 6);
        Intent index = shadowOf(main).getNextStartedActivity();
        assertEquals(BrandOrStoreListActivity.class.getName(), index.getComponent().getClassName());
        assertEquals("store", index.getStringExtra("type"));
    }
}
