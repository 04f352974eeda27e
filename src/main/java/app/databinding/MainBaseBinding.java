package app.databinding;

import android.view.View;
import android.widget.ProgressBar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;
import com.bradania.tn.weather.R;
import com.bradania.tn.weather.utils.CustomSwipeRefresher;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/** The binding of layout/activity_main: its views by id. */
public abstract class MainBaseBinding extends ViewDataBinding {
  public final View backgroundProgress;
  public final ProgressBar mainProgressBar;
  public final CustomSwipeRefresher swipeRefresher;
  public final ProgressBar progressIndicator;
  public final ViewPager2 viewPager;
  public final BottomNavigationView navigationBar;

  protected MainBaseBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
    this.backgroundProgress = root.findViewById(R.id.background_progress);
    this.mainProgressBar = root.findViewById(R.id.main_progress_bar);
    this.swipeRefresher = root.findViewById(R.id.swipe_refresher);
    this.progressIndicator = root.findViewById(R.id.progress_indicator);
    this.viewPager = root.findViewById(R.id.view_pager);
    this.navigationBar = root.findViewById(R.id.navigation_bar);
  }
}
