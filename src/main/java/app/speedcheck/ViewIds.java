package app.speedcheck;

// Resource ID constant.
public final class ViewIds {
  /**
   * Raw literal; it does not follow regenerated resource IDs.
   */
  public static final int viewId = 0x7f0800ec;
}
