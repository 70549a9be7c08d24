package com.jalvavex.jalvavex.BLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jalvavex.jalvavex.ABConst;
import com.jalvavex.jalvavex.ABUtil;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.RxBleScanResult;
import com.polidea.rxandroidble2.utils.ConnectionSharingAdapter;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * <p>
 * ABBluetoothManager is the main class for setting up the
 * ABBLE client.  This class is used to handle most of the connections
 * operations such as connecting to devices, performing scans, sending and
 * receiving data and other.
 * </p>
 */
@SuppressWarnings("unused")
public class ABBluetoothManager
{
    // ABPayloadHolder class is a internal holder class for storing different payload types
    // inside the internal queue of the ABBLEDevice library.
    private static class PayloadHolder
    {
        public enum STATUS // an enum to store the status of the operation.
        {
            PENDING,
                FAILED,
                OK
        }

        public enum OPERATION // an enum to store the type of operation.
        {
            NONE,
                WRITE,
                READ
        }

        public int retryCount; // The current retry count for the operation.
        public STATUS status = STATUS.PENDING; // The status of the operation.
        public OPERATION operation = OPERATION.NONE; // the type of operation.
        public long timestamp = 0; // the timestamp the operation started.

        public UUID      uuid;   // The internal UUID used for reading and writing operations, if UUID is used this is supplied.
        public String    requestId; // The internal requestId used for tracking operations.
        public byte[]    value;  // The byte[] value used for writing operations.

        public BluetoothGattCharacteristic characteristic; // The characteristic to read and write from, if char is used this is used.

        // contructors
        @SuppressWarnings("unused")
        public PayloadHolder(UUID uuid, byte[] value, OPERATION operation)
        {
            this.uuid = uuid;
            this.value = value;
            // Every holder gets a fresh random requestId. The queue matches holders by identity,
            // not by this id.
            this.requestId = UUID.randomUUID().toString();
            this.operation = operation;
        }
        @SuppressWarnings("unused")
        public PayloadHolder(BluetoothGattCharacteristic characteristic, byte[] value, OPERATION operation)
        {
            this.characteristic = characteristic;
            this.value = value;
            this.requestId = UUID.randomUUID().toString();
            this.operation = operation;
        }
    }

    //region Constants

    public static final int STATE_ATTEMPTING_RECONNECT      = 1; // A constant use to describe the state of the link when reconnecting.
    public static final int STATE_NOT_ATTEMPTING_RECONNECT  = 2; // A constant use to describe the state of the link when reconnecting.
    public static final int STATE_CONNECTING_TIMEOUT        = 3; // A constant use to describe the state of the link when reconnecting.

    private static final int BLE_PACKET_LENGTH = 20; // the max BLE packet length for most peripherals over the air.

    //endregion

    //region Members

    private Context           context; // The Android context.
    private Delegate          delegate; // A delegate for tracking the manager.

    private RxBleClient       bleClient; // The underlying library implementation used for BLE.
    private RxBleDevice       bleDevice; // The remote device connected to by the manager.

    private ABBLEDevice activeDeviceConfig; // The current connected device, if supplied for logic to pass to the active services/characteristics.

    private Observable<RxBleConnection> connectionObservable; // The connection Observable to use throughout the manager.

    private ArrayList<RxBleScanResult> scanResults; // The list of scan results for a given scan operation, if a scan operation has started.
    private HashMap<String, Boolean>   seenDevices; // The list of devices seen duing a scan operation, if a scan operation has started.

    private HashMap<String, Disposable> notificationDisposables; // The list of disposables holding the subscriptions to set notifications, when they are set up.

    private Disposable scanDisposable; // Disposables to the scan operation.
    private Disposable connectionStateDisposable; // Disposables to connection state change operations.
    private Disposable serviceDiscoveryDisposable; // Disposables to the discover service operation.
    private Disposable connectDisposable; // Disposables to the connection operation.

    private Disposable statusPollDisposable; // Disposables to the status polling operation.
    private ABBLEDevice.GEBLEDeviceStatusPoll statusPoll;
    private Disposable rssiDisposable; // Disposables to the RSSI polling operation.

    // Queue work operations.
    private ArrayList<PayloadHolder> payloadQueue = new ArrayList<PayloadHolder>(); // Payload queue holds incoming operations.
    private PayloadHolder activePayload           = null; // The currently active operation.
    private boolean notificationReady    = false; // The flag for controlling the overall queue flag, will be true when the notification down to the remote peer is ready.
    private boolean paused               = false; // If needed the queue can be paused by a device library.
    private long    lastOperationTime    = 0;

    private boolean attemptingReconnect  = false; // The state to control attempting to reconnect.

    // Internal flag to keep track of the last set connection state.
    // Only used for the status
    private RxBleConnection.RxBleConnectionState lastConnectionState = null;

    // A flag for controlling the reconnect state.
    private boolean reconnectInProgress = false;

    // The subject fire when the device is disconnected and will cancel out an active subscriptions and observers.
    private PublishSubject<Object> disconnectSignal;

    // The poll runnable for posting onto the queue.
    private Runnable statusPollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            onStatusPollTick();
        }
    };

    /**
     * Handler() binds to the looper of the creating thread, so create must run on a thread with a
     * Looper. All posted timeouts and polls run on that thread.
     */
    private final Handler handler = new android.os.Handler(); // The work loop used for queue operations and connection loops.
    //endregion

    //region Constructor

    private ABBluetoothManager()
    {
        //create the poll runnables.
        connectingTimeoutRunnable = () -> onConnectingTimeout();
        statusPollTimeoutRunnable = () -> onStatusPollFailed();
    }

    public static ABBluetoothManager create(@NonNull Context context)
    {
        ABBluetoothManager instance = new ABBluetoothManager();
        instance.initialize(context);
        return instance;
    }

    //endregion

    //region Overrides

    /***
     * Cloning of the ABBluetoothManager is not supported.
     * @throws CloneNotSupportedException
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone() runs first, and cloning always ends in CloneNotSupportedException.
        super.clone();
        throw new CloneNotSupportedException();
    }

    //endregion

    //region Public Methods

    public boolean connectToDevice(@NonNull RxBleDevice bleDevice, @Nullable ABBLEDevice activeDevice) {
        // This returns false while a device is held. That includes after a drop with aggression
        // above 0, since resetConnection(false) keeps bleDevice. Call disconnectFromDevice first.
        if (this.bleDevice != null) {
            return false;
        }

        ensureBleClient();

        // cancel the old
        if (connectionStateDisposable != null)
        {
            connectionStateDisposable.dispose();
            connectionStateDisposable = null;
        }

        this.bleDevice = bleDevice;
        activeDeviceConfig = activeDevice;
        attemptingReconnect = true;     // Marks that we are attempting to reconnect, this will circumvent certain flags being fired during each connect call.
        lastConnectionState = null;     // Needs to be nil'ed out so the state across connections isn't missed (i.e. status of disconnected)

        connectionStateDisposable = this.bleDevice.observeConnectionStateChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> onConnectionStateUpdate(state));

        // The connection itself starts from this synthetic DISCONNECTED. Because
        // attemptingReconnect is set, onConnectionStateUpdate resets state, skips the delegate's
        // disconnected callback and schedules attemptReconnect after 300 ms, provided the
        // permissions check passes.
        onConnectionStateUpdate(RxBleConnection.RxBleConnectionState.DISCONNECTED);
        return true;
    }

    public void disconnectFromDevice()
    {
        // Dropping the client makes ensureBleClient build a new one on the next connect or scan.
        bleClient = null;
        resetConnection(true);
    }

    public boolean discoverServices() {
        // Only if we have a connection does this make sense.
        if (isConnected())
        {
            serviceDiscoveryDisposable = connectionObservable.flatMapSingle(RxBleConnection::discoverServices)
                    .observeOn(AndroidSchedulers.mainThread())
                    .take(1) // Disconnect automatically after discovery
                    .subscribe(rxBleDeviceServices -> onServicesDiscovered(rxBleDeviceServices) , throwable -> onConnectionFailure(throwable));
            return true;
        }
        return false;
    }

    public String getDeviceName()
    {
        if (bleDevice != null)
        {
            return bleDevice.getName();
        }
        return "";
    }

    public boolean isConnected()
    {
        return bleDevice != null && connectionObservable != null && bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }

    public boolean readFromDevice(@NonNull UUID characteristicUUID)
    {
        PayloadHolder holder = new PayloadHolder(characteristicUUID, null, PayloadHolder.OPERATION.READ);
        return startRead(holder);
    }

    public boolean readFromDevice(@NonNull BluetoothGattCharacteristic charcateristic)
    {
        PayloadHolder holder = new PayloadHolder(charcateristic, null, PayloadHolder.OPERATION.READ);
        return startRead(holder);
    }

    public boolean reconnectToActiveDevice()
    {
        ABConst.logd("ABBluetoothManager", "reconnectToActiveDevice");

        // Dont allow during reconnect call.
        if (bleDevice != null && !reconnectInProgress)
        {
            // Set the reconnect flag.
            reconnectInProgress = true;
            // Repeated reconnect calls are ignored for 500 ms.
            handler.postDelayed(() -> clearReconnectFlag(), 500);

            // Store the device locally.
            RxBleDevice device = bleDevice;
            // These are copied first because disconnectFromDevice clears bleDevice and
            // activeDeviceConfig.
            ABBLEDevice activeDevice = activeDeviceConfig;

            // disconnect and connect.
            disconnectFromDevice();
            return connectToDevice(device, activeDevice);

        }

        return false;
    }

    public void removeNotificationCharacteristic(@NonNull UUID updateCharUUID)
    {
        Disposable d = notificationDisposables.get(updateCharUUID.toString());
        if (d != null)
        {
            d.dispose();
        }

        notificationDisposables.remove(updateCharUUID.toString());
    }

    public void setDebugOn(boolean enabled)
    {
        ABConst.setDebug(enabled);
    }

    public void setDelegate(@Nullable Delegate delegate)
    {
        this.delegate = delegate;
    }

    public void setupNotificationCharacteristic(@NonNull BluetoothGattCharacteristic updateCharacteristic)
    {
        setupNotificationCharacteristic(updateCharacteristic.getUuid());
    }

    public void setupNotificationCharacteristic(@NonNull UUID updateCharUUID)
    {
        if (isConnected())
        {
            setupNotification(updateCharUUID);
        }
    }

    public boolean startScan(@Nullable ABBLEDevice activeDevice)
    {
        ensureBleClient();

        int scanPeriod = 4000;

        // A new scan is refused while a scan runs or while a connection observable exists, and
        // then the device config is kept.
        if (scanDisposable == null && connectionObservable == null)
        {
            activeDeviceConfig = activeDevice;
            // Perform scan based on delay
            if (activeDeviceConfig != null)
            {
                scanPeriod = activeDeviceConfig.getScanPeriod();
            }

            // schedule when scan is finished
            handler.postDelayed(() -> finishScan(), scanPeriod);

            // finishScan is already scheduled. If subscribing throws, the delegate still gets
            // onScanFinished with an empty list.
            scanResults = new ArrayList<RxBleScanResult>();
            seenDevices = new HashMap<String, Boolean>();

            try
            {
                scanDisposable = bleClient.scanBleDevices()
                        .subscribe(results -> onScanResult(results), throwable -> onScanFailure(throwable));
            }
            catch (Exception e)
            {
                ABConst.logd("ABBluetoothManager", "Scan exception: " + e);
            }

            // A scan that threw leaves scanDisposable null, so this returns false.
            return scanDisposable != null;
        }
        return false;
    }

    public boolean writeToDevice(@NonNull UUID characteristicUUID, @NonNull byte[] bytes)
    {
        // Longer payloads are refused, not split. Example: a 21-byte array returns false and
        // nothing is queued.
        if (bytes.length > BLE_PACKET_LENGTH)
        {
            return false;
        }

        PayloadHolder holder = new PayloadHolder(characteristicUUID, bytes, PayloadHolder.OPERATION.WRITE);
        return startWrite(holder);
    }

    public boolean writeToDevice(@NonNull UUID characteristicUUID, @NonNull byte[] bytes, boolean ignoreIfMatchingOperation)
    {
        if (bytes.length > BLE_PACKET_LENGTH)
        {
            return false;
        }
        else if (ignoreIfMatchingOperation && payloadQueue != null && payloadQueue.size() > 0)
        {
            boolean didContain = false;
            for (int i = 0; i < payloadQueue.size(); i++)
            {
                PayloadHolder p = payloadQueue.get(i);
                // Only the first byte is compared, and only against queued payloads, not the
                // active one. Example: with 0x01 0x05 queued, a new 0x01 0x09 is dropped.
                if (p.value != null && p.value.length > 0 && p.value[0] == bytes[0])
                {
                    // drop the packet;
                    didContain = true;
                    break;
                }
            }

            // The packet did reside in the queue, dispose of this packet.
            if (didContain)
            {
                logMessage("writeToDevice ignoring packet: ");
                return false;
            }
        }

        PayloadHolder holder = new PayloadHolder(characteristicUUID, bytes, PayloadHolder.OPERATION.WRITE);
        return startWrite(holder);
    }

    public boolean writeToDevice(@NonNull BluetoothGattCharacteristic updateCharacteristic, @NonNull byte[] bytes)
    {
        PayloadHolder holder = new PayloadHolder(updateCharacteristic, bytes, PayloadHolder.OPERATION.WRITE);
        return startWrite(holder);
    }

    //endregion

    //region Private Methods

    private void clearCallbacks()
    {
        handler.removeCallbacks(connectingTimeoutRunnable);
        handler.removeCallbacks(reconnectRunnable);
        handler.removeCallbacks(statusPollTimeoutRunnable);   // Remove the timeout interval so it cannot fire again.
        handler.removeCallbacks(statusPollRunnable);

        statusPollTimeoutPending = false;
    }

    private void clearReconnectFlag()
    {
        reconnectInProgress = false;
    }

    private void ensureBleClient()
    {
        if (bleClient == null)
        {
            bleClient = RxBleClient.create(context);
        }
    }

    /**
     * This is the gate for the RX-response queue. It returns true when the holder is the failed
     * active operation being retried, or when nothing is active, the RX notification is ready and
     * the queue is not paused; an admitted holder leaves the queue. Otherwise the holder is
     * appended once, matched by identity, and the caller still reports it as accepted.
     */
    private boolean canSendPayload(@NonNull PayloadHolder holder)
    {
        logMessage("checkCanSendPayload: " + holder);

        // If given holder exists as the currently active operation
        // and it has failed, return true.
        if (activePayload != null && activePayload == holder && activePayload.status == PayloadHolder.STATUS.FAILED)
        {
            return true;    // return true, proceed to complete the operation.
        }

        // Check if there is no active operation, the notification to the device is ready, and that the queue isn't paused
        // If that is the case the active payload can be used.
        if (activePayload == null && notificationReady && !paused)
        {
            payloadQueue.remove(holder);
            return true; // return true, the payload can be sent right away.
        }

        // check if we already own this operation.
        boolean isNew = true;
        for (PayloadHolder h : payloadQueue)
        {
            if (h == holder)
            {
                isNew = false;
                break;
            }
        }
        logMessage("Queue BUSY, waiting for active operation, payload was new: " + isNew);

        if (isNew)
        {
            // No matching payload exists, add
            payloadQueue.add(holder);
        }

        return false; // return false, the queue is busy, and the active payload is executing.
    }

    private int connectionStateToInt(RxBleConnection.RxBleConnectionState state)
    {
        // DISCONNECTED and null both map to 0. Connecting is 1, connected is 2 and disconnecting
        // is 3, matching the Delegate docs.
        int toState = 0;

        if (state == RxBleConnection.RxBleConnectionState.CONNECTED)
        {
            toState = 2;
        }
        else if (state == RxBleConnection.RxBleConnectionState.CONNECTING)
        {
            toState = 1;
        }
        else if (state == RxBleConnection.RxBleConnectionState.DISCONNECTING)
        {
            toState = 3;
        }

        return toState;
    }

    /**
     * Integer.MAX_VALUE gives operations no practical time limit. A limit applies only when the
     * device has no status polling and a positive timeout period, with a floor of 1000 ms.
     * Example: 250 becomes 1000, and 5000 stays 5000.
     */
    private int getTimeoutMillis()
    {
        int timeoutMillis = Integer.MAX_VALUE;
        if (activeDeviceConfig != null && !activeDeviceConfig.hasStatusPolling())
        {
            int timeoutPeriod = activeDeviceConfig.getTimeoutPeriod();
            if (timeoutPeriod > 0)
            {
                timeoutMillis = Math.max(1000, timeoutPeriod);
            }
        }
        return timeoutMillis;
    }

    private void logMessage(String message)
    {
    }

    private void setupConnectNotifications()
    {
        // Setup connection notifications.
        if (connectionObservable != null && activeDeviceConfig != null)
        {
            UUID[] fire = activeDeviceConfig.getNotificationsOnConnect();
            ABBLEDevice.GEBLEDeviceStatusPoll statusPollDevice = (activeDeviceConfig.hasStatusPolling()) ? activeDeviceConfig.getStatusPoll():null;
            UUID statusNotifyUUID = (statusPollDevice != null) ? statusPollDevice.getNotificationCharacterisitc() : null;

            // If the poll has a notification, then it counts as a fire.
            int canFire = 3;
            // A status poll notification takes one of the four slots. Example: with one, three
            // more UUIDs are allowed; without one, four are allowed. A UUID equal to the status
            // notification is skipped and not counted.
            int didFire = 0;

            if (statusNotifyUUID != null)
            {
                canFire = 3;
                didFire = 1;
                setupNotification(statusNotifyUUID);
            }
            else
            {
                canFire = 4;
                didFire = 0;
            }

            // Fire any notifications given.
            if (fire != null && fire.length > 0)
            {
                // More than four UUIDs are rejected before any of them is set up.
                if (fire.length > 4)
                {
                    throw new IllegalStateException("ABBLEDevice.getNotificationsOnConnect() can not exceed four UUIDs, please see documentation.");
                }

                for (int i = 0; i < fire.length; i++)
                {
                    UUID uuid = fire[i];

                    if (uuid != null)
                    {
                        if (!uuid.equals(statusNotifyUUID))
                        {
                            // exceeded fire
                            if (++didFire > canFire)
                            {
                                throw new IllegalStateException("ABBLEDevice.getNotificationsOnConnect() can not exceed four UUIDs, please see documentation. If you have a status poll, this counts as 1.");
                            }

                            setupNotification(uuid);
                        }
                        else
                        {
                            ABConst.logd("ABBluetoothManager", "Skipping setup notification - already setup through status poll.");
                        }
                    }
                }
            }
        }
    }

    private boolean shouldReconnect(boolean attemptingReconnect)
    {
        // Levels 2 and 3 always report a reconnect. Levels 0 and 1, and a missing config, report
        // one only on the first attempt after connectToDevice.
        if (activeDeviceConfig != null)
        {
            int aggressionLevel = activeDeviceConfig.getConnectionAggression();
            return (
                    (aggressionLevel == ABBLEDevice.CONNECTION_SOFT && attemptingReconnect) ||
                            (aggressionLevel == ABBLEDevice.CONNECTION_NORMAL && attemptingReconnect) ||
                            (aggressionLevel == ABBLEDevice.CONNECTION_AGGRESSIVE) ||
                            (aggressionLevel == ABBLEDevice.CONNECTION_AGGRESSIVE_RESCAN)
            );
        }
        return (attemptingReconnect);
    }

    // region STATUS POLL CONFIG

    private final Runnable statusPollTimeoutRunnable;
    private boolean statusPollTimeoutPending = false;

    final void onStatusPollTick()
    {
        if (statusPoll != null)
        {
            logMessage("onStatusPollTick paused: " + paused);

            // Status is only requested when nothing is queued. The status write still passes
            // through canSendPayload, so it waits behind an active operation.
            if (payloadQueue != null && payloadQueue.isEmpty())
            {
                logMessage("Queue was empty, requesting status");
                writeToDevice(statusPoll.getStatusCharacterisitc(), statusPoll.getStatusPacket());
            }
            else
            {
                long diff = System.currentTimeMillis() - lastOperationTime;
                logMessage("Queue is not empty, dropped status packet request diff: "+diff+" paused: "+paused);

                // Example: while paused, 1000 ms after the last write it keeps waiting. At 1500 ms
                // or later, or when not paused, the queue is unpaused and advanced.
                if (paused && diff < 1500) {
                    logMessage("Queue is paused");
                } else {
                    logMessage("Queue will continue");
                    paused = false;
                    processQueue();
                }
            }

            // The tick reschedules itself each interval until clearCallbacks or
            // cancelSubscriptions removes the runnable.
            handler.postDelayed(statusPollRunnable, statusPoll.getStatusInterval());
        }
    }

    private void onStatusPollFailed()
    {
        ABConst.logd("ABBluetoothManager", "_internalStatusPollFailed");
        resetState();
    }

    private void handleConnectingTimeout()
    {
        resetConnection(false);
        if (activeDeviceConfig != null && activeDeviceConfig.getConnectionAggression() == ABBLEDevice.CONNECTION_AGGRESSIVE_RESCAN)
        {
            // Only aggression 3 retries after a connecting timeout, 2 s later. resetConnection
            // kept the device because the aggression is not 0.
            handler.postDelayed(() -> reconnectToActiveDevice(), 2000);
        }
        if (delegate != null)
        {
            // resetConnection has already recorded DISCONNECTED, so the previous state sent here
            // is 0.
            delegate.onReconnectionStateChange(STATE_CONNECTING_TIMEOUT, connectionStateToInt(lastConnectionState));
        }
    }

    private void failActiveOperation(boolean timedOut)
    {
        // Mark the active operation as a failure
        // The queue will handle retry logic.
        if (activePayload != null)
        {
            activePayload.status = PayloadHolder.STATUS.FAILED;
        }
        // A timeout is followed by resetConnection in the caller, so the queue is not advanced
        // here. Other failures go straight to the retry logic in processQueue.
        if (!timedOut)
        {
            processQueue();
        }
    }

    // endregion

    // region Connection Configuration

    private void initialize(Context context)
    {
        // The application context is kept, so the manager does not hold on to an Activity.
        this.context = context.getApplicationContext();
        notificationDisposables = new HashMap<String, Disposable>();
    }

    private boolean startRead(PayloadHolder holder)
    {
        // This needs a live connection and either a UUID or a characteristic; the UUID wins when
        // both are set. The result is true when the operation is queued, not only when it is sent.
        if (isConnected() && holder != null && (holder.uuid != null || holder.characteristic != null))
        {
            if (activeDeviceConfig != null && activeDeviceConfig.getProcessQueueOnRXResponseOnly())
            {
                if (!canSendPayload(holder))
                {
                    return true;    // The payload was queued.
                }
            }

            activePayload = holder;
            // Status goes back to PENDING and the attempt clock restarts, also on retries.
            markPending(activePayload);

            if (activePayload.uuid != null)
            {
                UUID characteristicUUID = activePayload.uuid;

                connectionObservable
                        .flatMapSingle(rxBleConnection -> rxBleConnection.readCharacteristic(characteristicUUID))
                        .observeOn(AndroidSchedulers.mainThread())
                        .take(1)
                        .timeout(getTimeoutMillis(), TimeUnit.MILLISECONDS)
                        .subscribe(bytes -> onReadReceived(characteristicUUID, bytes), throwable -> onReadFailure(characteristicUUID, throwable));
                return true;
            }
            else if (activePayload.characteristic != null)
            {
                BluetoothGattCharacteristic characteristic = activePayload.characteristic;

                connectionObservable
                        .flatMapSingle(rxBleConnection -> rxBleConnection.readCharacteristic(characteristic))
                        .observeOn(AndroidSchedulers.mainThread())
                        .take(1)
                        .timeout(getTimeoutMillis(), TimeUnit.MILLISECONDS)
                        .subscribe(bytes -> onReadReceived(characteristic.getUuid(), bytes), throwable -> onReadFailure(characteristic.getUuid(), throwable));
                return true;
            }
        }
        return false;
    }

    private void setupNotification(UUID updateCharacteridsticUUID)
    {
        // First check if we already have this notification set up.
        if (notificationDisposables.get(updateCharacteridsticUUID.toString()) != null)
        {
            // just skip out
            if (delegate != null)
            {
                delegate.onNotificationSetup(true, updateCharacteridsticUUID);
            }
            return;
        }
        else if (notificationDisposables.size() >= 4)
        {
            // This is the same four-slot cap. Extra requests report failure to the delegate
            // without subscribing.
            if (delegate != null)
            {
                delegate.onNotificationSetup(false, updateCharacteridsticUUID);
            }
            return;
        }

        if (connectionObservable != null)
        {
            // doOnNext runs once the notification is set up, before any value arrives and ahead of
            // observeOn. That is why onNotificationObservable posts its work through handler.
            Disposable notificationSetup = connectionObservable.flatMap(rxBleConnection -> rxBleConnection.setupNotification(updateCharacteridsticUUID))
                    .doOnNext(notificationObservable -> onNotificationObservable(updateCharacteridsticUUID, notificationObservable))
                    .flatMap(notificationObservable -> notificationObservable)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bytes -> onNotificationReceived(bytes, updateCharacteridsticUUID),
                               throwable -> onNotificationSetupFailure(throwable, updateCharacteridsticUUID));

            // The entry is stored before setup completes, so a repeated call while setup is
            // pending is reported as already set up.
            notificationDisposables.put(updateCharacteridsticUUID.toString(), notificationSetup);
        }
    }

    private void onNotificationObservable(UUID updateCharacteristicUUID, Object notificationObservableObject)
    {
        handler.post(() -> onNotificationSetUp(updateCharacteristicUUID));
    }

    private void onNotificationSetUp(UUID updateCharacteristicUUID)
    {
        ABConst.logd("ABBluetoothManager", "notificationHasBeenSetUp: " + updateCharacteristicUUID);

        // Call the delegate method.
        if (delegate != null) {
            delegate.onNotificationSetup(true, updateCharacteristicUUID);
        }

        // Start the queue
        if (activeDeviceConfig != null) {
            if (activeDeviceConfig.getProcessQueueOnRXResponseOnly()) {
                // Only the RX characteristic unlocks the queue; other notifications just report
                // success.
                if (updateCharacteristicUUID.equals(activeDeviceConfig.getRXUUID())) {
                    notificationReady = true;
                    processQueue();

                    // setup polling
                    if (activeDeviceConfig.hasStatusPolling()) {
                        statusPoll = activeDeviceConfig.getStatusPoll();
                        // This starts the queue-driven status poll, which then reschedules itself.
                        onStatusPollTick();
                    }
                }
            }
        }
    }

    private void onNotificationSetupFailure(Throwable throwable, UUID characteristicUUID)
    {
        ABConst.logd("ABBluetoothManager", "onNotificationSetupFailure: " + characteristicUUID
                + " throwable: " + throwable);

        Disposable d = notificationDisposables.get(characteristicUUID.toString());
        if (d != null)
        {
            // dispose no mather what.
            d.dispose();
        }

        // Removing the entry lets a later setupNotification try this UUID again.
        notificationDisposables.remove(characteristicUUID.toString());

        // as long as we are connecting / already attempted connection / and have not disconnect during setup we should call completion.
        if (delegate != null && lastConnectionState != RxBleConnection.RxBleConnectionState.DISCONNECTED)
        {
            delegate.onNotificationSetup(false, characteristicUUID);
        }

        // Stop the queue
        if (activeDeviceConfig != null)
        {
            if (activeDeviceConfig.getProcessQueueOnRXResponseOnly())
            {
                if (characteristicUUID.equals(activeDeviceConfig.getRXUUID()))
                {
                    // Until the RX notification is ready again, every later operation is held in
                    // the queue.
                    notificationReady = false;
                }
            }
        }
    }
    private void onNotificationReceived(byte[] bytes, UUID characteristicUUID)
    {
        ABConst.logd("ABBluetoothManager", "onNotificationReceived: " + characteristicUUID
                + " bytes: " + ABUtil.bytesToHex(bytes));

        // If the device has status polling and this is the notification for it
        // reset the time of timing out
        if (statusPoll != null && statusPoll.getNotificationCharacterisitc().equals(characteristicUUID))
        {
            // A status notification counts as the poll's answer and disarms the timeout armed in
            // onStatusPollResponse.
            handler.removeCallbacks(statusPollTimeoutRunnable);
            statusPollTimeoutPending = false;
        }

        if (delegate != null)
        {
            delegate.onNotificationReceived(characteristicUUID, bytes);
        }

        // check if we should process the packet:
        if (activeDeviceConfig != null && activeDeviceConfig.shouldProcessQueueForRXResponse(bytes, characteristicUUID))
        {
            ABConst.logd("ABBluetoothManager", "onNotificationReceived packet ok, queue processing.");
            onActiveOperationResolved();
        }
        else
        {
            ABConst.logd("ABBluetoothManager", "onNotificationReceived corrupt packet detected, queue not processing.");
        }
    }

    private void onConnectionReceived(@NonNull RxBleConnection rxConnection)
    {
        ABConst.logd("ABBluetoothManager", "onConnectionReceived");
    }

    private void onConnectionFailure(@NonNull Throwable throwable)
    {
        ABConst.logd("ABBluetoothManager", "onConnectionFailure: " + throwable);
        // The polls and the connect subscription stop, but the connection-state subscription
        // stays, so a later DISCONNECTED still runs the reconnect logic.
        cancelSubscriptions();
    }

    private void onConnectionStateUpdate(RxBleConnection.RxBleConnectionState connectionState)
    {
        ABConst.logd("ABBluetoothManager", "onConnectionStateChange: " + connectionState.toString());

        if (connectionState == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
            resetState();

            if (!attemptingReconnect) {
                updateConnectionState(RxBleConnection.RxBleConnectionState.DISCONNECTED);
            }

            // check if we have the correct permissions, if we do continue with normal disconnect/reconnect logic
            HashMap<String, Boolean> permissions = ABPermissionsManager.sharedManager().getGrantedPermissionsMap(this.context);
            boolean ok = permissions.get("permissions_ok");

            if (ok) {
                // This value only chooses which reconnection state the delegate hears.
                // attemptReconnect is scheduled below either way, and processConnectionAggression
                // decides what it does.
                boolean shouldReconnectOuterLevel = shouldReconnect(attemptingReconnect);
                if (!attemptingReconnect) {
                    if (delegate != null) {
                        if (shouldReconnectOuterLevel) {
                            delegate.onReconnectionStateChange(STATE_ATTEMPTING_RECONNECT, connectionStateToInt(lastConnectionState));
                        } else {
                            delegate.onReconnectionStateChange(STATE_NOT_ATTEMPTING_RECONNECT, connectionStateToInt(lastConnectionState));
                        }
                    }
                }

                // Example: the first connect runs after 300 ms, while a reconnect after a real
                // link drop waits 1200 ms.
                int reconnectDelay = attemptingReconnect ? 300 : 1200;
                handler.postDelayed(reconnectRunnable, reconnectDelay);
            }
            else {
                disconnectFromDevice();
            }
        }
        else if (connectionState == RxBleConnection.RxBleConnectionState.CONNECTING)
        {
            updateConnectionState(connectionState);
            // Notify connecting
            int connectionTimeout = ABBLEDevice.DEFAULT_CONNECTING_TIMEOUT_PERIOD;
            if (activeDeviceConfig != null)
            {
                connectionTimeout = activeDeviceConfig.getConnectingTimeoutPeriod();
            }

            handler.postDelayed(connectingTimeoutRunnable, connectionTimeout);
        }
        else if (connectionState == RxBleConnection.RxBleConnectionState.CONNECTED)
        {
            handler.removeCallbacks(connectingTimeoutRunnable);
            // Notifications are requested before the delegate hears CONNECTED.
            setupConnectNotifications();
            updateConnectionState(connectionState);
        }
    }

    private final Runnable connectingTimeoutRunnable;
    private final Runnable reconnectRunnable = () -> attemptReconnect();

    private void onConnectingTimeout()
    {
        ABConst.logd("ABBluetoothManager", "_internalConnectingTimeout");

        // The posted timeout can outlive the attempt, so it only acts while the device is still
        // connecting.
        if (bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTING)
        {
            handleConnectingTimeout();
        }
    }

    private void updateConnectionState(RxBleConnection.RxBleConnectionState connectionState)
    {
        // Only changes reach the delegate. connectToDevice nulls this so the first state of a new
        // connection is reported.
        if (lastConnectionState == null || lastConnectionState != connectionState)
        {
            lastConnectionState = connectionState;
            if (delegate != null)
            {
                int connectionStateValue = connectionStateToInt(lastConnectionState);
                delegate.onConnectionStateChange(connectionStateValue);
            }
        }
    }

    // region Cleanup

    private void resetState()
    {
        if (disconnectSignal != null)
        {
            // Emitting ends the shared connection and everything built on it. The subject is then
            // dropped so it fires only once.
            disconnectSignal.onNext(new Object());
            disconnectSignal = null;
        }

        if (connectionObservable != null)
        {
            connectionObservable = null;
        }

        // Clearing lets setupNotification subscribe these UUIDs again on the next connection,
        // since its cap and duplicate check look only at this map.
        notificationDisposables.clear();
        // This also stops the queue-driven status poll, a pending reconnect and the connecting
        // and status poll timeouts.
        clearCallbacks();
    }

    //endregion

    // region Queue Logic

    private void onWriteFailure(UUID characteristicUUID, byte[] writeBytes, Throwable throwable)
    {
        ABConst.logd("ABBluetoothManager", "onWriteFailure: " + characteristicUUID
                + " throwable: " + throwable);

        // The timeout operator in startWrite raises TimeoutException when no result arrives within
        // getTimeoutMillis.
        boolean timedOut = throwable instanceof TimeoutException;

        if (delegate != null)
        {
            delegate.onWriteResolved(false, characteristicUUID, writeBytes);
        }

        failActiveOperation(timedOut);

        if (timedOut)
        {
            resetConnection(false);
        }
    }

    private void onWriteSuccess(UUID characteristicUUID, byte[] writeBytes)
    {
        if (delegate != null)
        {
            delegate.onWriteResolved(true, characteristicUUID, writeBytes);
        }
    }

    private void onReadReceived(UUID characteristicUUID, byte[] readBytes)
    {
        ABConst.logd("ABBluetoothManager", "onReadReceived: " + characteristicUUID
                + " bytes: " + ABUtil.bytesToHex(readBytes));


        if (delegate != null)
        {
            delegate.onReadResolved(true, characteristicUUID, readBytes);
        }

        onActiveOperationResolved();
    }

    private void onReadFailure(UUID characteristicUUID, Throwable throwable)
    {
        ABConst.logd("ABBluetoothManager", "onReadFailure: " + characteristicUUID
                + " throwable: " + throwable);


        if (delegate != null)
        {
            delegate.onReadResolved(false, characteristicUUID, null);
        }

        boolean timedOut = throwable instanceof TimeoutException;

        failActiveOperation(timedOut);

        if (timedOut)
        {
            resetConnection(false);
        }
    }

    private boolean startWrite(@NonNull PayloadHolder holder)
    {
        if (!isConnected() || holder == null || (holder.uuid == null && holder.characteristic == null))
        {
            return false;
        }

        if (activeDeviceConfig != null && activeDeviceConfig.getProcessQueueOnRXResponseOnly())
        {
            if (!canSendPayload(holder))
            {
                return true;
            }
        }

        byte[] bytes = holder.value;

        activePayload = holder;
        markPending(activePayload);
        // This time feeds the 1500 ms pause check in onStatusPollTick.
        lastOperationTime = System.currentTimeMillis();

        // Check if this is TX bytes for the device.
        if (activeDeviceConfig != null && activeDeviceConfig.shouldPauseOnWriteOfTXBytes(bytes))
        {
            logMessage("Last active payload (paused): ");
            // paused is only cleared in onStatusPollTick, once 1500 ms have passed since the last
            // write started.
            paused = true;
        }
        else
        {
            logMessage("Last active payload: ");
        }

        if (activePayload.uuid != null)
        {
            UUID characteristicUUID = activePayload.uuid;

            connectionObservable
                    .flatMapSingle(rxBleConnection -> rxBleConnection.writeCharacteristic(characteristicUUID, bytes))
                    .observeOn(AndroidSchedulers.mainThread())
                    .take(1)
                    .timeout(getTimeoutMillis(), TimeUnit.MILLISECONDS)
                    .subscribe(writtenBytes -> onWriteSuccess(characteristicUUID, bytes),
                               throwable -> onWriteFailure(characteristicUUID, bytes, throwable));
            return true;
        }
        else if (activePayload.characteristic != null)
        {
            BluetoothGattCharacteristic characteristic = activePayload.characteristic;

            connectionObservable
                    .flatMapSingle(rxBleConnection -> rxBleConnection.writeCharacteristic(characteristic, bytes))
                    .observeOn(AndroidSchedulers.mainThread())
                    .take(1)
                    .timeout(getTimeoutMillis(), TimeUnit.MILLISECONDS)
                    .subscribe(writtenBytes -> onWriteSuccess(characteristic.getUuid(), bytes),
                               throwable -> onWriteFailure(characteristic.getUuid(), bytes, throwable));
            return true;
        }

        return false;
    }

    private boolean attemptReconnect()
    {
        // reconnect action
        ABConst.logd("ABBluetoothManager", "_internalAttemptReconnect");

        // The flag is true only for the first attempt after connectToDevice. It is consumed here,
        // so every later real drop arrives with false and is judged by the aggression level.
        boolean wasAttemptingReconnect = attemptingReconnect;
        attemptingReconnect = false;

        if (bleDevice != null)
        {
            // Emitting on the old signal first ends the previous connection before the field is
            // replaced.
            if (disconnectSignal != null)
            {
                disconnectSignal.onNext(new Object());
            }
            disconnectSignal = PublishSubject.create();

            // Each attempt gets a fresh disconnect signal. takeUntil ends the connection when
            // resetState or the next attempt emits on it. ConnectionSharingAdapter lets the
            // connect, polling, read, write, notification and discovery subscriptions share one
            // link.
            connectionObservable = bleDevice.establishConnection(false)
                    .takeUntil(disconnectSignal)
                    .compose(new ConnectionSharingAdapter());

            if (activeDeviceConfig != null)
            {
                //attempt connection aggression
                processConnectionAggression(wasAttemptingReconnect);
            }
            else if (wasAttemptingReconnect)
            {
                // attempt connection without aggression
                attemptNormalConnection();
            }
            else
            {
                // Without a device config only the first attempt connects; any later drop ends in
                // a full disconnect.
                disconnectFromDevice();
            }
            return true;
        }
        return false;
    }


    private void processQueue()
    {
        logMessage("processQueue with length: "+payloadQueue.size());

        // Check to see if it is a good idea to move on to the next operation, if there is an active payload.
        if (activePayload != null)
        {
            logMessage("Active Operation status: "+activePayload.status);

            // Check if the queue timed out, to prevent a forever locked queue operation
            // I.e. the device never responds or we didn't check permissions in some cases.
            if (activePayload.status == PayloadHolder.STATUS.PENDING)
            {
                long tsDiff = System.currentTimeMillis() - activePayload.timestamp;
                // Each attempt is timed from markPending, so the period applies per attempt. This
                // check only runs when processQueue is called, for example from onStatusPollTick
                // or from a resolved operation.
                if (tsDiff >= activeDeviceConfig.getTimeoutPeriod())
                {
                    // Mark it as failed, move on to the next operation.
                    activePayload.status = PayloadHolder.STATUS.FAILED;
                }
            }

            // Check if the active payload is still running.
            if (activePayload.status == PayloadHolder.STATUS.PENDING)
            {
                logMessage("Active Operation still pending: "+activePayload.operation);
                return;
            }
            else if (activePayload.status == PayloadHolder.STATUS.FAILED)
            {
                // Check the retry limit.
                if (activePayload.retryCount <= 2)
                {
                    // retryCount starts at 0 and is checked before it is raised. A failing
                    // operation is therefore retried at most three times (four attempts in total)
                    // and then dropped.
                    activePayload.retryCount += 1;
                    logMessage("Active Operation retrying for count: "+activePayload.retryCount);

                    // check the operation, to perform the operation again.
                    if (activePayload.operation == PayloadHolder.OPERATION.WRITE)
                    {
                        startWrite(activePayload);
                        return;
                    }
                    else if (activePayload.operation == PayloadHolder.OPERATION.READ)
                    {
                        startRead(activePayload);
                        return;
                    }
                }
                // failed! move on to the next one.
            }
            // this active payload was successful, move on
            // to the next one
        }

        // we should now be able to process the next operation, if this queue is not empty.
        logMessage("Active Operation was empty, checkign queue.");

        // This is cleared before the next operation starts so canSendPayload sees an idle queue.
        // The head stays queued until canSendPayload admits it, so if the queue is paused or the
        // RX notification is not ready, it keeps its place at the front.
        activePayload = null;
        if (payloadQueue != null && payloadQueue.size() > 0)
        {
            PayloadHolder operation = payloadQueue.get(0);
            logMessage("Queue not empty, processing operation: "+operation);

            if (operation.operation == PayloadHolder.OPERATION.WRITE)
            {
                startWrite(operation);
            }
            else if (operation.operation == PayloadHolder.OPERATION.READ)
            {
                startRead(operation);
            }
        }
    }

    private void onActiveOperationResolved()
    {
        if (activePayload != null)
        {
            activePayload.status = PayloadHolder.STATUS.OK;
        }

        processQueue();
    }

    private void markPending(@NonNull PayloadHolder holder)
    {
        holder.status = PayloadHolder.STATUS.PENDING;
        holder.timestamp = System.currentTimeMillis();
    }

    //endregion

    //region Connection Aggression

    private void attemptNormalConnection()
    {
        ABConst.logd("ABBluetoothManager", "attemptNormalConnection");

        // normal connection:
        if (connectionObservable != null)
        {
            if (connectDisposable != null)
            {
                connectDisposable.dispose();
                connectDisposable = null;
            }

            connectDisposable = connectionObservable.subscribe(rxBleConnection -> onConnectionReceived(rxBleConnection),
                    throwable -> onConnectionFailure(throwable));
        }
    }

    private void attemptRssiPolling()
    {
        ABConst.logd("ABBluetoothManager", "attemptRSSIPolling");

        if (rssiDisposable != null)
        {
            rssiDisposable.dispose();
            rssiDisposable = null;
        }

        rssiDisposable = connectionObservable
                .flatMap(connection -> rssiSource(connection))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rssi -> onRssiUpdate(rssi), throwable -> onConnectionFailure(throwable));
    }

    private void attemptStatusPolling(ABBLEDevice.GEBLEDeviceStatusPoll poll)
    {
        ABConst.logd("ABBluetoothManager", "attemptStatusPolling: " + connectionObservable + " status: " + poll);

        statusPoll = poll;
        int interval = poll.getStatusInterval();

        if (connectionObservable != null)
        {
            if (statusPollDisposable != null)
            {
                statusPollDisposable.dispose();
                statusPollDisposable = null;
            }

            statusPollDisposable = connectionObservable
                    .flatMap(connection -> statusPollSource(interval, poll, connection))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(value -> onStatusPollResponse(value), throwable -> onConnectionFailure(throwable));
        }
    }

    private void cancelSubscriptions()
    {
        if (rssiDisposable != null)
        {
            rssiDisposable.dispose();
            rssiDisposable = null;
        }

        if (statusPollDisposable != null)
        {
            statusPollDisposable.dispose();
            statusPollDisposable = null;
        }

        if (connectDisposable != null)
        {
            connectDisposable.dispose();
            connectDisposable = null;
        }

        handler.removeCallbacks(statusPollRunnable);
    }

    private void resetConnection(boolean forceDisconnect)
    {
        resetState();

        // cancel the old
        if (connectionStateDisposable != null)
        {
            // No more state callbacks arrive from the old device's link.
            connectionStateDisposable.dispose();
            connectionStateDisposable = null;
        }

        // Only clear the references if we should.
        // this will enable to retry and reconnect.
        if (forceDisconnect || activeDeviceConfig == null || activeDeviceConfig.getConnectionAggression() == ABBLEDevice.CONNECTION_SOFT)
        {
            // With a config and aggression 1 to 3, the device, config, queue and active operation
            // survive, so a reconnect can resume the queued work.
            bleDevice = null;
            activeDeviceConfig = null;
            payloadQueue = new ArrayList<PayloadHolder>();
            activePayload = null;
        }

        // The RX notification must be set up again before the queue moves.
        notificationReady = false;

        // This is reported only if the last state differed, because updateConnectionState drops
        // repeats.
        updateConnectionState(RxBleConnection.RxBleConnectionState.DISCONNECTED);
    }

    private void finishScan()
    {
        ABConst.logd("ABBluetoothManager", "scanRunnableFinished: " + scanResults.size());

        if (scanDisposable != null)
        {
            scanDisposable.dispose();
            scanDisposable = null;
        }

        // Auto-connect only happens when exactly one result passed the filter; the delegate still
        // gets the list afterwards.
        if (activeDeviceConfig != null && activeDeviceConfig.autoConnectIfOneResult() && scanResults.size() == 1)
        {
            connectToDevice(scanResults.get(0).getBleDevice(), activeDeviceConfig);
        }

        if (delegate != null)
        {
            delegate.onScanFinished(scanResults);
        }
    }

    private void onScanFailure(@NonNull Throwable throwable)
    {
        ABConst.logd("ABBluetoothManager", "onScanFailure: " + throwable);

        if (scanDisposable != null)
        {
            scanDisposable.dispose();
            scanDisposable = null;
        }

        if (delegate != null)
        {
            // The permissions map lets the caller see whether a missing permission stopped the
            // scan.
            HashMap<String, Boolean> permissions = ABPermissionsManager.sharedManager().getGrantedPermissionsMap(context);
            delegate.onScanFailure(permissions);
        }
    }

    private void onScanResult(@NonNull RxBleScanResult scanResult)
    {
        String macAddress = scanResult.getBleDevice().getMacAddress();

        // Each MAC address is handled once per scan. Results are only collected when a device
        // config accepts them, while the delegate hears every new device.
        Boolean seen = seenDevices.get(macAddress);
        if (seen != null)
        {
            if (seen == true) {
                return;
            }
        }
        seenDevices.put(macAddress, true);

        // check if there is a device config.
        if (activeDeviceConfig != null)
        {
            if (activeDeviceConfig.filterScanResult(scanResult))
            {
                // found a device that confirms to the config, add to set.
                scanResults.add(scanResult);
            }
        }

        if (delegate != null)
        {
            delegate.onScanDeviceFound(scanResult, scanResult.getBleDevice().getBluetoothDevice());
        }
    }

    /**
     * @note This only has support for 1 connection policy config at a time.
     *
     * @param reconnectCall: This will tell the method is it is a disconnect call
     *                       if the reconnect mode is 0 (basic)
     */
    private boolean processConnectionAggression(boolean reconnectCall)
    {
        int connectionAggression = activeDeviceConfig.getConnectionAggression();
        ABBLEDevice.GEBLEDeviceStatusPoll statusPollDevice = activeDeviceConfig.getStatusPoll();

        boolean hasStatusPolling = activeDeviceConfig.hasStatusPolling() == true;
        boolean usesStatusPolling = hasStatusPolling && statusPollDevice != null;
        boolean hasRxResponsePolling = activeDeviceConfig.getProcessQueueOnRXResponseOnly();

        boolean usedConnectionAggression = false;

        // Aggression 0 acts only on the first attempt; on a later drop it falls to the final else
        // and disconnects. Aggression 1 keeps the device on a later drop but does not connect.
        // Aggression 2 and 3 connect on every attempt, and any value outside 0 to 3 disconnects.
        if (connectionAggression == ABBLEDevice.CONNECTION_SOFT && reconnectCall)
        {
            // The status poll writes are only used outside RX-response mode. In that mode the
            // queue-driven onStatusPollTick polls instead, started from onNotificationSetUp.
            if (usesStatusPolling && !hasRxResponsePolling)
            {
                attemptStatusPolling(statusPollDevice);
            }
            else
            {
                attemptNormalConnection();
            }
            usedConnectionAggression = true;
        }
        else if (connectionAggression == ABBLEDevice.CONNECTION_NORMAL)
        {
            // here it is possible to return false, this does not imply an actual failure of attempting to reconnect.
            if (!reconnectCall)
            {
                // resetConnection(false) keeps bleDevice and activeDeviceConfig here because the
                // aggression is not 0, so reconnectToActiveDevice can still use them.
                resetConnection(false);
            }
            else
            {
                if (usesStatusPolling && !hasRxResponsePolling)
                {
                    attemptStatusPolling(statusPollDevice);
                }
                else
                {
                    attemptNormalConnection();
                }
                usedConnectionAggression = true;
            }
        }
        else if (connectionAggression == ABBLEDevice.CONNECTION_AGGRESSIVE || connectionAggression == ABBLEDevice.CONNECTION_AGGRESSIVE_RESCAN)
        {
            if (usesStatusPolling && !hasRxResponsePolling)
            {
                attemptStatusPolling(statusPollDevice);
                usedConnectionAggression = true;
            }
            else
            {
                // Outside RX-response mode the one-second RSSI reads keep the shared connection
                // subscribed; in RX-response mode a plain subscription holds the link.
                if (!hasRxResponsePolling)
                {
                    attemptRssiPolling();
                    usedConnectionAggression = true;
                }

                if (hasRxResponsePolling)
                {
                    // this should be a regular connection
                    attemptNormalConnection();
                    usedConnectionAggression = true;
                }
            }
        }
        else
        {
            disconnectFromDevice();
        }

        return usedConnectionAggression;
    }

    private static SingleSource<Integer> readRssiSource(RxBleConnection connection, Long time)
    {
        return connection.readRssi();
    }

    private static ObservableSource<byte[]> statusPollSource(int interval,
                                                     ABBLEDevice.GEBLEDeviceStatusPoll poll,
                                                     RxBleConnection connection)
    {
        // The status packet is written every interval ms, the first one after a full interval.
        // Each write result goes to onStatusPollResponse.
        return Observable.interval(interval, TimeUnit.MILLISECONDS)
                .flatMapSingle(value -> writeStatusPacketSource(connection, poll, value));
    }

    private static SingleSource<byte[]> writeStatusPacketSource(RxBleConnection connection, ABBLEDevice.GEBLEDeviceStatusPoll poll, Long value)
    {
        return connection.writeCharacteristic(poll.getStatusCharacterisitc(), poll.getStatusPacket());
    }

    private static ObservableSource<Integer> rssiSource(RxBleConnection connection)
    {
        // The first RSSI read comes after one second, and the values are only logged.
        return Observable.interval(1, TimeUnit.SECONDS)
                .flatMapSingle(value -> readRssiSource(connection, value));
    }

    private void onStatusPollResponse(byte[] data)
    {
        ABConst.logd("ABBluetoothManager", "statusPoll: " + ABUtil.bytesToHex(data)
                +" hasPostedRun: "+statusPollTimeoutPending+" device: "+statusPoll);

        if (statusPoll != null)
        {
            // Only the first response arms the timeout; later responses do not push it back. A
            // notification on the poll's notification characteristic, or clearCallbacks, disarms
            // it. Otherwise onStatusPollFailed resets the state after getTimeoutInterval.
            if (!statusPollTimeoutPending)
            {
                // clear the old timeout interval
                handler.removeCallbacks(statusPollTimeoutRunnable);
                statusPollTimeoutPending = true;
                handler.postDelayed(statusPollTimeoutRunnable, statusPoll.getTimeoutInterval());
            }
        }
    }

    private void onRssiUpdate(Integer rssi)
    {
        ABConst.logd("ABBluetoothManager", "updateRssi: " + rssi);
    }

    private void onServicesDiscovered(@NonNull RxBleDeviceServices rxBleDeviceServices)
    {
        // Clear the subscription, we completed service discovery->
        if (serviceDiscoveryDisposable != null)
        {
            // Discovery is one-shot, so the subscription is dropped once the services arrive.
            serviceDiscoveryDisposable.dispose();
            serviceDiscoveryDisposable = null;
        }

        if (delegate != null)
        {
            List<BluetoothGattService> services = rxBleDeviceServices.getBluetoothGattServices();
            delegate.onDiscoverServices(services);
        }
    }

    //endregion

    //endregion

    //region Delegate Interface

    /**
     * <p>
     * ABBluetoothManager Delegate interface
     * ABBluetoothManager uses this interface
     * to notify delegates of received data, and different state changes.
     * </p>
     */
    @SuppressWarnings({"WeakerAccess", "EmptyMethod", "unused"})
    public interface Delegate
    {
        /**
         * onConnectionStateChange is called when the ABBluetoothManager
         * is connected or disconnected from an ABBLEDevice.
         * @param state: int: 0 disconnected, 1 connecting, 2 connected, 3 disconnecting
         */
        void onConnectionStateChange(int state);

        /**
         * onReconnectionStateChange is called when the ABBluetoothManager reconnection state
         * changes.
         * @param state: int: values from ABBluetoothManager.STATE_ (class constants)
         * @param previousConnectionState: int: 0 disconnected, 1 connecting, 2 connected, 3 disconnecting
         *
         * @see ABBluetoothManager#STATE_NOT_ATTEMPTING_RECONNECT
         * @see ABBluetoothManager#STATE_ATTEMPTING_RECONNECT
         * @see ABBluetoothManager#STATE_CONNECTING_TIMEOUT
         */
        void onReconnectionStateChange(int state, int previousConnectionState);

        /**
         * onScanFinished is called when the manager finishes the scan finished.
         * @param scannedDevices : List<RxBleScanResult>
         *
         * @see RxBleScanResult
         */
        void onScanFinished(@NonNull ArrayList<RxBleScanResult> scannedDevices);

        /**
         * onScanFailure is called when the manager encountered an error during scanning.
         * @param permissions: HashMap<String, Boolean>
         *
         * @see ABPermissionsManager
         */
        void onScanFailure(@NonNull HashMap<String, Boolean> permissions);

        /**
         * onScanDeviceFound is called during a scanning operation when the
         * library found a device that was not seen before in this scan.
         *
         * @param scanDevice : The native ABBLE holding the device info.
         */
        @SuppressWarnings("SameReturnValue")
        void onScanDeviceFound(@NonNull RxBleScanResult scanDevice, @NonNull BluetoothDevice bluetoothDevice);

        /**
         * onWriteResolved is called during an operation where the write payload
         * was delivered to the peer device.
         *
         * @param success : true if a success state was received from the peer.
         * @param writeCharUUID : The UUID of the write characterisitic.
         * @param data : The data written
         *
         * @see ABPermissionsManager
         */
        void onWriteResolved(boolean success, @NonNull UUID writeCharUUID, @Nullable byte[] data);

        /**
         * onReadResolved is called during an operation where the read state
         * was resolved from the peer.
         *
         * @param success : true if a success state was received from the peer.
         * @param readCharUUID : The UUID of the read characterisitic.
         * @param data : The data reader
         *
         * @see ABPermissionsManager
         */
        void onReadResolved(boolean success, @NonNull UUID readCharUUID, @Nullable byte[] data);

        /**
         * onNotificationSetup is called during an operation where the remote
         * device is connected and a notification set operation was issued.
         *
         * @param success : true if a success state was received from the peer.
         * @param readCharUUID : The UUID of the read characterisitic.
         *
         * @see ABPermissionsManager
         */
        void onNotificationSetup(boolean success, @NonNull UUID readCharUUID);

        /**
         * onDiscoverServices is called when a service discovery operation
         * is issued and completed.
         *
         * @param services: List<BluetoothGattService>, holding the discovered services.
         *
         * @see ABPermissionsManager
         */
        void onDiscoverServices(@Nullable List<BluetoothGattService> services);

        /**
         * onNotificationReceived is called when a notification payload was resolved.
         *
         * @param readCharUUID : The UUID of the read characterisitic.
         * @param data : The data reader
         *
         * @see ABPermissionsManager
         */
        void onNotificationReceived(UUID readCharUUID, byte[] data);
    }

    //endregion
}
