package com.bradania.android.sdk.Public;

import model.PacketLossResult;

import app.util.NetworkUtils;

/**
 * The TWAMP command: "TWAMP|host|port[|packets]". Runs PacketLossTest against host:port and returns
 * the loss it measured as "host|port|packets|DL=..|UL=..|AVG=..|LOSS=..|LOST=..|MAXRUN=..|MINRUN=..",
 * or "ERROR=..." when the command can't be run.
 */
public class PacketLossTwamp {

    private static final int DEFAULT_PACKETS = 250;

    /**
     * Time left for late replies after the last packet is sent.
     */
    private static final long REPLY_WAIT_MS = 2000;

    public static String runTest(String command) {
        try {
            String[] parts = command.split("\\|");
            String host = parts[1];
            int port = Integer.parseInt(parts[2].trim());
            int packets = parts.length > 3 && !parts[3].trim().isEmpty() ? Integer.parseInt(parts[3].trim()) : DEFAULT_PACKETS;

            PacketLossTest.startTest(null, host, packets, port);
            // The sender paces its packets 50 ms apart.
            NetworkUtils.sleep(packets * 50L + REPLY_WAIT_MS);
            PacketLossResult result = PacketLossTest.getPacketLoss();
            PacketLossTest.stopTest();

            if (result == null) {
                return "ERROR=no test for " + host;
            }
            return host + "|" + port + "|" + packets
                    + "|DL=" + result.downloadLoss
                    + "|UL=" + result.uploadLoss
                    + "|AVG=" + result.averageLoss
                    + "|LOSS=" + result.lossPercent
                    + "|LOST=" + result.lostPackets
                    + "|MAXRUN=" + result.maxRun
                    + "|MINRUN=" + result.minRun;
        } catch (Exception e) {
            EDebug.l(e);
            PacketLossTest.stopTest();
            return "ERROR=" + e.getMessage();
        }
    }
}
