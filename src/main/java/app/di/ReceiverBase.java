/*
 * Abstract application-level component type that combines app and widget-broadcaster injection
 * with entry points for building activity-retained and service components.
 */
package app.di;

import com.bradania.tn.weather.services.WidgetRefreshInjector;

import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponent;

public abstract class ReceiverBase implements AppInjector, WidgetRefreshInjector,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
        ServiceComponentManager.ServiceComponentBuilderEntryPoint,
        GeneratedComponent {

}
