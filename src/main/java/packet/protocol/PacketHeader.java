package packet.protocol;

import app.faceverify.FaceUtils;

/**
 * Wraps one 8-byte array. Setters change it in place, and getBytes hands out that same array.
 */
public final class PacketHeader {
    private byte[] bytes;

    public static final class Builder {
        /**
         * Every call mutates one shared header, and build returns that same instance. Using the
         * builder again after build changes the header already returned.
         */
        private PacketHeader header = new PacketHeader();

        public final Builder withFlag(boolean value) {
            this.header.setFlag(value);
            return this;
        }

        public final Builder withIndex(short index) {
            this.header.setIndex(index);
            return this;
        }

        public final Builder clearFlag() {
            this.header.clearFlag();
            return this;
        }

        public final Builder withOffset(short offset) {
            this.header.setOffset(offset);
            return this;
        }

        public final Builder withLength(byte length) {
            this.header.setLength(length);
            return this;
        }

        public final Builder resetSequence() {
            this.header.resetSequence();
            return this;
        }

        public final PacketHeader build() {
            return this.header;
        }
    }

    public final void setLength(byte length) {
        byte[] data = this.bytes;
        // Byte 3 holds the length.
        data[3] = length;
    }

    public final void resetSequence() {
        byte[] data = this.bytes;
        // Byte 2 holds the sequence.
        data[2] = 0;
    }

    // Sets or clears bit 0x10 of the second header byte.
    public final void setFlag(boolean value) {
        byte[] data = this.bytes;
        byte current = data[1];
        data[1] = (byte) (value ? current | 0x10 : current & ~0x10);
    }

    // Clears bit 0x20 of the second header byte.
    public final void clearFlag() {
        byte[] data = this.bytes;
        data[1] = (byte) (data[1] & ~0x20);
    }

    public final void setIndex(short shortIndex) {
        // The index fills bytes 6 and 7, in the order shortToBytes returns them.
        byte[] byteIndex = FaceUtils.shortToBytes(shortIndex);
        byte[] data = this.bytes;
        data[6] = byteIndex[0];
        data[7] = byteIndex[1];
    }

    public final void setOffset(short shortOffset) {
        // The offset fills bytes 4 and 5, in the order shortToBytes returns them.
        byte[] byteOffset = FaceUtils.shortToBytes(shortOffset);
        byte[] data = this.bytes;
        data[4] = byteOffset[0];
        data[5] = byteOffset[1];
    }

    public PacketHeader() {
        byte[] data = new byte[8];
        // Byte 1 starts as 2: type nibble 2, with flag bits 0x10 and 0x20 both clear.
        data[0] = -86;
        data[1] = 2;
        data[2] = 0;
        data[3] = 0;
        data[4] = 0;
        data[5] = 0;
        data[6] = 0;
        data[7] = 0;
        this.bytes = data;
    }

    public final byte[] getBytes() {
        return this.bytes;
    }

    public final byte getType() {
        // The type is the low nibble of byte 1. The flags use bits 0x10 and 0x20 of the same byte,
        // so flag setters leave the type unchanged.
        return (byte) (this.bytes[1] & 0xf);
    }

    public final byte getLength() {
        return this.bytes[3];
    }

    public final byte getSequence() {
        return this.bytes[2];
    }

    public final boolean isFlag() {
        return (this.bytes[1] & 0x10) == 16;
    }

    public final boolean isAltFlag() {
        return (this.bytes[1] & 0x20) == 32;
    }

    public final String toString() {
        return FaceUtils.bytesToHexSpaced(this.bytes);
    }

    /**
     * The array is kept as given with no length check. Fewer than 8 bytes makes the setters and
     * getters throw. Packet always passes exactly 8.
     */
    public PacketHeader(byte[] byteHeader) {
        this.bytes = byteHeader;
    }
}
