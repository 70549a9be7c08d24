/*
 * Base for modal screens that builds a root layout holding the subclass's content view and a
 * hidden translucent overlay. It turns BACK and CLOSE navigation actions into dismissal and can
 * stack one child modal on top of itself. A root fragment asks the fragment listener to dismiss
 * it, while a non-root fragment asks its parent to remove it. Back presses go to the child first
 * and only then become a BACK action here. Children are added into rootLayout by its generated id,
 * so the view must exist before showChildFragment is called.
 */
package com.renmetix.xforce.Fragments;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renmetix.xforce.D;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Bars.XFNavigationBar;
import com.renmetix.xforce.Views.Layout.XFFrameLayout;
import com.renmetix.xforce.Views.Layout.XFModalLayout;

/**
 * Base fragment for providing modal controls, presentation and layout to fragments
 */

public class XFModalFragment extends XFPreferenceFragment implements XFNavigationBar.Delegate {

    protected XFModalLayout rootLayout;

    XFNavigationBar navigationBar;

    /**
     * childFragment is the single child currently shown, or null; parentModalFragment is read when
     * a non-root fragment dismisses itself.
     */
    protected XFModalFragment childFragment, parentModalFragment;
    protected boolean isRootFragment = false;

    private XFFrameLayout blockingLayout;

    /**
     * Subclasses should override this method to return a layout view within XF navigation guild lines
     */
    protected View onCreateContentView(FrameLayout root, LayoutInflater inflater) {
        return null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity context = this.getActivity();

        rootLayout = new XFModalLayout(context);
        rootLayout.setBackgroundColor(0xff000000);
        // A generated id gives each modal's root a unique container id for its child fragment
        // transactions.
        rootLayout.setId(View.generateViewId());

        // Non-root modals take every touch so nothing reaches the views beneath them.
        if (!this.isRootFragment) {
            rootLayout.setDummyTouchListener(); // all presented content views should block touch event
        }

        View contentView = onCreateContentView(rootLayout, inflater);
        if (contentView != null)
            rootLayout.addView(contentView, D.MATCH_PARENT, D.MATCH_PARENT);

        // Added after the content, so when made visible the half-transparent black overlay (alpha
        // 0x7f) sits on top and its touch listener blocks the content below.
        blockingLayout = new XFFrameLayout(context);
        blockingLayout.setBackgroundColor(0x7f000000);
        blockingLayout.setDummyTouchListener();
        blockingLayout.setVisibility(View.GONE);
        rootLayout.addView(blockingLayout, D.MATCH_PARENT, D.MATCH_PARENT);

        return rootLayout;
    }

    /**
     * showBlockout and hideBlockout only work after onCreateView has created blockingLayout.
     */
    protected void showBlockout() {
        blockingLayout.setVisibility(View.VISIBLE);
    }

    protected void hideBlockout() {
        blockingLayout.setVisibility(View.GONE);
    }

    /**
     * Always returns true: a child that consumes the press ends it there; otherwise this fragment
     * handles it as BACK.
     */
    public boolean consumedBackPressed() {
        if (childFragment != null)
            if (childFragment.consumedBackPressed())
                return true;

        this.OnNavigationBarAction(navigationBar, XFNavigationBar.Action.BACK);
        return true;
    }

    @Override
    public void OnNavigationBarAction(XFNavigationBar navigationBar, XFNavigationBar.Action action) {
        if (action == XFNavigationBar.Action.BACK || action == XFNavigationBar.Action.CLOSE) {
            // fragmentListener is set on attach, so a root fragment can only dismiss itself while
            // attached.
            if (this.isRootFragment) {
                this.fragmentListener.fragmentRequestsDismiss(this, null, true);
            } else {
                if (this.parentModalFragment != null) {
                    this.parentModalFragment.dismissChildFragment(true);
                }
            }
        }
    }

    protected void showChildFragment(XFModalFragment child) {
        // A second call while a child is shown is ignored; the first child must be dismissed
        // first.
        if (childFragment != null)
            return;

        this.childFragment = child;

        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.xf_fragment_push_enter, R.animator.xf_fragment_push_exit)
                .add(rootLayout.getId(), child, child.getFragmentTag())
                .commit();
    }

    /**
     * The field is cleared right after commit, which only schedules the removal; animated just
     * chooses whether the push animations are used.
     */
    protected void dismissChildFragment(boolean animated) {
        if (childFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (animated) {
                transaction.setCustomAnimations(R.animator.xf_fragment_push_enter, R.animator.xf_fragment_push_exit);
            }
            transaction.remove(childFragment).commit();

            this.childFragment = null;
        }
    }
}
