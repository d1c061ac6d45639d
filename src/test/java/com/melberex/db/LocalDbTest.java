/*
 * Checks the local SQLite stores behind navigation, subscriptions, favourites, stores and brands
 * through their static save, query and update-check methods. One test reads a table directly
 * through SQLiteUtil to see a row's id. Store and brand update checks compare against times kept
 * through SPUtils.
 */
package com.melberex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.melberex.AppTestCase;
import com.melberex.app.HtAppcation;
import com.melberex.model.DiscountObject;
import com.melberex.model.NavObject;
import com.melberex.model.SubscriptionBrandObject;
import com.melberex.model.SubscriptionKeyWordObject;
import com.melberex.utils.SPUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The local database rules the jobs rest on, through the app's Application and DbHelper. */
public class LocalDbTest extends AppTestCase {

    /**
     * Builds a nav entry with only its name and type value set.
     */
    private static NavObject nav(String name, String typeValue) {
        NavObject n = new NavObject();
        n.name = name;
        n.type_value = typeValue;
        return n;
    }

    @Test
    public void navNeedsUpdateWhenEmptyOrOlderThanTheServer() {
        // With nothing saved, an update is needed. After saving at version 5, a newer server
        // version such as 6 asks for one, while 5 itself does not.
        assertTrue(NavDB.isUpdate(1));
        NavDB.save(new ArrayList<>(Arrays.asList(nav("全部", "-3"), nav("数码", "2"))), "5");
        assertEquals(2, NavDB.getList().size());
        assertTrue(NavDB.isUpdate(6));
        assertFalse(NavDB.isUpdate(5));
    }

    @Test
    public void subscriptionNewCountIsTheTotalOverSubscriptions() {
        // New counts are summed over saved subscriptions: 3 + 4 gives 7, and deleting 11 leaves 4.
        assertEquals(0, SubscribeDB.getToalNewCount());
        for (String[] row : new String[][]{{"11", "3"}, {"12", "4"}}) {
            SubscriptionKeyWordObject s = new SubscriptionKeyWordObject();
            s.subscribe_id = row[0];
            s.deal_show_count = Integer.parseInt(row[1]);
            SubscribeDB.save(s);
        }
        assertEquals(7, SubscribeDB.getToalNewCount());
        SubscribeDB.delSubscription("11");
        assertEquals(4, SubscribeDB.getToalNewCount());
    }

    @Test
    public void aSavedSubscriptionKeepsItsIdWhenSavedAgain() {
        SubscriptionKeyWordObject s = new SubscriptionKeyWordObject();
        s.subscribe_id = "11";
        SubscribeDB.save(s);
        SQLiteDatabase db = SQLiteUtil.getInstance().getSqLiteDatabase();
        String sql = "select id from subscribe_table where subscribe_id = '11'";
        // The row id must stay the same after the same subscribe_id is saved again, alone or in a
        // list, so a resave does not add a row.
        long id = DatabaseUtils.longForQuery(db, sql, null);
        SubscribeDB.save(s);
        assertEquals(id, DatabaseUtils.longForQuery(db, sql, null));
        SubscribeDB.save(new ArrayList<>(Arrays.asList(s)));
        assertEquals(id, DatabaseUtils.longForQuery(db, sql, null));
    }

    @Test
    public void favouriteSavesOnceAndDeletes() {
        DiscountObject deal = new DiscountObject();
        deal.deal_id = "101";
        FavDB.save(deal);
        // Saving twice leaves one favourite. get reports is_collect as 1 while the deal is saved
        // and 0 after delete.
        FavDB.save(deal);
        assertEquals(1, FavDB.getList().size());
        assertEquals("1", FavDB.get(deal).is_collect);
        FavDB.delete(deal);
        assertEquals("0", FavDB.get(deal).is_collect);
        assertTrue(FavDB.getList().isEmpty());
    }

    @Test
    public void storeAndBrandFiltersMatchByPrefix() {
        ArrayList<SubscriptionBrandObject> list = new ArrayList<>();
        for (String name : new String[]{"Amazon", "Apple", "Best Buy"}) {
            SubscriptionBrandObject b = new SubscriptionBrandObject();
            b.id = name;
            b.name = name;
            // character holds the first letter of each name.
            b.character = name.substring(0, 1);
            list.add(b);
        }
        // Both update times are 9 when the lists are saved. Moving the brand time to 10 afterward
        // makes BrandDB ask for an update, while StoreDB does not.
        SPUtils.put(HtAppcation.getInstance(), "sp_store_update_time", "9");
        SPUtils.put(HtAppcation.getInstance(), "sp_brand_update_time", "9");
        StoreDB.save(list);
        BrandDB.save(list);
        // The lowercase filter "a" matches the two names that begin with A, for stores and brands
        // alike.
        assertEquals(2, StoreDB.getList("a").size());
        assertEquals(2, BrandDB.getList("a").size());
        // One letter comes back for each distinct first letter, so the two A names give a single
        // A.
        assertEquals(Arrays.asList("A", "B"), BrandDB.getChars());
        assertFalse(StoreDB.isUpdate());
        SPUtils.put(HtAppcation.getInstance(), "sp_brand_update_time", "10");
        assertTrue(BrandDB.isUpdate());
    }
}
