/*
 * Hands each event burst to an executor, and in that task looks up a backend by the receiver's b()
 * value. The backend produces a burst, which is stored through the guard and then scheduled for
 * the receiver. The callback receives null on success, or otherwise an exception.
 */
package transport;

import a3.x_2;

import c3.b_2;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import r2.j_2;

import t2.p_2;
import t2.u_2;

import u2.m_2;

public class EventSender implements z2.e_2 {
    private static final Logger LOGGER = Logger.getLogger(u_2.class.getName());
    private final Executor executor;
    private final u2.e_2 backends;
    private final x_2 scheduler;
    private final b3.d_2 store;
    private final b_2 guard;

    public EventSender(Executor executor, u2.e_2 backends, x_2 scheduler, b3.d_2 store, b_2 guard) {
        this.executor = executor;
        this.backends = backends;
        this.scheduler = scheduler;
        this.store = store;
        this.guard = guard;
    }

    /**
     * The work runs through executor.execute. The callback receives an IllegalArgumentException
     * when no backend is found, null after the guarded store, or any exception caught along the
     * way.
     */
    @Override
    public void a(final p_2 receiverId, t2.i_2 burst, j_2 callback) {
        final t2.i_2 finalBurst = burst;
        executor.execute(() -> {
            try {
                m_2 backend = backends.a(receiverId.b());
                if (backend == null) {
                    String msg = String.format("Transport backend '%s' is not registered", receiverId.b());
                    LOGGER.warning(msg);
                    callback.a(new IllegalArgumentException(msg));
                } else {
                    t2.i_2 finalBurst2 = backend.a(finalBurst);
                    guard.a(() -> EventSender.this.storeEvent(receiverId, finalBurst2));
                    callback.a(null);
                }
            } catch (Exception e) {
                LOGGER.warning("Error scheduling event " + e.getMessage());
                callback.a(e);
            }
        });
    }

    /**
     * Writes the burst to the store first and then calls the scheduler with the receiver and 1; it
     * returns null so it fits the lambda passed to guard.a.
     */
    private Object storeEvent(p_2 receiverId, t2.i_2 burst) {
        store.J(receiverId, burst);
        scheduler.a(receiverId, 1);
        return null;
    }
}
