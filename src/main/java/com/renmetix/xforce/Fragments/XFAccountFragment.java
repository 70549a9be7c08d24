/*
 * Builds the signed-in account screen as a scrolling column of grouped rows, and routes each tap.
 * Navigation rows open child screens through parentFragment, the units and band-size rows open an
 * item picker, and the calibrate row sends a command through XFCommsManager. A picker choice comes
 * back as an EventBus XFNotification. It is stored through XFAccountParentFragment's static
 * preference helpers, refreshes that row's value label and is pushed to the cloud. The sign-out
 * bar action asks for confirmation, clears the stored credentials and posts
 * XFLoginStateNotification so the parent swaps views. The parent sets parentFragment and then
 * calls init, which builds every view and registers for events.
 */
package com.renmetix.xforce.Fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renmetix.xforce.RalsaFen.ABAPIClient;
import com.renmetix.xforce.RalsaFen.ABUserSettings;
import com.renmetix.xforce.RalsaFen.Firmware.ABFirmwareManager;
import com.renmetix.xforce.RalsaFen.Notifications.ABFirmwareUpdate;
import com.renmetix.xforce.Bluetooth.XFCommsManager;
import com.renmetix.xforce.D;
import com.renmetix.xforce.Fragments.Dialogs.XFItemPickerFragment;
import com.renmetix.xforce.Notifications.XFLoginStateNotification;
import com.renmetix.xforce.Notifications.XFNotification;
import com.renmetix.xforce.Notifications.XFSettingChanged;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Bars.XFNavigationBar;
import com.renmetix.xforce.Views.Layout.XFLinearLayout;
import com.renmetix.xforce.Views.XFViewFactory;
import com.renmetix.xforce.XFColor;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives row taps, navigation bar actions and dialog button callbacks, and holds the row views
 * it needs to tell those taps apart.
 */
public class XFAccountFragment extends XFLinearLayout implements View.OnClickListener, XFNavigationBar.Delegate, DialogInterface.OnClickListener {
    /**
     * Assigned by XFAccountParentFragment before init. Every tap in onClick is ignored while it is
     * null, and the sign-out dialog is built on its activity.
     */
    public XFAccountParentFragment parentFragment = null;

    XFNavigationBar navigationBar;
    /**
     * Kept as fields so onClick can match the tapped view by identity. firmwareUpdate stays null
     * until onSettingChanged creates it.
     */
    View profile;
    View about;
    View firmwareUpdate;
    View units;
    View bandSize;
    View calibrate;
    View sendDlog;
    /**
     * Held so onSettingChanged can append the firmware row to this group after init has finished.
     */
    LinearLayout accountGroup;

    public XFAccountFragment(Context context) {
        super(context);
    }

    public void init(Context context) {
        // Registration lets onNotification and onFirmwareUpdate receive events on the main thread
        // while this view exists; onDetachedFromWindow ends it when the parent discards the view.
        EventBus.getDefault().register(this);
        setOrientation(LinearLayout.VERTICAL);

        navigationBar = new XFNavigationBar(context, XFNavigationBar.Action.NONE, XFNavigationBar.Action.SIGN_OUT);
        navigationBar.setText("ACCOUNT");
        navigationBar.setDelegate(this);
        // The bar gets a fixed height, and the scroll view added at the end takes whatever space
        // remains below it.
        this.addView(navigationBar, D.MATCH_PARENT, D.pxInt(D.NAV_BAR_SIZE_DP));

        ScrollView scrollview = new ScrollView(context);
        LinearLayout vlayout = new LinearLayout(context);
        vlayout.setOrientation(LinearLayout.VERTICAL);
        vlayout.setPadding(0, D.pxInt(25), 0, 0);
        scrollview.addView(vlayout);

        accountGroup = new LinearLayout(context);
        accountGroup.setOrientation(LinearLayout.VERTICAL);
        accountGroup.setBackgroundColor(XFColor.MATT_BLACK);

        profile = XFViewFactory.getControlLabel(context, "Profile", this);
        about = XFViewFactory.getControlLabel(context, "About", this);

        accountGroup.addView(XFViewFactory.getDivider(context, false));
        accountGroup.addView(profile, D.MATCH_PARENT, D.WRAP_CONTENT);
        accountGroup.addView(XFViewFactory.getDivider(context, true));
        accountGroup.addView(about, D.MATCH_PARENT, D.WRAP_CONTENT);
        accountGroup.addView(XFViewFactory.getDivider(context, false));

        // The firmware row exists only when OTA updates are supported, now or once the box's BTLE
        // version arrives. Until then firmwareUpdate stays null, which onFirmwareUpdate and onClick
        // tolerate.
        onSettingChanged(null);

        LinearLayout unitsGroup = new LinearLayout(context);
        unitsGroup.setOrientation(LinearLayout.VERTICAL);
        unitsGroup.setBackgroundColor(XFColor.MATT_BLACK);

        // The stored preference codes are turned into label text here. For example, a units code
        // of "1" shows IMPERIAL and a band code of "2" shows LARGE.
        String unitTitle = unitTitle();
        units = XFViewFactory.getControlLabelCustom(context, "UNITS", XFViewFactory.getLabel(context, unitTitle, true), this);
        String bandSizeTitle = bandSizeTitle();
        bandSize = XFViewFactory.getControlLabelCustom(context, "BAND SIZE", XFViewFactory.getLabel(context, bandSizeTitle,true), this);

        unitsGroup.addView(XFViewFactory.getDivider(context, false));
        // Both setting rows are a fixed 64dp tall, unlike the wrap-content rows in the other
        // groups.
        unitsGroup.addView(units, D.MATCH_PARENT, D.pxInt(64));
        unitsGroup.addView(XFViewFactory.getDivider(context, true));
        unitsGroup.addView(bandSize, D.MATCH_PARENT, D.pxInt(64));
        unitsGroup.addView(XFViewFactory.getDivider(context, false));


        LinearLayout calibrateGroup = new LinearLayout(context);
        calibrateGroup.setOrientation(LinearLayout.VERTICAL);
        calibrateGroup.setBackgroundColor(XFColor.MATT_BLACK);

        calibrate = XFViewFactory.getActionLabel(context, "CALIBRATE VALVE", this);

        calibrateGroup.addView(XFViewFactory.getDivider(context, false));
        calibrateGroup.addView(calibrate, D.MATCH_PARENT, D.WRAP_CONTENT);
        calibrateGroup.addView(XFViewFactory.getDivider(context, false));

        LinearLayout dlogGroup = new LinearLayout(context);
        dlogGroup.setOrientation(LinearLayout.VERTICAL);
        dlogGroup.setBackgroundColor(XFColor.MATT_BLACK);

        sendDlog = XFViewFactory.getActionLabel(context, "SEND DIAGNOSTICS LOG", this);

        dlogGroup.addView(XFViewFactory.getDivider(context, false));
        dlogGroup.addView(sendDlog, D.MATCH_PARENT, D.WRAP_CONTENT);
        dlogGroup.addView(XFViewFactory.getDivider(context, false));


        // Height of the blank spacer views placed between the groups and after the last group.
        int padding = D.pxInt(48);

        ImageView logoView = new ImageView(context);
        logoView.setImageResource(R.drawable.img_xforce_logo);
        // FIT_XY stretches the logo to fill the row width minus its 30dp side padding, without
        // keeping the image's aspect ratio.
        logoView.setScaleType(ImageView.ScaleType.FIT_XY);
        logoView.setPadding(D.pxInt(30), 0, D.pxInt(30), D.pxInt(25));

        vlayout.addView(logoView, D.MATCH_PARENT, D.WRAP_CONTENT);
        vlayout.addView(accountGroup, D.MATCH_PARENT, D.WRAP_CONTENT);
        vlayout.addView(new View(context), D.MATCH_PARENT, padding);
        vlayout.addView(unitsGroup, D.MATCH_PARENT, D.WRAP_CONTENT);
        vlayout.addView(new View(context), D.MATCH_PARENT, padding);
        vlayout.addView(calibrateGroup, D.MATCH_PARENT, D.WRAP_CONTENT);
        vlayout.addView(new View(context), D.MATCH_PARENT, padding);
        vlayout.addView(dlogGroup, D.MATCH_PARENT, D.WRAP_CONTENT);
        vlayout.addView(new View(context), D.MATCH_PARENT, padding);

        // A weight of 1 lets the scroll view fill the height left under the navigation bar.
        this.addView(scrollview, new LinearLayout.LayoutParams(D.MATCH_PARENT, D.MATCH_PARENT, 1.0f));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the register call in init. The parent removes the old view whenever it
        // rebuilds the account screen, so a discarded instance stops receiving events.
        EventBus.getDefault().unregister(this);
    }

    private String unitTitle() {
        String currentUnit = XFAccountParentFragment.getUnitsValue();
        // Any code other than "0" or "1" produces an empty label.
        if (currentUnit.equals("0")) {
            return "METRIC";
        } else if (currentUnit.equals("1")) {
            return "IMPERIAL";
        }
        return "";
    }
    private String bandSizeTitle() {
        String currentBandSize = XFAccountParentFragment.getBandSizeValue();
        // getBandSizeValue returns "1" when nothing is stored, so the default label is MEDIUM.
        if (currentBandSize.equals("0")) {
            return "SMALL";
        } else if (currentBandSize.equals("1")) {
            return "MEDIUM";
        } else if (currentBandSize.equals("2")) {
            return "LARGE";
        }
        return "";
    }

    @Override
    public void onClick(View v) {
        if (parentFragment == null)
            return;

        if (v == profile) {
            XFProfileFragment profileFragment = new XFProfileFragment();
            profileFragment.parentFragment = parentFragment;
            parentFragment.showChildFragment(profileFragment);
        } else if (v == about) {
            XFAboutFragment aboutFragment = new XFAboutFragment();
            aboutFragment.parentFragment = parentFragment;
            parentFragment.showChildFragment(aboutFragment);
        } else if (v == firmwareUpdate) {
            XFFirmwareUpdateFragment firmwareFragment = new XFFirmwareUpdateFragment();
            firmwareFragment.parentFragment = parentFragment;
            parentFragment.showChildFragment(firmwareFragment);
        } else if (v == calibrate) {
            XFCommsManager.getManager().calibrateValve(0);
            // The toast appears as soon as the command is handed off. It does not wait for the
            // calibration to finish.
            Toast.makeText(getContext(), "Valve calibration started.", Toast.LENGTH_SHORT).show();
        } else if (v == sendDlog) {
            XFDLogFragment dlogFragment = new XFDLogFragment();
            dlogFragment.parentFragment = parentFragment;
            parentFragment.showChildFragment(dlogFragment);
        } else if (v == units) {
            ArrayList<XFItemPickerFragment.Item> values = new ArrayList<>();

            // The item positions equal the stored codes, so the stored code parsed as an int on
            // the next line is the position of the current choice.
            values.add(new XFItemPickerFragment.Item("Metric", "0"));
            values.add(new XFItemPickerFragment.Item("Imperial", "1"));

            // The "userUnits" key comes back as fragmentKey in the selection bundle, which is how
            // onNotification tells the two pickers apart.
            XFItemPickerFragment picker = XFItemPickerFragment.newInstance("UNITS", values, Integer.valueOf(XFAccountParentFragment.getUnitsValue()), "userUnits");

            picker.show(parentFragment.getFragmentManager(), "ItemPicker");
        } else if (v == bandSize) {
            ArrayList<XFItemPickerFragment.Item> values = new ArrayList<>();

            values.add(new XFItemPickerFragment.Item("Small", "0"));
            values.add(new XFItemPickerFragment.Item("Medium", "1"));
            values.add(new XFItemPickerFragment.Item("Large", "2"));

            XFItemPickerFragment picker = XFItemPickerFragment.newInstance("BAND SIZE", values, Integer.valueOf(XFAccountParentFragment.getBandSizeValue()), "userBandSize");

            picker.show(parentFragment.getFragmentManager(), "ItemPicker");
        }
    }

    private void processSignOut() {
        //Process the sign out and clean up settings
        ABUserSettings settings = ABUserSettings.getSettings();
        // The token goes into the request payload before auth.jwt is cleared, so the signout call
        // still carries it.
        HashMap auth = D.hashWithKV("auth", settings.getJWT());
        settings.setString("auth.id", null);
        settings.setString("auth.jwt", null);

        // Posted before the network call, so the parent switches to the logged-out views without
        // waiting on the server.
        EventBus.getDefault().post(new XFLoginStateNotification());

        HashMap request = ABAPIClient.getClient().makeRequest("signout", auth);
        // EmptyResponder ignores whatever reply comes back, and the UI does not depend on it.
        ABAPIClient.getClient().sendJSONObject(request, new ABAPIClient.EmptyResponder());
    }

    @Override
    public void OnNavigationBarAction(XFNavigationBar navigationBar, XFNavigationBar.Action action) {
        // SIGN_OUT is the only action handled; the bar was built with NONE as its other action.
        if (action == XFNavigationBar.Action.SIGN_OUT) {
            AlertDialog.Builder builder = new AlertDialog.Builder(parentFragment.getActivity());
            builder.setTitle("Sign Out");
            builder.setMessage("This will remove access to your Matrix and Geo mode cloud presets and regions. You will still have normal control of your Varex SmartBox and its current configuration.");
            builder.setPositiveButton("SIGN OUT", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Credentials are cleared only when the positive button is pressed. CANCEL
                    // just closes the dialog.
                    processSignOut();
                }
            });

            builder.setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    //#region Standard android for Dialog.OnClickListener
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
    //#endregion

    //#region EventBus Methods
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotification(XFNotification notification) {
        // Other notification names, and selections without a userInfo bundle, are ignored.
        if ("NOTIF_ITEMDIALOG_SELECTION".equals(notification.getNotification()) && notification.getUserInfo() != null) {
            Bundle bundle = notification.getUserInfo();
            if (bundle.getString("fragmentKey", "").equals("userUnits")) {
                // Any non-zero index maps to imperial. For example, value 1 becomes
                // "units_imperial", storeUnitValue saves "1", and the label then reads IMPERIAL.
                String value = bundle.getInt("value") == 0 ? "units_metric" : "units_imperial";

                XFAccountParentFragment.storeUnitValue(value);
                if (units != null) {
                    // The row's value label is found by R.id.xf_regions_switch. If that id is not
                    // inside the row, the label text is left unchanged.
                    TextView textView = units.findViewById(R.id.xf_regions_switch);
                    if (textView != null) {
                        textView.setText(unitTitle());
                    }
                }
            } else if (bundle.getString("fragmentKey", "").equals("userBandSize")) {
                int value = bundle.getInt("value");

                // Only 0, 1 and 2 are stored. Any other int leaves the setting as it was, so the
                // label shows the previous choice.
                XFAccountParentFragment.storeBandSizeValue(value);
                if (bandSize != null) {
                    TextView textView = bandSize.findViewById(R.id.xf_regions_switch);
                    if (textView != null) {
                        textView.setText(bandSizeTitle());
                    }
                }
            }

            // This runs for any selection notification that has userInfo, whatever its key. It
            // sends {"req": {"req": "user", "cmd": "profile_update_settings", "data": settings}}
            // built from the current preferences.
            HashMap container = D.hashWithKV("req", "user", "cmd", "profile_update_settings", "data", XFAccountParentFragment.userVarexSettingsAsMap());
            HashMap request = D.hashWithKV("req", container);
            HashMap jsonobj = ABAPIClient.getClient().makeRequest("user_request", request);
            ABAPIClient.getClient().sendJSONObject(jsonobj, new ABAPIClient.EmptyResponder());
        }
    }

    /**
     * Accepts null, as init does. The firmware row is added once, at the end of the first group,
     * when getSupportsOTAUpdates() holds, whatever the setting that changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSettingChanged(XFSettingChanged settingChanged) {
        if (firmwareUpdate == null && XFCommsManager.getManager().getSupportsOTAUpdates()) {
            firmwareUpdate = XFViewFactory.getSubtitledLabel(getContext(), "Firmware Update", "update is available", this);

            // Sets the warning's visibility before the row is added, so the row is never shown in
            // the wrong state.
            onFirmwareUpdate(null);
            accountGroup.addView(firmwareUpdate, D.MATCH_PARENT, D.WRAP_CONTENT);
            accountGroup.addView(XFViewFactory.getDivider(getContext(), false));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirmwareUpdate(ABFirmwareUpdate notification) {
        if (firmwareUpdate != null) {
            // The view with id xf_generic_view_1 inside the row is shown only while
            // ABFirmwareManager reports an available update, and is GONE otherwise. A null
            // notification, as sent from onSettingChanged, simply re-reads that state.
            View warningView = firmwareUpdate.findViewById(R.id.xf_generic_view_1);
            if (warningView != null) {
                if (ABFirmwareManager.getManager().hasAvailableUpdate())
                    warningView.setVisibility(View.VISIBLE);
                else
                    warningView.setVisibility(View.GONE);
            }
        }
    }

    //#endregion
}
