package app.config;

import com.bradania.android.sdk.Public.EDebug;

import json.Exposed;
import json.JsonKey;
import app.util.NetworkUtils;

import java.util.ArrayList;

/**
 * One command of a job or launch job, filled from config JSON by key. Its date and hour exclusion
 * ranges decide whether it may run now.
 */
public class Command {

    @JsonKey("id")
    @Exposed
    private String id;

    @JsonKey("command")
    @Exposed
    private String command;

    @JsonKey("connectionType")
    @Exposed
    private String connectionType;

    @JsonKey("count")
    @Exposed
    private long count;

    @JsonKey("areaInterval")
    @Exposed
    private long areaInterval;

    @JsonKey("gridInterval")
    @Exposed
    private long gridInterval;

    @JsonKey("runInRoaming")
    @Exposed
    private boolean runInRoaming;

    @JsonKey("excludeDateRanges")
    @Exposed
    private ArrayList<DateRange> excludeDateRanges;

    @JsonKey("excludedHourRangesHHmm")
    @Exposed
    public ArrayList<HourRange> excludedHourRanges;


    /**
     * Window in epoch milliseconds. Both ends are exclusive in isAllowed.
     */
    public static class DateRange {
        @JsonKey("from")
        @Exposed
        public Long from;
        @JsonKey("to")
        @Exposed
        public Long to;
    }

    /**
     * Hour window kept as "HHmm" text and passed on to NetworkUtils as is.
     */
    public static class HourRange {
        @JsonKey("from")
        @Exposed
        public String from; // HHmm
        @JsonKey("to")
        @Exposed
        public String to; // HHmm
    }

    /**
     * Returns false while now lies strictly inside any date range. Otherwise the result comes only
     * from the hour-range check. Null or empty date ranges skip the first check.
     */
    public Boolean isAllowed() {


        final long now = System.currentTimeMillis();

        if (excludeDateRanges != null && !excludeDateRanges.isEmpty()) {
            for (DateRange roamingExcludeRange : excludeDateRanges) {

                // A timestamp equal to either end does not exclude the command.
                if (now > roamingExcludeRange.from && now < roamingExcludeRange.to) {
                    EDebug.l("@ ConfigJobHelper::prepareGridTest()::Command skipped by date range");
                    return false;
                }
            }
        }

        return NetworkUtils.isInExcludedTimeNow(excludedHourRanges);
    }

    public String getId() {
        return id;
    }

    public String getCommand() {
        return command;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public long getCount() {
        return count;
    }

    public long getAreaInterval() {
        return areaInterval;
    }

    public long getGridInterval() {
        return gridInterval;
    }

    public boolean getRunInRoaming() {
        return runInRoaming;
    }

    @Override
    public String toString() {
        return "Command{" +
                "id='" + id + '\'' +
                ", command='" + command + '\'' +
                ", connectionType='" + connectionType + '\'' +
                ", count=" + count +
                ", areaInterval=" + areaInterval +
                ", gridInterval=" + gridInterval +
                ", runInRoaming=" + runInRoaming +
                '}';
    }
}
