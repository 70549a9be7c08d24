/*
 * Lets the user edit the valve-opening percentage of each customisable preset and save them all to
 * the device over Bluetooth. Clicking a segment loads its value into the number picker, and
 * turning the picker rewrites the selected segment's label and value. Pressing save sends one
 * write per preset through the comms manager, disables the save button and starts a five-second
 * timeout; each "PMManualUpdate" event bus notification then counts one acknowledgement. When the
 * count reaches the number of presets, the timeout is cancelled, a "PMManualRead" notification is
 * posted and the fragment asks to be dismissed; if the timeout fires first, the state is reset and
 * an error toast is shown.
 */
package com.renmetix.xforce.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.renmetix.xforce.Bluetooth.XFCommsManager;
import com.renmetix.xforce.D;
import com.renmetix.xforce.Notifications.XFNotification;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Bars.XFNavigationBar;
import com.renmetix.xforce.Views.Bars.XFSegmentedBar;
import com.renmetix.xforce.Views.Bars.XFValveCustomiseBar;
import com.renmetix.xforce.Views.Bars.XFValveOpenBar;
import com.renmetix.xforce.Views.Text.XFControlLabel;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XFCustomiseFragment extends XFModalFragment implements XFNavigationBar.Delegate, XFSegmentedBar.OnSegmentChangedListener, NumberPicker.OnValueChangeListener  {
    public static final String TAG = "XFCustomiseFragment";

    XFNavigationBar navigationBar;
    XFValveOpenBar valveOpenBar;
    NumberPicker numberPicker;

    /**
     * True only between a save press and either all acknowledgements arriving or the timeout
     * firing; notifications outside that window are ignored.
     */
    private boolean waitingOnWriteSuccess = false;
    /**
     * Acknowledgements counted for the current save round; reset to zero on each save and on
     * failure.
     */
    private int successfulWrites = 0;
    /**
     * Posted with a 5000 ms delay on save; if it runs before every acknowledgement has arrived,
     * the save is treated as failed.
     */
    private Runnable writeTimeout = new Runnable() {
        @Override
        public void run() {
            writeFailed();
        }
    };
    /**
     * Bound to the looper of the thread that constructs the fragment; it only schedules and
     * cancels the save timeout.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole lifetime so onNotification can receive write
        // acknowledgements. It is unregistered in onDestroy, where a pending save timeout is dropped.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Cancels a pending timeout so writeFailed cannot run after the fragment is destroyed.
        mHandler.removeCallbacks(writeTimeout);
    }

    @Override
    protected View onCreateContentView(FrameLayout container, LayoutInflater inflater) {
        Activity a = getActivity();
        LinearLayout contentLayout = new LinearLayout(a);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        navigationBar = new XFNavigationBar(a, XFNavigationBar.Action.BACK, XFNavigationBar.Action.SAVE);
        navigationBar.setText(R.string.valve_control_customise);
        navigationBar.setDelegate(this);

        int sidePadding = D.pxInt(10);

        TextView label = new XFControlLabel(a);
        label.setText(R.string.valve_control_label);
        label.setGravity(Gravity.LEFT);
        label.setPadding(sidePadding, D.pxInt(20), sidePadding, D.pxInt(4));

        valveOpenBar = new XFValveCustomiseBar(a);
        // Segment 1 is preselected so the picker below can take its starting value from it.
        valveOpenBar.selectSegment(1);
        valveOpenBar.setListener(this);
        valveOpenBar.setPadding(sidePadding, 0, sidePadding, 0);

        numberPicker = new NumberPicker(a);
        numberPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return value + "%";
            }
        });
        // The picker is limited to the manual-mode percentage range, and its starting value is the
        // preselected segment's value.
        numberPicker.setMinValue(D.MIN_MANUAL_MODE_PERCENT_SETTING);
        numberPicker.setMaxValue(D.MAX_MANUAL_MODE_PERCENT_SETTING);
        numberPicker.setValue(valveOpenBar.getSegment(valveOpenBar.getSelectedIndex()).getValue());
        numberPicker.setOnValueChangedListener(this);

        //Clears the input filters of the picker's internal text field via reflection.
        // This relies on the private field name mInputText.
        try {
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText)f.get(numberPicker);
            inputText.setFilters(new InputFilter[0]);
        } catch (Exception e) {}

        contentLayout.addView(navigationBar, D.MATCH_PARENT, D.pxInt(D.NAV_BAR_SIZE_DP));
        contentLayout.addView(label, D.MATCH_PARENT, D.WRAP_CONTENT);
        contentLayout.addView(valveOpenBar, D.MATCH_PARENT, D.pxInt(D.SEGMENT_BAR_SIZE_DP));
        contentLayout.addView(numberPicker, D.MATCH_PARENT, D.WRAP_CONTENT);

        return contentLayout;
    }

    @Override
    public void onSegmentClicked(XFSegmentedBar viewBar, XFSegmentedBar.Segment segment) {
        // NumberPicker.setValue does not call the value-change listener, so selecting a segment
        // only shows its value and never rewrites that segment.
        numberPicker.setValue(segment.getValue());
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        int selectedSegment = valveOpenBar.getSelectedIndex();
        // Segments 0 and 4 are never changed from the picker; only the segments between them take
        // the new value.
        if(selectedSegment != 0 && selectedSegment != 4) {
            // Clamped to the manual-mode range as well, so a value above the maximum is stored as
            // the maximum.
            newVal = Math.max(D.MIN_MANUAL_MODE_PERCENT_SETTING, Math.min(D.MAX_MANUAL_MODE_PERCENT_SETTING, newVal));
            // The replacement segment carries the value as a label with a percent sign and as a
            // number, so 40 gives the label "40%" and the value 40.
            XFSegmentedBar.Segment updated = new XFSegmentedBar.Segment(newVal+"%", ""+newVal, newVal);
            valveOpenBar.updateButtonTextFromSegment(updated, selectedSegment);
        }
    }

    @Override
    public boolean consumedBackPressed() {
        // A hardware back press takes the same path as the bar's back button, and returning true
        // marks it as handled.
        OnNavigationBarAction(navigationBar, XFNavigationBar.Action.BACK);
        return true;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotification(XFNotification notification) {
        if(waitingOnWriteSuccess && "PMManualUpdate".equals(notification.getNotification())) {
            this.successfulWrites++;

            // Exact equality means the dismissal runs once, on the last expected acknowledgement;
            // the flag is cleared right after, so later notifications are ignored.
            if(successfulWrites == D.CUSTOMISABLE_PRESETS) {
                mHandler.removeCallbacks(writeTimeout);
                waitingOnWriteSuccess = false;
                EventBus.getDefault().post(new XFNotification("PMManualRead"));
                fragmentListener.fragmentRequestsDismiss(this, null, true);
            }
        }
    }

    private void writeFailed() {
        waitingOnWriteSuccess = false;
        successfulWrites = 0;
        mHandler.removeCallbacks(writeTimeout);
        // Re-enables save so the user can retry.
        navigationBar.setEnabledRightButton(true);
        Toast.makeText(getActivity(), "Failed to save to Varex device, please try again.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void OnNavigationBarAction(XFNavigationBar bar, XFNavigationBar.Action item) {
        if(item == XFNavigationBar.Action.BACK) {
            fragmentListener.fragmentRequestsDismiss(this, null, true);
        } else if(item == XFNavigationBar.Action.SAVE) {
            // Save stays disabled until success dismisses the fragment or writeFailed re-enables
            // it, so two save rounds cannot overlap.
            navigationBar.setEnabledRightButton(false);
            waitingOnWriteSuccess = true;
            this.successfulWrites = 0;
            XFCommsManager connectManager = XFCommsManager.getManager();
            // Segment indexes 1 to CUSTOMISABLE_PRESETS map to device preset slots starting at 0:
            // segment 1 goes to slot 0, segment 2 to slot 1, and so on.
            for(int i = 1; i <= D.CUSTOMISABLE_PRESETS; i++) {
                connectManager.writeManualModePreset(i - 1, valveOpenBar.getSegment(i).getValue());
            }

            //5 second timeout for data.
            mHandler.postDelayed(writeTimeout, 5000);
        }
    }
}
