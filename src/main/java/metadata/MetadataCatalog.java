package metadata;

import android.os.Parcelable;

import mediaformat.MetadataFormat;
import mediaformat.MetadataWriter;

/**
 * Catalog of media metadata. Each entry answers under both spellings of its members; an entry
 * that carries no wrapped format, bytes or artwork keeps the defaults.
 */
public final class MetadataCatalog {

    public interface MetadataEntry extends Parcelable {
        default MetadataFormat getFormat() {
            return null;
        }

        default MetadataFormat getMetadataFormat() {
            return null;
        }

        default byte[] getBytes() {
            return null;
        }

        default byte[] getImageData() {
            return null;
        }

        default void writeTo(MetadataWriter.ByteSink sink) {
        }
    }
}
