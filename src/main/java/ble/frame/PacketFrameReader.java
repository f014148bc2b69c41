package ble.frame;

import ble.BleSession;
import ble.GattConnection;

import packet.protocol.Packet;

/**
 * Decodes each checked frame into a Packet, acknowledges data frames, and offers the packet to the
 * filters, newest first, until one accepts it.
 */
public class PacketFrameReader extends BleFrameReader {
    public PacketFrameReader(BleSession session, GattConnection gattConnection) {
        super(session, gattConnection);
    }

    @Override
    protected void onFrameReceived(byte[] data) {
        Packet packet = new Packet(data);
        // Flag 0x10 marks an ACK, which is not acknowledged in turn.
        if (!packet.getHeader().isAck()) {
            getSender().send(0);
        }
        for (FrameFilter filter : getListeners()) {
            if (filter.accept(packet)) {
                return;
            }
        }
    }
}
