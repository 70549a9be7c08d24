/*
 * Stacks an up and a down button vertically and turns holding either one into repeated calls to a
 * Delegate with the direction and this control's index. A touch down fires immediately, again
 * after 500 ms, then every 150 ms while the same button stays pressed. Lifting or cancelling
 * removes the pending repeat.
 */
package com.renmetix.xforce.Views.Buttons;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renmetix.xforce.D;

public class XFUpDownButton extends LinearLayout implements View.OnTouchListener {

    Button upButton;
    Button downButton;
    int index;
    Delegate delegate;
    Button targetButton;

    private final int mInitialRepeatDelay = 500;
    private final int mNormalRepeatDelay = 150;
    /**
     * The Handler is created on the constructing thread, so repeats run on that thread's looper.
     */
    private Handler mHandler = new Handler();
    private final Runnable repeatRunnable = new Runnable() {
        public void run() {
            // The pressed check stops the repeating even if no up event removed the callback.
            if (targetButton.isPressed()) {
                onTouchRepeat(targetButton);
                mHandler.postDelayed(repeatRunnable, mNormalRepeatDelay);
            }
        }
    };

    // constructor
    public XFUpDownButton(Context context) {
        super(context);
        this.setOrientation(LinearLayout.VERTICAL);

        // Initialise buttons
        upButton = new Button(context);
        downButton = new Button(context);

        // Set notifications
        upButton.setOnTouchListener(this);
        downButton.setOnTouchListener(this);

        // Add buttons
        this.addView(upButton,D.MATCH_PARENT,D.pxInt(48));
        this.addView(downButton,D.MATCH_PARENT,D.pxInt(48));
    }

    // public methods
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    // callbacks
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if(v == upButton || v == downButton) {
            switch(e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    targetButton = (Button) v;
                    onTouchRepeat(targetButton);
                    // Holding for one second fires at 0, 500, 650, 800 and 950 ms.
                    mHandler.postDelayed(repeatRunnable, mInitialRepeatDelay);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mHandler.removeCallbacks(repeatRunnable);
                    break;
            }
        }

        // Returning false lets the Button handle the touch as well, which keeps the pressed state
        // that repeatRunnable checks.
        return false;
    }

    public void onTouchRepeat(Button button) {

        if(delegate != null) {
            // The direction is true for the up button, and with no delegate a repeat does nothing.
            delegate.onArrowRepeatTouch((button == upButton),index);
        }
    }

    public interface Delegate {
        void onArrowRepeatTouch(boolean up, int index);
    }
}
