package app.config;

import json.Exposed;
import json.JsonKey;

import java.util.List;

/**
 * Grid test job from config. It holds targeting lists (apps, countries, SDK versions), areas to
 * test or ignore, and commands. Lists stay null when absent.
 */
public class Job {

    @JsonKey("id")
    @Exposed
    private String id;

    @JsonKey("gridSize")
    @Exposed
    private long gridSize;

    @JsonKey("appIds")
    @Exposed
    private List<String> appIds = null;


    /**
     * Boxed and public, read directly. Null when the key is missing.
     */
    @Exposed
    @JsonKey("hourlyFrequency")
    public Double hourlyFrequency;

    @JsonKey("countries")
    @Exposed
    private List<String> countries = null;

    @JsonKey("sdkVersions")
    @Exposed
    private List<String> sdkVersions = null;
    @JsonKey("testAreas")
    @Exposed
    private List<TestArea> testAreas = null;

    @JsonKey("ignoreAreas")
    @Exposed
    private List<IgnoreArea> ignoreAreas = null;

    /**
     * Deprecated. Still read from JSON, but no getter exposes it here.
     */
    @Deprecated
    @JsonKey("actionBufferExpireTime")
    @Exposed
    private long actionBufferExpireTime = 0;

    @JsonKey("commands")
    @Exposed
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
