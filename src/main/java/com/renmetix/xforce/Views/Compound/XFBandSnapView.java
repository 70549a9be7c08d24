/*
 * A vertical control that stacks a square snap button over a centred "BAND SNAP" caption. The view
 * sets no listener itself, so callers attach behaviour through getSnapButton.
 */
package com.renmetix.xforce.Views.Compound;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renmetix.xforce.D;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Text.XFControlLabel;

public class XFBandSnapView extends LinearLayout {

    Button snapButton;
    XFControlLabel label;

    public XFBandSnapView(Context context) {
        super(context);

        this.setOrientation(VERTICAL);

        label = new XFControlLabel(context);
        // The size is passed as raw pixels (COMPLEX_UNIT_PX), so the D.pxInt value is used without
        // further scaling.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, D.pxInt(14));
        label.setText("Band Snap");
        label.setAllCaps(true);
        label.setGravity(Gravity.CENTER);

        snapButton = new Button(context);
        snapButton.setBackgroundResource(R.drawable.shape_band_snap_button);

        LayoutParams buttonParams = new LayoutParams(D.pxInt(48), D.pxInt(48));
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Leaves a small gap between the button and the caption below it.
        buttonParams.bottomMargin = D.pxInt(3);

        addView(snapButton, buttonParams);
        addView(label, D.MATCH_PARENT, D.WRAP_CONTENT);
    }

    public Button getSnapButton(){
        return snapButton;
    }
}
