/*
 * Maps keys, aliases and type names onto the token layer. A Sellatec_PrivateKey gets the Sellatec
 * provider, an alias resolves through Token, and a type string picks a new token instance. Each
 * lookup returns null when nothing matches.
 */
package it.sellatec.ellips.capi.provider.manager;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenManager;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.provider.SellatecSingleton;
import it.sellatec.ellips.capi.provider.ExternalServerToken;
import it.sellatec.ellips.capi.provider.SoftToken;
import it.sellatec.ellips.capi.provider.Token;

import java.security.PrivateKey;
import java.security.Provider;

import org.slf4j.Logger;

public class DefaultTokenManagerImpl implements TokenManager {
	private static final Logger logger = Trace.getLogger("Token");

	@Override
	public Provider retriveProviderForKey(PrivateKey key) {
		Provider prov = null;

		// Any other key type, including a null key, yields null.
		if (key instanceof Sellatec_PrivateKey) {
			prov = SellatecSingleton.getSellatecProvider();
		}
		return prov;
	}

	@Override
	public TokenSpi retriveTokenByAlias(String alias) {

		try {
			return Token.getTokenSpi(alias);
		} catch (CapiException ex) {
			// A CapiException is logged at info level and becomes a null result.
			logger.info("Nessun Token Trovato per questo alias.");
		}
		return null;
	}

	@Override
	public TokenSpi initToken(String tokenType) {

		TokenSpi tk = null;

		// SoftToken and NetworkToken build the same SoftToken, and any unlisted name returns null;
		// a null tokenType throws NullPointerException here.
		if (tokenType.equals("SoftToken") || tokenType.equals("NetworkToken")) {
			logger.debug("trying to load Token Software...");
			tk = new SoftToken();
		} else if (tokenType.equals("ExternalServerToken")) {
			logger.debug("trying to load Token External...");
			tk = new ExternalServerToken();
		}

		return tk;
	}
}
