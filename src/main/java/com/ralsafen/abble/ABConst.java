package com.ralsafen.abble;

import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

public class ABConst {

  /**
   * Device SDK version
   */
  public static int SDK = Build.VERSION.SDK_INT;

  private static boolean debugEnabled = false;
  private static float density = 1.f;
  private static int densityDpi = 160;
  private static float pxOffset = .5f;
  private static boolean dpiScaled = false;

  public static int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
  public static int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

  /**
   * Default button heights
   */
  public static int DEFAULT_BTN_HEIGHT = 0;

  private static boolean initialized = false;

  /**
   * Initializes the ABConst class and sets density/dpi variables.
   * @param res resource manager
   */
  public static void init(Resources res) {
    // Only the first call has any effect. Later calls with different resources are ignored.
    if (initialized) { return; }

    DisplayMetrics metrics = res.getDisplayMetrics();
    res.getConfiguration();

    density = metrics.density;
    densityDpi = metrics.densityDpi;
    // At 160 dpi one dp equals one pixel, so pxInt(int) and pxIntNoRounding return their input
    // unchanged.
    dpiScaled = densityDpi != 160;

    // at these densities the scale is a whole number, so no rounding offset is added
    if (densityDpi == 160 ||
        densityDpi == 320 ||
        densityDpi == 640) {
      // Otherwise the 0.5 offset makes the int cast round to the nearest pixel. For example, at
      // 240 dpi (density 1.5), pxInt(3) = (int)(0.5 + 4.5) = 5.
      pxOffset = 0.f;
    }

    // This stays 0 until init runs. The literal 32 is an int, so this calls pxInt(int).
    DEFAULT_BTN_HEIGHT = pxInt(32);

    initialized = true;
  }

  /**
   * Returns true if the ABDebug flag is set.
   * @return ABDebug flag
   */
  public static boolean isDebug() { return debugEnabled; }

  /**
   * Enables debugging pathways in the AB SDK.
   * @param dbgEnabled ABDebug flag
   */
  public static void setDebug(boolean dbgEnabled) { debugEnabled = dbgEnabled; }

  public static void logd(String tag, String str) {
    if (debugEnabled) { Log.d(tag, str); }
  }

  /**
   * Returns the version of the AB SDK.
   * @return version string
   */
  public static String buildVersion() { return "1.2.4"; }

  /**
   * Scales a value using the current density/dpi for a scale factor. No int cast follows, so no
   * dpi offset is added.
   * @param num number or dp
   * @return scale factor pixel value (float)
   */
  public static float pxFloat(float num) { return num * density; }

  /**
   * Scales a value using the current density/dpi for a scale factor and dpi offset
   * @param num number of dp
   * @return scale factor pixel value (int)
   */
  public static int pxInt(float num) { return (int)(pxOffset + (num * density)); }

  /**
   * Scales a value using the current density/dpi for a scale factor and dpi offset
   * @param num number of dp
   * @return scale factor pixel value (int)
   */
  public static int pxInt(int num) {
    if (dpiScaled) {
      return (int)(pxOffset + (num * density));
    } else {
      return num;
    }
  }

  /**
   * Scales a value using the current density/dpi for a scale factor and dpi offset.
   *
   * Unlike pxInt(), we discard the pxOffset if it was set so that the positioning math can be preserved.
   *
   * @param num number of dp
   * @return scale factor pixel value (int)
   */
  public static int pxIntNoRounding(int num) {
    if (dpiScaled) {
      // This truncates. At 240 dpi, pxIntNoRounding(3) is (int)4.5 = 4, while pxInt(3) is 5.
      return (int)(num * density);
    } else {
      return num;
    }
  }
}
