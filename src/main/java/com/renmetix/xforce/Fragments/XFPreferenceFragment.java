package com.renmetix.xforce.Fragments;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceFragment;

import com.ralsafen.abble.Fragments.ABFragmentListener;

/**
 * Base fragment that picks up the hosting activity's delegate and fragment listener when attached
 */

public class XFPreferenceFragment extends PreferenceFragment {

    protected XFFragment.Delegate fragmentDelegate;
    protected ABFragmentListener fragmentListener;

    /**
     * Both overloads are kept because older platforms call only onAttach(Activity). Newer ones may
     * call both, and repeating _onAttach only reassigns the same references.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _onAttach(context);
    }

    /**
     * The delegate is optional and stays null if the host lacks it. The listener is required, and
     * a host without it fails at attach.
     */
    private void _onAttach(Context context) {
        try {
            this.fragmentDelegate = (XFFragment.Delegate)context;
        } catch(ClassCastException ex) {}

        try {
            this.fragmentListener = (ABFragmentListener)context;
        } catch(ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement ABFragmentListener or this fragment can not dismiss with proper state control.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment holds no reference to its former activity. Dismiss calls
        // fail after this point.
        this.fragmentDelegate = null;
        this.fragmentListener = null;
    }

    /**
     * Subclasses should override this property as a fall back for identification of fragments
     * @return the tag identifying this fragment
     */
    public String getFragmentTag() {
        return "XFPreferenceFragment";
    }
}
