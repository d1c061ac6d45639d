/*
 * Renders comments as list rows with an avatar, name, time, formatted content, a like counter and
 * a nested picture grid, and handles two kinds of tap per row. Tapping a picture opens
 * BluePrintActivity with the whole comment and the tapped index. Tapping the like area sends a
 * request through HtAppcation.likeComment, and on success it flips is_like, moves like_count by
 * one, animates the icon and tells the registered CommentActionListener. The comment objects in
 * the list are changed in place, so the caller's list and the listener see the updated state.
 */
package com.melberex.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.melberex.app.BluePrintActivity;
import com.melberex.app.HtAppcation;
import com.melberex.app.R;
import com.melberex.model.CommentObject;
import com.melberex.model.ImageObject;
import com.melberex.model.res.ResDiscountObject;
import com.melberex.utils.CommonUtil;
import com.melberex.utils.DialogUtils;
import com.melberex.utils.ToastUtils;
import com.melberex.utils.connection.IOAuthCallBack;
import com.melberex.widget.FullGirdView;
import com.melberex.widget.RoundedImageView;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<CommentObject> comments;
	private DisplayImageOptions imageOptions;
	/**
	 * Optional; while null, like changes are applied but not reported.
	 */
	private CommentActionListener listener;

	public void setOnCommentActionListener(CommentActionListener listener) {
		this.listener = listener;
	}

	public CommentAdapter(Context context, ArrayList<CommentObject> comments) {
		this.context = context;
		this.comments = comments;
		// Built once per adapter and reused for every avatar. The same placeholder shows while
		// loading, for an empty URI and on failure, and resetViewBeforeLoading blanks a recycled
		// view before its new avatar arrives.
		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_photo_loading).showImageForEmptyUri(R.drawable.ic_photo_loading).showImageOnFail(R.drawable.ic_photo_loading)
				.resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the CommentObject; the comment is read from the list
		// passed to the constructor.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// 用于标记视图中的控件
	private class CommentViewHolder {
		RoundedImageView avatar;
		TextView name;
		TextView time;
		TextView content;
		TextView agreeCount;
		ImageView agreeIcon;
		ViewGroup agreeLayout;
		FullGirdView pictures;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		CommentViewHolder holder;
		if (convertView == null) {
			holder = new CommentViewHolder();
			convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_comment, null);
			holder.avatar = (RoundedImageView) convertView.findViewById(R.id.ivImage);
			holder.name = (TextView) convertView.findViewById(R.id.tvName);
			holder.time = (TextView) convertView.findViewById(R.id.tvTime);
			holder.content = (TextView) convertView.findViewById(R.id.tvContent);
			holder.agreeCount = (TextView) convertView.findViewById(R.id.tvAgree);
			holder.agreeIcon = (ImageView) convertView.findViewById(R.id.ivAgree);
			holder.agreeLayout = (ViewGroup) convertView.findViewById(R.id.layoutAgree);
			holder.pictures = (FullGirdView) convertView.findViewById(R.id.gvPictures);
			convertView.setTag(holder);
		} else {
			holder = (CommentViewHolder) convertView.getTag();
		}
		final CommentObject comment = comments.get(position);
		if (comment != null) {
			holder.name.setText(comment.user_name);
			holder.time.setText(comment.post_time);
			holder.content.setText(CommonUtil.convertNormalStringToSpannableString(this.context, comment.content, true));
			// A count of "0" shows as empty text. like_count and is_like are dereferenced
			// directly, so both must be non-null.
			holder.agreeCount.setText(comment.like_count.equals("0") ? "" : comment.like_count);
			// The count and the icon are marked selected together when is_like is "1"; any other
			// value deselects both.
			holder.agreeCount.setSelected(comment.is_like.equals("1"));
			holder.agreeIcon.setSelected("1".equals(comment.is_like));
			ImageLoader.getInstance().displayImage(comments.get(position).avatar, holder.avatar, imageOptions);
			// 图片
			ArrayList<ImageObject> images = new ArrayList<ImageObject>();
			// A null or empty gallery falls back to the fresh empty list, so the grid adapter
			// always gets a non-null list and shows no cells.
			if (comment.gallery != null && comment.gallery.size() > 0) {
				images = comment.gallery;
			}
			// A new gallery adapter on every bind replaces whatever the recycled grid showed
			// before.
			CommentGalleryAdapter adapter = new CommentGalleryAdapter(this.context, images);
			holder.pictures.setAdapter(adapter);
			// 点击图片，进入图片查看页面
			holder.pictures.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("type", "comment");
					bundle.putInt("position", index);
					// The whole comment goes as a Serializable extra, with "type" set to "comment"
					// and the tapped index as "position" for the viewer to start from.
					bundle.putSerializable("object", comment);
					intent.setClass(context, BluePrintActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
			// 点赞
			final CommentViewHolder cHolder = holder;
			holder.agreeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					HtAppcation.likeComment(context, comment, new IOAuthCallBack() {
						@Override
						public void getIOAuthCallBack(String json) {
							// Closes any DialogUtils dialog on both the success and failure paths.
							DialogUtils.dismiss();
							ResDiscountObject response = JSON.parseObject(json.toString(), ResDiscountObject.class);
							// Success means error_code "0"; any other code shows the server's
							// error_message instead.
							if ("0".equals(response.error_code)) {
								// The count changes before is_like flips, so this branch reads the
								// old state. Unliking "5" gives "4", liking "" or "0" gives "1",
								// and unliking "" or "0" stays at "0".
								if (comment.is_like.equals("1")) {
									comment.like_count = (comment.like_count.equals("") || comment.like_count.equals("0") ? "0" : String.valueOf(Integer.parseInt(comment.like_count) - 1));
								} else {
									comment.like_count = (comment.like_count.equals("") || comment.like_count.equals("0") ? "1" : String.valueOf(Integer.parseInt(comment.like_count) + 1));
								}
								comment.is_like = "1".equals(comment.is_like) ? "0" : "1";
								// 给赞加个动画效果
								CommonUtil.animAgree(context, cHolder.agreeIcon, cHolder.agreeCount, comment);
								// The listener receives the same, already updated object together
								// with the row's position.
								if (listener != null) {
									listener.onAgreeChanged(position, comment);
								}
							} else {
								ToastUtils.show(context, response.error_message);
							}
						}

						@Override
						public void getFaileCallBack(String message) {
							DialogUtils.dismiss();
							ToastUtils.show(context, message);
						}
					});
				}
			});
			// Asks the freshly attached picture grid to redraw.
			adapter.notifyDataSetChanged();
		}
		return convertView;
	}

	public interface CommentActionListener {
		/**
		 * 点赞状态改变后回调
		 * 
		 * @param position 列表中的位置
		 * @param commentObject 改变的项
		 */
		abstract void onAgreeChanged(int position, CommentObject commentObject);

	}
}
