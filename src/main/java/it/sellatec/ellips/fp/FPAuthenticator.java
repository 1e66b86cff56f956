/*
 * Provides a lazily created singleton authenticator that starts as a copy of the one held by the
 * application's network configuration. The constructor copies three private superclass fields by
 * reflection, sets the logger, and sets the http.proxyHost and http.proxyPort system properties
 * for the whole JVM. When the inherited lookup returns no credentials, getPasswordAuthentication
 * falls back to the proxy user and password of the current network configuration.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.http.arubautils.InternalAutenticator;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.ralvanex.ca.utils.logging.ArubaSignLogger;

import java.lang.reflect.Field;
import java.net.PasswordAuthentication;

public class FPAuthenticator extends InternalAutenticator
{
	private static FPAuthenticator fpAuthenticator = null;

	private FPAuthenticator() 
	{
	try {
			Class clazz = this.getClass();
			InternalAutenticator staticAuth = FPMainFrame.getArubaSignConf().getNetConf().getAuth();
			
			// copy the private state of the configured authenticator into this instance
	        Field credentilas = clazz.getSuperclass().getDeclaredField("credentilas");
	        credentilas.setAccessible(true);
	        credentilas.set(this, staticAuth.getCredentilas());
	        
	        Field oldcredential = clazz.getSuperclass().getDeclaredField("oldcredential");
	        oldcredential.setAccessible(true);
	        oldcredential.set(this, staticAuth.getOldCredential());
	        
	        Field config_forthread = clazz.getSuperclass().getDeclaredField("config_forthread");
	        config_forthread.setAccessible(true);
	        config_forthread.set(this, staticAuth.getConfig_forthread());
	        
	        super.setLogger(ArubaSignLogger.get());
	        
	       System.setProperty("http.proxyHost", FPMainFrame.getArubaSignConf().getNetConf().getProxy());
	       System.setProperty("http.proxyPort", FPMainFrame.getArubaSignConf().getNetConf().getProxyPort());
			
        } catch (Exception e) {
			ArubaSignLogger.get().error(e.getMessage(),e);
           // Any failure, such as a missing superclass field, becomes a RuntimeException;
           // getInstance then leaves the instance null, so the next call tries again.
           throw new RuntimeException("Impossibile istanziare FPAuthenticator", e);
		}	
	}

	public static FPAuthenticator getInstance()
	{
		if(fpAuthenticator == null)
		fpAuthenticator = new FPAuthenticator();
		
		return fpAuthenticator;
		
	}

	protected PasswordAuthentication getPasswordAuthentication()
	{
		PasswordAuthentication p;
		if(( p = super.getPasswordAuthentication()) != null) return p;
		else{
			NetworkConfig conf = FPMainFrame.getArubaSignConf().getNetConf();
			// Registers the current configuration under the calling thread's id as a string, for
			// example "17", before returning its credentials. A null proxy password becomes an
			// empty char array.
			super.getConfig_forthread().put(Thread.currentThread().getId()+"", FPMainFrame.getArubaSignConf().getNetConf());
			return new PasswordAuthentication(conf.getUserProxy(),conf.getPasswordProxy() == null ? new char[0] : conf.getPasswordProxy().toCharArray());
		}
	}
}
