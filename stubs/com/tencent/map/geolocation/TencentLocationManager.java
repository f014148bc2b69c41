// Stand-in for the location SDK's TencentLocationManager: takes its fixes from Android's own
// LocationManager (GPS provider) and hands each on as a TencentLocation with error 0.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;

public class TencentLocationManager {
    /** Request results: 0 started; 1 the user has not agreed to the privacy terms; 2 no location permission. */
    private static boolean userAgreePrivacy;
    private static TencentLocationManager instance;

    private final Context context;
    private final LocationManager locationManager;
    private final Map<TencentLocationListener, LocationListener> requests = new HashMap<>();

    private TencentLocationManager(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static void setUserAgreePrivacy(boolean agree) { userAgreePrivacy = agree; }

    /** One instance per application. */
    public static synchronized TencentLocationManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) instance = new TencentLocationManager(application);
        return instance;
    }

    /** Fixes at most every interval ms, on the calling thread's looper, until removeUpdates. */
    public int requestLocationUpdates(TencentLocationRequest request, TencentLocationListener listener) {
        return request(listener, request.getInterval(), Looper.myLooper(), false);
    }

    /** The next fix only. */
    public int requestSingleFreshLocation(TencentLocationRequest request, TencentLocationListener listener, Looper looper) {
        return request(listener, 0, looper, true);
    }

    public void removeUpdates(TencentLocationListener listener) {
        LocationListener forwarder = requests.remove(listener);
        if (forwarder != null) locationManager.removeUpdates(forwarder);
    }

    private int request(TencentLocationListener listener, long interval, Looper looper, boolean once) {
        if (!userAgreePrivacy) return 1;
        removeUpdates(listener);
        LocationListener forwarder = location -> {
            if (once) removeUpdates(listener);
            listener.onLocationChanged(new TencentLocation(location), 0, "");
        };
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0f, forwarder, looper);
        } catch (SecurityException e) {
            return 2;
        }
        requests.put(listener, forwarder);
        return 0;
    }
}
