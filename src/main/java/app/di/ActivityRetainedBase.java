package app.di;

import di.components.ComponentMarker;
import di.managers.ActivityComponents;
import di.managers.RetainedComponents;
import di.types.RetainedComponentType;

/**
 * Contract for the retained component: it exposes the activity builder and the session lifecycle.
 */
public abstract class ActivityRetainedBase implements RetainedComponentType,
        ActivityComponents.BuilderAccess,
        RetainedComponents.LifecycleAccess,
        ComponentMarker {
}
