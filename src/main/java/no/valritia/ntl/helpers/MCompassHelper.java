/*
 * Computes a compass heading from accelerometer and magnetic-field readings and reports it to the
 * bridge as JSON through postMessage, either once after a short delay or repeatedly on a timer.
 * Two listeners write into a shared direction array: slot 1 for the one-shot request and slot 0
 * for periodic reports. Timer tasks read that array on the Timer thread and shift negative angles
 * into 0–360. sensorManager and pm are initialized from the static baseContext during
 * construction, so getInstance sets baseContext before creating the instance.
 */
package no.valritia.ntl.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import no.valritia.ntl.R;
import no.valritia.ntl.bridge.Bridge;

public class MCompassHelper extends IHelper
{

	private static MCompassHelper instance = null;
	private Timer timer, frequencyTimer;
	private OnceTimerTask timerTask;
	private FrequencyTimerTask frequencyTimerTask;
	/**
	 * Rounded azimuth in degrees, from −180 to 180. Index 0 is written by frequencyEventListener
	 * and index 1 by sensorEventListener.
	 */
	final float[] direction = new float[2];
	private final static String resultJson = "{\"magnetic_heading\" : %s} ";
	/**
	 * Both listeners share accelData, magnetData, rotationMatrix and orientationData, so a reading
	 * taken by one also feeds the other.
	 */
	SensorEventListener sensorEventListener = new SensorEventListener()
	{
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			int sensorType = event.sensor.getType();
			if (sensorType == Sensor.TYPE_ACCELEROMETER)
				accelData = event.values.clone();

			if (sensorType == Sensor.TYPE_MAGNETIC_FIELD)
				magnetData = event.values.clone();

			// The boolean result is ignored, so orientation is computed from whatever the matrix
			// holds, including the zeroed sensor arrays before the first events arrive.
			SensorManager.getRotationMatrix(rotationMatrix, null, accelData, magnetData);

			SensorManager.getOrientation(rotationMatrix, orientationData);

			// orientationData[0] is the azimuth in radians; −1.5708 rounds to −90.
			direction[1] = Math.round(Math.toDegrees(orientationData[0]));
		}
	};
	SensorEventListener frequencyEventListener = new SensorEventListener()
	{
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			int sensorType = event.sensor.getType();
			if (sensorType == Sensor.TYPE_ACCELEROMETER)
				accelData = event.values.clone();

			if (sensorType == Sensor.TYPE_MAGNETIC_FIELD)
				magnetData = event.values.clone();

			SensorManager.getRotationMatrix(rotationMatrix, null, accelData, magnetData);

			SensorManager.getOrientation(rotationMatrix, orientationData);

			direction[0] = Math.round(Math.toDegrees(orientationData[0]));
			
		}
	};
	/**
	 * Field initializers run inside the constructor, so baseContext must already be set when the
	 * instance is created.
	 */
	private final SensorManager sensorManager = (SensorManager) baseContext.getSystemService(Context.SENSOR_SERVICE);

	private float[] rotationMatrix = new float[16];
	private float[] accelData = new float[3];
	private float[] magnetData = new float[3];
	private float[] orientationData = new float[3];

	public static MCompassHelper getInstance(Context context)
	{
		baseContext = context;
		if (instance == null)
		{
			instance = new MCompassHelper();
		}

		return instance;
	}

	private MCompassHelper()
	{

	}

	PackageManager pm = baseContext.getPackageManager();

	/**
	 * Registers the one-shot listener, replaces any pending one-shot timer, and reports once after
	 * 100 ms. Without a compass feature it posts error 7002 instead.
	 */
	public void getCurrentHeading(String cid, long sc_id)
	{
		// check for compass
		if ((baseContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)))
		{
			log("getCurrentHeading");
			sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
			sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);

			if (timer != null)
				dropTimer(timerTask, timer);

			timerTask = new OnceTimerTask(cid, sc_id);
			timer = new Timer();
			// The report uses whatever direction[1] holds after 100 ms; if no event has arrived
			// yet, that is the previous value, or 0 on the first call.
			timer.schedule(timerTask, 100);
		}
		else
		{
			String cid_json = "";
			if (cid != null)
				cid_json = ", \"cid\":" + cid;
			String errorJson = String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}", "compass", "current_heading", 7002, "Compass is not available on user's device",
					cid_json);
			postMessage(errorJson, sc_id);
		}
	}

	/**
	 * timeInterval is in seconds: the first report comes after 1 s, then every timeInterval*1000
	 * ms. A value of 0 or less makes Timer.schedule throw IllegalArgumentException.
	 */
	public void getCurrentHeadingFrequency(int timeInterval, String cid, long sc_id)
	{
		if (pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS))
		{
			log("getCurrentHeadingFrequency");
			sensorManager.registerListener(frequencyEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
			sensorManager.registerListener(frequencyEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);

			if (frequencyTimer != null)
				dropTimer(frequencyTimerTask, frequencyTimer);

			frequencyTimerTask = new FrequencyTimerTask(cid, sc_id);
			frequencyTimer = new Timer();
			frequencyTimer.schedule(frequencyTimerTask, 1000, timeInterval * 1000);
		}
		else
		{
			String cid_json = "";
			if (cid != null)
				cid_json = ", \"cid\":" + cid;
			String errorJson = String.format("bridge:{\"api\": \"%s\", \"action\": \"%s\", \"error\": {\"code\":%d, \"message\":\"%s\"}%s}", "compass", "current_heading", 7002, "Compass is not available on user's device",
					cid_json);
			postMessage(errorJson, sc_id);
		}

	}

	/**
	 * A cancelled Timer cannot be rescheduled, which is why callers create a new Timer each time.
	 */
	private void dropTimer(TimerTask timerTask, Timer timer)
	{
		if (timerTask != null)
		{
			timerTask.cancel();
		}
		if (timer != null)
		{
			timer.cancel();
			timer.purge();
		}
	}

	/**
	 * Stops only periodic reporting; the one-shot listener and timer are unaffected.
	 */
	public void stopRetrievingData()
	{
		// drop frequency timer!
		dropTimer(frequencyTimerTask, frequencyTimer);
		sensorManager.unregisterListener(frequencyEventListener);
	}

	public void unregisterListeners()
	{
		sensorManager.unregisterListener(sensorEventListener);
		sensorManager.unregisterListener(frequencyEventListener);
	}

	private class FrequencyTimerTask extends TimerTask
	{

		private String cid;
		long sc_id;

		public FrequencyTimerTask(String cid, long sc_id)
		{
			super();
			this.cid = cid;
			this.sc_id = sc_id;

		}

		@Override
		public void run()
		{
			String cid_json = "";
			if (cid != null)
				cid_json = ", \"cid\":" + cid;

			final String str = "bridge:{\"api\": \"%s\", \"action\": \"%s\", \"result\": %s}";
			// %s formats the float, so −90 becomes "270.0" and 45 stays "45.0".
			String json = String.format(resultJson, direction[0] < 0 ? 360 + direction[0] : direction[0]);

			String result = String.format(str, "compass", "current_heading", json + cid_json);
			postMessage(result, sc_id);
		}

	}

	private class OnceTimerTask extends TimerTask
	{

		private String cid;
		private long sc_id;

		public OnceTimerTask(String cid, long sc_id)
		{
			super();
			this.cid = cid;
			this.sc_id = sc_id;
		}

		@Override
		public void run()
		{
			String cid_json = "";

			if (cid != null)
				cid_json = ", \"cid\":" + cid;

			final String str = "bridge:{\"api\": \"%s\", \"action\": \"%s\", \"result\": %s}";
			String json = String.format(resultJson, direction[1] < 0 ? 360 + direction[1] : direction[1]);

			String result = String.format(str, "compass", "current_heading", json + cid_json);
			postMessage(result, sc_id);
			// Unregisters its listener and cancels its own timer, so each getCurrentHeading call
			// produces exactly one message.
			sensorManager.unregisterListener(sensorEventListener);

			dropTimer(this, timer);
		}

	}

	/**
	 * "frequency" takes precedence over "status", and the value of "status" is never examined. A
	 * non-numeric frequency makes Integer.valueOf throw NumberFormatException.
	 */
	@Override
	public void doAction(Bridge bridge, long sc_id)
	{
		String cid = null;
		if (bridge.getQuerysMap().containsKey("cid"))
		{
			cid = bridge.getQuerysMap().get("cid");
		}
		if (bridge.getAction().equalsIgnoreCase("current_heading"))
		{
			if (bridge.getQuerysMap().containsKey("frequency"))
			{
				getCurrentHeadingFrequency(Integer.valueOf(bridge.getQuerysMap().get("frequency")), cid, sc_id);
			}
			else if (bridge.getQuerysMap().containsKey("status"))
			{
				stopRetrievingData();
			}
			else
			{
				getCurrentHeading(cid, sc_id);
			}
		}
		else
		{
			Toast.makeText(baseContext, "Wrong action in bridge", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public boolean checkPermissions()
	{
		// Availability comes from a resource integer; 0 turns the feature off.
		if (baseContext.getResources().getInteger(R.integer.config_is_compass_available) == 0)
		{
			Toast.makeText(baseContext, "You don't have subscription for this update. Please contact Brightfield Media for subscription.", Toast.LENGTH_SHORT).show();
			return false;
		}
		else
		{
			return true;
		}
	}
}
