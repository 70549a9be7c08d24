/*
 * Shows a modal screen that previews four matrix presets and then either stores them as a named
 * profile on the user's account or writes them straight to the Varex device. In the default mode
 * the presets come from the presets manager's current matrix presets. The user types a name, and
 * the upload action turns the presets into JSON and sends an add_profile request. The response
 * handler then posts a profile-added event and dismisses the screen. In Varex mode the presets and
 * name come from the given profile, and the send action writes them to the device and dismisses at
 * once. savedName and savedData carry the submitted values from processUpload to the response
 * handler.
 */
package com.renmetix.xforce.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renmetix.xforce.RalsaFen.ABAPIClient;
import com.renmetix.xforce.D;
import com.renmetix.xforce.GeoHelpers.XFMatrixModeData;
import com.renmetix.xforce.GeoHelpers.XFMatrixProfile;
import com.renmetix.xforce.GeoHelpers.XFPresetsManager;
import com.renmetix.xforce.Notifications.XFMatrixProfileChanged;
import com.renmetix.xforce.Views.Bars.XFNavigationBar;
import com.renmetix.xforce.Views.Text.XFEditText;
import com.renmetix.xforce.Views.XFViewFactory;
import com.renmetix.xforce.XFFontProvider;
import com.renmetix.xforce.XFColor;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * This fragment is used to prompt the user for a name of their new profile before pushing it to their account
 */
public class XFMatrixUploadFragment extends XFModalFragment implements ABAPIClient.ResponseHandler {

    private XFMatrixProfile matrixProfile;
    /**
     * Read while the view is built, to choose the title, the right-hand action and the preset
     * source, and again for keyboard handling, so it must be set through setLoadAsVarexUpload
     * before onCreateContentView runs.
     */
    private boolean loadAsVarexUpload = false;

    /**
     * Only read in Varex mode, and only while the view is built, so it must be set before the
     * fragment's view is created.
     */
    public void setMatrixProfile(XFMatrixProfile matrixProfile) {
        this.matrixProfile = matrixProfile;
    }

    /**
     * The list that is previewed and, in Varex mode, written to the device; indices 0 to 3 are
     * read unconditionally, so fewer than four entries throws IndexOutOfBoundsException from
     * ArrayList.get.
     */
    private ArrayList<XFMatrixModeData> presets;
    private EditText nameField;

    @Override
    protected View onCreateContentView(FrameLayout root, LayoutInflater inflater) {
        Activity context = getActivity();

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        // Defaults are for the account upload; Varex mode swaps in its own title and the SEND
        // action so OnNavigationBarAction can still route it to processUpload.
        String navigationTitle = "PREVIEW & UPLOAD";
        XFNavigationBar.Action rightActionState = XFNavigationBar.Action.UPLOAD;

        if (loadAsVarexUpload) {
            navigationTitle = "ACTIVATE ON VAREX";
            rightActionState = XFNavigationBar.Action.SEND;
        }

        // Assigns the inherited navigationBar field, which the base class passes along on back
        // presses; setting this as delegate is what delivers UPLOAD, SEND and BACK taps to
        // OnNavigationBarAction.
        navigationBar = new XFNavigationBar(context, XFNavigationBar.Action.BACK, rightActionState);
        navigationBar.setText(navigationTitle);
        navigationBar.setDelegate(this);
        container.addView(navigationBar, D.MATCH_PARENT, D.pxInt(D.NAV_BAR_SIZE_DP));

        // The local shadows the field and is copied to it below so that processUpload and the
        // keyboard callbacks can reach it; it is disabled in Varex mode because the name there
        // comes from the profile.
        EditText nameField = new XFEditText(context);
        nameField.setEnabled(!loadAsVarexUpload);
        nameField.setHint("PROFILE NAME");
        nameField.setBackgroundColor(XFColor.MATT_BLACK);
        this.nameField = nameField;

        container.addView(XFViewFactory.getDivider(context, false));
        container.addView(nameField, D.MATCH_PARENT, D.WRAP_CONTENT);

        ScrollView presetScrollView = new ScrollView(context);
        LinearLayout previewLayout = new LinearLayout(context);
        previewLayout.setOrientation(LinearLayout.VERTICAL);
        presetScrollView.addView(previewLayout, D.MATCH_PARENT, D.WRAP_CONTENT);
        // Weight 1.0 with a MATCH_PARENT height lets the scroll view take whatever height is left
        // under the navigation bar and the name field.
        container.addView(presetScrollView, new LinearLayout.LayoutParams(D.MATCH_PARENT, D.MATCH_PARENT, 1.0f));

        String infoText = "You can store this group of presets to your XForce account and restore it on any Varex quickly and easily. Experiment with the best settings, switch between cars or just store different profiles for different occasions.";

        // Varex mode takes both presets and name from the supplied profile; otherwise the presets
        // manager's current presets are previewed and the name starts empty.
        if (loadAsVarexUpload) {
            if (matrixProfile != null) {
                this.presets = matrixProfile.getMatrixModePresets();
                nameField.setText(matrixProfile.getName());
                nameField.setEnabled(false);
            }

            infoText = "This will overwrite all Matrix mode presets on your Varex SmartBox with the presets shown below.";
        } else
            this.presets = XFPresetsManager.getManager().currentMatrixPresets();

        TextView infoLabel = new TextView(context);
        infoLabel.setText(infoText);
        infoLabel.setTextColor(Color.WHITE);
        infoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        infoLabel.setPadding(D.pxInt(15), D.pxInt(15), D.pxInt(15), D.pxInt(15));
        previewLayout.addView(infoLabel, D.MATCH_PARENT, D.WRAP_CONTENT);

        previewLayout.addView(XFViewFactory.getDivider(context, false));
        // Exactly four cells are built from indices 0 to 3, with dividers between them and around
        // them.
        previewLayout.addView(getPresetCell(this.presets.get(0)));
        previewLayout.addView(XFViewFactory.getDivider(context, true));
        previewLayout.addView(getPresetCell(this.presets.get(1)));
        previewLayout.addView(XFViewFactory.getDivider(context, true));
        previewLayout.addView(getPresetCell(this.presets.get(2)));
        previewLayout.addView(XFViewFactory.getDivider(context, true));
        previewLayout.addView(getPresetCell(this.presets.get(3)));
        previewLayout.addView(XFViewFactory.getDivider(context, false));

        // Adds empty space one navigation bar tall after the last cell.
        View bottomSpacer = new View(context);
        previewLayout.addView(bottomSpacer, D.MATCH_PARENT, D.pxInt(D.NAV_BAR_SIZE_DP));

        return container;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The keyboard is only raised for naming, since the field is disabled in Varex mode.
        if (!loadAsVarexUpload)
            XFViewFactory.presentKeyboard(this.getActivity(), nameField);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Mirrors onResume, so the keyboard is only hidden in the mode that showed it.
        if (!loadAsVarexUpload)
            XFViewFactory.hideKeyboard(this.getActivity(), nameField);
    }

    public void setLoadAsVarexUpload(boolean loadAsVarexUpload) {
        this.loadAsVarexUpload = loadAsVarexUpload;
    }

    /**
     * progressDialog is shown once a request is sent and dismissed in OnABAPIClientResponse;
     * savedName and savedData hold the submitted values until that response arrives.
     */
    private Dialog progressDialog;
    private String savedName, savedData;

    private void processUpload() {
        if (loadAsVarexUpload) {
            // Write the selected matrix data to Varex
            XFPresetsManager.getManager().writeMatrixPresetsToVarex(this.presets);
            Toast.makeText(this.getActivity(), "Matrix presets set on Varex", Toast.LENGTH_SHORT).show();

            // Varex mode makes no server round trip, so the screen closes right after the write.
            if (this.parentModalFragment != null)
                this.parentModalFragment.dismissChildFragment(true);

            return;
        }

        String profileName = nameField.getText().toString();
        // Only an empty string is rejected; the text is not trimmed, so a name of spaces passes.
        if (profileName.length() == 0) {
            XFAccountParentFragment.getOkDialog(getActivity(), "Name Invalid", "Profile name must not be blank").show();
            return;
        }

        // The JSON is built from the manager's current presets, the same source previewed in this
        // mode.
        String data = XFPresetsManager.getManager().matrixPresetsAsJSON();
        // Saved before the null check so the response handler can build the change event from
        // exactly what was sent.
        savedName = profileName;
        savedData = data;

        if (data == null) {
            // The presets could not be converted to JSON, notify the user
            Dialog dialog = XFAccountParentFragment.getOkDialog(getActivity(),
                    "Unexpected Error",
                    "We've encountered an issue we can't recover from, please try again.");
            dialog.show();

            if (parentModalFragment != null)
                parentModalFragment.dismissChildFragment(true);

            return;
        }

        // Builds the nested payload {req: matrix_storage, cmd: add_profile, data: {name,
        // json_profile}}, which is wrapped under "req" and then into a "user_request" command by
        // the API client.
        HashMap<String, Object> params = D.hashWithKV(
                "req", "matrix_storage", "cmd", "add_profile", "data", D.hashWithKV(
                "name", savedName, "json_profile", savedData
        )
        );

        HashMap<String, Object> matrixRequest = D.hashWithKV("req", params);
        HashMap<String, Object> request = ABAPIClient.getClient().makeRequest("user_request", matrixRequest);
        // Passing this as handler makes the reply arrive later at OnABAPIClientResponse.
        ABAPIClient.getClient().sendJSONObject(request, this);

        // The dialog is indeterminate and not cancelable, so it stays until the response handler
        // dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), null, "Uploading...", true, false);

        XFViewFactory.hideKeyboard(this.getActivity(), nameField);
    }

    @Override
    public void OnNavigationBarAction(XFNavigationBar navigationBar, XFNavigationBar.Action action) {
        // UPLOAD and SEND start the upload; super is still called, but it only acts on BACK and
        // CLOSE, so these actions do not also dismiss.
        if (action == XFNavigationBar.Action.UPLOAD || action == XFNavigationBar.Action.SEND)
            processUpload();

        super.OnNavigationBarAction(navigationBar, action);
    }

    /**
     * Static helper to delete a matrix profile ID
     *
     * @param profile XFMatrixProfile
     */
    public static void deleteMatrixProfile(final XFMatrixProfile profile) {
        // Builds the same envelope as an upload but with cmd delete_profile keyed by the profile's
        // matrix id; the EmptyResponder means the reply is not handled, and no fragment instance
        // is needed.
        HashMap<String, Object> deleteParams = D.hashWithKV(
                "req", "matrix_storage", "cmd", "delete_profile", "data", D.hashWithKV(
                "matrix_id", profile.getMatrixId()
        )
        );

        HashMap<String, Object> deleteRequest = D.hashWithKV("req", deleteParams);
        HashMap<String, Object> request = ABAPIClient.getClient().makeRequest("user_request", deleteRequest);
        ABAPIClient.getClient().sendJSONObject(request, new ABAPIClient.EmptyResponder());
    }

    @Override
    public void OnABAPIClientResponse(HashMap response, boolean errored) {
        // Dismissed first so the dialog closes on both success and failure.
        if (progressDialog != null)
            progressDialog.dismiss();

        // The reply's "resp" list is searched for the entry answering the "user_request" command.
        ArrayList<HashMap> resp = (ArrayList<HashMap>) response.get("resp");
        HashMap<String, Object> subCmd = XFAccountParentFragment.extractResponseMapForCmd("user_request", resp);

        // Treated as a failure when the client reports an error, no matching entry exists, or its
        // "stat" is anything other than "ok"; the screen then stays open so the user can try
        // again.
        if (errored || subCmd == null || !D.stringOrEmpty(subCmd, "stat").equals("ok")) {
            Dialog tryAgain = XFAccountParentFragment.getServiceErrorDialog(this.getActivity());
            tryAgain.show();
            return;
        }

        // Notify listeners of the newly stored profile
        HashMap resultDict = (HashMap) subCmd.get("obj");

        // The event carries the server-assigned matrix_id from "obj" plus the name and JSON saved
        // in processUpload, and is posted on the default EventBus tagged "xf_matrix_add".
        HashMap<String, Object> profileInfo = new HashMap<>();
        profileInfo.put("matrix_id", resultDict.get("matrix_id"));
        profileInfo.put("name", savedName);
        profileInfo.put("json_data", savedData);
        XFMatrixProfileChanged change = new XFMatrixProfileChanged(profileInfo, "xf_matrix_add");
        EventBus.getDefault().post(change);

        if (parentModalFragment != null)
            parentModalFragment.dismissChildFragment(true);
    }

    /**
     * Generate a preset cell.
     *
     * @param model XFMatrixModeData
     * @return View
     */
    private View getPresetCell(XFMatrixModeData model) {
        // Builds one vertical cell: a header with the 1-based preset number and enabled state, the
        // inside and outside valve band text, the RPM range, and a row with speed and throttle
        // side by side.
        Activity context = getActivity();
        LinearLayout container = new LinearLayout(context);
        container.setBackgroundColor(XFColor.MATT_BLACK);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(D.pxInt(10), D.pxInt(15), D.pxInt(10), D.pxInt(15));

        String matrixInsideSetting = XFPresetsManager.getManager().stringForManualPreset(model.getValveInsideSetting());
        String matrixOutsideSetting = XFPresetsManager.getManager().stringForManualPreset(model.getValveOutsideSetting());
        int matrixIndex = model.getPresetIndex() + 1; // presetIndex counts from 0, matrix presets start at 1

        container.addView(getInfoTextView("PRESET #" + matrixIndex + " - " + (model.getEnabled() ? "ENABLED" : "DISABLED")));
        container.addView(getInfoTextView("VALVE BAND - " + matrixInsideSetting + " (in) : " + matrixOutsideSetting + " (out)"));
        container.addView(getOBDTextView("RPM", String.format("RPM\n%d - %d", model.getMinRPM(), model.getMaxRPM())));

        LinearLayout speedThrottleHorizontal = new LinearLayout(context);
        // The speed and throttle views share these params with equal weight and equal base width,
        // so they split the row evenly.
        LinearLayout.LayoutParams speedThrottleParams = new LinearLayout.LayoutParams(D.MATCH_PARENT, D.WRAP_CONTENT, 1.0f);

        // A units value of "0" keeps km/h; any other value converts with 0.621371 and truncates
        // through the int cast, e.g. 100 km/h gives 62.1371, shown as 62, and the mph text has no
        // spaces around the dash.
        String units = XFAccountParentFragment.getUnitsValue();
        String speedRange = String.format("SPEED\n%d - %dkm/h", model.getMinSpeed(), model.getMaxSpeed());
        if (!units.equals("0"))
            speedRange = String.format("SPEED\n%d-%dmph", (int) (model.getMinSpeed() * 0.621371f), (int) (model.getMaxSpeed() * 0.621371f));
        speedThrottleHorizontal.addView(getOBDTextView("SPEED", speedRange), speedThrottleParams);

        // %% in the format prints a literal percent sign, e.g. 10 and 90 give "10% - 90%".
        String throttleRange = String.format("THROTTLE\n%d%% - %d%%", model.getMinThrottle(), model.getMaxThrottle());
        speedThrottleHorizontal.addView(getOBDTextView("THROTTLE", throttleRange), speedThrottleParams);
        container.addView(speedThrottleHorizontal, D.MATCH_PARENT, D.WRAP_CONTENT);

        return container;
    }


    /**
     * Small helper to generate a basic label view
     *
     * @param text String
     * @return TextView
     */
    private TextView getInfoTextView(String text) {
        Activity context = getActivity();

        TextView txt = new TextView(context);
        txt.setTypeface(XFFontProvider.getDosis());
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        txt.setTextColor(XFColor.XF_GREY);
        txt.setText(text);
        txt.setPadding(0, 0, 0, D.pxInt(5)); // bottom paddding
        return txt;
    }

    /**
     * Small helper to generate a formatted label view
     *
     * @param key   String
     * @param value String
     * @return TextView
     */
    private TextView getOBDTextView(String key, String value) {
        // Each value passed here begins with its key followed by a newline, e.g. "RPM\n1500 -
        // 4000", and the key is also passed to applyColorRange along with the red colour.
        Activity context = getActivity();

        TextView txt = new TextView(context);
        txt.setTypeface(XFFontProvider.getDosis());
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        txt.setTextColor(Color.WHITE);
        txt.setText(value);
        txt.setGravity(Gravity.CENTER);
        txt.setPadding(0, D.pxInt(8), 0, 0); // top padding
        XFViewFactory.applyColorRange(txt, key, XFColor.APP_RED);
        return txt;
    }
}
