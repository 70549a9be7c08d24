/*
 * Checks the range bar that the label bar inflates. The bar is set to a 0-10000 range and fixed at
 * 1000 px wide. The tests cover silent clamping by the setters, snapping on drag, a thumb stopping
 * at the other thumb, and when the change listener fires. Every report the listener sees is
 * recorded in calls as "min-max thumb flag", so each test compares the whole sequence of reports
 * at once.
 */
package com.renmetix.xforce.Views.Compound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.renmetix.xforce.AppTestBase;
import com.renmetix.xforce.Views.Bars.XFRangeSeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The range bar inflated by the label bar, set up like the matrix screen's RPM bar.
 */
public class XFRangeSeekLabelBarTest extends AppTestBase {
    private XFRangeSeekLabelBar labelBar;
    private XFRangeSeekBar<Integer> bar;
    private final List<String> calls = new ArrayList<>();

    private final XFRangeSeekBar.OnRangeSeekBarChangeListener<Integer> listener = new XFRangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
        @Override
        public void onRangeSeekBarValuesChanged(XFRangeSeekBar<Integer> changed, Integer min, Integer max, XFRangeSeekBar.Thumb thumb, boolean flag) {
            // The label bar passes its internal bar to the listener; this asserts that each report
            // comes from that bar.
            assertTrue(labelBar.ownsSeekBar(changed));
            calls.add(min + "-" + max + " " + thumb + " " + flag);
        }
    };

    @Before
    public void setUp() {
        labelBar = new XFRangeSeekLabelBar(RuntimeEnvironment.getApplication());
        labelBar.setRangeValues(0, 10000);
        labelBar.setSelectedMinMaxValues(0, 10000);
        labelBar.setStepValue(100, 1000);
        // False means a change is reported only when a thumb is released.
        labelBar.setOnRangeSeekBarChangeListener(listener, false);
        // The exact 1000 px width and the layout pass give the internal bar a real size, so touch
        // positions map to values; half the width lands near 5000.
        labelBar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        labelBar.layout(0, 0, 1000, labelBar.getMeasuredHeight());
        bar = labelBar.getInternalBar();
    }

    /**
     * toX needs at least one position, because the up event is sent where the last move ended.
     * Every event carries the same timestamp.
     */
    private void drag(float fromX, float... toX) {
        long time = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // The down position picks the thumb: a touch at 0 grabs MIN and one at the right end grabs
        // MAX, as the thumb names in the recorded reports show.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (float x : toX) {
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        float last = toX[toX.length - 1];
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, last, y, 0));
    }

    @Test
    public void settersClampWithoutReporting() {
        // -500 and 20000 lie outside 0-10000, so they are clamped to its ends.
        labelBar.setSelectedMinMaxValues(-500, 20000);
        assertEquals(0, labelBar.getSelectedMinValue());
        assertEquals(10000, labelBar.getSelectedMaxValue());

        // When min exceeds max, min is kept and max is raised to meet it, giving 7000-7000.
        labelBar.setSelectedMinMaxValues(7000, 3000);
        assertEquals(7000, labelBar.getSelectedMinValue());
        assertEquals(7000, labelBar.getSelectedMaxValue());

        assertEquals(0, calls.size());
    }

    @Test
    public void dragSnapsToStepAndReportsOnRelease() {
        // Just right of the middle is 5030 or so, which snaps to 5000.
        drag(bar.getWidth() - 1, bar.getWidth() * 0.75f, bar.getWidth() / 2f + 3);

        // The move through three quarters of the width gave no report; only the release did, with
        // the flag false.
        assertEquals(5000, labelBar.getSelectedMaxValue());
        assertEquals(List.of("0-5000 MAX false"), calls);
    }

    @Test
    public void reportsWhileDraggingOnlyWhenAsked() {
        // True adds a report for each move, with the flag set, ahead of the release report.
        labelBar.setOnRangeSeekBarChangeListener(listener, true);

        drag(0, bar.getWidth() / 2f);

        assertEquals(List.of("5000-10000 MIN true", "5000-10000 MIN false"), calls);
    }

    @Test
    public void thumbStopsAtTheOtherThumb() {
        // First the max thumb is brought down to 5000. Then the min thumb is dragged 500 px past
        // the right edge and stops at 5000 instead of crossing it.
        drag(bar.getWidth() - 1, bar.getWidth() / 2f);
        drag(0, bar.getWidth() + 500);

        assertEquals(5000, labelBar.getSelectedMinValue());
        assertEquals(List.of("0-5000 MAX false", "5000-5000 MIN false"), calls);
    }
}
