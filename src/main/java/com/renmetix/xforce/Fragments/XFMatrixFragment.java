/*
 * Builds, in code, a screen for editing four matrix presets: a row with an enable toggle and cloud
 * icon, a compact valve progress view and a band-snap button, then a preset selector, a dot bar
 * for the triggered preset, range bars for RPM, throttle and speed, and a valve setting control.
 * Each user edit is sent to the XFPresetsManager singleton against the preset selected in
 * presetsBar. updateBarsForData pushes a preset's stored values back into the controls, both on
 * segment clicks and on EventBus notifications for the selected preset. Live readings from
 * updateRangeNeedles are queued as eased steps, which processAnimationTick applies to each bar's
 * seek needle one step per tick.
 */
package com.renmetix.xforce.Fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renmetix.xforce.Bluetooth.XFStructs;
import com.renmetix.xforce.D;
import com.renmetix.xforce.GeoHelpers.XFMatrixModeData;
import com.renmetix.xforce.GeoHelpers.XFPresetsManager;
import com.renmetix.xforce.Notifications.XFNotification;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Bars.XFMatrixDotBar;
import com.renmetix.xforce.Views.Bars.XFRangeSeekBar;
import com.renmetix.xforce.Views.Bars.XFSegmentedBar;
import com.renmetix.xforce.Views.Compound.XFBandSnapView;
import com.renmetix.xforce.Views.Compound.XFMatrixValveSetting;
import com.renmetix.xforce.Views.Compound.XFPresetEnableView;
import com.renmetix.xforce.Views.Compound.XFRangeSeekLabelBar;
import com.renmetix.xforce.Views.Compound.XFSpeedSeekLabelBar;
import com.renmetix.xforce.Views.Layout.XFFragmentLayout;
import com.renmetix.xforce.Views.Layout.XFRelativeLayout;
import com.renmetix.xforce.Views.Progress.XFValveProgressView;
import com.renmetix.xforce.XFMainActivity;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XFMatrixFragment extends XFFragment implements XFRangeSeekBar.OnRangeSeekBarChangeListener<Integer>, XFSegmentedBar.OnSegmentChangedListener, XFMatrixValveSetting.Delegate, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    public static final String TAG = "XFMatrixFragment";
    /**
     * Divisors of a bar's maximum that give the half-width of a snapped band; with a maximum of
     * 100 they give half-widths of 10, 20 and 40.
     */
    private static final float SMALL_BAND_SNAP_DIVISION = 10;
    private static final float MEDIUM_BAND_SNAP_DIVISION = 5;
    private static final float LARGE_BAND_SNAP_DIVISION = 2.5F;

    ViewGroup wrappingLayout;
    XFFragmentLayout rootLayout;
    XFSegmentedBar presetsBar;
    XFMatrixDotBar matrixDotBar;
    XFRangeSeekLabelBar rpmBar;
    XFRangeSeekLabelBar throttleBar;
    XFRangeSeekLabelBar speedBar;
    XFMatrixValveSetting valveSetting;
    XFPresetEnableView presetEnableView;
    XFValveProgressView valveProgressView;
    Button bandSnapButton;

    /**
     * Latest live readings, stored by updateRangeNeedles and used as band centres by doBandSnap;
     * they are zero until the first reading arrives.
     */
    int currentRPM;
    int currentThrottle;
    int currentSpeed;
    /**
     * Starts at -1 so the first updateTriggeredPreset call with any other index redraws the dot
     * bar.
     */
    int currentTrigger = -1;

    boolean waitingForFullUpdate = false;
    int fullUpdateCount = 0;

    /**
     * Pending needle positions per bar; the last element is the current target and also the
     * baseline for the next eased sequence.
     */
    private ArrayList<Integer> rpmSteps = new ArrayList<>();
    private ArrayList<Integer> throttleSteps = new ArrayList<>();
    private ArrayList<Integer> speedSteps = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration lasts from onCreate to onDestroy, so notifications can arrive while no view
        // exists; onNotification guards on presetsBar for that case.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In debug mode the matrix presets are loaded up front, because preset 0 is read below to
        // fill the controls.
        if (D.isGEODebug()) {
            XFPresetsManager.getManager().ensureMatrixPresetsLoaded();
        }

        D.logd(TAG, "onCreateview");

        Activity activity = getActivity();
        rootLayout = new XFFragmentLayout(activity);

        LinearLayout controlsLayout = new LinearLayout(activity);
        presetEnableView = new XFPresetEnableView(activity);
        presetEnableView.setOnCheckChangedListener(this);
        presetEnableView.getCloudIcon().setOnClickListener(this);
        // The enable view sits left and the band-snap view right; the two weight-1 spacers split
        // the leftover width evenly and keep the valve progress view centred between them.
        LinearLayout.LayoutParams enableLP = new LinearLayout.LayoutParams(D.pxInt(80), D.MATCH_PARENT);
        enableLP.gravity = Gravity.BOTTOM;
        enableLP.bottomMargin = D.pxInt(10);
        controlsLayout.addView(presetEnableView, enableLP);
        View spacer = new View(activity);
        LinearLayout.LayoutParams spacerLP = new LinearLayout.LayoutParams(D.MATCH_PARENT, D.MATCH_PARENT, 1);
        controlsLayout.addView(spacer, spacerLP);

        valveProgressView = new XFValveProgressView(activity, XFValveProgressView.Size.COMPACT);
        valveProgressView.setReduceSizeBy(D.pxInt(200));
        LinearLayout.LayoutParams valveProgressLP = new LinearLayout.LayoutParams(D.WRAP_CONTENT, D.WRAP_CONTENT);
        valveProgressLP.gravity = Gravity.CENTER_HORIZONTAL;
        valveProgressLP.bottomMargin = D.pxInt(10);
        controlsLayout.addView(valveProgressView, valveProgressLP);

        spacer = new View(activity);
        spacerLP = new LinearLayout.LayoutParams(D.MATCH_PARENT, D.MATCH_PARENT, 1);
        controlsLayout.addView(spacer, spacerLP);

        XFBandSnapView bandSnapView = new XFBandSnapView(activity);
        LinearLayout.LayoutParams bandSnapLP = new LinearLayout.LayoutParams(D.pxInt(80), D.WRAP_CONTENT);
        bandSnapLP.gravity = Gravity.BOTTOM;
        bandSnapLP.bottomMargin = D.pxInt(10);
        controlsLayout.addView(bandSnapView, bandSnapLP);
        bandSnapButton = bandSnapView.getSnapButton();
        bandSnapButton.setOnClickListener(this);

        rootLayout.addView(controlsLayout, D.MATCH_PARENT, D.WRAP_CONTENT);

        LinearLayout otherLayout = new LinearLayout(activity);
        otherLayout.setOrientation(LinearLayout.VERTICAL);

        ArrayList<XFSegmentedBar.Segment> segments = new ArrayList<>();
        XFSegmentedBar.Segment seg = new XFSegmentedBar.Segment("1", "1");
        segments.add(seg);
        seg = new XFSegmentedBar.Segment("2", "2");
        segments.add(seg);
        seg = new XFSegmentedBar.Segment("3", "3");
        segments.add(seg);
        seg = new XFSegmentedBar.Segment("4", "4");
        segments.add(seg);
        presetsBar = new XFSegmentedBar(activity, segments);
        presetsBar.setListener(this);
        // Segment indices 0 to 3 are what getSelectedIndex returns, and they are used directly as
        // preset numbers for the manager.
        otherLayout.addView(presetsBar, D.MATCH_PARENT, D.pxInt(32));

        matrixDotBar = new XFMatrixDotBar(activity);
        otherLayout.addView(matrixDotBar, D.MATCH_PARENT, D.pxInt(5));

        rpmBar = new XFRangeSeekLabelBar(activity);
        // The initial selection set here is replaced when updateBarsForData runs at the end of
        // view creation.
        rpmBar.setRangeValues(D.MIN_RPM_RANGE, D.MAX_RPM_RANGE);
        rpmBar.setSelectedMinMaxValues(0, 1000);
        rpmBar.setStepValue(100, 1000);
        rpmBar.setOnRangeSeekBarChangeListener(this, false);
        rpmBar.setTitleText(R.string.matrix_rpm);
        rpmBar.setSelectedSeekValue(0,false);
        otherLayout.addView(rpmBar, D.MATCH_PARENT, D.WRAP_CONTENT);

        throttleBar = new XFRangeSeekLabelBar(activity);
        throttleBar.setRangeValues(D.MIN_THROTTLE_RANGE, D.MAX_THROTTLE_RANGE);
        throttleBar.setSelectedMinMaxValues(0, 10);
        throttleBar.setStepValue(5, 10);
        throttleBar.setOnRangeSeekBarChangeListener(this, false);
        throttleBar.setTitleText(R.string.matrix_throttle);
        // Renders the seek value with a percent sign, so a reading of 45 shows as "45%".
        throttleBar.setSeekValueFormat("%s%%");
        throttleBar.setSelectedSeekValue(0,false);
        otherLayout.addView(throttleBar, D.MATCH_PARENT, D.WRAP_CONTENT);

        // The speed bar uses a subclass and sets no range or title here, unlike the RPM and
        // throttle bars.
        speedBar = new XFSpeedSeekLabelBar(activity);
        speedBar.setOnRangeSeekBarChangeListener(this, false);
        otherLayout.addView(speedBar, D.MATCH_PARENT, D.WRAP_CONTENT);

        valveSetting = new XFMatrixValveSetting(activity);
        valveSetting.setDelegate(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(D.MATCH_PARENT, D.WRAP_CONTENT);
        lp.topMargin = D.pxInt(4);
        otherLayout.addView(valveSetting, lp);

        rootLayout.addView(otherLayout, D.MATCH_PARENT, D.WRAP_CONTENT);

        rootLayout.setValveProgressView(valveProgressView);
        rootLayout.setOtherLayout(otherLayout);

        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(rootLayout, D.MATCH_PARENT, D.MATCH_PARENT);

        // Populate the bars from the first preset
        XFPresetsManager manager = XFPresetsManager.getManager();
        // Fills the controls from preset 0 once every control they touch exists; updateBarsForData
        // dereferences them without checks.
        XFMatrixModeData data = manager.getMatrixModeDataForPreset(0);
        updateBarsForData(data);

        wrappingLayout = rootLayout.getAsFlexiblePositionLayout(activity, scrollView);

        final XFRelativeLayout connectingLayout = (XFRelativeLayout) inflater.inflate(R.layout.view_waiting_for_mode, wrappingLayout, false);
        // The overlay takes every touch event so the controls beneath it cannot be used until the
        // lockout is lifted.
        connectingLayout.setShouldInterceptAllTouchEvents(true);
        connectingLayout.setDummyTouchListener();
        TextView connectingStatus = (TextView)connectingLayout.findViewById(R.id.xf_connecting_status);
        if (connectingStatus != null) {
            connectingStatus.setText("Varex is attempting to connect to the vehicle...");
        }

        wrappingLayout.addView(connectingLayout, D.MATCH_PARENT, D.MATCH_PARENT);
        // lockoutView and contentView are the inherited fields that showLockoutMode switches
        // between; here the fragment starts in lockout.
        lockoutView = connectingLayout;
        contentView = scrollView;

        showLockoutMode(true);

        return wrappingLayout;
    }

    /**
     * Returns the selector to the first preset and calls onSegmentClicked itself so the controls
     * reload preset 0's data; it does nothing before the view exists or if segment 0 is missing.
     */
    public void resetForDisconnect() {
        if (presetsBar != null) {
            XFSegmentedBar.Segment segment = presetsBar.getSegment(0);
            if (segment != null) {
                presetsBar.selectSegment(0);
                onSegmentClicked(presetsBar, segment);
            }
        }
    }

    @Override
    protected XFValveProgressView getValveProgressView() {
        return valveProgressView;
    }

    // XFRangeSeekBar delegate
    @Override
    public void onRangeSeekBarValuesChanged(XFRangeSeekBar<Integer> bar, Integer minValue, Integer maxValue, XFRangeSeekBar.Thumb pressedThumb, boolean isDragging) {
        D.logd("t", "onRangeSeekBarValuesChanged minValue: " + minValue + " maxValue: " + maxValue + " pressedThumb: " + pressedThumb + " isDraggig: " + isDragging);

        // Values are committed only once the drag ends, so the manager gets one update per gesture
        // instead of one per intermediate position.
        if (isDragging) {
            return;
        }

        XFPresetsManager manager = XFPresetsManager.getManager();
        XFMatrixModeData data = manager.getMatrixModeDataForPreset(presetsBar.getSelectedIndex());
        // Takes the value of the thumb that moved; any pressedThumb other than MAX, including
        // null, uses minValue.
        int newValue = (pressedThumb == XFRangeSeekBar.Thumb.MAX) ? maxValue : minValue;
        // Slider codes passed to the manager are 0 for RPM, 1 for throttle and 2 for speed; a bar
        // owned by none of the three stays at -1 and nothing is sent.
        int sliderType = -1;
        if (rpmBar.ownsSeekBar(bar)) {
            sliderType = 0;
        } else if (throttleBar.ownsSeekBar(bar)) {
            sliderType = 1;
        } else if (speedBar.ownsSeekBar(bar)) {
            sliderType = 2;
        }
        if (sliderType >= 0) {
            manager.updateMatrixSliderValue(data, sliderType, pressedThumb, newValue);
        }
    }

    // XFSegment delegate
    @Override
    public void onSegmentClicked(XFSegmentedBar segmentedBar, XFSegmentedBar.Segment segment) {
        XFPresetsManager manager = XFPresetsManager.getManager();
        // Loads the clicked segment's preset, so the controls follow the selection without writing
        // anything back.
        XFMatrixModeData data = manager.getMatrixModeDataForPreset(segment.getIndex());
        updateBarsForData(data);
    }

    // XFMatrixValveSetting delegate
    @Override
    public void onValveSettingChanged(int valve, int position) {
        XFPresetsManager manager = XFPresetsManager.getManager();
        // Valve edits are applied to the preset currently selected in presetsBar.
        manager.updateValveSetting(manager.getMatrixModeDataForPreset(presetsBar.getSelectedIndex()), valve, position);
    }

    // CompoundButton delegate
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        XFPresetsManager manager = XFPresetsManager.getManager();
        manager.updateMatrixPresetEnabled(manager.getMatrixModeDataForPreset(presetsBar.getSelectedIndex()), isChecked);
    }

    // View.OnClickListener
    @Override
    public void onClick(View v) {
        // Two sources share this handler: the band-snap button, and the cloud icon, which opens a
        // modal fragment only when the host activity is XFMainActivity.
        if (v == bandSnapButton) {
            doBandSnap();
        } else if (presetEnableView != null && presetEnableView.getCloudIcon() == v) {
            Activity activity = getActivity();
            if (activity instanceof XFMainActivity) {
                ((XFMainActivity)activity).showModalFragment(new XFMatrixCloudFragment());
            }
        }
    }

    public void updateTriggeredPreset(int newTrigger) {
        // Redraws only when the index changes; before the view exists the call is ignored and
        // currentTrigger stays unchanged, so the same index redraws once the dot bar is present.
        if (newTrigger != currentTrigger && matrixDotBar != null) {
            currentTrigger = newTrigger;
            matrixDotBar.selectSegment(newTrigger);
        }
    }

    /**
     * The bars are snapped first, and the struct is then filled from the bars' selected values, so
     * it carries the clamped ranges the user now sees.
     */
    private void doBandSnap() {
        updateRangeOnBar(rpmBar, currentRPM, D.MIN_RPM_RANGE, D.MAX_RPM_RANGE);
        updateRangeOnBar(throttleBar, currentThrottle, D.MIN_THROTTLE_RANGE, D.MAX_THROTTLE_RANGE);
        updateRangeOnBar(speedBar, currentSpeed, D.MIN_SPEED_RANGE, D.MAX_SPEED_RANGE);

        // The inside setting 0 and outside setting 4 are applied to both the on-screen valve
        // control and the struct, keeping them in step.
        byte inside = 0;
        byte outside = 4;
        valveSetting.setInsideSegmentPreset(inside);
        valveSetting.setOutsideSegmentPreset(outside);

        XFStructs.MatrixModeData data = new XFStructs.MatrixModeData();
        data.valveSettings().setValveSettingInsideSetting(inside);
        data.valveSettings().setValveSettingOutsideSetting(outside);
        // RPM is sent in units of 50, so a selection of 3000 becomes 60; every value is narrowed
        // to a byte, which keeps its low 8 bits.
        data.setMinRPM((byte)(rpmBar.getSelectedMinValue()/50));
        data.setMaxRPM((byte)(rpmBar.getSelectedMaxValue()/50));
        data.setMinThrottle((byte)throttleBar.getSelectedMinValue());
        data.setMaxThrottle((byte)throttleBar.getSelectedMaxValue());
        data.setMinSpeed((byte)speedBar.getSelectedMinValue());
        data.setMaxSpeed((byte)speedBar.getSelectedMaxValue());
        XFPresetsManager manager = XFPresetsManager.getManager();
        // The manager gets both the selected preset's stored data and the snapped struct.
        manager.updateMatrixPresetBandSnap(manager.getMatrixModeDataForPreset(presetsBar.getSelectedIndex()), data);
    }

    /**
     * Centres the band on currentValue and clamps it to [min, max]. For example, with a maximum of
     * 100 and the medium setting, the range is 100/5 = 20, so a reading of 90 selects 70 to
     * min(100, 110) = 100. Fractional bounds are truncated by the int casts.
     */
    private void updateRangeOnBar(XFRangeSeekLabelBar bar, int currentValue, int min, int max) {
        // Get the band snap preference
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preference is read on every snap, so a change in settings applies to the next snap;
        // when it is absent, "1" (medium) is used.
        String bandSize = sharedPrefs.getString("xf_pref_band_size", "1");

        float divisor = 0;

        if (bandSize.equals("0")) {
            // Small band
            divisor = SMALL_BAND_SNAP_DIVISION;
        } else if (bandSize.equals("1")) {
            // Medium band
            divisor = MEDIUM_BAND_SNAP_DIVISION;
        } else if (bandSize.equals("2")) {
            // Large band
            divisor = LARGE_BAND_SNAP_DIVISION;
        }

        // An unknown band size snaps to a zero-width band
        float range = (divisor == 0) ? 0 : (float)max/divisor;
        bar.setSelectedMinMaxValues((int)Math.max(min, currentValue - range), (int)Math.min(max, currentValue + range));
    }

    /**
     * Stores the raw readings for band snap before queueing the animated steps that move the
     * needles.
     */
    public void updateRangeNeedles(int rpm, int throttle, int speed) {
        currentRPM = rpm;
        currentThrottle = throttle;
        currentSpeed = speed;

        updateRangeNeedle(rpmSteps, rpm);
        updateRangeNeedle(throttleSteps, throttle);
        updateRangeNeedle(speedSteps, speed);
    }

    private void updateRangeNeedle(ArrayList<Integer> needleSteps, int value) {
        // The eased sequence starts from the last queued target, or from 0 before any reading; a
        // repeated value adds no steps.
        int previousValue = 0;
        if (needleSteps.size() > 0) {
            previousValue = needleSteps.get(needleSteps.size()-1).intValue();
            if (value == previousValue) {
                return;
            }
        }
        addEaseOutValuesToArray(needleSteps, previousValue, value, 10, 15);
    }

    @Override
    protected boolean hasTickAnimations() {
        // updateBarWithTick leaves the final step in place, so once a bar has had a reading its
        // queue keeps one element and this keeps returning true.
        return super.hasTickAnimations() || rpmSteps.size() > 0 || throttleSteps.size() > 0 || speedSteps.size() > 0;
    }

    @Override
    protected void processAnimationTick() {
        super.processAnimationTick();

        updateBarWithTick(rpmSteps, rpmBar);
        updateBarWithTick(throttleSteps, throttleBar);
        updateBarWithTick(speedSteps, speedBar);
    }

    private void updateBarWithTick(ArrayList<Integer> needleSteps, XFRangeSeekLabelBar bar) {
        int size = needleSteps.size();
        if (size > 0) {
            // The head step is removed only while more follow; the last one is read without
            // removal, so the bar is set to the target on every later tick and the target stays as
            // the next baseline.
            int value = (size == 1) ? needleSteps.get(0) : needleSteps.remove(0);
            bar.setSelectedSeekValue(value,false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotification(XFNotification notification) {
        // Only "PMMatrixUpdatedPreset" is handled; its userInfo "value" is the changed preset's
        // index, and the controls are reloaded only when that preset is the one on screen.
        if ("PMMatrixUpdatedPreset".equals(notification.getNotification())) {
            if (notification.getUserInfo() == null) {
                return;
            }
            int preset = notification.getUserInfo().getInt("value");
            if (presetsBar == null) {
                return;
            }
            if (preset == presetsBar.getSelectedIndex()) {
                XFPresetsManager manager = XFPresetsManager.getManager();
                XFMatrixModeData data = manager.getMatrixModeDataForPreset(preset);
                updateBarsForData(data);
            }
        }
    }

    /**
     * Copies a preset's enabled flag, valve settings and the three ranges into the controls
     * without notifying the manager; every control must already exist.
     */
    private void updateBarsForData(XFMatrixModeData data) {
        presetEnableView.setChecked(data.getEnabled());
        int inside = data.getValveInsideSetting();
        int outside = data.getValveOutsideSetting();

        valveSetting.setInsideSegmentPreset(inside);
        valveSetting.setOutsideSegmentPreset(outside);
        rpmBar.setSelectedMinMaxValues(data.getMinRPM(), data.getMaxRPM());
        throttleBar.setSelectedMinMaxValues(data.getMinThrottle(), data.getMaxThrottle());
        speedBar.setSelectedMinMaxValues(data.getMinSpeed(), data.getMaxSpeed());
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }
}
