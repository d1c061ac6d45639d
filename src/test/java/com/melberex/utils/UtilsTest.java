/*
 * Robolectric tests for several static helpers: the press-twice-to-exit logic and its activity
 * registry, directory size text, emoji codes turned into image spans, and popup placement. Each
 * test gets a new activity that setUp registers with ExitApp. Time between presses is moved by
 * advancing the paused main looper's clock rather than by sleeping. Files are made in a JUnit
 * temporary folder, which is deleted after each test.
 */
package com.melberex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.melberex.app.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered so the exit test can check that this activity is finished and the registry
        // list ends up empty.
        ExitApp.getInstance().addActivity(activity);
        idle(3); // let any press left over from another test expire
    }

    /**
     * Advances the main looper's fake clock by the given number of seconds and runs every task
     * that falls due in that time.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void secondPressWithinTwoSecondsFinishesEveryActivity() {
        PressExit.pressAgainExit(activity);
        // The first press only warns with the expected toast text and leaves the activity running.
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // One second is inside the two-second window named by the test, so the next press counts
        // as the second one.
        idle(1);
        PressExit.pressAgainExit(activity);
        assertTrue(activity.isFinishing());
        assertTrue(ExitApp.getInstance().getActivityList().isEmpty());
    }

    @Test
    public void latePressOnlyWarnsAgain() {
        PressExit.pressAgainExit(activity);
        // Three seconds is past the two-second window, so the next press starts over and shows the
        // toast again, giving two toasts in all.
        idle(3);
        PressExit.pressAgainExit(activity);
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void sizeAddsUpDirectoryTreeAndPicksUnit() throws Exception {
        File dir = tmp.newFolder("cache");
        // An empty folder is expected as 0B, with no decimals.
        assertEquals("0B", FileSizeUtils.getAutoFileOrFilesSize(dir.getPath()));
        sized(new File(dir, "a"), 512);
        assertEquals("512B", FileSizeUtils.getAutoFileOrFilesSize(dir.getPath()));
        new File(dir, "sub").mkdir();
        sized(new File(dir, "sub/b"), 1536);
        // The 512 bytes at the top plus 1536 in the subfolder make 2048 bytes, which is expected
        // as 2.00KB. The sum must walk into subfolders, and sizes from KB on carry two decimals.
        assertEquals("2.00KB", FileSizeUtils.getAutoFileOrFilesSize(dir.getPath()));
        // Makes the total exactly 3.5 MiB: 2048 + (3145728 + 524288 - 2048) = 3670016 bytes, and
        // 3670016 / 1048576 = 3.50MB.
        sized(new File(dir, "sub/c"), 3 * 1024 * 1024 + 1024 * 1024 / 2 - 2048);
        assertEquals("3.50MB", FileSizeUtils.getAutoFileOrFilesSize(dir.getPath()));
    }

    private static void sized(File file, long length) throws Exception {
        // Opening in rw mode creates the file, and setLength gives it the wanted size without
        // writing any data. The try-with-resources block closes it.
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.setLength(length);
        }
    }

    @Test
    public void knownEmojiCodeBecomesImageSpan() {
        // Only the known bracketed code should get an image span; the unknown one stays plain
        // text.
        Spanned text = (Spanned) CommonUtil.convertNormalStringToSpannableString(
                RuntimeEnvironment.getApplication(), "好[哈哈]x[不存在]", true);
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        // The span covers the four characters of the known code, from index 1 up to 5 exclusive,
        // right after the one-character prefix. The string itself is unchanged.
        assertEquals(1, text.getSpanStart(spans[0]));
        assertEquals(5, text.getSpanEnd(spans[0]));
        assertEquals("好[哈哈]x[不存在]", text.toString());
    }

    @Test
    public void girlAndScoldEmojisShowTheirOwnImages() {
        Spanned text = (Spanned) CommonUtil.convertNormalStringToSpannableString(
                RuntimeEnvironment.getApplication(), "[女孩儿][怒骂]", true);
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        // getCreatedFromResId shows which drawable resource each span's image came from. Each of
        // the two codes must therefore map to its own resource, in order.
        assertEquals(R.drawable.d_nvhaier, shadowOf(spans[0].getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.d_numa, shadowOf(spans[1].getDrawable()).getCreatedFromResId());
    }

    @Test
    public void popupTakesTheGravityAndPlacementItIsGiven() {
        // Shows the popup in FROM_BOTTOM mode, then takes it back as the application's latest
        // popup window.
        PopuWindowUtils.showBasePopuWindow(activity, PopuWindowUtils.Mode.FROM_BOTTOM, R.layout.layout_login_popwindow,
                new PopuWindowUtils.PopuLocation(null, R.id.view, 0, 0, PopuWindowUtils.PopuMode.SELF), "");
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The gravity is read from the window layout params on the root view of the popup's
        // content.
        assertEquals(Gravity.BOTTOM, ((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).gravity);
    }
}
