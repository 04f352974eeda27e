/*
 * Measures UDP round trips to a server that answers each packet, running as its own thread. run
 * opens one DatagramSocket shared by a receiver thread and a sender thread: the sender sends a
 * numbered packet every sleepMs for testDuration seconds and records its send time in samples, and
 * the receiver matches each reply by number, stamps its arrival and counts out-of-order and
 * invalid replies. A Sampler runs over the whole sending period, and the listener is told whenever
 * run ends. Results leave through the TestData getters.
 */
package speedtest.akamai;

import android.content.Context;
import android.os.Bundle;

import com.bradania.android.sdk.Public.EDebug;

import app.probe.ProbeCounters;
import app.util.NetworkUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TreeMap;

public class UdpPingTest extends Thread implements AkamaiTest.TestData {

    AkamaiTest.FinishListener listener;
    private DatagramSocket socket;
    /**
     * Written by run and read by the receiver on another thread, hence volatile.
     */
    volatile boolean running = true;
    String host;
    int port;
    int testDuration;
    int sleepMs;
    int timeoutMs = 10000;
    long startTime;
    long endTime;
    short payloadLength;
    int invalidCount = 0;
    int outOfOrderCount = 0;
    int lostCount = 0;
    int errorCount = 0;
    String city;
    /**
     * Indexed by packet number; slot 0 is never filled because numbering starts at 1.
     */
    ProbeCounters[] samples;
    Sampler sampler;

    public UdpPingTest(AkamaiTest parent, Context context, Bundle bundle, AkamaiTest.FinishListener listener) {
        this.listener = listener;

        // Without a bundle or context the constructor returns with host, samples and sampler still
        // null.
        if (bundle == null || context == null) return;
        Context sdkContext = context.getApplicationContext();

        // bradania.akamai.host / bradania.akamai.port stand in for the defaults (runs and tests).
        host = bundle.getString("host", System.getProperty("bradania.akamai.host", "us-east-1.udp-echo.example"));
        port = bundle.getInt("port", Integer.getInteger("bradania.akamai.port", 9999));
        testDuration = bundle.getInt("testDuration", 360);
        sleepMs = bundle.getInt("sleep", 25);
        payloadLength = bundle.getShort("payloadLength", (short) 47);
        city = bundle.getString("city", "");

        // With the defaults of 360 s and 25 ms this is 14400 slots, plus 100 spare: 14500.
        int samplerSize = testDuration * 1000 / sleepMs;
        samples = new ProbeCounters[samplerSize + 100];

        // Tells the sampler how long to run: 360 + 10 = 370 pings and 370000 ms with the defaults,
        // covering the sending time plus the reply grace period.
        bundle.putInt("pingCount", testDuration + timeoutMs / 1000);
        bundle.putInt("pingDeadline", testDuration * 1000 + timeoutMs);

        sampler = new Sampler(sdkContext, bundle);
    }

    class SenderThread extends Thread {

        @Override
        public void run() {
            EDebug.l("SenderThread working...");

            short nnLen = payloadLength;

            try {
                InetAddress address = InetAddress.getByName(host);
                // Packet layout, little-endian: bytes 0 to 3 hold the packet number, 4 and 5 the
                // two code bytes, 6 and 7 the payload length, then zero padding; 55 bytes with the
                // default length of 47.
                ByteBuffer b = ByteBuffer.allocate(8 + nnLen);
                b.order(ByteOrder.LITTLE_ENDIAN);
                byte[] codes = new byte[]{78, 81};
                ((Buffer) b).position(4);
                b.put(codes);
                ((Buffer) b).position(6);
                b.putShort(payloadLength);
                int packetCounter = 0;
                long exitTime = System.currentTimeMillis() + testDuration * 1000;
                while (System.currentTimeMillis() < exitTime) {
                    packetCounter++;
                    if (packetCounter >= samples.length) break;
                    ((Buffer) b).position(0);
                    b.putInt(packetCounter);
                    byte[] payload = b.array();
                    DatagramPacket packet = new DatagramPacket(payload, payload.length, address, port);
                    ProbeCounters counter = new ProbeCounters();
                    // lostPackets takes the wall-clock send time and sentPackets the nanoTime send
                    // stamp, which shares a clock with the receiver's stamp in receivedPackets.
                    counter.lostPackets = System.currentTimeMillis();
                    counter.sentPackets = System.nanoTime();
                    samples[packetCounter] = counter;
                    try {
                        socket.send(packet);
                    } catch (Exception e) {
                        EDebug.l(e, "@ UDP Exception");
                        synchronized (UdpPingTest.this) { errorCount++; }
                    }
                    NetworkUtils.sleep(sleepMs);
                }
                // Waiting timeoutMs after the last send keeps this thread alive, so run's join
                // gives late replies 10 s to arrive before running turns false.
                NetworkUtils.sleep(timeoutMs);
            } catch (Exception e) {
                EDebug.l(e);
            }
        }
    }

    class ReceiverThread extends Thread {

        @Override
        public void run() {
            try {
                byte[] buf = new byte[1024];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                EDebug.l("ReceiverThread working...");
                int lastId = 0;
                while (running) {
                    long receivingTime;
                    try {
                        socket.receive(packet);
                        receivingTime = System.nanoTime();
                    } catch (Exception e) {
                        EDebug.l(e, "@ UDP Exception");
                        if (running) synchronized (UdpPingTest.this) { errorCount++; }
                        continue;
                    }
                    ByteBuffer buff = ByteBuffer.wrap(packet.getData());
                    buff.order(ByteOrder.LITTLE_ENDIAN);
                    int packetCounter = buff.getInt();
                    short code1 = buff.getShort();
                    short code2 = buff.getShort();
                    // A reply counts only if its first short after the number equals 16718 and its
                    // number fits the array; its second short is stored as the error code.
                    if (code1 == 16718 && packetCounter < samples.length) {
                        ProbeCounters c = samples[packetCounter];
                        if (c != null) {
                            c.errorCode = code2;
                            c.receivedPackets = receivingTime;
                            samples[packetCounter] = c;
                            // lastId holds the highest number seen; a reply below it, such as 7
                            // after 9, counts as out of order, while a repeat of the highest does
                            // not.
                            if (lastId > packetCounter) {
                                outOfOrderCount++;
                            } else {
                                lastId = packetCounter;
                            }
                        } else invalidCount++;
                    } else invalidCount++;
                }
            } catch (Exception e) {
                EDebug.l(e);
            }
        }
    }

    @Override
    public void run() {
        try {
            startTime = System.currentTimeMillis();
            socket = new DatagramSocket();
            ReceiverThread rt = new ReceiverThread();
            rt.start();
            // Polls every 100 ms until the receiver thread is alive before the sampler and sender
            // start.
            while (!rt.isAlive()) {
                EDebug.l("Waiting for ReceiverThread...");
                NetworkUtils.sleep(100);
            }
            sampler.start();
            SenderThread st = new SenderThread();
            st.start();
            st.join();
            sampler.finish();
            running = false;
            endTime = System.currentTimeMillis();
        } catch (Exception e) {
            EDebug.l(e);
        } finally {
            running = false;
            // Closing the socket makes the receiver's blocked receive fail; running is already
            // false, so that failure is not added to errorCount and the loop exits.
            if (socket != null) socket.close();
            if (sampler != null) sampler.finish();

            // Reached on every exit path, always passing false.
            listener.onFinished(false);
        }
    }

    @Override
    public Integer getSignalLevel() {
        return 0;
    }

    @Override
    public Integer getMinRtt() {
        // The TestData slots carry this test's counters: getMinRtt gives errorCount,
        // getDownloadSpeed the out-of-order count, getTimeout the payload length, getTestId
        // timeoutMs, getClientId the city, getRetryCount lostCount, getPacketCount testDuration
        // and getPacketLoss invalidCount.
        return errorCount;
    }

    @Override
    public Integer getDownloadSpeed() {
        return outOfOrderCount;
    }

    @Override
    public TreeMap<Integer, String> getPingResults() {
        return sampler.getResults();
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public Integer getTimeout() {
        return (int) payloadLength;
    }

    @Override
    public Integer getTestId() {
        return timeoutMs;
    }

    @Override
    public String getClientId() {
        return city;
    }

    @Override
    public long getDuration() {
        // The wall-clock time at which run finished rather than an elapsed span; 0 if run failed
        // before reaching that point.
        return endTime;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public Integer getRetryCount() {
        return lostCount;
    }

    @Override
    public Integer getPacketCount() {
        return testDuration;
    }

    @Override
    public ProbeCounters[] getTraceRoutes() {
        return samples;
    }

    @Override
    public Integer getIntervalMs() {
        return sleepMs;
    }

    @Override
    public Integer getPacketLoss() {
        return invalidCount;
    }

    @Override
    public String getProtocol() {
        return "UDP";
    }
}
