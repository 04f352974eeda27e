package app.probe2;

import android.content.Context;
import android.text.TextUtils;

import com.bradania.android.sdk.Public.EDebug;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Video streaming test: the video is fetched segment by segment as a player would, and the
 * playback that these downloads allow is played out on a clock: start-up delay, stalls and stall
 * time. The segment URL is a template: {bitrate} (kbps), {segment} (index) and {size} (bytes of
 * one segment at that bitrate) are filled in for each segment.
 * VIDEOTEST|url=..|bitrate=2500|segments=5|segmentSec=2
 * VIDEOTESTADAPTIVE|url=..|bitrates=500,1500,3000|segments=5|segmentSec=2
 */
public class VideoTestCommands {

    public static String runVideoTest(Context ctx, String cmd) {
        Map<String, String> p = ProbeCommands.params(cmd);
        int bitrate = ProbeCommands.intParam(p, "bitrate", 2500);
        return play(p, new int[]{bitrate}, false);
    }

    /** Starts at the lowest bitrate, then takes the highest one below 80% of the last segment's throughput. */
    public static String runAdaptiveVideoTest(Context ctx, String cmd) {
        Map<String, String> p = ProbeCommands.params(cmd);
        String[] list = (p.containsKey("bitrates") ? p.get("bitrates") : "500,1500,3000").split(",");
        int[] bitrates = new int[list.length];
        for (int i = 0; i < list.length; i++) bitrates[i] = Integer.parseInt(list[i].trim());
        java.util.Arrays.sort(bitrates);
        return play(p, bitrates, true);
    }

    private static String play(Map<String, String> p, int[] bitrates, boolean adaptive) {
        String url = p.get("url");
        int segments = ProbeCommands.intParam(p, "segments", 5);
        int segmentSec = ProbeCommands.intParam(p, "segmentSec", 2);
        long startupDelay = 0, stallTime = 0, bytes = 0, downloadMs = 0;
        int stalls = 0, switches = 0;
        double bufferMs = 0;
        long bitrateSum = 0;
        int bitrate = bitrates[0];
        List<String> played = new ArrayList<>();
        try {
            for (int i = 0; i < segments; i++) {
                long segmentBytes = (long) bitrate * 1000 / 8 * segmentSec;
                String segmentUrl = url.replace("{bitrate}", String.valueOf(bitrate)).replace("{segment}", String.valueOf(i))
                        .replace("{size}", String.valueOf(segmentBytes));
                long start = System.currentTimeMillis();
                long got = fetch(segmentUrl);
                long time = Math.max(1, System.currentTimeMillis() - start);
                bytes += got;
                downloadMs += time;
                bitrateSum += bitrate;
                played.add(String.valueOf(bitrate));
                if (i == 0) {
                    startupDelay = time;
                } else if (time > bufferMs) {
                    stalls++;
                    stallTime += (long) (time - bufferMs);
                    bufferMs = 0;
                } else {
                    bufferMs -= time;
                }
                bufferMs += segmentSec * 1000L;
                if (adaptive) {
                    double throughputKbps = got * 8.0 / time;
                    int next = bitrates[0];
                    for (int b : bitrates) if (b <= throughputKbps * 0.8) next = b;
                    if (next != bitrate && i < segments - 1) switches++;
                    bitrate = next;
                }
            }
            String res = "|URL=" + url + "|Segments=" + segments + "|StartupDelay=" + startupDelay + "|Stalls=" + stalls
                    + "|StallTime=" + stallTime + "|Bytes=" + bytes
                    + "|Throughput=" + (downloadMs == 0 ? 0 : Math.round(bytes * 8.0 / downloadMs)) + "|AvgBitrate=" + bitrateSum / segments;
            if (adaptive) res += "|BitrateSwitches=" + switches + "|Bitrates=" + TextUtils.join(",", played);
            return res;
        } catch (Exception e) {
            EDebug.l(e);
            return "|URL=" + url + "|Segments=" + played.size() + "|ERROR=" + e.getClass().getSimpleName() + ":" + e.getMessage();
        }
    }

    /** Downloads the whole segment; the bytes received. */
    private static long fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            if (conn.getResponseCode() != 200) throw new Exception("HTTP " + conn.getResponseCode());
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[16 * 1024];
            long total = 0;
            int n;
            while ((n = in.read(buffer)) != -1) total += n;
            in.close();
            return total;
        } finally {
            conn.disconnect();
        }
    }
}
