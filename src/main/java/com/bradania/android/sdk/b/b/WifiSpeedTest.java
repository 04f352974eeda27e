package com.bradania.android.sdk.b.b;

import android.content.Context;

import com.bradania.android.sdk.Public.WifiSpeedTestError;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Public.WifiSpeedTestResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import permission.PermissionChecker;

/**
 * Wi-Fi download speed test against the SDK's server ({server}/wifiSpeedTest?size=N answers N
 * bytes): a ping of three small requests (the fastest counts), then one download of up to
 * DOWNLOAD_BYTES for at most MAX_TIME_MS, with progress about every PROGRESS_MS. Runs on its own
 * thread; the listener hears the outcome.
 */
public class WifiSpeedTest {

    private static final long DOWNLOAD_BYTES = 25L * 1024 * 1024;
    private static final long MAX_TIME_MS = 15000L;
    private static final long PROGRESS_MS = 250L;

    private WifiSpeedTestListener listener;

    public void setListener(WifiSpeedTestListener listener) {
        this.listener = listener;
    }

    public void start(Context context) {
        final String url = PermissionChecker.getInstance(context).getServerUrl() + "/wifiSpeedTest";
        new Thread(new Runnable() {
            @Override
            public void run() {
                runTest(url);
            }
        }, "WifiSpeedTest").start();
    }

    private void runTest(String url) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        listener.onTestStarted();
        try {
            listener.onPingStarted();
            long ping = Long.MAX_VALUE;
            for (int i = 0; i < 3; i++) {
                long start = System.nanoTime();
                try (Response response = client.newCall(new Request.Builder().url(url + "?size=0").build()).execute()) {
                    if (!response.isSuccessful()) throw new IOException("ping: HTTP " + response.code());
                }
                ping = Math.min(ping, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
            }
            listener.onPingFinished((int) ping);

            long bytes = 0;
            long start = System.currentTimeMillis();
            long lastTime = start;
            long lastBytes = 0;
            try (Response response = client.newCall(new Request.Builder().url(url + "?size=" + DOWNLOAD_BYTES).build()).execute()) {
                if (!response.isSuccessful()) throw new IOException("download: HTTP " + response.code());
                InputStream in = response.body().byteStream();
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes += read;
                    long now = System.currentTimeMillis();
                    if (now - lastTime >= PROGRESS_MS) {
                        listener.onTestProgress(
                                (int) Math.max(bytes * 100 / DOWNLOAD_BYTES, (now - start) * 100 / MAX_TIME_MS),
                                bitsPerSecond(bytes - lastBytes, now - lastTime),
                                bitsPerSecond(bytes, now - start));
                        lastTime = now;
                        lastBytes = bytes;
                    }
                    if (now - start >= MAX_TIME_MS) break;
                }
            }
            long duration = System.currentTimeMillis() - start;
            listener.onTestFinished(new WifiSpeedTestResult((int) ping, bitsPerSecond(bytes, duration), bytes, duration));
        } catch (Exception e) {
            listener.onTestFatalError(new WifiSpeedTestError(1, String.valueOf(e)));
        }
    }

    private static double bitsPerSecond(long bytes, long millis) {
        return bytes * 8000.0 / Math.max(millis, 1);
    }
}
