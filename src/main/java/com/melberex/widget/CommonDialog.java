/*
 * Builds a non-cancelable Dialog from the dialog_common layout and fills its content area with a
 * caller's view or a plain text message. Clicks on the two buttons go to an OnDialogClickListener,
 * or dismiss the dialog when no listener is set. Content and labels can change after construction.
 */
package com.melberex.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melberex.app.R;

/**
 * Wraps a framed dialog with a content area and two buttons. Each instance shows and dismisses its
 * own Dialog.
 */
public class CommonDialog {
    Context context;
    private Dialog dialog = null;
    /**
     * This is read at click time, so a listener set after construction still receives clicks.
     */
    private OnDialogClickListener listener;
    ViewGroup contentLayout;
    TextView leftButton, rightButton;
    View separateView;

    public CommonDialog(Context context) {
        this.context = context;
        init(null);
    }

    public CommonDialog(Context context, View v) {
        this.context = context;
        init(v);
    }

    /**
     * Both constructors call this, so every field is assigned before any public method runs. A
     * null view leaves the content area empty until setContent or setMessage fills it.
     */
    private void init(View view) {
        dialog = new Dialog(context, R.style.loading_dialog);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
        contentLayout = (ViewGroup) contentView.findViewById(R.id.layoutContent);
        if (view != null) {
            contentLayout.addView(view);
        }
        leftButton = (TextView) contentView.findViewById(R.id.btnLeft);
        rightButton = (TextView) contentView.findViewById(R.id.btnRight);
        separateView = contentView.findViewById(R.id.viewSeparate);

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a listener is set, the click is handed over and the dialog is not dismissed
                // here. The listener must call dismiss itself.
                if (listener != null) {
                    listener.onLeftClick();
                } else {
                    dialog.dismiss();
                }
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRightClick();
                } else {
                    dialog.dismiss();
                }
            }
        });

        dialog.setContentView(contentView);
        // Neither the back key nor an outside touch closes the dialog unless setCancelable(true)
        // is called later.
        dialog.setCancelable(false);
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void setContent(View view) {
        // Clearing first makes repeated calls replace the content instead of stacking views. It
        // also brings back the left button and separator after setButtonsVisible(false).
        contentLayout.removeAllViews();
        contentLayout.addView(view);
        setButtonsVisible(true);
    }

    /**
     * Wraps the text in a 14sp TextView with 30-pixel padding on every side, installs it and shows
     * the dialog at once.
     */
    public void setMessage(String message) {
        contentLayout.removeAllViews();
        TextView textView = new TextView(context);
        textView.setTextSize(14);
        textView.setTextColor(context.getResources().getColor(R.color.darktext));
        textView.setText(message);
        textView.setPadding(30,30,30,30);

        setContent(textView);
        show();
    }

    /**
     * Only the left button and the separator change. The right button stays, so false leaves a
     * single-button dialog.
     */
    public void setButtonsVisible(boolean isVisible) {
        leftButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        separateView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setListener(OnDialogClickListener listener) {
        this.listener = listener;
    }

    public void setLeftText(int id) {
        leftButton.setText(context.getResources().getString(id));
    }

    public void setRightText(int id) {
        rightButton.setText(context.getResources().getString(id));
    }


    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public interface OnDialogClickListener {
        void onLeftClick();
        void onRightClick();
    }
}
