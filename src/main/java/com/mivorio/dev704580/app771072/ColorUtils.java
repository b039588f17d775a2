/*
 * Reads the accent colour from the theme and names any colour after the nearest of twelve
 * reference colours, using RGB distance.
 */
package com.mivorio.dev704580.app771072;

import android.content.Context;
import android.graphics.Color;

/**
 * The theme's accent colour and a plain name for a colour.
 */
final class ColorUtils {
    /**
     * COLORS and NAMES are matched by index, so both must keep the same length and order.
     */
    private static final int[] COLORS = {
        Color.BLACK, Color.WHITE, Color.GRAY, Color.RED, 0xffff8000, Color.YELLOW, Color.GREEN,
        Color.CYAN, Color.BLUE, 0xff800080, Color.MAGENTA, 0xff8b4513
    };
    private static final String[] NAMES = {
        "black", "white", "grey", "red", "orange", "yellow", "green",
        "cyan", "blue", "purple", "pink", "brown"
    };

    private ColorUtils() {
    }

    static int getAccentColor(Context context) {
        return ThemeUtils.getThemeColor(context, R.attr.colorAccent);
    }

    /**
     * The name of the nearest of a few plain colours.
     */
    static String getDisplayName(Context context, int color) {
        // Only red, green and blue count; alpha is ignored. On a tie the earlier entry wins
        // because only a strictly smaller distance replaces it.
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < COLORS.length; i++) {
            long dr = Color.red(color) - Color.red(COLORS[i]);
            long dg = Color.green(color) - Color.green(COLORS[i]);
            long db = Color.blue(color) - Color.blue(COLORS[i]);
            // This is the squared distance. For rgb(250,10,10) against red it is 25 + 100 + 100 =
            // 225, far below any other entry, so the result is "red".
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return NAMES[best];
    }
}
