/*
 * Robolectric tests that drive the app from SplashActivity into MainActivity against the test
 * server inherited from AppTestCase, checking the splash advert, the five tabs, the new-deal
 * badges and the back key. startMain is the common entry point. Tests that change the server's app
 * info do so before calling it, because the splash run it performs is what reads that info. advert
 * and shownFragmentView find views by position in their parent rather than by id alone.
 * settleUntil is a bounded wait for screens drawn with native graphics. keepAlive runs the service
 * start that the badge tests need before a deal added on the server shows up.
 */
package com.melberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.melberex.AppTestCase;
import com.melberex.fragment.MeFragment;
import com.melberex.fragment.SearchFragment;
import com.melberex.fragment.SpecialTopicFragment;
import com.melberex.fragment.SubscriptionFragment;
import com.melberex.service.CoreService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The splash advert over the main screen, and the main tabs, badges and leaving. */
public class MainScreenJobsTest extends AppTestCase {

    /** The app as the start test reaches it: Splash, then MainActivity showing the first deals. */
    static MainActivity startMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // peekNextStartedActivity leaves the intent queued, so follow can still take it and build
        // MainActivity from it.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = follow(splash, MainActivity.class);
        // The deal list loads asynchronously, so this waits for text from the server's seeded
        // deals before any test touches the screen.
        idleUntil(() -> visibleText(main.getWindow().getDecorView()).contains("iPhone"));
        return main;
    }

    /** The advert image (the deal rows below hold views of the same id). */
    static View advert(MainActivity main) {
        // The advert and the deal rows share the ivImage id, so a plain findViewById could return
        // a row image; only the siblings of the skip button are searched.
        android.view.ViewGroup root = (android.view.ViewGroup) main.findViewById(R.id.tvAdPass).getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i).getId() == R.id.ivImage) {
                return root.getChildAt(i);
            }
        }
        throw new AssertionError("no advert view");
    }

    @Test
    public void tappingADealAdvertOpensTheDealAndTheReturnHidesTheAdvert() {
        MainActivity main = startMain();
        View advert = advert(main);
        // With the default app info the advert points at a deal, so the click queues an intent
        // whose "id" extra is that deal, here "101".
        advert.performClick();
        Intent next = shadowOf(main).peekNextStartedActivity();
        assertEquals("101", next.getStringExtra("id"));
        DiscountDetailActivity detail = follow(main, DiscountDetailActivity.class);
        idleUntil(() -> visibleText(detail.getWindow().getDecorView()).contains("iPhone 15 128G 直降800"));
        // receiveResult delivers the cancelled result to MainActivity as if the detail screen had
        // closed, and both advert views must then be hidden.
        shadowOf(main).receiveResult(next, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, advert.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tvAdPass).getVisibility());
    }

    @Test
    public void tappingAWebAdvertOpensTheWebPage() {
        // A "url" splash type makes the advert open WebActivity on the value URL instead of a
        // deal.
        server.setAppInfo("splash_type", "url");
        server.setAppInfo("splash_type_value", server.baseUrl() + "/page/careers");
        MainActivity main = startMain();
        advert(main).performClick();
        WebActivity web = follow(main, WebActivity.class);
        assertEquals(server.baseUrl() + "/page/careers", shadowOf((android.webkit.WebView)
                web.findViewById(R.id.webView_bbspage)).getLastLoadedUrl());
    }

    @Test
    public void anUntouchedAdvertFadesAwayByItself() {
        MainActivity main = startMain();
        View advert = advert(main);
        assertEquals(View.VISIBLE, advert.getVisibility());
        // Nothing is clicked here, so only the advert's own timer can hide it while idleUntil
        // keeps the main looper running.
        idleUntil(() -> advert.getVisibility() == View.GONE);
        assertEquals(View.GONE, main.findViewById(R.id.tvAdPass).getVisibility());
    }

    @Test
    public void noAdvertImageShowsNoAdvert() {
        // An empty image value makes the app skip the advert entirely, so it is already gone on
        // the first frame.
        server.setAppInfo("splash_img", "");
        MainActivity main = startMain();
        assertEquals(View.GONE, advert(main).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tvAdPass).getVisibility());
    }

    /** Drawn, as the README's start command draws it: focus moves as on a phone. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theFiveTabsShowTheirScreens() throws Exception {
        MainActivity main = startMain();
        // The skip button dismisses the advert first, so the advert does not cover the tab bar
        // during the clicks that follow.
        main.findViewById(R.id.tvAdPass).performClick();
        int[] tabs = {R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5};
        // These arrays run in parallel by index. For the first tab the click goes to its container
        // layout rather than its button, but the button is still the one checked for selection.
        int[] clicked = {R.id.layout2, R.id.btn3, R.id.btn4, R.id.btn5};
        Class<?>[] screens = {SubscriptionFragment.class, SpecialTopicFragment.class, SearchFragment.class,
                MeFragment.class};
        String[] lines = {main.getString(R.string.subscription_add_empty), "优惠姐",
                main.getString(R.string.search_brand_list), main.getString(R.string.me_login)};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(clicked[i]).performClick();
            String line = lines[i];
            // settleUntil is used instead of idleUntil because a natively drawn screen can keep
            // scheduling frames and never go idle.
            settleUntil(() -> visibleText(shownFragmentView(main)).contains(line));
            assertTrue(main.findViewById(tabs[i]).isSelected());
            assertFalse(main.findViewById(R.id.btn1).isSelected());
            View shown = shownFragmentView(main);
            assertEquals(screens[i], fragmentOf(main, shown).getClass());
        }
        main.findViewById(R.id.layout1).performClick();
        // A condition that is always true just drains the pending looper work once.
        idleUntil(() -> true);
        assertTrue(main.findViewById(R.id.btn1).isSelected());
        assertFalse(main.findViewById(R.id.btn5).isSelected());
        assertTrue(visibleText(shownFragmentView(main)).contains("iPhone 15"));
    }

    @Test
    public void newDealsShowABadgeThatCanBeDraggedAway() {
        MainActivity main = startMain();
        View badge = main.findViewById(R.id.tvDealNotice);
        assertEquals(View.GONE, badge.getVisibility());
        // The badge stays hidden until a new deal exists on the server and the service start has
        // run.
        server.addDeal("1", "AirPods Pro 2 直降300");
        keepAlive(main);
        idleUntil(() -> badge.getVisibility() == View.VISIBLE);
        int[] at = new int[2];
        badge.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 200},
                {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            // Every event shares the same down and event time t. The gesture presses at the
            // badge's screen position, drags it 200 and then 400 pixels diagonally, and releases
            // it there, which must hide the badge.
            badge.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], at[0] + step[1], at[1] + step[1], 0));
        }
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void newDealsOfASubscriptionShowAnotherBadge() {
        MainActivity main = startMain();
        main.findViewById(R.id.tvAdPass).performClick();
        main.findViewById(R.id.layout2).performClick();
        idleUntil(() -> main.findViewById(R.id.gvSearchList) != null);
        android.widget.AdapterView<?> keywords = (android.widget.AdapterView<?>) main.findViewById(R.id.gvSearchList);
        idleUntil(() -> keywords.getChildCount() > 0);
        assertTrue(visibleText(keywords.getChildAt(0)).contains("iPhone"));
        // Tapping the first keyword chip and then Add should save exactly one subscription, which
        // the wait on SubscribeDB confirms before any deal is added.
        keywords.performItemClick(keywords.getChildAt(0), 0, 0);
        main.findViewById(R.id.btnAdd).performClick();
        idleUntil(() -> com.melberex.db.SubscribeDB.getList().size() == 1);
        View badge = main.findViewById(R.id.tvSubscribeNotice);
        assertEquals(View.GONE, badge.getVisibility());
        // The new deal's title contains the subscribed keyword, so after the service start it must
        // raise the subscription badge.
        server.addDeal("1", "iPhone 16 直降500");
        keepAlive(main);
        idleUntil(() -> badge.getVisibility() == View.VISIBLE);
    }

    @Test
    public void backOnceWarnsAndBackTwiceLeaves() {
        MainActivity main = startMain();
        // Both key presses come without advancing the clock. The first shows the toast and leaves
        // the activity open; the second falls within the warning window and finishes it.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    /**
     * Like idleUntil, one task at a time: a drawn screen that keeps asking for frames fails here
     * instead of holding the main looper for ever.
     */
    private static void settleUntil(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A wall-clock limit of 15 seconds applies because each loop also sleeps for real time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Each drain may run at most 1000 tasks. A screen that reposts work without end fails
            // the assertion instead of spinning.
            for (int tasks = 0; !looper.isIdle(); tasks++) {
                assertTrue("the screen never settles", tasks < 1000);
                looper.runOneTask();
            }
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for the app", System.currentTimeMillis() < end);
            // The shadow clock is moved by 20 ms so that delayed messages and animations come due.
            // The real sleep gives work running on other threads time to progress.
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The keep-alive alarm's start of the service. */
    private static void keepAlive(MainActivity main) {
        // A new CoreService is created each time, and onStart receives the keep-alive action with
        // start id 1.
        Robolectric.buildService(CoreService.class).create().get().onStart(new Intent("CoreService.KEEP_ALIVE"), 1);
    }

    private static View shownFragmentView(MainActivity main) {
        android.view.ViewGroup content = (android.view.ViewGroup) main.findViewById(R.id.flContent_framepage);
        // Only the current tab's root view is expected to be visible, so the first visible child
        // of the content frame is taken as the shown screen.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
                return content.getChildAt(i);
            }
        }
        throw new AssertionError("no tab shown");
    }

    private static Object fragmentOf(MainActivity main, View view) {
        // The fragment is matched by the identity of its root view, not by tag or class.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getView() == view) {
                return f;
            }
        }
        throw new AssertionError("no fragment for the shown view");
    }
}
