package com.melberex.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts through one reused Toast, so messages replace each other instead of queueing.
 */
public class ToastUtils {

    private static Toast toast;

    public static void show(Context context, int resId) {
        show(context, context.getString(resId));
    }

    /** Does nothing for a null or empty message (server error texts may be missing). */
    public static void show(Context context, String message) {
        // An empty message would show a blank toast; it is skipped together with null.
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            // The application context keeps the static Toast from holding on to an activity.
            toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }
        toast.show();
    }
}
