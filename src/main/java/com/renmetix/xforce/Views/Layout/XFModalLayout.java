/*
 * Provides a frame layout whose translation can be set as a fraction of its own width or height,
 * and which can consume touches through a dummy listener. Each axis keeps its last fraction. If
 * the view has no size yet, applying that fraction is deferred to a one-shot pre-draw listener
 * that re-runs the setter with the stored value.
 */
package com.renmetix.xforce.Views.Layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class XFModalLayout extends FrameLayout {
    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;
    /**
     * There is one listener per axis, so deferring X does not disturb a pending Y.
     */
    private ViewTreeObserver.OnPreDrawListener xPreDrawListener = null;
    private float yFraction = 0;
    private float xFraction = 0;

    public XFModalLayout(Context context) {
        super(context);
    }

    public XFModalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XFModalLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDummyTouchListener() {
        // Consumes every touch that reaches this layout, so those touches do not pass to views
        // behind it.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    public void setYFraction(float fraction) {
        yFraction = fraction;
        if (getHeight() == 0) {
            // Not laid out yet: apply the fraction once the view is about to be drawn
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself before re-calling the setter, so it fires
                        // once; returning true lets the current frame draw.
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        setYFraction(yFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
        }
        else {
            // A height of 600 px and a fraction of 0.5 move the view down 300 px; negative
            // fractions move it up.
            setTranslationY(getHeight() * fraction);
        }
    }

    public float getYFraction() {
        return yFraction;
    }

    public void setXFraction(float fraction) {
        xFraction = fraction;
        if (getWidth() == 0) {
            // Not laid out yet: apply the fraction once the view is about to be drawn
            if (xPreDrawListener == null) {
                xPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        getViewTreeObserver().removeOnPreDrawListener(xPreDrawListener);
                        setXFraction(xFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(xPreDrawListener);
            }
        }
        else {
            // The X axis follows the same rule: a width of 400 px and a fraction of -1 move the
            // view 400 px to the left, fully past its own bounds.
            setTranslationX(getWidth() * fraction);
        }
    }

    public float getXFraction() {
        return xFraction;
    }


}
