/*
 * Builds a geofence circle on a real MapFragment's map with the limits the location chooser uses,
 * then drags its resize marker and checks that the radius stays between 100 m and 64 km and that
 * the listener hears the resize events in order. setUp must run first so that map is set.
 * markCircle then creates the circle, and its create callbacks store it in lastCircle. The other
 * listener callbacks append labels to calls, which the second test compares as a whole list.
 */
package com.renmetix.xforce.GeoHelpers.GeoFence;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import com.renmetix.xforce.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * A circle set up as the location chooser does: 100 m to 64 km, draggable markers.
 */
public class GeofenceCircleTest extends AppTestBase implements CircleManagerListener {
    private static final LatLng CENTER = new LatLng(-33.8688, 151.2093);
    private GoogleMap map;
    private GeofenceCircle lastCircle;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapFragment mapFragment = MapFragment.newInstance();
        // commitNow attaches the fragment at once, so getMapAsync below can be answered during the
        // looper idle that follows.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, mapFragment).commitNow();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        // Runs the pending onMapReady callback, so map is non-null before any test builds a
        // circle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void markCircle(double radius) {
        // The builder gets the same 100 m minimum and 64000 m maximum as the tests assert.
        // markThis places the circle at CENTER, and the listener's create callbacks report it.
        new MarkerBuilderManagerV2.Builder(null)
                .map(map).radius(radius).enabled(true)
                .minRadius(100).maxRadius(64000)
                .listener(this)
                .build()
                .markThis(CENTER, false);
    }

    /**
     * Returns the first marker whose position is not the CENTER instance, or null if there is
     * none. The drag calls below use it as the marker that changes the radius.
     */
    private Marker resizer() {
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition() != CENTER) return marker;
        }
        return null;
    }

    @Test
    public void radiusStaysWithinLimits() {
        // A requested radius of 20 m is raised to the 100 m minimum when the circle is created.
        markCircle(20);
        assertEquals(100, lastCircle.getRadius(), 0);

        // Each drag puts the resize marker at the given distance from CENTER. 100000 m is clamped
        // to 64000, 5 m is raised to 100, and 5000 m passes through with a 50 m tolerance for the
        // round trip from metres to a map position and back.
        map.dragMarker(resizer(), MarkerAreasUtils.toRadiusLatLng(CENTER, 100000));
        assertEquals(64000, lastCircle.getRadius(), 0);

        map.dragMarker(resizer(), MarkerAreasUtils.toRadiusLatLng(CENTER, 5));
        assertEquals(100, lastCircle.getRadius(), 0);

        map.dragMarker(resizer(), MarkerAreasUtils.toRadiusLatLng(CENTER, 5000));
        assertEquals(5000, lastCircle.getRadius(), 50);
    }

    @Test
    public void resizeDragReportsRadiusWhileResizingThenFinished() {
        markCircle(1000);
        // Clears the labels from circle creation so that only the callbacks caused by the drag are
        // compared.
        calls.clear();

        map.dragMarker(resizer(), MarkerAreasUtils.toRadiusLatLng(CENTER, 100000));

        // One drag past the maximum yields, in order, a start, a radius report while resizing, a
        // final report flagged finished, and an end, each carrying the clamped 64000.
        assertEquals(List.of("resizeStart", "radius 64000 resizing", "radius 64000 finished", "resizeEnd"), calls);
    }

    @Override
    public void onCircleMarkerClick(GeofenceCircle circle) {
        calls.add("click");
    }

    @Override
    public void onInitCreateCircle(GeofenceCircle circle) {
        // Both creation callbacks keep the latest circle so that the radius assertions read the
        // circle that was actually built.
        lastCircle = circle;
    }

    @Override
    public void onCreateCircle(GeofenceCircle circle) {
        lastCircle = circle;
    }

    @Override
    public void onMoveCircleStart(GeofenceCircle circle) {
        calls.add("moveStart");
    }

    @Override
    public void onMoveCircleEnd(GeofenceCircle circle) {
        calls.add("moveEnd");
    }

    @Override
    public void onResizeCircleStart(GeofenceCircle circle) {
        calls.add("resizeStart");
    }

    @Override
    public void onResizeCircleEnd(GeofenceCircle circle) {
        calls.add("resizeEnd");
    }

    @Override
    public void onRadiusChanged(GeofenceCircle circle, boolean resizing, boolean finished) {
        // Labels a radius report by its integer metres plus the flags that are set. For example,
        // 64000 with both flags set gives "radius 64000 resizing finished".
        calls.add("radius " + (int) circle.getRadius() + (resizing ? " resizing" : "") + (finished ? " finished" : ""));
    }
}
