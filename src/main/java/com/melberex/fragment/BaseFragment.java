package com.melberex.fragment;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melberex.app.R;

/**
 * Tab fragments carry their own title bar, looked up in the fragment's view the way
 * BaseActivity.initToolbar does it for a screen.
 */
public class BaseFragment extends Fragment {
    /* Toolbar elements */
    public TextView titleView;
    public ImageButton rightButton;
    public TextView rightText;

    /**
     * Must run on the inflated root. A tab has nowhere to go back to, so a left button stays
     * hidden.
     */
    public void initTitleBar(View root) {
        // Any of these stays null when the layout lacks that view.
        titleView = (TextView) root.findViewById(R.id.tvTitle);
        rightButton = (ImageButton) root.findViewById(R.id.btnRight);
        rightText = (TextView) root.findViewById(R.id.tvRight);
        View leftButton = root.findViewById(R.id.btnLeft);
        // Layouts without a left button are allowed.
        if (leftButton != null) {
            leftButton.setVisibility(View.GONE);
        }
    }
}
