/*
 * Lets the user pick images from the device's media store in a three-column grid, either one image
 * in single mode or several up to a maximum, with an optional camera cell and a dropdown list of
 * folders. A loader queries all external images newest first, keeps those over 10 KB, fills the
 * grid and, on the first non-empty load, groups them into folders by parent directory. The
 * selection lives in selectedPaths and is shared by grid taps, the preview screen (request 300)
 * and the camera screen (request 100). Every exit goes through finishWithResult or finishWithPath,
 * which return the parameter object under the extra_parameter key.
 */
package com.melberex.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.melberex.adapter.PhotoFolderAdapter;
import com.melberex.adapter.PhotoPickAdapter;
import com.melberex.model.PhotoFolderObject;
import com.melberex.model.PhotoPickImageObject;
import com.melberex.model.PhotoPickParameterObject;
import com.melberex.utils.DensityUtil;
import com.melberex.utils.ScreenUtils;
import com.melberex.utils.TimeUtils;
import com.melberex.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择图片部分
 * 
 */
public class PhotoPickActivity extends BaseActivity implements
		View.OnClickListener, PhotoPickAdapter.OnPhotoSelectListener {
	
	/**
	 * Holds the most recently created instance; it is assigned in onCreate.
	 */
	static PhotoPickActivity instance = null; //单实例
	
	private Context context;
	
	/**
	 * Carries settings in and the result out under the extra_parameter key; most methods
	 * dereference it directly, so the extra must be present.
	 */
	private PhotoPickParameterObject parameter;
	
	private PhotoPickAdapter imageAdapter;
	private PhotoFolderAdapter folderAdapter;
	
	/**
	 * Starts as the list the parameter carried in and may be replaced wholesale by the preview
	 * result, which is why several places check it for null.
	 */
	private ArrayList<String> selectedPaths = new ArrayList<String>();
	
	/**
	 * Built from the first non-empty load, in first-seen order; each folder holds its own image
	 * list.
	 */
	private ArrayList<PhotoFolderObject> folders = new ArrayList<PhotoFolderObject>();
	/**
	 * Set after the first non-empty load, so later loads such as returning to the all-images entry
	 * refill the grid without appending the same images to the folders again.
	 */
	private boolean foldersBuilt = false;
	
	private GridView gridView;
	private TextView timeLineText;
	
	private RelativeLayout dropBox;
	private ListView folderList;
	private View mask;
	
	private Animation dropdownInAnimation;
	private Animation dropdownOutAnimation;
	private Animation maskOutAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_pick);

		context = this;
		
		instance = this;

		// Order matters: initViews reads parameter, initAdapters needs the grid and folder list
		// found by initViews, and the loader starts last because its callback fills both adapters.
		loadParameter();
		initViews();
		bindListeners();
		initAdapters();

		getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
	}
	
	private void loadParameter() {
		Intent intent = getIntent();
		try {
			// Any failure, such as a missing extra, is swallowed, leaving parameter null and
			// selectedPaths at its empty default.
			parameter = (PhotoPickParameterObject)intent.getSerializableExtra("extra_parameter");
			selectedPaths = parameter.getImage_list();
		} catch (Exception e) {
		}
	}
	
	private void initViews() {
		initToolbar();
		titleView.setText(R.string.photo_pick_all);
		
		Drawable drawable= getResources().getDrawable(R.drawable.ic_down_arrow);
		titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
		titleView.setCompoundDrawablePadding(10);
		
		leftButton.setImageResource(R.drawable.ic_back);
		leftButton.setVisibility(View.VISIBLE);
		
		// Only multi-select mode shows the done text, since single mode returns on the first tap.
		if(!parameter.isSingle_mode()) {
			rightTextView.setText("完成");
			rightTextView.setVisibility(View.VISIBLE);
		}
		
		gridView = (GridView)findViewById(R.id.gvList);
		timeLineText = (TextView)findViewById(R.id.tvTimeLine);
		dropBox = (RelativeLayout)findViewById(R.id.llDropBox);
		folderList = (ListView)findViewById(R.id.lvList);
		mask = findViewById(R.id.mask);
	}
	
	private void bindListeners() {
		titleView.setOnClickListener(this);
		mask.setOnClickListener(this);
		
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Picasso picasso = Picasso.with(context);
				// Idle and touch scrolling resume the loads tagged with the context, while fling
				// and any other state pause them.
				switch (scrollState) {
				case SCROLL_STATE_IDLE:
					picasso.resumeTag(context);
					break;
				case SCROLL_STATE_TOUCH_SCROLL:
					picasso.resumeTag(context);
					break;
				case SCROLL_STATE_FLING:
				default:
					picasso.pauseTag(context);
					break;
				}
				
				if(scrollState == SCROLL_STATE_IDLE) {
					timeLineText.setVisibility(View.GONE);
				} else if (scrollState == SCROLL_STATE_FLING) {
					timeLineText.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The date label is made visible only while flinging, so the lookup runs only
				// then.
				if (timeLineText.getVisibility() == View.VISIBLE) {
					int index = 0;
					// Uses the item one past the first visible cell, clamped to the last index;
					// with 30 items and firstVisibleItem 10 the label comes from item 11, with
					// firstVisibleItem 29 from item 29.
					if (firstVisibleItem + 1 == view.getAdapter().getCount()) {
						index = view.getAdapter().getCount() - 1;
					} else {
						index = firstVisibleItem + 1;
					}

					PhotoPickImageObject image = (PhotoPickImageObject) view.getAdapter().getItem(index);
					// When getItem yields null the label keeps its previous text.
					if (image != null) {
						timeLineText.setText(TimeUtils.formatPhotoDate(image.path));
					}
				}
			}
		});
		
		// Sizes grid cells once the grid has been laid out, then unregisters itself so this runs a
		// single time.
		gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onGlobalLayout() {
				// Three cells share the screen width less 40dp; on a 1080px screen at density 3
				// that is (1080 - 120) / 3 = 320px per cell.
				final int width = ScreenUtils.getScreenWidth((Activity) context) - DensityUtil.dip2px(context, 40);
				imageAdapter.setImageSize(width / 3);
				// removeOnGlobalLayoutListener exists only from Jelly Bean on; older versions use
				// the older method name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {  
					gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {  
					gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} 
			}
		});
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the camera cell only while the adapter shows it, and the camera is
				// refused once the selection count equals the maximum.
				if(imageAdapter.isShowCamera() && position == 0) {
					if(parameter.getMax_image() == selectedPaths.size()) {
						ToastUtils.show(context, R.string.photo_pick_msg_amount_limit);
					} else {
						openCamera();
					}
				} else {
					handleImageClick((PhotoPickImageObject)parent.getAdapter().getItem(position), position);
				}
			}
		});
		
		rightTextView.setOnClickListener(this);
		
		folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
				// Closes the dropdown the same way a mask tap does, then swaps the grid content
				// after 600 ms so the out-animation runs first.
				folderAdapter.setSelectedPosition(position);
				
				folderList.startAnimation(dropdownOutAnimation);
				
				mask.clearAnimation();
				mask.startAnimation(maskOutAnimation);
				
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Position 0 is the all-images entry: it goes back through loader 0 and
						// restores the camera cell from the parameter; other positions load that
						// folder's own image list into the grid.
						if(position == 0) {
							getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
							titleView.setText(R.string.photo_pick_all);
							imageAdapter.setShowCamera(parameter.isShow_camera());
						} else {
							PhotoFolderObject folder = folderAdapter.getFolder(position);
							if (folder != null) {
								imageAdapter.setImages(folder.imageInfos);
								titleView.setText(folder.name);
								// Re-applies the selection so checked marks carry over into the
								// folder view.
								if(selectedPaths != null && selectedPaths.size() > 0) {
									imageAdapter.setSelectedPaths(selectedPaths);
								}
							}
						}
						gridView.smoothScrollToPosition(0);
					}
				}, 600);
			}
		});
	}
	
	private void openCamera() {
		Intent intent = new Intent(context, CameraActivity.class);
		// Passes the path from the adapter's getImage(1) under the key object; the result arrives
		// in onActivityResult with request code 100.
		intent.putExtra("object", imageAdapter.getImage(1).path);
		startActivityForResult(intent, 100);
	}
	
	private void initAdapters() {
		// Camera cell and single mode come from the parameter at creation; only setShowCamera
		// changes the camera cell later.
		imageAdapter = new PhotoPickAdapter(context, parameter.isShow_camera(), parameter.isSingle_mode());
		imageAdapter.setOnPhotoSelectListener(this);
		
		gridView.setAdapter(imageAdapter);
		
		folderAdapter = new PhotoFolderAdapter(context);
		
		folderList.setAdapter(folderAdapter);
		
		dropdownInAnimation = AnimationUtils.loadAnimation(this, R.anim.dropdown_in);
		dropdownOutAnimation = AnimationUtils.loadAnimation(this, R.anim.dropdown_out);
		maskOutAnimation = AnimationUtils.loadAnimation(this, R.anim.dropdown_mask_out);
		
		// The drop box is hidden only when the out-animation ends, so it stays VISIBLE while
		// closing, and the title and mask handlers rely on that visibility.
		dropdownOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) {
				dropBox.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tvRight:
				if(selectedPaths != null && selectedPaths.size() > 0) {
					finishWithResult();
				}
				// 没有 break，继续切换文件夹列表
			case R.id.tvTitle:
				// The drop box is either VISIBLE (open or closing) or GONE; a tap while open
				// starts closing it, a tap while closed opens it.
				if (dropBox.getVisibility() == View.VISIBLE) {
					folderList.startAnimation(dropdownOutAnimation);
					mask.clearAnimation();
					mask.startAnimation(maskOutAnimation);
				} else if(dropBox.getVisibility() == View.GONE) {
					folderList.startAnimation(dropdownInAnimation);
					dropBox.setVisibility(View.VISIBLE);
				}
				break;
				
			// Tapping the dimmed mask only closes the dropdown.
			case R.id.mask:
				folderList.startAnimation(dropdownOutAnimation);
				mask.clearAnimation();
				mask.startAnimation(maskOutAnimation);
				break;
				
			default:
				break;
		}
	}
	
	private void handleImageClick(PhotoPickImageObject entity, int position) {
		if(entity != null) {
			if(!parameter.isSingle_mode()) {
				// The preview screen indexes its own list of all qualifying images, which has no
				// camera cell, so one is subtracted where the camera cell is shown.
				parameter.setPosition(imageAdapter.isShowCamera() ? position - 1 : position);
				// The preview edits the selection through the parameter and sends it back with
				// request code 300.
				parameter.setImage_list(selectedPaths);
				Intent intent = new Intent(context, PhotoPickShowAcitivity.class);
				intent.putExtra("extra_parameter", parameter);
				startActivityForResult(intent, 300);
			} else {
				// Single mode replaces any earlier pick with this one and returns at once.
				selectedPaths.clear();
				selectedPaths.add(entity.path);
				finishWithResult();
			}
		}
	}
	
	private void finishWithResult() {
		// Copies the selection into the parameter first. In single mode with cropping the cropper
		// is started with the same bundle and this screen stays open; otherwise the result is set
		// and the screen finishes, unless the filter flag is set, in which case nothing is
		// returned here.
		parameter.setImage_list(selectedPaths);
		Bundle bundle = new Bundle();
		bundle.putSerializable("extra_parameter", parameter);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		
		if(parameter.isSingle_mode()) {
			if(parameter.isCroper_image()) {
				Intent cropper_intent = new Intent(PhotoPickActivity.this, CropperImageActivity.class);
				cropper_intent.putExtras(bundle);
				startActivity(cropper_intent);
			} else if(!parameter.isFilter_image()) {
				setResult(RESULT_OK, intent);
				finish();
			}
		} else {
			if(!parameter.isFilter_image()) {
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 100) {
			if(resultCode == RESULT_OK) {
				// Camera result: single mode replaces the selection, multi mode appends, and the
				// new path is returned at once.
				if(parameter.isSingle_mode()) {
					selectedPaths.clear();
				}
				String path = data.getStringExtra("object");
				selectedPaths.add(path);
				
				Log.i("tg", selectedPaths.get(0));
				
				finishWithResult();
			}
		} else if(requestCode == 300) {
			if(resultCode == RESULT_OK) {
				PhotoPickParameterObject result = (PhotoPickParameterObject)data.getSerializableExtra("extra_parameter");
				selectedPaths = result.getImage_list();
				// Type 0, sent on back from the preview, only refreshes the grid's checked marks;
				// type 1, sent on complete, finishes with the selection or hides the done text
				// when it is empty.
				switch (result.getType()) {
					case 0:
						imageAdapter.setSelectedPaths(selectedPaths);
						break;
					case 1:
						if(selectedPaths != null && selectedPaths.size() > 0) {
							finishWithResult();
							break;
						}
						rightTextView.setVisibility(View.INVISIBLE);
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onPhotoSelected(PhotoPickImageObject entity) {
		// A selected path is deselected; a new path is refused with a toast when the count equals
		// the maximum, e.g. 9 of 9, and the method returns before the adapter toggles, so its
		// marks stay in step.
		if(selectedPaths.contains(entity.path)) {
			selectedPaths.remove(entity.path);
		} else {
			if(parameter.getMax_image() == selectedPaths.size()) {
				ToastUtils.show(context, R.string.photo_pick_msg_amount_limit);
				return;
			} else {
				selectedPaths.add(entity.path);
			}
		}
		// The done text is visible only while something is selected.
		if(selectedPaths != null && selectedPaths.size() > 0) {
			rightTextView.setVisibility(View.VISIBLE);
		} else {
			rightTextView.setVisibility(View.INVISIBLE);
		}
		
		imageAdapter.toggleSelection(entity);
	}

	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		// Column order matters: onLoadFinished reads indexes 0 (path), 1 (name), 2 (date added,
		// also the sort key) and 4 (size).
		private final String[] projection = {
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATE_ADDED,
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.SIZE };
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Loader 0 lists every external image newest first; loader 1 keeps only paths
			// containing the args path value through a LIKE pattern, so args must carry a path
			// string.
			if (id == 0) {
				return new CursorLoader(context,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
						projection[2] + " DESC");
			} else if (id == 1) {
				return new CursorLoader(context,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, projection[0] + " "
						+ "like ?", new String[] { "%" + args.getString("path") + "%" },
						projection[2] + " DESC");
			}

			// Any other id yields no loader.
			return null;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			if (cursor != null) {
				List<PhotoPickImageObject> images = new ArrayList<PhotoPickImageObject>();
				int count = cursor.getCount();
				// An empty cursor leaves the grid and folders untouched and foldersBuilt false, so
				// folders are built on the next load that has rows.
				if (count > 0) {
					cursor.moveToFirst();
					do {
						String path = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
						String name = cursor.getString(cursor.getColumnIndexOrThrow(projection[1]));
						long dateTime = cursor.getLong(cursor.getColumnIndexOrThrow(projection[2]));
						// Only files over 10 * 1024 = 10240 bytes are kept; an 8000-byte image
						// appears neither in the grid nor in any folder.
						boolean flag_size = cursor.getInt(cursor.getColumnIndexOrThrow(projection[4])) > 10 * 1024 ? true : false;
						
						PhotoPickImageObject image = new PhotoPickImageObject(path, name, dateTime);
						
						if(flag_size) {
							images.add(image);
						}
						
						// Groups by parent directory; the first image seen, which is the newest,
						// becomes the folder cover.
						if (!foldersBuilt && flag_size) {
							File parentFile = new File(path).getParentFile();
							PhotoFolderObject folder = new PhotoFolderObject();
							folder.name = parentFile.getName();
							folder.path = parentFile.getAbsolutePath();
							folder.cover = image;
							// contains and indexOf rely on PhotoFolderObject's equals, which
							// decides whether two entries count as the same folder.
							if (!folders.contains(folder)) {
								List<PhotoPickImageObject> imageList = new ArrayList<PhotoPickImageObject>();
								imageList.add(image);
								folder.imageInfos = imageList;
								folders.add(folder);
							} else {
								folders.get(folders.indexOf(folder)).imageInfos.add(image);
							}
						}
						
						
					} while (cursor.moveToNext());
					
					imageAdapter.setImages(images);
					
					// Re-marks the current selection so checks survive a reload.
					if(selectedPaths != null && selectedPaths.size() > 0) {
						imageAdapter.setSelectedPaths(selectedPaths);
					}
					
					folderAdapter.setFolders(folders);
					
					foldersBuilt = true;
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			
		}
	};
	
	/**
	 * Returns the one given path as the result and finishes, bypassing selectedPaths and the crop
	 * and filter branches.
	 */
	public void finishWithPath(String path) {
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(path);
		Intent intent = new Intent();
		parameter.setImage_list(paths);
		Bundle bundle = new Bundle();
		bundle.putSerializable("extra_parameter", parameter);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}
}
