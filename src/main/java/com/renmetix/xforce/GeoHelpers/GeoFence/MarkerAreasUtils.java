/*
 * Converts between a radius in meters and a map point on the circle's edge due east of the center,
 * so a dragged edge point can be turned back into meters.
 */
package com.renmetix.xforce.GeoHelpers.GeoFence;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class MarkerAreasUtils
{
  public static LatLng toRadiusLatLng(LatLng center, double radius)
  {
    // Meters become an angle via the Earth radius, then widen by 1/cos(latitude) because longitude
    // degrees shrink poleward, e.g. 1000 m gives about 0.009 degrees at the equator and about
    // 0.018 at 60 degrees.
    double radiusAngle = Math.toDegrees(radius / MarkerAreasConstants.RADIUS_OF_EARTH_METERS) / Math.cos(Math.toRadians(center.latitude));
    return new LatLng(center.latitude, center.longitude + radiusAngle);
  }

  public static double toRadiusMeters(LatLng center, LatLng radius)
  {
    float[] result = new float[1];
    Location.distanceBetween(center.latitude, center.longitude, radius.latitude, radius.longitude, result);
    return result[0];
  }
}
