package it.sellatec.ellips.capi.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.ISO9796d2PSSSigner;

/**
 * BouncyCastle's ISO 9796-2 scheme 2 (PSS) signer whose raw RSA operation runs through a
 * Sellatec_RSACipher, so a key kept on a token signs on the token. init takes, besides the key
 * parameters the scheme needs (modulus), the JCA key the cipher works with.
 */
public class Sellatec_ISO9796d2PSSSigner extends ISO9796d2PSSSigner {

	private final RawRSA rsa;

	public Sellatec_ISO9796d2PSSSigner(Sellatec_RSACipher cipher, Digest digest, int saltLength, boolean implicit) {
		this(new RawRSA(cipher), digest, saltLength, implicit);
	}

	private Sellatec_ISO9796d2PSSSigner(RawRSA rsa, Digest digest, int saltLength, boolean implicit) {
		super(rsa, digest, saltLength, implicit);
		this.rsa = rsa;
	}

	/**
	 * The cipher is initialised with key here, so a key it cannot use fails now rather than at
	 * the first RSA operation. The other exceptions are those of the cipher's RSA operation.
	 */
	public void init(boolean forSigning, RSAKeyParameters params, Key key) throws InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
		rsa.cipher.engineInit(forSigning ? Sellatec_RSACipher.ENCRYPT_MODE : Sellatec_RSACipher.DECRYPT_MODE, key, null);
		rsa.key = key;
		super.init(forSigning, params);
	}

	/**
	 * The raw (no padding) RSA operation of the cipher, as BouncyCastle's signers expect it.
	 */
	private static class RawRSA implements AsymmetricBlockCipher {

		private final Sellatec_RSACipher cipher;
		private Key key;
		private boolean forEncryption;
		private int bytes;

		RawRSA(Sellatec_RSACipher cipher) {
			this.cipher = cipher;
		}

		@Override
		public void init(boolean forEncryption, CipherParameters param) {
			this.forEncryption = forEncryption;
			this.bytes = (((RSAKeyParameters) param).getModulus().bitLength() + 7) / 8;
		}

		@Override
		public int getInputBlockSize() {
			return forEncryption ? bytes - 1 : bytes;
		}

		@Override
		public int getOutputBlockSize() {
			return forEncryption ? bytes : bytes - 1;
		}

		@Override
		public byte[] processBlock(byte[] in, int inOff, int len) throws InvalidCipherTextException {
			try {
				cipher.engineInit(forEncryption ? Sellatec_RSACipher.ENCRYPT_MODE : Sellatec_RSACipher.DECRYPT_MODE, key, null);
				return cipher.engineDoFinal(in, inOff, len);
			} catch (Exception e) {
				throw new InvalidCipherTextException("RSA operation failed: " + e.getMessage(), e);
			}
		}
	}
}
