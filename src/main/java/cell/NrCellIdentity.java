/*
 * Holds an NR cell identity: PLMN, 36-bit nci, tac, pci and channel nrarfcn, with negative values
 * marking absence. create checks ranges, logs a warning for each rejection and returns null; the
 * constructor checks nothing. A full id needs a nonnegative PLMN and nci and packs them into one
 * long. Ordering goes ApKey, PLMN, nci, pci, nrarfcn, leaving tac out.
 */
package cell;

import app.diagnostics.Logger2;
import java.util.Locale;

public final class NrCellIdentity extends ApKey {
  private static final Logger2 LOG = Logger2.create("WPS.SPI.NRTower");

  private final PlmnId plmn;
  private final long nci;
  private final int tac;
  private final int pci;

  /**
   * Stores values unchecked; create is the validating path.
   */
  protected NrCellIdentity(int mcc, int mnc, long nci, int tac, int pci, int nrarfcn) {
    this.plmn = new PlmnId(mcc, mnc);
    this.nci = nci;
    this.tac = tac;
    this.pci = pci;
    this.nrarfcn = nrarfcn;
  }

  public static NrCellIdentity create(int mcc, int mnc, long ci, int tac, int pci, int nrarfcn) {
    if (isValid(mcc, mnc, ci, tac, pci, nrarfcn))
      return new NrCellIdentity(mcc, mnc, ci, tac, pci, nrarfcn);
    return null;
  }

  private static boolean isValid(int mcc, int mnc, long ci, int tac, int pci, int nrarfcn) {
    if (!(PlmnId.isValidPlmn(mcc, mnc))) return false;
    // 36 bit field
    if (ci > 0b1111_1111_1111_1111_1111_1111_1111_1111_1111L) {
      LOG.warn("invalid nr cell id: " + ci);
      return false;
    }
    // 24 bit field
    if (tac > 0xffffff) {
      LOG.warn("invalid nr cell tac: " + tac);
      return false;
    }
    if (pci > 1007) {
      LOG.warn("invalid nr cell pci: " + pci);
      return false;
    }
    if (nrarfcn > 3279165) {
      LOG.warn("invalid nrarfcn: " + nrarfcn);
      return false;
    }
    // Either mcc, mnc and nci are all nonnegative, or a pci is present. Example: mcc -1 with pci 7
    // passes on pci alone.
    if (!((mcc >= 0 && mnc >= 0 && ci >= 0) || pci >= 0)) {
      LOG.warn("nr cell is lacking id information");
      return false;
    }
    return true;
  }

  public PlmnId getPlmn() {
    return plmn;
  }

  public int getTac() {
    return tac;
  }

  public boolean hasNci() {
    return nci >= 0;
  }

  public boolean hasNrarfcn() {
    // Zero counts as absent here, unlike the >= 0 checks for nci and pci.
    return nrarfcn > 0;
  }

  public boolean hasPci() {
    // A PCI of 0 passes isValid and reports true here.
    return pci >= 0;
  }

  public boolean hasValidPlmn() {
    return plmn != null && plmn.isValid();
  }

  public boolean hasTac() {
    return tac > 0;
  }

  @Override
  public int compareTo(ApKey another) {
    int r = super.compareTo(another);
    if (r != 0) return r;
    if (!(another instanceof NrCellIdentity)) return -1;
    NrCellIdentity other = (NrCellIdentity) another;
    r = plmn.compareTo(other.plmn);
    if (r != 0) return r;
    // Long.compare because the difference of two 36-bit values may not fit the int result.
    if (nci != other.nci) return Long.compare(nci, other.nci);
    if (pci != other.pci) return pci - other.pci;
    if (nrarfcn != other.nrarfcn) return nrarfcn - other.nrarfcn;
    return 0;
  }

  @Override
  public ApKey clone() {
    return new NrCellIdentity(plmn.getMcc(), plmn.getMnc(), nci, tac, pci, nrarfcn);
  }

  @Override
  public long getFullCellId() {
    if (!hasFullCellId()) {
      throw new IllegalStateException("this NR cell doesn't have full cell id");
    }
    return packNci(this.getPlmn().getMcc(), this.getPlmn().getMnc(), this.getNci());
  }

  @Override
  public int getChannel() {
    return getNrarfcn();
  }

  @Override
  public int hashCode() {
    // The cast keeps only the low 32 bits of nci.
    return hasFullCellId() ? (int) nci : pci;
  }

  @Override
  public int getPhysicalId() {
    return getPci();
  }

  @Override
  public boolean hasFullCellId() {
    return hasValidPlmn() && hasNci();
  }

  @Override
  public boolean hasChannel() {
    return hasNrarfcn();
  }

  @Override
  public boolean hasPhysicalId() {
    return hasPci();
  }

  public long getNci() {
    return nci;
  }

  private final int nrarfcn;

  public int getNrarfcn() {
    return nrarfcn;
  }

  @Override
  public String toString() {
    return String.format(
        Locale.ROOT, "[nr,%d,%d,%d,%d,%d,%d]", plmn.getMcc(), plmn.getMnc(), nci, tac, pci, nrarfcn);
  }

  public int getPci() {
    return pci;
  }

  /**
   * nci fills bits 0 to 35, mnc starts at bit 36 and mcc at bit 46, since 36 + 10 binds before the
   * shift. Example: mcc 1, mnc 2, nci 3 gives (1 << 46) | (2 << 36) | 3.
   */
  private static long packNci(int mcc, int mnc, long nci) {
    long id = nci;
    id |= (long)mnc << 36;
    id |= (long)mcc << 36 + 10;
    return id;
  }
}
