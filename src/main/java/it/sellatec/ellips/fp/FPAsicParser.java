/*
 * Parses ASiC containers. When constructed with proxy use enabled and a non-empty proxy address in
 * the configuration, it installs the shared FPAuthenticator as the JVM-wide default Authenticator.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.asic.parser.ASiCParser;

import java.net.Authenticator;

public class FPAsicParser extends ASiCParser 
{
	public FPAsicParser()
	{
		 // proxy auth
        String proxyAddress = FPMainFrame.cfg.getElement(FPConfigFile.PROXY_ADDRESS,"");
        boolean bProxyEnabled = FPMainFrame.cfg.getBinElement(FPConfigFile.PROXY_ENABLED, false);
        if(!proxyAddress.isEmpty() && bProxyEnabled)
        {
        	FPAuthenticator auth = FPAuthenticator.getInstance();
        	Authenticator.setDefault(auth);
        }
	}
	
}
