/*
 * Hosts one DiscountFragment per NavObject from NavDB in a ViewPager with a tab indicator, and
 * owns the toolbar button that toggles card and list layout. The toggle is saved as
 * "sp_layout_card", and the current page re-reads it through refreshLayout(); selecting a tab does
 * the same for that page. On resume, when needRefresh is set and the saved new discount count
 * exceeds the old one, it moves to the first tab and broadcasts "layout_change" with type
 * "refresh". Double-tapping the top bar scrolls the current page to the top.
 */
package com.melberex.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melberex.adapter.NavFragmentAdapter;
import com.melberex.app.HtAppcation;
import com.melberex.app.R;
import com.melberex.db.NavDB;
import com.melberex.model.NavObject;
import com.melberex.session.AppConstants;
import com.melberex.utils.OnDoubleClickListener;
import com.melberex.utils.SPUtils;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class HomeFragment extends BaseFragment implements View.OnClickListener, OnDoubleClickListener {

    private final String pageName;

    public HomeFragment() {
        pageName = "折扣页面";
    }

    private ViewPager pager;
    private TabPageIndicator tabs;
    private NavFragmentAdapter pagerAdapter;

    Context context;
    ArrayList<DiscountFragment> fragments = null;
    private boolean isChinese = true;
    /**
     * Cleared in onPause, so once set it affects only the next onResume.
     */
    public boolean needRefresh = false;
    private ArrayList<NavObject> navList;

    private View topLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View view = initViews(inflater);
        initPages();
        setupListeners();
        return view;
    }

    private View initViews(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_home, null);
        topLayout = view.findViewById(R.id.layoutTop);
        tabs = (TabPageIndicator) view.findViewById(R.id.tabs);
        pager = (ViewPager) view.findViewById(R.id.pager);
        initTitleBar(view);

        titleView.setText(R.string.app_title);
        rightButton.setImageResource(R.drawable.selector_switch);
        rightButton.setVisibility(View.VISIBLE);
        return view;
    }

    public void initPages() {
        isChinese = AppConstants.NetworkConstants.country.equals("cn");
        navList = NavDB.getList();
        fragments = new ArrayList<>();
        // Fragment i gets navList item i as its "object" argument, so tab positions and fragments
        // indexes match.
        for (int i = 0; i < navList.size(); i++) {
            DiscountFragment fragment = new DiscountFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("object", navList.get(i));
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }
        pagerAdapter = new NavFragmentAdapter(getChildFragmentManager(), fragments, navList);
        pager.setAdapter(pagerAdapter);
        tabs.setViewPager(pager);
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixel) {
            }

            @Override
            public void onPageSelected(int position) {
                // Logs the selected tab's title, then lets that page apply any layout change made
                // while it was off screen.
                com.statistics.tracker.EventStatistics.onEvent(getContext(), "deal_category", pager.getAdapter().getPageTitle(position).toString());
                fragments.get(position).refreshLayout();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The button's selected state mirrors the saved card layout, with false meaning list.
        rightButton.setSelected((boolean) SPUtils.get(context, "sp_layout_card", false));
    }

    private void setupListeners() {
        rightButton.setOnClickListener(this);
        HtAppcation.setOnDoubleClickListener(topLayout, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.statistics.tracker.EventStatistics.onPageEnd("折扣页面");
        needRefresh = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        com.statistics.tracker.EventStatistics.onPageStart("折扣页面");
        if (needRefresh && pagerAdapter != null) {
            int count_old = (int) SPUtils.get(context, "sp_discount_count_old", 0);
            int count_new = (int) SPUtils.get(context, "sp_discount_count_new", 0);
            // An old count of 0 means none was saved yet, so nothing happens; with old 40 and new
            // 43 the gap of 3 triggers the refresh.
            if (count_old != 0 && (count_new - count_old) > 0) {
                pager.setCurrentItem(0);
                Intent intent = new Intent("layout_change");
                intent.putExtra("type", "refresh");
                context.sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRight:
                // The event labels reflect the state before the toggle.
                com.statistics.tracker.EventStatistics.onEvent(context, "view_switch", rightButton.isSelected() ? "卡片View" : "列表View");
                com.analytics.tracker.AnalyticsEvents.onEvent(getContext(), "view_switch", rightButton.isSelected() ? "卡片View" : "列表View");
                rightButton.setSelected(!rightButton.isSelected());
                SPUtils.put(context, "sp_layout_card", rightButton.isSelected());
                // Only the current page is updated here; other pages catch up when selected.
                fragments.get(pager.getCurrentItem()).refreshLayout();
                break;
        }
    }

    @Override
    public void OnSingleClick(View v) {

    }

    @Override
    public void OnDoubleClick(View view) {
        switch (view.getId()) {
            case R.id.layoutTop:
                // A double tap on the top bar scrolls the current page's list to its first row.
                fragments.get(pager.getCurrentItem()).scrollToTop();
                break;
        }
    }


}
