/*
 * Base for signature producers. sign and addSign run the shared checks in parameterValidation and
 * then hand off to the subclass's innerSign or innerAddSign. updateSign passes its differently
 * typed options straight to innerUpdateSign with no checks. The protected helpers read the signer
 * certificate, private key and provider from the options' key store by alias, and build an
 * LTResourceResolver when the signature level needs revocation data.
 */
package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * T is the options type checked and used for signing and adding signatures; C is the options type
 * taken only by updateSign.
 */
public abstract class SignatureGenerator<T extends SignatureOptions, C extends BaseSignatureOptions>
		extends BaseGenerator<T> {

	/**
	 * Accepts every options object; the checks that matter run in parameterValidation on the sign
	 * and addSign paths.
	 */
	@Override
	public void validateOptions(T opts) throws CapiException {
	}

	public final void sign(T options) throws CapiException {
		parameterValidation(options);
		innerSign(options);
	}

	public final void addSign(T options) throws CapiException {
		parameterValidation(options);
		innerAddSign(options);
	}

	/**
	 * Unlike sign and addSign, no parameterValidation runs here, so innerUpdateSign gets the
	 * options unchecked.
	 */
	public final void updateSign(C options) throws CapiException {
		innerUpdateSign(options);
	}

	protected abstract void innerSign(T options) throws CapiException;

	protected abstract void innerAddSign(T options) throws CapiException;

	protected abstract void innerUpdateSign(C options) throws CapiException;

	/**
	 * Calls innerSign on the stored options directly, without going through parameterValidation.
	 */
	@Override
	protected void doGenerate() throws CapiException {
		innerSign(this.options);
	}

	/**
	 * Utility function used by Extended Signature Format in order to retieve
	 * X509 signer certificate
	 * 
	 * @param options
	 *            - SignatureOption object
	 * 
	 * @return X509Certificate signer certificate
	 */
	protected final X509Certificate retrieveCert(T options)
			throws CapiException {
		X509Certificate x509Cert = null;
		try {
			// The key store entry for the alias must hold an X.509 certificate; a
			// KeyStoreException and a missing entry both end as code 1003.
			x509Cert = (X509Certificate) options.getKeyStore().getCertificate(
					options.getAlias());
		} catch (KeyStoreException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException(
					"Internal error: " + ex.getMessage(), 1003, ex);
		}
		if (x509Cert == null) {
			throw new CapiException(
					"Internal error: unable to get signer X509 certificate",
					1003);
		}
		return x509Cert;
	}

	protected final Certificate retrieveCertCapi(T options)
			throws CapiException {
		Certificate x509Cert = null;
		try {
			// Same lookup as retrieveCert, but the certificate is re-encoded and wrapped in the
			// library's Certificate type; encoding errors are also reported as code 1003.
			X509Certificate cert = (X509Certificate) options.getKeyStore().getCertificate(
					options.getAlias());
			if (cert == null) {
				throw new CapiException(
						"Internal error: unable to get signer X509 certificate",
						1003);
			}
			byte[] array = cert.getEncoded();
			x509Cert = new Certificate(array);
		} catch (KeyStoreException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException(
					"Internal error: " + ex.getMessage(), 1003, ex);
		} catch (CertificateEncodingException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException(
					"Internal error: " + ex.getMessage(), 1003, ex);
		}
		if (x509Cert == null) {
			throw new CapiException(
					"Internal error: unable to get signer X509 certificate",
					1003);
		}
		return x509Cert;
	}

	/**
	 * Utility function used by signature format in order to retrieve signier
	 * private key
	 * 
	 * @param options
	 *            - SignatureOption object
	 * 
	 * @return PrivateKey signer private key
	 */
	protected final PrivateKey retrieveKey(T options) throws CapiException {
		PrivateKey privateKey = null;
		try {
			// Without a key store password, null is passed. Any failure, including a wrong
			// password or an entry that is not a private key, becomes code 1003.
			if (options.getKeyStorePassword() != null) {
				privateKey = (PrivateKey) options.getKeyStore()
						.getKey(options.getAlias(),
								options.getKeyStorePassword()
										.toCharArray());
			} else {
				privateKey = (PrivateKey) options.getKeyStore()
						.getKey(options.getAlias(), null);
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException(
					"Internal error: " + ex.getMessage(), 1003, ex);
		}
		if (privateKey == null) {
			throw new CapiException(
					"Internal error. Unable to get signer key", 1003);
		}
		return privateKey;
	}

	/**
	 * Utility function used by signature format in order to retrieve signer
	 * provider
	 * 
	 * @param options
	 *            - SignatureOption object
	 * 
	 * @return Provider signer provider
	 */
	protected final Provider retrieveProvider(T options)
			throws CapiException {
		// The provider comes from the key store itself, not from the options.
		return options.getKeyStore().getProvider();
	}

	/**
	 * Utility function used by LT or LTA signature in order to retrieve
	 * LTResourceResolver
	 * 
	 * @param options
	 *            - SignatureOption object
	 * 
	 * @return LTResourceResolver validation resolver for the signer certificate
	 *         chain
	 */
	protected final LTResourceResolver getLTResourceResolver(T options,
			boolean forceRetrieveResolver) {
		LTResourceResolver resolver = null;
		// A resolver is built only for levels ordered after T in SignatureLevel or when the caller
		// forces it; otherwise the result is null, so callers must check for it.
		if (options.getSignatureLevel().compareTo(SignatureLevel.T) > 0
				|| forceRetrieveResolver) {
			// The options' network configuration is used over the library default when it is set.
			NetworkConfig conf = HTTP.defaultConfig;
			if (options.getNetworkConfig() != null) {
				conf = options.getNetworkConfig();
			}
			resolver = new LTResourceResolver(
					conf, this.logger, options.getCertdb());
		}
		return resolver;
	}

	/**
	 * Validation method, common to signature generators, it check parameter
	 * validity.
	 * 
	 * @param options
	 *            - SignatureOption object
	 * 
	 */
	protected void parameterValidation(T options) throws CapiException {
		// Checks run in a fixed order and the first failure throws, mostly with code 1001; a null
		// options object is rejected before any field is read.
		if (options == null) {
			throw new CapiException("Invalid Signature Options", 1001);
		}
		// LTA is refused outright, before any other field is looked at.
		if (SignatureLevel.LTA.equals(options.getSignatureLevel())) {
			throw new CapiException("FORMAT NOT SUPPORTED", 1001);
		}
		// Either inline input or detached content is enough.
		if (options.getInput() == null && options.getDetachedContent() == null) {
			throw new CapiException("Invalid Input NULL", 1001);
		}
		if (options.getOutput() == null) {
			throw new CapiException("Invalid Output NULL", 1001);
		}
		if (options.getAlias() == null) {
			throw new CapiException("Invalid Alias NULL", 1001);
		}
		if (options.getDigestAlgorithm() == null) {
			throw new CapiException("Invalid DigestAlgorithm NULL", 1001);
		}
		if (options.getKeyStore() == null) {
			throw new CapiException("Invalid KeyStore NULL", 1001);
		}
		if (options.getOutput() == null) {
			throw new CapiException("Invalid Output NULL", 1001);
		}
		if (options.getSignatureLevel() == null) {
			throw new CapiException("Invalid SignatureLevel NULL", 1001);
		}
		// Every level other than BES needs time-stamp options; levels ordered after T also need a
		// certificate database, which getLTResourceResolver hands to the resolver.
		if (!options.getSignatureLevel().equals(SignatureLevel.BES)) {
			if (options.getTimeStampOptions() == null) {
				throw new CapiException(
						"Invalid TimeStampOptions NULL but signature level T LT LTA",
						1001);
			}
			if (options.getSignatureLevel().compareTo(SignatureLevel.T) > 0
					&& options.getCertdb() == null) {
				throw new CapiException(
						"Invalid Certdb NULL but signature level LT LTA",
						1001);
			}
		}
		if (options.getSignatureMode() == null) {
			throw new CapiException("Invalid SignatureMode NULL", 1001);
		}
		// These digests are refused with code 3011 instead of 1001.
		if (options.getDigestAlgorithm() == DigestAlgorithm.MD5
				|| options.getDigestAlgorithm() == DigestAlgorithm.GOST3411
				|| options.getDigestAlgorithm() == DigestAlgorithm.RIPEMD128
				|| options.getDigestAlgorithm() == DigestAlgorithm.RIPEMD160
				|| options.getDigestAlgorithm() == DigestAlgorithm.RIPEMD256) {
			throw new CapiException("Unsupported Digest Algorithm",
					3011);
		}
	}
}
