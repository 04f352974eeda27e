/*
 * Callbacks a UDP stream uses to fill each outgoing packet and to handle each received datagram; a
 * true result means the packet was written or accepted.
 */
package com.bradania.android.sdk.VoIP.Rtp;

import java.io.DataOutputStream;
import java.net.DatagramPacket;

public interface PacketHandler {
  boolean writePacket(DataOutputStream out, int sequence, byte[] packetBuf);

  boolean onPacket(DatagramPacket packet);
}
