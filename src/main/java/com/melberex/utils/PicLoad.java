/*
 * Static helpers over one shared ImageLoader that ignore null or empty URLs. getImage puts the
 * bitmap that loadBitmap returns on the ImageView right away, then sets it again when the
 * imageLoaded callback delivers one. loadImage returns that same result and leaves the callback to
 * the caller.
 */
package com.melberex.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class PicLoad
{
    public static ImageLoader imageLoader = new ImageLoader();


    public static void getImage(final ImageView imageView, String url)
    {

        if ((url == null) || (url.length() == 0))
        {
            return;
        }
        Bitmap bitmap = imageLoader.loadBitmap(url, new ImageLoader.ImageCallback()
        {

            @Override
            public void imageLoaded(Bitmap bitmap, String imageUrl)
            {
                imageView.setImageBitmap(bitmap);
            }

        });

        imageView.setImageBitmap(bitmap);
    }


    public static Bitmap loadImage(String url, ImageLoader.ImageCallback callback)
    {
        if (url == null || url.length() == 0)
        {
            return null;
        }
        return imageLoader.loadBitmap(url, callback);
    }

}
