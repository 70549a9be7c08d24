package com.jalvavex.jalvavex.BLE;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.support.annotation.NonNull;

import com.jalvavex.jalvavex.ABConst;

import java.util.HashMap;

/**
 * Reports which Bluetooth and location requirements the device currently meets, keyed by the
 * Permissions strings.
 */
public class ABPermissionsManager {

    /**
     * Returns a singleton instance of this class.
     * @return Singleton instance of this class
     */
    public static ABPermissionsManager sharedManager() {
        return SharedManagerHolder.instance;
    }

    /**
     * The holder class is loaded on the first call to sharedManager, so the JVM creates and
     * initialises the instance once, lazily, without explicit locking.
     */
    private static class SharedManagerHolder {
        private static final ABPermissionsManager instance = new ABPermissionsManager();

        static {
            instance.initialize();
        }
    }

    // Class "keys"

    public static class Permissions {
        // Globals
        public static final String PERMISSIONS_OK = "permissions_ok";
        // Bluetooth
        public static final String BT_GRANTED = "bluetooth_granted";
        public static final String BT_AVAILABLE = "bluetooth_available";
        public static final String BT_ENABLED = "bluetooth_enabled";
        // Location
        public static final String LOCATION_PERMISSION = "location_permission";
        public static final String LOCATION_PROVIDER = "location_provider";
    }

    /**
     * Private constructor for singleton instance of this class.
     */
    private ABPermissionsManager() {
    }

    private void initialize() {

    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Prevent cloning of this singleton class
        super.clone();
        // This class is not Cloneable, so super.clone already throws. The explicit throw covers a
        // subclass that is Cloneable.
        throw new CloneNotSupportedException();
    }

    /**
     * TargetApi covers checkSelfPermission. The SDK check below keeps that call from running on
     * older versions.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public HashMap<String, Boolean> getGrantedPermissionsMap(@NonNull Context applicationContext) {
        // Always returns a new map with all six keys set.
        PackageManager packageManager = applicationContext.getPackageManager();
        // Potential permission map
        HashMap<String, Boolean> permissionStatus = new HashMap<>();

        // Bluetooth
        boolean hasBluetoothPermissions = packageManager.checkPermission(Manifest.permission.BLUETOOTH, applicationContext.getPackageName()) == PackageManager.PERMISSION_GRANTED &&
                packageManager.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, applicationContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        BluetoothAdapter bluetoothAdapter;
        boolean hasBluetoothAdapter = false;
        boolean bluetoothIsEnabled = false;

        // Location
        boolean hasLocationPermission;
        boolean canReceiveLocations = false;

        // Check if bluetooth permissions are OK
        if (hasBluetoothPermissions && (bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()) != null) {
            hasBluetoothAdapter = true;
            bluetoothIsEnabled = bluetoothAdapter.isEnabled();
        }

        // From Android M (23) on, the location permission is checked at runtime and a system
        // location provider must be enabled. Below M, both are treated as granted.
        if (ABConst.SDK >= Build.VERSION_CODES.M) {
            hasLocationPermission = applicationContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // A user could have disabled system location services
            LocationManager locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                // Either the network or the GPS provider is enough. A missing LocationManager
                // counts as no provider.
                canReceiveLocations = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        } else {
            hasLocationPermission = true;
            canReceiveLocations = true;
        }

        // All permissions met?
        boolean allPermissionsMet = hasBluetoothPermissions && hasBluetoothAdapter && bluetoothIsEnabled && hasLocationPermission && canReceiveLocations;

        // Populate data into HashMap
        permissionStatus.put(Permissions.PERMISSIONS_OK, allPermissionsMet);
        permissionStatus.put(Permissions.BT_GRANTED, hasBluetoothPermissions);
        permissionStatus.put(Permissions.BT_AVAILABLE, hasBluetoothAdapter);
        permissionStatus.put(Permissions.BT_ENABLED, bluetoothIsEnabled);
        permissionStatus.put(Permissions.LOCATION_PERMISSION, hasLocationPermission);
        permissionStatus.put(Permissions.LOCATION_PROVIDER, canReceiveLocations);

        return permissionStatus;
    }

}
