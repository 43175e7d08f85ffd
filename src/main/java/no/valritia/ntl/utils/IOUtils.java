/*
 * File and stream helpers: one reads a whole file as UTF-8 text, and one copies a stream in
 * 4096-byte chunks until the stream ends.
 */
package no.valritia.ntl.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class IOUtils {

	public static String getStringFromFile(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Copies the stream into out, and closes it.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		// Only the input is closed here; out stays open for the caller.
		in.close();
	}
}
