/*
 * Fills a segmented bar with valve positions: CLOSED, then one percentage segment per manual
 * preset from XFPresetsManager, then OPEN. While attached to a window it listens on the default
 * EventBus and relabels the segments whenever a PMManualRead notification arrives.
 */
package com.renmetix.xforce.Views.Bars;

import android.content.Context;

import com.renmetix.xforce.GeoHelpers.XFPresetsManager;
import com.renmetix.xforce.Notifications.XFNotification;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XFValveOpenBar extends XFSegmentedBar {

    // constructor
    public XFValveOpenBar(Context context) {
        // Passing null makes the base constructor call getSegments, which builds the preset list.
        super(context,null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registration lets PMManualRead notifications refresh the preset labels while shown.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // This unregister pairs with the register in onAttachedToWindow, so a detached bar
        // receives no events.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected ArrayList<XFSegmentedBar.Segment> getSegments() {
        return getPresetSegments();
    }

    private ArrayList<XFSegmentedBar.Segment> getPresetSegments() {
        ArrayList<XFSegmentedBar.Segment> segments = new ArrayList<>();

        ArrayList<Integer> presets = XFPresetsManager.getManager().getManualPresets();

        segments.add(new XFSegmentedBar.Segment("CLOSED","0"));

        for (Integer p : presets) {
            // Each preset supplies the title, key and value, so a preset of 25 gives "25%", "25"
            // and 25.
            segments.add(new XFSegmentedBar.Segment(p + "%",p+"",p));
        }

        segments.add(new XFSegmentedBar.Segment("OPEN","100"));

        return segments;
    }

    // +++++++++++++++++++++++++++++++++++
    // EVENTS
    // +++++++++++++++++++++++++++++++++++

    // EVENTBUS: NOTIFICATIONS

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotification(XFNotification n) {

        if ("PMManualRead".equals(n.getNotification())) {
            updateSegmentValues();
        }
    }

    /**
     * Labels are updated in place, and if the preset count has changed the base method drops the
     * new list because its size no longer matches the buttons.
     */
    protected void updateSegmentValues() {
        this.updateButtonTextFromSegments(getPresetSegments());
    }
}
