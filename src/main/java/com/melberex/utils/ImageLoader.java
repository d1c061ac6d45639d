package com.melberex.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.List;

/**
 * Bitmap loading for code that sets bitmaps itself, on top of the Universal Image Loader.
 */
public class ImageLoader {

    public interface ImageCallback {
        void imageLoaded(Bitmap bitmap, String imageUrl);
    }

    private static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .handler(new Handler(Looper.getMainLooper())) // callbacks touch views
            .build();

    /**
     * Returns the bitmap at once if it is in the memory cache. Otherwise returns null, loads it
     * (from the disk cache or the network) and hands it to the callback on the main thread.
     */
    public Bitmap loadBitmap(final String url, final ImageCallback callback) {
        com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // Matches cached entries for this URI at any size; the first one is returned as is,
        // whatever its dimensions.
        List<Bitmap> cached = MemoryCacheUtils.findCachedBitmapsForImageUri(url, loader.getMemoryCache());
        if (!cached.isEmpty()) {
            return cached.get(0);
        }
        loader.loadImage(url, OPTIONS, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Reports the url as requested, not the loader's imageUri.
                callback.imageLoaded(loadedImage, url);
            }
        });
        // Only success reaches the callback; on failure or cancel it is never called.
        return null;
    }
}
