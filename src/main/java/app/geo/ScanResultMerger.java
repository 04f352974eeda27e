/*
 * Joins scan results with located cell entries on BSSID, producing one ApSample for each BSSID
 * found in both lists; unmatched entries on either side are dropped. The join runs through
 * CollectionUtils.walkMerged, so both lists must be sorted by ScanEntry.BSSID_ORDER and hold each
 * BSSID at most once.
 */
package app.geo;

import java.util.ArrayList;
import java.util.List;

import app.diagnostics.Logger2;
import app.scan.ApSample;
import app.wifi.NetworkScanResult;
import app.wifi.ScanEntry;
import positioning.CellLocation2;

public class ScanResultMerger
{
    private static final Logger2 logger = Logger2.create("WPS.Utils.AccessPointUtils");
    public static List<ApSample> mergeScanResults(final List<NetworkScanResult> scanResults, final List<CellLocation2> cells)
    {
        // Matches cannot outnumber the shorter list, so its size serves as the capacity.
        final List<ApSample> merged = new ArrayList<ApSample>(Math.min(scanResults.size(), cells.size()));
        CollectionUtils.walkMerged(scanResults, cells, new CollectionUtils.MergeCallback()
            {
                public void onMatch(int scanIndex, int cellIndex)
                {
                    NetworkScanResult scan = scanResults.get(scanIndex);
                    CellLocation2 cell = cells.get(cellIndex);
                    // Position, radius (cfn), cfc, extent and bounds come from the located entry;
                    // frequency, signal and time come from the matching scan result.
                    merged.add(new ApSample(
                                    cell.getBssid(), cell.getLatitude(), cell.getLongitude(), cell.getCellRadius(), cell.getSpeed(), cell.getHeading(), cell.getBounds(),
                                    scan.getCenterChannel(), scan.getPrimaryChannel(), scan.getTimestamp()));
                }

                // Scans without a located entry, and located entries without a scan, are ignored.
                public void onLeftOnly(int n, int n1)
                {
                }

                public void onRightOnly(int n, int n1)
                {
                }
            }
            , ScanEntry.BSSID_ORDER);
        return merged;
    }
}
