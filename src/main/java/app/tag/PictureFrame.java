/*
 * Holds one embedded picture with its type, MIME type, description, dimensions, colour data and
 * raw bytes. read parses these from a DataReader in a fixed order, with each string and the byte
 * array prefixed by an int length. writeTo hands the bytes and type to a metadata sink, and
 * writeToParcel flattens every field in declaration order. equals and hashCode both cover all
 * eight fields.
 */
package app.tag;

import android.os.Parcel;

import app.util.Strings;

import data.DataReader;

import text.TextCharsets;

import mediaformat.MetadataFormat;
import mediaformat.MetadataWriter;

import metadata.MetadataCatalog;

import java.util.Arrays;

public final class PictureFrame implements MetadataCatalog.MetadataEntry {

    public final int pictureType;

    public final String mimeType;

    public final String description;

    public final int width;

    public final int height;

    public final int colorDepth;

    public final int colorCount;

    public final byte[] data;

    public PictureFrame(
            int pictureType,
            String mimeType,
            String description,
            int width,
            int height,
            int colorDepth,
            int colorCount,
            byte[] data) {
        this.pictureType = pictureType;
        this.mimeType = mimeType;
        this.description = description;
        this.width = width;
        this.height = height;
        this.colorDepth = colorDepth;
        this.colorCount = colorCount;
        this.data = data;
    }

    public static PictureFrame read(DataReader data) {
        int pictureType = data.readInt();
        // The MIME type is read as ASCII, while the description is read without an explicit
        // charset.
        String mimeType = data.readString(data.readInt(), TextCharsets.ASCII);
        String description = data.readString(data.readInt());
        int width = data.readInt();
        int height = data.readInt();
        int colorDepth = data.readInt();
        int colorCount = data.readInt();
        int pictureDataLength = data.readInt();
        byte[] pictureData = readPictureData(data, pictureDataLength);
        return new PictureFrame(pictureType, mimeType, description, width, height, colorDepth, colorCount, pictureData);
    }

    private static byte[] readPictureData(DataReader data, int length) {
        if (length < 0) {
            throw new IllegalArgumentException("Invalid picture data length: " + length);
        }
        // grow the buffer only as bytes are actually read, so a declared length never exceeds the data present
        byte[] buffer = new byte[Math.min(length, 8192)];
        int read = 0;
        while (read < length) {
            if (read == buffer.length) {
                // The doubling is done in long so it cannot overflow before Math.min caps it at
                // length; for a length of 20000 the buffer goes 8192, 16384, then 20000.
                buffer = Arrays.copyOf(buffer, (int) Math.min((long) length, 2L * buffer.length));
            }
            // Each pass fills the whole unfilled part of the current buffer, so after each pass
            // read equals buffer.length, and the loop ends when that reaches length; a length of 0
            // returns an empty array without reading.
            int count = buffer.length - read;
            data.readBytes(buffer, read, count);
            read += count;
        }
        return buffer;
    }

    @Override
    public byte[] getImageData() {
        return null;
    }

    @Override
    public MetadataFormat getMetadataFormat() {
        return null;
    }

    @Override
    public void writeTo(MetadataWriter.ByteSink output) {
        output.setArtworkData(data, pictureType);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PictureFrame other = (PictureFrame) obj;
        // Picture bytes compare by content, not by array identity.
        return pictureType == other.pictureType
                && mimeType.equals(other.mimeType)
                && description.equals(other.description)
                && width == other.width
                && height == other.height
                && colorDepth == other.colorDepth
                && colorCount == other.colorCount
                && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        // (17 * 31 + pictureType) * 31, then the remaining fields combined with factor 31
        int result = (pictureType + 527) * 31;
        result = Strings.combine(mimeType, result, 31);
        // Each field is added and then multiplied by 31, and the array hash of the data is added
        // last without a multiplier, so equal frames hash alike.
        result = ((((Strings.combine(description, result, 31) + width) * 31 + height) * 31 + colorDepth) * 31
                + colorCount) * 31;
        return Arrays.hashCode(data) + result;
    }

    @Override
    public String toString() {
        // Only the MIME type and description appear.
        return Strings.newBuilder("Picture: mimeType=").append(mimeType).append(", description=").append(description)
                .toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A reader of this parcel must take the fields back in this same order.
        dest.writeInt(pictureType);
        dest.writeString(mimeType);
        dest.writeString(description);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(colorDepth);
        dest.writeInt(colorCount);
        dest.writeByteArray(data);
    }

}
