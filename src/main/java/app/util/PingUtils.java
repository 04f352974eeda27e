/*
 * Measures round-trip latency to a host in two ways. runPingCommand runs the system ping tool and
 * parses its text output into a PingResult of per-reply times, packet counts, an out-of-order
 * count and the min/avg/max/mdev summary. pingRepeated instead times repeated TCP connects to port
 * 80 through measureConnectTime. getMinPing and getAvgPing return one summary value from the ping
 * tool. pingWithFallback switches to the TCP timing when ping reports a minimum of -1 or one above
 * 2000 ms.
 */
package app.util;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Public.PingResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingUtils {

    /**
     * The float minimum is truncated toward zero, so 12.8 ms becomes 12.
     */
    public static int getMinPing(String pingServer, int countPings, int pingTimeOutSec, double interval) {
        return (int) runPingCommand(pingServer, countPings, pingTimeOutSec, interval).min;
    }

    /**
     * Runs count connect attempts in sequence; count is unboxed, so it must not be null. Failed
     * attempts stay in the array as -1 but are excluded from the minimum.
     */
    public static PingResult pingRepeated(String host, Integer count) {
        final ArrayList<Float> times = new ArrayList<>();
        // 10000 means no success yet, and if it survives the loop, min is reported as -1. Example:
        // times 35, -1 and 28 give a min of 28.
        long min = 10000;

        for (int i = 0; i < count; i++) {
            final long time = measureConnectTime(host);

            times.add((float) time);

            if (time < min && time != -1) {
                min = time;
            }
        }

        PingResult pingResult = new PingResult();
        pingResult.array = times;
        pingResult.min = min;
        if (min == 10000) pingResult.min = -1;
        return pingResult;
    }

    /**
     * Returns the time in ms to open a TCP connection to port 80, or -1 when resolving, connecting
     * or the 2-second timeout fails. Only the connect is timed; nothing is sent.
     */
    public static Long measureConnectTime(String host) {
        long timeMs = -1;
        try {
            SocketAddress endPoint = new InetSocketAddress(host, 80); //HTTP
            Socket socket = new Socket();
            long timeBegin = 0;
            try {
                timeBegin = System.currentTimeMillis();
                socket.connect(endPoint, 2000); //2 seconds
                long timeEnd = System.currentTimeMillis();
                timeMs = timeEnd - timeBegin;
            } finally {
                // Closed in finally so a failed connect does not leak the socket.
                socket.close();
            }
        } catch (Exception e) {
        }
        return timeMs;
    }

    public static int getAvgPing(String pingServer, int countPings, int pingTimeOutSec, double interval) {
        return (int) runPingCommand(pingServer, countPings, pingTimeOutSec, interval).avg;
    }

    /**
     * Pings {pingServer} with the system ping command and falls back to measuring
     * the TCP connect time to port 80 of {pingServer}.
     *
     * @param pingServer      {pingServer} (domain name or IP)
     * @param countPings      command parameter, number of pings in one test
     * @param pingTimeOutSec  deadline of the ping command in seconds
     * @param interval        interval between pings in seconds
     * @return ping result; min is -1 if no measurement succeeded
     */
    public static PingResult pingWithFallback(String pingServer, int countPings, int pingTimeOutSec, double interval) {
        PingResult result = runPingCommand(pingServer, countPings, pingTimeOutSec, interval);
        // The fallback fully replaces the ping result and runs countPings connect attempts.
        if (result.min == -1 || (result.min > 2000 )) {
            result = pingRepeated(pingServer, countPings);
        }
        return result;
    }

    /**
     * Any exception while starting or reading the process is logged and yields a new PingResult.
     */
    private static PingResult runPingCommand(String pingServer, int countPings, int pingTimeOutSec, double interval) {
        try {

            // -c sets the reply count, -i the interval in seconds, and -w an overall deadline in
            // seconds after which ping exits.
            final String[] pingCommand = {"ping", "-c", String.valueOf(countPings), "-i", String.valueOf(interval),
                    "-w", String.valueOf(pingTimeOutSec), pingServer};
            final Process process = Runtime.getRuntime().exec(pingCommand);
            try {
            final long timeoutExpired = System.currentTimeMillis() + pingTimeOutSec * 1000;
            // exitValue throws while the process is still running, so the loop polls every 10 ms
            // until the process exits or the deadline passes. The output is read afterwards either
            // way.
            while (System.currentTimeMillis() < timeoutExpired) {
                try {
                    EDebug.log("! PingUtils:ping():process exit value -> " + process.exitValue());
                    break;
                } catch (Throwable e) {
                    NetworkUtils.sleep(10);
                }
            }
            String line;
            final BufferedReader reader =
                    new BufferedReader(new InputStreamReader(process.getInputStream()));

            Pattern pattern = Pattern.compile("([0-9\\.]+)\\/([0-9\\.]+)\\/([0-9\\.]+)\\/([0-9\\.]+)");

            PingResult pingResult = new PingResult();

            final List<Integer> numsString = new ArrayList<>();
            while ((line = reader.readLine()) != null) {
                EDebug.log("PingUtils:ping():line -> " + line);
                try {
                    if (line.contains("time=")) {
                        int index = line.indexOf("time=");
                        // Example: a line ending in "icmp_seq=1 ttl=55 time=12.3 ms" adds 12.3 to
                        // the reply times.
                        String timeString = line.substring(index + 5, line.indexOf("ms", index)).trim();
                        pingResult.array.add(Float.parseFloat(timeString));
                    }
                    if (line.contains("icmp_seq=")) {
                        // The sequence number runs up to the next space; a line without one
                        // throws, and that failure, like any parse failure here, is logged.
                        String timeString = line.substring(line.indexOf("icmp_seq=") + 9);
                        String timeStringNumb = timeString.substring(0, timeString.indexOf(" "));
                        numsString.add(Integer.parseInt(timeStringNumb));
                    }
                } catch (Exception e) {
                    EDebug.log(e);
                }

                try {
                    if (line.contains("packets transmitted") && line.contains("received")) {
                        // From "4 packets transmitted, 3 received, 25% packet loss" this reads 4.
                        pingResult.packetsTransmitted = Integer.parseInt(line.substring(0, line.indexOf("packets transmitted")).trim());
                    }
                } catch (Exception e) {
                    EDebug.log(e);
                }

                try {
                    if (line.contains("packets transmitted") && line.contains("received")) {
                        int index = line.indexOf("packets transmitted,");
                        // The offset 20 is the length of "packets transmitted,", so in the same
                        // example the text up to "received" is "3".
                        String timeString = line.substring(index + 20, line.indexOf("received", index)).trim();
                        pingResult.packetsReceived = Integer.parseInt(timeString);
                    }
                } catch (Exception e) {
                    EDebug.log(e);
                }

                // count jumps in the icmp_seq sequence, then subtract the lost packets
                int counter = 0;
                // Recomputed over all sequence numbers on every line, so the value left at the end
                // reflects the whole run, and each jump away from the expected next number counts
                // once. Example: 1, 3, 2 with 3 sent and 3 received has jumps at 3 and at 2,
                // giving 2. For 1, 2, 4 with 4 sent and 3 received, the one jump is cancelled by
                // the one lost packet, giving 0.
                int expectedSeq = 1;
                for (Integer nums : numsString) {
                    if (nums != expectedSeq) {
                        counter++;
                        expectedSeq = nums;
                    }
                    expectedSeq++;
                }

                // Capped at the requested count before the loss is subtracted, and the result is
                // floored at 0.
                if (pingResult.packetsTransmitted > countPings) pingResult.packetsTransmitted = countPings;
                counter = counter - Math.abs(pingResult.packetsTransmitted - pingResult.packetsReceived);
                if (counter < 0) counter = 0;
                pingResult.packetsOutOfOrder = counter;

                if (line.contains("min/avg/max/mdev")) {
                    // Example: "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.8 ms" sets min 10.1, avg
                    // 12.3, max 15.0 and mdev 1.8.
                    Matcher m = pattern.matcher(line);
                    if (m.find()) {

                        if (m.group(1) != null) {
                            pingResult.min = Float.parseFloat(m.group(1));
                        }
                        if (m.group(2) != null) {
                            pingResult.avg = Float.parseFloat(m.group(2));
                        }
                        if (m.group(3) != null) {
                            pingResult.max = Float.parseFloat(m.group(3));
                        }
                        if (m.group(4) != null) {
                            pingResult.mdev = Float.parseFloat(m.group(4));
                        }
                    }
                }
            }

            reader.close();

            return pingResult;
            } finally {
                // Runs whether parsing returned or threw: it kills the process if it is still
                // alive and closes its three streams.
                process.destroy();
                process.getOutputStream().close();
                process.getErrorStream().close();
                process.getInputStream().close();
            }

        } catch (Exception e) {
            EDebug.log(e);
        }

        return new PingResult();
    }

}
