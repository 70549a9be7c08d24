/*
 * Builds command packets for the Varex controller, sends them over Bluetooth, and turns the
 * controller's replies into cached state and EventBus notifications. Each command method fills a
 * fixed-size byte array with a function code at index 0, parameters from index 1 and a count at
 * DATA_LENGTH_INDEX, then passes it to writeDataToSocket, which encodes it with a CRC and writes
 * it to the serial TX characteristic. Incoming bytes enter through processIncomingPayload, which
 * checks the CRC and connection, dispatches on the function code, updates fields such as firmware
 * version, serial UID, PIN, name, location and the shared Vecs, and posts notifications. Status
 * replies also drive checkControllerErrors, which clears one controller error at a time and waits
 * for the controller's confirmation before clearing the next. The single instance comes from
 * getManager, and resetForDisconnect must be called on a full Bluetooth reset so the first-status,
 * identity, PIN and error flags start over.
 */
package com.renmetix.xforce.Bluetooth;

import android.os.Bundle;

import com.ralsafen.abble.ABConst;
import com.ralsafen.abble.ABUtil;
import com.renmetix.xforce.D;
import com.renmetix.xforce.GeoHelpers.XFMatrixModeData;
import com.renmetix.xforce.GeoHelpers.XFPresetsManager;
import com.renmetix.xforce.Notifications.XFGPSNotification;
import com.renmetix.xforce.Notifications.XFNotification;
import com.renmetix.xforce.Notifications.XFSettingChanged;
import com.renmetix.xforce.Notifications.XFStatusUpdate;
import com.renmetix.xforce.Notifications.XFVarexError;
import com.renmetix.xforce.XFApplication;
import com.google.android.gms.maps.model.LatLng;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class XFCommsManager {
    private static final String TAG = "XFCommsManager";

    // Return to original state and reset all flags. Must be done when we perform a complete reset of Bluetooth connectivity.
    public void resetForDisconnect()
    {
        // Clearing this lets the next status reply report itself as the first again through
        // processIncomingPayload's return value.
        firstStatusPacketProcessed = false;
        errorHandled = false;
        // Dropping the Vecs makes getCommonVecs hand out fresh empty instances until
        // processIncomingPayload allocates a new one on the next accepted packet.
        myVecs = null;
        // With this cleared, readControllerIdentity sends its request again instead of returning
        // early.
        hasLoadedIdentity = false;
        hasRequestedSecurityPin = false;
        // Cached strings such as firmwareVersion, serialUID, varexName and securityPin, and
        // isFirmware193, are left as they are, so the getters return the previous connection's
        // values until new replies overwrite them.
        supportsOTAUpdates = false;
    }

    private boolean firstStatusPacketProcessed = false; // Set once the first status packet has been handled.
    /**
     * Set when checkControllerErrors starts handling an error, and cleared by a CLEAR_ERROR_RESP
     * or resetForDisconnect, so at most one clear request is outstanding at a time.
     */
    private boolean errorHandled = false;

    private String firmwareVersion = "";
    private String serialUID = "";
    private String btleVersion = "";
    private String varexName = "";
    private String securityPin = "";
    /**
     * Guards readControllerIdentity; set when an IDENTITY_RESP is processed.
     */
    private boolean hasLoadedIdentity = false;
    /**
     * Tracks whether a SECURITY_PIN_RESP has arrived since the last reset; it decides the action
     * flag posted with the PIN.
     */
    private boolean hasRequestedSecurityPin = false;
    /**
     * Major, second and minor numbers from the identity reply, compared in firmwareHasGeoPrio.
     */
    private int firmwareMV = 0;
    private int firmwareSV = 0;
    private int firmwareMiV = 0;
    /**
     * True only when the identity reply reads 1.9.3 or 1.10.0; it turns on the CRC exemption in
     * ignoreFuncCodePackets.
     */
    private boolean isFirmware193 = false;
    /**
     * Set from the peripheral's BTLE version string in updateBtleVersion.
     */
    private boolean supportsOTAUpdates = false;

    // getters for data that rarely updates
    public String getFirmwareVersion() { return firmwareVersion;}
    public String getSerialUID() { return serialUID;}
    public String getBtleVersion() { return btleVersion;}
    public String getVarexName() { return varexName;}
    public String getSecurityPin(){ return securityPin;}

    // Indicate if Broken Firmware isDetected. So that modules using CommsManager can adapt to the buggy behaviour.
    public boolean getBrokenFirmware(){ return isFirmware193; }

    // Does our firmware support OTA updates
    public boolean getSupportsOTAUpdates()
    {
        // When the debug check returns true, the stored flag is bypassed and true is returned.
        if(D.isNoVarexDebug()){return true;}
        else return supportsOTAUpdates;
    }


    // Firmware 1.5.1 or newer has GeoPriority.
    public boolean firmwareHasGeoPrio()
    {
        // Compares version parts in order. 2.0.0 passes the first test, 1.6.0 the second, and
        // 1.5.1 the third, while 1.5.0 and 1.4.9 fail all three.
        return (firmwareMV > 1) || (firmwareMV == 1 && firmwareSV >= 6) || (firmwareMV == 1 && firmwareSV == 5 && firmwareMiV >= 1);
    }

    /**
     * Parses the BTLE version characteristic. The text from index 1 up to the first NUL is stored,
     * and a numeric major part of 2 or more enables OTA support.
     */
    public void updateBtleVersion(byte[] data)
    {
        btleVersion = asciiPayloadToString(data,1);
        String[] versionParts = btleVersion.split("\\.");

        if(versionParts.length > 0)
        {
            try
            {
                // For "2.1" the major part is 2, so OTA is enabled; for "1.9" it is disabled. A
                // non-numeric or empty major part throws, the exception is swallowed, and
                // supportsOTAUpdates keeps its earlier value.
                int majorVersion = Integer.parseInt(versionParts[0]);
                supportsOTAUpdates = !(majorVersion < 2);
            }
            catch (Exception ignored){}
        }

        D.logd(TAG, "Peripheral Firmware Version is: V" + btleVersion + " supportsOTA: " + supportsOTAUpdates);
        // Posted under the preference key so listeners can reread getBtleVersion.
        EventBus.getDefault().post(new XFSettingChanged("xf_pref_btle_version"));
    }


    // Shared VECS.
    private XFStructs.Vecs myVecs = null;
    /**
     * Never returns null. Before any packet is processed it returns a new empty Vecs, but that
     * object is not stored, so changes made to it are lost.
     */
    public XFStructs.Vecs getCommonVecs(){ return (myVecs == null) ? new XFStructs.Vecs() : myVecs;}

    // Common constants used as function codes for Command and Update Type
    private static final byte READ_PARAMETER = 0;
    private static final byte WRITE_PARAMETER = 1;

    /**
     * Number of PIN characters sent and read; it is also the loop bound in both PIN paths.
     */
    private static final byte SECURITY_PIN_LENGTH = 4;

    // Workaround:
    // Please note that ASCII has byte range from 0 - 127.
    // Bluetooth can send ASCII as unsigned 0 - 255 and Varex and Android will interpret as byte range ubb -128 to 127. (numeric is still consistent for both byte and ubb)
    // To workaround ubb issue, we work in character domain rather than numeric byte domain when we decode byte[] payloads back to ascii String.
    private static final int MAX_ASCII = 127;

    /**
     * Null until the first GPS reply whose payload the GPS struct accepts.
     */
    private LatLng currentLocation;

    public LatLng getCurrentLocation() { return currentLocation; }

    /**
     * Holder idiom: the JVM initializes the nested class, and so creates the single instance, on
     * the first call to getManager.
     */
    private static class XFCommsManagerhHolder { private static final XFCommsManager INSTANCE = new XFCommsManager(); }
    public static XFCommsManager getManager() { return XFCommsManagerhHolder.INSTANCE; }
    /**
     * Private, so getManager is the only way to obtain the manager.
     */
    private XFCommsManager(){}

    public void statusPoll()
    {
        // A status poll carries no parameters, so its count at DATA_LENGTH_INDEX is 0.
        byte data[] = new byte[D.MAX_CHARACTERISTIC_SIZE];
        data[0] = XFVarexDevice.STATUS_POLL_FUNC;
        data[XFVarexDevice.DATA_LENGTH_INDEX] = 0;
        writeDataToSocket(data);
    }

    public void readControllerIdentity()
    {
        // Returns once an identity reply has been processed, so repeated calls during a connection
        // send nothing until resetForDisconnect clears the flag.
        if(hasLoadedIdentity){
            return;
        }
        byte data[] = new byte[D.MAX_CHARACTERISTIC_SIZE];
        data[1] = READ_PARAMETER;
        data[0] = XFVarexDevice.IDENTITY_FUNC;
        data[XFVarexDevice.DATA_LENGTH_INDEX] = 1;
        writeDataToSocket(data);

        // A direct read of the firmware version characteristic is issued alongside the identity
        // command.
        XFApplication.getABBluetoothManager().readFromDevice(XFVarexDevice.DEVICE_FIRMWARE_VERSION_UUID);
    }

    public void readStatistics()
    {
        byte data[] = new byte[D.MAX_CHARACTERISTIC_SIZE];
        data[1] = READ_PARAMETER;
        data[0] = XFVarexDevice.STATISTICS_FUNC;
        data[XFVarexDevice.DATA_LENGTH_INDEX] = 1;
        writeDataToSocket(data);
    }

    public void readGPSData()
    {
        byte data[] = new byte[D.MAX_CHARACTERISTIC_SIZE];
        data[1] = READ_PARAMETER;
        data[0] = XFVarexDevice.GET_GPS_DATA_FUNC;
        data[XFVarexDevice.DATA_LENGTH_INDEX] = 1;
        // Only this command is sent with the persistent flag set; every other command goes through
        // the single-argument overload, which passes false.
        writeDataToSocket(data, true);
    }

    public void changeControllerMode(int newMode)
    {
        // Modes at or above the mode count send nothing; an accepted mode goes out as one byte at
        // index 1.
        if(newMode < XFLiterals.AppModeEnum_MAX_MODES)
        {
            byte data[] = new byte[D.MAX_CHARACTERISTIC_SIZE];
            data[1] = (byte) newMode;
            data[0] = XFVarexDevice.CHANGE_CONTROLLER_MODE_FUNC;
            data[XFVarexDevice.DATA_LENGTH_INDEX] = 1;
            writeDataToSocket(data);
        }
    }

    public void calibrateValve(int valve){
        // Valve numbers above 3 send nothing.
        if(valve <= 3)
        {
            byte data[] = new byte[D.MAX_CHARACTERISTIC_SIZE];
            data[1] = (byte) valve;
            data[0] = XFVarexDevice.CALIBRATE_VALVE_FUNC;
            data[XFVarexDevice.DATA_LENGTH_INDEX] = 1;
            writeDataToSocket(data);
        }
    }

    public void actuateValve(int state)
    {
        // Out-of-range states are dropped without any signal to the caller that nothing was sent.
        if(state >= 0 && state < XFLiterals.ValveStateEnum_VALVE_MAX_STATES) // Valve state to actuate to
        {
            byte data[] = new byte[D.MAX_CHARACTERISTIC_SIZE];
            data[1] = (byte) state;
            data[0] = XFVarexDevice.ACTUATE_VALVE_FUNC;
            data[XFVarexDevice.DATA_LENGTH_INDEX] = 1;
            writeDataToSocket(data);
        }
    }

    public void actuateValveToSetting(int setting){
        if(setting >= 0 && setting < XFLiterals.ValveSettingsEnum_VALVE_SETTINGS_MAX) // Array of 5 valve settings
        {
            byte data[] = new byte[D.MAX_CHARACTERISTIC_SIZE];
            data[1] = (byte) setting;
            data[0] = XFVarexDevice.ACTUATE_VALVE_TO_SETTING_FUNC;
            data[XFVarexDevice.DATA_LENGTH_INDEX] = 1;
            writeDataToSocket(data);
        }
    }

    // Read the manual mode presets from the controller's flash memory.
    public void readManualModePresets()
    {
        byte data[] = new byte[D.MAX_CHARACTERISTIC_SIZE];
        data[0] = XFVarexDevice.READ_MANUAL_MODE_PRESET_FUNC;
        data[XFVarexDevice.DATA_LENGTH_INDEX] = 0;
        // Carries no parameters; the reply arrives as READ_MANUAL_MODE_PRESET_RESP and is handled
        // in processIncomingPayload.
        writeDataToSocket(data);
    }

    // Write to Controller's flash memory. ValvesInt range [1-99]
    public void writeManualModePreset(int preset, int valveSetting)
    {
        // Preset indexes of 4 and above send nothing.
        if(preset < 4)
        {
            // Out-of-range settings are clamped to the nearest bound rather than rejected.
            int sanitizedValveSetting = Math.max(D.MIN_MANUAL_MODE_PERCENT_SETTING, Math.min(D.MAX_MANUAL_MODE_PERCENT_SETTING, valveSetting));

            byte data[] = new byte[D.MAX_CHARACTERISTIC_SIZE];
            data[1] = (byte) preset;
            data[2] = (byte) sanitizedValveSetting;
            data[0] = XFVarexDevice.WRITE_MANUAL_MODE_PRESET_FUNC;
            // Two parameter bytes: the preset index, then the clamped setting.
            data[XFVarexDevice.DATA_LENGTH_INDEX] = 2;
            writeDataToSocket(data);
        }
    }

    public void readMatrixModeDataPreset(int preset)
    {
        if(preset < XFLiterals.ModePresetsEnum_MODE_PRESET_MAX)
        {
            byte data[] = new byte[D.MAX_CHARACTERISTIC_SIZE];
            data[1] = (byte) preset;
            data[0] = XFVarexDevice.READ_MATRIX_MODE_PRESET_FUNC;
            data[XFVarexDevice.DATA_LENGTH_INDEX] = 1;
            writeDataToSocket(data);
        }
    }

    /**
     * Checks the preset and each user field against its upper bound and returns without sending if
     * any check fails. Otherwise it packs eight bytes from the struct returned by
     * getMatrixModeData.
     */
    public void writeMatrixModeDataPreset(int preset, XFMatrixModeData myData){
        byte[] data = new byte[D.MAX_CHARACTERISTIC_SIZE];

        if(preset >= XFLiterals.ModePresetsEnum_MODE_PRESET_MAX
           || myData.getValveInsideSetting() >= XFLiterals.ValveSettingsEnum_VALVE_SETTINGS_MAX
           || myData.getValveOutsideSetting() >= XFLiterals.ValveSettingsEnum_VALVE_SETTINGS_MAX
           || myData.getMinRPM() > D.MAX_RPM_RANGE || myData.getMaxRPM() > D.MAX_RPM_RANGE
           || myData.getMinThrottle() > D.MAX_THROTTLE_RANGE || myData.getMaxThrottle() > D.MAX_THROTTLE_RANGE
           || myData.getMinSpeed() > D.MAX_SPEED_RANGE || myData.getMaxSpeed() > D.MAX_SPEED_RANGE)
        {
            return;
        }

        XFStructs.MatrixModeData matrixModeData = myData.getMatrixModeData();

        data[1] = (byte)preset;
        // The inside and outside valve settings share one byte, packed by valveSettingsAsByte.
        data[2] = matrixModeData.valveSettingsAsByte();
        data[3] = matrixModeData.minRPM();
        data[4] = matrixModeData.maxRPM();
        data[5] = matrixModeData.minThrottle();
        data[6] = matrixModeData.maxThrottle();
        data[7] = matrixModeData.minSpeed();
        data[8] = matrixModeData.maxSpeed();

        data[0] = XFVarexDevice.WRITE_MATRIX_MODE_PRESET_FUNC;
        // Eight parameter bytes, at indexes 1 through 8.
        data[XFVarexDevice.DATA_LENGTH_INDEX] = 8;
        writeDataToSocket(data);
    }

    // GEO Functions
    public void readGeoModeDataPreset(int preset)
    {
        if(preset < XFLiterals.ModePresetsEnum_MODE_PRESET_MAX)
        {
            byte data[] = new byte[D.MAX_CHARACTERISTIC_SIZE];
            data[1] = (byte) preset;
            data[0] = XFVarexDevice.READ_GEO_MODE_PRESET_FUNC;
            data[XFVarexDevice.DATA_LENGTH_INDEX] = 1;
            writeDataToSocket(data);
        }
    }

    /**
     * Returns without sending when the preset index is out of range or when the presets manager's
     * check on the struct returns true. Otherwise it lays out 13 parameter bytes.
     */
    public void writeGeoModeDataPreset(int preset, XFStructs.GeoModeData payloadStruct){

        if(preset >= XFLiterals.ModePresetsEnum_MODE_PRESET_MAX || XFPresetsManager.checkWriteGeoModeValidUserInputData(payloadStruct))
        {
            return;
        }

        byte[] data = new byte[D.MAX_CHARACTERISTIC_SIZE];

        XFStructs.Data32 latitudeWord = new XFStructs.Data32();
        XFStructs.Data32 longitudeWord = new XFStructs.Data32();

        // Coordinates are multiplied by 600000 and truncated toward zero, so latitude 51.5 becomes
        // 30,900,000. The GPS reply handler divides by the same factor.
        latitudeWord.setWord((int) (payloadStruct.coordinates().latitude * 600000.0));
        longitudeWord.setWord((int) (payloadStruct.coordinates().longitude * 600000.0));

        data[1] = (byte)preset;
        data[2] = payloadStruct.valveSettingsAsByte();
        data[3] = payloadStruct.userData;

        // The radius is two bytes, low byte first.
        data[4] = payloadStruct.radius().low();
        data[5] = payloadStruct.radius().high();
        // Each 32-bit coordinate word goes out lowest byte first: latitude at indexes 6 to 9 and
        // longitude at 10 to 13.
        data[6] = latitudeWord.lowLow();
        data[7] = latitudeWord.lowHigh();
        data[8] = latitudeWord.highLow();
        data[9] = latitudeWord.highHigh();
        data[10] = longitudeWord.lowLow();
        data[11] = longitudeWord.lowHigh();
        data[12] = longitudeWord.highLow();
        data[13] = longitudeWord.highHigh();

        data[0] = XFVarexDevice.WRITE_GEO_MODE_PRESET_FUNC;
        // A count of 13 matches the highest index written.
        data[XFVarexDevice.DATA_LENGTH_INDEX] = 13;

        writeDataToSocket(data);
    }

    // Read and Write varex name
    public void readVarexName()
    {
        byte[] data = new byte[D.MAX_CHARACTERISTIC_SIZE];
        // Uses the same function code as writeVarexName; a count of 0 makes this the read form.
        data[0] = XFVarexDevice.BTLE_IDENTITY_STRING_FUNC;
        data[XFVarexDevice.DATA_LENGTH_INDEX] = 0;
        writeDataToSocket(data);
    }

    public void writeVarexName(String name)
    {
        // Names of 1 to 7 characters are accepted; anything else returns without sending.
        if (name.length() <= 0 || name.length() > 7) return;

        byte[] data = new byte[D.MAX_CHARACTERISTIC_SIZE];
        data[1] = (byte) name.length(); // Bytes of packet data to modify
        int index = 1;

        for ( int i = 0; i < name.length(); i++ )
        {
            // Pre-increment puts the first character at index 2, right after the length byte. The
            // cast keeps only the low 8 bits of each char. For "ABC", data[1] is 3, indexes 2 to 4
            // hold the character codes, and index ends at 4.
            data[++index] = (byte)name.charAt(i);
        }

        data[0] = XFVarexDevice.BTLE_IDENTITY_STRING_FUNC;
        // The final index equals the name length plus one, which counts the length byte and the
        // characters: 4 for "ABC".
        data[XFVarexDevice.DATA_LENGTH_INDEX] = (byte)index;
        writeDataToSocket(data);
    }

    public void readSecurityPin()
    {
        byte data[] = new byte[D.MAX_CHARACTERISTIC_SIZE];
        data[1] = READ_PARAMETER;
        data[0] = XFVarexDevice.SECURITY_PIN_FUNC;
        data[XFVarexDevice.DATA_LENGTH_INDEX] = 1;
        writeDataToSocket(data);
    }

    // Expected E.g. 4 digit pin: 1044 or 6066 [MUST be limited to 4 digit number 0-9]
    public void writeSecurityPin(String pin)
    {
        // Example: "1044" passes and is sent as WRITE_PARAMETER at index 1, the codes 0x31, 0x30,
        // 0x34, 0x34 at indexes 2 to 5, and a count of 5. "104" and "10a4" send nothing.
        byte data[] = new byte[D.MAX_CHARACTERISTIC_SIZE];

        // Check to see if our pin fulfils the criteria of 4 digits (numbers 0-9)
        if(pin.length() != SECURITY_PIN_LENGTH || !pin.matches("[0-9]+"))
        {
            return;
        }

        data[1] = WRITE_PARAMETER;

        // Data bytes starting at index 2 [Fixed set of 4 PIN DATA]
        for(int i = 0; i < SECURITY_PIN_LENGTH; i++)
        {
            // Digits go out as their character codes, not as the numbers 0 to 9.
            data[i + 2] = (byte) pin.charAt(i);
        }

        // Read, Write Command Type | KEY DATA | Data[0] | Data[1] | Data[2] | Data[3] |
        data[0] = XFVarexDevice.SECURITY_PIN_FUNC;

        // Packet length: write flag plus the 4 PIN bytes
        data[XFVarexDevice.DATA_LENGTH_INDEX] = SECURITY_PIN_LENGTH + 1;
        writeDataToSocket(data);
    }

    // Common low level function used to perform a write operation onto the communications socket.
    private void writeDataToSocket(byte[] data){
        // Every command except readGPSData uses this non-persistent form.
        writeDataToSocket(data, false);
    }

    // persistentWrite = true for GPSData.
    private void writeDataToSocket(byte[] data, boolean persistantWrite)
    {
        // The CRC position is passed to encodePacket. A null result means nothing is sent, and the
        // caller is not told.
        byte[] packet = XFBluetoothUtil.encodePacket(data, XFVarexDevice.CRC8_INDEX);

        if(packet == null){
            return;
        }

        // Every packet goes to the serial TX characteristic.
        XFApplication.getABBluetoothManager().writeToDevice(XFVarexDevice.SERIAL_TX_PORT_UUID, packet, persistantWrite);
    }

    /**
     * On the flagged firmware, packets whose function code is CHANGE_CONTROLLER_MODE_RESP or 0
     * skip CRC verification in processIncomingPayload and are processed as if valid.
     */
    private boolean ignoreFuncCodePackets(byte funcCode) {
        return getBrokenFirmware() && (funcCode == XFVarexDevice.CHANGE_CONTROLLER_MODE_RESP || funcCode == 0);
    }

    // Returns true if this is the first status packet.
    public boolean processIncomingPayload(UUID characteristic, byte[] data)
    {
        // Order matters. The CRC is checked first, then the connection, then the Vecs is created
        // if needed, so a dropped packet never allocates a Vecs and returns false.
        boolean isFirstStatusPacket = false;
        // Read before decoding, so dispatch uses the packet's first byte as received.
        byte funcCode = data[0];
        if(!ignoreFuncCodePackets(funcCode) && !XFBluetoothUtil.decodePacket(data, XFVarexDevice.CRC8_INDEX))
        {
            D.logd(TAG,"processIncomingPayload: CRC CHECK FAILED: " + ABUtil.bytesToHex(data) + " characteristicUUID: " + characteristic.toString());
            return false;
        }

        // Packets that arrive while the Bluetooth manager reports no connection are discarded even
        // when their CRC is valid.
        if(!XFApplication.getABBluetoothManager().isConnected()){
            return false;
        }

        // Allocated once per connection, so each case below can write into myVecs directly.
        if(this.myVecs == null){
            this.myVecs = new XFStructs.Vecs();
        }

        switch (funcCode) {
            case XFVarexDevice.GET_GPS_DATA_RESP: // GPS data
                // Location and notification update only when the GPS struct accepts the payload;
                // otherwise currentLocation keeps its last value. The division undoes
                // writeGeoModeDataPreset's scaling, so a raw 30,900,000 gives 51.5.
                if(getCommonVecs().GPS.setPayload(data)) {

                    double latitude = myVecs.GPS.latitude / 600000.0;
                    double longitude = myVecs.GPS.longitude / 600000.0;

                    currentLocation = new LatLng(latitude, longitude);

                    if (D.isGEODebug()) {
                        D.logd(TAG,
                                String.format("Peripheral GPS Data Snapshot: Latitude =%f, Longitude =%f, Number of Satellites =%d", currentLocation.latitude,
                                        currentLocation.longitude, myVecs.GPS.satellites));
                    }

                    EventBus.getDefault().post(new XFGPSNotification());
                }
                break;

            case XFVarexDevice.STATUS_POLL_RESP: // Status update
                // Only the first status since resetForDisconnect makes this method return true.
                if(!firstStatusPacketProcessed){
                    firstStatusPacketProcessed = true;
                    isFirstStatusPacket = true;
                }
                // The status update is posted before error handling, so listeners see the new
                // status even while a clear request is going out.
                this.myVecs.setStatusPayload(data);
                EventBus.getDefault().post(new XFStatusUpdate());
                checkControllerErrors();
                break;

            case XFVarexDevice.IDENTITY_RESP: // Controller identity
            {
                // Marks the identity as loaded, so readControllerIdentity stops sending requests.
                hasLoadedIdentity = true;
                StringBuilder s = new StringBuilder();
                // Version bytes are formatted as signed decimals, so bytes 1, 9, 3 give "1.9.3".
                s.append(String.format("%d", data[1]));
                s.append(".");
                s.append(String.format("%d", data[2]));
                s.append(".");
                s.append(String.format("%d", data[3]));
                firmwareVersion = s.toString();
                firmwareMV = data[1];
                firmwareSV = data[2];
                firmwareMiV = data[3];
                D.logd(TAG,"FIRMWARE VERSION: " +s.toString());

                // An exact string match, so only these two versions are treated as the flagged
                // firmware.
                isFirmware193 = (firmwareVersion.equals("1.9.3") || firmwareVersion.equals("1.10.0"));

                D.logd(TAG,"IS FLAGGED FIRMWARE: " + isFirmware193);

                D.logd(TAG,"BLE LIBRARY VERSION: " + ABConst.buildVersion());

                s = new StringBuilder();
                // Bytes 5 to 17, thirteen in all, become two-digit lowercase hex, with dashes
                // after bytes 8 and 10: 8 hex digits, a dash, 4 hex digits, a dash, then 14 hex
                // digits.
                for (int i = 5; i <= 17; i++)
                {
                    s.append(String.format("%02x", data[i] & 0xff));
                    if(i == 8 || i == 10)
                    {
                        s.append("-");
                    }
                }

                serialUID = s.toString();
                D.logd(TAG,"SERIAL NUMBER UID: " + s.toString());
                // Posted under the serial-number preference key so listeners reread serialUID.
                EventBus.getDefault().post(new XFSettingChanged("xf_pref_sn"));
            }

                break;

            case XFVarexDevice.STATISTICS_RESP: // Controller statistics
            {
                XFStructs.Data16 tmpStatsData = new XFStructs.Data16();
                tmpStatsData.asBytes(data[2], data[1]);
                // Statistics are only logged, not stored. 0.0032258064 is 3.3/1023 and 517/47 is
                // 11, so a raw word of 1023 logs 36.3 V.
                D.logd(TAG,"Peripheral Controller battery voltage: " + tmpStatsData.asWord()* 0.0032258064f* 517.0f / 47.0f + " Volts");

                // Current in amps: (3.3 / 1023 * raw ADC value) / 0.28
                tmpStatsData.asBytes(data[4], data[3]);
                // A raw word of 1023 logs about 11.79 A.
                D.logd(TAG,"Peripheral Controller highest valve current since power up: "+ (0.0032258064f * tmpStatsData.asWord() / 0.28f) + " Amps");
                D.logd(TAG,"Peripheral Controller number of Valve start timeouts: " + data[5]);
            }

                break;

            case XFVarexDevice.CLEAR_ERROR_RESP: // System error cleared
            {
                D.logd(TAG,"CLEARED SYSTEM ERROR");
                // The controller's confirmation re-arms checkControllerErrors, so the next
                // reported error can be cleared.
                errorHandled = false;
            }

                break;

            case XFVarexDevice.CHANGE_CONTROLLER_MODE_RESP: // Mode switch success
            {
                Bundle arg = new Bundle();
                // The mode byte is passed on as a signed value.
                arg.putInt("value", data[1]);
                EventBus.getDefault().post(new XFNotification("ModeSwitchSuccess", arg));
            }

                break;

            // Manual Mode Data Preset Functions
            case XFVarexDevice.READ_MANUAL_MODE_PRESET_RESP: // Fall Through
            // Read and write replies share parsing; the boolean passed on tells the presets
            // manager which kind arrived.
            case XFVarexDevice.WRITE_MANUAL_MODE_PRESET_RESP:
            {
                XFStructs.ManualModeData tmpManualModeData = new XFStructs.ManualModeData();
                tmpManualModeData.setPayload(data);
                // Also stored in the shared Vecs, unlike the matrix and GEO replies, which go only
                // to the presets manager.
                myVecs.manualModeData = tmpManualModeData;
                XFPresetsManager.getManager().manualModeDataPresetsUpdate(tmpManualModeData.asArray(),(funcCode == XFVarexDevice.READ_MANUAL_MODE_PRESET_RESP));
            }

                break;

            // Matrix Mode Data Preset Functions [Matrix Mode Data | For User Interface updates to display User's preset settings]
            case XFVarexDevice.READ_MATRIX_MODE_PRESET_RESP:
            case XFVarexDevice.WRITE_MATRIX_MODE_PRESET_RESP:
            {
                // For updating user interface with controller's matrix mode settings.
                XFStructs.MatrixModeData tmpMatrixModeData = new XFStructs.MatrixModeData();
                tmpMatrixModeData.setPayload(data);
                // The preset index is taken from the parsed reply, not from the request.
                XFPresetsManager.getManager().matrixModeDataPresetUpdate(tmpMatrixModeData.preset(), tmpMatrixModeData, (funcCode == XFVarexDevice.READ_MATRIX_MODE_PRESET_RESP));
            }

                break;

            // GEO Mode Data Preset Functions
            case XFVarexDevice.READ_GEO_MODE_PRESET_RESP: // Fall Through
            case XFVarexDevice.WRITE_GEO_MODE_PRESET_RESP:
            {
                // For updating user interface with controller's GEO mode settings
                XFStructs.GeoModeData tmpGeoModeData = new XFStructs.GeoModeData();
                tmpGeoModeData.setPayload(data);
                XFPresetsManager.getManager().geoModeDataPresetUpdate(tmpGeoModeData.preset(), tmpGeoModeData, (funcCode == XFVarexDevice.READ_GEO_MODE_PRESET_RESP));
            }

                break;

            // Security Pin functions
            case XFVarexDevice.SECURITY_PIN_RESP:
            {
                StringBuilder s = new StringBuilder();
                for(int i = 0; i < SECURITY_PIN_LENGTH; i++){
                    // Here the four PIN bytes start at index 1, whereas writeSecurityPin places
                    // them at index 2 after the write flag. The 0xff mask keeps each char in the
                    // range 0 to 255.
                    s.append(String.format("%c", data[i+1] & 0xff));
                }

                securityPin = s.toString();
                D.logd(TAG,"Security Pin Response received");


                Bundle arg = new Bundle();
                arg.putString("value", securityPin);

                // Only the first response since the last disconnect is flagged with action = true.
                if(!hasRequestedSecurityPin){
                    arg.putBoolean("action", true);
                    hasRequestedSecurityPin = true;
                } else {
                    arg.putBoolean("action", false);
                }

                EventBus.getDefault().post(new XFNotification("VarexSecurityPin", arg));
            }

                break;

            // Read out Varex custom name
            case XFVarexDevice.BTLE_IDENTITY_STRING_RESP:
            {
                // The name is sent as ascii characters, NULL terminated when shorter than the packet.
                varexName = asciiPayloadToString(data, 1);

                D.logd(TAG,"VAREX NAME: " + varexName);

                // No Bundle is attached; listeners read the name through getVarexName.
                EventBus.getDefault().post(new XFNotification("VarexNameRead"));
            }
                break;
        }

        // True only for the first STATUS_POLL_RESP since reset; all other accepted packets and
        // every dropped packet return false.
        return  isFirstStatusPacket;
    }

    // Helper function to decode a payload into a UTF-8 Format - But for sake of readability and flash
    // integrity, only ASCII characters are supported (i.e. the first 128 characters of UTF-8).
    // int - payload start position.
    private String asciiPayloadToString(byte[] data, int payloadStartPosition){

        // Bytes above 127 are skipped rather than ending the string, and the first NUL stops
        // decoding. Bytes 'X', 'F', 0xC3, '1', 0 give "XF1". With no NUL, decoding runs to the end
        // of the array.
        StringBuilder s = new StringBuilder();
        for(int i = payloadStartPosition; i < data.length; i++)          // Refer to comments for MAX_ASCII
        {
            int unsignedValue = data[i] & 0xff; // 0 - 255
            if(unsignedValue < 0 || unsignedValue > MAX_ASCII) continue; // protect crazy characters
            char ch = (char)unsignedValue;

            if(ch == '\0') break; // NULL char, payload ended

            s.append(ch);
        }

        return s.toString();
    }

    // Private helper function which edits the payload required
    private void clearSystemError(byte systemGroup, byte errorFlag) {

        // checkControllerErrors uses only groups 0 and 1; higher group values return without
        // sending.
        if(systemGroup > 1){
            return;
        }

        // data[0 - 1 ] | Function Type | System Error Group | Error Flag | 0 | ... |
        byte data[] = new byte[D.MAX_CHARACTERISTIC_SIZE];
        data[0] = XFVarexDevice.CLEAR_ERROR_FUNC;
        data[1] = systemGroup;
        data[2] = errorFlag;
        data[XFVarexDevice.DATA_LENGTH_INDEX] = 2;
        writeDataToSocket(data);
    }

    // Clears the first system error found in the latest status; group 0 holds valve errors, group 1 general errors.
    private void checkControllerErrors()
    {
        // Guard for calls made before a Vecs exists.
        if(myVecs == null)
        {
            return;
        }

        // A nonzero value in either error byte starts handling.
        if(myVecs.error.system1 != 0x00 || myVecs.error.system2 != 0x00){

            // Skip errors that were already handled but are still reported until the controller confirms the clear.
            if(errorHandled){
                return;
            }

            // Define a flag that marks the start of new detected system error, this avoids multiple clears
            errorHandled = true;

            // Flags are checked in a fixed priority, group 0 before group 1, and only the first
            // set flag is cleared per status. The others wait for later statuses after the clear
            // is confirmed. Each clear value is a single bit: 1, 2, 4 up to 128. If no accessor
            // below matches, errorHandled stays set and no clear is sent.
            if(myVecs.error.invalidParamFlag() != 0x00)
            {
                D.logd(TAG,"SYSTEM ERROR invalid param flag");
                clearSystemError((byte) 0, (byte) 1);
            }
            else if(myVecs.error.valveStartTimeout() != 0x00)
            {
                clearSystemError((byte) 0, (byte) 2);
                D.logd(TAG,"SYSTEM ERROR valve start timeout");
            }
            else if(myVecs.error.valveBusy() != 0x00)
            {
                D.logd(TAG,"SYSTEM ERROR valve busy");
                clearSystemError((byte) 0, (byte) 4);
            }
            else if(myVecs.error.valveAtLimit() != 0x00)
            {
                D.logd(TAG,"SYSTEM ERROR valve at limit");
                clearSystemError((byte) 0, (byte) 8);
            }
            else if(myVecs.error.valveUncalibrated() != 0x00) // User Notification Needed | Controller needs calibrated
            {
                D.logd(TAG,"SYSTEM ERROR valve uncalibrated");
                // Uncalibrated, calibration timeout and calibration active are the errors that are
                // also posted as XFVarexError before being cleared.
                EventBus.getDefault().post(new XFVarexError((byte) 16));
                clearSystemError((byte) 0, (byte) 16);
            }
            else if(myVecs.error.invalidBuildMode() != 0x00)
            {
                D.logd(TAG,"SYSTEM ERROR invalid build mode");
                clearSystemError((byte) 0, (byte) 32);
            }
            else if(myVecs.error.valveCalibrationTimeout() != 0x00) // User Notification Needed | Calibration timed out
            {
                D.logd(TAG,"SYSTEM ERROR valve calibration timeout");
                EventBus.getDefault().post(new XFVarexError((byte) 64));
                clearSystemError((byte) 0, (byte) 64);
            }
            else if(myVecs.error.valveCalibrationActive() != 0x00)  // User Notification Needed | Controller in calibration mode
            {
                D.logd(TAG,"SYSTEM ERROR valve calibration active");
                EventBus.getDefault().post(new XFVarexError((byte) -128));
                // -128 is the signed byte form of bit 0x80.
                clearSystemError((byte) 0, (byte) -128);
            }
            else if(myVecs.error.bufferOverflowFlag() != 0x00)
            {
                D.logd(TAG,"SYSTEM ERROR buffer overflow");
                // Group 1 begins here and reuses the same bit values.
                clearSystemError((byte) 1, (byte) 1);
            }
            else if(myVecs.error.debugStringsFIFOEmpty() != 0x00)
            {
                D.logd(TAG,"SYSTEM ERROR debug string");
                clearSystemError((byte) 1, (byte) 2);
            }
            else if(myVecs.error.badCRCFlag() != 0x00)
            {
                D.logd(TAG,"SYSTEM ERROR bad crc");
                clearSystemError((byte) 1, (byte) 4);
            }
            else if(myVecs.error.NACKFlag() != 0x00)
            {
                D.logd(TAG,"SYSTEM ERROR nack");
                clearSystemError((byte) 1, (byte) 8);
            }
            else if(myVecs.error.stackOverflow() != 0x00)
            {
                D.logd(TAG,"SYSTEM ERROR stackoverflow");
                clearSystemError((byte) 1, (byte) 16);
            }
            else if(myVecs.error.badPacketFlag() != 0x00)
            {
                D.logd(TAG,"SYSTEM ERROR bad packet");
                clearSystemError((byte) 1, (byte) 32);
            }
            else if(myVecs.error.resetCausedByWDT() != 0x00)
            {
                D.logd(TAG,"SYSTEM ERROR reset caused by wdt");
                clearSystemError((byte) 1, (byte) 64);
            }
            else if(myVecs.error.spare() != 0x00)
            {
                D.logd(TAG,"SYSTEM ERROR spare");
                clearSystemError((byte) 1, (byte) -128);
            }
        }
    }
}
