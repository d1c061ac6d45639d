package com.melberex.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /** The date the file at path was last modified, as "yyyy-MM-dd". */
    public static String formatPhotoDate(String path) {
        // A missing file has lastModified 0, which gives the epoch date in the local zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(new File(path).lastModified()));
    }
}
