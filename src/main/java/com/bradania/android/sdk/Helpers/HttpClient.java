package com.bradania.android.sdk.Helpers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The Wi-Fi care server calls: GET with query parameters and POST of a JSON body, each blocking
 * or with a callback. The system property "bradania.sdk.wifiscan" (scheme, host and port, e.g.
 * http://127.0.0.1:8080), when set, takes the place of the scheme, host and port of each URL so a
 * run or test reaches this machine.
 */
public final class HttpClient {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private HttpClient() {
    }

    private static HttpUrl url(String url, HashMap<String, String> params) {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        String server = System.getProperty("bradania.sdk.wifiscan");
        if (server != null && !server.isEmpty()) {
            HttpUrl local = HttpUrl.get(server);
            builder.scheme(local.scheme()).host(local.host()).port(local.port());
        }
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        return builder.build();
    }

    private static Request getRequest(String url, HashMap<String, String> params) {
        return new Request.Builder().url(url(url, params)).get().build();
    }

    private static Request postRequest(String url, String json) {
        return new Request.Builder().url(url(url, null)).post(RequestBody.create(json, JSON)).build();
    }

    public static Response get(String url, HashMap<String, String> params) throws IOException {
        return client.newCall(getRequest(url, params)).execute();
    }

    public static void get(String url, HashMap<String, String> params, Callback callback) {
        client.newCall(getRequest(url, params)).enqueue(callback);
    }

    /** The same GET under the name that WifiCareConfigWorker uses. */
    public static Response request(String url, HashMap<String, String> params) throws IOException {
        return get(url, params);
    }

    public static Response post(String url, String json) throws IOException {
        return client.newCall(postRequest(url, json)).execute();
    }

    public static void post(String url, String json, Callback callback) {
        client.newCall(postRequest(url, json)).enqueue(callback);
    }
}
