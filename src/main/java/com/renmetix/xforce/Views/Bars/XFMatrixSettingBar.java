/*
 * Supplies the segmented-bar base with two titled segments whose values are "0" and "1", and
 * builds each segment button from light grey, blue, black and white-smoke colors. No onClick is
 * overridden here, so taps go to the base class's click handling.
 */
package com.renmetix.xforce.Views.Bars;

import android.content.Context;
import android.graphics.Color;

import com.renmetix.xforce.XFColor;

import java.util.ArrayList;

public class XFMatrixSettingBar extends XFSegmentedBar {
    public XFMatrixSettingBar(Context c) {
        super(c, null);
    }

    @Override
    protected ArrayList<Segment> getSegments() {
        ArrayList<Segment> list = new ArrayList<Segment>();

        list.add(new Segment("Vehicle Details", "0"));
        list.add(new Segment("Valve Settings", "1"));

        return list;
    }

    @Override
    protected XFSegmentButton getSegmentButton(Context c, int capStyle) {
        return new XFSegmentButton(c, capStyle, 0xffdddddd, XFColor.BTN_BLUE, Color.BLACK, XFColor.WHITE_SMOKE);
    }
}
