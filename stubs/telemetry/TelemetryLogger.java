// Stand-in for the device-token SDK: a token per device and certify id, and a record of the events reported to it.
package telemetry;

import android.util.Log;

import java.util.UUID;

public final class TelemetryLogger {
    private static final String DEVICE = UUID.randomUUID().toString();

    /** Never null: "" for no certify id, else a token of this device for that id. */
    public static String getToken(String certifyId) {
        if (certifyId == null || certifyId.isEmpty()) {
            return "";
        }
        return UUID.nameUUIDFromBytes((DEVICE + certifyId).getBytes()).toString();
    }

    public static void update(int eventId, Object extra) {
        Log.d("TelemetryLogger", "update " + eventId);
    }

    public static void record(int eventId, Object extra) {
        Log.d("TelemetryLogger", "record " + eventId);
    }
}
