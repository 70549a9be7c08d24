/*
 * Draws a row of four blank segments on the segmented-bar base, with black buttons, a blue
 * highlight and thin black dividers. The constructor sets the selection to -1. The touch listener
 * and onInterceptTouchEvent swallow every touch, so taps never reach the segments and cannot
 * select one.
 */
package com.renmetix.xforce.Views.Bars;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.renmetix.xforce.D;
import com.renmetix.xforce.XFColor;

import java.util.ArrayList;

public class XFMatrixDotBar extends XFSegmentedBar {
    public XFMatrixDotBar(Context c) {
        super(c, null);

        setPadding(0, D.pxInt(2), 0, 0);

        // Index -1 lies outside the segment positions 0 to 3 that getSegments builds.
        selectSegment(-1);

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes each touch, so the bar's own onTouchEvent is skipped.
                return true;
            }
        });
    }

    @Override
    protected ArrayList<Segment> getSegments() {
        ArrayList<Segment> list = new ArrayList<Segment>();

        list.add(new Segment("", ""));
        list.add(new Segment("", ""));
        list.add(new Segment("", ""));
        list.add(new Segment("", ""));

        return list;
    }

    @Override
    protected XFSegmentButton getSegmentButton(Context c, int capStyle) {
        return new XFSegmentButton(c, capStyle, Color.BLACK, XFColor.BTN_BLUE, Color.BLACK, Color.BLACK);
    }

    @Override
    protected View getDivider(Context c) {
        View view = new View(c);
        view.setBackgroundColor(Color.BLACK);

        // Weight 0 keeps each divider one unit wide when spare width is shared out.
        view.setLayoutParams(new LinearLayout.LayoutParams(D.pxInt(1), D.MATCH_PARENT, 0));

        return view;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Don't allow tap to touch
        return true;
    }
}
