package com.melberex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtils {

    /**
     * Decodes a local image file, downsampled by the largest power of two that keeps it at least
     * reqWidth x reqHeight; null if it can't be decoded.
     */
    public static Bitmap getSmallBitmap(String filePath, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int sampleSize = 1;
        // Example: 4000x3000 with 1000x1000 requested. Size 2 gives 2000x1500 and is kept; 4 would
        // give 1000x750, below the height, so sampleSize stays 2.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Saves the bitmap as a JPEG in dir under external storage, named name or, when name is null,
     * a new unique name. Returns the absolute path, or null if nothing was saved.
     */
    public static String saveAsBitmap(Context context, Bitmap bitmap, String dir, String name) {
        if (bitmap == null) {
            return null;
        }
        // dir is resolved under external storage even when it starts with '/'.
        File folder = new File(Environment.getExternalStorageDirectory(), dir);
        folder.mkdirs();
        try {
            // several images may be saved within one millisecond: let createTempFile keep them apart
            File file = name != null ? new File(folder, name) : File.createTempFile("img_", ".jpg", folder);
            try (OutputStream out = new FileOutputStream(file)) {
                // JPEG has no alpha channel, so transparent pixels do not survive the save.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            // Creating or writing the file failed, so no path is returned.
            return null;
        }
    }
}
