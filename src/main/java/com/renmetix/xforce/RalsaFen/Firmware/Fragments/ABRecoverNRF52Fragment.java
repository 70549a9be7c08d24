package com.renmetix.xforce.RalsaFen.Firmware.Fragments;

import com.renmetix.xforce.RalsaFen.Firmware.ABFirmwareUpdateActivity;

import java.io.File;

/**
 * Runs the same nRF DFU as ABUpdateNRF52Fragment but reports the recovery callbacks instead.
 */
public class ABRecoverNRF52Fragment extends ABUpdateNRF52Fragment {

    public ABRecoverNRF52Fragment(String deviceAddress, String deviceName, int multiplePartIndex, File file) {
        super(deviceAddress, deviceName, multiplePartIndex, file);
    }

    //DfuProgressListener
    @Override
    public void onDfuProcessStarted(String d) {
        ABFirmwareUpdateActivity.log("onDfuProcessStarted d: " + d);
        setStatusMessage("Updating...0%");
    }

    //<-- - - - nrf dfu
    @Override
    public void onDfuCompleted(String d) {
        ABFirmwareUpdateActivity.log("onDfuCompleted d: " + d);
        setStatusMessage("Finalising...");

        // Success moves the host to its recovery-complete step.
        this.firmwareStateListener.onRecoveryDFUUpdated();
    }

    @Override
    public void onDfuAborted(String d) {
        ABFirmwareUpdateActivity.log("onDfuAborted d: " + d);
        this.firmwareStateListener.onRecoveryDFUAborted();
    }

    /**
     * Errors are reported exactly as an abort, with details only in the log.
     */
    @Override
    public void onError(String d, int i, int et, String m) {
        ABFirmwareUpdateActivity.log("onError d: " + d + " error: " + i + " et: " + et + " m: " + m);
        this.firmwareStateListener.onRecoveryDFUAborted();
    }
    //- - - -->
}
