/*
 * Gson data object for packet error counts. Fields are written only through setters and read by
 * Gson. @Expose matters when the Gson instance excludes unannotated fields, and @SerializedName
 * sets the snake_case JSON keys. Boxed Integer lets a count stay null, and Gson leaves null fields
 * out of its output unless configured to serialize nulls.
 */
package app.probe;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PacketStats {
    @Expose
    @SerializedName("timeouts")
    private Integer timeouts;
    @Expose
    @SerializedName("invalid_packets")
    private Integer invalidPackets;
    @Expose
    @SerializedName("tcp_errors")
    private Integer tcpErrors;
    @Expose
    @SerializedName("out_of_order")
    private Integer outOfOrder;
    @Expose
    @SerializedName("udp_errors")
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
