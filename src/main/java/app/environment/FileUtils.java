package app.environment;

import java.io.File;

public class FileUtils {

	// Relative names are resolved against base when one is given
	public static File resolve(File base, String name) {
		// A null or empty name yields null. For example, base "/data/x" with "a.txt" gives
		// "/data/x/a.txt", while "/tmp/a" stays as given.
		if (name == null || name.isEmpty()) return null;
		File nameFile = new File(name);
		if (base == null || nameFile.isAbsolute()) {
			return nameFile;
		} else {
			return new File(base, name);
		}
	}
}
