/*
 * Describes one command parsed from JSON, with its id, command text, connection type, count, two
 * intervals and a roaming flag. It can also carry date ranges and hour ranges during which it must
 * not run. isAllowed checks the date ranges against the current time first and hands the hour
 * ranges to NetworkUtils only when no date range matched.
 */
package app.config;

import com.bradania.android.sdk.Public.EDebug;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import app.util.NetworkUtils;

import java.util.ArrayList;

public class Command {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("command")
    @Expose
    private String command;

    @SerializedName("connectionType")
    @Expose
    private String connectionType;

    @SerializedName("count")
    @Expose
    private long count;

    @SerializedName("areaInterval")
    @Expose
    private long areaInterval;

    @SerializedName("gridInterval")
    @Expose
    private long gridInterval;

    @SerializedName("runInRoaming")
    @Expose
    private boolean runInRoaming;

    /**
     * Epoch-millisecond windows during which the command is skipped; null or empty means no date
     * restriction.
     */
    @SerializedName("excludeDateRanges")
    @Expose
    private ArrayList<DateRange> excludeDateRanges;

    /**
     * Read directly by callers and passed unchanged to NetworkUtils.isAllowedNow.
     */
    @SerializedName("excludedHourRangesHHmm")
    @Expose
    public ArrayList<HourRange> excludedHourRanges;


    /**
     * Bounds are compared against System.currentTimeMillis() after unboxing, so both from and to
     * must be set on every entry.
     */
    public static class DateRange {
        @SerializedName("from")
        @Expose
        public Long from;
        @SerializedName("to")
        @Expose
        public Long to;
    }

    /**
     * Times are strings in HHmm form, such as "0830", and are interpreted only by
     * NetworkUtils.isAllowedNow.
     */
    public static class HourRange {
        @SerializedName("from")
        @Expose
        public String from; // HHmm
        @SerializedName("to")
        @Expose
        public String to; // HHmm
    }

    /**
     * Bounds are exclusive: with from=1000 and to=2000, a time of 1500 returns false, while 2000
     * is not excluded and falls through to the hour check. The first matching range ends the loop.
     */
    public Boolean isAllowed() {


        final long now = System.currentTimeMillis();

        if (excludeDateRanges != null && !excludeDateRanges.isEmpty()) {
            for (DateRange roamingExcludeRange : excludeDateRanges) {

                if (now > roamingExcludeRange.from && now < roamingExcludeRange.to) {
                    EDebug.l("@ ConfigJobHelper::prepareGridTest()::Command skipped by date range");
                    return false;
                }
            }
        }

        return NetworkUtils.isAllowedNow(excludedHourRanges);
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

    /**
     * Returns the excluded date ranges, not a run schedule.
     */
    public ArrayList<DateRange> getSchedule() {
        return excludeDateRanges;
    }

    public boolean getRunInRoaming() {
        return runInRoaming;
    }

    /**
     * Leaves out both exclusion lists.
     */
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
