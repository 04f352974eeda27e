/*
 * Sends tiling requests on background threads. startWithOptions reads the requested radio types to
 * decide whether Wi-Fi and cellular data are included, zeroes the limit of any excluded kind, and
 * starts a TaskThread running a TilingRequest. That request builds its XML body on its own thread
 * and posts it to "/tiling" with a scan-type header. It reports the MaxRQSize parameter, rejects
 * non-200 statuses and error documents, and otherwise hands the parsed tiles to the callback.
 * Local failures reach onError with code -1, and a response that was obtained is closed in the
 * finally block.
 */
package tiling.cache;

import app.baro.BaroBias;

import app.config2.Task;

import app.config2.TaskThread;

import app.diagnostics.Logger2;

import app.geo.CollectionUtils;

import app.geo.XmlUtils;

import app.net.HttpResponse2;

import app.net.RequestUtils;

import app.remote.AuthManager;

import app.remote.LocationXmlWriter;

import app.remote.TilingXmlBuilder;

import app.scan2.ScanSet;

import app.time.Timestamp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import tiling.cache.TileInfo.RadioType;

/**
 * Sends tiling requests on a separate thread: builds the request body, sends the request and
 * parses the response. The outcome is reported to a {@link TilingCallback callback}.
 */
public final class TilingClient {
    private final Logger2 logger = Logger2.create("WPS.API.TilingClient");

    private final long apLimit;
    private final long cellularLimit;
    private final String endpoint;
    private final String clientId;
    private final TilingCallback callback;

    /**
     * Read before the lock is taken; while it is true, startWithOptions returns false without
     * starting a thread.
     */
    private volatile boolean stopped = false;

    private TaskThread requestThread = null;
    private TaskThread spareThread = null;

    /**
     * Create a {@code TilingClient} with a fixed quota for scans.
     */
    public TilingClient(long apLimit, long cellularLimit, String endpoint, String clientId,
                        TilingCallback callback) {
        this.apLimit = apLimit;
        this.cellularLimit = cellularLimit;
        this.endpoint = endpoint;
        this.clientId = clientId;
        this.callback = callback;
    }

    /**
     * Starts a tiling request on a separate {@link Thread}, see {@link #startWithOptions}.
     * <p>
     * Upon completion of the request, a {@link TilingCallback callback} is also sent back
     * describing the status of the result.
     *
     * @return whether the request was started
     */
    public boolean start(IndexedSnapshotCache snapshot, ScanSet scan, BaroBias baroBias, Long pressureId,
                         Set<RadioType> radioTypes, Boolean disable, boolean asBareTile) {
        // Passes null for the placeholder flag and both level bounds and false for a partial scan,
        // so the request carries the "full" scan type.
        return startWithOptions(snapshot, scan, baroBias, pressureId, radioTypes, disable, asBareTile, null, null, null, false);
    }

    public boolean startWithOptions(IndexedSnapshotCache snapshot, ScanSet scan,
                                    BaroBias baroBias, Long pressureId, Set<RadioType> radioTypes, Boolean disable,
                                    boolean asBareTile, Boolean insertPlaceholder,
                                    Integer minLevel, Integer maxLevel, boolean partialScan) {
        if (stopped) {
            return false;
        }

        synchronized (this) {
            // Wi-Fi is included if any requested type is AP, and cellular if any is GSM, UMTS, LTE
            // or NR. For {LTE} alone, the AP limit becomes 0 and the cellular limit is kept.
            boolean includeWifi = !CollectionUtils.intersection(radioTypes, RadioType.apOnly).isEmpty();
            boolean includeCellular = !CollectionUtils.intersection(radioTypes, RadioType.nonAp).isEmpty();

            // The endpoint fills the meta slot, which is sent as the Skyhook-Meta header when
            // non-empty, and clientId fills the label slot. When neither radio kind is requested,
            // an empty ScanSet replaces the scan.
            requestThread = new TaskThread(
                    new TilingRequest(snapshot,
                                              (includeWifi || includeCellular) ? scan : new ScanSet(),
                                              baroBias, pressureId, callback,
                                              (includeWifi ? apLimit : 0),
                                              (includeCellular ? cellularLimit : 0),
                                              radioTypes, disable, asBareTile, insertPlaceholder,
                                              minLevel,
                                              maxLevel,
                                              endpoint, clientId, partialScan));
            requestThread.start();

            // Returns true once the new thread is started; requestThread is simply reassigned and
            // any earlier thread keeps running.
            return true;
        }
    }

    private static final class TilingRequest implements Task {
        private final Logger2 logger = Logger2.create("WPS.API.TilingClient.TilingRQRunnable");

        /**
         * Building is deferred to call(), so the XML for the snapshot and scan is produced on the
         * request thread when run posts it, not on the starting thread.
         */
        final Callable<String> bodyBuilder;
        private final TilingCallback callback;
        private final XmlUtils parser;

        private final Set<RadioType> radioTypes;
        private final String meta;
        private final String label;
        private final boolean partial;

        /**
         * Create an instance ready to make a {@link #run request}.
         */
        TilingRequest(IndexedSnapshotCache cache, final ScanSet scan,
                      final BaroBias baroBias, final Long pressureId, final TilingCallback callback,
                      final long apLimit, final long cellularLimit, final Set<RadioType> radioTypes,
                      final Boolean disable, final boolean asBareTile, final Boolean insertPlaceholder,
                      Integer minLevel, Integer maxLevel, String meta, String label, boolean partial) {
            this.radioTypes = radioTypes;
            this.meta = meta;
            // Example: with no label, limits of 0 and 500, and radio types {LTE}, the budget of
            // 500 and count of 1 give "service"; with both limits at 0 the label would be "data".
            this.label = chooseLabel(label, apLimit + cellularLimit, radioTypes.size());
            this.partial = partial;
            this.bodyBuilder = new Callable<String>() {
                @Override
                public String call() {
                    return TilingXmlBuilder.buildTilingRequest(cache, scan, baroBias, pressureId,
                            apLimit, cellularLimit, radioTypes, disable, asBareTile, insertPlaceholder,
                            minLevel, maxLevel);
                }
            };
            this.callback = callback;
            this.parser = new XmlUtils();
        }

        /**
         * Extract the MaxRQSize from the Content-Encoding
         * @return Size limit in bytes or null if missing or invalid
         */
        private Integer parseMaxRqSize(String contentEncoding) {
            if (contentEncoding == null) {
                return null;
            }

            // The Content-Encoding value is split into named parameters and only MaxRQSize is
            // read; a missing header or parameter yields null.
            Map<String, String> map = RequestUtils.parseParams(contentEncoding);

            String maxRQSize = map.get("MaxRQSize");

            if (maxRQSize == null) {
                return null;
            }

            //and now, the parsing
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("received MaxRQSize: " + maxRQSize);
                }
                // A value that is not a plain decimal integer makes parseInt throw; this is logged
                // and treated as missing.
                return Integer.parseInt(maxRQSize);
            } catch (NumberFormatException e) {
                if (logger.isErrorEnabled()) {
                    logger.error("failed to parse MaxRQSize", e);
                }
                return null;
            }
        }

        /**
         * Chooses the label of the request.
         * @return the supplied label if not null; otherwise {@code "service"} for a positive
         * budget with at least one radio-type, else {@code "data"}
         */
        private static String chooseLabel(String label, long budget, long radioTypeCount) {
            // Grouped as label != null ? label : (budget > 0 && radioTypeCount > 0 ? "service" :
            // "data").
            return label != null
                    ? label : budget > 0 && radioTypeCount > 0
                        ? "service" : "data";
        }

        /**
         * @return the label for this request
         */
        private String getLabel() {
            return label;
        }

        private static boolean hasRootNamed(Document document, String name){
            // Only the document's first child node is inspected; a document with no children gives
            // false.
            Node root = document.getFirstChild();
            String nodeName = root != null ? root.getNodeName() : null;
            return root != null && name.equals(nodeName);
        }

        /**
         * Send the actual request.
         * <p>
         * The request body is built and posted, and the status code of the response checked. On
         * an exception, an abort or an error response, {@link TilingCallback#onError(int, String)}
         * is called. Otherwise the parsed tiles are passed to
         * {@link TilingCallback#onTilesReceived}.
         */
        @Override
        public void run() {
            HttpResponse2 response = null;
            try {
                // Taken before the request, so the barometric bias parsed from the response is
                // tied to the time the request began.
                Timestamp timestamp = Timestamp.now();

                Map<String, String> headers = RequestUtils.newCaseInsensitiveMap();
                headers.put("Skyhook-Scan-Type", partial ? "partial" : "full");
                String meta = this.meta;
                if (meta != null && !meta.isEmpty()) {
                    headers.put("Skyhook-Meta", this.meta);
                }

                // The body is built here on the request thread. An exception from building or
                // posting reaches the outer catch and is reported as onError(-1, ...).
                response = AuthManager.postXmlWithFlag("/tiling", getLabel(), headers,
                        bodyBuilder.call(), true);

                // Thread.interrupted also clears the interrupt flag. An interrupt during the post
                // is reported as code -1 with reason "aborted", and finally still closes the
                // response.
                if (Thread.interrupted()) {
                    logger.debug("aborted");
                    callback.onError(-1, "aborted");
                    return; // USAGE: finally invoked here
                }

                // MaxRQSize is reported before the status check, so error responses also deliver
                // it or report it as missing.
                Integer maxRqSize = parseMaxRqSize(response.getContentEncoding());

                if (maxRqSize != null) {
                    callback.onMaxRqSize(maxRqSize);
                } else {
                    callback.onMaxRqSizeMissing();
                }

                if (response.getStatusCode2() != HttpURLConnection.HTTP_OK) {
                    logger.error("TilingRQ failed with status code " + response.getStatusCode2());
                    // A non-200 status is passed through as the error code, with an empty reason.
                    callback.onError(response.getStatusCode2(), "");
                    return; // USAGE: finally invoked here
                }

                Document responseDocument = parser.parseDocument(response.getStream());

                // A 200 response whose root element yields text for an "error" child is still
                // treated as a failure, with code -1.
                if (XmlUtils.getSingleChildText(responseDocument.getDocumentElement(), "error") != null) {
                    logger.error("failed to parse response");
                    callback.onError(-1, "failed to parse response");
                    return;
                }

                try {
                    // AP tiles parsed with false go to fullOnly and AP tiles parsed with true go
                    // to partialsOnly. replace is whether the root is the true-flagged AP tile
                    // tag, and non-AP tiles parsed with false go to cellularReceived.
                    callback.onTilesReceived(TilingXmlBuilder.parseTiles(responseDocument, RadioType.apOnly, false),
                            TilingXmlBuilder.parseTiles(responseDocument, RadioType.apOnly, true),
                            hasRootNamed(responseDocument, TilingXmlBuilder.tileTagName(RadioType.AP, true)),
                            TilingXmlBuilder.parseTiles(responseDocument, RadioType.nonAp, false),
                            LocationXmlWriter.parseBarometricBias(responseDocument, timestamp),
                            radioTypes);
                } catch (Throwable t) {
                    // Anything thrown while parsing tiles or inside the callback is only logged,
                    // so the outer catch never reports it a second time through onError.
                    logger.error("exception occurred in onTilingRS callback", t);
                }
            } catch (Exception e) {
                // Only Exception is caught here, so Errors raised outside the inner try propagate
                // after finally runs.
                logger.error("tiling request failed", e);
                callback.onError(-1, "exception occurred: " + e);
            } finally {
                // Frees any resources immediately
                if (response != null) {
                    try {
                        // A failure to close is only logged as a warning, so it cannot replace the
                        // outcome already reported.
                        response.close();
                    } catch (Exception e) {
                        logger.warn("exception while closing response", e);
                    }
                }
            }
        }
    }
}
