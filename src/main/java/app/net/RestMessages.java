/*
 * Builds map-shaped diagnostic events for REST and remote-service traffic with the helpers
 * inherited from MapHelpers. REST request and response events share the fields made by
 * buildRequestParams, with the response adding status code and elapsed time. Remote events are
 * wrapped under "remoteRequest" and "remoteResponse", and the convenience overloads fill in
 * defaults before funnelling into buildRemoteRequestMap or buildRemoteResponseMap.
 */
package app.net;

import app.config2.WpsStatus;
import app.diagnostics.MapHelpers;
import app.geo.Pair;

import java.util.Map;

public class RestMessages extends MapHelpers {

    public static Map<String, ?> buildRestRequest(String url, String method, Map<String, String> headers, String payload, 
            Long size, Long sizeOriginal, String encoding, Boolean background) {

        return timedEntry("restRequest", 
                buildRequestParams(url, method, headers, payload, size, sizeOriginal, encoding, background));
    }

    /**
     * The payload is stored under "intent", and encodingRatio comes from ratio applied to size and
     * sizeOriginal.
     */
    public static Map<String, Object> buildRequestParams(String url, String method, Map<String, String> headers, String payload, 
            Long size,  Long sizeOriginal, String encoding, Boolean background) {

        return toMap(
                entry("url", url),
                entry("method", method),
                entry("headers", headers),
                nonNullEntry("category", toCategory(background)),
                nonNullEntry("intent", payload),
                nonNullEntry("size", size),
                nonNullEntry("sizeOriginal", sizeOriginal),
                nonNullEntry("encodingRatio", ratio(size, sizeOriginal)),                
                nonNullEntry("encoding", encoding));                
    }
    
    /**
     * Maps null to null, true to "background" and false to "active".
     */
    public static String toCategory(Boolean background) {
        
        return background == null ? null : background ? "background" : "active";
    }

    /**
     * Reports a fixed HTTP code of 200 with no message and no wpsCode, adding the type as a "type"
     * entry through buildRemoteResponseWithType.
     */
    public static Map<String, ?> buildRestResponse(String service, String type, Pair<String, ?> ... attrs) {

        return buildRemoteResponseWithType(service, type, 200, null, 
                attrs);
    }

    /**
     * Reuses the request fields with a null background, so no category value is supplied, then
     * adds statusCode and elapsed.
     */
    public static Map<String, ?> buildRestResponseFull(String url, String method, int statusCode, 
            Map<String, String> headers, String payload, 
            Long size, Long sizeOriginal, String encoding, Long elapsed) {

        return timedEntry("restResponse", 
                putNonNull(
                        buildRequestParams(url, method, headers, payload, size, sizeOriginal, encoding, null),
                        entry("statusCode", statusCode),
                        nonNullEntry("elapsed", elapsed)));
    }

    public static Map<String, ?> buildRemoteRequest(final String service, Pair<String, ?> ... params) {

        return buildRemoteRequestMap(service, toMap(params));
    }

    public static Map<String, ?> buildRemoteResponse(final String service, final WpsStatus wpsCode, 
            Integer httpResponseCode, String responseMessage, Pair<String, ?> ... params) {

        return buildRemoteResponseMap(service, wpsCode, httpResponseCode, responseMessage, toMap(params));
    }

    /**
     * Same as buildRemoteResponse with neither an HTTP code nor a response message.
     */
    public static Map<String, ?> buildRemoteResponseBasic(final String service, final WpsStatus wpsCode, Pair<String, ?> ... params) {

        return buildRemoteResponse(service, wpsCode, null, null, params);
    }

    public static Map<String, ?> buildRemoteResponseMap(String name, WpsStatus code, Integer responseCode,
            String responseMessage, Map<String,Object> params) {

        // The base fields are name, wpsCode as a string, responseCode and responseMessage, the
        // message going through nonEmptyEntry; params are then merged in.
        return
                timedEntry("remoteResponse",
                        merge(toMap(
                                entry("name", name),
                                nonNullEntry("wpsCode", toStringOrNull(code)),
                                nonNullEntry("responseCode", responseCode),
                                nonEmptyEntry("responseMessage", responseMessage)),
                                params));
    }

    public static Map<String, ?> buildRemoteRequestWithType(final String service, 
            final String type,
            Pair<String, ?> ... params) {

        // The type is put into the params map here, and buildRemoteRequestMap then adds the name.
        return buildRemoteRequestMap(service, putNonNull(toMap(params), entry("type", type)));
    }

    public static Map<String, ?> buildRemoteRequestMap(String name, Map<String, Object> params) {

        return timedEntry("remoteRequest", putNonNull(params, entry("name", name)));
    }

    public static Map<String, ?> buildRemoteResponseWithType(final String service, final String type,
            final Integer httpResponseCode, final String responseMessage,
            final Pair<String, ?> ... params) {

        // Always passes a null wpsCode, so these responses carry only the HTTP code, message and
        // params.
        return buildRemoteResponseMap(service, 
                null, httpResponseCode, responseMessage, 
                putNonNull(toMap(params), entry("type", type)));
    }

}
