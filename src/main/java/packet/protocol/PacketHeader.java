/*
 * Wraps an 8-byte array and reads or writes fields at fixed places in it. Byte 1 holds a type in
 * its low four bits plus the ack and 0x20 flag bits, byte 2 a sequence, byte 3 a status, bytes 4–5
 * a payload length and bytes 6–7 a CRC. The Builder edits one default header in place, and build
 * returns that same instance, so further builder calls change a header already handed out.
 * Accessors index the array directly, so a header built from fewer than 8 bytes can throw.
 */
package packet.protocol;

import app.faceverify.FaceUtils;

public final class PacketHeader {
    private byte[] bytes;

    public static final class Builder {
        /**
         * There is one header per builder; each method edits it and returns the builder for
         * chaining.
         */
        private PacketHeader header = new PacketHeader();

        public final Builder withAck(boolean value) {
            this.header.setAck(value);
            return this;
        }

        public final Builder withCrc(short crc) {
            this.header.setCrc(crc);
            return this;
        }

        public final Builder clearFlag() {
            this.header.clearFlag();
            return this;
        }

        public final Builder withPayloadLength(short payloadLength) {
            this.header.setPayloadLength(payloadLength);
            return this;
        }

        public final Builder withStatus(byte status) {
            this.header.setStatus(status);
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

    public final void setStatus(byte status) {
        // Byte 3 holds the status.
        this.bytes[3] = status;
    }

    public final void resetSequence() {
        // The sequence lives in byte 2, and resetting writes zero there.
        this.bytes[2] = 0;
    }

    // Sets or clears bit 0x10 of the second header byte, which marks an ACK.
    public final void setAck(boolean value) {
        byte[] data = this.bytes;
        byte current = data[1];
        // For example, byte 0x02 with value true becomes 0x12, and false on 0x12 gives back 0x02;
        // the other bits are kept.
        data[1] = (byte) (value ? current | 0x10 : current & ~0x10);
    }

    // Clears bit 0x20 of the second header byte.
    public final void clearFlag() {
        byte[] data = this.bytes;
        data[1] = (byte) (data[1] & ~0x20);
    }

    public final void setCrc(short crc) {
        // The CRC16 of the payload fills bytes 6 and 7, in the order shortToBytes returns them.
        byte[] crcBytes = FaceUtils.shortToBytes(crc);
        byte[] data = this.bytes;
        data[6] = crcBytes[0];
        data[7] = crcBytes[1];
    }

    public final void setPayloadLength(short payloadLength) {
        // The payload length fills bytes 4 and 5, in the order shortToBytes returns them.
        byte[] lengthBytes = FaceUtils.shortToBytes(payloadLength);
        byte[] data = this.bytes;
        data[4] = lengthBytes[0];
        data[5] = lengthBytes[1];
    }

    public PacketHeader() {
        // Byte 0 is set to -86 and byte 1 to 2, so getType reads 2 with the ack and 0x20 bits
        // clear; all other bytes start at zero.
        byte[] data = new byte[8];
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
        // Returns the live array, so writes through it change this header.
        return this.bytes;
    }

    public final byte getType() {
        // Takes the low nibble of byte 1: the default 0x02 gives 2, and setting ack (0x12) still
        // gives 2.
        return (byte) (this.bytes[1] & 0xf);
    }

    public final byte getStatus() {
        return this.bytes[3];
    }

    public final byte getSequence() {
        return this.bytes[2];
    }

    public final boolean isAck() {
        // The mask keeps only bit 0x10, so comparing the result with 16 tests just that bit.
        return (this.bytes[1] & 0x10) == 16;
    }

    public final boolean isAltFlag() {
        return (this.bytes[1] & 0x20) == 32;
    }

    public final String toString() {
        return FaceUtils.bytesToHexSpaced(this.bytes);
    }

    public PacketHeader(byte[] byteHeader) {
        // Keeps the caller's array with no copy and no length check; other methods index it up to
        // position 7.
        this.bytes = byteHeader;
    }
}
