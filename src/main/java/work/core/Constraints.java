/*
 * Holds the conditions a piece of work waits for: network type, charging, battery, storage, idle
 * state and content-URI triggers with their delays. The Builder sets only the network type and
 * charging; the other flags start false and both delays start at -1. Setters can change any field
 * afterwards, so an instance is mutable. equals and hashCode cover the same eight fields.
 */
package work.core;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

public final class Constraints {
    /**
     * One shared instance; a setter called on it changes what every holder of NONE sees.
     */
    public static final Constraints NONE;

    private boolean requiresBatteryNotLow;
    private boolean requiresCharging;
    private boolean requiresDeviceIdle;
    private boolean requiresStorageNotLow;

    /*
     * Holds System services provided constraints
     */
    private NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;

    /**
     * -1 means no delay has been set; only the setters change these values.
     */
    private long contentTriggerUpdateDelayMillis = -1L;
    private long contentTriggerMaxDelayMillis = -1L;
    private ContentUriTriggers contentUriTriggers = new ContentUriTriggers();

    public Constraints() {
    }

    /**
     * Defaults are no network requirement, no charging requirement and an empty trigger set, which
     * is exactly what NONE is built from.
     */
    public static final class Builder {
        /*
         * Holds System services provided constraints.
         */
        NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;
        boolean requiresCharging = false;

        /*
         * Holds internal constraints.
         */
        ContentUriTriggers contentUriTriggers = new ContentUriTriggers();

        public final Builder setRequiredNetworkType(NetworkType networkType) {
            this.requiredNetworkType = networkType;
            return this;
        }

        public final Builder setRequiresCharging(boolean value) {
            this.requiresCharging = value;
            return this;
        }

        /**
         * Creates a {@link Constraints} object with the specified
         * parameters.
         *
         * @return A new {@link Constraints} object
         */
        public final Constraints build() {
            return new Constraints(this);
        }
    }

    @Override
    public final boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes with getClass, not instanceof, means a subclass instance is never
        // equal to a plain Constraints.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Constraints that = (Constraints) o;
        if (requiresBatteryNotLow != that.requiresBatteryNotLow) {
            return false;
        }

        if (requiresCharging != that.requiresCharging) {
            return false;
        }

        if (requiresDeviceIdle != that.requiresDeviceIdle) {
            return false;
        }

        if (requiresStorageNotLow != that.requiresStorageNotLow) {
            return false;
        }

        if (contentTriggerUpdateDelayMillis != that.contentTriggerUpdateDelayMillis) {
            return false;
        }

        if (contentTriggerMaxDelayMillis != that.contentTriggerMaxDelayMillis) {
            return false;
        }

        if (requiredNetworkType != that.requiredNetworkType) {
            return false;
        }
        return contentUriTriggers.equals(that.contentUriTriggers);
    }

    @Override
    public final int hashCode() {
        // This uses the same fields as equals, so equal instances hash alike. Each long is folded
        // as its high half XOR its low half: -1L gives 0xFFFFFFFF00000000, whose low 32 bits cast
        // to the int 0.
        int result = requiredNetworkType.hashCode();
        result = 31 * result + (requiresBatteryNotLow ? 1 : 0);
        result = 31 * result + (requiresCharging ? 1 : 0);
        result = 31 * result + (requiresDeviceIdle ? 1 : 0);
        result = 31 * result + (requiresStorageNotLow ? 1 : 0);
        result = 31 * result + (int) (contentTriggerUpdateDelayMillis ^ (contentTriggerUpdateDelayMillis >>> 32));
        result = 31 * result + (int) (contentTriggerMaxDelayMillis ^ (contentTriggerMaxDelayMillis >>> 32));
        result = 31 * result + contentUriTriggers.hashCode();
        return result;
    }

    Constraints(Builder builder) {
        Objects.requireNonNull(builder);
        requiresBatteryNotLow = false;
        int currentApiLevel = Build.VERSION.SDK_INT;
        requiresCharging = builder.requiresCharging;
        requiredNetworkType = builder.requiredNetworkType;
        requiresDeviceIdle = false;
        requiresStorageNotLow = false;
        // Triggers are taken from the builder only on API level N (24) and higher. Below that the
        // field keeps the new empty ContentUriTriggers from its initializer, so a Builder-made
        // instance never carries triggers there.
        if (currentApiLevel >= Build.VERSION_CODES.N) {
            contentUriTriggers = builder.contentUriTriggers;
            contentTriggerUpdateDelayMillis = -1;
            contentTriggerMaxDelayMillis = -1;
        }
    }

    /**
     * This copies the four flags and the network type and shares the same ContentUriTriggers
     * object with other. The two delays are not copied and keep the field defaults of -1.
     */
    public Constraints(@NonNull Constraints other) {
        requiresBatteryNotLow = other.requiresBatteryNotLow;
        requiresCharging = other.requiresCharging;
        requiredNetworkType = other.requiredNetworkType;
        requiresDeviceIdle = other.requiresDeviceIdle;
        requiresStorageNotLow = other.requiresStorageNotLow;
        contentUriTriggers = other.contentUriTriggers;
    }

    @NonNull
    public final ContentUriTriggers getContentUriTriggers() {
        return contentUriTriggers;
    }

    @NonNull
    public final NetworkType getRequiredNetworkType() {
        return requiredNetworkType;
    }

    public final long getContentTriggerUpdateDelayMillis() {
        return contentTriggerUpdateDelayMillis;
    }

    public final long getContentTriggerMaxDelayMillis() {
        return contentTriggerMaxDelayMillis;
    }

    /**
     * True only when at least one trigger is present; an empty trigger set counts as none.
     */
    public final boolean hasContentUriTriggers() {
        return contentUriTriggers.size() > 0;
    }

    public final boolean isRequiresDeviceIdle() {
        return requiresDeviceIdle;
    }

    public final boolean isRequiresBatteryNotLow() {
        return requiresBatteryNotLow;
    }

    public final boolean isRequiresCharging() {
        return requiresCharging;
    }

    public final boolean isRequiresStorageNotLow() {
        return requiresStorageNotLow;
    }

    public final void setContentUriTriggers(@NonNull ContentUriTriggers contentUriTriggers) {
        this.contentUriTriggers = contentUriTriggers;
    }

    public final void setRequiredNetworkType(@NonNull NetworkType networkType) {
        this.requiredNetworkType = networkType;
    }

    public final void setRequiresDeviceIdle(boolean requiresDeviceIdle) {
        this.requiresDeviceIdle = requiresDeviceIdle;
    }

    public final void setRequiresBatteryNotLow(boolean requiresBatteryNotLow) {
        this.requiresBatteryNotLow = requiresBatteryNotLow;
    }

    public final void setRequiresCharging(boolean requiresCharging) {
        this.requiresCharging = requiresCharging;
    }

    public final void setRequiresStorageNotLow(boolean requiresStorageNotLow) {
        this.requiresStorageNotLow = requiresStorageNotLow;
    }

    public final void setContentTriggerUpdateDelayMillis(long durationMillis) {
        contentTriggerUpdateDelayMillis = durationMillis;
    }

    public final void setContentTriggerMaxDelayMillis(long durationMillis) {
        contentTriggerMaxDelayMillis = durationMillis;
    }

    static {
        // NONE is built through the Builder, so on API level N and higher it holds that builder's
        // own empty trigger set.
        NONE = new Constraints(new Builder());
    }
}
