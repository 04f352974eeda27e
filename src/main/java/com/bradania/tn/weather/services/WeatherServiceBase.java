/*
 * Base for the weather widget service that builds a generated component on first use through a
 * ServiceComponentManager and injects the service's fields in onCreate, before the inherited
 * onCreate runs. The component must implement WeatherWidgetServiceInjector and the instance must
 * be a WeatherWidgetService, since both casts are unchecked.
 */
package com.bradania.tn.weather.services;

import android.app.Service;

import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;
import dagger.hilt.android.internal.managers.ServiceComponentManager;

public abstract class WeatherServiceBase extends Service implements GeneratedComponentManager {

  // Generated Component management
  private final Object componentManagerLock = new Object();
  /**
   * Volatile, together with the lock, so only one manager is created and a thread that reads it
   * non-null sees it fully built.
   */
  private volatile ServiceComponentManager componentManager;

  WeatherServiceBase() {}

  public final ServiceComponentManager getComponentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {  // Double-checked locking
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  private boolean injected = false;

  protected void inject() {
    if (!injected) {
      // The flag is set before the injector call, so a repeated or re-entrant call does not inject
      // twice.
      injected = true;
      ((WeatherWidgetServiceInjector) generatedComponent()).injectWeatherWidgetService(
          UnsafeCasts.<WeatherWidgetService>unsafeCast(this));
    }
  }

  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }

  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }
}
