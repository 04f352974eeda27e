/*
 * Reports location permission by asking the Android context unwrapped from a Context2, which must
 * be an AndroidFactory, whether the calling process or this app holds it.
 */
package app.environment;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.pm.PackageManager;

import app.context.AndroidFactory;
import app.context.Context2;

public class ContextLocationPermission extends LocationPermissionProvider {
	private final android.content.Context context;


	public ContextLocationPermission(Context2 context) {
		this.context = ((AndroidFactory) context).getContext();
	}

	private boolean isPermissionGranted(String permissionName) {
		return context.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	protected LocationPermissionProvider withContext(Context2 context) {
		return new ContextLocationPermission(context);
	}

	@Override
	public boolean hasLocationPermission() {
		// Either coarse or fine access is enough; fine access is checked only when coarse access
		// is denied.
		return isPermissionGranted(ACCESS_COARSE_LOCATION) ||
				isPermissionGranted(ACCESS_FINE_LOCATION);
	}
}
