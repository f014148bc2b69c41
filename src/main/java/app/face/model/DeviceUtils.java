/*
 * Reads display density and the default locale. When a platform call fails, it falls back to the
 * unscaled dp value or an empty string.
 */
package app.face.model;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Device utilities: display pixel conversion and locale tags.
 */
public final class DeviceUtils {
    public static int dpToPx(Context context, float dp) {
        if (context == null) {
            return (int) dp;
        }
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // densityDpi over the 160 dpi baseline gives the scale. On a 480 dpi screen, 10 dp
            // becomes 3.0 × 10 = 30 px.
            float scale = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
            return Math.round(scale * dp);
        } catch (Throwable t) {

        }

        return (int) dp;
    }

    public static String getLanguage() {
        String finalLanguage = "";
        try {
            finalLanguage = Locale.getDefault().toLanguageTag();
        } catch (Throwable t) {

        }

        if (!ValidationUtils.isEmpty(finalLanguage)) {
            // Tags of more than two parts lose the last one, so "zh-Hans-CN" becomes "zh-Hans",
            // while "en-US" is kept whole.
            if (finalLanguage.split("-").length > 2) {
                finalLanguage = finalLanguage.substring(0, finalLanguage.lastIndexOf("-"));
            }
        }
        return finalLanguage;
    }

    public static String getLocaleTag() {
        String localeTag = "";
        try {
            localeTag = Locale.getDefault().toLanguageTag();
        } catch (Throwable t) {

        }
        return localeTag;
    }
}
