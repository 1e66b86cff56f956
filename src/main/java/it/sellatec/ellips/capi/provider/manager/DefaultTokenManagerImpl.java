package it.sellatec.ellips.capi.provider.manager;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenManager;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.provider.SellatecSingleton;
import it.sellatec.ellips.capi.provider.ExternalServerToken;
import it.sellatec.ellips.capi.provider.SoftToken;
import it.sellatec.ellips.capi.provider.Token;
import it.sellatec.vol.utils.Constants;

import java.security.PrivateKey;
import java.security.Provider;

import org.slf4j.Logger;

public class DefaultTokenManagerImpl implements TokenManager {

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Returns the Provider associated with the given private key. If the key is
	 * an Sellatec key the Sellatec provider is returned, otherwise null.
	 *
	 * @param key
	 * @return the Provider, or null
	 */
	@Override
	public Provider retrieveProviderForKey(PrivateKey key) {

		// Only Sellatec_PrivateKey instances map to a provider. Any other key, including null,
		// falls through to null.
		if (key instanceof Sellatec_PrivateKey) {
			return SellatecSingleton.getSellatecProvider();
		}
		return null;
	}

	/**
	 * Returns the appropriate TokenSpi from the given alias.
	 *
	 * @param alias
	 * @return the TokenSpi, or null if no token is found for the alias
	 */
	@Override
	public TokenSpi retrieveTokenByAlias(String alias) {
		// A CapiException from the lookup is logged and turned into null, so callers must check
		// for null. Other exceptions still propagate.
		try {
			return Token.getTokenSpi(alias);
		} catch (CapiException ex) {
			logger.info("Nessun Token Trovato per questo alias.");
			return null;
		}
	}


	/**
	 * Creates a new TokenSpi for the given token type.
	 *
	 * @param tokenType
	 * @return a SoftToken for "SoftToken" or "NetworkToken", an
	 *         ExternalServerToken for "ExternalServerToken", null otherwise
	 *
	 */
	@Override
	public TokenSpi initToken(String tokenType) {
		TokenSpi tk = null;

		// Matching is exact and case-sensitive, and a null tokenType throws NullPointerException.
		// NetworkToken is served by the same SoftToken implementation.
		if (tokenType.equals("SoftToken") || tokenType.equals("NetworkToken")) {
			logger.debug("trying to load Token Software...");
			tk = new SoftToken();
		} else {
			if (tokenType.equals("ExternalServerToken")) {
				logger.debug("trying to load Token External...");
				tk = new ExternalServerToken();
			}
		}

		// Null here means the type name was not recognised.
		return tk;
	}

}
