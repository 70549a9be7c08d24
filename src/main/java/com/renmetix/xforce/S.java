/*
 * Holds eighteen fixed strings with no logic, grouped by prefix: ten NOTIF_, four KEY_ and four
 * ACTION_. Any comparison sees the value rather than the constant's name, and all eighteen values
 * are distinct, so no two constants can be confused through their strings.
 */
package com.renmetix.xforce;

public class S {
    public static final String NOTIF_MODE_SWITCH_SUCCSS = "ModeSwitchSuccess";

    public static final String NOTIF_GEO_PRESETS_UPDATE = "PMGeoUpdatedPreset";
    public static final String NOTIF_MATRIX_PRESETS_UPDATE = "PMMatrixUpdatedPreset";
    public static final String NOTIF_MANUAL_MODE_PRESETS_UPDATE = "PMManualUpdate";

    public static final String NOTIF_MANUAL_MODE_PRESETS_WAS_READ = "PMManualRead";
    public static final String NOTIF_VAREX_NAME_READ = "VarexNameRead";

    public static final String NOTIF_SECURITY_PIN = "VarexSecurityPin";


    public static final String NOTIF_REVERSE_GEO_UPDATE = "AMReverseGeoUpdate";

    public static final String NOTIF_GEOCODING_UPDATE = "AMGeoCodingUpdate";



    public static final String KEY_VALUE = "value";
    public static final String KEY_ACTION = "action";
    public static final String KEY_IS_READ = "isRead";
    public static final String KEY_DISCONNECT = "disconnect";
    public static final String ACTION_CHOOSE_DEVICE = "chooseDevice";
    public static final String ACTION_START_SCAN = "startScan";
    public static final String ACTION_RECOVERY_MODE = "recoveryMode";
    public static final String ACTION_RESTART_STM32_MODE = "restartSTM32";



    /**
     * Unlike the other NOTIF_ constants, its value repeats the constant's own name.
     */
    public static final String NOTIF_ITEMDIALOG_SELECTION = "NOTIF_ITEMDIALOG_SELECTION";
}
