package app.di;

import com.bradania.tn.weather.services.WidgetRefreshInjector;

import di.components.ComponentMarker;
import di.managers.RetainedComponents;
import di.managers.ServiceComponents;

/**
 * Contract for the app-level component: app and widget-refresh injection, plus the retained and
 * service builders.
 */
public abstract class ReceiverBase implements AppInjector, WidgetRefreshInjector,
        RetainedComponents.BuilderAccess,
        ServiceComponents.BuilderAccess,
        ComponentMarker {

}
