/*
 * UMTS cell key that adds a scrambling code (psc) to the fields of CellIdentity2. create() runs
 * range checks and returns null for rejected input, which the adapter uses to drop the cell. The
 * scrambling code also serves as the physical id, breaks ties in compareTo and is mixed into
 * hashCode, and getFullCellId packs the PLMN and ids into one long via packedIdWithOffset and
 * packCellKey.
 */
package cell;

import java.util.Locale;

public class UmtsCellIdentity extends CellIdentity2 {
    // Shifts the low 12 bits of the id by the delta, clamped to 0..4095; the upper bits stay.
    private static int adjustCid(int cid, int cidDelta) {
        if (cidDelta == 0) {
            return cid;
        }
        int newLo = Math.max(0, Math.min(4095, (cid & 0xfff) + cidDelta));
        // Example: 0x1234FA0 has low bits 4000; with delta +200 the sum 4200 is clamped to 4095,
        // giving 0x1234FFF. Bits above 27 are not kept by the mask.
        return (cid & 0xffff000) | newLo;
    }

    public static UmtsCellIdentity createWithoutUarfcn(int mcc, int mnc, int cid, int lac, int psc) {
        // Fills in -1 for the uarfcn, the value the adapter also uses for an unknown field.
        return create(mcc, mnc, cid, lac, psc, -1);
    }

    public static UmtsCellIdentity create(int mcc, int mnc, int cid, int lac, int psc, int uarfcn) {
        if (isValid(mcc, mnc, cid, lac, psc, uarfcn)) {
            return new UmtsCellIdentity(mcc, mnc, cid, lac, psc, uarfcn);
        }
        return null;
    }

    private static boolean isValid(int mcc, int mnc, int cid, int lac, int psc, int uarfcn) {
        // 268,435,455 is 2^28 - 1, the largest 28-bit value.
        if (!PlmnId.isValidPlmn(mcc, mnc) || !isValidCid(lac) || cid > 268435455) {
            return false;
        }
        if (psc > 511) {
            return false;
        }
        if (!fitsIn16Bits(uarfcn)) {
            return false;
        }
        if (mcc < 0 || mnc < 0 || cid < 0) {
            // If any of mcc, mnc or cid is negative, the identity is accepted only with a known
            // scrambling code. Example: mcc -1 with psc 300 passes, mcc -1 with psc -1 fails.
            return psc >= 0;
        }
        return true;
    }

    private final int psc;

    public UmtsCellIdentity(int mccl, int mncl, int lac, int cid, int psc, int uarfcn) {
        super(mccl, mncl, lac, cid, uarfcn);
        this.psc = psc;
    }

    public long packedIdWithOffset(int cidDelta) {
        // An offset of 0 returns early in adjustCid, so the packed value uses the stored field as
        // is.
        return packCellKey(((ApKey) this).getPlmn().getMcc(), ((ApKey) this).getPlmn().getMnc(), getCid(), adjustCid(getLac(), cidDelta));
    }

    public int getScramblingCode() {
        return this.psc;
    }

    public boolean hasScramblingCode() {
        return this.psc >= 0;
    }

    @Override
    public int compareTo(ApKey o) {
        int result = super.compareTo(o);
        if (result != 0) {
            return result;
        }
        if (o instanceof UmtsCellIdentity) {
            // Ties are broken by psc; against a key that is not a UmtsCellIdentity this returns
            // -1.
            return this.psc - ((UmtsCellIdentity) o).psc;
        }
        return -1;
    }

    @Override
    public ApKey clone() {
        return new UmtsCellIdentity(((ApKey) this).getPlmn().getMcc(), ((ApKey) this).getPlmn().getMnc(), getLac(), getCid(), getScramblingCode(), getArfcn());
    }

    @Override
    public long getFullCellId() {
        // Callers must check hasFullCellId() first, or this throws.
        if (hasFullCellId()) {
            return packedIdWithOffset(0);
        }
        throw new IllegalStateException("this UMTS cell doesn't have full cell id");
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ this.psc;
    }

    @Override
    public int getPhysicalId() {
        return getScramblingCode();
    }

    @Override
    public boolean hasFullCellId() {
        return hasCid() && hasLac();
    }

    @Override
    public boolean hasPhysicalId() {
        return hasScramblingCode();
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "[umts,%d,%d,%d,%d,%d,%d]", new Object[]{Integer.valueOf(((ApKey) this).getPlmn().getMcc()), Integer.valueOf(((ApKey) this).getPlmn().getMnc()), Integer.valueOf(getCid()), Integer.valueOf(getLac()), Integer.valueOf(getScramblingCode()), Integer.valueOf(getArfcn())});
    }

    // Bit layout: mcc from bit 54, mnc from bit 44, third value from bit 28, low 28 bits from the last value.
    private static long packCellKey(int mcc, int mnc, int cid, int lac) {
        // Only the last value is masked to 28 bits; the others are shifted unmasked, so each must
        // fit its slot (mnc below 1024, the third value below 65,536) to keep the fields apart.
        return (((long) mcc) << 54) | (((long) mnc) << 44) | (((long) cid) << 28) | 268435455 & ((long) lac);
    }
}
