package com.melberex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melberex.db.SQLiteUtil;
import com.melberex.session.UserSession;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app as its users run it: the manifest's Application, the backend stand-in on this machine
 * and the HTTP stand-in pointed at it. Each test starts from the seed and an empty database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static BackendServer server;

    @Before
    public void startBackend() throws Exception {
        // The server is static, so it is started once and shared by every test in the run. Port 0
        // lets the system pick a free port, and later tests only reset its data.
        if (server == null) {
            server = BackendServer.start(0);
        }
        // This has to follow the start, because the URL carries the chosen port, and it has to
        // come before any request the app makes.
        System.setProperty("lib.http.host", server.baseUrl());
        // Each test starts from the seed data, whatever earlier tests changed.
        server.reset();
        // Statics that outlive one test's Application and database file.
        clear(SQLiteUtil.class, "dbUtil", "db", "dbHelper");
        clear(UserSession.class, "instance");
    }

    private static void clear(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            // These fields are static, so the receiver is null. Setting them to null makes the
            // next use build them again against this test's Application.
            f.set(null, null);
        }
    }

    /** Runs the main looper, time passing, until the answers the app waits for have come back. */
    public static void idleUntil(BooleanSupplier done) {
        // The deadline is on the wall clock, not Robolectric's clock, because answers come from
        // real server threads.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // This moves the looper's clock 20 ms forward so that delayed posts run, then checks
            // the condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the app");
            }
            try {
                // The real sleep gives the network threads time to post their answers to the main
                // looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the activity that the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The text of every shown TextView under the view, one per line. */
    public static String visibleText(View view) {
        StringBuilder sb = new StringBuilder();
        // A hidden parent hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // An empty TextView adds no blank line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(visibleText(group.getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
