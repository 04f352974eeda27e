/*
 * Holds an LTE cell identity: PLMN, cell id ci, tracking area tac, physical id pci and channel
 * earfcn, with negative values meaning absent. Factories check ranges and return null on bad
 * input, while the constructor accepts anything. A full id needs a nonnegative PLMN and ci and is
 * packed into one long by computeCellId. Ordering goes ApKey, PLMN, ci, pci, earfcn, leaving tac
 * out.
 */
package cell;

import java.util.Locale;

public final class LteCellIdentity extends ApKey {
  private final PlmnId plmn;
  private final int ci;
  private final int tac;
  private final int pci;
  private final int earfcn;

  public LteCellIdentity(int mcc, int mnc, int ci, int tac, int pci, int earfcn) {
    this.plmn = new PlmnId(mcc, mnc);
    this.ci = ci;
    this.tac = tac;
    this.pci = pci;
    this.earfcn = earfcn;
  }

  /**
   * Keeps bits 8 to 27 of ci and replaces the low byte with itself plus offset, clamped to 0..255.
   * Example: ci 0x1234567 with offset 5 gives 0x123456c; with offset -0x70 the byte clamps to 0,
   * giving 0x1234500.
   */
  private static int offsetLowByte(int ci, int offset) {
    if (offset == 0) return ci;
    return (ci & 0xfffff00) | Math.max(0, Math.min(0xff, (ci & 0x000000ff) + offset));
  }

  /**
   * Passes -1 for pci and earfcn, so success needs mcc, mnc and ci all nonnegative.
   */
  public static LteCellIdentity create(int mcc, int mnc, int ci, int tac) {
    return createFull(mcc, mnc, ci, tac, -1, -1);
  }

  public static LteCellIdentity createFull(
      int mcc, int mnc, int ci, int tac, int pci, int earfcn) {
    if (isValid(mcc, mnc, ci, tac, pci, earfcn))
      return new LteCellIdentity(mcc, mnc, ci, tac, pci, earfcn);
    return null;
  }

  private static boolean isValid(
      int mcc, int mnc, int ci, int tac, int pci, int earfcn) {
    if (!(PlmnId.isValidPlmn(mcc, mnc))) return false;
    if (ci > 0xfffffff) return false;
    if (tac > 0xffff) return false;
    if (pci > 503) return false;
    if (earfcn > 0x3FFFF) return false;
    // Either the PLMN and ci are all present, or a pci is; a PLMN of -1 passes isValidPlmn.
    return (mcc >= 0 && mnc >= 0 && ci >= 0) || pci >= 0;
  }

  public int getCi() {
    return this.ci;
  }

  public int getEarfcn() {
    return this.earfcn;
  }

  public int getPci() {
    return this.pci;
  }

  public PlmnId getPlmn() {
    return this.plmn;
  }

  public int getTac() {
    return this.tac;
  }

  public boolean hasCi() {
    return this.ci >= 0;
  }

  public boolean hasEarfcn() {
    return this.earfcn >= 0;
  }

  public boolean hasPci() {
    return this.pci >= 0;
  }

  public boolean hasValidPlmn() {
    return this.plmn != null && this.plmn.isValid();
  }

  public boolean hasTac() {
    // Zero counts as absent here, unlike the >= 0 checks on the other fields.
    return this.tac > 0;
  }

  @Override
  public int compareTo(ApKey another) {
    int r = super.compareTo(another);
    if (r != 0) return r;
    if (!(another instanceof LteCellIdentity)) return -1;
    LteCellIdentity other = (LteCellIdentity)another;
    r = this.plmn.compareTo(other.plmn);
    if (r != 0) return r;
    if (this.ci != other.ci) return this.ci - other.ci;
    if (this.pci != other.pci) return this.pci - other.pci;
    if (this.earfcn != other.earfcn) return this.earfcn - other.earfcn;
    return 0;
  }

  @Override
  public ApKey clone() {
    return new LteCellIdentity(
        this.getPlmn().getMcc(),
        this.getPlmn().getMnc(),
        this.ci,
        this.tac,
        this.pci,
        this.earfcn);
  }

  @Override
  public long getFullCellId() {
    if (!this.hasFullCellId()) {
      throw new IllegalStateException("this LTE cell doesn't have full cell id");
    }
    return this.computeCellId(0);
  }

  @Override
  public int getChannel() {
    return this.getEarfcn();
  }

  @Override
  public int hashCode() {
    // Keys without a full id hash by pci instead of ci.
    return this.hasFullCellId() ? this.ci : this.pci;
  }

  @Override
  public int getPhysicalId() {
    return this.getPci();
  }

  @Override
  public boolean hasFullCellId() {
    return this.hasValidPlmn() && this.hasCi();
  }

  @Override
  public boolean hasChannel() {
    return this.hasEarfcn();
  }

  @Override
  public boolean hasPhysicalId() {
    return this.hasPci();
  }

  public long computeCellId(int offset) {
    return packCellId(this.getPlmn().getMcc(), this.getPlmn().getMnc(), offsetLowByte(this.getCi(), offset));
  }

  @Override
  public String toString() {
    return String.format(
        Locale.ROOT,
        "[lte,%d,%d,%d,%d,%d,%d]",
        this.getPlmn().getMcc(),
        this.getPlmn().getMnc(),
        this.ci,
        this.tac,
        this.pci,
        this.earfcn);
  }

  /**
   * ci fills the low 28 bits, mnc starts at bit 28 and mcc at bit 38, since 28 + 10 binds before
   * the shift. Example: mcc 1, mnc 2, ci 3 gives (1 << 38) | (2 << 28) | 3.
   */
  private static long packCellId(int mcc, int mnc, int ci) {
    long id = ci;
    id |= (long)mnc << 28;
    id |= (long)mcc << 28 + 10;
    return id;
  }
}
