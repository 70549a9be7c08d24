/*
 * Singleton that asks the server for the firmware catalogue, picks which STM32 and nRF52 builds
 * should be installed, and starts ABFirmwareUpdateActivity. A DataSource must be set first; it
 * supplies the device's current versions and app hooks, and the manager mostly forwards to it.
 * checkForFirmwareUpdates throttles itself and sends a "user_request" through ABAPIClient, naming
 * this object as the response handler. OnABAPIClientResponse rebuilds the id and version maps,
 * chooses the production or test-condition builds, posts an ABFirmwareUpdate event and notifies a
 * one-shot listener. hasAvailableUpdate then compares those builds with the device versions and
 * sets the flags read by getProductionSTM32 and getProductionNRF52, so it must run after a
 * response and before those getters.
 */
package com.renmetix.xforce.RalsaFen.Firmware;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralsafen.abble.BLE.ABBLEDevice;
import com.ralsafen.abble.BLE.ABBluetoothManager;
import com.renmetix.xforce.RalsaFen.ABAPIClient;
import com.renmetix.xforce.RalsaFen.ABUserSettings;
import com.renmetix.xforce.RalsaFen.Notifications.ABFirmwareUpdate;
import com.renmetix.xforce.D;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.temporal.ChronoUnit;

/**
 * Fetches firmware information and launches the firmware update activity.
 */
public class ABFirmwareManager implements ABAPIClient.ResponseHandler {

    /**
     * Set only through setDataSource; most public methods throw or return null or false while it
     * is null.
     */
    private DataSource dataSource = null;
    /**
     * Taken from the last check that got past the throttle. When true, hasAvailableUpdate reports
     * an nRF52 update even if the device already has the chosen version.
     */
    private boolean isNRF52Recovery = false;
    /**
     * Holds the epoch milliseconds of the last request sent. It is reset to 0 after a failed
     * response so that the next check is not throttled.
     */
    public static final String FIRMWARE_LAST_CHECKED_KEY = "ab_pref_firmware_last_check";

    public interface Listener {
        public void onUpdateChecked(boolean success);
    }
    /**
     * Held weakly so that this process-wide singleton does not keep a caller such as an Activity
     * alive. It is cleared after every response, so a listener hears at most one result.
     */
    private WeakReference<Listener> listenerWeakReference;

    public interface DataSource {
        public String getNRF52FirmwareVersion();
        public String getSTM32FirmwareVersion();
        public String getDeviceName();
        public ABBluetoothManager getBluetoothManager();
        public Intent getReturnIntent();
        public String getFirmwareDownloadURL();
        public boolean getDownloadRequiresLogin();
        public boolean getIsLoggedIn();
        public boolean getRequiresLogin();
        public Intent getSignInIntent();
        public void disconnectAndTerminateMainApplication();
        public Context getAppContext();
        public ABVerifySTM32Success getVerifySuccessObject();
        public ABBLEDevice getOTADeviceProfile();
    }

    public void setDataSource(DataSource dSource) {
        this.dataSource = dSource;
    }

    private ABFirmwareManager() {

    }

    //   Thread safe lazy initiliazation of singleton in Java.
    static public ABFirmwareManager getManager() {
        return XFFirmwareManagerHolder.INSTANCE;
    }
    private static class XFFirmwareManagerHolder {
        private static final ABFirmwareManager INSTANCE = new ABFirmwareManager();
    }

    /**
     * A non-static inner class, so every instance is bound to the manager; it is thrown only when
     * no DataSource has been set.
     */
    public class ABFirmwareUpdateException extends Exception {
        public ABFirmwareUpdateException(String description) {
            super(description);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////

    public void checkForFirmwareUpdates() throws ABFirmwareUpdateException {
        // Passing no listener makes this call subject to the one-minute throttle.
        checkForFirmwareUpdates(null, false);
    }

    public void checkForFirmwareUpdates(Listener listener, boolean indicateNRF52Recover) throws ABFirmwareUpdateException {
        // If the caller forgot to set the dataSource, we may crash on them
        // This is considered a serous error.
        if (this.dataSource == null) {
            throw new ABFirmwareUpdateException("You are required to set a DataSource before checking for firmware updates");
        }

        // Store the listener for later use
        if (listener != null) {
            // A null listener leaves any earlier stored listener in place, so a listener still
            // waiting from a previous call receives the next response.
            this.listenerWeakReference = new WeakReference<>(listener);
        }

        // Limits how often a check without a listener is made (1 minute, 0 if debugging)
        long update_last_checked_milli = ABUserSettings.getSettings().longForKey(FIRMWARE_LAST_CHECKED_KEY);
        LocalDateTime now = LocalDateTime.now();
        // A stored 0 maps to the epoch, so minutes_have_passed is very large and the request goes
        // ahead.
        LocalDateTime update_last_checked = LocalDateTime.ofInstant(Instant.ofEpochMilli(update_last_checked_milli), ZoneId.systemDefault());
        long check_ok_threshold = 1;
        if (D.isDebug()) {
            check_ok_threshold = 0;
        }
        // Counts whole minutes, truncated: 59 seconds after the last check gives 0, which is below
        // the threshold of 1. With a threshold of 0, any non-negative count passes.
        long minutes_have_passed = ChronoUnit.MINUTES.between(update_last_checked, now);
        ABFirmwareUpdateActivity.log("minutes have passed: " + minutes_have_passed + " checking for updates");
        // Only calls without a listener are throttled. Instead of sending a request, the method
        // still posts an event, and the stored firmware fields keep the values from the previous
        // response.
        if (minutes_have_passed < check_ok_threshold && listener == null) {
            EventBus.getDefault().post(new ABFirmwareUpdate());
            return;
        }

        // Store whether this check is made for an nRF52 recovery
        this.isNRF52Recovery = indicateNRF52Recover;

        // Remember when we last checked
        ABUserSettings.getSettings().setLong(FIRMWARE_LAST_CHECKED_KEY, System.currentTimeMillis());

        // make the user_request and fire it
        HashMap req_input = D.hashWithKV("req", "firmware", "cmd", "firmware_get_update_data");
        // The command map is nested under "req" and wrapped by makeRequest as a "user_request".
        // The response handler later extracts the entry under that same name.
        HashMap req = D.hashWithKV("req", req_input);
        req = ABAPIClient.getClient().makeRequest("user_request", req);
        // The reply comes back through OnABAPIClientResponse on this instance, which is the only
        // place the firmware fields are filled.
        ABAPIClient.getClient().sendJSONObject(req, this);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Fields set by the response handler
    private HashMap<Integer, ABSTM32Firmware> stm32Map = new HashMap<>();
    /**
     * Keyed by firmware id; getNRF52FirmwareForSTM32 resolves an STM32 build's nrf52Id through
     * this map.
     */
    private HashMap<Integer, ABNRF52Firmware> nrfs52Map = new HashMap<>();
    /**
     * Keyed by version string, for test-condition lookups and revocation checks. A later entry
     * with the same version replaces an earlier one.
     */
    private HashMap<String, ABGenericFirmware> stm32VersionMap = new HashMap<>();
    private HashMap<String, ABGenericFirmware> nrf52VersionMap = new HashMap<>();

    private ABSTM32Firmware productionSTM32 = null;
    private ABNRF52Firmware productionNRF52 = null;
    private ABTestCondition activeTestCondition = null;

    // Fields set in a public method.
    private boolean hasSTM32Update = false;
    private boolean hasNRF52Update = false;

    /**
     * Returns null until hasAvailableUpdate has set hasSTM32Update, even when a production build
     * is known.
     */
    public ABSTM32Firmware getProductionSTM32() {
        if (hasSTM32Update) {
            return productionSTM32;
        }
        return null;
    }

    public ABNRF52Firmware getProductionNRF52() {
        if (hasNRF52Update) {
            return productionNRF52;
        }
        return null;
    }

    /**
     * Returns null for a null argument or for an nrf52Id that is not in the last response.
     */
    private ABNRF52Firmware getNRF52FirmwareForSTM32(ABSTM32Firmware stm32Firmware) {
        if (stm32Firmware == null) {
            return null;
        }
        return nrfs52Map.get(stm32Firmware.nrf52Id);
    }

    public ABTestCondition getActiveTestCondition() {
        return activeTestCondition;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean mustLaunchRecoveryMode(Context ctx) {
        // Recovery is required whenever any MAC address is stored under "update_aborted_on_mac" in
        // its own preferences file; the address value is not otherwise checked.
        boolean continueLaunching = false;
        SharedPreferences update_aborted_prefs = ctx.getSharedPreferences("ab_update_aborted_prefs_9129283", Context.MODE_PRIVATE);
        String mac_address_to_abort = update_aborted_prefs.getString("update_aborted_on_mac", null);
        if (mac_address_to_abort != null) {
            continueLaunching = true;
        }
        return continueLaunching;
    }

    /**
     * Success requires a "user_request" entry whose stat is "ok"; a missing entry or any other
     * stat takes the failure branch. All picks are cleared first, so a failure leaves nothing to
     * install. Each branch posts one ABFirmwareUpdate and calls a still-live listener once.
     */
    @Override
    public void OnABAPIClientResponse(HashMap hashMap, boolean isError) {
        ABFirmwareUpdateActivity.log("response: " + hashMap + " isError: " + isError);
        ArrayList all_resp = (ArrayList) hashMap.get("resp");
        HashMap user_request_resp = ABAPIClient.extractResponseMapForCmd("user_request", all_resp, null);

        // Reset the lists to avoid data accumulation.
        this.stm32Map.clear();
        this.nrfs52Map.clear();
        this.stm32VersionMap.clear();
        this.nrf52VersionMap.clear();
        this.activeTestCondition = null;
        this.productionSTM32 = null;
        this.productionNRF52 = null;
        if (user_request_resp != null && D.stringOrEmpty(user_request_resp, "stat").equals("ok")) {
            HashMap obj_resp = (HashMap) user_request_resp.get("obj");
            // The "stm32" and "nrf52" arrays must be present for the loops below, while "testing"
            // may be absent.
            ArrayList stm32_resp_array = (ArrayList) obj_resp.get("stm32");
            ArrayList nrf52_resp_array = (ArrayList) obj_resp.get("nrf52");
            ArrayList test_resp_array = (ArrayList) obj_resp.get("testing");

            // Set up STM32 firmware
            for (Object firmware_as_map : stm32_resp_array) {
                ABSTM32Firmware stm32Firmware = new ABSTM32Firmware((HashMap)firmware_as_map);
                // When several entries are marked production, the last one in the array wins.
                if (stm32Firmware.isProduction) {
                    this.productionSTM32 = stm32Firmware;
                }
                this.stm32Map.put(stm32Firmware.id, stm32Firmware);
                this.stm32VersionMap.put(stm32Firmware.version, stm32Firmware);
            }

            // Set up NRF52 firmware
            for (Object firmware_as_map : nrf52_resp_array) {
                ABNRF52Firmware nrf52Firmware = new ABNRF52Firmware((HashMap)firmware_as_map);
                if (nrf52Firmware.isProduction) {
                    this.productionNRF52 = nrf52Firmware;
                }
                this.nrfs52Map.put(nrf52Firmware.id, nrf52Firmware);
                this.nrf52VersionMap.put(nrf52Firmware.version, nrf52Firmware);
            }

            // Prefer the nRF52 firmware bound to the production STM32 firmware
            if (this.productionSTM32 != null) {
                ABNRF52Firmware associated = getNRF52FirmwareForSTM32(this.productionSTM32);
                // For example, if the production STM32 has nrf52Id 7 and build 7 exists and is not
                // deleted, build 7 replaces the nRF52 production pick. Otherwise the last
                // production nRF52 stays.
                if (associated != null && associated.isDeleted == false) {
                    this.productionNRF52 = associated;
                }
            }

            // What kind of testing is active
            if (test_resp_array != null && test_resp_array.size() >= 1) {
                // Only the first test condition is used; any further entries are ignored.
                this.activeTestCondition = new ABTestCondition((HashMap)test_resp_array.get(0));
            }
            if (this.activeTestCondition != null) {
                // A test condition overrides both picks, setting a pick to null when its version
                // is not listed. A deleted STM32 version is kept; only a deleted nRF52 version is
                // dropped below.
                this.productionSTM32 = (ABSTM32Firmware) stm32VersionMap.get(this.activeTestCondition.stm32version);
                this.productionNRF52 = (ABNRF52Firmware) nrf52VersionMap.get(this.activeTestCondition.nrf52version);
                // But not a deleted version
                if (this.productionNRF52 != null && this.productionNRF52.isDeleted) {
                    this.productionNRF52 = null;
                }
            }

            ABFirmwareUpdateActivity.log("TO INSTAL STM32: " + productionSTM32 + " TO INSTALL NRF52: " + productionNRF52);
            EventBus.getDefault().post(new ABFirmwareUpdate());
            if (this.listenerWeakReference != null && this.listenerWeakReference.get() != null) {
                this.listenerWeakReference.get().onUpdateChecked(true);
            }
        } else {
            // Invalidate the user settings so we can try again next time.
            ABUserSettings.getSettings().setLong(FIRMWARE_LAST_CHECKED_KEY, 0);
            // The true argument separates this failure event from the success event posted above.
            EventBus.getDefault().post(new ABFirmwareUpdate(true));
            if (this.listenerWeakReference != null && this.listenerWeakReference.get() != null) {
                this.listenerWeakReference.get().onUpdateChecked(false);
            }
        }

        // Dropping the listener here stops a later check made without a listener from calling it
        // again.
        this.listenerWeakReference = null;
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////

    public boolean hasAvailableUpdate() {
        // Works only on the state left by the last response. Before any response, or after a
        // failed one, both picks are null and both branches below return false. As a side effect
        // it sets the flags that the production getters read.
        if (this.dataSource == null) {
            return false;
        }
        if (this.activeTestCondition != null) {
            // A test condition forces the firmware versions it names to be offered.
            if (this.productionSTM32 == null && this.productionNRF52 == null) {
                // Nothing to install for this test condition.
                return false;
            }
            this.hasSTM32Update = this.productionSTM32 != null;
            this.hasNRF52Update = this.productionNRF52 != null;
            return true;
        }
        // For example, a device on STM32 "1.2.0" with production "1.3.0" compares as 1, so an
        // update is reported.
        this.hasSTM32Update = testFirmwareVersionForUpdate(this.dataSource.getSTM32FirmwareVersion(), this.productionSTM32, this.stm32VersionMap, false);
        // Only the nRF52 check honours recovery; the STM32 check always passes false.
        this.hasNRF52Update = testFirmwareVersionForUpdate(this.dataSource.getNRF52FirmwareVersion(), this.productionNRF52, this.nrf52VersionMap, this.isNRF52Recovery);
        return (this.hasSTM32Update || this.hasNRF52Update);
    }

    public void launchUpdateActivity(Context ctx) throws ABFirmwareUpdateException {
        launchUpdateActivity(ctx, false);
    }

    /**
     * The DataSource's Bluetooth manager keeps its active device before the main application is
     * disconnected and terminated, and only then does the activity start.
     */
    public void launchUpdateActivity(Context ctx, boolean launchSTM32recovery) throws ABFirmwareUpdateException {
        if (this.dataSource == null) {
            throw new ABFirmwareUpdateException("DataSource must be set to perform launchUpdateActivity()");
        }
        // We need them to retain.
        this.dataSource.getBluetoothManager().retainActiveDevice();
        this.dataSource.disconnectAndTerminateMainApplication();
        Intent activityIntent = new Intent(ctx, ABFirmwareUpdateActivity.class);
        if (launchSTM32recovery == true) { // A signal to do STM32 recovery instead of anything else
            activityIntent.putExtra("extra_stm32_recovery", true);
        }
        ctx.startActivity(activityIntent);
    }

    public ABBluetoothManager getBluetoothManager() {
        if (this.dataSource != null) {
            return this.dataSource.getBluetoothManager();
        }
        return null;
    }

    public void launchRestoreActivity(Context ctx) throws ABFirmwareUpdateException {
        if (this.dataSource == null) {
            throw new ABFirmwareUpdateException("DataSource must be set to perform launchRestoreActivity()");
        }
        Intent activityIntent = new Intent(ctx, ABFirmwareUpdateActivity.class);
        // Unlike launchUpdateActivity, this neither retains the device nor terminates the main
        // application before starting.
        activityIntent.putExtra("extra_nrf52_recovery", true);
        ctx.startActivity(activityIntent);
    }

    public Intent getReturnIntent() {
        if (this.dataSource != null) {
            return this.dataSource.getReturnIntent();
        }
        return null;
    }
    public boolean getDownloadRequiresLogin() {
        if (this.dataSource != null) {
            return this.dataSource.getDownloadRequiresLogin();
        }
        return false;
    }

    public String getFirmwareDownloadURL() {
        if (this.dataSource != null) {
            return this.dataSource.getFirmwareDownloadURL();
        }
        return null;
    }

    public boolean getRequiresLogin() {
        return this.dataSource.getRequiresLogin();
    }

    public boolean getIsLoggedIn() {
        return this.dataSource.getIsLoggedIn();
    }

    public Intent getSignInIntent() {
        return this.dataSource.getSignInIntent();
    }

    public ABVerifySTM32Success getVerifySuccess() {
        return this.dataSource.getVerifySuccessObject();
    }

    public ABBLEDevice getOTADeviceProfile() {
        if (this.dataSource != null) {
            return this.dataSource.getOTADeviceProfile();
        }
        return null;
    }

    public Context getAppContext() {
        if (this.dataSource != null) {
            return this.dataSource.getAppContext();
        }
        return null;
    }

    ///////////////////////////////////////

    // Splits "major.minor.patch" into three numbers, missing parts are 0
    public static int[] splitVersionUtil(String version)
    {
        // Null or empty input yields [0, 0, 0] rather than failing.
        if (version == null || version.equals("")) {
            return new int[]{ 0, 0, 0 };
        }
        // Quote the dot so it is not a regex wildcard.
        String[] split = version.split(Pattern.quote("."));

        int major = 0;
        int minor = 0;
        int patch = 0;
        if (split.length >= 1){
            major = Integer.valueOf(split[0]);
        }
        if (split.length >= 2) {
            minor = Integer.valueOf(split[1]);
        }
        if (split.length >= 3) {
            patch = Integer.valueOf(split[2]);
        }
        return new int[]{ major, minor, patch };
    }

    // Return  1 if A > B
    //        -1 if A < B
    //         0 if A == B
    //        -2 if A and B lengths are incompatible
    public static int compareVersionNumbers(String a, String b)
    {
        int[] A = splitVersionUtil(a);
        int[] B = splitVersionUtil(b);
        if (A.length != B.length) {
            return -2;
        }
        // Major, then minor, then patch; the first difference decides. "2.0" against "1.9.9"
        // returns 1, and "1.2" equals "1.2.0".
        for (int i = 0; i < A.length; i++) {
            if (B[i] > A[i]) {
                return -1;
            }
            if (A[i] > B[i]) {
                return 1;
            }
        }
        return 0;
    }
    ///////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean testFirmwareVersionForUpdate(String device_version_string, ABGenericFirmware latest_firmware, HashMap<String, ABGenericFirmware> checklist,  boolean isRecovery)
    {
        // An empty device firmware version with any production firmware is treated as an update.
        //  If isRecovery, equal versions still report an update.
        if (device_version_string == null || device_version_string.length() == 0) {
            if (latest_firmware != null) {
                return true; //always presumed true, cant recover this.
            }
            return false; // Empty string, no production.
        }
        if (latest_firmware == null) {
            return false; // No production to target. no update.
        }
        // The production version comes first, so 1 means production is newer than the device and
        // -1 means the device is ahead.
        int compareResult = compareVersionNumbers(latest_firmware.version, device_version_string);
        ABFirmwareUpdateActivity.log("Production Version: " + latest_firmware.version + " Device Version: " + device_version_string + " compareResult: " + compareResult);
        if (compareResult == 0) {
            // Equal versions count as an update only in recovery mode.
            return isRecovery;
        }
        // An nRF52 device ahead of production never gets an update, even on a revoked version. An
        // STM32 device ahead of production continues to the revocation check.
        if (latest_firmware instanceof ABNRF52Firmware && compareResult == -1) {
            ABFirmwareUpdateActivity.log("Can not downgrade the nRF52, update will report none available.");
            return false;
        }

        // A device is on a version listed as REVOKED, if thats the case, update no matter what
        ABGenericFirmware possibleRevoke = checklist.get(device_version_string);
        // A revoked device version forces an update to production, including an STM32 device that
        // is ahead of it.
        if (possibleRevoke != null && possibleRevoke.isRevoked) {
            ABFirmwareUpdateActivity.log("Device Firmware is revoked, attempt update to production");
            return true;
        }

        // Otherwise an update is reported only when production is newer than the device.
        return compareResult == 1;
    }

}
