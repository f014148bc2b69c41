package util;

import ble.BleClient;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import packet.protocol.AdConfig;

/**
 * Reads a vehicle's serial number from its advertising data.
 */
public final class BroadcastParser {
    /**
     * The serial number is the manufacturer-specific field (type 0xFF) after its two-byte company
     * id, in ASCII, with its first getMaxAdEncryptedCount bytes masked (XOR) by the advertising key.
     * Null when the data holds no such field.
     */
    public static String parseSerialNumber(byte[] scanRecord) {
        AdConfig config = BleClient.getAdConfig();
        int length;
        for (int i = 0; scanRecord != null && i < scanRecord.length && (length = scanRecord[i] & 255) > 0; i += length + 1) {
            if (length < 3 || i + length >= scanRecord.length || scanRecord[i + 1] != (byte) 0xFF) {
                continue;
            }
            byte[] serial = Arrays.copyOfRange(scanRecord, i + 4, i + length + 1);
            char[] key = config.getAdKey();
            for (int j = 0; j < serial.length && j < config.getMaxAdEncryptedCount(); j++) {
                serial[j] ^= key[j % key.length];
            }
            return new String(serial, StandardCharsets.US_ASCII);
        }
        return null;
    }
}
