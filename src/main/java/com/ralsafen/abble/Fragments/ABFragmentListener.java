/*
 * Callback a host implements so a fragment can ask to be dismissed.
 */
package com.ralsafen.abble.Fragments;

import android.app.Fragment;

import java.util.HashMap;

public interface ABFragmentListener {
    void fragmentRequestsDismiss(Fragment fragment, HashMap data, boolean userRequested);
}
