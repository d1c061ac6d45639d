/*
 * Shows a list of ads as pages of a ViewPager that fills this frame, with a row of dots drawn over
 * it. setImageResources builds one ImageView per ad, has the callback load each image, routes taps
 * back with the ad's index, and installs an adapter over the shared pages list. startImageCycle
 * schedules a runnable that turns one page every three seconds and reschedules itself until
 * stopImageCycle removes it. Each page change redraws the frame so dispatchDraw paints the dots
 * for the new current page.
 */
package com.melberex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melberex.model.AdObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Ad banner: one page per ad, paged by hand or every few seconds once started, with a dot per
 * page along the bottom. The callback loads each image and handles taps.
 */
public class ImageCycleView extends FrameLayout {

    /**
     * loadImage runs once per page while setImageResources builds them; onPageClick gets the index
     * of the tapped ad in the list given there.
     */
    public interface ImageCycleCallback {
        void loadImage(AdObject adObject, ImageView imageView);

        void onPageClick(int position, View imageView);
    }

    private static final long CYCLE_DELAY = 3000;

    private final ViewPager pager;
    private final List<ImageView> pages = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Advances one page and reposts itself, so it runs until removed; with 5 pages, page 4 wraps
     * to (4 + 1) % 5 = 0. With one page or none it stays put but still reposts.
     */
    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            if (pages.size() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % pages.size());
            }
            postDelayed(this, CYCLE_DELAY);
        }
    };

    public ImageCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The dots belong to this frame, not to the pager, so the frame must redraw when the
        // selected page changes.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
    }

    public void setImageResources(List<AdObject> ads, final ImageCycleCallback callback) {
        // The adapter below reads this same list, so clearing and refilling it is what it will
        // show.
        pages.clear();
        for (int i = 0; i < ads.size(); i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A final copy per loop pass gives each click listener its own index rather than the
            // loop's last value.
            final int position = i;
            imageView.setOnClickListener(v -> callback.onPageClick(position, v));
            callback.loadImage(ads.get(i), imageView);
            pages.add(imageView);
        }
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Pages are prebuilt, so the stored view is added and returned as its own key,
                // which isViewFromObject matches by identity.
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        setVisibility(VISIBLE);
        invalidate();
    }

    public void startImageCycle() {
        removeCallbacks(cycle);
        postDelayed(cycle, CYCLE_DELAY);
    }

    public void stopImageCycle() {
        removeCallbacks(cycle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = pages.size();
        if (count < 2) {
            return;
        }
        float density = getResources().getDisplayMetrics().density, gap = 12 * density;
        // Centres the dots: with 4 pages and density 2 the gap is 24 px, so on a 720 px view the
        // first dot is at (720 - 72) / 2 = 324 and the last at 396, 20 px above the bottom.
        float x = (getWidth() - (count - 1) * gap) / 2, y = getHeight() - 10 * density;
        for (int i = 0; i < count; i++) {
            // The current page's dot is opaque white, the rest half-transparent.
            dotPaint.setColor(i == pager.getCurrentItem() ? Color.WHITE : 0x80FFFFFF);
            canvas.drawCircle(x + i * gap, y, 3 * density, dotPaint);
        }
    }
}
