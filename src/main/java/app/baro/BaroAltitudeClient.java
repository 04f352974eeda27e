/*
 * Sends one barometric location request at a time to the "/location" service and delivers the
 * outcome to an AltitudeListener through the TaskExecutor. requestLocation posts startRequest to
 * the executor. startRequest sets the running flag, writes the scans, bias and GPS and pressure
 * history into an XML body, and hands it to a new thread. On that thread sendRequest posts the
 * body, parses the XML reply and posts either reportLocation or reportFailure back to the
 * executor. The running flag is read and written only inside executor tasks; whichever report runs
 * first, or a cancel, clears it, and any later report is logged and dropped.
 */
package app.baro;

import app.config2.LocationFix;
import app.diagnostics.Logger2;
import app.diagnostics.TelemetryDispatcher;
import app.geo.XmlUtils;
import app.net.HttpResponse2;
import app.net.RequestUtils;
import app.remote.AuthManager;
import app.remote.LocationXmlWriter;
import app.scan2.ScanSet;
import app.scheduler.TaskExecutor;
import app.time.Timestamp;
import app.wifi.NetworkScanResult;
import cell.CellMeasurement;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import static app.config2.Address3.NO_ADDRESS;
import static app.diagnostics.MapHelpers.entry;
import static app.diagnostics.TelemetryMaps.toCellMaps;
import static app.diagnostics.TelemetryMaps.toWifiScanMaps;
import static app.geo.CollectionUtils.singletonOrEmpty;
import static app.location.export.LocationJsonMapper.mapBarometricBias;
import static app.location.export.LocationJsonMapper.locationEvent;
import static app.location.export.LocationJsonMapper.mapLocation;
import static app.location.export.LocationJsonMapper.mapLocations;
import static app.location.export.LocationJsonMapper.mapBarometricReading;
import static app.location.export.LocationJsonMapper.mapBarometricReadings;
import static app.net.RestMessages.buildRemoteRequestWithType;
import static app.net.RestMessages.buildRemoteResponseWithType;
import static app.net.RestMessages.buildRestResponse;
import static app.scheduler.TaskExecutor.setInstance;

public class BaroAltitudeClient {
    private final Logger2 log = Logger2.create("WPS.API.BaroAltitudeClient");
    /**
     * Product tag passed with every post to AuthManager.
     */
    private final String source = RequestUtils.formatProduct("baro", "altitude");
    private final TaskExecutor executor;
    private final AltitudeListener listener;
    /**
     * True from startRequest until a report or abortRequest clears it; it allows only one request
     * in flight.
     */
    private boolean running;

    public BaroAltitudeClient(TaskExecutor executor, AltitudeListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * Called from the request thread, so the work is posted back to the executor. The status is
     * the HTTP code, or -1 for server-reported, empty-result, XML or network errors.
     */
    private void reportFailure(final int status, final String error) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                log.error("request failed: %d (%s)", status, error);

                // A cancel or an earlier report has already ended this request, so the listener is
                // not called a second time.
                if (!running) {
                    log.warn("not running - late callback");
                    return;
                }
                running = false;

                if (TelemetryDispatcher.isEnabled()) {
                    TelemetryDispatcher.dispatch(buildRemoteResponseWithType("LocationRS", "baro", status, error));
                }

                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    /**
     * Runs on the background thread started by startRequest and blocks on the network. It never
     * touches running itself; each handled outcome ends in exactly one posted report.
     */
    private void sendRequest(String body, final BaroReading baro, final BaroBias lastBaroBias,
                             final Map<String, ?> requestMap) {
        HttpResponse2 response = null;
        try {
            Timestamp now = Timestamp.now();
            log.info("sending LocationRQ");

            response = AuthManager.post("/location", source, null, body);
            int status = response.getStatusCode2();
            // The content type string is used as the failure message for non-200 replies.
            String message = response.getContentType();
            log.info("response status: %d %s", status, message);

            // Any status other than 200, including other 2xx codes, is reported as a failure with
            // that status.
            if (status != HttpURLConnection.HTTP_OK) {
                reportFailure(status, message);
                return;
            }

            Document document = new XmlUtils().parseDocument(response.getStream());
            Element xml = document.getDocumentElement();

            // A 200 reply can still carry an error element, which is reported with status -1.
            String error = LocationXmlWriter.readError(xml);
            if (error != null) {
                reportFailure(-1, error);
                return;
            }

            // Fixes are stamped with the time the request was sent, not the time the reply
            // arrived.
            List<LocationFix> locations = LocationXmlWriter.parseLocations(xml, "location",
                                                                           now, NO_ADDRESS, false);
            if (locations.isEmpty()) {
                reportFailure(-1, "no locations in response");
                return;
            }

            // Null when the reply has no bias. The listener gets this raw value, while the
            // fallback below is used only to fill the request map.
            BaroBias baroBias = LocationXmlWriter.parseBarometricBias(document, now);
            // the request's bias is used for the fields when the response carries none
            BaroBias fieldsBias = (baroBias != null) ? baroBias : lastBaroBias;

            // Only the first returned location is delivered; any others are discarded.
            final LocationFix fix = locations.get(0);
            BaroJson.putBaroFields(locations.get(0), baro, fieldsBias, requestMap);
            reportLocation(fix, baroBias);

        } catch (SAXException e) {
            log.error("XML response parsing error", e);
            reportFailure(-1, e.getMessage());

        } catch (IOException e) {
            log.error("network error", e);
            reportFailure(-1, e.getMessage());
        } finally {
            // This runs on every path, including the early returns. Close errors are swallowed so
            // they cannot replace the outcome already reported.
            if (response != null) {
                try { response.close(); } catch (Exception e) { /* ignore */ }
            }
        }
    }

    /**
     * Posted from the request thread; it ends the request and delivers the fix and the possibly
     * null new bias.
     */
    private void reportLocation(final LocationFix location, final BaroBias newBaroBias) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                if (log.isInfoEnabled()) {
                    log.info("determined location: %s (newBaroBias: %s)", location, newBaroBias);
                }

                // Same late-callback guard as reportFailure, so a cancelled or already-reported
                // request never reaches the listener.
                if (!running) {
                    log.warn("not running - late callback");
                    return;
                }
                running = false;

                if (TelemetryDispatcher.isEnabled()) {
                    // The bias goes into the telemetry as the object itself, unlike the request
                    // side, which maps it with mapBarometricBias.
                    TelemetryDispatcher.dispatch(buildRestResponse("LocationRS", "baro",
                                                                   entry("location", mapLocation(location)),
                                                                   entry("baroBias", newBaroBias)));

                    TelemetryDispatcher.dispatch(locationEvent(location, "skyhook_baro"));
                }

                if (listener != null) {
                    listener.onLocation(location, newBaroBias);
                }
            }
        });
    }

    /**
     * Only clears the flag and AuthManager's cache. The request thread is not interrupted, so its
     * eventual report finds running false and is dropped.
     */
    private void abortRequest() {
        setInstance(executor);

        if (!running) {
            return;
        }
        log.debug("aborting request");

        AuthManager.clearCache();
        running = false;
    }

    /**
     * Runs on the executor. It captures the scan contents and bias into final locals so the
     * request thread reads nothing shared.
     */
    private void startRequest(ScanSet scans, BaroBias bias, Collection<LocationFix> gpsHistory,
                              Collection<BaroReading> baroHistory, boolean probe,
                              final Map<String, ?> requestMap) {
        setInstance(executor);

        // A request made while another is in flight is ignored, not queued, and it produces no
        // callback.
        if (running) {
            log.warn("already running");
            return;
        }
        running = true;

        // Wall-clock milliseconds written into the request body.
        long now = System.currentTimeMillis();

        List<NetworkScanResult> wifis = scans.getWifis();
        List<CellMeasurement> cells = scans.getCells();
        LocationFix gps = scans.getPrimaryGps();
        final BaroReading baro = scans.getBaro();

        if (TelemetryDispatcher.isEnabled()) {
            TelemetryDispatcher.dispatch(buildRemoteRequestWithType("LocationRQ", "baro",
                                                                    entry("aps", toWifiScanMaps(wifis)),
                                                                    entry("cells", toCellMaps(cells)),
                                                                    entry("baro", mapBarometricReading(baro)),
                                                                    entry("baroBias", mapBarometricBias(bias)),
                                                                    entry("gps", mapLocation(gps)),
                                                                    entry("gpsHistory", mapLocations(gpsHistory)),
                                                                    entry("baroHistory", mapBarometricReadings(baroHistory))));
        }

        if (log.isDebugEnabled()) {
            // Baro and GPS are single optional values, so they are logged as counts of 0 or 1.
            log.debug("scan data: %d APs, %d cells, %d baro, %d gps", wifis.size(), cells.size(),
                      baro != null ? 1 : 0, gps != null ? 1 : 0);
            log.debug("gps history: %d, baro history: %d", gpsHistory.size(), baroHistory.size());
            log.debug("baro bias: " + bias);
        }

        // Only the primary GPS fix is sent: singletonOrEmpty turns a null fix into an empty list
        // instead of a list holding null.
        final String body = LocationXmlWriter.buildLocationRequest(NO_ADDRESS,
                                                                   new ScanSet(wifis, cells,
                                                                               singletonOrEmpty(gps),
                                                                               baro),
                                                                   bias, gpsHistory, baroHistory, now,
                                                                   0L, probe);

        // The blocking HTTP call runs on its own thread so the executor stays free to handle
        // cancel and the reports.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendRequest(body, baro, bias, requestMap);
            }
        }).start();
    }

    /**
     * Posted rather than run directly, so it takes effect after any requestLocation already
     * queued.
     */
    public void cancel() {
        executor.post(new Runnable() {
            @Override
            public void run() {
                abortRequest();
            }
        });
    }

    /**
     * Returns at once. The result arrives later through the listener, at most once per accepted
     * request.
     */
    public void requestLocation(final ScanSet scanSet, final BaroBias bias,
                                final Collection<LocationFix> gpsHistory,
                                final Collection<BaroReading> baroHistory,
                                final boolean probe, final Map<String, ?> params) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                startRequest(scanSet, bias, gpsHistory, baroHistory, probe, params);
            }
        });
    }
}
