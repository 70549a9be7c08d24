/*
 * A labelled segment button for one valve: a caption above a button whose text is looked up from
 * the presets manager for a stored segment index. setButtonSegmentValue sets the index and the
 * text together, so getSegmentValue returns the index the shown text was built from.
 */
package com.renmetix.xforce.Views.Compound;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renmetix.xforce.D;
import com.renmetix.xforce.GeoHelpers.XFPresetsManager;
import com.renmetix.xforce.Views.Bars.XFSegmentedBar;
import com.renmetix.xforce.Views.Text.XFControlLabel;

public class XFMatrixValveButton extends LinearLayout {

    XFControlLabel label;
    XFSegmentedBar.XFSegmentButton button;

    private int segmentValue = 0;

    public XFMatrixValveButton(Context context) {
        super(context);

        this.setOrientation(VERTICAL);

        label = new XFControlLabel(context);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        button = new XFSegmentedBar.XFSegmentButton(context, 3);
        button.setAllCaps(true);

        addView(label, D.MATCH_PARENT, D.WRAP_CONTENT);
        addView(button, D.MATCH_PARENT, D.pxInt(32));
    }

    /**
     * Maps a segment index to display text through the shared XFPresetsManager instance.
     */
    public static String buttonValueForSegment(int index){
        return XFPresetsManager.getManager().manualModeValueForSegment(index);
    }

    /**
     * Clicks go to the inner button, not to this layout, so a listener receives the inner button
     * as its View; XFMatrixValveSetting compares against getButton for that reason.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener){
        button.setOnClickListener(listener);
    }

    public Button getButton(){
        return button;
    }

    public String getLabelText(){
        return label.getText().toString();
    }

    public void setLabelText(int resourceId){
        label.setText(resourceId);
    }

    public void setButtonSegmentValue(int segmentValue){
        this.segmentValue = segmentValue;
        this.button.setText(buttonValueForSegment(segmentValue));
    }

    public int getSegmentValue(){
        return this.segmentValue;
    }
}
