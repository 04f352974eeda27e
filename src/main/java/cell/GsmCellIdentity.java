/*
 * Adds the base station code bsic to the inherited fields and validates input in createIfValid,
 * which returns null instead of throwing. A full cell id needs a nonnegative PLMN and lac, and
 * packs mcc, mnc, cid and lac into one long. Ordering and hashing extend the base versions with
 * bsic.
 */
package cell;

import java.util.Locale;

public class GsmCellIdentity extends CellIdentity2 {
  private final int bsic;

  public GsmCellIdentity(
      int mcc,
      int mnc,
      int lac,
      int cid,
      int bsic,
      int arfcn) {
    super(mcc, mnc, lac, cid, arfcn);
    this.bsic = bsic;
  }

  /**
   * Passes -1 for bsic and arfcn, so the result is non-null only when mcc, mnc and lac are all
   * nonnegative and the ranges hold.
   */
  public static GsmCellIdentity create(int mcc, int mnc, int lac, int cid) {
    return createIfValid(mcc, mnc, lac, cid, -1, -1);
  }

  public static GsmCellIdentity createIfValid(
      int mcc,
      int mnc,
      int lac,
      int cid,
      int bsic,
      int arfcn) {
    if (isValid(mcc, mnc, lac, cid, bsic, arfcn))
      return new GsmCellIdentity(mcc, mnc, lac, cid, bsic, arfcn);
    return null;
  }

  private static boolean isValid(
      int mcc,
      int mnc,
      int lac,
      int cid,
      int bsic,
      int arfcn) {
    if (!(PlmnId.isValidPlmn(mcc, mnc))) return false;
    if (!(CellIdentity2.isValidCid(cid))) return false;
    if (lac > 0xffff) return false;
    if (!(CellIdentity2.fitsIn16Bits(arfcn))) return false;
    // Either the PLMN and lac are all present, or a bsic is. Example: mcc -1, mnc -1, lac -1 with
    // bsic 5 passes on bsic alone.
    return (mcc >= 0 && mnc >= 0 && lac >= 0) || bsic >= 0;
  }

  public int getBsic() {
    return this.bsic;
  }

  public boolean hasBsic() {
    return this.bsic >= 0;
  }

  @Override
  public int compareTo(ApKey another) {
    int r = super.compareTo(another);
    if (r != 0) return r;
    if (another instanceof GsmCellIdentity) {
      // bsic breaks ties left by the base ordering.
      return this.bsic - ((GsmCellIdentity)another).bsic;
    }
    return -1;
  }

  @Override
  public ApKey clone() {
    return new GsmCellIdentity(
        this.getPlmn().getMcc(),
        this.getPlmn().getMnc(),
        this.getLac(),
        this.getCid(),
        this.getBsic(),
        this.getArfcn());
  }

  @Override
  public long getFullCellId() {
    if (!this.hasFullCellId()) {
      throw new IllegalStateException("this GSM cell doesn't have full cell id");
    }
    // id = mcc || mnc || cid || lac
    // from MSB to LSB
    //   remaining bits for MCC
    //   10 bits reserved for MNC
    //   16 bits reserved for CID
    //   16 bits reserved for LAC
    long id = 0;
    // Additive operators bind tighter than shifts, so mcc lands at bit 42, mnc at bit 32, cid at
    // bit 16 and lac at bit 0.
    id |= (long)this.getPlmn().getMcc() << 10 + 16 + 16;
    id |= (long)this.getPlmn().getMnc() << 16 + 16;
    id |= (long)this.getCid() << 16;
    id |= (long)this.getLac();
    return id;
  }

  @Override
  public int hashCode() {
    return super.hashCode() ^ this.bsic;
  }

  @Override
  public int getPhysicalId() {
    return this.getBsic();
  }

  @Override
  public boolean hasFullCellId() {
    // The cid is not checked here, only the PLMN and lac.
    return this.hasValidPlmn() && this.hasLac();
  }

  @Override
  public boolean hasPhysicalId() {
    return this.hasBsic();
  }

  @Override
  public String toString() {
    // The text puts cid before lac, the reverse of the constructor's order.
    return String.format(
        Locale.ROOT,
        "[gsm,%d,%d,%d,%d,%d,%d]",
        this.getPlmn().getMcc(),
        this.getPlmn().getMnc(),
        this.getCid(),
        this.getLac(),
        this.getBsic(),
        this.getArfcn());
  }
}
