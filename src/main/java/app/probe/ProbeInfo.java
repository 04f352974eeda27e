package app.probe;

import app.serialization.Exposed;
import app.serialization.Key;

public class ProbeInfo {
    @Exposed
    @Key("CityName")
    private String cityName;
    @Exposed
    @Key("ConnectionType")
    private String connectionType;
    @Exposed
    @Key("CountryCode")
    private String countryCode;
    @Exposed
    @Key("DNSResolver")
    private String dnsResolver;
    @Exposed
    @Key("GeolocationAccuracy")
    private Integer geolocationAccuracy;
    @Exposed
    @Key("IPAddress")
    private String ipAddress;
    /**
     * Latitude and longitude are Float, about seven significant digits each. Any field whose
     * setter is never called stays null.
     */
    @Exposed
    @Key("Latitude")
    private Float latitude;
    @Exposed
    @Key("Longitude")
    private Float longitude;
    @Exposed
    @Key("Platform")
    private String platform;
    @Exposed
    @Key("ProbeID")
    private String probeId;
    @Exposed
    @Key("Version")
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
