/*
 * Supplies the RSA Cipher service that SellatecProvider registers, built on BouncyCastle's RSA
 * CipherSpi. The three-argument engineInit records the operation mode and picks a path from the
 * key. The other init overloads call it first and then pass their parameters on. On the
 * BouncyCastle path calls go to the superclass. The device is reached only through engineDoFinal,
 * which copies the input and hands it to the key's crypto device through encrypt or decrypt.
 * Because update, block-size and IV calls throw on that path, a single doFinal after init must
 * carry the whole input.
 */
package it.sellatec.ellips.capi.provider;

import zalmeno.statistics.util.StatisticKeyEnum;
import zalmeno.statistics.util.StatisticsInfoUtils;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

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
import javax.crypto.ShortBufferException;

import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.CipherSpi;
import org.slf4j.Logger;

/**
 * Routes each call by key type. An Sellatec_PrivateKey sends the operation to its crypto device
 * (useDevice 1). Any other key uses the inherited BouncyCastle RSA cipher (useDevice 2). Before
 * init, useDevice is 0.
 */
public class Sellatec_RSACipher extends CipherSpi
{

	
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	

	/**
	 * These values equal javax.crypto.Cipher.ENCRYPT_MODE and DECRYPT_MODE, so the opmode given to
	 * Cipher.init can be compared with them directly.
	 */
	public static final int ENCRYPT_MODE = 1;
	public static final int DECRYPT_MODE = 2;
	/*
	 * Signal that this provider uses the RSA Cipher without padding.
	 */
	public static final int ENCRYPT_MODE_RSA_X_509 = 3;
	/**
	 * When the matching flag is set, 3 or 4 is sent to the device in place of 1 or 2.
	 */
	public static final int DECRYPT_MODE_RSA_X_509 = 4;
	
	/*
	 * Signal that this provider uses the RSA Cipher without padding.
	 */
	public boolean isENCRYPT_MODE_RSA_X_509 = false;
	/**
	 * The only writes are the two setters below, which set true, so once set a flag stays set for
	 * this instance across later inits.
	 */
	public boolean isDECRYPT_MODE_RSA_X_509 = false;
	
	
    private SecureRandom secureRandom;
    /**
     * Opmode from the last init. engineDoFinal treats 1 as encrypt and any other value as decrypt.
     */
    private int mode;
    // 0 = not initialised, 1 = key on device, 2 = BouncyCastle
    private short useDevice = 0;
    /**
     * Alias of the device key, passed to the device with every operation; set to null on the
     * BouncyCastle path.
     */
    private String alias = null;
    private Sellatec_PrivateKey actKey = null;
    
    
	
	
    public Sellatec_RSACipher()
    {
        super(new RSAEngine());
        logger.debug("constructor OK");
        useDevice = 0;
        
    }

    public void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
        // Cipher calls this while being created, before any init, so case 0 has no break and falls
        // into case 2 to store the mode in BouncyCastle. On the device path the mode is ignored.
        switch (useDevice)
        {
        case 0 : 
        	logger.debug("engineSetMode: "+mode);
        case 2 : 
        	logger.debug("engineSetMode BouncyCastle  :"+mode);
        	super.engineSetMode(mode);
        	break;
        case 1 : 
        	logger.debug("engineSetMode device: "+mode);
        	break;
        default :
        	break;
        }
    }

    public void engineSetPadding(String padding)
        throws NoSuchPaddingException
    {
        // Falls through like engineSetMode. A padding chosen before init is stored in
        // BouncyCastle, but it never reaches the device, which gets only the mode constant from
        // encrypt or decrypt.
        switch (useDevice)
        {
        case 0 : 
        	logger.debug("engineSetPadding: "+padding);
        case 2 : 
        	logger.debug("engineSetPadding BouncyCastle: "+padding);
        	super.engineSetPadding(padding);
        	break;
        case 1 : 
        	logger.debug("engineSetPadding device: "+padding);
        	break;
        default :
        	break;
        }
    }
    

    public void engineInit(int opmode,Key key,AlgorithmParameterSpec params,SecureRandom random)
        throws InvalidKeyException
    {
    	logger.debug("engineInit AlgParSpec");
    	// The device path ignores the parameters; the BouncyCastle path is re-initialised with them.
    	engineInit(opmode, key, random);
    	if(useDevice == 2 && params != null)
    	{
    		try
    		{
    			super.engineInit(opmode, key, params, random);
    		}
    		catch (InvalidAlgorithmParameterException e)
    		{
    			logger.debug(e.getMessage(),e);
    			// This method declares only InvalidKeyException, so the parameter error is
    			// rethrown as one that carries the original text.
    			throw new InvalidKeyException("InvalidAlgorithmParameterException: "+e.toString());
    		}
    	}
    }

    public void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException
    {
    	logger.debug("engineInit AlgParamet");
    	
    	// Same order as the spec overload: the path is chosen first, so the parameters reach only
    	// BouncyCastle.
    	engineInit(opmode, key, random);
    	if(useDevice == 2 && params != null)
    	{
    		try
    		{
    			super.engineInit(opmode, key, params, random);
    		}
    		catch (InvalidAlgorithmParameterException e)
    		{
    			logger.debug(e.getMessage(),e);
    			throw new InvalidKeyException("InvalidAlgorithmParameterException: "+e.toString());
    		}
    	}
    }
    
    
    public void engineInit(int opmode, Key key,	SecureRandom random)
			throws InvalidKeyException
	{
    	logger.debug("engineInit check?");
    	// Mode and random are stored before the key is checked, so they change even when init then
    	// throws.
    	mode = opmode;
        secureRandom = random;
        
        try
        {
        	// A key of any other class, including null, for which instanceof is false, takes the
        	// BouncyCastle path.
        	if(key instanceof Sellatec_PrivateKey)
            {
        		logger.debug("engineInit is act_privatekey");
            	// useDevice is overwritten on each init, so calling init again with another key
            	// switches this instance between paths.
            	useDevice = 1;
            	actKey = (Sellatec_PrivateKey) key;
            	alias = actKey.getAlias();
            }
        	else
        	{
        		logger.debug("engineInit is NOT act_privatekey");
				useDevice = 2;
				alias = null;
        	}
        }
        catch(Exception ex)
        {
        	logger.debug(ex.getMessage(),ex);
            throw new InvalidKeyException("Unable to init RSA key: "+ex.toString());
        }

        // The device path needs no further setup here; its work happens in engineDoFinal.
        switch (useDevice)
        {
        case 0 : 
        	throw new InvalidKeyException("Invalid use device.");
        case 2 : 
        	logger.debug("call BouncyCastle engineInit");
        	logger.debug("opmode "+opmode);
        	if(key instanceof PublicKey)
        		logger.debug("key is public");
        	else
        		logger.debug("key is private");
 
        	try
			{
				// Parameters are passed as null here; the overloads given parameters re-init with them.
				super.engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
			}
			catch (InvalidAlgorithmParameterException e)
			{
				logger.debug(e.getMessage(),e);
				throw new InvalidKeyException("InvalidAlgorithmParameterException: "+e.toString());
			}

        	logger.debug("BouncyCastle engineInit checked");
        	break;
        default : 
        	break;
        }
			
	}
    

	public byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        // The device takes the whole input in one doFinal, so streaming through update is rejected
        // on that path.
        if(useDevice != 1)
        {
        	logger.debug("engineUpdate call BouncyCastle");
        	return super.engineUpdate(input, inputOffset, inputLen);
        }
        else
            throw new RuntimeException("Method not supported.");
    }

    public int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    {
        if(useDevice != 1)
        {
        	logger.debug("engineUpdate call BouncyCastle");
        	return super.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
        }
        else
            throw new RuntimeException("Method not supported.");
    }

    public int engineGetBlockSize()
    {
        if(useDevice != 1)
        {
        	logger.debug("engineGetBlockSize call BouncyCastle");
        	return super.engineGetBlockSize();
        }
        else
            throw new RuntimeException("Method not supported.");
    }

    public byte[] engineGetIV()
    {
        if(useDevice != 1)
        	{
        	logger.debug("engineGetIV call BouncyCastle");
        	return super.engineGetIV();
        	}
        else
            throw new RuntimeException("Method not supported.");
    }

    public int engineGetOutputSize(int inputLen)
    {
        // On the device path the size is reported as 0. A buffer sized from it would be too short,
        // and the buffer overload of engineDoFinal would then throw ShortBufferException.
        if(useDevice != 1)
        	{
        	logger.debug("engineGetOutputSize: BouncyCastle ");
        	return super.engineGetOutputSize(inputLen);
        	}
        else
            return 0;
    }

    public byte[] engineDoFinal(byte input[], int inputOffset, int inputLen)
        throws BadPaddingException, IllegalBlockSizeException
    {
    	// Called before any init, useDevice is still 0 and the final branch throws.
    	if(useDevice == 2)
        {
    	    logger.debug("engineDoFinal: BouncyCastle inpLen="+inputLen);
        	return super.engineDoFinal(input, inputOffset, inputLen); 	 
        }
    	else if(useDevice == 1)
        { 
    		// The device methods take a whole array, so only the slice is copied. For example,
    		// inputOffset 4 and inputLen 32 in a 40-byte array give a 32-byte copy.
    		byte copy[] = new byte[inputLen];

            System.arraycopy(input, inputOffset, copy, 0, inputLen);

            logger.debug("engineDoFinal: device: MODE: "+mode); 
            
            // Only opmode 1 encrypts. Any other opmode, for example 2 or an unwrap mode, goes to
            // decrypt.
            if(mode == ENCRYPT_MODE)
                return encrypt(copy);
            else
                return decrypt(copy);
        }
        else
        {
            throw new RuntimeException("Use not allowed.");
        }
    }

    public int engineDoFinal(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
        throws BadPaddingException, IllegalBlockSizeException, ShortBufferException
    {
        if(useDevice == 2)
            {
        	logger.debug("engineDoFinal-2: BouncyCastle");
        	return super.engineDoFinal(input, inputOffset, inputLen, output, outputOffset); 
            }
        // The array-returning overload does the device work. This overload only copies its result
        // into the caller's buffer and returns the byte count.
        if(useDevice == 1)
        {
        	logger.debug("engineDoFinal-2");
        	// If output is too short from outputOffset, arraycopy throws, and that is reported as
        	// ShortBufferException.
        	byte result[] = engineDoFinal(input, inputOffset, inputLen);

            try
            {
                System.arraycopy(result, 0, output, outputOffset, result.length);
            }
            catch(Exception ex)
            {
                logger.debug(ex.getMessage(),ex);
                throw new ShortBufferException("Buffer to short to hold result.");
            }
            return result.length;
        }
        else
        {
            throw new RuntimeException("Use not allowed.");
        }
    }

	public AlgorithmParameters engineGetParameters()
    {
        // Returns null on both paths, even when BouncyCastle was initialised with parameters.
        return null;
    }

    
	public java.security.AlgorithmParameters getParameters()
	{
		throw new RuntimeException("Method not supported.");
	}
	
	
	
	
	/**
	 * Signal that this provider uses the RSA Cipher without padding.
	 * 
	 */
	public void set_RSA_X_509_EncryptMode()
	{
		// Makes encrypt send ENCRYPT_MODE_RSA_X_509 (3) to the device instead of the mode it was
		// given.
		isENCRYPT_MODE_RSA_X_509 = true;
	}
	
	/**
	 * Signal that this provider uses the RSA Cipher without padding.
	 * 
	 */
	public void set_RSA_X_509_DecryptMode()
	{
		isDECRYPT_MODE_RSA_X_509 = true;
	}
	
	private byte[] encrypt(byte[] input) {
		return encrypt(input, ENCRYPT_MODE);
	}
	
	private byte[] decrypt(byte[] signature) {
		return decrypt(signature, DECRYPT_MODE);
	}

	/**
	 * Encryption with the device key is done as a device sign call. The mode sent is 3 if the flag
	 * is set, otherwise the mode given here (1 from engineDoFinal).
	 */
	private byte[] encrypt(byte[] hash, int mode) {
    	logger.debug("[encrypt] hash.length "+hash.length);

		SellatecProvider theProv = null;
		byte[] encrypted = null;

		logger.debug("[encrypt] theProv?");
		theProv = (SellatecProvider) Security.getProvider(SellatecProvider.NAME);
		logger.debug("[encrypt] theProv = " + theProv);

		logger.debug("engineSign: Sellatec_RSACipher");
		// The timer is ended in finally, so it is closed even when the device call throws.
		StatisticsInfoUtils.start(StatisticKeyEnum.SIGN_TIME);
		try {
			
			logger.debug("[encrypt] theProv.doSign ?");
			
			if(isENCRYPT_MODE_RSA_X_509)
				encrypted = actKey.getCryptoDev().doSign(hash, alias, ENCRYPT_MODE_RSA_X_509);
			else
				encrypted = actKey.getCryptoDev().doSign(hash, alias, mode);
			logger.debug("[encrypt] theProv.doSign ok");
                
		} catch (CapiException ex) {
			// encrypt declares no checked exceptions, so the device's CapiException is wrapped in
			// the unchecked CapiError and passes out of engineDoFinal unchanged.
			logger.debug(ex.getMessage(),ex);
			throw new CapiError(ex);
		} finally {
			StatisticsInfoUtils.end(StatisticKeyEnum.SIGN_TIME);
		}

		// A device call that returns without a result is reported as CapiError 3003 rather than
		// returning null to the caller.
		if (encrypted == null)
			throw new CapiError("Invalid signature", 3003);
		
		return encrypted;
	}
	
	/**
	 * Mirrors encrypt through the device's decrypt call, with mode 4 when the flag is set, but
	 * without statistics timing.
	 */
	private byte[] decrypt(byte[] signature, int mode) {
    	logger.debug("[decrypt] signature.length "+signature.length);

		SellatecProvider theProv = null;
		byte[] decrypted = null;

		theProv = (SellatecProvider) Security.getProvider(SellatecProvider.NAME);
		logger.debug("[decrypt] theProv = " + theProv);
		logger.debug("[decrypt] mode = " + mode);
		
		try
		{
			logger.debug("[decrypt] theProv.doDecrypt ?");
			if(isDECRYPT_MODE_RSA_X_509)
				decrypted = actKey.getCryptoDev().doDecrypt(signature, alias, DECRYPT_MODE_RSA_X_509);
			else
				decrypted = actKey.getCryptoDev().doDecrypt(signature, alias, mode);
			logger.debug("[decrypt] theProv.doDecrypt ok");
			
		} 
		catch (CapiException ex)
		{
			logger.debug(ex.getMessage(),ex);
			throw new CapiError(ex);
		}

		// A missing result becomes CapiError 3103, so callers never get null from doFinal on the
		// device path.
		if (decrypted == null)
			throw new CapiError("Invalid decryption", 3103);

		logger.debug("[decrypt] hash.length "+decrypted.length);
		return decrypted;
	}
}
