/*
 * Network helpers: a connectivity check, a blocking HTTP POST of a text body, a background wrapper
 * that posts bridge answers, and pieces for writing form and multipart bodies by hand. post
 * returns only the status code and never reads the response body. The multipart helpers write
 * straight to the caller's stream with CRLF line ends, so the caller chooses the boundary and
 * writes the closing boundary line.
 */
package no.valritia.ntl.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

public class InternetUtils {
	private static final String LINE_FEED = "\r\n";

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Posts a bridge answer to the page's submitTo address, off the main thread.
	 */
	public static void postResponce(final String message, final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Timeouts of zero let the connect and the read wait without limit. A failure
					// is only logged, so the caller of postResponce never learns of it.
					post(url, "text/plain; charset=UTF-8", null, message, 0, 0);
				} catch (IOException e) {
					Log.w("InternetUtils", "postResponce " + url, e);
				}
			}
		}).start();
	}

	/**
	 * Posts the body to the url, with an Authorization header where one is given.
	 * @return the server's response code
	 */
	public static int post(String url, String contentType, String authorization, String body,
	                       int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", contentType);
		if (authorization != null) {
			conn.setRequestProperty("Authorization", authorization);
		}
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		// Reading the status code completes the exchange; the connection is then dropped without
		// reading the body.
		int code = conn.getResponseCode();
		conn.disconnect();
		return code;
	}

	/**
	 * The URL-encoded form body of the parameters.
	 */
	public static String getQuery(Map<String, String> params, String charset) throws IOException {
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Pairs are joined in the map's iteration order; for example, a key q with value "a b"
			// under UTF-8 becomes q=a+b.
			if (result.length() > 0) {
				result.append("&");
			}
			result.append(URLEncoder.encode(entry.getKey(), charset));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), charset));
		}
		return result.toString();
	}

	public static void addHeaderField(String name, String value, OutputStream out, String charset) throws IOException {
		out.write((name + ": " + value + LINE_FEED).getBytes(charset));
		out.flush();
	}

	public static void addFilePart(String fieldName, File uploadFile, OutputStream out, String boundary, String charset) throws IOException {
		String fileName = uploadFile.getName();
		String type = URLConnection.guessContentTypeFromName(fileName);
		// The part head names the field and the file. It falls back to application/octet-stream
		// when the file name yields no type, and it ends in a blank line before the raw bytes.
		String head = "--" + boundary + LINE_FEED
				+ "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED
				+ "Content-Type: " + (type == null ? "application/octet-stream" : type) + LINE_FEED
				+ "Content-Transfer-Encoding: binary" + LINE_FEED + LINE_FEED;
		out.write(head.getBytes(charset));
		// copy closes the file stream once it has read to the end.
		IOUtils.copy(new FileInputStream(uploadFile), out);
		out.write(LINE_FEED.getBytes(charset));
		out.flush();
	}
}
