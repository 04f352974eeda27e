/*
 * Gson data object for test parameters: protocol, duration, rate, timeout and payload size. This
 * code fixes no units. Values are stored as given and serialized under snake_case keys, and unset
 * boxed fields stay null.
 */
package app.probe;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TestConfig {
    @Expose
    @SerializedName("protocol")
    private String protocol;
    @Expose
    @SerializedName("duration")
    private Integer duration;
    @Expose
    @SerializedName("rate")
    private Integer rate;
    @Expose
    @SerializedName("timeout")
    private Integer timeout;
    @Expose
    @SerializedName("payload_size")
    private Integer payloadSize;

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setRate(Integer rate) {
        this.rate = rate;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public void setPayloadSize(Integer payloadSize) {
        this.payloadSize = payloadSize;
    }
}
