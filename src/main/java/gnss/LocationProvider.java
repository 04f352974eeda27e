/*
 * Abstract location source with a static factory that picks an implementation from a provider
 * name, plus the inert NO_OP instance. Subclasses supply startPassive, getStatus,
 * setMinTimeMillis, setActive, halt and forProvider.
 */
package gnss;

import app.config2.LocationFix;
import app.context.Context2;
import app.fused.FusedProviderFactory;
import app.geo.AbstractListenable;

public abstract class LocationProvider extends AbstractListenable {

  private static LocationProvider override = null;

  /**
   * FUSED and GOOGLE always go to FusedProviderFactory, ahead of any override. Other names use the
   * override's forProvider when one is set, and otherwise get a new SystemLocationProvider.
   */
  public static synchronized LocationProvider create(
      final Context2 context, final String providerName) throws LocationProviderException {

    if ("FUSED".equals(providerName) || "GOOGLE".equals(providerName)) {
      return FusedProviderFactory.create(context);

    } else if (override != null) {
      return override.forProvider(context, providerName);
    }

    return new SystemLocationProvider(context, providerName);
  }

  /**
   * Inert provider: its setters do nothing, forProvider returns itself, getStatus returns null and
   * startPassive returns false.
   */
  public static final LocationProvider NO_OP = new LocationProvider() {
    @Override
    protected LocationProvider forProvider(final Context2 context, final String providerName) {
      return this;
    }

    @Override
    public void setMinTimeMillis(final long minTimeMillis) {
    }

    @Override
    public void setActive(final boolean active) {
    }

    @Override
    public LocationFix getStatus() {
      return null;
    }

    @Override
    public boolean startPassive() {
      return false;
    }

    @Override
    public void halt() {
    }
  };

  /**
   * Produces a provider for another name from an existing one; create calls it on the override.
   */
  protected abstract LocationProvider forProvider(Context2 context, String providerName)
    throws LocationProviderException;

  public abstract boolean startPassive();

  public abstract LocationFix getStatus();

  public abstract void setMinTimeMillis(long millis);

  public abstract void setActive(boolean active);

  public abstract void halt();
}
