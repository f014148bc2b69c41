// Stand-in for the map SDK's BitmapDescriptorFactory: images by APK asset key or from a bitmap.
package com.tencent.tencentmap.mapsdk.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromAsset(String asset) { return new BitmapDescriptor(asset); }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) { return new BitmapDescriptor(null); }
}
