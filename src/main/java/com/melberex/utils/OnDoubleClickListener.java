/*
 * Callbacks that report a view's double clicks and single clicks separately.
 */
package com.melberex.utils;

import android.view.View;

public interface OnDoubleClickListener {

    void OnDoubleClick(View v);

    void OnSingleClick(View v);

}
