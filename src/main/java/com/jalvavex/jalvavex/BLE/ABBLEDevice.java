/*
 * Describes a BLE device type through overridable getters. By default these reject every scan
 * result, do not auto-connect, and process the queue on every RX response. They also give no
 * status poll, no notifications on connect and no RX characteristic, and use CONNECTION_NORMAL
 * aggression. Subclasses override only what their device needs. GEBLEDeviceStatusPoll bundles a
 * status characteristic, a status packet, an interval and a notification characteristic, plus a
 * settable timeout that defaults to 1500.
 */
package com.jalvavex.jalvavex.BLE;

import android.support.annotation.NonNull;

import com.jalvavex.jalvavex.ABUtil;
import com.polidea.rxandroidble2.RxBleScanResult;

import java.util.UUID;

public abstract class ABBLEDevice {

    // Scan results

    public boolean filterScanResult(RxBleScanResult result) {
        return false;
    }

    public boolean autoConnectIfOneResult() {
        return false;
    }

    // Responding to RX and peripheral events
    public boolean shouldProcessQueueForRXResponse(byte[] data, UUID uuid) {
        return true;
    }

    public boolean getProcessQueueOnRXResponseOnly() {
        return false;
    }

    // Status polling

    public boolean hasStatusPolling() {
        return false;
    }

    public GEBLEDeviceStatusPoll getStatusPoll() {
        return null;
    }

    // Writes that pause RX

    public boolean shouldPauseOnWriteOfTXBytes(byte[] txBytes) {
        // Returns false, so no TX write pauses RX unless a subclass inspects the bytes.
        return false;
    }

    // Notifying on connect

    public UUID[] getNotificationsOnConnect() {
        return null;
    }

    // Characteristics to return data from

    public UUID getRXUUID() {
        return null;
    }

    // Timeouts

    public static final int DEFAULT_SCAN_PERIOD = 5000;

    public int getScanPeriod() { return DEFAULT_SCAN_PERIOD; }

    // Write timeouts

    public static final int DEFAULT_TIMEOUT_PERIOD = -1;

    public int getTimeoutPeriod() { return DEFAULT_TIMEOUT_PERIOD; }

    // Connecting timeouts

    public static final int DEFAULT_CONNECTING_TIMEOUT_PERIOD = 10000;

    public int getConnectingTimeoutPeriod() { return DEFAULT_CONNECTING_TIMEOUT_PERIOD; }

    // Levels of connection "aggression"

    public static final int CONNECTION_SOFT = 0;
    /**
     * The aggression levels are plain ints 0 to 3, so getConnectionAggression can return any int;
     * only these four are named.
     */
    public static final int CONNECTION_NORMAL = 1;
    public static final int CONNECTION_AGGRESSIVE = 2;
    public static final int CONNECTION_AGGRESSIVE_RESCAN = 3;

    // Default connection

    public int getConnectionAggression() { return CONNECTION_NORMAL; }

    // Static classes

    public static class GEBLEDeviceStatusPoll {

        private UUID statusCharacteristic;
        private byte[] statusPacket;
        private int statusInterval;
        private UUID notificationCharacteristic;

        /**
         * Not set by the constructor; it changes only through setTimeoutInterval.
         */
        private int timeoutInterval = 1500;

        public GEBLEDeviceStatusPoll(@NonNull UUID statusCharacterisitc, @NonNull byte[] statusPacket, int statusInterval, @NonNull UUID notificationCharacteristic) {
            this.statusCharacteristic = statusCharacterisitc;
            // Stores the caller's array reference, so later changes to that array show through
            // getStatusPacket.
            this.statusPacket = statusPacket;
            this.statusInterval = statusInterval;
            this.notificationCharacteristic = notificationCharacteristic;
        }

        public UUID getNotificationCharacterisitc() {
            return notificationCharacteristic;
        }

        public UUID getStatusCharacterisitc() {
            return statusCharacteristic;
        }

        public int getStatusInterval() { return statusInterval; }

        public byte[] getStatusPacket() { return statusPacket; }

        public int getTimeoutInterval() {
            return timeoutInterval;
        }

        public void setTimeoutInterval(int timeoutInterval) { this.timeoutInterval = timeoutInterval; }

        @Override
        public String toString() {
            // bytesToHex prints 0xNULL for a null or empty packet, so toString still works in
            // either case.
            return "<GEBLEDeviceStatusPoll Characterisitc: " + statusCharacteristic + " packet: " + ABUtil.bytesToHex(statusPacket) + " interval: " + statusInterval + ">";
        }
    }
}
