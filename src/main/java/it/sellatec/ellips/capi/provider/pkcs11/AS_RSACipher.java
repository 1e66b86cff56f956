/*
 * A JCE RSA cipher that sends each operation either to a private key held on a PKCS#11 device
 * through ASToken, or to the inherited BouncyCastle RSA cipher. engineInit picks the route from
 * the key's type and records it in useDevice, and every other engine method checks that field. In
 * device mode, engineDoFinal copies the requested input range and passes it to ASToken.doSign when
 * the cipher was set up for encryption, or to doDecrypt for any other mode. Update, block size and
 * IV calls throw in device mode. engineInit must therefore come before doFinal, and token failures
 * reach the caller as the unchecked CapiError.
 */
package it.sellatec.ellips.capi.provider.pkcs11;

import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.CipherSpi;
import org.slf4j.Logger;

/**
 * This class is a bridge to connect jar to cryptographic device <br>
 * JCE interface CipherSpi methods are overridden here to unify BC and Crypodevice methods<br>
 * Actually CipherSpi contains also RSACipher methods
 */

public class AS_RSACipher extends CipherSpi {

	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	/**
	 * These match the javax.crypto.Cipher mode constants, so the opmode that engineInit receives
	 * can be compared with them directly.
	 */
	private static final int ENCRYPT_MODE = 1;
	private static final int DECRYPT_MODE = 2;

	private SecureRandom secureRandom; // unused
	/**
	 * Holds the opmode from the latest engineInit; only the device branch of engineDoFinal reads
	 * it.
	 */
	private int mode; // cryptdevice only ENCRYPT DECRYPT

	public AS_RSACipher() {
		super(new RSAEngine()); // init BC class

		logger.debug("constructor OK");
		// Until engineInit runs, setMode and setPadding are handed to BouncyCastle; these calls
		// come from Cipher.getInstance, before any key is known.
		useDevice = 0;
		// these are inited if cryptographic device private key are found
	}

	public void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// Case 0 falls through to case 2, so a mode set before init configures BouncyCastle. In
		// device mode the mode is only logged.
		switch (useDevice) {
		case 0: // not used yet
			logger.debug("engineSetMode: " + mode);
		case 2:
			logger.debug("engineSetMode BouncyCastle  :" + mode);
			super.engineSetMode(mode); // bc setmode
			break;

		case 1: {
			logger.debug("engineSetMode device: " + mode);
			break;
		}
		default:
			break;
		}
	}

	public void engineSetPadding(String padding) throws NoSuchPaddingException {
		// Same fall-through as engineSetMode. In device mode the padding is not applied here; the
		// device uses the mechanism that doSign and doDecrypt pass to the session.
		switch (useDevice) {
		case 0: // not used yet
			logger.debug("engineSetPadding: " + padding);
		case 2:
			logger.debug("engineSetPadding BouncyCastle: " + padding);
			super.engineSetPadding(padding);
			break;

		case 1: {
			logger.debug("engineSetPadding device: " + padding);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Called from super
	 */
	public void engineInit(int opmode, java.security.Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
		// The three-argument init first picks the route and initializes BouncyCastle without
		// parameters. Only a BouncyCastle key with non-null parameters is then initialized a
		// second time with them, and a parameter error is reported as InvalidKeyException.
		logger.debug("engineInit AlgParSpec");
		engineInit(opmode, key, random);
		if (useDevice == 2 && params != null) {
			try {
				super.engineInit(opmode, key, params, random);
			} catch (InvalidAlgorithmParameterException e) {
				logger.debug(e.getMessage(), e);
				throw new InvalidKeyException("InvalidAlgorithmParameterException: " + e.toString());
			}
		}
	}

	/**
	 * Called from super
	 */
	public void engineInit(int opmode, java.security.Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
		logger.debug("engineInit AlgParamet");
		// Same two-step init as the AlgorithmParameterSpec overload, taking AlgorithmParameters
		// instead.
		engineInit(opmode, key, random);
		if (useDevice == 2 && params != null) {
			try {
				super.engineInit(opmode, key, params, random);
			} catch (InvalidAlgorithmParameterException e) {
				logger.debug(e.getMessage(), e);
				throw new InvalidKeyException("InvalidAlgorithmParameterException: " + e.toString());
			}
		}
	}

	/**
	 * Called from super
	 */
	public void engineInit(int opmode, java.security.Key key, SecureRandom random) throws InvalidKeyException {
		logger.debug("engineInit check?");

		mode = opmode;
		secureRandom = random;

		try {
			// The ASToken returned by getCryptoDev performs every later device operation. Any
			// exception while reading it becomes InvalidKeyException, and useDevice may already be
			// 1 at that point.
			if (key instanceof AS_PrivateKey) { // if it is an smartcard key
				logger.debug("engineInit is as_privatekey");
				useDevice = 1;
				AS_PrivateKey actKey = (AS_PrivateKey) key;
				astk = actKey.getCryptoDev();
			} else {
				logger.debug("engineInit is NOT as_privatekey");
				useDevice = 2;
				astk = null;
			}
		} catch (Exception exception) {
			logger.debug(exception.getMessage(), exception);
			throw new InvalidKeyException("Unable to init RSA key: " + exception.toString());
		}

		switch (useDevice) {
		case 0: // error
			throw new InvalidKeyException("Invalid use device.");

		case 2: { // is a normal RSA (BC) key
			logger.debug("call BouncyCastle engineInit");
			try {
				// The BouncyCastle cipher is initialized here with no parameters; the overloads that
				// receive parameters re-initialize it with them.
				super.engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
			} catch (InvalidAlgorithmParameterException e) {
				logger.debug(e.getMessage(), e);
				throw new InvalidKeyException("InvalidAlgorithmParameterException: " + e.toString());
			}
			logger.debug("BouncyCastle engineInit checked");
			break;
		}
		default: // is an AS key, so OK!
			break;
		}
	}

	public byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		// The device cannot process data in parts, so in device mode the whole input must go to a
		// single engineDoFinal call.
		if (useDevice != 1) {
			logger.debug("engineUpdate call BouncyCastle");
			return super.engineUpdate(input, inputOffset, inputLen);
		}
		throw new RuntimeException("Method not supported.");
	}

	public int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		if (useDevice != 1) {
			logger.debug("engineUpdate call BouncyCastle");
			return super.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
		}
		throw new RuntimeException("Method not supported.");
	}

	public int engineGetBlockSize() {
		if (useDevice != 1) {
			logger.debug("engineGetBlockSize call BouncyCastle");
			return super.engineGetBlockSize();
		}
		throw new RuntimeException("Method not supported.");
	}

	public byte[] engineGetIV() {
		if (useDevice != 1) {
			logger.debug("engineGetIV call BouncyCastle");
			return super.engineGetIV();
		}
		throw new RuntimeException("Method not supported.");
	}

	public int engineGetOutputSize(int inputLen) {
		if (useDevice != 1) {
			logger.debug("engineGetOutputSize: BouncyCastle ");
			return super.engineGetOutputSize(inputLen);
		}
		// Device mode reports 0 here; the real length is that of the array engineDoFinal returns.
		return 0;
	}

	public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws BadPaddingException, IllegalBlockSizeException {
		if (useDevice == 2) {
			logger.debug("engineDoFinal: BouncyCastle inpLen=" + inputLen);
			try {
				return super.engineDoFinal(input, inputOffset, inputLen);
			} catch (IllegalBlockSizeException e) {
				logger.debug(e.getMessage(), e);
				throw new IllegalBlockSizeException("Buffer to short to hold result.");
			}
		}
		// useDevice is still 0 here, meaning engineInit was never called.
		if (useDevice != 1)
			throw new RuntimeException("Use not allowed.");

		// doSign and doDecrypt take whole arrays, so only the requested range is passed on. For
		// example, offset 10 and length 35 copy input bytes 10 through 44.
		byte[] copy = new byte[inputLen];
		System.arraycopy(input, inputOffset, copy, 0, inputLen);
		logger.debug("engineDoFinal: device: MODE: " + mode);

		// Encrypt mode with a device key produces a raw private-key signature through doSign;
		// every other opmode goes to doDecrypt.
		if (mode == ENCRYPT_MODE) {
			return (encrypt(copy));// Mode1 with as -Encrypt (signed!)
		} else {
			return (decrypt(copy));// MODE2 with as - Decrypt (signed!)
		}
	}

	public int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws BadPaddingException, IllegalBlockSizeException, ShortBufferException {
		if (useDevice == 2) {
			logger.debug("engineDoFinal-2: BouncyCastle");
			return super.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
		}

		if (useDevice != 1) {
			throw new RuntimeException("Use not allowed.");
		}

		logger.debug("engineDoFinal-2");
		// The device operation runs before the output buffer is checked, so the signature or
		// decryption has already been made when a ShortBufferException is thrown.
		byte[] out1 = engineDoFinal(input, inputOffset, inputLen);
		// A too-short output buffer surfaces as ShortBufferException.
		try {
			System.arraycopy(out1, 0, output, outputOffset, out1.length);
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new ShortBufferException("Buffer to short to hold result.");
		}
		return out1.length;
	}

	public AlgorithmParameters engineGetParameters() {
		// No parameters are reported, whichever route is in use.
		return (null);
	}

	public AlgorithmParameters getParameters() {
		throw new RuntimeException("Method not supported.");
	}

	/**
	 * Set only by engineInit: 1 when the key is an AS_PrivateKey, 2 for any other key.
	 */
	private short useDevice = 0; // 0=not used, 1=asp11device-RSA, 2=BC-RSA
	/**
	 * Non-null only in device mode; encrypt and decrypt call through it.
	 */
	private ASToken astk = null; // or NULL if a BC RSA key is used
	/**
	 * Written by ASToken.setDebug. The log calls in this class do not check it.
	 */
	static boolean debug = false;

	/**
	 * Signs the input with the device private key (doSign)
	 */
	private byte[] encrypt(byte[] input) {
		logger.debug("[encrypt] hash.length " + input.length);
		// doSign procedure here:
		byte[] sig = null;
		try {
			// doSign throws CapiException ("Object not found") unless the token's private key was
			// loaded first, for example by getRSACred. That exception is rethrown here as the
			// unchecked CapiError, so it is not one of the cipher's declared exceptions.
			sig = astk.doSign(input);
			logger.debug("[encrypt] doSign ok");
		} catch (CapiException e) {
			logger.debug(e.getMessage(), e);
			throw new CapiError(e);

		}
		// A null result is also turned into a CapiError, so callers never receive a null
		// signature.
		if (sig == null) {
			throw new CapiError("Invalid signature", 3003);
		}
		return sig;
	}

	/**
	 * Decrypts the input with the device private key (doDecrypt)
	 */
	private byte[] decrypt(byte[] sig) {
		logger.debug("[decrypt] signature.length " + sig.length);
		// decrypt procedure here:
		byte[] hash = null;
		try {
			// Like doSign, this needs the token's private key and open session. A CapiException
			// from it is rethrown as CapiError, and a null result gets error code 3103.
			hash = astk.doDecrypt(sig);

			logger.debug("[decrypt] doDecrypt ok");
		} catch (CapiException e) {
			logger.debug(e.getMessage(), e);
			throw new CapiError(e);
		}
		if (hash == null) {
			throw new CapiError("Invalid decryption", 3103);
		}
		logger.debug("[decrypt] hash.length " + hash.length);
		return hash;
	}
}
