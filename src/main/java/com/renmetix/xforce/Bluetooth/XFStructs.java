package com.renmetix.xforce.Bluetooth;

import com.renmetix.xforce.D;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class XFStructs{
    public static class ByteHandler {
        public static final int LSB = 0;
        public static final int MSB = 1;

        /**
         * Masking with 0xff first stops a negative byte from sign-extending into the result.
         */
        public int getTwoBit(byte targ, int bitToPos_0) {
            return ((targ & 0xff) >> bitToPos_0) & 0x3;
        }

        public int getNibble(byte targ, int bitToPos_0) {
            return ((targ & 0xff) >> bitToPos_0) & 0xf;
        }

        /**
         * Copies numbOfBits bits one at a time, upward from src_bitToPos_0 in src to upward from
         * targ_bitToPos_0 in targ; other bits of targ are kept. Copying 3 bits of 5 (101) to
         * position 2 sets bits 2-4 to 101.
         */
        public byte setBitsOnByteFromByte(byte targ, int targ_bitToPos_0, byte src, int src_bitToPos_0, int numbOfBits) {
            for (int i = 0; i < numbOfBits; ++i) {
                targ = setBit(targ, targ_bitToPos_0, getBit(src, src_bitToPos_0));
                ++src_bitToPos_0;
                ++targ_bitToPos_0;
            }
            return targ;
        }

        /**
         * Only a bitValue of 0 or 1 changes targ; any other value returns it unchanged. Positions
         * above 7 fall outside the byte after the cast and have no effect.
         */
        public byte setBit(byte targ, int bitToPos_0, int bitValue) {
            boolean bitStatus = (bitValue == 1);

            if (bitValue < 0 || bitValue > 1)
                return targ;

            if (bitStatus)
                return (byte) (targ | (1 << bitToPos_0));

            return (byte) (targ & ~(1 << bitToPos_0));
        }

        /**
         * The first argument goes into the buffer first, so with BIG_ENDIAN it becomes the high
         * byte; OverlaidWord passes its MSB first for this reason.
         */
        public short twoBytesToShort(byte firstByte, byte secondByte, ByteOrder order){
            ByteBuffer bb = ByteBuffer.allocate(2);
            bb.order(order);
            bb.put(firstByte);
            bb.put(secondByte);

            return bb.getShort(0);
        }

        /**
         * The shift sign-extends without a 0xff mask, but bits 0-7 still match the byte, so
         * positions 0 to 7 read correctly.
         */
        public int getBit(byte targ, int bitToPos_0) {
            return (targ >> bitToPos_0) & 0x1;
        }
    }
	
	/** @brief 	Calibration enum
	* 
	*/
	public static final int CalibrationEnum_AUTO_CALIBRATION              = 0x00;   	/**< auto calibration (limit detection - works with solenoids) */
	public static final int CalibrationEnum_MANUAL_HARD_CALIBRATION       = 0x01;    /**< manual calibration with auto set limits (works with motors)*/
	public static final int CalibrationEnum_MANUAL_SOFT_CALIBRATION       = 0x02;    /**< manual calibration with manually set limits (for linear motors - actuators)  */
	public static final int CalibrationEnum_MAX_CALIBRATION               = 0x03;    /**< maximum number of calibration modes */
	
	/** 
	* \brief builld mode enums
	*/
    public static final int BuildModeEnum_STANDARD_BUILD_MODE0          = 0x00; /**< Standard build type. Status information is reported to the I2C bus and data elements are exposed via macros and variable access (UART is used for development information. */
	public static final int BuildModeEnum_GEO_BUILD_MODE1               = 0x01; /**< Timed data collection and communication of this information is routed via GPS RX/TX */
	public static final int BuildModeEnum_MAX_BUILD_MODE                = 0x02; /**< MAX Number of build modes**/	

	/** 
	* \brief App Error enums
	*/
    public static final int ErrorAppEnum_NO_ERROR_APP                   =0x00; 			/**< mode has started sucessfuly */
    public static final int ErrorAppEnum_ERROR_APP                      =0x01; 			/**< mode has not started sucessfuly */


	/** 
	* \brief valve state enum
	*/
    public static final int ValveStateEnum_VALVE_PASSIVE_STOP           =0x00; 			/**< valve operation has finished and we are not currently trying to reach a new valve state */
    public static final int ValveStateEnum_VALVE_CLOSE                  =0x01; 			/**< valve command for an operation that is trying to go to a close state */
    public static final int ValveStateEnum_VALVE_OPEN                   =0x02; 			/**< valve command for an operation that is trying to go to a open state */
    public static final int ValveStateEnum_VALVE_ACTIVE_STOP            =0x03; 			/**< valve command for an operation that is trying to go to a in between state */
    /**
     * The two-bit state field decoded in Vecs.setStatusPayload can hold only 0 to 3, the values
     * above.
     */
    public static final int ValveStateEnum_VALVE_MAX_STATES             =0x04; 	
	
	/** 
	* \brief mode status enums
	*/
    public static final int ModeStatus_TRIG_IN_P1_MS                    =0x00; 			/**< the input voltage for preset 1 has triggered this preset */
    public static final int ModeStatus_TRIG_IN_P2_MS                    =0x01; 			/**< the input voltage for preset 2 has triggered this preset */
    public static final int ModeStatus_TRIG_IN_P3_MS                    =0x02; 			/**< the input voltage for preset 3 has triggered this preset */
    public static final int ModeStatus_TRIG_IN_P4_MS                    =0x03; 			/**< the input voltage for preset 4 has triggered this preset */
    public static final int ModeStatus_TRIG_OUT_MS                      =0x04; 			/**< the valve is currently outside of all triggered presets - not quite undefined but not a trigger */
    public static final int ModeStatus_UNDEF_MS                         =0x05; 			/**< the matrix mode has failed or has not been calculated */	
	
	/** @brief App State enums
	* 
	*/
    public static final int OperatingModeEnum_INITIALISATION_MODE         = 0x00;		/**< app state in init mode */
	public static final int OperatingModeEnum_RUN_MODE                    = 0x01;		/**< app state in run mode */
	public static final int OperatingModeEnum_ERROR_MODE                  = 0x02;		/**< app state in error mode */
	public static final int OperatingModeEnum_NUMBER_OF_OP_MODES          = 0x03;		/**< end mode enum*/
   
	/** @brief manual mode appstates
	* 
	*/
	public static final int AppModeEnum_MANUAL_MODE                       = 0x00;		/**< app state for manual mode */
	public static final int AppModeEnum_MATRIX_MODE                       = 0x01;		/**< app state for matrix mode */
	public static final int AppModeEnum_GEO_MODE                          = 0x02;		/**< app state for geo mode */
	public static final int AppModeEnum_MAX_MODES                         = 0x03;		/**< max number of modes **/

	/** @brief manual mode presets
	* 
	*/
	public static final int ManualModePresetsEnum_MANUAL_MODE_PRESET_1     = 0x00;     /**< manual mode preset 1 */
	public static final int ManualModePresetsEnum_MANUAL_MODE_PRESET_2     = 0x01;		/**< manual mode preset 2 */
	public static final int ManualModePresetsEnum_MANUAL_MODE_PRESET_3     = 0x02;		/**< manual mode preset 3 */
	public static final int ManualModePresetsEnum_MANUAL_MODE_PRESET_MAX   = 0x04;		/**< manual mode max presets */

	/** @brief valve settings for manual mode
	* 
	*/
    public static final int ValveSettingsEnum_VALVE_SETTINGS_1_CLOSE      = 0x00;       /**< close settings */
	public static final int ValveSettingsEnum_VALVE_SETTINGS_2_PRESET_1   = 0x01;       /**< user settings for preset 1 */
	public static final int ValveSettingsEnum_VALVE_SETTINGS_3_PRESET_2   = 0x02;       /**< user settings for preset 2 */
	public static final int ValveSettingsEnum_VALVE_SETTINGS_4_PRESET_3   = 0x03;       /**< user settings for preset 3 */
	public static final int ValveSettingsEnum_VALVE_SETTINGS_5_OPEN       = 0x04;       /**< open moveement for valves*/
   
	public static final int ValveSettingsEnum_VALVE_SETTINGS_MATRIX_MODE   = 0x05;       /**< matrix mode valve setting */
	public static final int ValveSettingsEnum_VALVE_SETTINGS_MAX           = 0x05;       /**< number of valve settings*/

	/** @brief matrix mode appstates
	* 
	*/
	public static final int MatrixModeStateEnum_DISPATCH_MATRIX_MODE_STATE          = 0x00;		/**< enter matrix mode state */
	public static final int MatrixModeStateEnum_IN_BAND_MATRIX_MODE_STATE           = 0x01;		/**< wait for numbers to be in the band */
	public static final int MatrixModeStateEnum_OUT_BAND_MATRIX_MODE_STATE          = 0x02;		/**< numbers are outside the band */
	public static final int MatrixModeStateEnum_MAX_MATRIX_MODE_STATE               = 0x03;		/**< max matrix mode state */
	
	/** @brief modue preset Enums
	* 
	*/
	public static final int ModePresetsEnum_MODE_PRESET_1        = 0x00;  /**< mode preset for preset 1 */
	public static final int ModePresetsEnum_MODE_PRESET_2        = 0x01;	 /**< mode preset for preset 2 */
	public static final int ModePresetsEnum_MODE_PRESET_3        = 0x02;	 /**< mode preset for preset 3 */
	public static final int ModePresetsEnum_MODE_PRESET_4        = 0x03;	 /**< mode preset for preset 4 */
	public static final int ModePresetsEnum_MODE_PRESET_MAX      = 0x04;	 /**< max mode preset number */
    
	/** @brief GEO mode appstates
	* 
	*/
    public static final int GeoModeStateEnum_INITIALISATION_MODE 	  = 0x00; /**< enter initialisation state */
    public static final int GeoModeStateEnum_RUN_MODE                 = 0x01; /**< run state */
	public static final int GeoModeStateEnum_ERROR_MODE               = 0x02; /**< stay in error mode */
	public static final int GeoModeStateEnum_NUMBER_OF_OP_MODES       = 0x03; /**< number of available GPS modes */
	
	/** @brief system error enums
	* 
	*/
	public static final byte SystemErrorsEnum_SYSTEM1_ERROR                  = 0x00; /**< system1 errors */
	public static final byte SystemErrorsEnum_SYSTEM2_ERROR                  = 0x01; /**< system2 errors */
	public static final byte SystemErrorsEnum_MAX_SYSTEM_ERROR               = 0x02; /**< max value for system errors */

	/** @brief error enumeration to show system errors
	* 
	*/
	public static final byte SystemErrorAddressEnum_ADDR_0           	   = 0x01; /**< system error address 0 */
	public static final byte SystemErrorAddressEnum_ADDR_1           	   = 0x02;  /**< system error address 1 */
	public static final byte SystemErrorAddressEnum_ADDR_2           	   = 0x04; /**< system error address 2 */
	public static final byte SystemErrorAddressEnum_ADDR_3           	   = 0x08; /**< system error address 3 */
	public static final byte SystemErrorAddressEnum_ADDR_4           	   = 0x10; /**< system error address 4 */
	public static final byte SystemErrorAddressEnum_ADDR_5           	   = 0x20; /**< system error address 5 */
	public static final byte SystemErrorAddressEnum_ADDR_6           	   = 0x40; /**< system error address 6 */
	/**
	 * These are single-bit masks 1 << n; the cast is needed because 0x80 is outside the signed
	 * byte range, so it is stored as -128.
	 */
	public static final byte SystemErrorAddressEnum_ADDR_7           	   = (byte) 0x80; /**< system error address 7 */

    public static class Data16 extends ByteHandler{

        public Data16(){
            asBytes = new byte[2];
        }
        public Data16(short src){
            asBytes = new byte[2];
            setAsWord(src);
        }
        private byte[] asBytes;

        public byte low(){
            return asBytes[0];
        }
        public byte high(){
            return asBytes[1];
        }

        public void asBytes(byte low, byte high){
            asBytes[0] = low;
            asBytes[1] = high;
        }

        /**
         * Stored little-endian, so asBytes[0] is the low byte: 0x1234 becomes {0x34, 0x12}.
         */
        public void setAsWord(short src){
            ByteBuffer bb = ByteBuffer.allocate(2);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putShort(src);
            asBytes[0] = bb.get(0);
            asBytes[1] = bb.get(1);
        }
        /**
         * Returns the backing array, so writes into it change this word.
         */
        public byte[] asArray(){
            return asBytes;
        }
        public short asWord(){
            ByteBuffer bb = ByteBuffer.allocate(2);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(asBytes[0]);
            bb.put(asBytes[1]);

            return bb.getShort(0);
        }
    }

    public static class Data32 extends ByteHandler{
        private byte[] asBytes;

        public Data32() {asBytes = new byte[4];};

        public byte lowLow(){return asBytes[0];}
        public byte lowHigh(){return asBytes[1];}
        public byte highLow(){return asBytes[2];}
        public byte highHigh(){return asBytes[3];}

        /**
         * Little-endian, so lowLow() is the least significant byte: 0x12345678 gives {0x78, 0x56,
         * 0x34, 0x12}.
         */
        public void setWord(int value){
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(value);
            asBytes[0] = bb.get(0);
            asBytes[1] = bb.get(1);
            asBytes[2] = bb.get(2);
            asBytes[3] = bb.get(3);
        }
        public int asWord(){
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(asBytes[0]);
            bb.put(asBytes[1]);
            bb.put(asBytes[2]);
            bb.put(asBytes[3]);

            return bb.getInt(0);
        }
        public byte[] asArray() {return asBytes;}

        /**
         * Reads four bytes from position in the given order. Returns 0 when src is shorter than
         * four bytes, when position is negative, or when position + 4 is beyond src.length; a word
         * that ends on the last byte of src is read. A 0 from here cannot be told apart from a
         * stored zero word.
         */
        public static int wordFromBytes(byte[] src, int position, ByteOrder order) {
            int numBytes = 4;   // bytes in 32 bit
            int wordLow = position;
            int wordHigh = position + numBytes;

            if (src.length < numBytes || wordLow < 0 || wordHigh > src.length)
                return 0;

            ByteBuffer bb = ByteBuffer.allocate(numBytes);
            bb.order(order);

            for (int i = wordLow; i < wordHigh; ++i) {
                bb.put(src[i]);
            }

            return bb.getInt(0);
        }
    }

    public static class OverlaidWord extends ByteHandler{
        private byte[] asBytes;
        public OverlaidWord(){
            asBytes = new byte[2];
        }

        /**
         * Any index other than LSB (0) or MSB (1) is ignored.
         */
        public void setByte(byte newValue, int whichByte){
            if (whichByte == ByteHandler.LSB || whichByte == ByteHandler.MSB)
                asBytes[whichByte] = newValue;
        }

        public byte[] asBytes(){
            return asBytes;
        }

        public short asWord() {
            // asBytes[MSB] (index 1) is the high byte and asBytes[LSB] (index 0) the low byte.
            return twoBytesToShort(asBytes[MSB], asBytes[LSB], ByteOrder.BIG_ENDIAN);
        }

    }
    public static class Vecs  extends ByteHandler {
        public Vecs(){
            valve = new Valve();
            OBD2 = new OBD2();
            GPS = new GPS();
            manualModeData = new ManualModeData();
            error = new Error();
        }

        public Valve valve;
        public int matrixModeStatus;
        public int geoModeStatus;
        public byte mode;
        public Error error;
        public OBD2 OBD2;
        public int buildMode;
        public GPS GPS;
        public ManualModeData manualModeData;

        public byte debugByte;
        public byte factoryTestResult;
        float batteryVoltage;

        /**
         * Expects at least 17 bytes and never reads byte 0. A shorter array throws
         * ArrayIndexOutOfBoundsException part way through, leaving the earlier fields already
         * updated.
         */
        public void setStatusPayload(byte[] payload) {
            error.system1 = payload[1];
            error.system2 = payload[2];
            // Byte 3 holds valve state in bits 0-1 (0 to 3), close limit in bit 2, open limit in
            // bit 3, calibrated in bit 4 and mode in bits 5-7.
            byte b = payload[3];
            valve.state = getTwoBit(b, 0);
            valve.limitCloseDetected = (byte) getBit(b, 2);
            valve.limitOpenDetected = (byte) getBit(b, 3);
            valve.flagCalibrated((byte) getBit(b, 4));
            // Moves bits 5-7 of b to bits 0-2, the same as (b >> 5) & 7, so mode is always 0 to 7.
            byte newMode = 0;
            newMode = setBit(newMode, 0, getBit(b, 5));
            newMode = setBit(newMode, 1, getBit(b, 6));
            newMode = setBit(newMode, 2, getBit(b, 7));
            mode = newMode;

            // Index 1 is MSB, so the first byte of each pair is the high byte; payload[4] = 0x01
            // and payload[5] = 0xF4 give a current word of 0x01F4 = 500.
            valve.current.setByte(payload[4], MSB);
            valve.current.setByte(payload[5], LSB);
            valve.travelTime.setByte(payload[6], MSB);
            valve.travelTime.setByte(payload[7], LSB);
            valve.maxTravelTime.setByte(payload[8], MSB);
            valve.maxTravelTime.setByte(payload[9], LSB);
            OBD2.currentRPM.setByte(payload[10], MSB);
            OBD2.currentRPM.setByte(payload[11],LSB);
            OBD2.currentThrottle = payload[12];
            OBD2.currentSpeed = payload[13];
            // Byte 14 holds calibrated active in bit 0, GPS connected in bit 2 and OBD2 connected
            // in bit 3; bit 1 is not read.
            b = payload[14];
            valve.flagCalibratedActive((byte) getBit(b, 0));
            GPS.connected = (byte) getBit(b, 2);
            OBD2.connected = (byte) getBit(b, 3);
            // Low nibble is the matrix mode status, high nibble the geo mode status, each 0 to 15.
            b = payload[15];
            matrixModeStatus = getNibble(b, 0);
            geoModeStatus = getNibble(b, 4);
            debugByte = payload[16];
        }
    }

    public static class Valve extends  ByteHandler {
        public Valve(){
            current = new OverlaidWord();
            travelTime = new OverlaidWord();
            maxTravelTime = new OverlaidWord();
        }

        public OverlaidWord current;
        public byte limitOpenDetected;
        public OverlaidWord travelTime;
        public byte flags;
        public int state;
        public OverlaidWord maxTravelTime;
        public byte limitCloseDetected;
        public float highestCurrent;

        /**
         * Calibrated is bit 1 and calibrated active is bit 2 of flags; bit 0 is not used here. The
         * setters leave flags unchanged for values other than 0 or 1.
         */
        public int flagCalibrated(){
            return getBit(flags, 1);
        }

        public int flagCalibratedActive(){
            return getBit(flags, 2);
        }

        public void flagCalibrated(byte val){
            flags = setBit(flags, 1, val);
        }
        public void flagCalibratedActive(byte val){
            flags = setBit(flags, 2, val);
        }
    }

    public static class OBD2  extends ByteHandler {
        public OBD2(){
            currentRPM = new OverlaidWord();
        }

        public OverlaidWord currentRPM;
        public byte currentThrottle;
        public byte currentSpeed;
        public byte connected;
    }

    public static class GPS extends ByteHandler {
        public byte positionFixIndicator;
        public byte satellites;
        public byte northSouth;
        public byte eastWest;

        public long latitude;
        public long longitude;
        public byte connected;

        public boolean setPayload(byte[] payload){
            // These four fields are set before the range check, so they keep the new payload even
            // when the check fails and the coordinates are zeroed.
            positionFixIndicator = payload[1];
            satellites = payload[2];
            northSouth = payload[3];
            eastWest = payload[4];

            // Raw values stay unscaled here; the range check divides them by 600000, so raw
            // 54000000 is 90.0 and passes while 54000001 fails. A payload too short for either
            // word yields 0, which passes the check.
            double dLatitude = Data32.wordFromBytes(payload, 5, ByteOrder.LITTLE_ENDIAN);
            double dLongitude = Data32.wordFromBytes(payload, 9, ByteOrder.LITTLE_ENDIAN);

            // Sanity check: ensure coordinates are within range
            if (!GeoModeData.sanityCheckGPSCoordinatesValidRange(dLatitude, dLongitude)) {
                latitude = 0;
                longitude = 0;

                return false;
            }

            latitude = (long) dLatitude;
            longitude = (long) dLongitude;

            return true;
        }
    }

    public static class Error extends ByteHandler {

        public byte system1;
        public byte system2;

        /**
         * system1 and system2 are filled from status bytes 1 and 2; each accessor returns 0 or 1.
         */
        public int invalidParamFlag(){return getBit(system1, 0);}
        public int valveStartTimeout(){return getBit(system1, 1);}
        public int valveBusy(){return getBit(system1, 2);}
        public int valveAtLimit(){return getBit(system1, 3);}
        public int valveUncalibrated(){return getBit(system1, 4);}
        public int invalidBuildMode(){return getBit(system1, 5);}
        public int valveCalibrationTimeout(){return getBit(system1, 6);}
        public int valveCalibrationActive(){return getBit(system1, 7);}

        public int bufferOverflowFlag(){return getBit(system2, 0);}
        public int debugStringsFIFOEmpty(){return getBit(system2, 1);}
        public int badCRCFlag(){return getBit(system2, 2);}
        public int NACKFlag(){return getBit(system2, 3);}
        public int stackOverflow(){return getBit(system2, 4);}
        public int badPacketFlag(){return getBit(system2, 5);}
        public int resetCausedByWDT(){return getBit(system2, 6);}
        public int spare(){return getBit(system2, 7);}

    }

    public static class ManualModeData extends ByteHandler {
        private static final int MANUAL_MODE_BYTES = 0x03; /**< No of bytes in manual mode */
        private byte[] asArray = new byte[MANUAL_MODE_BYTES];

        public byte[] asArray(){
            return asArray;
        }

        public void setPreset1(byte newVal){asArray[0] = newVal;}
        public void setPreset2(byte newVal){asArray[1] = newVal;}
        public void setPreset3(byte newVal){asArray[2] = newVal;}

        public byte preset1(){return asArray[0];}
        public byte preset2(){return asArray[1];}
        public byte preset3(){return asArray[2];}

        /**
         * Byte 0 is not read; presets come from bytes 1 to 3, and a shorter array throws.
         */
        public void setPayload(byte[] payload){
            setPreset1(payload[1]);
            setPreset2(payload[2]);
            setPreset3(payload[3]);
        }
    }

    public static class MatrixModeData extends ByteHandler{
        private static final int MATRIX_MODE_BYTES = 0x07; /**< No of bytes in matrix mode */
        /**
         * Index 0 is never written by the setters, because preset and valve setting are kept in
         * separate fields; it stays 0 unless written through asArray().
         */
        private byte[] asArray = new byte[MATRIX_MODE_BYTES];
        private ValveSetting valveSetting;
        private int preset;
        public MatrixModeData(){
            valveSetting = new ValveSetting();
            preset = 0;
        }

        public byte[] asArray(){
            return asArray;
        }
        public int preset(){return preset;}

        public void setValveSettings(byte valveSetting){this.valveSetting.valveSetting = valveSetting;}
        public void setMinRPM(byte minRPM){ asArray[1] = minRPM; }
        public void setMaxRPM(byte maxRPM){ asArray[2] = maxRPM; }
        public void setMinThrottle(byte minThrottle){ asArray[3] = minThrottle; }
        public void setMaxThrottle(byte maxThrottle){ asArray[4] = maxThrottle; }
        public void setMinSpeed(byte minSpeed){ asArray[5] = minSpeed; }
        public void setMaxSpeed(byte maxSpeed){ asArray[6] = maxSpeed; }

        public byte valveSettingsAsByte() {return valveSetting.valveSetting;}

        public ValveSetting valveSettings() {
            return valveSetting;
        }
        public byte minRPM(){return asArray[1];}
        public byte maxRPM(){return asArray[2];}
        public byte minThrottle(){return asArray[3];}
        public byte maxThrottle(){return asArray[4];}
        public byte minSpeed(){return asArray[5];}
        public byte maxSpeed(){return asArray[6];}

        // Assume that byte array will always be at least 9 bytes long
        // 0: ID           (1 byte)
        // 1: preset       (1 byte)
        // 2: valve_setting(1 byte)
        // 3: minRPM       (1 byte)
        // 4: maxRPM       (1 byte)
        // 5: minThr       (1 byte)
        // 6: maxThr       (1 byte)
        // 7: minSpeed     (1 byte)
        // 8: maxSpeed     (1 byte)
        public void setPayload(byte[] payload){
            // Sign-extended, so preset bytes of 0x80 and above become negative.
            preset = payload[1];
            setValveSettings(payload[2]);
            setMinRPM(payload[3]);
            setMaxRPM(payload[4]);
            setMinThrottle(payload[5]);
            setMaxThrottle(payload[6]);
            setMinSpeed(payload[7]);
            setMaxSpeed(payload[8]);
        }
    }

    public static class ValveSetting extends ByteHandler{
        private byte valveSetting;

        public byte valveSetting() {return valveSetting;}
        public void setValveSetting(byte valveSetting) {this.valveSetting = valveSetting;}

        public int valveSettingEnable(){return getBit(valveSetting, 0);}
        /**
         * Bits 2-4 hold the inside setting and bits 5-7 the outside setting, each 0 to 7; bit 1 is
         * not read by these accessors.
         */
        public int valveSettingInsideSetting(){return ((valveSetting & 0xff) >> 2) & 0x7;}
        public int valveSettingOutsideSetting(){return ((valveSetting & 0xff) >> 5) & 0x7;}

        public void setValveSettingEnabled(byte valveSettingEnabled){valveSetting = setBit(valveSetting, 0, valveSettingEnabled);}
        /**
         * Only the low three bits of the argument are copied; the rest of valveSetting is
         * untouched.
         */
        public void setValveSettingInsideSetting(byte inside){valveSetting = setBitsOnByteFromByte(valveSetting , 2, inside, 0, 3);}
        public void setValveSettingOutsideSetting(byte outside){valveSetting = setBitsOnByteFromByte(valveSetting , 5, outside, 0, 3);}

        public void setAllValveSettings(byte enable, byte inside, byte outside) {
            // Each field is shifted and masked into its own bits, so extra high bits in the inputs
            // are dropped and bit 1 is cleared; enable 1, inside 3 and outside 5 give 0xA0 + 0x0C
            // + 0x01 = 0xAD.
            valveSetting = (byte) ((((outside << 5) & 0xE0) + ((inside << 2) & 0x1C) + (enable & 0x01)) & 0xff);
        }
    }

    public static class GeoModeData extends ByteHandler {
        private ValveSetting valveSetting = new ValveSetting();
        public byte userData = 0; /** Bit 0 = visible flag, bits 1-7 = title */
        private int preset = 0;
        Data16 radius = new Data16();
        GeoLocation coordinates = new GeoLocation();

        public int preset(){
            return preset;
        }
        public void setPreset(int preset){this.preset = preset;}

        public void setValveSettings(byte valveSetting){
            this.valveSetting.valveSetting = valveSetting;
        }
        public byte valveSettingsAsByte(){return valveSetting.valveSetting;}
        public ValveSetting valveSettings() {
            return valveSetting;
        }

        public int userDataVisible(){return getBit(userData, 0);}
        public int userDataTitle(){
             return (((userData & 0xff) >> 1) & 0x7F);
        }

        public void setUserDataVisible(byte visible){userData = setBit(userData, 0, visible);}
        /**
         * Copies the low seven bits of title into bits 1-7 and leaves the visible bit; title 5
         * gives 0x0A plus the visible bit.
         */
        public void setUserDataTitle(byte title){userData = setBitsOnByteFromByte(userData , 1, title, 0, 7);}

        public Data16 radius(){
            return radius;
        }
        public GeoLocation coordinates(){return coordinates;}

        public void setPayload(byte[] payload){
            // preset is taken before the range check, so a failed check still changes preset while
            // valve settings, user data, radius and coordinates keep their old values. The byte is
            // sign-extended, so 0x80 and above become negative.
            preset = payload[1];
            // Latitude is bytes 6 to 9 and longitude bytes 10 to 13, both little-endian; the
            // payload must hold at least 14 bytes or longitude reads as 0.
            double lat = Data32.wordFromBytes(payload, 6, ByteOrder.LITTLE_ENDIAN);
            double lng = Data32.wordFromBytes(payload, 10, ByteOrder.LITTLE_ENDIAN);

            // Only apply the rest of the payload when the coordinates are within range
            if (!sanityCheckGPSCoordinatesValidRange(lat, lng)) {
                return;
            }
            // Stored already divided, e.g. raw 20400000 / 600000 = 34.0, unlike GPS.latitude,
            // which keeps the raw value.
            coordinates.latitude = lat / 600000.0;
            coordinates.longitude = lng / 600000.0;
            setValveSettings(payload[2]);
            userData = payload[3];
            // Byte 4 is the low byte and byte 5 the high byte, since Data16 reads little-endian.
            radius.asBytes(payload[4], payload[5]);
        }

        /**
         * Each axis is checked and logged on its own, so both are reported when both are out of
         * range.
         */
        private static boolean sanityCheckGPSCoordinatesValidRange(double latitude, double longitude) {
            boolean geoCheckPass = true;

            GeoLocation testGeo = new GeoLocation(latitude / 600000.0, longitude / 600000.0);
            if (testGeo.latitude < -D.LATITUDE_MAX || testGeo.latitude > D.LATITUDE_MAX) {
                D.logd("GeoData", "Bad GPS Coordinates for Latitude Detected: Raw =" + latitude + " Converted =" + testGeo.latitude);
                geoCheckPass = false;
            }
            if (testGeo.longitude < -D.LONGITUDE_MAX || testGeo.longitude > D.LONGITUDE_MAX) {
                D.logd("GeoData", "Bad GPS Coordinates for Longitude Detected: Raw =" + longitude + " Converted =" + testGeo.longitude);
                geoCheckPass = false;
            }
            return geoCheckPass;
        }
    }

    public static class GeoLocation{
        public double latitude;
        public double longitude;

        public GeoLocation() {
            latitude = 0;
            longitude = 0;
        }

        public GeoLocation(double lat, double lng) { latitude = lat; longitude = lng; }
    }
}
