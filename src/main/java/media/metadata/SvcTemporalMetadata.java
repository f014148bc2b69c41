/*
 * Pairs a float capture frame rate with an int temporal layer count. Both fields drive equality
 * and the hash, and writeToParcel writes the float and then the int.
 */
package media.metadata;

import app.util.Strings;

import android.os.Parcel;

import mediaformat.MetadataFormat;
import mediaformat.MetadataWriter;

import metadata.MetadataCatalog;

public final class SvcTemporalMetadata implements MetadataCatalog.MetadataEntry {
    public final float captureFrameRate;
    public final int svcTemporalLayerCount;

    public SvcTemporalMetadata(float captureFrameRate, int svcTemporalLayerCount) {
        this.captureFrameRate = captureFrameRate;
        this.svcTemporalLayerCount = svcTemporalLayerCount;
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || SvcTemporalMetadata.class != o.getClass()) {
            return false;
        }
        SvcTemporalMetadata otherMetadata = (SvcTemporalMetadata) o;
        // Both fields must match exactly; the float is compared with plain ==, with no tolerance.
        return this.captureFrameRate == otherMetadata.captureFrameRate && this.svcTemporalLayerCount == otherMetadata.svcTemporalLayerCount;
    }

    public final int hashCode() {
        // The float's hash comes from its bit pattern. For example, rate 30.0f with count 2 gives
        // (hash of 30.0f + 527) * 31 + 2.
        return ((Float.valueOf(this.captureFrameRate).hashCode() + 527) * 31) + this.svcTemporalLayerCount;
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

    public final String toString() {
        // Prints both fields after a fixed prefix, comma-separated.
        return Strings.newBuilder("smta: captureFrameRate=").append(this.captureFrameRate).append(", svcTemporalLayerCount=").append(this.svcTemporalLayerCount).toString();
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int flags) {
        // Parcel order is the float first, then the int.
        dest.writeFloat(this.captureFrameRate);
        dest.writeInt(this.svcTemporalLayerCount);
    }
}
