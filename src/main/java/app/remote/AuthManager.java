/*
 * Sends authenticated HTTP requests to a remote server and manages auth tokens, with all state
 * held in static fields. init must run first: requireInit treats a null storage as "not
 * initialized". setApiKey then fixes the current key and the default request headers. postXml and
 * its wrappers go through sendAuthenticated, which refuses requests during a back-off. When the
 * key has a SKU, it adds a cached token, and it reacts to 401 and 511 replies. Missing tokens are
 * fetched by one registration thread per key, which awaitToken joins. Back-off deadlines, running
 * registrations and expired keys live in maps guarded by the class lock.
 */
package app.remote;

import app.config2.ContinueStatus;
import app.config2.ExtendedCallback;
import app.config2.RegistrationUtils;
import app.config2.WpsStatus;
import app.config2.XpsConfig;
import app.diagnostics.Logger2;
import app.geo.Pair;
import app.net.HttpResponse2;
import app.net.RequestUtils;
import app.net.RestClient;
import build.BuildConfig;
import app.context.Context2;
import app.time.Durations;
import app.time.Timestamp;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AuthManager {

  /**
   * Value key for the per-key maps; null parts become empty strings so equals and hashCode need no
   * null checks, and an empty SKU means no token-based authentication.
   */
  private static class AuthKey {

    final String apiKey;
    final String sku;

    AuthKey(String apiKey, String sku) {
      this.apiKey = (apiKey != null) ? apiKey : "";
      this.sku = (sku != null) ? sku : "";
    }

    @Override
    public boolean equals(Object other) {
      if (other == null) {
        return false;
      } else if (this == other) {
        return true;
      } else if (!(other instanceof AuthKey)) {
        return false;
      } else {
        final AuthKey rhs = (AuthKey) other;
        return apiKey.equals(rhs.apiKey)
            && sku.equals(rhs.sku);
      }}

    @Override
    public int hashCode() {
      int hashCode = apiKey.hashCode();
      hashCode = (hashCode * 31) + sku.hashCode();
      return hashCode;
    }

  }

  /**
   * Callback for token lookups made on behalf of a request: it ignores every event and answers any
   * status with WPS_STOP.
   */
  private static final ExtendedCallback noOpCallback = new ExtendedCallback() {

    @Override
    public ContinueStatus onStatus(WpsStatus status) {
      return ContinueStatus.WPS_STOP;
    }

    @Override
    public void onComplete() { }

    @Override
    public void onSuccess() { }

    @Override
    public void onAbort() { }

  };

  private static final Logger2 log = Logger2.create("WPS.API.WPSClient");

  private static final AuthTokenClient tokenRegistrar = new AuthTokenClient();

  private static Context2 context = null;
  private static AuthTokenCache storage = null;
  private static String appId = null;
  /**
   * Per key, the Timestamp until which requests are refused; written by backOff, checked and
   * cleared by checkBackOff.
   */
  private static final Map<AuthKey, Timestamp> backOffTimes = new HashMap<>();
  /**
   * At most one running registration per key: fetchToken adds the thread before starting it and
   * onRegistrationDone removes it, so later callers join the same thread instead of starting
   * another.
   */
  private static final Map<AuthKey, Thread> registrationThreads = new HashMap<>();
  /**
   * Keys whose registration answered 510; fetchToken fails at once for these without contacting
   * the server.
   */
  private static final Set<AuthKey> expiredSkus = new HashSet<>();

  // remember which API key has been set
  private static volatile AuthKey currentKey = new AuthKey("", "");

  public synchronized static boolean hasApiKey() {
    requireInit();
    return !currentKey.apiKey.isEmpty();
  }

  public static HttpResponse2 get(String serverName, String uri) throws IOException {
    return getWithFlag(serverName, uri, false);
  }

  /**
   * Forces Content-Type text/xml over any caller value, encodes the body as UTF-8 and hands off to
   * sendAuthenticated.
   */
  public static HttpResponse2 postXml(String serverName, String uri, String userName, Map<String,
      String> headers, String rq, boolean allowRetryNow) throws IOException {
    if (log.isDebugEnabled()) {
      log.debug("posting RQ (XML) to %s (@:%s): %s", uri, (serverName != null ? serverName : "null"), rq);
    }
    return sendAuthenticated(serverName, uri, userName, withContentType(headers, "text/xml"),
        rq.getBytes("UTF-8"), allowRetryNow);
  }

  /**
   * Requires init and a set API key, fails fast while backing off, and adds a token only when the
   * key has a SKU. A 401 starts a back-off and is returned to the caller. A 511 on a token request
   * renews the token and posts once more.
   */
  private static HttpResponse2 sendAuthenticated(String serverName, String uri, String userName,
      Map<String, String> headers, byte[] content, boolean allowRetryNow) throws IOException {
    requireInit();
    final AuthKey authKey = currentKey;
    requireAuthSet(authKey);
    checkBackOff(authKey);
    // Works on a case-insensitive copy, so the caller's map is left unchanged and the token header
    // replaces any differently cased entry.
    Map<String, String> fullHeaders = RequestUtils.newCaseInsensitiveMap();
    if (headers != null) {
      fullHeaders.putAll(headers);
    }
    if (!authKey.sku.isEmpty()) {
      // fetch token from cache, thereby requesting one if necessary
      putToken(awaitToken(authKey, false), fullHeaders);
    }
    final HttpResponse2 response = RestClient.post(serverName, uri, userName,
        fullHeaders, content, allowRetryNow);
    // Checked before the SKU test so that a 401 backs off both key-only and token-authenticated
    // requests.
    if (response.getStatusCode2() == 401) { // 401 UNAUTHORIZED
      backOff(authKey, XpsConfig.getRemoteUnauthorizedTimeout());
      return response;
    } else if (authKey.sku.isEmpty()) {
      return response; // no token-based authentication
    } else if (response.getStatusCode2() == 511) { // 511 NETWORK_AUTHENTICATION_REQUIRED
      response.close();
      log.info("auth token expired");
      final String token = awaitToken(authKey, true);
      putToken(token, fullHeaders);
      log.info("auth token renewed - trying again");
      return RestClient.post(serverName, uri, userName, fullHeaders, content, false);
    } else {
      return response;
    }}

  // posts this request with no retry
  public static HttpResponse2 post(String uri, String userName,
      Map<String, String> headers, String body) throws IOException {
    return postXml(null, uri, userName, headers, body, false);
  }

  public static HttpResponse2 postXmlWithFlag(String uri, String userName,
      Map<String, String> headers, String rq, boolean allowRetryNow) throws IOException {
    return postXml(null, uri, userName, headers, rq, allowRetryNow);
  }

  /**
   * Plain GET: unlike the POST path it adds no auth headers, does not check back-off and does not
   * require init.
   */
  public static HttpResponse2 getWithFlag(String serverName, String uri, boolean allowRetry)
      throws IOException {
    if (log.isDebugEnabled()) {
      log.debug("GET RQ to %s (@:%s)", uri, (serverName != null ? serverName : "null"));
    }
    return RestClient.get(serverName, uri, null, allowRetry);
  }

  private static Pair<String, Thread> getToken(AuthKey authKey, boolean forceNew,
      boolean allowEmpty) throws IOException {
    return fetchToken(authKey, forceNew, allowEmpty, noOpCallback);
  }

  /**
   * Synchronized so that checking and adding to registrationThreads is atomic. It returns (token,
   * null) for a usable cached token and (null, thread) when a registration is running or was just
   * started. It throws IOException for an expired key, or when allowEmpty is false and neither a
   * token nor a running registration exists.
   */
  private synchronized static Pair<String, Thread> fetchToken(AuthKey authKey, boolean forceNew,
      final boolean allowEmpty, ExtendedCallback callback) throws IOException {
    requireInit();
    validateSku(authKey);
    if (expiredSkus.contains(authKey)) {
      log.error("authentication is not extended for: " + authKey.sku);
      // Uses the same long duration as the 510 case, so later requests with this key are also
      // refused by checkBackOff.
      backOff(authKey, 31536000000000L);
      callback.onStatus(WpsStatus.WPS_ERROR_SERVICE_EXPIRED);
      throw new IOException("Contract has expired");
    }
    final String token = storage.get(authKey.apiKey, authKey.sku);
    if (token != null && !token.isEmpty() && !forceNew) {
      // valid token is readily available
      log.info("auth token is available for: " + authKey.sku);
      callback.onSuccess();
      return Pair.of(token, null);
    }
    log.info("no auth token found in storage for: " + authKey.sku);
    Thread thread = registrationThreads.get(authKey);
    // A running registration is reused even when forceNew is set, so a renewal requested meanwhile
    // waits for that registration's token.
    if (thread != null) {
      log.info("registration is already in progress for: " + authKey.sku);
      callback.onStatus(WpsStatus.WPS_ERROR);
      return Pair.of(null, thread);
    }
    // awaitToken passes false after joining, so a registration that failed ends in an exception
    // instead of starting another one.
    if (!allowEmpty) {
      log.error("no token is available for: " + authKey.sku);
      callback.onStatus(WpsStatus.WPS_ERROR);
      throw new IOException("No auth token is available");
    }
    final String countryCode = RegistrationUtils.getCountryCode(context);
    // The network call runs outside the class lock; register's finally block removes this entry
    // again through onRegistrationDone.
    thread = new Thread(new Runnable() {
      @Override
      public void run() {
        register(authKey, appId, countryCode, callback);
      }
    });
    registrationThreads.put(authKey, thread);
    if (log.isDebugEnabled()) {
      log.debug("starting registration asynchronously (now running: %d)",
          registrationThreads.size());
    }
    thread.start();
    return Pair.of(null, thread);
  }

  /**
   * Falls back to the literal text "null" when the device id is missing or empty, so the user
   * header always gets a value.
   */
  private static String getAppId(Context2 ctx) {
    final String id = RegistrationUtils.getDeviceId(ctx);
    return ((id != null) && (!id.isEmpty())) ? id : "null";
  }

  /**
   * The first lookup may start a registration, which is then joined; the second lookup only reads
   * the cache. If the registration stored nothing, that read throws "No auth token is available",
   * or, if another registration has started meanwhile, this method throws "Failed to obtain a
   * token".
   */
  private static String awaitToken(AuthKey authKey, boolean forceNew) throws IOException {
    final Pair<String, Thread> pair = getToken(authKey, forceNew, true);
    String token = pair.first;
    Thread thread = pair.second;
    if (token != null) {
      return token;
    } else if (thread == null) {
      throw new IllegalStateException("Registration process is in invalid state");
    }
    log.info("waiting for the ongoing registration to complete");
    try {
      thread.join();
      log.info("waiting done");
    } catch (InterruptedException e) {
      log.error("waiting has been interrupted");
      throw new IOException("Waiting for registration has been interrupted");
    }
    token = getToken(authKey, false, false).first;
    if (token != null) {
      return token;
    } else {
      throw new IOException("Failed to obtain a token from server");
    }}

  private static Map<String, String> withContentType(Map<String, String> headers, String type) {
    final Map<String, String> newHeaders = RequestUtils.newCaseInsensitiveMap();
    if (headers != null) {
      newHeaders.putAll(headers);
    }
    newHeaders.put("Content-Type", type);
    return newHeaders;
  }

  /**
   * Only aborts requests in flight in RestClient; cached tokens, back-offs and the current key
   * stay as they are.
   */
  public static void clearCache() {
    RestClient.abortRequests();
  }

  /**
   * Builds a key with an empty SKU, so requests use key-only authentication. An equal key returns
   * early without touching headers; a new key sets the RestClient default headers for key and
   * user, where the user is the appId set by init.
   */
  public synchronized static void setApiKey(String newKey) {
    requireInit();
    if (newKey == null || newKey.isEmpty()) {
      throw new IllegalArgumentException("API key must not be null or empty");
    }
    final AuthKey authKey = new AuthKey(newKey, null);
    if (authKey.equals(currentKey)) {
      return; // nothing has changed...
    } else {
      log.debug("setting legacy auth based on API key");
      currentKey = authKey; // key has changed...
      RestClient.setHeader("Skyhook-Auth-Key", newKey);
      RestClient.setHeader("Skyhook-Auth-User", appId);
    }}

  private static void putToken(String token, Map<String, String> headers) {
    headers.put("Skyhook-Auth-Token", token);
  }

  private static void requireAuthSet(AuthKey authKey) {
    if (authKey.apiKey.isEmpty()) {
      throw new IllegalStateException("Authentication is not set");
    }
  }

  /**
   * Keeps whichever deadline ends later. The negated age of the stored deadline is the time it
   * still has to run. For example, 5000 left against a requested 3000 keeps the old deadline,
   * while 1000 left is replaced by now plus 3000.
   */
  private synchronized static void backOff(AuthKey authKey, long durationUs) {
    final Timestamp now = Timestamp.now();
    final Timestamp prev = backOffTimes.get(authKey);
    if (prev != null) {
      final long backOff = -prev.ageMillisFrom(now);
      if (backOff >= durationUs) {
        if (log.isDebugEnabled()) {
          log.debug("already backing off for a longer period: %s",
              Durations.format(backOff));
        }
        return;
      }
    }
    backOffTimes.put(authKey, Timestamp.fromAge(-durationUs, now));
    if (log.isInfoEnabled()) {
      log.info("backing off for: %s", Durations.format(durationUs));
    }
  }

  /**
   * Removing the entry lets the next fetchToken for this key start a fresh registration.
   */
  private synchronized static void onRegistrationDone(AuthKey authKey) {
    log.debug("registration done for: " + authKey.sku);
    final Thread thread = registrationThreads.remove(authKey);
  }

  private static void validateSku(AuthKey authKey) {
    requireAuthSet(authKey);
    if (authKey.sku.isEmpty()) {
      throw new IllegalStateException("SKU is not set");
    }
  }

  /**
   * A future deadline has a negative elapsed time. A value of 0 or more means the deadline has
   * passed, so the entry is dropped and the request may go ahead. For example, -2000 throws and
   * reports 2000 left.
   */
  private synchronized static void checkBackOff(AuthKey authKey) throws IOException {
    final Timestamp authorizedAt = backOffTimes.get(authKey);
    if (authorizedAt == null) {
      return; // no back-off time at all...
    }
    final long remainingUs = authorizedAt.elapsedMillis();
    if (remainingUs >= 0) {
      log.info("back off timer expired");
      backOffTimes.remove(authKey);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("backing off for another: %s", Durations.format(-remainingUs));
      }
      throw new IOException("Request is not allowed due to back-off");
    }}

  /**
   * Runs on the registration thread. The finally block clears the running entry and calls
   * onComplete after both success and failure, and only then can waiting joins see the cached
   * result.
   */
  private static boolean register(AuthKey authKey, String appId,
      String countryCode, ExtendedCallback callback) {
    try {
      log.debug("registering with SKU: " + authKey.sku);
      final Pair<Integer, String> pair
          = tokenRegistrar.requestRegistrationToken(authKey.apiKey, authKey.sku, appId, countryCode);
      return handleRegistrationResponse(authKey, pair, callback);
    } catch (IOException e) {
      log.error("registration failed", e);
      callback.onStatus(WpsStatus.WPS_ERROR_SERVER_UNAVAILABLE);
      return false;
    } finally {
      onRegistrationDone(authKey);
      callback.onComplete();
    }}

  /**
   * Status 200 stores the token. Every other status removes any cached token. A 401 also backs
   * off, a 510 marks the key expired and backs off with the long duration, and other statuses only
   * report the server as unavailable.
   */
  private synchronized static boolean handleRegistrationResponse(AuthKey authKey,
      Pair<Integer, String> pair, ExtendedCallback callback) {
    switch (pair.first) {
      case 200:
        log.info("registration succeeded");
        final String token = pair.second;
        storage.put(authKey.apiKey, authKey.sku, token);
        callback.onSuccess();
        return true;
      case 401:
        log.error("registration failed - API key is unauthorized");
        storage.remove(authKey.apiKey, authKey.sku);
        backOff(authKey, XpsConfig.getRemoteUnauthorizedTimeout());
        callback.onStatus(WpsStatus.WPS_ERROR_UNAUTHORIZED);
        return false;
      case 510:
        log.error("authentication not extended");
        expiredSkus.add(authKey);
        storage.remove(authKey.apiKey, authKey.sku);
        final long oneYear = 31536000000000L;
        backOff(authKey, oneYear);
        callback.onStatus(WpsStatus.WPS_ERROR_SERVICE_EXPIRED);
        return false;
      default:
        log.error("registration failed - HTTP %d", pair.first);
        storage.remove(authKey.apiKey, authKey.sku);
        callback.onStatus(WpsStatus.WPS_ERROR_SERVER_UNAVAILABLE);
        return false;
    }}

  /**
   * storage is only assigned in init, so it serves as the initialization flag.
   */
  private synchronized static void requireInit() {
    if (storage == null) {
      throw new IllegalStateException("Not initialized");
    }
  }

  public static HttpResponse2 postPlain(String uri, String requestXml) throws IOException {
    return postXml(null, uri, null, null, requestXml, false);
  }

  /**
   * The first context, storage and appId are kept across calls; only the metadata header is
   * rebuilt each time.
   */
  public synchronized static void init(Context2 ctx) {
    if (context == null) {
      context = ctx;
    }
    if (storage == null) {
      storage = new AuthTokenCache(ctx);
    }
    if (appId == null) {
      appId = getAppId(ctx);
    }
    RestClient.setHeader("Skyhook-Meta", RequestUtils.buildAuthHeader(ctx,
        "wpsapi", BuildConfig.VERSION));
  }

}
