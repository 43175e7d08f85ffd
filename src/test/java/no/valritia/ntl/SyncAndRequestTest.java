/*
 * Checks the sync and request bridges against a real HTTP server on the loopback address that
 * records every request and answers "stored". Each test starts that server and a fresh app launch
 * in its set-up and stops the server afterwards. Rows are put in the local store directly, sync
 * settings and jobs come from page links, and performSync then drives the sync adapter as the
 * system would. The server thread fills two blocking queues that the test thread polls with
 * timeouts, so the assertions wait for the request instead of racing it.
 */
package no.valritia.ntl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlarmManager;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import no.valritia.ntl.bridge.Bridge;
import no.valritia.ntl.helpers.MDbHelper;
import no.valritia.ntl.helpers.SyncHelper;
import no.valritia.ntl.sync.SyncService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SyncAndRequestTest {
	/**
	 * Written by the server's thread and read by the test's thread, hence thread-safe blocking
	 * queues.
	 */
	private final BlockingQueue<HttpExchange> received = new LinkedBlockingQueue<>();
	private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
	private HttpServer server;
	private String serverUrl;
	private MainActivity activity;

	/** The server outside: records each request and answers "stored". */
	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port; the real one is read back into serverUrl.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			// The body is queued before the exchange, so once received yields a request its body
			// is already in bodies and a plain poll finds it.
			bodies.add(body.toString("UTF-8"));
			received.add(exchange);
			byte[] reply = "stored".getBytes("UTF-8");
			// The length sent is that of the six-byte reply "stored".
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		// The context at "/" catches every path, so the "/rows" path only shows up in the URL the
		// app is given.
		serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/rows";
		activity = TestApp.launch();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void store(String link) throws InterruptedException {
		// Runs a LocalStore bridge straight through MDbHelper with cid 99 appended; the link must
		// already carry a query for "&cid" to join it.
		MDbHelper.getInstance(activity).doAction(Bridge.getBridge(link + "&cid=99"), 0);
		TestApp.answer(activity, 99);
		// Loading a blank page replaces the cid 99 answer as the last loaded URL, so a later
		// answer or answerVariable does not read it.
		activity.webview.loadUrl("about:blank");
	}

	/** Android's sync manager binds the sync service and starts a sync through its binder. */
	private void performSync() throws Exception {
		Account account = SyncHelper.getSyncAccount(activity);
		String authority = activity.getString(R.string.sync_authorities);
		// The sync link must have asked for exactly one sync of this account and authority.
		assertEquals(1, ShadowContentResolver.getStatus(account, authority).syncRequests);
		SyncService service = Robolectric.buildService(SyncService.class).create().get();
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
		// The call is made to look as if it came from the system process, as the sync manager's
		// does; the reset restores the default uid for later binder calls.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		adapter.startSync(null, authority, account, new Bundle());
		ShadowBinder.reset();
	}

	@Test
	public void syncNewSendsTheNewRowsWithTheCredentials() throws Exception {
		store("bridge://LocalStore/insert?object=people&js_value=" + Uri.encode(
				"[{\"name\":\"Ann\"},{\"name\":\"Bob\"},{\"name\":\"Cy\",\"server_id\":\"s3\"}]"));
		TestApp.click(activity, "bridge://sync/settings?val=" + Uri.encode(
				"{\"url\":\"" + serverUrl + "\",\"username\":\"joe\",\"password\":\"pw\"}"));
		TestApp.click(activity, "bridge://sync/new?table=" + Uri.encode("[\"people\"]") + "&cid=81");
		performSync();

		HttpExchange request = received.poll(10, TimeUnit.SECONDS);
		assertEquals("POST", request.getRequestMethod());
		// The credentials from the settings arrive as Basic authorization; NO_WRAP keeps a newline
		// off the encoded "joe:pw".
		assertEquals("Basic " + Base64.encodeToString("joe:pw".getBytes("UTF-8"), Base64.NO_WRAP),
				request.getRequestHeaders().getFirst("Authorization"));
		JSONArray rows = new JSONArray(bodies.poll());
		// The row Cy, which carries server_id s3, is left out; the other two keep their insert
		// order.
		assertEquals(2, rows.length());
		assertEquals("Ann", rows.getJSONObject(0).getString("name"));
		assertEquals("Bob", rows.getJSONObject(1).getString("name"));
	}

	@Test
	public void syncUpdatedSendsTheModifiedRow() throws Exception {
		store("bridge://LocalStore/insert?object=people&js_value=" + Uri.encode(
				"[{\"name\":\"Ann\",\"server_id\":\"s1\"},{\"name\":\"Bob\",\"server_id\":\"s2\"},{\"name\":\"Cy\"}]"));
		store("bridge://LocalStore/update?object=people&field=name&value=Bob&js_value=" + Uri.encode("[{\"age\":5}]"));
		// The settings are given as separate query parameters here, where the earlier test passed
		// one JSON value.
		TestApp.click(activity, "bridge://sync/settings?url=" + Uri.encode(serverUrl) + "&username=joe&password=pw");
		TestApp.click(activity, "bridge://sync/updated?table=" + Uri.encode("[\"people\"]") + "&cid=82");
		performSync();

		assertTrue(received.poll(10, TimeUnit.SECONDS) != null);
		JSONArray rows = new JSONArray(bodies.poll());
		// Only the updated row is sent, with its server id, the "modified" flag and its new age.
		assertEquals(1, rows.length());
		assertEquals("s2", rows.getJSONObject(0).getString("server_id"));
		assertEquals("modified", rows.getJSONObject(0).getString("flag"));
		assertEquals(5, rows.getJSONObject(0).getInt("age"));
	}

	/**
	 * A request description with a %s slot for the server URL: a form-encoded POST with one
	 * parameter, one header and a ready-made authorization header.
	 */
	private static final String REQUEST = "{\"target\":{\"url\":\"%s\",\"method\":\"POST\",\"request_timeout\":5000,"
			+ "\"content_type\":\"application/x-www-form-urlencoded\"},\"body\":{\"parameters\":[{\"key\":\"note\",\"value\":\"a b\"}]},"
			+ "\"headers\":[{\"key\":\"X-Client\",\"value\":\"ntl\"}],\"authorization\":{\"authorization_header\":\"Bearer t0k\"}}";

	@Test
	public void requestSendsThePageVariableAndAnswersTheReply() throws Exception {
		File attachment = new File(activity.getFilesDir(), "note.txt");
		Files.write(attachment.toPath(), "fjord".getBytes("UTF-8"));
		TestApp.click(activity, "bridge://request/send?request=upload&cid=71");
		// Custom headers and an attachment are spliced in just before "parameters"; where is null
		// as a request has no filter.
		String call = TestApp.answerVariable(activity, String.format(REQUEST, serverUrl).replace("\"parameters\"",
				"\"custom_headers\":[{\"key\":\"X-Part\",\"value\":\"one\"}],\"attachments\":[{\"name\":\"file\",\"path\":\""
				+ attachment.getPath() + "\"}],\"parameters\""), null);
		assertTrue(call, call.contains("getVariable(window.upload,"));

		// The server's reply body becomes the answer's result.
		assertEquals("bridge:{\"api\": \"request\", \"action\": \"send\", \"result\": \"stored\", \"cid\":71}", TestApp.answer(activity, 71));
		HttpExchange request = received.poll(1, TimeUnit.SECONDS);
		assertEquals("POST", request.getRequestMethod());
		assertEquals("Bearer t0k", request.getRequestHeaders().getFirst("Authorization"));
		assertEquals("ntl", request.getRequestHeaders().getFirst("X-Client"));
		String body = bodies.poll();
		// The form parameter comes first, with its space encoded as "+", followed by the custom
		// header and a multipart boundary beginning "--===".
		assertTrue(body, body.startsWith("note=a+bX-Part: one\r\n--==="));
		assertTrue(body, body.contains("name=\"file\"; filename=\"note.txt\"") && body.endsWith("\r\n\r\nfjord\r\n"));
	}

	@Test
	public void aGetOrAPostWithoutBodyHeadersOrAuthorizationIsSentAndAnswered() throws Exception {
		TestApp.click(activity, "bridge://request/send?request=look&cid=74");
		// The query string of the URL must reach the server unchanged.
		TestApp.answerVariable(activity, "{\"target\":{\"url\":\"" + serverUrl + "?q=skerry\",\"method\":\"GET\",\"request_timeout\":5000}}", null);
		assertEquals("bridge:{\"api\": \"request\", \"action\": \"send\", \"result\": \"stored\", \"cid\":74}", TestApp.answer(activity, 74));
		HttpExchange request = received.poll(1, TimeUnit.SECONDS);
		assertEquals("GET", request.getRequestMethod());
		assertEquals("q=skerry", request.getRequestURI().getQuery());

		TestApp.click(activity, "bridge://request/send?request=ping&cid=75");
		// A POST with no body, headers or authorization must still be sent and answered.
		TestApp.answerVariable(activity, "{\"target\":{\"url\":\"" + serverUrl + "\",\"method\":\"POST\",\"request_timeout\":5000}}", null);
		assertEquals("bridge:{\"api\": \"request\", \"action\": \"send\", \"result\": \"stored\", \"cid\":75}", TestApp.answer(activity, 75));
		assertEquals("POST", received.poll(1, TimeUnit.SECONDS).getRequestMethod());
	}

	@Test
	public void aScheduledRequestSendsTheVariableKeptWhenAdded() throws Exception {
		long start = System.currentTimeMillis();
		TestApp.click(activity, "bridge://scheduler/add?type=R&start=" + start + "&end=" + (start + 600000) + "&period=60000&bridges="
				+ Uri.encode("[\"bridge://request/send?request=upload%26cid=73\"]"));
		// The variable is answered once, when the schedule is added, and kept for the later runs.
		TestApp.answerVariable(activity, String.format(REQUEST, serverUrl), null);
		shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
		// Up to 200 rounds of 10 ms until the server sees the scheduled request.
		for (int i = 0; i < 200 && received.isEmpty(); i++) {
			TestApp.runServices();
			Thread.sleep(10);
		}
		// The plain request description has no custom headers or attachments, so the body is the
		// form parameter alone.
		assertEquals("note=a+b", bodies.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void requestToAServerThatIsDownAnswersTheError() throws Exception {
		// With the server stopped before the request, the connection fails and the answer's result
		// is "error".
		server.stop(0);
		TestApp.click(activity, "bridge://request/send?request=upload&cid=72");
		TestApp.answerVariable(activity, String.format(REQUEST, serverUrl), null);
		assertEquals("bridge:{\"api\": \"request\", \"action\": \"send\", \"result\": \"error\", \"cid\":72}", TestApp.answer(activity, 72));
	}
}
