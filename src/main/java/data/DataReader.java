/*
 * Reads big-endian ints, strings and raw bytes from a byte array in sequence; each read starts at
 * the shared position and moves it past the bytes consumed.
 */
package data;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads big-endian values from a byte array, moving a position forward. Reading past the end
 * throws IndexOutOfBoundsException.
 */
public final class DataReader {
    private final byte[] data;
    private int position;

    public DataReader(byte[] data) {
        this.data = data;
    }

    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // Masking with 0xFF stops negative bytes from sign-extending; the bytes 00 00 01 02
            // give 258.
            value = (value << 8) | (data[position++] & 0xFF);
        }
        return value;
    }

    public String readString(int length, Charset charset) {
        String value = new String(data, position, length, charset);
        position += length;
        return value;
    }

    public String readString(int length) {
        return readString(length, StandardCharsets.UTF_8);
    }

    public void readBytes(byte[] buffer, int offset, int length) {
        System.arraycopy(data, position, buffer, offset, length);
        position += length;
    }
}
