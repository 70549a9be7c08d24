/*
 * Builds the drawables and colour lists shared by segment and action buttons. The cap style picks
 * which corners of a rectangle are rounded, and createRectangleDrawable turns that into a
 * ShapeDrawable. getColorStateList layers normal and selected rectangles by state, and
 * getBackgroundDrawable wraps that in a ripple on SDK 21 and up.
 */
package com.renmetix.xforce.Views.Buttons;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.renmetix.xforce.D;
import com.renmetix.xforce.XFColor;

public class XFButtonUtil {

    /**
     * LEFT_CAP and RIGHT_CAP round one side, FULL_CAP rounds all four corners, and NO_CAP rounds
     * none.
     */
    public static final int NO_CAP = 0;
    public static final int LEFT_CAP = 1;
    public static final int RIGHT_CAP = 2;
    public static final int FULL_CAP = 3;

    // Backgrounds
    public static Drawable getBackgroundDrawable(int bgNormal, int bgSelected, int capStyle) {

        Drawable rtn = null;

        if (D.SDK >= 21) {
            rtn = new RippleDrawable(getRippleColorStateList(bgNormal, bgSelected),
                    XFButtonUtil.getColorStateList(bgNormal, bgSelected, capStyle),null);
        } else {
            rtn = XFButtonUtil.getColorStateList(bgNormal, bgSelected, capStyle);
        }

        return rtn;
    }

    public static ColorStateList getRippleColorStateList(int bgNormal, int bgPressed) {
        // States are matched top to bottom: pressed gives a pressed shade of the selected colour,
        // selected gives the selected colour, and anything else gives the normal one.
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_selected},
                        new int[]{}
                },
                new int[]{
                        XFColor.getPressedColorForColor(bgPressed),
                        bgPressed,
                        bgNormal
                }
        );
    }

    public static ColorStateList getTextColorStateList(int fgNormal, int fgSelected) {

        // This keeps the RGB and forces alpha to 0x40, so black 0xFF000000 becomes 0x40000000.
        int disabledNormalColor = (fgNormal & 0x00FFFFFF) | 0x40000000;

        // Pressed and selected come before disabled, so a selected button that is disabled still
        // shows the selected colour.
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_selected},
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{}
                },
                new int[]{
                        fgSelected,
                        fgSelected,
                        disabledNormalColor,
                        fgNormal
                }
        );
    }

    public static StateListDrawable getColorStateList(int normalColor, int selectedColor, int capStyle) {
        // Normal Color
        Drawable normal = XFButtonUtil.createRectangleDrawable(normalColor,capStyle);

        // Pressed Color
        Drawable pressed = XFButtonUtil.createRectangleDrawable(selectedColor,capStyle);

        StateListDrawable stateList = new StateListDrawable();
        // Selected and pressed share one rectangle, so a tapped segment looks the same as the
        // chosen one.
        stateList.addState(new int[] {android.R.attr.state_selected}, pressed);
        stateList.addState(new int[] {android.R.attr.state_pressed}, pressed);
        stateList.addState(new int[] {}, normal);

        return stateList;
    }

    public static Drawable createRectangleDrawable(int color, int capStyle) {
        return XFButtonUtil.createRectangleDrawable(color,capStyle,Paint.Style.FILL_AND_STROKE);
    }

    public static Drawable createRectangleDrawable(int color, int capStyle, Paint.Style paintStyle) {
        ShapeDrawable rtn = new ShapeDrawable(new RoundRectShape(XFButtonUtil.getRoundingForCapStyle(capStyle),null,null));
        rtn.getPaint().setColor(color);
        rtn.getPaint().setStyle(paintStyle);
        // Only STROKE shapes get an explicit width of 2 units from D.pxFloat.
        if (paintStyle == Paint.Style.STROKE)
            rtn.getPaint().setStrokeWidth(D.pxFloat(2));
        // The shape reports zero padding, which leaves spacing to the view.
        rtn.setPadding(0,0,0,0);

        return rtn;
    }

    public static float[] getRoundingForCapStyle(int capStyle) {
        int capInset = D.pxInt(2);
        float[] rtn = null;

        if (capStyle == XFButtonUtil.LEFT_CAP) {
            // Radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left, so
            // LEFT_CAP rounds the two left corners by the 2-unit inset.
            rtn = new float[] {capInset,capInset,0,0,0,0,capInset,capInset};
        } else if (capStyle == XFButtonUtil.RIGHT_CAP) {
            rtn = new float[] {0,0,capInset,capInset,capInset,capInset,0,0};
        } else if (capStyle == XFButtonUtil.FULL_CAP) {
            rtn = new float[] {capInset,capInset,capInset,capInset,capInset,capInset,capInset,capInset};
        } else {
            // NO_CAP and any unknown value both give square corners.
            rtn = new float[] {0,0,0,0,0,0,0,0};
        }

        return rtn;
    }
}
