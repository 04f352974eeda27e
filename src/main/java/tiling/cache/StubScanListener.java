/*
 * Implements NetworkSession.TimeoutListener with scan, power-source, connection, start, stop and
 * timeout handlers and a timestamp getter. Every one of them ends in throw null, which raises a
 * NullPointerException as soon as it is called.
 */
package tiling.cache;

import app.network.ConnectionInfo;

import app.scan2.ScanSet;

import app.time.Timestamp;

import network.jobs.NetworkSession;

import positioning.CellTower;

import positioning.LocationResultSet;

import wps.spi.PowerStatus;

import java.util.Collection;
import java.util.List;

public final class StubScanListener implements NetworkSession.TimeoutListener {
    public void onScan(ScanSet scan, LocationResultSet results, List<CellTower> cellular, boolean isLte) {
        throw null;
    }

    public void onPowerSource(PowerStatus.PowerSource pwrSource) {
        throw null;
    }

    public void onConnections(Collection<ConnectionInfo> connections) {
        throw null;
    }

    public void onStart() {
        throw null;
    }

    public Timestamp getTimestamp() {
        throw null;
    }

    public void onStop() {
        throw null;
    }

    public void onTimeout() {
        throw null;
    }
}
