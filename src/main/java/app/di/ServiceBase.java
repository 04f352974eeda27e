package app.di;

import com.bradania.tn.weather.services.WeatherWidgetServiceInjector;

import di.components.ComponentMarker;
import di.types.ServiceComponentType;

/**
 * Contract for the service component; it injects the weather widget service.
 */
public abstract class ServiceBase implements WeatherWidgetServiceInjector, ServiceComponentType, ComponentMarker {
}
