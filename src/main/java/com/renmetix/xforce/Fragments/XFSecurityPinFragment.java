/*
 * Runs the four-digit PIN screen for a connected device in one of two modes, fixed by
 * setSecurityPin before the view is built. If the stored PIN equals DEFAULT_PIN, the user must
 * choose a new one. onComplete sends it through XFCommsManager and posts writeTimeout for 2500 ms.
 * An XFNotification named "VarexSecurityPin" then cancels that timeout, saves the PIN and swaps in
 * the success layout with its continue button. In unlock mode the typed PIN is compared with the
 * device's PIN, and a mismatch shakes the digit row. PinLockView callbacks mirror each keystroke
 * into the digit boxes.
 */
package com.renmetix.xforce.Fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsafen.abble.Views.ABActionButton;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.renmetix.xforce.Bluetooth.XFCommsManager;
import com.renmetix.xforce.D;
import com.renmetix.xforce.Notifications.XFNotification;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Layout.XFFrameLayout;
import com.renmetix.xforce.XFApplication;
import com.renmetix.xforce.XFColor;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XFSecurityPinFragment extends XFFragment implements PinLockListener, View.OnClickListener {

    /**
     * Root view; onNotification replaces all its children with successLayout once the write is
     * confirmed.
     */
    XFFrameLayout parentLayout;
    PinLockView mPinLockView;
    LinearLayout pinContainer, successLayout;
    FrameLayout blockingLayout;
    /**
     * The four digit boxes in order; box i shows the i-th character of the PIN passed to
     * updateDigitsToPin.
     */
    ArrayList<TextView> digitViews;

    TextView successLabel;

    private static final String TAG = "XFSecurityPinFragment";
    public static final String DEFAULT_PIN = "1234";
    private String securityPin = "";
    /**
     * True only when setSecurityPin received DEFAULT_PIN; chooses between the set-new-PIN and
     * unlock paths in onCreateView and onComplete.
     */
    private boolean isNewPin = false;
    /**
     * While true, onNotification returns at once without looking at the notification.
     */
    private boolean hasBeenDeterminedAsFailed = false;

    ABActionButton continueBtn;

    /**
     * Runs writeTimeout; onNotification removes it once the write is confirmed, onDestroy if the
     * fragment goes first.
     */
    private Handler mHandler = new Handler();

    /**
     * Posted by onComplete just before the PIN write; if no confirmation removes it within 2500
     * ms, the fragment asks to be dismissed with a disconnect.
     */
    private Runnable writeTimeout = new Runnable() {
        @Override
        public void run() {
            pinWriteDidTimeout();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate rather than with the view so a write confirmation is still
        // delivered; onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Dropping a pending timeout here stops it from calling fragmentListener after the
        // fragment is gone.
        mHandler.removeCallbacks(writeTimeout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity context = getActivity();

        parentLayout = (XFFrameLayout) inflater.inflate(R.layout.fragment_security, container, false);
        parentLayout.setBackgroundColor(0xff000000);

        parentLayout.setDummyTouchListener();

        mPinLockView = (PinLockView) parentLayout.findViewById(R.id.xf_pin_lock_view);
        mPinLockView.setPinLockListener(this);
        digitViews = new ArrayList<TextView>();

        pinContainer = (LinearLayout) parentLayout.findViewById(R.id.xf_pin_container);
        // Row layout is a 20 spacer, then four boxes with 12 gaps between them (hence i != 3),
        // then a 20 spacer; the boxes have weight 1 and share the remaining width equally.
        pinContainer.addView(new View(context), D.pxInt(20), D.MATCH_PARENT);
        for(int i = 0; i < 4; i++) {
            TextView digit = new TextView(context);
            digit.setBackgroundColor(0xffffffff);
            digit.setTextColor(0xff000000);
            digit.setGravity(Gravity.CENTER);
            digit.setTextSize(TypedValue.COMPLEX_UNIT_PX, D.pxInt(20));
            digit.setTypeface(Typeface.DEFAULT_BOLD);

            LinearLayout.LayoutParams digitParams = new LinearLayout.LayoutParams(D.MATCH_PARENT, D.pxInt(48), 1.0f);

            pinContainer.addView(digit, digitParams);
            digitViews.add(digit);
            if(i != 3) {
                pinContainer.addView(new View(context), D.pxInt(12), D.MATCH_PARENT);
            }
        }
        pinContainer.addView(new View(context), D.pxInt(20), D.MATCH_PARENT);

        blockingLayout = (FrameLayout) parentLayout.findViewById(R.id.xf_security_blocker);
        // Giving the blocker a click listener makes it take taps meant for the pin pad while it is
        // visible during a write; onClick ignores them.
        blockingLayout.setOnClickListener(this);

        TextView title = (TextView) parentLayout.findViewById(R.id.xf_security_title);
        TextView msg = (TextView) parentLayout.findViewById(R.id.xf_security_msg);

        // isNewPin is read here, so setSecurityPin must be called before the view is created or
        // the unlock texts are shown.
        if(isNewPin) {
            title.setText("Secure Your Varex SmartBox");
            msg.setText("Enter a 4 digit pin.");
        }else {
            title.setText("Unlock Your Varex SmartBox");
            msg.setText("Please enter your 4 digit pin.");
        }

        // Security pin written layout
        successLayout = (LinearLayout) inflater.inflate(R.layout.view_pin_success, parentLayout, false);
        successLabel = (TextView) successLayout.findViewById(R.id.xf_success_pin_textview);

        continueBtn = new ABActionButton(context, XFColor.BTN_BLUE, XFColor.WHITE_SMOKE);
        continueBtn.setText("CONTINUE");
        continueBtn.setOnClickListener(this);
        LinearLayout.LayoutParams continueParams = new LinearLayout.LayoutParams(D.WRAP_CONTENT, D.WRAP_CONTENT);
        continueParams.gravity = Gravity.CENTER_HORIZONTAL;
        successLayout.addView(continueBtn, continueParams);

        return parentLayout;
    }

    public void setSecurityPin(String pin) {
        this.securityPin = pin;
        // For example, "1234" selects new-PIN mode and any other PIN selects unlock mode.
        isNewPin = pin.equals(DEFAULT_PIN);
    }

    @Override
    public void onClick(View view) {
        if(view == continueBtn) {
            fragmentListener.fragmentRequestsDismiss(this, null, true);
        }
    }

    // Setup the view to show the pin number was accepted, continue button etc
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotification(XFNotification xfNotification) {

        if(hasBeenDeterminedAsFailed) return;

        if("VarexSecurityPin".equals(xfNotification.getNotification())) {
            if(xfNotification.getUserInfo() == null) return;

            // Only a notification whose userInfo "action" is false counts as the write
            // confirmation; the saved PIN is read back from XFCommsManager, not taken from what
            // was typed.
            if(xfNotification.getUserInfo().getBoolean("action") == false) {
                // remove timeout
                mHandler.removeCallbacks(writeTimeout);

                // we wrote it, save locally and update with new pin in save view
                String pin = XFCommsManager.getManager().getSecurityPin();
                String serial = XFCommsManager.getManager().getSerialUID();
                XFApplication.getApplication().saveSecurityPin(pin, serial);

                parentLayout.removeAllViews();
                parentLayout.addView(successLayout, D.MATCH_PARENT, D.MATCH_PARENT);
                if(successLabel != null) {
                    successLabel.setText(pin);
                }
            }
        }

    }

    private void pinWriteDidTimeout() {
        // ask the listener to dismiss this fragment and disconnect the device
        HashMap userInfo = new HashMap();
        userInfo.put("disconnect", true);

        fragmentListener.fragmentRequestsDismiss(this, userInfo, true);
    }

    @Override
    public void onComplete(String pin) {
        // All four boxes are masked at once; the reset paths below clear them again through
        // onEmpty.
        updateDigitsToPin("****");
        if(isNewPin) {
            // In new-PIN mode the default PIN cannot be chosen again, so the pad and boxes are
            // reset and a dialog explains why.
            if(pin.equals(DEFAULT_PIN)) {
                mPinLockView.resetPinLockView();
                onEmpty();
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("Insecure Pin");
                alertDialog.setMessage("This pin combination can't be used, please try a different pin.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();
            }else {
                // write the pin to the device!
                blockingLayout.setVisibility(View.VISIBLE);

                // The timeout is posted before the write starts, so a confirmation that arrives
                // during the write can still cancel it.
                mHandler.postDelayed(writeTimeout, 2500);

                XFCommsManager.getManager().writeSecurityPin(pin);
            }

        }else {
            // check if it matches
            if(XFCommsManager.getManager().getSecurityPin().equals(pin)) {
                XFApplication.getApplication().saveSecurityPin(pin, XFCommsManager.getManager().getSerialUID());
                fragmentListener.fragmentRequestsDismiss(this, null, true);
            }else {
                mPinLockView.resetPinLockView();
                onEmpty();
                // shake
                float dragPower = 25;
                // Ten keyframes give nine segments of about 55 ms each in 500 ms: swings of 25,
                // then 15, then 6 pixels that settle back at 0.
                ObjectAnimator anim = ObjectAnimator.ofFloat(pinContainer, "translationX", 0, dragPower, -dragPower, dragPower, -dragPower, 15, -15, 6, -6, 0);
                anim.setDuration(500);
                anim.start();
            }
        }
    }

    @Override
    public void onEmpty() {
        updateDigitsToPin("");
    }

    @Override
    public void onPinChange(int pinLength, String intermediatePin) {
        updateDigitsToPin(intermediatePin);
    }

    private void updateDigitsToPin(String pin) {
        // A PIN longer than four characters leaves the boxes as they were; otherwise all boxes are
        // cleared and the first n filled, e.g. "12" shows '1' and '2' with two blanks.
        if(pin.length() > 4) return;

        for(TextView digit : digitViews) {
            digit.setText("");
        }
        for(int i = 0; i < pin.length(); i++) {
            digitViews.get(i).setText(String.format("%c", pin.charAt(i)));
        }
    }
}
