package com.melberex.utils;

import java.io.File;
import java.util.Locale;

public class FileSizeUtils {

    /**
     * Size of a file, or of everything under a directory, as B, KB, MB or GB with two decimals
     * (e.g. "12.35MB"); "0B" for a missing path.
     */
    public static String getAutoFileOrFilesSize(String path) {
        long size = getSize(new File(path));
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        // Stops at GB, so larger sizes stay in GB; 1536 bytes gives "1.50KB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }

    private static long getSize(File file) {
        File[] children = file.listFiles();
        // listFiles is null for a plain file or a missing path; length() then gives the size, or 0
        // when absent.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }
}
