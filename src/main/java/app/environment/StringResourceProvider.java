package app.environment;

import appcontext.ContextSource;

public abstract class StringResourceProvider {
	private static StringResourceProvider instance = null;

	protected abstract StringResourceProvider withContext(ContextSource context);

	/**
	 * While no instance is set, each call builds a new ResourceStringProvider for the given
	 * context.
	 */
	public static StringResourceProvider create(ContextSource context) {
		if (instance == null) {
			return new ResourceStringProvider(context);
		}
		return instance.withContext(context);
	}

	public abstract String getString(String id);
}
