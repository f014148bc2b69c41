/*
 * Sends header-only ACK packets over a GATT connection to a service and a characteristic set
 * beforehand. If setServiceUuid and setCharacteristicUuid have not run, send passes null UUIDs
 * into the write task.
 */
package packet.protocol;

import java.util.UUID;

import ble.GattConnection;

import app.ble.task.WriteChunksTask;

import config.ConfigPolicy;

public final class PacketSender {
    private GattConnection connection;
    private UUID characteristicUuid;
    private UUID serviceUuid;

    public PacketSender(GattConnection connection) {
        this.connection = connection;
    }

    public final void setCharacteristicUuid(UUID characteristicUuid) {
        this.characteristicUuid = characteristicUuid;
    }

    public final void setServiceUuid(UUID serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    /**
     * Sends a header-only ACK packet. The status code goes into the status byte, so only its low 8
     * bits survive: 300 becomes 44.
     */
    public final void send(int status) {
        // The ack bit is set, the 0x20 bit is cleared, and the sequence, length and CRC are zero,
        // since no body follows.
        PacketHeader header = new PacketHeader.Builder().withAck(true).clearFlag().withStatus((byte) status).resetSequence().withPayloadLength((short) 0).withCrc((short) 0).build();
        byte[] payload = new Packet(header).toBytes();
        // The 8 header bytes go to the connection as a WriteChunksTask carrying ConfigPolicy(8).
        this.connection.enqueue(new WriteChunksTask(this.serviceUuid, this.characteristicUuid, payload, new ConfigPolicy(8)));
    }
}
