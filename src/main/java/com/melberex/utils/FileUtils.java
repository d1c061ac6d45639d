package com.melberex.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;

public class FileUtils {

    /** Deletes everything under the directory, keeping the directory itself. */
    public static void deleteDir(String path) {
        // listFiles is null when the path is missing or not a directory, and then nothing is
        // deleted.
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Empties the subdirectory first, because delete() only removes empty
                    // directories.
                    deleteDir(child.getPath());
                }
                child.delete();
            }
        }
    }

    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    /** The last segment of a path or URL. */
    public static String getFileName(String path) {
        // Without a '/', lastIndexOf gives -1 and the whole string is returned; a trailing '/'
        // gives "".
        return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
    }

    /** The app's directory on external storage, created if absent, ending with a separator. */
    public static String initPath() {
        File dir = new File(Environment.getExternalStorageDirectory(), ".melberex");
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    /** Saves the bitmap as a new JPEG under the app's directory; its path, or null on failure. */
    public static String saveBitmap(Bitmap bitmap) {
        // With no name, each call writes a fresh, uniquely named file under /.melberex/upload/.
        return ImageUtils.saveAsBitmap(null, bitmap, "/.melberex/upload/", null);
    }
}
