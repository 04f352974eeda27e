/*
 * Describes one job parsed from JSON, with an id, a grid size, target app IDs, an hourly
 * frequency, countries, SDK versions, test and ignore areas, and its commands. Every list stays
 * null when its key is missing.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Job {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("gridSize")
    @Expose
    private long gridSize;

    @SerializedName("appIds")
    @Expose
    private List<String> appIds = null;


    /**
     * Public and boxed, so callers read it directly and must allow for null.
     */
    @Expose
    @SerializedName("hourlyFrequency")
    public Double hourlyFrequency;

    @SerializedName("countries")
    @Expose
    private List<String> countries = null;

    @SerializedName("sdkVersions")
    @Expose
    private List<String> sdkVersions = null;
    @SerializedName("testAreas")
    @Expose
    private List<TestArea> testAreas = null;

    @SerializedName("ignoreAreas")
    @Expose
    private List<IgnoreArea> ignoreAreas = null;

    /**
     * Marked deprecated and has no getter; it defaults to 0.
     */
    @Deprecated
    @SerializedName("actionBufferExpireTime")
    @Expose
    private long actionBufferExpireTime = 0;

    @SerializedName("commands")
    @Expose
    private List<Command> commands = null;

    public String getId() {
        return id;
    }

    public List<TestArea> getTestAreas() {
        return testAreas;
    }

    public List<String> getCountries() {
        return countries;
    }

    public List<IgnoreArea> getIgnoreAreas() {
        return ignoreAreas;
    }

    public long getGridSize() {
        return gridSize;
    }

    public List<Command> getCommands() {
        return commands;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    public List<String> getSdkVersions() {
        return sdkVersions;
    }
}
