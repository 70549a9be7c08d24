/*
 * Shows a geo-mode map screen: a button row (a hidden spacer, the valve progress view and a
 * regions button) above a map fragment, all wrapped in a layout topped by a touch-blocking lockout
 * view. Map setup waits until both the map object has arrived and the map view has a nonzero size,
 * in either order. It then frames Australia and draws a circle for each visible, valve-enabled geo
 * preset. EventBus handlers, registered in onCreate and removed in onDestroy, run on the main
 * thread: preset updates redraw the circles, GPS updates move the camera and a red marker, and
 * region trigger events show a fading message over the map's bottom edge.
 */
package com.renmetix.xforce.Fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmetix.xforce.Bluetooth.XFCommsManager;
import com.renmetix.xforce.Bluetooth.XFStructs;
import com.renmetix.xforce.D;
import com.renmetix.xforce.GeoHelpers.GeoFence.GeofenceCircle;
import com.renmetix.xforce.GeoHelpers.XFGeoModeData;
import com.renmetix.xforce.GeoHelpers.XFPresetsManager;
import com.renmetix.xforce.Notifications.XFGPSNotification;
import com.renmetix.xforce.Notifications.XFNotification;
import com.renmetix.xforce.Notifications.XFRegionTrigNotification;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Buttons.XFActionButton;
import com.renmetix.xforce.Views.Layout.XFFragmentLayout;
import com.renmetix.xforce.Views.Layout.XFRelativeLayout;
import com.renmetix.xforce.Views.Progress.XFValveProgressView;
import com.renmetix.xforce.XFFontProvider;
import com.renmetix.xforce.XFMainActivity;
import com.renmetix.xforce.XFColor;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XFGeoFragment extends XFFragment implements OnMapReadyCallback, View.OnClickListener {

    public static final String TAG = "XFGeoFragment";
    /**
     * Set once the map view has been measured with a nonzero size, either by onLayout before the
     * map arrives or by mapReadyAndSized. It is reset for every new view and also gates GPS camera
     * moves.
     */
    private boolean mapHadLayout = false;
    /**
     * Created with the fragment, on the thread that builds it; it is used only to schedule the
     * delayed hiding of the notification label.
     */
    private final Handler mHandler = new Handler();

    /**
     * Southwest corner (-44, 113) and northeast corner (-10, 154); mapReadyAndSized fits the
     * camera to these bounds with zero padding.
     */
    private LatLngBounds AUSTRALIA = new LatLngBounds(
            new LatLng(-44, 113), new LatLng(-10, 154));  // Australia bounds

    private TextView notificationLabel;
    /**
     * Posted by showNotificationMessage to run once the message's duration has passed.
     */
    private final Runnable hideNotifRunnable = new Runnable() {
        @Override
        public void run() {
            hideNotificationMessage();
        }
    };

    /**
     * Set by hideNotificationMessage and cleared only by showNotificationMessage, so after any
     * hide has started, the next message always restarts the fade-in from alpha 0.
     */
    private ViewPropertyAnimator notifAnimator = null;

    /**
     * Root layout for the content, which tells the fragment when the map view first gets a real
     * size.
     */
    private static class XFGeoLayout extends XFFragmentLayout {
        /**
         * Stays null until the end of onCreateView, so layout passes that run earlier do nothing.
         */
        public XFGeoFragment mGeoFragment;

        public XFGeoLayout(Context context) {
            super(context);
        }

        /**
         * Checks on every layout pass until the map view has been sized. It does nothing until
         * mGeoFragment is assigned and the map view has a nonzero measured width and height; a
         * map that is not ready by then is set up by onMapReady.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            final XFGeoFragment geoFrag = mGeoFragment;
            if (geoFrag != null && !geoFrag.mapHadLayout && geoFrag.mMapFragment != null) {
                View view = geoFrag.mMapFragment.getView();
                if (view != null && view.getMeasuredWidth() > 0 && view.getMeasuredHeight() > 0) {
                    // If the map has already arrived, setup runs now; otherwise the flag is
                    // recorded so that onMapReady runs it later.
                    if (geoFrag.googleMap != null) {
                        geoFrag.mapReadyAndSized();
                    } else {
                        geoFrag.mapHadLayout = true;
                    }
                }
            }
        }
    }

    /**
     * Null from the start of each onCreateView until onMapReady; every handler that draws on the
     * map checks it first.
     */
    private GoogleMap googleMap;
    private XFGeoLayout rootLayout;
    private MapFragment mMapFragment;
    private XFActionButton regionsButton;
    private XFValveProgressView valveProgressView;
    ViewGroup wrappingLayout;

    /**
     * Null until the first GPS update after setup. That first update jumps the camera and adds the
     * marker; later updates animate the camera and move the marker.
     */
    Marker myLocationMarker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy, which is longer than any single view, so
        // handlers can arrive before or between views.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        D.logd(TAG, "onCreateview");

        Activity activity = getActivity();

        rootLayout = new XFGeoLayout(activity);
        rootLayout.setPadding(0,D.pxInt(15),0,0);

        LinearLayout buttonLayout = new LinearLayout(activity);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                D.WRAP_CONTENT,
                (D.pxInt(48)));
        buttonLayoutParams.gravity = Gravity.BOTTOM;

        // An invisible copy of the regions button on the left, matching its width so that the two
        // weighted spacers keep the valve view centred. onClick ignores it, because it only
        // compares against regionsButton.
        Button secondButtonSpacer = getRegionsButton(activity);
        secondButtonSpacer.setVisibility(View.INVISIBLE);

        regionsButton = getRegionsButton(activity);
        valveProgressView = new XFValveProgressView(getActivity(), XFValveProgressView.Size.GEO);
        LinearLayout.LayoutParams valvePVLayoutParams = new LinearLayout.LayoutParams(D.WRAP_CONTENT, D.WRAP_CONTENT);
        valvePVLayoutParams.bottomMargin = D.pxInt(10);

        buttonLayout.addView(secondButtonSpacer, buttonLayoutParams);
        // The weight-1 spacers on either side split the leftover width equally between them.
        buttonLayout.addView(new View(getActivity()), new LinearLayout.LayoutParams(D.MATCH_PARENT, D.MATCH_PARENT, 1f));

        buttonLayout.addView(valveProgressView, valvePVLayoutParams);

        buttonLayout.addView(new View(getActivity()), new LinearLayout.LayoutParams(D.MATCH_PARENT, D.MATCH_PARENT, 1f));

        buttonLayout.addView(regionsButton, buttonLayoutParams);

        // Add a container for the map fragment since we have a linear layout
        FrameLayout mapFragmentContainer = new FrameLayout(activity);
        // The map fragment is added to this container by its id.
        mapFragmentContainer.setId(View.generateViewId());

        rootLayout.addView(buttonLayout,
                D.MATCH_PARENT,
                D.WRAP_CONTENT);

        // Weight 1 lets the map container take all the height left below the button row.
        rootLayout.addView(mapFragmentContainer, new LinearLayout.LayoutParams(
                D.MATCH_PARENT,
                D.MATCH_PARENT, 1f
        ));

        // Each new view gets a new map fragment, so the map must be sized and set up again, with a
        // new location marker. The previous view's map fragment goes with that view.
        mapHadLayout = false;
        googleMap = null;
        myLocationMarker = null;
        if (mMapFragment != null) {
            // The remove is committed on its own transaction, ahead of the transaction that adds
            // the new map fragment.
            getFragmentManager().beginTransaction().remove(mMapFragment).commit();
        }

        mMapFragment = MapFragment.newInstance();
        // The callback is requested before the fragment is added; onMapReady receives the map once
        // it exists.
        mMapFragment.getMapAsync(this);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(mapFragmentContainer.getId(), mMapFragment);
        ft.commit();

        notificationLabel = new TextView(activity);
        notificationLabel.setPadding(D.pxInt(5), D.pxInt(5), D.pxInt(5), D.pxInt(5));
        notificationLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        // ARGB black with alpha 0xBB, so the map stays faintly visible behind the text.
        notificationLabel.setBackgroundColor(0xBB000000);
        notificationLabel.setTextColor(XFColor.WHITE_SMOKE);
        notificationLabel.setGravity(Gravity.CENTER);
        // The label starts hidden; each message replaces this placeholder text.
        notificationLabel.setVisibility(View.INVISIBLE);
        notificationLabel.setText("Geo Mode Preset Did Enter Region");

        FrameLayout.LayoutParams notifParams = new FrameLayout.LayoutParams(
                D.MATCH_PARENT,
                D.WRAP_CONTENT);

        notifParams.gravity = Gravity.BOTTOM;

        // The label sits inside the map's container, so it overlays the bottom of the map rather
        // than pushing the map down.
        mapFragmentContainer.addView(notificationLabel, notifParams);

        // Assigned only after every view is built, so onLayout never sees a partly set-up
        // fragment.
        rootLayout.mGeoFragment = this;

        wrappingLayout = rootLayout.getAsFlexiblePositionLayout(activity);
        // The lockout view fills the wrapping layout and intercepts all touches. It is stored in
        // the inherited fields together with the content and switched into lockout mode straight
        // away.
        XFRelativeLayout lockoutView = (XFRelativeLayout)inflater.inflate(R.layout.view_waiting_for_mode, wrappingLayout, false);
        lockoutView.setShouldInterceptAllTouchEvents(true);
        lockoutView.setDummyTouchListener();
        TextView statusLabel = (TextView)lockoutView.findViewById(R.id.xf_connecting_status);
        if (statusLabel != null) {
            statusLabel.setText("Varex is working hard to get a GPS signal...");
        }
        wrappingLayout.addView(lockoutView, D.MATCH_PARENT, D.MATCH_PARENT);
        this.contentView = rootLayout;
        this.lockoutView = lockoutView;
        showLockoutMode(true);

        return wrappingLayout;
    }

    @Override
    protected XFValveProgressView getValveProgressView() {
        // Returns the view created in onCreateView, which is null before the first view exists.
        return valveProgressView;
    }

    private XFActionButton getRegionsButton(Context context) {
        XFActionButton regionsButton = new XFActionButton(context,0xFF000000,XFColor.APP_RED);
        regionsButton.setText(R.string.geo_regions);
        regionsButton.setTextColor(XFColor.APP_RED);
        regionsButton.setTypeface(XFFontProvider.getOswaldLight());
        // The size is given in pixels, already converted by D.pxInt, so no further scaling
        // applies.
        regionsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, D.pxInt(16));
        regionsButton.setOnClickListener(this);

        return regionsButton;
    }

    @Override
    public void onClick(View view) {
        if (view == regionsButton) {
            Activity activity = getActivity();
            // The regions screen opens modally only when the host activity is XFMainActivity; any
            // other host ignores the tap.
            if (activity instanceof XFMainActivity) {
                XFMainActivity mainActivity = (XFMainActivity)activity;
                mainActivity.showModalFragment(new XFRegionsFragment());
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        D.logd(TAG, "onMapReady");
        this.googleMap = googleMap;
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setCompassEnabled(false);
        uiSettings.setIndoorLevelPickerEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);

        // All gestures are enabled only when both debug flags are set. Otherwise only panning is
        // left, because setAllGesturesEnabled(false) also turns off zoom gestures.
        if (D.isNoVarexDebug() && D.isGEODebug()) {
            uiSettings.setAllGesturesEnabled(true);
        }
        else {
            uiSettings.setAllGesturesEnabled(false);
            uiSettings.setScrollGesturesEnabled(true);
        }

        // Layout has already produced a sized map view, so onLayout will not trigger setup again;
        // it has to run here.
        if (mapHadLayout) {
            mapReadyAndSized();
        }
    }

    /**
     * Runs once both the map object and a measured map view exist; onMapReady and
     * XFGeoLayout.onLayout each call it, whichever comes second (onLayout sets mapHadLayout for
     * onMapReady when it comes first). The bounds-based camera move
     * below needs the map view to have a size, and setting the flag first stops later layout
     * passes from repeating the setup.
     */
    private void mapReadyAndSized() {
        D.logd(TAG, "MAP READY AND SIZED");
        mapHadLayout = true;

        // Precondition: both callers check for a map before calling, so reaching here without one
        // is treated as a programming error.
        if (this.googleMap == null) {
            throw new IllegalStateException("mapReadyAndSized called with a null map object instace, this is not a valid state.");
        }

        // A bounds-based camera update needs the map view to have a size, which is why this runs
        // only after layout has measured it.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(AUSTRALIA, 0));
        setupRadiusOverlays();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotification(XFNotification notification) {
        // Comparing against the literal keeps this false, without throwing, when the notification
        // name is null.
        if ("PMGeoUpdatedPreset".equals(notification.getNotification())) {
            // Overlays are rebuilt only when the preset notification carries user info and the map
            // has been handed over; until then mapReadyAndSized draws them.
            if (notification.getUserInfo() != null && googleMap != null) {
                setupRadiusOverlays();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGPSUpdated(XFGPSNotification notification) {
        // GPS fixes are ignored until setup has run, so the Australia framing is always applied
        // before any location view replaces it.
        if (mapHadLayout && googleMap != null) {
            LatLng position = XFCommsManager.getManager().getCurrentLocation();
            // Zoom 16 shows roughly street level around the current fix.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(position)
                    .zoom(16)
                    .build();
            if (myLocationMarker == null) {
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                myLocationMarker = googleMap.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
            }
            else {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                myLocationMarker.setPosition(position);
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrigStatusUpdate(XFRegionTrigNotification notification) {
        // An exit always shows the exit text. Otherwise status is shown plus one, so status 2
        // reads "Preset 3", and a status of 5 shows nothing.
        if (notification.isTrigExit) {
            showNotificationMessage("Geo Mode Exited Region", 3500);
        }
        else if (notification.status != 5) {
            showNotificationMessage(String.format("Geo Mode Preset %d Did Enter Region", 1+notification.status), 3500);
        }
    }

    private void showNotificationMessage(String msg, int durationMs) {
        // Each message restarts the countdown: with 3500 ms durations, two messages 2 s apart hide
        // the label 5.5 s after the first.
        mHandler.removeCallbacks(hideNotifRunnable);
        mHandler.postDelayed(hideNotifRunnable, durationMs);

        notificationLabel.setText(msg);
        notificationLabel.bringToFront();

        // The fade-in runs only when the label is hidden or a hide has been recorded. If the label
        // is already fully shown, only the text changes.
        if (notificationLabel.getVisibility() != View.VISIBLE || notifAnimator != null) {
            if (notifAnimator != null) {
                notifAnimator.cancel();
                notifAnimator = null;
            }
            notificationLabel.setAlpha(0);
            notificationLabel.setVisibility(View.VISIBLE);
            ViewPropertyAnimator showAnimator = notificationLabel.animate();
            // View.animate() returns the same animator each time, so clearing the listener stops
            // the hide's end callback from making the label invisible after this fade-in.
            showAnimator.alpha(1).setDuration(300).setListener(null);
        }
    }

    private void hideNotificationMessage() {
        mHandler.removeCallbacks(hideNotifRunnable);
        ViewPropertyAnimator animator = notificationLabel.animate();
        notifAnimator = animator;
        // The label becomes invisible only once the fade to alpha 0 finishes.
        animator.alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                notificationLabel.setVisibility(View.INVISIBLE);
            }
        });
        animator.start();
    }

    /**
     * Holds one entry per preset, including presets that drew nothing, whose circle stays null.
     */
    private ArrayList<RadiusOverlay> radiusOverlays = new ArrayList<RadiusOverlay>();

    private static class RadiusOverlay {
        public Circle circle;
        public CircleOptions circleOptions;
    }

    /**
     * Removes every circle drawn earlier and then rebuilds from the current presets. It needs
     * googleMap to be non-null, which both callers ensure.
     */
    private void setupRadiusOverlays() {
        for (RadiusOverlay overlay : radiusOverlays) {
            if (overlay.circle != null) {
                overlay.circle.remove();
            }
        }

        radiusOverlays = new ArrayList<RadiusOverlay>();
        for (XFGeoModeData data : XFPresetsManager.getManager().getGeoPresets()) {
            RadiusOverlay overlay = new RadiusOverlay();
            addCircleDataToMap(data, overlay);
            radiusOverlays.add(overlay);
        }
    }
    /**
     * Returns false and leaves the overlay empty for null data, hidden presets or presets with
     * their valve setting disabled; setupRadiusOverlays ignores the result.
     */
    private boolean addCircleDataToMap(XFGeoModeData data, RadiusOverlay outOverlay) {
        if (data == null) return false;
        if (data.getGeoModeData().userDataVisible() == 0) return false;
        if (data.getGeoModeData().valveSettings().valveSettingEnable() == 0) return false;
        XFStructs.GeoModeData gData = data.getGeoModeData();
        LatLng position = new LatLng(gData.coordinates().latitude, gData.coordinates().longitude);
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(position);
        // CircleOptions reads this radius in metres.
        circleOptions.radius(data.getRadius());
        circleOptions.fillColor(XFColor.XF_REGION_CIRCLE_COLOUR);
        circleOptions.strokeColor(XFColor.XF_REGION_CIRCLE_STROKE_COLOUR);
        circleOptions.strokeWidth(D.pxFloat(2.0f));
        outOverlay.circle = googleMap.addCircle(circleOptions);
        outOverlay.circleOptions = circleOptions;
        return true;
    }

    public static LatLngBounds getLatLngBoundsForCircle(GeofenceCircle circle) {
        return getLatLngBoundsForCircle(circle.getCenter(), circle.getRadius());
    }


    /**
     * Builds the bounds from the four points at the radius distance due north, east, south and
     * west, in metres. For example, centre (0, 0) with radius 1000 gives about ±0.009° of latitude
     * and longitude.
     */
    public static LatLngBounds getLatLngBoundsForCircle(LatLng center, double radius) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        builder.include(SphericalUtil.computeOffset(center, radius, 0d));
        builder.include(SphericalUtil.computeOffset(center, radius, 90d));
        builder.include(SphericalUtil.computeOffset(center, radius, 180d));
        builder.include(SphericalUtil.computeOffset(center, radius, 270d));
        return builder.build();
    }

    @Override
    public String getFragmentTag() {
        // Returns the same constant that is used for logging.
        return TAG;
    }
}
