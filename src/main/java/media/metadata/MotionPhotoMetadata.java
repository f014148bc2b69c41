/*
 * Records where a photo and a video sit inside one file as five longs: the photo's start and size,
 * a photo presentation timestamp, and the video's start and size. Equality compares all five with
 * ==, and hashCode folds them in the same order with the 31-multiplier scheme. writeToParcel
 * writes them as five longs in declaration order, and any reader must follow that order.
 */
package media.metadata;

import app.util.Strings;

import android.os.Parcel;

import mediaformat.MetadataFormat;
import mediaformat.MetadataWriter;

import app.faceverify.FaceUtils;

import metadata.MetadataCatalog;

public final class MotionPhotoMetadata implements MetadataCatalog.MetadataEntry {
    public final long photoStartPosition;
    public final long photoSize;
    public final long photoPresentationTimestampUs;
    public final long videoStartPosition;
    public final long videoSize;

    public MotionPhotoMetadata(long photoStartPosition, long photoSize, long photoPresentationTimestampUs, long videoStartPosition, long videoSize) {
        this.photoStartPosition = photoStartPosition;
        this.photoSize = photoSize;
        this.photoPresentationTimestampUs = photoPresentationTimestampUs;
        this.videoStartPosition = videoStartPosition;
        this.videoSize = videoSize;
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || MotionPhotoMetadata.class != o.getClass()) {
            return false;
        }
        MotionPhotoMetadata otherMetadata = (MotionPhotoMetadata) o;
        // Two entries are equal only when every one of the five values matches exactly.
        return this.photoStartPosition == otherMetadata.photoStartPosition && this.photoSize == otherMetadata.photoSize && this.photoPresentationTimestampUs == otherMetadata.photoPresentationTimestampUs && this.videoStartPosition == otherMetadata.videoStartPosition && this.videoSize == otherMetadata.videoSize;
    }

    public final int hashCode() {
        // Starts from 527 (17 * 31) plus the first field's hash. For each next field it multiplies
        // by 31 and adds that field's hash, so the same values held in different fields usually
        // hash differently.
        return ((((((((FaceUtils.hashLong(this.photoStartPosition) + 527) * 31) + FaceUtils.hashLong(this.photoSize)) * 31) + FaceUtils.hashLong(this.photoPresentationTimestampUs)) * 31) + FaceUtils.hashLong(this.videoStartPosition)) * 31) + FaceUtils.hashLong(this.videoSize);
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
        // Lists all five fields by name after a fixed prefix, separated by commas.
        return Strings.newBuilder("Motion photo metadata: photoStartPosition=").append(this.photoStartPosition).append(", photoSize=").append(this.photoSize).append(", photoPresentationTimestampUs=").append(this.photoPresentationTimestampUs).append(", videoStartPosition=").append(this.videoStartPosition).append(", videoSize=").append(this.videoSize).toString();
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int flags) {
        // This field order is the order inside the Parcel; changing it breaks anything that reads
        // these five longs back.
        dest.writeLong(this.photoStartPosition);
        dest.writeLong(this.photoSize);
        dest.writeLong(this.photoPresentationTimestampUs);
        dest.writeLong(this.videoStartPosition);
        dest.writeLong(this.videoSize);
    }
}
