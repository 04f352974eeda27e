package app.config;

import json.Exposed;
import json.JsonKey;

import java.util.List;

/**
 * Job picked by Config.findLaunchJob. appIds may hold package names or the "<FREE>" marker.
 */
public class LaunchJob {

    @Exposed
    @JsonKey("appIds")
    public List<String> appIds = null;

    @Exposed
    @JsonKey("launchMode")
    public String launchMode = null;

    @Exposed
    @JsonKey("launchFrequency")
    public Double launchFrequency = null;

    @Exposed
    @JsonKey("commands")
    public List<Command> commands = null;

}
