/*
 * Runs the same nRF52 DFU transfer as its parent but reports the outcome as a recovery. Completion
 * calls onRecoveryDFUUpdated, while an abort or any error calls onRecoveryDFUAborted. Each
 * callback logs the device address first.
 */
package com.renmetix.xforce.RalsaFen.Firmware.Fragments;

import com.renmetix.xforce.RalsaFen.Firmware.ABFirmwareUpdateActivity;

import java.io.File;

public class ABRecoverNRF52Fragment extends ABUpdateNRF52Fragment {

    public ABRecoverNRF52Fragment(String deviceAddress, String deviceName, int multiplePartIndex, File file) {
        // Arguments pass through to the parent unchanged.
        super(deviceAddress, deviceName, multiplePartIndex, file);
    }

    //DfuProgressListener
    @Override
    public void onDfuProcessStarted(String deviceAddress) {
        ABFirmwareUpdateActivity.log("onDfuProcessStarted d: " + deviceAddress);
        // Resets the visible progress to 0% when the transfer starts.
        setStatusMessage("Updating...0%");
    }

    //<-- - - - nrf dfu
    @Override
    public void onDfuCompleted(String deviceAddress) {
        ABFirmwareUpdateActivity.log("onDfuCompleted d: " + deviceAddress);
        setStatusMessage("Finalising...");

        this.firmwareStateListener.onRecoveryDFUUpdated();
    }

    @Override
    public void onDfuAborted(String deviceAddress) {
        ABFirmwareUpdateActivity.log("onDfuAborted d: " + deviceAddress);
        this.firmwareStateListener.onRecoveryDFUAborted();
    }

    @Override
    public void onError(String deviceAddress, int error, int errorType, String message) {
        ABFirmwareUpdateActivity.log("onError d: " + deviceAddress + " error: " + error + " et: " + errorType + " m: " + message);
        // Errors are not told apart from aborts; the error code and message reach only the log.
        this.firmwareStateListener.onRecoveryDFUAborted();
    }
    //- - - -->
}
