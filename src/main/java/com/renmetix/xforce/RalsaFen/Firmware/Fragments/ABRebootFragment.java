/*
 * Counts down sixty seconds while the device reboots, refreshing a status line every second. When
 * the count ends, it shows a connection-test message and tells the host through onSTM32Rebooted.
 */
package com.renmetix.xforce.RalsaFen.Firmware.Fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmetix.xforce.R;

/**
 * ABReboot fragment is used to count down until device is ready for next step...
 */
public class ABRebootFragment extends ABFirmwareFragment {

    private CountDownTimer countDownTimer = null;

    public ABRebootFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.ab_fragment_rebooting, container, false);

        this.rootLayout = (RelativeLayout) v;
        // Status text goes to ab_textview2 in this layout, so the inherited setStatusMessage
        // writes there too.
        this.statusMessage = this.rootLayout.findViewById(R.id.ab_textview2);

        return rootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The null check keeps a resume from restarting the countdown. The timer is not cancelled
        // on pause or stop, only on destroy.
        if(countDownTimer == null) {
            countDownTimer = new CountDownTimer(60000, 1000) {
                public void onTick(long millisUntilFinished) {
                    if(statusMessage != null) {
                        // Integer division truncates the remaining time to whole seconds and
                        // prints them before a fixed ":00"; 45,300 ms shows as "45:00".
                        statusMessage.setText(String.format("Rebooting...\n\n%02d:00", (int)(millisUntilFinished / 1000)));
                    }
                }

                // Runs once after 60,000 ms unless onDestroy has cancelled the timer, and it is
                // the only place this fragment advances the flow.
                public void onFinish() {
                    if(statusMessage != null) {
                        statusMessage.setText("Testing connection...");
                    }
                    //callback
                    firmwareStateListener.onSTM32Rebooted();
                }
            }.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null if the fragment is destroyed before it ever resumes.
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
