/*
 * Runs one upload worker on its own thread that streams random bytes over an HTTP POST while a
 * WebSocket receives progress reports from the server. uploadWs picks a new client id, resets the
 * byte count, opens the WebSocket, waits one second, prepares the POST with that id as a header,
 * then polls until setCommandReceived or requestStop is called. After a command it writes
 * 4096-byte blocks until requestStop, reads the response code and disconnects. The WebSocket
 * listener announces the client id once the socket opens and stores each reported totalBytesLoaded
 * under a lock that getTotalBytesLoaded also takes.
 */
package app.upload;

import android.os.Process;

import com.bradania.android.sdk.Public.EDebug;

import fc.b0_2;
import fc.d0_2;
import fc.h0_2;
import fc.i0_2;
import fc.z_2;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.UUID;

import org.json.JSONObject;

public class UploadWsThread extends Thread implements UploadWorker {

    public static int BUFFER_SIZE = 4096;

    private static SecureRandom random = new SecureRandom();

    private h0_2 webSocket;
    private byte[] payload = randomString(BUFFER_SIZE).getBytes();

    private int index;
    private String host;
    private String clientId;
    /**
     * Written by requestStop from another thread and polled by the wait loop and the write loop;
     * volatile so the change is seen without a lock.
     */
    private volatile Boolean stopRequested;
    private boolean finished = false;
    private long totalBytesLoaded = 0;
    private volatile boolean commandReceived = false;
    private boolean connected = false;

    public UploadWsThread(int i, String host) {
        index = i;
        this.host = host.replace("https://", "");
        stopRequested = false;
    }

    /**
     * Picks each of size characters with nextInt(62) from the 62-character alphabet of digits and
     * letters, so 4096 characters become 4096 ASCII bytes.
     */
    private static String randomString(int size) {
        StringBuilder sb = new StringBuilder(size);

        for (int i = 0; i < size; i++) {
            sb.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(random.nextInt(62)));
        }

        return sb.toString();
    }

    /**
     * Synchronized with getTotalBytesLoaded because the WebSocket callback and outside readers may
     * run on different threads.
     */
    private synchronized void setTotalBytesLoaded(long value) {
        totalBytesLoaded = value;
    }

    /**
     * Keeps at most one retry value: host h becomes h&retry=U1, and a later call on that string
     * gives h&retry=U2.
     */
    private static String appendRetryParam(String url) {
        String retryParam = "&retry=";

        if (url.contains(retryParam)) {
            url = url.substring(0, url.lastIndexOf(retryParam));
        }

        return url + retryParam + UUID.randomUUID().toString();
    }

    private void uploadWs() {
        try {

            // Chosen anew on every pass, so a retry announces a different id both over the
            // WebSocket and in the upload header.
            clientId = UUID.randomUUID().toString();

            // Clears the count so a new pass does not report bytes from an earlier one.
            resetTotalBytes();
            openWebSocket();
            // Gives the WebSocket a second to open and send its connection message with clientId
            // before the upload is prepared; nothing else waits for that message.
            Thread.sleep(1000);

            String urlStr = "https://" + host + "/server-http/upload-ws?a=" + System.currentTimeMillis();
            EDebug.l("UploadWorkerThread::startTest() -> " + urlStr + " | " + Thread.currentThread().getName() + " " + Process.myTid());

            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // Set parameters for UPLOAD
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(60_000);
            conn.setReadTimeout(60_000);
            conn.setRequestMethod("POST");
            conn.setDefaultUseCaches(false);
            conn.setUseCaches(false);
            // Declares a 1048576000-byte body so HttpURLConnection streams it unbuffered; that is
            // 256000 writes of 4096 bytes, and writes beyond that length are rejected.
            conn.setFixedLengthStreamingMode(1048576000);

            conn.setRequestProperty("sc-client-id", clientId);

            // Marks the worker ready before any socket exists; HttpURLConnection connects only at
            // getOutputStream below.
            setConnected(true);

            // Wait for the command
            while (!commandReceived && !stopRequested) {
                EDebug.l("#" + index + " Waiting for a command...");

                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

            // Only requestStop can end the wait without a command; the worker then finishes
            // without sending any body.
            if (!commandReceived) {
                conn.disconnect();
                finished = true;
                return;
            }

            OutputStream out = conn.getOutputStream();

            EDebug.l("Connected:%d:%s", index, host);

            byte[] ab = randomString(BUFFER_SIZE).getBytes();

            long start = System.currentTimeMillis();
            // Send data

            do {
                // Repeats the same 4096-byte block until requestStop; an exception from write or
                // flush goes to the catch.
                out.write(ab, 0, BUFFER_SIZE);
                out.flush();
            }
            while (!stopRequested);

            long stop = System.currentTimeMillis();
            long time = stop - start;

            EDebug.l("run:Break:%d:%s|%d", index, host, time);

            if (!stopRequested) {
                if (index == -1) throw new Exception("RECURSIVE CALL FOR -1 THREAD");
                host = appendRetryParam(host);
                EDebug.l("!!! run RECURSIVE CALL %d|%s", index, host);
                conn.disconnect();
                uploadWs();
                return;
            }

            // Read the response to complete the request
            try {
                // Reading the response code completes the request after the body; the finally
                // disconnects even if this throws, and the exception still reaches the catch
                // below.
                conn.getResponseCode();
            } finally {
                conn.disconnect();
            }
        }
        catch (Exception e) {
            EDebug.l(e);
        }


        EDebug.l("run:Stop:%d:%s", index, host);

        EDebug.l("UploadWorkerThread STOP -> " + Thread.currentThread().getName() + " " + Process.myTid());
        // Set after both the normal stop and a caught exception, so callers polling isFinished see
        // the run end.
        finished = true;
    }

    @Override
    public void setCommandReceived(boolean value) {
        commandReceived = value;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public synchronized long getTotalBytesLoaded() {
        return totalBytesLoaded;
    }

    @Override
    public void requestStop() {
        stopRequested = true;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean value) {
        connected = value;
    }

    @Override
    public void run() {
        uploadWs();
    }

    public void resetTotalBytes() {
        totalBytesLoaded = 0;
    }

    /**
     * Connects to /server-ws/ on the stripped host over wss and keeps what client.H returns in
     * webSocket; the listener below reads clientId and writes the byte total independently of
     * uploadWs.
     */
    public void openWebSocket() {
        z_2 client = new z_2();

        b0_2 request = new b0_2.a_2()
                .r("wss://" + host + "/server-ws/")
                .b();

        i0_2 listener = new i0_2() {

            @Override
            public void a(h0_2 webSocket, int code, String reason) {
                super.a(webSocket, code, reason);
                EDebug.l("WS::onClosed(): " + code + " | " + reason);
            }

            @Override
            public void b(h0_2 webSocket, int code, String reason) {
                super.b(webSocket, code, reason);
                EDebug.l("WS::onClosing(): " + code + " | " + reason);
            }

            @Override
            public void c(h0_2 webSocket, Throwable t, d0_2 response) {
                super.c(webSocket, t, response);
                EDebug.l("WS::onFailure(): " + t.getMessage() + " | " + response);
            }

            @Override
            public void d(h0_2 webSocket, String text) {
                super.d(webSocket, text);
                try {
                    // Text frames must be JSON with an integer totalBytesLoaded; anything else is
                    // only logged, and the stored total keeps its last value.
                    JSONObject obj = new JSONObject(text);
                    int totalBytesLoaded = obj.getInt("totalBytesLoaded");
                    setTotalBytesLoaded(totalBytesLoaded);
                }
                catch (Exception e) {
                    EDebug.l("@ WS::onMessage(String): " + text);
                }
            }

            @Override
            public void e(h0_2 webSocket, vc.f_2 bytes) {
                super.e(webSocket, bytes);
                EDebug.l("WS::onMessage(ByteString): " + bytes.toString());
            }

            @Override
            public void f(h0_2 webSocket, d0_2 response) {
                super.f(webSocket, response);
                EDebug.l("WS[" + index + "]::onOpen(): " + response);
                // Builds {"type": "connection", "clientID": "<id>"} with extra spaces, reading
                // clientId at open time, which uploadWs sets just before calling openWebSocket.
                String message = "{" +
                        "    \"type\": \"connection\"," +
                        "    \"clientID\": \"" + clientId + "\"" +
                        "}";

                // The returned flag is only logged.
                boolean isMessageSent = webSocket.a(message);
                EDebug.l("WS[" + index + "] is sent: " + isMessageSent);
            }
        };

        webSocket = client.H(request, listener);

        // Shut down the dispatcher's executor.
        client.v().c().shutdown();
    }
}
