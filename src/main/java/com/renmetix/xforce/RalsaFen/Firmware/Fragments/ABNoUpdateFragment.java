/*
 * Shows why an update cannot be offered, with a button that tells the host to return to the app.
 * An optional message replaces the layout's own text.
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
 * ABNoUpdatefragment is used if an update can't be determined.
 */
public class ABNoUpdateFragment extends ABFirmwareFragment implements View.OnClickListener {

    /**
     * Hides the inherited statusMessage, which this class leaves unset, so the inherited
     * setStatusMessage does nothing here; the message is written straight to this field's view.
     */
    private TextView statusMessage = null;
    private String message = null;

    public ABNoUpdateFragment() {
        super();
    }

    public ABNoUpdateFragment(String message) {
        super();
        this.message = message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.ab_fragment_update_unavailable, container, false);

        MaterialButton returnBtn = view.findViewById(R.id.ab_return_to_app_btn);
        if(returnBtn != null) {
            returnBtn.setOnClickListener(this);
        }

        statusMessage = view.findViewById(R.id.ab_textview);

        // A null message keeps the layout's default text.
        if(statusMessage != null && message != null) {
            statusMessage.setText(message);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        firmwareStateListener.OnReturnToApp();
    }
}
