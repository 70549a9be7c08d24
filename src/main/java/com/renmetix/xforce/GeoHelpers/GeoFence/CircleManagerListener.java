/*
 * Declares the callbacks fired for a geofence circle: marker clicks, an initial and a final
 * creation step, the start and end of moves and resizes, and radius changes.
 */
package com.renmetix.xforce.GeoHelpers.GeoFence;

public interface CircleManagerListener {
    void onCircleMarkerClick(GeofenceCircle circle);

    void onInitCreateCircle(GeofenceCircle circle);

    void onCreateCircle(GeofenceCircle circle);

    void onMoveCircleStart(GeofenceCircle circle);

    void onMoveCircleEnd(GeofenceCircle circle);

    void onResizeCircleStart(GeofenceCircle circle);

    void onResizeCircleEnd(GeofenceCircle circle);

    void onRadiusChanged(GeofenceCircle circle, boolean resizing, boolean finished);
}
