/*
 * Measures UDP packet loss against a test server, using static state shared by every caller.
 * startTest resets the counters, opens a socket and starts SenderThread, which sends
 * maxPacketsCount numbered datagrams 50 ms apart, and ReceiverThread, which records each reply's
 * echoed number and the server's counts. getPacketLoss and its DL and UL helpers turn those
 * counters into percentages, and stopTest interrupts both threads and closes the socket. For the
 * excluded host, startTest returns before sending and getPacketLoss returns null.
 */
package com.bradania.android.sdk.Public;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.UUID;

import model.PacketLossResult;

import app.util.NetworkUtils;

public class PacketLossTest {
    private static final String cloudFlareServerUrl = "probehost.example";

    /**
     * Apart from the reset in startTest, each counter is written by a single thread and read from
     * the caller's thread.
     */
    private static volatile int packetClientSendCount;
    private static volatile int packetServerReceivedCount;
    private static volatile int packetServerSendCount;
    private static volatile int packetClientReceivedCount;
    private static String testUUID;
    private static InetAddress serverAddress;
    private static Integer port;
    private static DatagramSocket socket;
    private static SenderThread senderThread;
    private static ReceiverThread receiverThread;
    /**
     * Echoed sequence numbers in arrival order, guarded by their own monitor because the receiver
     * appends while getPacketLoss copies.
     */
    private static ArrayList<Integer> packetNumbers = new ArrayList<>();
    private static int maxPacketsCount = 250;
    private static String testServerUrl;

    public static PacketLossResult getPacketLoss() {

        // testServerUrl is read without a null check, so startTest must have run first.
        if (testServerUrl.contains(cloudFlareServerUrl))
            return null;

        PacketLossResult result = new PacketLossResult();

        result.downloadLoss = PacketLossTest.getPacketLossDL();
        result.uploadLoss = PacketLossTest.getPacketLossUL();

        // For example, 4.0 down and 2.0 up give an averageLoss of 3.0.
        if (result.downloadLoss != null && result.uploadLoss != null)
            result.averageLoss = (result.downloadLoss + result.uploadLoss) / 2;

        int lost = 0;
        int maxRun = 0;
        int minRun = 0;
        int currentRun = 0;

        int lostGroups = 0;

        int prevNumber = 0;
        ArrayList<Integer> receivedNumbers;
        synchronized (packetNumbers) {
            receivedNumbers = new ArrayList<>(packetNumbers);
        }
        // prevNumber is the next expected value. Received [0,1,2,5,6] gives one lost group at 5
        // and a maxRun and minRun of 3. With 7 sent, diff is 2, lost is 1-2 clamped to 0, and
        // lossPercent is 200/7 ≈ 28.6.
        for (int i : receivedNumbers) {

            if (i != prevNumber) {
                lostGroups++;
                if (currentRun > 1 && (currentRun < minRun || minRun == 0)) {
                    minRun = currentRun;
                }
                currentRun = 0;
                prevNumber = i;
            } else {
                currentRun++;
            }
            prevNumber++;
            maxRun = Math.max(currentRun, maxRun);
        }

        int diff = Math.abs(PacketLossTest.packetClientSendCount - receivedNumbers.size());
        lost = lostGroups - diff;

        if (lost < 0) lost = 0;

        result.lostPackets = lost;
        result.maxRun = maxRun;
        result.minRun = minRun;
        // The division is in double, so with nothing sent it yields NaN or Infinity instead of
        // throwing.
        result.lossPercent = (double) ((lost + diff) * 100) / PacketLossTest.packetClientSendCount;

        return result;
    }

    public static Double getPacketLossDL() {

        // Returns null until a reply arrives. For example, a server that sent 250 while the client
        // got 240 gives 4.0. Results above 100, including Infinity when the server reports sending
        // 0, also give null.
        if (packetClientReceivedCount == 0) return null;

        double packetLossDL = ((double) Math.abs(packetServerSendCount - packetClientReceivedCount) * 100) / packetServerSendCount;

        if (packetLossDL > 100) {
            return null;
        }

        return packetLossDL;
    }

    public static Double getPacketLossUL() {

        // Gated on replies because the server's received count only arrives in them; for example,
        // 250 sent with 245 reported received gives 2.0.
        if (packetClientReceivedCount == 0) return null;

        double packetLossUL = ((double) Math.abs(packetClientSendCount - packetServerReceivedCount) * 100) / packetClientSendCount;

        if (packetLossUL > 100) {
            return null;
        }

        return packetLossUL;
    }

    /**
     * packetsCount is unboxed, so it must not be null. The URL is stored before the host check so
     * that getPacketLoss can return null for the excluded host.
     */
    public static void startTest(Context context, String testServerUrl, Integer packetsCount, Integer port) {
        synchronized (packetNumbers) {
            packetNumbers.clear();
        }
        PacketLossTest.maxPacketsCount = packetsCount;
        PacketLossTest.testServerUrl = testServerUrl;

        if (testServerUrl.contains(cloudFlareServerUrl))
            return;
        PacketLossTest.port = port;
        testUUID = UUID.randomUUID().toString();
        packetClientReceivedCount =
                packetServerReceivedCount =
                        packetServerSendCount =
                                packetClientSendCount = 0;

        // Closing the previous socket releases any receive() blocked on it before the old threads
        // are interrupted.
        if (socket != null)
            socket.close();
        if (senderThread != null)
            senderThread.interrupt();
        if (receiverThread != null)
            receiverThread.interrupt();

        try {
            socket = new DatagramSocket();
            // If the socket or the lookup fails, no threads start, and the DL and UL getters
            // return null.
            serverAddress = InetAddress.getByName(testServerUrl);

            senderThread = new SenderThread();
            senderThread.start();
            receiverThread = new ReceiverThread();
            receiverThread.start();

        } catch (Exception e) {
            EDebug.l(e.toString());
        }
    }

    /**
     * Interrupting alone does not wake a thread blocked in receive(). Closing the socket does, and
     * the woken receiver then sees its interrupt flag and returns.
     */
    public static void stopTest() {
        if (senderThread != null) {
            senderThread.interrupt();
            senderThread = null;
        }

        if (receiverThread != null) {
            receiverThread.interrupt();
            receiverThread = null;
        }

        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /**
     * Sends "SCv1|<uuid>|007" for i = 7, so 250 packets take at least about 12.5 s. The count
     * rises only after a successful send, and an interrupt is noticed only at the top of an
     * iteration.
     */
    private static class SenderThread extends Thread {
        public void run() {
            for (int i = 0; i < PacketLossTest.maxPacketsCount; i++) {

                if (isInterrupted())
                    return;

                String cmd = "SCv1|" + PacketLossTest.testUUID + "|" + String.format("%03d", i);
                byte[] data = cmd.getBytes();
                DatagramPacket packet = new DatagramPacket(data, data.length, PacketLossTest.serverAddress, PacketLossTest.port);

                try {
                    PacketLossTest.socket.send(packet);
                    PacketLossTest.packetClientSendCount++;
                    NetworkUtils.sleep(50L);
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        }
    }

    /**
     * Reply fields are 2 = echoed sequence number, 3 = server received count and 4 = server sent
     * count, and each reply overwrites the server counts. A malformed reply is logged and the loop
     * continues. Fields 3 and 4 are stored before field 2 is parsed, so a bad sequence number
     * still updates them.
     */
    private static class ReceiverThread extends Thread {
        public void run() {

            while (true) {

                if (isInterrupted())
                    return;

                byte[] response = new byte[2048];
                DatagramPacket receivedPacket = new DatagramPacket(response, response.length);

                try {
                    PacketLossTest.socket.receive(receivedPacket);
                    String responsePacket = new String(response, 0, receivedPacket.getLength());
                    String[] responsePacketSplit = responsePacket.split("\\|");

                    PacketLossTest.packetServerReceivedCount = Integer.parseInt(responsePacketSplit[3]);
                    PacketLossTest.packetServerSendCount = Integer.parseInt(responsePacketSplit[4]);

                    int packetNumber = Integer.parseInt(responsePacketSplit[2]);
                    synchronized (PacketLossTest.packetNumbers) {
                        PacketLossTest.packetNumbers.add(packetNumber);
                    }
                    PacketLossTest.packetClientReceivedCount++;
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        }
    }
}
