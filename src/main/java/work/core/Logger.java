/*
 * Logging front end with one process-wide instance. get() creates a LogcatLogger at Log.DEBUG on
 * first use unless set() has installed another, and both are synchronized so a swap is seen by all
 * threads. makeLogTag gives every tag a "WM-" prefix.
 */
package work.core;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A class that abstracts over the {@code android.util.Log}.
 */

public abstract class Logger {
    /**
     * Stays null until get() or set() assigns it; set(null) makes the next get() build a fresh
     * default logger.
     */
    private static Logger logger = null;

    public abstract void debug(@NonNull String tag, @NonNull String message, Throwable... throwables);

    public abstract void error(@NonNull String tag, @NonNull String message, Throwable... throwables);

    public abstract void info(@NonNull String tag, @NonNull String message, Throwable... throwables);

    public abstract void verbose(@NonNull String tag, Throwable... throwables);

    public abstract void warning(@NonNull String tag, @NonNull String message, Throwable... throwables);

    public static synchronized Logger get() {
        if (logger == null) {
            logger = new LogcatLogger(Log.DEBUG);
        }
        return logger;
    }

    public static synchronized void set(@Nullable Logger logger) {
        Logger.logger = logger;
    }

    /**
     * A name of 20 characters or more is cut to its first 20, so a tag never exceeds 23
     * characters. "InputMerger" becomes "WM-InputMerger", and a 25-character name keeps only its
     * first 20.
     */
    public static String makeLogTag(@NonNull String name) {
        int suffixLength = name.length();
        StringBuilder sb = new StringBuilder(23);
        sb.append("WM-");
        if (suffixLength >= 20) {
            name = name.substring(0, 20);
        }
        sb.append(name);
        return sb.toString();
    }

    public static final class LogcatLogger extends Logger {
        /**
         * Each method logs only when this level is at or below the Log priority of that method. At
         * Log.DEBUG (3), verbose (2) is dropped, while debug, info, warning and error pass.
         */
        private int loggingLevel;

        public LogcatLogger(int loggingLevel) {
            this.loggingLevel = loggingLevel;
        }

        @Override
        public final void debug(@NonNull String tag, @NonNull String message, Throwable... throwables) {
            if (this.loggingLevel <= Log.DEBUG) {
                // Only the first throwable is passed to Log; any further ones are ignored.
                if (throwables.length >= 1) {
                    Log.d(tag, message, throwables[0]);
                    return;
                }
                Log.d(tag, message);
            }
        }

        @Override
        public final void error(@NonNull String tag, @NonNull String message, Throwable... throwables) {
            if (this.loggingLevel <= Log.ERROR) {
                if (throwables.length >= 1) {
                    Log.e(tag, message, throwables[0]);
                    return;
                }
                Log.e(tag, message);
            }
        }

        @Override
        public final void info(@NonNull String tag, @NonNull String message, Throwable... throwables) {
            if (this.loggingLevel <= Log.INFO) {
                if (throwables.length >= 1) {
                    Log.i(tag, message, throwables[0]);
                    return;
                }
                Log.i(tag, message);
            }
        }

        @Override
        public final void verbose(@NonNull String tag, Throwable... throwables) {
            // verbose takes no message parameter and always writes the same fixed text, with or
            // without a throwable.
            if (this.loggingLevel <= Log.VERBOSE) {
                if (throwables.length >= 1) {
                    Log.v(tag, "Rescheduling alarm that keeps track of force-stops.", throwables[0]);
                    return;
                }
                Log.v(tag, "Rescheduling alarm that keeps track of force-stops.");
            }
        }

        @Override
        public final void warning(@NonNull String tag, @NonNull String message, Throwable... throwables) {
            if (this.loggingLevel <= Log.WARN) {
                if (throwables.length >= 1) {
                    Log.w(tag, message, throwables[0]);
                    return;
                }
                Log.w(tag, message);
            }
        }
    }
}
