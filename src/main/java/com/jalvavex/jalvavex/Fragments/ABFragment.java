/*
 * Base fragment that ties its host activity to ABFragmentListener when attached and clears that
 * link when detached, so subclasses can use fragmentListener to ask the host to dismiss them.
 */
package com.jalvavex.jalvavex.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

public class ABFragment extends Fragment
{
    protected ABFragmentListener    fragmentListener;

    private void attachListener(Context context)
    {
        try
        {
            this.fragmentListener = (ABFragmentListener) context;
        }
        catch (ClassCastException e)
        {
            // The cast failure is rethrown with the host's toString in the message, so attaching
            // to a host that lacks the interface fails at once.
            throw new ClassCastException(context.toString()
                    + " must implement ABFragmentListener or this fragment can not dismiss with proper state control.");
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.attachListener(activity);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // fragmentListener is only usable between attach and detach.
        this.fragmentListener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.attachListener(context);
    }
}
