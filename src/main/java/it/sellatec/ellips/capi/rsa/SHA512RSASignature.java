/*
 * Provides SHA-512 with RSA signing as a DigestRSASignature subclass. It fixes only the algorithm
 * name, the NIST SHA-512 hash OID and a new SHA-512 digest object.
 */
package it.sellatec.ellips.capi.rsa;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.slf4j.Logger;

public class SHA512RSASignature
extends DigestRSASignature {
	
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	public SHA512RSASignature()
	throws NoSuchAlgorithmException {

		// Each instance builds its own digest object, so instances never share hashing state.
		// SHA-512 output is 64 bytes.
		super ("SHA512withRSAEncryption", "2.16.840.1.101.3.4.2.3", new SHA512Digest());
		logger.debug ("called");
	}

}
