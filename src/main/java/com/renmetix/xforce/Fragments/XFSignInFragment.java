/*
 * Runs an email and password sign-in screen. onClick checks that both fields are filled, then
 * shows a blockout and a progress dialog. It builds an auth string with ABUserSettings and sends a
 * "signin" request through ABAPIClient, with this fragment as the response handler.
 * OnABAPIClientResponse closes the progress dialog. On a JWT in the "signin" result it stores the
 * login and closes the screen; otherwise it shows an error dialog. Recovery mode, set before the
 * view is built, removes the close action, titles the bar and on first resume shows a notice
 * instead of opening the keyboard.
 */
package com.renmetix.xforce.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renmetix.xforce.RalsaFen.ABAPIClient;
import com.renmetix.xforce.RalsaFen.ABUserSettings;
import com.renmetix.xforce.D;
import com.renmetix.xforce.Views.Bars.XFNavigationBar;
import com.renmetix.xforce.Views.Buttons.XFActionButton;
import com.renmetix.xforce.Views.Layout.XFFragmentLayout;
import com.renmetix.xforce.Views.Text.XFEditText;
import com.renmetix.xforce.Views.Text.XFLinkSpan;
import com.renmetix.xforce.Views.XFViewFactory;
import com.renmetix.xforce.XFColor;

import java.util.ArrayList;
import java.util.HashMap;

public class XFSignInFragment extends XFModalFragment
        implements View.OnClickListener, XFLinkSpan.OnXFLinkClickListener, ABAPIClient.ResponseHandler {
    public static final String TAG = "XFSignInFragment";
    /**
     * Read in onCreateContentView and onResume, so setRecoveryMode must be called before the
     * fragment is shown.
     */
    private boolean isRecoveryMode = false;

    XFNavigationBar navigationBar;
    ScrollView scrollView;
    FrameLayout contentWrapper;
    XFFragmentLayout rootLayout;
    XFActionButton loginBtn;

    XFEditText username, password;

    /**
     * Bound to the main looper so the delayed keyboard runnable touches views on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Created in onClick and dismissed in either branch of OnABAPIClientResponse.
     */
    private Dialog progressDialog;

    public void setRecoveryMode(boolean recoveryMode) {
        isRecoveryMode = recoveryMode;
    }

    /**
     * Set in onCreate and cleared by the first onResume, so the keyboard or the recovery notice
     * appears only once per fragment instance, not on every resume.
     */
    private boolean fromOnCreate = false;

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
    protected View onCreateContentView(FrameLayout container, LayoutInflater inflater) {
        D.logd(TAG, "onCreateview");
        Activity context = getActivity();

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        // In recovery mode the left action is NONE, so there is no close button and the user
        // cannot leave without signing in.
        navigationBar = new XFNavigationBar(context,
                (isRecoveryMode) ? XFNavigationBar.Action.NONE : XFNavigationBar.Action.CLOSE,
                        XFNavigationBar.Action.NONE);
        navigationBar.setText(((isRecoveryMode) ? "RECOVERY SIGN IN" : "") );
        navigationBar.setDelegate(this);

        scrollView = new ScrollView(context);

        mainLayout.addView(navigationBar, D.MATCH_PARENT, D.pxInt(D.NAV_BAR_SIZE_DP));
        mainLayout.addView(new View(context), D.MATCH_PARENT, D.pxInt(30));
        mainLayout.addView(scrollView, new LinearLayout.LayoutParams(D.MATCH_PARENT, D.MATCH_PARENT, 1.0f));

        contentWrapper = new FrameLayout(context);
        // ScrollView takes a single direct child, so every field and button goes inside
        // contentWrapper.
        scrollView.addView(contentWrapper, D.MATCH_PARENT, D.WRAP_CONTENT);

		LinearLayout fieldLayout = new LinearLayout(context);
		fieldLayout.setBackgroundColor(XFColor.MATT_BLACK);
		fieldLayout.setOrientation(LinearLayout.VERTICAL);
        contentWrapper.addView(fieldLayout, D.MATCH_PARENT, D.WRAP_CONTENT);

        fieldLayout.addView(XFViewFactory.getDivider(context, false));

        username = new XFEditText(context);
        username.setHint("EMAIL");
        username.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        fieldLayout.addView(username, D.MATCH_PARENT, D.WRAP_CONTENT);

        password = new XFEditText(context);
        password.setHint("PASSWORD");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        fieldLayout.addView(XFViewFactory.getDivider(context, true));
        fieldLayout.addView(password, D.MATCH_PARENT, D.WRAP_CONTENT);

        fieldLayout.addView(XFViewFactory.getDivider(context, false));

        // Setup buttons

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.VERTICAL);

        // A local of the same name as the field is built here and then stored in this.loginBtn.
        XFActionButton loginBtn = new XFActionButton(context, XFColor.APP_RED, 0xffffffff);
        loginBtn.setText("LOGIN");
        loginBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        loginBtn.setOnClickListener(this);
        this.loginBtn = loginBtn;

        FrameLayout loginBtnLayout = new FrameLayout(context);
        loginBtnLayout.setPadding(D.pxInt(15), 0, D.pxInt(15), 0);
        loginBtnLayout.addView(loginBtn, D.MATCH_PARENT, D.pxInt(64));

        View spacer = new View(context);

        TextView forgotPass = new TextView(context);
        forgotPass.setText("Forgot your password?");
        forgotPass.setGravity(Gravity.CENTER);
        forgotPass.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        forgotPass.setLinkTextColor(XFColor.APP_RED);
        forgotPass.setPadding(D.pxInt(15), D.pxInt(5), D.pxInt(15), 0);
        // Links in this text report to this fragment, so a tap ends in onXFLinkClick.
        XFViewFactory.applyLinkRange(forgotPass, this);

        buttonLayout.addView(spacer, D.MATCH_PARENT, D.pxInt(30));
        buttonLayout.addView(loginBtnLayout, D.MATCH_PARENT, D.pxInt(64));
        buttonLayout.addView(forgotPass, D.MATCH_PARENT, D.WRAP_CONTENT);

        buttonLayout.setBackgroundColor(0xff000000);

        fieldLayout.addView(buttonLayout, D.MATCH_PARENT, D.WRAP_CONTENT);
        return mainLayout;
    }

    @Override
    public void OnABAPIClientResponse(HashMap response, boolean isError) {
        // The blockout and progress dialog are cleared first so the error dialog is not covered
        // and the form can be used again.
        if(isError) {
            // clear the progress state before showing the error
            if(progressDialog != null) progressDialog.dismiss();
            hideBlockout();
            // for an error just show the service's dialog
            Dialog dialog = XFAccountParentFragment.getServiceErrorDialog(getActivity());
            dialog.show();
        }else {
            // The reply list under "resp" is searched for the "signin" command's map, which can be
            // null.
            HashMap responseMap = XFAccountParentFragment.extractResponseMapForCmd("signin", (ArrayList) response.get("resp"));

            // Dismiss the progress dialog
            if(progressDialog != null) progressDialog.dismiss();

            // Success needs both a map and a JWT entry. This path does not call hideBlockout
            // because the screen is closed through the CLOSE action instead.
            if(responseMap != null && responseMap.get("JWT") != null) {
                D.logd(TAG, "Login OK, storing info.");
                // Success store the results and dismiss
                XFAccountParentFragment.storeLoginResponse(responseMap);
                // dismiss the signin dialog
                OnNavigationBarAction(navigationBar, XFNavigationBar.Action.CLOSE);
            }else {
                // presumably not valid credentials
                hideBlockout();
                Dialog errorDialog = XFAccountParentFragment.getOkDialog(getActivity(), "Login Failed", "We could not find an account that matched those details.");
                errorDialog.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(fromOnCreate) {
            fromOnCreate = false;
            if(!isRecoveryMode) {
                // post a delayed runnable to show the keyboard for the app
                Runnable keyboardDelayRunnable = new Runnable() {
                    @Override
                    public void run() {
                        XFSignInFragment.this.presentKeyboard();
                    }
                };
                // The 100 ms delay lets the new view settle before the keyboard is requested for
                // the email field.
                mHandler.postDelayed(keyboardDelayRunnable, 100);
            }else {
                Dialog recoveryDialog = XFAccountParentFragment.getOkDialog(getActivity(), "Sign In Required", "You must be signed in to the account that initially started the update to continue recovery mode.");
                recoveryDialog.show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hiding the keyboard on pause keeps it from staying open over the next screen.
        XFViewFactory.hideKeyboard(getActivity(), username);
    }

    private void presentKeyboard() {
        XFViewFactory.presentKeyboard(getActivity(), username);
    }

    // Fragment
    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public void onClick(View v) {

        // Only loginBtn is registered with this listener here, so any click runs the login
        // attempt.
        String email = username.getText().toString();
        String pass = password.getText().toString();

        // If either field is empty the user gets a dialog and no request is sent.
        if(username.length() == 0 || password.length() == 0) {
            Dialog missFillDialog = XFAccountParentFragment.getOkDialog(getActivity(), "Login Failed", "Please make sure to fill out all fields.");
            missFillDialog.show();

            return;
        }

        showBlockout();
        // Indeterminate and not cancelable, so only OnABAPIClientResponse can close it.
        progressDialog = ProgressDialog.show(getActivity(), null, "Verifying login information.", true, false);

        XFViewFactory.hideKeyboard(getActivity(), username);

        // Make a login request
        String auth = ABUserSettings.getSettings().createAuthStringFromAccount(email, pass);

        HashMap params = new HashMap();
        params.put("auth", auth);

        HashMap jsonRequest = ABAPIClient.getClient().makeRequest("signin", params);
        // The reply comes back through OnABAPIClientResponse because this fragment is passed as
        // the handler.
        ABAPIClient.getClient().sendJSONObject(jsonRequest, this);
    }

    @Override
    public void onXFLinkClick(View view, String url) {
        // The url argument is not used and a fixed page is always opened; if no app can handle the
        // intent, the exception is caught and nothing happens.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.exampleco.example/forgot/")));
        }catch(Exception e) {
            // no app available to open the link
        }
    }
}
