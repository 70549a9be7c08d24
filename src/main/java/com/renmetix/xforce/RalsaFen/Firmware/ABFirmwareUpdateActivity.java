/*
 * Runs a two-part firmware update over Bluetooth LE: an nRF52 image, handed to Nordic's DFU
 * library through update fragments, and an STM32 image streamed over the device's serial port. The
 * fragments on screen report back through the public methods here. OnUpdateAvailable connects to
 * the retained device and shows a download screen. OnFirmwareFileDownloaded picks the nRF52 or
 * STM32 update screen. Device notifications, framed with an 8-bit CRC, then move updateState and
 * send the next command packet. Shared state lives in updateState, the two active-fragment fields,
 * the cancel flag set by onStop and SharedPreferences keys that switch later launches into
 * recovery mode, which scans for DFU devices or reuses a cached image.
 */
package com.renmetix.xforce.RalsaFen.Firmware;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralsafen.abble.ABBLEActivity;
import com.ralsafen.abble.ABCRC;
import com.ralsafen.abble.ABConst;
import com.ralsafen.abble.ABUtil;
import com.ralsafen.abble.BLE.ABBLEDevice;
import com.ralsafen.abble.BLE.ABBluetoothManager;
import com.ralsafen.abble.Fragments.ABFragment;
import com.renmetix.xforce.RalsaFen.Firmware.Fragments.ABAbortedUpdateFragment;
import com.renmetix.xforce.RalsaFen.Firmware.Fragments.ABCheckInfoFragment;
import com.renmetix.xforce.RalsaFen.Firmware.Fragments.ABDFUScanFragment;
import com.renmetix.xforce.RalsaFen.Firmware.Fragments.ABDownloadFragment;
import com.renmetix.xforce.RalsaFen.Firmware.Fragments.ABFirmwareFragment;
import com.renmetix.xforce.RalsaFen.Firmware.Fragments.ABNoUpdateFragment;
import com.renmetix.xforce.RalsaFen.Firmware.Fragments.ABRebootFragment;
import com.renmetix.xforce.RalsaFen.Firmware.Fragments.ABRecoverNRF52Fragment;
import com.renmetix.xforce.RalsaFen.Firmware.Fragments.ABRecoveryFailedFragment;
import com.renmetix.xforce.RalsaFen.Firmware.Fragments.ABRecoverySuccesFragment;
import com.renmetix.xforce.RalsaFen.Firmware.Fragments.ABUpToDateFragment;
import com.renmetix.xforce.RalsaFen.Firmware.Fragments.ABUpdateNRF52Fragment;
import com.renmetix.xforce.RalsaFen.Firmware.Fragments.ABUpdateSTM32Fragment;
import com.renmetix.xforce.Bluetooth.XFOTAVarexDevice;
import com.renmetix.xforce.D;
import com.renmetix.xforce.R;
import com.renmetix.xforce.XFApplication;
import com.polidea.rxandroidble2.RxBleScanResult;
import com.polidea.rxandroidble2.exceptions.BleCharacteristicNotFoundException;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

/**
 * One instance serves as the Bluetooth manager's delegate, the firmware fragments' state listener
 * and the listener for the STM32 check after reboot, so device events, screen results and the
 * final check all land in the same fields.
 */
public class ABFirmwareUpdateActivity extends ABBLEActivity implements View.OnClickListener, ABBluetoothManager.Delegate, ABFirmwareFragment.FirmwareStateListener, OnApplyWindowInsetsListener, ABVerifySTM32Success.OnSuccessListener {
    public static final String TAG = "ABFirmwareUpdate";

    /**
     * Only log() honours this flag; the ABConst.logd calls in the lifecycle methods and
     * setUpdateState are written regardless of it.
     */
    public static void setDebugOn(boolean enabled)  { DEBUG = enabled; }

    private static boolean DEBUG = false;

    public static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Values for updateState, which starts at 0 and so matches none of them. STATE_HAS_NOTIF is
     * the one that gates sending a mode request as soon as a firmware file is ready.
     */
    private static final int STATE_FATAL_ERROR = -1;
    private static final int STATE_WAITING_NOTIF = 1;
    private static final int STATE_HAS_NOTIF = 2;
    private static final int STATE_WAITING_NRF52 = 3;
    private static final int STATE_UPDATING_NRF52 = 4;
    private static final int STATE_UPDATING_STM32 = 5;

    /**
     * The CRC-8 (polynomial 0x07, init 0, no reflection) frames every serial packet in both
     * directions. The CRC-16 (polynomial 0x1021, init 0xffff) is computed over the whole STM32
     * image for the streaming request.
     */
    private static final ABCRC crc8Handler = new ABCRC(new ABCRC.Parameters(8, 0x7, 0x0, false, false, 0x0));
    private static final ABCRC crc16Handler = new ABCRC(new ABCRC.Parameters(16, 0x1021, 0xffff, false, false, 0x0));

    /**
     * Appends one checksum byte, the low 8 bits of the CRC-8 over every input byte, so a 4-byte
     * request goes out as 5 bytes. An empty array comes back unchanged, with no checksum.
     */
    public static byte[] encodePacket(byte[] bytes) {
        if (bytes.length == 0) { return bytes; }

        byte[] result = new byte[bytes.length+1]; //1 for checksum
        System.arraycopy(bytes, 0, result, 0, bytes.length);

        long crc = crc8Handler.calculateCRC(bytes);
        result[bytes.length] = (byte)(crc&0xff);
        return result;
    }

    /**
     * Treats the last byte as the checksum of all bytes before it and compares it with a freshly
     * computed CRC-8 as signed bytes. An empty array is rejected; onNotificationReceived also
     * requires at least 4 bytes before calling this.
     */
    public static boolean validatePacket(byte[] bytes) {
        if (bytes.length == 0) { return false; }

        byte[] input = new byte[bytes.length-1];
        System.arraycopy(bytes, 0, input, 0, bytes.length-1);

        byte packetCRC8 = bytes[bytes.length-1];
        long crc = crc8Handler.calculateCRC(input);

        return packetCRC8 == (byte) crc;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so every delayed connect and fragment call below runs on the UI thread.
     */
    private final Handler mHandler = new Handler();

    private ABBluetoothManager bluetoothManager;
    private ABBLEDevice deviceProfile = null;
    private ABFirmwareManager firmwareManager;
    private SharedPreferences sharedPreferences;

    /**
     * Starts at 0, which is none of the STATE_ constants, so a file that finishes downloading
     * before notifications are set up does not send its request yet.
     */
    private int updateState = 0;
    private boolean isNRF52RecoveryMode = false;
    private boolean isSTM32RecoveryMode = false;
    private boolean shouldCancelUpdateAtNextStep = false;
    private ABUpdateNRF52Fragment activeNRF52Fragment;
    private ABUpdateSTM32Fragment activeSTM32Fragment;

    /**
     * Reposts itself every 5 seconds, so permissions are rechecked for as long as the activity
     * stays resumed. onPause removes it and onResume posts it again.
     */
    private final Runnable fiveSecondTick = new Runnable() {
        @Override
        public void run() {
            OnFiveSecondTick();

            mHandler.postDelayed(this, 5000);
        }
    };

    /**
     * Queue of scan hits left to try in nRF52 recovery. tryNextRecoveryDevice removes the head
     * each time, so each device is tried at most once.
     */
    private ArrayList<RxBleScanResult> savedRecoveryResults;

    /**
     * Once true, abortDueToOnStop does nothing on later calls and connectToDevice no longer
     * reconnects.
     */
    private boolean abortedForGood = false;
    private boolean showPermsOnResume = false;

    private int recoveryScanAttempts = 0;
    private boolean isMultiPartUpdate = false;
    /**
     * onStop finishes the activity when this is set; otherwise leaving the screen only marks the
     * update for cancellation.
     */
    private boolean updateIsFullyComplete = false; //has updated or verified that the device version is up to date
    /**
     * True from onSaveInstanceState until the next onResume. While it is set, the permissions
     * screen is deferred to onResume through showPermsOnResume, because a fragment commit after
     * state is saved throws.
     */
    private boolean onSaveInstanceCalled = false;

    private boolean hasRequestedStreamingMode = false;

    /**
     * Allows exactly one reconnect retry in onReconnectionStateChange. onDFUUpdated resets it
     * before reconnecting for the STM32 step.
     */
    private int reconnectionAttempts = 0;
    /**
     * Passed to the STM32 fragment when streaming starts. It falls back to 23 whenever MTU
     * negotiation fails.
     */
    private int negotatiedMTU = 23; //23 is the default
    /**
     * Image used by the nRF52 recovery fragments. In the STM32 branch it holds the streamed file,
     * whose path is saved on the 0x8C notification for a later recovery.
     */
    private File recoveryFile;
    private FrameLayout rootLayout;

    public static final String EXTRA_NRF52_RECOVERY_MODE ="extra_nrf52_recovery";

    public static final String EXTRA_STM32_RECOVERY_MODE ="extra_stm32_recovery";

    /**
     * ABORTED_KEY, ABORTED_NAME_KEY and ABORTED_FILE_KEY are only read in this class.
     * STM32_OTA_STARTED and ABORTED_STM32_FILE_KEY are written when the STM32 OTA starts and
     * removed by clearSTM32Prefs.
     */
    public static final String AB_PREFS = "ab_update_aborted_prefs_9129283";

    public static final String ABORTED_KEY = "update_aborted_on_mac";
    public static final String ABORTED_NAME_KEY = "update_aborted_on_name";
    public static final String ABORTED_FILE_KEY = "update_aborted_on_file";

    public static final String STM32_OTA_STARTED = "stm32_ota_started";
    public static final String ABORTED_STM32_FILE_KEY = "update_aborted_stm32_on_file";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = getSharedPreferences(AB_PREFS, Context.MODE_PRIVATE);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Recovery can be requested explicitly by the launching intent; a missing extra counts
            // as false.
            isNRF52RecoveryMode = extras.getBoolean(EXTRA_NRF52_RECOVERY_MODE, false);
            isSTM32RecoveryMode = extras.getBoolean(EXTRA_STM32_RECOVERY_MODE, false);
        }

        // A stored aborted MAC or a stored STM32 OTA flag forces recovery even without the extras,
        // so relaunching after an interrupted update lands in recovery automatically.
        isNRF52RecoveryMode = isNRF52RecoveryMode || sharedPreferences.getString(ABORTED_KEY, null) != null;
        isSTM32RecoveryMode = isSTM32RecoveryMode || sharedPreferences.getBoolean(STM32_OTA_STARTED, false);

        // Process-wide handler: RxJava errors with no subscriber left to receive them are only
        // logged, instead of going to the thread's uncaught-exception handler.
        RxJavaPlugins.setErrorHandler(e -> {
            ABConst.logd(TAG, "Undeliverable exception: " + e);
        });

        firmwareManager = ABFirmwareManager.getManager();
        bluetoothManager = firmwareManager.getBluetoothManager();
        deviceProfile = firmwareManager.getOTADeviceProfile();

        setContentView(R.layout.ab_activity_update);

        rootLayout = findViewById(R.id.ab_firmware_fragment_root);
        if (rootLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, this);
        }

        // The DFU service posts its progress notifications on this channel, so the channel is
        // created before any nRF52 update can start.
        DfuServiceInitiator.createDfuNotificationChannel(this);

        log("onCreate: nrf52"+isNRF52RecoveryMode+" stm32Recovery: "+isSTM32RecoveryMode+" retainedDevice: "+
                bluetoothManager.getDeviceMacAddress()+
                " name: "+bluetoothManager.getDeviceName()+" app: "+firmwareManager.getAppContext()+" app2: "+ XFApplication.getApplication());

        // Recovery waits behind a dialog that cannot be dismissed; the only ways on are
        // continueRecovery or finishing the activity.
        if (isNRF52RecoveryMode || isSTM32RecoveryMode) {
            log("onCreate Recovery Details: "+sharedPreferences.getString(ABORTED_KEY, null) + " name: " +
                    sharedPreferences.getString(ABORTED_NAME_KEY, null)+" file: "+
                    sharedPreferences.getString(ABORTED_FILE_KEY, null));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Recovery Mode Warning");
            builder.setMessage("This is for devices that had a failed update procedure, do not continue if your device is functioning normally.\n\n" +
                    "Please make sure the device is powered ON and in range before continuing.\n\n" +
                    "It is now even more important to maintain the best possible wireless communication conditions.");
            builder.setPositiveButton("Continue Recovery", (dialogInterface, i) -> continueRecovery());
            builder.setNeutralButton("Exit", (dialogInterface, i) -> finish());
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            //No retained device, so there is nothing to read or update
            if (bluetoothManager.getDeviceMacAddress().length() == 0) {
                // With no retained device the flow ends at once; marking it complete lets onStop
                // finish the activity.
                switchToFragment(new ABUpToDateFragment());
                updateIsFullyComplete = true;
            } else {
                switchToFragment(new ABCheckInfoFragment());
            }
        }
    }

    /**
     * Login is skipped when nRF52 recovery already has a cached image on disk, because nothing
     * needs downloading. Otherwise a user who is not signed in is sent to the sign-in screen, and
     * onActivityResult resumes the flow under request code 123.
     */
    private void continueRecovery() {
        final ABCheckInfoFragment startFragment = new ABCheckInfoFragment();
        startFragment.isNRF52Recovery = isNRF52RecoveryMode;
        startFragment.isSTM32Recovery = isSTM32RecoveryMode;

        if (firmwareManager.getRequiresLogin() && !(isNRF52RecoveryMode && getCachedNRF52File() != null)) {
            if (firmwareManager.getIsLoggedIn()) {
                switchToFragment(startFragment);
            } else {
                startActivityForResult(firmwareManager.getSignInIntent(), 123);
            }
        } else {
            switchToFragment(startFragment);
        }
    }

    /**
     * Any result other than a successful sign-in for request 123 is treated as no update being
     * available. In recovery mode OnUpdateUnavailable may still start from a cached image.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 123 && resultCode == RESULT_OK) {
            final ABCheckInfoFragment startFragment = new ABCheckInfoFragment();
            startFragment.isNRF52Recovery = isNRF52RecoveryMode;
            startFragment.isSTM32Recovery = isSTM32RecoveryMode;
            switchToFragment(startFragment);
        } else {
            OnUpdateUnavailable();
        }
    }

    /**
     * When permissions are missing, the screen shown is the aborted-update fragment.
     */
    @Override
    public ABFragment getNewPermissionsFragment() {
        return new ABAbortedUpdateFragment();
    }

    private void OnFiveSecondTick() {
        checkPermissions();
    }

    /**
     * Tears down the connection, tells a running nRF52 update to stop, then leaves through
     * OnReturnToApp, which finishes the activity.
     */
    public void onBluetoothLost() {
        log("onBluetoothLost");
        if (bluetoothManager != null) {
            destroyBluetooth();
        }

        if (activeNRF52Fragment != null) {
            activeNRF52Fragment.abortUpdate();
        }

        OnReturnToApp();
    }

    /**
     * Runs its body at most once. destroyBluetooth nulls bluetoothManager, so every later write
     * guarded by a null check is skipped. The permissions screen is shown now, or on the next
     * resume if state has already been saved.
     */
    private void abortDueToOnStop() {
        log("abortedDueToOnStop: "+abortedForGood);
        if (!abortedForGood) {
            abortedForGood = true;
            destroyBluetooth();

            if (!onSaveInstanceCalled) {
                requestShowPermsFragment();
            } else {
                showPermsOnResume = true;
            }

            activeSTM32Fragment = null;
            activeNRF52Fragment = null;
        }
    }

    private void setUpdateState(int state) {
        ABConst.logd(TAG, "Updating to state: "+state);

        updateState = state;
    }

    /**
     * Every screen goes into the same container through replace, so only one flow fragment is
     * attached at a time. It uses plain commit, which throws if called after state is saved.
     */
    private void switchToFragment(Fragment fragment) {
        log("switchToFragment: "+fragment);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.ab_firmware_fragment_root, fragment);
        ft.commit();
    }

    /**
     * Pads the root by the system window insets, since supportsEdgeToEdge returns true, so content
     * stays clear of the status and navigation bars. The insets are returned unconsumed, so child
     * views still receive them.
     */
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getSystemWindowInsets();

        rootLayout.setPadding(insets.left, insets.top, insets.right, insets.bottom);

        return windowInsets;
    }

    /**
     * checkForRecoveryMode is tried first; if it found a cached image, that update has already
     * started and nothing else happens here. Otherwise a normal run shows the no-update screen and
     * disconnects, and a recovery run shows the recovery-failed screen.
     */
    public void OnUpdateUnavailable() {
        log("OnUpdateUnavailable: isRecovery - "+isNRF52RecoveryMode);
        if (!checkForRecoveryMode()) {
            if (!isNRF52RecoveryMode && !isSTM32RecoveryMode) {
                switchToFragment(new ABNoUpdateFragment());
                if (bluetoothManager != null) {
                    bluetoothManager.disconnectFromDevice();
                }
            } else {
                switchToFragment(new ABRecoveryFailedFragment());
            }
        }
    }

    public void OnReturnToApp() {
        log("OnReturnToApp");

        Intent returnIntent = ABFirmwareManager.getManager().getReturnIntent();

        if (returnIntent != null) {
            startActivity(returnIntent);
        }

        destroyBluetooth();
        finish();
    }

    /**
     * Resets the scan counter, so handleScanFailed treats the next failed scan as the first again,
     * then restarts from the info check.
     */
    public void onRetryRecovery() {
        log("onRetryRecovery: isRecovery - "+isNRF52RecoveryMode+" stm32Recovery: "+isSTM32RecoveryMode);
        recoveryScanAttempts = 0;
        switchToFragment(new ABCheckInfoFragment());
    }

    /**
     * Each retry raises the counter that makes handleScanFailed switch from its first-failure
     * screen to the default one.
     */
    public void onRetryRecoveryScan() {
        log("onRetryRecoveryScan: isRecovery - "+isNRF52RecoveryMode+" attempts: "+recoveryScanAttempts);
        recoveryScanAttempts++;
        switchToFragment(new ABDFUScanFragment());
    }

    /**
     * Uses the same recovery-first rule as OnUpdateUnavailable. In recovery mode, finding the
     * firmware up to date without a cached image still counts as a failed recovery.
     */
    public void OnUpToDate() {
        log("OnUpToDate: isRecovery - "+isNRF52RecoveryMode);

        if (!checkForRecoveryMode()) {
            if (!isNRF52RecoveryMode && !isSTM32RecoveryMode) {
                switchToFragment(new ABUpToDateFragment());
                updateIsFullyComplete = true;
            } else {
                switchToFragment(new ABRecoveryFailedFragment());
            }
        }
    }

    /**
     * Returns the image only when a path was stored and the file still exists on disk; a stale
     * path gives null.
     */
    private File getCachedNRF52File() {
        SharedPreferences sharedPreferences = getSharedPreferences(AB_PREFS, Context.MODE_PRIVATE);

        String cachedFile = sharedPreferences.getString(ABORTED_FILE_KEY, null);
        if (cachedFile != null) {
            File file = new File(cachedFile);
            if (file.exists()) {
                log("checkForRecoveryMode: Recovery detected for file - " + cachedFile);
                return file;
            }
        }

        return null;
    }

    private File getCachedSTM32File() {
        SharedPreferences sharedPreferences = getSharedPreferences(AB_PREFS, Context.MODE_PRIVATE);

        String cachedFile = sharedPreferences.getString(ABORTED_STM32_FILE_KEY, null);
        if (cachedFile != null) {
            File file = new File(cachedFile);
            if (file.exists()) {
                log("getCachedSTM32File: Recovery detected for file - " + cachedFile);
                return file;
            }
        }

        return null;
    }

    /**
     * nRF52 recovery wins when both flags are set; the STM32 cache is only checked when nRF52
     * recovery is off. A cached file skips the download step by calling OnFirmwareFileDownloaded
     * directly. It returns true only when that happened.
     */
    private boolean checkForRecoveryMode() {
        if (isNRF52RecoveryMode) {
            File file = getCachedNRF52File();
            if (file != null) {
                OnFirmwareFileDownloaded(file, "nrf52");
                return true;
            }
        } else if (isSTM32RecoveryMode) {
            File file = getCachedSTM32File();
            if (file != null) {
                OnFirmwareFileDownloaded(file, "stm32");
                return true;
            }
        }

        return false;
    }

    /**
     * The connection starts 4 seconds later and runs alongside the download screen. Either the
     * download or notification setup, whichever finishes second, sends the mode request. STM32
     * recovery drops the nRF52 part. With both images the nRF52 download is step 1 and STM32
     * follows as step 2. With neither image, no fragment is switched.
     */
    public void OnUpdateAvailable() {
        if (shouldCancelUpdateAtNextStep) {
            abortDueToOnStop();
        } else {
            mHandler.postDelayed(() -> connectToDevice(), 4000);

            ABNRF52Firmware nrf52Firmware = firmwareManager.getProductionNRF52();
            if (isSTM32RecoveryMode) {
                nrf52Firmware = null;
            }
            final ABSTM32Firmware stm32Firmware = firmwareManager.getProductionSTM32();

            isMultiPartUpdate = nrf52Firmware != null && stm32Firmware != null;
            setUpdateState(STATE_WAITING_NOTIF);

            log("OnUpdateAvailable: isMultiPart - "+isMultiPartUpdate);

            if (nrf52Firmware != null) {
                switchToFragment(new ABDownloadFragment(nrf52Firmware, isMultiPartUpdate ? 1 : 0));
            } else if (stm32Firmware != null) {
                switchToFragment(new ABDownloadFragment(stm32Firmware, 0));
            }
        }
    }

    public void OnFirmwareFileDownloaded(File file, String type) {
        log("OnFirmwareFileDownloaded: " + file+" type: "+type+" isRecovery: "+isNRF52RecoveryMode);

        if (shouldCancelUpdateAtNextStep) {
            abortDueToOnStop();
        } else {
            // nRF52 recovery does not use the normal connection. It registers for scan callbacks
            // and shows the DFU scan, and onScanFinished picks the target device.
            if (type.equals("nrf52")) {
                if (isNRF52RecoveryMode) {
                    if (bluetoothManager != null) {
                        bluetoothManager.registerDelegate(this);
                    }

                    switchToFragment(new ABDFUScanFragment());
                    recoveryFile = file;
                } else {
                    // The nRF52 update targets the retained MAC plus one, for example
                    // "AA:BB:CC:DD:EE:FF" gives "AA:BB:CC:DD:EF:00". An empty retained address
                    // yields null and ends in OnUpdateUnavailable.
                    final String updateMacAddress = incrememntMacByOne(bluetoothManager.getDeviceMacAddress());
                    log("OnFirmwareFileDownloaded: attempting update on mac address: "+updateMacAddress+" updateStateReady: "+(updateState == STATE_UPDATING_NRF52 ? true : false));

                    if (updateMacAddress != null) {
                        ABUpdateNRF52Fragment updateFragment = new ABUpdateNRF52Fragment(updateMacAddress, bluetoothManager.getDeviceName(), isMultiPartUpdate ? 1 : 0, file);

                        switchToFragment(updateFragment);

                        activeNRF52Fragment = updateFragment;

                        // If notifications are already set up, DFU mode is requested now.
                        // Otherwise onNotificationSetup sends the request once it succeeds,
                        // provided the fragment is still waiting to start.
                        if (updateState == STATE_HAS_NOTIF) {
                            requestDFUMode();
                        }
                    } else {
                        OnUpdateUnavailable();
                    }
                }
            } else if (type.equals("stm32")) {
                // Step 2 in a two-part update, otherwise 0. The file is kept so its path can be
                // saved when the device reports that the OTA has started.
                ABUpdateSTM32Fragment updateFragment = new ABUpdateSTM32Fragment(isMultiPartUpdate ? 2 : 0, file);
                this.recoveryFile = file;

                switchToFragment(updateFragment);

                activeSTM32Fragment = updateFragment;

                if (updateState == STATE_HAS_NOTIF) {
                    requestStreamingMode();
                }
            }
        }
    }

    /**
     * A scan hit whose MAC equals the stored aborted address starts at once, under the stored
     * name. Otherwise every scanned device is queued and tried in scan order.
     */
    private void attemptRecoveryUpdateOnDevices(ArrayList<RxBleScanResult> scanResults) {
        SharedPreferences sharedPreferences = getSharedPreferences(AB_PREFS, Context.MODE_PRIVATE);

        final String existingAddress = sharedPreferences.getString(ABORTED_KEY, null);
        final String existingName = sharedPreferences.getString(ABORTED_NAME_KEY, null);

        log("attemptRecoveryUpdateOnDevices: "+scanResults.size()+" existingAddress: "+existingAddress);

        if (existingAddress != null && existingName != null) {
            for (RxBleScanResult result : scanResults) {
                log("attemptRecoveryUpdateOnDevices found device: " + result.getBleDevice().getMacAddress());

                if (existingAddress.equals(result.getBleDevice().getMacAddress())) {
                    //Found it
                    ABUpdateNRF52Fragment fragment = new ABUpdateNRF52Fragment(existingAddress, existingName, 0, recoveryFile);
                    switchToFragment(fragment);

                    activeNRF52Fragment = fragment;

                    activeNRF52Fragment.OnDFUModeReady();
                    return;
                }
            }
        }

        savedRecoveryResults = scanResults;
        tryNextRecoveryDevice();
    }

    /**
     * Each call consumes the head of the queue; onRecoveryDFUAborted calls it again for the next
     * device. A device with no advertised name gets an empty string. An empty queue ends the
     * recovery as failed.
     */
    private void tryNextRecoveryDevice() {
        if (savedRecoveryResults != null && savedRecoveryResults.size() > 0) {
            RxBleScanResult result = savedRecoveryResults.remove(0);

            String name = result.getBleDevice().getName();
            if (name == null) {
                name = "";
            }

            ABRecoverNRF52Fragment fragment = new ABRecoverNRF52Fragment(result.getBleDevice().getMacAddress(), name, 0, recoveryFile);

            switchToFragment(fragment);

            activeNRF52Fragment = fragment;

            activeNRF52Fragment.OnDFUModeReady();
        } else {
            //No devices left to try
            switchToFragment(new ABRecoveryFailedFragment());

        }
    }

    /**
     * In a two-part update, finishing the nRF52 step returns to waiting for notifications, resets
     * the reconnect count and reconnects after 4 seconds, while the STM32 image downloads as step
     * 2.
     */
    public void onDFUUpdated() {
        activeNRF52Fragment = null;
        if (isNRF52RecoveryMode) {
            switchToFragment(new ABRecoverySuccesFragment());
        } else {
            if (isMultiPartUpdate) {
                setUpdateState(STATE_WAITING_NOTIF);
                reconnectionAttempts = 0;
                mHandler.postDelayed(() -> connectToDevice(), 4000);
                switchToFragment(new ABDownloadFragment(firmwareManager.getProductionSTM32(), 2));
            } else {
                //Up to date now, all done
                switchToFragment(new ABUpToDateFragment());
                updateIsFullyComplete = true;
            }
        }
    }

    public void onDFUAborted() {
        activeNRF52Fragment = null;
        requestShowPermsFragment();
    }

    public void onRecoveryDFUUpdated() {
        activeNRF52Fragment = null;
        switchToFragment(new ABRecoverySuccesFragment());
    }

    public void onRecoveryDFUAborted() {
        activeNRF52Fragment = null;
        tryNextRecoveryDevice();
    }

    @Override
    public void onSTM32Sent() {
        log("onSTM32Sent");
    }

    /**
     * Sends command 0x0C. The device answers 0x8C, which saves the STM32 recovery keys and moves
     * to the reboot screen.
     */
    public void onSTM32ReadyForOTA() {
        log("onSTM32ReadyForOTA");
        requestStartOTAUpdate();
    }

    public void onSTM32Aborted() {
        log("onSTM32Aborted");

        activeSTM32Fragment = null;
        switchToFragment(new ABNoUpdateFragment("Update Cancelled.\n\nThe device can not be reached, please ensure Bluetooth is ON, the phone screen remains active and the target device is powered ON."));
    }

    /**
     * Stops receiving device callbacks here, then hands the connection to the verification object,
     * which reports through onSTM32SuccessResult. Without a verification object, nothing happens
     * after the reboot.
     */
    public void onSTM32Rebooted() {
        log("onSTM32Rebooted");
        if (bluetoothManager != null) {
            bluetoothManager.unregisterDelegate(this);
            ABVerifySTM32Success verification = firmwareManager.getVerifySuccess();

            if (verification != null) {
                verification.connect(bluetoothManager, this);
            }
        }
    }

    /**
     * apply() writes asynchronously, so the keys are gone from this SharedPreferences at once, but
     * they may reach disk slightly later.
     */
    private static void clearSTM32Prefs(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.remove(STM32_OTA_STARTED);
        editor.remove(ABORTED_STM32_FILE_KEY);
        editor.apply();
    }

    /**
     * Static, so code outside this activity can clear the STM32 recovery keys once it has
     * confirmed that the device works.
     */
    public static void declareAppHasWorkingSTM32(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(AB_PREFS, Context.MODE_PRIVATE);
        clearSTM32Prefs(sharedPreferences);
    }

    @Override
    public void onSTM32SuccessResult(int resultCode) {
        log("onSTM32SuccessResult: "+resultCode);

        // Only RESULT_SUCCESS clears the STM32 recovery flags. Otherwise they stay, so recovery can
        // be offered later. Either way the flow counts as finished, so onStop will finish the
        // activity.
        if (resultCode == ABVerifySTM32Success.RESULT_SUCCESS) {
            switchToFragment(new ABUpToDateFragment());
            clearSTM32Prefs(sharedPreferences);
        } else {
            switchToFragment(new ABNoUpdateFragment("Test Connection Failed.\n\nWe could not verify the state of your device, however the update may have been successful. If you are unable to connect to your device, a recovery option will be shown."));
        }

        updateIsFullyComplete = true;
    }

    /**
     * Not used in nRF52 recovery, which goes through the scan instead, and not used after an
     * abort. Reconnection uses the retained device with the OTA profile, and manager logging
     * follows D.isDebug().
     */
    private void connectToDevice() {
        log("connectToDevice: "+deviceProfile);

        if (!isNRF52RecoveryMode && !abortedForGood) {
            if (bluetoothManager != null) {
                bluetoothManager.registerDelegate(this);

                bluetoothManager.setDebugOn(D.isDebug());
                bluetoothManager.reconnectToRetainedDeviceWithProfile(deviceProfile);
            }
        }
    }

    /**
     * Clearing the saved-state flag first makes fragment commits allowed again. A deferred
     * permissions screen takes priority over restarting the periodic check.
     */
    @Override
    protected void onResume() {
        ABConst.logd(TAG, "onResume showPerms: "+showPermsOnResume);
        super.onResume();

        onSaveInstanceCalled = false;

        if (showPermsOnResume) {
            requestShowPermsFragment();
        } else {
            mHandler.postDelayed(fiveSecondTick, 5000);
        }
    }

    @Override
    protected void onPause() {
        ABConst.logd(TAG, "onPause");
        super.onPause();
        mHandler.removeCallbacks(fiveSecondTick);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        ABConst.logd(TAG, "onSaveInstanceState");
        onSaveInstanceCalled = true;
        super.onSaveInstanceState(outState);
    }

    /**
     * Leaving the screen while an STM32 fragment is active, or before a waiting nRF52 update has
     * started, aborts right away. A finished flow just closes. Any other stage only sets
     * shouldCancelUpdateAtNextStep, which the next callback checks and turns into an abort.
     */
    @Override
    protected void onStop() {
        ABConst.logd(TAG, "onStop: nrf52:"+activeNRF52Fragment+" stm32: "+activeSTM32Fragment);

        super.onStop();

        if (activeSTM32Fragment != null) {
            abortDueToOnStop();
        } else if (activeNRF52Fragment != null && activeNRF52Fragment.waitingToStart) {
            activeNRF52Fragment = null;
            abortDueToOnStop();
        } else {
            if (updateIsFullyComplete) {
                finish();
            } else {
                shouldCancelUpdateAtNextStep = true;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ABConst.logd(TAG, "onDestroy");
    }

    /**
     * Nulling the field is what stops the guarded writes and reconnects later on. Once it is null,
     * a second call does nothing.
     */
    private void destroyBluetooth() {
        if (bluetoothManager != null) {
            bluetoothManager.unregisterDelegate(this);
            bluetoothManager.disconnectFromDevice();
            bluetoothManager.setDebugOn(false);
        }
        bluetoothManager = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        log("onNewIntent: "+intent);
    }

    /**
     * Every request has the same frame: byte 0 left at 0, byte 1 the total length including the
     * checksum, byte 2 the command, then its arguments, then the CRC-8. Here that gives [00, 04,
     * 02, crc]. The device answers with the command plus 0x80, so 0x02 comes back as 0x82.
     */
    private void requestDFUMode() {
        log("requestDFUMode");
        byte[] payload = new byte[3];
        payload[1] = (byte)(payload.length + 1); //length including checksum
        payload[2] = 0x02;
        payload = encodePacket(payload);

        if (bluetoothManager != null) {
            bluetoothManager.writeToDevice(XFOTAVarexDevice.SERIAL_TX_PORT_UUID, payload);
        }
    }

    /**
     * Frame [00, 05, 0C, 00, crc]; the reply is 0x8C.
     */
    private void requestStartOTAUpdate() {
        log("requestStartOTAUpdate");
        byte[] payload = new byte[4];
        payload[1] = (byte)(payload.length + 1); //length including checksum
        payload[2] = 0x0C;
        payload[3] = 0x00;
        payload = encodePacket(payload);

        if (bluetoothManager != null) {
            bluetoothManager.writeToDevice(XFOTAVarexDevice.SERIAL_TX_PORT_UUID, payload);
        }
    }

    /**
     * The 12-byte frame is [00, 0C, 03, 01, file length as 4 bytes little endian, CRC-16 of the
     * file as 2 bytes little endian, 01, crc]. A 70000-byte file (0x11170) gives length bytes 70
     * 11 01 00. activeSTM32Fragment must be set before this runs, and both callers set or check it
     * first.
     */
    private void requestStreamingMode() {
        log("requestStreamingMode");
        byte[] payload = new byte[11];
        payload[1] = (byte)(payload.length + 1); //length including checksum
        payload[2] = 0x03;
        payload[3] = 0x01;
        File fileToStream = activeSTM32Fragment.updateFile;

        //file size, little endian
        ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
        lengthBuffer.order(ByteOrder.LITTLE_ENDIAN); // optional, the initial order of a byte buffer is always BIG_ENDIAN.
        lengthBuffer.putInt((int)fileToStream.length());

        payload[4] = lengthBuffer.get(0);
        payload[5] = lengthBuffer.get(1);
        payload[6] = lengthBuffer.get(2);
        payload[7] = lengthBuffer.get(3);

        // The running value starts at 0xffff to match the CRC-16 init value, and the file is read
        // in 1024-byte chunks. finalCRC16 turns the running value into the sent checksum.
        crc16Handler.init();

        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(fileToStream);

            byte[] buffer = new byte[1024];
            int crcReadSize;
            long crc = 0xffff;
            while ((crcReadSize = fileInputStream.read(buffer)) > 0) {
                crc = crc16Handler.update(crc, buffer, 0, crcReadSize);
            }

            //CRC16 of the whole file, little endian
            final short finalCRC16 = crc16Handler.finalCRC16(crc);
            ByteBuffer crcBuffer = ByteBuffer.allocate(2);
            crcBuffer.order(ByteOrder.LITTLE_ENDIAN); // optional, the initial order of a byte buffer is always BIG_ENDIAN.
            crcBuffer.putShort(finalCRC16);
            payload[8] = crcBuffer.get(0);
            payload[9] = crcBuffer.get(1);

            payload[10] = 0x01;

        } catch (Exception e) {
            log("E: "+e);
            // If the file cannot be read or hashed, nothing is sent and the flow ends as no update
            // available, or starts recovery from a cached image.
            OnUpdateUnavailable();
            return;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    log("IO: "+e);
                }
            }
        }

        // The CRC-8 is added only after every field is filled in, because it covers bytes 0 to 10.
        payload = encodePacket(payload);
        log("packet: "+ABUtil.bytesToHex(payload)+" file: "+fileToStream.length());

        if (bluetoothManager != null) {
            hasRequestedStreamingMode = true;
            bluetoothManager.writeToDevice(XFOTAVarexDevice.SERIAL_TX_PORT_UUID, payload);
        }
    }

    /**
     * Sent when the device reports 0x8D with status 0x01; frame [00, 05, 05, 00, crc]. The 0x85
     * reply then switches the STM32 screen to its start-OTA view.
     */
    private void requestFinishTransfer() {
        log("requestFinishTransfer");

        byte[] payload = new byte[4];
        payload[1] = (byte)(payload.length + 1); //length including checksum
        payload[2] = 0x05;
        payload[3] = 0x00;
        payload = encodePacket(payload);

        if (bluetoothManager != null) {
            bluetoothManager.writeToDevice(XFOTAVarexDevice.SERIAL_TX_PORT_UUID, payload);
        }
    }

    /**
     * Returns null only when the address is empty, because getMacSequences then returns an empty
     * list.
     */
    public static String incrememntMacByOne(String macAddress)  {
        List<String> sequence = getMacSequences(macAddress, 1);

        if (sequence.size() >= 1) {
            return sequence.get(0);
        }

        return null;
    }

    /**
     * Parses colon-separated hex octets from the left into six slots, then adds one numberAhead
     * times, carrying from the last octet up to the first, which wraps to 00. "00:11:22:33:44:FF"
     * with 2 gives "00:11:22:33:45:00" and "00:11:22:33:45:01", always in upper case. Missing
     * trailing octets count as 00, and a non-hex octet makes parseInt throw NumberFormatException.
     */
    public static List<String> getMacSequences(String macAddress, Integer numberAhead) {
        List<String> list = new ArrayList<>();

        if (macAddress.length() == 0) {
            return list;
        }

        Integer[] current = new Integer[]{0, 0, 0, 0, 0, 0};
        String[] octets = macAddress.split(":");

        if (octets.length > 0) {
            for (int i=0; i<octets.length; i++) {
                current[i] = Integer.parseInt(octets[i], 16);
            }
        }

        for (int i = 0; i < numberAhead; i++) {
            current[5] += 1;

            //carry overflow into the next octet
            for (int j=5; j>0; j--) {
                if (current[j] > 0xff) {
                    current[j] = 0;
                    current[j-1]++;
                } else {
                    break;
                }
            }

            if (current[0] > 0xff) {
                current[0] = 0;
            }

            list.add(String.format("%02X:%02X:%02X:%02X:%02X:%02X", current[0], current[1], current[2], current[3], current[4], current[5]));
        }

        return list;
    }

    public void onConnectionStateChange(int stateReference) {
        log("onConnectionStateChange: " + stateReference);
    }

    /**
     * The first drop retries with the device the manager still holds as active. A second drop,
     * before onDFUUpdated resets the count, tears down the connection and shows the no-update
     * screen.
     */
    public void onReconnectionStateChange(int attemptConnect, int lastState) {
        log("onReconnectionStateChange: "+attemptConnect+" v: "+lastState+" attempts: "+reconnectionAttempts);

        if (reconnectionAttempts >= 1) {
            destroyBluetooth();
            switchToFragment(new ABNoUpdateFragment());
        } else {
            // The retained device went to the first attempt; the manager still holds it as active.
            bluetoothManager.reconnectToActiveDevice();
            reconnectionAttempts++;
        }
    }

    public void onDiscoverServices(List<BluetoothGattService> services) {
        for (BluetoothGattService service : services) {
            log("onDiscoverServices service: " + service.getUuid() + " type: " + service.getType());

            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                log("--char: " + characteristic.getUuid() + " type: " + characteristic.getProperties());
            }
        }
    }

    public void onScanDeviceFound(RxBleScanResult scanResult, BluetoothDevice device) {
        log("onScanDeviceFound: "+device.getAddress()+" name: "+device.getName());
    }

    /**
     * Only the nRF52 recovery scan registers for this; any hits go to the MAC match, and an empty
     * result counts as a failed scan.
     */
    public void onScanFinished(ArrayList<RxBleScanResult> scanResults) {
        log("onScanFinished: "+scanResults.size());

        if (scanResults.size() >= 1) {
            attemptRecoveryUpdateOnDevices(scanResults);
        } else {
            handleScanFailed();
        }
    }

    @Override
    public void onScanFailure(HashMap<String, Boolean> permissions) {
        log("onScanFailure: "+permissions);
        handleScanFailed();
    }

    /**
     * The first failed scan, with no retry made yet, shows the failed screen built with argument
     * 1. Later failures use the default constructor.
     */
    private void handleScanFailed() {
        if (recoveryScanAttempts < 1) {
            switchToFragment(new ABRecoveryFailedFragment(1));
        } else {
            switchToFragment(new ABRecoveryFailedFragment());
        }
    }

    @Override
    public void onReadRSSI(int rssiValue) {

    }

    public void onWriteResolved(boolean success, UUID characteristicUUID, byte[] bytesSent) {
        log("onWriteResolved: "+success+" characteristicUUID: "+characteristicUUID+" bytes: "+ ABUtil.bytesToHex(bytesSent));
    }

    public void onReadResolved(boolean success, UUID characteristicUUID, byte[] bytesReceived) {
        log("onReadResolved: "+success+" result: "+(bytesReceived != null ? ABUtil.bytesToHex(bytesReceived) : "" ));
    }

    /**
     * Success means commands can now get replies, so a waiting nRF52 fragment gets its DFU
     * request, or else a waiting STM32 fragment gets its streaming request. On failure, a missing
     * characteristic tears down the connection and shows the unsupported message. Any other error
     * shows the plain no-update screen and keeps the connection.
     */
    public void onNotificationSetup(boolean success, UUID characteristicUUID, Throwable throwable) {
        log("onNotificationSetup: "+success+" characteristicUUID: "+characteristicUUID);

        if (success) {
            setUpdateState(STATE_HAS_NOTIF);

            if (activeNRF52Fragment != null && activeNRF52Fragment.waitingToStart) {
                requestDFUMode();
            } else if (activeSTM32Fragment != null && activeSTM32Fragment.waitingToStart) {
                requestStreamingMode();
            }
        } else {
            if (throwable instanceof BleCharacteristicNotFoundException) {
                destroyBluetooth();
                switchToFragment(new ABNoUpdateFragment("Updates Unsupported.\n\nThis device is not capable of being updated and should not require recovery.\n\nPlease contact support if you are experiencing issues."));
            } else {
                switchToFragment(new ABNoUpdateFragment());
            }
        }
    }

    public void onNotificationReceived(UUID characteristicUUID, byte[] broadcastBytes) {
        log("onNotificationReceived: "+characteristicUUID+" broadcastBytes: "+ ABUtil.bytesToHex(broadcastBytes));

        // Only well-formed packets are acted on: at least 4 bytes, byte 1 equal to the real
        // length, and a matching CRC-8, as in [00, 04, 82, crc]. Anything else is logged and
        // dropped.
        if (broadcastBytes.length >= 4 && broadcastBytes[1] == broadcastBytes.length && validatePacket(broadcastBytes)) {
            if (broadcastBytes[2] ==  (byte)0x82) { //device ready for nRF52 DFU
                setUpdateState(STATE_UPDATING_NRF52);

                if (shouldCancelUpdateAtNextStep) {
                    abortDueToOnStop();
                } else {
                    // The device is retained and disconnected so the DFU fragment can connect by
                    // itself. The 4-second delay re-reads the field because onStop may clear it in
                    // between.
                    bluetoothManager.retainActiveDevice();
                    bluetoothManager.disconnectFromDevice();

                    if (activeNRF52Fragment != null && activeNRF52Fragment.waitingToStart) {
                        mHandler.postDelayed(() -> {
                            if (activeNRF52Fragment != null) {
                                activeNRF52Fragment.OnDFUModeReady();
                            }
                        }, 4000);
                    }
                }
            } else if (broadcastBytes[2] == (byte)0x83) { //device ready for STM32 streaming
                // Streaming starts 1.5 seconds later with the current MTU, again checking the
                // field in case onStop cleared it.
                hasRequestedStreamingMode = false;
                setUpdateState(STATE_UPDATING_STM32);

                if (shouldCancelUpdateAtNextStep) {
                    abortDueToOnStop();
                } else {
                    if (activeSTM32Fragment != null && activeSTM32Fragment.waitingToStart) {
                        mHandler.postDelayed(() -> {
                            if (activeSTM32Fragment != null) {
                                activeSTM32Fragment.OnReadyToUpdate(negotatiedMTU);
                            }
                        }, 1500);
                    }
                }
            } else if (broadcastBytes[2] == (byte)0x85) {
                // Reply to the finish request: only an exact 5-byte packet with status 0x01 opens
                // the start-OTA view; any other form is ignored.
                if (broadcastBytes.length == 5 && broadcastBytes[3] == 0x01) {
                    if (activeSTM32Fragment != null) {
                        activeSTM32Fragment.switchToStartOTAUI();
                    }
                }
            } else if (broadcastBytes[2] == (byte)0x8D) {
                // A 5-byte packet with status 0x01 leads to the finish request, unless leaving was
                // requested. Any other form ends on the no-update screen.
                if (broadcastBytes.length == 5 && broadcastBytes[3] == 0x01) {
                    if (!shouldCancelUpdateAtNextStep) {
                        requestFinishTransfer();
                    } else {
                        switchToFragment(new ABNoUpdateFragment());
                    }
                } else {
                    switchToFragment(new ABNoUpdateFragment());
                }
            } else if (broadcastBytes[2] == (byte)0x8C) { //STM32 OTA started, remember it for recovery
                if (shouldCancelUpdateAtNextStep) {
                    abortDueToOnStop();
                } else {
                    // The keys are saved before the reboot, so if the later check never clears
                    // them, the next launch enters STM32 recovery and checkForRecoveryMode finds
                    // this file again.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(STM32_OTA_STARTED, true);
                    editor.putString(ABORTED_STM32_FILE_KEY, recoveryFile.getAbsolutePath());
                    editor.apply();

                    activeSTM32Fragment = null;
                    switchToFragment(new ABRebootFragment());
                    bluetoothManager.retainActiveDevice();
                    bluetoothManager.disconnectFromDevice();
                }
            }
        }
    }

    /**
     * The value is stored but only read when STM32 streaming starts; a failed negotiation resets
     * it to the 23-byte default.
     */
    @Override
    public void onMTUNegotatied(boolean success, int value) {
        log("onMTUNegotatied: " + success + " value: " + value);
        if (success) {
            negotatiedMTU = value;
        } else {
            negotatiedMTU = 23;
        }
    }

    /**
     * Returning false tells the base activity that this flow cannot continue after a permission
     * failure.
     */
    public boolean canRecoverFromPermissionFailure() {
        return false;
    }

    @Override
    public void onBackPressed() {
        //do nothing so users cant cancel update
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Paired with onApplyWindowInsets, which pads the root so content is not drawn under the
     * system bars.
     */
    public boolean supportsEdgeToEdge() {
        return true;
    }
}
