/*
 * Runs firmware checks and updates end to end with a Varex box object, the account server and the
 * services the app starts: the update notice and tab badge, STM32 and NRF52 updates through the
 * update screen, recovery of a box left in its bootloader from the launch and from the connect
 * screen, and failures when the download is refused or the box stops answering. Tests connect a
 * box with chosen versions and a matching PIN, build the update screen from the intent the app
 * starts, and pump the looper and services together until the expected text appears. Two short
 * tests check big-write progress and a reconnect with no retained box.
 */
package com.renmetix.xforce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.ralsafen.abble.BLE.ABBluetoothManager;
import com.renmetix.xforce.Bluetooth.XFOTAVarexDevice;
import com.renmetix.xforce.RalsaFen.Firmware.ABFirmwareManager;
import com.renmetix.xforce.RalsaFen.Firmware.ABFirmwareUpdateActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import host.Services;
import varex.Varex;

/** The firmware jobs: the check, the STM32 and NRF52 updates, recovery from the bootloader, and failures. */
public class FirmwareJobsTest extends ServerTestBase {

    /** A box with these versions, connected and unlocked, and the user signed in to a new account. */
    private Varex signedIn(int[] stm32, String btle, String email) {
        // The box's PIN and the one the app saves for SERIAL match, so connecting finds the box
        // unlocked.
        Varex varex = Varex.inRange("C0:FF:EE:00:00:01", "Home");
        varex.stm32Version = stm32;
        varex.btleVersion = btle;
        varex.pin = "4321";
        XFApplication.getApplication().saveSecurityPin("4321", SERIAL);
        connect(varex);
        createAccount(email);
        signIn(email, PASSWORD);
        return varex;
    }

    /** Opens the Account tab's Firmware Update row and waits for the check's answer. */
    private void checkForUpdate() {
        accountTab();
        click("Firmware Update");
        // Waits for either answer, so the helper serves both a box with an update and an
        // up-to-date one.
        await(() -> shows("INSTALL UPDATE") || shows("Your software is up-to-date."));
    }

    /** Installs the update offered and returns the update screen that the app opens. */
    private Activity install() {
        checkForUpdate();
        click("INSTALL UPDATE");
        confirm();
        // Robolectric records started activities without launching them, so the test builds the
        // update screen itself from the recorded intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ABFirmwareUpdateActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ABFirmwareUpdateActivity.class, next).setup().get();
    }

    /** Lets the app, the boxes and the services the app starts run until done holds, within ms of looper time. */
    private static void run(BooleanSupplier done, long ms) {
        // Fails with the message timed out if done is still false after ms of looper time.
        assertTrue("timed out", Varex.idleUntil(() -> {
            // Services.run is called on every poll so the services the app started make progress
            // along with the looper.
            Services.run();
            return done.getAsBoolean();
        }, ms));
    }

    private static boolean shows(Activity screen, String text) {
        return view(screen.getWindow().getDecorView(), TextView.class, v -> text.contentEquals(v.getText())) != null;
    }

    /** Taps the screen's Return to App and gives the screen the app then opens. */
    private String returnToApp(Activity screen) {
        click(screen.getWindow().getDecorView(), "Return to App");
        // Returns the class name of the activity the screen starts next.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theFirmwareRowSaysAnUpdateIsAvailableAndTheBadgeAndMarkerFollow() {
        Varex varex = signedIn(new int[]{1, 6, 0}, "2.1.0", newEmail());
        accountTab();
        // Before any check the row carries no notice.
        assertFalse(shows("update is available"));

        checkForUpdate();

        assertTrue(shows("A new update is available."));
        assertTrue(shows("update is available"));
        // The badge sits on tab 3 of the modes bar.
        assertTrue(((TabLayout) main.findViewById(R.id.xf_modes_bar)).getTabAt(3).getBadge().isVisible());

        // Started again signed in, the row comes with the box and shows what the check found.
        controller.pause().stop().destroy();
        connect(varex);
        accountTab();
        await(() -> shows("update is available"));
        checkForUpdate();
        assertTrue(shows("A new update is available."));
    }

    @Test
    public void anStm32UpdateStreamsTheImageStartsTheOtaAndVerifiesTheNewVersion() {
        Varex varex = signedIn(new int[]{1, 6, 0}, "2.2.0", newEmail());
        // The box reports 1.7.0 only once it has been updated, so the version check at the end
        // proves the update ran.
        varex.stm32AfterUpdate = new int[]{1, 7, 0};
        Activity update = install();

        // Waits up to 120000 ms of looper time for the Start Update button.
        run(() -> shows(update, "Start Update"), 120000);
        click(update.getWindow().getDecorView(), "Start Update");
        run(() -> shows(update, "Your device is up to date."), 90000);

        assertArrayEquals(new int[]{1, 7, 0}, varex.stm32Version);
        assertEquals(XFMainActivity.class.getName(), returnToApp(update));
    }

    @Test
    public void aBigWritesProgressCountsItsLastPartialChunkAndEndsAtAHundred() {
        connected("Home");
        List<Integer> progress = new ArrayList<>();
        boolean[] written = {false};
        // 25 bytes go out in two chunks, the last one partial, so progress reads 50 then 100 and
        // still ends at 100 although the bytes don't split evenly.
        XFApplication.getABBluetoothManager().writeBigDataToDevice(XFOTAVarexDevice.SERIAL_TX_PORT_UUID, new byte[25], 0,
                new ABBluetoothManager.OnWriteBigDataListener() {
                    public void onBigWriteSuccess(UUID uuid, int bytes) { written[0] = true; }
                    public void onBigWriteFailed(UUID uuid, Throwable failure) {}
                    public boolean needsProgressUpdates() { return true; }
                    public void onProgressChanged(int percent) { progress.add(percent); }
                });

        assertTrue(idleUntil(() -> written[0]));
        assertEquals(Arrays.asList(50, 100), progress);
    }

    @Test
    public void aReconnectWithNoBoxRetainedIsRefused() {
        start();
        // Nothing was connected first, so no device is retained and the reconnect returns false.
        assertFalse(XFApplication.getABBluetoothManager().reconnectToRetainedDeviceWithProfile(new XFOTAVarexDevice()));
    }

    @Test
    public void anNrf52UpdateSendsTheDfuPackageToTheBootloader() {
        // STM32 already at 1.7.0 and BLE at 2.1.0, so the update offered is the NRF52 one.
        Varex varex = signedIn(new int[]{1, 7, 0}, "2.1.0", newEmail());
        Activity update = install();

        run(() -> shows(update, "Your device is up to date."), 300000);

        assertEquals("2.2.0", varex.btleVersion);
        // After the package is applied the box has left its bootloader and the update screen no
        // longer calls for recovery.
        assertFalse(varex.bootloader.isActive());
        assertFalse(ABFirmwareManager.mustLaunchRecoveryMode(update));
        assertEquals(XFMainActivity.class.getName(), returnToApp(update));
    }

    /** The recovery screen as opened: past its warning and the sign-in it asks for, until the box is restored. */
    private void recover(Activity update, String email) {
        // Dismisses the recovery warning.
        confirm();
        // The update screen asks for sign-in with startActivityForResult; the test builds the
        // sign-in form from that intent and fills it.
        IntentForResult signIn = shadowOf(update).getNextStartedActivityForResult();
        Activity form = Robolectric.buildActivity(XFSignInActivity.class, signIn.intent).setup().get();
        view(form.getWindow().getDecorView(), EditText.class, f -> "EMAIL".contentEquals(f.getHint())).setText(email);
        view(form.getWindow().getDecorView(), EditText.class, f -> "PASSWORD".contentEquals(f.getHint())).setText(PASSWORD);
        click(form.getWindow().getDecorView(), "LOGIN");
        await(form::isFinishing);
        // Hands the form's result code back to the update screen, as the framework would when the
        // form finishes.
        shadowOf(update).receiveResult(signIn.intent, shadowOf(form).getResultCode(), null);
        run(() -> shows(update, "Recovery Successful! Your device should now operate as normal."), 300000);
    }

    @Test
    public void aBoxLeftInItsBootloaderIsRestoredFromTheLaunch() {
        Varex varex = Varex.inRange("C0:FF:EE:00:00:01", "Home");
        // The box starts in its bootloader, and its bootloader address and name are stored under
        // the aborted-update keys that the update screen reads.
        varex.bootloader.enter();
        String email = newEmail();
        createAccount(email);
        RuntimeEnvironment.getApplication().getSharedPreferences(ABFirmwareUpdateActivity.AB_PREFS, Context.MODE_PRIVATE).edit()
                .putString(ABFirmwareUpdateActivity.ABORTED_KEY, varex.bootloader.address)
                .putString(ABFirmwareUpdateActivity.ABORTED_NAME_KEY, "Home").commit();

        // Built from the launch intent, the update screen finds the stored aborted update and
        // begins recovery.
        Activity update = Robolectric.buildActivity(ABFirmwareUpdateActivity.class, launch()).setup().get();
        recover(update, email);

        assertEquals("2.2.0", varex.btleVersion);
        assertFalse(ABFirmwareManager.mustLaunchRecoveryMode(update));
        assertEquals(XFMainActivity.class.getName(), returnToApp(update));
    }

    @Test
    public void aBoxInItsBootloaderIsRestoredFromTheConnectScreen() {
        Varex varex = Varex.inRange("C0:FF:EE:00:00:01", "Home");
        varex.bootloader.enter();
        String email = newEmail();
        createAccount(email);
        // With a box in its bootloader in range, the connect screen offers Recover Device.
        start();
        run(() -> shows("Recover Device"), 30000);

        click("Recover Device");
        Activity update = Robolectric.buildActivity(ABFirmwareUpdateActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        recover(update, email);

        assertEquals("2.2.0", varex.btleVersion);
        assertEquals(XFMainActivity.class.getName(), returnToApp(update));
    }

    @Test
    public void aRefusedDownloadEndsOnTheAppsFailureScreen() {
        // The download for this account is refused, so the update screen ends on its failure text.
        signedIn(new int[]{1, 7, 0}, "2.2.0", "withdrawn@example.com");
        Activity update = install();

        run(() -> shows(update, "No update is available."), 60000);

        assertEquals(XFMainActivity.class.getName(), returnToApp(update));
    }

    @Test
    public void aBoxThatDoesNotAnswerEndsOnTheAppsFailureScreen() {
        Varex varex = signedIn(new int[]{1, 6, 0}, "2.2.0", newEmail());
        Activity update = install();
        // Taking the box out of range after install means the update never reaches it, so its
        // version stays 1.6.0.
        varex.setInRange(false);

        run(() -> shows(update, "No update is available."), 120000);

        assertArrayEquals(new int[]{1, 6, 0}, varex.stm32Version);
        assertEquals(XFMainActivity.class.getName(), returnToApp(update));
    }
}
