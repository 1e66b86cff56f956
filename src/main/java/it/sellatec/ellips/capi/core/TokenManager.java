package it.sellatec.ellips.capi.core;

import java.security.PrivateKey;
import java.security.Provider;

/**
 * A family of tokens (software, PKCS#11, remote signature...). Implementations are found with
 * ServiceLoader (META-INF/services) by TokenHelper and ProvUtils, which ask each in turn and take
 * the first non-null answer.
 */
public interface TokenManager {

	/**
	 * @return a new token of the given type, or null if this manager does not serve the type
	 */
	TokenSpi initToken(String tokenType);

	/**
	 * @return the provider that signs with the given key, or null if the key is not one of this
	 *         manager's tokens
	 */
	Provider retrieveProviderForKey(PrivateKey key);

	/**
	 * @return the token holding the given alias, or null if none of this manager's tokens does
	 */
	TokenSpi retrieveTokenByAlias(String alias);
}
