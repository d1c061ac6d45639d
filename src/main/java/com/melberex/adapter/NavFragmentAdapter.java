/*
 * Serves one DiscountFragment per navigation entry as ViewPager pages and takes each page title
 * from the matching NavObject's name.
 */
package com.melberex.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.melberex.fragment.DiscountFragment;
import com.melberex.model.NavObject;

import java.util.ArrayList;

public class NavFragmentAdapter extends FragmentPagerAdapter {

    private ArrayList<DiscountFragment> fragments;
    private ArrayList<NavObject> navs;

    /**
     * The two lists are read by the same index, so navs needs at least as many entries as
     * fragments.
     */
    public NavFragmentAdapter(FragmentManager fm, ArrayList<DiscountFragment> fragments, ArrayList<NavObject> navs) {
        super(fm);
        this.fragments = fragments;
        this.navs = navs;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return navs.get(position).name;
    }

    @Override
    public int getItemPosition(Object object) {
        // Keeps PagerAdapter's default of POSITION_UNCHANGED, so existing pages stay in place
        // after a data change.
        return super.getItemPosition(object);
    }

}
