// Stand-in for Play services' CameraUpdateFactory under its obfuscated name.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class b {

    public static CameraUpdate a(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
