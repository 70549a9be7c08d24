package com.ralsafen.abble;

import android.graphics.Color;

/**
 * Derived colors are built with rgb(), so they always come out fully opaque and any alpha in the
 * base color is dropped.
 */
public class ABColor extends Color {
  public static final int BTN_BLUE = 0xFF2C99F1;
  
  /**
   * Darkens by truncation. For example, channel 0xF1 (241) at 0.25 gives 60.
   */
  private static int scaleChannel(float pct, int channel) {
    return (int)(channel * pct);
  }
  
  /**
   * Moves the channel part way toward white. For example, 241 at 0.25 gives 241 + 14 * 0.25 =
   * 244.5, truncated to 244.
   */
  private static int blendChannel(float pct, int channel) {
    // start at the present channel and move up toward 255
    return (int)(channel + ((1f * (255 - channel)) * pct));
  }
  
  /**
   * Creates a disabled color from a base color.
   * @param color base color
   * @return disabled version of color
   */
  public static int getDisabledColorForColor(int color) {
    float scale = 0.25f;
    int cr = scaleChannel(scale, (color >> 16) & 0xFF);
    int cg = scaleChannel(scale, (color >> 8) & 0xFF);
    int cb = scaleChannel(scale, color & 0xFF);
    
    return rgb(cr, cg, cb);
  }
  
  /**
   * Creates a pressed color from a base color.
   * @param color base color
   * @return pressed version of color
   */
  public static int getPressedColorForColor(int color) {
    float scale = 0.25f;
    int cr = blendChannel(scale, (color >> 16) & 0xFF);
    int cg = blendChannel(scale, (color >> 8) & 0xFF);
    int cb = blendChannel(scale, color & 0xFF);
    
    return rgb(cr, cg, cb);
  }
}
