package com.bradania.android.sdk.Public;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.udp.PacketLossServer;

/** The TWAMP command's packet-loss run (PacketLossTest) against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PacketLossTwampTest {

    private static String run(int dropEvery) throws Exception {
        PacketLossServer server = PacketLossServer.start(0, dropEvery);
        try {
            return PacketLossTwamp.runTest("TWAMP|host=127.0.0.1|port=" + server.port() + "|count=40");
        } finally {
            server.stop();
        }
    }

    @Test
    public void noLossOnAClearPath() throws Exception {
        String result = run(0);
        assertTrue(result, result.contains("|Packets=40|DL=0.0|UL=0.0|AVG=0.0|LOSS=0.0|"));
    }

    @Test
    public void lostPacketsAreReportedAsUploadLoss() throws Exception {
        // Every fifth packet never reaches the server: 8 of 40.
        String result = run(5);
        assertTrue(result, result.contains("|DL=0.0|UL=20.0|AVG=10.0|LOSS=20.0|"));
    }
}
