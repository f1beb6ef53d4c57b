// Stand-in for Play services' GoogleMap under its obfuscated name: keeps markers, camera, settings and the click listener in memory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class c {

    /** Map click listener. */
    public interface a {
        void onMapClick(LatLng point);
    }

    private final List<com.google.android.gms.maps.model.c> markers = new ArrayList<com.google.android.gms.maps.model.c>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0f);
    private boolean myLocationEnabled;
    private a onMapClickListener;

    /** Returns the camera position. */
    public CameraPosition b() {
        return cameraPosition;
    }

    /** Moves the camera. */
    public void a(CameraUpdate update) {
        cameraPosition = update.position;
    }

    /** Removes every marker. */
    public void c() {
        markers.clear();
    }

    /** Adds a marker. */
    public com.google.android.gms.maps.model.c a(MarkerOptions options) {
        com.google.android.gms.maps.model.c marker = new com.google.android.gms.maps.model.c(this, options);
        markers.add(marker);
        return marker;
    }

    /** Sets the my-location layer. */
    public void a(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings d() {
        return uiSettings;
    }

    /** Sets the map click listener. */
    public void a(a listener) {
        onMapClickListener = listener;
    }

    /** The markers on the map, in the order they were added; removing one takes it off the map. */
    public List<com.google.android.gms.maps.model.c> getMarkers() {
        return markers;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public a getOnMapClickListener() {
        return onMapClickListener;
    }
}
