/*
 * Timer task that posts each tick's permission refresh to the fragment's handler, so the refresh
 * runs on that handler's thread rather than on the timer thread.
 */
package com.ralsafen.abble.Fragments;

import java.util.TimerTask;

class PermissionsRefreshTask extends TimerTask {
    final ABPermissionsFragment fragment;

    PermissionsRefreshTask(ABPermissionsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    private static void refreshFragment(ABPermissionsFragment fragment) {
        fragment.refreshPermissionsState();
    }

    @Override
    public void run() {
        fragment.handler.post(() -> PermissionsRefreshTask.refreshFragment(fragment));
    }
}
