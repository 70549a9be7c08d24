/*
 * Stand-in for BitmapDescriptor of Google Maps (com.google.android.gms:play-services-maps), whose
 * map needs Google Play services. A marker's image; the plain stand-in map draws none, so it holds
 * nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
