/*
 * Lets a fragment ask its host to dismiss it, reporting the outcome.
 */
package com.jalvavex.jalvavex.Fragments;

import android.app.Fragment;

import java.util.HashMap;

public interface ABFragmentListener
{
    void fragmentRequestsDismiss(Fragment fragment, HashMap dimissInfo, boolean succeeded);
}
