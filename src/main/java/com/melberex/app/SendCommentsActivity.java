/*
 * Composes a comment, or in blueprint mode a picture share, made of text, inline emoticons and
 * attached photos, and posts it to the server. onCreate reads the item id, type and starting text
 * from the intent extras, builds the views and a six-page emoticon pager, and in blueprint mode
 * opens the photo picker at once. Photo selection goes out to PhotoPickActivity or PreviewActivity
 * and back using pickParameters; the copy that comes back rebuilds photoList. isBlueprint, set
 * once from the "type" extra, changes the title, the validation, the action name and the id
 * parameter key used by submit.
 */
package com.melberex.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.melberex.adapter.ExpressionAdapter;
import com.melberex.adapter.ViewListAdapter;
import com.melberex.adapter.PhotoShowAdapter;
import com.melberex.model.PhotoImageObject;
import com.melberex.model.PhotoPickParameterObject;
import com.melberex.model.UserObject;
import com.melberex.model.res.BaseReturnObject;
import com.melberex.session.UserSession;
import com.melberex.utils.CommonUtil;
import com.melberex.utils.DialogUtils;
import com.melberex.utils.FileUtils;
import com.melberex.utils.ImageUtils;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.TopToastUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;
import com.viewpagerindicator.LinePageIndicator;

import lib.http.client.core.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SendCommentsActivity extends BaseActivity implements
OnClickListener, OnTouchListener, OnItemClickListener {

	private TextView leftText, nameText, titleText;
	private ImageView emoticonToggleButton;
	private EditText contentEdit;
	private Context context;

	private LinearLayout emoticonLayout;
	private LayoutParams windowParams;
	private InputMethodManager inputMethodManager;
	private ViewPager emoticonPager;
	private GridView picGrid;
	/**
	 * If the extras lack them, these keep an empty id, type "0" and no starting text.
	 */
	private String itemId = "";
	/**
	 * emojiPage is the pager page last selected and turns a cell position into a global emoticon
	 * index. emojiPanelShown records whether the emoticon panel, rather than the keyboard, is
	 * showing.
	 */
	private int emojiPage = 0;
	private boolean emojiPanelShown = false;
	/**
	 * True only when the type extra equals "bluePrint"; in that case commentType stays "0".
	 */
	private boolean isBlueprint = false;
	private String commentType = "0";
	private String initialContent = "";

	private PhotoShowAdapter picAdapter;
	/**
	 * photoList is built to end with an add-button entry while fewer than the maximum images are
	 * picked. pickParameters is the object passed to, and returned from, the picker and preview
	 * screens.
	 */
	private ArrayList<PhotoImageObject> photoList;
	private PhotoPickParameterObject pickParameters;
	/**
	 * Holds the emoji map's keys in iteration order. The code relies on this matching the order of
	 * the map's values, so one index selects both a name and its drawable.
	 */
	private List<String> emojiNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_comments);
		context = this;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("id")) {
				itemId = bundle.getString("id");
			}
			// A type of "bluePrint" turns on blueprint mode. Any other value is stored as
			// commentType and sent as the type parameter.
			if(bundle.containsKey("type")){
				if (bundle.get("type").equals("bluePrint")) {
					isBlueprint = true;
				}else{
					commentType = (String) bundle.get("type");
				}
			}
			if (bundle.containsKey("content")) {
				initialContent = bundle.getString("content");
			}
		}
		initViews();
		bindListeners();
		setupEmoticonPager();
		setupData();
		// Blueprint shares must have at least one picture to pass submit, so the picker opens
		// straight away.
		if (isBlueprint) {
			openPhotoPicker();
		}
	}

	private void initViews() {
		inputMethodManager = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
		windowParams = getWindow().getAttributes();
		leftText = (TextView) findViewById(R.id.tvLeft);
		// rightTextView, inherited from the base class, is bound here directly to tvRight and
		// works as the send button.
		rightTextView = (TextView) findViewById(R.id.tvRight);
		nameText = (TextView) findViewById(R.id.tvName);
		picGrid = (GridView) findViewById(R.id.gvList);
		contentEdit = (EditText) findViewById(R.id.etContext);
		emoticonToggleButton = (ImageView) findViewById(R.id.btnInput);
		emoticonLayout = (LinearLayout) findViewById(R.id.layoutEmoticon);
		emoticonPager = (ViewPager) findViewById(R.id.vpEmoji);
		titleText = (TextView) findViewById(R.id.tvTitle);
	}

	private void bindListeners() {
		leftText.setOnClickListener(this);
		rightTextView.setOnClickListener(this);
		picGrid.setOnItemClickListener(this);
		emoticonToggleButton.setOnClickListener(this);
		contentEdit.setOnTouchListener(this);
		// Back inside the edit box first closes the emoticon panel, brings the keyboard back and
		// consumes the key. Only when the panel is hidden and the soft input mode is not
		// SOFT_INPUT_STATE_VISIBLE does Back fall through to default handling.
		contentEdit.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (windowParams.softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
							|| emojiPanelShown) {
						emoticonLayout.setVisibility(View.GONE);
						emojiPanelShown = false;
						inputMethodManager.showSoftInput(contentEdit, 0);
						result = true;
					}
				}
				return result;
			}
		});
	}

	private void setupData() {
		contentEdit.setText(CommonUtil.convertNormalStringToSpannableString(context,initialContent,true));
		pickParameters = new PhotoPickParameterObject();
		picAdapter = new PhotoShowAdapter(context,
				pickParameters.getMax_image());
		picGrid.setAdapter(picAdapter);
		photoList = new ArrayList<PhotoImageObject>();
		// The grid starts with a single add-button cell.
		PhotoImageObject addObj = new PhotoImageObject();
		addObj.setAddButton(true);
		photoList.add(addObj);
		picAdapter.setImages(photoList);
		// The user's name is shown only for a logged-in user writing a normal comment.
		if(HtAppcation.isLoggedIn()&&!isBlueprint){
			nameText.setVisibility(View.VISIBLE);
			nameText.setText(UserSession.getInstance().getUser().user_name);
		}
		titleText.setText(isBlueprint?R.string.send_blueprint_title:R.string.send_comments_title);
		Set<String> keySet = HtAppcation.getInstance().getEmojiMap().keySet();
		emojiNames=new ArrayList<String>();
		emojiNames.addAll(keySet);
	}

	/**
	 * Rebuilds the photo grid from the extras returned by the picker or preview and replaces
	 * pickParameters, so the next launch starts from this selection. Each returned path is decoded
	 * through ImageUtils.getSmallBitmap with bounds 800 by 800 and saved as a new file; the saved
	 * path becomes the cell's source. An add-button cell is appended only while under the maximum:
	 * with a maximum of 9, 3 paths give 4 cells and 9 paths give 9. A null bundle leaves the grid
	 * unchanged.
	 */
	private void restorePickedImages(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			photoList.clear();
			pickParameters = (PhotoPickParameterObject) savedInstanceState
					.getSerializable("extra_parameter");
			ArrayList<String> addList = pickParameters.getImage_list();
			if (addList != null) {
				for (int i = 0; i < addList.size(); i++) {
					PhotoImageObject obj = new PhotoImageObject();
					String savePath = FileUtils.saveBitmap(ImageUtils
							.getSmallBitmap(addList.get(i), 800, 800));
					obj.setSource_image(savePath);
					Log.i("getBundle", addList.get(i));
					photoList.add(obj);
				}
			}
			if (photoList.size() < pickParameters.getMax_image()) {
				PhotoImageObject addObj = new PhotoImageObject();
				addObj.setAddButton(true);
				photoList.add(addObj);
			}
			picAdapter.setImages(photoList);
		}
	}

	/**
	 * Switches between keyboard and emoticon panel and swaps the toggle icon.
	 */
	private void toggleEmoticon() {
		if (emojiPanelShown) {
			emoticonLayout.setVisibility(View.GONE);
			inputMethodManager.showSoftInput(contentEdit, 0);
			emoticonToggleButton.setImageResource(R.drawable.ic_expression);
			emojiPanelShown = false;
		} else {
			emojiPanelShown = true;
			inputMethodManager.hideSoftInputFromWindow(
					contentEdit.getWindowToken(), 0);
			try {
				// Waits briefly after asking the keyboard to hide, before the panel is made
				// visible in its place.
				Thread.sleep(80);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			emoticonLayout.setVisibility(View.VISIBLE);
			emoticonToggleButton.setImageResource(R.drawable.ic_keybroad);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 200 is the picker request and 300 the preview request. Both return an extra_parameter
		// object, so one restore path serves both. A null Intent keeps the current selection.
		case 200:
		case 300:
			if (data != null) {
				restorePickedImages(data.getExtras());
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvRight:
			submit();
			break;
		case R.id.tvLeft:
			finish();
			break;
		case R.id.btnInput:
			toggleEmoticon();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap on the trailing add-button entry opens the picker; a tap on any other cell opens
		// the preview at that position.
		if (((PhotoImageObject) parent.getAdapter().getItem(position))
				.isAddButton()) {
			openPhotoPicker();
		} else {
			openPreview(position);
		}
	}

	private void setupEmoticonPager() {

		List<View> emoticons = new ArrayList<View>();
		// Builds six grid pages, each showing its own slice of emoticons through
		// ExpressionAdapter.
		for (int i = 0; i < 6; i++) {
			emoticons.add(createEmojiGrid(i));
		}

		ViewListAdapter viewPagerAdapter = new ViewListAdapter(emoticons);
		emoticonPager.setAdapter(viewPagerAdapter);
		emoticonPager.setCurrentItem(emojiPage);
		LinePageIndicator indicator = (LinePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(emoticonPager);
		viewPagerAdapter.notifyDataSetChanged();
		emoticonLayout.setVisibility(View.GONE);
		// The listener is set on the indicator, which passes page changes on after setViewPager,
		// so emojiPage follows the visible page.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				emojiPage = position;
			}
		});
	}

	private GridView createEmojiGrid(int pageIndex) {
		GridView gridView = new GridView(this);
		// Seven columns per page. The transparent selector, background and cache hint stop pressed
		// cells from being highlighted.
		gridView.setNumColumns(7);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView.setBackgroundColor(Color.TRANSPARENT);
		gridView.setCacheColorHint(Color.TRANSPARENT);
		gridView.setHorizontalSpacing(1);
		gridView.setVerticalSpacing(1);
		gridView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		gridView.setGravity(Gravity.CENTER);

		gridView.setAdapter(new ExpressionAdapter(this, pageIndex));
		gridView.setOnTouchListener(createTouchListener());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				// the last cell of each page is the delete button
				if (pos == HtAppcation.emojisPerPage) {
					// Deletion understands tags. If the text before the cursor ends in "]" and
					// contains a "[", everything from the last "[" to the cursor is removed in one
					// step: "hi[smile]" with the cursor at 9 loses positions 2 to 9 and becomes
					// "hi". Otherwise one character before the cursor is removed, and at position
					// 0 nothing happens.
					int selection = contentEdit.getSelectionStart();
					String text = contentEdit.getText().toString();
					if (selection > 0) {
						String textBeforeCursor = text.substring(0, selection);
						Log.i("text2", textBeforeCursor);
						if (textBeforeCursor != null) {
							if (textBeforeCursor.endsWith("]") && textBeforeCursor.lastIndexOf("[") >= 0) {
								int start = textBeforeCursor.lastIndexOf("[");
								int end = selection;
								Log.i("text2", "start = " + start);
								Log.i("text2", "end = " + end);
								contentEdit.getText().delete(start, end);
								return;
							}
						}
						contentEdit.getText().delete(selection - 1, selection);
					}
				} else {
					// Page and cell give the global index. If emojisPerPage were 20, cell 3 on
					// page 2 would be 2 * 20 + 3 = 43; that index picks the drawable from the
					// map's values and the name from emojiNames.
					int i = emojiPage * HtAppcation.emojisPerPage + pos;
					Bitmap emotionBitmap = BitmapFactory.decodeResource(getResources(),((Integer) HtAppcation.getInstance().getEmojiMap().values().toArray()[i]).intValue());
					if (emotionBitmap != null) {
						// Scales the emoticon to 40 by 40 pixels whatever its source size: an 80
						// by 60 bitmap gets factors 0.5 and about 0.67.
						int dw = 40;
						int dh = 40;
						int width = emotionBitmap.getWidth();
						int height = emotionBitmap.getHeight();
						Matrix matrix = new Matrix();
						float scaleWidth = ((float) dw) / width;
						float scaleHeight = ((float) dh) / height;
						matrix.postScale(scaleWidth, scaleHeight);
						Bitmap newbmp = Bitmap.createBitmap(emotionBitmap, 0,0, width, height, matrix, true);
						ImageSpan span = new ImageSpan(SendCommentsActivity.this, newbmp);
						String emotionMark = emojiNames.get(i);
						SpannableString spannableString = new SpannableString(emotionMark);
						int start = emotionMark.indexOf('[');
						int end = emotionMark.indexOf(']');
						// The image span covers the name from its "[" to its "]" inclusive. The
						// text therefore still holds the tag, and submit sends it through toString
						// as plain characters.
						spannableString.setSpan(span, start,end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						contentEdit.getText().insert(contentEdit.getSelectionStart(),spannableString);
					} else{
						// If the drawable cannot be decoded, the tag is inserted as plain text and
						// the cursor is moved just past it.
						String text = contentEdit.getText().toString();
						int selection = contentEdit.getSelectionStart();
						StringBuilder sb = new StringBuilder(text);
						sb.insert(selection, emojiNames.get(i));
						contentEdit.setText(sb.toString());
						contentEdit.setSelection(selection + emojiNames.get(i).length());
					}
				}
			}
		});
		return gridView;
	}

	private OnTouchListener createTouchListener() {
		return new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Consumes drag moves so the grid itself does not scroll; down and up events still
				// reach the grid, so taps still select cells.
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		};
	}

	public void openPreview(int position) {
		// The tapped position is stored in pickParameters before launch, so the preview opens on
		// that image.
		pickParameters.setPosition(position);
		Intent intent = new Intent();
		intent.setClass(context, PreviewActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("extra_parameter", pickParameters);
		intent.putExtras(mBundle);
		startActivityForResult(intent, 300);
	}

	public void openPhotoPicker() {
		Intent intent = new Intent();
		intent.setClass(context, PhotoPickActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("extra_parameter", pickParameters);
		intent.putExtras(mBundle);
		startActivityForResult(intent, 200);
	}

	/**
	 * Validates first: the trimmed text must be non-empty, and blueprint posts need at least one
	 * picked photo. The request then sends action deals_share_add or comment_add, the type, the
	 * item id under deal_id or type_value, the text, and each image as file_0, file_1 and so on. A
	 * path whose file is missing is left out and the rest are still sent.
	 */
	private void submit(){
		String content = contentEdit.getText().toString().trim();
		if("".equals(content)){
			TopToastUtils.show(context, isBlueprint?R.string.send_blueprint_context_null:R.string.send_comments_context_null);
		}else if(isBlueprint && picAdapter.getSourcePaths().size()<=0){
			ToastUtils.show(context, R.string.send_comments_pics_null);
		}else{
			DialogUtils.showLoadingProgress(context, R.string.operating);
			RequestParams params = new RequestParams();
			params.put("action",isBlueprint?"deals_share_add": "comment_add");
			params.put("type", commentType);
			params.put(isBlueprint?"deal_id": "type_value", itemId);
			params.put("content",content);
			for(int i=0;i<picAdapter.getSourcePaths().size();i++){
				String key = "file_"+i;
				try {
					params.put(key,  new File(picAdapter.getSourcePaths().get(i)));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			XUtilsPost.doPost(params, new IOAuthCallBack() {
				
				@Override
				public void getIOAuthCallBack(String result) {
					
					BaseReturnObject res = JSONObject.parseObject(result, BaseReturnObject.class);
					// error_code "0" means success; other codes show error_message and keep the
					// screen open. The loading dialog is closed after either branch.
					if("0".equals(res.error_code)){
						ToastUtils.show(context, R.string.send_comments_success);
						// Each posted image file is deleted after a successful send.
						for(int i=0;i<picAdapter.getSourcePaths().size();i++){
							FileUtils.deleteFile(picAdapter.getSourcePaths().get(i));
						}
						// change_broadcast tells registered receivers what to refresh:
						// refresh_slidshow for blueprint shares, refresh_comment for comments.
						Intent intent = new Intent("change_broadcast");
						if(isBlueprint){
							intent.putExtra("type",  "refresh_slidshow");
						}else{
							// A normal comment also raises the session user's comment count, kept
							// as a string: "4" becomes "5".
							int commentsCount = Integer.valueOf(UserSession.getInstance().getUser().comments_count)+1;
							UserObject user = UserSession.getInstance().getUser();
							user.comments_count = String.valueOf(commentsCount);
							UserSession.getInstance().setUser(user);
							intent.putExtra("type", "refresh_comment");
						}
						context.sendBroadcast(intent);
						setResult(RESULT_OK);
						finish();
					}else{
						ToastUtils.show(context, res.error_message);
					}
					DialogUtils.dismiss();
				}
				
				@Override
				public void getFaileCallBack(String result) {
					DialogUtils.dismiss();
					ToastUtils.show(context, result);
					
				}
			});
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touching the edit box brings back the keyboard and hides the emoticon panel. Returning
		// false lets the EditText still handle the touch, so the cursor moves as usual.
		switch (v.getId()) {
		case R.id.etContext:
			inputMethodManager.showSoftInput(contentEdit, 0);
			emoticonToggleButton.setImageResource(R.drawable.ic_expression);
			emoticonLayout.setVisibility(View.GONE);
			emojiPanelShown = false;
			break;
		}
		return false;
	}
}
