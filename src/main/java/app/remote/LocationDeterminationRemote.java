/*
 * Runs remote location lookups on background threads. submit wraps request building and querying
 * in a task, starts it on a daemon thread and returns it as a future, and the caller's listener is
 * notified when that future completes. queryLocation picks the endpoint by the score flag and
 * hands the XML body to fetch. fetch posts it through AuthManager, maps HTTP and I/O failures to
 * status codes, and otherwise parses the XML reply with a response parser. Plain lookups also drop
 * their scan set from the optional scan cache once the query returns.
 */
package app.remote;

import app.config2.Address3;
import app.config2.LocationFix;
import app.config2.WpsStatus;
import app.diagnostics.Logger2;
import app.geo.ItemListener;
import app.geo.Listenable;
import app.geo.Pair;
import app.geo.XmlUtils;
import app.net.HttpResponse2;
import app.net.RestTimeoutException;
import app.scan2.ScanSet;
import app.time.Timestamp;
import tiling.cache.ScanCache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class LocationDeterminationRemote {

	private static final Logger2 logger = Logger2.create("WPS.API.LocationDeterminationRemote");
	/**
	 * One parser instance serves every fetch, including those on the separate threads that each
	 * submit call starts.
	 */
	private final XmlUtils httpSession = new XmlUtils();
    private final ScanCache listener;

    /**
     * Creates a remote location lookup client.
     *
     * @param listener optional scan cache whose entries are removed after plain lookups
     */
    public LocationDeterminationRemote(ScanCache listener) {
    	super();
        this.listener = listener;
    }

    /**
     * Submits a scan-based lookup to the remote location service.
     *
     * @param address requested remote lookup address
     * @param scanSet APs/cells to resolve
     * @param withScore true to request score-enhanced output
     * @param callback notified when the future completes
     * @return future containing remote status and parsed locations
     */
    public Future<Pair<WpsStatus, List<LocationFix>>> submit(
    		final Address3 address,
    		final ScanSet scanSet,
    		final boolean withScore,
            final ItemListener callback) {
    	// Runs on the new thread: it builds the XML body, queries, and only then touches the
    	// cache, so the cache entry survives until a result exists.
    	Callable<Pair<WpsStatus, List<LocationFix>>> task = new Callable<Pair<WpsStatus, List<LocationFix>>>() {
            @Override
			public Pair<WpsStatus, List<LocationFix>> call() {
    			Pair<WpsStatus, List<LocationFix>> result = queryLocation(
    					LocationXmlWriter.buildScoreRequest(address, scanSet, withScore), address, withScore);
        		// Scored lookups leave the cache alone, and with no cache given this step is
        		// skipped.
        		if (!withScore && listener != null) {
        			listener.remove(scanSet);
        		}
    			return result;
    		}
    	};
    	// FutureTask calls done on success, failure or cancel, so the callback hears of every
    	// outcome.
    	RemoteLookupTask<Pair<WpsStatus, List<LocationFix>>> future = new RemoteLookupTask<>(callback, task);
    	Thread thread = new Thread(future);
    	// A daemon thread does not keep the process alive while a request is slow. Its priority is
    	// one above normal.
    	thread.setPriority(Thread.NORM_PRIORITY + 1);
    	thread.setDaemon(true);
    	thread.start();
    	return future;
    }

    private Pair<WpsStatus, List<LocationFix>> queryLocation(
    		String xml,
    		final Address3 address,
    		boolean withScore) {
    	// A null body from the request builder becomes a general error without any network call.
    	if (xml == null) {
    		logger.error("location request is empty");
			return Pair.of(WpsStatus.WPS_ERROR, null);
		}
        String locUrl;
        if (withScore) {
        	locUrl = "/location-with-score";
        } else {
        	locUrl = "/location";
        }
        Pair<WpsStatus, List<LocationFix>> result = fetch(locUrl, xml, new LocationResponseParser(address, withScore));
        // An OK reply with no locations becomes "cannot be determined" with a null list, so this
        // method never returns OK with an empty list.
        if (result.first == WpsStatus.WPS_OK && result.second.isEmpty()) {
        	return Pair.of(WpsStatus.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
        }
		return result;
	}

    /**
     * Clears the cached state of the remote client.
     */
    public void shutdown() {
    	// Delegates to AuthManager's static clearCache; no field of this object changes.
    	AuthManager.clearCache();
	}

    /**
     * Every failure path returns a status with a null value, and only on HTTP 200 does the parser
     * choose the payload. The finally block closes the response on every path and only logs errors
     * raised by close.
     */
    private <T> Pair<WpsStatus, T> fetch(final String url, final String xml, ResponseParser<T> parser) {
        HttpResponse2 response = null;
        try {
            // Both the timer and the wall-clock time are taken before the post, so the values
            // passed to the parser include the round trip.
            Timestamp stopWatch = Timestamp.now();
            long timestampMs = System.currentTimeMillis();
            response = AuthManager.postPlain(url, xml);
            if (response.getStatusCode2() != HttpURLConnection.HTTP_OK) {
            	logger.error("status code: " + response.getStatusCode2());
            } else if (logger.isDebugEnabled()) {
            	logger.debug("status code: " + response.getStatusCode2());
            }
            int statusCode = response.getStatusCode2();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                // 401 and 403 map to unauthorized. Any other non-200 code, such as 404 or 500,
                // maps to server unavailable.
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
                		|| statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    return Pair.of(WpsStatus.WPS_ERROR_UNAUTHORIZED, null);
                }
        		if (logger.isDebugEnabled()) {
        			logger.debug("status text: " + response.getContentType());
        		}
                return Pair.of(WpsStatus.WPS_ERROR_SERVER_UNAVAILABLE, null);
            }
            Document doc = httpSession.parseDocument(response.getStream());
            return parser.parse(doc.getDocumentElement(), stopWatch, timestampMs);
        } catch (RestTimeoutException e) {
            logger.info("getRemotely() interrupted");
            return Pair.of(WpsStatus.WPS_ERROR, null);
        } catch (IOException e) {
            logger.error("getRemotely() failed", e);
            return Pair.of(WpsStatus.WPS_ERROR_SERVER_UNAVAILABLE, null);
        } catch (Throwable e) {
            logger.error("getRemotely() failed", e);
            return Pair.of(WpsStatus.WPS_ERROR, null);
        } finally {
            if (response != null) {
            	try {
                	response.close();
            	} catch (Throwable e) {
             		logger.warn("exception while closing response", e);
             	}
            }
        }
    }

    /**
     * Turns the root element of a 200 reply into a status and a payload.
     */
    private static interface ResponseParser<T> {
        
        Pair<WpsStatus, T> parse(Element el, Timestamp stopWatch, long timestampMs);
        
    }

    /**
     * The future that submit returns. It hands itself to the listener, which must read the result
     * from it; LocationRemote casts these back to futures.
     */
    private static class RemoteLookupTask<T> extends FutureTask<T> implements Listenable {

        private final ItemListener callback;

        public RemoteLookupTask(ItemListener callback, Callable<T> callable) {
            super(callable);
            this.callback = callback;
        }

        @Override
		protected void done() {
            // Needs a non-null callback. This runs on the worker thread, or on the cancelling
            // thread if the task is cancelled.
            callback.onItemReady(this);
        }

    }

    /**
     * An error element in the reply wins over any locations and yields "cannot be determined" with
     * a null list. Otherwise the status is OK with the parsed "location" elements.
     */
    private static class LocationResponseParser implements ResponseParser<List<LocationFix>> {

        private final Address3 lookup;
        private final boolean withScore;
        
        LocationResponseParser(Address3 lookup, boolean withScore) {
            this.lookup = lookup;
            this.withScore = withScore;
        }
        
        @Override
		public Pair<WpsStatus, List<LocationFix>> parse(Element el, Timestamp stopWatch, long timestampMs) {
            String error = LocationXmlWriter.readError(el);
            if (error != null) {
                logger.error("error: " + error);
                return Pair.of(WpsStatus.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED, null);
            }
            return Pair.of(WpsStatus.WPS_OK, LocationXmlWriter.parseLocations(el,
            		"location", stopWatch, lookup, withScore));
        }
        
    }
    
}
