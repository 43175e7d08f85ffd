package no.valritia.ntl;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.Map;

import no.valritia.ntl.helpers.IHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app under Robolectric as Android would: launches MainActivity, runs the services it starts,
 * and reads the page's answers off the WebView.
 */
public class TestApp {
	/**
	 * The static fields of these classes hold instances that would otherwise survive into the next
	 * test in the same JVM.
	 */
	private static final String[] SINGLETONS = {"no.valritia.ntl.helpers.MDbHelper", "no.valritia.ntl.utils.LocalStoreUtils",
			"no.valritia.ntl.helpers.MSchedulerHelper", "no.valritia.ntl.helpers.MGPSHelper", "no.valritia.ntl.helpers.MCompassHelper",
			"no.valritia.ntl.helpers.MCameraHelper", "no.valritia.ntl.helpers.MBluetoothHelper", "no.valritia.ntl.helpers.SyncHelper",
			"no.valritia.ntl.helpers.RequestHelper", "no.valritia.ntl.helpers.IsAvailableHelper",
			"no.valritia.ntl.sync.SyncService", "android.support.v4.content.LocalBroadcastManager"};

	private static ServiceController<SchedulerService> schedulerService;

	/** Forgets the singletons of an earlier test: each test is a fresh install. */
	public static void reset() throws Exception {
		for (String name : SINGLETONS) {
			for (Field f : Class.forName(name).getDeclaredFields()) {
				// Only static, non-final reference fields are cleared. Primitives, Strings and
				// Object fields keep their values.
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()
						&& !f.getType().equals(String.class) && !f.getType().equals(Object.class)) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		// AsyncTasks then run at once on the calling thread, so their work is done when execute
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A new SchedulerService is created on its first start after a reset.
		schedulerService = null;
	}

	public static MainActivity launch() throws Exception {
		reset();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs whatever services start-up queued, such as the unpacking LoadService.
		runServices();
		return activity;
	}

	/** Runs each service that the app started, as Android would, until none is left. */
	public static void runServices() {
		idle();
		Intent intent;
		// Loops until the queue is empty, so services started by other services also run. Started
		// services of any other class are taken off the queue and never run.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String cls = intent.getComponent().getClassName();
			if (cls.equals(LoadService.class.getName())) {
				LoadService service = Robolectric.buildService(LoadService.class, intent).create().get();
				// onHandleIntent is called directly on this thread, so the service's work is
				// finished when it returns.
				service.onHandleIntent(intent);
			} else if (cls.equals(SchedulerService.class.getName())) {
				// the service is created once and stays, as Android keeps a started service
				if (schedulerService == null) {
					schedulerService = Robolectric.buildService(SchedulerService.class, intent).create();
				}
				schedulerService.withIntent(intent).startCommand(0, 1);
			}
			idle();
		}
	}

	private static boolean runOneTask() {
		// Returns false when nothing is queued, which ends the inner loop in answer().
		if (shadowOf(Looper.getMainLooper()).isIdle()) {
			return false;
		}
		shadowOf(Looper.getMainLooper()).runOneTask();
		return true;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page's link, as the WebView hands it to the app. */
	public static boolean click(MainActivity activity, String url) {
		boolean handled = shadowOf(activity.webview).getWebViewClient().shouldOverrideUrlLoading(activity.webview, url);
		idle();
		return handled;
	}

	public static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** Serves the files on this machine at config_main_url, as the site's server does. */
	public static HttpServer serveSite(final Map<String, byte[]> files) throws IOException {
		// The fixed port 8080 must be free, or create throws.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The map key is the path without its leading slash; "/a/b.html" looks up
				// "a/b.html". A missing file gives 404 with length -1, meaning no body.
				byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	/**
	 * Waits for the page's answer that carries this cid. The main looper runs one task at a time, as the
	 * WebView keeps only its last URL and another answer may follow ours at once.
	 */
	public static String answer(MainActivity activity, int cid) throws InterruptedException {
		// For cid 7 the tail is "\"cid\":7}", which does not match cid 71.
		String tail = "\"cid\":" + cid + "}";
		String post = "javascript: window.postMessage('";
		// Up to 500 rounds of 10 ms, about 5 s, plus the time spent running tasks.
		for (int i = 0; i < 500; i++) {
			do {
				String last = lastLoaded(activity);
				// Checked after every single task, because a later task may replace the last
				// loaded URL.
				String message = last != null && last.startsWith(post) ? jsString(last, post.length()) : "";
				if (message.contains(tail)) {
					return message;
				}
			} while (runOneTask());
			Thread.sleep(10);
		}
		throw new AssertionError("no answer with cid " + cid + ", last: " + lastLoaded(activity));
	}

	/** The string literal that starts at from, as the page's script reads it: escapes undone, up to its closing quote. */
	private static String jsString(String script, int from) {
		StringBuilder string = new StringBuilder();
		// from must point just past the opening quote. A backslash takes the next char literally,
		// so \' and \\ become ' and \. A missing closing quote throws
		// StringIndexOutOfBoundsException.
		for (int i = from; script.charAt(i) != '\''; i++) {
			string.append(script.charAt(i) == '\\' ? script.charAt(++i) : script.charAt(i));
		}
		return string.toString();
	}

	/** The page answers the app's UNIVERSAL_JS_INTERFACE.getVariable call; returns the call that the app made. */
	public static String answerVariable(MainActivity activity, String value, String where) {
		String call = lastLoaded(activity);
		// The callback name is the first quoted argument after the first ,";
		// getVariable(window.rows,"cb",…) gives cb.
		int start = call.indexOf(",\"") + 2;
		String callback = call.substring(start, call.indexOf("\"", start));
		((IHelper.UniversalJavaScriptInterface) shadowOf(activity.webview).getJavascriptInterface(
				IHelper.UniversalJavaScriptInterface.UNIVERSAL_JS_INTERFACE)).getVariable(value, callback, where);
		return call;
	}

	/** The app's context as a subscribed build would give it: its Resources answer 1 for the subscription flags. */
	public static Context subscribed(MainActivity activity) {
		final Resources base = activity.getResources();
		final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public int getInteger(int id) {
				// Only these two flags are forced to 1; every other integer is read from the app's
				// own resources.
				return id == R.integer.config_is_local_storage_available || id == R.integer.config_is_compass_available
						? 1 : super.getInteger(id);
			}
		};
		return new ContextWrapper(activity) {
			@Override
			public Resources getResources() {
				return resources;
			}
		};
	}

	public static String lastLoaded(MainActivity activity) {
		WebView webView = activity.webview;
		// null when the WebView has loaded nothing yet.
		return shadowOf(webView).getLastLoadedUrl();
	}
}
