/*
 * Binds a list of BlueprintObject entries to rows of the item_slide_show layout. Each row's views
 * are cached in a ViewHolder stored as the row's tag, so recycled rows skip the lookups. getView
 * sizes the image only when a row is first inflated, then loads the share image through
 * FinalBitmapUtils and fills in the like count, liked state and view count. The context must be an
 * Activity, since the screen width is read through a cast.
 */
package com.melberex.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melberex.app.R;
import com.melberex.model.BlueprintObject;
import com.melberex.utils.FinalBitmapUtils;
import com.melberex.utils.ScreenUtils;

import java.util.List;

public class BlueprintAdapter2 extends BaseAdapter {

	private Context context;
	private List<BlueprintObject> blueprints;

	/**
	 * The list is kept by reference, so changes made to it show only after notifyDataSetChanged is
	 * called on this adapter.
	 */
	public BlueprintAdapter2(Context context,List<BlueprintObject> blueprints) {
    	this.context = context;
    	this.blueprints = blueprints;
	}
	
	@Override
	public int getCount() {
		return blueprints.size();
	}

	@Override
	public Object getItem(int postion) {
		return blueprints.get(postion);
	}

	@Override
	public long getItemId(int postion) {
		return postion;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BlueprintObject blueprint = (BlueprintObject) getItem(position);
		ViewHolder holder;
		if ( convertView == null) {
			convertView = View.inflate(context, R.layout.item_slide_show, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.ivImage);
			// Height is half of the screen width less three px10 margins; for example, a 1080 px
			// screen with px10 at 10 px gives (1080 - 30) / 2 = 525 px. This runs only on
			// inflation, so recycled rows keep the height set here.
			int imageWidth = (int) ((ScreenUtils.getScreenWidth((Activity) context) - context.getResources().getDimension(R.dimen.px10)*3 )/2.0f);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageWidth);
			holder.image.setLayoutParams(layoutParams);
			holder.message = (TextView) convertView.findViewById(R.id.tvMessage);
			holder.agree = (TextView) convertView.findViewById(R.id.tvAgree);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
       // A null entry leaves a recycled row showing its old content.
       if (blueprint != null ) {
    	   new FinalBitmapUtils().finalBitmapShow(context, holder.image, blueprint.share_img);
    	   holder.agree.setText(blueprint.like_count);
    	   // Any is_like other than the string "0", including null, marks the agree view as
    	   // selected.
    	   if ("0".equals(blueprint.is_like)) {
    		   holder.agree.setSelected(false);
		}else {
			holder.agree.setSelected(true);
		}
    	   holder.message.setText(blueprint.view_count);
       }
		return convertView;
	}
	
	private class ViewHolder {
		ImageView image;
		TextView message;
		TextView agree;
	}

}
