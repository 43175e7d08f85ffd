package no.valritia.ntl.utils;

import android.content.Context;

import java.io.File;

public class StorageUtils {

	/**
	 * The app's external files folder (Android makes it), or null where there is none.
	 */
	public static File getAppExternalDir(Context context) {
		// Null while shared storage is unavailable, so callers must check it before building paths
		// on it.
		return context.getExternalFilesDir(null);
	}
}
