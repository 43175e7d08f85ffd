/*
 * Robolectric tests of the content update check. Each test serves a site from a local HTTP server:
 * a version file, and for startWithServerVersion also a zip. It then launches the app and reports
 * the page as finished, which starts the check. A newer server version shows an update dialog.
 * Accepting it runs the started services, which download the zip and unpack it into unzipped under
 * the external files folder. The missing-zip test relies on the server reading the files map on
 * each request, because it clears the map after launch.
 */
package no.valritia.ntl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.valritia.ntl.utils.IOUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {
	private HttpServer server;
	private final Map<String, byte[]> files = new HashMap<>();
	private MainActivity activity;

	@After
	public void stopServer() {
		// Every test sets server through one of the two start helpers before this runs.
		server.stop(0);
	}

	/** Launches the app, the site's server announcing version, and reports the first page loaded. */
	private AlertDialog startWithServerVersion(String version) throws Exception {
		// The trailing newline checks that the version is still read correctly when followed by a
		// line end.
		files.put("version.htm", (version + "\n").getBytes("UTF-8"));
		// The zip is named after the version and holds an index page plus its own Version.htm, the
		// same pair the unpacked site keeps.
		files.put(version + ".zip", zip("<p>Updated content</p>", version));
		server = TestApp.serveSite(files);
		activity = TestApp.launch();
		// The shadow WebView does not finish pages by itself, so the test calls onPageFinished.
		// idle then runs whatever the check posted to the main looper.
		shadowOf(activity.webview).getWebViewClient().onPageFinished(activity.webview, TestApp.lastLoaded(activity));
		TestApp.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog counts only while it is showing, so a dismissed earlier one reads as null.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private static byte[] zip(String index, String version) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		out.putNextEntry(new ZipEntry("index.html"));
		out.write(index.getBytes("UTF-8"));
		out.putNextEntry(new ZipEntry("Version.htm"));
		out.write(version.getBytes("UTF-8"));
		out.close();
		return bytes.toByteArray();
	}

	private String index() throws Exception {
		return IOUtils.getStringFromFile(new File(activity.getExternalFilesDir(null), "unzipped/index.html").getAbsolutePath());
	}

	@Test
	public void newerContentIsDownloadedUnpackedAndShownAfterClose() throws Exception {
		AlertDialog update = startWithServerVersion("02092026100000");
		assertEquals(activity.getString(R.string.alert_title_update), shadowOf(update).getTitle());

		TestApp.press(update, AlertDialog.BUTTON_POSITIVE);
		TestApp.runServices();
		assertEquals("<p>Updated content</p>", index());
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New content downloaded", shadowOf(done).getMessage());

		activity.webview.loadUrl("about:blank");
		TestApp.press(done, AlertDialog.BUTTON_POSITIVE);
		assertTrue(TestApp.lastLoaded(activity).endsWith("/unzipped/index.html"));
		// LAST_CHECKED must hold the server version parsed with the pattern ddMMyyyyHHmmss, as
		// epoch milliseconds.
		assertEquals(new java.text.SimpleDateFormat("ddMMyyyyHHmmss").parse("02092026100000").getTime(),
				(long) DataManager.getLongPreference(activity, DataManager.LAST_CHECKED));
	}

	@Test
	public void aZipMissingOnTheServerLeavesThePageAndAnnouncesNothing() throws Exception {
		AlertDialog update = startWithServerVersion("02092026100000");
		// Emptying the map after the dialog is up makes the zip request fail once the download
		// starts.
		files.clear();
		TestApp.press(update, AlertDialog.BUTTON_POSITIVE);
		TestApp.runServices();
		// The bundled index stays in place, and no completion dialog remains on screen.
		assertTrue(index().contains("Bundled content"));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aNoonVersionIsNewerThanTheMorningOne() throws Exception {
		// The two versions differ only in their hour digits, 12 against 10, so the server's is
		// newer than the unpacked Version.htm and a dialog shows.
		assertTrue(startWithVersions("02092026120000", "02092026100000") != null);
	}

	@Test
	public void cancelKeepsThePage() throws Exception {
		AlertDialog update = startWithServerVersion("02092026100000");
		TestApp.press(update, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(update.isShowing());
		// No started service means the download never began.
		assertEquals(null, shadowOf(activity.getApplication()).getNextStartedService());
		assertTrue(index().contains("Bundled content"));
	}

	@Test
	public void equalVersionShowsNoDialog() throws Exception {
		// By the test's name this server version equals the site already unpacked, so there is no
		// dialog.
		assertEquals(null, startWithServerVersion("01082026100000"));
	}

	@Test
	public void versionFileHoldingMoreThanTheDateIsReadByItsDigits() throws Exception {
		// With the markup around it ignored, the unpacked file's digits name a later day than the
		// server version, so no update is offered.
		assertEquals(null, startWithVersions("02092026100000", "<html><body>03092026100000</body></html>"));
	}

	/** Launches the app, the site's server announcing version and the unpacked site holding unpacked, and reports the page loaded. */
	private AlertDialog startWithVersions(String version, String unpacked) throws Exception {
		files.put("version.htm", version.getBytes("UTF-8"));
		server = TestApp.serveSite(files);
		activity = TestApp.launch();
		// Overwrites the Version.htm that the launch unpacked, before the page is reported as
		// finished.
		FileOutputStream out = new FileOutputStream(new File(activity.getExternalFilesDir(null), "unzipped/Version.htm"));
		out.write(unpacked.getBytes("UTF-8"));
		out.close();
		shadowOf(activity.webview).getWebViewClient().onPageFinished(activity.webview, TestApp.lastLoaded(activity));
		TestApp.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}
}
