/*
 * Shows that the device firmware is current, with one button that calls OnReturnToApp on the host.
 */
package com.renmetix.xforce.RalsaFen.Firmware.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renmetix.xforce.R;
import com.google.android.material.button.MaterialButton;

/**
 * ABUpToDateFragment is used when no update exists for the device.
 */
public class ABUpToDateFragment extends ABFirmwareFragment implements View.OnClickListener {

    /**
     * ABRecoverySuccesFragment calls this method and edits the returned view, so changes to this
     * layout or to the button wiring carry into that screen too.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.ab_fragment_uptodate, container, false);

        MaterialButton button = view.findViewById(R.id.ab_return_to_app_btn);
        if(button != null) {
            button.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        firmwareStateListener.OnReturnToApp();
    }
}
