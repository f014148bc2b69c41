/*
 * Keeps the page's flags and colour strings as set, and turns each colour into an int on each call
 * through one shared fallback routine. Nothing is cached, so every getter parses its text again.
 */
package com.veldavan.face.config;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

/**
 * Custom UI settings of the loading and guide page. Colours are "#RRGGBB" or "#AARRGGBB" text; an
 * unset or unreadable colour gives the default colour resource.
 */
public class GuideConfig {
    public boolean transparentLoading;
    public boolean lightStatusBar;
    public String loadingPageColor;
    public String permissionToastBgColor;
    public String permissionToastTitleColor;
    public String permissionToastMsgColor;

    public boolean needTransparentLoading(Context context) {
        return transparentLoading;
    }

    public boolean isLightStatusBar() {
        return lightStatusBar;
    }

    /**
     * True for any non-empty text, even text that color() cannot parse, so a caller that checks
     * this first may still get the default colour.
     */
    public boolean hasLoadingPageColor() {
        return !TextUtils.isEmpty(loadingPageColor);
    }

    public int getLoadingPageColor(Context context, int defColorRes) {
        return color(context, loadingPageColor, defColorRes);
    }

    public int getPermissionToastBgColor(Context context, int defColorRes) {
        return color(context, permissionToastBgColor, defColorRes);
    }

    public int getPermissionToastTitleColor(Context context, int defColorRes) {
        return color(context, permissionToastTitleColor, defColorRes);
    }

    public int getPermissionToastMsgColor(Context context, int defColorRes) {
        return color(context, permissionToastMsgColor, defColorRes);
    }

    /**
     * For example, "#FF0000" parses to opaque red. A null or empty value, or text that
     * Color.parseColor rejects, falls through to the resource.
     */
    private static int color(Context context, String value, int defColorRes) {
        if (!TextUtils.isEmpty(value)) {
            try {
                return Color.parseColor(value);
            } catch (IllegalArgumentException e) {
                // falls back to the resource
            }
        }
        // The resource is read with a null theme, so the colour comes from the resource alone and
        // no theme is applied.
        return context.getResources().getColor(defColorRes, null);
    }
}
