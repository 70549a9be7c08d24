/*
 * Builds the settings screen from an XML preferences resource. Read-only entries show the app
 * build plus the device BTLE version, firmware and serial number from XFCommsManager. List entries
 * for units and band size show their current choice as the summary. Changes to those two keys come
 * back through the shared-preferences listener, which refreshes the summary and reposts the key as
 * an XFSettingChanged event. This fragment also receives XFSettingChanged and refreshes the device
 * summaries for the BTLE, MCU and serial keys. Both listeners are registered in onCreate and
 * released in onDestroy. A list header holds buttons that calibrate the valve or email the
 * diagnostic log buffer.
 */
package com.renmetix.xforce.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralsafen.abble.Views.ABActionButton;
import com.renmetix.xforce.Bluetooth.XFCommsManager;
import com.renmetix.xforce.D;
import com.renmetix.xforce.Notifications.XFSettingChanged;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Bars.XFNavigationBar;
import com.renmetix.xforce.XFColor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XFSettingsFragment extends XFModalFragment implements XFNavigationBar.Delegate, SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {

    /**
     * Stored values are strings holding the option index, matched against the list entries by
     * setSummaryOnListPref.
     */
    public static final String UNITS_KEY        = "xf_pref_units";
    public static final String UNIT_METRIC      = "0";
    public static final String UNIT_IMPERIAL    = "1";

    public static final String BAND_SIZE_KEY    = "xf_pref_band_size";
    public static final String BAND_SIZE_SMALL  = "0";
    public static final String BAND_SIZE_MEDIUM = "1";
    public static final String BAND_SIZE_LARGE  = "2";

    /**
     * Keys of the display-only screens; they also serve as the keys carried by XFSettingChanged
     * for device info refreshes.
     */
    public static final String BTLE_KEY         = "xf_pref_btle_version";
    public static final String MCU_KEY          = "xf_pref_mcu";
    public static final String SN_KEY           = "xf_pref_sn";

    XFNavigationBar navigationBar;
    ListView listView;
    Button calibrateValve, sendDiagLogs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The resource has to be loaded first, or every findPreference call below returns null and
        // its summary is skipped.
        addPreferencesFromResource(R.xml.settings_preferences);

        PreferenceScreen buildPref = (PreferenceScreen) findPreference("xf_pref_build_version"); //This one is just a review screen.
        if(buildPref != null) {
            buildPref.setSummary("Exampleco V1.3.5");
        }

        // The summary shows whatever XFCommsManager holds now; onNotification updates it when a
        // BTLE_KEY change is posted later.
        PreferenceScreen btlePref = (PreferenceScreen) findPreference(BTLE_KEY); //This one is just a review screen.
        if(btlePref != null) {
            btlePref.setSummary(XFCommsManager.getManager().getBtleVersion());
        }

        PreferenceScreen mcuPref = (PreferenceScreen) findPreference(MCU_KEY); //This one is just a review screen.
        if(mcuPref != null) {
            mcuPref.setSummary(XFCommsManager.getManager().getFirmwareVersion());
        }

        PreferenceScreen snPref = (PreferenceScreen) findPreference(SN_KEY); //This one is just a review screen.
        if(snPref != null) {
            snPref.setSummary(XFCommsManager.getManager().getSerialUID());
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Registered here so edits to units or band size update their summaries; onDestroy
        // unregisters it.
        prefs.registerOnSharedPreferenceChangeListener(this);

        ListPreference units = (ListPreference) findPreference(UNITS_KEY);
        if(units != null) {
            // A value that was never stored falls back to metric units, and band size falls back
            // to medium just below.
            setSummaryOnListPref(units, UNITS_KEY, UNIT_METRIC);
        }

        ListPreference size = (ListPreference) findPreference(BAND_SIZE_KEY);
        if(size != null) {
            setSummaryOnListPref(size, BAND_SIZE_KEY, BAND_SIZE_MEDIUM);
        }

        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.unregisterOnSharedPreferenceChangeListener(this);

        EventBus.getDefault().unregister(this);
    }

    private void setSummaryOnListPref(ListPreference pref, String key, String defValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The stored string is looked up among the list values, and the entry at that index
        // becomes the summary; e.g. a stored UNIT_IMPERIAL "1" shows the label of the entry whose
        // value is "1".
        int prefIndex = pref.findIndexOfValue(prefs.getString(key, defValue));
        pref.setSummary(pref.getEntries()[prefIndex]);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys are ignored. Events posted here carry the units or band size key, which
        // matches neither branch of this fragment's own subscriber, so only other subscribers act
        // on them.
        if(key.equals(UNITS_KEY) || key.equals(BAND_SIZE_KEY)) {
            ListPreference thePref = (ListPreference) findPreference(key);
            setSummaryOnListPref(thePref, key, UNIT_METRIC);
            EventBus.getDefault().post(new XFSettingChanged(key));
        }
    }

    @Override
    protected View onCreateContentView(FrameLayout frameLayout, LayoutInflater layoutInflater) {
        Activity context = getActivity();

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        navigationBar = new XFNavigationBar(context, XFNavigationBar.Action.BACK, XFNavigationBar.Action.NONE);
        navigationBar.setText(R.string.pref_settings);
        navigationBar.setDelegate(this);

        listView = new ListView(context);
        // android.R.id.list is the id the Android preference framework looks up to host its
        // preference rows in a custom view.
        listView.setId(android.R.id.list);

        mainLayout.addView(navigationBar, D.MATCH_PARENT, D.pxInt(D.NAV_BAR_SIZE_DP));
        mainLayout.addView(listView, new LinearLayout.LayoutParams(D.MATCH_PARENT, D.MATCH_PARENT, 1.0f));

        // add a header for the calibrate button
        LinearLayout topLayout = new LinearLayout(context);
        topLayout.setOrientation(LinearLayout.VERTICAL);
        calibrateValve = new ABActionButton(context, 0xff000000, XFColor.APP_RED);
        calibrateValve.setText("Calibrate Valve");
        calibrateValve.setMinimumWidth(D.pxInt(180));
        calibrateValve.setOnClickListener(this);

        // The same params object centres both buttons horizontally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(D.WRAP_CONTENT, D.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;

        sendDiagLogs = new ABActionButton(context, 0xff000000, XFColor.APP_RED);
        sendDiagLogs.setText("Send Diagnostic Logs");
        sendDiagLogs.setMinimumWidth(D.pxInt(180));
        sendDiagLogs.setOnClickListener(this);

        topLayout.addView(new View(getActivity()), D.MATCH_PARENT, D.pxInt(10));
        topLayout.addView(calibrateValve, params);
        topLayout.addView(new View(getActivity()), D.MATCH_PARENT, D.pxInt(10));
        topLayout.addView(sendDiagLogs, params);

        // As a header the buttons scroll with the preference rows as the list's first item;
        // setHeaderDividersEnabled(false) drops the divider under them.
        listView.addHeaderView(topLayout);
        listView.setHeaderDividersEnabled(false);

        return mainLayout;
    }

    @Override
    public void onClick(View view) {
        if(view == calibrateValve) {
            XFCommsManager.getManager().calibrateValve(0);
        }else if(view == sendDiagLogs) {
            // create an email intent
            Intent intent=new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","support@exampleco.example", null));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Varex Controller Log");
            intent.putExtra(Intent.EXTRA_TEXT, "--------------- START LOG please do not modify below this line ---------------\n"
                    + D.getCyclicBuffer() +
                    "\n --------------- END LOG please do not modify above this line ---------------\n\n\n"
                         + "Please enter specific issue encountered: ");
            startActivity(Intent.createChooser(intent, "Send email..."));
        }
    }

    @Override
    public boolean consumedBackPressed() {
        // The system back key takes the same path as the bar's back button, and returning true
        // reports the press as consumed.
        OnNavigationBarAction(navigationBar, XFNavigationBar.Action.BACK);
        return true;
    }

    @Override
    public void OnNavigationBarAction(XFNavigationBar bar, XFNavigationBar.Action action) {
        if(action == XFNavigationBar.Action.BACK) {
            fragmentListener.fragmentRequestsDismiss(this, null,true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotification(XFSettingChanged settingChanged) {
        // A BTLE_KEY event refreshes only the BTLE summary; an MCU_KEY or SN_KEY event refreshes
        // both the firmware and serial summaries.
        if(XFSettingsFragment.BTLE_KEY.equals(settingChanged.getKey())) {
            PreferenceScreen btlePref = (PreferenceScreen) findPreference(BTLE_KEY); //This one is just a review screen.
            if(btlePref != null) {
                btlePref.setSummary(XFCommsManager.getManager().getBtleVersion());
            }
        }else if(XFSettingsFragment.MCU_KEY.equals(settingChanged.getKey()) || XFSettingsFragment.SN_KEY.equals(settingChanged.getKey())) {
            PreferenceScreen mcuPref = (PreferenceScreen) findPreference(MCU_KEY); //This one is just a review screen.
            if(mcuPref != null) {
                mcuPref.setSummary(XFCommsManager.getManager().getFirmwareVersion());
            }

            PreferenceScreen snPref = (PreferenceScreen) findPreference(SN_KEY); //This one is just a review screen.
            if(snPref != null) {
                snPref.setSummary(XFCommsManager.getManager().getSerialUID());
            }
        }
    }
}
