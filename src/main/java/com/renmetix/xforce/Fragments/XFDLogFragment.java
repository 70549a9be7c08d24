/*
 * Shows a form where the user describes a problem and sends it, together with the diagnostic log,
 * to the account service. The log is taken from the cyclic buffer when the view is built, then
 * compressed and Base64-encoded; the issue text is encoded the same way at send time. The send
 * button checks the text length, then shows a disclaimer whose OK button starts the request, while
 * the disclaimer button in the bar shows the same text with an OK that does nothing. A progress
 * dialog covers the request, and the response handler either replaces the form with a confirmation
 * view or shows an error dialog.
 */
package com.renmetix.xforce.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renmetix.xforce.RalsaFen.ABAPIClient;
import com.renmetix.xforce.RalsaFen.ABBase64;
import com.renmetix.xforce.Bluetooth.XFCommsManager;
import com.renmetix.xforce.D;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Bars.XFNavigationBar;
import com.renmetix.xforce.Views.Buttons.XFActionButton;
import com.renmetix.xforce.Views.Layout.XFModalLayout;
import com.renmetix.xforce.Views.XFViewFactory;
import com.renmetix.xforce.XFColor;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class XFDLogFragment extends XFFragment implements XFNavigationBar.Delegate, View.OnClickListener, ABAPIClient.ResponseHandler, DialogInterface.OnClickListener {
    XFModalLayout rootLayout;
    XFNavigationBar navigationBar;
    EditText messageText;
    /**
     * Set by doSendLog and dismissed when the response arrives.
     */
    private Dialog progressDialog;
    /**
     * Column holding the navigation bar, scroll view and footer; a successful response clears and
     * rebuilds it.
     */
    LinearLayout topLayout;
    LinearLayout formLayout;

    /**
     * Base64 text of the compressed log, fixed when the view is created, so log entries added
     * later are not part of a send from this view.
     */
    private String gzippedLog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Activity a = getActivity();

        rootLayout = new XFModalLayout(a);
        rootLayout.setPadding(0, 0, 0, 0);
        rootLayout.setId(View.generateViewId());
        rootLayout.setBackgroundColor(0xFF000000);
        rootLayout.setDummyTouchListener();

        navigationBar = new XFNavigationBar(a, XFNavigationBar.Action.BACK, XFNavigationBar.Action.DISCLAIMER);
        navigationBar.setText("SEND LOG");
        navigationBar.setDelegate(this);

        ScrollView sv = new ScrollView(a);

        LinearLayout columnLayout = new LinearLayout(a);
        columnLayout.setOrientation(LinearLayout.VERTICAL);
        columnLayout.addView(navigationBar, D.MATCH_PARENT, D.pxInt(D.NAV_BAR_SIZE_DP));
        // Weight 1 lets the scroll view take the space left between the bar and the footer added
        // at the end.
        columnLayout.addView(sv, new LinearLayout.LayoutParams(D.MATCH_PARENT, D.MATCH_PARENT, 1));
        topLayout = columnLayout;

        formLayout = new LinearLayout(a);
        formLayout.setOrientation(LinearLayout.VERTICAL);
        formLayout.setPadding(0, 0, 0, 0);
        sv.addView(formLayout, D.MATCH_PARENT, D.MATCH_PARENT);

        rootLayout.addView(columnLayout, D.MATCH_PARENT, D.MATCH_PARENT);

        TextView tv = new TextView(a);
        tv.setText("Please describe what issues you are experiencing? (The diagnositc log is automatically attached)");
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setPadding(D.pxInt(15), D.pxInt(15), D.pxInt(15), D.pxInt(15));
        formLayout.addView(tv, D.MATCH_PARENT, D.WRAP_CONTENT);

        messageText = new EditText(a);
        messageText.setTextColor(0xFFFFFFFF);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageText.setPadding(D.pxInt(15), D.pxInt(15), D.pxInt(15), D.pxInt(15));
        formLayout.addView(messageText, D.MATCH_PARENT, D.MATCH_PARENT);

        LinearLayout footer = new LinearLayout(a);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(D.pxInt(15), 0, D.pxInt(15), 0);
        XFActionButton btn = new XFActionButton(a, XFColor.APP_RED, 0xFFFFFFFF);
        btn.setText("SEND LOG");
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        btn.setOnClickListener(this);
        footer.addView(btn, D.MATCH_PARENT, D.pxInt(64));
        // The log snapshot is taken here, once per view creation.
        String builtLog = D.getCyclicBuffer();
        try {
            // The UTF-8 bytes are compressed first and then Base64-encoded, so the binary data can
            // travel as a string field in the JSON request.
            byte[] gzBytes = D.compress(builtLog.getBytes("UTF-8"));
            gzBytes = ABBase64.encodeBase64(gzBytes);
            gzippedLog = new String(gzBytes);
        } catch (UnsupportedEncodingException ex) {
            //Fall off the back and compatibility won't be perfect.
            byte[] encoded = ABBase64.encodeBase64(builtLog.getBytes());
            gzippedLog = new String(encoded);
        }

        TextView footerNote = new TextView(a);
        footerNote.setText("Logs are maximum 100KB in size and may use mobile data.");
        footerNote.setTextColor(0xFFFFFFFF);
        footerNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        footerNote.setGravity(Gravity.CENTER);
        footerNote.setPadding(D.pxInt(15), D.pxInt(8), D.pxInt(15), D.pxInt(15));
        footer.addView(footerNote, D.MATCH_PARENT, D.WRAP_CONTENT);

        // Added after the scroll view, so it stays fixed below the form instead of scrolling with
        // it.
        columnLayout.addView(footer, D.MATCH_PARENT, D.WRAP_CONTENT);

        return rootLayout;
    }

    @Override
    public void OnABAPIClientResponse(HashMap payload, boolean isError) {
        // The progress dialog from doSendLog is closed before either outcome is shown.
        if(progressDialog != null) {
            progressDialog.dismiss();
        }

        // The "resp" list is searched for the "user_request" entry, and only a "stat" of "ok" in
        // that entry counts as success, whatever isError says.
        ArrayList<HashMap<String, Object>> resp = (ArrayList<HashMap<String, Object>>) payload.get("resp");
        HashMap<String, Object> userStatusChk = XFAccountParentFragment.extractResponseMapForCmd("user_request", resp);
        if(userStatusChk != null && D.stringOrEmpty(userStatusChk, "stat").equals("ok")) {
            Activity a = getActivity();

            // Removing every child drops the form and footer; the navigation bar is re-added first
            // so back still works after success.
            topLayout.removeAllViews();
            topLayout.addView(navigationBar, D.MATCH_PARENT, D.pxInt(D.NAV_BAR_SIZE_DP));

            RelativeLayout rl = new RelativeLayout(a);
            topLayout.addView(rl, new LinearLayout.LayoutParams(D.MATCH_PARENT, D.MATCH_PARENT, 1));

            ImageView imgv = new ImageView(a);
            imgv.setId(View.generateViewId());
            imgv.setImageResource(R.drawable.ic_check_circle_black_lrg);
            imgv.setColorFilter(XFColor.CONFIRM_GREEN, PorterDuff.Mode.SRC_IN);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(D.WRAP_CONTENT, D.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, imgv.getId());
            imgv.setLayoutParams(lp);

            rl.addView(imgv);

            TextView tv = new TextView(a);
            tv.setText("Log sent!");
            tv.setTextColor(0xFFFFFFFF);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(D.pxInt(15), D.pxInt(25), D.pxInt(15), D.pxInt(15));

            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(D.MATCH_PARENT, D.WRAP_CONTENT);
            // The text sits below the icon through the BELOW rule on the icon's generated id.
            textParams.addRule(RelativeLayout.BELOW, imgv.getId());
            tv.setLayoutParams(textParams);
            rl.addView(tv);
        } else {
            // Any other outcome, including a missing entry, shows the generic service error dialog
            // and leaves the form in place so the user can send again.
            AlertDialog ad = XFAccountParentFragment.getServiceErrorDialog(getActivity());
            ad.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is shown for the message field on each resume and hidden again in onStop.
        XFViewFactory.presentKeyboard(getActivity(), messageText);
    }

    @Override
    public void onStop() {
        super.onStop();
        XFViewFactory.hideKeyboard(getActivity(), messageText);
    }

    @Override
    public void onClick(View view) {
        // The issue text is limited to 10,000 characters; longer text stops here with an alert and
        // nothing is sent.
        if(messageText.getText().length() > 10000) {
            AlertDialog ad = XFAccountParentFragment.getOkDialog(getActivity(),
                    "Submission Too Long",
                    "Maximum 10,000 characters allowed for the issue body text.");
            ad.show();
        } else {
            XFViewFactory.hideKeyboard(getActivity(), messageText);
            // Passing true makes this fragment the OK listener, so accepting the disclaimer calls
            // doSendLog.
            showDisclaimerAlert(true);
        }
    }

    private void doSendLog() {
        // Indeterminate and not cancelable, so the user waits until the response closes it.
        progressDialog = ProgressDialog.show(getActivity(), null, "Sending...", true, false);

        XFCommsManager cm = XFCommsManager.getManager();
        String varexName = cm.getVarexName();
        // A null or empty device name falls back to a fixed default name.
        if(varexName == null || varexName.length() == 0) {
            varexName = "Varex SmartBox";
        }

        String messageString = messageText.getText().toString();
        String b64GzipMsg;
        try {
            byte[] gzBytes = D.compress(messageString.getBytes("UTF-8"));
            gzBytes = ABBase64.encodeBase64(gzBytes);
            b64GzipMsg = new String(gzBytes);
        } catch (UnsupportedEncodingException ex) {
            //Fall off the back and compatibility won't be perfect.
            byte[] encoded = ABBase64.encodeBase64(messageString.getBytes());
            b64GzipMsg = new String(encoded);
        }

        // The request nests three maps: the outer user_request wraps a "req" map naming the logs
        // request and the add_varex_log command, whose "data" holds the device name, the encoded
        // log and the encoded issue text.
        HashMap<String, Object> logRequest = D.hashWithKV("req", "logs",
                "cmd", "add_varex_log",
                "data", D.hashWithKV("varex_name", varexName, "base64_gzip_log", gzippedLog, "base64_gzip_issue", b64GzipMsg));
        HashMap<String, Object> userRequest = D.hashWithKV("req", logRequest);

        HashMap<String, Object> req = ABAPIClient.getClient().makeRequest("user_request", userRequest);
        // The response comes back through OnABAPIClientResponse, with this fragment as the
        // handler.
        ABAPIClient.getClient().sendJSONObject(req, this);
    }

    @Override
    protected ViewGroup getRootLayout() {
        return rootLayout;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        //Disclaimer accepted; send the log.
        doSendLog();
    }

    @Override
    public void OnNavigationBarAction(XFNavigationBar navigationBar, XFNavigationBar.Action item) {
        if(item == XFNavigationBar.Action.DISCLAIMER) {
            showDisclaimerAlert(false);
        } else if(parentFragment != null) {
            parentFragment.dismissChildFragment(true);
        }
    }

    private void showDisclaimerAlert(boolean isForAccept) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        // With isForAccept false the OK button has no listener, so the dialog only informs; cancel
        // just closes it in both cases.
        if(isForAccept) {
            b.setPositiveButton(android.R.string.ok, this);
        } else {
            b.setPositiveButton(android.R.string.ok, null);
        }
        b.setNegativeButton(android.R.string.cancel, null);
        b.setTitle("DISCLAIMER");
        b.setMessage("By pressing \"SEND LOG\", you acknowledge and agree to sending vehicle diagnostic " +
                "information to us. The diagnostic information contains vehicle operation data such as " +
                "but not limited to RPM, speed, throttle, geographical location if applicable and " +
                "VAREX operation data which will be used for the assessment and support of your " +
                "VAREX SmartBox device.\n\n" +
                "Once sent, these logs are stored and viewable at https://vendor.example/profile/ " +
                "using your Northwind account login information.");
        b.create().show();
    }
}
