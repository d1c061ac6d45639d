package com.melberex.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps every live activity (BaseActivity adds and removes itself) so that the app can be closed
 * as a whole.
 */
public class ExitApp {

    /**
     * Created once at class load; every caller shares this one list.
     */
    private static final ExitApp instance = new ExitApp();
    /**
     * An activity added twice is listed twice, since a List keeps duplicates.
     */
    private final List<Activity> activityList = new LinkedList<Activity>();

    public static ExitApp getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    /** The live backing list. */
    public List<Activity> getActivityList() {
        return activityList;
    }

    /** Finishes every activity still in the list. */
    public void exit() {
        // finish() leads to onDestroy, which removes the activity from the list: iterate a copy
        for (Activity activity : new ArrayList<Activity>(activityList)) {
            activity.finish();
        }
        // finish() only requests destruction, so clearing here drops entries whose onDestroy has
        // not run yet.
        activityList.clear();
    }
}
