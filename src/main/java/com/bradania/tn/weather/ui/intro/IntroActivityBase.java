/*
 * Base for the intro activity that ties it to a generated activity component. A component manager
 * is built lazily. A listener registered in the constructor injects IntroActivity's fields once
 * the context is available. onCreate then prepares the SavedStateHandleHolder, which onDestroy
 * clears. Default ViewModel creation is routed through the component too. The component must
 * implement IntroActivityInjector and the instance must be an IntroActivity, as both casts are
 * unchecked.
 */
package com.bradania.tn.weather.ui.intro;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import base.BaseActivity;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;
import androidx.activity.contextaware.OnContextAvailableListener;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

public abstract class IntroActivityBase extends BaseActivity
    implements GeneratedComponentManager {

  // Generated Component management
  private final Object componentManagerLock = new Object();
  /**
   * Volatile, together with the lock, so only one manager is created and other threads see it
   * fully built.
   */
  private volatile ActivityComponentManager componentManager;
  /**
   * Stays null when the application is not a GeneratedComponentManager, which is why onDestroy
   * checks it.
   */
  private SavedStateHandleHolder activityComponentHelper;

  public final ActivityComponentManager getComponentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected ActivityComponentManager createComponentManager() {
    return new ActivityComponentManager(this);
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Wraps the inherited factory, passed as the delegate, so ViewModels can be created from the
    // activity's component.
    return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }

  // Inject
  private boolean injected = false;

  IntroActivityBase() {
    // Registered in the constructor so the listener is in place before the context becomes
    // available during creation.
    registerInjectionCallback();
  }

  private void registerInjectionCallback() {
    // Register a callback to inject the component.
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        inject();
      }
    });
  }

  private void injectIfNeeded(){
    if (getApplication() instanceof GeneratedComponentManager) {
      activityComponentHelper = getComponentManager().getSavedStateHandleHolder();
      if (activityComponentHelper.isInvalid()) {
        activityComponentHelper.setExtras(getCreationExtras());
      }
    }
  }

  protected void inject() {
    if (!injected) {
      // Set before the injector call, so a second context-available callback does not inject
      // again.
      injected = true;
      ((IntroActivityInjector) generatedComponent())
          .injectIntroActivity(UnsafeCasts.<IntroActivity>unsafeCast(this));
    }
  }

  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    injectIfNeeded();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (activityComponentHelper != null) {
      activityComponentHelper.clear();
    }
  }
}
