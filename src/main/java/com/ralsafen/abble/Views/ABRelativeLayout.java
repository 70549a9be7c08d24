package com.ralsafen.abble.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

/**
 * This class allows proportional movement of RelativeLayouts.
 * The yFraction property translates the layout vertically by a fraction of its own height.
 */

public class ABRelativeLayout extends RelativeLayout {
    /**
     * Always call setYFraction to modify yFraction, so that the translation is applied.
     */
    float yFraction = 0;
    /**
     * Never cleared once set, so at most one pre-draw listener is ever registered for this layout.
     */
    ViewTreeObserver.OnPreDrawListener preDrawListener = null;

    public ABRelativeLayout(Context context) {
        super(context);
    }

    public float getYFraction()
    {
        return this.yFraction;
    }

    /**
     * The translation is fraction times height. For example, 0.5 on a 400 px view moves it down
     * 200 px, and -1 moves it up by its full height.
     */
    public void setYFraction(float fraction)
    {
        this.yFraction = fraction;
        if (getHeight() == 0) {
            // The view has not been laid out yet; apply the fraction once it has been.
            if (preDrawListener == null) {
                preDrawListener = new YFractionPreDrawListener(this);
                getViewTreeObserver().addOnPreDrawListener(
                    preDrawListener);
            }

        } else {
            // Uses the height at call time. A later resize is not reflected until the next call.
            setTranslationY(fraction * getHeight());

        }
    }

    public ABRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ABRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
