/*
 * Reuses the up-to-date screen, including its return-to-app button, and only replaces its text
 * with a recovery success message.
 */
package com.renmetix.xforce.RalsaFen.Firmware.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmetix.xforce.R;

/**
 * ABRecoverySuccessFragment basically is up to date but with alternative text.
 *
 */
public class ABRecoverySuccesFragment extends ABUpToDateFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Building on the parent's view keeps its click wiring, so only the text change is added
        // here; if the text view is missing, the parent's text stays.
        TextView textView = view.findViewById(R.id.ab_textview);

        if(textView != null) {
            textView.setText("Recovery Successful! Your device should now operate as normal.");
        }

        return view;
    }
}
