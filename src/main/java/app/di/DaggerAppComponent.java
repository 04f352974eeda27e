/*
 * Builds the app's dependency graph as a tree of nested components. The application component owns
 * the network and repository bindings and hands out service and activity-retained builders. The
 * retained component hands out activity builders, and each activity component builds view-model
 * components through its factory. Every child keeps a reference to the application component and
 * reads its provider fields directly, so the app-level bindings reach the whole tree. Providers
 * are SwitchingProvider objects that pick what to build by an integer id and fetch a binding's
 * dependencies from other providers only when get() runs.
 */
package app.di;

import android.app.Activity;
import android.app.Service;

import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.bradania.tn.weather.di.WeatherApp;
import com.bradania.tn.weather.services.WeatherWidgetService;
import com.bradania.tn.weather.services.WeatherWidgetServiceFieldInjector;
import com.bradania.tn.weather.services.WidgetRefreshBroadcaster;
import com.bradania.tn.weather.services.WidgetRefreshBroadcasterFieldInjector;
import com.bradania.tn.weather.ui.intro.IntroActivity;
import com.bradania.tn.weather.ui.main.MainActivity;
import com.bradania.tn.weather.ui.main.NewMainActivity;
import com.bradania.tn.weather.ui.search.SearchPlaceActivity;

import weather.api.RemoteApi;

import com.google.common.collect.ImmutableMap;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.internal.LazyClassKeyMap;
import di.internal.Checks;
import di.internal.ProviderSource;
import di.internal.SingletonProvider;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import app.feature.FeatureGate;

import network.HttpClientFactory;
import network.RestSourceFactory;
import network.WeatherApiFactory;

import retrofit2.Retrofit;

import weather.repository.WeatherRepository;

import java.util.Map;

public final class DaggerAppComponent {

  /**
   * Returns a fresh builder; BaseApplication calls it from its component supplier.
   */
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {

    private Builder() {
    }

    /** @deprecated The module instance is only checked, never used by the component. */
    @Deprecated
    public Builder appModule(ApplicationContextModule appModule) {
      Checks.requireInstance(appModule);
      return this;
    }

    /**
     * Each call creates a new application component with its own provider fields; how often this
     * runs is decided by the manager in BaseApplication.
     */
    public ReceiverBase build() {
      return new AppComponentImpl();
    }
  }

  private static final class AppComponentImpl extends ReceiverBase {

    /**
     * Self-reference handed to every provider and child builder so that they can reach this
     * component's provider fields.
     */
    private final AppComponentImpl appComponent = this;

    /**
     * The four app-level providers form a chain: the repository needs the API, the API needs the
     * Retrofit source, and the source needs the HTTP client.
     */
    private ProviderSource<OkHttpClient> clientProvider;

    private ProviderSource<Retrofit> sourceProvider;

    private ProviderSource<RemoteApi> storeProvider;

    private ProviderSource<WeatherRepository> weatherRepositoryProvider;

    private AppComponentImpl() {

      initialize();

    }

    /**
     * Each id ties a field to one case in SwitchingProvider.get(). The providers read the other
     * fields only inside get(), so the assignment order here does not matter, but all four must be
     * set before any get(). The constructor ensures this by calling initialize() before it
     * returns.
     */
    private void initialize() {
      this.clientProvider = SingletonProvider.of(new SwitchingProvider<>(appComponent, 3));
      this.sourceProvider = SingletonProvider.of(new SwitchingProvider<>(appComponent, 2));
      this.storeProvider = SingletonProvider.of(new SwitchingProvider<>(appComponent, 1));
      this.weatherRepositoryProvider = SingletonProvider.of(new SwitchingProvider<>(appComponent, 0));
    }

    /**
     * Fills the broadcaster's dependency with the value from weatherRepositoryProvider and returns
     * the same object.
     */
    private WidgetRefreshBroadcaster injectBroadcaster(
        WidgetRefreshBroadcaster broadcaster) {
      WidgetRefreshBroadcasterFieldInjector.setBroadcasterDependency(broadcaster, weatherRepositoryProvider.get());
      return broadcaster;
    }

    /**
     * Sets no fields on WeatherApp; reaching this call still requires generatedComponent() to have
     * produced this component.
     */
    @Override
    public void inject(WeatherApp weatherApp) {
    }

    /**
     * Both builder methods return a new builder on each call, bound to this application component
     * so that whatever it builds can reach the app-level providers.
     */
    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      return new WeatherServiceComponentBuilder(appComponent);
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      return new ActivityRetainedComponentBuilder(appComponent);
    }

    @Override
    public void injectWidgetRefreshBroadcaster(WidgetRefreshBroadcaster broadcaster) {
      injectBroadcaster(broadcaster);
    }

    /**
     * Builds the app-level binding chosen by id. The cast to T is unchecked, so the id given in
     * initialize() must match the field's type parameter; otherwise a ClassCastException appears
     * where the caller uses the value.
     */
    private static final class SwitchingProvider<T> implements ProviderSource<T> {

      private final AppComponentImpl appComponent;

      private final int id;

      SwitchingProvider(AppComponentImpl appComponent, int id) {
        this.appComponent = appComponent;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Example: weatherRepositoryProvider.get() hits case 0, which asks storeProvider (case 1),
        // which asks sourceProvider (case 2), which asks clientProvider (case 3). Case 3 builds
        // the client with HttpClientFactory.create(), and each result flows back up until it
        // reaches the WeatherRepository constructor.
        switch (id) {
          case 0: // WeatherRepository
          return (T) new WeatherRepository(appComponent.storeProvider.get());

          case 1: // WeatherApi
          return (T) WeatherApiFactory.create(appComponent.sourceProvider.get());

          case 2: // RestSource
          return (T) RestSourceFactory.create(appComponent.clientProvider.get());

          case 3: // HttpClient
          return (T) HttpClientFactory.create();

          // An id without a case is a wiring mistake and fails at once, carrying the id in the
          // error.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Service-level component that reaches the app-level providers through the application component
   * it was built from.
   */
  private static final class ServiceComponentImpl extends ServiceBase {

    private final ServiceComponentImpl weatherServiceComponentImpl = this;

    private final AppComponentImpl appComponent;

    private ServiceComponentImpl(AppComponentImpl appComponent, Service serviceImplParam) {
      this.appComponent = appComponent;


    }

    /**
     * The widget service receives the RemoteApi from storeProvider directly, not the
     * WeatherRepository that wraps it.
     */
    private WeatherWidgetService injectService(WeatherWidgetService service) {
      WeatherWidgetServiceFieldInjector.setWeatherWidgetDependency(service, appComponent.storeProvider.get());
      return service;
    }

    @Override
    public void injectWeatherWidgetService(WeatherWidgetService service) {
      injectService(service);
    }
  }

  /**
   * Component for an activity's retained lifetime; it holds its own lifecycle provider and becomes
   * the parent of every activity component it builds.
   */
  private static final class ActivityRetainedComponentImpl extends ActivityRetainedBase {

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl = this;

    private final AppComponentImpl appComponent;

    private ProviderSource<ActivityRetainedLifecycle> sessionProvider;

    private ActivityRetainedComponentImpl(AppComponentImpl appComponent, SavedStateHandleHolder stateHandleHolder) {
      this.appComponent = appComponent;

      initialize(stateHandleHolder);

    }

    private void initialize(final SavedStateHandleHolder stateHandleHolder) {
      // The lifecycle provider is a field of this instance, so each retained component supplies
      // its own ActivityRetainedLifecycle rather than one shared across the app.
      this.sessionProvider = SingletonProvider.of(new SwitchingProvider<>(appComponent, activityRetainedComponentImpl, 0));
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return sessionProvider.get();
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // Each activity component receives this retained component as its parent and later passes it
      // on to the view-model builder.
      return new ActivityComponentBuilder(appComponent, activityRetainedComponentImpl);
    }

    private static final class SwitchingProvider<T> implements ProviderSource<T> {

      private final AppComponentImpl appComponent;

      private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

      private final int id;

      SwitchingProvider(AppComponentImpl appComponent, ActivityRetainedComponentImpl activityRetainedComponentImpl,
          int id) {
        this.appComponent = appComponent;
        this.activityRetainedComponentImpl = activityRetainedComponentImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // ActivityRetainedLifecycle
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Per-view-model component that exposes the map from view-model class to provider, which the
   * view-model factory reads.
   */
  private static final class ViewModelComponentImpl extends ViewModelBase {

    private final ViewModelComponentImpl viewModelComponentImpl = this;

    private final AppComponentImpl appComponent;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private ProviderSource<j9.WeatherViewModel> featureProvider;

    private ViewModelComponentImpl(AppComponentImpl appComponent,
        ActivityRetainedComponentImpl activityRetainedComponentImpl, SavedStateHandle savedState,
        ViewModelLifecycle viewModelModule) {
      this.appComponent = appComponent;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;

      initialize(savedState, viewModelModule);

    }

    private void initialize(final SavedStateHandle savedState, final ViewModelLifecycle viewModelModule) {
      // Unlike the app-level providers, this one is not wrapped in SingletonProvider.of, so each
      // get() constructs a new WeatherViewModel. The repository it receives comes from the
      // application component's weatherRepositoryProvider.
      this.featureProvider = new SwitchingProvider<>(appComponent, activityRetainedComponentImpl, viewModelComponentImpl, 0);
    }

    @Override
    public Map<Class<?>, Provider<ViewModel>> getHiltViewModelMap(
        ) {
      // Keys are class-name strings that LazyClassKeyMap exposes as Class keys. The single entry
      // maps the WeatherViewModel name to featureProvider, which is cast to a raw Provider to fit
      // the map's value type.
      return LazyClassKeyMap.of(ImmutableMap.<String, Provider<ViewModel>>of(ViewModelClassNames.featureClassName, (Provider) featureProvider));
    }

    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      // Returns an empty map because this component offers no assisted view-model factories.
      return ImmutableMap.of();
    }

    private static final class SwitchingProvider<T> implements ProviderSource<T> {

      private final AppComponentImpl appComponent;

      private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

      private final ViewModelComponentImpl viewModelComponentImpl;

      private final int id;

      SwitchingProvider(AppComponentImpl appComponent,
          ActivityRetainedComponentImpl activityRetainedComponentImpl,
          ViewModelComponentImpl viewModelComponentImpl, int id) {
        this.appComponent = appComponent;
        this.activityRetainedComponentImpl = activityRetainedComponentImpl;
        this.viewModelComponentImpl = viewModelComponentImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // j9.WeatherViewModel
          return (T) new j9.WeatherViewModel(appComponent.weatherRepositoryProvider.get());

          default: throw new AssertionError(id);
        }
      }
    }

    private static final class ViewModelClassNames {

      /**
       * Must stay equal to ActivityClassNames.featureClassName so that the activity's flag map
       * keeps an entry for this map's only key.
       */
      static String featureClassName = "j9.WeatherViewModel";

    }
  }

  /**
   * Activity-level component; it sets no fields on the four activities and is used to hand out the
   * view-model factory.
   */
  private static final class ActivityComponentImpl extends ActivityBase {

    private final ActivityComponentImpl activityComponentImpl = this;

    private final AppComponentImpl appComponent;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private ActivityComponentImpl(AppComponentImpl appComponent,
        ActivityRetainedComponentImpl activityRetainedComponentImpl, Activity activityParam) {
      this.appComponent = appComponent;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;


    }

    @Override
    public void injectNewMainActivity(NewMainActivity newMainActivity) {
    }

    @Override
    public void injectSearchPlaceActivity(SearchPlaceActivity searchPlaceActivity) {
    }

    @Override
    public void injectIntroActivity(IntroActivity introActivity) {
    }

    @Override
    public void injectMainActivity(MainActivity mainActivity) {
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // The flags and the builder are handed over together; a flag entry exists for each key that
      // getHiltViewModelMap() exposes.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getScreenFlags(), new ViewModelComponentBuilder(appComponent, activityRetainedComponentImpl));
    }

    /**
     * The value is read from FeatureGate.isEnabled() on every call, so each factory built by
     * getHiltInternalFactoryFactory() sees the gate's state at the moment it was built.
     */
    public Map<Class<?>, Boolean> getScreenFlags() {
      return LazyClassKeyMap.of(ImmutableMap.of(ActivityClassNames.featureClassName, FeatureGate.isEnabled()));
    }

    private static final class ActivityClassNames {

      static String featureClassName = "j9.WeatherViewModel";

    }
  }

  /**
   * Collects the SavedStateHandle and ViewModelLifecycle for one view model; build() checks both
   * with Checks.checkSet before creating the component under the captured parents.
   */
  private static final class ViewModelComponentBuilder implements dagger.hilt.android.internal.builders.ViewModelComponentBuilder {

    private final AppComponentImpl appComponent;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle module;

    private ViewModelComponentBuilder(AppComponentImpl appComponent,
        ActivityRetainedComponentImpl activityRetainedComponentImpl) {
      this.appComponent = appComponent;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;
    }

    @Override
    public ViewModelComponentBuilder savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = Checks.requireInstance(handle);
      return this;
    }

    @Override
    public ViewModelComponentBuilder viewModelLifecycle(ViewModelLifecycle module) {
      this.module = Checks.requireInstance(module);
      return this;
    }

    @Override
    public ViewModelBase build() {
      Checks.checkSet(savedStateHandle, SavedStateHandle.class);
      Checks.checkSet(module, ViewModelLifecycle.class);
      return new ViewModelComponentImpl(appComponent, activityRetainedComponentImpl, savedStateHandle, module);
    }
  }

  /**
   * Collects the Activity for one activity component; build() checks it with Checks.checkSet and
   * attaches the new component to the captured retained component.
   */
  private static final class ActivityComponentBuilder implements dagger.hilt.android.internal.builders.ActivityComponentBuilder {

    private final AppComponentImpl appComponent;

    private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

    private Activity activity;

    private ActivityComponentBuilder(AppComponentImpl appComponent,
        ActivityRetainedComponentImpl activityRetainedComponentImpl) {
      this.appComponent = appComponent;
      this.activityRetainedComponentImpl = activityRetainedComponentImpl;
    }

    @Override
    public ActivityComponentBuilder activity(Activity activity) {
      this.activity = Checks.requireInstance(activity);
      return this;
    }

    @Override
    public ActivityBase build() {
      Checks.checkSet(activity, Activity.class);
      return new ActivityComponentImpl(appComponent, activityRetainedComponentImpl, activity);
    }
  }

  private static final class ActivityRetainedComponentBuilder implements dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder {

    private final AppComponentImpl appComponent;

    private SavedStateHandleHolder stateHandleHolder;

    private ActivityRetainedComponentBuilder(AppComponentImpl appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public ActivityRetainedComponentBuilder savedStateHandleHolder(SavedStateHandleHolder stateHandleHolder) {
      this.stateHandleHolder = Checks.requireInstance(stateHandleHolder);
      return this;
    }

    @Override
    public ActivityRetainedBase build() {
      // savedStateHandleHolder() must be called first; otherwise the check fails here.
      Checks.checkSet(stateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedComponentImpl(appComponent, stateHandleHolder);
    }
  }

  /**
   * Builds service components bound to the application component it came from; build() checks with
   * Checks.checkSet that a service was supplied.
   */
  private static final class WeatherServiceComponentBuilder implements ServiceComponentBuilder {

    private final AppComponentImpl appComponent;

    private Service service;

    private WeatherServiceComponentBuilder(AppComponentImpl appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public WeatherServiceComponentBuilder service(Service service) {
      this.service = Checks.requireInstance(service);
      return this;
    }

    @Override
    public ServiceBase build() {
      Checks.checkSet(service, Service.class);
      return new ServiceComponentImpl(appComponent, service);
    }
  }
}
