/*
 * Stand-in for CameraUpdate of Google Maps (com.google.android.gms:play-services-maps), whose map
 * needs Google Play services. Made by CameraUpdateFactory; GoogleMap applies it: either a whole
 * camera position or bounds to fit into the map view less a padding in pixels.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final CameraPosition position;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }
}
