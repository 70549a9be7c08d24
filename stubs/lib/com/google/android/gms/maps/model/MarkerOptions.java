/*
 * Stand-in for MarkerOptions of Google Maps (com.google.android.gms:play-services-maps), whose map
 * needs Google Play services. Position and the draggable flag make the Marker; icon and anchor
 * only matter to drawing, which the plain stand-in map does not do.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    boolean draggable;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }
}
