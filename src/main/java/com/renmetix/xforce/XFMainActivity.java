/*
 * Hosts the four tab fragments and the overlay and modal fragments, and feeds them from three
 * inputs: tab selections in the modes bar, EventBus notifications, and ABBluetoothManager delegate
 * callbacks. The flow runs from passed permissions to the warning overlay, then the connect
 * overlay with a scan, then a connection. The first status packet of that connection triggers
 * identity, PIN, name and preset reads. A PIN notification either unlocks by hiding the connect
 * overlay or adds a PIN overlay. varexMode links tab selection to the mode the device reports.
 * endSession undoes the EventBus and delegate registrations and is guarded by the EventBus
 * registration check.
 */
package com.renmetix.xforce;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.view.View;

import com.ralsafen.abble.ABBLEActivity;
import com.ralsafen.abble.BLE.ABBluetoothManager;
import com.ralsafen.abble.Fragments.ABFragment;
import com.renmetix.xforce.Bluetooth.XFCommsManager;
import com.renmetix.xforce.Bluetooth.XFStructs;
import com.renmetix.xforce.Bluetooth.XFVarexDevice;
import com.renmetix.xforce.Fragments.XFAccountParentFragment;
import com.renmetix.xforce.Fragments.XFDebugSkipPerms;
import com.renmetix.xforce.Fragments.XFFragment;
import com.renmetix.xforce.Fragments.XFGeoFragment;
import com.renmetix.xforce.Fragments.XFManualFragment;
import com.renmetix.xforce.Fragments.XFMatrixFragment;
import com.renmetix.xforce.Fragments.XFModalFragment;
import com.renmetix.xforce.Fragments.XFNamingFragment;
import com.renmetix.xforce.Fragments.XFSecurityPinFragment;
import com.renmetix.xforce.Fragments.XFVarexConnectFragment;
import com.renmetix.xforce.Fragments.XFWarningFragment;
import com.renmetix.xforce.GeoHelpers.XFPresetsManager;
import com.renmetix.xforce.Notifications.XFEndApplication;
import com.renmetix.xforce.Notifications.XFNotification;
import com.renmetix.xforce.Notifications.XFStatusUpdate;
import com.renmetix.xforce.Notifications.XFVarexError;
import com.renmetix.xforce.RalsaFen.Firmware.ABFirmwareManager;
import com.renmetix.xforce.RalsaFen.Notifications.ABFirmwareUpdate;
import com.renmetix.xforce.Views.Bars.XFModesBar;
import com.google.android.material.tabs.TabLayout;
import com.polidea.rxandroidble2.RxBleScanResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main screen: joins the Varex connection to the mode tabs. The warning, connect and PIN screens
 * are full-screen overlays above the tabs; other screens are shown as modals between the two.
 */
public class XFMainActivity extends ABBLEActivity implements XFFragment.Delegate, ABBluetoothManager.Delegate {
    /**
     * Log tag for D.logd.
     */
    private static final String TAG = "XFMainActivity";

    private ABBluetoothManager bluetoothManager;
    private XFModesBar modesBar;
    private View modalRoot;

    /**
     * Created with the activity and reused for its whole life. Tab positions 0 to 2 double as
     * controller mode numbers, since positions are sent as modes and reported modes select tabs.
     */
    private final XFManualFragment manualFragment = new XFManualFragment();
    private final XFMatrixFragment matrixFragment = new XFMatrixFragment();
    private final XFGeoFragment geoFragment = new XFGeoFragment();
    /**
     * The modes bar's tab positions index this array directly, so its order must match the bar.
     */
    private final XFFragment[] tabs = {manualFragment, matrixFragment, geoFragment, new XFAccountParentFragment()};

    /**
     * Null whenever the overlay is not present. fragmentRequestsDismiss compares against these
     * references to route dismissals.
     */
    private XFWarningFragment warningFragment;
    private XFVarexConnectFragment connectFragment;
    private XFSecurityPinFragment pinFragment;
    /**
     * Modals in the order they were shown; the last one is on top and gets back presses first.
     */
    private final ArrayList<XFModalFragment> modals = new ArrayList<>();

    /**
     * The controller mode last reported by the Varex, -1 until the first status of a connection.
     */
    private int varexMode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated screen starts over, as the connection does: no old fragments are restored.
        super.onCreate(null);
        setRequestedOrientation(D.recommendedScreenOrientation);
        setContentView(R.layout.activity_main);

        modesBar = findViewById(R.id.xf_modes_bar);
        modalRoot = findViewById(R.id.xf_modal_root);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // All tabs are added once with their tags, then showTab hides all but the first.
        for (XFFragment tab : tabs) {
            ft.add(R.id.xf_tab_root, tab, tab.getFragmentTag());
        }
        ft.commit();
        // This runs before the tab listener is attached, so no mode change is sent to the device
        // at startup.
        showTab(0);

        modesBar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
                // A tab selected to follow the Varex sends nothing back.
                if (tab.getPosition() != varexMode) {
                    // selectMode assigns varexMode before calling select(), so a selection made to
                    // follow the device reaches this check with equal values.
                    XFCommsManager.getManager().changeControllerMode(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Tells the tab being left before the newly selected one is shown.
                tabs[tab.getPosition()].onUnselectedAsTab();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // Registration comes after the views are looked up, because handlers use modesBar and the
        // fragments.
        EventBus.getDefault().register(this);
        bluetoothManager = XFApplication.getABBluetoothManager();
        // Paired with unregisterDelegate in endSession.
        bluetoothManager.registerDelegate(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Already done when the firmware updater took over.
        if (EventBus.getDefault().isRegistered(this)) {
            endSession();
        }
    }

    private void endSession() {
        EventBus.getDefault().unregister(this);
        bluetoothManager.unregisterDelegate(this);
        // The disconnect comes before resetForDisconnect, so the managers are reset with no link
        // open.
        bluetoothManager.disconnectFromDevice();
        resetForDisconnect();
    }

    /**
     * Lets the next connection start a new session: the first status reads the box again.
     */
    private void resetForDisconnect() {
        XFCommsManager.getManager().resetForDisconnect();
        XFPresetsManager.getManager().resetForDisconnect();
        XFApplication.getGeoStatusMonitor().resetStatusMonitor();
    }

    @Override
    public void permissionsOK() {
        // Runs on every passed permission check; the warning starts the flow only once.
        if (warningFragment == null && connectFragment == null) {
            // connectFragment becomes non-null when the warning is dismissed and is never cleared,
            // so this branch can pass only before that.
            warningFragment = new XFWarningFragment();
            addOverlay(warningFragment);
        }
    }

    @Override
    public ABFragment getNewPermissionsFragment() {
        return D.isUIDebug() ? new XFDebugSkipPerms() : super.getNewPermissionsFragment();
    }

    // Fragment handlers =========================================================================================

    private void showTab(int index) {
        // One transaction shows the chosen tab and hides the rest. commitAllowingStateLoss lets
        // this run after the state has been saved.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            if (i == index) {
                ft.show(tabs[i]);
            } else {
                ft.hide(tabs[i]);
            }
        }
        ft.commitAllowingStateLoss();
        // commit only schedules the transaction, so the tab may not be visible yet when it is told
        // it was selected.
        tabs[index].onSelectedAsTab();
    }

    private void addOverlay(Fragment fragment) {
        // Overlays are added to a root above the tabs, and each add stacks on top of the last.
        getFragmentManager().beginTransaction().add(R.id.xf_overlay_root, fragment).commitAllowingStateLoss();
    }

    private void setOverlayShown(Fragment fragment, boolean shown) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (shown) {
            ft.show(fragment);
        } else {
            ft.hide(fragment);
        }
        ft.commitAllowingStateLoss();
    }

    private void removeFragment(Fragment fragment, boolean animated) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (animated) {
            // Only modals pass animated=true; overlays come and go without animation.
            ft.setCustomAnimations(R.animator.xf_fragment_push_enter, R.animator.xf_fragment_push_exit);
        }
        ft.remove(fragment).commitAllowingStateLoss();
    }

    private void startScan() {
        bluetoothManager.startScan(new XFVarexDevice());
    }

    private void unlock() {
        if (pinFragment != null) {
            removeFragment(pinFragment, false);
            pinFragment = null;
        }
        // The connect overlay is hidden, not removed, so onConnectionStateChange can show it again
        // on disconnect. It is set when the warning is dismissed, before any scan, so it is
        // non-null by the time a device can unlock.
        setOverlayShown(connectFragment, false);
    }

    public void showModalFragment(XFModalFragment fragment) {
        // Listed before the commit, so onBackPressed sees the new modal at once.
        modals.add(fragment);
        // Blocks touches to the tabs where the modal does not.
        modalRoot.setClickable(true);
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.xf_fragment_push_enter, R.animator.xf_fragment_push_exit)
                .add(R.id.xf_modal_root, fragment, fragment.getFragmentTag())
                .commitAllowingStateLoss();
    }

    @Override
    public void fragmentRequestsDismiss(Fragment fragment, HashMap data, boolean userRequested) {
        super.fragmentRequestsDismiss(fragment, data, userRequested);

        if (fragment == warningFragment) {
            removeFragment(warningFragment, false);
            warningFragment = null;
            connectFragment = new XFVarexConnectFragment();
            addOverlay(connectFragment);
            startScan();
        } else if (fragment == pinFragment) {
            // data may be null; only Boolean.TRUE stored under KEY_DISCONNECT counts as a
            // disconnect request.
            if (data != null && Boolean.TRUE.equals(data.get(S.KEY_DISCONNECT))) {
                // The disconnect brings the connect screen back.
                bluetoothManager.disconnectFromDevice();
                startScan();
            } else {
                unlock();
            }
        } else if (modals.remove(fragment)) {
            removeFragment(fragment, true);
            // The root keeps catching touches only while a modal remains.
            modalRoot.setClickable(!modals.isEmpty());
        } else {
            // The permission screen asks once its checks pass, with no new resume to check again.
            permissionsOK();
        }
    }

    @Override
    public void fragmentDelegateAction(XFFragment fragment, HashMap<String, Object> hashMap) {
        Object action = hashMap.get(S.KEY_ACTION);
        try {
            // Constants are compared with equals on the constant, so a missing action matches no
            // branch.
            if (S.ACTION_START_SCAN.equals(action)) {
                // A held device would refuse the scan.
                bluetoothManager.disconnectFromDevice();
                startScan();
            } else if (S.ACTION_CHOOSE_DEVICE.equals(action)) {
                // For this action KEY_VALUE must hold the RxBleScanResult chosen in the device
                // list.
                RxBleScanResult result = (RxBleScanResult) hashMap.get(S.KEY_VALUE);
                bluetoothManager.connectToDevice(result.getBleDevice(), new XFVarexDevice());
            } else if (S.ACTION_RECOVERY_MODE.equals(action)) {
                ABFirmwareManager.getManager().launchRestoreActivity(this);
            } else if (S.ACTION_RESTART_STM32_MODE.equals(action)) {
                ABFirmwareManager.getManager().launchUpdateActivity(this, true);
            }
        } catch (ABFirmwareManager.ABFirmwareUpdateException e) {
            // Only firmware launch failures are caught, and they are only logged.
            D.logd(TAG, "firmware: " + e);
        }
    }

    @Override
    public void onBackPressed() {
        // The top modal gets first refusal, then the current tab; otherwise the activity's default
        // back handling runs.
        if (!modals.isEmpty() && modals.get(modals.size() - 1).consumedBackPressed()) {
            return;
        }
        if (tabs[modesBar.getSelectedTabPosition()].consumedBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    // EventBus =========================================================================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotification(XFNotification notification) {
        Bundle info = notification.getUserInfo();

        // getBoolean returns false for a missing key, so a PIN notification without KEY_ACTION is
        // ignored.
        if (S.NOTIF_SECURITY_PIN.equals(notification.getNotification()) && info.getBoolean(S.KEY_ACTION)) {
            String pin = info.getString(S.KEY_VALUE);
            // Validation uses the controller's serial UID. A match unlocks; otherwise a PIN
            // overlay is added, holding the PIN that was read.
            if (XFApplication.getApplication().validateSecurityPin(pin, XFCommsManager.getManager().getSerialUID())) {
                unlock();
            } else {
                pinFragment = new XFSecurityPinFragment();
                pinFragment.setSecurityPin(pin);
                addOverlay(pinFragment);
            }
        } else if (S.NOTIF_VAREX_NAME_READ.equals(notification.getNotification())) {
            String name = XFCommsManager.getManager().getVarexName();
            // getVarexName must not return null here. An empty name or "varex" in any case opens
            // the naming modal.
            if (name.isEmpty() || name.equalsIgnoreCase("varex")) {
                showModalFragment(new XFNamingFragment());
            }
        } else if (S.NOTIF_MODE_SWITCH_SUCCSS.equals(notification.getNotification())) {
            selectMode(info.getInt(S.KEY_VALUE));
        }
    }

    /**
     * Selects the tab of a mode the Varex reports, once per change, so the user can still leave it.
     */
    private void selectMode(int mode) {
        if (mode != varexMode) {
            varexMode = mode;
            // Only modes below 3 have a tab; for a higher mode varexMode is updated and the tab
            // stays as it is.
            if (mode < 3) {
                // This select runs onTabSelected, which finds the position equal to varexMode and
                // sends no mode change back.
                modesBar.getTabAt(mode).select();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatusUpdate(XFStatusUpdate update) {
        XFStructs.Vecs vecs = XFCommsManager.getManager().getCommonVecs();

        // Percent of full travel, e.g. travel 300 of a maximum of 1200 gives 25.
        float percentage = vecs.valve.travelTime.asWord() * 100f / vecs.valve.maxTravelTime.asWord();
        // Only the three mode tabs get the valve gauge update; the account tab at index 3 does
        // not.
        for (int i = 0; i < 3; i++) {
            tabs[i].updateValveProgressView(vecs.valve.flagCalibrated() == 1, percentage, false, false);
        }

        // Masking with 0xff reads a byte as 0 to 255, e.g. byte -56 becomes 200.
        matrixFragment.updateRangeNeedles(vecs.OBD2.currentRPM.asWord(), vecs.OBD2.currentThrottle & 0xff, vecs.OBD2.currentSpeed & 0xff);
        matrixFragment.updateTriggeredPreset(vecs.matrixModeStatus);
        XFApplication.getGeoStatusMonitor().processStatusMonitor(vecs.geoModeStatus);

        geoFragment.showLockoutMode(vecs.GPS.connected == 0);
        matrixFragment.showLockoutMode(vecs.OBD2.connected == 0);
        // While GPS is connected, a GPS read is requested on every status update.
        if (vecs.GPS.connected != 0) {
            XFCommsManager.getManager().readGPSData();
        }

        // Each status also carries the mode, so a mode change made on the device moves the tab
        // here.
        selectMode(vecs.mode);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVarexError(XFVarexError error) {
        String message;
        // Any error address other than 16 or 64 shows the calibrating message.
        if (error.getErrorAddress() == 16) {
            message = "Your Varex valve is not calibrated. Please calibrate it from the Account tab.";
        } else if (error.getErrorAddress() == 64) {
            message = "Valve calibration timed out. Please try calibrating again.";
        } else {
            message = "Your Varex valve is calibrating, please wait.";
        }
        XFAccountParentFragment.getOkDialog(this, "Varex Valve", message).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirmwareUpdate(ABFirmwareUpdate notification) {
        // Each event re-checks availability, so the badge follows the current state both ways.
        if (ABFirmwareManager.getManager().hasAvailableUpdate()) {
            modesBar.showFirmwareUpdateBadge();
        } else {
            modesBar.removeFirmwareUpdateBadge();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEndApplication(XFEndApplication notification) {
        // The firmware updater keeps the retained device.
        endSession();
        // endSession has already unregistered from EventBus, so onDestroy skips it.
        finish();
    }

    // ABBluetoothManager.Delegate =========================================================================================

    @Override
    public void onConnectionStateChange(int connectionState) {
        // Only state 0 is acted on, as a disconnect; every other state is ignored here.
        if (connectionState == 0) {
            resetForDisconnect();
            manualFragment.resetForDisconnect();
            matrixFragment.resetForDisconnect();
            matrixFragment.showLockoutMode(true);
            geoFragment.showLockoutMode(true);
            // Back to -1 so the first status of the next connection selects the reported mode's
            // tab again.
            varexMode = -1;

            if (pinFragment != null) {
                removeFragment(pinFragment, false);
                pinFragment = null;
            }
            // Brings back the overlay that unlock hid, covering the tabs until the next unlock.
            setOverlayShown(connectFragment, true);
        }
    }

    @Override
    public void onNotificationReceived(UUID uuid, byte[] bytes) {
        // True only for the first status packet of a connection.
        if (XFCommsManager.getManager().processIncomingPayload(uuid, bytes)) {
            // The identity is requested before the firmware version read that onReadResolved waits
            // for.
            XFCommsManager.getManager().readControllerIdentity();
            XFCommsManager.getManager().readSecurityPin();
            XFCommsManager.getManager().readVarexName();
            XFPresetsManager.getManager().ensureManualPresets();
            XFPresetsManager.getManager().ensureMatrixPresetsLoaded();
            XFPresetsManager.getManager().ensureGeoPresetsLoaded();
        }
    }

    @Override
    public void onReadResolved(boolean success, UUID uuid, byte[] data) {
        // Only a successful firmware version read is handled here; every other read result is
        // ignored.
        if (success && XFVarexDevice.DEVICE_FIRMWARE_VERSION_UUID.equals(uuid)) {
            // Read after the identity, so both firmware versions are known now.
            XFCommsManager.getManager().updateBtleVersion(data);
            // The firmware update check runs only for a logged-in account.
            if (XFAccountParentFragment.isLoggedIn()) {
                try {
                    ABFirmwareManager.getManager().checkForFirmwareUpdates();
                } catch (ABFirmwareManager.ABFirmwareUpdateException e) {
                    D.logd(TAG, "firmware: " + e);
                }
            }
        }
    }

    @Override
    public void onScanFinished(ArrayList<RxBleScanResult> deviceList) {
        if (deviceList.size() == 1) {
            // The manager connects to a single result by itself.
            connectFragment.setStatusMessage(R.string.connect_connecting);
        } else if (deviceList.size() > 1) {
            // The user's choice comes back through fragmentDelegateAction as ACTION_CHOOSE_DEVICE.
            connectFragment.showDeviceChooserTable(deviceList);
        } else {
            connectFragment.setScanFailed();
            // No box answers: one left in its bootloader by an interrupted update is restored from here.
            connectFragment.recoveryBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReconnectionStateChange(int attemptConnect, int lastState) {
        // Any state other than attempting to reconnect is shown as a failed connection.
        if (attemptConnect != ABBluetoothManager.STATE_ATTEMPTING_RECONNECT) {
            connectFragment.setConnectionFailed();
        }
    }

    @Override
    public void onNotificationSetup(boolean success, UUID uuid, Throwable err) {}

    @Override
    public void onWriteResolved(boolean success, UUID uuid, byte[] data) {}

    @Override
    public void onReadRSSI(int rssi) {}

    @Override
    public void onScanDeviceFound(RxBleScanResult BLEDeviceResult, BluetoothDevice device) {}

    @Override
    public void onDiscoverServices(List<BluetoothGattService> services) {}

    @Override
    public void onScanFailure(HashMap<String, Boolean> permissions) {
        // The scan still finishes, with the results found so far.
    }

    @Override
    public void onMTUNegotatied(boolean success, int mtu) {}
}
