/*
 * Stores scheduled bridge calls and arms an alarm for each. An add request inserts a scheduler
 * row, records which page variable each inner bridge reads, and sets a wake-up alarm at the start
 * time; a delete request removes a row. Variable names are fetched asynchronously from
 * MainActivity and written into the row by position, where the GPS and request helpers later look
 * them up by the scheduler's progress.
 */
package no.valritia.ntl.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Random;

import no.valritia.ntl.MainActivity;
import no.valritia.ntl.R;
import no.valritia.ntl.bridge.Bridge;
import no.valritia.ntl.utils.LocalStoreUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSchedulerHelper extends IHelper {
	
	static long time = System.currentTimeMillis();
	private static MSchedulerHelper instance;
	
	public static final String WHERE_KEY = "where";
	public static final String VARIABLE_KEY = "variable";
	
	public static MSchedulerHelper getInstance(Context context) {
		baseContext = context;
		if (instance == null) {
			instance = new MSchedulerHelper();
		}
		return instance;
	}
	private MSchedulerHelper() {
		dbHelper = LocalStoreUtils.getInstance(baseContext);
	}
	
	private LocalStoreUtils dbHelper;
	@Override
	public void doAction(Bridge b, long id) {
		// Creating the table on every call lets add and delete work before anything else has made
		// it.
		dbHelper.createSchedulerTable();
		if ("add".equals(b.getAction())) {
			long inserted = dbHelper.insertSchedulerBridgeIntoTable(b);
			log("inserted = " + inserted);
			try {
				checkBridgesVariables(b, inserted);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			AlarmManager am = (AlarmManager) baseContext.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(baseContext.getString(R.string.scheduler_broadcast_action));
			intent.putExtra("extra_id", inserted);
			// A random request code gives each alarm its own PendingIntent, so FLAG_UPDATE_CURRENT
			// does not overwrite the extra_id of another pending schedule.
			PendingIntent pIntent = PendingIntent.getBroadcast(baseContext, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// start is read as epoch milliseconds; RTC_WAKEUP fires at that wall-clock time even
			// while the device sleeps.
			am.set(AlarmManager.RTC_WAKEUP, Long.parseLong(b.getQuerysMap().get("start")), pIntent);
		} else if ("delete".equals(b.getAction())) {
			log("deleted " + dbHelper.deleteSchedulerBridgeFromTable(b));
		}
	}
	
	/**
	 * bridges holds a JSON array of bridge strings with ampersands written as %26. Entries naming
	 * val, request or show_pins get their window variable fetched; others leave no value at their
	 * index. pos is copied so the later callback stores under its own bridge's index.
	 */
	public void checkBridgesVariables(Bridge main, final long id) throws JSONException {
		JSONArray jArray = new JSONArray(main.getQuerysMap().get("bridges").replace("%26", "&"));
		for (int i=0; i<jArray.length(); i++) {
			Bridge b = Bridge.getBridge(jArray.getString(i));
			String varName;
			String where;
			if (b.getQuerysMap().containsKey("val")) {
				varName = "window."+b.getQuerysMap().get("val");
				if (!TextUtils.isEmpty(b.getQuerysMap().get(WHERE_KEY))) {
					where = "window."+b.getQuerysMap().get(WHERE_KEY);
				} else {
					where = "\"\"";
				}
			} else if (b.getQuerysMap().containsKey("request")) {
				varName = "window."+b.getQuerysMap().get("request");
				where = null;
			} else if (b.getQuerysMap().containsKey("show_pins")) {
				varName = "window."+b.getQuerysMap().get("show_pins");
				where = null;
			} else {
				continue;
			}
			final int pos = i;
			try {
				((MainActivity)baseContext).getVariable(varName, where, new UniversalJSCallback() {
					
					@Override
					public void onVariableGot(String varName, String where) {
						try {
							JSONObject j = new JSONObject();
							if (!TextUtils.isEmpty(varName)) {
								j.put(VARIABLE_KEY, varName);
							}
							if (!TextUtils.isEmpty(where)) {
								// Only the sql field of the where JSON is stored; text that fails
								// to parse drops the whole entry.
								j.put(WHERE_KEY, new JSONObject(where).getString("sql"));
							}
							dbHelper.putVariableValue(j.toString(), id, pos);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean checkPermissions() {
		return true;
	}
}
