/*
 * Keeps a raw byte list and a list of parsed tag-length-value entries side by side. The byte-array
 * constructor copies every byte, and if there are at least five, it skips the first two and parses
 * entries until the end or the first malformed one. addEntries and addTag append to the raw bytes,
 * and only addEntries also records the entry. toBytes flattens the raw list back into an array.
 * clone is Object's shallow copy, so a clone shares both lists with the original.
 */
package packet.protocol;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import app.faceverify.FaceUtils;

public final class TlvBuffer implements Cloneable {
    /**
     * Raw bytes in wire order; size, toBytes and getFirstByte read this list, not entries.
     */
    LinkedList<Byte> bytes = new LinkedList<>();
    LinkedList<Tlv> entries = new LinkedList<>();

    public static final class Tlv {
        public byte tag;
        public Byte[] value;

        public Tlv(byte tag, Byte[] value) {
            this.tag = tag;
            this.value = value;
        }
    }

    public final List<Tlv> getEntries() {
        return this.entries;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public final int size() {
        return this.bytes.size();
    }

    public TlvBuffer() {
    }

    public final byte[] toBytes() {
        Byte[] boxed = new Byte[this.bytes.size()];
        this.bytes.toArray(boxed);
        return FaceUtils.unboxBytes(boxed);
    }

    public TlvBuffer(byte[] byteValues) {
        this.bytes.addAll(Arrays.asList(FaceUtils.boxBytes(byteValues)));
        // With fewer than 5 bytes, the bytes are kept but no entries are parsed.
        if (this.bytes.size() < 5) {
            return;
        }
        // Tag-length-value entries start after the first two bytes.
        int position = 2;
        int size = this.bytes.size();
        while (position < size) {
            try {
                int lengthIndex = position + 1;
                byte tag = this.bytes.get(position).byteValue();
                // The length byte reads unsigned, from 0 to 255. A length that runs past the end
                // throws. Parsing then stops and keeps the entries already read.
                int length = this.bytes.get(lengthIndex).byteValue() & 0xFF;
                int valueStart = lengthIndex + 1;
                // For example, bytes 01 02 07 03 AA BB CC yield tag 7 with 3 value bytes, and
                // position moves to 7, which ends the loop.
                List<Byte> valueBytes = this.bytes.subList(valueStart, valueStart + length);
                position = valueStart + length;
                this.entries.add(new Tlv(tag, valueBytes.toArray(new Byte[length])));
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    public final byte getFirstByte() {
        // An empty buffer returns 0, the same result as a stored zero byte.
        if (this.bytes.size() != 0) {
            return this.bytes.get(0).byteValue();
        }
        return (byte) 0;
    }

    public final void addEntries(Tlv... tlvs) {
        for (Tlv entry : tlvs) {
            this.entries.add(entry);
            this.bytes.add(Byte.valueOf(entry.tag));
            if (entry.value != null) {
                // The length is cast to a byte, so a 200-byte value writes -56 (0xC8).
                this.bytes.add(Byte.valueOf((byte) entry.value.length));
                for (byte b : entry.value) {
                    this.bytes.add(Byte.valueOf(b));
                }
            } else {
                // A null value writes a zero length and no value bytes.
                this.bytes.add((byte) 0);
            }
        }
    }

    /**
     * Writes a tag with length 0 to the raw bytes only; entries is not updated, so getEntries does
     * not include it.
     */
    public final void addTag(byte tag) {
        this.bytes.add(Byte.valueOf(tag));
        this.bytes.add((byte) 0);
    }

    public final String toString() {
        // Prints the raw bytes through FaceUtils.bytesToHexSpaced, so tags added by addTag show up
        // here even though they are missing from entries.
        return FaceUtils.bytesToHexSpaced(toBytes());
    }
}
