package app.probe;

import app.serialization.Exposed;
import app.serialization.Key;

public class TestConfig {
    @Exposed
    @Key("protocol")
    private String protocol;
    @Exposed
    @Key("duration")
    private Integer duration;
    @Exposed
    @Key("rate")
    private Integer rate;
    @Exposed
    @Key("timeout")
    private Integer timeout;
    @Exposed
    @Key("payload_size")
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
