package app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** The binding of layout/activity_search_place_0 (the layout has no variables). */
public class SearchBinding extends SearchBaseBinding {
  public SearchBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
