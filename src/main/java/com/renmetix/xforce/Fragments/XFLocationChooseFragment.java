/*
 * Lets the user pick a point and a radius on a Google map inside a modal: a Back/Save navigation
 * bar, an address search field, the map, a drag hint and a radius label. Map setup needs two
 * events, onMapReady supplying the GoogleMap and XFChooseLayout's first layout giving the map view
 * a non-zero size, and whichever comes second calls mapReadyAndSized, with mapHadLayout recording
 * the layout. Typed addresses go to XFAddressManager geocoding, and an AMGeoCodingUpdate
 * notification carrying coordinates places the point. Marker drags and resizes are written into
 * existingLocation, or into currentLocation when there is none, and Save passes that location to a
 * parent XFRegionEditFragment.
 */
package com.renmetix.xforce.Fragments;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmetix.xforce.Bluetooth.XFCommsManager;
import com.renmetix.xforce.Bluetooth.XFStructs;
import com.renmetix.xforce.D;
import com.renmetix.xforce.GeoHelpers.GeoFence.CircleManagerListener;
import com.renmetix.xforce.GeoHelpers.GeoFence.GeofenceCircle;
import com.renmetix.xforce.GeoHelpers.GeoFence.MarkerBuilderManagerV2;
import com.renmetix.xforce.GeoHelpers.XFAddressManager;
import com.renmetix.xforce.GeoHelpers.XFGeoModeData;
import com.renmetix.xforce.GeoHelpers.XFLocation;
import com.renmetix.xforce.Notifications.XFNotification;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Bars.XFNavigationBar;
import com.renmetix.xforce.XFFontProvider;
import com.renmetix.xforce.XFColor;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the map-ready callback and as the listener for drag and resize events on the circle
 * markers.
 */
public class XFLocationChooseFragment extends XFModalFragment implements OnMapReadyCallback, CircleManagerListener
{
    public static final String TAG = "XFLocationChooseFragment";
    private MapFragment mMapFragment;
    private EditText locationSearch;
    private GoogleMap googleMap;
    private MarkerBuilderManagerV2 markerBuilderManager;
    private TextView radiusText;

    /**
     * The location being edited, set by the caller before the modal is shown or created by the
     * first geocoding result; whenever it is non-null it takes precedence over currentLocation.
     */
    private XFLocation existingLocation = null;
    /**
     * Built from the device position only when existingLocation is null at setup; Save and drag
     * updates use it only while existingLocation stays null.
     */
    private XFLocation currentLocation = null;

    /**
     * True once the map view has had a non-zero layout; onMapReady and XFChooseLayout.onLayout
     * read it to decide which of them finishes setup.
     */
    private boolean mapHadLayout = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy limits geocoding notifications to the
        // fragment's lifetime, so onNotification never runs against a destroyed fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Camera extent used when there is neither an existing location nor a current position, given
     * as south-west corner (-44, 113) and north-east corner (-10, 154).
     */
    private LatLngBounds AUSTRALIA = new LatLngBounds(new LatLng(-44, 113), new LatLng(-10, 154));

    public XFLocation getExistingLocation() {
        return existingLocation;
    }

    public void setExistingLocation(XFLocation existingLocation) {
        this.existingLocation = existingLocation;
    }

    @Override
    protected View onCreateContentView(FrameLayout view, LayoutInflater inflater)
    {
        Activity contex = getActivity();

        XFChooseLayout chooseLayout = new XFChooseLayout(contex);
        chooseLayout.setOrientation(LinearLayout.VERTICAL);


        navigationBar = new XFNavigationBar(contex, XFNavigationBar.Action.BACK, XFNavigationBar.Action.SAVE);
        navigationBar.setText("Choose Location");
        navigationBar.setDelegate(this);

        TextView dragHintLabel = new TextView(contex);
        dragHintLabel.setGravity(Gravity.CENTER);
        dragHintLabel.setPadding(0, D.pxInt(4), 0, D.pxInt(4));
        dragHintLabel.setText("Long tap and Drag to move location and radius markers");
        dragHintLabel.setTextColor(XFColor.WHITE_SMOKE);
        dragHintLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, D.pxInt(14));
        dragHintLabel.setTypeface(XFFontProvider.getDosis());

        radiusText = new TextView(contex);
        radiusText.setGravity(Gravity.LEFT);
        radiusText.setPadding(D.pxInt(15), D.pxInt(4), 0, D.pxInt(4));
        radiusText.setTextColor(XFColor.WHITE_SMOKE);
        radiusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, D.pxInt(16));
        radiusText.setTypeface(XFFontProvider.getDosis());
        radiusText.setText("Radius");
        radiusText.setAllCaps(true);

        final FrameLayout mapFrame;
        // A new MapFragment is created on every call, so the flag is cleared before getMapAsync,
        // which keeps a layout from an earlier map from counting for this one.
        mapHadLayout = false;
        mMapFragment = MapFragment.newInstance();
        mMapFragment.getMapAsync(this);

        mapFrame = new FrameLayout(contex);
        mapFrame.setId(View.generateViewId());

        // The child fragment manager removes the map fragment together with this fragment.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(mapFrame.getId(), mMapFragment);
        ft.commit();


        // Gives the layout access to the fragment's map state for its onLayout size check.
        chooseLayout.mFragment = this;
        locationSearch = new EditText(contex);
        locationSearch.setHint("Search For An Address");
        locationSearch.setSingleLine();
        locationSearch.setPadding(D.pxInt(10), 0, D.pxInt(10), 0);
        locationSearch.setImeOptions(EditorInfo.IME_ACTION_DONE);
        locationSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Handles both the Done action and a hardware Enter key (actionId 0 with a key
                // event); only ACTION_DOWN counts, so one key press starts one search rather than
                // two. Returning false does not mark the event as consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    searchForLocation();
                else if (event != null && actionId == 0)
                {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        searchForLocation();
                    }
                }
                return false;
            }
        });


        chooseLayout.addView(navigationBar, D.MATCH_PARENT, D.pxInt(D.NAV_BAR_SIZE_DP));

        chooseLayout.addView(locationSearch, D.MATCH_PARENT, D.pxInt(48));
        // Weight 1 gives the map all the height left over by the fixed-height rows above and below
        // it.
        chooseLayout.addView(mapFrame, new LinearLayout.LayoutParams(D.MATCH_PARENT, D.MATCH_PARENT, 1));
        chooseLayout.addView(dragHintLabel, D.MATCH_PARENT, D.WRAP_CONTENT);
        chooseLayout.addView(radiusText, D.MATCH_PARENT, D.pxInt(40));

        return chooseLayout;
    }

    @Override
    public void onMapReady(GoogleMap map)
    {
        D.logd(TAG, "onMapReady");
        googleMap = map;
        UiSettings settings = googleMap.getUiSettings();
        settings.setCompassEnabled(false);
        settings.setIndoorLevelPickerEnabled(false);
        settings.setMapToolbarEnabled(false);
        settings.setRotateGesturesEnabled(false);
        settings.setTiltGesturesEnabled(false);
        settings.setZoomControlsEnabled(false);



        // If the layout has already sized the map, this second event completes setup; otherwise
        // XFChooseLayout.onLayout calls mapReadyAndSized later.
        if (mapHadLayout)
        {
            mapReadyAndSized();
        }
    }

    private void mapReadyAndSized()
    {
        D.logd(TAG, "MAP READY AND SIZED");
        // Also reached from onLayout when the map became ready first, so the flag is set here as
        // well, which stops any further onLayout checks.
        mapHadLayout = true;

        if (googleMap == null)
            throw new IllegalStateException("mapReadyAndSized called with a null map object instace, this is not a valid state.");

        // Order of choice: an existing location, with its address looked up from its coordinates;
        // then the comms manager's current position with radius 100; then the fixed bounds with no
        // marker.
        if(existingLocation != null)
        {
            addLocationToMap(existingLocation);
            locationSearch.setText(XFAddressManager.getManager().fetchAddressForLatLong(existingLocation.location.latitude, existingLocation.location.longitude, true));
        }
        else
        {
            if(XFCommsManager.getManager().getCurrentLocation() != null)
            {
                LatLng location = XFCommsManager.getManager().getCurrentLocation();

                currentLocation = new XFLocation(new XFStructs.GeoLocation(location.latitude, location.longitude), 100.0F);
                addLocationToMap(currentLocation);

                locationSearch.setText("Current Location");
            }
            else
            {
                // No marker is placed here, so Save has no location to hand over until a search
                // result arrives, and until then it only dismisses the modal.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(AUSTRALIA, 0));
            }
        }
    }

    private void addLocationToMap(XFLocation location)
    {
        // The old circle is removed before a new manager is built, so each call leaves exactly one
        // marker set on the map.
        if (markerBuilderManager != null)
        {
            markerBuilderManager.clearCircles();
            markerBuilderManager = null;
        }

        // The builder limits the radius to between 100 and 64000 and registers this fragment to
        // receive the circle callbacks below.
        markerBuilderManager = new MarkerBuilderManagerV2.Builder(getActivity())
                .map(googleMap)
                .radius(location.radius)
                .enabled(true)
                .strokeWidth(D.pxInt(2))
                .strokeColor(XFColor.XF_REGION_CIRCLE_STROKE_COLOUR)
                .fillColor(XFColor.XF_REGION_CIRCLE_COLOUR)
                .minRadius(100)
                .maxRadius(64000)
                .centerIcon(R.drawable.ic_location_red)
                .resizerIcon(R.drawable.ic_resize_circle)
                .listener(this)
                .build();

        LatLng latLng = new LatLng(location.location.latitude, location.location.longitude);
        markerBuilderManager.markThis(latLng, false);


        // The camera fits the whole circle with a padding of D.pxInt(80) pixels, so the centre and
        // resize markers stay on screen.
        LatLngBounds bounds = XFGeoFragment.getLatLngBoundsForCircle(latLng, location.radius);
        final CameraUpdate boundsUpdate = CameraUpdateFactory.newLatLngBounds(bounds, D.pxInt(80));
        googleMap.moveCamera(boundsUpdate);

        updateRadiusText(location.radius);
    }

    private void searchForLocation()
    {
        // Hides the keyboard from whichever view has focus, then disables the field; it stays
        // disabled until onNotification receives an AMGeoCodingUpdate with user info.
        View view = getActivity().getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        locationSearch.clearFocus();
        locationSearch.setEnabled(false);

        D.logd(TAG, "searchForLocation: " + locationSearch.getText().toString());
        XFAddressManager.XFGeocoding geocoding = new XFAddressManager.XFGeocoding();
        geocoding.execute(locationSearch.getText().toString());
    }

    @Override
    public void OnNavigationBarAction(XFNavigationBar bar, XFNavigationBar.Action action)
    {
        // Save hands the shown location over only when the parent is an XFRegionEditFragment; with
        // any other parent Save does nothing. With a null location the parent still dismisses this
        // modal, just without new data. Other actions, such as Back, go to the base class.
        if (action == XFNavigationBar.Action.SAVE)
        {
            if (parentModalFragment != null && parentModalFragment instanceof XFRegionEditFragment)
            {
                XFLocation location = existingLocation != null ? existingLocation : currentLocation;

                if(location != null)
                    ((XFRegionEditFragment) parentModalFragment).holdTemporaryNewLocation(location.location, location.radius);

                parentModalFragment.dismissChildFragment(true);
            }
        }
        else super.OnNavigationBarAction(bar, action);
    }

    /**
     * Delivered on the main thread because the handler changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotification(XFNotification notification)
    {
        // Notifications with another name, or without user info, are ignored.
        if ("AMGeoCodingUpdate".equals(notification.getNotification()) && notification.getUserInfo() != null)
        {
            D.logd(TAG, "GEOCODING: " + notification.getUserInfo());
            Bundle info = notification.getUserInfo();
            locationSearch.setText(info.getString("address"));
            locationSearch.setEnabled(true);

            // A search result always lands in existingLocation, creating it if needed, so after
            // any search it outranks currentLocation; the radius is reset each time, e.g. 5000 set
            // by dragging becomes 100 after a new search.
            if(existingLocation == null)
                existingLocation = new XFLocation();

            existingLocation.location.latitude = info.getDouble("lat");
            existingLocation.location.longitude = info.getDouble("lng");
            existingLocation.radius = 100;
            addLocationToMap(existingLocation);
        }
    }

    /**
     * The creation, click and start callbacks need no action in this screen.
     */
    @Override
    public void onInitCreateCircle(GeofenceCircle circle)
    {

    }

    @Override
    public void onCreateCircle(GeofenceCircle circle)
    {

    }

    @Override
    public void onCircleMarkerClick(GeofenceCircle circle)
    {

    }

    @Override
    public void onResizeCircleStart(GeofenceCircle circle)
    {

    }

    @Override
    public void onResizeCircleEnd(GeofenceCircle circle)
    {
        // Refits the camera to the circle's new size once the resize ends.
        recenterOnCircle(circle);
    }

    @Override
    public void onMoveCircleStart(GeofenceCircle circle)
    {

    }

    @Override
    public void onMoveCircleEnd(GeofenceCircle circle)
    {
        recenterOnCircle(circle);

        // The address text is replaced by the raw centre with five decimals, e.g. "-27.50000,
        // 153.00000".
        locationSearch.setText(String.format("%.5f, %.5f", circle.getCenter().latitude, circle.getCenter().longitude));

        // Drags are written back into the location shown, the one that save hands over.
        XFLocation location = existingLocation != null ? existingLocation : currentLocation;
        if(location != null)
        {
            location.location.latitude = circle.getCenter().latitude;
            location.location.longitude = circle.getCenter().longitude;
        }
    }

    @Override
    public void onRadiusChanged(GeofenceCircle circle, boolean ended, boolean isGrowing)
    {
        // Called as the radius changes, so the label follows the drag. As with moves, the
        // location shown stores the new radius.
        float radius = (float) circle.getRadius();
        // The cast narrows the circle's radius to the float type used by XFLocation.radius and
        // updateRadiusText.
        updateRadiusText(radius);

        XFLocation location = existingLocation != null ? existingLocation : currentLocation;
        if(location != null)
        {
            location.radius = radius;
        }
    }

    private void updateRadiusText(float radius) {
        // Replaces the plain "Radius" placeholder set in onCreateContentView with the radius
        // formatted by XFGeoModeData.
        radiusText.setText("Radius: " + XFGeoModeData.radiusTextForRadius(radius));
    }

    private void recenterOnCircle(GeofenceCircle circle)
    {
        circle.setCenter(circle.getCenter());

        // Uses the same D.pxInt(80) padding as addLocationToMap, so the view after a drag matches
        // the initial framing.
        final LatLngBounds bounds = XFGeoFragment.getLatLngBoundsForCircle(circle);
        final CameraUpdate boundsUpdate = CameraUpdateFactory.newLatLngBounds(bounds, D.pxInt(80));
        googleMap.moveCamera(boundsUpdate);
    }

    /**
     * Detects the first layout in which the map view has a non-zero measured size. A map that is
     * already ready is set up here; otherwise mapHadLayout is set for onMapReady. Once mapHadLayout
     * is set, these checks stop.
     */
    private static class XFChooseLayout extends LinearLayout
    {
        /**
         * Set by onCreateContentView after construction; onLayout does nothing while it is null.
         */
        public XFLocationChooseFragment mFragment;

        public XFChooseLayout(Context context)
        {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            super.onLayout(changed, l, t, r, b);
            // Runs on every layout pass but does work only until mapHadLayout is set; getView
            // returns null until the child transaction has attached the map fragment's view, and a
            // zero width or height waits for a later pass.
            if (mFragment != null && !mFragment.mapHadLayout && mFragment.mMapFragment != null)
            {
                View view = mFragment.mMapFragment.getView();

                if (view != null && view.getMeasuredWidth() > 0 && view.getMeasuredHeight() > 0)
                {
                    if (mFragment.googleMap != null)
                        mFragment.mapReadyAndSized();
                    else
                        mFragment.mapHadLayout = true;
                }
            }
        }
    }

    @Override
    public String getFragmentTag()
    {
        return TAG;
    }
}
