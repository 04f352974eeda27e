/*
 * Builds the shared location pipeline once in the constructor, then serves setKey and getLocation
 * on top of it. Construction initializes logging and authentication, creates one ScanCache shared
 * by the LocationDeterminer, the LocationRemote and the LocationWrapper, and fixes boost and
 * permission flags for the dispatcher. setKey turns the key into a realm for the engine and the
 * HTTP user agent before storing it. getLocation validates the callback, location permission, API
 * key and API revision, then passes a request to the dispatcher. Errors reach callers through
 * completeWith and handleResult, which log and swallow any exception a callback throws.
 */
package app.config2;

import build.BuildConfig;
import app.diagnostics.Logger2;
import app.diagnostics.MapHelpers;
import app.diagnostics.TelemetryDispatcher;
import app.environment.LocationPermissionProvider;
import app.location.export.LocationJsonMapper;
import app.net.RequestUtils;
import app.net.RestClient;
import app.remote.AuthManager;
import app.remote.LocationRemote;
import app.remote.PeriodicRemoteLocation;
import app.scan.StationaryDetector;
import app.scheduler.TaskExecutor;
import location.ListenerChain;
import location.LocationRequests;
import location.LocationWrapper;
import app.context.Context2;
import positioning.LocationDeterminer;
import tiling.cache.ScanCache;

abstract class AbstractWps extends BaseApi
{
    /**
     * Order matters: Logger2.init runs before Logger2.create builds this class's logger, and
     * AuthManager is initialized before any key check in getLocation or setKey can query it.
     */
    AbstractWps(Context2 context)
    {
        XpsConfig.registerListener(context);

        Logger2.init(context);

        AuthManager.init(context);

        logger = Logger2.create("WPS.API.AbstractWPS");

        logger.debug(BuildConfig.describe());

        this.context = context;

        // This single cache is handed to the engine, the remote endpoint and the dispatcher, so
        // all three read and write the same scan data.
        ScanCache cache = new ScanCache();

        StationaryDetector stationary = new StationaryDetector();

        config = TaskExecutor.getInstance();

        engine = new LocationDeterminer(context, cache, config);

        LocationRemote ep = new LocationRemote(cache);

        PeriodicRemoteLocation redrawer =
                new PeriodicRemoteLocation(context, ep, config);

        // isXps is called from the superclass constructor, so a subclass answer must not depend on
        // its own fields; XpsClient returns a constant true, giving boost false.
        boolean boost = !isXps();

        // Permission is sampled once here and passed to the dispatcher; getLocation checks it
        // again on each call.
        boolean lps = hasLocationPermission();

        dispatcher = new LocationWrapper(context, cache, stationary,
                engine, redrawer, boost, lps);
    }

    /**
     * Derives the realm from the key and applies it to the engine and the REST user agent; throws
     * before changing anything if the key yields no realm.
     */
    private void applyKey(String key)
    {
        String realm = RegistrationUtils.decodeKey(key);

        // A null or empty decoded realm rejects the key with IllegalArgumentException, so setKey
        // never stores it.
        if (realm == null || realm.isEmpty())
        {
            throw new IllegalArgumentException("Invalid API key");
        }

        // Any non-null override replaces the decoded realm, including an empty string.
        String override = XpsConfig.getRealmOverride();

        if (override != null)
        {
            realm = override;
        }

        final String agent =
                RequestUtils.buildUserAgent(
                        "wpsapi",
                        BuildConfig.VERSION,
                        realm);

        engine.setRealm(realm);

        RestClient.setUserAgent(agent);
    }

    /**
     * Checks run in a fixed order: callback null check, permission (throws SecurityException), API
     * key (reports through the callback), then revision. Only revision 2 proceeds; 1 throws
     * UnsupportedOperationException and any other value IllegalStateException.
     */
    public void getLocation(Request     req,
                            StreetAddressLookup slu,
                            boolean     tzl,
                            LocationCallback  cb)
    {
        // Telemetry is sent before the callback is checked, so it records the call even when it is
        // then rejected.
        if (TelemetryDispatcher.isEnabled())
        {
            TelemetryDispatcher.dispatch(
                    LocationJsonMapper.apiCall(
                            "getLocation",
                            MapHelpers.entry("type", isXps() ? "xps" : "wps"),
                            MapHelpers.entry("streetAddressLookup", slu.toString()),
                            MapHelpers.entry("timeZoneLookup", tzl)));
        }

        if (cb == null)
        {
            throw new IllegalArgumentException("callback cannot be null");
        }

        requireLocationPermission();

        // Without a stored key the callback gets WPS_ERROR_UNAUTHORIZED and onComplete, and no
        // request is dispatched.
        if (!checkAuthorized(req, cb))
        {
            return;
        }

        ListenerChain chain = ListenerChain.of(cb);

        Address3 chunk = new Address3(slu, tzl);

        int rev = XpsConfig.getLocationApiRevision();

        if (rev == 1)
        {
            throw new UnsupportedOperationException("getLocation API r1 is deprecated");
        }
        else if (rev != 2)
        {
            throw new IllegalStateException("Unrecognized API revision");
        }

        // The request wraps the callback chain and the address and time zone options, and goes out
        // with the currently enabled sources.
        dispatcher.request(
                LocationRequests.createRequest(chain, 0L, chunk),
                LocationRequests.getEnabledSources());
    }

    public void setKey(String key)
    {
        if (TelemetryDispatcher.isEnabled())
        {
            TelemetryDispatcher.dispatch(
                    LocationJsonMapper.apiCall("setKey"));
        }

        // applyKey runs first so that a key whose realm cannot be decoded throws and is never
        // passed to AuthManager.
        applyKey(key);

        AuthManager.setApiKey(key);
    }

    private void reportError(Callback cb, WpsStatus error)
    {
        completeWith(logger, cb, error);
    }

    /**
     * Only the presence of a stored API key decides the result; returning false means the callback
     * has already been completed with an error.
     */
    private boolean checkAuthorized(Request req, Callback cb)
    {
        if (!AuthManager.hasApiKey())
        {
            reportError(cb, WpsStatus.WPS_ERROR_UNAUTHORIZED);
            return false;
        }

        return true;
    }

    private void requireLocationPermission()
    {
        if (!hasLocationPermission())
        {
            throw new SecurityException("caller does not have permission to access location");
        }
    }

    /**
     * Checks if the calling application has sufficient permission to use
     * location services for API usage.
     *
     * @return true if the calling process has been granted adequate access
     * to read location data; false otherwise
     */
    private boolean hasLocationPermission()
    {
        LocationPermissionProvider lpp =
                LocationPermissionProvider.create(context);

        return lpp.hasLocationPermission();
    }

    /**
     * Finishes a callback: a non-null error is first reported through handleResult, whose continue
     * answer is ignored, then onComplete always runs.
     */
    protected static void completeWith(
            Logger2 logger, Callback cb, WpsStatus error)
    {
        if (error != null)
        {
            handleResult(logger, cb, error);
        }

        // An exception from onComplete is logged as a warning and not rethrown, so a faulty
        // callback cannot break the caller.
        try
        {
            cb.onComplete();
        }
        catch (Throwable t)
        {
            logger.warn("", t);
        }
    }

    /**
     * Forwards an error status to the caller via the provided callback
     * object.
     *
     * @param logger the logger recording failures thrown by the callback
     *
     * @param cb the callback.
     *
     * @param error a status code indicating the outcome of the location
     *                  determining process; must not be {@code WPS_OK}
     *
     * @return {@code ContinueStatus.WPS_STOP} if processing should be aborted;
     *         {@code ContinueStatus.WPS_CONTINUE} to continue
     */
    protected static ContinueStatus handleResult(
            Logger2 logger, Callback cb, WpsStatus error)
    {
        // Callers must pass an actual error; passing WPS_OK throws RuntimeException.
        if (error == WpsStatus.WPS_OK)
        {
            throw new RuntimeException("error = " + error);
        }

        // If onStatus throws, the exception is logged and WPS_STOP is returned, so processing
        // stops.
        try
        {
            return cb.onStatus(error);
        }
        catch (Throwable t)
        {
            logger.warn("", t);
            return ContinueStatus.WPS_STOP;
        }
    }

    protected abstract boolean isXps();

    private final Logger2 logger;
    private final Context2 context;
    private final TaskExecutor config;
    private final LocationDeterminer engine;
    private final LocationWrapper dispatcher;
    private final Marker marker = new Marker();

    private final static class Marker
    {
    }
}
