package com.bradania.tn.weather.ui.main;

/**
 * Cast target for generatedComponent(); injects a MainActivity's fields once per instance.
 */
public interface MainActivityInjector {
  void injectMainActivity(MainActivity mainActivity);
}
