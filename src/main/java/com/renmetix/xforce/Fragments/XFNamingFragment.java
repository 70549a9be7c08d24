/*
 * Modal prompt that makes the user name the Varex device. Tapping Save on the navigation bar or
 * pressing Done or Enter on the keyboard both call OnNavigationBarAction. It trims the text and
 * checks it: one to seven characters, not "varex" in any case, and no character above 0x7F. On
 * success it writes the name through the comms manager, hides the keyboard and asks the fragment
 * listener to dismiss. Otherwise an alert explains the first rule that failed. Back presses are
 * swallowed, so the screen only closes after a valid save.
 */
package com.renmetix.xforce.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmetix.xforce.Bluetooth.XFCommsManager;
import com.renmetix.xforce.D;
import com.renmetix.xforce.Views.Bars.XFNavigationBar;
import com.renmetix.xforce.XFColor;

/**
 * XFNamingFragment prompts the user to give the Varex device a name.
 */
public class XFNamingFragment extends XFModalFragment {

    public static final String TAG = "XFNamingFragment";

    EditText nameField;
    /**
     * This field shadows the base class's navigationBar, which stays unset for this screen.
     */
    XFNavigationBar navigationBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected View onCreateContentView(FrameLayout root, LayoutInflater inflater) {
        Activity context = this.getActivity();
        int padding = D.pxInt(10);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        // The left action is NONE, so no back button is offered.
        navigationBar = new XFNavigationBar(
                context,
                XFNavigationBar.Action.NONE,
                XFNavigationBar.Action.SAVE
        );
        navigationBar.setText("Choose a name");
        navigationBar.setDelegate(this);

        LinearLayout fieldLayer = new LinearLayout(context);
        fieldLayer.setOrientation(LinearLayout.VERTICAL);
        fieldLayer.setPadding(padding, 0, padding, 0);

        nameField = new EditText(context);
        nameField.setHint("Name your device");
        nameField.setSingleLine();
        nameField.setPadding(padding, 0, padding, 0);
        nameField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done action and a hardware Enter key (IME_NULL with a key-down event) both
                // trigger a save; checking ACTION_DOWN keeps the key-up from saving a second time.
                if(actionId == EditorInfo.IME_ACTION_DONE)
                    OnNavigationBarAction(navigationBar, XFNavigationBar.Action.SAVE);
                else {
                    if(event != null && (actionId == EditorInfo.IME_NULL) && (event.getAction() == KeyEvent.ACTION_DOWN))
                        OnNavigationBarAction(navigationBar, XFNavigationBar.Action.SAVE);
                }

                // Returning false leaves the editor's own handling of the action in place.
                return false;
            }
        });

        TextView infoLabel = new TextView(context);
        infoLabel.setText("Please give your Varex SmartBox a name (max 7 characters)");
        infoLabel.setTextColor(XFColor.WHITE_SMOKE);
        infoLabel.setGravity(Gravity.CENTER);
        infoLabel.setPadding(padding, D.pxInt(5), padding, 0);

        container.addView(navigationBar, D.MATCH_PARENT, D.pxInt(D.NAV_BAR_SIZE_DP));
        container.addView(fieldLayer, D.MATCH_PARENT, D.MATCH_PARENT);

        fieldLayer.addView(nameField, D.MATCH_PARENT, D.pxInt(48));
        fieldLayer.addView(infoLabel, D.MATCH_PARENT, D.WRAP_CONTENT);

        return container;
    }

    @Override
    public void OnNavigationBarAction(XFNavigationBar navigationBar, XFNavigationBar.Action action) {
        if(action == XFNavigationBar.Action.SAVE) {
            // Trimming means "  abc  " counts as three characters.
            String newName = nameField.getText().toString().trim();
            // Accepts any character at or below 0x7F, including spaces and punctuation inside the
            // name.
            boolean asciiSafe = isAllASCII(newName);

            if(newName.length() > 0 &&
                    newName.length() <= 7 &&
                    !newName.equalsIgnoreCase("varex") &&
                    asciiSafe) {
                // Write new name and dismiss
                XFCommsManager.getManager().writeVarexName(newName);

                // The keyboard is hidden through whichever view holds focus and is skipped when
                // none does.
                View focusedView = getActivity().getCurrentFocus();

                if (focusedView != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }

                // Clearing focus and disabling the field stops further edits or editor actions
                // before the dismissal completes.
                nameField.clearFocus();
                nameField.setEnabled(false);

                fragmentListener.fragmentRequestsDismiss(this, null, true);
                return;
            }

            // The default message covers a name that is too long; the checks below then take the
            // first match of empty, reserved, or non-ASCII, e.g. "VAREX" gets the reserved
            // message, "café" the character message and "abcdefgh" the length message.
            String message = "Please enter a name no more than 7 characters";
            {
                if(newName.length() == 0)
                    message = "You must choose a name, it doesn't need to be significant.";
                else
                if(newName.equalsIgnoreCase("varex"))
                    message = "The name 'Varex' is reserved, please choose any other name.";
                else
                if(!asciiSafe)
                    message = "Please use only the characters a-z, A-Z and numbers 0-9.";
            }
            // The alert's OK button only closes the alert, so the fragment stays open for another
            // try.
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle("Name Invalid");
            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }

    /**
     * Stops at the first character above 0x7F; an empty string returns true, but empty names are
     * already rejected by the length check.
     */
    private static boolean isAllASCII(String input) {
        boolean isASCII = true;
        for (int i = 0; i < input.length(); i++) {
            int c = input.charAt(i);
            if (c > 0x7F) {
                isASCII = false;
                break;
            }
        }
        return isASCII;
    }

    @Override
    public boolean consumedBackPressed() {
        // Always consumes the press without acting, so the base class's BACK dismissal never runs
        // for this screen.
        return true;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }
}
