/*
 * Serves prebuilt views as ViewPager pages, adding a view to the pager when its page is created
 * and removing it when the page is destroyed.
 */
package com.melberex.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewListAdapter extends PagerAdapter {

    private List<View> views;

    public ViewListAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        // A null list yields no pages.
        return views != null ? views.size() : 0;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView(views.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ((ViewPager) container).addView(views.get(position), 0);
        // The view itself is the page key, so isViewFromObject can compare by identity; a view can
        // have only one parent, so a view in the list must not already be attached elsewhere.
        return views.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
