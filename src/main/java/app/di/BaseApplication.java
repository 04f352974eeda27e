package app.di;

import android.app.Application;

import com.bradania.tn.weather.di.WeatherApp;

import di.components.Casts;
import di.components.ComponentOwner;
import di.managers.AppComponentHolder;
import di.managers.ComponentSupplier;
import di.modules.AppContextModule;

public abstract class BaseApplication extends Application implements ComponentOwner {
    /**
     * The supplier builds a new component each time it is called. When it is called is up to
     * AppComponentHolder.
     */
    private final AppComponentHolder componentManager = new AppComponentHolder(new ComponentSupplier() {
        @Override public Object get() {
            return DaggerAppComponent.builder()
                    .appModule(new AppContextModule(BaseApplication.this))
                    .build();
        }
    });

    public final AppComponentHolder getComponentManager() {
        return componentManager;
    }

    private boolean injected = false;

    /**
     * The flag makes repeat calls do nothing. It is set before inject runs, so an inject that
     * throws is not retried.
     */
    protected void injectIfNeeded() {
        if (!injected) {
            injected = true;
            ((AppInjector) generatedComponent()).inject((WeatherApp) Casts.cast(this));
        }
    }

    @Override public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    @Override public void onCreate() {
        // Injection runs before super.onCreate(), so injected state is ready for anything the base
        // class triggers.
        injectIfNeeded();
        super.onCreate();
    }
}
