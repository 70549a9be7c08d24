/*
 * Builds a bold 14sp action button in code from a fill color and a text color. The fill is a
 * rounded shape, wrapped in a ripple on Lollipop and later or in a pressed/normal state list
 * before it, then inset vertically inside the view. Disabled text takes a derived color, and the
 * AttributeSet constructor applies none of this styling.
 */
package com.ralsafen.abble.Views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

import com.ralsafen.abble.ABColor;
import com.ralsafen.abble.ABConst;

public class ABActionButton extends AppCompatButton {

    public ABActionButton(Context context, int backgroundColor, int textColor) {
        super(context);
        ABConst.init(context.getResources());

        // With no mask layer the ripple stays within the rounded shape it wraps; the pre-Lollipop
        // state list instead swaps in a pressed fill color.
        Drawable backgroundDrawable = ABConst.SDK >= Build.VERSION_CODES.LOLLIPOP ?
            new RippleDrawable(getRippleColorStateList(), createRoundedDrawable(backgroundColor), null) :
            createStateDrawable(backgroundColor);
        setTextColor(createTextColorStateList(textColor));

        setMinimumHeight(ABConst.pxInt(46));
        // The 6-unit insets at top and bottom make the filled shape 12 units shorter than the
        // view, e.g. 46 − 6 − 6 = 34 at the minimum height.
        setBackground(new InsetDrawable(backgroundDrawable, 0, ABConst.pxInt(6), 0, ABConst.pxInt(6)));
        // Must follow setBackground, which replaces the view's padding with the background's own
        // padding; set earlier, these 16-unit side paddings would be lost.
        setPadding(ABConst.pxInt(16), 0, ABConst.pxInt(16), 0);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setTypeface(Typeface.DEFAULT_BOLD);
    }

    private Drawable createRoundedDrawable(int backgroundColor) {
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(new float[] {
            ABConst.pxInt(2), ABConst.pxInt(2), ABConst.pxInt(2), ABConst.pxInt(2),
            ABConst.pxInt(2), ABConst.pxInt(2), ABConst.pxInt(2), ABConst.pxInt(2)
        }, null, null));
        drawable.getPaint().setColor(backgroundColor);
        drawable.setPadding(0, 0, 0, 0);
        return drawable;
    }

    private StateListDrawable createStateDrawable(int backgroundColor) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed }, createRoundedDrawable(ABColor.getPressedColorForColor(backgroundColor)));
        drawable.addState(new int[] { }, createRoundedDrawable(backgroundColor));
        return drawable;
    }

    private ColorStateList getRippleColorStateList() {
        // One empty state set matches every state, so the ripple is always white at alpha 0x40,
        // about a quarter opacity.
        return new ColorStateList(new int[][] { new int[] {} }, new int[] { 0x40FFFFFF });
    }

    private ColorStateList createTextColorStateList(int textColor) {
        // ColorStateList picks the first matching entry, so the not-enabled state must come before
        // the empty catch-all, which would otherwise match a disabled button as well.
        int[][] states = new int[][] {
            new int[] { -android.R.attr.state_enabled },
            new int[] {}
        };

        int[] colors = new int[] {
            ABColor.getDisabledColorForColor(textColor),
            textColor
        };
        return new ColorStateList(states, colors);
    }

    public ABActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
