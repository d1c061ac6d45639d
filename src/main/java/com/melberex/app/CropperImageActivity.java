/*
 * Shows the first picked image in a square view as wide as the screen, and on confirm saves a
 * square snapshot of that view as the cropped result. onCreate runs four steps in a fixed order:
 * read the pick parameter, size the views, attach listeners, then load the image. Reselect only
 * closes the screen. Confirm crops into croppedBitmap and posts message 0x111. The handler then
 * saves that bitmap, recycles it, and, unless filter_image is set, passes the saved path to
 * PhotoPickActivity.instance.
 */
package com.melberex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melberex.model.PhotoPickParameterObject;
import com.melberex.utils.ImageUtils;
import com.melberex.utils.ScreenUtils;

public class CropperImageActivity extends BaseActivity implements View.OnClickListener{
	
	private ImageView cropImageView;
	private TextView reselectButton,selectionButton;
	private PhotoPickParameterObject pickParameter;
	/**
	 * Shared between cropBitmap, which fills it before the message is sent, and the handler, which
	 * saves and then recycles it.
	 */
	public Bitmap croppedBitmap;
	private Context context;
	private ProgressBar progressBar;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cropper_image);
		context=this;
		
		// 初始化
		loadParameters();
		// Must follow loadParameters and precede loadImage, because loadImage reads both
		// pickParameter and cropImageView.
		initViews();
		// 设置监听
		setListeners();
		// 加载图片
		loadImage();
	}

	//加载页面传递的参数
	private void loadParameters() {
		Intent intent = getIntent();
		try {
			// The parameter arrives as the serializable extra "extra_parameter"; if reading or
			// casting it throws, the exception is dropped and pickParameter keeps its previous
			// value.
			pickParameter = (PhotoPickParameterObject) intent.getSerializableExtra("extra_parameter");
		} catch (Exception e) {
		}
	}

	private void initViews() {
		reselectButton = (TextView) findViewById(R.id.btnReselection);
		selectionButton = (TextView) findViewById(R.id.btnSelection);
		cropImageView = (ImageView) findViewById(R.id.cropImage);	
		progressBar = (ProgressBar) findViewById(R.id.bar);
		
	    // Height and width are both set to the screen width, so the view is square; cropBitmap
	    // depends on this when it cuts a width-by-width region.
	    ViewGroup.LayoutParams para = cropImageView.getLayoutParams();  
	    para.height = ScreenUtils.getScreenWidth((Activity)context);
	    para.width =  ScreenUtils.getScreenWidth((Activity)context);
	    cropImageView.setLayoutParams(para);
		
	}

	private void setListeners() {
		reselectButton.setOnClickListener(this);
		selectionButton.setOnClickListener(this);
	}
	private void loadImage() {
		
	    // Only the first path in image_list is shown, decoded by getSmallBitmap with the screen
	    // width and height as its bounds.
	    cropImageView.setImageBitmap(ImageUtils.getSmallBitmap(pickParameter.getImage_list().get(0),
	    		ScreenUtils.getScreenWidth((Activity)context), 
	    		ScreenUtils.getScreenHeight((Activity)context)));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnReselection:
			finish();
			break;
		case R.id.btnSelection:			
			progressBar.setVisibility(View.VISIBLE);
			// The crop reads the view's drawing cache, so it runs here on the UI thread; the
			// result comes back through handler, which runs on the main thread and saves it.
			cropBitmap();
			new Thread(){
				@Override
				public void run() {
					Message msg = new Message();
					// 0x111 is the only message code the handler acts on.
					msg.what = 0x111;
					handler.sendMessage(msg);
				}
			}.start();
			break;
		default:
			break;
		}
	}
	
	private void cropBitmap(){
		cropImageView.setDrawingCacheEnabled(true);		
		// The snapshot is taken from the drawing cache before destroyDrawingCache releases that
		// cache.
		croppedBitmap = Bitmap.createBitmap(cropImageView.getDrawingCache());		
		cropImageView.destroyDrawingCache();
		// The side comes from the view width, e.g. 1080 on a 1080-pixel-wide screen, which gives
		// the region (0, 0, 1080, 1080) of the snapshot.
		int sideLength = cropImageView.getWidth();		
		croppedBitmap = Bitmap.createBitmap(croppedBitmap,0,0,
				sideLength,sideLength);
	}
	
	/**
	 * Created on the main thread, so handleMessage runs there and may touch the progress bar and
	 * finish the activity.
	 */
	protected Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 0x111){
				progressBar.setVisibility(View.GONE);   
		        // Writes the bitmap under "/.melberex/image/Shear/"; the returned path is what
		        // gets handed back to the picker.
		        String imgPath = ImageUtils.saveAsBitmap(CropperImageActivity.this, croppedBitmap,"/.melberex/image/Shear/",null);           
		        // Recycled right after saving, so croppedBitmap must not be drawn or saved again
		        // until the next crop replaces it.
		        croppedBitmap.recycle();
		        // With filter_image set, no path is returned from here and this activity only
		        // closes itself.
		        if(!pickParameter.isFilter_image()){
		        	PhotoPickActivity.instance.finishWithPath(imgPath);
		        }
		        finish();
			}
		};
	};
 
}
