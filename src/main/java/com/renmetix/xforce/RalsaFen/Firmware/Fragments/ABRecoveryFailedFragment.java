/*
 * Shows a failed-recovery screen whose retry button and text depend on the failure type. A retry
 * leads either to a repeated recovery or to a repeated scan, and any other click returns to the
 * app.
 */
package com.renmetix.xforce.RalsaFen.Firmware.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmetix.xforce.R;
import com.google.android.material.button.MaterialButton;

/**
 * ABRecovery failed fragment is used if the recovery operation has already failed.
 */
public class ABRecoveryFailedFragment extends ABFirmwareFragment implements View.OnClickListener{
    public static final int DEFAULT_TYPE = 0;
    public static final int SCAN_FAILED_TYPE = 1; //no eligble devices
    /**
     * Fixed at construction; DEFAULT_TYPE keeps the layout's own button label and message.
     */
    private int type = DEFAULT_TYPE; //type of failure

    public ABRecoveryFailedFragment() {
        super();
    }

    public ABRecoveryFailedFragment(int type) {
        super();
        // Example: new ABRecoveryFailedFragment(SCAN_FAILED_TYPE) shows the no-devices message,
        // labels the button "Retry Scan" and retries through onRetryRecoveryScan.
        this.type = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.ab_fragment_recovery_failed, container, false);

        MaterialButton tryAgainBtn = view.findViewById(R.id.ab_retry_recovery);
        if(tryAgainBtn != null) {
            tryAgainBtn.setOnClickListener(this);
            if(type == SCAN_FAILED_TYPE) {
                tryAgainBtn.setText("Retry Scan");
            }
        }

        MaterialButton returnBtn = view.findViewById(R.id.ab_return_to_app_btn);
        if(returnBtn != null) {
            returnBtn.setOnClickListener(this);
        }

        TextView textView = view.findViewById(R.id.ab_textview);
        if(textView != null) {
            // The text view keeps the layout's message unless the type is SCAN_FAILED_TYPE.
            if(type == SCAN_FAILED_TYPE) {
                textView.setText("No eligble devices could be found. Please ensure the device is powered on and Bluetooth is enabled. You can also try returning to the app, it is possible your device has already recovered.");
            }
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // Only clicks on the retry button are routed by type; every other click, here the return
        // button, calls OnReturnToApp.
        if(view.getId() == R.id.ab_retry_recovery) {
            // A type other than the two constants makes the retry button do nothing.
            if(type == DEFAULT_TYPE) {
                firmwareStateListener.onRetryRecovery();
            } else if(type == SCAN_FAILED_TYPE) {
                firmwareStateListener.onRetryRecoveryScan();
            }
        } else {
            firmwareStateListener.OnReturnToApp();
        }
    }
}
