/*
 * Stand-in for BitmapDescriptorFactory of Google Maps (com.google.android.gms:play-services-maps),
 * whose map needs Google Play services. Written from its callers (XFGeoFragment, the GeoFence
 * classes); the plain stand-in map draws no marker images.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
