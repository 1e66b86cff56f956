package it.sellatec.ellips.capi.util;

import it.sellatec.ellips.capi.core.ProvUtils;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Encrypts bytes under a passphrase (a token PIN) with the PBE scheme TokenSpi.toPKCS8 uses:
 * PKCS#12 PBE with SHA-1 and 3-key Triple DES. The random salt is kept in front of the result,
 * so decryptBytes needs only the same passphrase.
 */
public class StringEncrypter {

	private static final String ALG = "1.2.840.113549.1.12.1.3";
	private static final int SALT_LEN = 20;
	private static final int ITERATIONS = 2048;

	private final SecretKey key;

	public StringEncrypter(String passphrase) throws GeneralSecurityException {
		SecretKeyFactory keyFact = SecretKeyFactory.getInstance(ALG, ProvUtils.bcProvider);
		key = keyFact.generateSecret(new PBEKeySpec(passphrase.toCharArray()));
	}

	public byte[] encryptBytes(byte[] data) throws GeneralSecurityException {
		byte[] salt = new byte[SALT_LEN];
		new SecureRandom().nextBytes(salt);
		byte[] enc = cipher(Cipher.ENCRYPT_MODE, salt).doFinal(data);
		byte[] out = Arrays.copyOf(salt, SALT_LEN + enc.length);
		System.arraycopy(enc, 0, out, SALT_LEN, enc.length);
		return out;
	}

	/** A wrong passphrase fails the padding check here with a GeneralSecurityException. */
	public byte[] decryptBytes(byte[] data) throws GeneralSecurityException {
		byte[] salt = Arrays.copyOf(data, SALT_LEN);
		return cipher(Cipher.DECRYPT_MODE, salt).doFinal(data, SALT_LEN, data.length - SALT_LEN);
	}

	private Cipher cipher(int mode, byte[] salt) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance(ALG, ProvUtils.bcProvider);
		c.init(mode, key, new PBEParameterSpec(salt, ITERATIONS));
		return c;
	}
}
