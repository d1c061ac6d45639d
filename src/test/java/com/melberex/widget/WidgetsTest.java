/*
 * Robolectric tests that drive custom widgets with synthetic touch events and forced layouts: the
 * SideBar letter index, swipe-to-remove rows in SlideListView, load-more at the end of XListView,
 * and CommonDialog dismissal. Most views are measured and laid out by hand at exact pixel sizes,
 * so touch positions map to known rows and cells. Where an animation needs a window, the view is
 * attached to an activity, and the main looper is run so that posted work finishes before the
 * assertions.
 */
package com.melberex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Uses EXACTLY specs to force the given size, so row and cell positions are known without
     * attaching the view to a window.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /**
     * Builds one event with its down time and event time both set to now and no meta state,
     * dispatches it, then recycles it because obtain takes events from a pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Rows of 100 px, so that 30 of them do not fit in an 800 px list. */
    private ArrayAdapter<String> rows() {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            items.add("row " + i);
        }
        return new ArrayAdapter<String>(context, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled view when there is one. Every row is a blank View 100 px
                // high, so row n spans y = n*100 to n*100+100.
                View row = convertView != null ? convertView : new View(context);
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return row;
            }
        };
    }

    @Test
    public void sideBarReportsTheLetterUnderTheFinger() {
        SideBar.letters = new String[]{"A", "B", "C", "N", "#"}; // as the brand index sets them
        SideBar sideBar = new SideBar(context, null);
        TextView label = new TextView(context);
        // Starts hidden so the test can see a touch make it visible and the release hide it again.
        label.setVisibility(View.INVISIBLE);
        List<String> letters = new ArrayList<>();
        sideBar.setTextView(label);
        sideBar.setOnTouchingLetterChangedListener(letters::add);
        // Five letters in 5 * 20 = 100 px. The touch positions below assume each letter gets an
        // even 20 px cell, so a given y falls in cell y / 20.
        layout(sideBar, 40, SideBar.letters.length * 20);

        touch(sideBar, MotionEvent.ACTION_DOWN, 20, 2 * 20 + 5);   // third cell: "C"
        touch(sideBar, MotionEvent.ACTION_MOVE, 20, 2 * 20 + 15);  // same letter, not reported again
        touch(sideBar, MotionEvent.ACTION_MOVE, 20, 4 * 20 + 5);   // last cell: "#"
        // Each letter must be reported once per change and in touch order; the move that stays
        // inside C adds nothing.
        assertEquals(List.of("C", "#"), letters);
        assertEquals("#", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());

        // Lifting the finger is expected to hide the label again.
        touch(sideBar, MotionEvent.ACTION_UP, 20, 4 * 20 + 5);
        assertEquals(View.INVISIBLE, label.getVisibility());
    }

    /**
     * Builds a new list for each call, so the swipes in one test share no state. It drags the
     * third row from x 400 through 300 to toX, lifts, and runs the looper for one second so the
     * slide-out and the removal report can finish. It returns the reported "side position"
     * strings.
     */
    private List<String> swipe(SlideListView.SwipeDirection direction, float toX) {
        SlideListView list = new SlideListView(context, null);
        list.setAdapter(rows());
        list.setDirection(direction);
        List<String> removed = new ArrayList<>();
        list.setRemoveListener((side, position) -> removed.add(side + " " + position));
        // The slide-out animation only runs on a view attached to a window.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(list, new ViewGroup.LayoutParams(480, 800));
        shadowOf(Looper.getMainLooper()).idle();

        // y 250 lies between 200 and 300, so with 100 px rows it is in row index 2.
        float y = 2 * 100 + 50; // third row
        touch(list, MotionEvent.ACTION_DOWN, 400, y);
        touch(list, MotionEvent.ACTION_MOVE, 300, y);
        touch(list, MotionEvent.ACTION_MOVE, toX, y);
        touch(list, MotionEvent.ACTION_UP, toX, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return removed;
    }

    @Test
    public void slideListViewReportsASwipePastTheThreshold() {
        // A drag to x 100 moves 300 px across a 480 px list, more than a third of the width (160
        // px), so row 2 is reported removed on the left. A drag ending at 300 moves only 100 px
        // and springs back.
        assertEquals(List.of("LEFT 2"), swipe(SlideListView.SwipeDirection.LEFT, 100));
        // Short of a third of the width the row springs back.
        assertEquals(List.of(), swipe(SlideListView.SwipeDirection.LEFT, 300));
        // Not in the allowed direction.
        assertEquals(List.of(), swipe(SlideListView.SwipeDirection.RIGHT, 100));
    }

    /**
     * Returns how many times onLoadMore fired. The list is laid out at the top, then at the last
     * item, then one item short of the end, with auto load on and pull load set as given.
     */
    private int loadMoreCalls(boolean loadMore) {
        XListView list = new XListView(context, null);
        list.setAdapter(rows());
        list.setAutoLoadEnable(true);
        list.setPullLoadEnable(loadMore);
        // A one-element array lets the anonymous listener count, because captured locals must be
        // effectively final.
        int[] calls = new int[1];
        list.setXListViewListener(new XListView.OnXListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                calls[0]++;
            }
        });
        layout(list, 480, 800);
        // At the top, rows 0 to 7 fill the 800 px, so the end of the 30 rows has not been reached
        // and nothing has loaded.
        assertEquals(0, calls[0]);
        list.setSelection(list.getCount() - 1);
        // Laying out again lets the list act on the new selection at the end. With both flags on,
        // this is expected to start the one load.
        layout(list, 480, 800);
        // Moving about at the end while the first load is running starts no second one.
        list.setSelection(list.getCount() - 2);
        layout(list, 480, 800);
        return calls[0];
    }

    @Test
    public void xListViewLoadsMoreOnceAtTheEnd() {
        assertEquals(1, loadMoreCalls(true));
        // With pull load off, reaching the end must not load anything even though auto load is on.
        assertEquals(0, loadMoreCalls(false));
    }

    @Test
    public void aCommonDialogDismissesItsOwnWindowAfterAnotherIsBuilt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommonDialog first = new CommonDialog(activity);
        first.setMessage("first");
        // Takes the dialog that is latest right after setMessage, before a second CommonDialog is
        // built.
        Dialog shown = ShadowDialog.getLatestDialog();
        new CommonDialog(activity);
        // Dismissing through the first object must close the window captured above, even though
        // another CommonDialog was built after it.
        first.dismiss();
        assertFalse(shown.isShowing());
    }
}
