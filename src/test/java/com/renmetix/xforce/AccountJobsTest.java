/*
 * Drives the Account tab's rows with a connected box and a signed-in account: choosing units and
 * band size, calibrating the valve, and reading the About screen. Each test connects first, then
 * signs in through the shared helper, and checks both the stored setting value and the text the
 * screen shows.
 */
package com.renmetix.xforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renmetix.xforce.Fragments.XFAccountParentFragment;

import org.junit.Test;

import varex.Varex;

/**
 * The Account tab's box jobs, signed in on the stand-in server with a connected box of the Varex stand-in.
 */
public class AccountJobsTest extends ServerTestBase {

    /**
     * Signs in to a fresh account, then idles 500 ms of looper time before the tests tap any row.
     */
    private void signedIn() {
        String email = newEmail();
        createAccount(email);
        signIn(email, PASSWORD);
        assertTrue(XFAccountParentFragment.isLoggedIn());
        Varex.idle(500);
    }

    @Test
    public void unitsAndBandSizeArePickedStoredAndShown() {
        connected("Vroom");
        signedIn();
        click("UNITS");
        pick("Metric");
        assertEquals("0", XFAccountParentFragment.getUnitsValue());
        assertTrue(shows("METRIC"));
        click("BAND SIZE");
        pick("Small");
        assertEquals("0", XFAccountParentFragment.getBandSizeValue());
        assertTrue(shows("SMALL"));

        click("UNITS");
        // Picking Imperial again makes tab 1 show its reading in mph.
        pick("Imperial");
        tab(1);
        assertTrue(shows("0mph"));
    }

    @Test
    public void calibratingTheValveTellsTheUser() {
        Varex varex = box("Vroom");
        // Marked uncalibrated so the wait below passes only once the app's calibrate command
        // reaches the box.
        varex.calibrated = false;
        connect(varex);
        signedIn();
        click("CALIBRATE VALVE");
        assertTrue(idleUntil(() -> varex.calibrated));
        assertEquals("Your Varex valve is calibrating, please wait.", dialogMessage());
    }

    @Test
    public void aboutShowsTheVersionsAndTheSerial() {
        connected("Vroom");
        signedIn();
        click("About");
        assertTrue(shows("XForce V1.3.5") && shows("2.1.0") && shows("1.6.0") && shows(SERIAL));
    }
}
