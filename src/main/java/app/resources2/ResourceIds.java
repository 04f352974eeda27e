package app.resources2;

// Resource ID constant.
public final class ResourceIds {
  /**
   * Raw literal; it does not follow regenerated resource IDs.
   */
  public static final int styleId = 0x7f140464;
}
