/*
 * Holds one stored geo profile's id, name and JSON text, and parses that JSON into an
 * XFGeoModeData through XFPresetsManager when it is built.
 */
package com.renmetix.xforce.GeoHelpers;

public class XFGeoProfile
{
	int geoId;
	String name;
	String data;
	
	XFGeoModeData geoModeData;

	public int deleteIndex = -1;

	public XFGeoProfile(int geoId, String name, String data)
	{
		this.geoId = geoId;
		this.name = name;
		this.data = data;
		geoModeData = XFPresetsManager.getManager().geoModeDataFromJSON(this.data);
	}
	
	public XFGeoProfile(XFGeoProfile item)
	{
		geoId = item.geoId;
		name = item.name;
		data = item.data;
		// The JSON is parsed again, so the copy gets its own XFGeoModeData instead of sharing the
		// source's.
		geoModeData = XFPresetsManager.getManager().geoModeDataFromJSON(this.data);
		deleteIndex = item.deleteIndex;
	}

	public String idAsString()
	{
		return String.valueOf(geoId);
	}

	public XFGeoModeData getGeoModeData()
	{
		return geoModeData;
	}

	public String getName()
	{
		return name;
	}

	public int getGeoId()
	{
		return geoId;
	}
}
