package work.core;

/**
 * The types of networks that influence whether work is eligible to be run.
 *
 */

public enum NetworkType {
    /**
     * A {@link WorkRequest} type that indicates that the job does not have any
     * network requirements.
     */
    NOT_REQUIRED,

    /**
     * A {@link WorkRequest} type that indicates that the job requires network
     * connectivity.
     */
    CONNECTED,

    /**
     * A {@link WorkRequest} type that indicates that the job requires an
     * un-metered network connection.
     */
    UNMETERED,

    /**
     * A {@link WorkRequest} type that indicates that the job requires a
     * non-roaming network connection.
     */
    NOT_ROAMING,

    /**
     * A {@link WorkRequest} type that indicates that the job requires a
     * metered network connection.
     */
    METERED,

    /**
     * A {@link WorkRequest} type that indicates that the job requires a
     * temporarily un-metered network connection.
     */
    TEMPORARILY_UNMETERED
}
