/*
 * Picks the SignatureAlgorithm constant that fits a private key and a digest algorithm.
 */
package it.sellatec.ellips.capi.util;

import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.SignatureAlgorithm;

import java.security.PrivateKey;
import java.security.SignatureException;

public class SignUtils {
	
	public static SignatureAlgorithm algoByKeyAndDigest(PrivateKey key, DigestAlgorithm algo) throws SignatureException {
		SignatureAlgorithm trovato = null;

		// Takes the first constant in declaration order whose signature name equals the key's
		// algorithm, ignoring case, and whose digest is the same constant; if none matches, a
		// SignatureException is thrown.
		for (SignatureAlgorithm signAlgo : SignatureAlgorithm.values()) {
			if (signAlgo.getSignatureAlgo().equalsIgnoreCase(key.getAlgorithm()) && signAlgo.getDigestAlgo() == algo) {
				trovato = signAlgo;
				break;
			}
		}

		if (trovato == null) {
			throw new SignatureException("Invalid Digest Algorithm");
		}

		return trovato;
	}

	/**
	 * As above; no listed algorithm takes parameters, so the spec does not change the choice.
	 */
	public static SignatureAlgorithm algoByKeyAndDigest(PrivateKey key, DigestAlgorithm algo, java.security.spec.AlgorithmParameterSpec spec) throws SignatureException {
		return algoByKeyAndDigest(key, algo);
	}
}
