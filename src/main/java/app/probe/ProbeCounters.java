/*
 * Mutable packet counters and error code for a probe; each starts at -1 until a caller sets it.
 */
package app.probe;

public class ProbeCounters {
    public short errorCode;
    public long lostPackets;
    public long receivedPackets;
    public long sentPackets;

    public ProbeCounters(){
        this.sentPackets = -1;
        this.receivedPackets = -1;
        this.lostPackets = -1;
        this.errorCode = -1;
    }
}
