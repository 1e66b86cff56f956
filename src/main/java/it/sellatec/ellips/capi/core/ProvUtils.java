package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.provider.SellatecProvider;
import it.sellatec.vol.utils.Constants;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.ServiceLoader;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;

public class ProvUtils {
	private static Logger				logger			= EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	/**
	 * Shared instances are created when the class loads. Nothing here registers them with
	 * Security.
	 */
	public static final Provider bcProvider = new BouncyCastleProvider();
	public static final Provider sellatecProvider = new SellatecProvider() ;

	/**
	 * Registers bcProvider in the JCA for the code that asks for "BC" by name. A provider already
	 * registered under that name is left where it is.
	 */
	public static final synchronized void initializeSecurityProvider() throws CapiException {
		if (Security.getProvider(bcProvider.getName()) == null) {
			logger.debug("inizializing software security provider");
			Security.insertProviderAt(bcProvider, 3);
		}
	}

	/**
	 * The library signs through the providers of its keys, so only verify-only use is accepted:
	 * it registers the software provider as initializeSecurityProvider does; false is refused.
	 */
	public static final void addSellatecAsProvider(boolean verifyOnlyMode) throws CapiException {
		if (!verifyOnlyMode)
			throw new CapiException("Unsupported mode: see Token.init methods", CapiException.TK_UNSUPPORTED_MODE);
		initializeSecurityProvider();
	}

	public static final void removeProvider(String name) {
		// Keeps removing until no provider with that name is left. A name that is not installed
		// does nothing.
		while(Security.getProvider(name) != null) {
			logger.debug("removingProvider name=" + name);
			Security.removeProvider(name); // we MUST remove every instance
		}
	}
	
	public static Provider retrieveBestProviderForKey(PrivateKey key){
		Provider objReturn = null ;
		// Managers are asked in ServiceLoader order and the first non-null provider wins. If no
		// manager claims the key, the result falls back to bcProvider.
		ServiceLoader<TokenManager> managerLoader = ServiceLoader.load(TokenManager.class, TokenManager.class.getClassLoader());
		Iterator<TokenManager> managers = managerLoader.iterator();
		TokenManager manager ;
		while(managers.hasNext()){
			manager = managers.next() ;
			objReturn = manager.retrieveProviderForKey(key) ;
			if(objReturn!=null){
				return objReturn ;
			}
		}
		return bcProvider ;

	}
	
	/**
	 * Same lookup order as above, but with no fallback: returns null when no manager knows the
	 * alias.
	 */
	public static TokenSpi retrieveTokenByAlias(String alias){
		TokenSpi objReturn = null ;
		ServiceLoader<TokenManager> managerLoader = ServiceLoader.load(TokenManager.class, TokenManager.class.getClassLoader());
		Iterator<TokenManager> managers = managerLoader.iterator();
   
		TokenManager manager ;
		while(managers.hasNext()){
			manager = managers.next() ;
			objReturn = manager.retrieveTokenByAlias(alias) ;
			if(objReturn!=null){
				return objReturn ;
			}
		}
		return objReturn ;
	}
}
