/*
 * Recursive folder helpers: deleteDir removes the children depth first and then the folder, and
 * copyDirectory mirrors a tree, replacing files already at the target.
 */
package no.valritia.ntl.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

	/**
	 * Deletes a folder with its content.
	 * @return true when it is gone
	 */
	public static boolean deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		dir.delete();
		// Success is judged by whether the folder still exists, not by delete's result, so an
		// already missing folder counts as deleted.
		return !dir.exists();
	}

	public static void copyDirectory(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			String[] children = from.list();
			for (String child : children) {
				copyDirectory(new File(from, child), new File(to, child));
			}
		} else {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
