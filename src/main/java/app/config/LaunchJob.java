/*
 * Groups the app IDs, launch mode, launch frequency and commands of one launch job.
 * Config.findLaunchJob iterates appIds directly to pick a job for the running package.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LaunchJob {

    @Expose
    @SerializedName("appIds")
    public List<String> appIds = null;

    @Expose
    @SerializedName("launchMode")
    public String launchMode = null;

    @Expose
    @SerializedName("launchFrequency")
    public Double launchFrequency = null;

    @Expose
    @SerializedName("commands")
    public List<Command> commands = null;

}
