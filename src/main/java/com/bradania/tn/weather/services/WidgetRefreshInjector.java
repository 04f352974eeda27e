/*
 * Contract the component is cast to when WidgetRefreshReceiverBase injects a
 * WidgetRefreshBroadcaster.
 */
package com.bradania.tn.weather.services;

public interface WidgetRefreshInjector {
  void injectWidgetRefreshBroadcaster(WidgetRefreshBroadcaster widgetRefreshBroadcaster);
}
