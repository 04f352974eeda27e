/*
 * Provider that builds a new EventSender on each get() from five held providers. It calls each
 * provider once per get, in the order executor, backends, scheduler, store, guard. Nothing is
 * cached, so two get() calls yield two distinct senders, each built from fresh provider results.
 */
package transport;

import a3.x_2;

import java.util.concurrent.Executor;

import la.a_2;

import v2.b_2;

public final class EventSenderFactory implements b_2<EventSender> {
   private final a_2<Executor> executorProvider;
   private final a_2<u2.e_2> backendsProvider;
   private final a_2<x_2> schedulerProvider;
   private final a_2<b3.d_2> storeProvider;
   private final a_2<c3.b_2> guardProvider;

   public EventSenderFactory(a_2<Executor> executorProvider, a_2<u2.e_2> backendsProvider, a_2<x_2> schedulerProvider, a_2<b3.d_2> storeProvider, a_2<c3.b_2> guardProvider) {
      this.executorProvider = executorProvider;
      this.backendsProvider = backendsProvider;
      this.schedulerProvider = schedulerProvider;
      this.storeProvider = storeProvider;
      this.guardProvider = guardProvider;
   }

   /**
    * Only stores the providers; none is called until get().
    */
   public static EventSenderFactory create(a_2<Executor> executorProvider, a_2<u2.e_2> backendsProvider, a_2<x_2> schedulerProvider, a_2<b3.d_2> storeProvider, a_2<c3.b_2> guardProvider) {
      return new EventSenderFactory(executorProvider, backendsProvider, schedulerProvider, storeProvider, guardProvider);
   }

   /**
    * Static construction path for callers that already hold all five values.
    */
   public static EventSender newEventSender(Executor executor, u2.e_2 backends, x_2 scheduler, b3.d_2 store, c3.b_2 guard) {
      return new EventSender(executor, backends, scheduler, store, guard);
   }

   @Override
   public EventSender get() {
      return newEventSender(this.executorProvider.get(), this.backendsProvider.get(), this.schedulerProvider.get(), this.storeProvider.get(), this.guardProvider.get());
   }
}
