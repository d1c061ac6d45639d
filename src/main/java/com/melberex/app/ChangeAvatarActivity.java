/*
 * Shows the signed-in user's avatar in a square preview and lets the user pick and crop a new
 * image through PhotoPickActivity, then upload it with the "user_edit" action. newAvatarPath stays
 * empty until a pick returns a path. While it is empty, the save button reads as cancel and just
 * closes the screen; once a path is set, the button uploads the image. On a successful upload, the
 * new avatar URL is written into UserSession, RESULT_OK is set, the local image file is deleted
 * and the screen closes.
 */
package com.melberex.app;

import lib.http.client.core.RequestParams;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melberex.model.PhotoPickParameterObject;
import com.melberex.model.UserObject;
import com.melberex.model.res.ResUserObject;
import com.melberex.session.UserSession;
import com.melberex.utils.DialogUtils;
import com.melberex.utils.FinalBitmapUtils;
import com.melberex.utils.ScreenUtils;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.utils.connection.XUtilsPost;

import java.io.File;
import java.io.FileNotFoundException;

public class ChangeAvatarActivity extends BaseActivity implements View.OnClickListener {
	private Context context;
	private LinearLayout container;
	private ImageView avatarImage;
	private TextView changeButton,	saveButton;
	
	/**
	 * Read from the session when the activity object is built, before onCreate runs.
	 */
	UserObject user = UserSession.getInstance().getUser();
	/**
	 * An empty path means no new image has been picked yet.
	 */
	private String newAvatarPath = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_avatar);
		context = this;
		initViews();
		bindListeners();
		showAvatar();
	}

	private void initViews() {
		avatarImage = (ImageView) findViewById(R.id.ivImage);
		// A height equal to screen width makes the preview square.
		avatarImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.getScreenWidth((Activity) context)));
		container = (LinearLayout) findViewById(R.id.llView);
		changeButton = (TextView) findViewById(R.id.btnChange);
		saveButton = (TextView) findViewById(R.id.btnSave);
	}

	private void bindListeners() {
		container.setOnClickListener(this);
		changeButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}
	
	private void showAvatar() {
        new FinalBitmapUtils().finalBitmapShow(context, avatarImage, user.avatar);
		// No image has been picked yet when the screen first opens, so the button starts out as
		// cancel.
		saveButton.setText(TextUtils.isEmpty(newAvatarPath) ? R.string.cancel : R.string.change_avatar_save);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llView:
			// Tapping the surrounding container closes the screen without saving.
			finish();
			break;
		case R.id.btnSave:
			if(TextUtils.isEmpty(newAvatarPath)) {
				finish();
			}else {
				uploadAvatar(newAvatarPath, "");
			}
			break;
		case R.id.btnChange:
			Intent intent = new Intent();
			PhotoPickParameterObject parameter = new PhotoPickParameterObject();
			// Asks for one image only, cropped, with the camera offered as a source.
			parameter.setSingle_mode(true);  
			parameter.setCroper_image(true);  
			parameter.setShow_camera(true);  
			intent.setClass(context, PhotoPickActivity.class);
			Bundle bundle = new Bundle();  
			bundle.putSerializable("extra_parameter", parameter);  
			intent.putExtras(bundle);  
			// Request code 200 must match the check in onActivityResult.
			startActivityForResult(intent, 200);  
			break;
		default:
			break;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == 200) && (data != null)) {
			Bundle bundle = data.getExtras();
			PhotoPickParameterObject parameter = (PhotoPickParameterObject) bundle.getSerializable("extra_parameter");
			Log.i("tg", "pic = "+parameter.getImage_list().get(0));
			// The first entry of the returned list becomes the new avatar path; in single mode
			// that is the only pick.
			newAvatarPath = parameter.getImage_list().get(0);
			saveButton.setText(TextUtils.isEmpty(newAvatarPath) ? R.string.cancel : R.string.change_avatar_save);
			new FinalBitmapUtils().finalBitmapShow(context, avatarImage, newAvatarPath);
		}
	}

	private void uploadAvatar(final String path, String content) {
		DialogUtils.showLoadingProgress(context, R.string.edit_progress);
		RequestParams params = new RequestParams();
		params.put("action", "user_edit");
		// The file is attached only when a path is set; if the put throws FileNotFoundException,
		// the request goes out without a file.
		if (!TextUtils.isEmpty(path)) {
			File file;
			try {
				file = new File(path);
				params.put("file", file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		DialogUtils.showLoadingProgress(context, R.string.operating);
		XUtilsPost.doPost(params, new IOAuthCallBack() {
			@Override
			public void getIOAuthCallBack(String res) {
				Log.i("tg", res);
				DialogUtils.dismiss();
				try {
					ResUserObject response = JSON.parseObject(res.toString(),	ResUserObject.class);
					if (response != null && "0".equals(response.error_code)) {
						// The server's new avatar URL replaces the cached one, and the user is
						// saved back to the session so other screens see it.
						user.avatar = response.data.avatar;
						  UserSession.getInstance().setUser(user);
						// RESULT_OK tells the calling screen that the avatar changed.
						setResult(Activity.RESULT_OK);
						ToastUtils.show(context, R.string.change_avatar_save_notes);
						finish();
					} else {
						ToastUtils.show(context, response.error_message);
					}
					
					// the uploaded local file is no longer needed once the server has taken it;
					// after a refusal it stays for another try
					if(response != null && "0".equals(response.error_code) && !TextUtils.isEmpty(path)) {
					     File file = new File(path);
					     if (file.exists()) {
				              file.delete();
				              Log.i("删除文件", "删除文件成功");
					     } else {
					    	 Log.i("删除文件", "文件不存在");
					     }
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void getFaileCallBack(String error) {
				// On a network failure the screen stays open with the picked image, so the user
				// can try saving again.
				ToastUtils.show(context, error);
				DialogUtils.dismiss();
			}
		});
	}
}
