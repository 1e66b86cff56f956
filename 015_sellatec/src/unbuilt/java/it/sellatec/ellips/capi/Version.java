package it.sellatec.ellips.capi;

/** Represents the version of the Capi toolkit. */
public class Version {
	
	private static final int majorVersion = 3;
	private static final int minorVersion = 3;
	private static final int releaseVersion = 8;
	private static final String version;

	static {
		// de-obfuscates the constant string
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 88; break;
				case 1: key = 22; break;
				case 2: key = 127; break;
				case 3: key = 14; break;
				default: key = 57; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		version = new String(chars).intern();
	}
	
	/** Returns an intelligible representation of the version associated with this toolkit */
	public static String getVersion(){
		return version;
	}

	/**
	 * Returns the initial section of this x.y.z version number
	 * @return the initial section of this x.y.z version number
	 */
	public static int getMajor(){
		return majorVersion;
	}
	
	/**
	 * Returns the middle section of this x.y.z version number
	 * @return the middle section of this x.y.z version number
	 */
	public static int getMinor(){
		return minorVersion;
	}
	
	/**
	 * Returns the final section of this x.y.z version number
	 * @return the final section of this x.y.z version number
	 */
	public static int getRelease(){
		return releaseVersion;
	}
}
