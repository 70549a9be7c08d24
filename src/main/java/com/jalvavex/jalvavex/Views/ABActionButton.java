/*
 * Builds a flat, rounded action button in code from a background colour and a text colour. On API
 * 21 and later the background is a white ripple over a rounded rectangle; on earlier versions it
 * is a state list that switches to a pressed shade from ABColor. Either shape is drawn inset top
 * and bottom inside the minimum height. The text colour dims when the button is disabled.
 */
package com.jalvavex.jalvavex.Views;

import android.annotation.TargetApi;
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
import android.widget.Button;

import com.jalvavex.jalvavex.ABColor;
import com.jalvavex.jalvavex.ABConst;

public class ABActionButton extends Button
{
    /**
     * Used for inflation from XML; the styling applies only to the colour constructor below.
     */
    public ABActionButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @TargetApi(21)
    public ABActionButton(Context context, int backgroundColor, int textColor)
    {
        super(context);

        // Initialised before pxInt is used for the sizes below.
        ABConst.init(context.getResources());

        Drawable shape;

        // RippleDrawable exists from API 21 (LOLLIPOP); older platforms get the pressed-state list
        // instead.
        if (ABConst.SDK >= Build.VERSION_CODES.LOLLIPOP)
        {
            // With a null mask, the ripple is clipped to the content shape.
            shape = new RippleDrawable(this.getRippleColorStateList(), this.createShapeDrawable(backgroundColor), null);
        }
        else
        {
            shape = this.createStateDrawable(backgroundColor);
        }

        // The disabled colour shows when onClick disables the Bluetooth button.
        this.setTextColor(this.createTextColors(textColor));

        this.setMinimumHeight(ABConst.pxInt(46));
        // The shape is drawn pxInt(6) in from the top and bottom, so the visible fill is shorter
        // than the view, whose minimum height includes that inset.
        this.setBackground(new InsetDrawable(shape, 0, ABConst.pxInt(6), 0, ABConst.pxInt(6)));
        this.setPadding(ABConst.pxInt(16), 0, ABConst.pxInt(16), 0);
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        this.setTypeface(Typeface.DEFAULT_BOLD);
    }

    private Drawable createShapeDrawable(int color)
    {
        // All eight corner radii are pxInt(2), so every corner is rounded the same; null inner
        // shapes make it a solid fill.
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(new float[] { ABConst.pxInt(2), ABConst.pxInt(2), ABConst.pxInt(2), ABConst.pxInt(2), ABConst.pxInt(2), ABConst.pxInt(2), ABConst.pxInt(2), ABConst.pxInt(2)}, null, null));
        drawable.getPaint().setColor(color);
        drawable.setPadding(0, 0, 0, 0);

        return drawable;
    }

    private StateListDrawable createStateDrawable(int color)
    {
        StateListDrawable  drawable = new StateListDrawable();

        // StateListDrawable uses the first entry that matches, so the pressed entry must come
        // before the empty catch-all set.
        drawable.addState(new int[] {android.R.attr.state_pressed}, this.createShapeDrawable(ABColor.getPressedColorForColor(color)));
        drawable.addState(new int[] {}, this.createShapeDrawable(color));

        return drawable;
    }

    @TargetApi(21)
    private ColorStateList createTextColors(int textColor)
    {
        // The disabled entry comes first for the same first-match reason; the negated attribute
        // matches when the view is not enabled.
        int[] [] states = new int[] []
        {
            new int[] { - android.R.attr.state_enabled } ,
            new int[] {}
        };

        int[] colors = new int[]
        {
                ABColor.getDisabledColorForColor(textColor),
                textColor
        };

        return new ColorStateList(states , colors);
    }

    private ColorStateList  getRippleColorStateList()
    {
        int[] [] states = new int [] []
        {
            new int[] {}
        };

        // A single entry for every state: white at alpha 0x40, which is 64 of 255, about 25%.
        int[] contentEnabled = new int []
        {
            0x40ffffff
        };

        return new ColorStateList(states, contentEnabled);
    }
}
