/*
 * Ranks two ScanSet objects by building ScanSignature pairs from their scans matched to their GPS
 * fixes and comparing each pair with ScanGroupComparator. There are three tiers: Wi-Fi with the
 * smaller window, Wi-Fi with the wider window, then cells. The first tier that differs decides,
 * and sets equal on all three compare as 0.
 */
package app.scan2;

import java.util.Comparator;

import app.config2.XpsConfig;

class ScanSetComparator implements Comparator<ScanSet> {

    @Override
    public int compare(ScanSet left, ScanSet right) {
        // One comparator serves all three tiers; ScanComparators builds a new one on each call.
        Comparator<ScanSignature> comparator = ScanComparators.comparator();
        {
            ScanSignature signature1 = new ScanSignature(left.getWifis(), left.getGps(), XpsConfig.getHistoryCollapsingApSmallerWindow() );
            ScanSignature signature2 = new ScanSignature(right.getWifis(), right.getGps(), XpsConfig.getHistoryCollapsingApSmallerWindow() );
            int delta = comparator.compare(signature1,signature2);
            if (delta != 0)
                return delta;
        }
        {
            // The wider window lets Wi-Fi scans match fixes farther away in time, which can break
            // a tie left by the smaller window.
            ScanSignature signature1 = new ScanSignature(left.getWifis(), left.getGps(), XpsConfig.getHistoryCollapsingApWiderWindow() );
            ScanSignature signature2 = new ScanSignature(right.getWifis(), right.getGps(), XpsConfig.getHistoryCollapsingApWiderWindow() );
            int delta = comparator.compare(signature1,signature2);
            if (delta != 0)
                return delta;
        }
        {
            ScanSignature signature1 = new ScanSignature(left.getCells(), left.getGps(), XpsConfig.getHistoryCollapsingCellWindow() );
            ScanSignature signature2 = new ScanSignature(right.getCells(), right.getGps(), XpsConfig.getHistoryCollapsingCellWindow() );
            int delta = comparator.compare(signature1,signature2);
            if (delta != 0)
                return delta;
        }

        return 0;
    }
}
