/*
 * Abstract activity-level component type that combines the inject methods for the intro, main, new
 * main and search screens with the activity component and the entry point that supplies the
 * default view-model factory.
 */
package app.di;

import com.bradania.tn.weather.ui.intro.IntroActivityInjector;
import com.bradania.tn.weather.ui.main.MainActivityInjector;
import com.bradania.tn.weather.ui.main.NewMainActivityInjector;
import com.bradania.tn.weather.ui.search.SearchPlaceActivityInjector;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.internal.GeneratedComponent;

public abstract class ActivityBase implements IntroActivityInjector,
        MainActivityInjector,
        NewMainActivityInjector,
		SearchPlaceActivityInjector,
        ActivityComponent,
        DefaultViewModelFactories.ActivityEntryPoint,
        GeneratedComponent {

}
