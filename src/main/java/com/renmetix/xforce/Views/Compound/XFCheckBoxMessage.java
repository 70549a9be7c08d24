/*
 * A checkbox row with a message beside it, where a tap anywhere on the row toggles the box. The
 * row is its own click listener, and onClick flips the state through setChecked, so isChecked and
 * stateAsBooleanString read the same box. The tint starts as XFColor.APP_RED and
 * XFColor.WHITE_SMOKE but can be replaced through setCheckBoxColours.
 */
package com.renmetix.xforce.Views.Compound;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.renmetix.xforce.D;
import com.renmetix.xforce.XFColor;

public class XFCheckBoxMessage extends LinearLayout implements View.OnClickListener {

    private AppCompatCheckBox checkBox;
    private TextView message;

    public XFCheckBoxMessage(Context context) {
        super(context);

        setOnClickListener(this);
        setPadding(D.pxInt(14), 0, 0, 0);

        checkBox = new AppCompatCheckBox(context);
        checkBox.setChecked(false);
        setCheckBoxColours(XFColor.APP_RED, XFColor.WHITE_SMOKE);

        addView(checkBox, D.WRAP_CONTENT, D.MATCH_PARENT);

        message = new TextView(context);
        message.setBackgroundDrawable(null);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        message.setGravity(Gravity.CENTER_VERTICAL);
        message.setMinimumHeight(D.pxInt(48));
        message.setPadding(D.pxInt(12), D.pxInt(12), D.pxInt(12), D.pxInt(12));

        // Weight 1 gives the message all the width left after the checkbox.
        addView(message, new LayoutParams(D.MATCH_PARENT, D.WRAP_CONTENT, 1f));
    }

    public void setCheckBoxColours(int tickColor, int fontColor){
        // ColorStateList uses the first entry whose states match, so the checked entry must come
        // before the empty array, which matches any state. Checked shows tickColor, anything else
        // fontColor; reversing the order would give fontColor always.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked }, // checked
                new int[] { }                               // any other state
        };

        int[] colors = new int[] {
                tickColor,
                fontColor
        };

        CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));
    }

    public TextView getTextView(){
        return message;
    }

    @Override
    public void onClick(View v) {
        setChecked(!checkBox.isChecked());
    }

    public void setText(String newText){
        message.setText(newText);
    }

    public void setChecked(boolean newState){
        checkBox.setChecked(newState);
    }

    public boolean isChecked(){ return checkBox.isChecked(); }

    public String stateAsBooleanString(){
        // Returns the text "true" or "false" rather than a boolean; a null box reads as "false".
        return checkBox != null && checkBox.isChecked() ? "true" : "false";
    }
}
