/*
 * Runs a configurable series of test calls against one server and gathers per-call and summary
 * results. Each call, run by performCall on its own thread, sends a SIP INVITE over UDP and
 * expects Trying, Ringing and OK replies, then runs an RTP test, then sends BYE and expects OK.
 * execute runs the calls one after another, reports progress through the optional Callback, and
 * copies the setup and completion counters, which call threads update under the instance lock,
 * into the final result.
 */
package voip;

import android.os.Bundle;

import sip.RandomUtils;
import sip.SipMessages;
import sip.SipRequest;
import sip.SpeedTestCore;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PayloadType;
import com.bradania.android.sdk.Public.RtpResult;
import com.bradania.android.sdk.Public.VoIPCallResult;
import com.bradania.android.sdk.Public.VoIPCallResult.VoIPCallResultState;
import com.bradania.android.sdk.Public.VoIPCallTaskResult;
import com.bradania.android.sdk.VoIP.Rtp.VoipRtpTester;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VoIPCallTask {

    /**
     * Incremented by call threads and read by execute, always under the lock on this instance;
     * they accumulate across execute calls on the same instance.
     */
    private int callSetupSuccessCount = 0;
    private int callCompletionSuccessCount = 0;

    private final String serverAddress;
    private final int sipPort;
    private final long sipTimeoutMs;
    private final int rtpPort;
    private final long rtpTimeoutMs;
    private final int callCount;
    private final long callDurationMs;
    private final String fromHeader;
    private final String toHeader;
    private final String viaHeader;
    private PayloadType payloadType;

    /**
     * Any exception, including an ip that does not resolve, is caught here. The map then holds
     * only "ERROR" with the exception message; otherwise it is whatever vTest.getResults() returned.
     */
    private HashMap<String, Object> runRtpTest(final long callDurationMs, PayloadType payloadType, String ip) {

        HashMap<String, Object> vResults = new HashMap<>();

        try {

            VoipRtpTester vTest = new VoipRtpTester();

            InetAddress targetAddress = InetAddress.getByName(ip);

            // The same rtpPort is passed in both port positions, along with a fresh non-negative
            // random int.
            vTest.runVoipTest(
                    targetAddress,
                    rtpPort,
                    rtpPort,
                    payloadType,
                    1L,
                    new Random().nextInt(Integer.MAX_VALUE),
                    callDurationMs,
                    rtpTimeoutMs);

            vResults = vTest.getResults();

        } catch (Exception e) {

            vResults.put("ERROR", e.getMessage());

            EDebug.l(e);
        }

        return vResults;
    }

    public interface Callback {

        void onProgress(int progress);

        void onComplete(VoIPCallTaskResult taskCallResult);
    }

    public VoIPCallTaskResult execute(Callback callback) {

        VoIPCallTaskResult resultSipTest = new VoIPCallTaskResult();

        try {

            resultSipTest.setTaskCallAttemptCount(callCount);
            resultSipTest.setTaskCallDuration(callDurationMs);
            resultSipTest.setTaskRtpTimeout(rtpTimeoutMs);
            resultSipTest.setTaskSipTimeout(sipTimeoutMs);
            resultSipTest.setTaskPayloadType(payloadType);

            List<VoIPCallResult> aIterationResultList = new ArrayList<>();

            int aProgress = 0;

            if (callback != null) {
                callback.onProgress(aProgress);
            }

            // Calls run strictly one after another, because performCall blocks until its thread
            // finishes or times out; a count of zero or less skips the loop.
            for (int i = 0; i < callCount; i++) {

                VoIPCallResult aResult = new VoIPCallResult();

                aResult.setId(i);

                performCall(aResult);

                aIterationResultList.add(aResult);

                // Float division with truncation: with 3 calls the loop reports 33 then 66, and
                // the 100 after the third call is held back so it is sent once after the loop.
                int aProgressUpdate = (int) (((i + 1f) / callCount) * 100);

                if (callback != null && aProgressUpdate < 100) {
                    callback.onProgress(aProgressUpdate);
                }
            }

            // Read under the same lock the call threads use, since a timed-out call may still be
            // updating them.
            synchronized (this) {
                resultSipTest.setCallCompletionSuccessCount(callCompletionSuccessCount);
                resultSipTest.setCallSetupSuccessCount(callSetupSuccessCount);
            }
            resultSipTest.setCallResultList(new ArrayList<>(aIterationResultList));

            if (callback != null) {
                callback.onProgress(100);
            }

            // Reached only if nothing above threw; on an exception the partly filled result is
            // still returned, without onComplete.
            if (callback != null) {
                callback.onComplete(resultSipTest);
            }

        } catch (Exception e) {
            EDebug.l(e);
        }

        return resultSipTest;
    }

    /**
     * Server address and ports fall back from the bundle to a system property to a built-in
     * default; a value that does not parse throws NumberFormatException out of the constructor.
     */
    public VoIPCallTask(Bundle bundle) {

        String tmp;

        this.serverAddress = (tmp = bundle.getString("server_address", System.getProperty("bradania.voip.server"))) != null ? tmp : "203.0.113.10";
        this.sipPort = (tmp = bundle.getString("port_sip", System.getProperty("bradania.voip.sip.port"))) != null ? Integer.parseInt(tmp) : 50002;
        this.rtpPort = (tmp = bundle.getString("port_rtp", System.getProperty("bradania.voip.rtp.port"))) != null ? Integer.parseInt(tmp) : 50001;
        // The timeouts fall back straight to 10000 ms, with no system property in between.
        this.sipTimeoutMs = (tmp = bundle.getString("sip_timeout_ms", null)) != null ? Long.parseLong(tmp) : 10000;
        this.rtpTimeoutMs = (tmp = bundle.getString("rtp_timeout_ms", null)) != null ? Long.parseLong(tmp) : 10000;

        this.callCount = (tmp = bundle.getString("count")) != null ? Integer.parseInt(tmp) : 3;
        this.callDurationMs = (tmp = bundle.getString("call_duration_ms")) != null ? Long.parseLong(tmp) : 2000;

        int payloadTypeValue = (tmp = bundle.getString("param_payload_type_value")) != null
                ? Integer.parseInt(tmp)
                : RandomUtils.DEFAULT_PAYLOAD_TYPE;

        // Looked up by codec value, using RandomUtils.DEFAULT_PAYLOAD_TYPE when the bundle has no
        // value.
        this.payloadType = PayloadType.getByCodecValue(payloadTypeValue);

        String toHeader = bundle.getString("to");
        if (toHeader == null) {
            // One random name from RandomUtils.randomString(5, 8) serves both as display name and
            // as the user in the sip URI at host home.
            String randomUser = RandomUtils.randomString(5, 8);
            toHeader = randomUser + " <sip:" + randomUser + "@home>";
        }
        this.toHeader = toHeader;

        String fromHeader = bundle.getString("from");
        if (fromHeader == null) {
            String randomUser = RandomUtils.randomString(5, 8);
            fromHeader = randomUser + " <sip:" + randomUser + "@home>";
        }
        this.fromHeader = fromHeader;

        String viaHeader = bundle.getString("via");
        if (viaHeader == null) {
            // Built after sipPort is assigned, because the default via header ends with that port.
            viaHeader = "SIP/2.0/UDP random." + RandomUtils.randomString(5, 8) + ".domain:" + sipPort;
        }
        this.viaHeader = viaHeader;
    }

    public String receiveMessage(DatagramSocket socket) {
        try {
            // Datagrams longer than 1024 bytes are truncated by receive.
            byte[] receiveData = new byte[1024];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

            socket.receive(receivePacket);
            // The whole buffer is decoded, not only the received length, so trim strips the zero
            // bytes left after a shorter message.
            return new String(receivePacket.getData()).trim();
        } catch (Exception e) {
            EDebug.l(e);
        }
        // Any failure, including a receive that outlasts the socket timeout, yields null, which
        // the call steps treat as a failed reply.
        return null;
    }

    /**
     * The call runs on its own thread while this method waits for the entire exchange, up to the SIP
     * timeout plus the call's duration and the RTP timeout. On timeout the state becomes TIMEOUT,
     * but the thread is not stopped and can still set its own state and counters afterwards.
     */
    public void performCall(final VoIPCallResult callResult) {

        // Counted down in the thread's finally block, so the waiter wakes after success, error and
        // any exception alike.
        final CountDownLatch latch = new CountDownLatch(1);

        new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket clientSocket = null;
                try {
                    InetAddress targetAddress = InetAddress.getByName(serverAddress);

                    clientSocket = new DatagramSocket();
                    // Each receive waits at most sipTimeoutMs, so a missing reply turns into null
                    // instead of blocking.
                    clientSocket.setSoTimeout((int) sipTimeoutMs);

                    Long callStartTimestamp = System.currentTimeMillis();

                    SipRequest call = SipMessages.createInvite(fromHeader, toHeader, viaHeader);
                    sendMessage(clientSocket, targetAddress, sipPort, call.build());
                    SpeedTestCore responseTrying = SipMessages.parseResponse(receiveMessage(clientSocket));

                    EDebug.l("VoIPCallTask::SIP response #1: " + responseTrying);

                    if (responseTrying == null || !SpeedTestCore.Status.TRYING.equals(responseTrying.getStatus())) {
                        throw new Exception("responseTrying == null OR not Trying");
                    }

                    SpeedTestCore responseRinging = SipMessages.parseResponse(receiveMessage(clientSocket));

                    EDebug.l("VoIPCallTask::SIP response #2: " + responseRinging);

                    if (responseRinging == null || !SpeedTestCore.Status.RINGING.equals(responseRinging.getStatus())) {
                        throw new Exception("responseRinging == null OR not Ringing");
                    }

                    // Setup time spans from just before the INVITE is sent until the Ringing reply
                    // arrives.
                    callResult.setCallSetupTime((System.currentTimeMillis() - callStartTimestamp));

                    SpeedTestCore responseOkBeforeCall = SipMessages.parseResponse(receiveMessage(clientSocket));

                    EDebug.l("VoIPCallTask::SIP response #3: " + responseOkBeforeCall);

                    if (responseOkBeforeCall == null || !SpeedTestCore.Status.OK.equals(responseOkBeforeCall.getStatus())) {
                        throw new Exception("responseOkBeforeCall == null OR not OkBeforeCall");
                    }

                    // A call counts as set up only once the third reply is OK, before any media is
                    // exchanged.
                    synchronized (VoIPCallTask.this) {
                        callSetupSuccessCount++;
                    }

                    // The RTP test targets the same server address as SIP; its failures become
                    // error text and do not stop the BYE.
                    HashMap<String, Object> mapRtp = runRtpTest(callDurationMs, payloadType, serverAddress);

                    if (mapRtp.containsKey("DL")) {
                        callResult.setDownloadRtpResult((RtpResult) mapRtp.get("DL"));
                    }

                    if (mapRtp.containsKey("UL")) {
                        callResult.setUploadRtpResult((RtpResult) mapRtp.get("UL"));
                    }

                    if (mapRtp.containsKey("ERROR")) {
                        // Each error text ends with "|", so several failures in one call read as a
                        // pipe-separated list.
                        callResult.appendErrorMessages(mapRtp.get("ERROR") + "|");
                    }

                    SipRequest bye = SipMessages.createBye(fromHeader, toHeader, viaHeader);
                    sendMessage(clientSocket, targetAddress, sipPort, bye.build());
                    SpeedTestCore responseOk = SipMessages.parseResponse(receiveMessage(clientSocket));

                    EDebug.l("VoIPCallTask::SIP response #4: " + responseOk);

                    if (responseOk == null || !SpeedTestCore.Status.OK.equals(responseOk.getStatus())) {
                        throw new Exception("responseOk == null OR not Ok");
                    }

                    synchronized (VoIPCallTask.this) {
                        callCompletionSuccessCount++;
                    }

                    callResult.setResultState(VoIPCallResultState.OK);

                } catch (Exception e) {
                    EDebug.l(e);
                    callResult.appendErrorMessages(e.getMessage() + "|");
                    callResult.setResultState(VoIPCallResultState.ERROR);

                } finally {
                    if (clientSocket != null) {
                        clientSocket.close();
                    }
                    latch.countDown();
                }
            }
        }).start();

        try {
            // With the defaults this waits 10000 + 2000 + 10000 = 22000 ms.
            if (!latch.await(sipTimeoutMs + callDurationMs + rtpTimeoutMs, TimeUnit.MILLISECONDS)) {
                callResult.setResultState(VoIPCallResultState.TIMEOUT);
            }
        } catch (InterruptedException e) {
            // passes the interruption on to the caller unchanged
            throw sneakyThrow(e);
        }
    }

    /**
     * Send failures are logged and swallowed, so the next receiveMessage times out and returns
     * null, which then fails the call step.
     */
    public void sendMessage(DatagramSocket clientSocket, InetAddress targetAddress, int port, String message) {
        EDebug.l("VoIPCallTask::sendMessage -> " + message);
        try {
            // Create a byte buffer for the data to send
            byte[] sendBuffer = message.getBytes();

            // Send data
            DatagramPacket sendPacket = new DatagramPacket(sendBuffer, sendBuffer.length, targetAddress, port);
            clientSocket.send(sendPacket);

        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so the checked exception leaves without
     * being declared; the return type lets callers write throw sneakyThrow(e), which the compiler
     * treats as ending the path.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
