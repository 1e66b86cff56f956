/*
 * Binds the RSA signature engine to a SHA-1 digest, passing the engine name and the OID string
 * that signing writes and verification checks.
 */
package it.sellatec.ellips.capi.rsa;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.slf4j.Logger;

public class SHA1RSASignature
extends DigestRSASignature {
	
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	public SHA1RSASignature()
	throws NoSuchAlgorithmException {

		super ("SHA1withRSAEncryption", "1.3.14.3.2.26", new SHA1Digest());
		logger.debug ("called");
	}

}
