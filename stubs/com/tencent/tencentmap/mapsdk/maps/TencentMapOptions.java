// Stand-in for the map SDK's TencentMapOptions: the stand-in map takes no creation options.
package com.tencent.tencentmap.mapsdk.maps;

public class TencentMapOptions {
}
