/*
 * Answers request bridge calls by sending an HTTP request described by JSON in a page variable and
 * posting the reply body back as a bridge result. Live calls read the variable through
 * MainActivity; scheduled calls read the copy stored with the scheduler row at its current
 * progress.
 */
package no.valritia.ntl.helpers;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;

import no.valritia.ntl.MainActivity;
import no.valritia.ntl.bridge.Bridge;
import no.valritia.ntl.bridge.entity.Request;
import no.valritia.ntl.bridge.entity.Scheduler;
import no.valritia.ntl.utils.IOUtils;
import no.valritia.ntl.utils.LocalStoreUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHelper extends IHelper {
	
	private static RequestHelper instance;
	
	public static RequestHelper getInstance(Context context) {
		baseContext = context;
		if (instance == null) {
			instance = new RequestHelper();
		}
		return instance;
	}
	
	private RequestHelper() {}

	
	@Override
	public void doAction(final Bridge b, final long schedulerId) {
		String request = b.getQuerysMap().get("request");
		log("request do action " + request);
		// A scheduler id of 0 marks a live call; the callback's second argument is not used.
		if (schedulerId == 0) {
			((MainActivity) baseContext).getVariable("window." + request, null, new UniversalJSCallback() {
				@Override
				public void onVariableGot(String variable, String callId) {
					send(variable, b, schedulerId);
				}
			});
		} else { // for scheduler
			try {
				Scheduler scheduler = Scheduler.fromCursor(LocalStoreUtils.getInstance(baseContext).getSchedulerById(schedulerId));
				// The entry for the current progress holds the request description under
				// VARIABLE_KEY; a missing entry posts the error result instead.
				send(scheduler.getVariable_values().getJSONObject(String.valueOf(scheduler.getProgress()))
						.optString(MSchedulerHelper.VARIABLE_KEY), b, schedulerId);
			} catch (JSONException e) {
				postMessage(String.format(Bridge.BRIDGE_RESPONSE_STRING, "request", b.getAction(), Bridge.RESULT_ERROR + b.generateCid()), schedulerId);
			}
		}
	}

	/**
	 * Sends the request that the description holds, off the main thread, and answers with the server's reply body.
	 */
	private void send(final String description, final Bridge b, final long schedulerId) {
		// Runs on its own thread because Android refuses network access on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result;
				try {
					HttpURLConnection connection = new Request(new JSONObject(description)).getConnection();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					IOUtils.copy(connection.getInputStream(), body);
					connection.disconnect();
					// Quoting makes the body a JSON string literal that can sit inside the bridge
					// JSON; any failure in building, sending or reading yields RESULT_ERROR.
					result = JSONObject.quote(body.toString("UTF-8"));
				} catch (Exception e) {
					log("request failed " + e.getMessage());
					result = Bridge.RESULT_ERROR;
				}
				postMessage(String.format(Bridge.BRIDGE_RESPONSE_STRING, "request", b.getAction(), result + b.generateCid()), schedulerId);
			}
		}).start();
	}

	@Override
	public boolean checkPermissions() {
		return true;
	}

}
