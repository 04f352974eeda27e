package app.databinding;

import android.view.View;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.bradania.tn.weather.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/** The binding of layout/activity_new_main: its views by id. */
public abstract class NavBaseBinding extends ViewDataBinding {
  public final BottomNavigationView navigation;

  protected NavBaseBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
    this.navigation = root.findViewById(R.id.navigation);
  }
}
