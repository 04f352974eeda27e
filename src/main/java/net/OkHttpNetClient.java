/*
 * Implements HttpClient on OkHttp: sends a JSON body by POST and turns the outcome into a
 * NetResponse. One OkHttpClient is built in the constructor with fixed timeouts and reused for
 * each call. post appends any params as query parameters, logs the URL and body, then executes the
 * call synchronously. Exceptions from the call are logged and returned as an error NetResponse
 * instead of propagating.
 */
package net;

import com.bradania.android.sdk.Public.EDebug;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class OkHttpNetClient implements HttpClient {
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private OkHttpClient client;

    public OkHttpNetClient() {
        initClient();
    }

    private void initClient() {
        // The guard makes initClient build the client only once.
        if (this.client != null) {
            return;
        }
        // callTimeout bounds the whole call, while the connect, write and read limits apply to
        // each phase.
        this.client = new OkHttpClient.Builder().callTimeout(60L, TimeUnit.SECONDS).connectTimeout(10L, TimeUnit.SECONDS).writeTimeout(10L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();
    }

    @Override
    public NetResponse post(String url, HashMap<String, String> params, String body) {
        try {
            if (params != null) {
                if (!params.isEmpty()) {
                    HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder(url);
                    for (String key : params.keySet()) {
                        urlBuilder.addQueryParameter(key, params.get(key));
                    }
                    url = urlBuilder.build().toString();
                }
            }
        } catch (Exception e) {
            // If building the query fails, the error is logged and the original URL is kept, so
            // the request is still attempted.
            EDebug.l(e);
        }
        // Request.Builder.url throws for a malformed URL, and this line sits outside both try
        // blocks, so that exception reaches the caller.
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON_MEDIA_TYPE, body)).build();
        EDebug.l("NetHelper::POST URL: " + url);
        EDebug.l("NetHelper::POST BODY: " + body);
        try {
            Response response = this.client.newCall(request).execute();
            // Any HTTP status, including 4xx and 5xx, yields the body-and-code form; only
            // exceptions give the error form.
            return new NetResponse(response.body().string(), response.code());
        } catch (Exception e) {
            EDebug.l(e);
            return new NetResponse(e.getMessage());
        }
    }
}
