/*
 * Shows whether Bluetooth and location are ready, offers a button to turn each on, and asks the
 * host to dismiss the fragment once the permissions map reports permissions_ok. onCreateView reads
 * the map from the shared ABPermissionsManager and chooses between a no-Bluetooth layout and a
 * status layout; the status layout gets two buttons with generated ids and is drawn at once by
 * refreshStatus. While resumed, a daemon timer runs StatusTimerTask every second; onPause stops it
 * and onResume starts it again. onClick acts on permissionsMap, the copy refreshStatus last
 * stored, not on a fresh query.
 */
package com.jalvavex.jalvavex.Fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvavex.jalvavex.ABColor;
import com.jalvavex.jalvavex.ABConst;
import com.jalvavex.jalvavex.BLE.ABPermissionsManager;
import com.jalvavex.jalvavex.R;
import com.jalvavex.jalvavex.Views.ABActionButton;

import java.util.HashMap;
import java.util.Timer;

public class ABPermissionsFragment extends ABFragment implements View.OnClickListener
{
    public static final String          TAG                 = "ABPermissionsFragment";

    /**
     * Both stay -1 until onCreateView generates ids, and remain -1 when the no-Bluetooth layout is
     * shown.
     */
    private int                         bluetoothButtonId   = -1;
    private int                         locationButtonId    = -1;
    private RelativeLayout              rootLayout;
    /**
     * Last map stored by refreshStatus; null before the first refresh, which onClick checks before
     * reading it.
     */
    HashMap<String, Boolean>            permissionsMap;
    /**
     * Non-null only while a timer is scheduled; start and stop both use it as their guard, so at
     * most one timer runs.
     */
    Timer                               statusTimer;

    /**
     * Bound to the thread that creates the fragment; used only to re-enable the Bluetooth button
     * after a delay.
     */
    final Handler handler = new Handler();

    private void startStatusTimer()
    {
        // Keeps repeated onResume calls from scheduling a second timer.
        if (this.statusTimer == null)
        {
            ABConst.logd(TAG, "starting status timer");
            // Daemon timer, so it does not keep the process alive; the task runs immediately and
            // then every 1000 ms.
            this.statusTimer = new Timer("HealthTimer", true);
            this.statusTimer.schedule(new StatusTimerTask(this), 0, 1000);
        }
    }

    @Override
    @TargetApi(23)
    public void onClick(View view)
    {
        if (this.permissionsMap != null)
        {
            // These flags come from the last refresh, so a change made since then is seen only
            // after the next refreshStatus.
            boolean bluetoothEnabled = this.permissionsMap.get("bluetooth_enabled");
            boolean locationProvider = this.permissionsMap.get("location_provider");
            boolean locationPermission = this.permissionsMap.get("location_permission");

            int id = view.getId();

            if (id == this.bluetoothButtonId)
            {
                // Enable is issued only while Bluetooth is off; the button is disabled for 3000 ms
                // so repeated taps do not re-issue it, then the handler turns it back on.
                if (!bluetoothEnabled)
                {
                    BluetoothAdapter.getDefaultAdapter().enable();
                    view.setEnabled(false);

                    handler.postDelayed(() -> enableView(view), 3000);
                }
            }
            else if (id == this.locationButtonId)
            {
                // Location services come first: the button opens system location settings, and
                // only once the provider is on does it request the runtime permission.
                if (!locationProvider)
                {
                    this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
                else if (!locationPermission && ABConst.SDK >= Build.VERSION_CODES.M)
                {
                    this.requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION} , 1);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results)
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        Activity activity = this.getActivity();
        // Initialised before ABConst values such as WRAP_CONTENT are used below.
        ABConst.init(getResources());

        HashMap<String, Boolean> permsMap = ABPermissionsManager.sharedManager().getGrantedPermissionsMap(activity);

        // With a null map no layout is inflated and rootLayout is returned as it was.
        if (permsMap != null)
        {
            // No Bluetooth hardware: the static layout has no buttons, so no ids are generated.
            if (!permsMap.get("bluetooth_available"))
            {
                RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.com_ge_layout_no_bluetooth, parent, false);
                layout.setBackgroundColor(Color.BLACK);
                this.rootLayout = layout;
            }
            else
            {
                RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.com_ge_layout_other_perms, parent, false);
                layout.setBackgroundColor(Color.BLACK);

                Button button;
                ViewGroup vg;

                // Ids come from View.generateViewId so onClick and refreshStatus can tell the two
                // buttons apart and find them later.
                button = new ABActionButton(activity, ABColor.BTN_BLUE, Color.WHITE);
                button.setText(R.string.com_ge_enable);
                button.setOnClickListener(this);
                this.bluetoothButtonId = View.generateViewId();
                button.setId(this.bluetoothButtonId);
                vg = (ViewGroup) layout.findViewById(R.id.com_ge_other_perms_bluetooth);
                vg.addView(button, ABConst.WRAP_CONTENT, ABConst.WRAP_CONTENT);

                button = new ABActionButton(activity, ABColor.BTN_BLUE, Color.WHITE);
                button.setText(R.string.com_ge_enable);
                button.setOnClickListener(this);
                this.locationButtonId = View.generateViewId();
                button.setId(this.locationButtonId);
                vg = (ViewGroup) layout.findViewById(R.id.com_ge_other_perms_location);
                vg.addView(button, ABConst.WRAP_CONTENT, ABConst.WRAP_CONTENT);

                this.rootLayout = layout;

                // rootLayout must be set before this call, since refreshStatus looks its views up
                // there; it may already ask the host to dismiss.
                this.refreshStatus();
            }
        }

        return this.rootLayout;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // No status ticks run while paused; onResume creates a new timer.
        this.stopStatusTimer();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        this.startStatusTimer();
    }

    /**
     * Fetches a fresh map and stores it for onClick, then redraws each row: full-alpha icon and ok
     * mark when ready, otherwise a dimmed icon (alpha 51 of 255, about 20%) and its button. Ends
     * by asking the host to dismiss when permissions_ok is true.
     */
    final void refreshStatus()
    {
        Activity activity = this.getActivity();
        ABPermissionsManager pm = ABPermissionsManager.sharedManager();
        HashMap<String, Boolean> permsMap = this.permissionsMap = pm.getGrantedPermissionsMap(activity);
        ABConst.logd(TAG, "perms: " + permsMap);

        // Without Bluetooth hardware there is nothing to poll for
        if (!permsMap.get("bluetooth_available"))
        {
            this.stopStatusTimer();
            return;
        }

        // rootLayout is null until onCreateView has produced a layout; then the row updates are
        // skipped but the dismiss check below still runs.
        RelativeLayout layout = this.rootLayout;

        if (layout != null)
        {
            ImageView   bluetoothImage  = (ImageView) layout.findViewById(R.id.com_ge_other_perms_bluetooth_image);
            ImageView   locationImage   = (ImageView) this.rootLayout.findViewById(R.id.com_ge_other_perms_location_image);
            ImageView   bluetoothOk     = (ImageView) layout.findViewById(R.id.com_ge_other_perms_bluetooth_ok);
            ImageView   locationOk      = (ImageView) layout.findViewById(R.id.com_ge_other_perms_location_ok);
            TextView    bluetoothButton = (TextView) this.rootLayout.findViewById(this.bluetoothButtonId);
            TextView    locationButton  = (TextView) this.rootLayout.findViewById(this.locationButtonId);

            boolean bluetoothEnabled    = permsMap.get("bluetooth_enabled");
            boolean locationProvider    = permsMap.get("location_provider");
            boolean locationPermissions = permsMap.get("location_permission");

            // Each row is updated only when all three of its views are found.
            if (bluetoothImage != null && bluetoothOk != null && bluetoothButton != null)
            {
                if (bluetoothEnabled)
                {
                    bluetoothImage.setImageResource(R.drawable.com_ge_ic_bluetooth_white_48dp);
                    bluetoothImage.setImageAlpha(255);
                    bluetoothOk.setVisibility(View.VISIBLE);
                    bluetoothButton.setVisibility(View.INVISIBLE);
                }
                else
                {
                    bluetoothImage.setImageResource(R.drawable.com_ge_ic_bluetooth_disabled_white_48dp);
                    bluetoothImage.setImageAlpha(51);
                    bluetoothOk.setVisibility(View.INVISIBLE);
                    bluetoothButton.setVisibility(View.VISIBLE);
                }
            }

            if (locationImage != null && locationOk != null && locationButton != null)
            {
                // Location counts as ready only when the provider is on and the permission is
                // granted.
                if (locationProvider && locationPermissions)
                {
                    locationImage.setImageResource(R.drawable.com_ge_ic_gps_fixed_white_48dp);
                    locationImage.setImageAlpha(255);
                    locationOk.setVisibility(View.VISIBLE);
                    locationButton.setVisibility(View.INVISIBLE);
                }
                else
                {
                    locationImage.setImageResource(R.drawable.com_ge_ic_gps_off_white_48dp);
                    locationImage.setImageAlpha(51);
                    locationOk.setVisibility(View.INVISIBLE);
                    locationButton.setVisibility(View.VISIBLE);

                    // The label matches what onClick will do: Enable opens location settings,
                    // Allow requests the permission.
                    if (!locationProvider)
                    {
                        locationButton.setText(R.string.com_ge_enable);
                    }
                    else
                    {
                        locationButton.setText(R.string.com_ge_allow);
                    }
                }
            }
        }

        // Repeats on each refresh while permissions_ok stays true; it needs the fragment to be
        // attached, because onDetach nulls fragmentListener.
        if (permsMap.get("permissions_ok"))
        {
            this.fragmentListener.fragmentRequestsDismiss(this, null, true);
        }
    }

    private void stopStatusTimer()
    {
        if (this.statusTimer != null)
        {
            ABConst.logd(TAG, "stopping status timer");
            // A cancelled java.util.Timer cannot be scheduled again, so the field is cleared and
            // startStatusTimer builds a new one.
            this.statusTimer.cancel();
            this.statusTimer = null;
        }
    }

    /**
     * A static helper keeps the delayed lambda from capturing the fragment.
     */
    private static void enableView(View view)
    {
        view.setEnabled(true);
    }
}
