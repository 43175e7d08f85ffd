/*
 * Keeps the running Application in a static field and caches the app_name string resource once
 * onCreate has run.
 */
package no.valritia.ntl;

import android.app.Application;

public class AppApplication extends Application {
	private static AppApplication instance;

	public static String APP_NAME = "";

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		APP_NAME = getString(R.string.app_name);

	}

	public static AppApplication getInstance() {
		return instance;
	}

}
