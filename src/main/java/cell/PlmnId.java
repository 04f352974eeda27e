/*
 * Pairs a mobile country code and network code, ordered by mcc then mnc.
 */
package cell;

public final class PlmnId implements Comparable<PlmnId> {
  private final int mcc;
  private final int mnc;

  PlmnId(int mcc, int mnc) {
    this.mcc = mcc;
    this.mnc = mnc;
  }

  public int getMcc() {
    return this.mcc;
  }

  @Override
  public int compareTo(PlmnId another) {
    if (this.mcc != another.mcc) return this.mcc - another.mcc;
    if (this.mnc != another.mnc) return this.mnc - another.mnc;
    return 0;
  }

  public int getMnc() {
    return this.mnc;
  }

  public boolean isValid() {
    return this.mcc >= 0 && this.mnc >= 0;
  }

  /**
   * Checks ranges only: mnc up to 999, and mcc up to 999 outside 0 to 199 and 800 to 899. Negative
   * values pass, so (-1, -1) is accepted here while isValid() on that pair returns false.
   */
  public static boolean isValidPlmn(int mcc, int mnc) {
    if (mnc > 999) return false;
    if (mcc >= 0 && mcc < 200) return false;
    if (mcc >= 800 && mcc < 900) return false;
    return mcc <= 999;
  }
}
