/*
 * Gson data object describing the probe and its environment: identity, version, platform, network
 * addresses and location. Like PacketStats and TestConfig it has only setters, so values leave it
 * through Gson serialization of the @Expose fields. Its keys are PascalCase, such as ProbeID and
 * IPAddress, rather than the snake_case keys of the other two. Every field is a reference type, so
 * unset ones stay null and Gson omits them by default.
 */
package app.probe;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProbeInfo {
    @Expose
    @SerializedName("CityName")
    private String cityName;
    @Expose
    @SerializedName("ConnectionType")
    private String connectionType;
    @Expose
    @SerializedName("CountryCode")
    private String countryCode;
    @Expose
    @SerializedName("DNSResolver")
    private String dnsResolver;
    @Expose
    @SerializedName("GeolocationAccuracy")
    private Integer geolocationAccuracy;
    @Expose
    @SerializedName("IPAddress")
    private String ipAddress;
    /**
     * Float keeps roughly seven significant digits, so a coordinate such as 51.123456 may not be
     * stored exactly.
     */
    @Expose
    @SerializedName("Latitude")
    private Float latitude;
    @Expose
    @SerializedName("Longitude")
    private Float longitude;
    @Expose
    @SerializedName("Platform")
    private String platform;
    @Expose
    @SerializedName("ProbeID")
    private String probeId;
    @Expose
    @SerializedName("Version")
    private String version;

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public void setGeolocationAccuracy(Integer geolocationAccuracy) {
        this.geolocationAccuracy = geolocationAccuracy;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }


    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }


    public void setDnsResolver(String dnsResolver) {
        this.dnsResolver = dnsResolver;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }


    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setProbeId(String probeId) {
        this.probeId = probeId;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
