/*
 * Signs and verifies streamed data with an ISO 9796-2 PSS-style RSA signer, building a new signer
 * on each call from a raw RSA cipher without padding and a Bouncy Castle digest. The constructor
 * fixes the digest to SHA-1, SHA-256 or RIPEMD160. setImplicit changes only the signers built
 * after it is called. verify feeds the stream to the signer in blocks, checks the signature with
 * the certificate's key, then keeps whether the full message was recovered and the recovered
 * bytes. hasFullMessage and getRecoveredMessage return those values, and each sign or verify call
 * clears them first, so an instance holds only its last result.
 */
package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.slf4j.Logger;

public class Crypto_ISO9796d2PSSSigner{
	
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	public static final String HASH_ALG_SHA1="SHA-1";
	public static final String HASH_ALG_SHA256="SHA-256";
	public static final String HASH_ALG_RIPEMD160="RIPEMD160";
	
	/**
	 * Passed as it is to every signer this instance builds.
	 */
	private boolean implicit=false;
	/**
	 * Defaults to SHA-1, and the constructor replaces it with the caller's spelling of the name.
	 */
	private String digestAlg="SHA-1";
	
	private boolean hasFullMessage=false;
	private byte[] recoveredMessage=null;
	
	public Crypto_ISO9796d2PSSSigner(String algName) throws CapiException {
		// The name is compared without regard to case. A null name throws NullPointerException
		// here rather than a CapiException.
		if( (!algName.equalsIgnoreCase(HASH_ALG_SHA1)) &&
				(!algName.equalsIgnoreCase(HASH_ALG_SHA256)) &&
				(!algName.equalsIgnoreCase(HASH_ALG_RIPEMD160)) ){
			throw new CapiException("Digest Algorithm: " + algName + " not supported", 3011);
		}
		digestAlg=algName;
		logger.debug("constructor OK");
	}
	
	public void setImplicit(boolean implicit){
		this.implicit = implicit; 
	}
	
	public void verify(InputStream input, byte[] signature, byte[]signerCert, int blocksize) throws CapiException {
		logger.debug("verify");

		// Cleared first, so a failure before the signer runs leaves false and null rather than
		// the previous call's results.
		recoveredMessage=null;
		hasFullMessage=false;
		Certificate cert = new Certificate(signerCert);
		PublicKey pk = cert.getPublicKey();
		boolean result=false;
		try {
			// These casts need an RSA key. Any other key type throws ClassCastException, which the
			// final catch reports as 3010.
			BigInteger publicExp=((RSAPublicKey) pk).getPublicExponent();
			BigInteger modulus   =((RSAPublicKey) pk).getModulus();

			Sellatec_RSACipher aRsaciph=new Sellatec_RSACipher();
			// No padding is set because the signer builds the ISO 9796-2 encoding itself.
			aRsaciph.engineSetPadding("NOPADDING");
			Digest digest=null;
			// The constructor already limits digestAlg, so the else branch is only reached if the
			// field holds some other value.
			if(digestAlg.equalsIgnoreCase(HASH_ALG_SHA1)){
				digest = new SHA1Digest();
			}else if(digestAlg.equalsIgnoreCase(HASH_ALG_SHA256)){
				digest = new SHA256Digest();
			}else if(digestAlg.equalsIgnoreCase(HASH_ALG_RIPEMD160)){
				digest = new RIPEMD160Digest();
			}else {
				throw new CapiException("Digest Algorithm: " + digestAlg + " not supported", 3011);
			}
			RSAKeyParameters pubParameters = new RSAKeyParameters(false, modulus , publicExp );
			// All three digests extend GeneralDigest, so the cast holds. The size passed is 20
			// bytes for SHA-1 and RIPEMD160 and 32 bytes for SHA-256.
			Sellatec_ISO9796d2PSSSigner signer=new Sellatec_ISO9796d2PSSSigner(aRsaciph, digest, ((GeneralDigest)digest).getDigestSize(), implicit);
			signer.init(false, pubParameters, pk);
			byte[] block = new byte[blocksize];
			int nread=0;
			try {
				// Short reads are passed with their length nread, so no copy is needed.
				while ((nread=input.read(block))!=-1) {
					if (nread==0) continue;
					if (nread==block.length) signer.update(block,0,block.length);
					else {
						logger.debug("Crypto: hash last block read;len =" + nread);
						signer.update(block,0,nread);
					}
				}
			} finally {
				// The stream is closed whether reading succeeds or throws.
				input.close();
			}
			result=signer.verifySignature(signature);
			if(result) {
				logger.debug("signature successfully verified");
			}else {
				logger.debug("signature verify failed");
			}
			logger.debug("hasFullMessage: " + signer.hasFullMessage());
			// These are stored before the result is checked, so after a false verification the
			// caller who catches the 3010 exception can still read the recovered message.
			hasFullMessage=signer.hasFullMessage();
			recoveredMessage=signer.getRecoveredMessage();
	        			
		} catch(CapiException e) {
			logger.debug(e.getMessage(),e);
			throw e;
		}catch(NoSuchAlgorithmException e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("Internal error. " + e.getMessage(),1003);
		}catch(NoSuchPaddingException e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("Internal error. " + e.getMessage(),1003);
		}catch(BadPaddingException e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("Invalid signature. " + e.getMessage(),3010);
		}catch(IllegalBlockSizeException e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("Invalid signature. " + e.getMessage(),3010);
		}catch (InvalidKeyException e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("Invalid key format. " + e.getMessage(),3000);
		}catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Invalid signature. " + e.getMessage(), 3010);
        }
		if (!result) throw new CapiException("Invalid signature",3010);
	}


	public byte[] sign(String alias, InputStream input, int blocksize) throws CapiException {
		// sign never sets these fields. It only clears them, so they do not describe an earlier
		// verify.
		recoveredMessage=null;
		hasFullMessage=false;
		try {
			TokenSpi tk = Token.getTokenSpi(alias);
			if (tk==null) throw new CapiException("Token not initialized",10003);
			PrivateKey sk = null;
			PublicKey  pk = null;

			// Both keys are read while holding the token lock, so the pair comes from one locked
			// access.
			synchronized (tk) {
				sk = tk.getPrivateKey(alias);
				logger.debug("getPrivateKey done.");
				pk = tk.getPublicKey(alias);
				logger.debug("getPublicKey done.");
			}

			BigInteger privateExp=((RSAPrivateKey) sk).getPrivateExponent();
			((RSAPublicKey) pk).getPublicExponent();
			BigInteger modulus   =((RSAPublicKey) pk).getModulus();

			Sellatec_RSACipher aRsaciph=new Sellatec_RSACipher();
			aRsaciph.engineSetPadding("NOPADDING");
			
			Digest digest=null;
			if(digestAlg.equalsIgnoreCase(HASH_ALG_SHA1)){
				digest = new SHA1Digest();
			}else if(digestAlg.equalsIgnoreCase(HASH_ALG_SHA256)){
				digest = new SHA256Digest();
			}else if(digestAlg.equalsIgnoreCase(HASH_ALG_RIPEMD160)){
				digest = new RIPEMD160Digest();
			}else {
				throw new CapiException("Digest Algorithm: " + digestAlg + " not supported", 3011);
			}
			
			// The private key is given as modulus and private exponent only.
			RSAKeyParameters privParameters = new RSAKeyParameters(true, modulus , privateExp );

			Sellatec_ISO9796d2PSSSigner signer=new Sellatec_ISO9796d2PSSSigner(aRsaciph, digest, ((GeneralDigest)digest).getDigestSize(), implicit);
			signer.init(true, privParameters, sk);
			byte[] block = new byte[blocksize];
			int nread=0;
			try {
				while ((nread=input.read(block))!=-1) {
					if (nread==0) continue;
					if (nread==block.length) signer.update(block,0,block.length);
					else {
						signer.update(block,0,nread);
					}
				}
			} finally {
				input.close();
			}
			// Produces the signature over all the bytes read from the stream.
			return signer.generateSignature();
		} catch (CapiException ce) {
			throw ce;
		} catch (Exception e) {
			logger.debug(e.getMessage(),e);
			logger.debug("CapiException in sign ... " + e.getMessage());
			throw new CapiException(e.getMessage(),50040);
		}
	}	

	public boolean hasFullMessage(){
		return hasFullMessage;
	}

	public byte[] getRecoveredMessage(){
		return recoveredMessage;
	}

}
