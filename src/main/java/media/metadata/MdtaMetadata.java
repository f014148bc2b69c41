/*
 * Carries one keyed metadata entry: a string key, a raw byte value and two int indicators.
 * Equality and hashing cover all four fields, with the value compared by content. writeToParcel
 * writes the fields in declaration order, so a reader must take them back as string, byte array,
 * int, int.
 */
package media.metadata;

import app.util.Strings;

import android.os.Parcel;

import mediaformat.MetadataFormat;
import mediaformat.MetadataWriter;

import metadata.MetadataCatalog;

import java.util.Arrays;

public final class MdtaMetadata implements MetadataCatalog.MetadataEntry {
    public final String key;
    public final byte[] value;
    public final int typeIndicator;
    public final int localeIndicator;

    public MdtaMetadata(String key, byte[] value, int typeIndicator, int localeIndicator) {
        this.key = key;
        this.value = value;
        this.typeIndicator = typeIndicator;
        this.localeIndicator = localeIndicator;
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || MdtaMetadata.class != o.getClass()) {
            return false;
        }
        MdtaMetadata otherMdta = (MdtaMetadata) o;
        // Arrays.equals compares the value bytes by content, so two entries holding separate but
        // equal arrays match. A null key on this side throws NullPointerException here.
        return this.key.equals(otherMdta.key) && Arrays.equals(this.value, otherMdta.value) && this.typeIndicator == otherMdta.typeIndicator && this.localeIndicator == otherMdta.localeIndicator;
    }

    public final int hashCode() {
        int hash = Strings.combine(this.key, 527, 31);
        // The seed 527 is 17 * 31. Each later field is added to the running sum, which is then
        // multiplied by 31, covering the same fields equals compares.
        return ((((Arrays.hashCode(this.value) + hash) * 31) + this.typeIndicator) * 31) + this.localeIndicator;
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
        // Only the key is printed; the value bytes and both indicators are left out of the text.
        return Strings.newBuilder("mdta: key=").append(this.key).toString();
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeByteArray(this.value);
        dest.writeInt(this.typeIndicator);
        dest.writeInt(this.localeIndicator);
    }
}
