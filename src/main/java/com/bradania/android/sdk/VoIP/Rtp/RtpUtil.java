/*
 * Derives call-quality statistics from RTP packets keyed by sequence number. A first pass walks
 * the sequences in ascending order and compares each packet with the previous received one,
 * summing stalls over 100 ms, a smoothed jitter estimate and transit deltas, while collecting
 * records sorted by receive time. A second pass walks those records in arrival order against an
 * expected running sequence to count gaps and run lengths. When latency and the packet count
 * allow, an R factor is mapped to a MOS, and the results are packed, mostly in milliseconds, into
 * an RtpQosResult. busyWait is a separate spin-delay helper used for send pacing.
 */
package com.bradania.android.sdk.VoIP.Rtp;

import com.bradania.android.sdk.Public.EDebug;

import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import app.util.NetworkUtils;

public class RtpUtil {
  /**
   * Computes jitter, stalling and sequence gap statistics and an estimated MOS score.
   *
   * @param packets received packets by sequence number.
   * @return qos result.
   */
  public static RtpQosResult calculateQoS2(Map<Integer, VoipRtpTester.RtpControlData> packets,
      long firstPacketSequence, int clockVoip, int maxPackets, float latencyMs) {
    // Sequences are re-sorted ascending, so each packet is compared with the next lower sequence
    // that was actually received, which is not necessarily sequence minus one.
    final Set<Integer> sequences = packets.keySet();
    final NavigableSet<Integer> sortedSequences = new TreeSet<>(sequences);
    Map<Integer, Float> jitterBySequence = new HashMap<>();
    final TreeSet<PacketRecord> sortedTimes = new TreeSet<>();
    long prevSequence = -1;
    long cumulativeJitter = 0;
    long cumulativeStalling = 0;
    long maxJitter = 0;
    int stallCount = 0;
    long cumulativeTransitDelta = 0;
    long maxDelayDelta = 0;
    for (Integer sequence : sortedSequences) {
      // On the first pass prevSequence is -1, so this lookup finds nothing useful; prev is only
      // read once prevSequence is at least 0.
      final Integer prevKey = (int) prevSequence;
      VoipRtpTester.RtpControlData prev = packets.get(prevKey);
      VoipRtpTester.RtpControlData current = packets.get(sequence);
      final long stalling;
      if (prevSequence >= 0) {
        stalling = (current.receivedNs - prev.receivedNs);
        // Receive gaps longer than 100 ms count as stalls, and only the excess is summed: a 150 ms
        // gap adds 50 ms (50,000,000 ns).
        if (100000000L < stalling) {
          ++stallCount;
          cumulativeStalling += (stalling - 100000000L);
        }

        // The previous sequence always has an entry here because every iteration stores one, so
        // unboxing packetJitter never meets null.
        final Float packetJitter =
            jitterBySequence.get(prevKey);
        final long delayDelta = Math.abs(computeDelayDelta(prev, current, clockVoip));
        // Moves the previous estimate one sixteenth of the way toward the new delay delta, e.g.
        // previous 0 and delta 3,200,000 ns gives 200,000 ns.
        final float jitterEstimate =
            packetJitter + ((delayDelta - packetJitter) / (float)16);
        jitterBySequence.put(sequence, jitterEstimate);
        maxDelayDelta = Math.max(delayDelta, maxDelayDelta);
        // Adds the spacing implied by the RTP timestamps, converted to ns, minus the actual
        // receive gap; at an 8000 Hz clock 160 ticks is 20 ms, so a 23 ms receive gap adds
        // -3,000,000 ns.
        cumulativeTransitDelta += (TimeUnit.NANOSECONDS.convert(
            (long) (1000.f * ((current.rtpPacket.getTimestamp() - prev.rtpPacket.getTimestamp())
                / (float)clockVoip)), TimeUnit.MILLISECONDS) - stalling);
        maxJitter = Math.max((long)jitterEstimate, maxJitter);
        cumulativeJitter += jitterEstimate;
      } else {
        stalling = 0;
        jitterBySequence.put(sequence, 0f);
      }

      final long timestamp;
      timestamp = current.receivedNs;
      // Ordering by receive time lets the gap pass below see packets in arrival order.
      sortedTimes.add(new PacketRecord(timestamp, sequence));
      prevSequence = sequence;
    }

    int gaps = 0;
    int shortestGap = 0;
    int longestGap = 0;
    // test is the sequence expected next; a packet that matches it extends the current run, and
    // one that does not counts as a gap and resets test to itself. With start 0 and arrivals
    // 0,1,2,5,6 the run reaches 3, packet 5 gives one gap with longest and shortest 3, and 6
    // begins a run of 1.
    long test = firstPacketSequence;

    int sequentialCount = 0;
    for (PacketRecord packetRecord : sortedTimes) {
      final long packet = packetRecord.sequence;
      if (packet != test) {
        ++gaps;
        longestGap = Math.max(sequentialCount, longestGap);
        // Runs of length 0 or 1 never set shortestGap, so isolated packets do not shrink it.
        if (sequentialCount > 1) {
          shortestGap =
              (sequentialCount < shortestGap || shortestGap == 0) ? sequentialCount : shortestGap;
        }
        sequentialCount = 0;
        test = packet;
      } else {
        ++sequentialCount;
      }
      ++test;
    }
    // The last run is closed here because the loop only closes runs on a mismatch.
    longestGap = Math.max(sequentialCount, longestGap);
    if (sequentialCount > 1) {
      shortestGap =
          (sequentialCount < shortestGap || shortestGap == 0) ? sequentialCount : shortestGap;
    }

    // If no run exceeded 1 but some run exists, the shortest falls back to the longest.
    if (shortestGap == 0 && longestGap > 0) {
      shortestGap = longestGap;
    }

    Float mosScore = null;
    if (latencyMs >= 0 && maxPackets > 0 &&
        !jitterBySequence.isEmpty()) {
      // Cumulative jitter is in ns, so dividing by 1000 twice gives an average in milliseconds,
      // the same unit as latencyMs.
      final float avgJitterS =
          (cumulativeJitter / ((float)jitterBySequence.size())) / 1000.f / 1000.f;
      // Loss is the share of maxPackets never received: 90 of 100 gives 10%.
      float percentLost = (1 - ((float)jitterBySequence.size()) / (maxPackets)) * 100f;
      // Worked case: latency 40 ms, average jitter 5 ms and no loss give d 60, h 1.5, r 91.7 and a
      // MOS of about 4.38.
      final float d = latencyMs + (avgJitterS) * 2.f + 10f;
      final float h = d < 160 ? (d / 40f) : ((d - 120) / 10f);
      final float r = 93.2f - h - (percentLost * 2.5f);
      // A negative r pins the score at 1.00; r inside the range uses the cubic mapping.
      if (r < 0) {
        mosScore = NetworkUtils.roundFloat(1.f, 2);
      } else if (r > 0 && r < 100) {
        final float mos = (float)(1 + (0.035f * r) + (0.000007f * r) * (r - 60) * (100 - r));
        mosScore = NetworkUtils.roundFloat(mos, 2);
      } else {
        mosScore = NetworkUtils.roundFloat(4.5f, 2);
      }
    }
    EDebug.log("RtpUtil::calculateQoS():: MOS -> " + mosScore);

    // maxJitter holds nanoseconds, and this converts it to milliseconds.
    long jitterDurtionNs = TimeUnit.MILLISECONDS.convert(maxJitter, TimeUnit.NANOSECONDS);
    // Mean jitter is -1 when no packets were received.
    long meanJitter = (jitterBySequence.size()) == 0 ? -1
        : TimeUnit.MILLISECONDS.convert(cumulativeJitter / jitterBySequence.size(),
            TimeUnit.NANOSECONDS);
    long stallingDurationNs =
        TimeUnit.MILLISECONDS.convert(cumulativeTransitDelta, TimeUnit.NANOSECONDS);
    long dd = TimeUnit.MILLISECONDS.convert(maxDelayDelta, TimeUnit.NANOSECONDS);

    // Average stall excess per stall in ms, or 0 when nothing stalled, which also avoids dividing
    // by zero.
    long adt = stallCount == 0 ? 0
        : TimeUnit.MILLISECONDS.convert(cumulativeStalling, TimeUnit.NANOSECONDS) / stallCount;
    return new RtpQosResult(jitterDurtionNs, meanJitter, stallingDurationNs, dd, gaps, shortestGap,
        longestGap, stallCount, adt, jitterBySequence, maxPackets, mosScore);
  }

  /**
   * Orders packets by receive timestamp only; the sequence number is carried along for the gap
   * pass.
   */
  private static final class PacketRecord implements Comparable {
    long timestamp;
    int sequence;

    public PacketRecord(long timestamp, int sequence) {
      this.timestamp = timestamp;
      this.sequence = sequence;
    }

    public int compareTimestamp(PacketRecord other) {
      return Long.valueOf(timestamp).compareTo(other.timestamp);
    }

    @Override public int compareTo(Object o) {
      return compareTimestamp((PacketRecord) o);
    }
  }

  /**
   * Returns receive spacing minus RTP-timestamp spacing, both in ns; the timestamp spacing is
   * truncated to whole milliseconds first, so 170 ticks at 8000 Hz (21.25 ms) counts as 21 ms.
   */
  private static long computeDelayDelta(VoipRtpTester.RtpControlData previous,
      VoipRtpTester.RtpControlData current, int clock) {
    final long deltaReceiveTimeNs = current.receivedNs - previous.receivedNs;
    long deltaTimeNs = (long) (1000.f * ((float)(current.rtpPacket.getTimestamp() - previous.rtpPacket.getTimestamp())
        / (float)clock));
    final long noiseDeltaNs = TimeUnit.NANOSECONDS.convert(deltaTimeNs, TimeUnit.MILLISECONDS);
    return deltaReceiveTimeNs - noiseDeltaNs;
  }

  // Spins until the given number of milliseconds has elapsed.
  public static void busyWait(long delayMillisecond)
  {
    // Subtracting 1 and looping while >= makes the loop exit once the clock reaches start plus the
    // delay; a delay of 0 or less returns at once.
    long millis = delayMillisecond - 1;

    long startTimeMillis = System.currentTimeMillis();
    while( startTimeMillis + millis >=  System.currentTimeMillis() );
  }
}
