/*
 * Reconnects the Bluetooth manager to its retained device using a given profile, then reports one
 * result code to a weakly held listener. connect registers this object as the manager's delegate,
 * starts the reconnect and arms a six-second timeout on a Handler. The attempt ends when that
 * timeout fires or when finishWithResult is called earlier. Finishing cancels the timeout, calls
 * retainActiveDevice and then disconnectFromDevice, and notifies the listener once. The finished
 * flag is never reset, so each instance serves a single attempt.
 */
package com.renmetix.xforce.RalsaFen.Firmware;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import com.ralsafen.abble.BLE.ABBLEDevice;
import com.ralsafen.abble.BLE.ABBluetoothManager;
import com.polidea.rxandroidble2.RxBleScanResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ABVerifySTM32Success implements ABBluetoothManager.Delegate{

    /**
     * Held weakly so this object does not keep the listener alive; if the listener has been
     * collected by the time a result arrives, the result is dropped.
     */
    private WeakReference<OnSuccessListener> listener = null;
    private ABBluetoothManager bluetoothManager = null;

    private final ABBLEDevice deviceProfile;

    public ABBluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    public ABVerifySTM32Success(ABBLEDevice deviceProfile) {
        this.deviceProfile = deviceProfile;
    }

    public final void connect(ABBluetoothManager bluetoothManager, OnSuccessListener listener) {
        this.listener = new WeakReference<>(listener);
        this.bluetoothManager = bluetoothManager;

        this.bluetoothManager.registerDelegate(this);
        this.bluetoothManager.reconnectToRetainedDeviceWithProfile(this.deviceProfile);

        // After 6000 ms with no finish, the runnable reports RESULT_FAILED; finishWithResult
        // removes it so it cannot fire late.
        mHandler.postDelayed(terminateRunnable, 6000);
    }

    public final static int RESULT_FAILED = 0;
    public final static int RESULT_SUCCESS = 1;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs
     * this object.
     */
    private final Handler mHandler = new Handler();

    public final void finishWithResult(int result) {
        // Makes finishing idempotent: a timeout that fires after a direct finish, or a second
        // direct call, returns here.
        if(hasCalledFinish) {
            return; //doesn't happen again
        }
        hasCalledFinish = true;

        mHandler.removeCallbacks(terminateRunnable);

        // Null only if finish runs before connect; then there is nothing to retain or disconnect.
        if(bluetoothManager != null) {
            bluetoothManager.retainActiveDevice();

            //evict connection and delegate
            bluetoothManager.disconnectFromDevice();
        }

        if(listener != null && listener.get() != null) {
            listener.get().onSTM32SuccessResult(result);
        }
        // Cleared so no later path can reach the listener again.
        listener = null;
    }

    private Runnable terminateRunnable = () -> onTerminateTimeout();

    private boolean hasCalledFinish = false;

    private void onTerminateTimeout() {
        finishWithResult(RESULT_FAILED); // timed out without a result
    }

    /**
     * ABBluetoothManager.Delegate
     */

    @Override
    public void onScanDeviceFound(RxBleScanResult scanResult, BluetoothDevice device) {

    }

    @Override
    public void onScanFinished(ArrayList<RxBleScanResult> scannedDevices) {

    }

    @Override
    public void onScanFailure(HashMap<String, Boolean> permissions) {

    }

    @Override
    public void onConnectionStateChange(int state) {

    }

    @Override
    public void onReconnectionStateChange(int attemptConnect, int lastState) {

    }

    @Override
    public void onDiscoverServices(List<BluetoothGattService> gattServices) {

    }

    @Override
    public void onNotificationSetup(boolean success, UUID uuid, Throwable error) {

    }

    @Override
    public void onNotificationReceived(UUID uuid, byte[] bytes) {

    }

    @Override
    public void onWriteResolved(boolean isSuccess, UUID uuid, byte[] data) {

    }

    @Override
    public void onReadResolved(boolean isSuccess, UUID uuid, byte[] data) {

    }

    @Override
    public void onMTUNegotatied(boolean isSuccess, int mtuNegotiated) {

    }

    @Override
    public void onReadRSSI(int rssi) {

    }

    public interface OnSuccessListener {
        void onSTM32SuccessResult(int resultCode);
    }
}
