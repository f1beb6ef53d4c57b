// Stand-in for Play services' Marker under its obfuscated name: a marker on an in-memory map.
package com.google.android.gms.maps.model;

public class c {

    private final com.google.android.gms.maps.c map;
    private final MarkerOptions options;
    private boolean infoWindowShown;

    public c(com.google.android.gms.maps.c map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    /** Removes the marker from its map. */
    public void a() {
        map.getMarkers().remove(this);
    }

    /** Shows the info window. */
    public void b() {
        infoWindowShown = true;
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
