/*
 * Robolectric tests that open two input dialogs from DialogUtils in a live activity, type into
 * their EditText fields and press the OK button. A shared callback field records when a name/value
 * pair is passed on and what the pair holds.
 */
package com.melberex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melberex.app.R;
import com.melberex.widget.PairCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    /**
     * Stays null until onPair runs. JUnit builds a new test instance for each test method, so it
     * starts null in every test.
     */
    private String got;
    private final PairCallback callback = new PairCallback() {
        @Override
        public void onPair(String name, String value) {
            got = name + "|" + value;
        }
    };

    /**
     * Relies on the content view holding one ViewGroup whose children are the fields in order, so
     * index 0 is the first field. The cast fails if the layout nests them differently.
     */
    private static EditText field(Dialog dialog, int index) {
        ViewGroup content = dialog.findViewById(android.R.id.content);
        return (EditText) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    @Test
    public void emailIsPassedOnOnlyWhenEntered() {
        DialogUtils.ShowInputEamileDialog(Robolectric.buildActivity(Activity.class).setup().get(), callback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Pressing OK with the field still empty must not reach the callback.
        dialog.findViewById(R.id.btnOk).performClick();
        assertNull(got);
        field(dialog, 0).setText(" a@b.com ");
        dialog.findViewById(R.id.btnOk).performClick();
        // The surrounding spaces are expected to be trimmed, and the second value is expected to
        // be empty.
        assertEquals("a@b.com|", got);
    }

    @Test
    public void bundleNeedsBothEntries() {
        DialogUtils.ShowInputBundleDialog(Robolectric.buildActivity(Activity.class).setup().get(), callback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        field(dialog, 0).setText("weibo");
        dialog.findViewById(R.id.btnOk).performClick();
        // One filled field alone is not enough, so OK gives no callback until the second field is
        // set.
        assertNull(got);
        field(dialog, 1).setText("123");
        dialog.findViewById(R.id.btnOk).performClick();
        assertEquals("weibo|123", got);
    }
}
