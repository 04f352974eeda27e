package network

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The HTTP client of the weather calls. The system property "weather.server" (e.g.
 * "http://127.0.0.1:8080") sends every call to that server instead, as
 * http://127.0.0.1:8080/<original host><original path>?<original query>.
 */
object HttpClientFactory {
    @JvmStatic
    fun create(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(Interceptor { chain ->
            val request = chain.request()
            // The forecast service asks every client for a User-Agent that names it.
            val builder = request.newBuilder().header("User-Agent", "com.bradania.tn.weather")
            val server = System.getProperty("weather.server")
            if (!server.isNullOrEmpty()) {
                val url = request.url
                val query = url.encodedQuery?.let { "?$it" } ?: ""
                builder.url("${server.trimEnd('/')}/${url.host}${url.encodedPath}$query")
            }
            chain.proceed(builder.build())
        })
        .build()
}
