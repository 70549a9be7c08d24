/*
 * Runs a Nordic DFU update of one device from a zip file and turns the library's progress
 * callbacks into status text for this fragment. Progress listening lasts from onResume to onPause,
 * and a caller must invoke OnDFUModeReady to start the DFU service, whose controller abortUpdate
 * later uses. onDfuProcessStarted stores the file, MAC and name in private preferences and
 * onDfuCompleted removes them, so onError reports an abort when a MAC is stored and otherwise
 * reports the update as unavailable. Outcomes go to firmwareStateListener.
 */
package com.renmetix.xforce.RalsaFen.Firmware.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.renmetix.xforce.RalsaFen.Firmware.ABDFUService;
import com.renmetix.xforce.RalsaFen.Firmware.ABFirmwareUpdateActivity;
import com.renmetix.xforce.XFApplication;

import java.io.File;

import no.nordicsemi.android.dfu.DfuController;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class ABUpdateNRF52Fragment extends ABFirmwareFragment implements DfuProgressListener {

    String macAddress;
    String deviceName;

    /**
     * Zero means a single-part update; a positive value, such as 1, shows "Part 1 of 2" on resume.
     */
    int multiplePartIndex = 0;
    /**
     * Public flag cleared by OnDFUModeReady and never set back to true here.
     */
    public boolean waitingToStart = true;

    File updateFile;
    /**
     * Null until OnDFUModeReady starts the service, hence the null check in abortUpdate.
     */
    private DfuController controller;

    public ABUpdateNRF52Fragment(String macAddress, String deviceName, int multiplePartIndex, File updateFile) {
        this.macAddress = macAddress;
        this.deviceName = deviceName;
        this.multiplePartIndex = multiplePartIndex;
        this.updateFile = updateFile;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means callbacks only reach this fragment
        // while it is resumed.
        DfuServiceListenerHelper.registerProgressListener(firmwareManager.getAppContext(), this);
        setStatusMessage("Preparing device...");
        if (multiplePartIndex > 0) {
            partsMessage.setVisibility(View.VISIBLE);
            partsMessage.setText("Part " + multiplePartIndex + " of 2");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DfuServiceListenerHelper.unregisterProgressListener(firmwareManager.getAppContext(), this);
    }

    public void OnDFUModeReady() {
        waitingToStart = false;
        // Builds the request for the stored MAC, allowing buttonless entry into secure DFU and not
        // keeping the bond; a 300 ms delay is then set before each data object is prepared.
        DfuServiceInitiator starter = new DfuServiceInitiator(macAddress)
                .setDeviceName(deviceName)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                .setKeepBond(false);
        starter.setPrepareDataObjectDelay(300L);
        // The Uri argument is null, so the zip is taken from the file path alone.
        starter.setZip(null, updateFile.getAbsolutePath());

        controller = starter.start(XFApplication.getApplication(), ABDFUService.class);
    }

    public void abortUpdate() {
        // The listener is removed before aborting, so the abort's own onDfuAborted callback does
        // not reach this fragment or firmwareStateListener.
        DfuServiceListenerHelper.unregisterProgressListener(firmwareManager.getAppContext(), this);
        if (controller != null) {
            controller.abort();
        }
    }

    @Override
    public void onDeviceConnecting(String deviceAddress) {
        ABFirmwareUpdateActivity.log("onDeviceConnecting d: " + deviceAddress);
    }

    @Override
    public void onDeviceConnected(String deviceAddress) {
        ABFirmwareUpdateActivity.log("onDeviceConnected d: " + deviceAddress);
    }

    @Override
    public void onDfuProcessStarting(String deviceAddress) {
        ABFirmwareUpdateActivity.log("onDfuProcessStarting d: " + deviceAddress);
    }

    @Override
    public void onDfuProcessStarted(String deviceAddress) {
        ABFirmwareUpdateActivity.log("onDfuProcessStarted d: " + deviceAddress);
        // commit() writes synchronously, so these entries exist before the status changes; they
        // stay behind if the update never reaches onDfuCompleted.
        SharedPreferences perf = firmwareStateListener.getSharedPreferences("ab_update_aborted_prefs_9129283", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = perf.edit();
        edit.putString("update_aborted_on_file", updateFile.getAbsolutePath());
        edit.putString("update_aborted_on_mac", macAddress);
        edit.putString("update_aborted_on_name", deviceName);
        edit.commit();
        setStatusMessage("Updating...0%");
    }

    @Override
    public void onEnablingDfuMode(String deviceAddress) {
        ABFirmwareUpdateActivity.log("onEnablingDfuMode d: " + deviceAddress);
    }

    @Override
    public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partTotal) {
        ABFirmwareUpdateActivity.log("onProgressChanged d: " + deviceAddress + " p: " + percent + " s: " + speed + " avgSpeed: " + avgSpeed + " cp: " + currentPart + " pt: " + partTotal);
        // At 100 the text switches to finalising instead of showing 100%.
        if (percent == 100) {
            setStatusMessage(String.format("Finalising update..."));
        } else {
            setStatusMessage(String.format("Updating...%d%%\n(Progress may pause, please wait)", percent));
        }
    }

    @Override
    public void onFirmwareValidating(String deviceAddress) {
        ABFirmwareUpdateActivity.log("onFirmwareValidating d: " + deviceAddress);
        setStatusMessage(String.format("Finalising update..."));
    }

    @Override
    public void onDeviceDisconnecting(String deviceAddress) {
        ABFirmwareUpdateActivity.log("onDeviceDisconnecting d: " + deviceAddress);
    }

    @Override
    public void onDeviceDisconnected(String deviceAddress) {
        ABFirmwareUpdateActivity.log("onDeviceDisconnected d: " + deviceAddress);
    }

    @Override
    public void onDfuCompleted(String deviceAddress) {
        ABFirmwareUpdateActivity.log("onDfuCompleted d: " + deviceAddress);
        SharedPreferences perf = firmwareStateListener.getSharedPreferences("ab_update_aborted_prefs_9129283", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = perf.edit();
        // Removing the MAC is what makes a later onError report the update as unavailable instead
        // of aborted.
        edit.remove("update_aborted_on_mac");
        edit.remove("update_aborted_on_name");
        edit.remove("update_aborted_on_file");
        edit.commit();

        setStatusMessage("Finalising...");
        firmwareStateListener.onDFUUpdated();
    }

    @Override
    public void onDfuAborted(String deviceAddress) {
        ABFirmwareUpdateActivity.log("onDfuAborted d: " + deviceAddress);
        firmwareStateListener.onDFUAborted();
    }

    @Override
    public void onError(String deviceAddress, int error, int errorType, String message) {
        ABFirmwareUpdateActivity.log("onError d: " + deviceAddress + " error: " + error + " et: " + errorType + " m: " + message);
        SharedPreferences perf = firmwareStateListener.getSharedPreferences("ab_update_aborted_prefs_9129283", Context.MODE_PRIVATE);
        String abortedMAC = perf.getString("update_aborted_on_mac", null);
        // For example, an error after onDfuProcessStarted finds the MAC stored and reports an
        // abort; an error with no stored entry reports the update as unavailable.
        if (abortedMAC != null) {
            firmwareStateListener.onDFUAborted();
        } else {
            firmwareStateListener.OnUpdateUnavailable();
        }
    }
}
