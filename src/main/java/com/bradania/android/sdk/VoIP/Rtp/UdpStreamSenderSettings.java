/*
 * Holds the socket, destination and pacing values that UdpStreamSender reads directly through
 * package access.
 */
package com.bradania.android.sdk.VoIP.Rtp;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

public class UdpStreamSenderSettings {
  DatagramSocket socket;
  InetAddress targetHost;
  int targetPort;
  long responseSoTimeout = 0;

  /**
   * Number of packets to send, and also the number of replies the sender waits for before it
   * stops.
   */
  int packets;
  /**
   * delay and timeout are both read in timeUnit; UdpStreamSender converts them to milliseconds,
   * and a timeout of 0 turns off its deadline.
   */
  long delay;
  long timeout;
  TimeUnit timeUnit;

  Integer sessionId = null;

  public UdpStreamSenderSettings(DatagramSocket socket, InetAddress targetHost, int targetPort,
      int packets, long delay, long timeout, TimeUnit timeUnit) {
    this.socket = socket;
    this.targetHost = targetHost;
    this.targetPort = targetPort;
    this.packets = packets;
    this.delay = delay;
    this.timeout = timeout;
    this.timeUnit = timeUnit;
  }

  public void setSessionId(Integer sessionId) {
    this.sessionId = sessionId;
  }

  @Override public String toString() {
    return "UdpStreamSenderSettings [packets="
        + packets
        + ", delay="
        + delay
        + ", timeUnit="
        + timeUnit
        + ", targetHost="
        + targetHost
        + ", targetPort="
        + targetPort
        + ", responseSoTimeout="
        + responseSoTimeout
        + ", timeout="
        + timeout
        + ", socket="
        + socket
        + "]";
  }
}
