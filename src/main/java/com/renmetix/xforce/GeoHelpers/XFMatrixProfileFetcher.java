/*
 * Singleton that loads the user's matrix profile list from the server and caches it for 15
 * minutes. fetchMatrixProfiles either answers from the cache at once or starts a Fetcher, which
 * sends the request through ABAPIClient; its reply comes back via OnABAPIClientResponse to
 * returnedResponse, which parses the profiles, refreshes the cache and timestamp, and calls the
 * handler. Callers always receive a copy of the cached list, and can add, remove or clear cached
 * entries between fetches.
 */
package com.renmetix.xforce.GeoHelpers;

import com.renmetix.xforce.RalsaFen.ABAPIClient;
import com.renmetix.xforce.D;
import com.renmetix.xforce.Fragments.XFAccountParentFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class XFMatrixProfileFetcher {
    public static final String TAG = "XFMatrixProfileFetcher";

    /**
     * Holder idiom: the instance is built when getFetcher first loads this class, which the JVM
     * does once.
     */
    private static class XFMatrixProfileFetcherHolder{
        private final static XFMatrixProfileFetcher INSTANCE =  new XFMatrixProfileFetcher();
    }

    public static XFMatrixProfileFetcher getFetcher() {
        return XFMatrixProfileFetcherHolder.INSTANCE;
    }

    private XFMatrixProfileFetcher() { }

    /**
     * Fetches awaiting a reply, keyed by their start time in milliseconds; each is removed when
     * its reply arrives.
     */
    private HashMap<String, XFMatrixProfileFetcher.Fetcher> activeFetches = new HashMap<>();
    private Date lastFetchedDate; //Cache Technique
    private ArrayList<XFMatrixProfile> fetchedProfiles;


    public void fetchMatrixProfiles(ResponseHandler handler) {
        long minutesElapsed = 0;

        // Minutes are truncated, so 14 minutes 59 seconds counts as 14 and the cache is still
        // used.
        if (this.lastFetchedDate != null) {
            long difference = Math.abs(new Date().getTime() - this.lastFetchedDate.getTime());
            minutesElapsed = TimeUnit.MINUTES.convert(difference, TimeUnit.MILLISECONDS);
        }

        if (this.lastFetchedDate == null || minutesElapsed >= 15) {
            D.logd(TAG, "Fetching New Matrix Profiles");
            //Start a new Fetch
            this.lastFetchedDate = null;

            Fetcher fetcher = new Fetcher();
            fetcher.handler = handler;
            // Two fetches started in the same millisecond share a key, and the later one replaces
            // the earlier in the map.
            fetcher.key = new Date().getTime() + "";
            fetcher.start();
            activeFetches.put(fetcher.key, fetcher);
        }
        else {
            if (this.fetchedProfiles != null) {
                D.logd(TAG, "Fetching Cached Matrix Profiles");
                // A copy is handed out so callers adding or removing items do not change the
                // cache; the profile objects themselves are shared.
                handler.OnMatrixFetcherResponse(new ArrayList<>(this.fetchedProfiles));
            } else {
                D.logd(TAG, "Fetching NO Matrix Profiles");
                handler.OnMatrixFetcherResponse(null);
            }
        }
    }

    /**
     * Static, so it calls back through the singleton, carrying its key and the caller's handler.
     */
    private static class Fetcher implements ABAPIClient.ResponseHandler {

        private String key;
        private ResponseHandler handler;

        private void start() {
            // Request shape: a matrix_storage get_matrix_list command with empty data, nested
            // under "req" and wrapped as a user_request.
            HashMap cmd = D.hashWithKV("req", "matrix_storage", "cmd", "get_matrix_list", "data", new HashMap<>());

            HashMap req = D.hashWithKV("req", cmd);
            req = ABAPIClient.getClient().makeRequest("user_request", req);
            ABAPIClient.getClient().sendJSONObject(req, this);
        }

        @Override
        public void OnABAPIClientResponse(HashMap msg, boolean timedout) {
            // Picks the user_request entry out of the reply's resp list.
            HashMap response = XFAccountParentFragment.extractResponseMapForCmd("user_request", (ArrayList) msg.get("resp"));
            XFMatrixProfileFetcher.getFetcher().returnedResponse(this.key, response,timedout, this.handler);
        }
    }

    private void returnedResponse(String timestamp, HashMap response, boolean hasTimedOut, ResponseHandler handler) {
        this.activeFetches.remove(timestamp);
        if (handler != null) {
            // A timeout, missing response or any stat other than ok yields null and leaves the
            // cache and its timestamp untouched.
            if (hasTimedOut || response == null || !D.stringOrEmpty(response, "stat").equals("ok")) {
                handler.OnMatrixFetcherResponse(null);
            }
            else {
                ArrayList profileList = (ArrayList)response.get("obj");
                ArrayList<XFMatrixProfile> profiles = new ArrayList<>();

                for (HashMap thisProfileMap : (ArrayList<HashMap>)profileList) {
                    // Server entries carry the id under "id", unlike the "matrix_id" key of the
                    // profile's own JSON form.
                    XFMatrixProfile profile = new XFMatrixProfile((int)thisProfileMap.get("id"), (String)thisProfileMap.get("name"), (String)thisProfileMap.get("json_data"));
                    profiles.add(profile);
                }

                this.fetchedProfiles = profiles;
                // Starts a new 15-minute window in which calls are served from this list.
                this.lastFetchedDate = new Date(); //Update last Fetched Date so as to trigger our caching technique

                handler.OnMatrixFetcherResponse(new ArrayList<>(this.fetchedProfiles));
            }
        }
    }

    /**
     * Appends without checking for an existing id and leaves the timestamp alone, so the cache
     * window is unchanged.
     */
    public void patchMatrixProfile(XFMatrixProfile profile) {
        if (fetchedProfiles == null)
            fetchedProfiles = new ArrayList<>();
        fetchedProfiles.add(profile);
    }

    public void removeMatrixProfile(XFMatrixProfile profile) {
        if (fetchedProfiles == null)
            return;
        // Walks backwards so removals don't shift unvisited items; every entry with the same id is
        // removed.
        for (int i=fetchedProfiles.size()-1; i>=0; i--) {
            if (fetchedProfiles.get(i).matrixId == profile.matrixId) {
                fetchedProfiles.remove(i);
            }
        }
    }

    /**
     * With both cleared, the next fetchMatrixProfiles call goes to the server.
     */
    public void removeAll() {
        fetchedProfiles = null;
        lastFetchedDate = null;
    }

    public interface ResponseHandler {
        void OnMatrixFetcherResponse(ArrayList<XFMatrixProfile> profiles);
    }
}
