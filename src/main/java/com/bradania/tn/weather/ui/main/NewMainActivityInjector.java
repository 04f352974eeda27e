package com.bradania.tn.weather.ui.main;

/**
 * Cast target for generatedComponent(); injects a NewMainActivity's fields once per instance.
 */
public interface NewMainActivityInjector {
  void injectNewMainActivity(NewMainActivity newMainActivity);
}
