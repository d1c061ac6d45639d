package com.melberex.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

/**
 * The long-press delete bubble: one small popup at a time, shown over its anchor.
 */
public class PopDeleteUtils {

    private static PopupWindow popupWindow;

    public static void show(Context context, View anchor, View content) {
        // Closes any previous bubble, so at most one is on screen.
        dismiss();
        // Focusable, so the popup takes key events such as Back.
        popupWindow = new PopupWindow(content, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        // a background lets a touch outside close the popup
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        // Measured first, because the popup's own size is not known before it is shown and is
        // needed for centring.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Centres the bubble on the anchor both ways; an anchor 100 tall and a bubble 40 tall give
        // a y offset of -70.
        popupWindow.showAsDropDown(anchor, (anchor.getWidth() - content.getMeasuredWidth()) / 2,
                -(anchor.getHeight() + content.getMeasuredHeight()) / 2);
    }

    public static void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
}
