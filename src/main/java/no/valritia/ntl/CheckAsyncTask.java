/*
 * Checks in the background whether the server offers data newer than what the device holds, then
 * offers the user a download. doInBackground saves the text at the given URL as date.txt in the
 * app's external directory, parses it as a timestamp and compares it with the newer of the
 * LAST_CHECKED preference and the date in unzipped/Version.htm. When the result is true,
 * onPostExecute shows a confirm dialog, and its OK button hands the timestamp string and time to
 * LoadService. dateString, timeUpdated and url_zip are fields so that values set on the worker
 * thread reach the dialog and the service intent.
 */
package no.valritia.ntl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.valritia.ntl.helpers.IHelper;
import no.valritia.ntl.utils.IOUtils;
import no.valritia.ntl.utils.StorageUtils;

public class CheckAsyncTask extends AsyncTask<String, Void, Boolean> {
	private static final String TAG = CheckAsyncTask.class.getSimpleName();
	private String dateString;
	private long timeUpdated;
	private Context context;
	private String url_zip;
	/**
	 * Fourteen digits with no separators: day, month, four-digit year, hour, minute, second.
	 */
	private static final String formatDate = "ddMMyyyyHHmmss";

	public CheckAsyncTask(Context context) {
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		if (context == null)
			return false;

		url_zip = context.getString(R.string.link_offline_zip);

		String checkUrl = params[0];

		File dir = StorageUtils.getAppExternalDir(context);
		// Returns null rather than false; onPostExecute treats both as no update.
		if (dir == null)
			return null;

		URLConnection connection;
		// A failed connection or download is only logged, so the steps below go on with whatever
		// date.txt already holds on disk.
		try {
			connection = new URL(checkUrl).openConnection();
			connection.connect();
			// download the file
			InputStream is = connection.getInputStream();

			BufferedInputStream input = new BufferedInputStream(is);

			OutputStream output = new FileOutputStream(dir.getAbsolutePath() + "/date.txt");

			byte data[] = new byte[1024];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				total += count;
				output.write(data, 0, count);
			}
			output.flush();
			output.close();
			input.close();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			dateString = IOUtils.getStringFromFile(dir.getAbsolutePath() + "/date.txt");
			dateString = dateString.trim(); // remove \n

			// url_zip becomes link_offline_zip plus .zip and is passed to LoadService only if the
			// user confirms.
			url_zip = url_zip + ".zip";

			SimpleDateFormat formatter = new SimpleDateFormat(formatDate);
			timeUpdated = formatter.parse(dateString).getTime();

			// getLongPreference gives 0 when nothing was saved, so on a first run any parsed
			// server time counts as newer unless Version.htm holds a later one.
			long oldTimeUpdated = DataManager.getLongPreference(context, DataManager.LAST_CHECKED);

			try {
				String dateStringFromZip = IOUtils.getStringFromFile(dir.getAbsolutePath() + "/unzipped/Version.htm");

				Date dateStrFromZip = formatter.parse(dateStringFromZip);

				if (oldTimeUpdated < dateStrFromZip.getTime()) {
					oldTimeUpdated = dateStrFromZip.getTime();
				}

			} catch (Exception e) {
				// the file holds more than the date - take the first run of digits
				e.printStackTrace();

				try {
					String dateStringFromZip = IOUtils.getStringFromFile(dir.getAbsolutePath() + "/unzipped/Version.htm");
					Pattern p = Pattern.compile("[0-9]+");
					Matcher m = p.matcher(dateStringFromZip);

					// With no digits at all, oldTimeUpdated keeps the preference value.
					if (m.find()) {
						Date dateStrFromZip = formatter.parse(m.group());

						if (oldTimeUpdated < dateStrFromZip.getTime()) {
							oldTimeUpdated = dateStrFromZip.getTime();
						}
					}

				} catch (Exception e1) {
					e1.printStackTrace();

				}
			}
			IHelper.log( "check time old = " + oldTimeUpdated + " new = " + timeUpdated);

			// Example: LAST_CHECKED 1000, Version.htm 2000 and server 1500 give old 2000, so 1500
			// is not newer and false is returned; a server time of 2500 would return true.
			if (timeUpdated > oldTimeUpdated)
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;

	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (result != null && result) {// if we have new files - show dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getString(R.string.alert_message_update));
			builder.setTitle(context.getString(R.string.alert_title_update));

			builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startLoadZip(timeUpdated);
				}
			});

			builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			// Not cancelable, so the dialog closes only through its two buttons.
			builder.setCancelable(false);

			AlertDialog dialog = builder.create();
			dialog.show();
		}

	}


	private void startLoadZip(long timeUpdated) {
		IHelper.log( "startLoadZip");
		// LoadService builds the archive URL from config_main_url plus dateString plus .zip, and
		// stores timeUpdated as LAST_CHECKED after a successful unzip.
		Intent i = new Intent(context, LoadService.class);
		i.putExtra(LoadService.EXTRA_ACTION, LoadService.ACTION_LOAD);
		i.putExtra(LoadService.EXTRA_MAIN_URL, context.getString(R.string.config_main_url));
		i.putExtra(LoadService.EXTRA_ZIP_URL, url_zip);
		i.putExtra(LoadService.EXTRA_NAME_ZIP, dateString);
		i.putExtra(LoadService.EXTRA_TIME_UPDATE, timeUpdated);

		context.startService(i);
	}

}
