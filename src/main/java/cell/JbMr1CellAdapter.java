/*
 * Turns Android cell info reports into sets of CellMeasurement for LTE cells, and for CDMA cells
 * when enabled. Cell info and signal strength callbacks both trigger updateCells, which re-reads
 * all cell info, drops cells already delivered with the same report timestamp, and may rebuild one
 * LTE cell from the cell location when its id is missing. Each result is handed to a dispatcher
 * that later runs applyCellInfo, which promotes it to previousCells and moves the older set into
 * cache on a significant change. collectCells drains cache together with the current
 * previousCells.
 */
package cell;

import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.config2.XpsConfig;
import app.diagnostics.TelemetryDispatcher;
import app.diagnostics.TelemetryMaps;
import geo.Pair;
import app.geo.SignalUtils;
import app.context.Context2;
import app.time.Timestamp;

public class JbMr1CellAdapter extends DeviceUtils {
  /**
   * Runs the applyCellInfo triggers built in updateCells; significant changes go through
   * dispatchNow, others through dispatch.
   */
  private final AccessPoint dispatcher = new AccessPoint();

  /**
   * Refreshed in applyCellInfo and handleServiceStateChanged; addHiddenCell uses it when building
   * an identity from the cell location.
   */
  private int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
  /**
   * Keys accepted by the latest updateCells; a report whose identity and timestamp match one of
   * these is skipped in the next update.
   */
  private Set<CellInfoKey> cachedCells = Collections.emptySet();
  /**
   * Set built by the latest updateCells, used as the baseline for the next significance check.
   * Once applyCellInfo has taken it, it can be the same set object as previousCells, so clearing
   * one empties the other.
   */
  private Set<CellMeasurement> lastCells = Collections.emptySet();
  /**
   * Set most recently adopted by applyCellInfo; collectCells reports it on every call without
   * consuming it.
   */
  private Set<CellMeasurement> previousCells = Collections.emptySet();
  /**
   * Older sets moved aside by cachePreviousCells, held until collectCells drains them.
   */
  private final Collection<CellMeasurement> cache = new ArrayList<CellMeasurement>(10);
  private final boolean cdmaEnabled = XpsConfig.isCdmaEnabled();
  private final boolean timingAdvanceEnabled = XpsConfig.isCellTimingAdvanceUsed();

  public JbMr1CellAdapter(Context2 context) {
    super(context);
  }

  private CellMeasurement createCdmaCell(
      CellIdentityCdma cellIdentity,
      CellSignalStrength cellSignalStrength,
      boolean isRegistered,
      long nowMillis,
      Timestamp nowNanos) {
    CdmaTower cdmaId = CdmaTower.create(
        cellIdentity.getSystemId(),
        cellIdentity.getNetworkId(),
        cellIdentity.getBasestationId());
    // Unlike the LTE path, the dBm is not clamped and the timing advance is always -1.
    return new CellMeasurement(
        cdmaId,
        -1,
        cellSignalStrength.getDbm(),
        nowMillis,
        nowNanos,
        isRegistered);
  }

  private CellMeasurement createLteCell(
      CellIdentityLte cellIdentity,
      CellSignalStrength cellSignalStrength,
      boolean isRegistered,
      long nowMillis,
      Timestamp nowNanos) {
    // skip cells reported with a Ci of 0
    if (0 == cellIdentity.getCi()) return null;

    // create rejects a ci above 0xfffffff, so a report whose Ci is Integer.MAX_VALUE yields null
    // here, which leaves addHiddenCell a chance to recover that cell.
    LteCellIdentity cellId = LteCellIdentity.create(
        cellIdentity.getMcc(),
        cellIdentity.getMnc(),
        cellIdentity.getCi(),
        cellIdentity.getTac());
    if (null == cellId) return null;

    assert null != cellSignalStrength;
    int signalDbm = SignalUtils.clampRssi(cellSignalStrength.getDbm());
    int timingAdvance = ((CellSignalStrengthLte) cellSignalStrength).getTimingAdvance();
    // The timing advance becomes -1 when the feature is off or the reported value is negative or
    // the Integer.MAX_VALUE unavailable marker.
    if (!timingAdvanceEnabled || timingAdvance < 0 || timingAdvance == Integer.MAX_VALUE) {
      timingAdvance = -1;
    }
    return new CellMeasurement(
        cellId,
        timingAdvance,
        signalDbm,
        nowMillis,
        nowNanos,
        isRegistered);
  }

  private synchronized void onSignalStrengthsChanged2(SignalStrength signalStrength) {
    if (log.isDebugEnabled())
            log.debug("onSignalStrengthsChanged(%s)", signalStrength);
    if (!isOpen()) {
            log.debug("got event while closed");
      return;
    }
    // The SignalStrength argument is only logged; updateCells(null) fetches a fresh list of all
    // cell info.
    updateCells(null);
  }

  /**
   * Runs the dispatched trigger under the adapter lock. It rereads the network type, moves the old
   * previousCells into cache when the change counts as significant against it, then adopts
   * newCells and notifies listeners. Any throwable is logged and not rethrown.
   */
  private synchronized void applyCellInfo(final Set<CellMeasurement> newCells, final boolean isSignificantChange) {
    try {
      if (!isOpen()) {
                log.debug("called while closed");
        return;
      }
      if (log.isDebugEnabled())
                log.debug("onCellInfoChangedAux(" + newCells + ", " + isSignificantChange + ")");
      networkType = telephonyManager.getNetworkType();
      // on CDMA phones only LTE cells are processed unless CDMA is enabled
      if (isCdmaPhone() && networkType != TelephonyManager.NETWORK_TYPE_LTE && !cdmaEnabled) {
        if (log.isDebugEnabled())
                    log.debug("network type is not LTE, not processing cell info for network type %s", networkType);
        // clearLastCells moves previousCells into cache before emptying it.
        clearLastCells();
        return;
      }
      // Example: previousCells {A} and newCells {B} is significant, so {A} goes to cache before
      // being replaced.
      if (isCellChangeSignificant(newCells, previousCells)) {
        cachePreviousCells();
      }
      previousCells = newCells;
      notifyCellsChanged(true);
      if (!log.isMuted() && TelemetryDispatcher.isEnabled()) {
        TelemetryDispatcher.dispatch(TelemetryMaps.cellScan(newCells));
      }
    } catch (Throwable t) {
            log.error("exception in onCellInfoChangedAux", t);
    }
  }

  /**
   * Whether the cell environment changed significantly.
   */
  private boolean isCellChangeSignificant(Set<CellMeasurement> cells, Set<CellMeasurement> lastCells) {
    // True for an empty new set, or when both sets hold at most one cell and differ. Examples: {A}
    // to {B} or {} to {A} is significant; {A,B} to {A} is not, nor is {A} to {A}.
    return cells.isEmpty() ||
        cells.size() <= 1 && lastCells.size() <= 1 && !lastCells.equals(cells);
  }

  /**
   * Returns how many reports were skipped as already delivered. One clock reading serves the whole
   * batch. Other CellInfo types, and CDMA while disabled, leave cm null and are only logged.
   */
  private int addCellInfos(List<CellInfo> info, Set<CellMeasurement> cells, Set<CellInfoKey> cellInfoKeys) {
    Timestamp chipUptime = Timestamp.now();
    long nowMillis = System.currentTimeMillis();
    int cachedCount = 0;
    for (CellInfo ci : info) {
      boolean isRegistered = ci.isRegistered();
      CellMeasurement cm = null;
      if (ci instanceof CellInfoLte) {
        CellInfoLte cil = (CellInfoLte) ci;
        cm = createLteCell(
            cil.getCellIdentity(),
            cil.getCellSignalStrength(),
            isRegistered,
            nowMillis,
            chipUptime);
      } else if (ci instanceof CellInfoCdma && cdmaEnabled) {
        CellInfoCdma cic = (CellInfoCdma)ci;
        cm = createCdmaCell(
            cic.getCellIdentity(),
            cic.getCellSignalStrength(),
            isRegistered,
            nowMillis,
            chipUptime);
      }
      if (null != cm) {
        // The key pairs the parsed identity with the report's own timestamp, so a repeated report
        // with an unchanged timestamp matches the earlier delivery.
        CellInfoKey cellInfoKey = new CellInfoKey(cm.getCellIdentity(), ci);
        // skip cells already delivered with the same timestamp
        if (cachedCells.contains(cellInfoKey)) {
          if (log.isDebugEnabled()) {
                        log.debug("skipping cached cell: " + ci);
          }
          ++cachedCount;
        } else {
          // cells is ordered by cell identity, so a measurement whose identity compares equal to
          // one already present is not added, though its key still is.
          cells.add(cm);
          cellInfoKeys.add(cellInfoKey);
        }
      } else {
        if (log.isDebugEnabled()) {
                    log.debug("invalid CellInfo: " + ci);
        }
      }
    }
    return cachedCount;
  }

  /**
   * Both callers pass null, so the list always comes from getAllCellInfo.
   */
  private synchronized void updateCells(List<CellInfo> full) {
    try {
      if (full == null) {
        if (log.isDebugEnabled())
                    log.debug("cell info list is null, invoking getAllCellInfo");
        full = telephonyManager.getAllCellInfo();
      }
      Set<CellMeasurement> cells = new TreeSet<CellMeasurement>(CellHolder.BY_CELL_ID);
      int inputCachedCells = 0;
      Set<CellInfoKey> cellInfoKeys = new HashSet<CellInfoKey>();
      if (null != full) {
        inputCachedCells = addCellInfos(full, cells, cellInfoKeys);
        // The hidden cell is tried only when nothing was skipped as cached; its result of 1 means
        // that cell was cached as well.
        if (inputCachedCells <= 0) inputCachedCells = addHiddenCell(full, cells, cellInfoKeys);
      }
      // An empty set caused only by cached reports is not published; an empty set with nothing
      // cached is published and counts as significant.
      if (cells.isEmpty() && inputCachedCells > 0) {
                log.debug("skipping update because all cell info is cached");
        return;
      }
      final boolean isSignificantChange = isCellChangeSignificant(cells, lastCells);
      // Both baselines are replaced before dispatch, so the next update compares against this set
      // even if applyCellInfo has not run yet.
      cachedCells = cellInfoKeys;
      lastCells = cells;
      Runnable trigger = new Runnable() {
        @Override
        public void run() {
          applyCellInfo(cells, isSignificantChange);
        }
      };
      if (isSignificantChange)
        dispatcher.dispatchNow(trigger);
      else
      dispatcher.dispatch(trigger);
    } catch (Throwable t) {
            log.error("exception in onCellInfoChanged", t);
    }
  }

  private synchronized void onCellInfoChanged2(List<CellInfo> info) {
    if (log.isDebugEnabled())
            log.debug("onCellInfoChanged(%s)", info);
    if (!isOpen()) {
            log.debug("got event while closed");
      return;
    }
    // The delivered list is only logged; updateCells re-reads all cell info.
    updateCells(null);
  }

  private void cachePreviousCells() {
    if (null != previousCells) {
      // Each previous cell is passed to removeCell with cache before the whole set is appended.
      for (CellMeasurement previousCell : previousCells)
        removeCell(previousCell, cache);
      cache.addAll(previousCells);
      if (log.isDebugEnabled())
                log.debug("cached previous cells, cache is now: " + cache);
    } else {
      log.debug("no previous cells to cache");
    }
  }

  private boolean isCdmaPhone() {
    return (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA);
  }

  private int getSignalDbm(CellSignalStrength cellSignalStrength) {
    int signalDbm = cellSignalStrength.getDbm();
    signalDbm = SignalUtils.clampRssi(signalDbm);
    return signalDbm;
  }

  /**
   * Recovers one LTE cell when the only report has Ci equal to Integer.MAX_VALUE but a usable dBm,
   * building its identity from the cell location, the current mcc and mnc, and networkType.
   * Returns 1 only when that identity matches a cached key, which updateCells treats as a cached
   * skip; all other outcomes return 0.
   */
  private int addHiddenCell(List<CellInfo> all, Set<CellMeasurement> cells, Set<CellInfoKey> cellInfoKeys) {
    // a single LTE cell without id is replaced by one built from the cell location
    if (!cells.isEmpty()) return 0;
    if (all.size() != 1) return 0;
    if (all.get(0) instanceof CellInfoLte) {
      CellInfoLte cil = (CellInfoLte)all.get(0);
      if (cil.getCellIdentity().getCi() != Integer.MAX_VALUE) {
        if (log.isDebugEnabled()) {
                    log.debug("lte main cell id is valid, not using hidden cell id");
        }
      } else if (cil.getCellSignalStrength().getDbm() == Integer.MAX_VALUE) {
        if (log.isDebugEnabled()) {
                    log.debug("lte main cell signal strength is invalid: %s",
              cil.getCellSignalStrength());
        }
      } else {
        GsmCellLocation gsm = getCellLocation(null);
        if (null != gsm && !isInvalidLocation(gsm, networkType)) {
          Pair<Integer,Integer> mccMnc = getMccMnc();
          // Without an mcc and mnc no identity can be built, so nothing is added.
          if (null == mccMnc) return 0;
          ApKey id = createCellIdentity(mccMnc.first, mccMnc.second, gsm, networkType);
          CellSignalStrengthLte ssl = cil.getCellSignalStrength();
          if (null != id) {
            CellInfoKey cellInfoKey = new CellInfoKey(id, cil);
            if (cachedCells.contains(cellInfoKey)) {
              log.debug("skipping cached cell: " + cil);
              return 1;
            } else {
            int timingAdvance = ssl.getTimingAdvance();
            if (!timingAdvanceEnabled || timingAdvance < 0 || timingAdvance == Integer.MAX_VALUE) timingAdvance = -1;
            cells.add(new CellMeasurement(
                  id,
                  timingAdvance,
                  getSignalDbm(ssl),
                  System.currentTimeMillis(),
                  Timestamp.now(),
                  cil.isRegistered()));
              cellInfoKeys.add(cellInfoKey);
            }
          }
        }
      }
    }
    return 0;
  }

  @Override
  protected CellAdapter newInstance(Context2 context) {
    return new JbMr1CellAdapter(context);
  }

  @Override
  public synchronized void collectCells(List<CellMeasurement> out) {
    out.addAll(cache);
    if (null != previousCells)
      out.addAll(previousCells);
    cache.clear();
  }

  @Override
  protected synchronized void handleServiceStateChanged(ServiceState serviceState) {
    try {
      super.handleServiceStateChanged(serviceState);
      // The local holds the new type so it can be compared with the field before the field is
      // overwritten; on CDMA phones any change clears the last cells.
      int networkType = telephonyManager.getNetworkType();
            log.debug("network type changed from %s to %s", this.networkType, networkType);
      if (isCdmaPhone() && networkType != this.networkType) {
        clearLastCells();
      }
      this.networkType = networkType;
    } catch (Throwable t) {
            log.error("exception in onServiceStateChanged()", t);
    }
  }

  @Override
  protected Pair<PhoneStateListener, Integer> createPhoneStateListener() {
    return Pair.<PhoneStateListener, Integer>of(new PhoneStateListener() {
      // Set by the first onCellInfoChanged whether or not that call is dropped; after that, signal
      // callbacks are no longer filtered.
      boolean seenFirst;
      // Taken when the listener is built; the initial latency window for both callbacks is
      // measured from here.
      final Timestamp timestamp = Timestamp.now();

      @Override
      public void onCellInfoChanged(List<CellInfo> cellInfo) {
        // ignore the first update if it arrives too soon after registering
        if (!seenFirst) {
          seenFirst = true;
          if (timestamp.elapsedMillis() < XpsConfig.getAndroidCellApiInitialUpdateLatency()) {
            if (log.isDebugEnabled())
                            log.debug("skipped first onCellInfoChanged(%s)", cellInfo);
            return;
          }
        }
        onCellInfoChanged2(cellInfo);
      }

      @Override
      public void onServiceStateChanged(ServiceState serviceState) {
        JbMr1CellAdapter.this.handleServiceStateChanged(serviceState);
      }

      @Override
      public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // ignore updates arriving too soon before the first cell info update
        if (!seenFirst && timestamp.elapsedMillis() < XpsConfig.getAndroidCellApiInitialUpdateLatency()) {
          if (log.isDebugEnabled())
                        log.debug("skipped onSignalStrengthsChanged(%s)", signalStrength);
        } else {
          onSignalStrengthsChanged2(signalStrength);
        }
      }
    }, PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
        | PhoneStateListener.LISTEN_SERVICE_STATE);
  }

  @Override
  protected synchronized void clearLastCells() {
    log.debug("clearing last cells");
    cachePreviousCells();
    // Clears the set in place; when it is the same object as lastCells, that set empties too and
    // the next update compares against an empty set.
    if (null != previousCells) previousCells.clear();
  }

  @Override
  public String getName() {
    return "androidNative:JBMR1CellAdapter";
  }

  /**
   * Equality looks at the identity and the CellInfo timestamp only, not the rest of the CellInfo;
   * hashCode mixes the same two values so it stays consistent with equals.
   */
  private class CellInfoKey extends Pair<ApKey, CellInfo> {
    public CellInfoKey(ApKey first, CellInfo second) {
      super(first, second);
    }

    @Override
    public boolean equals(Object object) {
      try {
        CellInfoKey other = (CellInfoKey) object;
        return this.first.equals(other.first) && this.second.getTimeStamp() == other.second.getTimeStamp();
      } catch (ClassCastException e) {
        return false;
      }
    }

    @Override
    public int hashCode() {
      long ts = this.second.getTimeStamp();
      // Folds the 64-bit timestamp into 32 bits the same way Long.hashCode does.
      return 31 * this.first.hashCode() + (int) (ts ^ (ts >>> 32));
    }
  }
}
