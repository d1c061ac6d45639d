/*
 * Checks a deal's detail screen in DiscountDetailActivity: paging between deals, comments and
 * recommendations, photo shows, like and favourite state, the share sheet, and the buy link opened
 * in WebActivity with its page controls. Each test opens a detail by id through open, which waits
 * for the shown page's title, and then finds views through shown, because the pager holds several
 * DiscountDetailFragments at once. Popup windows are found through Robolectric's window manager
 * shadow, newest first, and copied text is read back from the system clipboard. WebView is a
 * shadow here, so page loads are reported by hand through loaded.
 */
package com.melberex.app;

import static com.melberex.app.DealsJobsTest.list;
import static com.melberex.app.DealsJobsTest.row;
import static com.melberex.app.MainScreenJobsTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melberex.AppTestCase;
import com.melberex.fragment.DiscountDetailFragment;
import com.melberex.model.DiscountObject;
import com.melberex.model.UserObject;
import com.melberex.session.UserSession;
import com.melberex.utils.PopuWindowUtils;
import com.melberex.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** A deal's detail pager, and its web page and buy link. */
public class DealDetailJobsTest extends AppTestCase {

    /** The detail page the user sees (the pager keeps its neighbours alive too). */
    private static View shown(DiscountDetailActivity detail) {
        // The current page is the first DiscountDetailFragment that is marked visible to the user
        // and has a created view; its neighbours have the hint off.
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof DiscountDetailFragment && f.getUserVisibleHint() && f.getView() != null) {
                return f.getView();
            }
        }
        throw new AssertionError("no detail page shown");
    }

    /** A detail opened by id, as a push, the splash advert or a banner opens it. */
    private static DiscountDetailActivity open(String id, String title) {
        // The intent carries only an id and type 0, with no deal list, so the screen fetches the
        // deal itself.
        DiscountDetailActivity detail = Robolectric.buildActivity(DiscountDetailActivity.class,
                new Intent().putExtra("id", id).putExtra("type", "0")).setup().get();
        // Waiting on the title ensures the fetched deal is bound before the caller reads any of
        // its views.
        idleUntil(() -> visibleText(shown(detail)).contains(title));
        return detail;
    }

    /** A view in the newest popup window that holds the id. */
    private static View popup(Activity activity, int id) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // The scan walks from the last added window backwards, so the most recent popup wins when
        // an older one also holds the id.
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (windows.get(i).findViewById(id) != null) {
                return windows.get(i).findViewById(id);
            }
        }
        throw new AssertionError("no popup with the view");
    }

    private static String clipboard() {
        ClipboardManager cm = (ClipboardManager) HtAppcation.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip, so callers use it only after something has
        // been copied.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void aDealOpenedFromTheListSwipesToItsNeighbours() {
        MainActivity main = startMain();
        main.findViewById(R.id.tvAdPass).performClick();
        // Row 1 is tapped so that the detail opens in the middle of the list with a neighbour on
        // each side.
        row(list(main, "-3"), 1).findViewById(R.id.viewList).performClick();
        @SuppressWarnings("unchecked")
        ArrayList<DiscountObject> deals = (ArrayList<DiscountObject>) shadowOf(main).peekNextStartedActivity()
                .getSerializableExtra("object");
        DiscountDetailActivity detail = follow(main, DiscountDetailActivity.class);
        idleUntil(() -> visibleText(shown(detail)).contains(deals.get(1).title));
        ((ViewPager) detail.findViewById(R.id.vpDetails_goodsdetails_activity)).setCurrentItem(2);
        idleUntil(() -> visibleText(shown(detail)).contains(deals.get(2).title));
        ((ViewPager) detail.findViewById(R.id.vpDetails_goodsdetails_activity)).setCurrentItem(0);
        idleUntil(() -> visibleText(shown(detail)).contains(deals.get(0).title));
    }

    @Test
    public void aPushedDealShowsItsCommentsAndRecommendationsAndAnUnknownOneSaysSo() {
        DiscountDetailActivity detail = open("101", "iPhone 15 128G 直降800");
        idleUntil(() -> visibleText(shown(detail)).contains("价格不错，已入手。"));
        AdapterView<?> recommended = (AdapterView<?>) shown(detail).findViewById(R.id.gvRecommend);
        // Child 0 alone is not enough, because the second recommendation must be laid out before
        // it is tapped.
        idleUntil(() -> recommended.getChildCount() > 1);
        assertTrue(visibleText(recommended).contains("Sony WH-1000XM5"));
        recommended.performItemClick(recommended.getChildAt(1), 1, 1);
        // A recommendation opens another detail screen by id: 103 for the second item.
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(DiscountDetailActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(visibleText(recommended.getChildAt(1)).contains("小米14"));
        assertEquals("103", next.getStringExtra("id"));

        // An id the backend doesn't know ends in a toast instead of a page.
        Robolectric.buildActivity(DiscountDetailActivity.class, new Intent().putExtra("id", "999")).setup();
        idleUntil(() -> "优惠不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void photoShowsOpenAndSendingOneAsksForALoginFirst() {
        DiscountDetailActivity detail = open("105", "Nike Air Max");
        AdapterView<?> shows = (AdapterView<?>) shown(detail).findViewById(R.id.gvBlueprint);
        // Deal 105 shows two cells: position 1 is an existing show, and position 0 is the cell for
        // sending one.
        idleUntil(() -> shows.getChildCount() == 2);
        shows.performItemClick(shows.getChildAt(1), 1, 1);
        assertEquals(BluePrintActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        shows.performItemClick(shows.getChildAt(0), 0, 0);
        // When the user is not signed in, both sending a show and the comment button lead to the
        // login screen instead.
        Intent login = shadowOf(detail).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        shown(detail).findViewById(R.id.tvComment).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // Signed in (a stored login at start), the comment button goes to the comment form.
        SPUtils.put(detail, "sp_username", "test@example.com");
        SPUtils.put(detail, "sp_password", "123456");
        // The splash screen logs in with the stored credentials, and once it starts its next
        // screen the session is ready.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        shown(detail).findViewById(R.id.tvComment).performClick();
        Intent send = shadowOf(detail).getNextStartedActivity();
        assertEquals(SendCommentsActivity.class.getName(), send.getComponent().getClassName());
        // The comment form receives the deal's id and type 0 from the detail screen.
        assertEquals("0", send.getStringExtra("type"));
        assertEquals("105", send.getStringExtra("id"));
    }

    @Test
    public void likeAndFavouriteAreKeptAndUndone() {
        DiscountDetailActivity detail = open("101", "iPhone 15");
        TextView likes = (TextView) shown(detail).findViewById(R.id.tvAgree);
        TextView fav = (TextView) shown(detail).findViewById(R.id.tvFav);
        // Deal 101 is seeded with 12 likes.
        assertEquals("12", likes.getText().toString());
        shown(detail).findViewById(R.id.layoutAgree).performClick();
        idleUntil(() -> "13".equals(likes.getText().toString()));
        fav.performClick();
        assertEquals("已收藏", fav.getText().toString());

        // A fresh screen for the same deal shows 13 likes and the favourite, so both outlive the
        // first screen's views.
        DiscountDetailActivity again = open("101", "iPhone 15");
        TextView likes2 = (TextView) shown(again).findViewById(R.id.tvAgree);
        TextView fav2 = (TextView) shown(again).findViewById(R.id.tvFav);
        assertEquals("13", likes2.getText().toString());
        assertEquals("已收藏", fav2.getText().toString());
        // Undoing on the second screen turns the like count back to 12 and clears the favourite's
        // selected state.
        shown(again).findViewById(R.id.layoutAgree).performClick();
        idleUntil(() -> "12".equals(likes2.getText().toString()));
        fav2.performClick();
        assertFalse(fav2.isSelected());
    }

    @Test
    public void shareOpensASheetThatBackClosesBeforeTheScreenAndCopiesTheDealsLink() {
        DiscountDetailActivity detail = open("101", "iPhone 15");
        shown(detail).findViewById(R.id.btnRight).performClick();
        assertTrue(PopuWindowUtils.getPopupWindowState());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first Back press closes the share sheet and leaves the screen open.
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        idleUntil(() -> !PopuWindowUtils.getPopupWindowState());
        assertFalse(detail.isFinishing());

        // Two deals show that the copied link is built from each deal's id; for the second, it is
        // the base URL plus /deal/102.
        for (String[] deal : new String[][] {{"101", "iPhone 15"}, {"102", "Sony WH-1000XM5"}}) {
            DiscountDetailActivity shared = open(deal[0], deal[1]);
            shown(shared).findViewById(R.id.btnRight).performClick();
            popup(shared, R.id.btnLinks).performClick();
            assertEquals(server.baseUrl() + "/deal/" + deal[0], clipboard());
            // Copying also closes the sheet, so the next round starts with no sheet open.
            idleUntil(() -> !PopuWindowUtils.getPopupWindowState());
        }
    }

    @Test
    public void buyOpensTheBuyLinkWhereTheCouponCodeIsCopied() {
        DiscountDetailActivity detail = open("102", "Sony WH-1000XM5");
        shown(detail).findViewById(R.id.tvBuy).performClick();
        WebActivity web = follow(detail, WebActivity.class);
        WebView page = (WebView) web.findViewById(R.id.webView_bbspage);
        // The buy link loads in the page view, and seeded deal 102 points at the about_us page.
        assertEquals(server.baseUrl() + "/page/about_us", shadowOf(page).getLastLoadedUrl());
        TextView code = (TextView) web.findViewById(R.id.tvRight);
        // Deal 102 carries a coupon code, which is shown in the title bar's right button.
        assertEquals("SONY100", code.getText().toString());
        // The tip popup appears after the screen is up, so the test waits for it.
        idleUntil(() -> web.getWindowManager() != null && hasPopupTip(web));
        // Tapping the code copies it, shows a toast and takes the tip away.
        code.performClick();
        assertEquals("SONY100", clipboard());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        idleUntil(() -> !hasPopupTip(web));

        // The tip was seen once: the next coupon page shows the code without it.
        DiscountDetailActivity second = open("102", "Sony WH-1000XM5");
        shown(second).findViewById(R.id.tvBuy).performClick();
        WebActivity again = follow(second, WebActivity.class);
        // One second is idled so that a delayed tip would have appeared before the next check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, again.findViewById(R.id.tvRight).getVisibility());
        assertFalse(hasPopupTip(again));

        DiscountDetailActivity noCode = open("101", "iPhone 15");
        shown(noCode).findViewById(R.id.tvBuy).performClick();
        WebActivity plain = follow(noCode, WebActivity.class);
        // Deal 101 has no code, so the right button is gone.
        assertEquals(View.GONE, plain.findViewById(R.id.tvRight).getVisibility());
    }

    private static boolean hasPopupTip(Activity web) {
        // Every window, popups included, is scanned for the copy tip's text.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(web.getWindowManager())).getViews()) {
            if (visibleText(v).contains(web.getString(R.string.copy_tips_code))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theWebPageWalksItsHistoryRefreshesAndLeavesWithBack() {
        String first = server.baseUrl() + "/page/about_us", second = server.baseUrl() + "/page/careers";
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("web_url", first).putExtra("title", "关于我们")).setup().get();
        WebView page = (WebView) web.findViewById(R.id.webView_bbspage);
        // The page engine is a shadow here: the test reports each page as it would load.
        shadowOf(page).pushEntryToHistory(first);
        loaded(page);
        // At the first history entry, the toolbar's Back button is off.
        assertFalse(web.findViewById(R.id.btnPrev_bbspage).isEnabled());
        // An http link is loaded inside the same page view.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, second);
        assertEquals(second, shadowOf(page).getLastLoadedUrl());
        // A tel: link is handed to another app and leaves the page's URL unchanged.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:10086");
        assertEquals("tel:10086", shadowOf(web).getNextStartedActivity().getDataString());
        assertEquals(second, shadowOf(page).getLastLoadedUrl());
        shadowOf(page).pushEntryToHistory(second);
        loaded(page);
        // With two entries and the second one current, Back is on and Forward is off.
        assertTrue(web.findViewById(R.id.btnPrev_bbspage).isEnabled());
        assertFalse(web.findViewById(R.id.btnNext_bbspage).isEnabled());
        web.findViewById(R.id.btnPrev_bbspage).performClick();
        loaded(page);
        assertEquals(first, page.getUrl());
        assertTrue(web.findViewById(R.id.btnNext_bbspage).isEnabled());
        web.findViewById(R.id.btnNext_bbspage).performClick();
        loaded(page);
        assertEquals(second, page.getUrl());
        // After the loads the refresh button is in its selected state, and tapping it reloads
        // exactly once.
        assertTrue(web.findViewById(R.id.btnRefresh_bbspage).isSelected());
        web.findViewById(R.id.btnRefresh_bbspage).performClick();
        assertEquals(1, shadowOf(page).getReloadInvocations());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back with history steps back one page; when no history is left, the next Back finishes
        // the screen.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(first, page.getUrl());
        assertFalse(web.isFinishing());
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(web.isFinishing());
    }

    private static void loaded(WebView page) {
        // Reports that the current URL started and then finished, in that order, as a real load
        // would, so the screen updates its buttons.
        shadowOf(page).getWebViewClient().onPageStarted(page, page.getUrl(), null);
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
    }

    @Test
    public void theLinkOpensInTheBrowserIsCopiedAndMailedToTheUser() {
        String url = server.baseUrl() + "/page/about_us";
        UserObject user = new UserObject();
        user.email = "test@example.com";
        // The signed-in user's email becomes the mail recipient.
        UserSession.getInstance().setUser(user);
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("web_url", url).putExtra("title", "关于我们")).setup().get();
        web.findViewById(R.id.btnBrower_bbspage).performClick();
        // The browser button hands the current URL to another app with ACTION_VIEW.
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());

        web.findViewById(R.id.btnShare_bbspage).performClick();
        // The second share option copies the page URL.
        popup(web, R.id.btnShare2).performClick();
        assertEquals(url, clipboard());
        web.findViewById(R.id.btnShare_bbspage).performClick();
        popup(web, R.id.btnShare4).performClick();
        // The fourth option starts an intent that wraps the mail under EXTRA_INTENT, as a chooser
        // does, and the mail text includes the URL.
        Intent mail = shadowOf(web).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("test@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(url));
        UserSession.getInstance().clearUser();
        web.findViewById(R.id.btnShare_bbspage).performClick();
        popup(web, R.id.btnShare4).performClick();
        mail = shadowOf(web).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With no user, the recipient array is empty rather than missing.
        assertEquals(0, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
    }
}
