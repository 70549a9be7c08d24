/*
 * Stand-in for OnMapReadyCallback of Google Maps (com.google.android.gms:play-services-maps), whose
 * map needs Google Play services. Written from its callers, XFGeoFragment and
 * XFLocationChooseFragment.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
