package com.melberex.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LanguageUtils {

    /** The language of the current default locale, e.g. "zh". */
    public static String getLanguage() {
        // Language only, without the country: "zh" for both zh-CN and zh-TW.
        return Locale.getDefault().getLanguage();
    }

    /** Switches the context's resources to the given locale. */
    public static void setLanguage(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // Views already inflated keep their old text until they are recreated.
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
