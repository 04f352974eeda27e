/*
 * Static entry point for REST calls to a configurable server. Default headers and the server URL
 * live in static state guarded by the class lock, and every request first calls ensureClient so
 * the HTTP client matches the type XpsConfig currently reports. get and post build a per-request
 * header map from the defaults plus the caller's headers, resolveUrl joins host and uri, the
 * client executes the request, and logResponse may log the status and a text body preview before
 * the response is returned.
 */
package app.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import app.config2.XpsConfig;
import app.diagnostics.Logger2;

import build.BuildConfig;

public class RestClient {

    /**
     * Interface for a thing that provides HTTP requests.
     */
    public interface RequestFactory {

        /**
         * Opens a connection to a URL.
         * 
         * @param n a network object (implementation-defined)
         * @param url a url to open connection to
         * 
         * @return an URLConnection
         */
        Object openConnection(Object n,  URL url) throws IOException;
    }

    /**
     * An HTTP client that executes the REST requests.
     */
    public interface HttpClient {

        HttpResponse2 executeGet(String url, Map<String, String> headers, boolean cancelable) throws IOException;

        void abort();

        HttpResponse2 executePost(String url, String contentType, Map<String, String> headers, byte[] requestData,
                boolean cancelable) throws IOException;
    }

    private static final Logger2 LOG = Logger2.create("WPS.SPI.RESTClient");
    /**
     * Serves as the default host in resolveUrl and as the switch in isEnabled; a null or empty
     * value makes every request fail with IOException.
     */
    private static volatile String serverUrl;
    /**
     * Default headers for all requests; only touched inside synchronized static methods, and
     * requests never use it directly but go through addAllHeaders.
     */
    private static final Map<String, String> headers = new HashMap<String, String>();
    /**
     * Replaced by ensureClient when the configured client type changes; volatile so send,
     * doRequest and abortRequests see the latest instance after the lock is released.
     */
    private static volatile HttpClient client;
    private static volatile String clientType;


    static {
        // Runs after the LOG and headers initializers declared above, which setHeader needs; the
        // protocol version and the two fixed headers become defaults for every request.
        setServerUrl("https://global.wps.example/wps2");
        setProtocolVersion(BuildConfig.PROTOCOL_VERSION);
        setHeader("Skyhook-Auth-Ver", "2.3");
        setHeader("Skyhook-Accept", "RetryAfter; MaxRQSize");
    }

    private static HttpClient createClient(String type) {

        HttpClient c;
        
        // An unknown type is logged and rejected with IllegalArgumentException, which propagates
        // out of ensureClient into the request.
        switch (type) {
        case "apache":
            LOG.debug("using Apache HTTP client");
            c = new app.http2.ApacheRestClient();
            break;
        case "java":
            LOG.debug("using Java HTTP client");
            c = new network.rest.RestClient(NetworkRequestFactoryProvider.createFactory());
            break;
        default:
            LOG.error("unrecognized client type: " + type);
            throw new IllegalArgumentException("unrecognized client type: " + type);
        }
        
        return c;
    }

    public static HttpResponse2 post(final String host, final String uri, String fcmToken,
            final Map<String, String> headers, byte[] requestData, boolean cancelable) throws IOException {
        
        // POST starts from all default headers, auth ones included; caller headers with the same
        // name replace the defaults.
        return send(host, uri, addAllHeaders(headers, false), requestData, cancelable);
    }
 
    public static HttpResponse2 get(final String host, final String uri, final Map<String, String> headers, boolean cancelable) throws IOException {
 
        // GET starts from the defaults filtered by RequestUtils.stripAuthHeaders, then adds the
        // caller's headers on top.
        Map<String, String> myHeaders = addAllHeaders(headers, true);
        return doRequest(host, uri, myHeaders, cancelable);
    }
    
    public static HttpResponse2 send(final String host, final String uri, final Map<String, String> headers, byte[] requestData, boolean cancelable) throws IOException {

        // Must run before the client field is read, so a change of configured client type takes
        // effect on this request.
        ensureClient();

        final String url = resolveUrl(host, uri);
        HttpResponse2 response = client.executePost(url, null, headers, requestData, cancelable);

        logResponse(url, response);
        
        return response;
    }

    private static String resolveUrl(final String host, final String uri) throws IOException {
        
        // The check uses the default server URL even when an explicit host is given, so clearing
        // it disables all requests.
        if (!isEnabled()) {
            throw new IOException("Network mode is disabled");
        }

        String url = host != null ? host : getServerUrl();

        // drop a trailing slash before the uri is appended
        final int urlLength = url.length();
        // Only one trailing slash is removed and uri is appended as is; for example host "base/"
        // with uri "/v1" gives "base/v1".
        if (urlLength > 0 && url.charAt(urlLength - 1) == '/') {
            url = url.substring(0, urlLength - 1);
        }
        url += uri;
        
        return url;
    }

    /**
     * Synchronized with setHeader and removeHeader so the defaults cannot change while being
     * copied; the caller's map is only read.
     */
    private static synchronized Map<String, String> addAllHeaders(Map<String, String> headers, boolean stripAuthHeaders) {

        Map<String, String> myHeaders;

        if (stripAuthHeaders) {
            myHeaders = RequestUtils.stripAuthHeaders(RestClient.headers);
        } else {
            myHeaders = new HashMap<String, String>(RestClient.headers);
        }

        if (headers != null) {
            myHeaders.putAll(headers);
        }
        
        return myHeaders;
    }

    public static void abortRequests() {

        ensureClient();
        client.abort();
    }

    private static void logResponse(final String url, HttpResponse2 response) throws IOException {

        final int status;
        InputStream responseStream; 
        
        // All work, including body buffering, happens only when debug logging is on; otherwise the
        // response is left untouched.
        if (LOG.isDebugEnabled()) {

            status = response.getStatusCode2();
            LOG.debug("[%s] response code: %d", url, status);

            responseStream = response.getStream();
            if (responseStream == null) {
                return;
            }
            
            final String contentType = response.getContentType();
            if (contentType == null) {
                return;
            }

            LOG.debug("[%s] response content type: %s", url, contentType);
            
            if (contentType.startsWith("text/")) {
                
                byte[] s = new byte[1024];
     
                // A stream without mark support is read to its end into a growing array, e.g. a
                // 1500-byte body fills the first 1024 bytes, the array doubles to 2048, and the
                // rest follows.
                if (!responseStream.markSupported()) {

                    int pos = 0, n;
                    while ((n = responseStream.read(s, pos, s.length - pos)) > 0) {
                        pos += n;
                        if (s.length == pos) {
                            byte[] s2 = new byte[s.length * 2];
                            System.arraycopy(s, 0, s2, 0, s.length);
                            s = s2;
                        }
                    }

                    responseStream = new ByteArrayInputStream(s, 0, pos);
                    // The original stream is now consumed, so the buffered copy replaces it on the
                    // response for the caller to read.
                    response.stream = responseStream;
                }

                // Marks, reads at most 1024 bytes for the log, then resets so the caller still
                // reads the body from its start; a failed reset is ignored.
                responseStream.mark(1024);
                try {
                    int n = responseStream.read(s, 0, 1024);
                    LOG.debug("[%s] response content: %s", url, new String(s, 0, Math.max(n, 0)));
                } finally {
                    try {
                        responseStream.reset();
                    } catch (IOException ioe) {
                    }
                }
            }
        }
    }
    
    public static HttpResponse2 doRequest(final String host, final String uri, final Map<String, String> headers, boolean cancelable) throws IOException {

        ensureClient();
        
        final String url = resolveUrl(host, uri);
        HttpResponse2 response = client.executeGet(url, headers, cancelable);
        
        logResponse(url, response);
        
        return response;
    }
    
    public static synchronized void removeHeader(String name) {

        if (LOG.isDebugEnabled()) {
            LOG.debug("removing HTTP header: " + name);
        }

        headers.remove(name);
    }

    public static synchronized void setHeader(final String name, final String value) {

        // A null or empty value removes the header instead of storing it.
        if (value == null || value.isEmpty()) {
            removeHeader(name);
            
        } else {

            if (LOG.isDebugEnabled()) {
                // Values of headers whose name starts with the auth prefix are kept out of the
                // log.
                if (name.startsWith("Skyhook-Auth-")) {
                    LOG.debug("setting HTTP header \"%s: ...", name);
                } else {
                    LOG.debug("setting HTTP header \"%s: %s\"", name, value);
                }
            }

            headers.put(name, value);
        }
    }

    public static synchronized String getServerUrl() {
        return serverUrl;
    }

    public static synchronized void setProtocolVersion(String version) {

        if (LOG.isDebugEnabled()) {
            LOG.debug("Skyhook-Proto-Ver: " + version);
        }

        setHeader("Skyhook-Proto-Ver", version);
    }

    /**
     * Creates a client or changes a client
     * depending on the current XpsConfig HttpClientType 
     */
    private static synchronized void ensureClient() {

        // Once the recorded type is "prototype", the client is never replaced, whatever the
        // configuration says.
        if ("prototype".equals(clientType)) {
            return;
        }

        final String type = XpsConfig.getHttpClientType();
        
        // A client is created on first use and rebuilt only when the configured type differs from
        // the last one seen.
        if (!type.equals(clientType)) {
            clientType = type;
            client = createClient(clientType);
        }
    }
 
    public static synchronized void setServerUrl(String serverUrl) {

        if (LOG.isDebugEnabled()) {
            LOG.debug("setting server url to: " + serverUrl);
        }

        RestClient.serverUrl = serverUrl;
    }

    public static void setUserAgent(String userAgent) {

        if (LOG.isDebugEnabled()) {
            LOG.debug("changing User-Agent to " + userAgent);
        }

        setHeader("User-Agent", userAgent);
    }

    /**
     * @return true if a non-empty server url is set.
     */
    public static synchronized boolean isEnabled() {

        return serverUrl != null && serverUrl.length() != 0;
    }
}
