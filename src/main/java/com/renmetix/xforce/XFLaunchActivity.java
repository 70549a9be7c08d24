/*
 * Entry activity that routes to one of three places. It opens the firmware restore flow when
 * ABFirmwareManager says recovery is needed, the main screen when the terms flag is stored, or
 * otherwise the terms screen. The terms result then decides between saving the flag and opening
 * the main screen, or simply closing.
 */
package com.renmetix.xforce;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.renmetix.xforce.RalsaFen.ABUserSettings;
import com.renmetix.xforce.RalsaFen.Firmware.ABFirmwareManager;

/**
 * Launch activity will determine if we need to launch recovery mode.
 * If no recovery mode takes place then launch will decide whether to
 * start the main activity or call the terms activity.
 */
public class XFLaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation( D.recommendedScreenOrientation ) ;
        setContentView(R.layout.activity_launch);

        // Recovery is checked before terms, so a device that needs a restore reaches it even if
        // terms were never accepted.
        if (ABFirmwareManager.mustLaunchRecoveryMode(this))
        {
            try {
                ABFirmwareManager.getManager().launchRestoreActivity(this);
            } catch (ABFirmwareManager.ABFirmwareUpdateException e) {
                Log.e(ABFirmwareManager.class.getSimpleName(), "Can not start Recovery activity due to " +
                        "bad setup (no datasource set). This is a critical error, breaking the recovery path of " +
                        "a device stuck in DFU mode: " + e);
            }
            finish();
        }
        else
        {
            // A null value (never saved) or any value other than ACCEPTED_TERMS_VALUE sends the
            // user to the terms screen.
            String acceptedTermsV1 = ABUserSettings.getSettings().stringForKey(XFTermsActivity.acceptedTermsKeyV1);

            if (acceptedTermsV1 != null && acceptedTermsV1.equals(XFTermsActivity.ACCEPTED_TERMS_VALUE) ) {

                startActivity(new Intent(this, XFMainActivity.class));

                finish();
            }
            else
            {
                // Request code 2 is what onActivityResult matches to recognise the terms result.
                startActivityForResult(  new Intent( this, XFTermsActivity.class ), 2);
            }
        }
    }

    /////////////////////////////////////////////////////
    // Activity Interface
    /////////////////////////////////////////////////////
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Terms Activity
        if (requestCode == 2 ) {

            // XFTermsActivity defaults its result to RESULT_CANCELED, so only its accept button
            // reaches this branch; leaving with back or decline closes this activity as well.
            if ( resultCode == RESULT_OK ) {

                ABUserSettings.getSettings().setString( XFTermsActivity.acceptedTermsKeyV1, XFTermsActivity.ACCEPTED_TERMS_VALUE);

                startActivity(new Intent(this, XFMainActivity.class));

                finish();
            }
            else {
                finish();
            }
        }
    }
}
