/*
 * Wraps one private SharedPreferences file named prefs, reached through the application context,
 * with typed save, read and clear helpers. Each write is committed synchronously, and each helper
 * does nothing, or returns null, when the context is null.
 */
package no.valritia.ntl;

import android.content.Context;
import android.content.SharedPreferences;

public class DataManager {

	private static final String PREFS_NAME = "prefs";
	public static final String LAST_CHECKED = "last_check";
	public static final String LAST_VERSION = "last_version";

	public static void clearPreference(Context c, String prefName) {
		if (c == null)
			return;

		SharedPreferences sp = c.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(prefName);
		editor.commit();
	}

	public static void saveStringPreference(Context c, String t, String prefName) {
		if (c == null)
			return;

		SharedPreferences sp = c.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Strings are trimmed both on save and on read, so leading or trailing whitespace is never
		// returned.
		editor.putString(prefName, t == null ? null : t.trim());
		editor.commit();
	}

	public static String getStringPreference(Context c, String prefName) {
		if (c == null)
			return null;

		SharedPreferences sp = c.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String t = sp.getString(prefName, null);
		return t == null ? null : t.trim();
	}

	public static void saveLongPreference(Context c, Long t, String prefName) {
		if (c == null)
			return;

		SharedPreferences sp = c.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// t must be non-null: putLong takes a primitive, so a null Long would fail on unboxing.
		editor.putLong(prefName, t);
		editor.commit();
	}

	public static Long getLongPreference(Context c, String prefName) {
		if (c == null)
			return null;
		SharedPreferences sp = c.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key reads as 0, which CheckAsyncTask and LoadService compare against as the
		// earliest time.
		return sp.getLong(prefName, 0);
	}

	public static void saveIntPreference(Context c, Integer t, String prefName) {
		if (c == null)
			return;

		SharedPreferences sp = c.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Same unboxing rule as saveLongPreference: t must not be null.
		editor.putInt(prefName, t);
		editor.commit();
	}

	public static Integer getIntPreference(Context c, String prefName) {
		if (c == null)
			return null;
		SharedPreferences sp = c.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key reads as 0.
		return sp.getInt(prefName, 0);
	}
}
