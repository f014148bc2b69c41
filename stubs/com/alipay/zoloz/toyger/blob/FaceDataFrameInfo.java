// Stand-in for the face SDK's frame-info holder: the session token its blobs are tagged with.
package com.alipay.zoloz.toyger.blob;

public final class FaceDataFrameInfo {
    public static String info_cache;
    public static String info_cache_bak;
}
