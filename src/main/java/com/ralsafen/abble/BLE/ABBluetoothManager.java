package com.ralsafen.abble.BLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.ralsafen.abble.ABConst;
import com.ralsafen.abble.ABUtil;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.RxBleScanResult;
import com.polidea.rxandroidble2.utils.ConnectionSharingAdapter;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class ABBluetoothManager {

    public static final int STATE_CONNECTING_TIMEOUT = 3;
    public static final int STATE_ATTEMPTING_RECONNECT = 1;
    public static final int STATE_NOT_ATTEMPTING_RECONNECT = 2;
    private HashMap<String, Boolean> foundDevices;
    private ArrayList<RxBleScanResult> scanResults;
    private Disposable scanDisposable;
    private Observable<RxBleConnection> connectionObservable;
    private PublishSubject<Object> disconnectSubject;
    private RxBleClient bleClient;
    private RxBleDevice device;
    private ABBLEDevice profile;
    private Disposable connectionStateDisposable;
    private Disposable statusPollDisposable;
    private Disposable rssiDisposable;
    private Disposable connectDisposable;
    private Context context;
    private boolean paused;
    private HashMap<String, Disposable> notificationDisposables;
    /**
     * Payloads waiting for the active one to resolve. Replaced with a fresh list when
     * cleanupConnection drops the device.
     */
    private ArrayList<PayloadHolder> queue = new ArrayList<>();
    private PayloadHolder activePayload = null;
    private boolean rxReady = false;
    private long lastActiveTime = 0;
    private ABBLEDevice.GEBLEDeviceStatusPoll statusPoll;
    private Runnable statusPollTickTask = new BluetoothManagerRunner(this);
    /**
     * Bound to the looper of the thread that runs create(), so create() must be called on a thread
     * with a Looper. All delayed tasks and notification setup callbacks run there.
     */
    private final Handler handler = new Handler();
    private boolean attemptingReconnect = false;
    private RxBleConnection.RxBleConnectionState connectionState = null;
    private boolean reconnecting = false;
    List<WeakReference<Delegate>> delegates = new CopyOnWriteArrayList<>();
    private Disposable discoverDisposable = null;
    private RxBleDevice retainedDevice = null;
    /**
     * Sentinel for "no RSSI known", checked in attemptRssiPolling.
     */
    private int lastRssi = Integer.MAX_VALUE;
    private final Runnable connectingTimeoutTask = () -> onConnectingTimeout();
    private final Runnable reconnectTask = () -> attemptReconnect();

    /**
     * Default BLE ATT MTU. Replaced only by a successful negotiation.
     */
    private int mtuSize = 23;
    private ObservableTransformer<RxBleConnection, RxBleConnection> connectionTransformer = observable -> wrapSubscribe(observable);

    private ABBluetoothManager() {
    }

    private static SingleSource<RxBleDeviceServices> discoverServicesSingle(RxBleConnection connected) {
        return connected.discoverServices();
    }

    private static SingleSource<byte[]> readCharacteristicSingle(UUID uuid, RxBleConnection connection) {
        return connection.readCharacteristic(uuid);
    }

    /**
     * cleanupConnection(false) keeps the device for aggression above 0. Aggression 3 additionally
     * starts a full reconnect 2000 ms later, and this repeats for as long as connecting keeps
     * timing out.
     */
    private void onReconnectFailed() {
        cleanupConnection(false);

        if (profile != null && profile.getConnectionAggression() == ABBLEDevice.CONNECTION_AGGRESSIVE_RESCAN) {
            handler.postDelayed(this::reconnectToActiveDevice, 2000);
        }

        for (WeakReference<Delegate> delegate : delegates) {
            if (delegate != null && delegate.get() != null) {
                // Delegates receive STATE_CONNECTING_TIMEOUT together with the last reported
                // connection state as an int.
                delegate.get().onReconnectionStateChange(STATE_CONNECTING_TIMEOUT, connectionStateToInt(connectionState));
            }
        }
    }

    private static class WriteProgress {
        /**
         * Starts at 1 to match reportWriteProgress, which reports before counting.
         */
        int packetsWritten = 1;
        int totalPackets = 1;
        int lastPercent = 0;
    }

    public static class TestObj {
        final byte[] data;

        public TestObj(byte[] data) {
            this.data = data;
        }
    }

    private static SingleSource<byte[]> writeCharacteristicSingle(UUID uuid, byte[] payload, RxBleConnection connected) {
        return connected.writeCharacteristic(uuid, payload);
    }

    private static SingleSource<byte[]> readGattCharacteristicSingle(BluetoothGattCharacteristic characteristic, RxBleConnection connection) {
        return connection.readCharacteristic(characteristic);
    }

    private static SingleSource<byte[]> writeGattCharacteristicSingle(BluetoothGattCharacteristic characteristic, byte[] payload, RxBleConnection connected) {
        return connected.writeCharacteristic(characteristic, payload);
    }

    private void onStatusPollFailed() {
        ABConst.logd("ABBluetoothManager", "_internalStatusPollFailed");
        resetState();
    }

    private void attemptNormalConnection() {
        ABConst.logd("ABBluetoothManager", "attemptNormalConnection");
        if (connectionObservable != null) {
            if (connectDisposable != null) {
                connectDisposable.dispose();
                connectDisposable = null;
            }

            // The connection lives only while this subscription exists. It is disposed first so
            // that only one such holder exists.
            connectDisposable = connectionObservable.subscribe(connection -> onConnectionReceived(connection), throwable -> onConnectionFailed(throwable));
        }
    }

    private static ObservableSource<byte[]> createLongWriteObservable(UUID uuid, byte[] bytes, RxBleConnection connection) {
        return connection.createNewLongWriteBuilder().setCharacteristicUuid(uuid).setBytes(bytes).build();
    }

    private void startDefaultRssiPolling() {
        attemptRssiPolling(2);
    }

    private void cancelSubscriptions() {
        if (rssiDisposable != null) {
            rssiDisposable.dispose();
            rssiDisposable = null;
        }

        if (statusPollDisposable != null) {
            statusPollDisposable.dispose();
            statusPollDisposable = null;
        }

        if (connectDisposable != null) {
            connectDisposable.dispose();
            connectDisposable = null;
        }

        handler.removeCallbacks(statusPollTickTask);
    }

    /**
     * Per-operation Rx timeout in milliseconds. Integer.MAX_VALUE, which in practice means no
     * timeout, applies when there is no profile, the profile uses status polling, or its timeout
     * period is not positive. Otherwise there is a floor of one second: a period of 400 gives
     * 1000, and 2500 gives 2500.
     */
    private int getTimeoutMillis() {
        int timeout = Integer.MAX_VALUE;
        if (profile != null && !profile.hasStatusPolling()) {
            int pktTimeout = profile.getTimeoutPeriod();
            if (pktTimeout > 0) {
                // timeout cannot be less than one second
                timeout = Math.max(1000, pktTimeout);
            }
        }
        return timeout;
    }

    private void clearReconnecting() {
        reconnecting = false;
    }

    /**
     * Driven after RX notification setup, and again by statusPollTickTask every status interval.
     * The status packet is sent only when the queue is empty, so it never jumps ahead of queued
     * work.
     */
    final void onStatusPollTick() {
        if (statusPoll != null) {
            logMessage("onStatusPollTick paused: " + paused);
            if (queue != null && queue.isEmpty()) {
                logMessage("Queue was empty, requesting status");
                writeToDevice(statusPoll.getStatusCharacterisitc(), statusPoll.getStatusPacket());
            } else {
                long diff = System.currentTimeMillis() - lastActiveTime;
                logMessage("Queue is not empty, dropped status packet request diff: " + diff + " paused: " + paused);
                // A pause set by shouldPauseOnWriteOfTXBytes holds for 1500 ms after the last
                // active write. After that the queue is forced to continue.
                if (paused && diff < 1500) {
                    logMessage("Queue is paused");
                } else {
                    logMessage("Queue will continue");
                    paused = false;
                    processQueue();
                }
            }

            // Reposts itself each tick. cancelSubscriptions and clearCallbacks stop the cycle.
            handler.postDelayed(statusPollTickTask, statusPoll.getStatusInterval());
        }
    }

    private void completeActivePayload() {
        if (activePayload != null) {
            activePayload.status = PayloadHolder.STATUS.OK;
        }

        processQueue();
    }

    /**
     * Decides what runs next. A PENDING payload blocks the queue until it either resolves or
     * outlives profile.getTimeoutPeriod(). A FAILED payload is retried before anything new is
     * dequeued. An OK or exhausted payload is dropped, and the head of the queue is started.
     */
    private void processQueue() {
        logMessage("processQueue with length: " + queue.size());
        if (activePayload != null) {

            logMessage("Active Operation status: " + activePayload.status);
            // Pending work can time out here even if no callback ever arrives. For example, with a
            // timeout period of 2000 ms, a payload marked 2500 ms ago becomes FAILED and falls
            // into the retry branch below.
            if (activePayload.status == PayloadHolder.STATUS.PENDING && (System.currentTimeMillis() - activePayload.timestamp) >= profile.getTimeoutPeriod()) {
                activePayload.status = PayloadHolder.STATUS.FAILED;
            }

            if (activePayload.status == PayloadHolder.STATUS.PENDING) {
                logMessage("Active Operation still pending: " + activePayload.operation);
                return;
            }

            // retryCount starts at 0 and is checked before the increment. A payload therefore gets
            // its first attempt plus three retries (counts 1, 2 and 3). After that it falls
            // through and is discarded.
            if (activePayload.status == PayloadHolder.STATUS.FAILED && activePayload.retryCount <= 2) {
                activePayload.retryCount++;
                logMessage("Active Operation retrying for count: " + activePayload.retryCount);

                if (activePayload.operation == PayloadHolder.OPERATION.WRITE) {
                    // This goes through startWritePayload again. canSendPayload lets it straight
                    // through because it is still the active payload and is marked FAILED.
                    startWritePayload(activePayload);
                    return;
                } else if (activePayload.operation == PayloadHolder.OPERATION.READ) {
                    startReadPayload(activePayload);
                    return;
                }
            }
        }

        logMessage("Active Operation was empty, checkign queue.");

        // Cleared before dequeuing. canSendPayload then sees an idle slot and only admits the next
        // packet if rxReady is set and the queue is not paused.
        activePayload = null;

        if (queue != null && queue.size() > 0) {
            // The head stays queued until canSendPayload admits it. If it is refused (not rxReady or
            // paused), it keeps its place at the front of the queue.
            PayloadHolder packet = queue.get(0);
            logMessage("Queue not empty, processing operation: " + packet);
            if (packet.operation == PayloadHolder.OPERATION.WRITE) {
                startWritePayload(packet);
            } else if (packet.operation == PayloadHolder.OPERATION.READ) {
                startReadPayload(packet);
            }
        }
    }

    private void ensureClient() {
        if (bleClient == null) {
            bleClient = RxBleClient.create(context);
        }
    }

    private void finishScan() {
        ABConst.logd("ABBluetoothManager", "scanRunnableFinished: " + scanResults.size() + " delegates: " + delegates.size());
        if (scanDisposable != null) {
            scanDisposable.dispose();
            scanDisposable = null;
        }

        // Auto-connects only when exactly one result passed the profile filter.
        if (profile != null && profile.autoConnectIfOneResult() && scanResults.size() == 1) {
            RxBleScanResult result = scanResults.get(0);
            // Cached so RSSI polling can report a value immediately after connecting.
            lastRssi = result.getRssi();
            connectToDevice(result.getBleDevice(), profile);
        }

        for (WeakReference<Delegate> delegate : delegates) {
            if (delegate != null && delegate.get() != null) {
                delegate.get().onScanFinished(scanResults);
            }
        }
    }

    /**
     * Sets up at most four notifications per connection. The status poll notification, if any,
     * counts as one of the four. For example, a status poll plus three other UUIDs passes, while a
     * status poll plus four others throws.
     */
    private void setupConfiguredNotifications() {
        if (connectionObservable != null && profile != null) {
            UUID[] toSetup = profile.getNotificationsOnConnect();
            ABBLEDevice.GEBLEDeviceStatusPoll statusPoll = profile.hasStatusPolling() ? profile.getStatusPoll() : null;
            UUID statusNotificationUuid = statusPoll != null ? statusPoll.getNotificationCharacterisitc() : null;
            int maxCount = 4;
            int count = 0;
            if (statusNotificationUuid != null) {
                setupNotificationFor(statusNotificationUuid);
                count++;
                maxCount--;
            }

            if (toSetup != null && toSetup.length > 0) {
                // Checked before any UUID is set up, but after the status poll notification has
                // already been requested.
                if (toSetup.length > 4) {
                    throw new IllegalStateException("ABBLEDevice.getNotificationsOnConnect() can not exceed four UUIDs, please see documentation.");
                }
                for (UUID uuid : toSetup) {
                    if (uuid == null) {
                        // Null entries are skipped and not counted.
                        continue;
                    }

                    // A UUID equal to the status poll notification is skipped and not counted a
                    // second time.
                    if (!uuid.equals(statusNotificationUuid)) {
                        count++;
                        if (count > maxCount) {
                            throw new IllegalStateException("ABBLEDevice.getNotificationsOnConnect() can not exceed four UUIDs, please see documentation. If you have a status poll, this counts as 1.");
                        }
                        setupNotificationFor(uuid);
                    } else {
                        ABConst.logd("ABBluetoothManager", "Skipping setup notification - already setup through status poll.");
                    }
                }
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // This class does not implement Cloneable, so super.clone() already throws
        // CloneNotSupportedException. Either way cloning always fails.
        super.clone();
        throw new CloneNotSupportedException();
    }

    /**
     * Attempts to connect to a device that was discovered using the scanning function in this wrapper
     * class. Connection will be made using aggression value provided by the ABBLEDevice passed
     * in. See ABBLEDevice.getConnectionAggression() for details
     *
     * @param device  The device to connect to
     * @param profile The ABBLEDevice profile to use in connecting
     * @return false if a device is already active, true otherwise
     * @see Delegate#onConnectionStateChange(int)
     */
    public boolean connectToDevice(RxBleDevice device, ABBLEDevice profile) {
        // Only one device at a time. The caller must disconnect first, or use
        // reconnectToActiveDevice.
        if (this.device != null) {
            return false;
        }

        ensureClient();
        if (connectionStateDisposable != null) {
            connectionStateDisposable.dispose();
            connectionStateDisposable = null;
        }

        this.device = device;
        this.profile = profile;
        // Marks the first attempt. The DISCONNECTED handler then schedules attemptReconnect after
        // 300 ms without asking shouldReconnect.
        this.attemptingReconnect = true;
        this.connectionState = null;

        connectionStateDisposable = device.observeConnectionStateChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(connectionEvent -> onConnectionStateChanged(connectionEvent));

        // Connection state changes are only emitted on change. This synthetic DISCONNECTED starts
        // the connect cycle without waiting for an event.
        onConnectionStateChanged(RxBleConnection.RxBleConnectionState.DISCONNECTED);
        return true;
    }

    /**
     * Disconnects from the active device attached to the BLE manager and clears the active
     * device, profile and payload queue.
     */
    public void disconnectFromDevice() {
        // Dropping the client makes the next connect or scan create a fresh one through
        // ensureClient.
        bleClient = null;
        cleanupConnection(true);
    }

    /**
     * Call to initiate discover services, joins to current connection, so connection has to be established
     */
    public boolean discoverServices() {
        if (isConnected()) {
            // take(1) ends the subscription after one discovery. A discovery error goes through
            // onConnectionFailed and drops the subscriptions holding the connection.
            discoverDisposable = connectionObservable.flatMapSingle(rxBleConnection -> discoverServicesSingle(rxBleConnection)).observeOn(AndroidSchedulers.mainThread()).take(1).subscribe(rxBleDeviceServices -> onServicesDiscovered(rxBleDeviceServices), throwable -> onConnectionFailed(throwable));
            return true;
        }
        return false;
    }


    /**
     * Gets the Observable using the rx library to observer RxBleConnection things such as
     * characteristiic changes, read and writes, etc.
     *
     * @return null if not connected, the Observable connected corresponding to the current RxBleDevice
     */
    public Observable<RxBleConnection> getConnectionObservable() {
        if (isConnected()) {
            return connectionObservable;
        }

        return null;
    }

    /**
     * Gets the current device mac address
     *
     * @return a string corresponding to the current mac address.
     */
    public String getDeviceMacAddress() {
        // Falls back to the retained device, so the address stays available after a disconnect
        // that cleared the active device.
        if (device != null) {
            return device.getMacAddress();
        }

        if (retainedDevice != null) {
            return retainedDevice.getMacAddress();
        }

        return "";
    }

    /**
     * Gets the current device name
     *
     * @return a string corresponding to device.getName(). If device is null it will return an empty String
     */
    public String getDeviceName() {
        if (device != null) {
            return device.getName();
        }

        if (retainedDevice != null) {
            return retainedDevice.getName();
        }

        return "";
    }

    /**
     * Returns whether or not the current active device is connected.
     *
     * @return true if there is an active device with a connection observable in the CONNECTED state, false otherwise
     */
    public boolean isConnected() {
        return device != null && connectionObservable != null && device.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }

    /**
     * Attempts to read from the active connection asynchronously. The result will be sent to the
     * ABBluetoothManager Delegate @see Delegate#onReadResolved(boolean, UUID, byte[])
     *
     * @param uuid the UUID corresponding to the characteristic to read
     * @return true if in a state where a read can be made, false otherwise
     */
    public boolean readFromDevice(UUID uuid) {
        PayloadHolder packet = new PayloadHolder(uuid, null, PayloadHolder.OPERATION.READ);
        return startReadPayload(packet);
    }

    /**
     * Attempts to read from the given characteristic asynchronously. The result will be sent to the
     * ABBluetoothManager Delegate @see Delegate#onReadResolved(boolean, UUID, byte[])
     *
     * @param characteristic the characteristic to read
     * @return true if in a state where a read can be made, false otherwise
     */
    public boolean readFromDevice(BluetoothGattCharacteristic characteristic) {
        PayloadHolder packet = new PayloadHolder(characteristic, null, PayloadHolder.OPERATION.READ);
        return startReadPayload(packet);
    }

    /**
     * Disconnects from the active device and connects to it again using the current profile.
     * Calls made within 500 milliseconds of a previous call are ignored.
     *
     * @return true if the reconnection was started, false otherwise
     */
    public boolean reconnectToActiveDevice() {
        // Calls within 500 ms of a started reconnect are ignored.
        ABConst.logd("ABBluetoothManager", "reconnectToActiveDevice");
        if (device != null && !reconnecting) {
            reconnecting = true;
            handler.postDelayed(() -> clearReconnecting(), 500);
            RxBleDevice oldDevice = device;
            ABBLEDevice oldProfile = profile;
            // Clears device and profile, which are saved above, so that connectToDevice does not
            // refuse the reconnect.
            disconnectFromDevice();
            // reconnect to scanned device
            return connectToDevice(oldDevice, oldProfile);
        }

        return false;
    }

    /**
     * Asynchronously attempts to reconnect to a device that was previously retained by the ABBluetoothManager via retainActiveDevice().
     * The retained device is released afterwards.
     *
     * @param deviceProfile the ABBLEDevice to use in connecting
     * @return true if connection will be attempted with the retained device, false otherwise
     */
    public boolean reconnectToRetainedDeviceWithProfile(ABBLEDevice deviceProfile) {
        // Needs a device stored by retainActiveDevice and no active device. The retained device is
        // released even if the connect is refused.
        boolean willConnect = retainedDevice != null && connectToDevice(retainedDevice, deviceProfile);
        retainedDevice = null;
        return willConnect;
    }

    /**
     * Attaches your class as a delegate
     *
     * @param delegate a class which implements ABBluetoothManager.Delegate.
     */
    public void registerDelegate(Delegate delegate) {
        boolean exists = false;
        for (WeakReference<Delegate> weakDelegate : delegates) {
            // Identity comparison. A delegate is registered at most once, and references that have
            // been cleared are ignored.
            if (weakDelegate.get() != null && delegate == weakDelegate.get()) {
                exists = true;
                break;
            }
        }

        ABConst.logd("ABBluetoothManager", "registerDelegate: " + delegate + " alreadyAdded: " + exists);
        if (!exists) {
            WeakReference<Delegate> weakDelegate = new WeakReference<>(delegate);
            delegates.add(weakDelegate);
        }
    }

    /**
     * Removes any preexisting notification from the notification queue which may or may not be triggering notification packets.
     *
     * @param uuid uuid corresponding to the characteristic the existing notification setup exists within
     */
    public void removeNotificationCharacteristic(UUID uuid) {
        Disposable disposable = notificationDisposables.get(uuid.toString());
        if (disposable != null) {
            disposable.dispose();
        }

        notificationDisposables.remove(uuid.toString());
    }

    /**
     * Retains the active device if one exists, so that it can later be connected to again
     * using reconnectToRetainedDeviceWithProfile().
     */
    public void retainActiveDevice() {
        this.retainedDevice = device;
    }

    /**
     * Enables or disables debug messages
     *
     * @param enabled whether or not to show logs
     */
    public void setDebugOn(boolean enabled) {
        ABConst.setDebug(enabled);
    }

    /**
     * Asynchronously attempts to setup a notification for a UUID corresponding to the param passed in.
     * The onNotificationSetup delegate callbacks will be triggered upon resolution of the notification setup.
     * After notification has been setup, packets will come through the onNotificationReceived delegate callbacks.
     * Nothing is attempted when not connected.
     *
     * @param uuid the UUID corresponding to the characteristic to receive notification from
     */
    public void setupNotificationCharacteristic(UUID uuid) {
        if (isConnected()) {
            setupNotificationFor(uuid);
        }
    }

    /**
     * Asynchronously attempts to setup a notification for the given characteristic.
     *
     * @param characteristic the characteristic to receive notification from
     * @see #setupNotificationCharacteristic(UUID)
     */
    public void setupNotificationCharacteristic(BluetoothGattCharacteristic characteristic) {
        setupNotificationCharacteristic(characteristic.getUuid());
    }

    /**
     * Asynchronously attempts to read rssi continuously
     * The onReadRSSI delegate callbacks will be triggered for every rssi value read.
     *
     * @param interval the time, in seconds, between rssi reads
     */
    public void startRSSIPolling(int interval) {
        if (isConnected()) {
            attemptRssiPolling(interval);
        }
    }

    /**
     * Starts a scan for BLE devices with the specified ABBLEDevice, it will
     * finish after the profile's scan period, or after 4000 milliseconds when no profile is given.
     * The results are reported to the delegates.
     *
     * @param profile the ABBLEDevice corresponding to the BLE peripheral to connect to
     * @return true if scanning can start, false if it is in progress or already connected - use disconnect and stopScan first
     */
    public boolean startScan(ABBLEDevice profile) {
        ensureClient();

        // A scan is refused while one is running or while a connection observable exists. The
        // profile is replaced only when the scan goes ahead.
        if (scanDisposable != null || connectionObservable != null) {
            return false;
        } else {
            this.profile = profile;

            // Without a profile the scan lasts 4000 ms.
            int scanPeriod = profile != null ? profile.getScanPeriod() : 4000;

            // Posted before subscribing, so finishScan runs even when scanBleDevices throws. The
            // delegates then get an empty result list.
            handler.postDelayed(() -> finishScan(), scanPeriod);
            scanResults = new ArrayList<>();
            foundDevices = new HashMap<>();

            try {
                scanDisposable = bleClient.scanBleDevices().subscribe(scanResult -> onScanResult(scanResult), throwable -> onScanError(throwable));
            } catch (Exception ex) {
                ABConst.logd("ABBluetoothManager", "Scan exception: " + ex);
            }

            if (scanDisposable != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unregisters a previously registered delegate
     *
     * @param delegate a class which implements ABBluetoothManager.Delegate.
     */
    public void unregisterDelegate(Delegate delegate) {
        int index = -1;
        int count = 0;
        ABConst.logd("ABBluetoothManager", "unregisterDelegate: " + delegate);
        for (WeakReference<Delegate> weakDelegate : delegates) {
            ABConst.logd("ABBluetoothManager", "unregisterDelegate: " + delegate + " test: " + weakDelegate.get());
            if (weakDelegate.get() != null && delegate == weakDelegate.get()) {
                index = count;
                break;
            }

            count++;
        }

        ABConst.logd("ABBluetoothManager", "unregisterDelegate found at: " + index);
        // Removes only the first matching entry.
        if (index >= 0) {
            delegates.remove(index);
        }
    }

    /**
     * Writes data in MTU sized chunks to the device asynchronously using a long write. The caller can
     * listen for completion via the OnWriteBigDataListener callback.
     *
     * @param uuid               the UUID corresponding to the characteristic to write to
     * @param bytes              the byte array corresponding to the data to write
     * @param progressInterval   delay in milliseconds applied to each chunk acknowledgement, 0 for none
     * @param onWriteBigDataListener     the callback listener for async events which are started by issuing this command
     */
    public void writeBigDataToDevice(UUID uuid, byte[] bytes, int progressInterval, OnWriteBigDataListener onWriteBigDataListener) {
        WriteProgress writeProgress = new WriteProgress();
        // Number of chunks for progress reporting. An ATT write carries mtuSize - 3 payload bytes.
        // With the default MTU of 23 that is 20, so 100 bytes gives 5 chunks. The float division
        // is rounded up for the last partial chunk, so 50 bytes (2.5) gives 3 and 5 bytes gives 1.
        writeProgress.totalPackets = (int) Math.ceil(((float)bytes.length / (mtuSize - 3)));
        final WeakReference<OnWriteBigDataListener> weakListener = new WeakReference<>(onWriteBigDataListener);
        // Needs a live connection and a non-null listener. Both are used without checks. Without a
        // delay or progress updates the library's default acknowledgement strategy is used.
        boolean noProgress = (progressInterval == 0 && onWriteBigDataListener.needsProgressUpdates() == false);
        if (noProgress) {
            connectionObservable.flatMap(rxBleConnection -> createLongWriteObservable(uuid, bytes, rxBleConnection)).observeOn(AndroidSchedulers.mainThread()).take(1).subscribe((result) -> {
                notifyBigWriteSuccess(weakListener, uuid, result);
            }, throwable -> {
                notifyBigWriteFailure(weakListener, uuid, throwable);
            });
        } else {
            connectionObservable.flatMap(conn -> createProgressLongWrite(uuid, bytes, progressInterval, onWriteBigDataListener, weakListener, writeProgress, conn)).observeOn(AndroidSchedulers.mainThread()).take(1).subscribe((result) -> {
                reportBigWriteSuccess(weakListener, uuid, result);
            }, throwable -> {
                reportBigWriteFailure(weakListener, uuid, throwable);
            });
        }
    }

    private static void reportBigWriteFailure(WeakReference<OnWriteBigDataListener> weakListener, UUID uuid, Throwable throwable) {
        if (weakListener.get() != null) {
            weakListener.get().onBigWriteFailed(uuid, throwable);
        }
    }

    private static void reportBigWriteSuccess(WeakReference<OnWriteBigDataListener> weakListener, UUID uuid, byte[] result) {
        if (weakListener.get() != null) {
            weakListener.get().onBigWriteSuccess(uuid, result.length);
        }
    }

    /**
     * Attempts to write a packet to the active device asynchronously. The result will be sent to the
     * ABBluetoothManager Delegate " @see {@link Delegate#onWriteResolved(boolean, UUID, byte[])}"
     *
     * @param uuid    the UUID corresponding to the characteristic packet to write to. The write will immediately return false if not connected
     * @param payload the byte[] payload to write to the peripheral
     * @return true if in a state where a write can be made, false otherwise
     */
    public boolean writeToDevice(UUID uuid, byte[] payload) {
        PayloadHolder packet = new PayloadHolder(uuid, payload, PayloadHolder.OPERATION.WRITE);
        return startWritePayload(packet);
    }

    /**
     * Attempts to write a packet to the active device asynchronously, optionally skipping it when a
     * queued payload already starts with the same first byte.
     *
     * @param uuid         the UUID corresponding to the characteristic packet to write to
     * @param payload      the byte[] payload to write to the peripheral
     * @param skipIfQueued whether to skip the write when a queued payload has the same first byte
     * @return true if in a state where a write can be made, false otherwise or when skipped
     */
    public boolean writeToDevice(UUID uuid, byte[] payload, boolean skipIfQueued) {
        // Only the first byte is compared, and only against queued payloads, not the active one.
        // payload must be non-empty whenever the queue is not empty.
        if (skipIfQueued && queue != null && queue.size() > 0) {
            boolean alreadyQueued = false;
            for (int index = 0; index < queue.size(); index++) {
                byte[] queuedPayload = queue.get(index).payload;
                // Queued reads have a null payload and are skipped.
                if (queuedPayload != null && queuedPayload.length > 0 && queuedPayload[0] == payload[0]) {
                    alreadyQueued = true;
                    break;
                }
            }

            if (alreadyQueued) {
                logMessage("writeToDevice ignoring packet: ");
                return false;
            }
        }

        PayloadHolder packet = new PayloadHolder(uuid, payload, PayloadHolder.OPERATION.WRITE);
        return startWritePayload(packet);
    }

    private void initialize(Context context) {
        // Keeps the application context rather than the caller's.
        this.context = context.getApplicationContext();

        notificationDisposables = new HashMap<>();
    }

    private static void reportWriteProgress(WeakReference<OnWriteBigDataListener> weakListener, WriteProgress writeProgress, Boolean success) {
        if (weakListener.get() != null) {
            // packetsWritten starts at 1, so the first acknowledgement counts as chunk one. With 5
            // chunks the reports are 20, 40, 60, 80 and 100. A percentage equal to the last one
            // reported is skipped.
            double percent = (((double)writeProgress.packetsWritten * 100) / writeProgress.totalPackets);
            int actualPercent = (int)(percent + 0.5);
            if (actualPercent != writeProgress.lastPercent) {
                writeProgress.lastPercent = actualPercent;
                weakListener.get().onProgressChanged(actualPercent);
            }
            // Not counted once the listener has been collected.
            ++writeProgress.packetsWritten;
        }
    }

    /**
     * Consumes the first-attempt flag, so every later DISCONNECTED is treated as a real drop and
     * goes through shouldReconnect.
     */
    private boolean attemptReconnect() {
        ABConst.logd("ABBluetoothManager", "_internalAttemptReconnect");
        boolean wasAttemptingReconnect = attemptingReconnect;
        attemptingReconnect = false;
        if (device != null) {
            // Ends any previous establishConnection before building a new one, so two links to the
            // same device are never held at once.
            if (disconnectSubject != null) {
                disconnectSubject.onNext(new Object());
            }

            disconnectSubject = PublishSubject.create();

            // MTU is requested only when the profile asks for more than the default 23. A
            // successful negotiation updates mtuSize, which sizes big writes.
            if (profile != null && profile.getRequestMTU() > 23) {
                // establishConnection(false) makes a direct connection. ConnectionSharingAdapter
                // lets the polling, notification, read and write subscribers share this one
                // connection.
                connectionObservable = device.establishConnection(false)
                        .flatMapSingle(rxBleConnection -> requestMtuForConnection(rxBleConnection))
                        .takeUntil(disconnectSubject)
                        .compose(new ConnectionSharingAdapter());
            } else {
                connectionObservable = device.establishConnection(false).takeUntil(disconnectSubject).compose(new ConnectionSharingAdapter());
            }

            if (profile != null) {
                attemptConnectionByAggression(wasAttemptingReconnect);
            } else if (wasAttemptingReconnect) {
                attemptNormalConnection();
            } else {
                disconnectFromDevice();
            }

            return true;
        }

        return false;
    }

    private boolean startWritePayload(PayloadHolder packet) {
        if (!isConnected() || packet == null || (packet.uuid == null && packet.characteristic == null)) {
            return false;
        }
        // Returning true here means the write was accepted into the queue, not that it was sent.
        // The result arrives later through the delegate.
        if (profile != null && profile.getProcessQueueOnRXResponseOnly() && !canSendPayload(packet)) {
            return true;
        }

        final byte[] payload = packet.payload;
        // Becomes the active payload before the write is issued. Completion for RX-gated profiles
        // comes from completeActivePayload (an accepted RX notification) or from the timeout check
        // in processQueue, not from the write callback itself.
        activePayload = packet;
        markPending(activePayload);
        // Read by onStatusPollTick. A paused queue is held for 1500 ms after this time before it
        // is forced to continue.
        lastActiveTime = System.currentTimeMillis();
        // The profile can pause the queue after certain outgoing bytes. Nothing else is sent until
        // the pause is lifted by a status poll tick or a later processQueue call.
        if (profile != null && profile.shouldPauseOnWriteOfTXBytes(payload)) {
            paused = true;
            logMessage("Last active payload (paused): ");
        } else {
            logMessage("Last active payload: ");
        }

        if (packet.uuid != null) {
            UUID uuid = packet.uuid;
            connectionObservable.flatMapSingle(rxBleConnection -> writeCharacteristicSingle(uuid, payload, rxBleConnection))
                    .observeOn(AndroidSchedulers.mainThread()).take(1).timeout(getTimeoutMillis(), TimeUnit.MILLISECONDS).subscribe(bytes -> onWriteSucceeded(uuid, payload, bytes), throwable -> onWriteErrored(uuid, payload, throwable));

            return true;
        } else if (packet.characteristic != null) {
            BluetoothGattCharacteristic characteristic = packet.characteristic;
            connectionObservable.flatMapSingle(rxBleConnection -> writeGattCharacteristicSingle(characteristic, payload, rxBleConnection)).observeOn(AndroidSchedulers.mainThread()).take(1).timeout(getTimeoutMillis(), TimeUnit.MILLISECONDS).subscribe(bytes -> onGattWriteSucceeded(characteristic, payload, bytes), throwable -> onGattWriteErrored(characteristic, payload, throwable));

            return true;
        }

        return false;
    }

    private void onWriteSucceeded(UUID uuid, byte[] payload, byte[] bytes) {
        notifyWriteResolved(uuid, payload);
    }

    private void onWriteErrored(UUID uuid, byte[] payload, Throwable throwable) {
        onWriteFailure(uuid, payload, throwable);
    }

    private void onGattWriteErrored(BluetoothGattCharacteristic characteristic, byte[] payload, Throwable throwable) {
        onWriteFailure(characteristic.getUuid(), payload, throwable);
    }

    private static void notifyBigWriteFailure(WeakReference<OnWriteBigDataListener> weakListener, UUID uuid, Throwable throwable) {
        if (weakListener.get() != null) {
            weakListener.get().onBigWriteFailed(uuid, throwable);
        }
    }

    private static void notifyBigWriteSuccess(WeakReference<OnWriteBigDataListener> weakListener, UUID uuid, byte[] result) {
        if (weakListener.get() != null) {
            weakListener.get().onBigWriteSuccess(uuid, result.length);
        }
    }

    private void onGattWriteSucceeded(BluetoothGattCharacteristic characteristic, byte[] payload, byte[] bytes) {
        notifyWriteResolved(characteristic.getUuid(), payload);
    }

    private static ObservableSource<byte[]> createProgressLongWrite(UUID uuid, byte[] bytes, int progressInterval, OnWriteBigDataListener onWriteBigDataListener, WeakReference<OnWriteBigDataListener> weakListener, WriteProgress writeProgress, RxBleConnection conn) {
        return conn.createNewLongWriteBuilder().setCharacteristicUuid(uuid).setBytes(bytes).setWriteOperationAckStrategy(ack -> {
            return applyProgressAck(progressInterval, onWriteBigDataListener, weakListener, writeProgress, ack);
        }).build();
    }

    private static Observable<Boolean> applyProgressAck(int progressInterval, OnWriteBigDataListener onWriteBigDataListener, final WeakReference<OnWriteBigDataListener> weakListener, final WriteProgress writeProgress, Observable<Boolean> ack) {
        // Holding each acknowledgement for progressInterval ms delays the next chunk by that much,
        // which paces the long write.
        if (progressInterval > 0) {
            ack = ack.delay(progressInterval, TimeUnit.MILLISECONDS);
        }
        if (onWriteBigDataListener.needsProgressUpdates()) {
            ack = ack.observeOn(AndroidSchedulers.mainThread())
                    .doOnNext((Boolean success) -> {
                        reportWriteProgress(weakListener, writeProgress, success);
                    });
        }
        return ack;
    }

    private void onScanError(Throwable throwable) {
        ABConst.logd("ABBluetoothManager", "onScanFailure: " + throwable);
        if (scanDisposable != null) {
            scanDisposable.dispose();
            scanDisposable = null;
        }

        for (WeakReference<Delegate> delegate : delegates) {
            if (delegate != null && delegate.get() != null) {
                delegate.get().onScanFailure(ABPermissionsManager.sharedManager().getGrantedPermissionsMap(context));
            }
        }
    }

    private void onReadSuccess(UUID uuid, byte[] bytes) {
        notifyReadReceived(uuid, bytes);
    }

    private void onGattReadReceived(BluetoothGattCharacteristic characteristic, byte[] bytes) {
        notifyReadReceived(characteristic.getUuid(), bytes);
    }

    private void onWriteFailure(UUID uuid, byte[] payload, Throwable throwable) {
        ABConst.logd("ABBluetoothManager", "onWriteFailure: " + uuid + " throwable: " + throwable);
        // Only an Rx TimeoutException counts as a timeout. Other errors retry through the queue
        // right away. A timeout tears the connection down instead.
        final boolean isTimeout = throwable instanceof java.util.concurrent.TimeoutException;
        for (WeakReference<Delegate> delegate : delegates) {
            if (delegate != null && delegate.get() != null) {
                delegate.get().onWriteResolved(false, uuid, payload);
            }
        }

        // The queue must not advance on a timeout, because cleanupConnection runs right after it.
        failActivePayload(isTimeout);
        if (isTimeout) {
            cleanupConnection(false);
        }
    }

    private void notifyWriteResolved(UUID uuid, byte[] payload) {
        for (WeakReference<Delegate> delegate : delegates) {
            if (delegate != null && delegate.get() != null) {
                delegate.get().onWriteResolved(true, uuid, payload);
            }
        }
    }

    private void onGattReadFailed(BluetoothGattCharacteristic characteristic, Throwable throwable) {
        notifyReadFailed(characteristic.getUuid(), throwable);
    }

    /**
     * Firing disconnectSubject completes the takeUntil in connectionObservable and ends the shared
     * connection. The notification map is cleared so the next connection does not mistake old
     * entries for live ones and skip setup.
     */
    private void resetState() {
        if (disconnectSubject != null) {
            disconnectSubject.onNext(new Object());
            disconnectSubject = null;
        }

        if (connectionObservable != null) {
            connectionObservable = null;
        }

        notificationDisposables.clear();
        clearCallbacks();
    }

    private void onConnectionReceived(RxBleConnection connection) {
        ABConst.logd("ABBluetoothManager", "onConnectionReceived");
    }

    private void notifySetUpComplete(UUID uuid) {
        onNotificationSetUp(uuid);
    }

    /**
     * At its only call site attemptingReconnect is false. Aggression 0, 1 or no profile therefore
     * yields false, and only 2 and 3 keep reconnecting.
     */
    private boolean shouldReconnect(boolean attemptingReconnect) {
        if (profile != null) {
            int aggression = profile.getConnectionAggression();

            if (aggression == ABBLEDevice.CONNECTION_SOFT) {
                return attemptingReconnect;
            } else if (aggression == ABBLEDevice.CONNECTION_NORMAL) {
                return attemptingReconnect;
            } else if (aggression == ABBLEDevice.CONNECTION_AGGRESSIVE) {
                return true;
            } else if (aggression == ABBLEDevice.CONNECTION_AGGRESSIVE_RESCAN) {
                return true;
            }
        } else {
            return attemptingReconnect;
        }

        return false;
    }

    /**
     * Disposing these subscriptions releases the shared connection they were holding open.
     */
    private void onConnectionFailed(Throwable throwable) {
        ABConst.logd("ABBluetoothManager", "onConnectionFailure: " + throwable);
        cancelSubscriptions();
    }

    /**
     * Acts only if the link is still CONNECTING. A connect that completed or dropped in the
     * meantime is left alone.
     */
    private void onConnectingTimeout() {
        ABConst.logd("ABBluetoothManager", "_internalConnectingTimeout");
        if (this.device.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTING) {
            onReconnectFailed();
        }
    }

    private void notifyReadReceived(UUID uuid, byte[] payload) {
        ABConst.logd("ABBluetoothManager", "onReadReceived: " + uuid + " bytes: " + ABUtil.bytesToHex(payload));
        for (WeakReference<Delegate> delegate : delegates) {
            if (delegate != null && delegate.get() != null) {
                delegate.get().onReadResolved(true, uuid, payload);
            }
        }

        completeActivePayload();
    }

    private void onScanResult(RxBleScanResult scanResult) {
        String macAddress = scanResult.getBleDevice().getMacAddress();
        Boolean result = foundDevices.get(macAddress);
        // Each MAC address is handled once per scan. Later advertisements of the same device are
        // ignored.
        if (result != null && result == true) {
            return;
        }

        foundDevices.put(macAddress, true);
        // Only profile-accepted results reach onScanFinished. Without a profile the list stays
        // empty, but delegates still get every device through onScanDeviceFound.
        if (profile != null) {
            if (profile.filterScanResult(scanResult)) {
                scanResults.add(scanResult);
            }
        }

        for (WeakReference<Delegate> delegate : delegates) {
            if (delegate != null && delegate.get() != null) {
                delegate.get().onScanDeviceFound(scanResult, scanResult.getBleDevice().getBluetoothDevice());
            }
        }
    }

    private void notifyReadFailed(UUID uuid, Throwable throwable) {
        ABConst.logd("ABBluetoothManager", "onReadFailure: " + uuid + " throwable: " + throwable);
        for (WeakReference<Delegate> delegate : delegates) {
            if (delegate != null && delegate.get() != null) {
                delegate.get().onReadResolved(false, uuid, null);
            }
        }

        final boolean isTimeout = throwable instanceof java.util.concurrent.TimeoutException;
        failActivePayload(isTimeout);
        if (isTimeout) {
            cleanupConnection(false);
        }
    }

    /**
     * Clearing statusTimeoutPosted lets the first status packet of the next connection arm the
     * status timeout again.
     */
    private void clearCallbacks() {
        handler.removeCallbacks(connectingTimeoutTask);
        handler.removeCallbacks(reconnectTask);
        handler.removeCallbacks(statusTimeoutTask);
        handler.removeCallbacks(statusPollTickTask);
        statusTimeoutPosted = false;
    }

    private void markPending(PayloadHolder payload) {
        payload.status = PayloadHolder.STATUS.PENDING;
        payload.timestamp = System.currentTimeMillis();
    }

    /**
     * Tears down the current link. The device, profile, queue and active payload survive only when
     * isClearingDevice is false and the profile's aggression is not 0, so an aggressive profile
     * resumes with its pending work. DISCONNECTED is always reported to delegates if it differs
     * from the last state.
     */
    private void cleanupConnection(boolean isClearingDevice) {
        resetState();
        if (connectionStateDisposable != null) {
            connectionStateDisposable.dispose();
            connectionStateDisposable = null;
        }

        if (isClearingDevice || profile == null || profile.getConnectionAggression() == ABBLEDevice.CONNECTION_SOFT) {
            device = null;
            profile = null;
            // clear the queue here
            queue = new ArrayList<>();
            activePayload = null;
        }

        // The RX notification must be set up again on the next connection before RX-gated queue
        // processing resumes.
        rxReady = false;
        setConnectionState(RxBleConnection.RxBleConnectionState.DISCONNECTED);
    }

    public boolean writeToDevice(BluetoothGattCharacteristic characteristic, byte[] payload) {
        PayloadHolder packet = new PayloadHolder(characteristic, payload, PayloadHolder.OPERATION.WRITE);
        return startWritePayload(packet);
    }

    private void failActivePayload(boolean isTimeout) {
        if (activePayload != null) {
            activePayload.status = PayloadHolder.STATUS.FAILED;
        }

        // On a timeout the payload stays FAILED. If cleanupConnection keeps the device (aggression
        // above 0), the next processQueue call after reconnecting retries it.
        if (!isTimeout) {
            processQueue();
        }
    }

    /**
     * Aggression table. 0 connects only on the first attempt after connectToDevice. 1 connects on
     * that attempt and otherwise cleans up but keeps the device. 2 and 3 always connect. Any other
     * value disconnects and clears the device. With a status poll and no RX-only queue, the status
     * poll subscription holds the connection open.
     */
    private boolean attemptConnectionByAggression(boolean wasAttemptingReconnect) {
        int aggression = profile.getConnectionAggression();
        ABBLEDevice.GEBLEDeviceStatusPoll poller = profile.getStatusPoll();
        boolean hasStatusPollTask = profile.hasStatusPolling() && poller != null;
        boolean rxReadyFirst = profile.getProcessQueueOnRXResponseOnly();
        // With aggression 0 and no reconnect pending, this falls to the final else and
        // disconnects, clearing the device.
        if (aggression == ABBLEDevice.CONNECTION_SOFT && wasAttemptingReconnect) {
            if (hasStatusPollTask && !rxReadyFirst) {
                attemptStatusPolling(poller);
            } else {
                attemptNormalConnection();
            }
        } else if (aggression == ABBLEDevice.CONNECTION_NORMAL) {
            if (!wasAttemptingReconnect) {
                cleanupConnection(false);
                return false;
            } else {
                if (hasStatusPollTask && !rxReadyFirst) {
                    attemptStatusPolling(poller);
                } else {
                    attemptNormalConnection();
                }
            }
        } else if (aggression == ABBLEDevice.CONNECTION_AGGRESSIVE || aggression == ABBLEDevice.CONNECTION_AGGRESSIVE_RESCAN) {
            if (hasStatusPollTask && !rxReadyFirst) {
                attemptStatusPolling(poller);
            } else {
                // A connection exists only while something subscribes to connectionObservable.
                // Here, RSSI polling every two seconds is that subscriber.
                if (!rxReadyFirst) {
                    startDefaultRssiPolling();
                } else {
                    // With RX-only queue processing, status polling is started later from
                    // onNotificationSetUp, once the RX notification is live.
                    attemptNormalConnection();
                }
            }
        } else {
            disconnectFromDevice();
            return false;
        }

        return true;
    }

    private void attemptStatusPolling(ABBLEDevice.GEBLEDeviceStatusPoll poller) {
        ABConst.logd("ABBluetoothManager", "attemptStatusPolling: " + connectionObservable + " status: " + poller);
        statusPoll = poller;
        int interval = poller.getStatusInterval();

        if (connectionObservable != null) {
            if (statusPollDisposable != null) {
                statusPollDisposable.dispose();
                statusPollDisposable = null;
            }

            statusPollDisposable = connectionObservable.flatMap((RxBleConnection conn) -> {
                return statusPollObservable(interval, poller, conn);
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(bytes -> onStatusPollPacket(bytes), throwable -> onConnectionFailed(throwable));
        }
    }

    /**
     * Emits every interval milliseconds, starting one interval after subscription, not
     * immediately.
     */
    private static ObservableSource<byte[]> statusPollObservable(int interval, ABBLEDevice.GEBLEDeviceStatusPoll poller, RxBleConnection conn) {
        return Observable.interval(interval, TimeUnit.MILLISECONDS).flatMapSingle(tick -> writeStatusPacket(conn, poller, tick));
    }

    private static SingleSource<byte[]> writeStatusPacket(RxBleConnection conn, ABBLEDevice.GEBLEDeviceStatusPoll poller, Long tick) {
        return conn.writeCharacteristic(poller.getStatusCharacterisitc(), poller.getStatusPacket());
    }

    private void onStatusPollPacket(byte[] bytes) {
        ABConst.logd("ABBluetoothManager", "statusPoll: " + ABUtil.bytesToHex(bytes) + " hasPostedRun: " + statusTimeoutPosted + " device: " + statusPoll);
        // Armed once per round. If no status notification disarms it within the timeout interval,
        // onStatusPollFailed resets the connection state.
        if (statusPoll != null && !statusTimeoutPosted) {
            handler.removeCallbacks(statusTimeoutTask);
            statusTimeoutPosted = true;
            handler.postDelayed(statusTimeoutTask, statusPoll.getTimeoutInterval());
        }
    }

    private final Runnable statusTimeoutTask = () -> onStatusPollFailed();
    private boolean statusTimeoutPosted = false;

    /**
     * interval is in seconds. Any earlier polling subscription is disposed first so only one runs.
     */
    private void attemptRssiPolling(int interval) {
        ABConst.logd("ABBluetoothManager", "attemptRSSIPolling");
        if (rssiDisposable != null) {
            rssiDisposable.dispose();
            rssiDisposable = null;
        }

        rssiDisposable = connectionObservable.flatMap(conn -> rssiObservable(interval, conn)).observeOn(AndroidSchedulers.mainThread()).subscribe(rssi -> notifyRssi(rssi), throwable -> onConnectionFailed(throwable));
        // Integer.MAX_VALUE means no RSSI is known yet. A value cached from the scan is delivered
        // at once, since the first poll only fires after one interval.
        if (lastRssi != Integer.MAX_VALUE) {
            notifyRssi(lastRssi);
        }
    }

    private static ObservableSource<Integer> rssiObservable(int interval, RxBleConnection conn) {
        return Observable.interval(interval, TimeUnit.SECONDS).flatMapSingle(tick -> readRssiSingle(conn, tick));
    }

    private static SingleSource<Integer> readRssiSingle(RxBleConnection conn, Long tick) {
        return conn.readRssi();
    }

    private void notifyRssi(Integer integer) {
        for (WeakReference<Delegate> delegate : delegates) {
            if (delegate != null && delegate.get() != null) {
                delegate.get().onReadRSSI(integer);
            }
        }
    }

    private boolean startReadPayload(PayloadHolder packet) {
        if (!isConnected() || packet == null || (packet.uuid == null && packet.characteristic == null)) {
            return false;
        }
        // As with writes, true means the read was accepted into the queue and will run later.
        if (profile != null && profile.getProcessQueueOnRXResponseOnly() && !canSendPayload(packet)) {
            return true;
        }

        activePayload = packet;
        markPending(activePayload);
        if (packet.uuid != null) {
            UUID uuid = packet.uuid;
            connectionObservable.flatMapSingle(rxBleConnection -> readCharacteristicSingle(uuid, rxBleConnection))
                    .observeOn(AndroidSchedulers.mainThread()).take(1).timeout(getTimeoutMillis(), TimeUnit.MILLISECONDS).subscribe(bytes -> onReadSuccess(uuid, bytes), throwable -> onReadError(uuid, throwable));

            return true;
        } else if (packet.characteristic != null) {
            BluetoothGattCharacteristic characteristic = packet.characteristic;
            connectionObservable.flatMapSingle(rxBleConnection -> readGattCharacteristicSingle(characteristic, rxBleConnection)).observeOn(AndroidSchedulers.mainThread()).take(1).timeout(getTimeoutMillis(), TimeUnit.MILLISECONDS).subscribe(bytes -> onGattReadReceived(characteristic, bytes), throwable -> onGattReadFailed(characteristic, throwable));
            return true;
        }

        return false;
    }

    private void onReadError(UUID uuid, Throwable throwable) {
        notifyReadFailed(uuid, throwable);
    }

    /**
     * Gate for profiles that process the queue only on RX responses. Returns true only for a retry
     * of the active FAILED payload, or when nothing is active, the RX notification is ready and
     * the queue is not paused; an admitted packet leaves the queue. Otherwise the packet is queued,
     * and the caller reports it as accepted.
     */
    private boolean canSendPayload(PayloadHolder packet) {
        logMessage("checkCanSendPayload: " + packet);
        if (activePayload != null && activePayload == packet && activePayload.status == PayloadHolder.STATUS.FAILED) {
            return true;
        } else if (activePayload == null && rxReady && paused == false) {
            queue.remove(packet);
            return true;
        }
        boolean isNewPayload = true;
        // Identity comparison, so the same holder is never queued twice. Two holders with equal
        // bytes are still both queued.
        for (PayloadHolder payloadHolder : queue) {
            if (payloadHolder == packet) {
                isNewPayload = false;
                break;
            }
        }

        logMessage("Queue BUSY, waiting for active operation, payload was new: " + isNewPayload);
        if (isNewPayload) {
            queue.add(packet);
        }
        return false;
    }

    private void onNotificationSetUp(UUID uuid) {
        ABConst.logd("ABBluetoothManager", "notificationHasBeenSetUp: " + uuid);
        for (WeakReference<Delegate> delegate : delegates) {
            if (delegate != null && delegate.get() != null) {
                delegate.get().onNotificationSetup(true, uuid, null);
            }
        }

        // For RX-gated profiles, the RX notification being live is what opens the queue. It drains
        // the payloads held so far and starts the status poll ticks.
        if (profile != null && profile.getProcessQueueOnRXResponseOnly() && uuid.equals(profile.getRXUUID())) {
            rxReady = true;
            processQueue();
            if (profile.hasStatusPolling()) {
                statusPoll = profile.getStatusPoll();
                onStatusPollTick();
            }
        }
    }

    private void onNotificationReceived(byte[] bytes, UUID characteristicUuid) {
        ABConst.logd("ABBluetoothManager", "onNotificationReceived: " + characteristicUuid + " bytes: " + ABUtil.bytesToHex(bytes) + " delegate: " + delegates.size());
        // A notification on the status characteristic proves the device answered. This disarms the
        // status timeout so the next status packet can arm it again.
        if (statusPoll != null && statusPoll.getNotificationCharacterisitc().equals(characteristicUuid)) {
            handler.removeCallbacks(statusTimeoutTask);
            statusTimeoutPosted = false;
        }

        for (WeakReference<Delegate> delegate : delegates) {
            if (delegate != null && delegate.get() != null) {
                delegate.get().onNotificationReceived(characteristicUuid, bytes);
            }
        }

        if (profile != null) {
            // The profile decides whether this notification completes the active payload. If it
            // rejects the packet, the payload stays PENDING until processQueue times it out.
            if (profile.shouldProcessQueueForRXResponse(bytes, characteristicUuid)) {
                ABConst.logd("ABBluetoothManager", "onNotificationReceived packet ok, queue processing.");
                completeActivePayload();
            } else {
                ABConst.logd("ABBluetoothManager", "onNotificationReceived corrupt packet detected, queue not processing.");
            }
        }
    }

    private void onNotificationSetupFailed(final Throwable throwable, final UUID uuid) {
        ABConst.logd("ABBluetoothManager", "onNotificationSetupFailure: " + uuid + " throwable: " + throwable);
        final Disposable disposable = notificationDisposables.get(uuid.toString());
        if (disposable != null) {
            disposable.dispose();
        }

        notificationDisposables.remove(uuid.toString());

        // Setup errors during or after a disconnect are not reported to delegates.
        if (connectionState != RxBleConnection.RxBleConnectionState.DISCONNECTED) {
            for (WeakReference<Delegate> delegate : delegates) {
                if (delegate != null && delegate.get() != null) {
                    delegate.get().onNotificationSetup(false, uuid, throwable);
                }
            }
        }

        // Closes the RX gate again. New payloads queue up until the RX notification is set up once
        // more.
        if (profile != null && profile.getProcessQueueOnRXResponseOnly() && uuid.equals(profile.getRXUUID())) {
            rxReady = false;
        }
    }

    private void setConnectionState(RxBleConnection.RxBleConnectionState connectionState) {
        // Delegates hear only actual changes. The null check lets the first DISCONNECTED after
        // connectToDevice through.
        if (this.connectionState == null || this.connectionState != connectionState) {
            this.connectionState = connectionState;
            int connectionStateVal = connectionStateToInt(connectionState);
            for (WeakReference<Delegate> delegate : delegates) {
                if (delegate != null && delegate.get() != null) {
                    delegate.get().onConnectionStateChange(connectionStateVal);
                }
            }
        }
    }

    /**
     * One subscription per characteristic UUID, keyed by its string form. A repeated request
     * reports success without subscribing again. Nothing happens, and no callback fires, when
     * there is no connection observable.
     */
    private void setupNotificationFor(UUID uuid) {
        // check if there is an existing notification setup already
        final Disposable existingDisposable = notificationDisposables.get(uuid.toString());
        if (existingDisposable != null) {
            // notification has already been setup, return success
            for (WeakReference<Delegate> delegate : delegates) {
                if (delegate != null && delegate.get() != null) {
                    delegate.get().onNotificationSetup(true, uuid, null);
                }
            }

            return;
        }

        // Same four-notification ceiling as setupConfiguredNotifications. Here the failure is
        // reported to delegates with a null error instead of thrown.
        if (notificationDisposables.size() >= 4) {
            for (WeakReference<Delegate> delegate : delegates) {
                if (delegate != null && delegate.get() != null) {
                    delegate.get().onNotificationSetup(false, uuid, null);
                }
            }

            return;
        }

        if (connectionObservable != null) {
            // doOnNext fires once the notification is set up, before any bytes arrive. Setup
            // success is reported from there, not from the first packet.
            Disposable disposable = connectionObservable.flatMap(rxBleConnection -> setupNotificationObservable(uuid, rxBleConnection)).doOnNext((Consumer<Observable<byte[]>>) byteArrayObservable -> scheduleNotificationSetUp(uuid, byteArrayObservable)).flatMap(byteArrayObservable -> passThroughObservable(byteArrayObservable)).observeOn(AndroidSchedulers.mainThread()).subscribe(bytes -> onNotificationBytes(uuid, bytes), throwable -> onNotificationError(uuid, throwable));

            notificationDisposables.put(uuid.toString(), disposable);
        }
    }

    private static Observable<byte[]> passThroughObservable(Observable<byte[]> byteArrayObservable) {
        return byteArrayObservable;
    }

    private void scheduleNotificationSetUp(UUID uuid, final Observable<byte[]> byteArrayObservable) {
        // Posted to the handler so the setup callback runs on the handler's thread, after the
        // current emission returns.
        handler.post(() -> notifySetUpComplete(uuid));
    }

    private static ObservableSource<Observable<byte[]>> setupNotificationObservable(UUID uuid, RxBleConnection rxBleConnection) {
        return rxBleConnection.setupNotification(uuid);
    }

    private void onNotificationBytes(UUID uuid, byte[] bytes) {
        onNotificationReceived(bytes, uuid);
    }

    private void onNotificationError(UUID uuid, Throwable throwable) {
        onNotificationSetupFailed(throwable, uuid);
    }

    private void onServicesDiscovered(RxBleDeviceServices services) {
        // Discovery is a one-shot operation, so its subscription is released once the services
        // have been delivered.
        if (discoverDisposable != null) {
            discoverDisposable.dispose();
            discoverDisposable = null;
        }

        for (WeakReference<Delegate> delegate : delegates) {
            if (delegate != null && delegate.get() != null) {
                delegate.get().onDiscoverServices(services.getBluetoothGattServices());
            }
        }
    }

    private SingleSource<RxBleConnection> requestMtuForConnection(RxBleConnection connection) {
        // Requests 517, the largest ATT MTU. doOnError only reports. The error still travels down
        // connectionObservable and fails its subscribers. The results are posted to the handler so
        // that mtuSize and the delegates are used on its thread.
        return connection.requestMtu(517).doOnSuccess(mtu -> handler.post(() -> onMtuNegotiated(mtu))).doOnError(throwable -> handler.post(() -> onMtuError(throwable))).map(mtu -> passThroughConnection(connection, mtu));
    }

    private static RxBleConnection passThroughConnection(RxBleConnection connection, Integer mtu) {
        return connection;
    }

    private void onMtuError(Throwable throwable) {
        notifyMtuChanged(false, 0);
        ABConst.logd("ABBluetoothManager", "Negotiated MTU Error Thrown: " + throwable);
    }

    private void onMtuNegotiated(Integer mtu) {
        notifyMtuChanged(true, mtu);
        ABConst.logd("ABBluetoothManager", "Negotiated MTU: " + mtu);
    }

    /**
     * On failure mtuSize keeps its previous value, and delegates receive 0.
     */
    private void notifyMtuChanged(boolean success, int mtu) {
        if (success) {
            mtuSize = mtu;
        }
        for (WeakReference<Delegate> delegate : delegates) {
            if (delegate != null && delegate.get() != null) {
                delegate.get().onMTUNegotatied(success, mtu);
            }
        }
    }

    private void onConnectionStateChanged(RxBleConnection.RxBleConnectionState connectionState) {
        ABConst.logd("ABBluetoothManager", "onConnectionStateChange: " + connectionState.toString());
        // DISCONNECTED arrives both from the library and from the synthetic call in
        // connectToDevice. resetState runs first so a new connection observable can be built.
        if (connectionState == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
            resetState();
            // While the first attempt after connectToDevice is pending, DISCONNECTED is not
            // reported to delegates, so callers do not see a spurious disconnect before the
            // connect.
            if (!this.attemptingReconnect) {
                setConnectionState(RxBleConnection.RxBleConnectionState.DISCONNECTED);
            }

            // Expects the permissions map to hold a Boolean under "permissions_ok". Without
            // granted permissions the device is dropped instead of retried.
            if (ABPermissionsManager.sharedManager().getGrantedPermissionsMap(context).get("permissions_ok")) {
                final boolean attemptingReconnect = this.attemptingReconnect;
                if (!attemptingReconnect) {
                    boolean shouldReconnect = this.shouldReconnect(attemptingReconnect);
                    for (WeakReference<Delegate> delegate : delegates) {
                        if (delegate != null && delegate.get() != null) {
                            if (shouldReconnect) {
                                delegate.get().onReconnectionStateChange(STATE_ATTEMPTING_RECONNECT, connectionStateToInt(this.connectionState));
                            } else {
                                delegate.get().onReconnectionStateChange(STATE_NOT_ATTEMPTING_RECONNECT, connectionStateToInt(this.connectionState));
                            }
                        }
                    }

                    if (!shouldReconnect) {
                        disconnectFromDevice();
                        return;
                    }
                }

                // 300 ms for the first attempt after connectToDevice and 1200 ms for a reconnect
                // after a real drop.
                int delay = 1200;
                if (this.attemptingReconnect) {
                    delay = 300;
                }

                handler.postDelayed(reconnectTask, delay);
            } else {
                disconnectFromDevice();
            }

        } else if (connectionState == RxBleConnection.RxBleConnectionState.CONNECTING) {
            setConnectionState(connectionState);
            // Without a profile the connecting phase gets 10000 ms before onConnectingTimeout
            // runs.
            int delay = ABBLEDevice.DEFAULT_CONNECTING_TIMEOUT_PERIOD;
            if (profile != null) {
                delay = profile.getConnectingTimeoutPeriod();
            }
            handler.postDelayed(connectingTimeoutTask, delay);
        } else if (connectionState == RxBleConnection.RxBleConnectionState.CONNECTED) {
            handler.removeCallbacks(connectingTimeoutTask);
            // Notifications are requested before delegates hear CONNECTED, so setup callbacks can
            // arrive around the same time as the state change.
            setupConfiguredNotifications();
            setConnectionState(connectionState);
        }
    }

    private static void logMtuUnsupported(Disposable disposable) {
        Log.i("MTU", "MTU negotiation is not supported");
    }

    private static void logMtuNegotiationStart(Disposable disposable) {
        Log.i("MTU", "Negotiating MTU started");
    }

    private static void logNegotiatedMtu(Integer mtu) {
        Log.i("MTU", "Negotiated MTU: " + mtu);
    }

    private static void logMtuSupported(Disposable disposable) {
        Log.i("MTU", "MTU negotiation is supported");
    }

    private static ObservableSource<RxBleConnection> wrapSubscribe(Observable<RxBleConnection> rxBleConnectionObservable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return rxBleConnectionObservable.doOnSubscribe(disposable -> logMtuUnsupported(disposable));
        } else {
            return rxBleConnectionObservable.doOnSubscribe(disposable -> logMtuSupported(disposable)).flatMapSingle(rxBleConnection -> negotiateMtu(rxBleConnection));
        }
    }

    private static SingleSource<RxBleConnection> negotiateMtu(RxBleConnection rxBleConnection) {
        return rxBleConnection.requestMtu(517).doOnSubscribe(disposable -> logMtuNegotiationStart(disposable)).doOnSuccess(mtu -> logNegotiatedMtu(mtu)).ignoreElement().andThen(Single.just(rxBleConnection));
    }

    private int connectionStateToInt(RxBleConnection.RxBleConnectionState state) {
        int stateVal = 0;
        if (state == RxBleConnection.RxBleConnectionState.CONNECTED) {
            stateVal = 2;
        } else if (state == RxBleConnection.RxBleConnectionState.CONNECTING) {
            stateVal = 1;
        } else if (state == RxBleConnection.RxBleConnectionState.DISCONNECTED) {

        } else if (state == RxBleConnection.RxBleConnectionState.DISCONNECTING) {
            // DISCONNECTING is reported as 3, the same number as STATE_CONNECTING_TIMEOUT.
            // DISCONNECTED and unknown states are reported as 0.
            stateVal = 3;
        }
        return stateVal;
    }

    /**
     * The constructor is private, so this is the only way to obtain an instance. It sets the
     * context and notification map before any use.
     */
    public static ABBluetoothManager create(Context context) {
        ABBluetoothManager instance = new ABBluetoothManager();
        instance.initialize(context);
        return instance;
    }

    public interface Delegate {
        /**
         * Delegate callback representing a state change for connection.
         *
         * @param connectionState 0 disconnected, 1 connecting, 2 connected, 3 disconnecting
         */
        void onConnectionStateChange(int connectionState);

        /**
         * Delegate callback representing a packet received from the peripheral.
         *
         * @param uuid  the char UUID from which the notification came from
         * @param bytes the packet received
         */
        void onNotificationReceived(UUID uuid, byte[] bytes);

        /**
         * Delegate callback representing the status of an attempt to setup a notification to a peripheral.
         *
         * @param success whether or not the notification was established or not
         * @param uuid    the char UUID that was attempting to be setup notification
         * @param err     error, may be null
         */
        void onNotificationSetup(boolean success, UUID uuid, Throwable err);

        /**
         * Delegate callback representing the status of an attempt to write a packet to a peripheral.
         *
         * @param success whether or not the write was a success
         * @param uuid    the char UUID that was written to
         * @param data    the payload that was written, CAN BE null
         */
        void onWriteResolved(boolean success, UUID uuid, byte[] data);

        /**
         * Delegate callback representing the status of an attempt to read from a peripheral.
         *
         * @param success whether or not the read was a success
         * @param uuid    the char UUID that was read
         * @param data    the bytes read, null on failure
         */
        void onReadResolved(boolean success, UUID uuid, byte[] data);

        /**
         * Delegate callback representing rssi that was read from a RSSI poll. Please see `startRSSIPolling()` for more details regarding interval deliveries of packets
         *
         * @param rssi The rssi
         * @see ABBluetoothManager#startRSSIPolling(int)
         */
        void onReadRSSI(int rssi);

        /**
         * Delegate callback called when the scan period has elapsed.
         *
         * @param deviceList scan results accepted by the profile's filterScanResult() method
         */
        void onScanFinished(ArrayList<RxBleScanResult> deviceList);

        /**
         * Delegate callback called for each newly found device during a scan.
         *
         * @param BLEDeviceResult the scan result of the found device
         * @param device          the found Bluetooth device
         */
        void onScanDeviceFound(RxBleScanResult BLEDeviceResult, BluetoothDevice device);

        /**
         * Delegate callback representing an auto reconnection attempt or if auto reconnection is impossible
         *
         * @param attemptConnect STATE_ATTEMPTING_RECONNECT, STATE_NOT_ATTEMPTING_RECONNECT or STATE_CONNECTING_TIMEOUT
         * @param lastState      the last reported connection state
         */
        void onReconnectionStateChange(int attemptConnect, int lastState);

        /**
         * Delegate callback representing the result of a service discovery.
         *
         * @param services the discovered GATT services
         */
        void onDiscoverServices(List<BluetoothGattService> services);

        /**
         * Delegate callback representing a failed scan.
         *
         * @param permissions the map of granted permissions at the time of the failure
         */
        void onScanFailure(HashMap<String, Boolean> permissions);

        /**
         * Represents the MTU negotiation result
         *
         * @param success if negotiation was successful
         * @param mtu     negotiated mtu, if not successful this will be 0
         */
        void onMTUNegotatied(boolean success, int mtu);
    }

    private void logMessage(String message) {
        // diagnostic logging is disabled
    }

    public interface OnWriteBigDataListener {
        /**
         * Callback representing a successful attempt to write big data to a peripheral.
         *
         * @param uuid    {@link UUID} current uuid which bytes are being sent to
         * @param bytes    total bytes sent during big write
         */
        void onBigWriteSuccess(UUID uuid, int bytes);

        /**
         * Callback representing a failed attempt to write big data to a peripheral.
         *
         * @param uuid    current uuid which bytes are being sent to
         * @param failure The throwable which abort the big write
         */
        void onBigWriteFailed(UUID uuid, Throwable failure);

        /**
         * Whether this listener wants progress updates while writing big data.
         *
         * @return true if your listener needs progress updates, false otherwise
         */
        boolean needsProgressUpdates();

        /**
         * Callback representing the progress of an attempt to write big data to a peripheral.
         *
         * @param progress percent of data sent to device
         */
        void onProgressChanged(int progress);
    }

    /**
     * When queue processing is enabled in the ABBLEDevice to which this object was linked, all payloads
     * are transferred to this object as in the order they are written in. These are stored in a queue.
     * Upon completion of payload processing or in response to an RX response, the queue proceeds and
     * the next packet is written.
     */
    private static class PayloadHolder {
        public STATUS status;
        public OPERATION operation;
        public long timestamp;
        public BluetoothGattCharacteristic characteristic;
        public byte[] payload;
        public UUID uuid;
        public String id;
        public int retryCount;

        public PayloadHolder(UUID uuid, byte[] payload, OPERATION op) {
            this.status = STATUS.PENDING;
            this.timestamp = 0L;
            this.operation = PayloadHolder.OPERATION.NONE;
            this.uuid = uuid;
            this.payload = payload;
            this.id = UUID.randomUUID().toString();
            this.operation = op;
        }

        public PayloadHolder(BluetoothGattCharacteristic characteristic, byte[] payload, OPERATION op) {
            this.status = STATUS.PENDING;
            this.timestamp = 0L;
            this.operation = PayloadHolder.OPERATION.NONE;
            this.characteristic = characteristic;
            this.payload = payload;
            this.id = UUID.randomUUID().toString();
            this.operation = op;
        }

        public enum STATUS {
            PENDING, FAILED, OK
        }

        public enum OPERATION {
            NONE, WRITE, READ
        }
    }
}
