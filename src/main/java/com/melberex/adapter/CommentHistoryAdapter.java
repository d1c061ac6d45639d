/*
 * Lists past comments, and each row shows a circular avatar, the name, the time, formatted content
 * and an attached image. getItem returns the CommentObject itself, and getView reads each row
 * through it. Both images load through a new FinalBitmapUtils instance on every bind.
 */
package com.melberex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melberex.app.R;
import com.melberex.model.CommentObject;
import com.melberex.utils.CommonUtil;
import com.melberex.utils.FinalBitmapUtils;
import com.melberex.widget.CircleImageView;

import java.util.ArrayList;

//评论的历史记录adapter
public class CommentHistoryAdapter extends BaseAdapter {
	private ArrayList<CommentObject> comments;
	private Context context;

	public CommentHistoryAdapter(Context context, ArrayList<CommentObject> comments) {
		this.context = context;
		this.comments = comments;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the list element, unlike CommentAdapter, which returns the position.
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// 用于标记视图中的相应控件
	private class CommentHistoryViewHolder {
		CircleImageView avatar;
		ImageView showImage;
		TextView name;
		TextView content;
		TextView time;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentHistoryViewHolder holder;
		if (convertView == null) {
			holder = new CommentHistoryViewHolder();
			convertView = View.inflate(context, R.layout.item_comment_history, null);
			holder.avatar = (CircleImageView) convertView.findViewById(R.id.ivImage);
			// Set once at inflation; recycled rows keep the circular shape.
			holder.avatar.setCircle(true);
			holder.showImage = (ImageView) convertView.findViewById(R.id.ivShowImage);
			holder.name = (TextView) convertView.findViewById(R.id.tvName);
			holder.content = (TextView) convertView.findViewById(R.id.tvContent);
			holder.time = (TextView) convertView.findViewById(R.id.tvTime);
			convertView.setTag(holder);
		} else {
			holder = (CommentHistoryViewHolder) convertView.getTag();
		}
		// Goes through getItem, which returns the list element, so this cast always matches.
		CommentObject comment = (CommentObject) getItem(position);
		if (comment != null) {
			holder.name.setText(comment.user_name);
			holder.time.setText(comment.post_time);
			// Content becomes spannable text through CommonUtil, as in the other comment rows.
			holder.content.setText(CommonUtil.convertNormalStringToSpannableString(context, comment.content, true));
			FinalBitmapUtils bitmapUtils = new FinalBitmapUtils();
			bitmapUtils.finalBitmapShow(context, holder.avatar, comment.avatar);
			// A null comment skips all binding, so a recycled row keeps its previous texts and
			// images.
			bitmapUtils.finalBitmapShow(context, holder.showImage, comment.img);
		}
		return convertView;
	}
}
