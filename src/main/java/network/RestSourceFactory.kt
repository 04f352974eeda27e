package network

import app.weather.ApiUrls
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Retrofit over the client; every call passes its whole URL, the base is the forecast service. */
object RestSourceFactory {
    @JvmStatic
    fun create(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(ApiUrls.getForecastUrl())
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}
