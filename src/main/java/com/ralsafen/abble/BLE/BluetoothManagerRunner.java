/*
 * Runnable that forwards each run to the manager's status poll tick.
 */
package com.ralsafen.abble.BLE;

class BluetoothManagerRunner implements Runnable {
    final ABBluetoothManager manager;

    BluetoothManagerRunner(ABBluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.onStatusPollTick();
    }
}
