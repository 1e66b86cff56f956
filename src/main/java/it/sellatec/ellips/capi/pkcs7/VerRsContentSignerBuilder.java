/*
 * Builds a Bouncy Castle ContentSigner that signs through TokenHelper.doVerifiedSignature rather
 * than a JCA Signature object. The constructor resolves the algorithm name once, and build wraps
 * the given key in an anonymous signer. That signer buffers whatever is written to its output
 * stream and signs the buffered bytes when getSignature is called, so content must be written
 * before the signature is requested.
 */
package it.sellatec.ellips.capi.pkcs7;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.TokenHelper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;

/**
 * Builder of a ContentSigner that delegates the signature to
 * TokenHelper.doVerifiedSignature; provider and secure random settings are ignored.
 */
public class VerRsContentSignerBuilder {
	/**
	 * Set only by the constructor and returned unchanged by every signer this builder creates.
	 */
	private AlgorithmIdentifier algorithmIdentifier = null;
    
    public VerRsContentSignerBuilder(String algorithmName) {
    	algorithmIdentifier = new DefaultSignatureAlgorithmIdentifierFinder().find(algorithmName);
    }
    public VerRsContentSignerBuilder setProvider(Provider provider) {
    	// provider is ignored
    	return this;
    }

	public VerRsContentSignerBuilder setProvider(String providerName) {
    	Security.getProvider(providerName);
    	return this;
    }

	public VerRsContentSignerBuilder setSecureRandom(SecureRandom random) {
    	return this;
    }

	public ContentSigner build(PrivateKey builderPK) throws OperatorCreationException {
		// The key's type is not checked here; it is only cast when getSignature runs.
		final PrivateKey privateKey = builderPK;
		return  new ContentSigner() {
			
			// Each built signer has its own buffer, so signers from one builder do not share
			// content.
			private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			@Override
			public final AlgorithmIdentifier getAlgorithmIdentifier() {
				return algorithmIdentifier;
			}

			@Override
			public final OutputStream getOutputStream() {
				// Each call starts a new content, discarding bytes written through an earlier
				// stream.
				buffer.reset();
				return buffer;
			}			

			@Override
			public final byte[] getSignature() {
				try {
					// Holds every byte written since the last getOutputStream call; if nothing was
					// written, an empty array is signed.
					byte[] b1 = buffer.toByteArray();
					return TokenHelper.doVerifiedSignature((Sellatec_PrivateKey)privateKey, b1,0);
				}catch(Throwable e){
					// Any Throwable, including a ClassCastException for a key that is not a
					// Sellatec_PrivateKey, is rethrown unchecked because getSignature declares no
					// checked exceptions.
					throw new RuntimeOperatorException("exception obtaining signature: " + e.getMessage(), e);
				}
			}

		};
	}

}
