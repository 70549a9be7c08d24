/*
 * Holds process-wide display scaling and debug settings in static fields. init copies density from
 * the display metrics once, and the px converters then turn density-independent values into
 * pixels. Before init they use density 1.0. ABBLEActivity.onCreate calls init.
 */
package com.jalvavex.jalvavex;

import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

/**
 * Constant values that should not be modified by implementors of this library.
 */
public class ABConst {

    public static int SDK = Build.VERSION.SDK_INT;

    private static boolean debugEnabled = false;
    private static float density = 1.0f;
    private static int densityDpi = 160;
    private static boolean scalingEnabled = false;
    private static float roundingOffset = 0.5f;

    public static int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
    public static int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;
    public static int DEFAULT_BTN_HEIGHT = 0;

    private static boolean initialized = false;

    public static void init(Resources resources) {
        if (initialized) return;
        DisplayMetrics metrics = resources.getDisplayMetrics();
        resources.getConfiguration();
        density = metrics.density;
        densityDpi = metrics.densityDpi;
        // At 160 dpi the density is 1.0, so the int converters return values unchanged.
        scalingEnabled = densityDpi != 160;
        // At these dpi values the density is a whole number, so products need no rounding.
        // Otherwise 0.5 rounds to nearest: 7 at density 1.5 gives 10.5 + 0.5 = 11.
        if (densityDpi == 160 || densityDpi == 320 || densityDpi == 640) {
            roundingOffset = 0.0f;
        }
        DEFAULT_BTN_HEIGHT = pxInt(32);
        initialized = true;
    }

    public static boolean isDebug() {
        return debugEnabled;
    }

    public static void logd(String tag, String message) {
        if (debugEnabled) {
            Log.d(tag, message);
        }
    }

    public static float pxFloat(float value) {
        // No int cast follows, so no rounding offset is added.
        return value * density;
    }

    public static int pxInt(int value) {
        return scalingEnabled ? (int) (value * density + roundingOffset) : value;
    }

    public static int pxIntNoRounding(int value) {
        // Truncates instead, so 7 at density 1.5 gives 10.
        return scalingEnabled ? (int) (value * density) : value;
    }

    public static void setDebug(boolean debug) {
        debugEnabled = debug;
    }

    public static int pxInt(float value) {
        // Applies density even when scalingEnabled is false; int arguments bind to the pxInt(int)
        // overload instead.
        return (int) (value * density + roundingOffset);
    }

    // Version of this library build
    public static String buildVersion() {
        return "1.2.0";
    }

}
