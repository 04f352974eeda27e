/*
 * Reads the app's package data, including requested permissions, once into a PackageInfo, and
 * every getter answers from that snapshot. The Context2 must be an AndroidFactory, or the
 * constructor's cast throws ClassCastException.
 */
package app.environment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.platform.PackageQueries;

import app.context.AndroidFactory;
import app.context.Context2;

import java.util.Arrays;
import java.util.List;

public class PackageAppInfo extends AppInfo {

	private final PackageInfo packageInfo;

	PackageAppInfo(Context2 context) {
		android.content.Context androidContext = ((AndroidFactory) context).getContext();
		packageInfo = PackageQueries.getPackageInfo2(androidContext, PackageManager.GET_PERMISSIONS);
		// A missing PackageInfo becomes an exception at construction, so the getters can
		// dereference packageInfo without null checks.
		if (packageInfo == null) {
			throw new RuntimeException("package info not available");
		}
	}

	public String getPackageName() {
		return packageInfo.packageName;
	}

	@Override
	protected AppInfo withContext(Context2 context) {
		return new PackageAppInfo(context);
	}

	public List<String> getPermissions() {
		// A null permissions array becomes an empty list, so callers never receive null here.
		return packageInfo.requestedPermissions == null ? Arrays.<String>asList() : Arrays.asList(packageInfo.requestedPermissions);
	}

	public String getSharedUserId() {
		return packageInfo.sharedUserId;
	}

	public Integer getTargetSdkVersion() {
		return packageInfo.applicationInfo.targetSdkVersion;
	}

	public String getVersionName() {
		return packageInfo.versionName;
	}

	public Integer getVersionCode() {
		return packageInfo.versionCode;
	}
}
