package com.renmetix.xforce.Views.Text;

import android.content.Context;
import android.util.TypedValue;
import android.widget.EditText;

import com.renmetix.xforce.D;
import com.renmetix.xforce.XFColor;
import com.renmetix.xforce.XFFontProvider;

/**
 * Flat form field for the dark forms: no underline (rows are split by dividers), light text and
 * grey hint. Callers set hint, input type and background.
 */
public class XFEditText extends EditText {

    public XFEditText(Context context) {
        super(context);

        setBackground(null);
        setTextColor(XFColor.WHITE_SMOKE);
        setHintTextColor(XFColor.XF_GREY);
        setTypeface(XFFontProvider.getDosis());
        setTextSize(TypedValue.COMPLEX_UNIT_PX, D.pxInt(18));
        setPadding(D.pxInt(15), D.pxInt(12), D.pxInt(15), D.pxInt(12));
        setSingleLine();
    }
}
