/*
 * Keeps a selected integer range and a needle value inside rangeMin..rangeMax and maps them to x
 * positions on a track inset by the padding and the thumb radius. A touch-down picks the nearer
 * thumb within touchRadius. Move events snap that thumb to the step and report only when
 * notifyWhileDragging is on and the value changed. Up or cancel always reports once. Programmatic
 * changes go through setSelected, whose order of clamps keeps the minimum at or below the maximum.
 * onDraw paints the track, the selected segment, the needle and both thumbs from the same
 * value-to-x mapping.
 */
package com.renmetix.xforce.Views.Bars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renmetix.xforce.D;
import com.renmetix.xforce.XFColor;

/**
 * Two-thumb range bar with a live needle. The bar is inflated, so T carries no type at run time:
 * values are whole numbers and come back as Integer. The thumbs snap to the step while dragged;
 * the setters only clamp and never call the listener.
 */
public class XFRangeSeekBar<T extends Number> extends View {

    public enum Thumb {
        MIN,
        MAX
    }

    /**
     * The last flag is true for reports while dragging, false when the thumb is released.
     */
    public interface OnRangeSeekBarChangeListener<T extends Number> {
        void onRangeSeekBarValuesChanged(XFRangeSeekBar<T> bar, T minValue, T maxValue, XFRangeSeekBar.Thumb thumb, boolean isDragging);
    }

    /**
     * Values are in range units, not pixels. While rangeMin <= rangeMax, rangeMin <= selectedMin
     * <= selectedMax <= rangeMax holds after every setter and drag.
     */
    private int rangeMin = 0;
    private int rangeMax = 100;
    private int selectedMin = 0;
    private int selectedMax = 100;
    private int seekValue = 0;
    private int step = 1;

    /**
     * Non-null only from a down that hit a thumb until the matching up or cancel; onDraw also uses
     * it to colour the pressed thumb.
     */
    private Thumb pressedThumb = null;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;

    /**
     * thumbRadius insets both ends of the track so thumbs at the limits are drawn whole;
     * touchRadius is the larger hit distance used on touch-down.
     */
    private int thumbRadius = D.pxInt(10);
    private int touchRadius = D.pxInt(24);
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public XFRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setRangeValues(T min, T max) {
        // intValue truncates, so a fractional bound such as 2.7 becomes 2.
        rangeMin = min.intValue();
        rangeMax = max.intValue();
        // The current selection is re-fitted to the new range, e.g. 0..100 becomes 20..80 when the
        // range changes to 20..80.
        setSelected(selectedMin, selectedMax);
    }

    public T getSelectedMinValue() {
        return toValue(selectedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(selectedMax);
    }

    public void setSelectedMinMaxValues(T min, T max) {
        setSelected(min.intValue(), max.intValue());
    }

    /**
     * Moves the needle. The caller eases the value itself, so it is drawn where it is given.
     */
    public void setSelectedSeekValue(T value, boolean animate) {
        seekValue = clamp(value.intValue(), rangeMin, rangeMax);
        invalidate();
    }

    /**
     * Dragged thumbs land on multiples of stepValue from the range minimum. The count is the bar's
     * default band width; the bar itself does not use it.
     */
    public void setStepValue(T stepValue, int iterationCount) {
        // A step below 1 becomes 1, so xToSteppedValue never divides by zero.
        step = Math.max(1, stepValue.intValue());
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public OnRangeSeekBarChangeListener<T> getListener() {
        return listener;
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    @SuppressWarnings("unchecked")
    private T toValue(int value) {
        return (T) Integer.valueOf(value);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private void setSelected(int min, int max) {
        // Min is clamped first and max is then clamped to selectedMin..rangeMax, so a reversed
        // pair such as (70, 30) ends as 70..70.
        selectedMin = clamp(min, rangeMin, rangeMax);
        selectedMax = clamp(max, selectedMin, rangeMax);
        seekValue = clamp(seekValue, rangeMin, rangeMax);
        invalidate();
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackWidth() {
        // At least 1 px, so before layout, with a width of 0, the pixel-to-value division still
        // has a nonzero divisor.
        return Math.max(1, getWidth() - getPaddingRight() - thumbRadius - trackLeft());
    }

    private float valueToX(int value) {
        // Example: range 0..100, value 25, track left 30 px, width 200 px gives 30 + 0.25 * 200 =
        // 80. An empty range puts every value at the left end.
        float fraction = (rangeMax == rangeMin) ? 0 : (float)(value - rangeMin) / (rangeMax - rangeMin);
        return trackLeft() + fraction * trackWidth();
    }

    private int xToSteppedValue(float x) {
        float fraction = (x - trackLeft()) / trackWidth();
        // Steps are counted from rangeMin and rounded: range 0..100, step 10, fraction 0.34 gives
        // 3.4, rounded to 3, so the value is 30. With range 0..95 and a fraction of 1, 9.5 rounds
        // to 10 and gives 100, and the clamp brings it back to 95. A touch left of the track
        // clamps to rangeMin in the same way.
        int steps = Math.round(fraction * (rangeMax - rangeMin) / step);
        return clamp(rangeMin + steps * step, rangeMin, rangeMax);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize lets the parent's spec shrink or replace the preferred D.pxInt(200) by
        // D.pxInt(40).
        setMeasuredDimension(resolveSize(D.pxInt(200), widthMeasureSpec), resolveSize(D.pxInt(40), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        float x = event.getX();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float minDistance = Math.abs(x - valueToX(selectedMin));
                float maxDistance = Math.abs(x - valueToX(selectedMax));
                // Returning false on a down means the rest of that gesture is not delivered to
                // this view.
                if (Math.min(minDistance, maxDistance) > touchRadius) {
                    return false;
                }
                // Thumbs on top of each other: take the one that still has room to move.
                if (minDistance == maxDistance) {
                    // Example: both thumbs at rangeMax gives MIN, which can still move left;
                    // anywhere else MAX is taken.
                    pressedThumb = (selectedMax == rangeMax) ? Thumb.MIN : Thumb.MAX;
                } else {
                    pressedThumb = (minDistance < maxDistance) ? Thumb.MIN : Thumb.MAX;
                }
                // Keeps a scrolling parent from taking the drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                // Move events are consumed even with no thumb pressed; the listener fires only if
                // the value changed and notifying while dragging is on.
                if (pressedThumb != null && moveThumbTo(x) && notifyWhileDragging) {
                    notifyListener(true);
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null) {
                    // Cancel also applies the last x. The report goes out even when nothing moved,
                    // and before pressedThumb is cleared, so the listener learns which thumb it
                    // was.
                    moveThumbTo(x);
                    notifyListener(false);
                    pressedThumb = null;
                    invalidate();
                }
                return true;
        }

        return false;
    }

    /**
     * Returns true when the pressed thumb moved. A thumb can't pass the other one.
     */
    private boolean moveThumbTo(float x) {
        int value = xToSteppedValue(x);
        int oldMin = selectedMin;
        int oldMax = selectedMax;

        if (pressedThumb == Thumb.MIN) {
            // Example: with max at 40, dragging min to 60 leaves min at 40.
            selectedMin = Math.min(value, selectedMax);
        } else {
            selectedMax = Math.max(value, selectedMin);
        }

        invalidate();
        return oldMin != selectedMin || oldMax != selectedMax;
    }

    private void notifyListener(boolean isDragging) {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(), pressedThumb, isDragging);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Thumbs are drawn last, so they sit on top of the track, the segment and the needle.
        float cy = getHeight() / 2f;
        float left = trackLeft();
        float right = left + trackWidth();
        float minX = valueToX(selectedMin);
        float maxX = valueToX(selectedMax);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(D.pxInt(4));
        paint.setColor(XFColor.XF_GREY);
        canvas.drawLine(left, cy, right, cy, paint);
        paint.setColor(XFColor.APP_RED);
        canvas.drawLine(minX, cy, maxX, cy, paint);

        float seekX = valueToX(seekValue);
        paint.setStrokeWidth(D.pxInt(2));
        paint.setColor(XFColor.BTN_BLUE);
        canvas.drawLine(seekX, getPaddingTop(), seekX, getHeight() - getPaddingBottom(), paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressedThumb == Thumb.MIN ? XFColor.DEFAULT_TEXT : XFColor.WHITE_SMOKE);
        canvas.drawCircle(minX, cy, thumbRadius, paint);
        paint.setColor(pressedThumb == Thumb.MAX ? XFColor.DEFAULT_TEXT : XFColor.WHITE_SMOKE);
        canvas.drawCircle(maxX, cy, thumbRadius, paint);
    }
}
