/*
 * Builds a bold text button whose background is a slightly rounded rectangle, either filled
 * (SOLID) or outlined (OUTLINE), inset 6 px top and bottom. On SDK 21 and up the rectangle sits
 * inside a RippleDrawable; below that a StateListDrawable shows a darker pressed rectangle. Text
 * colour changes through a colour state list when the button is disabled.
 */
package com.renmetix.xforce.Views.Buttons;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.widget.Button;

import com.ralsafen.abble.ABColor;
import com.renmetix.xforce.D;
import com.renmetix.xforce.XFColor;

public class XFActionButton extends Button {

    public enum Style {
        SOLID,
        OUTLINE
    };

    private Style buttonStyle = Style.SOLID;
    private Paint.Style paintStyle = Paint.Style.FILL_AND_STROKE;

    // constructor
    public XFActionButton(Context context, int bgColor, int fgColor, Style style) {
        super(context);

        buttonStyle = style;

        if (buttonStyle == Style.SOLID) {
            paintStyle = Paint.Style.FILL_AND_STROKE;
        } else {
            // STROKE draws only the outline, whose width XFButtonUtil sets for stroked shapes.
            paintStyle = Paint.Style.STROKE;
        }

        Drawable bg;

        if (D.SDK >= 21) {
            Drawable bgMask = null;

            // With no mask the ripple is clipped to the drawn content, which is only the outline
            // ring here, so a filled mask lets it cover the whole inside.
            if (buttonStyle == Style.OUTLINE) {
                bgMask = XFButtonUtil.createRectangleDrawable(bgColor, XFButtonUtil.FULL_CAP, Paint.Style.FILL);
            }

            bg = new RippleDrawable(getRippleColorStateList(),
                    XFButtonUtil.createRectangleDrawable(bgColor,XFButtonUtil.FULL_CAP,paintStyle),bgMask);
        } else {
            bg = getColorStateList(bgColor);
        }

        this.setTextColor(getTextColorStateList(fgColor));
        this.setMinimumHeight(D.pxInt(46));

        // The inset makes the visible shape 12 px shorter than the view, while the touch area
        // keeps the full height of at least 46.
        this.setBackground(new InsetDrawable(bg,0,D.pxInt(6),0,D.pxInt(6)));
        this.setPadding(D.pxInt(8),0, D.pxInt(8),0);
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX,D.pxInt(16));
        this.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public XFActionButton(Context context, int bgColor, int fgColor) {
        this(context, bgColor, fgColor, Style.SOLID);
    }

    /**
     * A single catch-all state gives a translucent white ripple in every state.
     */
    private ColorStateList getRippleColorStateList() {
        return new ColorStateList(new int[][] {
                new int[] {},
        }, new int[] {
                0x40FFFFFF,
        });
    }

    private ColorStateList getTextColorStateList(int normalColor) {
        int disabledColor = ABColor.getDisabledColorForColor(normalColor);

        // The disabled entry must come first because the empty state set matches anything.
        return new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{}
                },
                new int[]{
                        disabledColor,
                        normalColor
                }
        );
    }

    private StateListDrawable getColorStateList(int normalColor) {
        // Normal Color
        Drawable normal = XFButtonUtil.createRectangleDrawable(normalColor, XFButtonUtil.FULL_CAP, paintStyle);

        // Pressed Color
        int pressedColor = XFColor.getPressedColorForColor(normalColor);
        // The two-argument overload always fills, so below SDK 21 the pressed look is solid even
        // for OUTLINE; the cast holds because createRectangleDrawable builds a ShapeDrawable.
        ShapeDrawable pressed = (ShapeDrawable)XFButtonUtil.createRectangleDrawable(pressedColor, XFButtonUtil.FULL_CAP);

        StateListDrawable stateList = new StateListDrawable();

        stateList.addState(new int[] {android.R.attr.state_pressed}, pressed);
        stateList.addState(new int[] {}, normal);

        return stateList;
    }

}
