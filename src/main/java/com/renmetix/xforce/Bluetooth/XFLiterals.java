/*
 * Defines int codes for app error, app mode, valve state and settings, mode status, presets, build
 * mode, calibration, operating mode and matrix and geo mode states. Each group is named by a
 * shared prefix and numbered from 0 upward. Every group except the app error and mode status
 * groups ends with a MAX or NUMBER_OF entry equal to the count of values before it. Because all
 * are plain ints, the compiler cannot tell a value of one group from another with the same number.
 */
package com.renmetix.xforce.Bluetooth;

@SuppressWarnings("ALL")
public class XFLiterals {

    /* App Error */
    public static final int ErrorAppEnum_NO_ERROR_APP = 0;
    /**
     * The error group has no count entry: 0 means no error and 1 means error.
     */
    public static final int ErrorAppEnum_ERROR_APP	= 1;

    /* App Mode */
    public static final int AppModeEnum_MANUAL_MODE       = 0;
    public static final int AppModeEnum_MATRIX_MODE       = 1;
    public static final int AppModeEnum_GEO_MODE          = 2;
    /**
     * MAX_MODES is the count of modes above, so a valid mode m satisfies 0 <= m < 3.
     */
    public static final int AppModeEnum_MAX_MODES		  = 3;

/* Valve State*/
    public static final int ValveStateEnum_VALVE_PASSIVE_STOP = 0;
    public static final int ValveStateEnum_VALVE_CLOSE        = 1;
    public static final int ValveStateEnum_VALVE_OPEN	      = 2;
    public static final int ValveStateEnum_VALVE_ACTIVE_STOP  = 3;
    /**
     * Valve states run 0 to 3, so 4 serves as the exclusive upper bound.
     */
    public static final int ValveStateEnum_VALVE_MAX_STATES   = 4;

    /* Valve settings, note this also includes presets*/
    public static final int ValveSettingsEnum_VALVE_SETTINGS_1_CLOSE    = 0;
    public static final int ValveSettingsEnum_VALVE_SETTINGS_2_PRESET_1 = 1;
    public static final int ValveSettingsEnum_VALVE_SETTINGS_3_PRESET_2	= 2;
    public static final int ValveSettingsEnum_VALVE_SETTINGS_4_PRESET_3	= 3;
    public static final int ValveSettingsEnum_VALVE_SETTINGS_5_OPEN		= 4;
    public static final int ValveSettingsEnum_VALVE_SETTINGS_MAX		= 5;

/* Modes */
    public static final int ModeStatus_TRIG_IN_P1_MS	= 0;
    public static final int ModeStatus_TRIG_IN_P2_MS	= 1;
    public static final int ModeStatus_TRIG_IN_P3_MS	= 2;
    public static final int ModeStatus_TRIG_IN_P4_MS	= 3;
    public static final int ModeStatus_TRIG_OUT_MS		= 4;
    /**
     * This group has no count entry; 5 marks an undefined status and is not an upper bound.
     */
    public static final int ModeStatus_UNDEF_MS		    = 5;

    /* Manual Mode Presets */
    public static final int ManualModePresetsEnum_MANUAL_MODE_PRESET_1		= 0;
    public static final int ManualModePresetsEnum_MANUAL_MODE_PRESET_2		= 1;
    public static final int ManualModePresetsEnum_MANUAL_MODE_PRESET_3		= 2;
    public static final int ManualModePresetsEnum_MANUAL_MODE_PRESET_MAX	= 3;

    /* Modes */
    public static final int BuildModeEnum_STANDARD_BUILD_MODE0	= 0;
    public static final int BuildModeEnum_GEO_BUILD_MODE1		= 1;
    public static final int BuildModeEnum_MAX_BUILD_MODE		= 2;

    /* Standard Mode Presets */
    public static final int ModePresetsEnum_MODE_PRESET_1		= 0;
    public static final int ModePresetsEnum_MODE_PRESET_2		= 1;
    public static final int ModePresetsEnum_MODE_PRESET_3		= 2;
    public static final int ModePresetsEnum_MODE_PRESET_4		= 3;
    public static final int ModePresetsEnum_MODE_PRESET_MAX		= 4;

    public static final int CalibrationEnum_AUTO_CALIBRATION	        = 0;
    public static final int CalibrationEnum_MANUAL_HARD_CALIBRATION	    = 1;
    public static final int CalibrationEnum_MANUAL_SOFT_CALIBRATION	    = 2;
    public static final int CalibrationEnum_MAX_CALIBRATION			    = 3;

    public static final int OperatingModeEnum_INITIALISATION_MODE = 0;
    public static final int OperatingModeEnum_RUN_MODE            = 1;
    public static final int OperatingModeEnum_ERROR_MODE          = 2;
    public static final int OperatingModeEnum_NUMBER_OF_OP_MODES  = 3;

    /* Internal System states */
    public static final int MatrixModeStateEnum_DISPATCH_MATRIX_MODE_STATE		= 0;
    public static final int MatrixModeStateEnum_IN_BAND_MATRIX_MODE_STATE		= 1;
    public static final int MatrixModeStateEnum_OUT_BAND_MATRIX_MODE_STATE		= 2;
    public static final int MatrixModeStateEnum_MAX_MATRIX_MODE_STATE			= 3;

    /**
     * The geo states repeat the operating mode names and values, so GeoModeStateEnum_RUN_MODE and
     * OperatingModeEnum_RUN_MODE are both 1.
     */
    public static final int GeoModeStateEnum_INITIALISATION_MODE     = 0;
    public static final int GeoModeStateEnum_RUN_MODE                = 1;
    public static final int GeoModeStateEnum_ERROR_MODE              = 2;
    public static final int GeoModeStateEnum_NUMBER_OF_OP_MODES      = 3;


}
