/*
 * Shows a full-screen warning from the fragment_no_driving layout and adds a green agree button to
 * it. The button is placed in the layout's button group, or in a new horizontal group added to the
 * layout when none is found. Tapping agree asks fragmentListener to dismiss this fragment.
 */
package com.renmetix.xforce.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renmetix.xforce.D;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Buttons.XFActionButton;
import com.renmetix.xforce.Views.Layout.XFRelativeLayout;
import com.renmetix.xforce.XFColor;

public class XFWarningFragment extends XFFragment implements View.OnClickListener {
    XFRelativeLayout parentLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity act = getActivity();

        parentLayout = (XFRelativeLayout)inflater.inflate(R.layout.fragment_no_driving, container, false);
        parentLayout.setBackgroundColor(0xff000000);
        parentLayout.setDummyTouchListener();

        LinearLayout btnGroup = (LinearLayout)parentLayout.findViewById(R.id.no_driving_buttons_group);
        // Without this fallback the button would have no container when the layout lacks the
        // group.
        if (btnGroup == null) {
            btnGroup = new LinearLayout(act);
            btnGroup.setOrientation(LinearLayout.HORIZONTAL);
            parentLayout.addView(btnGroup, D.WRAP_CONTENT, D.WRAP_CONTENT);
        }
        btnGroup.setPadding(0, D.pxInt(20), D.pxInt(10), 0);

        XFActionButton acceptBtn = new XFActionButton(act, XFColor.CONFIRM_GREEN, 0xffffffff);
        acceptBtn.setText(R.string.agree);
        acceptBtn.setOnClickListener(this);

        btnGroup.addView(acceptBtn, D.WRAP_CONTENT, D.WRAP_CONTENT);

        return parentLayout;
    }

    @Override
    public void onClick(View v) {
        // agreed
        D.logd("XFWarningFragment", "onclick");
        // The button is the only view using this listener, so any click counts as agreement and
        // dismisses the fragment.
        fragmentListener.fragmentRequestsDismiss(this, null, true);
    }

    @Override
    public String getFragmentTag() {
        return "XFWarningFragment";
    }
}
