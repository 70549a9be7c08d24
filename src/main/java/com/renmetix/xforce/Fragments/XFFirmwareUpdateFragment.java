/*
 * Builds a firmware update screen in code: a navigation bar above a form area that first shows a
 * "checking" spinner. On the first resume it starts an update check through the firmware manager
 * singleton. The result comes back as an ABFirmwareUpdate event on the main thread, which clears
 * the form and rebuilds it in one of three ways: a test-condition panel, an update-available panel
 * with patch notes, or an up-to-date check mark. Both update panels end with an install button
 * that opens a disclaimer dialog, and that dialog's positive button launches the update activity.
 * Events only arrive between onResume and onPause, because registration with the event bus is tied
 * to those two calls.
 */
package com.renmetix.xforce.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renmetix.xforce.RalsaFen.Firmware.ABFirmwareManager;
import com.renmetix.xforce.RalsaFen.Firmware.ABFirmwareUpdateActivity;
import com.renmetix.xforce.RalsaFen.Firmware.ABNRF52Firmware;
import com.renmetix.xforce.RalsaFen.Firmware.ABSTM32Firmware;
import com.renmetix.xforce.RalsaFen.Firmware.ABTestCondition;
import com.renmetix.xforce.RalsaFen.Notifications.ABFirmwareUpdate;
import com.renmetix.xforce.D;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Bars.XFNavigationBar;
import com.renmetix.xforce.Views.Buttons.XFActionButton;
import com.renmetix.xforce.Views.Layout.XFModalLayout;
import com.renmetix.xforce.XFApplication;
import com.renmetix.xforce.XFColor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One instance serves as the navigation delegate, the install button's click listener and the
 * disclaimer's button listener. Any view that is given this as its listener will open the
 * disclaimer.
 */
public class XFFirmwareUpdateFragment extends XFFragment implements XFNavigationBar.Delegate, View.OnClickListener, DialogInterface.OnClickListener {

    XFNavigationBar navigationBar;
    XFModalLayout rootLayout;
    LinearLayout formLayout;

    /**
     * Keeps the update check to once per fragment instance, however often the fragment resumes.
     */
    private boolean hasRequestedInfo = false;

    public XFFirmwareUpdateFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context context = getActivity();

        //  Root layout
        rootLayout = new XFModalLayout(context);
        rootLayout.setPadding(0,0,0,0);
        // getRootLayout returns this layout, and showChildFragment uses its id as the container
        // for child fragments. The layout therefore needs a real id.
        rootLayout.setId(View.generateViewId());
        rootLayout.setBackgroundColor(Color.BLACK);
        rootLayout.setDummyTouchListener();

        //  Navigation bar
        navigationBar = new XFNavigationBar(context,
                XFNavigationBar.Action.BACK,
                XFNavigationBar.Action.NONE);
        navigationBar.setText("FIRMWARE UPDATE");
        navigationBar.setDelegate(this);

        //  Add to container
        LinearLayout wrapperLayout = new LinearLayout(context);
        wrapperLayout.setOrientation(LinearLayout.VERTICAL);
        wrapperLayout.addView(navigationBar, D.MATCH_PARENT, D.pxInt(D.NAV_BAR_SIZE_DP));

        //  Create the linear layout
        formLayout = new LinearLayout(context);
        formLayout.setOrientation(LinearLayout.VERTICAL);
        // Leaves 48dp of space between the navigation bar and whatever the form holds: the
        // spinner, or the views built later.
        formLayout.setPadding(0, D.pxInt(48), 0, 0);

        //  Add valve spinner
        LayoutInflater inflater2 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater2 != null) {


            // With attachToRoot set to true, inflate returns formLayout itself rather than the
            // inflated view. The findViewById below therefore searches the whole form subtree for
            // the label.
            View view = inflater2.inflate(R.layout.view_progress_spinner, formLayout, true);

            if (view != null) {
                TextView textLabel = view.findViewById(R.id.xf_connecting_label);
                if (textLabel != null) {
                    textLabel.setText("Checking for update...");
                    textLabel.setVisibility(View.VISIBLE);
                }
            }
        }

        //  Add the form layout
        wrapperLayout.addView(formLayout, new LinearLayout.LayoutParams(D.MATCH_PARENT,
                D.MATCH_PARENT,
                1.0f));

        // The form layout was added with weight 1, so it fills all the height left under the
        // fixed-height navigation bar.
        rootLayout.addView(wrapperLayout, D.MATCH_PARENT, D.MATCH_PARENT);


        // Returns its own root and never calls super.onCreateView, so the base class's root layout
        // is never created. The getRootLayout override below makes the base class helpers use this
        // layout instead.
        return rootLayout;
    }

    @Override
    protected ViewGroup getRootLayout() {
        // showChildFragment in the base class calls this, so child fragments are added into the
        // modal root.
        return rootLayout;
    }

    ///////////////////////////////////////////////////////////////////
    //region Navigation Bar Delegate
    ///////////////////////////////////////////////////////////////////

    @Override
    public void OnNavigationBarAction(XFNavigationBar navigationBar, XFNavigationBar.Action action) {

        // Dismiss from the parent fragment
        if (parentFragment != null) {
            // Asks the parent to remove this fragment with an animation. With no parent, the back
            // action does nothing.
            parentFragment.dismissChildFragment(true);
        }
    }

    //endregion

    ///////////////////////////////////////////////////////////////////
    //region Lifecycle
    ///////////////////////////////////////////////////////////////////

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause. EventBus throws if an object is registered twice,
        // so the two calls must stay balanced.
        EventBus.getDefault().register(this);

        if (!hasRequestedInfo) {
            // The flag is set before the calls. A call that throws is therefore not retried on the
            // next resume, and the spinner stays on screen.
            hasRequestedInfo = true;

            // Check for updates once; the result arrives through the event bus
            try {
                ABFirmwareUpdateActivity.declareAppHasWorkingSTM32(XFApplication.getApplication());
                ABFirmwareManager.getManager().checkForFirmwareUpdates();
            } catch (Exception e) {
                // Exceptions from either call are only logged. No event follows, so the form keeps
                // showing "Checking for update...".
                D.logd("firmware", "e: " + e);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
    }

    //endregion

    ///////////////////////////////////////////////////////////////////
    //region Event bus
    ///////////////////////////////////////////////////////////////////

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirmwareUpdate(ABFirmwareUpdate notification) {

        //  Remove all views
        formLayout.removeAllViews();

        // Passed as the context for every view built below. This handler runs on the main thread,
        // as the subscription requires.
        Activity activity = getActivity();

        //  Show the update views if an update is available
        if (ABFirmwareManager.getManager().hasAvailableUpdate()) {

            D.logd("firmware", "Manager has an update available");

            //  If we are a test user show different views
            if (ABFirmwareManager.getManager().getActiveTestCondition() != null) {
                // When an update exists, an active test condition takes priority over the normal
                // patch-notes panel.
                addTestConditionViews(activity, formLayout);
            }
            //  Otherwise show normal
            else {
                addUpdateAvailableViews(activity, formLayout);
            }
        } else {

            D.logd("firmware", "Manager has no updates");
            // Reached whenever the manager reports no update, whether or not a test condition is
            // set.
            addUpToDateView(activity, formLayout);
        }

    }

    //endregion

    /////////////////////////////////////////////////////////////////////
    //region Clicks + Delegates
    /////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {

        //  Show disclaimer
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The positive button routes to onClick(DialogInterface, int) on this fragment. The
        // neutral button has no listener and only dismisses the dialog.
        builder.setPositiveButton("INSTALL UPDATE", this);
        builder.setNeutralButton("WAIT TILL LATER", null);
        builder.setTitle("IMPORTANT");
        builder.setMessage("- The VAREX will NOT perform normal operations until the update process is complete, you can NOT safely cancel the update process once started.\n\n" +
                "- The VAREX must remain powered on for the whole duration to avoid inoperation issues.\n\n" +
                "- Your phone must remain within normal operating distance to the VAREX for the whole duration to avoid inoperation issues.\n\n" +
                "- The update process can disconnect and connect to the VAREX multiple times, it must remain powered on.\n\n" +
                "- You should not attempt to exit the app or go on standby during the update process, please keep the app active on screen.\n\n" +
                "- The update process can take several minutes, please ensure the above conditions can be met before starting.");

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {

        //  Positive option clicked
        if (which == DialogInterface.BUTTON_POSITIVE) {

            try {
                // The update only launches from the dialog's positive button, after the user has
                // seen the disclaimer.
                ABFirmwareManager.getManager().launchUpdateActivity(getActivity());
            } catch (Exception e) {
                D.logd("firmware", "update fragment e: " + e);
            }
        }
    }

    //endregion

    private void addTestConditionViews(Context context, LinearLayout linearLayout) {

        //  Get the active Test Condition information
        ABTestCondition testCondition = ABFirmwareManager.getManager().getActiveTestCondition();

        //  Add the wrapper text
        TextView wrapperLabel = new TextView(context);
        wrapperLabel.setText("This account is marked to receive a specific firmware version.\n\n Please follow the instructions supplied by support, there maybe a set order of steps.");
        wrapperLabel.setTextColor(Color.WHITE);
        wrapperLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        wrapperLabel.setGravity(Gravity.CENTER);
        wrapperLabel.setPadding(D.pxInt(15), 0, D.pxInt(15), D.pxInt(30));

        linearLayout.addView(wrapperLabel);

        //  Add test information
        TextView testLabel = new TextView(context);
        // Fetches the test condition again instead of receiving it from the caller. The caller
        // checked that it was non-null just before calling.
        testLabel.setText("Firmware: " + testCondition.stm32version + "\nBTLE: " + testCondition.nrf52version);
        testLabel.setTextColor(Color.WHITE);
        testLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        testLabel.setGravity(Gravity.LEFT);
        testLabel.setPadding(D.pxInt(15), D.pxInt(30), D.pxInt(15), D.pxInt(30));

        linearLayout.addView(testLabel);

        //  Empty spaced view, keeps the installed button at the bottom
        View emptyView = new View(context);
        // The weight-1 empty view absorbs the leftover height, so the install button added next
        // sits at the bottom of the form.
        linearLayout.addView(emptyView, new LinearLayout.LayoutParams(D.MATCH_PARENT, D.MATCH_PARENT, 1.0f));

        addInstallButton(context, linearLayout);
    }

    private void addUpdateAvailableViews(Context context, LinearLayout linearLayout) {

        //  Header text
        TextView headerLabel = new TextView(context);
        headerLabel.setText("A new update is available.");
        headerLabel.setTextColor(Color.WHITE);
        headerLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        headerLabel.setGravity(Gravity.CENTER);
        headerLabel.setPadding(D.pxInt(15), 0, D.pxInt(15), D.pxInt(30));

        linearLayout.addView(headerLabel);

        //  MARK: - Version
        ABSTM32Firmware stm32Firmware = ABFirmwareManager.getManager().getProductionSTM32();
        ABNRF52Firmware nrf52Firmware = ABFirmwareManager.getManager().getProductionNRF52();

        //  MARK: - Body
        // Create the scroll view and context text first
        ScrollView scrollView = new ScrollView(context);


        // Patch notes are joined STM32 first. Notes "A" and "B" give "A\nB". Only NRF52 notes "B"
        // give "B". With no notes from either, the generic text below is used.
        String whatsNewInfo = "";

        //  STM32
        if (stm32Firmware != null && stm32Firmware.patchNotes != null) {
            whatsNewInfo = stm32Firmware.patchNotes + "\n";
        }

        //  BTLE
        if (nrf52Firmware != null && nrf52Firmware.patchNotes != null) {
            whatsNewInfo = whatsNewInfo + nrf52Firmware.patchNotes;
        }

        //  Add generic if both are null
        if (whatsNewInfo.length() == 0) {
            whatsNewInfo = "- General maintenance and bug fixes. \n\nWe encourage updating to the latest version for best performance.";
        }

        //  Add text, version if available
        String bodyCopy = "";
        if (stm32Firmware != null) {
            // The version line comes only from the STM32 firmware. An NRF52-only update shows no
            // version.
            bodyCopy = "Version: " + stm32Firmware.version + "\n\nWhat's New:\n\n" + whatsNewInfo;
        } else {
            bodyCopy = "What's New:\n\n" + whatsNewInfo;
        }

        TextView bodyLabel = new TextView(context);
        bodyLabel.setText(bodyCopy);
        bodyLabel.setTextColor(Color.WHITE);
        bodyLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        bodyLabel.setGravity(Gravity.LEFT);
        bodyLabel.setPadding(D.pxInt(30), 0, D.pxInt(30), 0);

        scrollView.addView(bodyLabel, D.MATCH_PARENT, D.WRAP_CONTENT);

        // The weight-1 scroll view takes the remaining height, so long notes scroll while the
        // install button stays below them.
        linearLayout.addView(scrollView, new LinearLayout.LayoutParams(D.MATCH_PARENT,
                D.MATCH_PARENT,
                1f));

        addInstallButton(context, linearLayout);
    }

    private void addInstallButton(Context context, LinearLayout linearLayout) {
        // Sums the sizes of whichever production images exist. With neither image, the label reads
        // "0KB".
        int totalBytes = 0;

        //  Check STM32
        ABSTM32Firmware stm32Firmware = ABFirmwareManager.getManager().getProductionSTM32();
        if (stm32Firmware != null) {
            totalBytes = totalBytes + stm32Firmware.sizeInBytes;
        }

        //  Check NRF52
        ABNRF52Firmware nrf52Firmware = ABFirmwareManager.getManager().getProductionNRF52();
        if (nrf52Firmware != null) {
            totalBytes = totalBytes + nrf52Firmware.sizeInBytes;
        }

        LinearLayout installButtonLayout = new LinearLayout(context);
        installButtonLayout.setOrientation(LinearLayout.VERTICAL);
        installButtonLayout.setPadding(D.pxInt(15),0,D.pxInt(15),0);


        XFActionButton button = new XFActionButton(context, XFColor.APP_RED, Color.WHITE);
        button.setText("INSTALL UPDATE");
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        // Clicks reach onClick(View), which shows the disclaimer dialog.
        button.setOnClickListener(this);

        installButtonLayout.addView(button, D.MATCH_PARENT, D.pxInt(64));


        //  Add the size label
        float totalMbs = (totalBytes / 1024.0f / 1024.0f);

        String sizeString;
        // The MB branch rounds up with Math.ceil. For example, 1,572,864 bytes is 1.5 MB, which
        // prints as "2.0MB"; because ceil returns a whole number, the decimal place is always
        // ".0".
        if (totalMbs >= 1.0f) {
            sizeString = String.format("Download size %.1fMB and may use mobile data.", Math.ceil(totalMbs));
        } else {
            // Integer division truncates. For example, 500,000 bytes gives 488KB.
            int totalKBs = totalBytes / 1024;
            sizeString = String.format("Download size %dKB and may use mobile data.", totalKBs);
        }

        TextView sizeLabel = new TextView(context);
        sizeLabel.setText(sizeString);
        sizeLabel.setTextColor(Color.WHITE);
        sizeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        sizeLabel.setGravity(Gravity.CENTER);
        sizeLabel.setPadding(D.pxInt(15), 0, D.pxInt(15), D.pxInt(15));

        installButtonLayout.addView(sizeLabel, D.MATCH_PARENT, D.WRAP_CONTENT);

        linearLayout.addView(installButtonLayout, D.MATCH_PARENT, D.WRAP_CONTENT);
    }

    private void addUpToDateView(Context context, LinearLayout linearLayout) {

        // Weighted to fill the form, so the image can be centred in the whole area below the
        // navigation bar.
        RelativeLayout centeredLayout = new RelativeLayout(context);
        linearLayout.addView(centeredLayout, new LinearLayout.LayoutParams(D.MATCH_PARENT,
                D.MATCH_PARENT,
                1.0f));

        //  Add the centre image
        ImageView checkImageView = new ImageView(context);
        // The id is needed for the BELOW rule that positions the caption.
        checkImageView.setId(View.generateViewId());
        checkImageView.setImageResource(R.drawable.ic_check_circle_black_lrg);
        // SRC_IN keeps the drawable's shape and paints its visible pixels green.
        checkImageView.setColorFilter(XFColor.CONFIRM_GREEN, PorterDuff.Mode.SRC_IN );

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(D.WRAP_CONTENT, D.WRAP_CONTENT);
        // CENTER_IN_PARENT is a boolean rule that is on whenever its value is non-zero, and a
        // generated id always is non-zero.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, checkImageView.getId());

        checkImageView.setLayoutParams(layoutParams);

        centeredLayout.addView(checkImageView);

        //  Add the caption label below it
        TextView captionLabel = new TextView(context);
        captionLabel.setText("Your software is up-to-date.");
        captionLabel.setTextColor(Color.WHITE);
        captionLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        captionLabel.setGravity(Gravity.CENTER);
        captionLabel.setPadding(D.pxInt(15), D.pxInt(25), D.pxInt(15), D.pxInt(15));

        RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(D.MATCH_PARENT, D.WRAP_CONTENT);
        // The caption sits directly under the centred image, so the pair sits slightly below the
        // vertical centre.
        bodyParams.addRule(RelativeLayout.BELOW, checkImageView.getId());
        captionLabel.setLayoutParams(bodyParams);

        centeredLayout.addView(captionLabel);
    }


}
