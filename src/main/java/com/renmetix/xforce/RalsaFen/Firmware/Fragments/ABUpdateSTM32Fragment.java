/*
 * Sends an STM32 firmware image over Bluetooth and reports the result. switchToStartOTAUI swaps in
 * a layout whose button, when pressed, hides itself and calls onSTM32ReadyForOTA; a caller then
 * invokes OnReadyToUpdate, which reads the whole file into memory and hands it to
 * bluetoothManager.writeBigDataToDevice on the serial TX characteristic, with this fragment as
 * listener. The write's progress, success and failure callbacks update the status text and notify
 * firmwareStateListener.
 */
package com.renmetix.xforce.RalsaFen.Firmware.Fragments;

import android.view.View;

import com.ralsafen.abble.BLE.ABBluetoothManager;
import com.renmetix.xforce.RalsaFen.Firmware.ABFirmwareUpdateActivity;
import com.renmetix.xforce.Bluetooth.XFOTAVarexDevice;
import com.renmetix.xforce.D;
import com.renmetix.xforce.R;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class ABUpdateSTM32Fragment extends ABFirmwareFragment implements ABBluetoothManager.OnWriteBigDataListener, View.OnClickListener {

    /**
     * Zero means a single-part update; a positive value adds "part N of 2" to the messages.
     */
    int multiplePartIndex = 0;

    public boolean waitingToStart = true;

    public File updateFile;

    public ABUpdateSTM32Fragment(int multiplePartIndex, File updateFile) {
        this.multiplePartIndex = multiplePartIndex;
        this.updateFile = updateFile;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (multiplePartIndex > 0) {
            setStatusMessage("Preparing device for part " + multiplePartIndex + " of 2...");
            partsMessage.setVisibility(View.VISIBLE);
            partsMessage.setText("Part " + multiplePartIndex + " of 2");
        } else {
            setStatusMessage("Preparing device...");
        }
    }

    public void switchToStartOTAUI() {
        rootLayout.removeAllViews();
        View root = getLayoutInflater().inflate(R.layout.ab_fragment_stm32_ota, rootLayout, false);
        // The button found by the ab_return_to_app_btn id is the one that starts OTA.
        MaterialButton start_ota_btn = root.findViewById(R.id.ab_return_to_app_btn);
        start_ota_btn.setOnClickListener(this);
        rootLayout.addView(root, D.MATCH_PARENT, D.MATCH_PARENT);
    }

    @Override
    public void onClick(View view) {
        //start OTA
        view.setVisibility(View.INVISIBLE);
        firmwareStateListener.onSTM32ReadyForOTA();
    }

    /**
     * The mtu argument is only logged; the write call below does not use it.
     */
    public void OnReadyToUpdate(int mtu) {
        waitingToStart = false;

        ABFirmwareUpdateActivity.log("OnReadyToUpdate with mtu: " + mtu);

        InputStream inputStream = null;

        try {

            inputStream = new FileInputStream(updateFile);
            int read = 0;

            byte[] buffer = new byte[1024];
            // The array is sized from the file length cast to int, and the loop copies each read
            // of up to 1024 bytes at the running offset until read returns -1.
            byte[] data = new byte[(int) updateFile.length()];
            int offset = 0;

            while ((read = inputStream.read(buffer)) > 0) {
                System.arraycopy(buffer, 0, data, offset, read);
                offset += read;
            }

            ABFirmwareUpdateActivity.log("writing bytes: " + offset + " file: " + updateFile.length());

            bluetoothManager.writeBigDataToDevice(XFOTAVarexDevice.SERIAL_TX_PORT_UUID, data, 70, this);
        } catch (Exception e) {
            ABFirmwareUpdateActivity.log("OnReadyToUpdate e: " + e);
        } finally {

            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                ABFirmwareUpdateActivity.log("OnReadyToUpdate io: " + e);
            }
        }
    }

    @Override
    public void onProgressChanged(int percent) {
        // A value of 100 is shown as 99% so the text does not claim completion before
        // onBigWriteSuccess switches it to verifying.
        if (percent >= 100) {
            setStatusMessage("Updating...99%\n(Progress may pause, please wait)");
        } else {
            setStatusMessage(String.format("Updating...%d%%\n(Progress may pause, please wait)", percent));
        }
    }

    @Override
    public void onBigWriteSuccess(UUID characteristicUUID, int totalWritten) {
        ABFirmwareUpdateActivity.log("onBigWriteSuccess: " + characteristicUUID + " wrote: " + totalWritten);
        setStatusMessage("Verifying update...");
        firmwareStateListener.onSTM32Sent();
    }

    @Override
    public void onBigWriteFailed(UUID characteristicUUID, Throwable e) {
        ABFirmwareUpdateActivity.log("onBigWriteFailed: " + characteristicUUID + " thrown: " + e);
        firmwareStateListener.onSTM32Aborted();
    }

    @Override
    public boolean needsProgressUpdates() {
        return true;
    }
}
