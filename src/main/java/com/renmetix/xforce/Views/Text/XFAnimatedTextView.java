package com.renmetix.xforce.Views.Text;

import android.content.Context;
import android.widget.TextView;

/**
 * Shows a value through valueFormat. The caller feeds it eased values on its own tick, so each
 * change is shown at once.
 */
public class XFAnimatedTextView extends TextView {

    public String valueFormat = "%d";

    public XFAnimatedTextView(Context context) {
        super(context);
    }

    public void valueChange(int value) {
        // The value goes in as an Integer, so both %d and %s formats work.
        setText(String.format(valueFormat, value));
    }
}
