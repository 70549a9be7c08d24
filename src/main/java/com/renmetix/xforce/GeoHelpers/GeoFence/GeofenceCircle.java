package com.renmetix.xforce.GeoHelpers.GeoFence;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A circle on the map with a centre marker that moves it and a resize marker on its east edge.
 * The radius stays between the builder's minimum and maximum.
 */
public class GeofenceCircle {
    private Circle circle;
    private Marker centerMarker;
    private Marker resizerMarker;
    private double minRadius;
    private double maxRadius;

    GeofenceCircle(MarkerBuilderManagerV2.Builder builder, LatLng center) {
        GoogleMap map = builder.map;
        minRadius = builder.minRadius;
        maxRadius = builder.maxRadius;
        double radius = clampRadius(builder.radius);

        circle = map.addCircle(new CircleOptions()
                .center(center)
                .radius(radius)
                .strokeWidth(builder.strokeWidth)
                .strokeColor(builder.strokeColor)
                .fillColor(builder.fillColor));
        centerMarker = map.addMarker(new MarkerOptions()
                .position(center)
                .icon(builder.centerIcon)
                .draggable(builder.enabled));
        resizerMarker = map.addMarker(new MarkerOptions()
                .position(MarkerAreasUtils.toRadiusLatLng(center, radius))
                .icon(builder.resizerIcon)
                .anchor(0.5f, 0.5f)
                .draggable(builder.enabled));
    }

    public LatLng getCenter() {
        return circle.getCenter();
    }

    /**
     * Moves the circle and both markers; the resize marker goes back to the east edge.
     */
    public void setCenter(LatLng center) {
        circle.setCenter(center);
        centerMarker.setPosition(center);
        resizerMarker.setPosition(MarkerAreasUtils.toRadiusLatLng(center, circle.getRadius()));
    }

    /**
     * @return the radius in metres
     */
    public double getRadius() {
        return circle.getRadius();
    }

    boolean isCenterMarker(Marker marker) {
        return marker.equals(centerMarker);
    }

    boolean hasMarker(Marker marker) {
        return marker.equals(centerMarker) || marker.equals(resizerMarker);
    }

    /**
     * Follows a dragged marker: the centre marker carries the circle along, the resize marker sets
     * the radius to its distance from the centre, within the limits.
     */
    void followMarker(Marker marker) {
        if (isCenterMarker(marker)) {
            setCenter(marker.getPosition());
        } else {
            circle.setRadius(clampRadius(MarkerAreasUtils.toRadiusMeters(getCenter(), marker.getPosition())));
        }
    }

    void remove() {
        circle.remove();
        centerMarker.remove();
        resizerMarker.remove();
    }

    private double clampRadius(double radius) {
        return Math.max(minRadius, Math.min(maxRadius, radius));
    }
}
