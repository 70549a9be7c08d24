/*
 * Base for the firmware update screens. On attach it binds the hosting activity as the
 * FirmwareStateListener and takes the shared firmware manager and its Bluetooth manager. Its
 * default view is a common layout with a status line and a parts line. Subclasses report flow
 * events through the listener and update text through setStatusMessage.
 */
package com.renmetix.xforce.RalsaFen.Firmware.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralsafen.abble.BLE.ABBluetoothManager;
import com.renmetix.xforce.RalsaFen.Firmware.ABFirmwareManager;
import com.renmetix.xforce.R;

import java.io.File;

public class ABFirmwareFragment extends Fragment {
    /**
     * Callbacks the host activity implements to move between update steps; getSharedPreferences
     * has the same signature as Context's, so an Activity already provides it.
     */
    public interface FirmwareStateListener {
        void OnUpdateAvailable();
        void OnUpToDate();
        void OnUpdateUnavailable();
        void OnFirmwareFileDownloaded(File firmwareFile, String firmwareType);
        void OnReturnToApp();

        void onRecoveryDFUUpdated();
        void onRecoveryDFUAborted();
        void onRetryRecovery();
        void onRetryRecoveryScan();
        void onSTM32ReadyForOTA();
        void onSTM32Sent();
        void onSTM32Aborted();
        void onDFUUpdated();
        void onDFUAborted();
        void onSTM32Rebooted();
        void onBluetoothLost();

        //prefs
        SharedPreferences getSharedPreferences(String name, int mode);
    }

    protected FirmwareStateListener firmwareStateListener;
    protected ABFirmwareManager firmwareManager;
    protected ABBluetoothManager bluetoothManager;

    protected TextView statusMessage = null;
    protected TextView partsMessage = null;
    protected RelativeLayout rootLayout = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails at attach with a
            // ClassCastException naming it.
            firmwareStateListener = (FirmwareStateListener)context;
        } catch (Exception e) {
            throw new ClassCastException(context.toString()
                    + " must implement FirmwareStateListener");
        }

        firmwareManager = ABFirmwareManager.getManager();
        bluetoothManager = firmwareManager.getBluetoothManager();

        // Attaching throws unless the Bluetooth manager already exists, so it has to be created
        // before any firmware fragment attaches.
        if(bluetoothManager == null) {
            throw new IllegalStateException("ABBluetoothManager must be setup in Application onCreate() and exist for use by this time");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootLayout = (RelativeLayout) inflater.inflate(R.layout.ab_fragment_update, container, false);
        statusMessage = rootLayout.findViewById(R.id.ab_textview);
        partsMessage = rootLayout.findViewById(R.id.ab_parts_textview);

        return rootLayout;
    }

    protected void setStatusMessage(String message) {
        // Null when a subclass inflates a layout without this view or skips this onCreateView; the
        // message is then silently dropped.
        if(statusMessage != null) {
            statusMessage.setText(message);
        }
    }

}
