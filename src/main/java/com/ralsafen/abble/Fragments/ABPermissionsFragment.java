/*
 * Shows a screen that reports whether Bluetooth and location are ready for BLE use and offers
 * buttons to turn them on or grant them. On creation it reads the shared permissions map and
 * inflates either a no-Bluetooth layout or a layout to which it adds two buttons and a progress
 * spinner at runtime. While resumed, a daemon timer ticks every second, and each tick posts
 * refreshPermissionsState to the fragment's handler, which re-reads the map, updates icons and
 * buttons, and asks the host to dismiss once every check passes. Subclasses adjust the text, logo,
 * colours and icon shade through the theme methods.
 */
package com.ralsafen.abble.Fragments;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsafen.abble.ABColor;
import com.ralsafen.abble.ABConst;
import com.ralsafen.abble.BLE.ABPermissionsManager;
import com.ralsafen.abble.R;
import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.Timer;

public class ABPermissionsFragment extends ABFragment implements View.OnClickListener {
    public static final String TAG = "ABPermissionsFragment";

    // Layout
    private RelativeLayout rootLayout;

    /**
     * These ids are filled by View.generateViewId() in onCreateView; onClick and the refresh find
     * the buttons only through them.
     */
    private int bluetoothButtonId = View.NO_ID;
    private int locationButtonId = View.NO_ID;

    // Refresh Timer
    Timer statusTimer;

    // Health Permissions
    HashMap<String, Boolean> permissionsMap;

    // Handler
    final Handler handler = new Handler();

    // GUI
    private View progressView = null;

    /**
     * Posted 3 s after a Bluetooth enable click, so the spinner does not stay up if the adapter
     * never reports enabled; the next refresh can then show the button again.
     */
    private void hideProgress() {
        if (progressView != null)
            progressView.setVisibility(View.INVISIBLE);
    }

    // Status Timeration

    private void startStatusTimer() {
        // The null check keeps repeated onResume calls from starting a second timer, and the
        // daemon flag stops the timer thread from keeping the process alive; with delay 0 and
        // period 1000 the first refresh runs at once and then once per second.
        if (statusTimer == null) {
            ABConst.logd(TAG, "starting status timer");
            statusTimer = new Timer("HealthTimer", true);
            statusTimer.schedule(new PermissionsRefreshTask(this), 0, 1000);
        }
    }

    private void stopStatusTimer() {
        // A cancelled Timer cannot be scheduled again, so the field is nulled and the next
        // startStatusTimer builds a fresh one.
        if (statusTimer != null) {
            ABConst.logd(TAG, "stopping status timer");
            statusTimer.cancel();
            statusTimer = null;
        }
    }

    // Click Handling

    @Override
    public void onClick(View v) {
        // The map comes from the last refresh, and clicks are ignored until one has run; unboxing
        // is safe because the manager always puts every key.
        if (permissionsMap != null) {
            boolean bluetoothEnabled = permissionsMap.get(ABPermissionsManager.Permissions.BT_ENABLED);
            boolean locationFound = permissionsMap.get(ABPermissionsManager.Permissions.LOCATION_PROVIDER);
            boolean locationPermission = permissionsMap.get(ABPermissionsManager.Permissions.LOCATION_PERMISSION);

            int buttonId = v.getId();
            // The adapter enable is requested directly; the button is hidden and the spinner shown
            // until the refresh sees Bluetooth on or the 3000 ms hideProgress runs.
            if (buttonId == bluetoothButtonId) {
                if (!bluetoothEnabled) {
                    BluetoothAdapter ble = BluetoothAdapter.getDefaultAdapter();
                    ble.enable();
                    v.setVisibility(View.INVISIBLE);
                    if (progressView != null)
                        progressView.setVisibility(View.VISIBLE);

                    handler.postDelayed(this::hideProgress, 3000);
                }
            } else if (buttonId == locationButtonId) {
                // Order matters: with no provider on, the system location settings open first, and
                // the permission is requested only once a provider is on; requestPermissions
                // exists only from M onward, and request code 1 has no handler because the next
                // timer tick picks up the result.
                if (!locationFound) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } else if (!locationPermission && ABConst.SDK >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            }
        }
    }

    // Life Cycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Activity context = getActivity();
        ABConst.init(getResources());

        ABPermissionsManager permissions = ABPermissionsManager.sharedManager();

        // This local map shadows the field and only chooses the layout; refreshPermissionsState
        // below stores its own fresh read in the field.
        HashMap<String, Boolean> permissionsMap = permissions.getGrantedPermissionsMap(context);
        if (permissionsMap != null) {
            // Without an adapter only the static layout is shown with no buttons, and the first
            // timer refresh stops the timer.
            if (!permissionsMap.get(ABPermissionsManager.Permissions.BT_AVAILABLE)) {
                rootLayout = (RelativeLayout) inflater.inflate(R.layout.com_ge_layout_no_bluetooth, container, false);
                rootLayout.setBackgroundColor(themeBackgroundColor());
            } else {
                rootLayout = (RelativeLayout) inflater.inflate(R.layout.com_ge_layout_other_perms, container, false);
                rootLayout.setBackgroundColor(themeBackgroundColor());

                // Bluetooth
                final MaterialButton bluetoothButton = new MaterialButton(context);
                bluetoothButton.setBackgroundColor(themeButtonBackgroundColor());
                bluetoothButton.setTextColor(themeButtonTextColor());
                bluetoothButton.setText(R.string.com_ge_enable);
                bluetoothButton.setOnClickListener(this);
                bluetoothButtonId = View.generateViewId();
                bluetoothButton.setId(bluetoothButtonId);
                ViewGroup bluetoothGroup = rootLayout.findViewById(R.id.com_ge_other_perms_bluetooth);
                bluetoothGroup.addView(bluetoothButton, ABConst.WRAP_CONTENT, ABConst.WRAP_CONTENT);

                ProgressBar progressBar =
                        (ProgressBar) inflater.inflate(themeUseWhiteIcons() ? R.layout.com_ge_view_progress_small_light :
                                        R.layout.com_ge_view_progress_small_dark,
                                bluetoothGroup, false);
                // The spinner starts hidden and is shown only by a Bluetooth enable click.
                progressBar.setVisibility(View.INVISIBLE);
                this.progressView = progressBar;

                FrameLayout.LayoutParams progressParms = new FrameLayout.LayoutParams(ABConst.WRAP_CONTENT, ABConst.WRAP_CONTENT);
                progressParms.gravity = Gravity.CENTER_HORIZONTAL;
                bluetoothGroup.addView(progressBar, progressParms);

                // Location
                final MaterialButton locationButton = new MaterialButton(context);
                locationButton.setBackgroundColor(themeButtonBackgroundColor());
                locationButton.setTextColor(themeButtonTextColor());
                locationButton.setText(R.string.com_ge_enable);
                locationButton.setOnClickListener(this);
                locationButtonId = View.generateViewId();
                locationButton.setId(locationButtonId);
                ViewGroup locationGroup = rootLayout.findViewById(R.id.com_ge_other_perms_location);
                locationGroup.addView(locationButton, ABConst.WRAP_CONTENT, ABConst.WRAP_CONTENT);

                // Message Text
                TextView messageText = rootLayout.findViewById(android.R.id.text1);
                if (messageText != null) {
                    messageText.setTextColor(themePrimaryTextColor());
                    messageText.setText(customMessage());
                }

                // Logo Image
                ImageView appLogoImage = rootLayout.findViewById(R.id.com_ge_perms_app_logo);
                if (appLogoImage != null) {
                    // A logo resource of 0 means no logo, so the image keeps the visibility set in
                    // the layout.
                    if (themeAppLogoRes() != 0) {
                        appLogoImage.setImageResource(themeAppLogoRes());
                        appLogoImage.setVisibility(View.VISIBLE);
                    }
                }

                // This first refresh fills the field map and sets the icons before the view is
                // shown, and it can request dismissal at once if every check already passes.
                refreshPermissionsState();
            }
        }

        return rootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling runs only between onResume and onPause, so no refresh touches a paused fragment.
        startStatusTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopStatusTimer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    // Refresh

    final void refreshPermissionsState() {
        // Runs on the handler's thread, both from the timer through PermissionsRefreshTask and
        // once from onCreateView.
        Activity context = getActivity();

        this.permissionsMap = ABPermissionsManager.sharedManager().getGrantedPermissionsMap(context);
        ABConst.logd(TAG, "perms: " + this.permissionsMap);

        // Without an adapter nothing on this screen can change, so polling stops.
        if (!permissionsMap.get(ABPermissionsManager.Permissions.BT_AVAILABLE)) {
            stopStatusTimer();
            return;
        }

        if (rootLayout != null) {
            ImageView bluetoothImage = rootLayout.findViewById(R.id.com_ge_other_perms_bluetooth_image);
            ImageView locationImage = rootLayout.findViewById(R.id.com_ge_other_perms_location_image);
            ImageView bluetoothOk = rootLayout.findViewById(R.id.com_ge_other_perms_bluetooth_ok);
            ImageView locationOk = rootLayout.findViewById(R.id.com_ge_other_perms_location_ok);
            TextView bluetoothButton = rootLayout.findViewById(bluetoothButtonId);
            TextView locationButton = rootLayout.findViewById(locationButtonId);

            boolean bluetoothEnabled = permissionsMap.get(ABPermissionsManager.Permissions.BT_ENABLED);
            boolean locationFound = permissionsMap.get(ABPermissionsManager.Permissions.LOCATION_PROVIDER);
            boolean locationPermission = permissionsMap.get(ABPermissionsManager.Permissions.LOCATION_PERMISSION);

            int btIcon = themeUseWhiteIcons() ? R.drawable.com_ge_ic_bluetooth_white_48dp : R.drawable.com_ge_ic_bluetooth_black_48dp;
            int btIconOff = themeUseWhiteIcons() ? R.drawable.com_ge_ic_bluetooth_disabled_white_48dp : R.drawable.com_ge_ic_bluetooth_disabled_black_48dp;

            // Views are looked up on every pass, and each block runs only when all of its views
            // exist.
            if (bluetoothImage != null && bluetoothOk != null && bluetoothButton != null) {
                if (bluetoothEnabled) {
                    bluetoothImage.setImageResource(btIcon);
                    // An alpha of 255 is fully opaque, while the 51 used for the off state is
                    // 51/255, about 20% opacity, which dims the icon.
                    bluetoothImage.setImageAlpha(255);

                    bluetoothOk.setVisibility(View.VISIBLE);
                    bluetoothButton.setVisibility(View.INVISIBLE);

                    if (progressView != null)
                        progressView.setVisibility(View.INVISIBLE);
                } else {
                    bluetoothImage.setImageResource(btIconOff);
                    bluetoothImage.setImageAlpha(51);

                    bluetoothOk.setVisibility(View.INVISIBLE);
                    // While the spinner is up after a click, the button stays hidden, so enabling
                    // is not offered again during the wait.
                    if (progressView != null && progressView.getVisibility() != View.VISIBLE)
                        bluetoothButton.setVisibility(View.VISIBLE);
                }
            }

            int geIconOff = themeUseWhiteIcons() ? R.drawable.com_ge_ic_gps_off_white_48dp : R.drawable.com_ge_ic_gps_off_black_48dp;
            int geIconFixed = themeUseWhiteIcons() ? R.drawable.com_ge_ic_gps_fixed_white_48dp : R.drawable.com_ge_ic_gps_fixed_black_48dp;
            if (locationImage != null && locationOk != null && locationButton != null) {
                // Location counts as ready only when a provider is on and the permission is
                // granted; otherwise the button reads Enable when no provider is on and Allow when
                // only the permission is missing, matching the order in onClick.
                if (locationFound && locationPermission) {
                    locationImage.setImageResource(geIconFixed);
                    locationImage.setImageAlpha(255);

                    locationOk.setVisibility(View.VISIBLE);
                    locationButton.setVisibility(View.INVISIBLE);
                } else {
                    locationImage.setImageResource(geIconOff);
                    locationImage.setImageAlpha(51);

                    locationOk.setVisibility(View.INVISIBLE);
                    locationButton.setVisibility(View.VISIBLE);

                    if (!locationFound) {
                        locationButton.setText(R.string.com_ge_enable);
                    } else {
                        locationButton.setText(R.string.com_ge_allow);
                    }
                }
            }
        }

        // Dismissal is requested, with no data and userRequested true, on each refresh in which
        // every check passes, until the timer stops.
        if (permissionsMap.get(ABPermissionsManager.Permissions.PERMISSIONS_OK))
            fragmentListener.fragmentRequestsDismiss(this, null, true);
    }

    // Look and Feel / Override Me

    public String customMessage() {
        return "This application requires Bluetooth to be enabled and access to your location.";
    }

    /**
     * Returning 0 leaves the layout's logo image untouched.
     */
    public int themeAppLogoRes() {
        return 0;
    }

    public int themeBackgroundColor() {
        return Color.BLACK;
    }

    public int themeButtonBackgroundColor() {
        // BTN_BLUE is an opaque ARGB value; its leading FF is full alpha.
        return ABColor.BTN_BLUE;
    }

    public int themeButtonTextColor() {
        return Color.WHITE;
    }

    public int themePrimaryTextColor() {
        return Color.WHITE;
    }

    /**
     * True selects the white icons and the light spinner, which suit the default black background.
     */
    public boolean themeUseWhiteIcons() {
        return true;
    }
}
