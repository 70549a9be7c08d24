/*
 * Hosts the account tab and decides, from whether a non-empty JWT is stored, which of two stacked
 * FrameLayouts is visible. One holds sign-up and log-in buttons and the other holds an
 * XFAccountFragment view. Between onCreate and onDestroy it listens for XFLoginStateNotification
 * on the main thread, and rebuilds the visible side only when the login state actually flips. Its
 * static helpers keep the units and band-size settings in default SharedPreferences as string
 * codes, store login responses and build the settings payload for the cloud. This screen and
 * XFAccountFragment therefore read and write the same keys.
 */
package com.renmetix.xforce.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.renmetix.xforce.RalsaFen.ABAPIClient;
import com.renmetix.xforce.RalsaFen.ABUserSettings;
import com.renmetix.xforce.D;
import com.renmetix.xforce.GeoHelpers.XFPresetsManager;
import com.renmetix.xforce.Notifications.XFLoginStateNotification;
import com.renmetix.xforce.Notifications.XFSettingChanged;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Buttons.XFActionButton;
import com.renmetix.xforce.Views.Layout.XFModalLayout;
import com.renmetix.xforce.XFApplication;
import com.renmetix.xforce.XFColor;
import com.renmetix.xforce.XFMainActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XFAccountParentFragment extends XFFragment implements View.OnClickListener {
    public static final String TAG = "XFAccountParentFragment";

    XFModalLayout rootLayout;
    FrameLayout rootNoUserLayout;
    FrameLayout rootUserLayout;
    XFActionButton loginBtn;
    XFActionButton signUpBtn;
    /**
     * The login state the views were last built for, compared against isLoggedIn() on each
     * notification.
     */
    private boolean isCurrentlyLoggedIn = false;

    public static boolean isLoggedIn() {
        String jwt = ABUserSettings.getSettings().getJWT();
        // A null or empty token counts as logged out.
        return jwt != null && jwt.length() > 0;
    }

    //#region EventBus Methods
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotification(XFLoginStateNotification notification) {
        boolean isLoggedIn = isLoggedIn();
        // Repeated notifications with an unchanged state do nothing, so the account view is not
        // torn down and rebuilt each time one is posted.
        if (isLoggedIn != isCurrentlyLoggedIn) {
            isCurrentlyLoggedIn = isLoggedIn;

            // Both layouts are hidden first and then one is shown, so exactly one is visible after
            // a flip.
            rootNoUserLayout.setVisibility(View.GONE);
            rootUserLayout.setVisibility(View.GONE);

            if (isCurrentlyLoggedIn) {
                rootUserLayout.setVisibility(View.VISIBLE);
                loadAccountViews(getActivity());
            } else {
                rootNoUserLayout.setVisibility(View.VISIBLE);
                loadNoAccountViews(getActivity());
            }
        }
    }
    //#endregion

    //#region Android Fragment Life Cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate rather than on resume means notifications arrive for the whole
        // life of the fragment, not only while it is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        D.logd(TAG, "onCreateview");
        Activity activity = getActivity();
        // Seeding the cache here means the first notification matching the current state is
        // ignored.
        isCurrentlyLoggedIn = isLoggedIn();

        rootLayout = new XFModalLayout(activity);
        rootLayout.setPadding(0,0,0,0);
        rootLayout.setId(View.generateViewId());

        rootNoUserLayout = new FrameLayout(activity);
        rootUserLayout = new FrameLayout(activity);

        rootNoUserLayout.setVisibility(View.GONE);
        rootUserLayout.setVisibility(View.GONE);

        rootLayout.addView(rootNoUserLayout, D.MATCH_PARENT, D.MATCH_PARENT);
        rootLayout.addView(rootUserLayout, D.MATCH_PARENT, D.MATCH_PARENT);

        if (!isCurrentlyLoggedIn) {
            rootNoUserLayout.setVisibility(View.VISIBLE);
            loadNoAccountViews(activity);
        } else {
            rootUserLayout.setVisibility(View.VISIBLE);
            loadAccountViews(activity);
        }

        return rootLayout;
    }

    @Override
    protected ViewGroup getRootLayout() {
        return rootLayout;
    }
    //#endregion

    //#region Views
    private void loadNoAccountViews(Context context) {
        // Clearing first keeps repeated login and logout flips from stacking copies of the
        // inflated layout.
        rootNoUserLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        inflater.inflate(R.layout.fragment_no_account, rootNoUserLayout, true);

        // The search starts from rootLayout and finds the button container that came from the
        // fragment_no_account layout just inflated.
        LinearLayout btnContainer = rootLayout.findViewById(R.id.xf_button_container);

        XFActionButton signUpButton = new XFActionButton(context, XFColor.APP_RED, Color.WHITE);
        signUpButton.setText("SIGN UP");
        signUpButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        signUpButton.setOnClickListener(this);
        // The fields hold the newest buttons, and onClick compares against them by identity.
        signUpBtn = signUpButton;

        btnContainer.addView(signUpButton, D.MATCH_PARENT, D.pxInt(64));
        btnContainer.addView(new View(context), D.MATCH_PARENT, D.pxInt(10));

        XFActionButton loginButton = new XFActionButton(context, XFColor.APP_RED, XFColor.APP_RED, XFActionButton.Style.OUTLINE);
        loginButton.setText("LOG IN");
        loginButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        loginButton.setOnClickListener(this);

        loginBtn = loginButton;
        btnContainer.addView(loginButton, D.MATCH_PARENT, D.pxInt(64));
    }

    private void loadAccountViews(Context context) {
        // Removing the old account view detaches it, and its onDetachedFromWindow unregisters it
        // from the bus.
        rootUserLayout.removeAllViews();

        XFAccountFragment accountFragment = new XFAccountFragment(context);
        // Set before init so the new view's taps and dialogs can reach this fragment.
        accountFragment.parentFragment = this;
        accountFragment.init(context);

        rootUserLayout.addView(accountFragment, D.MATCH_PARENT, D.MATCH_PARENT);
    }
    //#endregion

    //#region Standard android for View.OnClickListener
    @Override
    public void onClick(View v) {
        if (loginBtn == v) {
            Activity activity = getActivity();
            // Nothing happens unless the host activity is an XFMainActivity.
            if (activity instanceof XFMainActivity) {
                XFSignInFragment fragment = new XFSignInFragment();
                ((XFMainActivity) activity).showModalFragment(fragment);
            }
        } else if (signUpBtn == v) {
            Activity activity = getActivity();
            if (activity instanceof XFMainActivity) {
                XFSignUpFragment fragment = new XFSignUpFragment();
                ((XFMainActivity) activity).showModalFragment(fragment);
            }
        }
    }
    //#endregion

    //#region Convenience Operators

    public static HashMap userVarexSettingsAsMap() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XFApplication.getApplication());

        // The defaults are band "1" and units "0". For example, stored units "1" and band "2" give
        // {units: "imperial", band_size: 2, manual_mode: ...}.
        int bandSize = Integer.valueOf(preferences.getString("xf_pref_band_size", "1")).intValue();
        String units = preferences.getString("xf_pref_units", "0").equals("0") ? "metric": "imperial";

        Object manualMap = XFPresetsManager.getManager().manualModeDataAsJSON();
        return D.hashWithKV("units", units, "band_size", bandSize, "manual_mode", manualMap);
    }

    public static HashMap extractResponseMapForCmd(String cmd, ArrayList responses) {
        return ABAPIClient.extractResponseMapForCmd(cmd, responses, new XFLoginStateNotification());
    }

    public static void storeLoginResponse(HashMap map) {
        XFApplication.getApplication();

        // user_id must be present as an Integer. A missing key throws NullPointerException when it
        // is unboxed.
        int userId = ((Integer)map.get("user_id")).intValue();
        String jwt = (String)map.get("JWT");

        ABUserSettings.getSettings().setString("auth.id", String.valueOf(userId));
        ABUserSettings.getSettings().setString("auth.jwt", jwt);

        HashMap userConfig = (HashMap)map.get("user_config");
        // user_config is optional. Without it, only the credentials are stored.
        if (userConfig != null) {
            String units = (String) userConfig.get("units");
            // When user_config is present, band_size must be present as an Integer for the same
            // unboxing reason.
            int bandSize = ((Integer) userConfig.get("band_size")).intValue();
            storeUnitValue(units);
            storeBandSizeValue(bandSize);

            // The manual-mode presets arrive as a JSON string. They are parsed into integers and
            // then written out through XFPresetsManager.
            ArrayList<Integer> manualPresets = XFPresetsManager.getManager().manualModeDataFromJSON((String)userConfig.get("manual_mode_json"));
            XFPresetsManager.getManager().writeManualModePresetsToVarex(manualPresets);
        }

        // Posted after the credentials and settings are stored, so listeners see isLoggedIn() true.
        EventBus.getDefault().post(new XFLoginStateNotification());
    }

    public static String getUnitsValue() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XFApplication.getApplication());
        // An unset preference reads as "0", which every reader treats as metric.
        return preferences.getString("xf_pref_units", "0");
    }
    public static String getBandSizeValue() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XFApplication.getApplication());
        // An unset preference reads as "1", which is MEDIUM.
        return preferences.getString("xf_pref_band_size", "1");
    }

    public static void storeUnitValue(String unit) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XFApplication.getApplication());
        // Only the two unit tokens change the preference. Any other value, including null, leaves
        // it as it was but still posts XFSettingChanged, which XFAccountFragment uses to add its
        // firmware row.
        if (unit != null && unit.equals("units_metric")) {
            preferences.edit().putString("xf_pref_units", "0").apply();
        } else if (unit != null && unit.equals("units_imperial")) {
            preferences.edit().putString("xf_pref_units", "1").apply();
        }
        EventBus.getDefault().post(new XFSettingChanged("xf_pref_units"));
    }

    public static void storeBandSizeValue(int size) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(XFApplication.getApplication());
        // Only 0, 1 and 2 are written; other sizes are ignored. Unlike storeUnitValue, it posts no
        // XFSettingChanged.
        if (size == 0) {
            preferences.edit().putString("xf_pref_band_size", "0").apply();
        } else if (size == 1) {
            preferences.edit().putString("xf_pref_band_size", "1").apply();
        } else if (size == 2) {
            preferences.edit().putString("xf_pref_band_size", "2").apply();
        }
    }

    public static void sendSettingsToCloud() {
        // Nothing is sent without a stored token.
        if (!isLoggedIn())
            return;

        HashMap container = D.hashWithKV("req", "user", "cmd", "profile_update_settings", "data", XFAccountParentFragment.userVarexSettingsAsMap());
        HashMap request = D.hashWithKV("req", container);
        HashMap jsonobj = ABAPIClient.getClient().makeRequest("user_request", request);
        // The same payload shape XFAccountFragment sends, but with a null responder instead of
        // EmptyResponder.
        ABAPIClient.getClient().sendJSONObject(jsonobj, null);
    }

    public static AlertDialog getServiceErrorDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The OK button has no listener; Android closes the dialog when it is tapped. The dialog
        // is returned unshown, so the caller must call show().
        builder.setNeutralButton(android.R.string.ok, null);
        builder.setTitle("Service Issues");
        builder.setMessage("We apologise for the inconvenience but we can't currently connect to our services. Please try again soon or contact our support if issues persist.");
        return builder.create();
    }

    public static AlertDialog getOkDialog(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setNeutralButton(android.R.string.ok, null);
        builder.setTitle(title);
        builder.setMessage(message);
        return builder.create();
    }

    //#endregion

    @Override
    public boolean consumedBackPressed() {
        // The base class gets the first chance to handle back. Otherwise an open child fragment is
        // dismissed, and false lets the host handle back normally.
        if (super.consumedBackPressed()) {
            return true;
        } else if (childFragment != null) {
            dismissChildFragment(true);
            return true;
        }
        return false;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }
}
