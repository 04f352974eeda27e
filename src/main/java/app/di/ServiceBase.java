/*
 * Abstract service-level component type that adds widget-service injection to the service
 * component interface.
 */
package app.di;

import com.bradania.tn.weather.services.WeatherWidgetServiceInjector;

import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.internal.GeneratedComponent;

public abstract class ServiceBase implements WeatherWidgetServiceInjector, ServiceComponent, GeneratedComponent {
}
