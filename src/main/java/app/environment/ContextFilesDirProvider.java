package app.environment;

import android.content.Context;

import appcontext.AndroidFactory;
import appcontext.ContextSource;

import java.io.File;

public class ContextFilesDirProvider extends FilesDirProvider {
	private final Context context;


	public ContextFilesDirProvider(ContextSource context) {
		// Throws ClassCastException unless the source is an AndroidFactory.
		this.context = ((AndroidFactory) context).getContext();
	}

	@Override
	public File getFilesDir() {
		// Returns the app's private files directory from the wrapped context.
		return context.getFilesDir();
	}

	@Override
	protected FilesDirProvider withContext(ContextSource context) {
		return new ContextFilesDirProvider(context);
	}
}
