/*
 * Shared base for cell identities made of a PLMN, area code lac, cell id cid and channel arfcn,
 * where a negative value marks a field as absent. The constructor stores values unchecked, so
 * subclasses validate with the range helpers first. Ordering defers to ApKey, then compares PLMN,
 * lac, cid and arfcn in turn.
 */
package cell;

public abstract class CellIdentity2 extends ApKey {
  private final PlmnId plmn;
  private final int lac;
  private final int cid;
  private final int arfcn;

  /**
   * Only an upper bound is checked, so negative values, including -1 for absent, pass.
   */
  protected static boolean fitsIn16Bits(int value) {
    return value <= 0xffff;
  }

  /**
   * Rejects 0, 0xfffe and anything above 0xffff; negative values pass as absent.
   */
  protected static boolean isValidCid(int candidate) {
    if (candidate == 0) return false;
    if (candidate == 0xfffe) return false;
    if (candidate > 0xffff) return false;
    return true;
  }

  protected CellIdentity2(int mcc, int mnc, int lac, int cid, int arfcn) {
    this.plmn = new PlmnId(mcc, mnc);
    this.lac = lac;
    this.cid = cid;
    this.arfcn = arfcn;
  }

  public boolean hasArfcn() {
    return this.arfcn >= 0;
  }

  public boolean hasLac() {
    return this.lac >= 0;
  }

  public boolean hasCid() {
    return this.cid >= 0;
  }

  public boolean hasValidPlmn() {
    return this.plmn != null && this.plmn.isValid();
  }

  @Override
  public int compareTo(ApKey another) {
    int r = super.compareTo(another);
    if (r != 0) return r;
    if (!(another instanceof CellIdentity2)) return -1;
    CellIdentity2 other = (CellIdentity2)another;
    r = this.plmn.compareTo(other.plmn);
    if (r != 0) return r;
    if (this.lac != other.lac) return this.lac - other.lac;
    if (this.cid != other.cid) return this.cid - other.cid;
    if (this.arfcn != other.arfcn) return this.arfcn - other.arfcn;
    return 0;
  }

  @Override
  public int getChannel() {
    return this.getArfcn();
  }

  @Override
  public int hashCode() {
    // Uses only lac and cid, so keys that differ just in PLMN or arfcn share a hash.
    return this.lac ^ this.cid;
  }

  @Override
  public boolean hasChannel() {
    return this.hasArfcn();
  }

  public int getArfcn() {
    return this.arfcn;
  }

  public int getLac() {
    return this.lac;
  }

  public int getCid() {
    return this.cid;
  }

  public PlmnId getPlmn() {
    return this.plmn;
  }
}
