/*
 * Provides SHA3-384 with RSA signing as a DigestRSASignature subclass. It fixes only the algorithm
 * name, the NIST SHA3-384 hash OID and a new SHA-3 digest object.
 */
package it.sellatec.ellips.capi.rsa;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.digests.SHA3Digest;
import org.slf4j.Logger;

public class SHA3B384RSASignature
extends DigestRSASignature {
	
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	public SHA3B384RSASignature()
	throws NoSuchAlgorithmException {

		// The constructor argument is the output size in bits, so 384 gives a 48-byte digest. Each
		// instance builds its own digest object.
		super ("SHA3-384withRSAEncryption", "2.16.840.1.101.3.4.2.9", new SHA3Digest(384));
		logger.debug ("called");
	}

}
