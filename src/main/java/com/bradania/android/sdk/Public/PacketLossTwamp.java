package com.bradania.android.sdk.Public;

import model.PacketLossResult;

import java.util.HashMap;
import java.util.Map;

import app.util.NetworkUtils;

/**
 * The TWAMP command: "TWAMP|host=..|port=..[|count=..]". Runs PacketLossTest against host:port and
 * returns the loss it measured as "|TWAMP=host:port|Packets=..|DL=..|UL=..|AVG=..|LOSS=..|LOST=..|MAXRUN=..|MINRUN=..",
 * or "|ERROR=..." when the command can't be run.
 */
public class PacketLossTwamp {

    private static final int DEFAULT_PACKETS = 250;

    /**
     * Time left for late replies after the last packet is sent.
     */
    private static final long REPLY_WAIT_MS = 2000;

    public static String runTest(String command) {
        try {
            Map<String, String> params = new HashMap<>();
            for (String part : command.split("\\|")) {
                int eq = part.indexOf('=');
                if (eq > 0) params.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
            String host = params.get("host");
            int port = Integer.parseInt(params.get("port"));
            int packets = params.containsKey("count") ? Integer.parseInt(params.get("count")) : DEFAULT_PACKETS;

            PacketLossTest.startTest(null, host, packets, port);
            // The sender paces its packets 50 ms apart.
            NetworkUtils.sleep(packets * 50L + REPLY_WAIT_MS);
            PacketLossResult result = PacketLossTest.getPacketLoss();
            PacketLossTest.stopTest();

            if (result == null) {
                return "|ERROR=no test for " + host;
            }
            return "|TWAMP=" + host + ":" + port + "|Packets=" + packets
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
            return "|ERROR=" + e.getMessage();
        }
    }
}
