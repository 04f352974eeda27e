/*
 * Provider that builds the scheduler value on each get() from four held providers. They are
 * resolved in the order context, store, logger, guard, and passed to newScheduler.
 */
package transport;

import a3.x_2;

import android.content.Context;

import la.a_2;

import v2.b_2;

public final class SchedulerFactory implements b_2<x_2> {
   private final a_2<Context> contextProvider;
   private final a_2<b3.d_2> storeProvider;
   private final a_2<a3.f_2> loggerProvider;
   private final a_2<d3.a_2> guardProvider;

   public SchedulerFactory(a_2<Context> contextProvider, a_2<b3.d_2> storeProvider, a_2<a3.f_2> loggerProvider, a_2<d3.a_2> guardProvider) {
      this.contextProvider = contextProvider;
      this.storeProvider = storeProvider;
      this.loggerProvider = loggerProvider;
      this.guardProvider = guardProvider;
   }

   public static SchedulerFactory create(a_2<Context> contextProvider, a_2<b3.d_2> storeProvider, a_2<a3.f_2> loggerProvider, a_2<d3.a_2> guardProvider) {
      return new SchedulerFactory(contextProvider, storeProvider, loggerProvider, guardProvider);
   }

   /**
    * Passes the four values to z2.h_2.a, then hands that result with the non-null message to
    * v2.d_2.c and returns what that call returns; nothing is cached here.
    */
   public static x_2 newScheduler(Context context, b3.d_2 store, a3.f_2 logger, d3.a_2 guard) {
      return v2.d_2.c(z2.h_2.a(context, store, logger, guard), "Cannot return null from a non-@Nullable @Provides method");
   }

   @Override
   public x_2 get() {
      return newScheduler(this.contextProvider.get(), this.storeProvider.get(), this.loggerProvider.get(), this.guardProvider.get());
   }
}
