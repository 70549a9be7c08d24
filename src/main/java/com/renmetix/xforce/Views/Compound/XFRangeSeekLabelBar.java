/*
 * Builds a vertical compound view with a horizontal row on top, holding a capitalised title and a
 * bold animated value label, and an inflated range seek bar below it that takes the remaining
 * weight. Most public methods forward straight to the seek bar, while setSelectedSeekValue updates
 * both the value label and the bar so the two stay in step. Subclasses can return true from
 * skipCreatingViews to get an empty vertical layout. In that case none of the inner views exist,
 * and every forwarding method would dereference null unless the subclass overrides it.
 */
package com.renmetix.xforce.Views.Compound;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmetix.xforce.D;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Bars.XFRangeSeekBar;
import com.renmetix.xforce.Views.Text.XFAnimatedTextView;
import com.renmetix.xforce.XFColor;

public class XFRangeSeekLabelBar extends LinearLayout {
    public static final int RPM_BAR = 0;
    public static final int THROTTLE_BAR = 1;
    public static final int SPEED_BAR = 2;

    private XFAnimatedTextView valueLabel;
    private TextView titleLabel;
    private XFRangeSeekBar<Integer> rangeSeekBar;
    private LinearLayout labelsLayout;
    private String valueFormat = "%d";

    public XFRangeSeekLabelBar(Context context) {
        this(context, null);
    }

    public XFRangeSeekLabelBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XFRangeSeekLabelBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(LinearLayout.VERTICAL);

        // skipCreatingViews runs inside this constructor, before any subclass field initialisers
        // or constructor body have run, so an override must return a value that does not depend on
        // subclass instance state.
        if (skipCreatingViews())
            return;

        labelsLayout = new LinearLayout(context);
        labelsLayout.setOrientation(LinearLayout.HORIZONTAL);

        int padding = D.pxInt(10);
        int paddingBottom = D.pxInt(2);
        titleLabel = new TextView(context);
        titleLabel.setTextColor(XFColor.DEFAULT_TEXT);
        titleLabel.setGravity(Gravity.CENTER);
        titleLabel.setSingleLine();
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, D.pxInt(16));
        titleLabel.setAllCaps(true);
        titleLabel.setPadding(D.pxInt(6), padding, D.pxInt(5), paddingBottom);

        valueLabel = new XFAnimatedTextView(context);
        valueLabel.setTextColor(XFColor.BTN_BLUE);
        valueLabel.setGravity(Gravity.CENTER);
        valueLabel.setSingleLine();
        valueLabel.setTypeface(Typeface.DEFAULT_BOLD);
        valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, D.pxInt(16));
        valueLabel.setPadding(0, padding, 0, paddingBottom);

        labelsLayout.addView(titleLabel, D.WRAP_CONTENT, D.WRAP_CONTENT);
        labelsLayout.addView(valueLabel, D.WRAP_CONTENT, D.WRAP_CONTENT);
        // The root of view_range_bar must be an XFRangeSeekBar, or this cast throws
        // ClassCastException. Inflating with this as parent but attachToRoot false only resolves
        // layout parameters, and addView below replaces them with its own.
        rangeSeekBar = (XFRangeSeekBar<Integer>)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_range_bar, this, false);

        addView(labelsLayout, new LayoutParams(D.WRAP_CONTENT, D.WRAP_CONTENT));
        // The weight of 1 lets the seek bar take the vertical space left over after the label row.
        addView(rangeSeekBar, new LayoutParams(D.MATCH_PARENT, D.WRAP_CONTENT, 1.0F));
    }

    /**
     * Compares by reference, so a listener receiving a bar instance can tell whether it belongs to
     * this widget.
     */
    public boolean ownsSeekBar(XFRangeSeekBar seekBar) {
        return rangeSeekBar == seekBar;
    }

    protected XFRangeSeekBar<Integer> getInternalBar() {
        return rangeSeekBar;
    }

    protected boolean skipCreatingViews() {
        return false;
    }

    public void setTitleText(int titleId) {
        titleLabel.setText(titleId);
    }

    public void setSeekValueFormat(String valueFormat) {
        valueLabel.valueFormat = valueFormat;
    }

    public void setSelectedSeekValue(int value, boolean animate) {
        valueLabel.valueChange(value);
        rangeSeekBar.setSelectedSeekValue(value, animate);
    }

    public void setRangeValues(int minValue, int maxValue) {
        rangeSeekBar.setRangeValues(minValue, maxValue);
    }

    public int getSelectedMinValue() {
        return rangeSeekBar.getSelectedMinValue();
    }

    public int getSelectedMaxValue() {
        return rangeSeekBar.getSelectedMaxValue();
    }

    public void setSelectedMinMaxValues(int minValue, int maxValue) {
        rangeSeekBar.setSelectedMinMaxValues(minValue, maxValue);
    }

    public void setStepValue(int stepValue, int iterationCount) {
        rangeSeekBar.setStepValue(stepValue, iterationCount);
    }

    public void setOnRangeSeekBarChangeListener(XFRangeSeekBar.OnRangeSeekBarChangeListener<Integer> listener, boolean notifyWhileDragging) {
        // The listener and the notify-while-dragging flag are set together on the inner bar, so
        // one call configures both.
        rangeSeekBar.setOnRangeSeekBarChangeListener(listener);
        rangeSeekBar.setNotifyWhileDragging(notifyWhileDragging);
    }

    public XFRangeSeekBar.OnRangeSeekBarChangeListener<Integer> getOnRangeSeekBarChangeListener() {
        return rangeSeekBar.getListener();
    }

}
