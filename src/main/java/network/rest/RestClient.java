/*
 * HTTP client over HttpURLConnection that sends GET and POST requests and returns a response
 * object still holding the open connection. Both public entry points reject a pending thread
 * interrupt, then funnel into execute. execute opens a connection through the optional factory or
 * plain URL.openConnection, applies the configured delay, timeouts and headers, optionally reports
 * to telemetry, writes any body, and reads status and headers. While execute runs, the connection
 * sits in one of two synchronized lists, streaming or not, so abort can disconnect in-flight
 * non-streaming requests from another thread. The caller must close the returned response to
 * release the stream and connection.
 */
package network.rest;

import app.config2.XpsConfig;

import app.diagnostics.Logger2;
import app.diagnostics.TelemetryDispatcher;

import app.geo.CollectionUtils;

import app.net.HttpResponse2;
import app.net.RequestUtils;
import app.net.RestMessages;
import app.net.RestTimeoutException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class RestClient implements app.net.RestClient.HttpClient {

    private final Logger2 logger = Logger2.create("WPS.SPI.JavaRESTClient");
    /**
     * Guarded by this object's lock through track, untrack and abortPending; a connection is
     * listed only while execute is running.
     */
    private final List<HttpURLConnection> nonStreamingConnections = new ArrayList();
    private final List<HttpURLConnection> streamingConnections = new ArrayList();
    private final app.net.RestClient.RequestFactory connectionFactory;
    /**
     * When both this and connectionFactory are non-null, new connections are opened through the
     * factory instead of the default route.
     */
    private Object customConnection;

    public RestClient(app.net.RestClient.RequestFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    private HttpResponse2 execute(
            String url,
            String method,
            String bodyStr,
            Map<String, String> headers,
            byte[] body,
            boolean streaming,
            Long contentLength
    ) throws IOException {
        HttpURLConnection connection = null;

        try {
            connection = this.openConnection(url);
            // Tracked before the connect and read steps, so a concurrent abort can disconnect this
            // connection while it waits.
            this.track(connection, streaming);
            // The configured delay is applied only when positive; an interrupt during the sleep
            // surfaces as an IOException.
            long delay = XpsConfig.getZeroDuration();
            if (delay > 0L) {
                Thread.sleep(delay);
            }

            connection.setRequestMethod(method);
            connection.setConnectTimeout(XpsConfig.getNetworkConnectionTimeout());
            connection.setReadTimeout(XpsConfig.getNetworkReadTimeout());
            this.logHeaders(headers);
            Iterator iterator = headers.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry)iterator.next();
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // With response compression disabled, asking for identity keeps the server from
            // gzipping the body.
            if (!XpsConfig.isHttpRsCompressionEnabled()) {
                connection.setRequestProperty("Accept-Encoding", "identity");
            }

            boolean telemetryEnabled = TelemetryDispatcher.isEnabled();
            if (telemetryEnabled) {
                // contentLength is the payload size before gzip, while the body length is what is
                // actually sent; for a 2000-byte payload gzipped to 600 bytes, the event carries
                // both numbers.
                TelemetryDispatcher.dispatch(RestMessages.buildRestRequest(url, method, headers, bodyStr, body != null ? Long.valueOf(body.length) : null, contentLength, (String)headers.get("Content-Encoding"), streaming));
            }

            // Only POST passes a body; GET leaves doOutput off, so the request is sent without
            // one.
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.flush();
                out.close();
            }

            // getResponseCode connects and sends the request if needed, then blocks until the
            // status line arrives.
            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();
            Map<String, String> responseHeaders = this.readHeaders(connection);
            if (TelemetryDispatcher.isEnabled()) {
                TelemetryDispatcher.dispatch(RestMessages.buildRestResponseFull(url, method, responseCode, responseHeaders, bodyStr, (Long)null, (Long)null, connection.getHeaderField("Content-Encoding"), (Long)null));
            }

            // Ownership of the connection passes to the response; if opening its input stream
            // throws, the IOException branch below disconnects instead.
            return new RestResponse(responseHeaders, responseCode, responseMessage, connection);
        } catch (InterruptedException e) {
            throw new IOException("Request was interrupted");
        } catch (IOException e) {
            // No response takes ownership of the connection, so release it here.
            if (connection != null) {
                connection.disconnect();
            }
            throw e;
        } finally {
            // The connection is only tracked for aborting while the request is in progress
            this.untrack(connection, streaming);
        }
    }

    private synchronized HttpURLConnection openConnection(String url) throws IOException {
        URL address = new URL(url);
        // The factory result is accepted only if it is an HttpURLConnection; anything else is
        // logged and rejected with IllegalArgumentException.
        if (this.connectionFactory != null && this.customConnection != null) {
            this.logger.debug("opening connection (custom network)");
            Object newConnection = this.connectionFactory.openConnection(this.customConnection, address);
            if (!(newConnection instanceof HttpURLConnection)) {
                this.logger.error("unrecognized connection object: " + newConnection);
                throw new IllegalArgumentException("unrecognized connection object: " + newConnection);
            } else {
                return (HttpURLConnection)newConnection;
            }
        } else {
            this.logger.debug("opening connection (default)");
            return (HttpURLConnection)address.openConnection();
        }
    }

    private Map<String, String> readHeaders(HttpURLConnection connection) {
        Map<String, String> result = new HashMap();
        Iterator iterator = connection.getHeaderFields().entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, List<String>> headers = (Map.Entry)iterator.next();
            // Repeated header values are merged into one comma-separated string, so a header sent
            // twice as a and b becomes "a,b".
            result.put(headers.getKey(), CollectionUtils.join(headers.getValue(), ","));
        }
        return result;
    }

    private synchronized void track(HttpURLConnection connection, boolean newConnection) {
        this.connectionsFor(newConnection).add(connection);
    }

    private void logHeaders(Map<String, String> headers) {
        if (this.logger.isDebugEnabled()) {
            Iterator iterator = headers.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<String, String> m = (Map.Entry)iterator.next();
                this.logger.debug("%s: %s", m.getKey(), m.getValue());
            }
        }
    }

    /**
     * Only connections of the requested kind are disconnected; the list itself is left for each
     * execute call's finally block to untrack.
     */
    private synchronized void abortPending(boolean newConnection) {
        List<HttpURLConnection> connections = connectionsFor(newConnection);
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("pending {%s} requests: %d", RestMessages.toCategory(newConnection), connections.size());
        }

        if (!connections.isEmpty()) {
            this.logger.debug("aborting pending requests");
            // Disconnecting happens on a separate thread that this method joins, so the caller
            // still waits for it while holding the lock. The lock also keeps track and untrack
            // from changing the list during iteration.
            Thread thread = new Thread() {
                public void run() {
                    Iterator iterator = connections.iterator();

                    while(iterator.hasNext()) {
                        HttpURLConnection connection = (HttpURLConnection)iterator.next();
                        connection.disconnect();
                    }

                }
            };
            thread.start();

            try {
                thread.join();
            } catch (InterruptedException e) {
                this.logger.error("abort thread interrupted: " + e.getMessage());
            }

        }
    }

    private List<HttpURLConnection> connectionsFor(boolean streaming) {
        return streaming ? this.streamingConnections : this.nonStreamingConnections;
    }

    private synchronized void untrack(HttpURLConnection connection, boolean newConnection) {
        this.connectionsFor(newConnection).remove(connection);
    }

    @Override
    public HttpResponse2 executeGet(String url, Map<String, String> headers, boolean streaming) throws IOException {
        // Thread.interrupted also clears the flag; a pending interrupt fails fast with
        // RestTimeoutException before any connection is opened.
        if (Thread.interrupted()) {
            throw new RestTimeoutException("had pending interrupt");
        } else {

            if (this.logger.isDebugEnabled()) {
                this.logger.debug("[%s] get {%s}", url, RestMessages.toCategory(streaming));
            }

            return this.execute(url, "GET", (String)null, headers, (byte[])null, streaming, null);
        }
    }

    @Override
    public synchronized void abort() {
        // Only non-streaming requests are aborted; streaming ones keep running.
        this.abortPending(false);
    }

    @Override
    public HttpResponse2 executePost(
            String url,
            String bodyStr,
            Map<String, String> headers,
            byte[] compressed,
            boolean streaming
    ) throws IOException {
        if (Thread.interrupted()) {
            throw new RestTimeoutException("had pending interrupt");
        } else {
            // Copied so that adding Content-Encoding never changes the caller's map.
            Map<String, String> amendedHeaders = new HashMap(headers);
            int payloadSize = compressed.length;
            byte[] bytes;
            // Gzip applies when request compression is enabled and the payload reaches the
            // configured minimum; with a minimum of 1024, a 1024-byte payload is compressed and a
            // 1023-byte one is sent as is.
            if (XpsConfig.isHttpRqCompressionEnabled() && payloadSize >= XpsConfig.getMinHttpRqSizeToCompress()) {
                bytes = RequestUtils.gzip(compressed);
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("[%s] post: %dB/%dB (gzip) {%s}", url, payloadSize, bytes.length, RestMessages.toCategory(streaming));
                }

                amendedHeaders.put("Content-Encoding", "gzip");
            } else {
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("[%s] post: %dB {%s}", url, payloadSize, RestMessages.toCategory(streaming));
                }

                bytes = compressed;
            }

            // The original, uncompressed size is passed as contentLength for telemetry, whatever
            // is actually sent.
            return this.execute(url, "POST", bodyStr, amendedHeaders, bytes, streaming, (long)payloadSize);
        }
    }

    private static final class RestResponse extends HttpResponse2 {
        private final HttpURLConnection connection;

        RestResponse(Map<String, String> headers, int statusCode, String contentType, HttpURLConnection requestConnection) throws IOException {
            this.headers = headers;
            this.statusCode = statusCode;
            this.contentType = contentType;
            this.connection = requestConnection;
            // Opening the input stream here means a failure surfaces from the constructor, inside
            // execute's IOException handling.
            this.stream = requestConnection.getInputStream();
        }

        @Override
        public void close() {
            // The stream is closed before the connection is disconnected; an IOException is
            // rethrown unchecked because this close declares none.
            try {
                super.close();
                this.stream.close();
                this.connection.disconnect();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
