/*
 * Base fragment that binds its host as an ABFragmentListener when attached and clears it on
 * detach. Both onAttach overloads route to _onAttach, so the listener is set whichever one the
 * platform calls; binding twice just reassigns the same host.
 */
package com.ralsafen.abble.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

public class ABFragment extends Fragment {
    protected ABFragmentListener fragmentListener;

    /**
     * Binds the host as the fragment listener.
     * @param activity the host, which must implement ABFragmentListener
     */
    public void _onAttach(Context activity) {
        try {
            fragmentListener = (ABFragmentListener) activity;
        }
        catch (ClassCastException e) {
            // The rethrown exception names the host, which makes a host that forgot to implement
            // the interface easy to spot.
            throw new ClassCastException(activity.toString()
                    + " must implement ABFragmentListener or this fragment can not dismiss with proper state control.");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener stops the fragment from holding a reference to the detached host.
        fragmentListener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _onAttach(context);
    }
}
