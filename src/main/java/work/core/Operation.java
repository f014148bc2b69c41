package work.core;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

/**
 * An asynchronous operation that may succeed or fail.
 */
public interface Operation {

    /**
     * An {@code Operation}'s current state.
     */
    abstract class State {
        /**
         * Package-private, so subclasses can only be declared in this package.
         */
        State() {
        }

        /**
         * The State of an {@code Operation} that is currently in-progress.
         */
        public static final class InProgress extends State {
            InProgress() {
            }

            @NonNull
            @Override
            public final String toString() {
                return "IN_PROGRESS";
            }
        }

        /**
         * The State of an {@code Operation} that finished successfully.
         */
        public static final class Success extends State {
            /**
             * Private, so SUCCESS below is the only instance and can be compared by identity.
             */
            private Success() {
            }

            @NonNull
            @Override
            public final String toString() {
                return "SUCCESS";
            }
        }

        /**
         * The State of an {@code Operation} that finished unsuccessfully.
         */
        public static final class Failure extends State {
            private final Throwable throwable;

            /**
             * Create a new {@code FAILED} state with a
             * {@link Throwable} indicating the reason for failure.
             *
             * @param throwable a {@link Throwable} indicating the reason for failure
             */
            public Failure(@NonNull Throwable throwable) {
                this.throwable = throwable;
            }

            /**
             * @return The {@link Throwable} indicating the reason for failure
             */
            @NonNull
            public final Throwable getThrowable() {
                return throwable;
            }

            @NonNull
            @Override
            public final String toString() {
                // A throwable without a message prints as "FAILURE (null)".
                return String.format("FAILURE (%s)", throwable.getMessage());
            }
        }
    }

    /**
     * {@code Operations} that are done and succeeded return this.
     */
    @SuppressLint("SyntheticAccessor")
    State.Success SUCCESS = new State.Success();

    /**
     * {@code Operations} that are not done processing return this.
     */
    @SuppressLint("SyntheticAccessor")
    State.InProgress IN_PROGRESS = new State.InProgress();
}
