/*
 * A FrameLayout that, while its flag is true, claims every touch gesture at the intercept step, so
 * children get ACTION_CANCEL mid-gesture or nothing at all and the layout's own onTouchEvent
 * receives the events; the flag starts false.
 */
package com.ralsafen.abble.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Set shouldInterceptAllTouchEvents to true to intercept all touch events and prevent passing
 * them down to child views.
 */

public class ABMainView extends FrameLayout {
    private boolean shouldInterceptAllTouchEvents = false;

    public ABMainView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return shouldInterceptAllTouchEvents;
    }

    public void setShouldInterceptAllTouchEvents(boolean shouldInterceptAllTouchEvents) {
        this.shouldInterceptAllTouchEvents = shouldInterceptAllTouchEvents;
    }

    public ABMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ABMainView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
