package com.melberex.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melberex.app.R;
import com.melberex.widget.PairCallback;

/**
 * One shared dialog at a time: showing another replaces it, and dismiss() closes it if any.
 */
public class DialogUtils {

    /**
     * Static, so it outlives the activity that showed it until dismiss() clears it.
     */
    private static Dialog dialog;
    /** The input dialog, apart from the shared one: its callers close it with dissmissDialogcallback. */
    private static Dialog inputDialog;

    /**
     * The cancel listener used when the caller gives none; it closes the shared dialog.
     */
    private static final OnClickListener DISMISS = new OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public static void showLoadingProgress(Context context, int resId) {
        showLoadingProgress(context, context.getString(resId));
    }

    /**
     * Closes any shared dialog first, so only one is ever shown.
     */
    public static void showLoadingProgress(Context context, String message) {
        dismiss();
        TextView text = new TextView(context);
        text.setPadding(40, 40, 40, 40);
        text.setText(message);
        dialog = new Dialog(context, R.style.loading_dialog);
        dialog.setContentView(text);
        // Back can't close it; the caller has to call dismiss().
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismiss() {
        close(dialog);
        // Cleared so a second dismiss() does nothing.
        dialog = null;
    }

    private static void close(Dialog shown) {
        if (shown != null) {
            try {
                shown.dismiss();
            } catch (RuntimeException e) {
                // the window is gone with its activity
            }
        }
    }

    /**
     * Shows the layout as the shared dialog; its button btnOk gets okListener and its optional
     * button btnCancel gets cancelListener, or closes the dialog when that is null.
     */
    public static void ShowBaseNotesDialog(Context context, int layoutResId, OnClickListener okListener,
            OnClickListener cancelListener) {
        dismiss();
        View content = LayoutInflater.from(context).inflate(layoutResId, null);
        // The layout must have btnOk; btnCancel may be absent.
        content.findViewById(R.id.btnOk).setOnClickListener(okListener);
        View cancel = content.findViewById(R.id.btnCancel);
        if (cancel != null) {
            cancel.setOnClickListener(cancelListener != null ? cancelListener : DISMISS);
        }
        dialog = new Dialog(context, R.style.loading_dialog);
        dialog.setContentView(content);
        dialog.show();
    }

    /** Asks for an e-mail address; confirming a non-empty one calls onPair(address, ""). */
    public static void ShowInputEamileDialog(Context context, PairCallback callback) {
        showInputDialog(context, callback, R.string.register_email_none);
    }

    /** Asks for an account's name and value; confirming both calls onPair(name, value). */
    public static void ShowInputBundleDialog(Context context, PairCallback callback) {
        showInputDialog(context, callback, R.string.dialog_bundle_name_hint, R.string.dialog_bundle_value_hint);
    }

    public static void dissmissDialogcallback() {
        close(inputDialog);
        inputDialog = null;
    }

    /**
     * One field per hint; OK passes the trimmed entries to the callback (missing ones as ""),
     * but while a field is empty it only toasts that field's hint.
     */
    private static void showInputDialog(final Context context, final PairCallback callback, final int... hints) {
        // Any previous input dialog is closed first.
        dissmissDialogcallback();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(40, 40, 40, 20);
        // At least four fifths of the screen width, e.g. 864 px on a 1080 px screen.
        layout.setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels * 4 / 5);
        final EditText[] edits = new EditText[hints.length];
        for (int i = 0; i < hints.length; i++) {
            edits[i] = new EditText(context);
            edits[i].setHint(hints[i]);
            edits[i].setSingleLine();
            layout.addView(edits[i]);
        }
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(context);
        cancel.setId(R.id.btnCancel);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dissmissDialogcallback();
            }
        });
        buttons.addView(cancel);
        Button ok = new Button(context);
        ok.setId(R.id.btnOk);
        ok.setText(R.string.OK);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // There are two slots, so a one-field dialog passes "" as the second value.
                String[] values = {"", ""};
                for (int i = 0; i < edits.length; i++) {
                    values[i] = edits[i].getText().toString().trim();
                    // The first empty field stops the check, and the dialog stays open.
                    if (values[i].length() == 0) {
                        ToastUtils.show(context, hints[i]);
                        return;
                    }
                }
                // OK leaves the dialog open; the callback's owner closes it.
                callback.onPair(values[0], values[1]);
            }
        });
        buttons.addView(ok);
        layout.addView(buttons);
        inputDialog = new Dialog(context, R.style.loading_dialog);
        inputDialog.setContentView(layout);
        inputDialog.show();
    }
}
