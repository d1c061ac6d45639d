/*
 * Base screen for the app's activities. It locks the screen to portrait, registers each instance
 * with ExitApp on create and removes it on destroy, and provides a shared toolbar whose left
 * button finishes the screen. On resume it resumes analytics and JPush, then sets the push alias
 * to the device IMEI and one tag chosen from the saved push setting and the country. On pause it
 * pauses those services and clears ImageLoader's memory cache.
 */
package com.melberex.app;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.analytics.tracker.AnalyticsEvents;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.statistics.tracker.EventStatistics;
import com.melberex.session.AppConstants;
import com.melberex.utils.CommonUtil;
import com.melberex.utils.ExitApp;
import com.melberex.utils.SPUtils;

import java.util.LinkedHashSet;
import java.util.Set;

public class BaseActivity extends AppCompatActivity {
    /* Toolbar elements */
    public TextView titleView;
    public ImageButton rightButton, leftButton;
    public TextView rightTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ExitApp.getInstance().addActivity(this);
    }

    /**
     * Call this only after setContentView with a layout that holds these four ids; leftButton is
     * used at once, so a layout without btnLeft throws NullPointerException here.
     */
    public void initToolbar() {
        titleView = (TextView) findViewById(R.id.tvTitle);
        rightButton = (ImageButton) findViewById(R.id.btnRight);
        leftButton = (ImageButton) findViewById(R.id.btnLeft);
        rightTextView = (TextView) findViewById(R.id.tvRight);
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the addActivity call made in onCreate.
        ExitApp.getInstance().getActivityList().remove(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These two calls pair with the two analytics calls in onPause.
        EventStatistics.onResume(this);
        AnalyticsEvents.onResume(this);
        // JPush

        JPushInterface.onResume(this);
        JPushInterface.resumePush(this);
        // A stored "0", which is also the fallback passed here, means push is on: with country
        // "cn" the tag is "OPENCN", with any other country "OPENEN"; any other stored value gives
        // "CLOSE".
        String pushkey = (String) SPUtils.get(BaseActivity.this, "sp_push_key", "0");
        Set<String> tags = new LinkedHashSet<String>();
        tags.add("0".equals(pushkey) ? (AppConstants.NetworkConstants.country.equals("cn") ? "OPENCN"
                : "OPENEN") : "CLOSE");
        // Alias and tags are sent again on every resume, with no callback to check the result.
        JPushInterface.setAlias(this, CommonUtil.getImei(this), null);
        JPushInterface.setTags(this, tags, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventStatistics.onPause(this);
        AnalyticsEvents.onPause(this);
        JPushInterface.onPause(this);
        ImageLoader.getInstance().clearMemoryCache();
    }
}
