/*
 * Robolectric tests of MainActivity as the host of the page. Startup unpacks the bundled site into
 * unzipped under the external files folder and loads its index. Clicks route tel, mailto, local
 * http and other web links to the dialer, a mail intent, the WebView or the browser. Back and
 * JavaScript alerts map to WebView history and dialogs. Bridge links answer through a javascript:
 * window.postMessage URL, or, for the listed APIs, with a subscription toast. Decompress skips zip
 * entries that would land outside its target.
 */
package no.valritia.ntl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.JsResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.valritia.ntl.utils.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** The start; README's start example prints what it shows. */
	@Test
	public void startUnpacksTheBundledSiteAndLoadsIndex() throws Exception {
		MainActivity activity = TestApp.launch();
		String loaded = TestApp.lastLoaded(activity);
		// Printed so that a run shows what the WebView loaded.
		System.out.println("WebView loaded: " + loaded);

		File index = new File(activity.getExternalFilesDir(null), "unzipped/index.html");
		// The index is loaded as a file URL of its absolute path.
		assertEquals("file://" + index.getAbsolutePath(), loaded);
		assertTrue(index.exists());
		// No temp folder remains after startup.
		assertFalse(new File(activity.getExternalFilesDir(null), "temp").exists());

		// the WebView reports the page as loaded; the app then looks for newer content (stubs/site)
		shadowOf(activity.webview).getWebViewClient().onPageFinished(activity.webview, loaded);
		TestApp.idle();
		printDialog();
		// The test accepts the dialog only when run with the ntl.answer property set to ok and an
		// update dialog up. It then runs the download, accepts the second dialog and prints the
		// new index; otherwise it only prints.
		if ("ok".equals(System.getProperty("ntl.answer")) && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
			TestApp.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
			TestApp.runServices();
			printDialog();
			TestApp.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
			System.out.println("WebView loaded: " + TestApp.lastLoaded(activity));
			System.out.println(IOUtils.getStringFromFile(index.getAbsolutePath()));
		}
	}

	private static void printDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
		}
	}

	@Test
	public void linksOpenTheDialerMailBrowserOrWebView() throws Exception {
		MainActivity activity = TestApp.launch();

		// click returns true when the app handled the link itself instead of leaving it to the
		// WebView.
		assertTrue(TestApp.click(activity, "tel:12345"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:12345", dial.getDataString());

		// The mailto query fields become the subject and CC extras of a send intent.
		assertTrue(TestApp.click(activity, "mailto:a@b.example?subject=Hi&body=Text&cc=c@d.example"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("a@b.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("c@d.example", mail.getStringArrayExtra(Intent.EXTRA_CC)[0]);

		// A link on the local server stays in the WebView and starts no activity.
		TestApp.click(activity, "http://localhost:8080/page.html");
		assertEquals("http://localhost:8080/page.html", TestApp.lastLoaded(activity));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		// A web link to any other host opens in the browser through ACTION_VIEW.
		assertTrue(TestApp.click(activity, "https://other.example/"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://other.example/", browser.getDataString());
	}

	@Test
	public void withoutNetworkAWebLinkShowsNoInternet() throws Exception {
		MainActivity activity = TestApp.launch();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(ConnectivityManager.class);
		// A null active network makes isNetworkAvailable report offline.
		shadowOf(cm).setActiveNetworkInfo(null);

		// The link still counts as handled, but only the no-internet dialog shows and nothing
		// starts.
		assertTrue(TestApp.click(activity, "http://localhost:8080/page.html"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.no_internet), shadowOf(dialog).getTitle());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backWalksHistoryAndAlertShowsADialog() throws Exception {
		MainActivity activity = TestApp.launch();
		shadowOf(activity.webview).pushEntryToHistory("file:///a.html");
		shadowOf(activity.webview).pushEntryToHistory("file:///b.html");
		shadowOf(activity.webview).pushEntryToHistory("file:///c.html");
		// With history behind the page, back goes back one step instead of finishing the activity.
		activity.onBackPressed();
		assertEquals(1, shadowOf(activity.webview).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		// The JsResult gets a listener that does nothing; the alert text must become the dialog's
		// message.
		shadowOf(activity.webview).getWebChromeClient().onJsAlert(activity.webview, "file:///a.html", "Hello", new JsResult(result -> { }));
		assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void getAppVersionAnswersWithTheCid() throws Exception {
		MainActivity activity = TestApp.launch();
		TestApp.click(activity, "bridge://application/get_app_version?version_os=1&cid=7");
		String answer = TestApp.lastLoaded(activity);
		// The answer is a javascript: URL that posts the bridge JSON to the page's window.
		assertTrue(answer, answer.startsWith("javascript: window.postMessage('bridge:{\"api\": \"application\", \"action\": \"get_app_version\", \"result\": {"));
		assertTrue(answer, answer.contains("\"os\":\"android\""));
		assertTrue(answer, answer.contains("\"version\":1"));
		assertTrue(answer, answer.contains("\"version_name\":\"1.0\""));
		assertTrue(answer, answer.contains("\"version_api\":35"));
		assertTrue(answer, answer.contains("}, \"cid\":7}'"));
	}

	@Test
	public void isAvailableAnswersPerApi() throws Exception {
		MainActivity activity = TestApp.launch();
		TestApp.click(activity, "bridge://is_available/camera?cid=3");
		// camera reports as available and sync does not.
		assertTrue(TestApp.lastLoaded(activity), TestApp.lastLoaded(activity).contains(
				"bridge:{\"api\": \"is_available\", \"action\": \"camera\", \"result\": {\"is_available\":true}, \"cid\":3}"));
		TestApp.click(activity, "bridge://is_available/sync?cid=4");
		assertTrue(TestApp.lastLoaded(activity), TestApp.lastLoaded(activity).contains(
				"\"action\": \"sync\", \"result\": {\"is_available\":false}, \"cid\":4}"));
	}

	@Test
	public void eachSubscriptionCheckRefusesAsShipped() throws Exception {
		MainActivity activity = TestApp.launch();
		String[] links = {"bridge://LocalStore/select?object=people&cid=61", "bridge://compass/current_heading?cid=62",
				"bridge://camera/record?media=photo&cid=63", "bridge://GPS/last_known?cid=64", "bridge://bluetooth/search_devices?cid=65"};
		for (String link : links) {
			TestApp.click(activity, link);
			// Each link is refused with the subscription toast; the count check below shows one
			// toast per link.
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You don't have subscription for this update."));
		}
		assertEquals(links.length, ShadowToast.shownToastCount());
		// All five cids start with 6, so no refused link loaded an answer.
		assertFalse(TestApp.lastLoaded(activity).contains("\"cid\":6"));
	}

	@Test
	public void zipEntryOutsideTheTargetIsSkippedAndACancelledUnzipFails() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		File zip = new File(dir, "evil.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// This entry's name resolves one level above the target folder.
		out.putNextEntry(new ZipEntry("../outside.txt"));
		out.write(1);
		out.putNextEntry(new ZipEntry("sub/inside.txt"));
		out.write(2);
		out.close();

		// unzip still succeeds: the escaping entry is skipped and the inside one is written.
		assertTrue(new Decompress(zip.getAbsolutePath(), dir.getAbsolutePath() + "/target/").unzip());
		assertTrue(new File(dir, "target/sub/inside.txt").exists());
		assertFalse(new File(dir, "outside.txt").exists());

		// isCancelLoading is static, so it is reset right away to let other tests unzip normally.
		LoadService.isCancelLoading = true;
		assertFalse(new Decompress(zip.getAbsolutePath(), dir.getAbsolutePath() + "/cancelled/").unzip());
		LoadService.isCancelLoading = false;
	}
}
