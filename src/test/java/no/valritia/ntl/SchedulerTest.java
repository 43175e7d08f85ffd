/*
 * Exercises the scheduler bridge end to end under Robolectric: a page link adds a schedule, the
 * test fires the alarm it set and runs the started services until the stored last answer appears.
 * The helpers read the scheduler table through LocalStoreUtils and use only its first row, so each
 * test relies on holding a single schedule.
 */
package no.valritia.ntl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.database.Cursor;
import android.net.Uri;

import no.valritia.ntl.utils.LocalStoreUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

	/**
	 * Returns the cursor positioned on the first stored schedule, or null when the table is empty;
	 * the delete test uses that null.
	 */
	private static Cursor schedule(MainActivity activity) {
		Cursor cursor = LocalStoreUtils.getInstance(activity).getAllSchedulers();
		return cursor.moveToFirst() ? cursor : null;
	}

	/**
	 * Expects a stored schedule, since it reads from the row that schedule returns.
	 */
	private static String lastResult(MainActivity activity) {
		Cursor row = schedule(activity);
		return row.getString(row.getColumnIndex("result_of_last_bridges"));
	}

	/**
	 * Adds a schedule ten minutes long (end is start plus 600000 ms) with a one-minute period; the
	 * bridges array is URL-encoded so its quotes, commas and ampersands stay one parameter.
	 * Returns the script the app loaded last in reply.
	 */
	private static String add(MainActivity activity, long start, String bridges) {
		TestApp.click(activity, "bridge://scheduler/add?type=T&start=" + start + "&end=" + (start + 600000)
				+ "&period=60000&bridges=" + Uri.encode(bridges));
		return TestApp.lastLoaded(activity);
	}

	@Test
	public void theAlarmRunsTheBridgesInTurnAndStoresTheLastAnswer() throws Exception {
		MainActivity activity = TestApp.launch();
		long start = System.currentTimeMillis();
		add(activity, start, "[\"bridge://application/get_app_version?cid=1\",\"bridge://is_available/camera?cid=2\"]");
		AlarmManager alarms = activity.getSystemService(AlarmManager.class);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The first alarm is set for the start time itself.
		assertEquals(start, alarm.getTriggerAtMs());

		// Firing the alarm's PendingIntent stands in for the alarm going off.
		alarm.operation.send();
		// the receiver starts the service, each answer wakes the receiver for the next bridge
		for (int i = 0; i < 200 && !lastResult(activity).contains("is_available"); i++) {
			TestApp.runServices();
			Thread.sleep(10);
		}
		assertEquals("bridge:{\"api\": \"is_available\", \"action\": \"camera\", \"result\": {\"is_available\":true}, \"cid\":2}",
				lastResult(activity));
		// After both bridges ran, progress is back at 0, so the next run starts again from the
		// first bridge.
		assertEquals(0, schedule(activity).getInt(schedule(activity).getColumnIndex("progress")));
		// The next alarm is one period, 60000 ms, after the start.
		assertEquals(start + 60000, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void aScheduleWithACountRunsWithinIt() throws Exception {
		MainActivity activity = TestApp.launch();
		long start = System.currentTimeMillis();
		TestApp.click(activity, "bridge://scheduler/add?type=T&start=" + start + "&end=" + (start + 600000) + "&period=60000&count=2&bridges="
				+ Uri.encode("[\"bridge://application/get_app_version?cid=1\"]"));
		shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
		for (int i = 0; i < 200 && !lastResult(activity).contains("get_app_version"); i++) {
			TestApp.runServices();
			Thread.sleep(10);
		}
		assertTrue(lastResult(activity).contains("get_app_version"));
	}

	@Test
	public void addKeepsThePageVariablesOfItsBridgesAndDeleteRemovesIt() throws Exception {
		MainActivity activity = TestApp.launch();
		String call = add(activity, System.currentTimeMillis() + 60000,
				"[\"bridge://LocalStore/select?object=people%26val=rows%26where=filter\"]");
		// Adding a bridge that names a page variable makes the app ask the page for it through
		// getVariable on window.rows.
		assertTrue(call, call.contains("getVariable(window.rows,"));
		TestApp.answerVariable(activity, "[]", "{\"sql\":\"age > 3\"}");
		JSONObject values = new JSONObject(schedule(activity).getString(schedule(activity).getColumnIndex("variable_values")));
		// The answered value and where clause are kept under the bridge's index in the array, here
		// "0".
		assertEquals("{\"variable\":\"[]\",\"where\":\"age > 3\"}", values.getJSONObject("0").toString());

		TestApp.click(activity, "bridge://scheduler/delete?type=T");
		assertNull(schedule(activity));
	}
}
