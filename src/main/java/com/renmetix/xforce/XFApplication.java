/*
 * Application subclass that sets up app-wide services at startup and acts as the data source the
 * firmware manager queries for versions, server URLs, intents and login rules. The constructor
 * stores the instance in a static field, and the static getters and other classes reach shared
 * state through it. onCreate builds the Bluetooth manager and geo monitor, installs the default
 * EventBus, and initialises user settings and the API client. Security PINs are kept per device
 * serial in a private preferences file. Most interface callbacks delegate to XFCommsManager or
 * XFAccountParentFragment, or return fixed values.
 */
package com.renmetix.xforce;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralsafen.abble.BLE.ABBLEDevice;
import com.ralsafen.abble.BLE.ABBluetoothManager;
import com.renmetix.xforce.RalsaFen.ABAPIClient;
import com.renmetix.xforce.RalsaFen.ABUserSettings;
import com.renmetix.xforce.RalsaFen.Firmware.ABFirmwareManager;
import com.renmetix.xforce.RalsaFen.Firmware.ABFirmwareUpdateActivity;
import com.renmetix.xforce.RalsaFen.Firmware.ABVerifySTM32Success;
import com.renmetix.xforce.Bluetooth.XFCommsManager;
import com.renmetix.xforce.Bluetooth.XFGeoStatusMonitor;
import com.renmetix.xforce.Bluetooth.XFOTAVarexDevice;
import com.renmetix.xforce.Bluetooth.XFVarexDevice;
import com.renmetix.xforce.Bluetooth.XFVerifySTM32Success;
import com.renmetix.xforce.Fragments.XFAccountParentFragment;
import com.renmetix.xforce.Notifications.XFEndApplication;
import com.jakewharton.threetenabp.AndroidThreeTen;

import org.greenrobot.eventbus.EventBus;

public class XFApplication extends Application implements ABFirmwareManager.DataSource
{
    private static final String TAG = "XFApplication";

    /**
     * Set in the constructor, so it is null until the framework creates the Application; every
     * static getter here dereferences it.
     */
    private static XFApplication self = null ;

    private ABBluetoothManager bluetoothManager ;
    private XFGeoStatusMonitor geoStatusMonitor;

    public XFApplication() {
        super();
        self = this;
    }

    public static XFApplication getApplication() {
        return self;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "ONCREATE");

        AndroidThreeTen.init(this);

        D.init(getResources());
        // The firmware manager gets this object as its data source during onCreate, so the
        // DataSource callbacks below can answer once the Application exists.
        ABFirmwareManager.getManager().setDataSource(this);
        bluetoothManager = ABBluetoothManager.create(this);
        ABFirmwareUpdateActivity.setDebugOn(D.isDebug());

        geoStatusMonitor = new XFGeoStatusMonitor();

        //Disable the default EventBus no-subscriber messages
        EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).installDefaultEventBus();

        ABUserSettings.getSettings().init(this, D.hashWithKV("pref.id", "xforce.default"));

        // Selects the API server; getFirmwareDownloadURL makes the same choice with the same
        // D.server calls, so the two must be kept in step.
        if (D.isLocalhostDebug()) {
            // When using localhost emmulator will look here:
            ABAPIClient.getClient().init(this, D.hashWithKV(
                    "api.base_url", D.server("http://10.0.2.2:8081") + "/api/mobile/",
                    "api.user_agent_name", "VendorMobile"));
        }
        else {
            ABAPIClient.getClient().init(this, D.hashWithKV(
                    "api.base_url", D.server("https://vendor.example") + "/api/mobile/",
                    "api.user_agent_name", "VendorMobile"));
        }
    }

    public static ABBluetoothManager getABBluetoothManager() {
        return getApplication().bluetoothManager;
    }

    public static XFGeoStatusMonitor getGeoStatusMonitor() {return getApplication().geoStatusMonitor;}

    /**
     * Reads the units preference as a string: only "1" maps to D.UNIT_IMPERIAL, and any other
     * value, including a missing key (default "0"), gives D.UNIT_METRIC.
     */
    public static int getUnitMode(){

        final String KEY_PREF_UNITS = "xf_pref_units";
        final String DEFAULT_STRING_VALUE = "0";

        String valueStr = PreferenceManager.getDefaultSharedPreferences(self).getString(KEY_PREF_UNITS, DEFAULT_STRING_VALUE);

        if ( valueStr.equals("1") )
            return D.UNIT_IMPERIAL;
        else
            return D.UNIT_METRIC;
    }

    ///////////////////////////////////////////////////////////////////////
    // Connectivity Methods
    ///////////////////////////////////////////////////////////////////////

    public boolean hasInternetConnection(){

        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and the null check turns
        // that into false.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Private preferences file that holds one PIN string per device, keyed by the serial id.
     */
    private static final String SECURITY_PREFS = "SECURITY_PREFS";
    /**
     * Compares the given PIN with the one stored for serialId using String.equals, so a null
     * securityPin never matches.
     */
    public boolean validateSecurityPin(String securityPin, String serialId){

        SharedPreferences sharedPref = getSharedPreferences(SECURITY_PREFS, Context.MODE_PRIVATE);
        String retreivedPin = sharedPref.getString(serialId, "");

        if (retreivedPin.equals(securityPin)) {
            return true;
        }
        else {
            return false;
        }
    }

    public void saveSecurityPin(String securityPin, String serialId){

        D.logd(TAG, "Saving security pin for serialId: " + serialId);

        SharedPreferences sharedPref = getSharedPreferences(SECURITY_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPref.edit();
        prefsEditor.putString(serialId, securityPin);
        // commit writes synchronously, so a validateSecurityPin call made right after this sees
        // the new PIN.
        prefsEditor.commit();
    }

    ///////////////////////////////////////////////////////////////////////
    // ABFirmwareManager.DataSource methods
    ///////////////////////////////////////////////////////////////////////

    @Override
    public String getSTM32FirmwareVersion() {
        // When D.isNoVarexDebug() is set, these version getters return fixed strings instead of
        // asking XFCommsManager.
        if ( D.isNoVarexDebug() )
            return "1.0.6";
        else
             return XFCommsManager.getManager().getFirmwareVersion();
    }

    @Override
    public String getNRF52FirmwareVersion() {
        if ( D.isNoVarexDebug() )
            return "001.001.001";
        else
            return XFCommsManager.getManager().getBtleVersion();
    }

    @Override
    public String getFirmwareDownloadURL() {
        // Appends the firmware path to the same D.server result that onCreate uses for the API
        // base URL.
        if (D.isLocalhostDebug()) {
            return D.server("http://10.0.2.2:8081") + "/api/get_firmware/";
        }
        else {
            return D.server("https://vendor.example") + "/api/get_firmware/";
        }
    }

    @Override
    public ABBluetoothManager getBluetoothManager() {
        return getABBluetoothManager();
    }

    /**
     * Posts XFEndApplication on the default EventBus; because onCreate turned off no-subscriber
     * events, nothing is logged or re-posted if no subscriber handles it.
     */
    @Override
    public void disconnectAndTerminateMainApplication() {

        // The main application is notified through EventBus

        EventBus.getDefault().post(new XFEndApplication());
    }

    @Override
    public Intent getReturnIntent() {
        return new Intent(this, XFMainActivity.class);
    }

    /**
     * Like the intent getters and getVerifySuccessObject, this builds a new instance on each call
     * rather than reusing one.
     */
    @Override
    public ABBLEDevice getOTADeviceProfile() {
        return new XFOTAVarexDevice();
    }

    /**
     * Returns the static instance, which is the same object as this once the constructor has run.
     */
    @Override
    public Context getAppContext() {return self;}

    @Override
    public boolean getIsLoggedIn() {
        return XFAccountParentFragment.isLoggedIn();
    }

    @Override
    public Intent getSignInIntent() {
        return new Intent(this, XFSignInActivity.class);
    }

    @Override
    public ABVerifySTM32Success getVerifySuccessObject() {

        return new XFVerifySTM32Success(new XFVarexDevice());
    }

    @Override
    public String getDeviceName() {
        return "VAREX";
    }

    /**
     * Both login flags are fixed to true.
     */
    @Override
    public boolean getDownloadRequiresLogin() {return true;}

    @Override
    public boolean getRequiresLogin() {
        return true;
    }
}
