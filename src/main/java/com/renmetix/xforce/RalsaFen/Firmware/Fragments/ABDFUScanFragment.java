/*
 * Each time the fragment resumes, it scans for devices that are already in DFU mode. It uses a
 * device profile whose scan filter keeps only results that advertise the default DFU service UUID.
 * Every result is logged with its address, name and verdict, whether it is kept or not.
 */
package com.renmetix.xforce.RalsaFen.Firmware.Fragments;

import com.ralsafen.abble.ABUtil;
import com.ralsafen.abble.BLE.ABBLEDevice;
import com.renmetix.xforce.RalsaFen.Firmware.ABDFUService;
import com.renmetix.xforce.RalsaFen.Firmware.ABFirmwareUpdateActivity;
import com.polidea.rxandroidble2.RxBleScanResult;

import java.util.List;
import java.util.UUID;

/**
 * ABDFUScanFragment is used to find eligble devices in DFU mode already. This will not find a device in normal mode.
 * This is assumed an incomplete update or failed update before.
 */
public class ABDFUScanFragment extends ABFirmwareFragment {

    @Override
    public void onResume() {
        super.onResume();
        setStatusMessage("Scanning for recovery eligble device...");

        // Runs on every resume, so coming back to this fragment starts a new scan.
        bluetoothManager.startScan(new ABDFUDevice());
    }

    public static class ABDFUDevice extends ABBLEDevice {

        @Override
        public boolean filterScanResult(RxBleScanResult result) {
            boolean isDFU = isDFU(result);
            ABFirmwareUpdateActivity.log("onScanResult: " + result.getBleDevice().getMacAddress() + " name: " + result.getBleDevice().getName() + " isDFU: " + (isDFU ? "true" : "false"));
            return isDFU;
        }

        private boolean isDFU(RxBleScanResult result) {
            // Advertised service UUIDs are read from the raw scan record; when none can be
            // extracted, the device is rejected.
            List<UUID> uuids = ABUtil.extractUUIDsFromScanResult(result.getScanRecord());
            if(uuids != null) {
                for (UUID uuid : uuids) {
                    if (uuid.equals(ABDFUService.DEFAULT_DFU_SERVICE_UUID)) {
                        return true;
                    }
                }
            }

            return false;
        }

        //get
        @Override
        public int getConnectionAggression() {
            return CONNECTION_NORMAL;
        }

        @Override
        public UUID[] getNotificationsOnConnect() {
            // Returns null, so this profile names no characteristics for notifications on connect.
            return null;
        }
    }
}
