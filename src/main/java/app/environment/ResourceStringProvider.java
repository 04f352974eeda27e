/*
 * Resolves string resources by name within the app's own package, using the package name and
 * Resources captured once from the Android context.
 */
package app.environment;

import android.content.Context;
import android.content.res.Resources;

import app.context.AndroidFactory;
import app.context.Context2;

public class ResourceStringProvider extends StringResourceProvider {
	private final String packageName;
	private final Resources resources;


	ResourceStringProvider(Context2 context) {
		Context androidContext = ((AndroidFactory) context).getContext();
		packageName = androidContext.getPackageName();
		resources = androidContext.getResources();
	}

	// Looks up a string resource by name, with dots mapped to underscores
	@Override
	public String getString(String name) {
		// Example: "weather.title" is looked up as the string resource weather_title; a null name
		// throws NullPointerException here.
		String resName = name.replace(".", "_");
		int resId = resources.getIdentifier(resName, "string", packageName);
		// getIdentifier returns 0 when no such resource exists, so a missing name yields null
		// instead of an exception.
		if (resId == 0) {
			return null;
		}
		return resources.getString(resId);
	}

	@Override
	protected StringResourceProvider withContext(Context2 context) {
		return new ResourceStringProvider(context);
	}
}
