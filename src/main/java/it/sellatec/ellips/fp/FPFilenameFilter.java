/*
 * A FilenameFilter that accepts every name in every directory, so a listing through it equals an
 * unfiltered listing.
 */
package it.sellatec.ellips.fp;

import java.io.File;
import java.io.FilenameFilter;

public class FPFilenameFilter implements FilenameFilter{

	@Override
	public boolean accept(File dir, String name) {
		return true;
	}
	
	
	/*******************private methods*****************/
	
	private void trace(String msg) {
		SaveOutput.println("[FPFilenameFilter]" + msg);
	}

}
