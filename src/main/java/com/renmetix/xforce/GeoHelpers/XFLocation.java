/*
 * Pairs a geo location struct with a radius; the no-argument form gives a new empty location and a
 * radius of 100.
 */
package com.renmetix.xforce.GeoHelpers;

import com.renmetix.xforce.Bluetooth.XFStructs;

public class XFLocation
{
	public XFStructs.GeoLocation location = new XFStructs.GeoLocation();
	public float radius = 100;

	//
	//  Setup
	//

	public XFLocation()
	{
		//	empty constructor
	}
	
	public XFLocation(XFStructs.GeoLocation loc, float radius)
	{
		this.location = loc;
		this.radius = radius;
	}
}
