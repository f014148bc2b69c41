package app.media.stream;

import app.media.manifest.UriRange;

/**
 * Maps segment numbers to times, durations and URLs for one track. Time values are in
 * microseconds.
 */
public interface SegmentIndex {
    long getAvailableSegmentCount(long periodDurationUs, long nowUnixTimeUs);

    long getFirstSegmentNum();

    long getLastSegmentNum(long periodDurationUs, long nowUnixTimeUs);

    long getSegmentDurationUs(long segmentNum, long periodDurationUs);

    long getSegmentEndTimeUs(long segmentNum);

    long getSegmentNum(long segmentNum, long periodDurationUs);

    long getSegmentNumAtTimeUs(long timeUs, long periodDurationUs);

    UriRange getSegmentUrl(long segmentNum);

    long getTimeUs(long segmentNum);

    boolean isExplicit();
}
