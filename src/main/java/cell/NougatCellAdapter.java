/*
 * Reads cells from Android's TelephonyManager, converts them into CellMeasurement objects and
 * caches the latest list. open() registers a PhoneStateListener for cell-info and signal-strength
 * changes; those callbacks, open() and startScan2() all post their work to the TaskExecutor
 * instead of doing it inline. Each refresh calls getAllCellInfo(), converts every CellInfo by
 * radio type, dropping cells it cannot use, stores the result in a volatile field and, when it is
 * non-empty, calls notifyCellsUpdated(). copyCells() hands out the latest list, while startScan2()
 * only asks the platform for fresh data once the adapter is open.
 */
package cell;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import app.config2.XpsConfig;
import app.diagnostics.Logger2;
import app.diagnostics.TelemetryDispatcher;
import app.diagnostics.TelemetryMaps;
import app.context.AndroidFactory;
import app.context.Context2;
import app.geo.CollectionUtils;
import app.geo.Pair;
import app.platform.TelephonyUtils;
import app.scheduler.TaskExecutor;
import app.time.Timestamp;

public class NougatCellAdapter extends CellAdapter {
    /**
     * Both callbacks ignore the data they are given and schedule a full refreshCells() on the
     * executor, which re-reads all cells from the TelephonyManager.
     */
    private class CellStateListener extends PhoneStateListener {
        @Override
        public void onCellInfoChanged(final List<CellInfo> cellInfo) {
            scanExecutor.postWithTag("NougatCellAdapter.onCellInfoChanged", new Runnable() {
                @Override
                public void run() {
                    log.debug("onCellInfoChanged");
                    refreshCells();
                }
            });
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            scanExecutor.postWithTag("NougatCellAdapter.onSignalStrengthsChanged", new Runnable() {
                @Override
                public void run() {
                    log.debug("onSignalStrengthsChanged");
                    refreshCells();
                }
            });
        }
    }

    private final Logger2 log = Logger2.create("WPS.SPI.NougatCellAdapter");

    private final TaskExecutor scanExecutor;

    private final TelephonyManager telephonyManager;

    private final LteBandProbe bandProbe;

    /**
     * These configuration flags are read once in the constructor, so later config changes do not
     * affect an existing adapter.
     */
    private final boolean timestampsEnabled;

    private final boolean timingAdvanceEnabled;

    private final boolean cdmaEnabled;

    private final boolean locationUpdateEnabled;

    private final boolean cellInfoUpdateEnabled;

    /**
     * Latest converted scan; null until the first refresh that gets a non-null platform list.
     * Written by executor tasks and read by copyCells, hence volatile.
     */
    private volatile List<CellMeasurement> cachedCells;

    private PhoneStateListener phoneListener;

    /**
     * Held as Object and created only on API 29 and up, the same level startScan2 checks before
     * casting it to TelephonyManager.CellInfoCallback.
     */
    private Object cellInfoCallback;

    /**
     * Set by the open task and read through the synchronized isOpen.
     */
    private boolean opened;

    public NougatCellAdapter(Context2 context) {
        Context ctx = ((AndroidFactory) context).getContext();
        scanExecutor = TaskExecutor.getInstance();
        telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            // Construction fails with CellException when the platform has no telephony service.
            throw new CellException("telephony service is unavailable");
        }
        bandProbe = new LteBandProbe();
        timestampsEnabled = XpsConfig.isNativeCellTimestampUsed();
        timingAdvanceEnabled = XpsConfig.isCellTimingAdvanceUsed();
        cdmaEnabled = XpsConfig.isCdmaEnabled();
        locationUpdateEnabled = XpsConfig.isCellLocationUpdateEnabled();
        cellInfoUpdateEnabled = XpsConfig.isCellInfoUpdateEnabled();
    }

    private List<CellMeasurement> convertCells(List<CellInfo> cells) {
        List<CellMeasurement> result = new ArrayList(cells.size());
        // One clock snapshot is shared by every cell in the batch so their ages are measured from
        // the same instant. Above API 28 the elapsed-realtime clock is used, otherwise uptime.
        long currentElapsedRealtime = Build.VERSION.SDK_INT > 28 ? SystemClock.elapsedRealtime() : SystemClock.uptimeMillis();
        long currentMillis = System.currentTimeMillis();
        Timestamp latestTimestamp = Timestamp.now();
        for (CellInfo cell : cells) {
            CellMeasurement measurement = toMeasurement(cell, currentElapsedRealtime, currentMillis, latestTimestamp);
            if (measurement != null) {
                result.add(measurement);
            }
        }
        return result;
    }

    private Object newCellInfoCallback() {
        // The results this callback receives are only logged; the cache is filled by
        // refreshCells().
        return new TelephonyManager.CellInfoCallback() {
            @Override
            public void onCellInfo(List<CellInfo> cellInfo) {
                log.debug("onCellInfo");
            }

            @Override
            public void onError(int errorCode, Throwable detail) {
                log.debug("onError(%d, '%s')", errorCode, detail != null ? detail.getMessage() : "n/a");
            }
        };
    }

    private void refreshCells() {
        TaskExecutor.setInstance(scanExecutor);
        List cells = telephonyManager.getAllCellInfo();
        // A null list leaves the previous cache untouched.
        if (cells == null) {
            log.warn("telephony manager returned a null list");
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("got %d cells from telephony manager", cells.size());
        }
        // The cache is replaced even with an empty list, so an empty scan clears earlier cells,
        // but that result is not logged, dispatched or announced.
        this.cachedCells = convertCells(cells);
        if (this.cachedCells.isEmpty()) {
            return;
        }
        // When setActive(false) has muted the logger, telemetry is skipped too, yet the cache
        // update and notification still happen.
        if (!log.isMuted()) {
            if (log.isDebugEnabled()) {
                log.debug("scanned cells: %s", this.cachedCells);
            }
            if (TelemetryDispatcher.isEnabled()) {
                TelemetryDispatcher.dispatch(TelemetryMaps.cellScan(this.cachedCells));
            }
        }
        notifyCellsUpdated();
    }

    private static int nonMaxToNegOne(int value) {
        // Android reports an unavailable field as Integer.MAX_VALUE; mapping it to -1 gives the
        // negative marker that checks such as hasTimingAdvance and hasScramblingCode treat as
        // absent.
        return value == Integer.MAX_VALUE ? -1 : value;
    }

    private static long longNonMaxToNegOne(long value) {
        // Same mapping for the long NR cell id, whose unavailable value is Long.MAX_VALUE.
        return value == Long.MAX_VALUE ? -1 : value;
    }

    private static int parseIntOr(String value) {
        // NR exposes MCC and MNC as strings; a null or non-numeric string makes parseInt throw
        // NumberFormatException, so it becomes -1. Example: "310" gives 310, null gives -1.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private CdmaTower toCdmaIdentity(CellIdentityCdma src) {
        return CdmaTower.create(nonMaxToNegOne(src.getSystemId()), nonMaxToNegOne(src.getNetworkId()), nonMaxToNegOne(src.getBasestationId()));
    }

    private GsmCellIdentity toGsmIdentity(CellIdentityGsm src) {
        // The band override sees the raw platform values; unavailable markers are turned into -1
        // only after it returns.
        Pair<Integer, Integer> ids = this.bandProbe.resolveOperatorIds(src.getMcc(), src.getMnc());
        // toMeasurement drops the cell if this returns null.
        return GsmCellIdentity.createIfValid(nonMaxToNegOne(ids.first), nonMaxToNegOne(ids.second), nonMaxToNegOne(src.getCid()), nonMaxToNegOne(src.getLac()), nonMaxToNegOne(src.getBsic()), nonMaxToNegOne(src.getArfcn()));
    }

    private LteCellIdentity toLteIdentity(CellIdentityLte src) {
        Pair<Integer, Integer> ids = this.bandProbe.resolveOperatorIds(src.getMcc(), src.getMnc());
        return LteCellIdentity.createFull(nonMaxToNegOne(ids.first), nonMaxToNegOne(ids.second), nonMaxToNegOne(src.getCi()), nonMaxToNegOne(src.getTac()), nonMaxToNegOne(src.getPci()), nonMaxToNegOne(src.getEarfcn()));
    }

    private NrCellIdentity toNrIdentity(CellIdentityNr src) {
        Pair<Integer, Integer> ids = this.bandProbe.resolveOperatorIds(parseIntOr(src.getMccString()), parseIntOr(src.getMncString()));
        return NrCellIdentity.create(nonMaxToNegOne(ids.first), nonMaxToNegOne(ids.second), longNonMaxToNegOne(src.getNci()), nonMaxToNegOne(src.getTac()), nonMaxToNegOne(src.getPci()), nonMaxToNegOne(src.getNrarfcn()));
    }

    private CellMeasurement toMeasurement(CellInfo source, long currentElapsedRealtime, long currentMillis, Timestamp currentTimestamp) {
        // CellInfo.getTimeStamp() is in nanoseconds since boot, so it is divided down to
        // milliseconds. Example: clock at 5,000,000 ms and a cell stamped 4,999,800,000,000 ns
        // gives an age of 200 ms.
        long ageMillis = currentElapsedRealtime - (source.getTimeStamp() / 1000000);
        // With native timestamps disabled the age passed here is 0, while timeMillis below still
        // subtracts the computed age.
        Timestamp cellTimestamp = Timestamp.fromAge(this.timestampsEnabled ? ageMillis : 0, currentTimestamp);
        // Wall-clock time of the reading, e.g. 1,000,000 - 200 = 999,800 ms, kept as the
        // CellMeasurement's timeMillis.
        long cellTimestampMillis2 = currentMillis - ageMillis;
        boolean serving = source.isRegistered();
        int i;
        if (source instanceof CellInfoGsm) {
            CellIdentityGsm identity = ((CellInfoGsm) source).getCellIdentity();
            CellSignalStrengthGsm signal = ((CellInfoGsm) source).getCellSignalStrength();
            GsmCellIdentity gsmId = toGsmIdentity(identity);
            if (gsmId == null) {
                return null;
            }
            // Timing advance is read only for the serving cell, when enabled by config and on API
            // 26 or later; otherwise -1.
            if (serving && this.timingAdvanceEnabled && Build.VERSION.SDK_INT >= 26) {
                i = signal.getTimingAdvance();
            } else {
                i = -1;
            }
            return new CellMeasurement(gsmId, nonMaxToNegOne(i), signal.getDbm(), cellTimestampMillis2, cellTimestamp, serving);
        } else if (source instanceof CellInfoCdma) {
            // CDMA cells are dropped entirely unless enabled by config; they never carry timing
            // advance.
            if (!this.cdmaEnabled) {
                return null;
            }
            CellIdentityCdma identity2 = ((CellInfoCdma) source).getCellIdentity();
            CellSignalStrengthCdma signal2 = ((CellInfoCdma) source).getCellSignalStrength();
            CdmaTower cdmaId = toCdmaIdentity(identity2);
            if (cdmaId == null) {
                return null;
            }
            return new CellMeasurement(cdmaId, nonMaxToNegOne(-1), signal2.getDbm(), cellTimestampMillis2, cellTimestamp, serving);
        } else if (source instanceof CellInfoWcdma) {
            CellIdentityWcdma identity3 = ((CellInfoWcdma) source).getCellIdentity();
            CellSignalStrengthWcdma signal3 = ((CellInfoWcdma) source).getCellSignalStrength();
            UmtsCellIdentity umtsId = toWcdmaIdentity(identity3);
            if (umtsId == null) {
                return null;
            }
            Integer ecno;
            // EcNo is read from API 30 and stored in the rssnr slot of the measurement; rsrq and
            // cqi stay null.
            if (Build.VERSION.SDK_INT >= 30) {
                ecno = toOptional(signal3.getEcNo());
            } else {
                ecno = null;
            }
            return new CellMeasurement(umtsId, nonMaxToNegOne(-1), CellMeasurement.ReferenceSignal.NONE, signal3.getDbm(), null, ecno, null, cellTimestampMillis2, cellTimestamp, serving);
        } else if (source instanceof CellInfoLte) {
            CellIdentityLte identity4 = ((CellInfoLte) source).getCellIdentity();
            CellSignalStrengthLte signal4 = ((CellInfoLte) source).getCellSignalStrength();
            LteCellIdentity lteId = toLteIdentity(identity4);
            if (lteId == null) {
                return null;
            }
            // Unlike GSM there is no API level check for LTE timing advance, only the serving and
            // config conditions.
            if (serving && this.timingAdvanceEnabled) {
                i = signal4.getTimingAdvance();
            } else {
                i = -1;
            }
            int taValue = nonMaxToNegOne(i);
            // These quality metrics need API 26; unavailable values become null through
            // toOptional.
            Integer mrsrq = Build.VERSION.SDK_INT >= 26 ? toOptional(signal4.getRsrq()) : null;
            Integer mrssnr = Build.VERSION.SDK_INT >= 26 ? toOptional(signal4.getRssnr()) : null;
            Integer cqiValue = Build.VERSION.SDK_INT >= 26 ? toOptional(signal4.getCqi()) : null;
            return new CellMeasurement(lteId, taValue, CellMeasurement.ReferenceSignal.CRS, signal4.getDbm(), mrsrq, mrssnr, cqiValue, cellTimestampMillis2, cellTimestamp, serving);
        } else if (Build.VERSION.SDK_INT >= 29 && (source instanceof CellInfoNr)) {
            CellIdentityNr identity5 = (CellIdentityNr) ((CellInfoNr) source).getCellIdentity();
            CellSignalStrengthNr signal5 = (CellSignalStrengthNr) ((CellInfoNr) source).getCellSignalStrength();
            NrCellIdentity nrId = toNrIdentity(identity5);
            if (nrId == null) {
                return null;
            }
            CellMeasurement.ReferenceSignal refSignal;
            int dbmValue;
            Integer mrsrq2;
            Integer mrssnr2;
            int ssRsrp = signal5.getSsRsrp();
            int csiRsrp = signal5.getCsiRsrp();
            boolean hasSsSignal = ssRsrp != Integer.MAX_VALUE;
            boolean hasCsiSignal = csiRsrp != Integer.MAX_VALUE;
            if (!hasSsSignal && !hasCsiSignal) {
                return null;
            }
            Integer cqiValue2 = null;
            if (Build.VERSION.SDK_INT >= 31) {
                // From API 31 the CQI is the first entry of the CSI CQI report, read with
                // CollectionUtils.getOrNull.
                cqiValue2 = (Integer) CollectionUtils.getOrNull(NrCsiReportReader.csiCqiReport(signal5), 0);
            }
            // SS values are preferred; CSI is used only when SS RSRP is unavailable, and rsrq and
            // sinr then come from the same source as dbm. Example: SS RSRP unavailable and CSI
            // RSRP -95 gives reference signal CSI and dbm -95.
            if (hasSsSignal) {
                refSignal = CellMeasurement.ReferenceSignal.SS;
            } else {
                refSignal = CellMeasurement.ReferenceSignal.CSI;
            }
            if (hasSsSignal) {
                dbmValue = ssRsrp;
            } else {
                dbmValue = csiRsrp;
            }
            if (hasSsSignal) {
                mrsrq2 = Integer.valueOf(signal5.getSsRsrq());
            } else {
                mrsrq2 = Integer.valueOf(signal5.getCsiRsrq());
            }
            if (hasSsSignal) {
                mrssnr2 = Integer.valueOf(signal5.getSsSinr());
            } else {
                mrssnr2 = Integer.valueOf(signal5.getCsiSinr());
            }
            return new CellMeasurement(nrId, nonMaxToNegOne(-1), refSignal, dbmValue, mrsrq2, mrssnr2, cqiValue2, cellTimestampMillis2, cellTimestamp, serving);
        } else {
            return null;
        }
    }

    private UmtsCellIdentity toWcdmaIdentity(CellIdentityWcdma src) {
        Pair<Integer, Integer> ids = this.bandProbe.resolveOperatorIds(src.getMcc(), src.getMnc());
        return UmtsCellIdentity.create(nonMaxToNegOne(ids.first), nonMaxToNegOne(ids.second), nonMaxToNegOne(src.getCid()), nonMaxToNegOne(src.getLac()), nonMaxToNegOne(src.getPsc()), nonMaxToNegOne(src.getUarfcn()));
    }

    private static Integer toOptional(int value) {
        // Turns the platform's unavailable marker into null for the optional metrics.
        if (value == Integer.MAX_VALUE) {
            return null;
        }
        return Integer.valueOf(value);
    }

    @Override
    protected CellAdapter createAdapter(Context2 context) {
        return new NougatCellAdapter(context);
    }

    @Override
    public void copyCells(List<CellMeasurement> result) {
        // The target list is cleared first, so before any refresh the caller gets an empty list.
        result.clear();
        // The volatile field is read once so a concurrent refresh cannot swap the list between the
        // null check and the copy.
        List<CellMeasurement> cells = this.cachedCells;
        if (cells != null) {
            result.addAll(cells);
        }
    }

    @Override
    public void setActive(boolean active) {
        // Muting also suppresses telemetry in refreshCells, since that is gated on isMuted.
        log.setMuted(!active);
    }

    @Override
    public boolean startScan2(boolean force) {
        // Work runs as a posted task and the method returns true regardless of what the platform
        // requests do.
        this.scanExecutor.postWithTag("NougatCellAdapter.startScan", new Runnable() {
            @Override
            public void run() {
                // Does nothing until the open task has run.
                if (!NougatCellAdapter.this.isOpen()) {
                    return;
                }
                if (log.isDebugEnabled()) {
                    log.debug("startScan() on API %d", Build.VERSION.SDK_INT);
                }
                if (Build.VERSION.SDK_INT >= 29) {
                    if (cellInfoUpdateEnabled) {
                        log.debug("invoking requestCellInfoUpdate()");
                        try {
                            // Failures are logged and do not stop the cell location request below.
                            telephonyManager.requestCellInfoUpdate(AsyncTask.THREAD_POOL_EXECUTOR, (TelephonyManager.CellInfoCallback) cellInfoCallback);
                        } catch (Throwable e) {
                            log.error("requestCellInfoUpdate() failed", e);
                        }
                    } else {
                        log.debug("not invoking requestCellInfoUpdate() - disabled by tunable");
                    }
                }
                if (locationUpdateEnabled) {
                    log.debug("invoking requestLocationUpdate()");
                    TelephonyUtils.requestCellLocationUpdate();
                    return;
                }
                log.debug("not invoking requestLocationUpdate() - disabled by tunable");
            }
        });
        return true;
    }

    @Override
    public synchronized boolean isOpen() {
        return this.opened;
    }

    @Override
    public void open() {
        this.scanExecutor.postWithTag("NougatCellAdapter.open", new Runnable() {
            @Override
            public void run() {
                // A second open() finds the flag set and returns without registering another
                // listener.
                if (NougatCellAdapter.this.isOpen()) {
                    return;
                }
                NougatCellAdapter.this.log.debug("starting listening to cell events");
                phoneListener = new CellStateListener();
                if (Build.VERSION.SDK_INT >= 29) {
                    cellInfoCallback = newCellInfoCallback();
                } else {
                    NougatCellAdapter.this.cellInfoCallback = null;
                }
                try {
                    // LISTEN_SIGNAL_STRENGTHS | LISTEN_CELL_INFO
                    telephonyManager.listen(phoneListener, 0x500);
                } catch (Throwable th) {
                    log.error("failed to start listening to cell events", th);
                }
                // Set even when listen() failed, so the adapter reports open and later open()
                // calls do not retry.
                opened = true;
            }
        });
    }
}
