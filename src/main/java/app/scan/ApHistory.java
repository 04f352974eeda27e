/*
 * Keeps a time-windowed record of Wi-Fi scan results per BSSID, along with the timestamps of the
 * scans themselves. Each update stores every result that differs from the newest one already held
 * for its BSSID. It then records the scan time and evicts everything older than the window,
 * measured from that time. A running sample counter goes up on each insertion and down by what
 * evictStale reports, so sampleTotal, scanCount and apCount describe the current window.
 * collectAllLevels then reads per-AP values from samples newer than an age the caller gives.
 */
package app.scan;

import app.geo.AgeBoundedList;
import app.wifi.MacAddress2;
import app.wifi.NetworkScanResult;
import app.time.Timed;
import app.time.Timestamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class ApHistory {

    private final long windowMillis;
    /**
     * The newest sample of each list is at the front. A list is created with the first sample for
     * a BSSID and removed once eviction empties it, so no stored list is empty.
     */
    private Map<MacAddress2, AgeBoundedList<NetworkScanResult>> apSamples;
    private AgeBoundedList<Timed> scanHistory;
    /**
     * Total samples across all lists: raised in addSample, lowered in evictExpired and set back to
     * zero by reset.
     */
    private int sampleCount;

    ApHistory(long windowMillis) {
        this.windowMillis = windowMillis;
        // reset builds both collections, so construction and later clears share the same setup.
        reset();
    }

    /**
     * Returns the primary channel of each sample for mac that is younger than maxAge at now, or
     * null when mac has no list. An AP whose samples are all too old gives an empty list.
     */
    private List<Integer> collectLevels(MacAddress2 mac, long maxAge, Timestamp now) {
        AgeBoundedList<NetworkScanResult> samples = apSamples.get(mac);
        if (samples == null) return null;
        List<Integer> result = new ArrayList<>();
        for (NetworkScanResult sample : samples.filterFresh(now, maxAge)) {
            result.add(sample.getPrimaryChannel());
        }
        return result;
    }

    private void evictExpired(Timestamp now) {
        for (Iterator<Map.Entry<MacAddress2, AgeBoundedList<NetworkScanResult>>> iter = apSamples.entrySet().iterator(); iter.hasNext(); ) {
            AgeBoundedList<NetworkScanResult> samples = iter.next().getValue();
            sampleCount -= samples.evictStale(now); //history changed, update sample counter
            // Dropping emptied lists keeps apCount limited to APs that still have samples, and
            // keeps the size assertion in addSample true.
            if (samples.size() == 0) iter.remove();
        }

        scanHistory.evictStale(now);
    }

    private boolean addSample(NetworkScanResult sample) {
        AgeBoundedList<NetworkScanResult> samples = apSamples.get(sample.getBssid());
        if (samples != null) {
            assert samples.size() > 0;
            // A result equal to the newest one held for its BSSID counts as a repeat and is
            // neither stored nor counted. Older entries are not compared.
            if (samples.first().equals(sample)) return false;
            samples.addFirst(sample);
        } else {
            samples = new AgeBoundedList<>(windowMillis);
            samples.addFirst(sample);
            apSamples.put(sample.getBssid(), samples);
        }
        sampleCount++;
        return true;
    }

    List<List<Integer>> collectAllLevels(long maxAge, Timestamp now) {
        List<List<Integer>> power = new ArrayList<>();
        // One list per AP, in HashMap iteration order, so positions do not map to stable BSSIDs.
        // Entries are never null because every key has a list.
        for (MacAddress2 mac : apSamples.keySet())
            power.add(collectLevels(mac, maxAge, now));

        return power;
    }

    void reset() {
        scanHistory = new AgeBoundedList<>(windowMillis);
        apSamples = new HashMap<>();
        sampleCount = 0;
    }

    /**
     * unique, when not null, receives each result that was actually stored.
     */
    void update(List<NetworkScanResult> samples, final Timestamp now, List<NetworkScanResult> unique) {
        for (NetworkScanResult result : samples)
            if (addSample(result) && unique != null) unique.add(result);

        // The scan itself is recorded as a Timed carrying now, so scanCount includes a scan even
        // when all of its results were repeats.
        scanHistory.addFirst(new Timed() {
            @Override
            public Timestamp getTimestamp() {
                return now;
            }
        });

        // Eviction runs after insertion, so the counts reflect the window ending at now.
        evictExpired(now);
    }

    int scanCount() {
        return scanHistory.size();
    }

    int sampleTotal() {
        return sampleCount;
    }

    int apCount() {
        return apSamples.size();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<MacAddress2, AgeBoundedList<NetworkScanResult>> ap : apSamples.entrySet()) {
            result.append("[");
            boolean first = true;
            for (NetworkScanResult sample : ap.getValue()) {
                if (!first) result.append(", ");
                first = false; //skip comma for first entry
                result.append(sample.toString());
            }
            result.append("]\n");
        }
        // Drops the trailing newline of the last AP line. An empty map leaves an empty builder,
        // and nothing is removed.
        if (result.length() > 1) result.deleteCharAt(result.length() - 1);
        return result.toString();
    }

}
