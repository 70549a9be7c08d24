package com.renmetix.xforce.GeoHelpers.GeoFence;

public class MarkerAreasConstants
{

  /**
   * Mean Earth radius in meters, used by MarkerAreasUtils.
   */
  public static final double RADIUS_OF_EARTH_METERS = 6371009.0D;
}
