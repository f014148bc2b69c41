// Stand-in for the location SDK's TencentLocationUtils: distances on the WGS84 ellipsoid, by Android's Location.
package com.tencent.map.geolocation;

import android.location.Location;

public class TencentLocationUtils {
    /** Metres between two points. */
    public static double distanceBetween(double aLat, double aLng, double bLat, double bLng) {
        float[] results = new float[1];
        Location.distanceBetween(aLat, aLng, bLat, bLng, results);
        return results[0];
    }
}
