/*
 * Creates GeofenceCircles from one shared Builder and routes marker drags and clicks on the map to
 * the circle that owns the marker. The same Builder is handed to every circle, so all circles
 * share radius limits, colours and icons, and one listener receives every callback. The
 * constructor makes this object the map's marker drag and click listener. Markers that belong to
 * no circle fall through: drags are ignored and clicks return false. Map and listener must be set
 * before build(), since the constructor and every callback use them.
 */
package com.renmetix.xforce.GeoHelpers.GeoFence;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

/**
 * Puts GeofenceCircles on a map and turns the drags and clicks of their markers into
 * CircleManagerListener calls. It becomes the map's marker drag and click listener.
 */
public class MarkerBuilderManagerV2 implements GoogleMap.OnMarkerDragListener, GoogleMap.OnMarkerClickListener {

    /**
     * Fields are package-private so GeofenceCircle reads them directly. Unset numbers stay 0, and
     * with maxRadius left at 0 every radius clamps down to minRadius.
     */
    public static class Builder {
        GoogleMap map;
        double radius;
        boolean enabled;
        float strokeWidth;
        int strokeColor;
        int fillColor;
        double minRadius;
        double maxRadius;
        BitmapDescriptor centerIcon;
        BitmapDescriptor resizerIcon;
        CircleManagerListener listener;

        public Builder(Context context) {
        }

        public Builder map(GoogleMap map) {
            this.map = map;
            return this;
        }

        /**
         * @param radius in metres
         */
        public Builder radius(double radius) {
            this.radius = radius;
            return this;
        }

        /**
         * Whether the markers can be dragged.
         */
        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder strokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        public Builder strokeColor(int strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        public Builder fillColor(int fillColor) {
            this.fillColor = fillColor;
            return this;
        }

        public Builder minRadius(double minRadius) {
            this.minRadius = minRadius;
            return this;
        }

        public Builder maxRadius(double maxRadius) {
            this.maxRadius = maxRadius;
            return this;
        }

        /**
         * Marker images must be bitmap drawables.
         */
        public Builder centerIcon(int drawableRes) {
            this.centerIcon = BitmapDescriptorFactory.fromResource(drawableRes);
            return this;
        }

        public Builder resizerIcon(int drawableRes) {
            this.resizerIcon = BitmapDescriptorFactory.fromResource(drawableRes);
            return this;
        }

        public Builder listener(CircleManagerListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Registers the map listeners at once, so map() must have been called before this.
         */
        public MarkerBuilderManagerV2 build() {
            return new MarkerBuilderManagerV2(this);
        }
    }

    private Builder builder;
    /**
     * Kept in creation order; circleForMarker scans it front to back.
     */
    private ArrayList<GeofenceCircle> circles = new ArrayList<>();

    private MarkerBuilderManagerV2(Builder builder) {
        this.builder = builder;
        // Replaces whatever drag and click listeners the map had before.
        builder.map.setOnMarkerDragListener(this);
        builder.map.setOnMarkerClickListener(this);
    }

    /**
     * Adds a circle of the builder's radius at center. isInit tells the listener whether it is the
     * initial circle or one the user created.
     */
    public void markThis(LatLng center, boolean isInit) {
        // The circle puts its shape and both markers on the map in its constructor. It is listed
        // before the listener runs, so drags of its markers are routed from the first event on.
        GeofenceCircle circle = new GeofenceCircle(builder, center);
        circles.add(circle);

        if (isInit) {
            builder.listener.onInitCreateCircle(circle);
        } else {
            builder.listener.onCreateCircle(circle);
        }
    }

    public void clearCircles() {
        // Removes the map objects first and then empties the list; the listener is not told.
        for (GeofenceCircle circle : circles) {
            circle.remove();
        }
        circles.clear();
    }

    /**
     * Linear search. It returns null for any marker on the map that is not a centre or resize
     * marker of a listed circle.
     */
    private GeofenceCircle circleForMarker(Marker marker) {
        for (GeofenceCircle circle : circles) {
            if (circle.hasMarker(marker)) {
                return circle;
            }
        }
        return null;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        GeofenceCircle circle = circleForMarker(marker);
        if (circle == null) {
            return;
        }

        // Start reports only the kind of drag; no radius change is reported yet.
        if (circle.isCenterMarker(marker)) {
            builder.listener.onMoveCircleStart(circle);
        } else {
            builder.listener.onResizeCircleStart(circle);
        }
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        GeofenceCircle circle = circleForMarker(marker);
        if (circle == null) {
            return;
        }

        // A centre drag moves the circle on every step but reports nothing until the end. A resize
        // drag reports onRadiusChanged with (true, false) on each step.
        circle.followMarker(marker);
        if (!circle.isCenterMarker(marker)) {
            builder.listener.onRadiusChanged(circle, true, false);
        }
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        GeofenceCircle circle = circleForMarker(marker);
        if (circle == null) {
            return;
        }

        // The final position is applied once more. For a resize, onRadiusChanged(false, true) is
        // called before onResizeCircleEnd.
        circle.followMarker(marker);
        if (circle.isCenterMarker(marker)) {
            builder.listener.onMoveCircleEnd(circle);
        } else {
            builder.listener.onRadiusChanged(circle, false, true);
            builder.listener.onResizeCircleEnd(circle);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        GeofenceCircle circle = circleForMarker(marker);
        if (circle == null) {
            return false;
        }

        // Returning true consumes the click, so the map skips its default marker click behaviour
        // for circle markers.
        builder.listener.onCircleMarkerClick(circle);
        return true;
    }
}
