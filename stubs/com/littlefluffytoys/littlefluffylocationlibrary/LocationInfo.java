// Stand-in for the Little Fluffy Location Library's LocationInfo: the position a location broadcast carries.
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.location.Location;

import java.io.Serializable;

public class LocationInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public float lastLat;
    public float lastLong;

    public LocationInfo(Location location) {
        lastLat = (float) location.getLatitude();
        lastLong = (float) location.getLongitude();
    }

    @Override
    public String toString() {
        return "LocationInfo lat=" + lastLat + " long=" + lastLong;
    }
}
