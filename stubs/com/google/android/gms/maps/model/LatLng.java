// Stand-in for Play services' LatLng; the code reads the coordinates under both the obfuscated (a, b) and real names.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double a;
    public final double b;
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.a = latitude;
        this.b = longitude;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
