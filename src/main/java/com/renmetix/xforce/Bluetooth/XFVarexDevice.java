/*
 * Describes one kind of BLE peripheral to the ABBLE base class. Scan results are accepted only
 * when their advertised UUIDs include PRIMARY_UUID. Commands go out on the serial TX
 * characteristic, and replies arrive as notifications on the serial RX characteristic. The
 * status-poll frame is built lazily and cached in mStatusPoll. The remaining overrides return
 * fixed connection, scan and timeout settings.
 */
package com.renmetix.xforce.Bluetooth;

import com.ralsafen.abble.ABUtil;
import com.ralsafen.abble.BLE.ABBLEDevice;
import com.renmetix.xforce.D;
import com.polidea.rxandroidble2.RxBleScanResult;

import java.util.List;
import java.util.UUID;

/**
 * Besides the device overrides, holds the protocol constants: frame indexes, the function codes
 * sent in byte 0 of a command, and their response codes. For every FUNC/RESP pair declared, RESP
 * is FUNC with the high bit set, read as a signed byte. For example, STATUS_POLL_FUNC 1 becomes
 * 0x81, which is 129, stored as 129 - 256 = -127.
 */
public class XFVarexDevice extends ABBLEDevice {
    public static final int CRC8_INDEX = 19;
    public static final int DATA_LENGTH_INDEX = 19;
    public static final int FIRST_DATA_BYTE_INDEX = 1;
    public static final int FUNCTION_CODE_INDEX = 0;
    public static final int MAX_RETRIES = 3;
    /**
     * As a signed byte, 254 is -2. shouldProcessQueueForRXResponse does not list it, so a frame
     * starting with it returns false there.
     */
    public static final byte NACK_FUNC_RESP = (byte) 254;
    public static String DEVICE_FIRMWARE_VERSION_STRING = "00002a26-0000-1000-8000-00805f9b34fb";
    public static final UUID DEVICE_FIRMWARE_VERSION_UUID = UUID.fromString(DEVICE_FIRMWARE_VERSION_STRING);
    public static String DEVICE_INFO_SERVICE_STRING = "0000180a-0000-1000-8000-00805f9b34fb";
    public static String DEVICE_MANUFACTURER_STRING = "00002a29-0000-1000-8000-00805f9b34fb";
    public static String DEVICE_SERIAL_STRING = "00002a25-0000-1000-8000-00805f9b34fb";
    public static String NAME_STRING = "00002a00-0000-1000-8000-00805f9b34fb";
    public static final UUID NAME_UUID = UUID.fromString(NAME_STRING);
    public static final UUID PRIMARY_UUID;
    public static String SERIAL_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";
    public static String SERIAL_RX_PORT_STRING = "cafe0003-5b3a-3f39-0e9a-5ee042cdace9";
    public static final UUID SERIAL_RX_PORT_UUID = UUID.fromString(SERIAL_RX_PORT_STRING);
    public static String SERIAL_TX_PORT_STRING = "cafe0002-5b3a-3f39-0e9a-5ee042cdace9";
    public static final UUID SERIAL_TX_PORT_UUID = UUID.fromString(SERIAL_TX_PORT_STRING);
    public static final byte STATUS_POLL_FUNC = 1;
    public static final byte STATUS_POLL_RESP = -127;
    public static String VIRTUAL_SERIAL_PORT_STRING = "cafe0001-5b3a-3f39-0e9a-5ee042cdace9";
    /**
     * Built on the first call to getStatusPoll and reused afterwards. It stays null for as long as
     * packet encoding fails.
     */
    private GEBLEDeviceStatusPoll mStatusPoll;
    public static final byte BTLE_IDENTITY_STRING_FUNC = 13;
    public static final byte BTLE_IDENTITY_STRING_RESP = -115;
    public static final byte IDENTITY_FUNC = 2;
    public static final byte IDENTITY_RESP = -126;
    public static final byte DEBUG_STRING_FUNC = 0;
    public static final byte STATISTICS_FUNC = 3;
    public static final byte STATISTICS_RESP = -125;
    public static final byte CLEAR_ERROR_FUNC = 4;
    public static final byte CLEAR_ERROR_RESP = -124;
    public static final byte READ_FLATFILE_PARAMS_FUNC = 5;
    public static final byte READ_FLATFILE_PARAMS_RESP = -123;
    public static final byte WRITE_FLATFILE_PARAMS_FUNC = 6;
    public static final byte WRITE_FLATFILE_PARAMS_RESP = -122;
    public static final byte FACTORY_RESET_FUNC = 7;
    public static final byte FACTORY_RESET_RESP = -121;
    public static final byte USER_SETTINGS_FUNC = 8;
    public static final byte USER_SETTINGS_RESP = -120;
    public static final byte TECHNICIAN_SETTINGS_FUNC = 9;
    public static final byte TECHNICIAN_SETTINGS_RESP = -119;
    public static final byte SECURITY_PIN_FUNC = 10;
    public static final byte SECURITY_PIN_RESP = -118;
    public static final byte GET_GPS_DATA_FUNC = 11;
    public static final byte GET_GPS_DATA_RESP = -117;
    public static final byte CALIBRATE_VALVE_FUNC = 12;
    public static final byte CALIBRATE_VALVE_RESP = -116;
    public static final byte CHANGE_CONTROLLER_MODE_FUNC = 14;
    public static final byte CHANGE_CONTROLLER_MODE_RESP = -114;
    public static final byte ACTUATE_VALVE_FUNC = 15;
    public static final byte ACTUATE_VALVE_RESP = -113;
    public static final byte ACTUATE_VALVE_TO_SETTING_FUNC = 16;
    public static final byte ACTUATE_VALVE_TO_SETTING_RESP = -112;
    public static final byte READ_MANUAL_MODE_PRESET_FUNC = 17;
    public static final byte READ_MANUAL_MODE_PRESET_RESP = -111;
    public static final byte WRITE_MANUAL_MODE_PRESET_FUNC = 18;
    public static final byte WRITE_MANUAL_MODE_PRESET_RESP = -110;
    public static final byte CHANGE_MODE_ENABLE_FUNC = 19;
    public static final byte CHANGE_MODE_ENABLE_RESP = -109;
    public static final byte READ_MATRIX_MODE_PRESET_FUNC = 20;
    public static final byte READ_MATRIX_MODE_PRESET_RESP = -108;
    public static final byte WRITE_MATRIX_MODE_PRESET_FUNC = 21;
    public static final byte WRITE_MATRIX_MODE_PRESET_RESP = -107;
    public static final byte READ_GEO_MODE_PRESET_FUNC = 22;
    public static final byte READ_GEO_MODE_PRESET_RESP = -106;
    public static final byte WRITE_GEO_MODE_PRESET_FUNC = 23;
    public static final byte WRITE_GEO_MODE_PRESET_RESP = -105;

    static {
        // Static initializers run in textual order, so VIRTUAL_SERIAL_PORT_STRING already holds
        // its value here.
        PRIMARY_UUID = UUID.fromString(VIRTUAL_SERIAL_PORT_STRING);
    }

    /**
     * Logs every scan result with its MAC address, name and verdict, then accepts it only when
     * isVarexSmartBox matches.
     */
    @Override
    public boolean filterScanResult(RxBleScanResult scanResult) {
        boolean isDeviceVarex = isVarexSmartBox(scanResult);
        D.logd("VAREX", "onScanResult: " + scanResult.getBleDevice().getMacAddress() + " name: " + scanResult.getBleDevice().getName() + " isVarex: " + (isDeviceVarex ? "true" : "false"));
        return isDeviceVarex;
    }

    /**
     * Returns true at the first advertised UUID equal to PRIMARY_UUID. A null UUID list, or no
     * match, gives false.
     */
    private boolean isVarexSmartBox(RxBleScanResult scanResult) {
        List<UUID> uuids = ABUtil.extractUUIDsFromScanResult(scanResult.getScanRecord());
        if (uuids != null) {
            for (UUID uuid : uuids) {
                if (uuid.equals(PRIMARY_UUID)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasStatusPolling() {
        return true;
    }

    /**
     * Lazily builds the status poll. A zero-filled frame of D.MAX_CHARACTERISTIC_SIZE bytes, with
     * the function code in byte 0, is encoded by XFBluetoothUtil.encodePacket. The result is
     * wrapped with the TX port as the write target and the RX port as the reply characteristic.
     */
    @Override
    public com.ralsafen.abble.BLE.ABBLEDevice.GEBLEDeviceStatusPoll getStatusPoll() {
        if (this.mStatusPoll == null) {
            byte[] statusPollFrame = new byte[D.MAX_CHARACTERISTIC_SIZE];
            statusPollFrame[0] = STATUS_POLL_FUNC;
            statusPollFrame[DATA_LENGTH_INDEX] = 0;
            byte[] data = XFBluetoothUtil.encodePacket(statusPollFrame, CRC8_INDEX);
            // If encoding returns null, no poll is cached, this call returns null, and the next
            // call builds it again.
            if (data != null) {
                this.mStatusPoll = new GEBLEDeviceStatusPoll(SERIAL_TX_PORT_UUID, data, 100, SERIAL_RX_PORT_UUID);
                this.mStatusPoll.setTimeoutInterval(2000);
            }
        }
        return this.mStatusPoll;
    }

    @Override
    public UUID[] getNotificationsOnConnect() {
        return new UUID[]{SERIAL_RX_PORT_UUID};
    }

    @Override
    public UUID getRXUUID() {
        return SERIAL_RX_PORT_UUID;
    }

    /**
     * Reads bytes[0] with no length check, so callers must pass a non-empty array. Returns true
     * for every RESP constant declared here, and false for anything else, including NACK_FUNC_RESP
     * and DEBUG_STRING_FUNC.
     */
    @Override
    public boolean shouldProcessQueueForRXResponse(byte[] bytes, UUID characteristic) {
        switch (bytes[0]) {
            case READ_FLATFILE_PARAMS_RESP:
            case WRITE_FLATFILE_PARAMS_RESP:
            case FACTORY_RESET_RESP:
            case USER_SETTINGS_RESP:
            case TECHNICIAN_SETTINGS_RESP:
            case SECURITY_PIN_RESP:
            case GET_GPS_DATA_RESP:
            case CALIBRATE_VALVE_RESP:
            case BTLE_IDENTITY_STRING_RESP:
            case CHANGE_CONTROLLER_MODE_RESP:
            case ACTUATE_VALVE_RESP:
            case ACTUATE_VALVE_TO_SETTING_RESP:
            case READ_MANUAL_MODE_PRESET_RESP:
            case WRITE_MANUAL_MODE_PRESET_RESP:
            case CHANGE_MODE_ENABLE_RESP:
            case READ_MATRIX_MODE_PRESET_RESP:
            case WRITE_MATRIX_MODE_PRESET_RESP:
            case READ_GEO_MODE_PRESET_RESP:
            case WRITE_GEO_MODE_PRESET_RESP:
            case STATUS_POLL_RESP:
            case IDENTITY_RESP:
            case STATISTICS_RESP:
            case CLEAR_ERROR_RESP:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only while XFCommsManager reports broken firmware and the outgoing frame starts with
     * CHANGE_CONTROLLER_MODE_FUNC (14). The null and length checks run before bytes[0] is read, so
     * null or empty input gives false.
     */
    @Override
    public boolean shouldPauseOnWriteOfTXBytes(byte[] bytes) {
        return XFCommsManager.getManager().getBrokenFirmware() && bytes != null && bytes.length > 0 && bytes[0] == CHANGE_CONTROLLER_MODE_FUNC;
    }

    @Override
    public boolean autoConnectIfOneResult() {
        return true;
    }

    @Override
    public int getConnectingTimeoutPeriod() {
        return 3000;
    }

    @Override
    public int getConnectionAggression() {
        return CONNECTION_AGGRESSIVE;
    }

    @Override
    public boolean getProcessQueueOnRXResponseOnly() {
        return true;
    }

    @Override
    public int getScanPeriod() {
        return 3000;
    }

    @Override
    public int getTimeoutPeriod() {
        return 1500;
    }
}
