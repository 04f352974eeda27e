/*
 * Sends serialized event maps to registered listeners when event logging is enabled in config.
 * init registers the file listener once and a JSON serializer only if none is set, so one set
 * earlier through setSerializer is kept.
 */
package app.diagnostics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.config2.XpsConfig;
import app.context.Context2;

public final class TelemetryDispatcher {

    private static Listener fileListener;
    private static volatile Serializer serializer;

    private static final Set<Listener> listeners = new HashSet<>();

    private static String serialize(Map<String, ?> event) {
        // Read once into a local so a concurrent setSerializer cannot change it between the null
        // check and the call.
        Serializer serializer = TelemetryDispatcher.serializer;
        return serializer != null ? serializer.serialize(event) : "";
    }

    public interface Listener {

        void onMessage(String message);
    }

    public interface Serializer {

        String serialize(Map<String, ?> object);
    }

    public static synchronized void init(Context2 context) {
        if (fileListener == null) {
            addListener(fileListener = new FileListener(context));
        }
        if (serializer == null) {
            setSerializer(new JsonSerializer());
        }
    }

    private static synchronized List<Listener> snapshotListeners() {
        return new ArrayList<>(listeners);
    }

    public static synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void setSerializer(Serializer serializer) {
        TelemetryDispatcher.serializer = serializer;
    }

    public static boolean isEnabled() {
        return XpsConfig.isEventLogEnabled();
    }

    public static void dispatch(Map<String, ?> event) {
        if (!isEnabled()) {
            return;
        }
        String message = serialize(event);
        // An empty result, as from a missing serializer, reaches no listener; listeners run on a
        // copy outside the lock, in unspecified set order.
        if (message != null && !message.isEmpty()) {
            for (Listener listener : snapshotListeners()) {
                listener.onMessage(message);
            }
        }
    }
}
