/*
 * Follows the app from the launcher to the connect screen. The launcher asks for the terms once
 * and opens the next screen only if they are accepted. A disabled adapter brings up the permission
 * screen, whose Enable button turns Bluetooth on. Once the warning is acknowledged, the connect
 * screen shows and a Bluetooth LE scan runs.
 */
package com.renmetix.xforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.ralsafen.abble.Fragments.ABPermissionsFragment;
import com.renmetix.xforce.Fragments.XFWarningFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * From the launcher to the connect screen: the terms, the permission screen and the warning.
 */
public class XFStartTest extends MainTestBase {

    /** The terms activity's answer handed back to the launcher that asked for it. */
    private static Activity answerTerms(int button) {
        // Each call builds a new launcher that is expected to start the terms activity first.
        XFLaunchActivity launcher = Robolectric.setupActivity(XFLaunchActivity.class);
        Intent terms = shadowOf(launcher).getNextStartedActivity();
        assertEquals(XFTermsActivity.class.getName(), terms.getComponent().getClassName());
        // The terms activity is built on its own, and its result code is handed back to the
        // launcher by hand.
        Activity termsActivity = Robolectric.setupActivity(XFTermsActivity.class);
        termsActivity.findViewById(button).performClick();
        shadowOf(launcher).receiveResult(terms, shadowOf(termsActivity).getResultCode(), null);
        // The launcher finishes whether the terms were accepted or declined.
        assertTrue(launcher.isFinishing());
        return launcher;
    }

    @Test
    public void termsAreAskedOnceAndAcceptingThemOpensTheMainScreen() {
        // Declining starts nothing after the launcher.
        assertNull(shadowOf(answerTerms(R.id.xf_decline_btn)).getNextStartedActivity());

        Intent next = shadowOf(answerTerms(R.id.xf_accept_btn)).getNextStartedActivity();
        show(next);
        assertTrue(shows("I Agree"));

        // Once accepted, a later launch goes straight to the main activity, so the terms are asked
        // only once.
        assertEquals(XFMainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void withBluetoothOffThePermissionScreenTurnsItOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open();
        // With Bluetooth off, the permission screen comes first and the warning has not appeared
        // yet.
        assertNull(fragment(XFWarningFragment.class));

        click("Enable");
        assertTrue(idleUntil(() -> shows("I Agree")));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertNull(fragment(ABPermissionsFragment.class));
    }

    @Test
    public void theWarningAcknowledgedOpensTheConnectScreenAndScans() {
        start();
        assertNull(fragment(XFWarningFragment.class));
        assertTrue(connectScreen().isVisible());
        // A registered LE scan callback shows that scanning started after the warning.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }
}
