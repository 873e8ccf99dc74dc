/*
 * Host part, not app code: what an installer does before the app runs. DBManager keeps the app's
 * database in /data/data/<package>, as on a device, so the app folder is made fresh here.
 */
package net.ralrovo.host;

import java.io.File;

public class AppHost {
	public static final File APP_DIR = new File("/data/data/com.valvitra.mm_theft");

	public static void install() {
		delete(APP_DIR);
		if (!APP_DIR.mkdirs()) {
			throw new IllegalStateException("cannot make " + APP_DIR);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
