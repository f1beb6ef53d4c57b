// Stand-in for Play services' BitmapDescriptorFactory under its obfuscated name.
package com.google.android.gms.maps.model;

public class b {

    /** A default marker tinted with the hue (0-360). */
    public static BitmapDescriptor a(float hue) {
        return new BitmapDescriptor(hue);
    }
}
