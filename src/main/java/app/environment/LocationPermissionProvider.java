/*
 * Abstract check for location permission. create() builds a ContextLocationPermission unless an
 * instance is held, which then derives one for the context.
 */
package app.environment;

import app.context.Context2;

public abstract class LocationPermissionProvider {
	private static LocationPermissionProvider instance = null;

	protected abstract LocationPermissionProvider withContext(Context2 context);

	public static LocationPermissionProvider create(Context2 context) {
		if (instance == null) {
			return new ContextLocationPermission(context);
		}
		return instance.withContext(context);
	}

	public abstract boolean hasLocationPermission();
}
