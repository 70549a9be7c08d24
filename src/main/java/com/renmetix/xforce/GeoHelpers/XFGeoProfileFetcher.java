/*
 * Fetches the user's geo profiles from the account API, turns each into an XFGeoProfile and caches
 * the list for 15 minutes. Callers get results through ResponseHandler, either at once from the
 * cache or when the response arrives. patchGeoProfile, removeGeoProfile and removeAll edit that
 * cache so it can follow local changes without a new fetch.
 */
package com.renmetix.xforce.GeoHelpers;

import com.renmetix.xforce.RalsaFen.ABAPIClient;
import com.renmetix.xforce.D;
import com.renmetix.xforce.Fragments.XFAccountParentFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class XFGeoProfileFetcher
{
    private static class XFGeoProfileFetcherHolder
    {
        private static final XFGeoProfileFetcher INSTANCE = new XFGeoProfileFetcher();
    }

    public static XFGeoProfileFetcher getFetcher()
    {
        return XFGeoProfileFetcherHolder.INSTANCE;
    }

    public static final String TAG = "XFGeoProfileFetcher";

    public interface ResponseHandler
    {
        void OnGeoFetcherResponse(ArrayList<XFGeoProfile> list);
    }


    //
    //  Profile Fetching
    //

    private static class Fetcher implements ABAPIClient.ResponseHandler
    {
        private ResponseHandler handler;
        private String key;

        private void start()
        {
            // Asks the geo_storage service for get_geo_list with empty data, wrapped as a
            // user_request.
            HashMap req = D.hashWithKV("req","geo_storage","cmd","get_geo_list","data",new HashMap());

            HashMap request = ABAPIClient.getClient().makeRequest("user_request",D.hashWithKV("req",req));

            ABAPIClient.getClient().sendJSONObject(request,this);
        }

        @Override
        public void OnABAPIClientResponse(HashMap msg, boolean failed)
        {
            ArrayList arr = (ArrayList)msg.get("resp");

            HashMap response = XFAccountParentFragment.extractResponseMapForCmd("user_request", arr);
            XFGeoProfileFetcher.getFetcher().returnedResponse(key,response,failed,handler);
        }
    }

    private XFGeoProfileFetcher() {}

    /**
     * Keeps each Fetcher referenced from start until its response arrives, keyed by the time it
     * was created in milliseconds.
     */
    private HashMap<String,Fetcher> activeFetches = new HashMap<String,Fetcher>();

    private Date lastFetchedDate;
    private ArrayList<XFGeoProfile> fetchedProfiles;

    public void fetchGeoProfiles(ResponseHandler handler)
    {
        long minutes = 0;

        if(lastFetchedDate != null)
        {
            long diff = Math.abs((new Date()).getTime() - lastFetchedDate.getTime());
            // Truncated to whole minutes: 14 minutes 59 seconds counts as 14, so the cache is
            // still used.
            minutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
        }

        boolean shouldFetch = true;

        if(lastFetchedDate == null)
        {
            shouldFetch = true;
        }
        else if(minutes < 15)
        {
            shouldFetch = false;
        }

        if(shouldFetch == false)
        {
            if(fetchedProfiles != null)
            {
                D.logd(TAG, "Fetching Cached Geo Profiles");
                handler.OnGeoFetcherResponse(new ArrayList<XFGeoProfile>(fetchedProfiles));
            }
            else
            {
                D.logd(TAG, "Fetching NO Matrix Profiles");
                // Within the window but with no list cached, the handler is given null.
                handler.OnGeoFetcherResponse(null);
            }
        }
        else
        {
            D.logd(TAG, "Fetching New Geo Profiles");
            // Cleared until a successful response sets it again, so after a failure the next call
            // fetches once more.
            lastFetchedDate = null;

            Fetcher fetcher = new Fetcher();
            fetcher.handler = handler;
            fetcher.key = String.valueOf((new Date()).getTime());

            fetcher.start();

            activeFetches.put(fetcher.key,fetcher);
        }
    }

    private void returnedResponse(String key, HashMap response, boolean failed, ResponseHandler handler)
    {
        activeFetches.remove(key);

        if(handler != null)
        {
            // A failure, a missing response or a "stat" other than "ok" gives the handler null and
            // leaves the cache as it was.
            if(failed || response == null || D.stringOrEmpty(response,"stat").equals("ok") == false)
            {
                handler.OnGeoFetcherResponse(null);
            }
            else
            {
                ArrayList arr = (ArrayList)response.get("obj");

                ArrayList<XFGeoProfile> list = new ArrayList<XFGeoProfile>();

                for(Object profileObj : arr)
                {
                    HashMap profileMap = (HashMap)profileObj;

                    // Each entry must carry an Integer "id", a "name" and a "json_data" string;
                    // any other shape throws here.
                    XFGeoProfile item = new XFGeoProfile(((Integer)profileMap.get("id")).intValue(),(String)profileMap.get("name"),(String)profileMap.get("json_data"));

                    list.add(item);
                }

                fetchedProfiles = list;
                lastFetchedDate = new Date();

                // The handler gets a copy of the list, so adding or removing items there leaves
                // the cache unchanged.
                handler.OnGeoFetcherResponse(new ArrayList<XFGeoProfile>(fetchedProfiles));
            }
        }
    }

    public void patchGeoProfile(XFGeoProfile profile)
    {
        if(fetchedProfiles == null)
        {
            fetchedProfiles = new ArrayList<XFGeoProfile>();
        }
        // Appends without checking for an existing geoId and leaves the fetch time unchanged.
        fetchedProfiles.add(profile);
    }

    public void removeGeoProfile(XFGeoProfile profile)
    {
        if(fetchedProfiles==null)
            return;

        // Walks backwards so removing an element does not skip the next one; every profile with a
        // matching geoId is removed.
        for(int i=fetchedProfiles.size()-1;i>=0;i--)
        {
            XFGeoProfile cachedProfile = fetchedProfiles.get(i);

            if(cachedProfile.geoId == profile.geoId)
            {
                fetchedProfiles.remove(i);
            }
        }
    }

    public void removeAll()
    {
        // Clearing both fields makes the next fetchGeoProfiles call go to the server.
        fetchedProfiles = null;
        lastFetchedDate = null;
    }
}
