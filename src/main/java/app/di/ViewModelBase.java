package app.di;

import di.components.ComponentMarker;
import di.types.ViewModelComponentType;
import di.viewmodel.ViewModelMaps;

/**
 * Contract for the view-model component; it exposes the map of view-model providers.
 */
public abstract class ViewModelBase implements ViewModelComponentType,
        ViewModelMaps.MapEntryPoint,
        ComponentMarker {

}
