// Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime, not served here):
// only the members the app calls. The app's mapper is found as <package>.DataBinderMapperImpl.
package androidx.databinding;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/** Binds a layout's views to its binding class through the app's DataBinderMapperImpl. */
public final class DataBindingUtil {
    private static final Map<String, DataBinderMapper> MAPPERS = new HashMap<>();

    private DataBindingUtil() {
    }

    /** Sets the activity's content to the layout and binds it. */
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.findViewById(android.R.id.content);
        return bind(content.getChildAt(0), layoutId);
    }

    /** Binds a view inflated from a data-binding layout (its tag names the layout). */
    public static <T extends ViewDataBinding> T bind(View root) {
        Object tag = root.getTag();
        if (!(tag instanceof String)) {
            throw new IllegalArgumentException("View is not a binding layout");
        }
        int layoutId = mapper(root.getContext()).getLayoutId((String) tag);
        if (layoutId == 0) {
            throw new IllegalArgumentException("View is not a binding layout. Tag: " + tag);
        }
        return bind(root, layoutId);
    }

    @SuppressWarnings("unchecked")
    private static <T extends ViewDataBinding> T bind(View root, int layoutId) {
        return (T) mapper(root.getContext()).getDataBinder(null, root, layoutId);
    }

    private static synchronized DataBinderMapper mapper(Context context) {
        String name = context.getPackageName() + ".DataBinderMapperImpl";
        DataBinderMapper mapper = MAPPERS.get(name);
        if (mapper == null) {
            try {
                mapper = (DataBinderMapper) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No binding mapper " + name, e);
            }
            MAPPERS.put(name, mapper);
        }
        return mapper;
    }
}
