/*
 * Robolectric tests for the Me tab, whose three ViewPager pages (favourites, comments and photo
 * shows) are child fragments of MeFragment. Favourites are seeded straight into FavDB as bare deal
 * ids. Comments and shows come from the test server and only appear once a user is logged in.
 * Login happens either through LoginActivity or by storing credentials in preferences before the
 * splash runs. The tests reach each page through page and drive it with synthetic touches, list
 * clicks and pullUp, the paging helper from TopicJobsTest. They cover display, swipe removal with
 * undo, paging limits, receiver clean-up and image loading into reused rows.
 */
package com.melberex.app;

import static com.melberex.app.AccountJobsTest.meTab;
import static com.melberex.app.AccountJobsTest.openSettings;
import static com.melberex.app.AccountJobsTest.sp;
import static com.melberex.app.AccountJobsTest.text;
import static com.melberex.app.AccountJobsTest.type;
import static com.melberex.app.TopicJobsTest.pullUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melberex.AppTestCase;
import com.melberex.utils.SPUtils;
import com.melberex.db.FavDB;
import com.melberex.fragment.BlueprintFragment;
import com.melberex.fragment.CollectFragment;
import com.melberex.fragment.CommentFragment;
import com.melberex.fragment.MeFragment;
import com.melberex.model.CommentObject;
import com.melberex.model.DiscountObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The Me tab: favourites, comments and photo shows, as the user logs in and out. */
public class MeTabJobsTest extends AppTestCase {

    static Fragment page(MainActivity main, Class<? extends Fragment> type) {
        // Only MeFragment's child fragment manager is searched, and the first instance of the
        // requested type is returned. The call fails if the Me tab has not yet been created.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MeFragment) {
                for (Fragment c : f.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(c)) {
                        return c;
                    }
                }
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    static void swipeLeft(ListView list, int row) {
        View child = list.getChildAt(row);
        // The gesture runs at the row's vertical centre in list coordinates, starting at 90% of
        // the list's width.
        float y = child.getTop() + child.getHeight() / 2f, x = list.getWidth() * 0.9f;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // A short 40-pixel move is followed by a long move to 10% of the width, then release
        // there. The events are 10 ms apart, all under the same down time.
        float[] xs = {x, x - 40, x * 0.1f, x * 0.1f};
        for (int i = 0; i < 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], xs[i], y, 0));
        }
    }

    private static void favourites(String... ids) {
        for (String id : ids) {
            DiscountObject d = new DiscountObject();
            // Only deal_id is set on the saved object. The titles the tests later read come from
            // what the app loads for those ids.
            d.deal_id = id;
            FavDB.save(d);
        }
    }

    @Test
    public void meTabShowsFavouritesWithExpiredAndUndoableRemovalAndReloadsOnLoginAndLogout() {
        favourites("101", "102", "104");
        MainActivity main = meTab();
        View collect = page(main, CollectFragment.class).getView();
        idleUntil(() -> visibleText(collect).contains("Sony WH-1000XM5"));
        assertTrue(visibleText(collect).contains("iPhone 15"));
        // Deal "104" is in the expired section, which stays hidden until the expand control is
        // tapped.
        assertFalse(visibleText(collect).contains("小米蓝牙耳机"));
        collect.findViewById(R.id.tvExpansion).performClick();
        idleUntil(() -> visibleText(collect).contains("小米蓝牙耳机"));

        ListView list = (ListView) collect.findViewById(R.id.swipeListView);
        // The first line of the row's text is used to tell whether that row has left the list or
        // come back.
        String first = visibleText(list.getChildAt(0));
        swipeLeft(list, 0);
        idleUntil(() -> !visibleText(list).contains(first.split("\n")[0]));
        // The undo action of the bar shown after a swipe restores the removed favourite in both
        // the list and FavDB.
        View undo = main.findViewById(R.id.sb__action);
        undo.performClick();
        idleUntil(() -> visibleText(list).contains(first.split("\n")[0]));
        assertEquals(3, FavDB.getList().size());
        swipeLeft(list, 0);
        // A second swipe with no undo must really delete the favourite, leaving two of the three.
        idleUntil(() -> FavDB.getList().size() == 2);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DiscountDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(0, detail.getIntExtra("position", -1));

        ((ViewPager) main.findViewById(R.id.vpMe)).setCurrentItem(1);
        // While logged out, the comments page shows its login notice instead of a list.
        idleUntil(() -> visibleText(main.findViewById(R.id.vpMe)).contains(main.getString(R.string.me_comment_no_login_notes)));
        ((ViewPager) main.findViewById(R.id.vpMe)).setCurrentItem(2);
        View comments = page(main, CommentFragment.class).getView();
        View shows = page(main, BlueprintFragment.class).getView();
        idleUntil(() -> visibleText(shows).contains(main.getString(R.string.me_show_the_slide_no_login_notes)));
        main.findViewById(R.id.tvName).performClick();
        LoginActivity login = follow(main, LoginActivity.class);
        type(login, R.id.etMail, "demo@example.com");
        type(login, R.id.etPassword, "654321");
        login.findViewById(R.id.btnLogin).performClick();
        // After login, both pages reload on their own, and the wait covers both because they load
        // independently.
        idleUntil(() -> visibleText(comments).contains("专题很实用") && visibleText(shows).contains("15"));
        assertTrue(visibleText(comments).contains("价格不错"));
        assertTrue(text(main).contains("小明"));
        AdapterView<?> commentList = ((PullToRefreshListView) comments.findViewById(R.id.id_stickynavlayout_innerscrollview)).getRefreshableView();
        // A comment on a deal shows the deal's picture, as the deal lists do.
        assertEquals(server.baseUrl() + "/img/deal101.png", ((CommentObject) commentList.getItemAtPosition(0)).img);
        // The first comment is on deal "101" and opens DiscountDetailActivity. The second is on
        // topic "1" and opens SpecialEventActivity. The clicks pass a null view because only the
        // position matters.
        String[][] targets = {{DiscountDetailActivity.class.getName(), "101"}, {SpecialEventActivity.class.getName(), "1"}};
        for (int i = 0; i < 2; i++) {
            commentList.performItemClick(null, i, i);
            Intent open = shadowOf(main).getNextStartedActivity();
            assertEquals(targets[i][0], open.getComponent().getClassName());
            assertEquals(targets[i][1], open.getStringExtra("id"));
        }
        ((PullToRefreshGridView) shows.findViewById(R.id.id_stickynavlayout_innerscrollview)).getRefreshableView().performItemClick(null, 0, 0);
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(BluePrintActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("blueprint", show.getStringExtra("type"));

        openSettings(main);
        SettingActivity settings = follow(main, SettingActivity.class);
        // Logging out must return both pages to their logged-out notices and clear the stored user
        // name to an empty string.
        settings.findViewById(R.id.btnLogout).performClick();
        idleUntil(() -> visibleText(comments).contains(main.getString(R.string.me_comment_no_login_notes))
                && visibleText(shows).contains(main.getString(R.string.me_show_the_slide_no_login_notes)));
        assertFalse(visibleText(comments).contains("专题很实用"));
        assertTrue(text(main).contains(main.getString(R.string.me_login)));
        assertEquals("", sp("sp_username"));
    }

    @Test
    public void twoFavouritesSwipedAwayInARowAreBothRemoved() {
        favourites("101", "102");
        View collect = page(meTab(), CollectFragment.class).getView();
        ListView list = (ListView) collect.findViewById(R.id.swipeListView);
        idleUntil(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        swipeLeft(list, 0);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        swipeLeft(list, 0);
        idleUntil(() -> list.getAdapter().getCount() == 0);
        idleUntil(() -> FavDB.getList().isEmpty());
    }

    @Test
    public void meTabListsLoadTheirLastPageOnceAndLetGoOfTheirReceivers() {
        // Eleven favourites are saved, each with a new server deal. The server also gets eleven
        // more shares and comments, giving twelve shows and thirteen comments once its seeded ones
        // are counted.
        for (int i = 0; i < 11; i++) {
            DiscountObject d = new DiscountObject();
            d.deal_id = server.addDeal("1", "收藏 " + i);
            FavDB.save(d);
            server.addShare("2", "101"); // with the seeded one, twelve photo shows
            server.addComment("2", "评论 " + i); // thirteen comments
        }
        // The credentials are stored before the splash starts, so the app logs in without
        // LoginActivity.
        SPUtils.put(HtAppcation.getInstance(), "sp_username", "demo@example.com");
        SPUtils.put(HtAppcation.getInstance(), "sp_password", "654321");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // The activity is built through a controller so the test can later step it through pause,
        // stop and destroy.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.btn5).performClick();
        idleUntil(() -> main.findViewById(R.id.tvName) != null);
        View collect = page(main, CollectFragment.class).getView();
        ListView favs = (ListView) collect.findViewById(R.id.swipeListView);
        // Each list first loads a page of 10. The first pull loads the rest, and a second pull
        // must leave the count unchanged rather than load the last page again.
        idleUntil(() -> favs.getAdapter().getCount() == 10);
        PullToRefreshBase<?> favPull = (PullToRefreshBase<?>) collect.findViewById(R.id.id_stickynavlayout_innerscrollview);
        assertEquals(11, pullUp(favPull, favs));
        assertEquals(11, pullUp(favPull, favs));

        ViewPager pager = (ViewPager) main.findViewById(R.id.vpMe);
        pager.setCurrentItem(1);
        PullToRefreshBase<?> commentPull = (PullToRefreshBase<?>) page(main, CommentFragment.class).getView()
                .findViewById(R.id.id_stickynavlayout_innerscrollview);
        AdapterView<?> comments = (AdapterView<?>) commentPull.getRefreshableView();
        idleUntil(() -> comments.getAdapter().getCount() == 10);
        assertEquals(13, pullUp(commentPull, comments));
        assertEquals(13, pullUp(commentPull, comments));

        pager.setCurrentItem(2);
        PullToRefreshBase<?> showPull = (PullToRefreshBase<?>) page(main, BlueprintFragment.class).getView()
                .findViewById(R.id.id_stickynavlayout_innerscrollview);
        AdapterView<?> shows = (AdapterView<?>) showPull.getRefreshableView();
        idleUntil(() -> shows.getAdapter().getCount() == 10);
        assertEquals(12, pullUp(showPull, shows));
        assertEquals(12, pullUp(showPull, shows));

        // Paging back and forth rebuilds the photo show page; closing the app leaves no receiver behind.
        pager.setCurrentItem(0);
        pager.setCurrentItem(2);
        controller.pause().resume().pause().stop().destroy();
        // After destroy, no receiver for "change_broadcast" that is declared inside
        // CommentFragment or BlueprintFragment may still be registered, even though the photo show
        // page was rebuilt by paging away and back.
        for (BroadcastReceiver r : shadowOf(main.getApplication()).getReceiversForIntent(new Intent("change_broadcast"))) {
            Class<?> owner = r.getClass().getEnclosingClass();
            assertFalse(owner.getName(), owner == CommentFragment.class || owner == BlueprintFragment.class);
        }
    }

    private static boolean loaded(String url) {
        // A URL counts as loaded once Universal Image Loader's memory cache holds any bitmap for
        // it.
        return !MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty();
    }

    private static int pixel(View row) {
        // The top-left pixel of the row's bitmap is enough to tell which picture a row is showing.
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.ivImage)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anExpiredFavouritesPictureLoadedLateStaysOffARowReusedForAnother() {
        // Deals "104" and "107" both land in the expired list.
        favourites("104", "107");
        MainActivity main = meTab();
        ListView list = (ListView) page(main, CollectFragment.class).getView().findViewById(R.id.swipeExpiredListView);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        ListAdapter expired = list.getAdapter();
        // The second row's picture is in memory; the first one's is still loading when its row is
        // reused for the second.
        expired.getView(1, null, list);
        idleUntil(() -> loaded(server.baseUrl() + "/img/deal107.png"));
        // The row built for position 0 has started loading deal 104's picture. It is then passed
        // back as the recycled view for position 1, whose picture is already cached.
        View row = expired.getView(1, expired.getView(0, null, list), list);
        int shown = pixel(row);
        idleUntil(() -> loaded(server.baseUrl() + "/img/deal104.png"));
        // Once 104's picture has arrived, the wait runs another 500 ms so any late delivery to the
        // reused row would have happened. The row must keep the second deal's picture and title.
        long settled = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(shown, pixel(row));
        assertTrue(visibleText(row).contains("Nike 儿童运动鞋"));
    }
}
