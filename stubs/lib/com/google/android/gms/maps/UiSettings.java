/*
 * Stand-in for UiSettings of Google Maps (com.google.android.gms:play-services-maps), whose map
 * needs Google Play services. It keeps the switches that XFGeoFragment and XFLocationChooseFragment
 * set; the plain stand-in map draws no controls and takes no gestures.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compass, indoorLevelPicker, mapToolbar, zoomControls;
    private boolean scrollGestures, zoomGestures, tiltGestures, rotateGestures;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        indoorLevelPicker = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    /**
     * Sets the scroll, zoom, tilt and rotate gestures at once.
     */
    public void setAllGesturesEnabled(boolean enabled) {
        scrollGestures = zoomGestures = tiltGestures = rotateGestures = enabled;
    }
}
