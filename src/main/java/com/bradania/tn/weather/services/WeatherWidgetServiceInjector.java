/*
 * Contract the component is cast to when WeatherServiceBase injects a WeatherWidgetService.
 */
package com.bradania.tn.weather.services;

public interface WeatherWidgetServiceInjector {
  void injectWeatherWidgetService(WeatherWidgetService weatherWidgetService);
}
