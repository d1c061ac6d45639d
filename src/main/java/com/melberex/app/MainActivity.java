/*
 * Hosts five bottom tabs. Each is backed by a fragment that is created on first selection and
 * afterwards hidden and shown rather than replaced. On start it can show a splash image from the
 * SplashObject in the launch intent. The splash fades after a delay, can be skipped, or opens a
 * deal or web page when tapped. A receiver for "change_broadcast" redraws the badges on the first
 * two tabs from counters read through SPUtils and SubscribeDB whenever a "notice" arrives. The
 * receiver and CoreService are started during creation and released in onDestroy.
 */
package com.melberex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melberex.db.SubscribeDB;
import com.melberex.fragment.HomeFragment;
import com.melberex.fragment.MeFragment;
import com.melberex.fragment.SearchFragment;
import com.melberex.fragment.SpecialTopicFragment;
import com.melberex.fragment.SubscriptionFragment;
import com.melberex.model.SplashObject;
import com.melberex.service.CoreService;
import com.melberex.utils.PopuWindowUtils;
import com.melberex.utils.PressExit;
import com.melberex.utils.SPUtils;
import com.melberex.utils.log.FLog;
import com.melberex.widget.waterdrop.WaterDrop;
import com.melberex.widget.waterdrop.WaterDropCallbacks;
import com.melberex.widget.waterdrop.WaterDropManager;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	TextView discountTab;

	TextView subscribeTab;

	private Button topicTab;

	private Button searchTab;

	private Button personalTab;

	private ViewGroup discountLayout;

	private ViewGroup subscribeLayout;

	/**
	 * The fragment now on screen. It is null until the first selectTab, and switchFragment treats
	 * null as nothing to hide.
	 */
	private Fragment currentFragment;

	private Context context;

	private HomeFragment discountFragment;

	private SubscriptionFragment subscribeFragment;

	private SpecialTopicFragment topicFragment;

	private SearchFragment searchFragment;

	private MeFragment personalFragment;

	private ImageView splashImage;
	
	private TextView skipAdButton;

	FragmentManager fragmentManager;

	private WaterDrop dealNotice;

	private WaterDrop subscribeNotice;

	/**
	 * Read from the launch intent and may be null; then no splash is shown and tapping the image
	 * does nothing.
	 */
	private SplashObject splashObject;

	private ChangeReceiver changeReceiver;

	/**
	 * One shared instance, so removeCallbacks can cancel the pending fade when the splash is
	 * skipped or tapped.
	 */
	private Runnable hideSplashRunnable = new Runnable() {

		@Override
		public void run() {
			hideSplash();
		}
	};

	/**
	 * Left empty without calling super, so nothing, fragment state included, is written to
	 * outState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}


	/**
	 * Order: the WaterDrop manager is configured before the layout holding the badges is inflated.
	 * initViews must run before bindListeners and setupSplash. CoreService starts last and is
	 * stopped in onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		WaterDropManager.getInstance().init(this);
		WaterDropManager.getInstance().setMaxDistance(150);
		WaterDropManager.getInstance().setRadius(150);
		// The launching intent must carry extras, or getExtras() returns null here. A missing
		// "object" entry only leaves splashObject null.
		splashObject = (SplashObject) getIntent().getExtras().get("object");
		setContentView(R.layout.activity_main);
		initViews();
		bindListeners();
		setupSplash();
		CoreService.startCoreService(context);
	}

	private void initViews() {
		discountTab = (TextView) findViewById(R.id.btn1);
		subscribeTab = (TextView) findViewById(R.id.btn2);
		topicTab = (Button) findViewById(R.id.btn3);
		searchTab = (Button) findViewById(R.id.btn4);
		personalTab = (Button) findViewById(R.id.btn5);
		discountLayout = (ViewGroup) findViewById(R.id.layout1);
		subscribeLayout = (ViewGroup) findViewById(R.id.layout2);
		dealNotice = (WaterDrop) findViewById(R.id.tvDealNotice);
		subscribeNotice = (WaterDrop) findViewById(R.id.tvSubscribeNotice);
		splashImage = (ImageView) findViewById(R.id.ivImage);
		skipAdButton = (TextView)findViewById(R.id.tvAdPass);
	}

	private void bindListeners() {
		discountLayout.setOnClickListener(this);
		subscribeLayout.setOnClickListener(this);
		topicTab.setOnClickListener(this);
		searchTab.setOnClickListener(this);
		personalTab.setOnClickListener(this);
		splashImage.setOnClickListener(this);
		skipAdButton.setOnClickListener(this);
		dealNotice.setOnDragCompeteListener(new WaterDropCallbacks.DragCompleteListener() {
			@Override
			public void onDragComplete() {
				dealNotice.setVisibility(View.GONE);
			}
		});
		subscribeNotice.setOnDragCompeteListener(new WaterDropCallbacks.DragCompleteListener() {
			@Override
			public void onDragComplete() {
				subscribeNotice.setVisibility(View.GONE);
			}
		});
	}

	private void setupSplash() {
		// The splash appears only when an image URL is present. The same placeholder covers
		// loading, empty and failed states.
		if (splashObject != null && !TextUtils.isEmpty(splashObject.splash_img)) {
			skipAdButton.setVisibility(View.VISIBLE);
			splashImage.setVisibility(View.VISIBLE);
			FLog.e("tg", splashObject.splash_img);
			ImageLoader.getInstance().displayImage(splashObject.splash_img, splashImage,
					new DisplayImageOptions.Builder()
							.showImageOnLoading(R.drawable.ic_photo_loading)
							.showImageForEmptyUri(R.drawable.ic_photo_loading)
							.showImageOnFail(R.drawable.ic_photo_loading).resetViewBeforeLoading(true)
							.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
							.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
							.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build());
			// Fade the splash out automatically after five seconds
			splashImage.postDelayed(hideSplashRunnable, 5000);
		}
		changeReceiver = new ChangeReceiver();
		// Registered once here and released in onDestroy, so the badges follow notices while
		// other screens are on top.
		IntentFilter filter = new IntentFilter();
		filter.addAction("change_broadcast");
		context.registerReceiver(changeReceiver, filter);

		// fragmentManager must be set before selectTab, because switchFragment uses it. Tab 1 is
		// the starting tab, and both badges stay hidden until a notice arrives.
		fragmentManager = getSupportFragmentManager();
		selectTab(1);
		dealNotice.setVisibility(View.GONE);
		subscribeNotice.setVisibility(View.GONE);
	}

	/**
	 * Clears every tab's selected state, then marks the chosen tab, logs the choice to both
	 * trackers and switches to its fragment. The fragment is created with a "key" argument on
	 * first use. A number outside 1 to 5 only clears the selection.
	 */
	private void selectTab(int tab) {
		clearTabSelection();
		switch (tab) {
		case 1:
			com.analytics.tracker.AnalyticsEvents.onEvent(context, "Tab", "折扣");
	        com.statistics.tracker.EventStatistics.onEvent(context, "Tab", "折扣");
			discountTab.setSelected(true);
			if (discountFragment == null) {
				discountFragment = new HomeFragment();
				Bundle args = new Bundle();
				args.putString("key", "fragment 1");
				discountFragment.setArguments(args);
			}
			// clearTabSelection set this to false, so it stays true only while the discount tab is
			// the last one chosen.
			discountFragment.needRefresh = true;
			// Re-tapping the tab already shown: if the deal badge is visible, the fragment's
			// onResume is called directly; if not, a "layout_change" broadcast of type "refresh"
			// is sent. switchFragment then does nothing, because the fragment is already current.
			if (currentFragment == discountFragment && dealNotice.getVisibility() == View.VISIBLE) {
				discountFragment.onResume();
			}else if(currentFragment == discountFragment && dealNotice.getVisibility() != View.VISIBLE){
				Intent changeIntent = new Intent("layout_change");
		    	changeIntent.putExtra("type", "refresh");
		    	context.sendBroadcast(changeIntent);
			}
			switchFragment(currentFragment, discountFragment);
			break;

		case 2:
			com.analytics.tracker.AnalyticsEvents.onEvent(context, "Tab", "订阅");
	        com.statistics.tracker.EventStatistics.onEvent(context, "Tab", "订阅");
			subscribeTab.setSelected(true);
			if (subscribeFragment == null) {
				subscribeFragment = new SubscriptionFragment();
				Bundle args = new Bundle();
				args.putString("key", "fragment 2");
				subscribeFragment.setArguments(args);
			}
			// Same re-tap case for subscriptions, but it acts only when the badge is visible;
			// otherwise nothing is refreshed.
			if (currentFragment == subscribeFragment && subscribeNotice.getVisibility() == View.VISIBLE) {
				subscribeFragment.onResume();
			}
			switchFragment(currentFragment, subscribeFragment);
			break;

		case 3:
			com.statistics.tracker.EventStatistics.onEvent(context, "Tab", "专题");
			com.analytics.tracker.AnalyticsEvents.onEvent(context, "Tab", "专题");
			topicTab.setSelected(true);
			if (topicFragment == null) {
				topicFragment = new SpecialTopicFragment();
				Bundle args = new Bundle();
				args.putString("key", "fragment 3");
				topicFragment.setArguments(args);
			}
			switchFragment(currentFragment, topicFragment);
			break;

		case 4:
			com.statistics.tracker.EventStatistics.onEvent(context, "Tab", "搜索");
			com.analytics.tracker.AnalyticsEvents.onEvent(context, "Tab", "搜索");
			searchTab.setSelected(true);
			if (searchFragment == null) {
				searchFragment = new SearchFragment();
				Bundle args = new Bundle();
				args.putString("key", "fragment 4");
				searchFragment.setArguments(args);
			}
			switchFragment(currentFragment, searchFragment);
			break;

		case 5:
			com.statistics.tracker.EventStatistics.onEvent(context, "Tab", "个人");
			com.analytics.tracker.AnalyticsEvents.onEvent(context, "Tab", "个人");
			personalTab.setSelected(true);
			if (personalFragment == null) {
				personalFragment = new MeFragment();
				Bundle args = new Bundle();
				args.putString("key", "fragment 5");
				personalFragment.setArguments(args);
			}
			switchFragment(currentFragment, personalFragment);
			break;

		default:
			break;
		}
	}

	/**
	 * Does nothing when the target is already current. Otherwise it hides the old fragment and
	 * calls its onPause by hand. The new fragment is added on first use, which leaves starting it
	 * to the fragment lifecycle; if it was added before, it is shown and resumed by hand. Example:
	 * tabs 1, then 3, then 1 adds discount; then hides it and adds topic; then hides topic and
	 * shows and resumes discount.
	 */
	public void switchFragment(Fragment from, Fragment to) {
		if (currentFragment != to) {
			// Updated before the transaction; the caller's from argument still holds the previous
			// fragment.
			currentFragment = to;
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			if (from != null)
				if (from.isAdded()) {
					transaction.hide(from);
					from.onPause();
				}
			if (!to.isAdded()) {
				transaction.add(R.id.flContent_framepage, to).commit();
			} else {
				transaction.show(to).commit();
				to.onResume();
			}
		}
	}

	private void clearTabSelection() {
		// Null until tab 1 has been built once.
		if (discountFragment != null){
			discountFragment.needRefresh = false;
		}
		discountTab.setSelected(false);
		subscribeTab.setSelected(false);
		topicTab.setSelected(false);
		searchTab.setSelected(false);
		personalTab.setSelected(false);

	}

	/**
	 * Back is always consumed: it closes an open popup first, otherwise PressExit decides whether
	 * to exit. Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (PopuWindowUtils.getPopupWindowState()) {
				PopuWindowUtils.dismiss();

			} else {
				PressExit.pressAgainExit(getApplicationContext());
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivImage:
			// Only "deals" (a detail screen for the id) and "url" (a web page) react to the tap;
			// other types leave the splash running. Request code 4 makes onActivityResult remove
			// the splash on return, and the pending fade is cancelled.
			if (splashObject != null && !TextUtils.isEmpty(splashObject.splash_type)) {
				Intent intent = new Intent();
				if ("deals".equals(splashObject.splash_type)) {
					intent.setClass(context, DiscountDetailActivity.class);
					intent.putExtra("id", splashObject.splash_type_value);
					startActivityForResult(intent, 4);
					splashImage.removeCallbacks(hideSplashRunnable);
				} else if ("url".equals(splashObject.splash_type)) {
					intent.setClass(context, WebActivity.class);
					intent.putExtra("web_url", splashObject.splash_type_value);
					startActivityForResult(intent, 4);
					splashImage.removeCallbacks(hideSplashRunnable);
				}
			}
			break;
		case R.id.layout1:
			selectTab(1);
			break;
		case R.id.layout2:
			selectTab(2);
			break;

		case R.id.btn3:
			selectTab(3);
			break;
		case R.id.btn4:
			selectTab(4);
			break;
		case R.id.btn5:
			selectTab(5);
			break;
		case R.id.tvAdPass:
			// Skipping hides the splash at once, with no fade, after cancelling the pending one.
			splashImage.removeCallbacks(hideSplashRunnable);
			splashImage.setVisibility(View.GONE);
	    	skipAdButton.setVisibility(View.GONE);
			break;

		default:
			break;
		}

	}

	/**
	 * Fades the splash out. The skip button disappears at once, and the image is released and
	 * hidden when the animation ends.
	 */
	private void hideSplash() {
		Animation alphaAnim = AnimationUtils.loadAnimation(context,
				R.anim.alpha_anim);
		splashImage.startAnimation(alphaAnim);
		skipAdButton.setVisibility(View.GONE);
		alphaAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				splashImage.setImageBitmap(null);
				splashImage.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Deal badge: the new stored count minus the old, shown only when the old count is non-zero
	 * and the difference is positive, capped at "99". Example: old 120 and new 135 shows 15; old
	 * 10 and new 250 shows 99; old 0 hides it.
	 */
	private void refreshBadges() {
		int olddiscount= (Integer)SPUtils.get(context, "sp_discount_count_old", 0);
		int newdiscount= (Integer)SPUtils.get(context, "sp_discount_count_new", 0);
		int oldsubscribe= (Integer)SPUtils.get(context, "sp_subscribe_count_old", 0);
		int newsubscribe= (Integer)SPUtils.get(context, "sp_subscribe_count_new", 0);
		int subscribeCount = SubscribeDB.getToalNewCount();
		if (olddiscount != 0 &&(newdiscount - olddiscount) > 0) {
			dealNotice.setText((newdiscount - olddiscount) > 99 ? "99" : String.valueOf(newdiscount - olddiscount));
			dealNotice.setVisibility(View.VISIBLE);
		} else {
			dealNotice.setVisibility(View.GONE);
		}
		// Subscription badge: the total new count from SubscribeDB, shown only when
		// sp_subscription_first is non-zero and also capped at "99".
		if (subscribeCount > 0 && (Integer) SPUtils.get(context,"sp_subscription_first",0) != 0) {
			subscribeNotice.setText(subscribeCount > 99 ? "99" : String.valueOf(subscribeCount));
			subscribeNotice.setVisibility(View.VISIBLE);
		}else{
			subscribeNotice.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 4 comes only from the splash tap. Whatever the result, the splash and the skip
		// button are removed and the bitmap is released.
		if (requestCode == 4) {
			splashImage.setVisibility(View.GONE);
	    	skipAdButton.setVisibility(View.GONE);
			splashImage.setImageBitmap(null);
		}
	}
	
	/**
	 * Pairs with the receiver registration in setupSplash and the service start in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		context.unregisterReceiver(changeReceiver);
		CoreService.stopCoreService(context);
	}

	/**
	 * Badges are redrawn only for type "notice". Other types on the same action, such as
	 * LoginActivity's "login_status", are ignored.
	 */
	private class ChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("change_broadcast")) {
				String type = intent.getStringExtra("type");
				if ("notice".equals(type)) {
					refreshBadges();
				}
			}
		}
	}

}
