/*
 * Provides SHA-224 with RSA signing as a DigestRSASignature subclass. It fixes only the algorithm
 * name, the NIST SHA-224 hash OID and a new SHA-224 digest object.
 */
package it.sellatec.ellips.capi.rsa;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.digests.SHA224Digest;
import org.slf4j.Logger;

public class SHA224RSASignature
extends DigestRSASignature {
	
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	public SHA224RSASignature()
	throws NoSuchAlgorithmException {

		// Each instance builds its own digest object, so instances never share hashing state.
		// SHA-224 output is 28 bytes.
		super ("SHA224withRSAEncryption", "2.16.840.1.101.3.4.2.4", new SHA224Digest());
		logger.debug ("called");
	}

}
