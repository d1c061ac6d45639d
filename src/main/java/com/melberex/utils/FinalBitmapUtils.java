package com.melberex.utils;

import android.content.Context;
import android.widget.ImageView;

import com.melberex.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows an image from a URL or a local file path in a view, through the Universal Image Loader
 * that HtAppcation configures (memory and disk cache; a recycled view only gets its latest image).
 */
public class FinalBitmapUtils {

    /**
     * The same placeholder covers loading, an empty URI and failure.
     */
    private static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_photo_loading)
            .showImageForEmptyUri(R.drawable.ic_photo_loading)
            .showImageOnFail(R.drawable.ic_photo_loading)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    public void finalBitmapShow(Context context, ImageView imageView, String url) {
        if (url != null && url.startsWith("/")) {
            url = "file://" + url;
        }
        ImageLoader.getInstance().displayImage(url, imageView, OPTIONS);
    }
}
