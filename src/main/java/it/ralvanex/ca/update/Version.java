/*
 * Exposes a single constant version string through one static getter.
 */
package it.ralvanex.ca.update;

public class Version {

	private static final String VERSIONE = "1.0.0";

	public static String getVersione() {
		return VERSIONE;
	}
}
