/*
 * Accepts regular files except one given name and names starting with a given prefix, both
 * compared case-insensitively; a null argument turns that check off.
 */
package it.sellatec.ellips.fp;

import java.io.File;
import java.io.FileFilter;

class FileXMLListFilter implements FileFilter {
	private String skipName;
	private String prefixToSkip;

	public FileXMLListFilter(String skipFileName, String prefixToSkip) {
		skipName = skipFileName;
		this.prefixToSkip = prefixToSkip;
	}

	public boolean accept(File file) {
		boolean fileOK = true;

		if (!file.isFile()) {
			fileOK = false;
			return false;
		}

		if (skipName != null) {
			// Example: skip name "index.xml" rejects INDEX.XML but keeps index.xml.bak.
			fileOK &= !file.getName().toLowerCase()
					.equals(skipName.toLowerCase());

			if (!fileOK)
				return false;
		}
		if (prefixToSkip != null) {
			fileOK &= !file.getName().toLowerCase()
					.startsWith(prefixToSkip.toLowerCase());
		}

		return fileOK;
	}

}
