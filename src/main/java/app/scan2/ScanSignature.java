/*
 * Summarizes how a list of timed scans lines up with GPS fixes. The constructor runs
 * ScanSet.matchClosest within windowMillis and, for each matched scan timestamp, records the time
 * gap, satellite count, horizontal error and, when present, speed. ScanGroupComparator then
 * compares these lists.
 */
package app.scan2;

import java.util.ArrayList;
import java.util.List;

import app.time.Timed;

import app.config2.LocationFix;
import app.config2.XpsConfig;

class ScanSignature {
    final List<Integer> distances = new ArrayList<>();
    final List<Integer> channels = new ArrayList<>();
    final List<Integer> levels = new ArrayList<>();
    final List<Double> values = new ArrayList<>();

    ScanSignature(List<? extends Timed> rscans, List<LocationFix> gscans, long windowMillis) {
        ScanSet.matchClosest( gscans, rscans, new ScanSet.ScanCallback() {
            @Override
            void onMatch(Timed source, LocationFix matched, int i) {
                // The gap is narrowed from long to int. distances, channels and levels grow
                // together, while values only gets speeds that exist, so it can be shorter.
                distances.add((int) (source.getTimestamp().ageMillisFrom(matched.getTimestamp())));
                channels.add(matched.getSatelliteCount());
                // A fix without accuracy counts as having the configured default error.
                levels.add(matched.hasHorizontalAccuracy() ? matched.getHorizontalAccuracy() : XpsConfig.getDefaultGpsHPE());
                if (matched.hasSpeed())
                    values.add(matched.getSpeed());
            }
        },windowMillis);
    }

}
