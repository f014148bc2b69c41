/*
 * Declares a predicate that decides whether a Packet is accepted.
 */
package ble.frame;

import packet.protocol.Packet;

public interface FrameFilter {
    boolean accept(Packet packet);
}
