/*
 * Shows the same preset bar as XFValveOpenBar with positions 0 and 4 disabled and labels never
 * refreshed.
 */
package com.renmetix.xforce.Views.Bars;

import android.content.Context;

public class XFValveCustomiseBar extends XFValveOpenBar {

    public XFValveCustomiseBar(Context context) {
        super(context);

        enableButtonAtIndex(0,false);
        enableButtonAtIndex(4,false);
    }

    @Override
    protected void updateSegmentValues() {
        // Do nothing
    }
}
