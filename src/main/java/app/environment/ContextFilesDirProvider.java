/*
 * Supplies the files directory of the Android context behind a Context2, which must be an
 * AndroidFactory or the constructor's cast throws ClassCastException.
 */
package app.environment;

import android.content.Context;

import app.context.AndroidFactory;
import app.context.Context2;

import java.io.File;

public class ContextFilesDirProvider extends FilesDirProvider {
	private final Context context;


	public ContextFilesDirProvider(Context2 context) {
		this.context = ((AndroidFactory) context).getContext();
	}

	@Override
	public File getFilesDir() {
		return context.getFilesDir();
	}

	@Override
	protected FilesDirProvider withContext(Context2 context) {
		return new ContextFilesDirProvider(context);
	}
}
