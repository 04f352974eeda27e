/*
 * Container for the nested settings sections read from JSON: passive measurement, servers,
 * location helper, result sending, debug, foreground interval, general and counts. The getters
 * return each section as parsed, so any of them can be null. Config tests for null before walking
 * into the server and general sections.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Settings2 {
    @SerializedName("passiveMeasurement")
    @Expose
    private PassiveMeasurement passiveMeasurement;


    /**
     * The JSON key is "getServers", but the field and getter use the name serverConfig.
     */
    @SerializedName("getServers")
    @Expose
    private GetServers serverConfig;

    @SerializedName("locationHelper")
    @Expose
    private LocationHelper locationHelper;

    @SerializedName("sendingResults")
    @Expose
    private SendingResults sendingResults;

    @SerializedName("debug")
    @Expose
    private DebugConfig debug;

    @SerializedName("foregroundModeInterval")
    @Expose
    private Integer foregroundModeInterval;

    @SerializedName("general")
    @Expose
    private General general;

    @SerializedName("counts")
    @Expose
    private Counts counts;

    public PassiveMeasurement getPassiveMeasurement() {
        return passiveMeasurement;
    }

    public GetServers getServerConfig() {
        return serverConfig;
    }

    public LocationHelper getLocationHelper() {
        return locationHelper;
    }

    public SendingResults getSendingResults() {
        return sendingResults;
    }

    public DebugConfig getDebug() {
        return debug;
    }

    public Integer getForegroundModeInterval() {
        return foregroundModeInterval;
    }

    public Counts getCounts() {
        return counts;
    }

    public General getGeneral() {
        return general;
    }

    /**
     * Leaves out the general and counts sections.
     */
    @Override
    public String toString() {
        return "Settings{" +
                "passiveMeasurement=" + passiveMeasurement +
                ", getServers=" + serverConfig +
                ", locationHelper=" + locationHelper +
                ", sendingResults=" + sendingResults +
                ", foregroundModeInterval=" + foregroundModeInterval +
                ", debug=" + debug +
                '}';
    }
}
