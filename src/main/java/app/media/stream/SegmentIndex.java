package app.media.stream;

import app.media.manifest.UriRange;

/**
 * Maps segment numbers to times, durations and URLs for one track. Time values are in
 * microseconds.
 */
public interface SegmentIndex {
    long getNextSegmentAvailableTimeUs(long periodDurationUs, long nowUnixTimeUs);

    long getFirstSegmentNum();

    long getAvailableSegmentCount(long periodDurationUs, long nowUnixTimeUs);

    long getFirstAvailableSegmentNum(long periodDurationUs, long nowUnixTimeUs);

    long getSegmentCount(long periodDurationUs);

    long getDurationUs(long segmentNum, long periodDurationUs);

    long getSegmentNumAtTimeUs(long timeUs, long periodDurationUs);

    UriRange getSegmentUrl(long segmentNum);

    long getTimeUs(long segmentNum);

    boolean isExplicit();
}
