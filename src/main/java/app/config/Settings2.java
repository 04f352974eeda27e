package app.config;

import json.Exposed;
import json.JsonKey;

/**
 * The "settings" section of Config. Each sub-section is null when its key is missing.
 */
public class Settings2 {
    @JsonKey("passiveMeasurement")
    @Exposed
    private PassiveMeasurement passiveMeasurement;


    /**
     * The Java name differs from the JSON key "getServers". Config.getServerUrl reads it through
     * getServerConfig.
     */
    @JsonKey("getServers")
    @Exposed
    private GetServers serverConfig;

    @JsonKey("locationHelper")
    @Exposed
    private LocationHelper locationHelper;

    @JsonKey("sendingResults")
    @Exposed
    private SendingResults sendingResults;

    @JsonKey("debug")
    @Exposed
    private DebugConfig debug;

    /**
     * Boxed, so null when absent. No default is applied here.
     */
    @JsonKey("foregroundModeInterval")
    @Exposed
    private Integer foregroundModeInterval;

    @JsonKey("general")
    @Exposed
    private General general;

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

    public General getGeneral() {
        return general;
    }

    /**
     * The general section is left out of this text.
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
