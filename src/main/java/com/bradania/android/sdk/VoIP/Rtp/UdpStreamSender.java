/*
 * Sends a paced, numbered stream of UDP packets built by a PacketHandler while a background thread
 * receives replies on the same socket. runStream resets the counters and starts the receiver, then
 * loops: it spins until the configured delay has passed since the last send, lets the handler
 * write the next packet and sends it. The loop ends once every packet is sent and as many replies
 * are counted, or it throws on interrupt or timeout. sendString sends a single padded text
 * datagram over the same socket.
 */
package com.bradania.android.sdk.VoIP.Rtp;

import com.bradania.android.sdk.Public.EDebug;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class UdpStreamSender {
  PacketHandler handler;
  UdpStreamSenderSettings settings;
  /**
   * Cleared by runStream on completion, interrupt or timeout; the receiver thread does not read
   * it.
   */
  final AtomicBoolean running = new AtomicBoolean(false);
  int sentCount = 0;
  /**
   * Volatile because the receiver thread increments it while runStream reads it.
   */
  volatile int receivedCount = 0;

  public UdpStreamSender(UdpStreamSenderSettings settings, PacketHandler handler) {
    this.settings = settings;
    this.handler = handler;
  }

  private void startReceiver() {
    new Thread(new Runnable() {
      @Override public void run() {
        // The thread stops only when the socket is closed or null, so whoever owns the returned
        // socket ends it by closing it.
        while (settings.socket != null && !settings.socket.isClosed()) {
          try {
            // Datagrams longer than 1024 bytes are truncated to fit this buffer.
            byte[] buf = new byte[1024];
            DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length);
            settings.socket.receive(datagramPacket);
            if (handler != null) {
              if (handler.onPacket(datagramPacket)) {
                ++receivedCount;
              }
            }
          } catch (SocketException e) {
            //no-op
          } catch (Exception e) {
            // A SocketException from closing the socket mid-receive is caught above and ignored;
            // the loop condition then ends the thread.
            EDebug.log(e);
          }
        }
      }
    }).start();
  }

  public DatagramSocket runStream() {
    EDebug.log("UdpStreamSender::UDP Stream: " + settings);
    sentCount = 0;
    receivedCount = 0;
    running.set(true);

    startReceiver();

    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    long lastSend = 0;
    final long delayMillisecond =
        TimeUnit.MILLISECONDS.convert(settings.delay, settings.timeUnit); // ms
    final long startTimeMillisecond = System.currentTimeMillis();
    final long timeoutMillisecond    =
        TimeUnit.MILLISECONDS.convert(settings.timeout, settings.timeUnit);
    // A timeout of 0 or less gives maxTime 0, which turns off the deadline check.
    final long maxTime = timeoutMillisecond > 0 ? (startTimeMillisecond + timeoutMillisecond) : 0;
    while (running.get()) {
      if (Thread.interrupted()) {
        running.set(false);
        // The checked exception escapes without a throws clause, so callers must catch it as a
        // general Exception.
        throw sneakyThrow(new InterruptedException());
      }

      if (maxTime > 0 && maxTime < System.currentTimeMillis()) {
        running.set(false);
        throw sneakyThrow(new TimeoutException());
      }

      if (sentCount < settings.packets) {
        bytes.reset();

        // lastSend starts at 0, so the first packet goes out without waiting; after that, with a
        // 20 ms delay and 5 ms since the last send, the loop spins for 15 ms.
        long delta = (System.currentTimeMillis() - lastSend);

        final long sleepDuration = (delta > delayMillisecond) ? 0 : (delayMillisecond - delta);
        if (sleepDuration > 0) {
          RtpUtil.busyWait(sleepDuration);
        }

        try {
          if (handler != null) {
            // The handler writes into out, which fills bytes, and sentCount serves as the sequence
            // number; a false return sends nothing and leaves sentCount unchanged, so the same
            // sequence is tried again.
            if (handler.writePacket(out, sentCount, null)) {
              final byte[] bytesBuf = bytes.toByteArray();
              final DatagramPacket dpkt;
              // A connected socket already has a destination, so the address is attached only when
              // the socket is not connected.
              if (!settings.socket.isConnected()) {
                dpkt = new DatagramPacket(bytesBuf, bytesBuf.length, settings.targetHost,
                    settings.targetPort);
              } else {
                dpkt = new DatagramPacket(bytesBuf, bytesBuf.length);
              }
              settings.socket.send(dpkt);
              ++sentCount;
              lastSend = System.currentTimeMillis();
            }
          }
        } catch (IOException e) {
          EDebug.log(e);
          // A send failure returns null instead of the socket.
          return null;
        }
      }
      // Both counts must reach the packet total, so if replies are lost the loop keeps spinning
      // until the timeout, if one is set, throws.
      if (sentCount >= settings.packets && receivedCount >= settings.packets) {
        running.set(false);
      }
    }

    return settings.socket;
  }

  /**
   * The text is copied into a zero-filled 1024-byte buffer and the whole buffer is sent; text over
   * 1024 bytes makes arraycopy throw, which is logged, and nothing is sent.
   */
  public void sendString(String request) {
    EDebug.log("UdpStreamSender:sendStr():request str -> " + request);
    try {
      byte[] buf = new byte[1024];
      byte[] barr = request.getBytes();
      System.arraycopy(barr, 0, buf, 0, barr.length);

      DatagramPacket sendPacket = null;
      if (!settings.socket.isConnected()) {
        sendPacket = new DatagramPacket(buf, buf.length, settings.targetHost,
            settings.targetPort);
      } else {
        sendPacket = new DatagramPacket(buf, buf.length);
      }
      settings.socket.send(sendPacket);
    } catch (Exception e) {
      EDebug.log(e);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast to T lets a checked exception be thrown without a throws clause; the
    // RuntimeException return type only lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }
}
