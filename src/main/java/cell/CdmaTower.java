package cell;

import java.util.Locale;

/** CDMA cell identity: system id, network id and base station id. */
public final class CdmaTower extends ApKey {
  private final int sid;
  private final int nid;
  private final int bsid;

  private CdmaTower(int sid, int nid, int bsid) {
    this.sid = sid;
    this.nid = nid;
    this.bsid = bsid;
  }

  /** Gives null unless sid fits 15 bits and nid and bsid fit 16 bits. */
  public static CdmaTower create(int sid, int nid, int bsid) {
    if (sid < 0 || sid > 0x7fff || nid < 0 || nid > 0xffff || bsid < 0 || bsid > 0xffff) {
      return null;
    }
    return new CdmaTower(sid, nid, bsid);
  }

  public int getSid() {
    return this.sid;
  }

  public int getNid() {
    return this.nid;
  }

  public int getBsid() {
    return this.bsid;
  }

  @Override
  public int compareTo(ApKey another) {
    int r = super.compareTo(another);
    if (r != 0) return r;
    CdmaTower other = (CdmaTower) another;
    if (this.sid != other.sid) return this.sid - other.sid;
    if (this.nid != other.nid) return this.nid - other.nid;
    return this.bsid - other.bsid;
  }

  @Override
  public int hashCode() {
    return (this.sid << 16) ^ (this.nid << 8) ^ this.bsid;
  }

  @Override
  public ApKey clone() {
    return new CdmaTower(this.sid, this.nid, this.bsid);
  }

  /** CDMA has no PLMN. */
  @Override
  public PlmnId getPlmn() {
    return null;
  }

  @Override
  public long getFullCellId() {
    return ((long) this.sid << 32) | ((long) this.nid << 16) | this.bsid;
  }

  @Override
  public boolean hasFullCellId() {
    return true;
  }

  @Override
  public int getChannel() {
    return -1;
  }

  @Override
  public boolean hasChannel() {
    return false;
  }

  @Override
  public int getPhysicalId() {
    return -1;
  }

  @Override
  public boolean hasPhysicalId() {
    return false;
  }

  @Override
  public String toString() {
    return String.format(Locale.ROOT, "[cdma,%d,%d,%d]", this.sid, this.nid, this.bsid);
  }
}
