/*
 * A non-interactive section header: cream text pinned bottom-left with bottom padding, on black,
 * at least D.pxInt(48) tall, with clicks and focus turned off so it takes no touches.
 */
package com.renmetix.xforce.Views.Cells;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.renmetix.xforce.D;
import com.renmetix.xforce.XFColor;

public class XFMatrixHeader extends TextView {

    public XFMatrixHeader(Context context) {
        super(context);

        setTextColor(XFColor.CREAM_FONT);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        setMinimumHeight(D.pxInt(48));
        setGravity(Gravity.LEFT | Gravity.BOTTOM);
        setPadding(D.pxInt(15), 0, D.pxInt(15), D.pxInt(10));
        setClickable(false);
        setFocusable(false);
        setBackgroundColor(0xFF000000);
    }

}
