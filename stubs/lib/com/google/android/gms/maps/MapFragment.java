/*
 * Stand-in for MapFragment of Google Maps (com.google.android.gms:play-services-maps), whose map
 * needs Google Play services. A platform Fragment whose view is a plain coloured View (no map is
 * drawn); once that view exists, each getMapAsync callback gets the fragment's GoogleMap in a later
 * turn of the main thread, and the view is laid out again, as a map view is when its map has
 * loaded.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class MapFragment extends Fragment {

    private final ArrayList<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();
    private GoogleMap map;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(0xFFE5E3DF);
        if (map == null) map = new GoogleMap();
        map.view = view;
        handOverMap();
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (map != null) handOverMap();
    }

    private void handOverMap() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                while (!waiting.isEmpty()) {
                    waiting.remove(0).onMapReady(map);
                }
                map.view.requestLayout();
            }
        });
    }
}
