package com.bradania.tn.weather.ui.intro;

/**
 * Cast target for generatedComponent(); injects an IntroActivity's fields once per instance.
 */
public interface IntroActivityInjector {
  void injectIntroActivity(IntroActivity introActivity);
}
