/*
 * Stand-in for Circle of Google Maps (com.google.android.gms:play-services-maps), whose map needs
 * Google Play services. A circle on the map, made by GoogleMap.addCircle, which hands it the map's
 * list of circles; remove() takes it off that list.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> map;
    private LatLng center;
    private double radius;

    public Circle(CircleOptions options, List<Circle> map) {
        this.map = map;
        center = options.center;
        radius = options.radius;
        map.add(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    /**
     * @return the radius in metres
     */
    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void remove() {
        map.remove(this);
    }
}
