/*
 * Defines the app's palette as ARGB int constants and derives pressed and disabled variants of a
 * color by scaling each RGB channel separately. Because it extends Color, Color's static members
 * are also reachable through XFColor.
 */
package com.renmetix.xforce;

import android.graphics.Color;

/**
 * This class provides color values used throughout the X-Force app.
 * The colors are written as ARGB hex values.
 */
public class XFColor extends Color {

    public static final int NAVY_BLUE = 0xFF000080;
    public static final int WHITE_SMOKE = 0xFFF5F5F5;
    public static final int CREAM_FONT = 0xFF999999;
    public static final int APP_RED = 0xFFCF0511;
    public static final int MATT_BLACK = 0xFF1B1B1B;
    public static final int XF_GREY = 0xFF666666;
    public static final int DEFAULT_TEXT = 0xFF979797;
    public static final int CONFIRM_GREEN = 0xFF008B0D;
    public static final int CONNECTION_GOOD = 0xFF008C23;
    public static final int CONNECTION_BAD = 0xFFB20000;
    public static final int CONNECTION_PENDING = 0xFFD96D00;

    public static final int BTN_BLUE = 0xFF2C99F1;

    public static final int XF_REGIONS_SELECT = 0xFF222222;
    public static final int XF_REGION_CIRCLE_COLOUR = 0x4B007AFF;
    public static final int XF_REGION_CIRCLE_STROKE_COLOUR = 0xFF007AFF;



    // Returns a "highlight color" for the color param
    public static int getPressedColorForColor( int color ) {

        // Tinting moves each channel a quarter of the way toward 255; for example, a red of 100
        // gains (255-100)*0.25 = 38.75 and becomes 138 after the int cast.
        float percentIncrease = 0.25f ;
        int iRed = Color.red(color);
        int iGreen = Color.green(color);
        int iBlue = Color.blue(color);

        iRed = tintColorPartBy( percentIncrease, iRed ) ;
        iGreen = tintColorPartBy( percentIncrease, iGreen ) ;
        iBlue = tintColorPartBy( percentIncrease, iBlue ) ;

        // Color.rgb yields a fully opaque color, so any alpha in the input is dropped; the same
        // holds in getDisabledColorForColor.
        return Color.rgb(iRed, iGreen, iBlue);
    }

    public static int getDisabledColorForColor( int color ) {

        // Shading keeps a quarter of each channel, so 200 becomes 50; the result is always at
        // least as dark as the input, and black stays black.
        float percentKept = 0.25f ;
        int iRed = Color.red(color);
        int iGreen = Color.green(color);
        int iBlue = Color.blue(color);

        iRed = shadeColorPartBy( percentKept, iRed ) ;
        iGreen = shadeColorPartBy( percentKept, iGreen ) ;
        iBlue = shadeColorPartBy( percentKept, iBlue ) ;

        return Color.rgb(iRed, iGreen, iBlue) ;
    }

    // Math for the color/highlight conversions
    private static int tintColorPartBy( float percentIncrease, int colorPart ) {

        final int MAX_COLOR_VAL = 255 ;
        int max_increase = MAX_COLOR_VAL - colorPart ;
        // For inputs in 0..255 the result stays in range, because the increase never exceeds the
        // remaining headroom; the cast truncates rather than rounds.
        return (int)( colorPart + ( max_increase * percentIncrease ) ) ;
    }

    private static int shadeColorPartBy( float percentKept, int colorPart ) {

        return (int)( colorPart * percentKept ) ;
    }
}
