package app.probe;

import app.serialization.Exposed;
import app.serialization.Key;

public class PacketStats {
    @Exposed
    @Key("timeouts")
    private Integer timeouts;
    @Exposed
    @Key("invalid_packets")
    private Integer invalidPackets;
    @Exposed
    @Key("tcp_errors")
    private Integer tcpErrors;
    @Exposed
    @Key("out_of_order")
    private Integer outOfOrder;
    @Exposed
    @Key("udp_errors")
    private Integer udpErrors;

    public void setTimeouts(Integer timeouts) {
        this.timeouts = timeouts;
    }

    public void setInvalidPackets(Integer invalidPackets) {
        this.invalidPackets = invalidPackets;
    }

    public void setTcpErrors(Integer tcpErrors) {
        this.tcpErrors = tcpErrors;
    }

    public void setUdpErrors(Integer udpErrors) {
        this.udpErrors = udpErrors;
    }

    public void setOutOfOrder(Integer outOfOrder) {
        this.outOfOrder = outOfOrder;
    }
}
