package com.ralsafen.abble;

import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ralsafen.abble.BLE.ABPermissionsManager;
import com.ralsafen.abble.Fragments.ABFragment;
import com.ralsafen.abble.Fragments.ABFragmentListener;
import com.ralsafen.abble.Fragments.ABPermissionsFragment;
import com.ralsafen.abble.Views.ABMainView;

import java.util.HashMap;

/**
 * Subclass layouts go into mainView. The permissions fragment is added over it in rootLayout and
 * blocks touches while it is shown.
 */
public class ABBLEActivity extends AppCompatActivity implements ABFragmentListener {
    private ABMainView mainView;
    private FrameLayout rootLayout;
    private ABFragment permsFragment = null;

    /**
     * Removes the permission fragment.
     */
    private void removePermsFragment() {
        // The fragment field is cleared even when nothing was shown, so a later add always creates
        // a fresh fragment.
        if (permsFragment != null) {
            mainView.setShouldInterceptAllTouchEvents(false);

            // The hide callback runs before the remove transaction is committed. commit() is
            // asynchronous, so the fragment may still be on screen at that point.
            didHidePermsFragment();

            getFragmentManager().beginTransaction().setCustomAnimations(
                    R.animator.com_ge_fragment_slide_enter,
                    R.animator.com_ge_fragment_slide_exit
            ).remove(permsFragment).commit();
        }
        permsFragment = null;
    }

    /**
     * Returns the system ui flags used for edge-to-edge drawing.
     */
    private static int getSystemUiFlags() {
        // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets content draw under the status bar while
        // keeping insets stable. Hiding the navigation area is added only on Q and later.
        int flags = 0;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        if (ABConst.SDK >= Build.VERSION_CODES.Q) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }

        return flags;
    }

    // Fragment handlers =========================================================================================

    /**
     * Adds the permission fragment.
     */
    private void addPermsFragment() {
        // This guard is needed because checkPermissions runs on both resume and focus gain.
        // Without it, repeated failures would stack duplicate fragments.
        if (permsFragment == null) {
            mainView.setShouldInterceptAllTouchEvents(true);

            // Subclasses may return null here, and the default fragment is used instead.
            permsFragment = getNewPermissionsFragment();
            if (permsFragment == null) { // if we were unable to make a fragment, use the default one.
                permsFragment = new ABPermissionsFragment();
            }

            getFragmentManager().beginTransaction().setCustomAnimations(
                    R.animator.com_ge_fragment_slide_enter,
                    R.animator.com_ge_fragment_slide_exit
            ).add(rootLayout.getId(), permsFragment).commit();

            didShowPermsFragment();
        }
    }

    // Subclass Callbacks =========================================================================================

    /**
     * Checks permissions. (If any).
     */
    public final void checkPermissions() {
        ABPermissionsManager permsManager = ABPermissionsManager.sharedManager();
        HashMap<String, Boolean> grantedMap = permsManager.getGrantedPermissionsMap(this);

        // permissionsOK() runs on every successful check, so it can be called several times per
        // session. When recovery is disabled, a shown fragment stays until
        // requestFinishPermsFragment is called.
        if (grantedMap != null && grantedMap.get("permissions_ok")) {
            if (this.canRecoverFromPermissionFailure()) {
                removePermsFragment();
            }
            permissionsOK();
        } else {
            addPermsFragment();
        }
    }

    @Override
    public void fragmentRequestsDismiss(Fragment fragment, HashMap data, boolean userRequested) {
        // Only the exact permissions fragment instance is dismissed; requests from any other
        // fragment are ignored.
        if (this.permsFragment == fragment) {
            removePermsFragment();
        }
    }

    /**
     * Returns a new permissions configuration fragment.
     * @return permissions configuration fragment
     */
    public ABFragment getNewPermissionsFragment() {
        return new ABPermissionsFragment();
    }

    // Loading Overrides =========================================================================================

    /**
     * Returns the root view to load inflated layouts into.
     * @return root view
     */
    public final ViewGroup getRootView() {
        return mainView;
    }

    /**
     * Returns the ID of the root view to load inflated layouts into.
     * @return root view ID or -1
     */
    public final int getRootViewId() {
        // Returns -1 until onCreate has looked up mainView.
        return mainView != null ? mainView.getId() : -1;
    }

    // Activity Overrides =========================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Density values must be set before any layout uses pxInt or DEFAULT_BTN_HEIGHT.
        ABConst.init(getResources());

        // allow drawing behind nav/status bars
        if (supportsEdgeToEdge()) {
            getWindow().getDecorView().setSystemUiVisibility(getSystemUiFlags());
        }

        // The superclass method is called directly because this class's own setContentView
        // inflates into mainView, which does not exist yet.
        super.setContentView(R.layout.com_ge_activity_main);

        rootLayout = findViewById(R.id.com_ge_window_root);
        mainView = findViewById(R.id.com_ge_main_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checking on every resume picks up permissions granted in system settings while the
        // activity was paused.
        this.checkPermissions();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Focus returns after the system permission dialog closes, which does not always
            // trigger onResume.
            this.checkPermissions();
        }
    }

    // Public API =========================================================================================

    /**
     * If this returns true, requestFinishPermsFragment and requestShowPermsFragment do nothing,
     * and checkPermissions removes the permissions fragment once permissions are granted.
     *
     * default: -> true
     * @return whether or not a permission failure state can be recovered from
     */
    public boolean canRecoverFromPermissionFailure() {
        return true;
    }

    /**
     * Will be called after the permissions fragment was hidden from view.
     */
    public void didHidePermsFragment() {}

    /**
     * Will be called after the permissions fragment was shown.
     */
    public void didShowPermsFragment() {}

    /**
     * Removes the permissions fragment unless the activity can recover from permission failures.
     */
    public void requestFinishPermsFragment() {
        if (!canRecoverFromPermissionFailure()) {
            removePermsFragment();
        }
    }

    /**
     * Shows the permissions fragment unless the activity can recover from permission failures.
     */
    public void requestShowPermsFragment() {
        if (!canRecoverFromPermissionFailure()) {
            addPermsFragment();
        }
    }

    /**
     * Will be called after all required permissions were granted.
     */
    public void permissionsOK() {}

    /**
     * If this returns true, edge-to-edge system ui flags are applied to the decor view on create.
     *
     * default: -> false
     * @return whether or not edge-to-edge is enabled
     */
    public boolean supportsEdgeToEdge() {
        return false;
    }

    // Loading Overrides =========================================================================================

    @Override
    public final void setContentView(int layoutResID) {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Before onCreate finds mainView, the call does nothing at all. With attachToRoot true,
        // the inflated views become children of mainView.
        if (inflater != null && getRootView() != null) {
            inflater.inflate(layoutResID, getRootView(), true);
        }
    }
}
