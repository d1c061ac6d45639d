/*
 * Shows a swipeable image pager for either a shared deal post or a comment's gallery, chosen by
 * the "type" extra. For a post, only its share_id is needed up front: loadBlueprint fetches the
 * full record, fills the shared image list and then showBlueprint fills the header and footer. For
 * a comment, the images come straight from the passed gallery and the pager opens at the passed
 * position. Tapping the agree view sends a like toggle through HtAppcation.likeBlueprint; on
 * success the count and the selected state are flipped locally.
 */
package com.melberex.app;

import lib.http.client.core.RequestParams;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melberex.adapter.ImagePagerAdapter;
import com.melberex.model.BlueprintObject;
import com.melberex.model.CommentObject;
import com.melberex.model.ImageObject;
import com.melberex.model.res.ResBluePrintObject;
import com.melberex.model.res.ResDiscountObject;
import com.melberex.utils.CommonUtil;
import com.melberex.utils.DialogUtils;
import com.melberex.utils.ImageLoader;
import com.melberex.utils.PicLoad;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;
import com.melberex.utils.log.FLog;
import com.melberex.widget.HackyViewPager;
import com.melberex.widget.RoundedImageView;

import java.util.ArrayList;

public class BluePrintActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	private Context context;

	private HackyViewPager viewPager;
	private TextView userNameView, countView, timeView, contentView, discountTitleView,
			discountSubTitleView, agreeView, priceView;
	private RoundedImageView avatarView;
	private ProgressBar progressBar;
	private ViewGroup avatarLayout, bottomLayout;
	
	/**
	 * This is the same list object handed to the adapter, so adding URLs and then calling
	 * notifyDataSetChanged updates the pages in place.
	 */
	ArrayList<String> imageUrls;
	ImagePagerAdapter adapter;
	
	private String type = "";
	/**
	 * Start page, read only for comments; for example, 2 with a three-image gallery opens the
	 * third image.
	 */
	private int position = 0;
	private CommentObject comment;
	private BlueprintObject blueprint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blue_print);
		context = this;
		Bundle extras = getIntent().getExtras();
		// Only "blueprint" and "comment" are recognised; any other type leaves both objects null,
		// so initData sets up nothing and the pager stays empty.
		if((null != extras) && extras.containsKey("type")) {
			type = extras.getString("type");
			if(type.equals("blueprint")) {
				blueprint = (BlueprintObject) extras.getSerializable("object");
			} else if(type.equals("comment")) {
				comment = (CommentObject) extras.getSerializable("object");
				if(extras.containsKey("position")) {
					position = extras.getInt("position");
				}
			}
		}
		// Views must be found before initData and bindListeners use them.
		initViews();
		initData();
		bindListeners();
	}

	private void initViews() {
		initToolbar();
		avatarView = (RoundedImageView) findViewById(R.id.ivAvator);
		userNameView = (TextView) findViewById(R.id.tvName);
		countView = (TextView) findViewById(R.id.tvCount);
		timeView = (TextView) findViewById(R.id.tvTime);
		contentView = (TextView) findViewById(R.id.tvComment);
		discountTitleView = (TextView) findViewById(R.id.tvDiscountTitle);
		discountSubTitleView = (TextView) findViewById(R.id.tvDiscountSubTitle);
		agreeView = (TextView) findViewById(R.id.tvAgree);
		priceView = (TextView) findViewById(R.id.tvPrice);
		viewPager = (HackyViewPager) findViewById(R.id.vpView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		avatarLayout = (ViewGroup) findViewById(R.id.layoutAvator);
		bottomLayout = (ViewGroup) findViewById(R.id.layoutBottom);
	}

	private void initData() {
		imageUrls = new ArrayList<String>();
		adapter = new ImagePagerAdapter(imageUrls);
		viewPager.setAdapter(adapter);
		// Header and footer stay hidden while the post loads; showBlueprint makes them visible
		// again.
		if(null != blueprint) {
			avatarLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			loadBlueprint();
		} else if((null != comment) && (null != comment.gallery)) {
			avatarLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			for (ImageObject image : comment.gallery) {
				imageUrls.add(image.img_url);
			}
			adapter.notifyDataSetChanged();
			// Called after notifyDataSetChanged so the adapter already knows how many pages exist.
			viewPager.setCurrentItem(position);
		}
	}

	private void loadBlueprint() {
		RequestParams params = new RequestParams();
		params.put("action",	"deals_share_info");
		params.put("share_id", blueprint.share_id);
		// The callback reuses the shared imageUrls list and swaps the blueprint field for the
		// server's copy.
		XUtilsPost.doPost(params, new IOAuthCallBack() {
			@Override
			public void getIOAuthCallBack(String res) {
				FLog.e("====comment====", res);
				progressBar.setVisibility(View.GONE);
				try {
					ResBluePrintObject response = JSON.parseObject(res.toString(), ResBluePrintObject.class);
					// "0" in error_code marks success; on any other code the passed-in blueprint
					// stays as it is.
					if (response != null && "0".equals(response.error_code) && (response.data != null)) {
						blueprint = response.data;
						if(null != blueprint.gallery && blueprint.gallery.size() > 0) {
							for (ImageObject image : blueprint.gallery) {
								imageUrls.add(image.img_url);
							}
							adapter.notifyDataSetChanged();
						}
					}
					// This runs after a failed error code as well, so the header then shows the
					// fields of the object passed in the intent. A parse exception is swallowed
					// and leaves the header hidden.
					showBlueprint();
				} catch (Exception e) {
				}
			}
			
			@Override
			public void getFaileCallBack(String error) {
				ToastUtils.show(context, error);
				progressBar.setVisibility(View.GONE);
			}
		});
	}
	
	private void showBlueprint() {
		if(null != blueprint) {
			avatarLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
			// titleView is the toolbar title set up by initToolbar.
			titleView.setText(blueprint.deal_title);
			discountTitleView.setText(blueprint.deal_title);
			discountSubTitleView.setText(blueprint.deal_sub_title);
			userNameView.setText(blueprint.user_name);
			countView.setText(blueprint.share_count);
			contentView.setText(CommonUtil.convertNormalStringToSpannableString(context, blueprint.content, true));
			timeView.setText(blueprint.post_time);
			// A count of "0" is shown as empty text rather than a zero.
			agreeView.setText((blueprint.like_count.equals("0") ? "" : blueprint.like_count));
			agreeView.setSelected("1".equals(blueprint.is_like));
			priceView.setText(("0".equals(blueprint.deal_price)) ? "" : blueprint.deal_price);
			// Both paths are handled: a non-null return is shown at once, and the callback sets
			// the image if it arrives later.
			Bitmap avatar = PicLoad.loadImage(blueprint.avatar, new ImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap bitmap, String url) {
					if(null != bitmap) {
						avatarView.setImageBitmap(bitmap);
					}
				}
			});
			if(null != avatar) {
				avatarView.setImageBitmap(avatar);
			} 
		}
	}

	private void bindListeners() {
		viewPager.setOnPageChangeListener(this);
		agreeView.setOnClickListener(this);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvAgree:
			toggleLike();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Both callbacks dismiss any loading dialog before handling the result.
	 */
	private void toggleLike() {
		HtAppcation.likeBlueprint(context, blueprint, new IOAuthCallBack(){
			@Override
			public void getIOAuthCallBack(String response) {
				DialogUtils.dismiss();
				ResDiscountObject discount = JSON.parseObject(response.toString(),	ResDiscountObject.class);
				if ("0".equals(discount.error_code)) {

					// The count is computed from the old like state, so it must come before the
					// flip below. For example, liked with "5" gives "4"; not liked with "5" gives
					// "6"; liked with "" or "0" stays "0"; not liked with "" or "0" becomes "1".
					if (blueprint.is_like.equals("1")) {
						blueprint.like_count = ((!blueprint.like_count
								.equals(""))
								&& !blueprint.like_count.equals("0")) ? (String.valueOf(Integer
								.parseInt(blueprint.like_count) - 1)) : "0";
					} else {
						blueprint.like_count = ((!blueprint.like_count
								.equals(""))
								&& !blueprint.like_count.equals("0")) ? (String.valueOf(Integer
								.parseInt(blueprint.like_count) + 1)) : "1";
					}

					blueprint.is_like = "1".equals(blueprint.is_like) ? "0"
							: "1";
					agreeView.setSelected(blueprint.is_like.equals("1"));
					// The view is updated only after the server confirms; on an error code the
					// message is shown and the local state is left unchanged.
					agreeView.setText(("0".equals(blueprint.like_count) ? "" : blueprint.like_count));

				} else {
					ToastUtils.show(context, discount.error_message);
				}
			}
			
			@Override
			public void getFaileCallBack(String error) {
				DialogUtils.dismiss();
				ToastUtils.show(context, error);
			}
		});
	}
}
