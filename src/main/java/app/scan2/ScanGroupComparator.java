/*
 * Ranks two ScanSignature objects tier by tier. Match count comes first, then mean satellite
 * count, then mean horizontal error, then mean speed; each later tier decides only when its
 * difference exceeds a configured threshold.
 */
package app.scan2;

import java.util.Comparator;

import app.geo.MathUtils;
import app.config2.XpsConfig;

class ScanGroupComparator implements Comparator<ScanSignature> {


    @Override
    public int compare(ScanSignature left, ScanSignature right) {
        if ( left.distances.size() != right.distances.size() )  // then the groups don't "align"
            return left.distances.size() - right.distances.size();

        // first compare channels
        {
            // A higher mean satellite count sorts later; with a threshold of 2, means of 8 and 5
            // differ by 3 and return 1.
            double avgChannelDiff = MathUtils.mean(left.channels) - MathUtils.mean(right.channels);
            if (Math.abs(avgChannelDiff) > XpsConfig.getHistoryCollapsingAvgNsatThreshold()) {
                return avgChannelDiff < 0 ? -1 : 1;
            }
        }
        // then compare hpes
        {
            double avgHpeDiff = MathUtils.mean(left.levels) - MathUtils.mean(right.levels);
            if (Math.abs(avgHpeDiff) > XpsConfig.getHistoryCollapsingAvgHpeThreshold()) {
                // A lower mean error sorts later: a left mean of 10 against 30 gives -20 and
                // returns 1.
                return avgHpeDiff < 0 ? 1 : -1;
            }
        }

        // then compare speeds
        if ( left.values.size() == 0 ) {
            return right.values.size() <= 0 ? 0 : -1;
        } else if ( right.values.size() == 0 ) {
            return 1;
        } else {
            double avgSpeedDiff = MathUtils.mean(left.values) - MathUtils.mean(right.values);
            if (Math.abs(avgSpeedDiff) > XpsConfig.getGpsCollapsingAvgSpeedThreshold()) {
                return avgSpeedDiff < 0 ? 1 : -1;
            }
        }


        return 0;
    }

}
