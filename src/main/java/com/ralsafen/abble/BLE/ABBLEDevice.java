package com.ralsafen.abble.BLE;

import com.ralsafen.abble.ABUtil;
import com.polidea.rxandroidble2.RxBleScanResult;

import java.util.UUID;

/**
 * A representation of a BLE device that defines the rules and preferences to the ABBLE library for how the device should be
 * connected, interacted with and modeled. An ABBLEDevice is passed through a few points in the life cycle of the connection management.
 *
 * <ol>
 *     <li>The @link {@link com.ralsafen.abble.BLE.ABBLEDevice#filterScanResult(RxBleScanResult)}
 *     method is called for each new scan result on the assumed MAC address. This provides you with the chance to
 *     filter out scan results such as new MAC advertisements from the same unit or devices whose RSSI is not close enough.
 *     <br/>
 *     <li> @link {@link ABBLEDevice#autoConnectIfOneResult()} allows you decide whether devices should also be filtered if
 *     two or more scan results have passed a filter.
 * </ol>
 */

public abstract class ABBLEDevice {
    /** Default scan period when not overridden.  */
    public static final int DEFAULT_SCAN_PERIOD = 5000;
    /** Default connecting timeout period when not overridden.  */
    public static final int DEFAULT_CONNECTING_TIMEOUT_PERIOD = 10000;
    /** Default timeout period when not overridden.  */
    public static final int DEFAULT_TIMEOUT_PERIOD = -1;

    /** The connection agression level. Higher numbers will open more connection attempts. Note that generally it is not best
     * practice to constantly try and thrash a BLE peripheral so be mindful when using more agression. @see{@link #getConnectionAggression()}. */
    public static final int CONNECTION_SOFT = 0;
    /**
     * The levels are consecutive integers from 0 to 3, which is the documented range from
     * CONNECTION_SOFT to CONNECTION_AGGRESSIVE_RESCAN.
     */
    public static final int CONNECTION_NORMAL = 1;
    public static final int CONNECTION_AGGRESSIVE = 2;
    public static final int CONNECTION_AGGRESSIVE_RESCAN = 3;

    /**
     * This method is called when a BLE advertisement is received. It is passed the
     * RxBleScanResult. It should be used to check the signal strength critiria
     * for auto-connecting to a peripheral.
     *
     * @param scanResult the received scan result
     *
     * @return boolean If should filter out this result
     */
    public boolean filterScanResult(RxBleScanResult scanResult) { return false; }

    /**
     * If autoConnect is true and only one scan result has been returned from the @link {@link #filterScanResult(RxBleScanResult)}
     * then you may automatically connect without requiring a user selection.
     *
     * @return boolean If should auto connect.
     */
    public boolean autoConnectIfOneResult() {
        // By default even a single passing scan result waits for a user selection.
        return false;
    }

    /**
     * Connection agression determines how willing the connection manager is to connect when
     * this particular device is near. Higher aggression will result in the manager to bias
     * towards prioritizing this connection over other connections.
     * In general you should not need to override this property.
     *
     * The aggression level ranges from CONNECTION_SOFT to CONNECTION_AGGRESSIVE_RESCAN. The highest level will thrash
     * BLE connections aggressively.
     */
    public int getConnectionAggression() {
        // The default is one step above CONNECTION_SOFT and two below the rescanning level.
        return CONNECTION_NORMAL;
    }

    /**
     * Connecting timeout period.
     *
     * @return timeout in milliseconds.
     */
    public int getConnectingTimeoutPeriod() {
        // 10000 ms, so a connect attempt gets ten seconds.
        return DEFAULT_CONNECTING_TIMEOUT_PERIOD;
    }

    /**
     * Device timeout period is the time when no advertisements are received that we will
     * no longer attempt a connection.
     *
     * @return timeout in milliseconds or < 0 to have no timeout
     */
    public int getTimeoutPeriod() {
        // DEFAULT_TIMEOUT_PERIOD is -1, which falls under the "< 0" rule, so by default a device
        // is never dropped for missing advertisements.
        return DEFAULT_TIMEOUT_PERIOD;
    }

    /**
     * Scan period is the time duration we will search for BLE advertisements.
     *
     * @return timeout in milliseconds or < 0 to have no timeout
     */
    public int getScanPeriod() {
        // 5000 ms, so a scan lasts five seconds unless overridden.
        return DEFAULT_SCAN_PERIOD;
    }

    /**
     * Set to yes if this device needs status polling
     * otherwise leave this as NO.
     *
     * @return if this device has status polling.
     */
    public boolean hasStatusPolling() {
        // This pairs with getStatusPoll returning null. An override that returns true here should
        // also override getStatusPoll, or callers get true with a null poll.
        return false;
    }

    /**
     * If this device has status polling this will return the details of that.
     *
     * @return An object that contains everything needed to poll a device.
     */
    public GEBLEDeviceStatusPoll getStatusPoll() {
        // Null by default, matching hasStatusPolling returning false.
        return null;
    }

    /**
     * UUID's of Characteristics that should be automatically
     * listened to indications and notifications on connect.
     * Return null if you don't want any auto subscriptions.
     *
     * @return UUID[]
     */
    public UUID[] getNotificationsOnConnect() {
        // Null means no automatic subscriptions on connect.
        return null;
    }

    /**
     * Whether or not to hold up the queue of data and NOT write to the
     * peripheral before data is responded to on the given RXUUID.
     * This should return yes or no if the write should pause the queue from writing more data to the
     * peripheral.
     *
     * @param data the bytes being written
     * @return boolean if this write should pause pending response from an indication or notification
     */
    public boolean shouldPauseOnWriteOfTXBytes(byte[] data) {
        // With the default false, no write ever pauses the queue, so getRXUUID and the RX response
        // hooks are not consulted for pausing.
        return false;
    }

    /**
     * Sets the desired MTU from the peripheral.
     * Note that not all Android devices allow for this to be set so always handle the case when this value
     * is much smaller.
     *
     * @return the requested MTU
     */
    public int getRequestMTU() {
        // 23 bytes is the default BLE ATT MTU, so the default asks for nothing beyond the base
        // link. After the 3-byte ATT header, a write carries at most 20 bytes of payload.
        return 23;
    }

    /**
     * Get UUID of characteristic to watch when
     * pause until flushed is enabled.
     * This characteristic is watched for Indications and Notifications which will
     * be used to resume the write queue.
     *
     * @return UUID The characteristic UUID to RESUME queue.
     */
    public UUID getRXUUID() { return null; }

    /**
     * Whether the received indication or notification data should resume processing of the write queue.
     *
     * @param indicationData the received data
     * @param uuid the characteristic the data was received on
     * @return true to process the queue
     */
    public boolean shouldProcessQueueForRXResponse(byte indicationData[], UUID uuid) {
        // The default true means any data received on the RX characteristic resumes the queue.
        return true;
    }

    /**
     * Whether the write queue is processed only based on characteristic response state.
     *
     * Yes : the write queue is only processed based on characteristic response state.
     * No : the write queue continues no matter what data is sent by the peripheral.
     *
     * @return if the queue is processed on RX responses only
     */
    public boolean getProcessQueueOnRXResponseOnly(){
        // The default false keeps the queue moving whatever the peripheral sends.
        return false;
    }

    /**
     * Holds one polling setup: the packet to write, the characteristic it is written to, how
     * often, and the characteristic whose notifications are watched.
     */
    public static class GEBLEDeviceStatusPoll {
        private UUID statusCharacteristic;
        private UUID notificationCharacteristic;

        // Value is byte array
        private byte[] statusPacket;

        private int statusInterval;

        // Delta time until last notification before a data
        // passive disconnect occurs.
        private int timeoutInterval = 1500;

        /**
         * timeoutInterval is not a constructor argument. It stays 1500 until setTimeoutInterval is
         * called.
         */
        public GEBLEDeviceStatusPoll(UUID statusCharacteristic,
                                     byte[] statusPacket,
                                     int statusInterval,
                                     UUID notificationCharacteristic) {

            this.statusCharacteristic = statusCharacteristic;
            // The array is stored by reference and getStatusPacket returns the same array. Changes
            // the caller makes to it later change the packet that is polled.
            this.statusPacket = statusPacket;
            this.statusInterval = statusInterval;
            this.notificationCharacteristic = notificationCharacteristic;
        }

        public UUID getNotificationCharacterisitc() { return notificationCharacteristic; }

        public UUID getStatusCharacterisitc() {
            return statusCharacteristic;
        }

        public int getStatusInterval() {
            return statusInterval;
        }

        public byte[] getStatusPacket() {
            return statusPacket;
        }

        public int getTimeoutInterval() {
            return timeoutInterval;
        }

        /**
         * No range check: zero and negative values are stored as given.
         */
        public void setTimeoutInterval(int timeoutInterval) {
            this.timeoutInterval = timeoutInterval;
        }

        @Override
        public String toString() {
            // The notification characteristic and timeout interval are left out, so two polls that
            // differ only in those print the same.
            return "<GEBLEDeviceStatusPoll" + " Characterisitc: " + statusCharacteristic +
                    " packet: " + ABUtil.bytesToHex(statusPacket) + " interval: " + statusInterval +
                    ">";
        }
    }
}
