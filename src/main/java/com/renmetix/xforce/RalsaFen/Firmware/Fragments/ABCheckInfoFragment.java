package com.renmetix.xforce.RalsaFen.Firmware.Fragments;

import com.renmetix.xforce.RalsaFen.Firmware.ABFirmwareManager;

/**
 * ABCheckInfoFragment displays a spinning indicator while the initial network request is being made for update availability.
 */
public class ABCheckInfoFragment extends ABFirmwareFragment implements ABFirmwareManager.Listener {
    public boolean isNRF52Recovery = false;
    public boolean isSTM32Recovery = false;

    /**
     * Each resume starts a new check. A thrown exception is reported as unavailable, the same as a
     * failed check.
     */
    @Override
    public void onResume() {
        super.onResume();

        setStatusMessage("Checking info...");
        //check updates
        try {
            firmwareManager.checkForFirmwareUpdates(this, isNRF52Recovery);
        } catch (ABFirmwareManager.ABFirmwareUpdateException e) {
            firmwareStateListener.OnUpdateUnavailable();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //FirmwareManager.Listener

    @Override //check complete
    public void onUpdateChecked(boolean success) {
        if(success) {
            if(firmwareManager.hasAvailableUpdate()) { //update data available too!
                firmwareStateListener.OnUpdateAvailable();
            } else {
                firmwareStateListener.OnUpToDate();
            }
        } else {
            firmwareStateListener.OnUpdateUnavailable();
        }
    }

}
