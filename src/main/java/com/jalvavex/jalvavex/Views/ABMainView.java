/*
 * A FrameLayout that a caller can switch to swallow touches. While the flag is set, it claims
 * every gesture before its children see it. The flag starts as false.
 */
package com.jalvavex.jalvavex.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class ABMainView extends FrameLayout
{
    private boolean   shouldInterceptAllTouchEvents = false;

    public ABMainView(Context context) {
        super(context);
    }


    public ABMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ABMainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes the gesture away from the children and sends it to this view's own
        // onTouchEvent.
        return this.shouldInterceptAllTouchEvents;
    }

    public void setShouldInterceptAllTouchEvents(boolean shouldInterceptAllTouchEvents) {
        this.shouldInterceptAllTouchEvents = shouldInterceptAllTouchEvents;
    }
}
