/*
 * Provides a linear layout with the same touch blocking: while the flag is true,
 * onInterceptTouchEvent claims all events from the children. The dummy listener then consumes
 * every event that reaches this layout.
 */
package com.renmetix.xforce.Views.Layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class XFLinearLayout extends LinearLayout implements XFBlockingLayout {
    private boolean shouldInterceptAllTouchEvents = false;

    public XFLinearLayout(Context context) {
        super(context);
    }

    public XFLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XFLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setShouldInterceptAllTouchEvents(boolean shouldInterceptAllTouchEvents) {
        this.shouldInterceptAllTouchEvents = shouldInterceptAllTouchEvents;
    }

    @Override
    public void setDummyTouchListener() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The flag starts false, so children get touches normally; setting it true routes each
        // event to this layout's own touch handling instead.
        return shouldInterceptAllTouchEvents;
    }
}
