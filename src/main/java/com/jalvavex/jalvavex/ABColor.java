/*
 * Derives button state colors from one base color; both helpers drop alpha and return an opaque
 * rgb color.
 */
package com.jalvavex.jalvavex;

import android.graphics.Color;

public class ABColor extends Color {

    public static final int BTN_BLUE = 0xFF2C99F1;

    private static int lightenChannel(float amount, int channelVal) {
        // Moves the channel a quarter of the way toward 255, and the compound assignment
        // truncates: 0x2C (44) + 211 × 0.25 = 96.75 becomes 96.
        channelVal += (0xFF - channelVal) * amount;
        return channelVal;
    }

    private static int scaleChannel(float amount, int channelVal) {
        channelVal *= amount;
        return channelVal;
    }

    public static int getPressedColorForColor(int color) {
        return rgb(
                lightenChannel(0.25f, (color >> 0x10) & 0x000000FF),
                lightenChannel(0.25f, (color >> 0x08) & 0x000000FF),
                lightenChannel(0.25f, color & 0x000000FF)
        );
    }

    /**
     * Keeps a quarter of each channel, so BTN_BLUE gives 11, 38, 60.
     */
    public static int getDisabledColorForColor(int color) {
        return rgb(
                scaleChannel(0.25f, (color >> 0x10) & 0x000000FF),
                scaleChannel(0.25f, (color >> 0x08) & 0x000000FF),
                scaleChannel(0.25f, color & 0x000000FF)
        );
    }

}
