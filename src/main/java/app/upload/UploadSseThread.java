/*
 * Runs one upload worker on its own thread that streams random bytes over an HTTP POST while a
 * server-sent event stream reports how many bytes the server has counted. uploadChunks opens the
 * event stream first, prepares the POST, marks itself connected, then polls until another thread
 * calls setCommandReceived or requestStop. After a command it writes 4096-byte blocks until
 * requestStop is called. Each progress event is stored under a lock that getTotalBytesLoaded also
 * takes, and isFinished turns true once the worker leaves uploadChunks.
 */
package app.upload;

import android.os.Process;

import com.bradania.android.sdk.Public.EDebug;

import fc.b0_2;
import fc.d0_2;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.UUID;

import org.json.JSONObject;

public class UploadSseThread extends Thread implements UploadWorker {

    public static int BUFFER_SIZE = 4096;
    private static SecureRandom random = new SecureRandom();
    private static int maxBufferSize = 32*1024;
    public static String payload = randomString(BUFFER_SIZE);

    private int index;
    private String host;
    private String clientId;
    /**
     * Written by requestStop from another thread and polled by both the wait loop and the write
     * loop; volatile so the change is seen without a lock.
     */
    private volatile Boolean stopRequested;
    private u7.c_2 eventSource;
    private boolean finished = false;
    private long totalBytesLoaded = 0;
    /**
     * Set from outside through setCommandReceived; the wait loop in uploadChunks checks it every
     * 10 ms.
     */
    private volatile boolean commandReceived = false;
    private boolean connected = false;

    public UploadSseThread(int i, String host) {
        index = i;
        this.host = host.replace("https://", "");
        // Fixed for the thread's whole life, so every pass of uploadChunks sends the same id on
        // the event stream and in the upload header.
        clientId = UUID.randomUUID().toString();
        stopRequested = false;
    }


    /**
     * Appends size characters, each picked uniformly by nextInt(62) from the 62-character alphabet
     * of digits and upper and lower case letters; with BUFFER_SIZE 4096 the result becomes 4096
     * ASCII bytes after getBytes.
     */
    private static String randomString(int size) {
        StringBuilder sb = new StringBuilder(size);

        for (int i = 0; i < size; i++) {
            sb.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(random.nextInt(62)));
        }

        return sb.toString();
    }

    /**
     * Synchronized together with getTotalBytesLoaded because the event callback and outside
     * readers may run on different threads.
     */
    private synchronized void setTotalBytesLoaded(long value) {
        totalBytesLoaded = value;
    }

    private void connectEventSource() {

        // The clientID query parameter carries the same id that the upload later sends in the
        // sc-client-id header.
        String url = "https://" + host + "/server-http/connect?clientID=" + clientId;
        u7.a_2 factory = new u7.a_2();

        b0_2 request = new b0_2
                .a_2()
                .r(url)
                .b();

        eventSource = factory.a(request, new u7.c_2.a_2() {
            @Override
            public void a(u7.c_2 eventSource, String id, String type, String data) {
                // Event data must be JSON with an integer totalBytesLoaded; anything that fails to
                // parse or lacks the key is only logged, and the previously stored total stays.
                try {
                    JSONObject obj = new JSONObject(data);
                    int totalBytesLoaded = obj.getInt("totalBytesLoaded");
                    setTotalBytesLoaded(totalBytesLoaded);
                }
                catch (Exception e) {
                    EDebug.l("@ SSE: onMessage(): id -> " + id + " | event -> " + type + " | msg -> " + data);
                }
            }

            @Override
            public void b(u7.c_2 eventSource, d0_2 response) {
                EDebug.l("SSE: onOpen(): " + response.toString());
            }

            @Override
            public void c(u7.c_2 eventSource, String comment) {
                EDebug.l("SSE: onComment(): comment -> " + comment);
            }

            @Override
            public b0_2 d(u7.c_2 eventSource, b0_2 request) {
                EDebug.l("SSE: onPreRetry(): " + eventSource);
                return null;
            }

            @Override
            public boolean e(u7.c_2 eventSource, Throwable t, d0_2 response) {
                EDebug.l("SSE: onRetryError(): response -> " + response);
                return false;
            }

            @Override
            public void f(u7.c_2 eventSource) {
                EDebug.l("SSE: onClosed(): " + eventSource);
            }

            @Override
            public boolean g(u7.c_2 eventSource, long timeMs) {
                EDebug.l("SSE: onRetryTime(): milliseconds -> " + timeMs);
                return false;
            }
        });
    }

    private void closeEventSource() {
        if (eventSource != null) {
            eventSource.close();
        }
    }

    private void uploadChunks() {
        try {

            // Opened before the upload is prepared so progress events can arrive as soon as data
            // starts flowing.
            connectEventSource();

            String urlStr = "https://" + host + "/server-http/upload-sse?a=" + System.currentTimeMillis();
            EDebug.l("UploadWorkerThread::startTestUsingChunks() -> " + urlStr + " | " + Thread.currentThread().getName() + " " + Process.myTid());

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
            // Declares the body length as 1048576000 bytes so the body streams instead of being
            // buffered; that equals 256000 writes of 4096 bytes, and HttpURLConnection rejects
            // writes past the declared length.
            conn.setFixedLengthStreamingMode(1048576000);

            conn.setRequestProperty("sc-client-id", clientId);

            // Marks the worker ready before any socket exists, because HttpURLConnection connects
            // only when getOutputStream is called below.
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

            // Reached without a command only when requestStop ended the wait; the worker then
            // closes both channels and finishes without sending any body.
            if (!commandReceived) {
                closeEventSource();
                conn.disconnect();
                finished = true;
                return;
            }

            // Opens the connection and sends the headers; a failure here goes straight to the
            // catch below.
            OutputStream out = conn.getOutputStream();

            EDebug.l("Connected:%d:%s", index, host);

            byte[] ab = randomString(BUFFER_SIZE).getBytes();

            long start = System.currentTimeMillis();
            // Send data

            do {
                // Writes the same 4096-byte block again and again; only requestStop ends the loop,
                // and an exception from write or flush jumps to the catch.
                out.write(ab, 0, BUFFER_SIZE);
                out.flush();
            }
            while (!stopRequested);

            long time = System.currentTimeMillis() - start;

            closeEventSource();
            conn.disconnect();

            EDebug.l("run:Break:%d:%s|%d", index, host, time);

            if (!stopRequested) {
                if (index == -1) throw new Exception("RECURSIVE CALL FOR -1 THREAD");
                // appendRetryParam replaces any earlier retry value, so host h becomes h&retry=U1
                // and then h&retry=U2 on a later pass rather than growing.
                host = appendRetryParam(host);
                EDebug.l("!!! run RECURSIVE CALL %d|%s", index, host);
                conn.disconnect();
                uploadChunks();
                return;
            }
        }
        catch (Exception e) {
            EDebug.l(e);
            closeEventSource();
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

    public void setConnected(boolean value) {
        connected = value;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void run() {
        uploadChunks();
    }

    /**
     * Cuts everything from the last "&retry=" onward before appending a fresh UUID, keeping at
     * most one retry value on the string.
     */
    private static String appendRetryParam(String url) {
        String retryParam = "&retry=";

        if (url.contains(retryParam)) {
            url = url.substring(0, url.lastIndexOf(retryParam));
        }

        return url + retryParam + UUID.randomUUID().toString();
    }
}
