package no.valritia.ntl.utils;

import android.content.Context;

import java.io.File;

public class StorageUtils {

	/**
	 * The app's external files folder, or null where there is none.
	 */
	public static File getAppExternalDir(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir != null && !dir.exists() && !dir.mkdirs()) {
			return null;
		}
		return dir;
	}
}
