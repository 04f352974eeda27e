package network

import retrofit2.Retrofit
import weather.api.RemoteApi

object WeatherApiFactory {
    @JvmStatic
    fun create(source: Retrofit): RemoteApi = source.create(RemoteApi::class.java)
}
