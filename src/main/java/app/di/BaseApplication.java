/*
 * Application base that owns the application component through ApplicationComponentManager and
 * injects the app once, in onCreate, before Application's own onCreate runs. The running app must
 * be a WeatherApp, because injection casts this object to that type and any other class fails with
 * ClassCastException.
 */
package app.di;

import android.app.Application;

import com.bradania.tn.weather.di.WeatherApp;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

public abstract class BaseApplication extends Application implements GeneratedComponentManager {
    /**
     * The supplier builds a new component each time it is called. When it is called is up to
     * ApplicationComponentManager.
     */
    private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
        @Override public Object get() {
            return DaggerAppComponent.builder()
                    .appModule(new ApplicationContextModule(BaseApplication.this))
                    .build();
        }
    });

    public final ApplicationComponentManager getComponentManager() {
        return componentManager;
    }

    /**
     * Guards injectIfNeeded so that repeated calls inject only once.
     */
    private boolean injected = false;

    protected void injectIfNeeded() {
        if (!injected) {
            // The flag is set before injecting, so a re-entrant call made during injection does
            // not inject a second time; a failed injection also leaves the flag set.
            injected = true;
            ((AppInjector) generatedComponent()).inject((WeatherApp) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    @Override public void onCreate() {
        // Injecting before super.onCreate() means a subclass that calls super.onCreate() first
        // already has its fields set when its own code continues.
        injectIfNeeded();
        super.onCreate();
    }
}
