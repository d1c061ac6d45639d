/*
 * Runs the app from SplashActivity. On a first start, splash syncs five categories before moving
 * on, and MainActivity shows its advert over the first category's deals until the advert's skip
 * control hides it. On a second start, credentials stored in SPUtils let splash log in again
 * before it moves on. show() prints a screen's visible text and writes a PNG of it. It is called
 * between steps, so the output follows the same path a user takes.
 */
package com.melberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.melberex.AppTestCase;
import com.melberex.db.NavDB;
import com.melberex.session.UserSession;
import com.melberex.utils.SPUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start job as users see it: the launcher's SplashActivity, the version check and category
 * sync, the login, then MainActivity with its advert and the first category's deals. Also the
 * README's start command: it prints each screen's text and saves a screenshot of each.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTestCase {

    @Test
    public void firstStartFillsCategoriesAndShowsTheFirstCategorysDeals() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show("splash", splash);
        // Splash starts its next activity only after the version check and category sync, so by
        // the time this wait ends the category table can be counted.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(5, NavDB.getList().size());
        MainActivity main = follow(splash, MainActivity.class);
        View adverts = main.findViewById(R.id.ivImage);
        assertEquals(View.VISIBLE, adverts.getVisibility());
        // The deals load asynchronously; the wait ends once a deal's text appears anywhere on
        // screen.
        idleUntil(() -> visibleText(main.getWindow().getDecorView()).contains("iPhone"));
        show("main", main);
        // The advert's skip control hides it; the wait covers any hide that is posted to the
        // looper.
        main.findViewById(R.id.tvAdPass).performClick();
        idleUntil(() -> adverts.getVisibility() != View.VISIBLE);
        show("main-deals", main);
    }

    @Test
    public void secondStartWithAStoredLoginLogsInAgain() {
        // Splash reads these two SPUtils keys. With both present, it logs in before starting the
        // next activity.
        SPUtils.put(HtAppcation.getInstance(), "sp_username", "test@example.com");
        SPUtils.put(HtAppcation.getInstance(), "sp_password", "123456");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertNotNull(UserSession.getInstance().getUser());
        assertEquals("test@example.com", UserSession.getInstance().getUser().email);
        assertTrue(HtAppcation.isLoggedIn());
    }


    /** Prints the screen's visible text and saves its screenshot under target/screenshots. */
    static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + name + " (" + activity.getClass().getSimpleName() + ")\n" + visibleText(root));
        // Bitmap.createBitmap rejects a zero width or height, which a decor view that was never
        // laid out would report, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        // Creates target/screenshots on first use.
        file.getParentFile().mkdirs();
        // Try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
