/*
 * Downloads and unpacks the site archive on the IntentService worker thread, one intent at a time,
 * and reports progress through the local broadcasts start_load_zip, start_unzipp and
 * finish_unzipp. ACTION_LOAD fetches mainUrl/nameZip.zip into site.zip and unpacks it with
 * Decompress; ACTION_UNZIP unpacks the bundled site.zip asset instead. A successful unpack stores
 * the intent's update time as LAST_CHECKED, which this service and CheckAsyncTask compare against.
 * The static isCancelLoading flag, set by a local ACTION_CANCEL_LOADING broadcast, is shared with
 * Decompress to stop a download or unzip part way.
 */
package no.valritia.ntl;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;

import no.valritia.ntl.utils.FileUtils;
import no.valritia.ntl.utils.IOUtils;
import no.valritia.ntl.utils.StorageUtils;

public class LoadService extends IntentService {
	private static final String TAG = "LoadService";

	public static final String
			EXTRA_ACTION = "action",
			EXTRA_MAIN_URL = "main_url",
			EXTRA_NAME_ZIP = "name_zip",
			EXTRA_NEED_LOAD_WEBVIEW = "load_webview",
			EXTRA_NEED_NOTIFY_USER = "notify_user",
			EXTRA_TIME_UPDATE = "time_update",
			EXTRA_ZIP_URL = "url";

	public static final String
			ACTION_CANCEL_LOADING = "cancel_loading";

	public static final int ACTION_LOAD = 1;
	public static final int ACTION_UNZIP = 2;

	/**
	 * Static and volatile because the receiver sets it on the main thread while the download loop
	 * and Decompress read it on the worker thread; each ACTION_LOAD resets it to false.
	 */
	public static volatile boolean isCancelLoading = false;

	public LoadService(String name) {
		super(name);
	}

	public LoadService() {
		this(TAG);
	}

	BroadcastReceiver cancelLoading = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase(ACTION_CANCEL_LOADING)) {
				isCancelLoading = true;
			}
		}
	};

	@SuppressWarnings("unused")
	@Override
	protected void onHandleIntent(Intent intent) {

		Log.v(TAG, "onHandleIntent ");
		if (intent != null) {
			String mainUrl = intent.getStringExtra(EXTRA_MAIN_URL);

			String urlZip;

			int action = intent.getIntExtra(EXTRA_ACTION, -1);
			// A missing time reads as -1. The code gives -2 and 1 their own paths: -2 unpacks into
			// temp/, 1 skips the download, and -1 is never stored as LAST_CHECKED.
			long update_time = intent.getLongExtra(EXTRA_TIME_UPDATE, -1);

			String nameZip = intent.getStringExtra(EXTRA_NAME_ZIP);

			// Skips all work when this exact time was already unpacked; a missing LAST_CHECKED
			// reads as 0.
			if (update_time == DataManager.getLongPreference(getApplicationContext(), DataManager.LAST_CHECKED)) {
				return;
			}

			File dir = StorageUtils.getAppExternalDir(getApplicationContext());
			if (dir == null)
				return;

			String unzipLocation;
			if (update_time != -2) {
				unzipLocation = dir.getAbsolutePath() + "/unzipped/";
			} else {
				unzipLocation = dir.getAbsolutePath() + "/temp/";//load in temp folder from assets
			}

			File fileZip = null;
			if (action == ACTION_LOAD) {
				isCancelLoading = false;

				String url = intent.getStringExtra(EXTRA_ZIP_URL);

				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("start_load_zip"));

				if (update_time != 1) {
					fileZip = new File(dir.getAbsolutePath() + "/site.zip");

					if (fileZip != null && fileZip.exists()) {
						fileZip.delete();
					}

					Log.v(TAG, "fileZip " + fileZip);
					// Registered before the download so a cancel broadcast can stop the loop
					// below, which checks the flag after each 1024-byte read.
					LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(cancelLoading, new IntentFilter(ACTION_CANCEL_LOADING));

					try {
						// Example: a mainUrl ending in data and nameZip abc give data/abc.zip; a
						// mainUrl already ending in a slash gets no second one.
						if (mainUrl.endsWith("/"))
							urlZip = mainUrl + (nameZip) + ".zip";
						else
							urlZip = mainUrl + "/" + (nameZip) + ".zip";
						Log.v(TAG, "urlZip " + urlZip);
						URL url1 = new URL(urlZip);
						URLConnection connection = url1.openConnection();
						connection.connect();

						int fileLength = connection.getContentLength();
						InputStream input = new BufferedInputStream(url1.openStream());
						OutputStream output = new FileOutputStream(
								fileZip);

						byte data[] = new byte[1024];
						long total = 0;
						int count;
						while ((count = input.read(data)) != -1) {
							if (isCancelLoading) {
								break;
							}

							total += count;

							output.write(data, 0, count);

						}
						output.flush();
						output.close();
						input.close();
					} catch (Exception e) {
						Log.v(TAG, "Exception ");
						e.printStackTrace();
						// A failed download removes the partial archive and unregisters the
						// receiver here, which is why the final unregister below is guarded.
						fileZip.delete();

						LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(cancelLoading);
					}
				}
				if (!isCancelLoading) { // if canceled - not allow load new datas

					Decompress decompress = new Decompress(fileZip.getAbsolutePath(), unzipLocation);

					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("start_unzipp"));

					boolean res = unzip(decompress, update_time, fileZip);

					// NEED_NOTIFY_USER carries the unzip result, and NEED_LOAD_WEBVIEW is false on
					// this path, unlike the ACTION_UNZIP path.
					Intent finishIntent = new Intent("finish_unzipp");
					finishIntent.putExtra(EXTRA_NEED_LOAD_WEBVIEW, false);
					finishIntent.putExtra(EXTRA_NEED_NOTIFY_USER, res);

					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(finishIntent);

					// Deletes the archive only after a cancel; after a normal run site.zip stays
					// until the next load removes it.
					deleteZipFile(fileZip);
				}

			} else if (action == ACTION_UNZIP) {

				Decompress decompress = null;
				AssetManager am = getAssets();
				try {
					InputStream inputStream = am.open("site.zip");
					decompress = new Decompress(inputStream, unzipLocation);
				} catch (Exception e) {
					e.printStackTrace();
				}

				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("start_unzipp"));

				// Passing 1 means a successful asset unzip stores LAST_CHECKED as 1, so
				// CheckAsyncTask then compares the server time against 1 or Version.htm, whichever
				// is later.
				boolean res = unzip(decompress, 1, fileZip);

				if (update_time == -2) {
					// assets were unpacked into temp - keep whichever version is newer

					File temp = new File(StorageUtils.getAppExternalDir(getApplicationContext()), "temp");

					try {

						String formatDate = "ddMMyyyyHHmmss";
						SimpleDateFormat formatter = new SimpleDateFormat(formatDate);

						// An unreadable or missing Version.htm leaves its time at 0, so a device
						// without a readable unzipped/Version.htm takes the assets copy whenever
						// the assets one parses.
						long timeDevice = 0;
						long timeAssets = 0;

						try {
							String dateStringFromZip = IOUtils.getStringFromFile(dir.getAbsolutePath() + "/unzipped/Version.htm");

							timeDevice = formatter.parse(dateStringFromZip).getTime();

						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							String dateStringFromTemp = IOUtils.getStringFromFile(dir.getAbsolutePath() + "/temp/Version.htm");

							timeAssets = formatter.parse(dateStringFromTemp).getTime();
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (timeDevice < timeAssets) {//if version of update zip less than from assets - replace dirs


							// The old data is replaced only when deleting unzipped succeeded, so a
							// failed delete leaves it in place.
							if (FileUtils.deleteDir(new File(StorageUtils.getAppExternalDir(getApplicationContext()), "unzipped"))) {//delete dir with content if needed

								File zip = new File(StorageUtils.getAppExternalDir(getApplicationContext()), "unzipped");
								FileUtils.copyDirectory(temp, zip);//copy files from assets
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							FileUtils.deleteDir(temp);
						} catch (Exception e1) {
							e1.printStackTrace();
						}

					}

					DataManager.saveIntPreference(getApplicationContext(), MainActivity.getVersion(getApplicationContext()), DataManager.LAST_VERSION);
				}
				Intent finishIntent = new Intent("finish_unzipp");
				finishIntent.putExtra(EXTRA_NEED_LOAD_WEBVIEW, true);

				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(finishIntent);

				deleteZipFile(fileZip);
			}

			try {
				// Guarded because the receiver may already be unregistered, or never registered on
				// the ACTION_UNZIP path.
				LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(cancelLoading);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private boolean unzip(Decompress decompress, long update_time, File fileZip) {
		boolean res = false;
		// A null decompress, left when the asset could not be opened, counts as failure.
		if (decompress != null)
			res = decompress.unzip();

		if (res && update_time != -1) {
			// remember the time of the unpacked data
			DataManager.saveLongPreference(getApplicationContext(), update_time, DataManager.LAST_CHECKED);
		}

		return res;
	}

	private void deleteZipFile(File fileZip) {
		// Only a cancelled load deletes the file here; canWrite also rules out a file that no
		// longer exists.
		if (isCancelLoading && fileZip != null && fileZip.canWrite()) {
			fileZip.delete();
		}
	}

}
