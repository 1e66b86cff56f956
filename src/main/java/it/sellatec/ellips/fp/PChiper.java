/*
 * Encrypts or decrypts one byte array, given at construction, with DES in CBC mode and PKCS5
 * padding through the BC provider, using a key and IV built from fixed byte arrays. The
 * constructor sets up the provider, key, IV and cipher. Then encrypt and decrypt each reinitialise
 * the shared cipher before use.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PChiper {
	
	private byte[] data =null;
	
	SecretKeySpec	 key = null;  
	IvParameterSpec  ivSpec = null;  
	Cipher			 cipher = null;
	
	// placeholder key bytes
	private byte[] keyBytes = {(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,};
	private byte[] ivBytes = {(byte)23, (byte)0, (byte)22, (byte)1, (byte)21, (byte)2, (byte)20, (byte)3};
	
	public PChiper(byte[] input) throws CapiException
	{
		// Null or empty input is rejected with code 1001 before any cipher setup.
		if(input==null || input.length==0){
			throw new CapiException("Null arg",1001);
		}
		
		data = input;
		
		try{
			ProvUtils.initializeSecurityProvider();
			
			key = new SecretKeySpec(keyBytes, "DES");  
		  	ivSpec = new IvParameterSpec(ivBytes);  
		  	cipher = Cipher.getInstance("DES/CBC/PKCS5Padding","BC");
		  	
		}
		catch(Exception e)
		{
			// Any setup failure, such as the BC provider not being found, is rethrown with code
			// 3103.
			throw new CapiException(e.getMessage(),3103);
		}
	}
	
	protected byte[] encrypt() throws Exception
	{
		cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

		// Padding rounds the length up to the 8-byte DES block, so 10 input bytes encrypt to 16.
		byte[] output = new byte[cipher.getOutputSize(data.length)];
		int ctLength = cipher.update(data, 0, data.length, output, 0);
		ctLength += cipher.doFinal(output, ctLength);
		
		return output;
	}
	
	protected byte[] decrypt() throws Exception
	{
		cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
		byte[] output = new byte[cipher.getOutputSize(data.length)];
		
		int ctLength = cipher.update(data, 0, data.length, output, 0);
		ctLength += cipher.doFinal(output, ctLength);
		
		// The padding length is known only after doFinal, so the buffer can be longer than the
		// plaintext and is cut to the ctLength bytes actually written.
		return java.util.Arrays.copyOf(output, ctLength);
	}
}
