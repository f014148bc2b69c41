package packet.protocol;

/**
 * Holds the packet CRC table of the protocol adapter in use, for the frame check.
 */
public final class PacketCrc {
    public static int[] crcTable;
}
