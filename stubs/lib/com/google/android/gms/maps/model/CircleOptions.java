/*
 * Stand-in for CircleOptions of Google Maps (com.google.android.gms:play-services-maps), whose map
 * needs Google Play services. Centre and radius make the Circle; stroke and fill only matter to
 * drawing, which the plain stand-in map does not do.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /**
     * @param radius in metres
     */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }
}
