// Stand-in for the location SDK's TencentLocation: one fix of Android's LocationManager. The stand-in
// has no reverse geocoding, so nation, province, city, district and address are empty.
package com.tencent.map.geolocation;

import android.location.Location;

public class TencentLocation {
    private final Location location;

    public TencentLocation(Location location) { this.location = location; }

    public String getProvider() { return location.getProvider(); }

    public double getLatitude() { return location.getLatitude(); }

    public double getLongitude() { return location.getLongitude(); }

    public float getAccuracy() { return location.getAccuracy(); }

    public float getBearing() { return location.getBearing(); }

    public String getNation() { return ""; }

    public String getProvince() { return ""; }

    public String getCity() { return ""; }

    public String getDistrict() { return ""; }

    public String getAddress() { return ""; }
}
