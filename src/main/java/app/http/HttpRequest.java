/*
 * Builds and runs a single HTTPS GET request. The query map given at construction is URL-encoded
 * and appended to the base URL, headers collected through addHeader are set on the connection, and
 * execute returns the status code with the UTF-8 body. Headers are read only while execute sets up
 * the connection, so they must be added before it is called. Each execute opens its own connection
 * and closes it again.
 */
package app.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import app.rollouts.AppLogger;

public class HttpRequest {
    private final String baseUrl;
    private final Map<String, String> headers;
    private final Map<String, String> params;

    public HttpRequest(String baseUrl, Map<String, String> params) {
        this.baseUrl = baseUrl;
        this.params = params;
        this.headers = new HashMap<>();
    }

    /**
     * Joins entries as key=value with & in the map's iteration order. Only values are URL-encoded
     * as UTF-8, keys are appended as given, and a null value becomes empty, so {q="a b", n=null}
     * yields "q=a+b&n=".
     */
    private String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
        // no parameters: nothing to append to the URL
        if (!iter.hasNext()) {
            return "";
        }
        Map.Entry<String, String> first = iter.next();
        result.append(first.getKey()).append("=")
                .append(first.getValue() != null ? URLEncoder.encode(first.getValue(), "UTF-8") : "");

        while (iter.hasNext()) {
            Map.Entry<String, String> next = iter.next();
            result.append("&")
                    .append(next.getKey()).append("=")
                    .append(next.getValue() != null ? URLEncoder.encode(next.getValue(), "UTF-8") : "");
        }

        return result.toString();
    }

    private String appendParams(String url, Map<String, String> params) throws UnsupportedEncodingException {
        String encodedParams = encodeParams(params);
        if (encodedParams.isEmpty()) {
            return url;
        } else {
            if (url.contains("?")) {
                return url + (url.endsWith("&")
                        ? encodedParams
                        : "&" + encodedParams);
            } else {
                return url + "?" + encodedParams;
            }
        }
    }

    /**
     * Reads the whole stream as UTF-8 in 8192-char chunks until read returns -1. It does not close
     * the stream; execute does that in its finally block.
     */
    private String readStream(InputStream stream) throws IOException {
        Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        char[] buff = new char[8192];
        StringBuilder builder = new StringBuilder();

        int read;
        while ((read = reader.read(buff)) != -1) {
            builder.append(buff, 0, read);
        }

        return builder.toString();
    }

    public HttpResponse execute() throws IOException {
        InputStream inputStream = null;
        HttpsURLConnection urlConnection = null;
        String body = null;
        int responseCode;

        try {
            String urlString = appendParams(baseUrl, params);

            AppLogger.getInstance().info("GET Request URL: " + urlString);

            URL url = new URL(urlString);
            // The cast succeeds only for https URLs: an http base URL yields a plain
            // HttpURLConnection and a ClassCastException.
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("GET");

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                urlConnection.addRequestProperty(entry.getKey(), entry.getValue());
            }

            urlConnection.connect();
            responseCode = urlConnection.getResponseCode();

            // For error status codes HttpURLConnection.getInputStream throws an IOException.
            // execute then propagates that exception instead of returning an HttpResponse with the
            // code, and the finally block still disconnects.
            if ((inputStream = urlConnection.getInputStream()) != null) {
                body = readStream(inputStream);
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return new HttpResponse(responseCode, body);
    }

    public HttpRequest addHeader(String key, String value) {
        this.headers.put(key, value);
        return this;
    }
}
