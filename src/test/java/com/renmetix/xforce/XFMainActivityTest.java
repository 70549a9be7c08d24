package com.renmetix.xforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.polidea.rxandroidble2.RxBleScanResult;
import com.renmetix.xforce.Bluetooth.XFCommsManager;
import com.renmetix.xforce.Fragments.XFCustomiseFragment;
import com.renmetix.xforce.Fragments.XFGeoFragment;
import com.renmetix.xforce.Fragments.XFManualFragment;
import com.renmetix.xforce.Fragments.XFMatrixFragment;
import com.renmetix.xforce.Fragments.XFNamingFragment;
import com.renmetix.xforce.Fragments.XFSecurityPinFragment;
import com.renmetix.xforce.RalsaFen.Firmware.Fragments.ABDFUScanFragment;
import com.renmetix.xforce.Views.Progress.XFValveProgressView;

import org.junit.Test;

import java.lang.reflect.Field;

import varex.Varex;

/**
 * The main screen's jobs with boxes of the Varex stand-in in range.
 */
public class XFMainActivityTest extends MainTestBase {

    @Test
    public void aSingleBoxInRangeIsConnectedAndAKnownPinUnlocksItAtOnce() {
        connected("Vroom");
        assertFalse(connectScreen().isVisible());
        assertNull(fragment(XFSecurityPinFragment.class));
        assertTrue(XFApplication.getABBluetoothManager().isConnected());
        assertEquals("2.1.0", XFCommsManager.getManager().getBtleVersion());
    }

    @Test
    public void oneOfTwoBoxesIsChosen() {
        // Both boxes share the PIN saved on the phone for SERIAL, so whichever box is chosen
        // should unlock without the PIN screen.
        Varex.inRange("C0:FF:EE:00:00:01", "Alpha").pin = "4321";
        Varex.inRange("C0:FF:EE:00:00:02", "Beta").pin = "4321";
        XFApplication.getApplication().saveSecurityPin("4321", SERIAL);
        start();
        ListView list = connectScreen().getView().findViewById(R.id.xf_connecting_listview);
        assertTrue(idleUntil(() -> list.getCount() == 2));

        // The scan list order is not fixed, so Beta's position is looked up before it is clicked.
        int beta = ((RxBleScanResult) list.getItemAtPosition(0)).getBleDevice().getName().equals("Beta") ? 0 : 1;
        list.performItemClick(null, beta, beta);
        assertTrue(idleUntil(() -> !connectScreen().isVisible()));
        assertEquals("C0:FF:EE:00:00:02", XFApplication.getABBluetoothManager().getDeviceMacAddress());
    }

    @Test
    public void aNewBoxGetsItsPin() {
        Varex varex = Varex.inRange("C0:FF:EE:00:00:01", "Vroom");
        connect(varex);
        // A box without a PIN gets the securing screen, not the unlock screen.
        assertTrue(shows("Secure Your Varex SmartBox"));

        enterPin("5678");
        assertTrue(idleUntil(() -> shows("CONTINUE")));
        // Entering the PIN writes it into the box itself, not only into the phone's store.
        assertEquals("5678", varex.pin);
        click("CONTINUE");
        assertFalse(connectScreen().isVisible());
        assertTrue(XFApplication.getApplication().validateSecurityPin("5678", SERIAL));
    }

    @Test
    public void aKnownBoxUnlocksWithItsPinOnly() {
        Varex varex = Varex.inRange("C0:FF:EE:00:00:01", "Vroom");
        varex.pin = "4321";
        connect(varex);
        assertTrue(shows("Unlock Your Varex SmartBox"));

        // A wrong PIN leaves the PIN screen up, and a second try is allowed.
        enterPin("1111");
        assertNotNull(fragment(XFSecurityPinFragment.class));
        enterPin("4321");
        assertNull(fragment(XFSecurityPinFragment.class));
        assertFalse(connectScreen().isVisible());
    }

    @Test
    public void anUnnamedBoxIsNamed() {
        Varex varex = connected("VAREX");
        assertTrue(idleUntil(() -> fragment(XFNamingFragment.class) != null));

        EditText name = views(fragment(XFNamingFragment.class).getView(), EditText.class).get(0);
        name.setText("Zoom");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done on the keyboard writes the name to the box; the naming screen closes once the box
        // holds it.
        assertTrue(idleUntil(() -> varex.name.equals("Zoom")));
        assertNull(fragment(XFNamingFragment.class));
    }

    @Test
    public void aModeTabSwitchesTheBoxAndTheBoxsModeSelectsItsTab() {
        Varex varex = connected("Vroom");
        tab(2);
        // Choosing tab 2 writes mode 2 to the box and switches to the matching fragment.
        assertTrue(idleUntil(() -> varex.mode == 2));
        assertTrue(fragment(XFGeoFragment.class).isVisible());
        assertFalse(fragment(XFManualFragment.class).isVisible());

        // The change now starts on the box side. The last assertion confirms the tab change it
        // causes writes no other mode back.
        varex.mode = 0;
        assertTrue(idleUntil(() -> modesBar().getSelectedTabPosition() == 0));
        assertEquals(0, varex.mode);
    }

    @Test
    public void statusReachesTheValveViewAndTheMatrixNeedles() {
        Varex varex = connected("Vroom");
        varex.position = 1000;
        varex.setVehicle(3250, 40, 80, true);
        View valve = views(fragment(XFManualFragment.class).getView(), XFValveProgressView.class).get(0);
        // With position 1000, the valve view's private percentage field reaches 50. The same
        // status also carries the RPM, throttle and speed that the matrix fragment stores.
        assertTrue(idleUntil(() -> field(valve, "percentage") == 50));

        XFMatrixFragment matrix = fragment(XFMatrixFragment.class);
        assertEquals(3250, field(matrix, "currentRPM"));
        assertEquals(40, field(matrix, "currentThrottle"));
        assertEquals(80, field(matrix, "currentSpeed"));
    }

    @Test
    public void aDroppedBoxBringsBackTheConnectScreenAndTheLockouts() {
        Varex varex = connected("Vroom");
        // The lockout is the parent of the matrix fragment's connecting-status view. It is GONE
        // while connected and shown again once the box drops.
        View matrixLockout = (View) fragment(XFMatrixFragment.class).getView().findViewById(R.id.xf_connecting_status).getParent();
        assertTrue(idleUntil(() -> matrixLockout.getVisibility() == View.GONE));

        varex.setInRange(false);
        assertTrue(idleUntil(() -> connectScreen().isVisible()));
        assertEquals(View.VISIBLE, matrixLockout.getVisibility());
    }

    @Test
    public void aScanRefusedWhileConnectedLeavesTheBoxReconnectingAfterADrop() {
        Varex varex = connected("Vroom");
        // The firmware scan is refused while a box is connected. The test then checks that this
        // refusal does not stop the box from reconnecting after it drops out and back into range.
        assertFalse(XFApplication.getABBluetoothManager().startScan(new ABDFUScanFragment.ABDFUDevice()));

        varex.setInRange(false);
        assertTrue(idleUntil(() -> connectScreen().isVisible()));
        varex.setInRange(true);
        assertTrue(idleUntil(() -> !connectScreen().isVisible()));
    }

    @Test
    public void aModalOpensOverTheTabsAndBackClosesIt() {
        connected("Vroom");
        click("Customise");
        assertNotNull(fragment(XFCustomiseFragment.class));

        // Back closes the modal screen without finishing the main activity.
        main.onBackPressed();
        Varex.idle(500);
        assertNull(fragment(XFCustomiseFragment.class));
        assertFalse(main.isFinishing());
    }

    /**
     * Reads a private int through reflection, looking only in the owner's own runtime class, not
     * its superclasses. A missing or unreadable field fails the test as an AssertionError.
     */
    private static int field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private TabLayout modesBar() {
        return main.findViewById(R.id.xf_modes_bar);
    }
}
