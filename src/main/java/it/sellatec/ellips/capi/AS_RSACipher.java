/*
 * A JCE RSA cipher that sends each operation either to a hardware token or to BouncyCastle's RSA
 * CipherSpi, chosen by the key given at init. The three-argument engineInit sets useDevice: 1 when
 * the key is an AS_PrivateKey, whose ASToken then signs (encrypt mode) or decrypts the whole input
 * in one doFinal call; 2 for any other key, which hands every call to the superclass. Init must
 * come before doFinal, since useDevice is 0 until then and doFinal rejects that state. On the
 * token path, update, block size and IV calls throw, so callers must pass all data to doFinal at
 * once.
 */
package it.sellatec.ellips.capi;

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

public class AS_RSACipher extends CipherSpi {
	private SecureRandom secureRandom;

	/**
	 * Holds the opmode from the last init; only ENCRYPT_MODE is tested, so any other value takes
	 * the token decrypt path.
	 */
	private int mode;
	/**
	 * 0 before any init, 1 for the token, 2 for BouncyCastle; only the three-argument engineInit
	 * changes it, and every other method branches on it.
	 */
	private short useDevice = 0;
	/**
	 * The token behind the AS_PrivateKey; null on the BouncyCastle path, where it is never read.
	 */
	private ASToken astk = null;

	/**
	 * Same values as javax.crypto.Cipher.ENCRYPT_MODE and DECRYPT_MODE, so the opmode passed to
	 * engineInit can be compared directly.
	 */
	private static final int ENCRYPT_MODE = 1;
	private static final int DECRYPT_MODE = 2;

	/**
	 * Shared by all instances; ASToken.setDebug sets it together with its own flag.
	 */
	static boolean debug = false;

	public AS_RSACipher() {
		super(new RSAEngine());
		if (debug) print("constructor OK");
		useDevice = 0;
	}
	@Override
	public void engineSetMode(String name) throws NoSuchAlgorithmException {
		// Case 0 has no break, so a mode set before init still reaches BouncyCastle; after a token
		// init the name is dropped.
		switch (useDevice) {
		case 0: // not yet initialized: falls through to BouncyCastle
if ( debug ) print("engineSetMode: " + name);
		case 2:
if ( debug ) print("engineSetMode BouncyCastle  :" + name);
			super.engineSetMode(name);
			break;
		case 1:
if ( debug ) print("engineSetMode device: " + name);
			break;
		}
	}

	@Override
	public void engineSetPadding(String name) throws NoSuchPaddingException {
		// Same routing as engineSetMode: padding set before init, or after a non-token init, goes
		// to BouncyCastle.
		switch (useDevice) {
		case 0: // not yet initialized: falls through to BouncyCastle
if ( debug ) print("engineSetPadding: " + name);
		case 2:
if ( debug ) print("engineSetPadding BouncyCastle: " + name);
			super.engineSetPadding(name);
			break;
		case 1:
if ( debug )print("engineSetPadding device: " + name);
			break;
		}
	}

	/**
	 * The parameter spec reaches BouncyCastle only; the token path ignores it.
	 */
	@Override
	public void engineInit(int mode, Key key, AlgorithmParameterSpec paramSpec,
			SecureRandom random) throws InvalidKeyException {
		if ( debug)
			print("engineInit AlgParSpec");
		// The route must be chosen first so the check below knows whether BouncyCastle is in use;
		// on that path the superclass is initialised twice, the second time with the parameter
		// spec.
		engineInit(mode, key, random);
		if (useDevice == 2 && paramSpec != null) {
			try {
				super.engineInit(mode, key, paramSpec, random);
			} catch (InvalidAlgorithmParameterException e) {
				if (debug) Trace.print(e);
				throw new InvalidKeyException("InvalidAlgorithmParameterException: " + e.toString());
			}
		}
	}

	/**
	 * The parameters reach BouncyCastle only, as in the overload above.
	 */
	public void engineInit(int mode, Key key, AlgorithmParameters paramSpec,
			SecureRandom random) throws InvalidKeyException {
		if ( debug)
			print("engineInit AlgParamet");
		// Parameter errors are rethrown as InvalidKeyException because this signature declares no
		// other checked exception.
		engineInit(mode, key, random);
		if (useDevice == 2 && paramSpec != null) {
			try {
				super.engineInit(mode, key, paramSpec, random);
			} catch (InvalidAlgorithmParameterException e) {
				if (debug) Trace.print(e);
				throw new InvalidKeyException("InvalidAlgorithmParameterException: " + e.toString());
			}
		}
	}

	public void engineInit(int mode, Key key, SecureRandom random)
			throws InvalidKeyException {
		if (debug) print("engineInit check?");
		this.mode = mode;
		this.secureRandom = random;
		try {
			// Only an AS_PrivateKey goes to the token; public keys and software private keys all
			// go to BouncyCastle.
			if (key instanceof AS_PrivateKey) {
				if (debug) print("engineInit is as_privatekey");
				useDevice = 1;
				this.astk = ((AS_PrivateKey) key).getCryptoDev();
			} else {
				if (debug) print("engineInit is NOT as_privatekey");
				useDevice = 2;
				this.astk = null;
			}
		} catch (Exception e) {
			if ( debug ) 	Trace.print(e);
			throw new InvalidKeyException("Unable to init RSA key: "
					+ e.toString());
		}
		// Only the BouncyCastle route needs the superclass init; the token route is ready once
		// astk is set.
		switch (useDevice) {
		case 0:
			throw new InvalidKeyException("Invalid use device.");
		case 2:
			if (debug) print("call BouncyCastle engineInit");
			try  {
				// BouncyCastle is initialised here without algorithm parameters; the overloads that
				// receive parameters initialise it again with them.
				super.engineInit(mode, key, (AlgorithmParameterSpec) null, random);
			} catch (InvalidAlgorithmParameterException e) {
				if (debug) Trace.print(e);
				throw new InvalidKeyException("InvalidAlgorithmParameterException: " + e.toString());
				
			}
			if (debug) print("BouncyCastle engineInit checked");
			break;
		}// switch

	}

	@Override
	public byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		// The token works on one complete buffer in doFinal, so incremental input is refused
		// there.
		if (useDevice != 1) {
if ( debug)	print("engineUpdate call BouncyCastle");
			return super.engineUpdate(input, inputOffset, inputLen);
		} else
			throw new RuntimeException("Method not supported.");
	}

	@Override
	public int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) {
		if (useDevice != 1) {
			if (debug) print("engineUpdate call BouncyCastle");
			return super.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
		} else
			throw new RuntimeException("Method not supported.");
	}

	@Override
	public int engineGetBlockSize() {
		if (useDevice != 1) {
if ( debug)	print("engineGetBlockSize call BouncyCastle");
			return super.engineGetBlockSize();
		} else
			throw new RuntimeException("Method not supported.");
	}

	@Override
	public byte[] engineGetIV() {
		if (useDevice != 1) {
if ( debug) print("engineGetIV call BouncyCastle");
			return super.engineGetIV();
		} else
			throw new RuntimeException("Method not supported.");
	}

	/**
	 * Returns null on both paths, so no algorithm parameters are ever reported to callers.
	 */
	public AlgorithmParameters engineGetParameters() {
		return null;
	}// engineGetParameters

	@Override
	public int engineGetOutputSize(int inputLen) {
		if (useDevice != 1) {
if ( debug) print("engineGetOutputSize: BouncyCastle ");
			return super.engineGetOutputSize(inputLen);
		}
		// On the token path the output length is not known in advance, so 0 is returned.
		return 0;
	}

	@Override
	public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws BadPaddingException, IllegalBlockSizeException {
		if (useDevice == 2) {
if ( debug)	print("engineDoFinal: BouncyCastle inpLen=" + inputLen);
			try {
				return super.engineDoFinal(input, inputOffset,
						inputLen);
			} catch (IllegalBlockSizeException e) {
				if (debug) Trace.print(e);
				throw new IllegalBlockSizeException("Buffer to short to hold result.");
			}
		} else if (useDevice == 1) {
			// The slice is copied because doSign and doDecrypt use the full array length; for
			// example offset 4 and length 256 gives a 256-byte array.
			byte[] inp = new byte[inputLen];
			System.arraycopy(input, inputOffset, inp, 0, inputLen);
			if (debug) print("engineDoFinal: device: MODE: " + this.mode);
			// Encrypt mode with a private key is the raw RSA signature operation, so it maps to
			// the token's sign call; any other mode maps to decrypt.
			if (this.mode == AS_RSACipher.ENCRYPT_MODE) {
				return this.encrypt(inp);

			} else {
				return this.decrypt(inp);
			}
		} else {
			throw new RuntimeException("Use not allowed.");
		}
	}

	@Override
	public int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws BadPaddingException,
			IllegalBlockSizeException, ShortBufferException {

		if (useDevice == 2) {
			if (debug) print("engineDoFinal-2: BouncyCastle");
			return super.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
			
		} else if (useDevice == 1) {
			if (debug) print("engineDoFinal-2");
			
			// Reuses the three-argument doFinal and then copies the result; the return value is
			// the number of bytes written at outputOffset.
			byte[] ret = this.engineDoFinal(input, inputOffset, inputLen);
			try {
				// Too small an output array, or a null one, surfaces as ShortBufferException.
				System.arraycopy(ret, 0, output, outputOffset, ret.length);
			} catch (Exception e) {
				if (debug) Trace.print(e);
				throw new ShortBufferException("Buffer to short to hold result.");
			}
			return ret.length;
		} else {
			throw new RuntimeException("Use not allowed.");
		}
	}

	public AlgorithmParameters getParameters() {
		throw new RuntimeException("Method not supported.");
	}

	private void print(final String inp) {
		Trace.print("[AS_RSACipher]" + inp);
	}

	// *****************************************************************
	//
	// CRYPTOGRAPHIC OPERATIONS
	//
	// *****************************************************************
	/**
	 * Encrypt for digital signatures.
	 * 
	 * @param inp
	 *            is the bytearray to encrypt.
	 * @return the resulting encrypted data.
	 */
	private byte[] encrypt(byte[] inp) {
		if ( debug ) print( "[encrypt] hash.length " + inp.length);
		Object ret = null;
		byte[] out;


			try {
				// ASToken signs with CKM_RSA_PKCS into a 512-byte buffer and returns only the n
				// bytes produced.
				out = astk.doSign(inp);
if ( debug)		print("[encrypt] doSign ok");
			} catch (CapiException e) {
				if ( debug ) Trace.print(e);
				// CapiException is checked and engineDoFinal cannot declare it, so it is wrapped
				// in the unchecked CapiError.
				throw new CapiError(e);
			}

		if (out == null)
			throw new CapiError("Invalid signature",
					3003);
			return out;
	} // encrypt

	// *****************************************************************
	/**
	 * Decrypt for digital signature verification.
	 * 
	 * @param inp
	 *            is the bytearrade to decrypt.
	 * @return the resulting decrypted data.
	 */
	private byte[] decrypt(byte[] inp)  {
		if ( debug ) print( "[decrypt] signature.length " + inp.length);
		Object ret = null;
		byte[] out;


			try {
				// Like doSign, doDecrypt returns a copy trimmed to the n bytes the token wrote.
				out = astk.doDecrypt(inp);
				if ( debug)print("[decrypt] doDecrypt ok");
			} catch (CapiException e) {
				if ( debug) Trace.print(e);
				throw new CapiError(e);
			}

		
		if (out == null)
			throw new CapiError("Invalid decryption",
					3103);
		
		// After a signature is decrypted the output is the padded digest, so its length is logged
		// as the hash length.
		if ( debug) print("[decrypt] hash.length "  + out.length);
		return out;
	} // decrypt
}
