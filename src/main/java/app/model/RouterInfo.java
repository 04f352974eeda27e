package app.model;

/**
 * A UPnP device found by SSDP: its address, the description URL from the reply's LOCATION
 * header, and what its device description (XML) names.
 */
public class RouterInfo {

    private final String ip;
    private final String location;
    private String description;
    private String serviceType;
    private String controlUrl;
    private String friendlyName;
    private String manufacturer;
    private String modelName;
    private String modelNumber;

    public RouterInfo(String ip, String ssdpResponse) {
        this.ip = ip;
        String found = null;
        for (String line : ssdpResponse.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("LOCATION")) {
                found = line.substring(colon + 1).trim();
                break;
            }
        }
        this.location = found;
    }

    private static String tag(String xml, String name, int from) {
        int start = xml.indexOf("<" + name + ">", from);
        if (start < 0) return null;
        start += name.length() + 2;
        int end = xml.indexOf("</" + name + ">", start);
        return end < 0 ? null : xml.substring(start, end).trim();
    }

    /** Reads the device's names and the first WAN connection service (type and control URL). */
    public void parseDescription(String xml) {
        description = xml;
        friendlyName = tag(xml, "friendlyName", 0);
        manufacturer = tag(xml, "manufacturer", 0);
        modelName = tag(xml, "modelName", 0);
        modelNumber = tag(xml, "modelNumber", 0);
        for (String service : new String[]{"WANIPConnection", "WANPPPConnection", "WANCommonInterfaceConfig"}) {
            int at = xml.indexOf("urn:schemas-upnp-org:service:" + service);
            if (at >= 0) {
                int start = xml.lastIndexOf("<service>", at);
                serviceType = tag(xml, "serviceType", Math.max(start, 0));
                controlUrl = tag(xml, "controlURL", at);
                break;
            }
        }
    }

    public String getIp() { return ip; }
    public String getLocation() { return location; }
    public String getDescription() { return description; }
    public String getServiceType() { return serviceType; }
    public String getControlUrl() { return controlUrl; }
    public String getFriendlyName() { return friendlyName; }
    public String getDeviceName() { return friendlyName; }
    public String getManufacturer() { return manufacturer; }
    public String getModelName() { return modelName; }
    public String getModelNumber() { return modelNumber; }
}
