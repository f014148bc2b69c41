/*
 * Holds an ordered list of time segments, each with a start and end in milliseconds and a speed
 * divisor, and rejects lists whose segments overlap. Segment rejects a start that is not before
 * its end. The outer constructor checks that each segment begins at or after the previous one's
 * end. Equality and hashing delegate to the list, which uses Segment's field-by-field versions,
 * and the outer class writes its list to a Parcel through writeList.
 */
package media.metadata;

import app.util.Strings;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.ObjectUtils;

import common.Preconditions;

import mediaformat.MetadataFormat;
import mediaformat.MetadataWriter;

import java.util.Arrays;
import java.util.List;

import metadata.MetadataCatalog;

public final class SlowMotionMetadata implements MetadataCatalog.MetadataEntry {
    public final List<Segment> segments;

    public static final class Segment implements Parcelable {
        public final long startTimeMs;
        public final long endTimeMs;
        public final int speedDivisor;

        public Segment(long startTimeMs, long endTimeMs, int speedDivisor) {
            // A segment must have positive length: start 100 with end 100 fails because 100 < 100
            // is false, and the argument check rejects it.
            Preconditions.checkArgument(startTimeMs < endTimeMs);
            this.startTimeMs = startTimeMs;
            this.endTimeMs = endTimeMs;
            this.speedDivisor = speedDivisor;
        }

        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || Segment.class != o.getClass()) {
                return false;
            }
            Segment other = (Segment) o;
            return this.startTimeMs == other.startTimeMs && this.endTimeMs == other.endTimeMs && this.speedDivisor == other.speedDivisor;
        }

        public final int hashCode() {
            // Boxes the three fields into one array so Arrays.hashCode combines them in a fixed
            // order.
            return Arrays.hashCode(new Object[]{Long.valueOf(this.startTimeMs), Long.valueOf(this.endTimeMs), Integer.valueOf(this.speedDivisor)});
        }

        public final String toString() {
            return ObjectUtils.format("Segment: startTimeMs=%d, endTimeMs=%d, speedDivisor=%d", Long.valueOf(this.startTimeMs), Long.valueOf(this.endTimeMs), Integer.valueOf(this.speedDivisor));
        }

        @Override // android.os.Parcelable
        public final int describeContents() {
            return 0;
        }

        @Override // android.os.Parcelable
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.startTimeMs);
            dest.writeLong(this.endTimeMs);
            dest.writeInt(this.speedDivisor);
        }
    }

    public SlowMotionMetadata(List<Segment> segments) {
        // The list reference is kept exactly as passed in.
        this.segments = segments;
        // Segments must not overlap: each one starts at or after the previous one's end.
        boolean segmentsAreValid = true;
        if (!segments.isEmpty()) {
            // Because every segment ends after it starts, comparing each start with the previous
            // end also forces ascending order. For example, [0-100],[100-200] passes, but
            // [0-100],[50-150] fails at i = 1.
            long lastEndTimeMs = segments.get(0).endTimeMs;
            for (int i = 1; i < segments.size(); i++) {
                if (segments.get(i).startTimeMs < lastEndTimeMs) {
                    segmentsAreValid = false;
                    break;
                }
                lastEndTimeMs = segments.get(i).endTimeMs;
            }
        }
        // An empty list or a single segment skips the loop and passes.
        Preconditions.checkArgument(segmentsAreValid);
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || SlowMotionMetadata.class != o.getClass()) {
            return false;
        }
        SlowMotionMetadata otherMetadata = (SlowMotionMetadata) o;
        // List equality compares the sizes and then each pair of segments in order.
        return this.segments.equals(otherMetadata.segments);
    }

    public final String toString() {
        return Strings.newBuilder("SlowMotion: segments=").append(this.segments).toString();
    }

    public final int hashCode() {
        return this.segments.hashCode();
    }

    @Override
    public final MetadataFormat getFormat() {
        return null;
    }

    @Override
    public final void writeTo(MetadataWriter.ByteSink sink) {
    }

    @Override
    public final byte[] getBytes() {
        return null;
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int flags) {
        // writeList writes each Segment through Parcel's value writing, which uses Segment's
        // Parcelable form and its long, long, int field order.
        dest.writeList(this.segments);
    }
}
