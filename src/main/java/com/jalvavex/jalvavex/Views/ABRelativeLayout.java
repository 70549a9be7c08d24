/*
 * A RelativeLayout that exposes its vertical offset as a fraction of its own height through
 * getYFraction and setYFraction. For example, a fraction of 0.5 at a height of 800 gives a
 * translationY of 400.
 */
package com.jalvavex.jalvavex.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public class ABRelativeLayout extends RelativeLayout
{
    float   yFraction                                   = 0;
    ViewTreeObserver.OnPreDrawListener preDrawListener  = null;

    public ABRelativeLayout(Context context) {
        super(context);
    }

    public ABRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ABRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public float getYFraction()
    {
        return this.yFraction;
    }

    public void setYFraction(float fraction)
    {
        this.yFraction = fraction;

        // Before layout the height is 0, and the product would be 0 whatever the fraction.
        if (this.getHeight() == 0)
        {
            // Not laid out yet: apply the fraction once the height is known
            if (this.preDrawListener == null)
            {
                this.preDrawListener = new PreDrawCallback(this);
                this.getViewTreeObserver().addOnPreDrawListener(this.preDrawListener);
            }
        }
        else
        {
            this.setTranslationY(this.getHeight() * fraction);
        }
    }
}
