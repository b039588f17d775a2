package com.mivorio.dev704580.app771072;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads the theme: referenced styles, colours, and whether a style is dark.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The style a reference attribute of the theme points to, 0 when unset.
     */
    static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * True when the style is dark, that is when its primary text colour is light.
     */
    static boolean isDarkStyle(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.textColorPrimary });
        try {
            int color = a.getColor(0, Color.BLACK);
            return luminance(color) > 0.5;
        } finally {
            a.recycle();
        }
    }

    /**
     * Colour of the controls on a dark or a light background.
     */
    static int getForegroundColor(boolean dark) {
        return dark ? 0xdfffffff : 0xde000000;
    }

    /**
     * The dimmed colour of an indicator that is off.
     */
    static int getSecondaryControlColor(boolean dark, int baseColor) {
        int alpha = dark ? 0x80 : 0x61;
        return (baseColor & 0x00ffffff) | (alpha << 24);
    }

    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return (value.resourceId != 0) ? context.getResources().getColor(value.resourceId) : value.data;
        }
        return -1;
    }

    private static double luminance(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0;
    }
}
