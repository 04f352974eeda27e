package app.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.Button;
import android.widget.ProgressBar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import com.bradania.tn.weather.R;

/** The binding of layout/activity_search_place: its views by id. */
public abstract class SearchBaseBinding extends ViewDataBinding {
  public final Button backButton;
  public final EditText searchView;
  public final RecyclerView searchRecycler;
  public final ProgressBar progressIndicator;

  protected SearchBaseBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
    this.backButton = root.findViewById(R.id.back_button);
    this.searchView = root.findViewById(R.id.search_view);
    this.searchRecycler = root.findViewById(R.id.search_recycler);
    this.progressIndicator = root.findViewById(R.id.progress_indicator);
  }
}
