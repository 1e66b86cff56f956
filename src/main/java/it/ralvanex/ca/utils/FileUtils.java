package it.ralvanex.ca.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * File helpers of the applications and of the updater
 */
public class FileUtils {

	/**
	 * @return true if the two files have the same content; false if they differ or cannot be read
	 */
	public static boolean areIdenticalFile(File file1, File file2) {
		try {
			return org.apache.commons.io.FileUtils.contentEquals(file1, file2);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Deletes the content of a folder, sub-folders included
	 * @param dir the folder
	 * @param deleteDir true to delete the folder itself too
	 * @return true if everything was deleted (or the folder did not exist)
	 */
	public static boolean emptyDir(File dir, boolean deleteDir) {
		if (!dir.exists())
			return true;
		boolean ok = true;
		File[] entries = dir.listFiles();
		if (entries != null) {
			for (File entry : entries) {
				if (entry.isDirectory())
					ok &= emptyDir(entry, true);
				else
					ok &= entry.delete();
			}
		}
		if (deleteDir)
			ok &= dir.delete();
		return ok;
	}

	/**
	 * @return the MD5 digest of the file content as lower case hexadecimal digits
	 */
	public static String getMD5(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return DigestUtils.md5Hex(in);
		}
	}

	/**
	 * @return true if a file can be created in the folder (or, for a file, if it can be written)
	 */
	public static boolean isWritablePath(File path) {
		if (!path.exists())
			return false;
		if (!path.isDirectory())
			return path.canWrite();
		try {
			File probe = File.createTempFile("wrt", ".tmp", path);
			return probe.delete();
		} catch (IOException | SecurityException ex) {
			return false;
		}
	}
}
