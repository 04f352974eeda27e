package stubs.udp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the VoIP call test server (the SDK's VoIPCallTask / VoipRtpTester), three UDP ports:
 * - SIP: INVITE is answered with 100 Trying, 180 Ringing and 200 OK, BYE with 200 OK, other
 *   requests with 501.
 * - RTP: "VOIP_TEST_START|{json}|" opens a session for the sender (acknowledged), each RTP packet
 *   is recorded and sent back to its sender (the download stream), "VOIP_TEST_FINISHED|ssrc|rtt|"
 *   is answered with "VOIP_RESULT|{json}|": the QoS of the upload stream this server received
 *   (RFC 3550 jitter, order, in-order runs, stalls over 100 ms, E-model MOS).
 * - RTT, the RTP port - 1: "VOIP_RTT|id|n|sendNanos" comes back with "|processingNanos" added.
 * Run: {@code java stubs.udp.VoipServer [sipPort rtpPort]}.
 */
public final class VoipServer {

    private final DatagramSocket sip;
    private final DatagramSocket rtp;
    private final DatagramSocket rtt;
    private final Map<SocketAddress, Session> sessions = new HashMap<>();
    private volatile boolean running = true;

    private static final class Session {
        int sampleRate = 8000;
        long delayMs = 20;
        long callDuration;
        final List<long[]> packets = new ArrayList<>(); // {sequence, rtp timestamp, arrival ns}
    }

    private VoipServer(DatagramSocket sip, DatagramSocket rtp, DatagramSocket rtt) {
        this.sip = sip;
        this.rtp = rtp;
        this.rtt = rtt;
    }

    /** Starts on 127.0.0.1 (0 = free ports; the RTT port is always the RTP port - 1). */
    public static VoipServer start(int sipPort, int rtpPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        DatagramSocket sip = new DatagramSocket(new InetSocketAddress(loopback, sipPort));
        for (int attempt = 0; ; attempt++) {
            DatagramSocket rtp = new DatagramSocket(new InetSocketAddress(loopback, rtpPort));
            try {
                DatagramSocket rtt = new DatagramSocket(new InetSocketAddress(loopback, rtp.getLocalPort() - 1));
                VoipServer server = new VoipServer(sip, rtp, rtt);
                server.loop(sip, server::onSip, "VoipServer-sip");
                server.loop(rtp, server::onRtp, "VoipServer-rtp");
                server.loop(rtt, server::onRtt, "VoipServer-rtt");
                return server;
            } catch (IOException e) {
                rtp.close();
                if (rtpPort != 0 || attempt > 20) {
                    sip.close();
                    throw e;
                }
            }
        }
    }

    public int sipPort() {
        return sip.getLocalPort();
    }

    public int rtpPort() {
        return rtp.getLocalPort();
    }

    public void stop() {
        running = false;
        sip.close();
        rtp.close();
        rtt.close();
    }

    private interface Handler {
        void handle(DatagramPacket packet, long arrivalNs) throws IOException;
    }

    private void loop(DatagramSocket socket, Handler handler, String name) {
        Thread thread = new Thread(() -> {
            while (running) {
                try {
                    DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                    socket.receive(packet);
                    handler.handle(packet, System.nanoTime());
                } catch (IOException | RuntimeException e) {
                    if (!running) return;
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static String text(DatagramPacket packet) {
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
    }

    private static void send(DatagramSocket socket, SocketAddress to, String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, to));
    }

    // SIP

    private void onSip(DatagramPacket packet, long arrivalNs) throws IOException {
        String request = text(packet);
        String method = request.split(" ", 2)[0];
        if (method.equals("INVITE")) {
            send(sip, packet.getSocketAddress(), response(request, "100 Trying"));
            send(sip, packet.getSocketAddress(), response(request, "180 Ringing"));
            send(sip, packet.getSocketAddress(), response(request, "200 OK"));
        } else if (method.equals("BYE")) {
            send(sip, packet.getSocketAddress(), response(request, "200 OK"));
        } else if (!method.startsWith("SIP/") && !method.equals("ACK")) {
            send(sip, packet.getSocketAddress(), response(request, "501 Not Implemented"));
        }
    }

    /** A response that carries the request's Via, From, To, Call-ID and CSeq. */
    private static String response(String request, String status) {
        StringBuilder sb = new StringBuilder("SIP/2.0 ").append(status).append("\r\n");
        for (String line : request.split("\r?\n")) {
            String name = line.contains(":") ? line.substring(0, line.indexOf(':')).trim().toLowerCase(Locale.US) : "";
            if (name.equals("via") || name.equals("from") || name.equals("call-id") || name.equals("cseq")) {
                sb.append(line).append("\r\n");
            } else if (name.equals("to")) {
                sb.append(line).append(line.contains(";tag=") ? "" : ";tag=stub").append("\r\n");
            }
        }
        return sb.append("Content-Length: 0\r\n\r\n").toString();
    }

    // RTP

    private void onRtp(DatagramPacket packet, long arrivalNs) throws IOException {
        SocketAddress from = packet.getSocketAddress();
        byte[] data = packet.getData();
        if (packet.getLength() >= 12 && ((data[0] >> 6) & 3) == 2) {
            Session session;
            synchronized (sessions) {
                session = sessions.computeIfAbsent(from, key -> new Session());
            }
            long sequence = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
            long timestamp = ((long) (data[4] & 0xFF) << 24) | ((data[5] & 0xFF) << 16) | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
            session.packets.add(new long[]{sequence, timestamp, arrivalNs});
            rtp.send(new DatagramPacket(data, packet.getLength(), from));
            return;
        }
        String message = text(packet);
        if (message.startsWith("VOIP_TEST_START|")) {
            Session session = new Session();
            JsonObject params = JsonParser.parseString(message.split("\\|")[1]).getAsJsonObject();
            session.sampleRate = params.get("sampleRate").getAsInt();
            session.delayMs = params.get("delayMs").getAsLong();
            session.callDuration = params.get("callDuration").getAsLong();
            synchronized (sessions) {
                sessions.put(from, session);
            }
            send(rtp, from, "VOIP_TEST_START|OK|");
        } else if (message.startsWith("VOIP_TEST_FINISHED|")) {
            Session session;
            synchronized (sessions) {
                session = sessions.remove(from);
            }
            if (session == null) return;
            String[] fields = message.split("\\|");
            float rtt = fields.length > 2 ? Float.parseFloat(fields[2]) : -1;
            send(rtp, from, "VOIP_RESULT|" + qos(session, rtt) + "|");
        }
    }

    /** The upload stream's QoS, as the JSON the client reads (jitter map left empty: one datagram). */
    static String qos(Session session, float rttMs) {
        List<long[]> packets = session.packets;
        int numPackets = (int) (session.delayMs > 0 ? session.callDuration / session.delayMs : 0);
        double jitter = 0, jitterSum = 0, maxJitter = 0, maxDelta = 0, skewMs = 0, stallMs = 0;
        int outOfOrder = 0, stalls = 0, run = 0, minRun = 0, maxRun = 0;
        long highest = -1;
        for (int i = 0; i < packets.size(); i++) {
            long[] p = packets.get(i);
            if (p[0] < highest) outOfOrder++;
            highest = Math.max(highest, p[0]);
            if (i == 0) {
                run = 1;
                continue;
            }
            long[] q = packets.get(i - 1);
            double arrivalMs = (p[2] - q[2]) / 1e6;
            double expectedMs = (p[1] - q[1]) * 1000.0 / session.sampleRate;
            double delta = Math.abs(arrivalMs - expectedMs);
            jitter += (delta - jitter) / 16;
            jitterSum += jitter;
            maxJitter = Math.max(maxJitter, jitter);
            maxDelta = Math.max(maxDelta, delta);
            skewMs += expectedMs - arrivalMs;
            if (arrivalMs > 100) {
                stalls++;
                stallMs += arrivalMs - 100;
            }
            if (p[0] == q[0] + 1) {
                run++;
            } else {
                minRun = minRun == 0 ? run : Math.min(minRun, run);
                maxRun = Math.max(maxRun, run);
                run = 1;
            }
        }
        if (!packets.isEmpty()) {
            minRun = minRun == 0 ? run : Math.min(minRun, run);
            maxRun = Math.max(maxRun, run);
        }
        int received = packets.size();
        double meanJitter = received > 1 ? jitterSum / (received - 1) : 0;
        double lossPercent = numPackets > 0 ? Math.max(0, 100.0 * (numPackets - received) / numPackets) : 0;
        // E-model (ITU-T G.107) with the one-way delay from the client's RTT and the jitter buffer.
        double delay = Math.max(rttMs, 0) / 2 + 2 * meanJitter + 10;
        double r = 93.2 - 0.024 * delay - (delay > 177.3 ? 0.11 * (delay - 177.3) : 0) - 2.5 * lossPercent;
        double mos = r <= 0 ? 1 : r >= 100 ? 4.5 : 1 + 0.035 * r + 0.000007 * r * (r - 60) * (100 - r);
        JsonObject json = new JsonObject();
        json.add("jitterMap", new JsonObject());
        json.addProperty("maxJitter", Math.round(maxJitter));
        json.addProperty("meanJitter", received > 0 ? Math.round(meanJitter) : -1);
        json.addProperty("skew", Math.round(skewMs));
        json.addProperty("maxDelta", Math.round(maxDelta));
        json.addProperty("outOfOrder", outOfOrder);
        json.addProperty("receivedPackets", received);
        json.addProperty("minSequential", minRun);
        json.addProperty("maxSequential", maxRun);
        json.addProperty("numberOfStalls", stalls);
        json.addProperty("avgStallTime", stalls == 0 ? 0 : Math.round(stallMs / stalls));
        json.addProperty("numPackets", numPackets);
        json.addProperty("MOS", received > 0 ? Math.round(mos * 100) / 100.0 : null);
        return json.toString();
    }

    // RTT

    private void onRtt(DatagramPacket packet, long arrivalNs) throws IOException {
        String message = text(packet);
        if (!message.startsWith("VOIP_RTT|")) return;
        send(rtt, packet.getSocketAddress(), message + "|" + (System.nanoTime() - arrivalNs));
    }

    public static void main(String[] args) throws Exception {
        VoipServer server = start(args.length > 1 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("VoipServer on 127.0.0.1: SIP " + server.sipPort() + ", RTP " + server.rtpPort()
                + ", RTT " + (server.rtpPort() - 1));
    }
}
