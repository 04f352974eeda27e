package speedtest.akamai;

import android.content.Context;
import android.os.Bundle;

import com.bradania.android.sdk.Public.EDebug;

import app.location.WifiUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Runs the system ping to the test host (and, with routerPing, to the Wi-Fi gateway) while an
 * Akamai test runs. Each output line is kept, in the order read, as "target|line".
 * Bundle: host, pingCount, pingDeadline (ms), pingTimeout (ms), pingSleep (ms), routerPing.
 */
public class Sampler {

    private final String host;
    private final String router;
    private final int count;
    private final int deadlineMs;
    private final int timeoutMs;
    private final int sleepMs;
    private final TreeMap<Integer, String> results = new TreeMap<>();
    private final List<Process> processes = new ArrayList<>();
    private int lineCount = 0;
    private boolean finished = false;

    public Sampler(Context context, Bundle bundle) {
        host = bundle.getString("host", System.getProperty("bradania.akamai.host", "us-east-1.udp-echo.example"));
        count = bundle.getInt("pingCount", 10);
        deadlineMs = bundle.getInt("pingDeadline", 10000);
        timeoutMs = bundle.getInt("pingTimeout", 1000);
        sleepMs = bundle.getInt("pingSleep", 1000);
        String gateway = bundle.getBoolean("routerPing", true) ? WifiUtils.getGatewayIp(context) : null;
        router = gateway == null || gateway.equals("0.0.0.0") ? null : gateway;
    }

    public void start() {
        synchronized (processes) {
            finished = false;
        }
        ping(host);
        if (router != null) ping(router);
    }

    /**
     * Stops the pings that still run; the lines read so far stay.
     */
    public void finish() {
        synchronized (processes) {
            finished = true;
            for (Process process : processes) process.destroy();
            processes.clear();
        }
    }

    public TreeMap<Integer, String> getResults() {
        synchronized (results) {
            return new TreeMap<>(results);
        }
    }

    private void ping(final String target) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Process process = new ProcessBuilder("ping", "-c", String.valueOf(count),
                            "-i", String.format(Locale.US, "%.1f", sleepMs / 1000.0),
                            "-W", String.valueOf(Math.max(1, timeoutMs / 1000)),
                            "-w", String.valueOf(Math.max(1, deadlineMs / 1000)), target)
                            .redirectErrorStream(true).start();
                    synchronized (processes) {
                        if (finished) {
                            process.destroy();
                            return;
                        }
                        processes.add(process);
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    try {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            synchronized (results) {
                                results.put(lineCount++, target + "|" + line);
                            }
                        }
                    } finally {
                        synchronized (processes) {
                            processes.remove(process);
                        }
                        reader.close();
                        process.destroy();
                    }
                } catch (Exception e) {
                    EDebug.l(e, "Sampler: ping " + target);
                }
            }
        }).start();
    }
}
