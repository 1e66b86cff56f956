/*
 * Answers a caller's token lookups: it picks a provider for a private key, finds a token by alias,
 * and creates a new token from a type name. Every method returns null instead of throwing when it
 * has no match.
 */
package it.sellatec.ellips.capi.provider.pkcs11;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenManager;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.provider.SellatecSingleton;
import it.sellatec.ellips.capi.provider.Token;
import it.sellatec.vol.utils.Constants;

import java.security.PrivateKey;
import java.security.Provider;

import org.slf4j.Logger;

public class Pkcs11TokenManagerImpl implements TokenManager {

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	@Override
	public Provider retrieveProviderForKey(PrivateKey key) {
		// Only keys of the package's own private-key class get the shared provider. Any other key,
		// including null (instanceof is false), gives null.
		if (key instanceof Sellatec_PrivateKey) return SellatecSingleton.getSellatecProvider();

		return null;
	}

	@Override
	public TokenSpi retrieveTokenByAlias(String alias) {
		TokenSpi tk = null;

		try {
			tk = Token.getTokenSpi(alias);
		} catch (CapiException cx) {
			logger.info("Nessun Token Trovato per questo alias.");
			tk = null;
		}

		return tk;
	}

	@Override
	public TokenSpi initToken(String tokenType) {
		TokenSpi tk = null;
		// The match is exact and case-sensitive, and any other name returns null. A null tokenType
		// throws NullPointerException here.
		if (tokenType.equals("PKCS11Token")) {
			logger.debug( "trying to load Token PKCS11...");
			tk = new PKCS11Token();
		}
		return tk;
	}

}
