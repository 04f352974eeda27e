package app.time;

/** Durations in milliseconds as short text for logs, such as "1h 2m 3.004s" or "-250ms". */
public final class Durations {

    private Durations() {
    }

    public static String format(long millis) {
        if (millis < 0) {
            return "-" + format(-millis);
        }
        if (millis < 1000) {
            return millis + "ms";
        }
        StringBuilder sb = new StringBuilder();
        long hours = millis / 3600000L;
        long minutes = millis / 60000L % 60;
        if (hours > 0) {
            sb.append(hours).append("h ");
        }
        if (hours > 0 || minutes > 0) {
            sb.append(minutes).append("m ");
        }
        long ms = millis % 1000;
        sb.append(millis / 1000 % 60);
        if (ms != 0) {
            sb.append('.').append(String.format(java.util.Locale.US, "%03d", ms));
        }
        return sb.append('s').toString();
    }
}
