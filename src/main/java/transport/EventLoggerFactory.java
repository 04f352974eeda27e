/*
 * Provider that builds a logger value on each get(). It passes the value from its held provider to
 * provideLogger, which hands the z2.f_2.a result and the non-null message to v2.d_2.c.
 */
package transport;

import la.a_2;

import v2.b_2;

public final class EventLoggerFactory implements b_2<a3.f_2> {
   private final a_2<d3.a_2> provider;

   public EventLoggerFactory(a_2<d3.a_2> provider) {
      this.provider = provider;
   }

   public static a3.f_2 provideLogger(d3.a_2 deviceUtils) {
      return v2.d_2.c(z2.f_2.a(deviceUtils), "Cannot return null from a non-@Nullable @Provides method");
   }

   public static EventLoggerFactory create(a_2<d3.a_2> provider) {
      return new EventLoggerFactory(provider);
   }

   @Override
   public a3.f_2 get() {
      return provideLogger(this.provider.get());
   }
}
