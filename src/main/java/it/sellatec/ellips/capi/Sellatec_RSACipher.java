/*
 * Implements an RSA cipher service that picks its back end at init time: keys of the
 * Sellatec_PrivateKey type are handled by the crypto device reached through the key, and every
 * other key by the inherited BouncyCastle cipher. The useDevice field holds that choice and each
 * engine method branches on it, so engineInit must run before doFinal. Mode and padding calls made
 * before init fall through to BouncyCastle. On the device path only engineDoFinal does work: it
 * copies the input and sends it to doSign in encrypt mode or to doDecrypt otherwise, with an
 * optional RSA_X_509 mode code turned on by the two setters.
 */
package it.sellatec.ellips.capi;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.CipherSpi;

/**
 *	Provides RSA encryption/decryption either on the device (for Sellatec private keys)
 *	or in software through BouncyCastle.
 */
public class Sellatec_RSACipher extends CipherSpi
{

    /**
     * Compared with the opmode given to init; 1 and 2 equal the javax.crypto.Cipher encrypt and
     * decrypt constants.
     */
    protected static final int ENCRYPT_MODE = 1;
    protected static final int DECRYPT_MODE = 2;
	/**
	 * Mode codes handed to the device in place of the plain ones when the matching flag below is
	 * set.
	 */
	protected static final int ENCRYPT_MODE_RSA_X_509 = 3;
	protected static final int DECRYPT_MODE_RSA_X_509 = 4;

	/**
	 * Set by the two public setters and never cleared in this class, so once set a flag applies to
	 * every later device operation of this instance.
	 */
	protected boolean isENCRYPT_MODE_RSA_X_509 	= false;
	protected boolean isDECRYPT_MODE_RSA_X_509 	= false;

	private SecureRandom secureRandom;

	/**
	 * Opmode from the last init; read only on the device path to choose between encrypt and
	 * decrypt.
	 */
	private int mode;
	// 0 = none selected, 1 = hardware device, 2 = BouncyCastle software
	private short useDevice    = 0;
	/**
	 * Alias of the device key, read from the key at init and passed with every device call; null
	 * on the software path.
	 */
	private String alias	= null;

	private Sellatec_PrivateKey actKey = null;

	static boolean debug = false;

    public Sellatec_RSACipher()
    {
    	// The inherited cipher wraps a plain RSA engine; the padding and mode set later decide how
    	// BouncyCastle uses it.
    	super(new RSAEngine()); 
	if (debug) print("constructor OK");
    	useDevice = 0;

    }

   
    public void engineSetMode(String mode) throws NoSuchAlgorithmException {
    	// Case 0 has no break, so before any init the call falls through and still configures
    	// BouncyCastle; this matters because mode and padding normally arrive before the key is
    	// known. A device key ignores the mode.
    	switch (useDevice) {
    	case 0 :
    	   if (debug) print("engineSetMode: "+mode);
    	case 2 :
    	   if (debug) print("engineSetMode BouncyCastle  :" + mode);   
    	   super.engineSetMode(mode);
    	   break;
    	case 1 :
    	   if (debug) print("engineSetMode device: " + mode);   
    	   break;
    	default :
    	}
    }
 
    public void engineSetPadding(String padding) throws NoSuchPaddingException {
       	// Same fall-through as engineSetMode: the padding is recorded in BouncyCastle unless a
       	// device key is already selected.
       	switch (useDevice) {
    	case 0 :
     	   if (debug) print("engineSetPadding: "+padding);
     	case 2 :
    	   if (debug) print("engineSetPadding BouncyCastle: " + padding);   
    	   super.engineSetPadding(padding);
    	   break;
    	case 1 :
    	   if (debug) print("engineSetPadding device: " + padding);   
    	   break;
    	default :
    	}
   }

    /**
     * Parameters are passed to BouncyCastle for software keys and ignored for device keys.
     */
    public void engineInit(int mode, Key key, AlgorithmParameterSpec parameterSpec,SecureRandom secureRandom) throws InvalidKeyException {
    	if (debug) print("engineInit AlgParSpec");
    	// The three-argument init runs first to select the back end and, for software keys,
    	// initializes BouncyCastle with no parameters; the init below then redoes that with the
    	// given parameters. Parameter errors are reported as InvalidKeyException because that is
    	// the only exception this method declares.
    	engineInit(mode,key,secureRandom);
    	if (useDevice==2 && parameterSpec!=null) {
    		try {
    			super.engineInit(mode,key,parameterSpec,secureRandom);
    		} catch (InvalidAlgorithmParameterException e) {
    			if (debug) Trace.print(e);
    			throw new InvalidKeyException("InvalidAlgorithmParameterException: "+e.toString());
    		}
    	}
    }
    public void engineInit(int mode, Key key, AlgorithmParameters parameters,SecureRandom secureRandom) throws InvalidKeyException {
    	if (debug) print("engineInit AlgParamet");
    	// Same two-step init as the spec variant, here using AlgorithmParameters.
    	engineInit(mode,key,secureRandom);
    	if (useDevice==2 && parameters!=null) {
    		try {
    			super.engineInit(mode,key,parameters,secureRandom);
    		} catch (InvalidAlgorithmParameterException e) {
    			if (debug) Trace.print(e);
    			throw new InvalidKeyException("InvalidAlgorithmParameterException: "+e.toString());
    		}
    	}
 }


    /**
     *	Selects the hardware device for Sellatec private keys and BouncyCastle for any other key,
     *	then initializes BouncyCastle when it is the one in use.
     */

 public void engineInit(int mode, Key key, SecureRandom secureRandom) throws InvalidKeyException {
    	if (debug) print("engineInit check?");
    	this.mode = mode;
    	this.secureRandom = secureRandom;
    	
		// Any failure while reading the alias is rewrapped as InvalidKeyException.
		try {
			if (key instanceof Sellatec_PrivateKey) {
				if (debug) print("engineInit is act_privatekey");				
				useDevice = 1;
				actKey = (Sellatec_PrivateKey) key;
				alias = actKey.getAlias();
			}
			else  {
				if (debug) print("engineInit is NOT act_privatekey");
				useDevice = 2;
				alias =  null;
			}
		} catch (Exception e) {
			if (debug) Trace.print(e);
			throw new InvalidKeyException("Unable to init RSA key: "+e.toString());
		}

	// Only the software path needs further setup; a device key is ready once its alias is stored.
	switch (useDevice) {
		case 0 :
				throw new InvalidKeyException("Invalid use device.");
	    	case 2 :
			if (debug) print("call BouncyCastle engineInit");
			if (debug) print("opmode "+mode);
			if (key instanceof PublicKey)  {
				if (debug) print("key is public");
			}
			else  { if (debug) print("key is private");
			}
		
			try {
				// The null is cast so the call resolves to the AlgorithmParameterSpec overload.
				super.engineInit(mode,key,(AlgorithmParameterSpec)null,secureRandom);
			} catch (InvalidAlgorithmParameterException e) {
				if (debug) Trace.print(e);   
				throw new InvalidKeyException("InvalidAlgorithmParameterException: "+e.toString());
			}
		        if (debug) print("BouncyCastle engineInit checked");
			break;
	    	default :
	    }
    }
    
    
    public byte[] engineUpdate(byte[] sourceData, int offset, int length) {
		// Device keys support only single-shot doFinal, so streaming update is refused; before
		// init the call still goes to BouncyCastle.
		if (useDevice!=1) {
			if (debug) print("engineUpdate call BouncyCastle");
			return  super.engineUpdate(sourceData,offset,length);
		}
		else {
			throw new RuntimeException("Method not supported.");
		}
 	}
    
    public int engineUpdate(byte[] sourceData, int offset, int length, byte[] destinationData, int destOffset) {
		if (useDevice!=1) {
			if (debug) print("engineUpdate call BouncyCastle");
			return  super.engineUpdate(sourceData,offset,length,destinationData,destOffset);
		}
		else {
			throw new RuntimeException("Method not supported.");
		}

	}


    public int engineGetBlockSize() {
    	if (useDevice!=1) {
			if (debug) print("engineGetBlockSize call BouncyCastle");
    		return  super.engineGetBlockSize();
    	}
    	else {
    		throw new RuntimeException("Method not supported.");
    	}
     
    }

    public byte[] engineGetIV() {
    	if (useDevice!=1) {
			if (debug) print("engineGetIV call BouncyCastle");
    		return  super.engineGetIV();
    	}
    	else {
    		throw new RuntimeException("Method not supported.");
    	}
    	
    }


    public int engineGetOutputSize(int inpLen) {
    	if (useDevice!=1) {
			if (debug) print("engineGetOutputSize: BouncyCastle ");
    		return  super.engineGetOutputSize(inpLen);
    	}
    	else {	
    		// The device gives no size in advance; callers get 0 and must rely on the array
    		// returned by doFinal.
    		return 0; 
    	}
    }

	public byte[] engineDoFinal(byte[] b, int offset, int length) throws BadPaddingException, IllegalBlockSizeException
	{
    	if (useDevice==2) {
			if (debug) print("engineDoFinal: BouncyCastle inpLen="+length);
    		return  super.engineDoFinal(b,offset,length);
    	}
    	else if (useDevice==1) {
    		// Copies exactly the requested slice, so for offset 4 and length 128 the device
    		// receives bytes 4 to 131 and nothing else.
    		byte[] hash = new byte[length];
    		System.arraycopy(b, offset, hash, 0, length);
			if (debug) print("engineDoFinal: device: MODE: "+mode);
			// Any opmode other than 1, including wrap and unwrap codes, goes to decrypt.
			if (mode==ENCRYPT_MODE) {
				return encrypt(hash);
			}
	    	else {
		    	return decrypt(hash);
	    	}
       	}
    	else {
    		// Reached only when doFinal runs before any init.
    		throw new RuntimeException("Use not allowed.");
    	}
 	}
   

	public int engineDoFinal(byte[] b1, int offset1, int length1, byte[] b2, int offset2) throws BadPaddingException, IllegalBlockSizeException
	{
    	if (useDevice==2)  {
			if (debug) print("engineDoFinal-2: BouncyCastle");
    		return  super.engineDoFinal(b1,offset1,length1,b2,offset2);
    	}
    	else if (useDevice==1) {
    		if (debug) print("engineDoFinal-2");
    		// Reuses the array-returning doFinal and then copies into the caller's buffer; a
    		// buffer that is too short or null makes arraycopy throw, which is reported as
    		// IllegalBlockSizeException.
    		byte[] result = engineDoFinal(b1,offset1,length1);
    		try {
    			System.arraycopy(result, 0, b2, offset2, result.length);
			} catch (Exception e) {
				if (debug) Trace.print(e);
				throw new IllegalBlockSizeException("Buffer to short to hold result.");
			}
    		return result.length;

    	}
    	else {
    		throw new RuntimeException("Use not allowed.");
    	}
	}

	public AlgorithmParameters engineGetParameters()
	{
		// Always null, even after a software init that was given parameters.
		return null;
	}
	
	public AlgorithmParameters getParameters()
	{
    	throw new RuntimeException("Method not supported.");
	}


    public void set_RSA_X_509_EncryptMode(){
    	this.isENCRYPT_MODE_RSA_X_509 = true; 
    }
    public void set_RSA_X_509_DecryptMode(){
    	this.isDECRYPT_MODE_RSA_X_509 = true; 
    }


	/**
	 * Prefixes debug output with the class tag; every caller checks debug first.
	 */
	private void print(String what) {
		Trace.print("[Sellatec_RSACipher]"+what);
	}



	private byte[] encrypt(final byte[] hash) {
		return encrypt(hash,ENCRYPT_MODE);
	}


	private byte[] decrypt(final byte[] signature)	{
		return decrypt(signature,DECRYPT_MODE);
	}


	private byte[] encrypt(final byte[] hash, final int mode) {
		if (debug) print("[encrypt] hash.length " + hash.length);

		byte[] result = null;
		SellatecProvider theProv = null;
		if (debug) print("[encrypt] theProv?");
		
		theProv = (SellatecProvider) Security.getProvider("Sellatec");
		if (debug) print("[encrypt] theProv = " + theProv);
		
		try {
			if (debug) print("[encrypt] theProv.doSign ?");
			// When the flag is set, the RSA_X_509 code overrides the mode passed in.
			if (isENCRYPT_MODE_RSA_X_509){
				result = actKey.getCryptoDev().doSign(hash, alias, ENCRYPT_MODE_RSA_X_509);
			}
			else{
				result = actKey.getCryptoDev().doSign(hash, alias, mode);
			}
			if (debug) print("[encrypt] theProv.doSign ok");
		} catch (it.sellatec.ellips.capi.CapiException e) {
			if (debug) Trace.print(e);
			// Device failures are rewrapped as CapiError.
			throw new it.sellatec.ellips.capi.CapiError(e);
		}
		// A null from the device is treated as a failure with code 3003 instead of being returned.
		if (result==null) {
			throw new it.sellatec.ellips.capi.CapiError("Invalid signature",3003);
		}
		else {
			return result;
		}

	}


	
	private byte[] decrypt(final byte[] crypted, final int mode) {
		if (debug) print("[decrypt] signature.length " + crypted.length);

		byte[] signature = null;
		signature = crypted;
		
		byte[] result = null;

		SellatecProvider theProv = null;
		theProv = (SellatecProvider) Security.getProvider("Sellatec");
		if (debug) print("[decrypt] theProv = " + theProv);
		
		if (debug) print("[decrypt] mode = " + mode);
		
		
		try {
			if (debug) print("[decrypt] theProv.doDecrypt ?");
			// As in encrypt, the flag replaces the mode passed in with the RSA_X_509 code.
			if (isDECRYPT_MODE_RSA_X_509){
				result = actKey.getCryptoDev().doDecrypt(signature, alias, DECRYPT_MODE_RSA_X_509);
			}
			else{
				result = actKey.getCryptoDev().doDecrypt(signature, alias, mode);
			}			
			if (debug) print("[decrypt] theProv.doDecrypt ok");
			
		} catch (it.sellatec.ellips.capi.CapiException e) {
			if (debug) Trace.print(e);
			throw new it.sellatec.ellips.capi.CapiError(e);
		}
		// A null result fails with code 3103.
		if (result==null) {
			throw new it.sellatec.ellips.capi.CapiError("Invalid decryption",3103);
		}
		else {
			if (debug) print("[decrypt] hash.length " + result.length);
			return result;
		}

	}

}
