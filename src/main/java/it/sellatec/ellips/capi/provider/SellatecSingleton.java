package it.sellatec.ellips.capi.provider;

import java.security.Provider;

/**
 * The one SellatecProvider instance the token managers hand out for their keys.
 */
public class SellatecSingleton {

	private static final Provider sellatecProvider = new SellatecProvider();

	public static Provider getSellatecProvider() {
		return sellatecProvider;
	}
}
