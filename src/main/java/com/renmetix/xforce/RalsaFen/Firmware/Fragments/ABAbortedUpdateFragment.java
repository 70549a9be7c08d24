/*
 * Shows a cancelled-update screen with fixed instructions and a single button that reports a lost
 * Bluetooth connection to the hosting activity. The host is bound as the listener on attach, and
 * the view stops touches from reaching anything beneath it.
 */
package com.renmetix.xforce.RalsaFen.Firmware.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsafen.abble.Fragments.ABFragment;
import com.renmetix.xforce.R;
import com.google.android.material.button.MaterialButton;

/**
 * ABAbortedUpdateFragment is used when an update has been cancelled.
 */
public class ABAbortedUpdateFragment extends ABFragment implements View.OnClickListener {

    protected ABFirmwareFragment.FirmwareStateListener firmwareStateListener;

    @Override
    public void _onAttach(Context context) {
        super._onAttach(context);
        try {
            // Any failed cast is rethrown as a ClassCastException naming the host, so a host
            // without FirmwareStateListener fails at attach rather than on the first click.
            firmwareStateListener = (ABFirmwareFragment.FirmwareStateListener)context;
        } catch (Exception e) {
            throw new ClassCastException(context.toString()
                    + " must implement FirmwareStateListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.ab_fragment_update_unavailable, container, false);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on the root view, so taps do not fall
                // through to views behind this screen.
                return true;
            }
        });

        MaterialButton returnBtn = view.findViewById(R.id.ab_return_to_app_btn);
        // The null checks let the fragment still inflate if the shared layout lacks the button or
        // the text view.
        if(returnBtn != null) {
            returnBtn.setOnClickListener(this);
        }

        TextView textView = view.findViewById(R.id.ab_textview);
        if(textView != null) {
            textView.setText("Update Cancelled\n\nPlease ensure Bluetooth is ON, the phone screen remains active and the target device is powered ON.\n\nPlease return to app to determine the status of your device, if it fails to scan and connect, it may now be in recovery mode.");
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // The return button is reported as onBluetoothLost, not OnReturnToApp.
        firmwareStateListener.onBluetoothLost();
    }
}
