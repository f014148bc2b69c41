// Stand-in for the map SDK's BitmapDescriptor: an image for a marker or the my-location point, kept
// by asset key; the stand-in map never draws it.
package com.tencent.tencentmap.mapsdk.maps.model;

public class BitmapDescriptor {
    private final String asset;

    BitmapDescriptor(String asset) {
        this.asset = asset;
    }

    public String getAsset() { return asset; }
}
