package model;

/**
 * Result of one packet-loss run (PacketLossTest): loss per direction in percent (null when no reply
 * came back), their average, and the gaps seen in the numbers of the packets that came back.
 */
public class PacketLossResult {

    public Double downloadLoss;
    public Double uploadLoss;
    public Double averageLoss;
    public int lostPackets;
    public int maxRun;
    public int minRun;
    public double lossPercent;
}
