/*
 * Abstract settings supplier: subclasses provide a char key, a maximum encrypted count and an int
 * CRC table, and the dispatcher defaults to ConfigPolicy(5).
 */
package packet.protocol;

import config.ConfigPolicy;

import dispatch.ConfigDispatcher;

public abstract class AdConfig {

    public abstract char[] getAdKey();

    public ConfigDispatcher getConfigDispatcher() {
        return new ConfigPolicy(5);
    }

    public abstract int getMaxAdEncryptedCount();

    public abstract int[] getPacketCrcTable();
}
