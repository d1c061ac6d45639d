package com.melberex.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.melberex.app.R;

/**
 * One shared dialog at a time: showing another replaces it, and dismiss() closes it if any.
 */
public class DialogUtils {

    private static Dialog dialog;

    public static void showLoadingProgress(Context context, int resId) {
        showLoadingProgress(context, context.getString(resId));
    }

    public static void showLoadingProgress(Context context, String message) {
        dismiss();
        TextView text = new TextView(context);
        text.setPadding(40, 40, 40, 40);
        text.setText(message);
        dialog = new Dialog(context, R.style.loading_dialog);
        dialog.setContentView(text);
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                // the window is gone with its activity
            }
            dialog = null;
        }
    }
}
