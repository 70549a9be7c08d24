package com.renmetix.xforce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.renmetix.xforce.Bluetooth.XFCommsManager;
import com.renmetix.xforce.Fragments.XFCustomiseFragment;
import com.renmetix.xforce.Fragments.XFManualFragment;
import com.renmetix.xforce.Views.Bars.XFSegmentedBar;
import com.renmetix.xforce.Views.Progress.XFValveProgressView;

import org.junit.Test;

import java.lang.reflect.Field;

import varex.Varex;

/**
 * The Manual tab's jobs with a connected box of the Varex stand-in.
 */
public class ManualJobsTest extends MainTestBase {

    @Test
    public void theValveBarAndTheHeldTuneButtonsMoveTheValve() {
        Varex varex = connected("Vroom");
        click("OPEN");
        assertTrue(idleUntil(() -> varex.position == 2000 && shownPercentage() == 100));
        click("25%");
        assertTrue(idleUntil(() -> varex.position == 500 && shownPercentage() == 25));

        View[] tune = views(fragment(XFManualFragment.class).getView(), XFSegmentedBar.XFSegmentImageButton.class).toArray(new View[0]);
        hold(tune[0]);
        int closedTo = varex.position;
        assertTrue(closedTo > 0 && closedTo < 500);
        hold(tune[1]);
        assertTrue(varex.position > closedTo && varex.position < 2000);
        assertTrue(idleUntil(() -> shownPercentage() == varex.position * 100 / 2000));

        // The Matrix tab, hidden while the valve moved, shows where it is.
        tab(1);
        assertEquals(varex.position * 100 / 2000, shownPercentage());
        // "--" while the box reports itself uncalibrated, its position once calibrated.
        varex.calibrated = false;
        varex.position = 0;
        Varex.idle(500);
        assertTrue((boolean) gauge("uncalibrated"));
        varex.calibrated = true;
        assertTrue(idleUntil(() -> !(boolean) gauge("uncalibrated") && shownPercentage() == 0));
    }

    @Test
    public void customisedPresetsAreSavedToTheBox() {
        Varex varex = connected("Vroom");
        click("Customise");
        View modal = fragment(XFCustomiseFragment.class).getView();
        click(modal, "75%");
        EditText picker = views(modal, EditText.class).get(0);
        picker.requestFocus();
        picker.setText("40");
        picker.onEditorAction(EditorInfo.IME_ACTION_DONE);
        click("Save");

        assertTrue(idleUntil(() -> fragment(XFCustomiseFragment.class) == null));
        assertArrayEquals(new int[]{25, 50, 40}, varex.manualPresets);
        assertTrue(shows("40%"));
    }

    @Test
    public void leavingBeforeThePresetsAreAcknowledgedLeavesNoTimeoutBehind() {
        Varex varex = connected("Vroom");
        click("Customise");
        // Out of range, the box acknowledges nothing before the user goes back.
        varex.setInRange(false);
        click("Save");
        main.onBackPressed();
        Varex.idle(6000);

        assertNull(fragment(XFCustomiseFragment.class));
    }

    @Test
    public void writesHeldBehindAModeChangeOnFlaggedFirmwareReachTheBoxInOrder() {
        Varex varex = box("Vroom");
        varex.stm32Version = new int[]{1, 9, 3};
        connect(varex);
        // On this firmware a mode change pauses the queue, so the presets wait behind it.
        XFCommsManager.getManager().changeControllerMode(0);
        XFCommsManager.getManager().writeManualModePreset(0, 30);
        XFCommsManager.getManager().writeManualModePreset(0, 40);

        assertTrue(idleUntil(() -> varex.manualPresets[0] != 25));
        Varex.idle(500);
        assertEquals(40, varex.manualPresets[0]);
    }

    /** Presses the view for a second of the box's time, then lets go and waits for the valve to stop. */
    private static void hold(View button) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Varex.idle(300);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 1, 1, 0));
        Varex.idle(500);
    }

    private int shownPercentage() {
        return (int) gauge("percentage");
    }

    /** A field of the shown tab's valve gauge. */
    private Object gauge(String name) {
        try {
            Field field = XFValveProgressView.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(views(main.getWindow().getDecorView(), XFValveProgressView.class).get(0));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
