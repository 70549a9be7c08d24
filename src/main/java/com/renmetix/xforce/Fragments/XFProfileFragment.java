/*
 * Shows a user's profile as four read-only rows (first name, last name, email, username) fetched
 * from the server. onCreateView builds a black modal root holding a navigation bar above a scroll
 * view, whose form layout starts out showing only a progress spinner. The first onResume sends a
 * single "profile_data" command through ABAPIClient, and OnABAPIClientResponse later swaps the
 * spinner for either the filled rows or an error dialog. The back action asks the parent fragment
 * to dismiss this one.
 */
package com.renmetix.xforce.Fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.renmetix.xforce.RalsaFen.ABAPIClient;
import com.renmetix.xforce.D;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Bars.XFNavigationBar;
import com.renmetix.xforce.Views.Layout.XFModalLayout;
import com.renmetix.xforce.Views.XFViewFactory;
import com.renmetix.xforce.XFColor;

import java.util.ArrayList;
import java.util.HashMap;

public class XFProfileFragment extends XFFragment implements XFNavigationBar.Delegate, ABAPIClient.ResponseHandler {
    LinearLayout formLayout;
    XFNavigationBar navigationBar;
    XFModalLayout rootLayout;

    /**
     * Makes the profile request go out only on the first onResume of this instance, so returning
     * to the screen does not fetch again.
     */
    private boolean hasRequestedInfo = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();

        rootLayout = new XFModalLayout(context);
        rootLayout.setPadding(0,0,0,0);
        rootLayout.setId(View.generateViewId());
        rootLayout.setBackgroundColor(Color.BLACK);
        rootLayout.setDummyTouchListener();

        navigationBar = new XFNavigationBar(context, XFNavigationBar.Action.BACK, XFNavigationBar.Action.NONE);
        navigationBar.setText("PROFILE");
        navigationBar.setDelegate(this);

        ScrollView scrollView = new ScrollView(context);

        LinearLayout topLayout = new LinearLayout(context);
        topLayout.setOrientation(LinearLayout.VERTICAL);

        // The bar gets a fixed height, and the scroll view's weight of 1 gives it all the height
        // that is left.
        topLayout.addView(navigationBar, D.MATCH_PARENT, D.pxInt(D.NAV_BAR_SIZE_DP));
        topLayout.addView(scrollView, new LinearLayout.LayoutParams(D.MATCH_PARENT, D.MATCH_PARENT, 1.0f));

        formLayout = new LinearLayout(context);
        formLayout.setOrientation(LinearLayout.VERTICAL);
        formLayout.setPadding(0, D.pxInt(48), 0, 0);
        LayoutInflater inflater2 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the spinner to formLayout itself, so the removeAllViews calls in
        // the response handler clear it.
        inflater2.inflate(R.layout.view_progress_spinner, formLayout, true);

        scrollView.addView(formLayout, D.MATCH_PARENT, D.MATCH_PARENT);

        rootLayout.addView(topLayout, D.MATCH_PARENT, D.MATCH_PARENT);

        return rootLayout;
    }

    @Override
    protected ViewGroup getRootLayout() {
        return rootLayout;
    }

    @Override
    public void OnNavigationBarAction(XFNavigationBar view, XFNavigationBar.Action action) {
        // The action value is not checked, so any bar action dismisses; with no parent fragment it
        // does nothing.
        if (parentFragment != null) {
            parentFragment.dismissChildFragment(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!hasRequestedInfo) {
            hasRequestedInfo = true;
            // The inner command map (req "user", cmd "profile_data") is nested under a "req" key
            // before makeRequest wraps it as a "user_request".
            HashMap cmdReq = D.hashWithKV("req", "user", "cmd", "profile_data");
            HashMap reqWithoutWrapper = D.hashWithKV("req", cmdReq);

            HashMap requestWithWrapper = ABAPIClient.getClient().makeRequest("user_request", reqWithoutWrapper);
            // Passing this as the handler routes the reply to OnABAPIClientResponse.
            ABAPIClient.getClient().sendJSONObject(requestWithWrapper, this);
        }
    }

    @Override
    public void OnABAPIClientResponse(HashMap response, boolean isError) {
        ArrayList respList = (ArrayList)response.get("resp");
        // The reply's "resp" list is searched for the entry belonging to the "user_request"
        // command.
        HashMap responseForCmd = XFAccountParentFragment.extractResponseMapForCmd("user_request", respList);

        // A missing entry or any "stat" other than "ok" counts as failure, which leaves the form
        // empty. Because hasRequestedInfo is already true, resuming the screen does not retry.
        if (responseForCmd == null || !D.stringOrEmpty(responseForCmd, "stat").equals("ok")) {
            formLayout.removeAllViews();
            XFAccountParentFragment.getServiceErrorDialog(getActivity()).show();
        } else {
            HashMap objMap = (HashMap)responseForCmd.get("obj");

            formLayout.removeAllViews();

            Activity activity = getActivity();

            // Every row shares this height: 64 dp converted to pixels.
            int cellHeight = D.pxInt(64);

            LinearLayout groupsLayout = new LinearLayout(activity);
            groupsLayout.setOrientation(LinearLayout.VERTICAL);
            groupsLayout.setBackgroundColor(XFColor.MATT_BLACK);

            {
                View firstNameCell = XFViewFactory.getControlLabelCustom(activity, "FIRST NAME", XFViewFactory.getLabel(activity, D.stringOrEmpty(objMap, "first_name"), true), null);

                // A false-flag divider sits above the first row and below the last, with true-flag
                // dividers between rows, so the four rows get five dividers.
                groupsLayout.addView(XFViewFactory.getDivider(activity, false));
                groupsLayout.addView(firstNameCell, D.MATCH_PARENT, cellHeight);
                groupsLayout.addView(XFViewFactory.getDivider(activity, true));

            }

            {
                View lastNameCell = XFViewFactory.getControlLabelCustom(activity, "LAST NAME", XFViewFactory.getLabel(activity, D.stringOrEmpty(objMap, "last_name"), true), null);
                groupsLayout.addView(lastNameCell, D.MATCH_PARENT, cellHeight);
                groupsLayout.addView(XFViewFactory.getDivider(activity, true));
            }

            {
                View emailCell = XFViewFactory.getControlLabelCustom(activity, "EMAIL", XFViewFactory.getLabel(activity, D.stringOrEmpty(objMap, "email"), true), null);
                groupsLayout.addView(emailCell, D.MATCH_PARENT, cellHeight);
                groupsLayout.addView(XFViewFactory.getDivider(activity, true));
            }


            {
                View usernameCell = XFViewFactory.getControlLabelCustom(activity, "USERNAME", XFViewFactory.getLabel(activity, D.stringOrEmpty(objMap, "username"), true), null);
                groupsLayout.addView(usernameCell, D.MATCH_PARENT, cellHeight);
                groupsLayout.addView(XFViewFactory.getDivider(activity, false));

            }

            // Wrapping the content height keeps the matt black background behind the rows only,
            // below the form's 48 dp top padding.
            formLayout.addView(groupsLayout, D.MATCH_PARENT, D.WRAP_CONTENT);

        }
    }
}
