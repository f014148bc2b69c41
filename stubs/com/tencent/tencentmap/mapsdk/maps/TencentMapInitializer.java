// Stand-in for the map SDK's TencentMapInitializer: records the user's consent to the privacy terms;
// without it a TextureMapView gives no map.
package com.tencent.tencentmap.mapsdk.maps;

public class TencentMapInitializer {
    static boolean agreePrivacy;

    public static void setAgreePrivacy(boolean agree) { agreePrivacy = agree; }
}
