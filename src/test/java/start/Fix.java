/*
 * Reports one GPS fix to Robolectric's LocationManager from "lat lon", with a 5 m accuracy and
 * stamped with the current wall-clock and elapsed-realtime times.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

/** A location fix from the device's GPS: "!Fix lat lon". */
public class Fix implements Step {
    @Override
    public void run(App app, String args) {
        // Two numbers are needed: fewer parts throw ArrayIndexOutOfBoundsException, and text that
        // is not a number throws NumberFormatException.
        String[] part = args.split("\\s+");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(part[0]));
        location.setLongitude(Double.parseDouble(part[1]));
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }
}
