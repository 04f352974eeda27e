package app.config;

import json.Exposed;
import json.JsonKey;

import java.util.List;

/**
 * Debug section of the settings. The command list and sendUniqueID value may both be null.
 */
public class DebugConfig {
    @Exposed
    @JsonKey("debugCommands")
    private List<DebugCommand> debugCommands;

    @Exposed
    @JsonKey("sendUniqueID")
    private String sendUniqueId;

    public List<DebugCommand> getDebugCommands() {
        return debugCommands;
    }

    public String getSendUniqueId() {
        return sendUniqueId;
    }
}
