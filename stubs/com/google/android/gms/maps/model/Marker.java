// Stand-in for Play services' Marker: a marker on an in-memory map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker {

    private final GoogleMap map;
    private final MarkerOptions options;
    private boolean infoWindowShown;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    /** Removes the marker from its map. */
    public void remove() {
        map.getMarkers().remove(this);
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
