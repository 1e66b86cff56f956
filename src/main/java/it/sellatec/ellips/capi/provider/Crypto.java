/*
 * Makes and checks raw RSA PKCS#1 v1.5 signatures over hash bytes supplied by the caller, and
 * computes message digests with the Bouncy Castle provider. sign finds the token for an alias and
 * takes its private key while holding a lock on that token, then signHash encrypts the hash bytes
 * with that key. verify decrypts a signature with the certificate's public key and compares the
 * result byte for byte with the expected hash. Failures become CapiException codes: 1001 for null
 * input, 1003 for internal errors, 3000 for the key, 3010 for the signature and 3011 for the
 * algorithm.
 */
package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

public class Crypto {
	
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	public static final String HASH_ALG_SHA1="SHA-1";
	public static final String HASH_ALG_MD2="MD2";
	public static final String HASH_ALG_MD5="MD5";
	public static final String HASH_ALG_RIPEMD128="RIPEMD128";
	public static final String HASH_ALG_RIPEMD160="RIPEMD160";
	public static final String HASH_ALG_SHA256=Constants.SHA256;
	
	public Crypto() {
		logger.debug("constructor OK");
	}
	
	public byte[] sign(String alias, byte[] hash) throws CapiException {
		logger.debug("sign using alias " + alias);
		// Both arguments are checked before the token lookup, so a null input never reaches the
		// token.
		if (hash==null || alias==null) throw new CapiException("Null parameters",1001);
		
		TokenSpi tk = Token.getTokenSpi(alias);
		if (tk==null) throw new CapiException("Token not initialized",10003);
		
		// Locking on the token object makes calls that share a token take their keys and sign one
		// at a time.
		synchronized (tk) {
			PrivateKey sk = tk.getPrivateKey(alias);
			return(signHash(hash,sk));
		}
	}
	
	public void verify(byte[] hash, byte[] signature, byte[]signerCert) throws CapiException {
		logger.debug("verify");
		if (hash==null || signature==null || signerCert==null) throw new CapiException("Null parameters",1001);
		Certificate cert = new Certificate(signerCert);
		PublicKey pk = cert.getPublicKey();
		boolean result=false;
		try {
			// Decrypting with the public key and the PKCS#1 padding strips the type 1 padding and
			// leaves only the signed payload.
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding",ProvUtils.bcProvider);
			rsa.init(Cipher.DECRYPT_MODE,pk);
			byte[] res = rsa.doFinal(signature);
			
			// The payload must be exactly the given bytes: a 20-byte SHA-1 hash matches only a
			// 20-byte payload, so a signature over a 35-byte DigestInfo encoding of that hash
			// fails here.
			if (Util.equalsBlock(res, hash)) { result=true;}
			else {
				logger.debug("failed verify without errors:");
				logger.debug("orig.hash: " + new String(Hex.encode(hash)));
				logger.debug("resulting: " + new String(Hex.encode(res)));
			}
			
		}catch(NoSuchAlgorithmException e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("Internal error",1003);
		}catch(NoSuchPaddingException e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("Internal error",1003);
		}catch(BadPaddingException e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("Invalid signature",3010);
		}catch(IllegalBlockSizeException e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("Invalid signature",3010);
		}catch (InvalidKeyException e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("Invalid key format",3000);
		}catch (Exception e) {
            // Any other failure during decryption is also reported as an invalid signature.
            logger.debug(e.getMessage(), e);
            throw new CapiException("Invalid signature", 3010);
        }
		
		// A clean decryption whose payload differs ends with the same 3010 code as a padding
		// failure.
		if (!result) throw new CapiException("Invalid signature",3010);
		
	}
	
	
	public byte[] hash(byte[] data, String algName) throws CapiException {
		logger.debug("hash (byte[])");
		if (data==null || algName==null) throw new CapiException("null params", 1001);
		MessageDigest sha=null;
		try {
            // The name is uppercased before lookup, so "sha-1" is requested as "SHA-1".
            sha = MessageDigest.getInstance(algName.toUpperCase(), ProvUtils.bcProvider);
			logger.debug("hash getInstance OK for " + algName + ProvUtils.bcProvider);
			sha.update(data);
			return sha.digest();
		}catch(NoSuchAlgorithmException e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("Invalid algorithm",3011);
		}catch (Exception e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("Internal error",1003);
		}
	}
	
	public byte[] hash(InputStream input, String algName) throws CapiException {
		// Uses a default read buffer of 512 bytes.
		return hash(input,algName,512);
	}
	
	public byte[] hash(InputStream input, String algName, int blocksize) throws CapiException {
		logger.debug("hash (inputstream block= " + blocksize + ")");
		if (input==null || algName==null) throw new CapiException("null params", 1001);
		MessageDigest sha=null;
		try {
            sha = MessageDigest.getInstance(algName.toUpperCase(), ProvUtils.bcProvider);
			logger.debug("hash getInstance OK for " + algName + ProvUtils.bcProvider );
			byte[] block = new byte[blocksize];
			int nread=0;
			// read returns -1 at end of stream, and a read of 0 bytes is skipped. A short read is
			// copied to an exact-length array because update(byte[]) hashes the whole array. For
			// example, a 1300-byte stream read in 512-byte blocks gives two full updates and one
			// 276-byte copy.
			while ((nread=input.read(block))!=-1) {
				if (nread==0) continue;
				if (nread==block.length) sha.update(block);
				else {
					logger.debug("Crypto: hash last block read;len =" + nread);
					byte []copy = new byte[nread];
					System.arraycopy(block, 0, copy, 0, nread);
					sha.update(copy);
				}
			}
			// The stream is closed after the last read and before the digest is finished.
			input.close();
			return sha.digest();
		}catch(NoSuchAlgorithmException e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("Invalid algorithm",3011);
		}catch (Exception e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("Internal error",1003);
		}
	}
	
	
	/**
	 * Encrypts the hash bytes with the private key using RSA/ECB/PKCS1Padding from the provider
	 * named in the call. The output is what verify decrypts and compares.
	 */
	private byte[] signHash(byte[] data, PrivateKey rsask) throws CapiException {
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding","Sellatec");
			rsa.init(Cipher.ENCRYPT_MODE,rsask);
			return(rsa.doFinal(data));
		}catch(NoSuchAlgorithmException e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("Internal error",1003);
		}catch(NoSuchPaddingException e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("Internal error",1003);
		}catch(BadPaddingException e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("Invalid signature",3010);
		}catch(IllegalBlockSizeException e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("Invalid signature",3010);
		}catch (InvalidKeyException e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("Invalid key format",3000);
		} catch (CapiError err){
            logger.debug(err.getMessage(), err); 
            throw err.getCapiException();
		} catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Invalid signature", 3010);
        }
	}
	
}
