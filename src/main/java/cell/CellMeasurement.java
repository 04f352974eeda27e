/*
 * Holds one cell reading in final fields: the cell's identity key, signal level in dBm, timing
 * advance, optional rsrq, rssnr and cqi values with the reference signal they came from, a
 * wall-clock time in milliseconds, a Timestamp and whether the device is registered on the cell.
 * Two shared predicates select serving cells and cells whose identity has a full cell id. Ordering
 * and equality use only identity, timestamp, dbm and timing advance, and hashing uses identity and
 * dbm.
 */
package cell;

import java.util.Locale;

import app.geo.Predicate;
import app.time.Timed;
import app.time.Timestamp;

public final class CellMeasurement implements Comparable<CellMeasurement>, CellHolder, Timed, Registrable {
    public enum ReferenceSignal {
        NONE, CRS, SS, CSI
    }

    /**
     * Selects readings marked as registered, which the adapter passes in as the serving flag.
     */
    public static final Predicate<CellMeasurement> servingFilter = new Predicate<CellMeasurement>() {
        @Override
        public boolean test(CellMeasurement value) {
            return value.isRegistered();
        }
    };

    /**
     * Delegates to the identity; for a UmtsCellIdentity this needs both cid and lac.
     */
    public static final Predicate<CellMeasurement> fullIdFilter = new Predicate<CellMeasurement>() {
        @Override
        public boolean test(CellMeasurement value) {
            return value.getCellIdentity().hasFullCellId();
        }
    };

    private static String formatAge(Timestamp timestamp) {
        if (timestamp == null) {
            return "n/a";
        }
        // Example: a timestamp 250 ms old prints as "250ms".
        return String.format(Locale.ROOT, "%dms", new Object[]{Long.valueOf(timestamp.elapsedMillis())});
    }

    private final ApKey identity;
    private final int timingAdvance;
    private final ReferenceSignal refSignal;
    private final int dbm;
    private final Integer rsrq;
    private final Integer rssnr;
    private final Integer cqi;
    private final long timeMillis;
    private final Timestamp timestamp;
    private final boolean serving;

    /**
     * Short form used by the adapter for GSM and CDMA cells: reference signal NONE and no rsrq,
     * rssnr or cqi.
     */
    public CellMeasurement(ApKey identity, int timingAdvance, int dbm, long timeMillis, Timestamp timestamp, boolean serving) {
        this(identity, timingAdvance, ReferenceSignal.NONE, dbm, null, null, null, timeMillis, timestamp, serving);
    }

    public CellMeasurement(ApKey identity, int timingAdvance, ReferenceSignal refSignal, int dbm, Integer rsrq, Integer rssnr, Integer cqi, long timeMillis, Timestamp timestamp, boolean serving) {
        this.identity = identity;
        this.timingAdvance = timingAdvance;
        this.refSignal = refSignal;
        this.dbm = dbm;
        this.rsrq = rsrq;
        this.rssnr = rssnr;
        this.cqi = cqi;
        this.timeMillis = timeMillis;
        this.timestamp = timestamp;
        this.serving = serving;
    }

    public boolean hasCqi() {
        return this.cqi != null;
    }

    public boolean hasRsrq() {
        return this.rsrq != null;
    }

    public boolean hasRssnr() {
        return this.rssnr != null;
    }

    public boolean hasTimingAdvance() {
        // A negative value marks timing advance as absent; the adapter stores -1 when it is
        // unavailable, the cell is not serving or the feature is disabled.
        return this.timingAdvance >= 0;
    }

    @Override
    public int compareTo(CellMeasurement o) {
        int c = this.identity.compareTo(o.identity);
        if (c != 0) {
            return c;
        }
        // Timestamps are compared only when both are present; if either is null this step is
        // skipped and dbm decides. Example: same identity and time, dbm -80 against -95 returns
        // 15, so the stronger reading sorts after.
        if (!(this.timestamp == null || o.timestamp == null)) {
            c = this.timestamp.compareTo(o.timestamp);
            if (c != 0) {
                return c;
            }
        }
        if (this.dbm != o.dbm) {
            return this.dbm - o.dbm;
        }
        if (this.timingAdvance != o.timingAdvance) {
            return this.timingAdvance - o.timingAdvance;
        }
        return 0;
    }

    @Override
    public boolean isRegistered() {
        return this.serving;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality follows compareTo, so refSignal, rsrq, rssnr, cqi, timeMillis and serving do not
        // affect it.
        return (obj instanceof CellMeasurement) && compareTo((CellMeasurement) obj) == 0;
    }

    public CellMeasurement withDbm(int newDbm) {
        // Keeps the identity (cloned), timing advance, times and serving flag, but the short
        // constructor resets the reference signal to NONE and drops rsrq, rssnr and cqi.
        return new CellMeasurement(getCellIdentity().clone(), getTimingAdvance(), newDbm, getTimeMillis(), getTimestamp(), isRegistered());
    }

    @Override
    public int hashCode() {
        // Uses only identity and dbm, both of which compareTo also checks.
        return this.identity.hashCode() ^ this.dbm;
    }

    @Override
    public CellMeasurement clone() {
        // The identity is cloned while the Timestamp and boxed metrics are shared with this
        // instance.
        return new CellMeasurement(this.identity.clone(), this.timingAdvance, this.refSignal, this.dbm, this.rsrq, this.rssnr, this.cqi, this.timeMillis, this.timestamp, this.serving);
    }

    public Integer getCqi() {
        return this.cqi;
    }

    public int getSignalDbm() {
        return getDbm();
    }

    @Override
    public ApKey getCellIdentity() {
        return this.identity;
    }

    public Integer getRsrq() {
        return this.rsrq;
    }

    public ReferenceSignal getSignal() {
        return this.refSignal;
    }

    public int getDbm() {
        return this.dbm;
    }

    public Integer getRssnr() {
        return this.rssnr;
    }

    public long getTimeMillis() {
        return this.timeMillis;
    }

    @Override
    public Timestamp getTimestamp() {
        return this.timestamp;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "[%s,%d,%d,%s,serving=%s]", new Object[]{this.identity.toString(), Integer.valueOf(this.dbm), Long.valueOf(this.timeMillis), formatAge(getTimestamp()), Boolean.valueOf(this.serving)});
    }

    public int getTimingAdvance() {
        return this.timingAdvance;
    }
}
