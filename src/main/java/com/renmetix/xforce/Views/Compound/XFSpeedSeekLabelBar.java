/*
 * Shows one speed range selector in either km/h or mph, depending on the "xf_pref_units"
 * preference, by stacking two ordinary label bars and hiding one. The metric bar holds the
 * authoritative values: getters read it, outside listeners attach to it, and setters write km/h to
 * it and a converted mph value to the imperial bar. Drags on the imperial bar come back through
 * this class's own listener method, are converted to km/h, written to the metric bar and reported
 * to the metric bar's listener. The base views are never built, so base setters that would touch
 * them are overridden as no-ops.
 */
package com.renmetix.xforce.Views.Compound;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renmetix.xforce.D;
import com.renmetix.xforce.Notifications.XFSettingChanged;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Bars.XFRangeSeekBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XFSpeedSeekLabelBar extends XFRangeSeekLabelBar implements XFRangeSeekBar.OnRangeSeekBarChangeListener<Integer> {
    XFRangeSeekLabelBar metricBar;
    XFRangeSeekLabelBar imperialBar;

    /**
     * MILES_CONVERT turns km/h into mph and KM_CONVERT turns mph into km/h. Results are truncated
     * by int casts, so a round trip can lose a unit: 25 km/h gives 15.53, which truncates to 15
     * mph; 15 mph gives 24.14, which truncates to 24 km/h.
     */
    private static final float MILES_CONVERT = 0.621371F;
    private static final float KM_CONVERT = 1.60934F;

    public XFSpeedSeekLabelBar(Context context) {
        super(context);

        metricBar = new XFRangeSeekLabelBar(context);
        metricBar.setRangeValues(D.MIN_SPEED_RANGE, D.MAX_SPEED_RANGE);
        metricBar.setSelectedMinMaxValues(0, 25);
        metricBar.setStepValue(5, 25);
        metricBar.setTitleText(R.string.matrix_speed);
        metricBar.setSeekValueFormat("%skm/h");
        metricBar.setSelectedSeekValue(0, false);

        imperialBar = new XFRangeSeekLabelBar(context);
        imperialBar.setRangeValues(0, 158);
        imperialBar.setSelectedMinMaxValues(0, 15);
        imperialBar.setStepValue(1, 15);
        imperialBar.setTitleText(R.string.matrix_speed);
        imperialBar.setSeekValueFormat("%smph");
        imperialBar.setSelectedSeekValue(0, false);
        // Only the imperial bar reports to this class; the metric bar's listener slot is left for
        // outside callers through setOnRangeSeekBarChangeListener.
        imperialBar.setOnRangeSeekBarChangeListener(this, false);

        addView(imperialBar, D.MATCH_PARENT, D.WRAP_CONTENT);
        addView(metricBar, D.MATCH_PARENT, D.WRAP_CONTENT);

        // Called here so the right bar is visible before any setting-change event arrives.
        checkMeasurementState();
    }

    @Override
    protected boolean skipCreatingViews() {
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Events are received only between attach and detach; the matching unregister is in
        // onDetachedFromWindow.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSettingChanged(XFSettingChanged event) {
        if (event.getKey().equals("xf_pref_units")) {
            checkMeasurementState();
        }
    }

    private void checkMeasurementState() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Any stored value other than "1", including the default "0", shows the metric bar.
        final String measurementSystem = sharedPrefs.getString("xf_pref_units", "0");
        final String IMPERIAL = "1";

        if (measurementSystem.equals(IMPERIAL)) {
            imperialBar.setVisibility(VISIBLE);
            metricBar.setVisibility(GONE);
        }
        else {
            imperialBar.setVisibility(GONE);
            metricBar.setVisibility(VISIBLE);
        }
    }

    public boolean ownsSeekBar(XFRangeSeekBar seekBar) {
        return metricBar.ownsSeekBar(seekBar) || imperialBar.ownsSeekBar(seekBar);
    }

    public void setTitleText(int titleId) {
        //empty method
    }

    public void setSeekValueFormat(String valueFormat) {
        //empty method
    }

    public void setRangeValues(int minValue, int maxValue) {
        //empty method
    }

    public void setStepValue(int stepValue, int iterationCount) {
        //empty method
    }

    public void setOnRangeSeekBarChangeListener(XFRangeSeekBar.OnRangeSeekBarChangeListener<Integer> listener, boolean notifyWhileDragging) {
        metricBar.setOnRangeSeekBarChangeListener(listener, notifyWhileDragging);
    }

    public XFRangeSeekBar.OnRangeSeekBarChangeListener<Integer> getOnRangeSeekBarChangeListener() {
        return metricBar.getOnRangeSeekBarChangeListener();
    }

    public void onRangeSeekBarValuesChanged(XFRangeSeekBar<Integer> bar, Integer minValue, Integer maxValue,
                                            XFRangeSeekBar.Thumb whichThumb, boolean isIndirectlyChanged) {
        // Only changes reported with isIndirectlyChanged false are mirrored. Dragging the imperial
        // max thumb to 15 mph sets the metric max to (int)(15 * 1.60934) = 24 km/h and keeps the
        // current metric min.
        if (!isIndirectlyChanged) {
            if (whichThumb == XFRangeSeekBar.Thumb.MAX) {
                metricBar.setSelectedMinMaxValues(metricBar.getSelectedMinValue(),
                        (int)(maxValue * KM_CONVERT));
            }
            else if (whichThumb == XFRangeSeekBar.Thumb.MIN) {
                metricBar.setSelectedMinMaxValues((int)(minValue * KM_CONVERT),
                        metricBar.getSelectedMaxValue());
            }

            //in internal usages we are not calling imperialBar listener so we must call metricBar listener
            XFRangeSeekBar.OnRangeSeekBarChangeListener<Integer> listener = metricBar.getOnRangeSeekBarChangeListener();
            if (listener != null) {
                listener.onRangeSeekBarValuesChanged(metricBar.getInternalBar(), metricBar.getSelectedMinValue(),
                        metricBar.getSelectedMaxValue(), whichThumb, false);
            }
        }
    }

    public void setSelectedSeekValue(int value, boolean animate) {
        metricBar.setSelectedSeekValue(value, animate);
        // For example, 100 km/h sets the imperial bar to (int)(100 * 0.621371) = 62 mph.
        imperialBar.setSelectedSeekValue((int)(value * MILES_CONVERT), animate);
    }

    public void setSelectedMinMaxValues(int minValue, int maxValue) {
        metricBar.setSelectedMinMaxValues(minValue, maxValue);
        imperialBar.setSelectedMinMaxValues((int)(minValue * MILES_CONVERT), (int)(maxValue * MILES_CONVERT));
    }

    public int getSelectedMinValue() {
        return metricBar.getSelectedMinValue();
    }

    public int getSelectedMaxValue() {
        return metricBar.getSelectedMaxValue();
    }
}
