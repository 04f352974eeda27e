/*
 * Contract the component is cast to when SearchPlaceActivityBase injects a SearchPlaceActivity.
 */
package com.bradania.tn.weather.ui.search;

public interface SearchPlaceActivityInjector {
  void injectSearchPlaceActivity(SearchPlaceActivity searchPlaceActivity);
}
