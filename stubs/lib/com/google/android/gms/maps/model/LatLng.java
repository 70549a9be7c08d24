/*
 * Stand-in for LatLng of Google Maps (com.google.android.gms:play-services-maps), whose map needs
 * Google Play services. A point in degrees: latitude held to [-90, 90], longitude wrapped into
 * [-180, 180). The served android-maps-utils SphericalUtil builds and reads it through this
 * constructor and these two fields.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = (longitude >= -180.0 && longitude < 180.0)
                ? longitude : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }
}
