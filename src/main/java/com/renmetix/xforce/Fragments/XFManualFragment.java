/*
 * Builds the manual valve screen: a centred valve progress view above a control panel holding a
 * customise button, a segmented valve-open bar and two hold-to-act buttons. Selecting a bar
 * segment sends that segment's index through XFCommsManager.actuateValveToSetting and then clears
 * the selection. Pressing the decrease button sends actuateValve(1) and the increase button sends
 * 2, and releasing or cancelling either touch sends 3, so each press is paired with a stop
 * command. The customise button opens XFCustomiseFragment as a modal when the host activity is
 * XFMainActivity.
 */
package com.renmetix.xforce.Fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmetix.xforce.Bluetooth.XFCommsManager;
import com.renmetix.xforce.D;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Bars.XFSegmentedBar;
import com.renmetix.xforce.Views.Bars.XFValveOpenBar;
import com.renmetix.xforce.Views.Buttons.XFActionButton;
import com.renmetix.xforce.Views.Buttons.XFButtonUtil;
import com.renmetix.xforce.Views.Layout.XFFragmentLayout;
import com.renmetix.xforce.Views.Progress.XFValveProgressView;
import com.renmetix.xforce.Views.Text.XFControlLabel;
import com.renmetix.xforce.XFFontProvider;
import com.renmetix.xforce.XFMainActivity;
import com.renmetix.xforce.XFColor;

public class XFManualFragment extends XFFragment implements View.OnClickListener, XFSegmentedBar.OnSegmentChangedListener, View.OnTouchListener
{
    public static final String TAG = "XFManualFragment";
    XFFragmentLayout rootLayout;

    Button customiseButton;
    XFValveProgressView valveProgressView;
    XFValveOpenBar valveBar;

    /**
     * Generated view IDs of the two hold buttons, which onTouch and onClick compare against; both
     * stay 0 until onCreateView assigns them.
     */
    private int manualDecreaseValveId = 0;
    private int manualIncreaseValveId = 0;


    public XFManualFragment() { super(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        D.logd(TAG, "onCreateview");
        Activity context = getActivity();

        rootLayout = new XFFragmentLayout(context);

        // topSpacer and bottomSpacer each have weight 1. They split the spare height and keep the
        // progress view centred between the top and the controls.
        View topSpacer = new View(context);
        rootLayout.addView(topSpacer, new LinearLayout.LayoutParams(D.MATCH_PARENT, D.MATCH_PARENT, 1));
        valveProgressView = new XFValveProgressView(context, XFValveProgressView.Size.REGULAR);
        LinearLayout.LayoutParams vpvLayoutParams = new LinearLayout.LayoutParams(D.WRAP_CONTENT, D.WRAP_CONTENT);
        vpvLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        rootLayout.addView(valveProgressView, vpvLayoutParams);
        View bottomSpacer = new View(context);
        rootLayout.addView(bottomSpacer, new LinearLayout.LayoutParams(D.MATCH_PARENT, D.MATCH_PARENT, 1));
        final LinearLayout controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.VERTICAL);

        //
        // Place header button (customise)
        //
        LinearLayout header = new LinearLayout(context);
        // Weight 1 lets the label take all width left beside the customise button.
        LinearLayout.LayoutParams hlparams = new LinearLayout.LayoutParams(D.MATCH_PARENT, D.WRAP_CONTENT, 1);
        {
            TextView textView = new XFControlLabel(context);
            textView.setText(R.string.valve_control_label);
            textView.setGravity(Gravity.BOTTOM);
            textView.setPadding(D.pxInt(4), 0, 0, 0);
            header.addView(textView, hlparams);

            Button customiseBtn = new XFActionButton(context, 0xFF000000, XFColor.APP_RED);
            customiseBtn.setText(R.string.valve_control_customise);
            customiseBtn.setTextColor(XFColor.APP_RED);
            customiseBtn.setTypeface(XFFontProvider.getOswaldLight());
            customiseBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, D.pxInt(14));
            customiseBtn.setOnClickListener(this);
            this.customiseButton = customiseBtn;

            header.addView(customiseBtn, D.WRAP_CONTENT, D.pxInt(38));
            controls.addView(header, D.MATCH_PARENT, D.WRAP_CONTENT);
        }

        //
        // Place Valve Bar
        //
        {
            valveBar = new XFValveOpenBar(context);
            valveBar.setListener(this);
            controls.addView(valveBar, D.MATCH_PARENT, D.pxInt(D.SEGMENT_BAR_SIZE_DP));

            View spacer = new View(context);
            controls.addView(spacer, D.MATCH_PARENT, D.pxInt(20));
        }

        //
        // Place Manual Buttons
        //
        LinearLayout panelBar = new LinearLayout(context);
        LinearLayout.LayoutParams plparams = new LinearLayout.LayoutParams(D.MATCH_PARENT, D.WRAP_CONTENT);
        {
            int height = D.pxInt(64);
            int width = D.pxInt(84);

            // Decrease button on the left, the label with weight 1 in the middle taking the
            // remaining width, increase button on the right.
            XFSegmentedBar.XFSegmentImageButton btn = getValveManualControl(context, R.drawable.manual_mode_rw_icon);
            manualDecreaseValveId = btn.getId();
            panelBar.addView(btn, width, height);

            TextView manualControlText = new XFControlLabel(context);
            manualControlText.setText(R.string.valve_control_tune);
            manualControlText.setPadding(D.pxInt(8), 0, D.pxInt(8), D.pxInt(4));
            panelBar.addView(manualControlText, new LinearLayout.LayoutParams(D.MATCH_PARENT, D.MATCH_PARENT, 1));

            btn = getValveManualControl(context, R.drawable.manual_mode_ff_icon);
            manualIncreaseValveId = btn.getId();
            panelBar.addView(btn, width, height);

            controls.addView(panelBar, plparams);
        }

        rootLayout.addView(controls, D.MATCH_PARENT, D.WRAP_CONTENT);
        rootLayout.setValveProgressView(valveProgressView);
        rootLayout.setOtherLayout(controls);

        return rootLayout.getAsFlexiblePositionLayout(context);
    }

    @Override
    protected XFValveProgressView getValveProgressView()
    {
        return valveProgressView;
    }

    private XFSegmentedBar.XFSegmentImageButton getValveManualControl(Context context, int imageResource)
    {
        // Each button gets a fresh generated ID so onTouch can tell them apart; a touch listener
        // rather than a click listener is used so that both the press and its release reach the
        // fragment.
        XFSegmentedBar.XFSegmentImageButton imageButton = new XFSegmentedBar.XFSegmentImageButton(context, XFButtonUtil.FULL_CAP);
        imageButton.setId(View.generateViewId());
        imageButton.setImageResource(imageResource);
        imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageButton.setOnTouchListener(this);
        return imageButton;
    }

    @Override
    public void onSegmentClicked(XFSegmentedBar bar, XFSegmentedBar.Segment segment)
    {
        // Integer.valueOf throws NumberFormatException when the segment key is not numeric, before
        // any command is sent.
        int valve = Integer.valueOf(segment.getKey());
        // Sends the segment's position in the bar, not its key, as the setting.
        XFCommsManager.getManager().actuateValveToSetting(segment.getIndex());
        // Clearing the selection straight away makes each segment act as a one-shot button instead
        // of a lasting choice.
        bar.unselectAll();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(id == manualDecreaseValveId ||
           id == manualIncreaseValveId)
        {
            // Do nothing, these are button on touch for manual control
        }
        else
        {
            // Compared by reference with the button stored in onCreateView.
            if(v == customiseButton)
            {
                Activity activity = getActivity();
                if (activity instanceof XFMainActivity)
                {
                    XFCustomiseFragment fragment = new XFCustomiseFragment();
                    ((XFMainActivity)activity).showModalFragment(fragment);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        int id = v.getId();

        // ACTION_DOWN starts the matching command; UP and CANCEL send stop whichever button it is,
        // so a cancelled touch also stops. Because getAction is compared whole, extra-finger
        // events such as ACTION_POINTER_DOWN, which carry a pointer index, match no case.
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                if(id == manualDecreaseValveId)
                    closeControlValve();
                else if(id == manualIncreaseValveId)
                    openControlValve();
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopControlValve();
                break;
        }

        // Returning false leaves the event to the button's own handling, such as its pressed
        // state.
        return false;
    }

    /**
     * The numbers 1, 2 and 3 are passed unchanged to XFCommsManager.actuateValve; onTouch sends 3
     * on every release or cancel.
     */
    private void stopControlValve() {
        XFCommsManager.getManager().actuateValve(3);
    }

    private void openControlValve() {
        XFCommsManager.getManager().actuateValve(2);
    }

    private void closeControlValve() {
        XFCommsManager.getManager().actuateValve(1);
    }

    @Override
    public String getFragmentTag()
    {
        return TAG;
    }

    /**
     * Puts the valve bar back on segment 0; does nothing if onCreateView has not built the bar
     * yet.
     */
    public void resetForDisconnect()
    {
        if(valveBar != null)
            valveBar.selectSegment(0);
    }
}
