package com.renmetix.xforce.Fragments;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralsafen.abble.Fragments.ABFragment;
import com.renmetix.xforce.D;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Layout.XFFragmentLayout;
import com.renmetix.xforce.Views.Progress.XFValveProgressView;

import java.util.ArrayList;
import java.util.HashMap;

/*
**  Base Fragment
 */
public class XFFragment extends ABFragment {

    //  Root layout wrapper
    private XFFragmentLayout rootLayout;

    //  Linked fragment + delegate
    public interface Delegate {
        void fragmentDelegateAction(XFFragment fragment,
                                    HashMap<String, Object> hashMap);
    }

    /**
     * Set in _onAttach only when the host context implements Delegate. Cleared again in onDetach.
     */
    protected Delegate fragmentDelegate;


    //  This fragments parent fragment (null if top fragment)
    protected XFFragment parentFragment;
    //  The fragment that's pushed on top of this one
    protected XFFragment childFragment;

    //  Lockout
    protected View lockoutView;
    protected View contentView;

    @Override
    public void _onAttach(Context context) {
        super._onAttach(context);

        try {
            // A host that is not a Delegate leaves fragmentDelegate unchanged, which is null for a
            // fresh instance.
            this.fragmentDelegate = (Delegate) context;
        } catch (ClassCastException e) {
            // The hosting activity does not implement correct type, just ignore it
            return;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Release the delegate
        this.fragmentDelegate = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //  Initialize Root layout
        Activity activity = getActivity();

        //  Root layout
        rootLayout = new XFFragmentLayout(activity);
        rootLayout.setId(View.generateViewId());

        // The wrapper is what gets returned, but getRootLayout returns the inner layout whose id
        // hosts child fragments. Subclasses that skip super must override getRootLayout.
        return rootLayout.getAsFlexiblePositionLayout(activity);
    }

    //  Returns the root layout for anyone inheriting to add their
    //  own controls to.
    protected ViewGroup getRootLayout() {
        return rootLayout;
    }


    ///////////////////////////////////////////////////////////////////
    //region Lockout view management
    ///////////////////////////////////////////////////////////////////

    public void showLockoutMode(boolean lockoutMode) {

        //  No lockout shortcut
        if(D.isNoLockoutDebug()) {
            // The debug override always shows the content, whatever the caller asked for.
            lockoutMode = false;
        }

        // Does nothing until a subclass has assigned both views.
        if ((lockoutView == null) || (contentView == null)) {
            return;
        }

        if (lockoutMode) {
            if (lockoutView.getVisibility() != View.VISIBLE) {
                lockoutView.setVisibility(View.VISIBLE);
            }

            if (contentView.getVisibility() != View.GONE) {
                contentView.setVisibility(View.GONE);
            }
        } else {
            if (lockoutView.getVisibility() != View.GONE) {
                lockoutView.setVisibility(View.GONE);
            }

            if (contentView.getVisibility() != View.VISIBLE) {
                contentView.setVisibility(View.VISIBLE);
            }
        }
    }

    //endregion

    ///////////////////////////////////////////////////////////////////
    //region Blade View helpers
    ///////////////////////////////////////////////////////////////////

    public void updateValveProgressView(boolean redraw, float currentPercentage, boolean jamSignal, boolean calibrationSignal) {

        // Without a redraw, the view is marked uncalibrated and the queued steps are dropped, so no
        // tick undoes the mark.
        if (!redraw) {
            animationSteps.clear();
            if (getValveProgressView() != null) {
                getValveProgressView().setUncalibrated();
            }
            return;
        }

        int currentPercentageInt = (int) currentPercentage;

        //  Reset to 0 or full
        if (jamSignal) {
            // A jam signal wins over a calibration signal. Otherwise the percentage is truncated,
            // not rounded.
            currentPercentageInt = 100;
        } else if (calibrationSignal) {
            currentPercentageInt = 0;
        }

        int startingValue = 0;

        // The new segment starts from the last queued value, not the displayed one, so segments
        // chain. An empty queue starts from 0. A value equal to the last one queues nothing.
        if (animationSteps.size() > 0) {
            //  Grab the last entry
            int lastStep = animationSteps.get(animationSteps.size() - 1);
            //  Equal to, ignore
            if (currentPercentageInt == lastStep) {
                return;
            }
            startingValue = lastStep;
        }

        //  Animate from the last queued value, use ease out
        int endingValue = currentPercentageInt;
        // A 10 ms tick times 10 ticks gives a 100 ms animation, which produces 10 queued values.
        int tickRateInMS = 10;
        int animationTicks = 10;
        addEaseOutValuesToArray(animationSteps, startingValue, endingValue, tickRateInMS, animationTicks);
    }

    //endregion

    ///////////////////////////////////////////////////////////////////
    //region Animation Tick
    ///////////////////////////////////////////////////////////////////

    private Handler mHandler = new Handler();
    /**
     * Reposts itself every 10 ms once started, even when the queue is empty, until
     * stopAnimationTick removes it.
     */
    private Runnable animationTick = new Runnable() {
        @Override
        public void run() {
            //  Tick out array of animation values
            onTick();
        }
    };

    //  Animation
    private ArrayList<Integer> animationSteps = new ArrayList<Integer>();

    protected boolean hasTickAnimations() {
        return animationSteps.size() > 0;
    }

    private void onTick() {
        // The next tick is scheduled before processing. Ticking only starts through
        // onSelectedAsTab.
        mHandler.postDelayed(animationTick, 10);

        //  Run default implementation
        if (hasTickAnimations()) {
            processAnimationTick();
        }
    }

    //  Override this for different animation handling
    protected void processAnimationTick() {
        //  Standard, redraw
        int numberOfSteps = animationSteps.size();

        if (numberOfSteps > 0) {
            int currentStep;

            //  If its only one left just use that value, otherwise grab and remove
            if (numberOfSteps == 1) {
                // The final value is read but not removed, so the queue only empties when the view
                // is marked uncalibrated.
                // That value is reapplied every tick and becomes the start of the next segment.
                currentStep = animationSteps.get(0);
            } else {
                currentStep = animationSteps.remove(0);
            }

            //  Animate
            if (getValveProgressView() != null) {
                getValveProgressView().setPercentage(currentStep);
            }
        }
    }

    //endregion

    ///////////////////////////////////////////////////////////////////
    //region Animation Helpers
    ///////////////////////////////////////////////////////////////////

    //  Fills the array with eased values from start to end, one per tick.
    protected void addEaseOutValuesToArray(ArrayList<Integer> toArray, float startValue, float endValue, int tickRateInMS, int animationLengthInTicks) {
        //  Calc how long this animation will last
        long animationTimeInMS = tickRateInMS * animationLengthInTicks;
        // Only offsets from this time are used, so the values do not depend on the clock. They
        // depend only on tick count and tick rate.
        long startTimeInMS = System.currentTimeMillis();

        for (long currentTimeInMS = startTimeInMS + tickRateInMS; currentTimeInMS <= startTimeInMS + animationTimeInMS;
             currentTimeInMS = currentTimeInMS + tickRateInMS) {
            float ratio = (float) (currentTimeInMS - startTimeInMS) / (float) animationTimeInMS;

            //  Clamp to 1
            ratio = Math.min(ratio, 1.0f);

            float point0 = startValue;
            // This always equals endValue. For example, start 80 and end 30 gives 80 - 50 = 30.
            float point2 = startValue + (float) (Math.sqrt(Math.pow(endValue - startValue, 2)) * (startValue >= endValue ? -1 : 1));

            float inverseRatio = 1.0f - ratio;
            float threeRatio = 3.0f * ratio;

            // Cubic Bezier with control points start, end, end, end, giving an ease-out curve.
            // From 0 to 50, ratio 0.1 gives 0.271 * 50 = 13.55, and ratio 1.0 gives exactly 50.
            float amountAnimated = inverseRatio * inverseRatio * inverseRatio * point0 + 0.0f +
                    threeRatio * inverseRatio * inverseRatio * point2 +
                    threeRatio * ratio * inverseRatio * point2 +
                    ratio * ratio * ratio * point2;

            // Truncated toward zero. The last entry equals the integer end value, which the
            // equality check in updateValveProgressView relies on.
            toArray.add((int) amountAnimated);
        }
    }

    //endregion

    ///////////////////////////////////////////////////////////////////
    //region Lifecycle
    ///////////////////////////////////////////////////////////////////

    public void onSelectedAsTab() {

        D.logd(getFragmentTag(), "onSelectedAsTab");

        //  Jump to the latest value queued while hidden
        if (animationSteps.size() > 1) {
            animationSteps.subList(0, animationSteps.size() - 1).clear();
        }

        //  Always ensure are running
        startAnimationTick();
    }

    public void onUnselectedAsTab() {

        D.logd(getFragmentTag(), "onUnselectedAsTab");

        //  Stop animation tick
        stopAnimationTick();
    }

    @Override
    public void onStop() {
        super.onStop();

        //  Stop animation tick
        stopAnimationTick();
    }

    private void startAnimationTick() {
        if (mHandler != null) {
            // Removing first stops repeated starts from queuing a second tick loop.
            mHandler.removeCallbacks(animationTick);
            mHandler.post(animationTick);
        }
    }

    private void stopAnimationTick() {
        if (mHandler != null) {
            mHandler.removeCallbacks(animationTick);
        }
    }

    public String getFragmentTag() {
        return "XFFragment";
    }


    /**
     * The back press is offered only to the child. The base never dismisses anything itself.
     */
    public boolean consumedBackPressed() {
        //  If child view exists offer it the press
        if (childFragment != null) {
            if (childFragment.consumedBackPressed()) {
                return true;
            }
        }

        return false;
    }

    //endregion


    ///////////////////////////////////////////////////////////////////
    //region Fragment utility
    ///////////////////////////////////////////////////////////////////

    protected void showChildFragment(final XFFragment fragment) {
        //  Dont have one already and have a root view...
        if ((childFragment == null) && (getRootLayout() != null)) {

            //  Retain child
            childFragment = fragment;

            // Only one child at a time. The call is ignored while a child exists or when there is
            // no root layout. The reference is kept before the asynchronous commit.
            getChildFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.animator.xf_fragment_push_enter,
                            R.animator.xf_fragment_push_exit)
                    .add(getRootLayout().getId(), fragment, fragment.getFragmentTag())
                    .commit();
        }

    }

    /**
     * The reference is cleared right away, so showChildFragment accepts a new child even before
     * the removal commit runs.
     */
    protected void dismissChildFragment(boolean animated) {
        if (childFragment != null) {

            //  Animate them off, if asked
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (animated) {
                transaction.setCustomAnimations(R.animator.xf_fragment_push_enter,
                        R.animator.xf_fragment_push_exit);
            }
            transaction.remove(childFragment).commit();

            //  Drop the reference to the removed child
            childFragment = null;
        }
    }

    /**
     * Returns null by default. Every caller checks for null, so fragments without a progress view
     * just skip the animation.
     */
    protected XFValveProgressView getValveProgressView() {
        return null;
    }

    //endregion
}
