/*
 * Extends the library's thread-safe connection pool so that, while telemetry is enabled, every
 * connection handed back reports its target host and its request, response and byte counters as a
 * networkTransaction section. Counters are reset after each report, so each report covers only
 * traffic since that connection's previous release.
 */
package app.http2;

import java.util.concurrent.TimeUnit;

import org.apache.http.HttpConnectionMetrics;
import org.apache.http.HttpHost;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

import app.diagnostics.MapHelpers;
import app.diagnostics.TelemetryDispatcher;

class MetricsConnManager extends ThreadSafeClientConnManager {

    public MetricsConnManager(HttpParams params,
            SchemeRegistry schreg) {
        super(params, schreg);
    }

    /**
     * Host reads "name:port" when a port is set; a port of zero or less gives the bare name. Being
     * synchronized and static, reports from concurrent releases are dispatched one at a time.
     */
    private synchronized static void logMetrics(
            final HttpHost host,
            final HttpConnectionMetrics metrics) {
        final int port = host.getPort();
        TelemetryDispatcher.dispatch(MapHelpers.timedSection(
                "networkTransaction",
                MapHelpers.entry("host",
                        host.getHostName() + (port > 0 ? ":" + port : "")),
                MapHelpers.entry("numRequests", metrics.getRequestCount()),
                MapHelpers.entry("numResponses", metrics.getResponseCount()),
                MapHelpers.entry("bytesSent", metrics.getSentBytesCount()),
                MapHelpers.entry("bytesReceived", metrics.getReceivedBytesCount())));
    }

    /**
     * Skips connections without a route, host or metrics; an IllegalStateException while reading
     * them is ignored so the release still proceeds.
     */
    private static void
            recordMetrics(final ManagedClientConnection connection) {
        if (connection == null) {
            return;
        }
        try {
            final HttpRoute route = connection.getRoute();
            if (route == null) {
                return;
            }
            final HttpHost host = route.getTargetHost();
            final HttpConnectionMetrics metrics = connection.getMetrics();
            if (host != null && metrics != null) {
                logMetrics(host, metrics);
                metrics.reset();
            }
        } catch (IllegalStateException e) {
            // the connection's state may not allow reading its metrics
        }
    }

    @Override
    public void releaseConnection(
            final ManagedClientConnection conn,
            final long validDuration,
            final TimeUnit timeUnit) {
        // Metrics are read before super releases the connection, after which the pool may hand it
        // to another thread or close it.
        if (TelemetryDispatcher.isEnabled()) {
            recordMetrics(conn);
        }
        super.releaseConnection(conn, validDuration, timeUnit);
    }
}
