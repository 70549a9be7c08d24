/*
 * Wraps one geo-mode struct together with a preset index and a one-shot cache-only flag, and turns
 * the struct's radius, coordinates and title index into display text. getDetailText asks
 * XFAddressManager for the address, so when no address is cached it may schedule a network lookup.
 */
package com.renmetix.xforce.GeoHelpers;

import com.renmetix.xforce.Bluetooth.XFStructs;
import com.renmetix.xforce.D;
import com.renmetix.xforce.XFApplication;

public class XFGeoModeData
{
	private int presetIndex = 0;
	/**
	 * Consumed by the next getDetailText call, which resets it to false, so only one request is
	 * limited to the cache.
	 */
	private boolean nextAddressRequestCacheOnly = false;
	private XFStructs.GeoModeData geoModeData;
	
	public XFGeoModeData()
	{
		geoModeData = new XFStructs.GeoModeData();
		geoModeData.setValveSettings((byte)0);
		geoModeData.userData = 0x00;
		geoModeData.radius().setAsWord((short)0);
		geoModeData.coordinates().latitude = 0.0;
		geoModeData.coordinates().longitude = 0.0;
	}
	
	public XFGeoModeData(XFStructs.GeoModeData geoModeData)
	{
		// Keeps the caller's struct without copying it, so changes made through either reference
		// are shared.
		this.geoModeData = geoModeData;
	}

	public void setGeoModeData(XFStructs.GeoModeData geoMode)
	{
		geoModeData = geoMode;
	}

	public XFStructs.GeoModeData getGeoModeData()
	{
		return geoModeData;
	}

	public void cloneFromGeoModeData(XFGeoModeData other)
	{
		presetIndex = other.getPresetIndex();
		nextAddressRequestCacheOnly = other.getNextAddressRequestCacheOnly();

		XFStructs.GeoModeData otherData = other.getGeoModeData();
		// A fresh struct filled field by field, so this object does not share the other's struct.
		geoModeData = new XFStructs.GeoModeData();
		geoModeData.setPreset(otherData.preset());
		geoModeData.setValveSettings(otherData.valveSettingsAsByte());
		geoModeData.userData = otherData.userData;
		geoModeData.radius().setAsWord(otherData.radius().asWord());
		geoModeData.coordinates().latitude = otherData.coordinates().latitude;
		geoModeData.coordinates().longitude = otherData.coordinates().longitude;
	}
	
	public String getTitle()
	{
		return titleForIndex(geoModeData.userDataTitle());
	}
	
	public String getDetailText()
	{
		String detailText = "";

		detailText += getRadiusText();

        double lat = geoModeData.coordinates().latitude;
        double lng = geoModeData.coordinates().longitude;
		
		detailText += " - ";
		
		boolean cacheOnly = getNextAddressRequestCacheOnly();
		
		String address = XFAddressManager.getManager().fetchAddressForLatLong(lat, lng, cacheOnly);
		
		// Reset after every call, so the following refresh may go to the network again.
		setNextAddressRequestCacheOnly(false);
		
		// Null or empty while a lookup is pending, unavailable or skipped; in that case the text
		// reads "Requesting address".
		if(address == null || address.length() == 0)
		{
			address = "Requesting address";
		}
		
		detailText += address;
		
		return detailText;
	}
	
	public boolean isEnabled()
	{
		return geoModeData.valveSettings().valveSettingEnable() != 0;
	}

	public boolean isVisible()
	{
		return geoModeData.userDataVisible() != 0;
	}

	public float getRadius()
	{
		// Masking reads the 16-bit word as unsigned, so (short)-1 counts as 65535 units before
		// conversion.
		return (float)(geoModeData.radius().asWord() & 0xFFFF)*D.RADIUS_FW_UNITS_TO_METRES_CONVERSION;
	}
	
	public String getRadiusText()
	{
		return radiusTextForRadius(getRadius());
	}
	
	public boolean getNextAddressRequestCacheOnly()
	{
		return nextAddressRequestCacheOnly;
	}
	
	public void setNextAddressRequestCacheOnly(boolean cacheOnly)
	{
		nextAddressRequestCacheOnly = cacheOnly;
	}
	
	public int getPresetIndex()
	{
		return presetIndex;
	}
	
	public void setPresetIndex(int index)
	{
		presetIndex = index;
	}
	
	//
	// Utils
	//
	public static String radiusTextForRadius(float radius)
	{
        int userUnits = XFApplication.getUnitMode();

        String userUnitsName = "Metric";
        if(userUnits==D.UNIT_IMPERIAL) {
            userUnitsName = "Imperial";
        }

        String text = "";

        if(userUnitsName.contentEquals("Imperial"))
        {
			// Below 1609 m the radius is shown in whole yards: 800 m gives (int)874.89 = "874
			// YARDS", and 2000 m gives "1.2 MILES".
			int yards = (int)(radius*1.09361);
            if (radius < 1609)
            {
                text = String.format("%d YARDS", yards);
            } else
            {
                float miles = radius * 0.000621371f;
                text = String.format("%.1f MILES", miles);
            }
        }
        else
        {
        	//	Metric
            if (radius < D.KILOMETERS_TO_METRES)
            {
                text = String.format("%.0f METRES", radius);
            } else
            {
                float km = radius / D.KILOMETERS_TO_METRES;
                text = String.format("%.1f KILOMETRES", km);
            }
        }

        return text;
	}
	
	public static String titleForIndex(int index)
	{
		String title = "";
		
		switch (index)
		{
		case 0:
			title = "Home";
			break;
		case 1:
			title = "Work";
			break;
		case 2:
			title = "Friend's House";
			break;
		case 3:
			title = "Gym";
			break;
		case 4:
			title = "Beach";
			break;
		case 5:
			title = "Racetrack";
			break;
		case 6:
			title = "Cruising";
			break;
		case 7:
			title = "Holiday Drive";
			break;
		case 8:
			title = "Road Trip";
			break;
		case 9:
			title = "Other";
			break;
			
		// Any index outside 0 to 9 gives an empty title.
		default:
			break;
		}
		return title;
	}
}
