/*
 * Abstract source of the app's files directory. create() builds a ContextFilesDirProvider unless
 * an instance is held, which then derives one for the context.
 */
package app.environment;

import app.context.Context2;

import java.io.File;

public abstract class FilesDirProvider {
	private static FilesDirProvider instance = null;

	protected abstract FilesDirProvider withContext(Context2 context);

	public static FilesDirProvider create(Context2 context) {
		if (instance == null) {
			return new ContextFilesDirProvider(context);
		}
		return instance.withContext(context);
	}

	public abstract File getFilesDir();
}
