/*
 * Fragment that asks its listener to dismiss it each time it resumes, so it never stays shown.
 */
package com.renmetix.xforce.Fragments;

import com.ralsafen.abble.Fragments.ABFragment;

public class XFDebugSkipPerms extends ABFragment {
    @Override
    public void onResume() {
        super.onResume();
        fragmentListener.fragmentRequestsDismiss(this, null, true);
    }
}
