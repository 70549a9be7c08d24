/*
 * Shows a modal sign-up form and sends the entered details to the server as a "signup" request.
 * onCreateContentView builds a navigation bar over a scrolling column of five text fields, two
 * agreement checkboxes and a sign-up button. Tapping the button first checks locally that the
 * terms box is ticked and that no field is empty. It then blocks the screen with a progress dialog
 * and hands the request to the shared API client, with this fragment as the response handler.
 * OnABAPIClientResponse either stores the returned login data and closes the modal through the
 * CLOSE navigation action, or reports the failure in a dialog.
 */
package com.renmetix.xforce.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.renmetix.xforce.RalsaFen.ABAPIClient;
import com.renmetix.xforce.RalsaFen.ABUserSettings;
import com.renmetix.xforce.D;
import com.renmetix.xforce.Views.Bars.XFNavigationBar;
import com.renmetix.xforce.Views.Buttons.XFActionButton;
import com.renmetix.xforce.Views.Compound.XFCheckBoxMessage;
import com.renmetix.xforce.Views.Text.XFEditText;
import com.renmetix.xforce.Views.Text.XFLinkSpan;
import com.renmetix.xforce.Views.XFViewFactory;
import com.renmetix.xforce.XFTermsActivity;
import com.renmetix.xforce.XFColor;

import java.util.ArrayList;
import java.util.HashMap;

public class XFSignUpFragment extends XFModalFragment implements View.OnClickListener, XFLinkSpan.OnXFLinkClickListener, ABAPIClient.ResponseHandler, DialogInterface.OnClickListener {
    public static final String TAG = "XFSignUpFragment";
    ScrollView scrollView;
    FrameLayout contentWrapper;
    XFNavigationBar navigationBar;
    XFActionButton actionBtn;
    XFEditText firstName;
    XFEditText lastName;
    XFEditText username;
    XFEditText email;
    XFEditText password;
    XFCheckBoxMessage checkBoxMessage;
    XFCheckBoxMessage checkBoxTerms;
    /**
     * Bound to the main looper, so the delayed keyboard runnable posted in onResume runs on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and cleared by the first onResume, so the keyboard opens by itself once per
     * fragment creation and not on every later resume.
     */
    private boolean fromOnCreate = false;
    /**
     * Assigned only when a request is sent, so it stays null if the response handler runs without
     * a prior submit; hence the null checks before dismissing.
     */
    private Dialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRootFragment = true;
        fromOnCreate = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected View onCreateContentView(FrameLayout contentRoot, LayoutInflater inflater) {
        D.logd(TAG, "onCreateview");
        Activity act = getActivity();

        LinearLayout containerLayout = new LinearLayout(act);
        containerLayout.setOrientation(LinearLayout.VERTICAL);

        navigationBar = new XFNavigationBar(act, XFNavigationBar.Action.CLOSE, XFNavigationBar.Action.NONE);
        navigationBar.setText("");
        navigationBar.setDelegate(this);

        scrollView = new ScrollView(act);

        containerLayout.addView(navigationBar, D.MATCH_PARENT, D.pxInt(D.NAV_BAR_SIZE_DP));
        containerLayout.addView(new View(act), D.MATCH_PARENT, D.pxInt(30)); //top spacer
        // A weight of 1 lets the scroll view take all the height left below the bar and the
        // 30-unit spacer.
        containerLayout.addView(scrollView, new LinearLayout.LayoutParams(D.MATCH_PARENT, D.MATCH_PARENT, 1));
        {
            // build contents inside scrollview
            contentWrapper = new FrameLayout(act);
            // A ScrollView may hold only one direct child, so the whole form goes inside this
            // single wrapper.
            scrollView.addView(contentWrapper, D.MATCH_PARENT, D.WRAP_CONTENT);

            LinearLayout bodyWrapper = new LinearLayout(act);
            bodyWrapper.setBackgroundColor(XFColor.MATT_BLACK);
            bodyWrapper.setOrientation(LinearLayout.VERTICAL);
            contentWrapper.addView(bodyWrapper, D.MATCH_PARENT, D.WRAP_CONTENT);

            bodyWrapper.addView(XFViewFactory.getDivider(act, false));
            
            firstName = new XFEditText(act);
            firstName.setHint("FIRST NAME");
            firstName.setInputType(InputType.TYPE_CLASS_TEXT);

            lastName = new XFEditText(act);
            lastName.setHint("LAST NAME");
            lastName.setInputType(InputType.TYPE_CLASS_TEXT);

            username = new XFEditText(act);
            username.setHint("USERNAME");
            username.setInputType(InputType.TYPE_CLASS_TEXT);

            email = new XFEditText(act);
            email.setHint("EMAIL");
            email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            password = new XFEditText(act);
            password.setHint("PASSWORD");
            // The password variation masks the typed text; the email variation only changes the
            // keyboard, and the address is not checked here.
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            checkBoxMessage = new XFCheckBoxMessage(act);
            checkBoxMessage.setText("I agree to receive news, marketing and promotional material.");

            checkBoxTerms = new XFCheckBoxMessage(act);
            checkBoxTerms.setText("I agree to the Terms of Service and Privacy Policy.");
            String[] linkTexts = {"Terms of Service", "Privacy Policy"};
            // Makes the two phrases clickable; taps come back to onXFLinkClick with the phrase
            // text, which must match the strings compared there.
            XFViewFactory.applyLinkRange(checkBoxTerms.getTextView(), linkTexts, this);
            checkBoxTerms.getTextView().setLinkTextColor(XFColor.APP_RED);

            // Fields are stacked top to bottom in this order with a divider between each pair; the
            // first and last dividers pass false and the inner ones true.
            bodyWrapper.addView(firstName, D.MATCH_PARENT, D.WRAP_CONTENT);
            bodyWrapper.addView(XFViewFactory.getDivider(act, true));
            bodyWrapper.addView(lastName, D.MATCH_PARENT, D.WRAP_CONTENT);
            bodyWrapper.addView(XFViewFactory.getDivider(act, true));
            bodyWrapper.addView(username, D.MATCH_PARENT, D.WRAP_CONTENT);
            bodyWrapper.addView(XFViewFactory.getDivider(act, true));
            bodyWrapper.addView(email, D.MATCH_PARENT, D.WRAP_CONTENT);
            bodyWrapper.addView(XFViewFactory.getDivider(act, true));
            bodyWrapper.addView(password, D.MATCH_PARENT, D.WRAP_CONTENT);
            bodyWrapper.addView(XFViewFactory.getDivider(act, true));
            bodyWrapper.addView(checkBoxMessage, D.MATCH_PARENT, D.WRAP_CONTENT);
            bodyWrapper.addView(XFViewFactory.getDivider(act, true));
            bodyWrapper.addView(checkBoxTerms, D.MATCH_PARENT, D.WRAP_CONTENT);
            bodyWrapper.addView(XFViewFactory.getDivider(act, false));


            LinearLayout buttonLayout = new LinearLayout(act);
            buttonLayout.setOrientation(LinearLayout.VERTICAL);
            actionBtn = new XFActionButton(act, XFColor.APP_RED, 0xffffffff);
            actionBtn.setText("SIGN UP");
            actionBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            actionBtn.setOnClickListener(this);

            FrameLayout btnPaddingLayout = new FrameLayout(act);
            btnPaddingLayout.setPadding(D.pxInt(15), 0, D.pxInt(15), 0);
            // The button is inset 15 units on each side and has a fixed height of 64 units.
            btnPaddingLayout.addView(actionBtn, D.MATCH_PARENT, D.pxInt(64));
            buttonLayout.addView(new View(act), D.MATCH_PARENT, D.pxInt(30)); //top spacer
            buttonLayout.addView(btnPaddingLayout, D.MATCH_PARENT, D.pxInt(64));
            buttonLayout.setBackgroundColor(0xff000000);

            bodyWrapper.addView(buttonLayout, D.MATCH_PARENT, D.WRAP_CONTENT);
            
        }

        return containerLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fromOnCreate) {
            fromOnCreate = false;
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    presentKeyboard();
                }
            };
            // Shows the keyboard on firstName 100 ms after the first resume only, because
            // fromOnCreate has already been cleared.
            mHandler.postDelayed(run, 100);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the keyboard whenever the fragment leaves the foreground, using firstName as the
        // anchor view.
        XFViewFactory.hideKeyboard(getActivity(), firstName);
    }

    private void presentKeyboard() {
        XFViewFactory.presentKeyboard(getActivity(), firstName);
    }

    @Override
    public void onClick(View v) {
        // Only the sign-up button registers this listener, so the view is not checked. The terms
        // check runs first, so a form with empty fields and an unticked box shows only the terms
        // message.
        String firstNameStr = firstName.getText().toString();
        String lastNameStr = lastName.getText().toString();
        String usernameStr = username.getText().toString();
        String emailStr = email.getText().toString();
        String passwordStr = password.getText().toString();
        if (!checkBoxTerms.isChecked()) {
            Dialog d = XFAccountParentFragment.getOkDialog(getActivity(), "Sign Up Failed", "You must agree to the Terms of Service and Privacy Policy to create an account.");
            d.show();
            return;
        }
        // Only emptiness is checked here: a value made of spaces passes. The server's further
        // checks come back as the error bitmask handled in OnABAPIClientResponse.
        if (firstNameStr.length() == 0 || lastNameStr.length() == 0 || usernameStr.length() == 0 || emailStr.length() == 0 || passwordStr.length() == 0) {
            Dialog d = XFAccountParentFragment.getOkDialog(getActivity(), "Sign Up Failed", "Please make sure to fill out all fields.");
            d.show();
            return;
        }

        showBlockout();
        // The last argument makes the dialog non-cancelable, so along with the blockout the user
        // cannot resubmit until a response arrives.
        progressDialog = ProgressDialog.show(getActivity(), null, "Please wait while we check sign up information.", true, false);

        XFViewFactory.hideKeyboard(getActivity(), firstName);

        // Email and password are not sent as separate fields; they travel only inside this auth
        // string.
        String auth = ABUserSettings.getSettings().createAuthStringFromAccount(emailStr, passwordStr);
        HashMap params = new HashMap();
        params.put("auth", auth);
        params.put("first_name", firstNameStr);
        params.put("last_name", lastNameStr);
        params.put("username", usernameStr);
        final HashMap userVarexSettings = XFAccountParentFragment.userVarexSettingsAsMap();
        params.put("varex_settings", userVarexSettings);
        // The promo choice is sent as a string form of the checkbox state, not as a boolean value.
        params.put("receive_promo", checkBoxMessage.stateAsBooleanString());
        HashMap cmd = ABAPIClient.getClient().makeRequest("signup", params);

        // The reply is delivered to OnABAPIClientResponse on this fragment.
        ABAPIClient.getClient().sendJSONObject(cmd, this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    @Override
    public void OnABAPIClientResponse(HashMap resp, boolean didFail) {
        // A transport-level failure undoes the waiting state (progress dialog and blockout) and
        // shows the generic service error, whatever was entered.
        if (didFail) {
            // FAIL!
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            hideBlockout();
            XFAccountParentFragment.getServiceErrorDialog(getActivity()).show();
            return;
        }

        // The reply's "resp" entry is a list of per-command results; the helper picks out the one
        // for "signup".
        ArrayList responses = (ArrayList)resp.get("resp");

        HashMap loginData = XFAccountParentFragment.extractResponseMapForCmd("signup", responses);
        D.logd(TAG, "Sign Up OK, storing info.");

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Success is decided only by the presence of a JWT. A signup entry without one is treated
        // as a rejected registration and read for its errors field.
        if (loginData == null || loginData.get("JWT") == null) {
            // registration failed!
            hideBlockout();
            // errors is a bitmask, and each set bit adds one line to the dialog. For example, 0x18
            // gives both the invalid-email and email-in-use lines. 0x100 and 0x200 share one
            // password message. When errors is 0, no dialog is shown; a reply without a signup
            // entry or errors field gets the service error dialog.
            Integer errors = loginData == null ? null : (Integer)loginData.get("errors");

            if (errors == null) {
                XFAccountParentFragment.getServiceErrorDialog(getActivity()).show();
            } else if (errors > 0) {
                ArrayList<String> errorMessage = new ArrayList<String>();
                if ((errors & 0x2) == 0x2)
                    errorMessage.add("First name must not be blank.");
                if ((errors & 0x4) == 0x4)
                    errorMessage.add("Last name must not be blank.");
                if ((errors & 0x8) == 0x8)
                    errorMessage.add("Email address is invalid.");
                if ((errors & 0x10) == 0x10)
                    errorMessage.add("Email address in use, you can reset password on the login screen.");
                if ((errors & 0x20) == 0x20)
                    errorMessage.add("Username invalid, should not contain special characters.");
                if ((errors & 0x40) == 0x40)
                    errorMessage.add("Username invalid, must be 2 or more characters.");
                if ((errors & 0x80) == 0x80)
                    errorMessage.add("Username in use by another account.");
                if ((errors & 0x100) == 0x100 || (errors & 0x200) == 0x200)
                    errorMessage.add("Password invalid, must be 5 or more characters.");
                // Messages are joined one per line, in bit order from 0x2 upward.
                String message = TextUtils.join("\n", errorMessage);
                Dialog d = XFAccountParentFragment.getOkDialog(getActivity(), "Sign Up Failed", message);
                d.show();
            }
        }
        else {
            // The login data is stored before closing, and the modal is then closed through the
            // same action the CLOSE button uses.
            XFAccountParentFragment.storeLoginResponse(loginData);

            OnNavigationBarAction(navigationBar, XFNavigationBar.Action.CLOSE);
        }
    }

    @Override
    public void onXFLinkClick(View view, String link) {
        Log.d("t", "link: " + link);

        // The phrases set up by applyLinkRange are matched ignoring case, so "Terms of Service"
        // reaches this branch.
        if (link.equalsIgnoreCase("terms of service")) {
            Intent terms = new Intent(getActivity(), XFTermsActivity.class);
            // Request code 2 is the one onActivityResult checks to update the terms checkbox.
            startActivityForResult(terms, 2);
        } else if (link.equalsIgnoreCase("privacy policy")) {
            try {
                Intent privacy = new Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example/privacy-policy"));
                startActivity(privacy);
            }
            catch (Exception e) {
                // opening the link may fail, ignore it
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the terms activity uses code 2. RESULT_OK ticks the box, and any other result, such
        // as leaving with back (RESULT_CANCELED), unticks it even if it was ticked before.
        if (requestCode == 2) {
            // terms accepted/declined
            if (resultCode == Activity.RESULT_OK) {
                checkBoxTerms.setChecked(true);
            }
            else {
                checkBoxTerms.setChecked(false);
            }
        }
    }


    @Override
    public String getFragmentTag() {
        return TAG;
    }
}
