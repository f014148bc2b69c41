// Stand-in for the location SDK's TencentLocationRequest. Only the interval (ms) acts: the stand-in
// always asks Android's GPS provider, with no request levels, indoor mode or direction.
package com.tencent.map.geolocation;

public class TencentLocationRequest {
    private long interval;

    public static TencentLocationRequest create() { return new TencentLocationRequest(); }

    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public long getInterval() { return interval; }

    public TencentLocationRequest setRequestLevel(int level) { return this; }

    public TencentLocationRequest setAllowGPS(boolean allow) { return this; }

    public TencentLocationRequest setIndoorLocationMode(boolean indoor) { return this; }

    public TencentLocationRequest setAllowDirection(boolean allow) { return this; }
}
