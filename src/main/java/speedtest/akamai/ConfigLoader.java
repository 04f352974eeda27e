package speedtest.akamai;

import android.content.Context;
import android.os.Bundle;

import com.bradania.android.sdk.Public.EDebug;

import app.probe.ProbeCounters;
import app.util.NetworkUtils;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The TCP variant of UdpPingTest: the same numbered probes (counter, 'N','Q', payload length) go
 * over one TCP connection every sleepMs for testDuration seconds; the server echoes each with
 * 'N','A', and the receiver matches each echo to its send slot by counter. The system ping runs
 * meanwhile, as for UDP. The settings, counters and the record's fields are UdpPingTest's.
 */
public class ConfigLoader extends UdpPingTest {

    private Socket socket;
    private boolean tcpNoDelay;

    public ConfigLoader(Context context, Bundle bundle, AkamaiTest.FinishListener listener) {
        super(null, context, bundle, listener);
        tcpNoDelay = bundle.getBoolean("tcpNoDelay", true);
    }

    private void send() throws Exception {
        ByteBuffer b = ByteBuffer.allocate(8 + payloadLength);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.position(4);
        b.put(new byte[]{78, 81});
        b.putShort(payloadLength);
        OutputStream out = socket.getOutputStream();
        int packetCounter = 0;
        long exitTime = System.currentTimeMillis() + testDuration * 1000L;
        while (System.currentTimeMillis() < exitTime) {
            packetCounter++;
            if (packetCounter >= samples.length) break;
            b.putInt(0, packetCounter);
            ProbeCounters counter = new ProbeCounters();
            counter.lostPackets = System.currentTimeMillis();
            counter.sentPackets = System.nanoTime();
            samples[packetCounter] = counter;
            try {
                out.write(b.array());
                out.flush();
            } catch (Exception e) {
                EDebug.l(e, "@ TCP Exception");
                errorCount++;
            }
            NetworkUtils.sleep(sleepMs);
        }
        // Late echoes still count until the timeout has passed.
        long waitUntil = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < waitUntil && unanswered() > 0) NetworkUtils.sleep(100);
    }

    private int unanswered() {
        int count = 0;
        for (ProbeCounters c : samples) {
            if (c != null && c.receivedPackets == -1) count++;
        }
        return count;
    }

    private void receive() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[8];
            int lastId = 0;
            while (running) {
                in.readFully(header);
                long receivingTime = System.nanoTime();
                ByteBuffer buff = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int packetCounter = buff.getInt();
                short code1 = buff.getShort();
                short code2 = buff.getShort();
                in.readFully(new byte[payloadLength]);
                ProbeCounters c = code1 == 16718 && packetCounter >= 0 && packetCounter < samples.length ? samples[packetCounter] : null;
                if (c == null) {
                    invalidCount++;
                    continue;
                }
                c.errorCode = code2;
                c.receivedPackets = receivingTime;
                if (lastId > packetCounter) outOfOrderCount++;
                else lastId = packetCounter;
            }
        } catch (Exception e) {
            if (running) {
                EDebug.l(e, "@ TCP Exception");
                errorCount++;
            }
        }
    }

    @Override
    public void run() {
        try {
            startTime = System.currentTimeMillis();
            socket = new Socket();
            socket.setTcpNoDelay(tcpNoDelay);
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            Thread receiver = new Thread(new Runnable() {
                @Override
                public void run() {
                    receive();
                }
            });
            receiver.start();
            sampler.start();
            send();
            sampler.finish();
            running = false;
            lostCount = unanswered();
            endTime = System.currentTimeMillis();
        } catch (Exception e) {
            EDebug.l(e);
            errorCount++;
        } finally {
            running = false;
            try {
                if (socket != null) socket.close();
            } catch (Exception ignored) {
            }
            sampler.finish();
            listener.onFinished(false);
        }
    }

    @Override
    public Integer getSignalLevel() {
        return errorCount;
    }

    @Override
    public Integer getMinRtt() {
        return 0;
    }

    @Override
    public String getProtocol() {
        return "TCP";
    }
}
