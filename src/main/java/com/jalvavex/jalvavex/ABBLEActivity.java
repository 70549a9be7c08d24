/*
 * Base activity that keeps a permissions overlay in step with the device's Bluetooth and location
 * state. onCreate loads ABConst and the base layout. Each onResume, and each time the window
 * regains focus, it asks ABPermissionsManager for its status map and then adds the permissions
 * fragment to windowRoot or removes it. While the overlay is shown, mainView intercepts all touch
 * events. Subclasses put their own layout inside mainView through the final setContentView and can
 * supply or react to the overlay through three protected hooks.
 */
package com.jalvavex.jalvavex;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalvavex.jalvavex.BLE.ABPermissionsManager;
import com.jalvavex.jalvavex.Fragments.ABFragment;
import com.jalvavex.jalvavex.Fragments.ABFragmentListener;
import com.jalvavex.jalvavex.Fragments.ABPermissionsFragment;
import com.jalvavex.jalvavex.Views.ABMainView;

import java.util.HashMap;

public class ABBLEActivity extends Activity implements ABFragmentListener {

	private FrameLayout windowRoot;
	private ABFragment permissionsFragment = null;
	private ABMainView mainView;

	private void refreshPermissionsState() {
		HashMap<String, Boolean> permissionsMap = ABPermissionsManager.sharedManager().getGrantedPermissionsMap(this);

		// Only a present, true "permissions_ok" entry hides the overlay; a null map shows it.
		if (permissionsMap != null && permissionsMap.get("permissions_ok")) {
			// Permissions are OK
			hidePermissionsFragment();
		} else {
			showPermissionsFragment();
		}
	}

	private void hidePermissionsFragment() {
		if (permissionsFragment != null) {
			mainView.setShouldInterceptAllTouchEvents(false);
			// Call custom hooks
			didHidePermsFragment();
            // Remove the fragment
			getFragmentManager().beginTransaction().setCustomAnimations(
					R.animator.com_ge_fragment_slide_enter, R.animator.com_ge_fragment_slide_exit
			).remove(permissionsFragment).commit();
		}
		// Cleared even when nothing was shown, so the next showPermissionsFragment builds a fresh
		// fragment.
		permissionsFragment = null;
	}

	private void showPermissionsFragment() {
		// Stops a second overlay from being added when onResume and onWindowFocusChanged both
		// refresh.
		if (permissionsFragment == null) {
			mainView.setShouldInterceptAllTouchEvents(true);
			// Allow implementing classes to override the permissions fragment and provide their own
			permissionsFragment = getNewPermissionsFragment();
			// A subclass override that returns null still gets the default ABPermissionsFragment.
			if (permissionsFragment == null) {
				permissionsFragment = new ABPermissionsFragment();
			}
			getFragmentManager().beginTransaction().setCustomAnimations(
					R.animator.com_ge_fragment_slide_enter, R.animator.com_ge_fragment_slide_exit
			).add(
					windowRoot.getId(), permissionsFragment
			).commit();
			// Call protected hooks
			didShowPermsFragment();
		}
	}

	@Override
	public void fragmentRequestsDismiss(Fragment requester, HashMap info, boolean force) {
		// Reference check: dismiss requests from any other fragment are ignored.
		if (permissionsFragment == requester) {
			hidePermissionsFragment();
		}
	}

	protected ABFragment getNewPermissionsFragment() {
		return new ABPermissionsFragment();
	}

	protected void didHidePermsFragment() {}

	protected void didShowPermsFragment() {}

	public final ViewGroup getRootView() {
		return  mainView;
	}

	public final int getRootViewId() {
		return mainView != null ? mainView.getId() : -1;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Load constants
		ABConst.init(this.getResources());
        // Calls the superclass directly because this class's setContentView is final and inflates
        // into mainView, which exists only once this base layout is set.
        super.setContentView(R.layout.com_ge_activity_main);

		windowRoot = (FrameLayout) findViewById(R.id.com_ge_window_root);
		mainView = (ABMainView) findViewById(R.id.com_ge_main_view);
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Refresh permissions state each time the activity appears
		refreshPermissionsState();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Refresh permissions state each time window gains focus in case it changed
			refreshPermissionsState();
		}
	}

	@Override
	public final void setContentView(int layoutResID) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// If mainView has not been found yet, the layout is not inflated.
		if (inflater != null && this.getRootView() != null) {
			inflater.inflate(layoutResID, this.getRootView(), true);
		}
	}

}
