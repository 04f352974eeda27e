/*
 * Groups the debug command list with the string read from the sendUniqueID key; each field stays
 * null when its key is missing.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DebugConfig {
    @Expose
    @SerializedName("debugCommands")
    private List<DebugCommand> debugCommands;

    @Expose
    @SerializedName("sendUniqueID")
    private String sendUniqueId;

    public List<DebugCommand> getDebugCommands() {
        return debugCommands;
    }

    public String getSendUniqueId() {
        return sendUniqueId;
    }
}
