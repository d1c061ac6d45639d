/*
 * Drives the app's topic screens end to end under Robolectric against the shared test server. Each
 * test either starts from the splash screen or builds an activity with the extras its caller would
 * send, idles the main looper until the asserted state appears, and follows started intents into
 * the next activity. Helpers at the bottom turn gestures into MotionEvent sequences, send comments
 * through the composer and hand its result back to the caller, and read rows, text and the bottom
 * bar. Login and likes carry over between screens within a test, and the reopen checks rely on
 * that.
 */
package com.melberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollViewExtend;
import com.melberex.AppTestCase;
import com.melberex.widget.XListView;
import com.melberex.model.BlueprintObject;
import com.melberex.model.CommentObject;
import com.melberex.utils.SPUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The Topics tab, a topic, a Weibo account's feed, one post, pictures full screen. */
public class TopicJobsTest extends AppTestCase {

    @Test
    public void topicsTabListsTopicsAndAccountsAndOpensEither() {
        // The splash screen starts MainActivity, which follow hands back. btn3 switches to the
        // topics tab, whose views appear later, hence the wait for gvList.
        MainActivity main = follow(startApp(), MainActivity.class);
        main.findViewById(R.id.btn3).performClick();
        idleUntil(() -> main.findViewById(R.id.gvList) != null);
        ListView list = find(main, R.id.pullToRefreshView);
        GridView accounts = find(main, R.id.gvList);
        // Both the topic list and the account grid load asynchronously, so the test waits for both
        // counts. The grid's text may bind after its count, hence the second wait.
        idleUntil(() -> rows(list) == 3 && accounts.getCount() == 2);
        idleUntil(() -> visibleText(accounts).contains("数码控"));
        assertTrue(visibleText(accounts).contains("优惠姐"));
        String loading = main.getString(R.string.xlistview_loading);
        // A 1000-pixel downward drag triggers pull-to-refresh. The loading string showing in the
        // list proves a refresh started, and the test waits for it to clear.
        pull(list, 1000);
        assertTrue(visibleText(list).contains(loading));
        idleUntil(() -> !visibleText(list).contains(loading));
        assertEquals(3, rows(list)); // replaced, not added to
        assertEquals(2, accounts.getCount());

        // The position counts header views, so header count plus 1 is the second topic row. The
        // started intent carries that topic's id and its picture URL as object.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        Intent topic = shadowOf(main).getNextStartedActivity();
        assertEquals(SpecialEventActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("2", topic.getStringExtra("id"));
        assertTrue(topic.getStringExtra("object").endsWith("/img/special2.png"));

        // Item 1 in the grid is the second account, whose feed title is checked.
        accounts.performItemClick(null, 1, 1);
        SisterClassTopicActivity feed = follow(main, SisterClassTopicActivity.class);
        assertTrue(screen(feed).contains("数码控专题"));
    }

    @Test
    public void topicsPageInTwentiesAndTheLastPageLoadsOnce() {
        // Twenty extra topics on top of the default three make 23. The first page holds 20, and
        // one footer tap brings in the remaining 3.
        for (int i = 0; i < 20; i++) {
            server.addSpecial("新专题 " + i);
        }
        MainActivity main = follow(startApp(), MainActivity.class);
        main.findViewById(R.id.btn3).performClick();
        idleUntil(() -> main.findViewById(R.id.pullToRefreshView) != null);
        XListView list = find(main, R.id.pullToRefreshView);
        idleUntil(() -> rows(list) == 20);
        list.footerView.performClick();
        idleUntil(() -> rows(list) == 23);
        // A second footer tap past the last page must add nothing. The wait's condition is already
        // true, and the count must still be 23 afterward.
        list.footerView.performClick();
        idleUntil(() -> true);
        assertEquals(23, rows(list));
    }

    @Test
    public void aTapOnTheTopicsHeaderPictureOpensNothing() {
        MainActivity main = follow(startApp(), MainActivity.class);
        main.findViewById(R.id.btn3).performClick();
        idleUntil(() -> main.findViewById(R.id.pullToRefreshView) != null);
        XListView list = find(main, R.id.pullToRefreshView);
        idleUntil(() -> rows(list) == 3);
        View picture = find(main, R.id.ivTopic);
        // The tap aims at the picture's centre in list coordinates: the list's window position is
        // subtracted from the picture's, then half the size is added. For example, a 720x300
        // picture at (0, 200) in a list at (0, 100) gives (360, 250).
        int[] at = new int[2], origin = new int[2];
        picture.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + picture.getWidth() / 2f, y = at[1] - origin[1] + picture.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at one point form a tap sent through the list itself, as a
        // finger would, rather than performClick on the header.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A second of idle time gives any click handler the chance to start an activity before the
        // test asserts that none was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void topicShowsItsPageLikesAndSharesItsLink() {
        SpecialEventActivity event = openTopic("1");
        WebView page = find(event, R.id.wvSpecial);
        // The topic's page is loaded as HTML data with a base URL. The check wants the topic body
        // and a full-width rule in it.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("夏日好物推荐") && html.contains("width:100%"));
        // bar() returns the bottom bar, whose tvAgree is the topic's like count. Comment rows hold
        // their own views with the same id.
        TextView agree = bar(event).findViewById(R.id.tvAgree);
        assertEquals("10", agree.getText() + "");
        agree.performClick();
        idleUntil(() -> agree.isSelected());
        assertEquals("11", agree.getText() + "");
        // Reopening the topic shows 11, so the like is kept across screens. A second tap on the
        // first screen then unlikes it back to 10.
        assertEquals("11", text(bar(openTopic("1")), R.id.tvAgree));
        agree.performClick();
        idleUntil(() -> !agree.isSelected());
        assertEquals("10", agree.getText() + "");

        find(event, R.id.btnRight).performClick();
        PopupWindow popup = shadowOf(event.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Back pressed while the share popup shows is consumed, since onKeyDown returns true. It
        // closes the popup instead of finishing the activity.
        assertTrue(event.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(event.isFinishing());
        idleUntil(() -> !popup.isShowing());
        find(event, R.id.btnRight).performClick();
        // The popup is fetched again because the second click shows a new one. Its links button
        // copies the topic's URL to the clipboard.
        shadowOf(event.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnLinks).performClick();
        ClipboardManager clip = (ClipboardManager) event.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(server.baseUrl() + "/special/1", clip.getPrimaryClip().getItemAt(0).getText() + "");

        // A link inside the page goes to the WebViewClient, which answers by starting WebActivity
        // with that URL.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, shop());
        assertEquals(shop(), webUrl(event));
    }

    @Test
    public void topicCommentsAreLikedAndRepliedTo() {
        // Liking and replying to comments needs a logged-in user, so login() runs before the
        // screen opens.
        login();
        SpecialEventActivity event = openTopic("1");
        ListView comments = find(event, R.id.lvComment);
        // row() takes the laid-out row when one is shown, so the like click reaches the view the
        // adapter bound.
        View row = row(comments, 0);
        TextView likes = row.findViewById(R.id.tvAgree);
        assertEquals("1", likes.getText() + "");
        row.findViewById(R.id.layoutAgree).performClick();
        idleUntil(() -> "2".equals(likes.getText() + ""));

        // Tapping a comment starts the composer, prefilled with a reply that quotes the comment's
        // author and text.
        comments.performItemClick(null, 0, 0);
        Intent send = shadowOf(event).getNextStartedActivity();
        assertEquals("//@小明：专题很实用！", send.getStringExtra("content"));
        // Passing null sends the prefilled reply unchanged. The new comment then sits first, and
        // both the list and the bar go from 1 to 2.
        compose(event, send, null);
        idleUntil(() -> comments.getAdapter().getCount() == 2);
        assertTrue(visibleText(row(comments, 0)).contains("//@小明：专题很实用！"));
        TextView message = bar(event).findViewById(R.id.tvMessage);
        assertEquals("2", message.getText() + "");
        // The bar's comment count opens the composer for the topic itself, with type 1 and empty
        // content.
        message.performClick();
        Intent comment = shadowOf(event).getNextStartedActivity();
        assertEquals("1/", comment.getStringExtra("type") + "/" + comment.getStringExtra("content"));
    }

    @Test
    public void aTopicThatIsGoneSaysSo() {
        SpecialEventActivity event = Robolectric.buildActivity(SpecialEventActivity.class,
                new Intent().putExtra("id", "9").putExtra("object", "")).setup().get();
        // Id 9 is not on the server, so the screen toasts that the topic does not exist and hides
        // both the spinner and the content.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("专题不存在", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, find(event, R.id.progressBar).getVisibility());
        assertEquals(View.GONE, find(event, R.id.layoutContent).getVisibility());
    }

    @Test
    public void accountFeedLikesCommentsShowsPicturesAndOpensAPost() {
        // The feed is built directly with the account id and title that its caller passes.
        SisterClassTopicActivity feed = Robolectric.buildActivity(SisterClassTopicActivity.class,
                new Intent().putExtra("id", "1").putExtra("title", "优惠姐")).setup().get();
        // PullToRefreshListView wraps the real ListView, so row counts and clicks go to
        // getRefreshableView().
        ListView list = ((PullToRefreshListView) find(feed, R.id.pullToRefreshView)).getRefreshableView();
        idleUntil(() -> rows(list) == 2);
        // The first post sits right after the header views.
        View first = row(list, list.getHeaderViewsCount());
        TextView agree = first.findViewById(R.id.tvAgree);
        assertEquals("7", agree.getText() + "");
        agree.performClick();
        idleUntil(agree::isSelected);
        assertEquals("8", agree.getText() + "");

        first.findViewById(R.id.tvMessage).performClick();
        Intent send = shadowOf(feed).getNextStartedActivity();
        // The comment button starts the composer with post id 1 and type 2.
        assertEquals("1/2", send.getStringExtra("id") + "/" + send.getStringExtra("type"));

        AdapterView<?> gallery = first.findViewById(R.id.viewPager);
        // Tapping the second picture opens the full-screen viewer at it, titled index/total as
        // 2/2. Paging to item 0 retitles it 1/2.
        gallery.performItemClick(null, 1, 1);
        SpecialImageShowActivity show = follow(feed, SpecialImageShowActivity.class);
        TextView title = find(show, R.id.tvTitle);
        assertEquals("2/2", title.getText() + "");
        ((ViewPager) find(show, R.id.vpView)).setCurrentItem(0);
        assertEquals("1/2", title.getText() + "");
        // The buy button opens the shop page in WebActivity.
        find(show, R.id.btnBuy).performClick();
        assertEquals(shop(), webUrl(show));

        // Post text is a WebView, and its links go through the WebViewClient just as the topic
        // page's do.
        WebView content = first.findViewById(R.id.tvContent);
        shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, shop());
        assertEquals(shop(), webUrl(feed));

        // Header count plus 1 is the second post, whose details screen then loads its title.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 1);
        SisterClassTopicDetailsActivity post = follow(feed, SisterClassTopicDetailsActivity.class);
        idleUntil(() -> screen(post).contains("优惠姐专题详情"));

        for (int i = 0; i < 9; i++) { // eleven posts: the feed takes two pages of ten
            server.addWeiboPost("1", "新帖 " + i);
        }
        PullToRefreshListView refresh = find(feed, R.id.pullToRefreshView);
        // A pull-down refresh reloads the first page, which now holds 10 of the 11 posts.
        pull(refresh, 1000);
        idleUntil(() -> rows(list) == 10);
        // Pull-up only starts once the list's last item is visible, so the list is scrolled there
        // and the test waits for layout.
        list.setSelection(list.getCount() - 1);
        idleUntil(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        // A negative dy drags upward from low on the view, which loads page two with the last
        // post.
        pull(refresh, -1000);
        idleUntil(() -> rows(list) == 11);
        pullUp(refresh, list); // past the last page: nothing more
        assertEquals(11, rows(list));
    }

    @Test
    public void postFromTheFeedShowsCommentsLikesAndReplies() {
        login();
        SisterClassTopicActivity feed = Robolectric.buildActivity(SisterClassTopicActivity.class,
                new Intent().putExtra("id", "1").putExtra("title", "优惠姐")).setup().get();
        ListView list = ((PullToRefreshListView) find(feed, R.id.pullToRefreshView)).getRefreshableView();
        idleUntil(() -> rows(list) == 2);
        // Header count alone is the position of the first post.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        SisterClassTopicDetailsActivity post = follow(feed, SisterClassTopicDetailsActivity.class);
        ListView comments = find(post, R.id.lvList);
        // The first post starts with one comment.
        idleUntil(() -> comments.getAdapter().getCount() == 1);
        for (int i = 0; i < 10; i++) { // ten new comments: the post's comments take two pages
            bar(post).findViewById(R.id.tvMessage).performClick();
            // Each tap on the bar's count starts the composer, and the typed text replaces
            // whatever it was given.
            compose(post, shadowOf(post).getNextStartedActivity(), "第" + i + "条");
        }
        // The bar counts all 11 comments, while the list holds one page of 10.
        idleUntil(() -> text(bar(post), R.id.tvMessage).equals("11"));
        assertEquals(10, comments.getAdapter().getCount());
        View scroller = find(post, R.id.pullToRefreshView);
        ((PullToRefreshScrollViewExtend) scroller).getRefreshableView().scrollTo(0, 100000);
        // Once the scroller is at the bottom, a 400-pixel upward drag loads page two with the
        // oldest comment.
        pull(scroller, -400);
        idleUntil(() -> comments.getAdapter().getCount() == 11);
        assertEquals(11, pullUp((PullToRefreshScrollViewExtend) scroller, comments)); // past the last page
        // Row 10 is the oldest comment, the one the post had at the start.
        assertTrue(visibleText(row(comments, 10)).contains("奶瓶好价，收藏了。"));
        TextView agree = bar(post).findViewById(R.id.tvAgree);
        agree.performClick();
        idleUntil(agree::isSelected);
        // Liking the post moves its bar count from 7 to 8.
        assertEquals("8", agree.getText() + "");

        // Replying to row 10 quotes the logged-in user's own comment.
        comments.performItemClick(null, 10, 0);
        Intent send = shadowOf(post).getNextStartedActivity();
        assertEquals("//@测试用户：奶瓶好价，收藏了。", send.getStringExtra("content"));
        compose(post, send, null);
        idleUntil(() -> visibleText(row(comments, 0)).contains("//@测试用户：奶瓶好价，收藏了。"));
        // After the reply the list is back to one page of 10 with the reply first, while the bar
        // count grows to 12.
        assertEquals(10, comments.getAdapter().getCount());
        assertEquals("12", text(bar(post), R.id.tvMessage));

        ((AdapterView<?>) find(post, R.id.gvList)).performItemClick(null, 0, 0);
        // Tapping the post's first product starts a screen with the shop URL as object.
        Intent show = shadowOf(post).getNextStartedActivity();
        assertEquals(shop(), show.getStringExtra("object"));
    }

    @Test
    public void postOpenedByIdLoadsItselfAndAMissingOneStaysHidden() {
        // Opened by id alone, the details screen fetches the post itself. Post 3 has no comments.
        SisterClassTopicDetailsActivity post = Robolectric.buildActivity(SisterClassTopicDetailsActivity.class,
                new Intent().putExtra("id", "3")).setup().get();
        idleUntil(() -> screen(post).contains("数码控专题详情"));
        assertEquals(0, ((ListView) find(post, R.id.lvList)).getAdapter().getCount());

        // Id 99 is missing, so the spinner goes away and the content stays hidden.
        SisterClassTopicDetailsActivity gone = Robolectric.buildActivity(SisterClassTopicDetailsActivity.class,
                new Intent().putExtra("id", "99")).setup().get();
        idleUntil(() -> find(gone, R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.GONE, find(gone, R.id.layoutContent).getVisibility());
    }

    @Test
    public void likedPhotoShowOpensAsLiked() {
        // The show opens from a list object, then the fetched details add author, content and
        // price.
        BluePrintActivity show = openBlueprint("1");
        String text = screen(show);
        assertTrue(text, text.contains("小明") && text.contains("跑鞋到手，很舒服。") && text.contains("¥499"));
        TextView agree = find(show, R.id.tvAgree);
        // Not yet liked, the count goes from 3 to 4. Reopened, it starts liked at 4, and unliking
        // brings it back to 3.
        assertFalse(agree.isSelected());
        agree.performClick();
        idleUntil(agree::isSelected);
        assertEquals("4", agree.getText() + "");

        TextView again = find(openBlueprint("1"), R.id.tvAgree);
        assertTrue(again.isSelected());
        assertEquals("4", again.getText() + "");
        again.performClick();
        idleUntil(() -> !again.isSelected());
        assertEquals("3", again.getText() + "");
    }

    @Test
    public void aPhotoShowThatIsGoneKeepsWhatTheListShowed() {
        BluePrintActivity show = openBlueprint("99");
        // Show 99 is missing, so the text the list passed stays and the picture pager is empty.
        assertTrue(screen(show).contains("旧的晒单"));
        assertEquals(0, ((ViewPager) find(show, R.id.vpView)).getAdapter().getCount());
    }

    @Test
    public void commentPicturesOpenAtTheTappedOne() {
        CommentObject comment = JSON.parseObject("{\"gallery\": [{\"img_url\": \"" + server.baseUrl() + "/img/c1\"}, "
                + "{\"img_url\": \"" + server.baseUrl() + "/img/c2\"}]}", CommentObject.class); // as the comment list has it
        // Two pictures with position 1 must open the pager at the second one.
        BluePrintActivity gallery = Robolectric.buildActivity(BluePrintActivity.class, new Intent()
                .putExtra("type", "comment").putExtra("position", 1).putExtra("object", comment)).setup().get();
        ViewPager pager = find(gallery, R.id.vpView);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    private static String shop() {
        // The shop link that several tests open pages through, built on the test server's base
        // URL.
        return server.baseUrl() + "/page/about_us";
    }

    /** Scrolls the pull view's content to its end, pulls up and waits for the answer; the rows then. */
    static int pullUp(PullToRefreshBase<?> refresh, AdapterView<?> rows) {
        // Scroll views are scrolled to a large y, which the framework clamps to the end. Lists
        // select their last item and wait until it is laid out, because pull-up needs the end
        // visible.
        if (refresh instanceof PullToRefreshScrollViewExtend) {
            ((PullToRefreshScrollViewExtend) refresh).getRefreshableView().scrollTo(0, 100000);
        } else {
            rows.setSelection(rows.getCount() - 1);
            idleUntil(() -> rows.getLastVisiblePosition() == rows.getCount() - 1);
        }
        pull(refresh, -400);
        // The pull starts a load, unless the list has switched pull-up off.
        PullToRefreshBase.Mode mode = refresh.getMode();
        // The pull must either start a refresh or meet a mode that rules pull-up out. Any other
        // outcome fails the calling test.
        assertTrue(refresh.isRefreshing() || mode == PullToRefreshBase.Mode.PULL_FROM_START
                || mode == PullToRefreshBase.Mode.DISABLED);
        idleUntil(() -> !refresh.isRefreshing());
        // The count is read only after refreshing ends, so callers see whatever the load added.
        return rows.getAdapter().getCount();
    }

    /** Drags the view by dy pixels (down if positive) and lets go. */
    static void pull(View view, float dy) {
        long t = SystemClock.uptimeMillis();
        // The start y is 10 when dragging down, else 10 - dy, so an upward drag ends at 10. For
        // example, dy = -400 starts at 410 and moves through 330, 250, 170, 90 and 10.
        float y = dy > 0 ? 10 : 10 - dy;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        // Five moves 10 ms apart split dy evenly, giving the pull view a drag it can track instead
        // of one jump.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, y + dy * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 50, y + dy, 0));
    }

    /** Sends the comment (text, or what the composer was given) and hands the result back. */
    private static void compose(Activity from, Intent send, String text) {
        // The composer is built from the very intent the screen started.
        SendCommentsActivity composer = Robolectric.buildActivity(SendCommentsActivity.class, send).setup().get();
        // Null text leaves whatever content the intent prefilled.
        if (text != null) {
            ((TextView) find(composer, R.id.etContext)).setText(text);
        }
        find(composer, R.id.tvRight).performClick();
        // Sending finishes the composer. The caller then receives the composer's result code for
        // the same intent, as the system would deliver it.
        idleUntil(composer::isFinishing);
        shadowOf(from).receiveResult(send, shadowOf(composer).getResultCode(), null);
    }

    private static SpecialEventActivity openTopic(String id) {
        SpecialEventActivity event = Robolectric.buildActivity(SpecialEventActivity.class,
                new Intent().putExtra("id", id).putExtra("object", "")).setup().get();
        ListView comments = find(event, R.id.lvComment);
        // Shown comments are the sign that the topic has loaded.
        idleUntil(() -> comments.getAdapter().getCount() > 0);
        return event;
    }

    private static BluePrintActivity openBlueprint(String shareId) {
        // Only the id, text and like count are set, as the list would pass them.
        BlueprintObject blueprint = new BlueprintObject(); // as the photo show list has it
        blueprint.share_id = shareId;
        blueprint.content = "旧的晒单";
        blueprint.like_count = "0";
        BluePrintActivity show = Robolectric.buildActivity(BluePrintActivity.class,
                new Intent().putExtra("type", "blueprint").putExtra("object", blueprint)).setup().get();
        // The bottom bar becomes visible once the details load, which marks the screen ready.
        idleUntil(() -> find(show, R.id.layoutBottom).getVisibility() == View.VISIBLE);
        return show;
    }

    private static void login() {
        // Saved credentials let the splash screen log in while it starts, and the assertion checks
        // that it did.
        SPUtils.put(HtAppcation.getInstance(), "sp_username", "test@example.com");
        SPUtils.put(HtAppcation.getInstance(), "sp_password", "123456");
        startApp();
        assertTrue(HtAppcation.isLoggedIn());
    }

    private static Activity startApp() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash is done once it has started its next activity, which follow() later picks up.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return splash;
    }

    /** The screen's bottom bar with its comment count and like (comment rows have their own). */
    private static View bar(Activity activity) {
        // The first child of the content frame is the layout root, and its last child is taken as
        // the bottom bar.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return root.getChildAt(root.getChildCount() - 1);
    }

    private static String webUrl(Activity from) {
        // Follows into WebActivity and reads the URL it was started with.
        return follow(from, WebActivity.class).getIntent().getStringExtra("web_url");
    }

    private static String screen(Activity activity) {
        return visibleText(activity.getWindow().getDecorView());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText() + "";
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    private static int rows(ListView list) {
        // Counts rows without header and footer views. For example, 3 topics with one header and
        // one footer give getCount() 5 and rows 3.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The row the list shows at the position (its own if laid out, else one the adapter makes). */
    private static View row(ListView list, int position) {
        // The child index is the position minus the first visible position. When the row is off
        // screen, the adapter makes a fresh one.
        View shown = list.getChildAt(position - list.getFirstVisiblePosition());
        return shown != null ? shown : list.getAdapter().getView(position, null, list);
    }
}
