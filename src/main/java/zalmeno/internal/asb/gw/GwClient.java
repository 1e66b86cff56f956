/*
 * Factory that picks a gateway client implementation from the username. A username that matches
 * the configured format, begins with "I", and comes with a set middleware URL property gets a
 * GwClientInfo built with the middleware account credentials. Every other case, including a null
 * or empty username, gets a GwClientGson with the caller's credentials.
 */
package zalmeno.internal.asb.gw;

import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;

import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class GwClient {
	
	/**
	 * Both middleware account values are read once at class load, so setting these properties
	 * later has no effect, unlike the format and URL properties read on each call.
	 */
	private static String infomiddelware_user = System.getProperty("zalmeno.asb.infomiddleware.user");
	private static String infomiddelware_pwd = System.getProperty("zalmeno.asb.infomiddleware.pwd");
	
	public static GwClientI getInstance(UrlClient client, Logger logger, URLCredentials cred, KeyStore store, boolean ignorecert, boolean enforcemode) {
		// Passes a null username, so this overload always yields a GwClientGson.
		return GwClient.getInstance(client, logger, cred, store, ignorecert, enforcemode, null);
	}
	
	public static GwClientI getInstance(UrlClient client, Logger logger, URLCredentials cred, KeyStore store, boolean ignorecert, boolean enforcemode,  String username) {
		
		// Default format is "I" or "A" followed by exactly 16 letters or digits, 17 characters in
		// all. A non-empty format property replaces it.
		String regexusername ="^(I|A)[a-zA-Z0-9]{16}$";
		
		 if (System.getProperty("zalmeno.asb.infomiddleware.userformat") != null &&
			!"".equals(System.getProperty("zalmeno.asb.infomiddleware.userformat")))
			 regexusername = System.getProperty("zalmeno.asb.infomiddleware.userformat");
		 
		 Pattern pattern = Pattern.compile(regexusername);
		 
		 if (username != null && !"".equals(username)) {
			Matcher m = pattern.matcher(username);
			if (m.matches()) {
					// The URL property is only tested for presence here; its value is not passed
					// to the client.
					if (System.getProperty("zalmeno.asb.infomiddleware.url") != null &&
							!"".equals(System.getProperty("zalmeno.asb.infomiddleware.url"))&&
							username.startsWith("I")) {
						
						 // The caller's credentials are discarded and replaced by the middleware
						 // account, with the two remaining constructor arguments null.
						 cred = new URLCredentials(infomiddelware_user, infomiddelware_pwd, null, null );
						 
						 return new GwClientInfo(client, logger, cred, store, ignorecert, enforcemode);
					 }
					 else {
						 return new GwClientGson(client, logger, cred, store, ignorecert, enforcemode);
					 }	 
			}
			else {
					return new GwClientGson(client, logger, cred, store, ignorecert, enforcemode); 
			}
		}
		else {
			return new GwClientGson(client, logger, cred, store, ignorecert, enforcemode);
		}
	}

}
