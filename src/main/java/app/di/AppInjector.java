/*
 * Declares the single injection call that the application component must offer for WeatherApp.
 */
package app.di;

import com.bradania.tn.weather.di.WeatherApp;

public interface AppInjector {

    void inject(WeatherApp app);
}
