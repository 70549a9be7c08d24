/*
 * A vertical preset control: a cloud image button at the top, a flexible spacer, then a centred
 * switch with an "ENABLE" caption below it. The switch's listener is stored as well as set. This
 * lets setChecked change the state from code without firing the listener and then put the same
 * listener back.
 */
package com.renmetix.xforce.Views.Compound;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.renmetix.xforce.D;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Text.XFControlLabel;

public class XFPresetEnableView extends LinearLayout {

    ImageButton cloudIcon = null;
    SwitchCompat presetSwitch;
    XFControlLabel label;

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = null;

    public XFPresetEnableView(Context context) {
        super(context);

        this.setOrientation(VERTICAL);

        cloudIcon = new ImageButton(context);
        cloudIcon.setImageResource(R.drawable.ic_cloud_white_36dp);
        cloudIcon.setScaleType(ImageView.ScaleType.CENTER);
        cloudIcon.setBackgroundResource(R.drawable.navigation_selection);

        label = new XFControlLabel(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, D.pxInt(14));
        label.setText("Enable");
        label.setAllCaps(true);
        label.setGravity(Gravity.CENTER);

        presetSwitch = new SwitchCompat(context);
        LayoutParams switchParams = new LayoutParams(D.WRAP_CONTENT, D.WRAP_CONTENT);
        switchParams.gravity = Gravity.CENTER_HORIZONTAL;

        addView(cloudIcon, D.MATCH_PARENT, D.WRAP_CONTENT);
        // A spacer with weight 1 fills the spare height, keeping the icon at the top and the
        // switch and caption at the bottom.
        addView(new View(context), new LayoutParams(D.MATCH_PARENT, D.MATCH_PARENT, 1f));
        addView(presetSwitch, switchParams);
        addView(label, D.MATCH_PARENT, D.WRAP_CONTENT);
    }

    public ImageButton getCloudIcon(){
        return cloudIcon;
    }

    public void setChecked(boolean checked){
        // Detaching first keeps a change made from code from reaching the listener, so only user
        // toggles do. The restore puts back whatever setOnCheckChangedListener last stored, or
        // none if it was never called.
        presetSwitch.setOnCheckedChangeListener(null);
        presetSwitch.setChecked(checked);
        presetSwitch.setOnCheckedChangeListener(checkedChangeListener);
    }

    public void setOnCheckChangedListener(CompoundButton.OnCheckedChangeListener listener){
        // Stored here so setChecked can restore it after a silent update.
        this.checkedChangeListener = listener;
        presetSwitch.setOnCheckedChangeListener(listener);
    }
}
