/*
 * Holds one direction's voice-stream quality figures and turns them into the public RtpResult.
 * Gson reads and writes every field under its @SerializedName key. The constructor derives the
 * received count from the jitter map and clamps the sequential-run counts to it. packetLossPercent
 * compares that count with the expected numPackets. When Gson builds an instance from JSON, as
 * VoipRtpTester does for the uplink result, it does not run this constructor, so the fields keep
 * the JSON values as sent.
 */
package com.bradania.android.sdk.VoIP.Rtp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bradania.android.sdk.Public.RtpResult;

import java.util.Map;

import app.util.NetworkUtils;

public class RtpQosResult {
    @Expose
    @SerializedName("jitterMap")
    final Map<Integer, Float> jitterMap;
    @Expose
    @SerializedName("maxJitter")
    final long maxJitter;
    @Expose
    @SerializedName("meanJitter")
    final long meanJitter;
    @Expose
    @SerializedName("skew")
    final long skew;
    @Expose
    @SerializedName("maxDelta")
    final long maxDelta;
    @Expose
    @SerializedName("outOfOrder")
    final int outOfOrder;
    @Expose
    @SerializedName("receivedPackets")
    final int receivedPackets;
    @Expose
    @SerializedName("minSequential")
    final int minSequential;
    @Expose
    @SerializedName("maxSequential")
    final int maxSequential;
    @Expose
    @SerializedName("numberOfStalls")
    final int numberOfStalls;
    @Expose
    @SerializedName("avgStallTime")
    final long avgStallTime;
    @Expose
    @SerializedName("numPackets")
    final int numPackets;
    @Expose
    @SerializedName("MOS")
    final Float mos;

    /**
     * jitterMap must be non-null because its size becomes receivedPackets, so each map entry
     * counts as one received packet.
     */
    public RtpQosResult(long maxJitter, long meanJitter, long skew, long maxDelta, int outOfOrder,
                        int minSequential, int maxSequential, int numberOfStalls, long avgStallTime,
                        Map<Integer, Float> jitterMap, int numPackets, Float mos) {
        this.jitterMap = jitterMap;
        this.maxJitter = maxJitter;
        this.meanJitter = meanJitter;
        this.skew = skew;
        this.maxDelta = maxDelta;
        this.outOfOrder = outOfOrder;
        this.receivedPackets = jitterMap.size();
        // A sequential run can't exceed the packets received: a minSequential of 600 with 480 map
        // entries is stored as 480.
        this.minSequential = Math.min(minSequential, this.receivedPackets);
        this.maxSequential = Math.min(maxSequential, this.receivedPackets);
        this.numberOfStalls = numberOfStalls;
        this.avgStallTime = avgStallTime;
        this.numPackets = numPackets;
        this.mos = mos;
    }

    /**
     * Loss is the share of expected packets absent from the map: 450 received of 500 gives (1 -
     * 0.9) * 100 = 10. A zero expected count returns 0 before any division.
     */
    public float packetLossPercent() {
        if (numPackets == 0)
            return 0f;

        float percentage = 1 - (float) receivedPackets / numPackets;

        return percentage * 100;
    }

    public RtpResult toRtpResult() {
        // Argument order must match the RtpResult constructor; mos goes through
        // NetworkUtils.roundFloat with 2 places, while the other figures pass unchanged.
        return new RtpResult(receivedPackets, maxJitter, meanJitter, outOfOrder, minSequential, maxSequential,
                numberOfStalls, avgStallTime, numPackets, NetworkUtils.roundFloat(mos, 2));
    }

    @Override
    public String toString() {
        return "RtpQoSResult{" +
                "receivedPackets=" + receivedPackets +
                ", numPackets=" + numPackets +
                ", packetLossPercentage=" + packetLossPercent() + "%" +
                ", maxJitter=" + maxJitter +
                ", meanJitter=" + meanJitter +
                ", skew=" + skew +
                ", maxDelta=" + maxDelta +
                ", outOfOrder=" + outOfOrder +
                ", minSequential=" + minSequential +
                ", maxSequential=" + maxSequential +
                ", numberOfStalls=" + numberOfStalls +
                ", avgStallTime=" + avgStallTime +
                ", MOS=" + mos +
                '}';
    }
}
