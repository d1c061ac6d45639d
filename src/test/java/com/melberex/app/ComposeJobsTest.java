/*
 * Drives the comment flow end to end under Robolectric with native graphics. It logs in, opens a
 * deal's detail screen and follows its comment button into SendCommentsActivity, then checks the
 * validation toasts, emoji insertion, photo picking and the send. The photo picker is never run:
 * photo writes real noisy PNGs, and picked feeds their paths back as the picker's result. After
 * each send, the detail screen's result is delivered by hand with the intent peeked earlier, and
 * the test waits for the comment list or the photo-show grid to grow. broadcast checks the
 * app-wide change broadcasts that a send emits.
 */
package com.melberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.melberex.AppTestCase;
import com.melberex.model.PhotoPickParameterObject;
import com.melberex.session.UserSession;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Writing a comment with emoji and photos, or a photo show, on a deal. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposeJobsTest extends AppTestCase {

    /** A noisy PNG of the given side, so it is well over the picker's 10 KB floor. */
    static String photo(String name, int side) throws Exception {
        // Each pixel is opaque with a random colour from a generator seeded by the side, so the
        // same side always gives the same image. Noise leaves PNG compression little to remove;
        // side 200, for example, gives 40,000 random pixels.
        Bitmap b = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Random r = new Random(side);
        for (int x = 0; x < side; x++) {
            for (int y = 0; y < side; y++) {
                b.setPixel(x, y, 0xff000000 | r.nextInt(0xffffff));
            }
        }
        // The file is written under the app's external files directory, so the returned path is
        // absolute. Reusing a name overwrites the earlier file.
        File f = new File(HtAppcation.getInstance().getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getAbsolutePath();
    }

    /** What the photo picker hands back to its caller. */
    static void picked(Activity caller, Intent pickIntent, String... paths) {
        // The picker's own parameter object is reused and sent back under the same extra key, so
        // whatever the caller put in it survives beside the new image list.
        PhotoPickParameterObject p = (PhotoPickParameterObject) pickIntent.getSerializableExtra("extra_parameter");
        ArrayList<String> list = new ArrayList<String>();
        for (String path : paths) {
            list.add(path);
        }
        p.setImage_list(list);
        // receiveResult matches the started intent and calls the caller's onActivityResult with
        // RESULT_OK, as if the picker had finished.
        shadowOf(caller).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().putExtra("extra_parameter", p));
    }

    static boolean broadcast(String type) {
        // True when any broadcast so far had action change_broadcast and a type extra equal to the
        // given one; a missing type extra counts as no match.
        return shadowOf(HtAppcation.getInstance()).getBroadcastIntents().stream()
                .anyMatch(i -> "change_broadcast".equals(i.getAction()) && type.equals(i.getStringExtra("type")));
    }

    @Test
    public void commentWithEmojiAndPhotosAndPhotoShowOnADealReachTheBackendAndTheDealReloads() throws Exception {
        AccountJobsTest.login("test@example.com", "123456");
        DiscountDetailActivity detail = Robolectric.buildActivity(DiscountDetailActivity.class,
                new Intent().putExtra("id", "101")).setup().get();
        ListView comments = (ListView) detail.findViewById(R.id.lvComment);
        // Seeded deal 101 starts with one comment, and later counts are measured against it.
        idleUntil(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 1);
        detail.findViewById(R.id.tvComment).performClick();
        // Peeked rather than taken, so the same intent can later be handed to receiveResult on the
        // detail screen.
        Intent sendIntent = shadowOf(detail).peekNextStartedActivity();
        SendCommentsActivity send = follow(detail, SendCommentsActivity.class);
        // Sending with an empty text field is refused with a toast, and the form stays open.
        send.findViewById(R.id.tvRight).performClick();
        assertEquals(send.getString(R.string.send_comments_context_null), ShadowToast.getTextOfLatestToast());

        send.findViewById(R.id.btnInput).performClick();
        assertEquals(View.VISIBLE, send.findViewById(R.id.layoutEmoticon).getVisibility());
        ViewPager pages = (ViewPager) send.findViewById(R.id.vpEmoji);
        // The emoji pager builds its pages after layout, so its first grid exists only once the
        // looper has run.
        idleUntil(() -> pages.getChildCount() > 0);
        GridView emoji = (GridView) pages.getChildAt(0);
        // Item 1 of the first page inserts its bracketed code at the cursor, and the text typed
        // afterwards follows it, as the next assertion shows.
        emoji.performItemClick(null, 1, 1);
        EditText content = (EditText) send.findViewById(R.id.etContext);
        content.append("好价");
        assertEquals("[奥特曼]好价", content.getText().toString());

        GridView pics = (GridView) send.findViewById(R.id.gvList);
        pics.performItemClick(null, 0, 0);
        Intent pick = shadowOf(send).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPickActivity.class.getName(), pick.getComponent().getClassName());
        picked(send, pick, photo("a.png", 300), photo("b.png", 200));
        // Two photos are picked yet the grid has three cells, so it keeps one cell beyond the
        // photos.
        assertEquals(3, pics.getAdapter().getCount());
        send.findViewById(R.id.tvRight).performClick();
        idleUntil(send::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        // After a successful send, the user's comment count in the session reads 2.
        assertEquals("2", UserSession.getInstance().getUser().comments_count);
        assertTrue(broadcast("refresh_comment"));
        // The detail screen reloads only when its request gets its result, so the result is
        // delivered here by hand.
        shadowOf(detail).receiveResult(sendIntent, Activity.RESULT_OK, null);
        idleUntil(() -> comments.getAdapter().getCount() == 2);
        // The new comment is expected at row 0, with its emoji code, its text and both photos.
        View mine = comments.getAdapter().getView(0, null, comments);
        assertTrue(visibleText(mine).contains("[奥特曼]好价"));
        assertEquals(2, ((GridView) mine.findViewById(R.id.gvPictures)).getAdapter().getCount());

        GridView shows = (GridView) detail.findViewById(R.id.gvBlueprint);
        assertEquals(1, shows.getAdapter().getCount());
        // Tapping the one cell opens the same send screen in photo-show mode, which starts the
        // picker at once.
        shows.performItemClick(null, 0, 0);
        Intent showIntent = shadowOf(detail).peekNextStartedActivity();
        SendCommentsActivity show = follow(detail, SendCommentsActivity.class);
        Intent showPick = shadowOf(show).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPickActivity.class.getName(), showPick.getComponent().getClassName());
        ((EditText) show.findViewById(R.id.etContext)).setText("到手了");
        show.findViewById(R.id.tvRight).performClick();
        // In this mode text alone is refused, because a photo is required.
        assertEquals(show.getString(R.string.send_comments_pics_null), ShadowToast.getTextOfLatestToast());
        picked(show, showPick, photo("c.png", 250));
        show.findViewById(R.id.tvRight).performClick();
        idleUntil(show::isFinishing);
        shadowOf(detail).receiveResult(showIntent, Activity.RESULT_OK, null);
        idleUntil(() -> shows.getAdapter().getCount() == 2);
        assertTrue(broadcast("refresh_slidshow"));
    }
}
