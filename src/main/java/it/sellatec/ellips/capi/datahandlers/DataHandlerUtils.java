package it.sellatec.ellips.capi.datahandlers;

/**
 * Generic utilities for data handling
 */
public abstract class DataHandlerUtils {
	
	private DataHandlerUtils() {
		
	}

	/**
	 * Builds the full object key for S3-based archiving from a path prefix and a filename.
	 * @param filepath Full path Prefix, where the file should be stored
	 * @param filename Filename
	 * @return A path relative to the bucket
	 */
	public static String getS3FileKey(String filepath, String filename) {
		// A null or bare "/" prefix means the bucket root. For example, ("docs", "a.pdf") and
		// ("docs/", "a.pdf") both give "docs/a.pdf".
		String res = filepath != null  && !"/".equals(filepath) ? filepath : "";
		if (!"".equals(res) && !res.endsWith("/")) {
			res = res + "/";
		}
		res = res + filename;
		return res;
	}
	
}
