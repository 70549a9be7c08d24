/*
 * Ends a firmware verification step on a notification: result 0 when disconnected, result 1 on a
 * status-poll reply, otherwise keeps waiting.
 */
package com.renmetix.xforce.Bluetooth;

import com.ralsafen.abble.BLE.ABBLEDevice;
import com.renmetix.xforce.RalsaFen.Firmware.ABVerifySTM32Success;

import java.util.UUID;

public class XFVerifySTM32Success extends ABVerifySTM32Success {
    public XFVerifySTM32Success(ABBLEDevice bleDevice) {
        super(bleDevice);
    }

    @Override
    public void onNotificationReceived(UUID characteristicUUID, byte[] bytes) {
        byte func = bytes[0];
        // Disconnection is checked first, so a status-poll reply arriving while disconnected still
        // yields 0.
        if (!getBluetoothManager().isConnected()) {
            finishWithResult(0);
        } else if (func == XFVarexDevice.STATUS_POLL_RESP) {
            finishWithResult(1);
        }
    }
}
