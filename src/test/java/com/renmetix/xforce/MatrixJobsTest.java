package com.renmetix.xforce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.renmetix.xforce.Fragments.XFMatrixFragment;
import com.renmetix.xforce.Views.Bars.XFMatrixDotBar;
import com.renmetix.xforce.Views.Bars.XFRangeSeekBar;
import com.renmetix.xforce.Views.Bars.XFValveOpenBar;
import com.renmetix.xforce.Views.Compound.XFBandSnapView;
import com.renmetix.xforce.Views.Compound.XFMatrixValveSetting;
import com.renmetix.xforce.Views.Compound.XFSpeedSeekLabelBar;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import varex.Varex;

/**
 * The Matrix tab's jobs with a connected box of the Varex stand-in.
 */
public class MatrixJobsTest extends MainTestBase {

    @Test
    public void aPresetsBandsValvesAndSwitchAreWrittenAndReadBackAfterARestart() {
        Varex varex = connected("Vroom");
        varex.setVehicle(3000, 40, 80, true);
        tab(1);
        // Preset button 2 edits row 1 of the box's matrix, the row the assertions read.
        click(matrix(), "2");
        // The snap in the next step centres the bands on the live reading, so the test first waits
        // until 3000 rpm has reached the screen.
        assertTrue(idleUntil(() -> shows("3000")));
        views(matrix(), XFBandSnapView.class).get(0).getSnapButton().performClick();
        Varex.idle(500);
        // Medium bands around 3000 rpm, 40 % and 80 km/h, enabled, closed inside and open outside.
        assertArrayEquals(new byte[]{(byte) 0x81, 20, 100, 20, 60, 29, (byte) 131}, varex.matrix[1]);

        // Dragging the max thumb from the middle to the right edge moves the top of the RPM band
        // to the range end. As the read-back below shows, the RPM bytes appear on the bar as 50
        // times their value: 20 as 1000 and 200 as 10000.
        View rpm = bars().get(0);
        drag(rpm, rpm.getWidth() / 2f, rpm.getWidth());
        click(matrix(), "Closed");
        click(matrix(), "50%");
        views(matrix(), SwitchCompat.class).get(0).performClick();
        // One wait covers all four changes, so the row is compared only after all of them have
        // been written.
        Varex.idle(500);
        assertArrayEquals(new byte[]{(byte) 0x88, 20, (byte) 200, 20, 60, 29, (byte) 131}, varex.matrix[1]);

        // The app closed and started again reads the presets back from the box.
        controller.pause().stop().destroy();
        // The box keeps its matrix across the restart, so whatever the new activity shows must
        // have been read back from it.
        connect(varex);
        assertTrue(idleUntil(() -> !connectScreen().isVisible() && shows("2")));
        click(matrix(), "2");
        // Presets arrive some time after connecting. Polling on the RPM maximum ensures that the
        // unpolled checks below see loaded values.
        assertTrue(idleUntil(() -> bars().get(0).getSelectedMaxValue().intValue() == 10000));
        assertEquals(1000, (int) bars().get(0).getSelectedMinValue());
        assertEquals(60, (int) bars().get(1).getSelectedMaxValue());
        assertEquals(29, (int) bars().get(2).getSelectedMinValue());
        assertFalse(views(matrix(), SwitchCompat.class).get(0).isChecked());
        assertTrue(shows("50%") && shows("Open"));
    }

    @Test
    public void theNeedlesAndTheTriggeredPresetFollowTheBox() {
        Varex varex = connected("Vroom");
        // Preset 1 on the box: enabled, open inside 2000-4000 rpm at any throttle and speed.
        System.arraycopy(new byte[]{1 | 4 << 2, 40, 80, 0, 100, 0, (byte) 255}, 0, varex.matrix[0], 0, 7);
        // The row is placed in the box before the Matrix tab opens, so the app only reads it and
        // never writes it.
        tab(1);
        // The dot bar's selected index is the triggered preset: 0 for the first, -1 for none.
        XFMatrixDotBar triggered = views(matrix(), XFMatrixDotBar.class).get(0);

        varex.setVehicle(3000, 30, 50, true);
        assertTrue(idleUntil(() -> shows("3000") && shows("30%") && shows("50km/h") && triggered.getSelectedIndex() == 0));
        // 5000 rpm lies outside the 2000-4000 band, so no preset should stay triggered.
        varex.setVehicle(5000, 30, 50, true);
        assertTrue(idleUntil(() -> shows("5000") && triggered.getSelectedIndex() == -1));
    }

    private View matrix() {
        return fragment(XFMatrixFragment.class).getView();
    }

    /** The RPM, throttle and speed bars. */
    @SuppressWarnings("unchecked")
    private List<XFRangeSeekBar<Integer>> bars() {
        // Java cannot cast a list straight to this parameterized type, so the cast goes through
        // List<?>, and the unchecked warning is suppressed.
        return (List<XFRangeSeekBar<Integer>>) (List<?>) views(matrix(), XFRangeSeekBar.class);
    }

    /**
     * Sends a down, one move and an up along the bar's vertical centre, with event times of 0, 50
     * and 100 ms. It then idles so the released value can reach the box.
     */
    private static void drag(View bar, float fromX, float toX) {
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, y, 0));
        Varex.idle(500);
    }

    @Test
    public void theBarsOfAClosedAppLeaveTheEventBus() {
        connected("Vroom");
        // The valve-open bar sits in the activity's window rather than in the matrix fragment, so
        // it is collected from the decor view.
        List<View> bars = new ArrayList<>(views(main.getWindow().getDecorView(), XFValveOpenBar.class));
        tab(1);
        bars.addAll(views(matrix(), XFMatrixValveSetting.class));
        bars.addAll(views(matrix(), XFSpeedSeekLabelBar.class));
        // One view of each type is expected; without this check, a view that was never found would
        // drop out of the loop below unchecked.
        assertEquals(3, bars.size());
        controller.pause().stop().destroy();
        controller = null; // closed here, so tearDown has nothing to end
        // The views are held past destroy so the loop can see whether each one unregistered
        // itself.
        for (View bar : bars) {
            assertFalse(EventBus.getDefault().isRegistered(bar));
        }
    }
}
