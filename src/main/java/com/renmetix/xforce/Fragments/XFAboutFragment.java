/*
 * Builds the About screen in code. A black modal root holds a navigation bar above a scroll view.
 * The scroll view's padded column shows four divider-separated rows: app version, BTLE version,
 * firmware version and serial number. The three device values are read from XFCommsManager once,
 * when the view is created. The bar's back action asks the parent fragment to dismiss this one.
 */
package com.renmetix.xforce.Fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.renmetix.xforce.Bluetooth.XFCommsManager;
import com.renmetix.xforce.D;
import com.renmetix.xforce.Views.Bars.XFNavigationBar;
import com.renmetix.xforce.Views.Layout.XFModalLayout;
import com.renmetix.xforce.Views.XFViewFactory;
import com.renmetix.xforce.XFColor;

public class XFAboutFragment extends XFFragment implements XFNavigationBar.Delegate {
    LinearLayout formLayout;
    XFNavigationBar navigationBar;
    XFModalLayout rootLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity context = getActivity();
        this.rootLayout = new XFModalLayout(context);
        this.rootLayout.setPadding(0, 0, 0, 0);
        this.rootLayout.setId(View.generateViewId());
        this.rootLayout.setBackgroundColor(Color.BLACK);
        this.rootLayout.setDummyTouchListener();
        this.navigationBar = new XFNavigationBar(context, XFNavigationBar.Action.BACK, XFNavigationBar.Action.NONE);
        this.navigationBar.setText("ABOUT");
        this.navigationBar.setDelegate(this);
        ScrollView scrollView = new ScrollView(context);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The bar gets a fixed height of NAV_BAR_SIZE_DP converted to pixels.
        linearLayout.addView(this.navigationBar, D.MATCH_PARENT, D.pxInt(D.NAV_BAR_SIZE_DP));
        // A weight of 1.0 makes the scroll view take all the height left below the bar.
        linearLayout.addView(scrollView, new LinearLayout.LayoutParams(D.MATCH_PARENT, D.MATCH_PARENT, 1.0f));
        this.formLayout = new LinearLayout(context);
        this.formLayout.setOrientation(LinearLayout.VERTICAL);
        this.formLayout.setPadding(0, D.pxInt(48), 0, 0);
        scrollView.addView(this.formLayout, D.MATCH_PARENT, D.MATCH_PARENT);
        this.rootLayout.addView(linearLayout, D.MATCH_PARENT, D.MATCH_PARENT);
        // Every row is 64 dp tall, converted to pixels once and reused for all four rows.
        int height = D.pxInt(64);
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        // An opaque dark grey behind the rows.
        form.setBackgroundColor(XFColor.MATT_BLACK);
        // The outer dividers pass false and the three between rows pass true.
        form.addView(XFViewFactory.getDivider(context, false));
        // The app version is a fixed string, not read from the installed package.
        form.addView(XFViewFactory.getControlLabelCustom(context, "App Version", XFViewFactory.getLabel(context, "XForce V1.3.5", true), null), D.MATCH_PARENT, height);
        form.addView(XFViewFactory.getDivider(context, true));
        form.addView(XFViewFactory.getControlLabelCustom(context, "BTLE", XFViewFactory.getLabel(context, XFCommsManager.getManager().getBtleVersion(), true), null), D.MATCH_PARENT, height);
        form.addView(XFViewFactory.getDivider(context, true));
        form.addView(XFViewFactory.getControlLabelCustom(context, "FIRMWARE VERSION", XFViewFactory.getLabel(context, XFCommsManager.getManager().getFirmwareVersion(), true), null), D.MATCH_PARENT, height);
        form.addView(XFViewFactory.getDivider(context, true));
        form.addView(XFViewFactory.getControlLabelCustom(context, "SERIAL NUMBER", XFViewFactory.getLabel(context, XFCommsManager.getManager().getSerialUID(), true), null), D.MATCH_PARENT, height);
        form.addView(XFViewFactory.getDivider(context, false));
        // WRAP_CONTENT keeps the grey block only as tall as its rows, inside the scrollable
        // column.
        this.formLayout.addView(form, D.MATCH_PARENT, D.WRAP_CONTENT);
        return this.rootLayout;
    }

    /**
     * Returns null until onCreateView has run.
     */
    @Override
    protected ViewGroup getRootLayout() {
        return this.rootLayout;
    }

    /**
     * The action argument is ignored, so any bar action dismisses this fragment. If there is no
     * parent fragment, nothing happens.
     */
    @Override
    public void OnNavigationBarAction(XFNavigationBar sender, XFNavigationBar.Action action) {
        if (this.parentFragment != null) {
            this.parentFragment.dismissChildFragment(true);
        }
    }
}
