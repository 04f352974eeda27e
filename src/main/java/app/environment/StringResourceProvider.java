/*
 * Abstract lookup of strings by name. create() builds a ResourceStringProvider unless an instance
 * is held, which then derives one for the context.
 */
package app.environment;

import app.context.Context2;

public abstract class StringResourceProvider {
	private static StringResourceProvider instance = null;

	protected abstract StringResourceProvider withContext(Context2 context);

	public static StringResourceProvider create(Context2 context) {
		if (instance == null) {
			return new ResourceStringProvider(context);
		}
		return instance.withContext(context);
	}

	public abstract String getString(String id);
}
