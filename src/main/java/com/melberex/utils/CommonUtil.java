package com.melberex.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.melberex.app.HtAppcation;
import com.melberex.model.CommentObject;
import com.melberex.model.DiscountObject;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtil {

    /**
     * The device id, or the Android id where the device id can't be read; never null.
     */
    public static String getImei(Context context) {
        String id = null;
        try {
            id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (RuntimeException e) {
            // not allowed on this version or without the permission
        }
        // An empty device id counts as missing too.
        if (id == null || id.isEmpty()) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // An empty string when neither id is available.
        return id == null ? "" : id;
    }

    public static String getSoftWareVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package is not found, this gives "".
            return "";
        }
    }

    /** Android release, e.g. "14". */
    public static String getHardWareVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSDKVersionNumber() {
        // The API level as text, e.g. "34".
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /** Device model. */
    public static String getHardWareMode() {
        return Build.MODEL;
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * Matches a bracketed run without inner brackets, so "[[哈哈]]" still matches "[哈哈]".
     */
    private static final Pattern EMOJI_CODE = Pattern.compile("\\[[^\\[\\]]+\\]");
    /** Side in px of an emoji in text, the size the comment composer inserts them at. */
    private static final int EMOJI_SIZE = 40;

    /**
     * The text with every known emoji code such as "[哈哈]" shown as its image; unknown codes stay
     * text. With small the images are EMOJI_SIZE square, otherwise at their own size.
     */
    public static CharSequence convertNormalStringToSpannableString(Context context, String text, boolean small) {
        // Null text gives an empty string.
        if (text == null) {
            return "";
        }
        SpannableString spannable = new SpannableString(text);
        Map<String, Integer> emojis = HtAppcation.getInstance().getEmojiMap();
        Matcher matcher = EMOJI_CODE.matcher(text);
        while (matcher.find()) {
            // Codes not in the emoji map are left as plain text.
            Integer resId = emojis.get(matcher.group());
            if (resId != null) {
                Drawable drawable = context.getResources().getDrawable(resId);
                // With small, the images are EMOJI_SIZE px squares whatever the screen density;
                // otherwise they keep the drawable's own size.
                drawable.setBounds(0, 0, small ? EMOJI_SIZE : drawable.getIntrinsicWidth(),
                        small ? EMOJI_SIZE : drawable.getIntrinsicHeight());
                spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    /**
     * Shows a deal's new like state (the caller has already updated is_like and like_count) and
     * pops the icon.
     */
    public static void animAgree(Context context, ImageView icon, TextView count, DiscountObject discount) {
        animAgree(icon, count, discount.is_like, discount.like_count, false);
    }

    /** As above; with withCount (list rows) the count pops along with the icon. */
    public static void animAgree(Context context, ImageView icon, TextView count, DiscountObject discount, boolean withCount) {
        animAgree(icon, count, discount.is_like, discount.like_count, withCount);
    }

    public static void animAgree(Context context, ImageView icon, TextView count, CommentObject comment) {
        animAgree(icon, count, comment.is_like, comment.like_count, false);
    }

    /**
     * Shared by the overloads; the icon and the count take the liked state as their selected
     * state.
     */
    private static void animAgree(ImageView icon, TextView count, String isLike, String likeCount, boolean withCount) {
        boolean liked = "1".equals(isLike);
        icon.setSelected(liked);
        count.setSelected(liked);
        // A count of "0" is shown as no text.
        count.setText("0".equals(likeCount) ? "" : likeCount);
        pop(icon);
        if (withCount) {
            pop(count);
        }
    }

    private static void pop(View view) {
        // Grows to 1.4 times around its centre in 150 ms and shrinks back, 300 ms in all, ending
        // at normal size.
        ScaleAnimation scale = new ScaleAnimation(1f, 1.4f, 1f, 1.4f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(150);
        scale.setRepeatCount(1);
        scale.setRepeatMode(Animation.REVERSE);
        view.startAnimation(scale);
    }
}
