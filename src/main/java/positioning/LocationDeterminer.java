/*
 * Serves position lookups from local positioning files and forwards scans to an optional
 * StubScanListener, both tied to the current realm. setRealm drops the open file collection and
 * stops the listener when the realm changes; openLocalFiles then lazily opens the comma-separated
 * files named by XpsConfig, but only while a realm is set. resolveCells runs per scan: it opens
 * files if needed, hands the scan to the listener, searches the files for the scan's Wi-Fi entries
 * and copies the hits into the caller's result set. The synchronized methods guard realm,
 * collection and listener with this object's monitor.
 */
package positioning;

import app.config2.XpsConfig;
import app.context.Context2;
import app.diagnostics.Logger2;
import app.network.ConnectionInfo;
import app.scan2.ScanSet;
import app.scheduler.TaskExecutor;
import app.time.Timestamp;
import app.wifi.NetworkScanResult;

import tiling.cache.ScanCache;
import tiling.cache.StubScanListener;

import wps.spi.PowerStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

public final class LocationDeterminer {

    private final Logger2 TAG = Logger2.create("WPS.API.LocationDeterminationLocal");

    private final Context2 config;
    private final ScanCache tilerFactory;
    private final TaskExecutor clock;

    private PositioningFileCollection localTiler;
    private String realm;
    private List<String> localFiles;
    private StubScanListener tiler;

    public LocationDeterminer(Context2 config, ScanCache tilerFactory, TaskExecutor clock) {
        this.config = config;
        this.tilerFactory = tilerFactory;
        this.clock = clock;
        String files = XpsConfig.getLocalFiles();
        // An empty setting leaves localFiles null, so no collection is ever opened; otherwise a
        // value of "a,b" yields the two names a and b.
        this.localFiles = files.isEmpty() ? null : Arrays.asList(files.split(","));
    }

    private static void removeFiles(List<LocationProvider> fileList, PositioningFileCollection localTiler) {
        // Removes from the collection every provider that the search put into fileList.
        for (LocationProvider entry : fileList) {
            localTiler.removeFileEntry(entry);
        }
    }

    private synchronized void setTiler(StubScanListener tiler) {
        this.tiler = tiler;
    }

    private synchronized void clearCollection() {
        this.localTiler = null;
    }

    private synchronized void storeRealm(String realm) {
        this.realm = realm;
    }

    private void resetTiler() {
        stopTiler();
        setTiler(null);
    }

    private synchronized StubScanListener currentTiler() {
        return tiler;
    }

    public void setRealm(String realm) {
        // Setting the realm already in use keeps the open files and listener; any other value,
        // null included, discards both first. An empty realm is stored as null, which stops
        // openLocalFiles from opening anything.
        if (realm != null && realm.equals(getRealm())) {
            return;
        }

        clearCollection();
        resetTiler();

        if (realm != null && !realm.isEmpty()) {
            storeRealm(realm);
        } else {
            TAG.debug("tiling is disabled (no realm)");
            storeRealm(null);
        }
    }

    public synchronized void addListeners(Collection<ConnectionInfo> connections) {
        if (this.tiler != null) {
            this.tiler.onConnections(connections);
        }
    }

    public void resolveCells(ScanSet scanSet, LocationResultSet fix, List<CellTower> cells, boolean mobile) {
        // A scan without readings is ignored, without opening files or notifying the listener.
        if (!scanSet.hasReadings()) {
            return;
        }
        openLocalFiles();
        if (TAG.isDebugEnabled()) {
            TAG.debug("searching %d APs, %d cells",
                    scanSet.getWifis().size(),
                    scanSet.getCells().size());
        }

        // The fields are copied to locals so the null check and the use below see the same
        // reference even if setRealm clears them meanwhile.
        final StubScanListener scanListener = this.tiler;
        if (scanListener != null) {
            scanListener.onScan(scanSet, fix, cells, mobile);
        }

        final PositioningFileCollection localTiler = this.localTiler;
        if (localTiler == null) {
            return;
        }

        List<NetworkScanResult> wifis = scanSet.getWifis();
        List<LocationProvider> fileList = new ArrayList<LocationProvider>();
        EnumSet<PositioningFileCollection.ApType> omit = EnumSet.noneOf(PositioningFileCollection.ApType.class);
        // While the caller's result set holds no locations, the search is told to omit entries of
        // type AP.
        if (fix.getLocations().isEmpty()) {
            omit.add(PositioningFileCollection.ApType.AP);
        }
        // Perform search on disk
        LocationResultSet resultSet = new LocationResultSet();
        Collection<LocationResultSet> iterable = localTiler.search(wifis, fileList, false, omit).values();
        resultSet.merge(iterable);
        // fillFrom copies only into lists of fix that are still empty, so locations already
        // present in fix are kept.
        fix.fillFrom(resultSet);
        removeFiles(fileList, localTiler);
    }

    public synchronized void setListener(PowerStatus.PowerSource powerSource) {
        if (this.tiler != null) {
            this.tiler.onPowerSource(powerSource);
        }
    }

    public synchronized Timestamp getLocationSource() {
        return this.tiler != null ? this.tiler.getTimestamp() : null;
    }

    public synchronized String getRealm() {
        return realm;
    }

    public synchronized void openLocalFiles() {
        String realm = this.realm;
        if (realm == null) {
            return;
        }
        PositioningFileCollection localTiler = this.localTiler;
        // The collection is built once per realm, capped at XpsConfig's maximum of open files, and
        // stays null when no local files are configured, which makes resolveCells stop right after
        // the listener.
        if (localTiler == null) {
            List<String> localFiles = this.localFiles;
            if (localFiles != null) {
                TAG.info("opening %d local files", localFiles.size());
                List<String> list = new ArrayList<String>();
                localTiler = this.localTiler = new PositioningFileCollection(realm, "local", XpsConfig.getMaxOpenedFiles());
                localTiler.addFiles(localFiles, list);
            }
        }
        if (this.tiler == null) {

        }
    }

    public void stopTiler() {
        // The tiler is fetched under the lock but stopped outside it, so a blocking stop does not
        // hold this object's monitor. A failing stop is only logged.
        StubScanListener tiler = currentTiler();
        if (tiler == null) {
            return;
        }
        try {
            tiler.onStop();
        } catch (final RuntimeException e) {
            TAG.error("stop failed", e);
        }
    }

    public synchronized void restartTiler() {
        if (tiler != null) {
            tiler.onStart();
        }
    }
}
