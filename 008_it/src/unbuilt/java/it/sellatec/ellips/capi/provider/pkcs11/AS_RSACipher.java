/*
 * Provides an RSA cipher that either forwards to a PKCS#11 token or behaves as the BouncyCastle
 * RSA cipher it extends, chosen at each init by key type. useDevice starts at 0, becomes 1 when
 * init receives an AS_PrivateKey and becomes 2 for any other key. In state 1, doFinal copies the
 * input and hands it to the ASToken taken from that key: doSign in encrypt mode, doDecrypt
 * otherwise. Update, block size and IV are unavailable for token keys, so callers must pass all
 * input to one doFinal.
 */
package it.sellatec.ellips.capi.provider.pkcs11;

import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Trace;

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

public class AS_RSACipher extends CipherSpi {
        private static Logger logger = Trace.getLogger("Sellatec_RSACipher");
	// crypto device : operating codes
	private final static int ENCRYPT_MODE = 1;
	private final static int DECRYPT_MODE = 2;

	/**
	 * SecureRandom.
	 */
	private SecureRandom secureRandom;
	/**
	 * Cipher Mode Encrypt/Decrypt.
	 */
	private int mode;

	/**
	 * Costruttore.
	 */
	public AS_RSACipher() {
		// The RSAEngine backs the BouncyCastle path that software keys take.
		super(new RSAEngine());
		logger.debug("constructor OK");
		useDevice = 0;
	}

	/**
	 * Before any init the mode reaches BouncyCastle. Once a token key is in use, the mode is only
	 * logged and never reaches the token.
	 */
	public void engineSetMode(String mode) throws NoSuchAlgorithmException {
		switch (useDevice) {
		case 0:
			logger.debug("engineSetMode: " + mode);
			// falls through to BouncyCastle
		case 2:
			logger.debug("engineSetMode BouncyCastle  :"
					+ mode);
			super.engineSetMode(mode);
			break;
		case 1:
			logger.debug("engineSetMode device: " + mode);
			break;
		}
	}

	/**
	 * Padding set while a token key is in use is only logged, so the token applies none of it.
	 */
	public void engineSetPadding(String padding) throws NoSuchPaddingException {
		switch (useDevice) {
		case 0:
			logger.debug("engineSetPadding: " + padding);
			// falls through to BouncyCastle
		case 2:
			logger.debug("engineSetPadding BouncyCastle: " + padding);
			super.engineSetPadding(padding);
			break;
		case 1:
			logger.debug("engineSetPadding device: " + padding);
			break;
		}
	}

	/**
	 * Parameters are passed to BouncyCastle for a software key; the device ignores them.
	 */
	public void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidKeyException {
		logger.debug("engineInit AlgParSpec");
		engineInit(opmode, key, random);
		// The three-argument init has already chosen the path. For a software key it runs again
		// with the parameters, and a parameter error is reported as InvalidKeyException, the only
		// exception these signatures declare.
		if (useDevice == 2 && params != null) {
			try {
				super.engineInit(opmode, key, params, random);
			} catch (InvalidAlgorithmParameterException e) {
				logger.debug(null, e);
				throw new InvalidKeyException(
						"InvalidAlgorithmParameterException: " + e.toString());
			}
		}
	}

	public void engineInit(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random) throws InvalidKeyException {
		logger.debug("engineInit AlgParamet");
		engineInit(opmode, key, random);
		if (useDevice == 2 && params != null) {
			try {
				super.engineInit(opmode, key, params, random);
			} catch (InvalidAlgorithmParameterException e) {
				logger.debug(null, e);
				throw new InvalidKeyException(
						"InvalidAlgorithmParameterException: " + e.toString());
			}
		}
	}

	/**
	 * Stores mode and random, then picks the path from the key type on every call. Re-initializing
	 * with another key therefore switches between token and BouncyCastle.
	 */
	public void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		logger.debug("engineInit check?");
		mode = opmode;
		secureRandom = random;
		try {
			// For a token key, the ASToken comes from getCryptoDev and must still hold its
			// credential when doFinal runs.
			if (key instanceof AS_PrivateKey) {
				logger.debug("engineInit is as_privatekey");
				useDevice = 1;
				AS_PrivateKey actKey = (AS_PrivateKey) key;
				astk = actKey.getCryptoDev();
			}else{
				logger.debug("engineInit is NOT as_privatekey");
				useDevice = 2;
				astk = null;
			}
		} catch (Exception exception) {
			logger.debug(null, exception);
			throw new InvalidKeyException("Unable to init RSA key: "
					+ exception.toString());
		}
		switch (useDevice) {
		case 0:
			throw new InvalidKeyException("Invalid use device.");
		case 2:
			logger.debug("call BouncyCastle engineInit");
			try {
				// if is bc
				super.engineInit(opmode, key,
						(AlgorithmParameterSpec) null, random);
			} catch (InvalidAlgorithmParameterException e) {
				logger.debug(null,e);
				throw new InvalidKeyException(
						"InvalidAlgorithmParameterException: " + e.toString());
			}
			logger.debug("BouncyCastle engineInit checked");
			break;
		// A token key needs no setup here; the work happens in doFinal.
		case 1:
		}
	}

	/**
	 * Token keys accept no update data, so their whole input has to go to doFinal.
	 */
	public byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		if (useDevice!=1){
			logger.debug("engineUpdate call BouncyCastle");
			return super.engineUpdate(input,inputOffset,inputLen);
		}
		throw new RuntimeException("Method not supported.");
	}

	public int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) {
		if (useDevice!=1){
			logger.debug("engineUpdate call BouncyCastle");
			return super.engineUpdate(input,inputOffset,inputLen,output,outputOffset);
		}
		throw new RuntimeException("Method not supported.");
	}

	public int engineGetBlockSize() {
		if (useDevice != 1 ){
			logger.debug("engineGetBlockSize call BouncyCastle");
			return super.engineGetBlockSize();
		}
		throw new RuntimeException("Method not supported.");
	}

	public byte[] engineGetIV() {
		if (useDevice != 1 ){
			logger.debug("engineGetIV call BouncyCastle");
			return super.engineGetIV();
		}
		throw new RuntimeException("Method not supported.");
	}

	/**
	 * For a token key this reports 0, so it cannot size an output buffer. The single-buffer
	 * doFinal returns an array of the exact length instead.
	 */
	public int engineGetOutputSize(int inputLen) {
		if (useDevice!=1){
			logger.debug("engineGetOutputSize: BouncyCastle ");
			return super.engineGetOutputSize(inputLen);
		}
		return 0;
	}
	
	/**
	 * Software keys go to BouncyCastle, and a block-size error is rethrown with a fixed message.
	 * For a token key the slice is copied: offset 4 and length 32 of a 40-byte array give a
	 * 32-byte copy. Mode 1 then signs through encrypt, and any other mode takes decrypt.
	 */
	public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws BadPaddingException, IllegalBlockSizeException {
		if (useDevice==2){
			logger.debug("engineDoFinal: BouncyCastle inpLen="+inputLen);
			try{
				return super.engineDoFinal(input,inputOffset,inputLen);
			}
			catch(IllegalBlockSizeException e){
				logger.debug(null, e);
				throw new IllegalBlockSizeException("Buffer to short to hold result.");
			}
		}
		
		// Only state 0, meaning doFinal before any init, reaches this throw.
		if (useDevice != 1 && useDevice != 2){
			throw new RuntimeException("Use not allowed.");			
		}
		
		// copia nel buffer interno quanto ricevuto
		byte[] copy = new byte[inputLen];
		System.arraycopy(input, inputOffset, copy, 0, inputLen);
		logger.debug("engineDoFinal: device: MODE: " + mode);
		if (mode == ENCRYPT_MODE)
			return encrypt(copy);
		return decrypt(copy);
	}

	public int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws BadPaddingException,
			IllegalBlockSizeException, ShortBufferException {
		if (useDevice==2){
			logger.debug("engineDoFinal-2: BouncyCastle");
			return super.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
		}
		
		if (useDevice != 1 ){
			throw new RuntimeException("Use not allowed.");			
		}
		logger.debug("engineDoFinal-2");
		// Reuses the single-buffer path. An output buffer that is too small surfaces as
		// ShortBufferException.
		byte[] out1 = engineDoFinal(input, inputOffset, inputLen); 
		try {
			System.arraycopy(out1, 0, output, outputOffset, out1.length);
		} catch (Exception e) {
			logger.debug(null, e);
			throw new ShortBufferException("Buffer to short to hold result.");			
		}
		return out1.length;
	}

	/**
	 * Returns null on both paths, while getParameters below always throws.
	 */
	public AlgorithmParameters engineGetParameters() {
		return null;
	}

	public AlgorithmParameters getParameters() {
		throw new RuntimeException("Method not supported.");
	}

	// device specific :
	private short useDevice = 0; // 1 = PKCS#11 device; 2 = BouncyCastle

	/**
	 * Token that served the last token-key init. It is null after init with a software key.
	 */
	private ASToken astk = null;

	static boolean debug = false;

	/**
	 * A CapiException is rethrown as CapiError, which must be unchecked since this method declares
	 * no exceptions, so it passes through engineDoFinal unchanged. A null signature becomes 3003.
	 */
	private byte[] encrypt(byte[] input) {
		logger.debug("[encrypt] hash.length " + input.length);
		byte[] sig = null;
		try {
			sig = astk.doSign(input);
			logger.debug("[encrypt] doSign ok");
		} catch (CapiException e) {
			logger.debug(null, e);
			throw new CapiError(e);
		}
		if (sig == null)
			throw new CapiError("Invalid signature", 3003);
		return sig;
	}

	/**
	 * Handles errors the same way as encrypt, and a null result becomes 3103.
	 */
	private byte[] decrypt(byte[] sig) {
		logger.debug("[decrypt] signature.length " + sig.length);
		byte[] hash = null;
		try {
			hash = astk.doDecrypt(sig);
			logger.debug("[decrypt] doDecrypt ok");
		} catch (CapiException e) {
			logger.debug(null, e);
			throw new CapiError(e);
		}
		if (hash == null)
			throw new CapiError("Invalid decryption", 3103);
		logger.debug("[decrypt] hash.length " + hash.length);
		return hash;

	}


}
