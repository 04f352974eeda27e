/*
 * Runs a two-way VoIP quality test against a server over UDP. runVoipTest sends a start command
 * with the codec parameters and streams timed RTP packets with random payloads through
 * UdpStreamSender. While streaming, it records each RTP packet the server sends back, and a
 * separate thread sends RTT probes to the port below the RTP port. Afterwards it reports the mean
 * RTT, computes the downlink result locally and waits for the server's uplink result, which
 * onCommandResponse parses. Both results land in the results map under "DL" and "UL".
 */
package com.bradania.android.sdk.VoIP.Rtp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PayloadType;

import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.json.JSONObject;
import app.util.NetworkUtils;

public class VoipRtpTester {

    /**
     * Written by onCommandResponse and read by the RTT thread and the final wait loop, so volatile
     * makes the change visible across threads; runVoipTest resets it on each run.
     */
    private volatile boolean resultReceived = false;
    private Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * getResults returns this live map, not a copy.
     */
    private HashMap<String, Object> results = new HashMap<>();
    /**
     * A CopyOnWriteArrayList because the RTT thread appends while runVoipTest iterates it for the
     * mean.
     */
    private List<Float> rttSamples;

    /**
     * Expects VOIP_RESULT|<json>|...; the text between the first two pipes is parsed as
     * RtpQosResult. Other messages, such as VOIP_TEST_START, are only logged. A parse failure is
     * logged without setting resultReceived, so runVoipTest waits out its timeout.
     */
    private void onCommandResponse(String message) {
        try {
            // trim also drops the trailing NUL padding of the datagram buffer, since NUL sorts
            // below space.
            message = message.trim();
            EDebug.l("receivedCmdResponse() -> " + message);
            if (message.contains("VOIP_RESULT")) {
                String qosResultJson = message.split("\\|")[1];
                RtpQosResult result = gson.fromJson(qosResultJson, RtpQosResult.class);
                EDebug.l("Outgoing (UL) voice stream: " + result);
                results.put("UL", result.toRtpResult());
                resultReceived = true;
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    public HashMap<String, Object> getResults() {
        return this.results;
    }

    @SneakyThrows
    public void runVoipTest(InetAddress ip, int port, Integer sessionId, PayloadType payloadType, long seqInitial, int ssrc,
                            long callDuration,  long rttDuration) {

        // Keyed by sequence number, so a duplicated packet replaces the earlier entry.
        final Map<Integer, RtpControlData> rtpRcvdPacketData = new ConcurrentHashMap<>();

        rttSamples = new CopyOnWriteArrayList<>();
        DatagramSocket rtpSocket = new DatagramSocket();
        DatagramSocket rttSocket = new DatagramSocket();

        long startTimestamp = System.currentTimeMillis();

        int sampleRate = payloadType.getSampleRate();
        float bitsPerSample = payloadType.getBitsPerSample();
        long delayMs = payloadType.getDelayMs();
        resultReceived = false;

        // Integer math: 8000 Hz at 20 ms gives 8000 * 20 / 1000 = 160 samples per packet, while
        // 30 ms gives 240 samples.
        final long samplesPerPacket = sampleRate * delayMs / 1000;
        final Random random = new Random();

        // Init. RTP packet
        final com.bradania.android.sdk.VoIP.Rtp.RtpPacket rtpPacket = new com.bradania.android.sdk.VoIP.Rtp.RtpPacket(payloadType, 0, new long[0],
                (int) seqInitial, 0, ssrc);

        // 10000 ms at 20 ms per packet gives 500 packets; integer division drops any remainder.
        int packetsNum = (int) (callDuration / delayMs);
        UdpStreamSenderSettings config = new UdpStreamSenderSettings(rtpSocket,
                ip, port, packetsNum, delayMs, rttDuration, TimeUnit.MILLISECONDS);
        config.setSessionId(sessionId);

        final int timestampStep = (int) samplesPerPacket;
        // 160 samples at 8 bits per sample give 160 payload bytes, and at 16 bits 320.
        final int payloadSize = (int) (samplesPerPacket * (bitsPerSample / 8));

        // Init. session packet handler used to send rtp packets and to receive UDP traffic including rtp packets
        PacketHandler handler = new PacketHandler() {
            @Override
            @SneakyThrows
            public boolean writePacket(DataOutputStream dos, int index, byte[] buffer) {
                // The first packet keeps the initial sequence and timestamp and sets the marker.
                // Each later packet advances the sequence by 1 and the timestamp by timestampStep
                // and clears the marker, so packet n is n steps past the initial values.
                if (index > 0) {
                    rtpPacket.advanceSequence(1);
                    rtpPacket.advanceTimestamp(timestampStep);
                    rtpPacket.setMarker(false);
                } else {
                    rtpPacket.setMarker(true);
                }

                byte[] payload = new byte[payloadSize];
                random.nextBytes(payload);
                rtpPacket.setPayload(payload);

                dos.write(rtpPacket.toBytes());
                return true;
            }

            @Override
            public boolean onPacket(DatagramPacket packet) {
                long receivedNanoTime = System.nanoTime();
                byte[] receivedData = packet.getData();
                // The whole buffer is decoded with the platform charset only to look for command
                // markers; anything else is tried as an RTP packet.
                String receivedStr = new String(receivedData);
                if (receivedStr.contains("VOIP_TEST_START") || receivedStr.contains("VOIP_RESULT")) {
                    onCommandResponse(receivedStr);
                } else {
                    try {
                        // try to convert received data to RtpPacket
                        com.bradania.android.sdk.VoIP.Rtp.RtpPacket rtpPacket = new com.bradania.android.sdk.VoIP.Rtp.RtpPacket(receivedData);
                        // The arrival time is taken before parsing, so the parse cost stays out of
                        // the timing; a packet that fails to parse is logged and reported as
                        // false.
                        rtpRcvdPacketData.put(rtpPacket.getSequence(), new RtpControlData(rtpPacket, receivedNanoTime));
                        return true;
                    } catch (Exception e) {
                        EDebug.l(e);
                    }
                }
                return false;
            }
        };

        // Stays -1 when no RTT reply arrived, and that -1 goes into the finish message and
        // calculateQoS2.
        float averageRtt = -1;

        try {
            UdpStreamSender udpStreamSender = new UdpStreamSender(config, handler);

            // start packet carrying the test parameters
            JSONObject jsonTestStartValues = new JSONObject();
            jsonTestStartValues.put("payloadType", payloadType.getValue());
            jsonTestStartValues.put("ssrc", ssrc);
            jsonTestStartValues.put("delayMs", delayMs);
            jsonTestStartValues.put("sampleRate", sampleRate);
            jsonTestStartValues.put("bitsPerSample", bitsPerSample);
            jsonTestStartValues.put("timeoutMs", rttDuration);
            jsonTestStartValues.put("callDuration", callDuration);

            String voipRtpStartPacket = "VOIP_TEST_START" + "|" +
                    jsonTestStartValues.toString() + "|";
            String voipRtpFinishedPacket = "VOIP_TEST_FINISHED" + "|" + ssrc + "|";

            // Start rtt sending session in parallel
            startRttWorker(rttSocket, ip, port, rttDuration);
            udpStreamSender.sendString(voipRtpStartPacket);

            // Stream the rtp packets; server commands are handled in the packet handler
            try {
                // A streaming failure is only logged, so the RTT mean, the finish message and the
                // local QoS still run.
                udpStreamSender.runStream();
            } catch (Exception e) {
                EDebug.l(e);
            }

            // The loop iterates a snapshot; the RTT thread may still add samples after this mean
            // is taken.
            if (rttSamples != null && !rttSamples.isEmpty()) {
                float averageSum = 0;
                for (Float sample : rttSamples)
                    averageSum += sample;
                averageRtt = averageSum / rttSamples.size();
            }

            //send RTP test finished message with the mean RTT to the server
            udpStreamSender.sendString(voipRtpFinishedPacket + averageRtt + "|");
        } catch (Exception e) {
            EDebug.l(e);
        }

        // calculate QoS locally
        RtpQosResult qosResult = RtpUtil.calculateQoS2(rtpRcvdPacketData, seqInitial, sampleRate, packetsNum, averageRtt);
        // Computed even when streaming failed, from whatever packets the map holds.
        EDebug.l("Incoming (DL) voice stream: " + qosResult);
        results.put("DL", qosResult.toRtpResult());

        // wait for the upload result until the timeout; an interruption ends the wait
        try {
            // Polls every 100 ms until resultReceived is set or rttDuration has passed since the
            // call began; a stream longer than rttDuration therefore skips the wait.
            while (System.currentTimeMillis() < startTimestamp + rttDuration && !resultReceived) {
                Thread.sleep(100);
            }
        } catch (Exception e) {
        }

        if (config.socket != null)
            config.socket.close();
        // Closing rttSocket makes any pending receive or later send in the RTT thread throw, which
        // that thread logs.
        rttSocket.close();
    }

    /**
     * Sends about one VOIP_RTT probe per second, waits up to a second for its echo and adds each
     * RTT in milliseconds to rttSamples, until resultReceived is set or duration ms pass.
     */
    private void startRttWorker(final DatagramSocket rttSocket, final InetAddress ip, final int port,
                                final long duration) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sessionUUID = UUID.randomUUID().toString();
                int portUDP = port - 1; // RTT probes go to the port just below the RTP port
                long endTimestamp = System.currentTimeMillis() + duration;
                try {
                    long timeoutTimestamp = 0;
                    int packetId = 0;
                    while (!resultReceived && System.currentTimeMillis() < endTimestamp) {
                        // timeoutTimestamp starts at 0, so the first probe goes out at once; later
                        // ones go 1000 ms after the previous send, checked every 50 ms.
                        if (System.currentTimeMillis() - timeoutTimestamp >= 1000) {
                            String messagePacket = "VOIP_RTT" + "|" + sessionUUID + "|" + (++packetId) + "|" + System.nanoTime();
                            byte[] bytes;
                            // The same 1024-byte buffer that carries the probe also receives the
                            // reply.
                            bytes = new byte[1024];
                            byte[] fill = messagePacket.getBytes();
                            System.arraycopy(fill, 0, bytes, 0, fill.length);

                            DatagramPacket datagramPacket;
                            // A connected socket rejects a packet addressed elsewhere, so the
                            // address is attached only when the socket is unconnected.
                            if (!rttSocket.isConnected())
                                datagramPacket = new DatagramPacket(bytes, bytes.length, ip, portUDP);
                            else
                                datagramPacket = new DatagramPacket(bytes, bytes.length);

                            rttSocket.send(datagramPacket);
                            timeoutTimestamp = System.currentTimeMillis();
                            try {
                                DatagramPacket receivePacket = new DatagramPacket(bytes, bytes.length);
                                // The timeout matches the probe interval, so a lost reply does
                                // not stop later probes.
                                rttSocket.setSoTimeout(1000);
                                rttSocket.receive(receivePacket);

                                long receiveNanoTime = System.nanoTime();

                                String receiveDataStr = new String(bytes);
                                receiveDataStr = receiveDataStr.trim();
                                if (receiveDataStr.contains("VOIP_RTT")) {
                                    try {
                                        String[] v = receiveDataStr.split("\\|");
                                        // The reply must carry the echoed send time in field 3 and
                                        // the processing delay in nanoseconds in field 4; a reply
                                        // lacking them is logged and skipped.
                                        long sentNanoTime = Long.parseLong(v[3]);
                                        long processingDelayNano = Long.parseLong(v[4]);

                                        // Sent at 1,000,000,000 ns and received at 1,045,000,000
                                        // ns with 5,000,000 ns processing gives 40,000,000 ns, or
                                        // 40.0 ms.
                                        long rttNanos = receiveNanoTime - sentNanoTime - processingDelayNano;
                                        float rttMillis = rttNanos / 1000.0F / 1000.0F;
                                        rttMillis = NetworkUtils.roundFloat(rttMillis, 2);
                                        EDebug.l("startRtcpWorker(): packet received -> " + "VOIP_RTT" + ":: r:" + receiveNanoTime + " | s:" + sentNanoTime + " | d:" + processingDelayNano + " | rtt:" + rttMillis);
                                        rttSamples.add(rttMillis);
                                    } catch (Exception e) {
                                        EDebug.l(e);
                                    }
                                }
                            } catch (Exception e) {
                                EDebug.l(e);
                            }
                        }
                        Thread.sleep(50);
                    }
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        }).start();
    }

    /**
     * Pairs a received RTP packet with its arrival time for the downlink calculation in
     * RtpUtil.calculateQoS2.
     */
    public static final class RtpControlData {
        com.bradania.android.sdk.VoIP.Rtp.RtpPacket rtpPacket;
        long receivedNs; // System.nanoTime() at reception

        public RtpControlData(com.bradania.android.sdk.VoIP.Rtp.RtpPacket rtpPacket, long receivedNs) {
            this.rtpPacket = rtpPacket;
            this.receivedNs = receivedNs;
        }

        @Override
        public String toString() {
            return "RtpControlData{" +
                    "receivedNs=" + receivedNs +
                    ", rtpPacket=" + rtpPacket +
                    '}';
        }
    }
}
