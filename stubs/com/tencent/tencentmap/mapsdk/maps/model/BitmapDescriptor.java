// Stand-in for the map SDK's BitmapDescriptor: an image for a marker or the my-location point, kept
// by asset key or as a bitmap; the stand-in map never draws it.
package com.tencent.tencentmap.mapsdk.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    private final String asset;
    private final Bitmap bitmap;

    BitmapDescriptor(String asset, Bitmap bitmap) {
        this.asset = asset;
        this.bitmap = bitmap;
    }

    public String getAsset() { return asset; }

    public Bitmap getBitmap() { return bitmap; }
}
