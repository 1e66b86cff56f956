/*
 * Maps private keys, aliases and token-type names to the PKCS#11 provider and token objects,
 * returning null instead of throwing when nothing matches.
 */
package it.sellatec.ellips.capi.provider.pkcs11;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenManager;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.provider.SellatecSingleton;
import it.sellatec.ellips.capi.provider.Token;

import java.security.PrivateKey;
import java.security.Provider;

import org.slf4j.Logger;

public class Pkcs11TokenManagerImpl implements TokenManager {

    private static final Logger logger = Trace.getLogger("Token");
    
    /**
     * Only Sellatec_PrivateKey instances map to the shared provider; any other key, including null
     * (instanceof is false), yields null.
     */
    public Provider retriveProviderForKey(PrivateKey key) {
        if (key instanceof Sellatec_PrivateKey) {
            return SellatecSingleton.getSellatecProvider();
        }
        return null;
    }
    
    public TokenSpi retriveTokenByAlias(String alias) {
        try {
            return Token.getTokenSpi(alias);
        } catch (CapiException ex) {
            logger.info("Nessun Token Trovato per questo alias.");
            return null;
        }
    }

    public TokenSpi initToken(String tokenType) {
        TokenSpi tk = null;
        // The match is exact and case-sensitive; a null tokenType throws NullPointerException, and
        // any other string returns null.
        if (tokenType.equals("PKCS11Token")) {
            logger.debug("trying to load Token PKCS11...");
            tk = new PKCS11Token();
        }
        return tk;
    }
    
}
