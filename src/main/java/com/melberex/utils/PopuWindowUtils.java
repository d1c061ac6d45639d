package com.melberex.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melberex.app.R;

/**
 * Static helper that keeps one popup window for the whole process. Every field is static, so only
 * one popup can be open at a time, and a second call reuses the same window with new content.
 */
public class PopuWindowUtils
{
    private static Context mContext;//作用于上下文
    private static int mPopuType = 1;//选项;
    private static View topLayout = null;//弹窗布局;
    private static PopupWindow mPopupWindow = null;//弹窗控件;
    private static View maskView = null;//弹窗背景
    /**
     * Gravity passed to showAtLocation, taken from the Mode passed to showBasePopuWindow.
     */
    private static int mGravity = 2;
    /**
     * @param mContext 调用该方法的上下文;
     * @param type     显示方式;
     * @param res_id   布局文件ID;
     * @param lcation  显示位置;
     * @param text     标题;
     * @param array    按钮ID及点击事件
     */
    public static void showBasePopuWindow(Context mContext,Mode type, int res_id,
                                          PopuLocation lcation, String text, PopuParams... array)
    {
        // The type gives the gravity; the location's mode picks how the window is placed.
        mGravity = type.gravity;
        initpopuWidow(mContext, res_id, lcation, array, text);
    }


    /**
     * The context must be an Activity because of the cast below. The inflated layout must contain
     * R.id.view, R.id.topLayout and R.id.tvName, or the calls that follow throw
     * NullPointerException.
     */
    private static void initpopuWidow(Context mContext, int res_id,
                                      PopuLocation lcation, PopuParams[] array, String text)
    {
        if (mPopupWindow == null)
        {
            mPopupWindow = new PopupWindow(mContext);
        }
        // Stored statically so the delayed runnable and dismiss() can reach resources after this
        // method has returned.
        PopuWindowUtils.mContext = mContext;
        View view = ((Activity) mContext).getLayoutInflater().inflate(res_id,
                null);

        maskView = view.findViewById(R.id.view);
        topLayout = view.findViewById(R.id.topLayout);
        {//设置标题
            TextView tv = (TextView) view.findViewById(R.id.tvName);
            // An empty or null title keeps the text already set in the layout.
            if(!TextUtils.isEmpty(text))
                tv.setText(text);
        }


        mPopupWindow.setWidth(LayoutParams.MATCH_PARENT);
        mPopupWindow.setHeight(LayoutParams.MATCH_PARENT);

        // A background drawable is set together with the content, which the window needs to take
        // outside touches.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setContentView(view);



        topLayout.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.popwindow_enter));


        // The mask colour and fade-in start 200 ms after the panel animation begins. If dismiss()
        // clears maskView within those 200 ms, this runnable throws NullPointerException.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                maskView.setBackgroundColor(PopuWindowUtils.mContext.getResources().getColor(R.color.background_share_popwindow));
                maskView.startAnimation(AnimationUtils.loadAnimation(PopuWindowUtils.mContext,R.anim.dropdown_mask_in));
            }
        },200);

        {
            // A tap anywhere on the root view, including the dimmed mask, closes the popup. Child
            // buttons with their own listeners handle their own taps.
            view.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    dismiss();
                }
            });
        }

        // Each id must exist in the inflated layout, or button is null and setOnClickListener
        // throws. A TextPopuParams id must also point to a TextView for the cast to work.
        for (PopuParams params : array)
        {
            View button = view.findViewById(params.id);
            if(params instanceof TextPopuParams) {
                if (((TextPopuParams) params).str != null) {
                    ((TextView) button).setText(((TextPopuParams) params).str);
                }
            }
            button.setOnClickListener(params.listener);
        }

        // selfViewId 0 means no parent view, and then modes 1 and default show nothing.
        showPopuWindow(lcation, lcation.selfViewId != 0 ? view.findViewById(lcation.selfViewId) : null);
    }

    private static void showPopuWindow(PopuLocation lcation, View parent)
    {
        // The location's popuMode: 1 (SELF) shows on the parent view, 2 (Anchor) below anchorView.
        mPopuType = lcation.popuMode.type;
        switch (mPopuType)
        {
            case 1:
                if(parent != null)
                    mPopupWindow.showAtLocation(parent, mGravity, 0, 0);
                break;
            case 2:
                // Anchor mode places the window below anchorView, offset by x and y pixels.
                mPopupWindow.showAsDropDown(lcation.anchorView, lcation.x,
                        lcation.y);
                break;
            default:
                if(parent != null)
                    mPopupWindow.showAtLocation(parent, mGravity, 0, 0);
                break;
        }
    }


    /**
     * Returns true only while a window exists and is showing.
     */
    public static boolean getPopupWindowState()
    {
        if (mPopupWindow == null || (!mPopupWindow.isShowing()))
        {
            return false;
        }
        return true;
    }


    /**
     * Runs two animations: the mask fade-out starts 200 ms later, and the panel exit animation
     * clears all static state when it ends. Calling this before any popup has been shown does
     * nothing. Calling it again before the exit animation ends starts the animations again on the
     * same views.
     */
    public static void dismiss()
    {
        if (mPopupWindow != null)
        {
            final Animation maskOut = AnimationUtils.loadAnimation(mContext,R.anim.dropdown_mask_out);
            maskOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Makes the mask transparent again after it has faded out. It runs after the
                    // 200 ms delay and can come after the exit animation has already set maskView
                    // to null.
                    maskView.setBackgroundColor(PopuWindowUtils.mContext.getResources().getColor(R.color.transparent));
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    maskView.startAnimation(maskOut);
                }
            },200);
            Animation panelOut = AnimationUtils.loadAnimation(mContext, R.anim.popwindow_exit);
            panelOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    topLayout.setVisibility(View.GONE);
                    // The window is dismissed only after the exit animation, so the panel is seen
                    // sliding out first.
                    mPopupWindow.dismiss();
                    maskView = null;
                    topLayout = null;
                    mContext = null;
                    // Nulling the window makes the next show build a new PopupWindow and drops the
                    // Activity context.
                    mPopupWindow = null;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            topLayout.startAnimation(panelOut);
        }
    }

    /**
     * Each constant keeps its own gravity.
     */
    public static enum Mode{
        FROM_BOTTOM(Gravity.BOTTOM),//底部
        FROM_TOP(Gravity.TOP);//顶部

        int gravity;
        Mode(int t){ gravity = t;}
    }

    /**
     * Each constant keeps its own placement type.
     */
    public static enum PopuMode {
        SELF(1), Anchor(2);

        int type;
        PopuMode(int t) {
            type = t;
        }
    }
    /**按钮点击事件**/
    public static class PopuParams
    {
        int id;
        OnClickListener listener;

        public PopuParams(int id, OnClickListener listener)
        {
            this.id = id;
            this.listener = listener;
        }
    }

    /**TextView按钮点击事件**/
    public static class TextPopuParams extends PopuParams
    {
        String str;
        public TextPopuParams(int id, OnClickListener listener, String str) {
            super(id, listener);
            this.str = str;
        }

    }

    public static class PopuLocation
    {
        View anchorView;
        int x;
        int y;
        PopuMode popuMode;
        int selfViewId;

        /**
         * selfViewId is a view id looked up in the inflated layout, with 0 meaning none; x and y
         * are the dropdown offsets.
         */
        public PopuLocation(View anchorView, int selfViewId, int x, int y,
                            PopuMode popuMode) {
            this.anchorView = anchorView;
            this.x = x;
            this.y = y;
            this.popuMode = popuMode;
            this.selfViewId = selfViewId;
        }
    }
}
