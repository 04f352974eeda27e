/*
 * Static setter that stores the given WeatherRepository, named refreshHelper here, in a
 * WidgetRefreshBroadcaster's refreshHelper field.
 */
package com.bradania.tn.weather.services;

import weather.repository.WeatherRepository;

public final class WidgetRefreshBroadcasterFieldInjector {
  public static void setBroadcasterDependency(WidgetRefreshBroadcaster widgetRefreshBroadcaster,
      WeatherRepository refreshHelper) {
    widgetRefreshBroadcaster.refreshHelper = refreshHelper;
  }
}
