package com.renmetix.xforce.Views.Text;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import com.renmetix.xforce.D;
import com.renmetix.xforce.XFColor;
import com.renmetix.xforce.XFFontProvider;

/**
 * Caption above a control, styled like the range bar titles. Callers override size and colour
 * where they need to.
 */
public class XFControlLabel extends TextView {

    public XFControlLabel(Context context) {
        super(context);

        setTextColor(XFColor.DEFAULT_TEXT);
        setTypeface(XFFontProvider.getOswaldLight());
        setTextSize(TypedValue.COMPLEX_UNIT_PX, D.pxInt(16));
        setAllCaps(true);
        setSingleLine();
    }
}
