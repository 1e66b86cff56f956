/*
 * Resolves objects for callers of TokenManager: a key is matched to a provider by its class, an
 * alias is looked up through Token.getTokenSpi, and a type name is mapped to a new token instance.
 * Failed lookups and unknown type names give null instead of an exception.
 */
package it.sellatec.ellips.capi.rs;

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

public class RemoteSignatureTokenManagerImpl implements TokenManager {
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Riconosce il provider da utilizzare in base alla natura della chiave
	 * fornita.
	 *
	 * @param key Chiave utilizzata.
	 * @return Provider da utilizzare.
	 */
	@Override
	public Provider retrieveProviderForKey(final PrivateKey key) {
		// Only Sellatec_PrivateKey instances, such as those from HsmBeToken.getPrivateKey, map to
		// the Sellatec provider. Any other key gives null.
		if (key instanceof Sellatec_PrivateKey) {
			return SellatecSingleton.getSellatecProvider();
		}
		return null;
	}

	@Override
	public TokenSpi retrieveTokenByAlias(final String alias) {
		try {
			// A CapiException from the lookup is logged at info level and turned into null, so
			// callers must check for null rather than catch.
			return Token.getTokenSpi(alias);
		} catch (final CapiException ex) {
			logger.info("Nessun Token Trovato per questo alias.");
			return null;
		}
	}

	@Override
	public TokenSpi initToken(final String tokenType) {
		TokenSpi tk = null;
		// A null tokenType throws NullPointerException because equals is called on it; names are
		// compared case-sensitively, and each matching call returns a fresh instance.
		if (tokenType.equals("RemoteSignatureToken")) {
			logger.debug("trying to load Remote Signature Token...");
			return new RemoteSignatureToken();
		}
		if (tokenType.equals("RemoteSignatureTokenV2")) {
			logger.debug("trying to load Remote Signature Token V2...");
			return new RemoteSignatureTokenV2();
		}
		if (tokenType.equals("ARSSSignatureToken")) {
			logger.debug("trying to load ARSS Signature Token...");
			return new ARSSSignatureToken();
		}
		if (tokenType.equals("ARSSAutomaticSignatureToken")) {
			logger.debug("trying to load automatic ARSS Signature Token...");
			return new ARSSAutomaticSignatureToken();
		}
		if (tokenType.equals("ARSSSignatureTokenV2")) {
			logger.debug("trying to load ARSS Signature Token V2...");
			return new ARSSSignatureTokenV2();
		}
		if (tokenType.equals("ARSSAutomaticSignatureTokenV2")) {
			logger.debug("trying to load automatic ARSS Signature Token V2...");
			return new ARSSAutomaticSignatureTokenV2();
		}
                // The HsmBeToken returned here has not run initializeLib, so the caller must pass
                // RemoteHsmInitializeParameters to initializeLib before opening a session.
                if(tokenType.equals(HsmBeToken.TOKEN_RS)){
			logger.debug("trying to load Hsm BackEnd Token...");
			return new HsmBeToken();
                }
		// tk is never assigned, so an unrecognised type name returns null.
		return tk;
	}
}
