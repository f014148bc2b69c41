package com.veldavan.face.log;

import android.util.Log;

/**
 * The SDK's event log. Each event is written to logcat at once under the tag "RecordService", as
 * "event key=value ...". Levels 1 to 4 map to verbose, debug, info and warn.
 */
public final class RecordService {
    /** Set when the protocol turns on log upload (LOG_UPLOAD 1); read before each flush. */
    public static boolean NEED_FILE_LOG = false;

    private static final RecordService INSTANCE = new RecordService();

    public static RecordService getInstance() {
        return INSTANCE;
    }

    public static String getStackTraceString(Throwable t) {
        return Log.getStackTraceString(t);
    }

    /**
     * kv holds key, value pairs; an odd last key is written with an empty value.
     */
    public void recordEvent(int level, String event, String... kv) {
        StringBuilder line = new StringBuilder(String.valueOf(event));
        for (int i = 0; kv != null && i < kv.length; i += 2) {
            line.append(' ').append(kv[i]).append('=').append(i + 1 < kv.length ? kv[i + 1] : "");
        }
        int priority = level <= 1 ? Log.VERBOSE : level == 2 ? Log.DEBUG : level == 3 ? Log.INFO : Log.WARN;
        Log.println(priority, "RecordService", line.toString());
    }

    /** Records whether the session's log is kept for upload (NEED_FILE_LOG), once the protocol says so. */
    public void initLogEnv() {
        recordEvent(2, "logEnv", "fileLog", String.valueOf(NEED_FILE_LOG));
    }

    /** Records an event of the given id for the current session. */
    public void recordEventCustomZimId(String eventId) {
        recordEvent(2, "customZimId", "id", eventId);
    }

    public void recordException(Throwable t) {
        recordEvent(4, "exception", "msg", getStackTraceString(t));
    }

    /**
     * Events are written when recorded, so there is nothing held back to write here; the call
     * only marks the point in the log.
     */
    public void flush(boolean force) {
        recordEvent(1, "flush", "force", String.valueOf(force), "fileLog", String.valueOf(NEED_FILE_LOG));
    }
}
