/*
 * Holds one software RSA private key, either as a decoded PrivateKey or as PKCS#8 bytes protected
 * by a pin, and converts between the two on demand through TokenSpi. Getters decode the bytes on
 * first use and cache the result in pkey, while getEncoded and getForcedEncoded encode it back.
 * doFinal needs init to have run first, because init creates the Cipher.
 */
package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.TokenSpi;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class PureSWKey extends AbstractSWKey {
	
	/**
	 * Leaves pkey null, so the first getter decodes it from the superclass's encoded bytes and
	 * pin.
	 */
	public PureSWKey() {
		
	}
	
	/**
	 * Chiave Mutuata da PKCS#8
	 */

	private PrivateKey pkey = null;
	private Cipher     rsa  = null;

	/**
	 * Decodes eagerly, so a wrong pin or bad bytes fail here as a RuntimeException rather than on
	 * first use.
	 */
	public PureSWKey(String alias, String pin, byte[] encoded) {
		super(alias,pin,encoded);
		pkey = decodePrivateKey();
		
	}
	
	public PureSWKey(String alias, String pin, int bits) {
		super(alias,pin,null);
		try {
		// Only the private half is kept; getPublicKey rebuilds the public key from it.
		pkey = TokenSpi.genSoftKeyPair(bits).getPrivate();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public PureSWKey(String alias, String pin, PrivateKey pkey) {
		super(alias,pin,null);
		this.pkey = pkey;
	}

	@Override
	public void init(String alg, int mode) {
		try {
			rsa = Cipher.getInstance(alg,"BC");
			rsa.init(mode, getPrivateKeySpi());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public byte[] doFinal(byte[] bytes, int mode) {
		try {
			return rsa.doFinal(bytes);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public BigInteger getModulus() {
		if(pkey==null)
			pkey=decodePrivateKey();
		return ((RSAKey) pkey).getModulus();
	}

	private PrivateKey decodePrivateKey() {

		try {
			PKCS8EncodedKeySpec keySpec =TokenSpi.fromPKCS8(encoded,pin);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PrivateKey pk=kf.generatePrivate(keySpec);
			
			return pk;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	@Override
	public PrivateKey getPrivateKeySpi() {
		if(pkey==null)
			pkey=decodePrivateKey();
		return pkey;
	}

	@Override
	public PublicKey getPublicKey() {
		if(pkey==null)
			pkey=decodePrivateKey();
		// The cast needs a CRT key, because it is the one that carries the public exponent.
		BigInteger mod=((RSAPrivateCrtKey) pkey).getModulus();
	    BigInteger exp = ((RSAPrivateCrtKey) pkey).getPublicExponent();
		RSAPublicKeySpec rsaPubKeySpec = new RSAPublicKeySpec(mod, exp);
		
		try {
		KeyFactory kf = KeyFactory.getInstance("RSA");
		PublicKey pubKey = kf.generatePublic(rsaPubKeySpec);
		return pubKey;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public byte[] getEncoded() {
		// Encodes once under the current pin and caches the result, so a later pin change takes
		// effect only through getForcedEncoded.
		if(encoded==null && pkey!=null) {
			try {
				encoded = TokenSpi.toPKCS8(pkey, pin);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
		}
		return encoded;
	}

	@Override
	public byte[] getForcedEncoded(String newPin) {
		// The pin is replaced even when pkey is null, and in that case the stored bytes come back
		// unchanged.
		pin=newPin;
		if(pkey!=null) {
			try {
				encoded = TokenSpi.toPKCS8(pkey, pin);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
		}
		return encoded;
	}

	
	
}
