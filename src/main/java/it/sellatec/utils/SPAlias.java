/*
 * Maps integer codes to localized text from a resource bundle chosen by language. setLan must be
 * called first to load the bundle into the shared static field, and getMsg then looks codes up in
 * it.
 */
package it.sellatec.utils;

import it.sellatec.ellips.fp.SaveOutput;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class SPAlias {
	private static ResourceBundle prop;

	/**
	 * Matches only the first two letters, ignoring case, so "en_US" or "En" select the EN bundle.
	 * Unknown languages and a missing bundle fall back to IT, and prop becomes null if even IT
	 * cannot be loaded.
	 */
	public static void setLan(String apiLan) {
		try {
			if (apiLan.toUpperCase().startsWith("IT")) {
				prop = ResourceBundle.getBundle("it.sellatec.utils.alias-IT");
			} else if (apiLan.toUpperCase().startsWith("EN")) {
				prop = ResourceBundle.getBundle("it.sellatec.utils.alias-EN");
			} else if (apiLan.toUpperCase().startsWith("DE")) {
				prop = ResourceBundle.getBundle("it.sellatec.utils.alias-DE");
			} else {
				prop = ResourceBundle.getBundle("it.sellatec.utils.alias-IT");
				SaveOutput
						.println("[SPAlias]User LANGUAGE not supported, using default Language");
			}
		} catch (MissingResourceException e) {
			SaveOutput
					.println("[SPAlias]User LANGUAGE not found, using default Language");
			try {
				prop = ResourceBundle.getBundle("it.sellatec.utils.alias-IT");
			} catch (Exception e1) {
				prop = null;
			}
		}
	}

	/**
	 * The key is the code in uppercase hexadecimal, for example 255 gives "FF" and -1 gives
	 * "FFFFFFFF". A missing key, or a bundle that was never loaded, returns null.
	 */
	public static String getMsg(int c) {
		try {
			return prop.getString(Integer.toHexString(c).toUpperCase());
		} catch (MissingResourceException e) {
			SaveOutput
					.println("[SPAlias] MissingResourceException for class: "
							+ Integer.toHexString(c));
			return null;
		} catch (NullPointerException e) {
			SaveOutput.println("[SPAlias] NullPointerException for class: "
					+ Integer.toHexString(c));
			return null;
		}

	}

}
