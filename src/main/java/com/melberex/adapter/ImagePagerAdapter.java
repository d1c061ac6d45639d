package com.melberex.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.melberex.utils.FinalBitmapUtils;
import com.melberex.utils.ImageUtils;
import com.melberex.utils.ScreenUtils;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class ImagePagerAdapter extends PagerAdapter {

    private List<String> urls;

    public ImagePagerAdapter(List<String> urls) {
        this.urls = urls;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return createPageView(container, position);
    }


    public View createPageView(ViewGroup container, int position) {
        PhotoView photoView = new PhotoView(container.getContext());
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        String imageUrl = urls.get(position);
        if (imageUrl.startsWith("http://")){
        	new FinalBitmapUtils().finalBitmapShow(container.getContext(), photoView, imageUrl);
        }else {
        	// The container's context must be an Activity for these casts.
        	int width =  ScreenUtils.getScreenWidth((Activity)container.getContext());
        	int height =  ScreenUtils.getScreenHeight((Activity)container.getContext());
        	photoView.setImageBitmap(ImageUtils.getSmallBitmap(urls.get(position), width, height) );
		}
        return photoView;
    }

    /**
     * Returning POSITION_NONE tells the pager that no item position is kept, so every page is
     * destroyed and rebuilt when the data changes.
     */
    @Override
    public int getItemPosition(Object object) {
        // pages are always recreated when the data changes
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object o) {
        // Removes the same view that createPageView added, so the container holds only live pages.
        container.removeView((View) o);
    }
}
