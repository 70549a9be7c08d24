/*
 * Gathers the Bluetooth and location readiness of the app into one map of six named flags, which
 * callers such as the permissions fragment poll to decide what to show. A single shared instance
 * is reached through sharedManager and created lazily through a holder class.
 * getGrantedPermissionsMap keeps no state between calls: each call re-reads the package
 * permissions, the default Bluetooth adapter and the location providers. An aggregate
 * PERMISSIONS_OK flag is true only when all five individual checks pass.
 */
package com.ralsafen.abble.BLE;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import com.ralsafen.abble.ABConst;

import java.util.HashMap;

public class ABPermissionsManager {

    private ABPermissionsManager() {
    }

    /**
     * Called only by the holder class to initialize things only once.
     */
    private void initialize() {

    }

    public static ABPermissionsManager sharedManager() {
        return ABPermissionsManager.InstanceHolder.INSTANCE;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The class does not implement Cloneable, so super.clone() already throws
        // CloneNotSupportedException; the explicit throw covers the same case, and cloning never
        // yields a second instance.
        super.clone();
        throw new CloneNotSupportedException();
    }

    /**
     * Holder of the singleton instance.
     * Uses simple lazy intiialization and a holder class to allow for thread safety w/o synchronized modifier.
     */
    private static class InstanceHolder {
        /**
         * The JVM initializes this holder class only on the first sharedManager call, and only
         * once, so construction and initialize run exactly once without locking.
         */
        private static final ABPermissionsManager INSTANCE = new ABPermissionsManager();

        static {
            INSTANCE.initialize();
        }
    }

    public HashMap<String, Boolean> getGrantedPermissionsMap(Context context) {
        // Are Bluetooth permissions granted
        PackageManager pkgManager = context.getPackageManager();
        int bluetooth = pkgManager.checkPermission(Manifest.permission.BLUETOOTH, context.getPackageName());
        boolean bluetoothGranted = false;
        // The assignment inside the condition stores the BLUETOOTH result; BLUETOOTH_ADMIN is
        // checked only when that passes, so bluetoothGranted ends true only if both permissions
        // are granted.
        if (bluetoothGranted = bluetooth == PackageManager.PERMISSION_GRANTED) {
            bluetooth = pkgManager.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, context.getPackageName());
            bluetoothGranted = bluetooth == PackageManager.PERMISSION_GRANTED;
        }

        //Check if Bluetooth is enabled
        BluetoothAdapter bluetoothAdapter = null;
        boolean bluetoothEnabled = false;
        boolean bluetoothAvailable = false;
        // Without the Bluetooth permissions the adapter is not queried, so available and enabled
        // both stay false.
        if (bluetoothGranted) {
            if ((bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()) != null) {
                bluetoothAvailable = true;
                bluetoothEnabled = bluetoothAdapter.isEnabled();
            }
        }

        // Check if Location Permissions Granted
        boolean locationPermissionGranted = true;
        boolean locationProviderAvailable = true;
        // Below Android M both location flags keep their default of true, so only the Bluetooth
        // checks decide readiness on older systems.
        if (ABConst.SDK >= Build.VERSION_CODES.M) {
            locationPermissionGranted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Either the network or the GPS provider being on is enough; a missing LocationManager
            // counts as no provider.
            locationProviderAvailable = locationManager != null && (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        }


        // Example: both permissions granted and an adapter present but switched off gives
        // BT_ENABLED false, so PERMISSIONS_OK is false even with location fully ready.
        boolean permissionsEnabled = bluetoothGranted && bluetoothAvailable && bluetoothEnabled && locationPermissionGranted &&
                locationProviderAvailable;

        // All six keys are put on every call, so callers can unbox get() on any key without a null
        // check.
        HashMap<String, Boolean> result = new HashMap<>();
        result.put(Permissions.PERMISSIONS_OK, permissionsEnabled);
        result.put(Permissions.BT_GRANTED, bluetoothGranted);
        result.put(Permissions.BT_AVAILABLE, bluetoothAvailable);
        result.put(Permissions.BT_ENABLED, bluetoothEnabled);
        result.put(Permissions.LOCATION_PERMISSION, locationPermissionGranted);
        result.put(Permissions.LOCATION_PROVIDER, locationProviderAvailable);
        return result;
    }


    /**
     * Keys to the Permissions Map returned when requesting permissions.
     */
    public static class Permissions {
        public static final String PERMISSIONS_OK = "permissions_ok";
        public static final String BT_GRANTED = "bluetooth_granted";
        public static final String BT_AVAILABLE = "bluetooth_available";
        public static final String BT_ENABLED = "bluetooth_enabled";
        public static final String LOCATION_PERMISSION = "location_permission";
        public static final String LOCATION_PROVIDER = "location_provider";
    }

}
