package mediaformat;

/**
 * Collects what metadata entries write about a media item.
 */
public final class MetadataWriter {

    /** Takes the artwork an entry hands on: the picture bytes and the picture type. */
    public static final class ByteSink {
        public byte[] artworkData;
        public int artworkDataType;

        public ByteSink setArtworkData(byte[] data, int pictureType) {
            this.artworkData = data;
            this.artworkDataType = pictureType;
            return this;
        }
    }
}
