package com.renmetix.xforce;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.renmetix.xforce.Fragments.XFSecurityPinFragment;
import com.renmetix.xforce.Fragments.XFVarexConnectFragment;
import com.renmetix.xforce.RalsaFen.ABUserSettings;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import varex.Varex;

/**
 * The app as its launcher starts it, with Bluetooth and location ready, and boxes of the Varex
 * stand-in to put in range.
 */
public abstract class MainTestBase extends AppTestBase {
    /** The stand-in's serial as the app formats it. */
    static final String SERIAL = "30313233-3435-363738393a3b3c";

    XFMainActivity main;
    ActivityController<XFMainActivity> controller;

    @Before
    public void readyBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Frames come as the looper's clock passes, as on a phone: an unpaused choreographer moves the
        // clock 15 ms on each frame, so the tabs' 10 ms ticks, which lay views out, would never let it rest.
        ShadowChoreographer.setPaused(true);
    }

    /** Ends the activity, so that the app's singletons drop its subscriptions before the next test. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Runs the launcher and returns the intent of the screen it opens. */
    static Intent launch() {
        Activity launcher = Robolectric.setupActivity(XFLaunchActivity.class);
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** The main screen as a later start opens it. */
    void open() {
        ABUserSettings.getSettings().setString(XFTermsActivity.acceptedTermsKeyV1, XFTermsActivity.ACCEPTED_TERMS_VALUE);
        show(launch());
    }

    void show(Intent intent) {
        controller = Robolectric.buildActivity(XFMainActivity.class, intent).setup();
        main = controller.get();
    }

    /** The main screen past the warning. */
    void start() {
        open();
        click("I Agree");
    }

    /** Starts with this box in range and waits until its PIN screen shows or it is unlocked. */
    void connect(Varex varex) {
        start();
        assertTrue(Varex.idleUntil(() -> fragment(XFSecurityPinFragment.class) != null || !connectScreen().isVisible(), 20000));
    }

    /** A box of this name in range, whose PIN this phone knows. */
    static Varex box(String name) {
        Varex varex = Varex.inRange("C0:FF:EE:00:00:01", name);
        varex.pin = "4321";
        XFApplication.getApplication().saveSecurityPin("4321", SERIAL);
        return varex;
    }

    /** Starts with a box of this name whose PIN this phone knows, connected and unlocked. */
    Varex connected(String name) {
        Varex varex = box(name);
        connect(varex);
        return varex;
    }

    XFVarexConnectFragment connectScreen() {
        return fragment(XFVarexConnectFragment.class);
    }

    void enterPin(String pin) {
        for (char digit : pin.toCharArray()) {
            click(String.valueOf(digit));
        }
    }

    <T extends Fragment> T fragment(Class<T> type) {
        List<T> all = fragments(main.getFragmentManager(), type);
        return all.isEmpty() ? null : all.get(0);
    }

    /** The fragments of this type, child fragments after their parent, in the order they were added. */
    static <T extends Fragment> List<T> fragments(FragmentManager manager, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) found.add(type.cast(f));
            found.addAll(fragments(f.getChildFragmentManager(), type));
        }
        return found;
    }

    boolean shows(String text) {
        return find(main.getWindow().getDecorView(), text) != null;
    }

    /** Clicks the shown view with this text (or an icon with this description) and lets the app answer. */
    void click(String text) {
        click(main.getWindow().getDecorView(), text);
    }

    void click(View within, String text) {
        View view = find(within, text);
        assertTrue("no " + text, view != null);
        // A tap on a label lands on the row that holds it.
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        Varex.idle(500);
    }

    /** Picks this item in the list of the latest alert, such as the item picker's. */
    static void pick(String item) {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
                Varex.idle(500);
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    void tab(int position) {
        ((TabLayout) main.findViewById(R.id.xf_modes_bar)).getTabAt(position).view.performClick();
        Varex.idle(500);
    }

    /** The shown views of this type under root, in layout order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && root.isShown()) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static View find(View root, String text) {
        boolean named = root instanceof TextView ? text.contentEquals(((TextView) root).getText())
                : text.equals(String.valueOf(root.getContentDescription()));
        if (named && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean idleUntil(BooleanSupplier done) {
        return Varex.idleUntil(done, 20000);
    }
}
