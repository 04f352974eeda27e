/*
 * Holds the outcome of one speed test for Gson: each field carries its JSON key through
 * @SerializedName, and @Expose keeps it when a Gson instance excludes fields without that
 * annotation. Callers fill it through setters, and messages and pings are the only fields with
 * getters.
 */
package speedtest.akamai;

import app.probe.PacketStats;
import app.probe.ProbeInfo;
import app.probe.TestConfig;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TestResult {

    /**
     * Stays null until setMessages is called, and Gson by default leaves null fields out of the
     * JSON.
     */
    @SerializedName("messages")
    @Expose
    private List<String> messages = null;
    @SerializedName("probe_info")
    @Expose
    private ProbeInfo probeInfo;
    @SerializedName("server_hostname")
    @Expose
    private String serverHostname;
    /**
     * Unset timestamps serialize as 0, since primitive longs cannot be null.
     */
    @SerializedName("started")
    @Expose
    private long started;
    @SerializedName("completed")
    @Expose
    private long completed;
    @SerializedName("resolved_ip")
    @Expose
    private String resolvedIp;
    @SerializedName("configuration")
    @Expose
    private TestConfig configuration;
    @SerializedName("errors")
    @Expose
    private PacketStats errors;
    @SerializedName("pings")
    @Expose
    private List<String> pings = null;
    @SerializedName("user_city")
    @Expose
    private String userCity;

    public List<String> getMessages() {
        return messages;
    }

    public void setStarted(long started) {
        this.started = started;
    }

    public void setConfiguration(TestConfig configuration) {
        this.configuration = configuration;
    }

    public void setErrors(PacketStats status) {
        this.errors = status;
    }

    public void setProbeInfo(ProbeInfo probeInfo) {
        this.probeInfo = probeInfo;
    }

    public void setServerHostname(String serverHostname) {
        this.serverHostname = serverHostname;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public List<String> getPings() {
        return pings;
    }

    public void setCompleted(long completed) {
        this.completed = completed;
    }

    public void setResolvedIp(String resolvedIp) {
        this.resolvedIp = resolvedIp;
    }

    public void setPings(List<String> pings) {
        this.pings = pings;
    }

    public void setUserCity(String userCity) {
        this.userCity = userCity;
    }
}
