/*
 * Builds the path of a hidden image folder under external storage.
 */
package com.melberex.utils.connection;

import android.os.Environment;

public class ImageLoader {

    public static String getDirectPath() {
        return Environment.getExternalStorageDirectory().getPath() + "/.melberex/image/";
    }

}
