/*
 * Answers java.net authentication requests with credentials read from a ConfigParameter. HTTP
 * proxy challenges get the configured proxy user and password. Other HTTP challenges get the basic
 * user and password. SOCKS and all other protocols get null, which declines the challenge.
 */
package it.sellatec.ellips.capi.http.arubautils.soap;

import it.ralvanex.ca.utils.ConfigParameter;
import it.sellatec.ellips.capi.core.Trace;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.slf4j.Logger;

/**
 * Supplies proxy or basic authentication credentials taken from a ConfigParameter.
 */
public class SimpleAutenticator extends Authenticator{

	private static final Logger logger = Trace.getLogger("HTTP");
	
	ConfigParameter conf;

	public SimpleAutenticator(ConfigParameter objConf){
		this.conf = objConf;
	}

	
	@Override
	protected PasswordAuthentication getPasswordAuthentication(){
		logger.info("Protocol:" + getRequestingProtocol());
		logger.info("Prompt:" + getRequestingPrompt());
		logger.info("Scheme:" + getRequestingScheme());
		// Each challenge logs its protocol, prompt, scheme and requestor type at info level.
		logger.info("Type:" + getRequestorType().toString());
		PasswordAuthentication objReturn = null;
		
		if (this.getRequestingProtocol().toUpperCase().startsWith("SOCKS")==true){
			//sock5 authentication
		}
		
		if (this.getRequestingProtocol().toUpperCase().startsWith("HTTP")==true){
			// Compares the requestor type by enum name: PROXY picks proxy credentials, and SERVER
			// falls through to basic credentials.
			if (this.getRequestorType().toString().toUpperCase().equals("PROXY")==true){
				// A null or empty proxy user leaves the result null. A null proxy password becomes
				// an empty char array.
				if ((conf.getUserProxy()!=null)  && ( conf.getUserProxy().equals("")==false)){
					objReturn =
						new PasswordAuthentication(conf.getUserProxy(),conf.getPasswordProxy() == null ? new char[0] : conf.getPasswordProxy().toCharArray());
				}
			}
			else{
				// Unlike the proxy password, the basic password has no null check, so it must be
				// configured here.
				objReturn = new PasswordAuthentication(conf.getBasicuser(),conf.getBasicpwd().toCharArray());
			}
		}
		return objReturn;
	}
}
