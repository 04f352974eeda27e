/*
 * Sends GET and POST requests through one pooled Apache HTTP client and wraps each reply in an
 * HttpResponse2 whose body streams are counted and, when the server compressed them, decoded.
 * Every request passes through execute, which records it in a foreground or background pending
 * list so abort and abortPending can cancel it from another thread, and which dispatches request
 * telemetry; response telemetry is sent by a hook once the body has been read. POST bodies may be
 * gzip-compressed, and a positive Retry-After on a POST reply marks that URL and server key
 * unavailable for a jittered delay, so later POSTs to it fail at once until the delay passes. The
 * pending lists and the unavailability map are guarded by this object's lock.
 */
package app.http2;

import app.net.RequestUtils;
import app.net.RestClient;
import app.net.RestMessages;
import app.net.RestTimeoutException;
import app.net.HttpResponse2;

import app.geo.CountingInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import app.time.Timestamp;

import app.config2.XpsConfig;

import app.diagnostics.Logger2;
import app.diagnostics.TelemetryDispatcher;

/**
 * REST request implementation
 */
public final class ApacheRestClient implements RestClient.HttpClient {
    private final Logger2 log = Logger2.create("WPS.SPI.ApacheRESTClient");
    private final DefaultHttpClient httpClient;
    /**
     * Requests currently inside execute with backgroundMode false; guarded by this object's lock
     * through the synchronized track, untrack and abort methods, and reached through pendingFor.
     */
    private final List<HttpUriRequest> pendingRequests = new ArrayList<HttpUriRequest>();
    /**
     * Same as pendingRequests but for calls made with backgroundMode true, so foreground and
     * background work can be aborted separately.
     */
    private final List<HttpUriRequest> pendingBackgroundRequests = new ArrayList<HttpUriRequest>();
    /**
     * Keyed by formatKey(url, serverKey); each value is the moment the key may be used again.
     * Entries are added by markUnavailable and removed lazily by isAvailable once they have
     * expired.
     */
    private final Map<String, Timestamp> unavailableUntil = new HashMap<String, Timestamp>();

    /**
     * Builds the single client shared by all requests: connect and read timeouts come from
     * XpsConfig, plain HTTP is registered on port 80 and HTTPS on port 443.
     */
    public ApacheRestClient() {
        final BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(
                params,
                XpsConfig.getNetworkConnectionTimeout());
        HttpConnectionParams.setSoTimeout(
                params,
                XpsConfig.getNetworkReadTimeout());

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme(
                "http",
                PlainSocketFactory.getSocketFactory(), 80));

        // When XpsConfig.isDisabled() is true the HTTPS scheme gets the separately built TLS
        // factory, otherwise the library's default factory.
        schemeRegistry.register(new Scheme(
                "https",
                socketFactory(XpsConfig.isDisabled()), 443));

        // Routing connections through MetricsConnManager lets each released connection report its
        // traffic counters to telemetry.
        MetricsConnManager m = new MetricsConnManager(params, schemeRegistry);
        this.httpClient = new DefaultHttpClient(m, params);
    }

    /**
     * Example: with 30 seconds, a 60000 ms cap and a fudge of 5000, the result is 30000 plus a
     * value in [-5000, 5000); 600 seconds with the same cap gives 60000 plus jitter. nextFloat
     * lies in [0,1), so the factor 2f-1 lies in [-1,1).
     */
    private static long jitteredDelay(long seconds) {
        final Random rand = new Random(System.currentTimeMillis());
        final long fudge = XpsConfig.getRetryAfterFudge();
        final long delayJitter = (long) ((rand.nextFloat() * 2.0 - 1.0) * fudge);
        // transform delay from seconds to milliseconds, capped at the
        // configured maximum, and add a random jitter
        return Math.min(seconds * 1000, XpsConfig.getMaxRetryAfter())
                + delayJitter;
    }

    /**
     * Runs one request and returns its wrapped response; entity, uncompressedSize and encoding
     * only feed request telemetry. The request is tracked for its whole life so an abort from
     * another thread can reach it, and untracked in the finally block on every path.
     */
    private ClientResponse execute(final HttpUriRequest method,
            final HttpEntity entity,
            final Long uncompressedSize,
            final String encoding,
            final String serverKey,
            final boolean backgroundMode)
                    throws IOException {

        trackRequest(method, backgroundMode);
        try {
            final URI u = method.getURI();
            final String scheme = u.getScheme();
            final String host = u.getHost();
            // A URI without scheme or host is rejected as IOException before any network work.
            if (scheme == null || scheme.isEmpty()
                    || host == null || host.isEmpty()) {
                throw new IOException("invalid server url: " + u);
            }

            // A positive configured duration delays every request by that many milliseconds; an
            // interrupt during the sleep surfaces as an IOException below.
            final long zeroDuration = XpsConfig.getZeroDuration();
            if (zeroDuration > 0) {
                Thread.sleep(zeroDuration);
            }

            // addHeader appends, so an Accept-Encoding the caller set earlier stays and this one
            // is sent as well; the response decoder handles only gzip and deflate.
            if (XpsConfig.isHttpRsCompressionEnabled()) {
                // Announce accepted compressions
                method.addHeader("Accept-Encoding", "gzip, deflate");
            }

            // Taken before sending, so the time the completion hook reports spans the request, the
            // wait for the reply and the body read.
            final Timestamp time = Timestamp.now();
            final HttpResponse r = httpClient.execute(method);
            final String url = u.toString();
            final String encName = method.getMethod();
            // Request telemetry is sent only after the server replied, so a request that fails
            // inside httpClient.execute is not reported here.
            if (TelemetryDispatcher.isEnabled()) {
                TelemetryDispatcher.dispatch(RestMessages.buildRestRequest(
                        url,
                        encName,
                        headersToMap(method.getAllHeaders()),
                        serverKey,
                        entity == null ? 0 : entity.getContentLength(),
                        uncompressedSize,
                        encoding,
                        backgroundMode));
            }
            // Wrapping can fail, for example on an unknown Content-Encoding or a malformed gzip
            // header; the body is then consumed so the pooled connection is released before the
            // error is rethrown.
            try {
                return new ClientResponse(
                        r,
                        url,
                        encName,
                        serverKey,
                        time);
            } catch (IOException ex) {
                final HttpEntity body = r.getEntity();
                if (body != null) {
                    try {
                        body.consumeContent();
                    } catch (IOException ignored) {
                    }
                }
                throw ex;
            }
        } catch (IOException ex) {
            // An abort from abortPending makes the client throw IOException; checking isAborted
            // turns that case into RestTimeoutException so callers can tell cancellation from
            // network failure.
            if (method.isAborted()) {
                throw new RestTimeoutException("Request was aborted");
            } else {
                throw ex;
            }
        } catch (InterruptedException e) {
            // Only the configured sleep can throw this; it is reported as an ordinary IOException.
            throw new IOException("Request was interrupted");
        } finally {
            untrackRequest(method, backgroundMode);
        }
    }

    /**
     * Parses a Retry-After value given either as seconds or as an HTTP date.
     * Returns the delay in seconds, or null if the value can't be parsed.
     */
    public static Long parseRetryAfter(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ex) {
        }
        // Non-numeric values fall through to HTTP-date parsing; integer division truncates, so a
        // date 90.9 s ahead gives 90, and a date already past gives a negative count, which
        // executePost ignores since it acts only on values above zero.
        try {
            Date httpDate = DateUtils.parseDate(value);
            Date now = new Date();
            return (httpDate.getTime() - now.getTime()) / 1000; // in seconds
        } catch (DateParseException ex) {
        }
        return null;
    }

    private static String formatKey(String url, String serverKey) {
        return serverKey != null && serverKey.length() > 0
                ? String.format("%s(%s)", url, serverKey)
                : url;
    }

    /**
     * Header names go into the map from RequestUtils.newCaseInsensitiveMap; when a name repeats,
     * each put replaces the previous value, so only the last one survives.
     */
    public static Map<String, String>
            headersToMap(Header[] headers) {
        final Map<String, String> requestHeaders =
                RequestUtils.newCaseInsensitiveMap();
        for (Header h : headers) {
            requestHeaders.put(h.getName(), h.getValue());
        }
        return requestHeaders;
    }

    private void logTransfer(String url,
            Long uncompressedSize, Long size, long millis) {
        // Null sizes are logged as zero.
        long s = uncompressedSize == null ? 0L : uncompressedSize.longValue();
        long e = size == null ? 0L : size.longValue();
        log.debug(RequestUtils.formatTimingLog(url, s, e, millis));
    }

    /**
     * Stores time plus delay milliseconds as the moment the key becomes usable again; a later call
     * for the same key replaces the earlier deadline. The log shows whole seconds via integer
     * division.
     */
    private synchronized void markUnavailable(String url,
            String serverKey,
            Timestamp time,
            long delay) {
        if (log.isWarnEnabled()) {
            log.warn("[%s] marked unavailable for %ds",
                    formatKey(url, serverKey), delay / 1000);
        }
        unavailableUntil.put(
                formatKey(url, serverKey),
                Timestamp.fromAge(-delay, time));
    }

    private synchronized void trackRequest(HttpUriRequest m,
            boolean backgroundMode) {
        pendingFor(backgroundMode).add(m);
    }

    /**
     * Example: marked at T with a 30000 ms delay, the deadline is T+30000; at T+10000
     * ageMillisFrom gives -20000, so left is 20000 and the check fails with "another 20s"; at or
     * after T+30000 left is zero or less, the entry is removed and the check passes.
     */
    private synchronized boolean isAvailable(String url,
            String serverKey,
            Timestamp time) {
        final Timestamp availableAt = unavailableUntil.get(
                formatKey(url, serverKey));
        if (availableAt == null) {
            if (log.isDebugEnabled()) {
                log.debug("[%s] is available", formatKey(url, serverKey));
            }
            return true;
        }
        final long left = -availableAt.ageMillisFrom(time);
        if (left <= 0L) {
            if (log.isDebugEnabled()) {
                log.debug("[%s] became available", formatKey(url, serverKey));
            }
            unavailableUntil.remove(formatKey(url, serverKey));
            return true;
        }
        if (log.isDebugEnabled()) {
            log.debug("[%s] is unavailable for another %ds",
                    formatKey(url, serverKey), left / 1000);
        }
        return false;
    }

    /**
     * Copies the map into headers in keySet iteration order; an empty map gives an empty array.
     */
    private static Header[] toHeaders(Map<String, String> headers) {
        final Header[] out = new Header[headers.size()];
        int i = 0;
        for (String k : headers.keySet()) {
            out[i++] = new BasicHeader(k, headers.get(k));
        }
        return out;
    }

    /**
     * The returned list is shared state; call this only while holding this object's lock, as every
     * current caller does.
     */
    private List<HttpUriRequest> pendingFor(boolean isBackground) {
        return isBackground ? pendingBackgroundRequests : pendingRequests;
    }

    /**
     * contentLength is filled with the Retry-After delay in seconds, which executePost reads back
     * to decide whether to mark the URL unavailable.
     */
    private final class ClientResponse extends HttpResponse2 {
        private final HttpEntity entity;
        /**
         * Time taken just before the request was sent; used only to measure elapsed time.
         */
        private final Timestamp availability;
        private final String url2;
        private final String method;
        /**
         * Reports the finished transfer: bytes read from the wire, decoded bytes and elapsed time.
         * It is handed to the counting stream around the decoded body, and run directly when there
         * is no body. The decoded size is sent only when a Content-Encoding was present; without
         * one the decoded counter wraps the raw stream and would repeat its count.
         */
        private final Runnable completionHook = new Runnable() {
            @Override
            public void run() {
                final Long size = entity != null
                        ? entity.getContentLength()
                        : null;
                // Both counts are null when there is no body, since neither stream was created.
                final Long sizeRaw = countedLength(rawStream);
                final Long sizeDecoded = countedLength(stream);

                final long millis = availability.elapsedMillis();

                if (TelemetryDispatcher.isEnabled()) {
                    TelemetryDispatcher.dispatch(RestMessages.buildRestResponseFull(
                            url2,
                            method,
                            statusCode,
                            headers,
                            serverKey,
                            sizeRaw,
                            contentEncoding2 != null ? sizeDecoded : null,
                            contentEncoding2,
                            millis));
                }
                if (log.isDebugEnabled()) {
                    // this debug section is _after_ the transaction up to and
                    // including gzipped size has finished, so we'll include it.
                    logTransfer(url2, size, sizeRaw, millis);
                    if (sizeRaw != null && sizeDecoded != null) {
                        log.debug("[%s] response size: %d/%dB "
                                + "(encoding: %s)", url2,
                                sizeRaw,
                                sizeDecoded,
                                contentEncoding2);
                    }
                }
            }
        };
        private final String serverKey;
        /**
         * Counting wrapper around the undecoded body, built with no hook; it supplies the wire
         * byte count.
         */
        private InputStream rawStream;
        /**
         * Value of the Content-Encoding header; null when absent or when there is no body.
         */
        private String contentEncoding2;

        /**
         * Order matters: contentEncoding2 and rawStream must be set before decodedStream, which
         * reads both. Decoding setup can throw IOException, which execute handles by consuming the
         * body.
         */
        ClientResponse(final HttpResponse httpResponse,
                String url,
                String method,
                String serverKey,
                Timestamp access) throws IOException {

            headers = headersToMap(httpResponse.getAllHeaders());
            statusCode = httpResponse.getStatusLine().getStatusCode();
            contentType = httpResponse.getStatusLine().getReasonPhrase();
            contentEncoding = headerValue(httpResponse, "Skyhook-Control");
            // Zero when the header is missing or unparseable, so executePost then marks nothing.
            contentLength = retryAfterSeconds(httpResponse, 0L);
            entity = httpResponse.getEntity();
            url2 = url;
            this.method = method;
            this.serverKey = serverKey;
            availability = access;
            // Without a body no stream will ever finish, so the hook runs at once and reports null
            // sizes.
            if (entity != null) {
                contentEncoding2 = headerValue(
                        httpResponse, "Content-Encoding");
                rawStream = countingStream(entity.getContent(), null);
                stream = decodedStream(completionHook);
                lastModified = entity.getContentLength();
                Header contentTypeHeader = entity.getContentType();
                if (contentTypeHeader != null) {
                    this.url = contentTypeHeader.getValue();
                }
            } else {
                completionHook.run();
            }
        }

        /**
         * "120" gives 120; an HTTP date 90 seconds ahead gives about 90; a past date gives a
         * negative value, which executePost treats like zero.
         */
        private long retryAfterSeconds(HttpResponse httpResponse,
                long defaultSeconds) {
            String v = headerValue(httpResponse, "Retry-After");
            if (v == null) {
                return defaultSeconds;
            }
            final Long delay = parseRetryAfter(v);
            if (delay == null) {
                return defaultSeconds;
            }
            return delay;
        }

        /**
         * The hook may be null, as it is for the raw stream.
         */
        private InputStream countingStream(InputStream stream,
                Runnable completionHook) {
            return new CountingInputStream(
                    stream,
                    completionHook);
        }

        /**
         * Matching ignores case. Inflater(true) expects raw deflate data with no zlib header or
         * checksum. GZIPInputStream reads the gzip header in its constructor, so a body that is
         * not gzip fails here.
         */
        private InputStream decodeStream(InputStream stream,
                String contentEncoding) throws IOException {
            if (contentEncoding == null || contentEncoding.isEmpty()) {
                return stream;
            } else if (contentEncoding.equalsIgnoreCase("gzip")) {
                return new GZIPInputStream(stream);
            } else if (contentEncoding.equalsIgnoreCase("deflate")) {
                return new InflaterInputStream(
                        stream,
                        new Inflater(true));
            } else {
                throw new IOException(
                        "Unknown Content-Encoding: " + contentEncoding);
            }
        }

        /**
         * The decoded stream gets its own counter, separate from the raw one, so the hook can
         * compare wire bytes with decoded bytes.
         */
        private InputStream decodedStream(Runnable completionHook2)
                throws IOException {
            return countingStream(
                    decodeStream(rawStream, contentEncoding2),
                    completionHook2);
        }

        /**
         * The argument must be null or a stream built by countingStream, since it is cast without
         * a check.
         */
        private Long countedLength(InputStream stream2) {
            if (stream2 == null) {
                return null;
            }
            final CountingInputStream s = (CountingInputStream) stream2;
            return s.getCount();
        }

        /**
         * Only the first header with this name is used.
         */
        private String headerValue(HttpResponse httpResponse, String name) {
            final Header h = httpResponse.getFirstHeader(name);
            if (h == null) {
                return null;
            }
            return h.getValue();
        }

        /**
         * Consuming the entity after closing releases its connection back to the pool; an
         * IOException is wrapped because this override declares no checked exceptions.
         */
        @Override
        public void close() {
            super.close();
            try {
                if (entity != null) entity.consumeContent();
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
    }

    /**
     * Writes each header as "name: value", at debug level only.
     */
    private void logHeaders(Map<String, String> headers) {
        if (log.isDebugEnabled()) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                log.debug("%s: %s", h.getKey(), h.getValue());
            }
        }
    }

    /**
     * Called from execute's finally block, so a request leaves its list on success, failure and
     * abort alike.
     */
    private synchronized void untrackRequest(HttpUriRequest m,
            boolean backgroundMode) {
        pendingFor(backgroundMode).remove(m);
    }

    /**
     * Create a socket factory used for making SSL connections.
     * @param disableCertificateVerification If true, will use a separately
     *            created TLS context that checks certificates and host names
     *            against the platform defaults.
     */
    public static SSLSocketFactory socketFactory(
            boolean disableCertificateVerification) {
        final SSLSocketFactory factory;
        // Both branches apply the browser-compatible hostname check; only the trust setup differs.
        if (disableCertificateVerification) {
            factory = createPermissiveSocketFactory();
            factory.setHostnameVerifier(
                    SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        } else {
            factory = SSLSocketFactory.getSocketFactory();
            factory.setHostnameVerifier(
                    SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        }
        return factory;
    }

    /**
     * Passing a null KeyStore to init selects the platform default trust store; the first X509
     * manager found is returned.
     */
    private static X509TrustManager defaultTrustManager()
            throws GeneralSecurityException {
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (TrustManager t : tmf.getTrustManagers()) {
            if (t instanceof X509TrustManager) {
                return (X509TrustManager) t;
            }
        }
        throw new IllegalStateException("No default X509TrustManager");
    }

    /**
     * The empty default-type key store only satisfies the SSLSocketFactory constructor; sockets
     * actually come from the inner TLS context, whose trust manager forwards every check to the
     * platform one. Any failure during setup becomes IllegalStateException.
     */
    private static SSLSocketFactory createPermissiveSocketFactory() {
        try {
            final KeyStore trustStore =
                    KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            return new SSLSocketFactory(trustStore) {
                // This field initializer runs before the instance initializer block below, so the
                // context exists when init is called on it.
                SSLContext sslContext = SSLContext.getInstance("TLS");
                {
                    final X509TrustManager platform = defaultTrustManager();
                    X509TrustManager tm = new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain,
                                String authType) throws CertificateException {
                            platform.checkClientTrusted(chain, authType);
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain,
                                String authType) throws CertificateException {
                            platform.checkServerTrusted(chain, authType);
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return platform.getAcceptedIssuers();
                        }
                    };
                    sslContext.init(null, new TrustManager[] { tm }, null);
                }

                // Both socket creation paths are overridden, so layered and direct connections use
                // the inner context rather than one built from the empty key store.
                @Override
                public Socket createSocket(Socket socket,
                        String host,
                        int port,
                        boolean autoClose) throws IOException {
                    return sslContext.getSocketFactory()
                            .createSocket(socket, host, port, autoClose);
                }

                @Override
                public Socket createSocket() throws IOException {
                    return sslContext.getSocketFactory()
                            .createSocket();
                }
            };
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Failed to create permissive SSL factory");
        }
    }

    /**
     * Takes no server key and skips the availability check and Retry-After handling that POST
     * performs. Thread.interrupted clears the flag, so a pending interrupt is consumed and
     * reported as a timeout.
     */
    @Override
    public HttpResponse2 executeGet(String uri,
            Map<String, String> headers,
            boolean backgroundMode) throws IOException {
        if (Thread.interrupted()) {
            throw new RestTimeoutException("had pending interrupt");
        }
        if (log.isDebugEnabled()) {
            log.debug("[%s] get {%s}", uri, RestMessages.toCategory(backgroundMode));
        }
        final HttpGet method = new HttpGet(uri);

        logHeaders(headers);

        final Header[] requestHeaders = toHeaders(headers);

        for (final Header requestHeader : requestHeaders) {
            // setHeader replaces any header of the same name already on the request.
            method.setHeader(requestHeader);
        }

        return execute(method, null, null, null, null, backgroundMode);
    }

    /**
     * Aborts only foreground requests; background ones need abortPending(true).
     */
    @Override
    public synchronized void abort() {
        abortPending(false);
    }

    /**
     * Fails at once while this url and server key are inside a Retry-After window, then sends the
     * body, gzipped when configured, and records any positive Retry-After from the reply.
     */
    @Override
    public HttpResponse2 executePost(String uri,
            String serverKey,
            Map<String, String> headers,
            byte[] content,
            boolean backgroundMode) throws IOException {
        if (Thread.interrupted()) {
            throw new RestTimeoutException("had pending interrupt");
        }
        if (!isAvailable(uri, serverKey, Timestamp.now())) {
            throw new IOException("url is not available: " + uri);
        }
        final HttpPost method = new HttpPost(uri);
        final String contentEncoding;
        final Long uncompressedSize;
        final ByteArrayEntity entity;
        // Example: with a threshold of 1024, a 2000-byte body is gzipped, sent with
        // Content-Encoding gzip, and telemetry gets 2000 as the uncompressed size; a 500-byte body
        // is sent as is with both values null.
        if (XpsConfig.isHttpRqCompressionEnabled()
                && content.length >= XpsConfig.getMinHttpRqSizeToCompress()) {
            final byte[] compressed = RequestUtils.gzip(content);
            uncompressedSize = (long) content.length;
            contentEncoding = "gzip";
            if (log.isDebugEnabled()) {
                log.debug("[%s] post: %dB/%dB (%s) {%s}",
                        uri,
                        content.length,
                        compressed.length,
                        contentEncoding,
                        RestMessages.toCategory(backgroundMode));
            }
            entity = new ByteArrayEntity(compressed);
            // Set before the caller headers below, so a caller header named Content-Encoding would
            // replace it.
            method.setHeader("Content-Encoding", contentEncoding);
        } else {
            contentEncoding = null;
            uncompressedSize = null;
            if (log.isDebugEnabled()) {
                log.debug("[%s] post: %dB {%s}",
                        uri,
                        content.length,
                        RestMessages.toCategory(backgroundMode));
            }
            entity = new ByteArrayEntity(content);
        }

        logHeaders(headers);

        method.setEntity(entity);
        final Header[] requestHeaders = toHeaders(headers);

        for (final Header requestHeader : requestHeaders) {
            method.setHeader(requestHeader);
        }

        final HttpResponse2 response = execute(
                method,
                entity,
                uncompressedSize,
                contentEncoding,
                serverKey,
                backgroundMode);
        // Zero or negative means no header, an unparseable value or a past date.
        long delay = response.getContentLength();
        if (delay > 0L) {
            if (log.isWarnEnabled()) {
                log.warn("[%s] received Retry-After: %ds",
                        formatKey(uri, serverKey), delay);
            }
            markUnavailable(uri, serverKey, Timestamp.now(),
                    jitteredDelay(delay));
        }
        return response;
    }

    /**
     * Runs under this object's lock, so track and untrack calls block until the helper thread
     * finishes and the list does not change while it is walked. An interrupt during join is logged
     * and the method returns.
     */
    public synchronized void abortPending(boolean backgroundMode) {
        final List<HttpUriRequest> pending = pendingFor(backgroundMode);
        if (log.isDebugEnabled()) {
            log.debug("pending {%s} requests: %d",
                    RestMessages.toCategory(backgroundMode),
                    pending.size());
        }
        if (pending.isEmpty()) {
            return;
        }
        log.debug("aborting pending requests");
        final Thread abortThread = new Thread() {
            @Override
            public void run() {
                // Each aborted request makes its pending execute call throw, which execute turns
                // into RestTimeoutException.
                for (HttpUriRequest method : pending) {
                    method.abort();
                }
            }
        };

        abortThread.start();
        try {
            abortThread.join();
        } catch (InterruptedException e) {
            log.error("abort thread interrupted: " + e.getMessage());
        }
    }
}
