/*
 * Stand-in for Marker of Google Maps (com.google.android.gms:play-services-maps), whose map needs
 * Google Play services. A marker on the map, made by GoogleMap.addMarker, which hands it the map's
 * list of markers; remove() takes it off that list.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private boolean draggable;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        position = options.position;
        draggable = options.draggable;
        map.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void remove() {
        map.remove(this);
    }
}
