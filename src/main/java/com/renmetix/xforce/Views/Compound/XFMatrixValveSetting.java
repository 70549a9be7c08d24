/*
 * An inside/outside valve picker made of two panels in one FrameLayout: a display panel with one
 * button per valve, and a settings panel with a caption and a segment bar. Tapping a valve button
 * records it as activeButton, preselects its current index on the bar and crossfades to the
 * settings panel. Tapping a segment stores the index on the active button, reports the valve and
 * index to the delegate, and fades back. While attached, the view listens on the default EventBus
 * and redraws both button texts on a "PMManualRead" notification.
 */
package com.renmetix.xforce.Views.Compound;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.renmetix.xforce.D;
import com.renmetix.xforce.Notifications.XFNotification;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Bars.XFSegmentedBar;
import com.renmetix.xforce.Views.Bars.XFValveOpenBar;
import com.renmetix.xforce.Views.Text.XFControlLabel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XFMatrixValveSetting extends FrameLayout implements View.OnClickListener, XFSegmentedBar.OnSegmentChangedListener{

    private LinearLayout displayMode;

        private XFMatrixValveButton valveInsideButton;
        private XFMatrixValveButton valveOutsideButton;

        /**
         * Last index per valve, kept so a notification can apply them again.
         */
        private int currentInside = 0;
        private int currentOutside = 0;

    private LinearLayout settingsMode;

        private XFControlLabel settingsLabel;
        private XFValveOpenBar segmentBar;

    /**
     * Set by onClick; it tells onSegmentClicked which valve the chosen segment belongs to.
     */
    private XFMatrixValveButton activeButton;

    private Delegate delegate;

    public XFMatrixValveSetting(Context context) {
        super(context);

        displayMode = new LinearLayout(context);

            valveInsideButton = new XFMatrixValveButton(context);
            valveInsideButton.setLabelText(R.string.matrix_valve_inside);
            valveInsideButton.setOnClickListener(this);
            valveInsideButton.setButtonSegmentValue(0);

            displayMode.addView(valveInsideButton, D.WRAP_CONTENT, D.WRAP_CONTENT);
            // An empty view with weight 1 takes the spare width, which pushes the outside button
            // to the far edge.
            displayMode.addView(new View(context), new LinearLayout.LayoutParams(D.MATCH_PARENT, D.MATCH_PARENT, 1f));

            valveOutsideButton = new XFMatrixValveButton(context);
            valveOutsideButton.setLabelText(R.string.matrix_valve_outside);
            valveOutsideButton.setOnClickListener(this);
            valveOutsideButton.setButtonSegmentValue(0);

            displayMode.addView(valveOutsideButton, D.WRAP_CONTENT, D.WRAP_CONTENT);

            addView(displayMode, D.MATCH_PARENT, D.WRAP_CONTENT);

        settingsMode = new LinearLayout(context);
        settingsMode.setOrientation(LinearLayout.VERTICAL);

            settingsLabel = new XFControlLabel(context);
            settingsLabel.setGravity(Gravity.LEFT);

            settingsMode.addView(settingsLabel, D.MATCH_PARENT, D.WRAP_CONTENT);

            segmentBar = new XFValveOpenBar(context);
            segmentBar.setListener(this);

            settingsMode.addView(segmentBar, D.MATCH_PARENT, D.pxInt(32));
            // Starts hidden, so only the display panel shows at first.
            settingsMode.setVisibility(GONE);

            addView(settingsMode, D.MATCH_PARENT, D.WRAP_CONTENT);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registration follows attach and detach, so the bus holds this view only while it is
        // attached, and a view attached again registers again.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        if(v == valveOutsideButton.getButton() || v == valveInsideButton.getButton()){
            boolean isInside = v == valveInsideButton.getButton();

            activeButton = isInside ? valveInsideButton : valveOutsideButton;

            segmentBar.selectSegment(activeButton.getSegmentValue());

            switchModes(settingsMode, displayMode);

            // The caption is the chosen button's label plus " Setting", e.g. a label "Inside"
            // gives "Inside Setting".
            settingsLabel.setText((isInside ? valveInsideButton.getLabelText() : valveOutsideButton.getLabelText()) + " Setting");
        }
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setInsideSegmentPreset(int segmentPreset){
        currentInside = segmentPreset;
        valveInsideButton.setButtonSegmentValue(segmentPreset);
    }

    public void setOutsideSegmentPreset(int segmentPreset){
        currentOutside = segmentPreset;
        valveOutsideButton.setButtonSegmentValue(segmentPreset);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotification(XFNotification note){
        if("PMManualRead".equals(note.getNotification())){
            // Applying the stored indices again re-reads each button's text from the presets
            // manager without changing the indices.
            setInsideSegmentPreset(currentInside);
            setOutsideSegmentPreset(currentOutside);
        }
    }

    @Override
    public void onSegmentClicked(XFSegmentedBar target, XFSegmentedBar.Segment segment){
        // Starts as the inside valve, which is what the delegate receives if no button is active.
        int valve = D.VALVE_INSIDE;
        if(activeButton == valveInsideButton){
            setInsideSegmentPreset(segment.getIndex());
            valve = D.VALVE_INSIDE;
        }
        else if(activeButton == valveOutsideButton){
            setOutsideSegmentPreset(segment.getIndex());
            valve = D.VALVE_OUTSIDE;
        }

        // The delegate is optional; the button state is updated even when none is set.
        if(delegate != null)
            delegate.onValveSettingChanged(valve, segment.getIndex());

        switchModes(displayMode, settingsMode);

    }

    private void switchModes(final View showMode, final View hideMode){
        // Alpha is zeroed before the panel becomes visible, so it fades in instead of appearing at
        // full opacity.
        showMode.setAlpha(0);
        showMode.setVisibility(View.VISIBLE);
        // The listener is cleared because a view's animator keeps its last listener. A panel
        // hidden earlier still carries the one that sets GONE, which would hide it again when this
        // fade-in ends.
        showMode.animate().alpha(1).setDuration(300).setListener(null);

        // GONE is applied only after the fade, so the panel stays visible while it fades out and
        // then stops taking space and touches.
        hideMode.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                hideMode.setVisibility(View.GONE);
            }
        });
    }

    public interface Delegate{
        public void onValveSettingChanged(int valve, int position);
    }
}
