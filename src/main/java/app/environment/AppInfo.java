/*
 * Abstract read-only view of the app's package data. create() returns a PackageAppInfo for the
 * given context unless an instance is held, in which case that instance derives one through
 * withContext.
 */
package app.environment;

import app.context.Context2;

import java.util.List;

public abstract class AppInfo {

	private static AppInfo instance = null;

	protected abstract AppInfo withContext(Context2 context);

	public static AppInfo create(Context2 context) {
		if (instance == null) {
			return new PackageAppInfo(context);
		}
		return instance.withContext(context);
	}

	public abstract String getPackageName();
	public abstract String getSharedUserId();
	public abstract List<String> getPermissions();
	public abstract Integer getTargetSdkVersion();
	public abstract String getVersionName();
	public abstract Integer getVersionCode();
}
