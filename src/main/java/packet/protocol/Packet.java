/*
 * Joins a fixed 8-byte header with an optional TLV body, either from parts or split out of
 * received bytes, and flattens them back into one array.
 */
package packet.protocol;

import app.util.Strings;

import java.util.Arrays;

public final class Packet {
    private PacketHeader header;
    private TlvBuffer value;

    public Packet(PacketHeader packetHeader, TlvBuffer tlvBuffer) {
        this.value = tlvBuffer;
        this.header = packetHeader;
    }

    public final PacketHeader getHeader() {
        return this.header;
    }

    public final TlvBuffer getValue() {
        return this.value;
    }

    /**
     * Header-only form: value stays null, and toBytes and toString both handle that case.
     */
    public Packet(PacketHeader packetHeader) {
        this.header = packetHeader;
    }

    public final byte[] toBytes() {
        // A null or empty body returns the header's own array rather than a copy, so writing into
        // the result changes the header.
        if (this.value == null || this.value.size() == 0) {
            return this.header.getBytes();
        }
        byte[] headerBytes = this.header.getBytes();
        byte[] valueBytes = this.value.toBytes();
        byte[] result = new byte[headerBytes.length + valueBytes.length];
        System.arraycopy(headerBytes, 0, result, 0, headerBytes.length);
        System.arraycopy(valueBytes, 0, result, headerBytes.length, valueBytes.length);
        return result;
    }

    public Packet(byte[] packetBytes) {
        // The first 8 bytes are the header, the rest is the TLV value.
        this.header = new PacketHeader(Arrays.copyOfRange(packetBytes, 0, 8));
        // Input shorter than 8 bytes makes this copyOfRange throw, because its start index exceeds
        // its end.
        this.value = new TlvBuffer(Arrays.copyOfRange(packetBytes, 8, packetBytes.length));
    }

    public final String toString() {
        return Strings.newBuilder("Packet{header=").append(this.header.toString()).append(", value=").append(String.valueOf(this.value)).append('}').toString();
    }
}
