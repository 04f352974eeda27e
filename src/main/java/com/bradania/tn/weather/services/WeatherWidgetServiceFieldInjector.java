/*
 * Static setter that stores the given RemoteApi in a WeatherWidgetService's remoteAPI field.
 */
package com.bradania.tn.weather.services;

import weather.api.RemoteApi;

public final class WeatherWidgetServiceFieldInjector {
  public static void setWeatherWidgetDependency(WeatherWidgetService weatherWidgetService,
      RemoteApi remoteAPI) {
    weatherWidgetService.remoteAPI = remoteAPI;
  }
}
