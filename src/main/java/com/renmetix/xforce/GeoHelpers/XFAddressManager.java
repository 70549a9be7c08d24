/*
 * Turns coordinates into addresses and addresses into coordinates through the geocode JSON
 * service, and keeps the results in one private preferences store keyed by rounded coordinates.
 * fetchAddressForLatLong answers from that store, or returns null and schedules a ReverseGecoding
 * task after a short random delay. When the task finishes it clears the key's pending flag, stores
 * the first result's formatted address and posts an AMReverseGeoUpdate event, after which callers
 * ask again. XFGeocoding searches by text and stores its answer under the coordinates it finds, so
 * later reverse lookups for that point hit the store.
 */
package com.renmetix.xforce.GeoHelpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.renmetix.xforce.D;
import com.renmetix.xforce.Notifications.XFNotification;
import com.renmetix.xforce.XFApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class XFAddressManager
{
	private final static String TAG = "XFAddressManager";

	/**
	 * Appended as the last query parameter of both request URLs, and stripped out of the logged
	 * URL by exact text match.
	 */
	private static String GEOCODINGKEY = "&key=YOUR_GEOCODING_API_KEY";

    //
    //  Setup
    //

    private static class XFAddressManagerHolder
    {
        /**
         * The JVM initialises this holder once, on the first getManager call, so only one manager
         * exists.
         */
        private static final XFAddressManager INSTANCE = new XFAddressManager();
    }

    public static XFAddressManager getManager() {
        return XFAddressManagerHolder.INSTANCE;
    }

    //	Private Vars
	HashMap<String,Boolean> waitingOnResponse = new HashMap<String,Boolean>();


    //
    //  Cache
    //

	public static String coodsAsKeyWithLatitude(double latitude, double longitude)
	{
		// Five decimals of each value joined with no separator: 51.5 and -0.12 give
		// "51.50000-0.12000", so nearby points share one address. The decimal mark follows the
		// device's default locale.
		return String.format("%.5f%.5f",latitude,longitude);
	}

	public static SharedPreferences getAddressCache()
	{
		return XFApplication.getApplication().getSharedPreferences("ADDRESS_CACHE", Context.MODE_PRIVATE);
	}

    private final Random mRandom = new Random();
    /**
     * The no-argument constructor binds to the looper of the thread that first calls getManager,
     * and the delayed lookups run there.
     */
    private final Handler mHandler = new Handler();

    private XFAddressManager()
    {}

    private static class Coods
    {
        public double latitude;
        public double longitude;

        public Coods(double latitude, double longitude)
        {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }


	/**
	 * Returns a cached address or null. Null means a lookup was just scheduled, one is already
	 * pending, cacheOnly is set, or there is no connection; in the first two cases a successful
	 * reply later posts an event carrying the key.
	 */
	public String fetchAddressForLatLong(final double latitude, final double longitude, boolean cacheOnly)
	{
        String cacheKey = coodsAsKeyWithLatitude(latitude,longitude);

		SharedPreferences cache = getAddressCache();

		if(cache.getString(cacheKey,null) != null)
		{
			D.logd(TAG,"returning cached result");
			return cache.getString(cacheKey,null);
		}

		Boolean waiting = waitingOnResponse.get(cacheKey);

		if(!cacheOnly && (waiting == null || !waiting) && XFApplication.getApplication().hasInternetConnection())
		{
			// Marked before the 500 to 1000 ms wait, so calls during the wait see the key as
			// pending and schedule nothing more.
			waitingOnResponse.put(cacheKey,true);

            // Random delay between 500 and 1000 milliseconds.
            int delay = mRandom.nextInt(501) + 500;

            // Add a runnable to the message queue.
            // The runnable will be run after "delay" milliseconds.
            mHandler.postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    ReverseGecoding lookup = new ReverseGecoding();
                    lookup.execute(latitude,longitude);
                }

            }, delay);

			return null;
		}
		else
		{
			D.logd(TAG,"fetchAddress waiting or no internet detected");
		}
		
		return null;
	}

	private void responseReceived(String coodsString)
	{
		waitingOnResponse.remove(coodsString);
	}
	
	//
	//	Reverse Geocoding
	//
	public static class ReverseGecoding extends AsyncTask<Double, Void, String>
	{
		/**
		 * Kept from doInBackground so onPostExecute can rebuild the same cache key from the same
		 * doubles.
		 */
		double latitude;
		double longitude;

		private String REVERSE_GEOCODING_URL = D.server("https://maps.googleapis.com") + "/maps/api/geocode/json?latlng=";
		
		/**
		 * Returns the body on HTTP 200, "" on any other status (the error body is only logged),
		 * and null when the request throws; onPostExecute treats null and "" alike.
		 */
		@Override
		protected String doInBackground(Double... params)
		{
			String data = null;

			if (params.length == 2)
			{
				try
				{
                    latitude = params[0];
                    longitude = params[1];
                    final String requestString = REVERSE_GEOCODING_URL+latitude+","+longitude+GEOCODINGKEY;

                    // The API key is left out of the log
                    D.logd_nobuffer(TAG, "GEOCODE URL: "+requestString.replace(GEOCODINGKEY, ""));

					URL url = new URL(requestString);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();

					connection.setReadTimeout(10000);
					connection.setConnectTimeout(10000);
					connection.setRequestMethod("GET");

					connection.connect();

					int responseCode = connection.getResponseCode();

					D.logd(TAG,"mStatus response: "+responseCode);

					if (responseCode == HttpURLConnection.HTTP_OK)
					{
						data = readResponse(connection.getInputStream()).toString();
					}
					else
					{
						// If there is no error body, getErrorStream gives null, readResponse
						// throws, and the catch below returns null.
						data = readResponse(connection.getErrorStream()).toString();
						connection.disconnect();
						D.logd(TAG,"responsed with: "+data);
						return "";
					}
					connection.disconnect();

				}
				catch(Exception e)
				{
					D.logd(TAG,"doInBackground threw: "+e.toString());
					return null;
				}
			}

			return data;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
            // The pending flag is cleared before any check, so a failed or non-OK reply still lets
            // a later fetch retry.
            String cacheKey = coodsAsKeyWithLatitude(latitude,longitude);

			XFAddressManager.getManager().responseReceived(cacheKey);
			
			if (result != null)
			{
				if (result.length() > 0)
				{
					try
					{
						JSONObject json = new JSONObject(result);

						String status = json.getString("status");
						
						if ("OK".equals(status))
						{
							// Success
							
							JSONArray array = json.getJSONArray("results");
							
							// Only the first result is kept; an empty results array throws and is
							// logged by the catch below.
							JSONObject addressObject = array.getJSONObject(0);
							
							String formattedAddress = addressObject.getString("formatted_address");

							SharedPreferences cache = XFAddressManager.getAddressCache();
							// commit updates the store before the event is posted, so a listener
							// that calls fetchAddressForLatLong gets a cache hit.
							cache.edit().putString(cacheKey,formattedAddress).commit();

							Bundle dataBundle = new Bundle();
							dataBundle.putString("value",cacheKey);

							EventBus.getDefault().post(new XFNotification("AMReverseGeoUpdate",dataBundle));
						}
						else
						{
							D.logd(TAG,"REVERSEGEOREQUEST FAILED: "+json.toString());
						}
					}
					catch(Exception e)
					{
						D.logd(TAG,"onPostExecute threw: "+e.toString());
					}
				}
			}
		}
	}

    //
    // Address Fetching
    //

    public static class XFGeocoding extends AsyncTask<String, Void, String>
    {
        private String GEOCODING_URL = D.server("https://maps.googleapis.com") + "/maps/api/geocode/json?address=";

        @Override
        protected String doInBackground(String... params)
        {
            String data = null;

            if (params.length >= 1)
            {
                try
                {
                    String query = params[0];
                    final String requestString = GEOCODING_URL+ URLEncoder.encode(query,"UTF-8")+GEOCODINGKEY;

                    // The API key is left out of the log
                    D.logd_nobuffer(TAG, "search for: " + requestString.replace(GEOCODINGKEY, ""));

                    URL url = new URL(requestString);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    connection.setReadTimeout(10000);
                    connection.setConnectTimeout(10000);
                    connection.setRequestMethod("GET");

                    connection.connect();

                    int responseCode = connection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK)
                    {
                        data = readResponse(connection.getInputStream()).toString();
                    }
                    else
                    {
                        data = readResponse(connection.getErrorStream()).toString();
                        connection.disconnect();
                        D.logd(TAG,data);
                        return "";
                    }
                    connection.disconnect();

                } catch (Exception ex)
                {
                    D.logd(TAG, "doInBackground threw: " + ex.toString());
                    return null;
                }
            }

            return data;
        }

        /**
         * Touches no pending flag; on an OK reply it sends the first result's address, lat and lng
         * in an AMGeoCodingUpdate event.
         */
        @Override
        protected void onPostExecute(String result)
        {
            D.logd(TAG,"onPostExecute: "+result);

            if (result != null && result.length() > 0)
            {
                try
                {
                    JSONObject json = new JSONObject(result);

                    String status = json.getString("status");

                    if ("OK".equals(status))
                    {
                        // Success

                        JSONArray array = json.getJSONArray("results");

                        JSONObject addressObject = array.getJSONObject(0);

                        String formattedAddress = addressObject.getString("formatted_address");
                        JSONObject geometry = addressObject.getJSONObject("geometry");
                        JSONObject locObj = geometry.getJSONObject("location");

                        double lat = locObj.getDouble("lat");
                        double lng = locObj.getDouble("lng");

                        Bundle dataBundle = new Bundle();
                        dataBundle.putString("address",formattedAddress);
                        dataBundle.putDouble("lat",lat);
                        dataBundle.putDouble("lng",lng);

                        String cacheKey = coodsAsKeyWithLatitude(lat,lng);
                        SharedPreferences cache = XFAddressManager.getAddressCache();
                        cache.edit().putString(cacheKey, formattedAddress).commit();

                        EventBus.getDefault().post(new XFNotification("AMGeoCodingUpdate",dataBundle));
                    }
                    else
                    {
                        D.logd(TAG,"GEOREQUEST FAILED: "+json.toString());
                    }
                }
                catch(Exception e)
                {
                    D.logd(TAG,"onPostExecute: "+e.toString());
                }
            }
        }
    }



    //
    //  Networking
    //

	public static StringBuilder readResponse(InputStream inputStream) throws IOException, NullPointerException
	{
		// Lines are joined without their line breaks and decoded with the platform default
		// charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder builder = new StringBuilder();
		String line;

		while ((line = reader.readLine()) != null)
		{
			builder.append(line);
		}
		reader.close();

		return builder;
	}

}
