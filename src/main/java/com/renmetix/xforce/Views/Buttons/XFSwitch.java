/*
 * Extends Switch with one int tag, presetIndex, that starts at 0 and is only stored and returned.
 * The three constructors forward to Switch so it can be built in code or inflated from XML.
 */
package com.renmetix.xforce.Views.Buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class XFSwitch extends Switch {

    private int presetIndex = 0;

    // constructor
    public XFSwitch(Context context) {
        super(context);
    }
    public XFSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public XFSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // public methods
    public int getPresetIndex() {
        return presetIndex;
    }

    public void setPresetIndex(int presetIndex) {
        this.presetIndex = presetIndex;
    }

}
