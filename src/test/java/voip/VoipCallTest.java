package voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.probe2.ProbeCommands;
import stubs.udp.VoipServer;

/** The VOIP command: SIP calls with an RTP stream each way, against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class VoipCallTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private JsonObject run(int sipPort, int rtpPort, String more) {
        String result = ProbeCommands.getVoIPResponse(context, "VOIP|server_address=127.0.0.1|port_sip=" + sipPort
                + "|port_rtp=" + rtpPort + "|count=2|call_duration_ms=1000|rtp_timeout_ms=4000" + more, null);
        assertTrue(result, result.startsWith("|VoIP="));
        return JsonParser.parseString(result.substring("|VoIP=".length())).getAsJsonObject();
    }

    @Test
    public void callsAreSetUpCompletedAndMeasuredBothWays() throws Exception {
        VoipServer server = VoipServer.start(0, 0);
        try {
            // each SIP answer comes within 800 ms on loopback, the 1000 ms call itself does not
            JsonObject result = run(server.sipPort(), server.rtpPort(), "|sip_timeout_ms=800");
            assertEquals(2, result.get("callSetupSuccessCount").getAsInt());
            assertEquals(2, result.get("callCompletionSuccessCount").getAsInt());
            for (JsonElement element : result.getAsJsonArray("callResultList")) {
                JsonObject call = element.getAsJsonObject();
                assertEquals(call.toString(), "OK", call.get("resultState").getAsString());
                // 1000 ms of 20 ms PCMA packets: 50 each way, none lost on loopback.
                for (String direction : new String[]{"downloadRtpResult", "uploadRtpResult"}) {
                    JsonObject rtp = call.getAsJsonObject(direction);
                    assertEquals(direction, 50, rtp.get("numPackets").getAsInt());
                    assertEquals(direction, 50, rtp.get("receivedPackets").getAsInt());
                    assertTrue(direction, rtp.get("mos").getAsFloat() > 4f);
                }
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void aCallWithoutSipAnswerIsNeitherSetUpNorCompleted() throws Exception {
        DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        try {
            JsonObject result = run(silent.getLocalPort(), silent.getLocalPort() + 1, "|sip_timeout_ms=500");
            assertEquals(0, result.get("callSetupSuccessCount").getAsInt());
            assertEquals(0, result.get("callCompletionSuccessCount").getAsInt());
            assertTrue(result.getAsJsonArray("callResultList").get(0).getAsJsonObject().get("resultState").getAsString().matches("ERROR|TIMEOUT"));
        } finally {
            silent.close();
        }
    }
}
