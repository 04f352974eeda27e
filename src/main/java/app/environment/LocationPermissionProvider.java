package app.environment;

import appcontext.ContextSource;

public abstract class LocationPermissionProvider {
	private static LocationPermissionProvider instance = null;

	protected abstract LocationPermissionProvider withContext(ContextSource context);

	/**
	 * While no instance is set, each call builds a new ContextLocationPermission bound to the
	 * given context.
	 */
	public static LocationPermissionProvider create(ContextSource context) {
		if (instance == null) {
			return new ContextLocationPermission(context);
		}
		return instance.withContext(context);
	}

	public abstract boolean hasLocationPermission();
}
