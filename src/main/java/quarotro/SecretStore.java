/*
 * Keeps a data key in a file, wrapped with AES under a key derived from a password, and uses it to
 * encrypt and decrypt strings. initStore writes a fresh random key, newPasswordStore writes a
 * given Base64 key, exportKey unwraps it back to Base64, and the constructors unwrap it into the
 * instance for Crypt and Decrypt. The static password methods instead derive a 128-bit key per
 * password and salt with PBKDF2. Both families produce a random 16-byte IV followed by AES-CBC
 * ciphertext with PKCS7 padding, Base64-encoded for strings, and their decrypt methods split that
 * layout apart.
 */
package quarotro;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Base64;

public class SecretStore {
    
    /**
     * Data key used by Crypt and Decrypt; each constructor sets it through loadstore, which throws
     * instead of leaving it unset.
     */
    private byte[] userKey = null;
    /**
     * PBKDF2 keys from getKeyPrameter, shared by all callers; entries are only added, never
     * removed.
     */
    private static HashMap<String, KeyParameter> param_cache = new HashMap<>();

    private static Logger logger = Logger.getLogger(SecretStore.class.getName());

    /**
     * Creates or overwrites the store with a new random 32-byte data key wrapped under the
     * password key, returning false after logging on any failure. The wrapping cipher has no
     * chaining mode or IV, and with padding the 32 key bytes become 48 bytes on disk.
     */
    public static boolean initStore(String strPath, String strPassword) {
        
        boolean bflag = false;
        try {   
            // Every wrap and unwrap path calls deriveKey with the same salt and arguments, so one
            // password always gives one wrapping key; changing them makes existing stores
            // unreadable.
            byte[] mainKey = PassPharseUtils.deriveKey(strPassword.getBytes(), "Northwind".getBytes(), 1024, 32);
            FileOutputStream objOutF = new FileOutputStream(strPath);

            byte[] raw = getRandomKey(32);

            PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(new AESEngine());
            KeyParameter par = new KeyParameter(mainKey);
            aes.init (true,par);

            objOutF.write(cipherData(aes,raw));           
            objOutF.flush();
            objOutF.close();
            strPassword = null;
            bflag = true;
        } catch(Exception ex) {    
            logger.log(Level.WARNING, ex.getMessage());
            bflag = false;
        }

        return bflag;
    }

    /**
     * Wraps a caller-supplied Base64 data key under strPassword. Calling exportKey with the old
     * password and passing its result here with a new one rewraps the same data key, so strings
     * from Crypt still decrypt. Returns false on any failure.
     */
    public static boolean newPasswordStore(String strPath, String strPassword, String key) {
        
        boolean bflag = false;
        try {   
            byte[] mainKey = PassPharseUtils.deriveKey(strPassword.getBytes(), "Northwind".getBytes(), 1024, 32);
            byte[] raw = Base64.decode(key);
            FileOutputStream objOutF = new FileOutputStream(strPath);

            PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(new AESEngine());
            KeyParameter par = new KeyParameter(mainKey);
            aes.init (true,par);

            objOutF.write(cipherData(aes,raw));           
            objOutF.flush();
            objOutF.close();
            strPassword = null;
            bflag = true;
        } catch(Exception ex) {    
            logger.log(Level.WARNING, ex.getMessage());
            bflag = false;
        }

        return bflag;
    }

    /**
     * Runs a whole message through an initialized padded cipher, sizing the buffer with
     * getOutputSize as an upper bound and trimming it to what processBytes and doFinal report.
     * Decrypting 48 bytes, for example, allocates 48 but returns 32 once doFinal strips a full
     * padding block.
     */
    private static byte[] cipherData (PaddedBufferedBlockCipher cipher,byte[] data) throws Exception {
        
        int minSize = cipher.getOutputSize(data.length);
        byte[] outBuf = new byte[minSize]; 

        int length1= cipher.processBytes(data, 0, data.length, outBuf, 0);
        int length2 = cipher.doFinal(outBuf, length1); 
        int actualLength = length1 + length2;

        byte[] result = new byte[actualLength]; 
        System.arraycopy(outBuf, 0, result, 0, result.length); 

        return result;
     
    }

    /**
     * Unwraps the stored key into userKey from a single read of up to 100 bytes. For a 32-byte key
     * the 48 stored bytes decrypt into buf2: processBytes holds back the last block and writes 32
     * bytes, and doFinal only checks and strips that padding block. Any failure, such as a wrong
     * password usually rejected by the padding check, becomes IOException.
     */
    private void loadstore(InputStream in,String strPassword) throws IOException {
    
        try {
            int num = 0;
            byte[] buff = new byte[100];   
            byte[] original;
            byte[] buf2 = new byte[32]; 

            byte[] mainKey = PassPharseUtils.deriveKey(strPassword.getBytes(), "Northwind".getBytes(), 1024, 32);   
            PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(new AESEngine());
            KeyParameter par = new KeyParameter(mainKey);
            aes.init (false,par);
            
            num = in.read(buff);
            aes.processBytes(buff, 0, num, buf2, 0);
            aes.doFinal(buf2,32);
            original = buf2;

            userKey = original;
            strPassword = null;     
         } catch(Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
            throw new IOException("Invalid Store",ex);
        }

    }

    /**
     * Reads the store from a stream the caller opened and must close.
     */
    public SecretStore(InputStream in, String strPassword) throws IOException {
        loadstore(in,strPassword);
    }

    /**
     * Opens and unwraps the store file, closing it afterwards; open and unwrap failures both
     * surface as IOException.
     */
    public SecretStore(String strPath,String strPassword) throws IOException {
        
        FileInputStream objInF = null;
        try {         
            objInF= new FileInputStream(strPath);
            loadstore(objInF,strPassword);
        } catch(IOException ex) {
            logger.log(Level.WARNING, ex.getMessage());
            throw new IOException("Invalid Store",ex);    
        } finally {
         try {
             objInF.close();
         }catch(Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
         }
            
        }

    }

    /**
     * Unwraps the data key like loadstore and returns it Base64-encoded, ready for
     * newPasswordStore; returns null, after logging, when reading or unwrapping fails.
     */
    public static String exportKey(String strPath, String strPassword) throws Exception {
    
        FileInputStream objInF = null;
        String strReturn = null;
        try {
            int i = 0;
            byte[] buff = new byte[100];  
            byte[] original;
            byte[] buf2 = new byte[32];           
            byte[] mainKey = PassPharseUtils.deriveKey(strPassword.getBytes(), "Northwind".getBytes(), 1024, 32);
            objInF= new FileInputStream(strPath);

            PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(new AESEngine());
            KeyParameter par = new KeyParameter(mainKey);
            aes.init (false,par);
            
            i = objInF.read(buff);
            aes.processBytes(buff, 0, i, buf2, 0);
            aes.doFinal(buf2,32);
            original = buf2;
            strPassword = null; 
            strReturn = new String(Base64.encode(original));
            
        } catch(Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
        } finally {
        try {
            objInF.close(); 
        } catch(Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
        }
        return strReturn;
                
    }
        

        
    /**
     * Encrypts the string's default-charset bytes with AES-CBC under userKey and a fresh IV,
     * returning Base64 of IV plus ciphertext, or an empty string for null input or failure. A
     * 5-byte input pads to one 16-byte block, so 32 bytes come out as 44 Base64 characters.
     */
    public String Crypt(String strToCrypt) {
        
        String strReturn= "";
        try {
            if (strToCrypt != null) {
                byte[] iv = getRandomIV();    
                PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
                CipherParameters ivAndKey = new ParametersWithIV(new KeyParameter(userKey), iv);
                aes.init(true, ivAndKey);
                byte[] secret = cipherData(aes,strToCrypt.getBytes());
            
                byte[] ivsecret = new byte[secret.length + iv.length];
                System.arraycopy(iv, 0, ivsecret, 0, iv.length);
                System.arraycopy(secret, 0, ivsecret, iv.length, secret.length);
            
                strReturn = new String(Base64.encode(ivsecret));
            }
        } catch (Exception ex) {                
            logger.log(Level.WARNING, ex.getMessage());
            strReturn = "";           
        }
        return strReturn;
    }


    /**
     * 16 bytes is the AES block size, which CBC needs as the IV length.
     */
    private static byte[] getRandomIV() throws NoSuchAlgorithmException{
        
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");          
        byte[] ivBytes = new byte[16];          
        random.nextBytes(ivBytes);
        
        return ivBytes;
        
    }

   
    private static byte[] getRandomKey(int size) throws NoSuchAlgorithmException{
        
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");          
        byte[] key = new byte[size];          
        random.nextBytes(key);
        
        return key;
        
    }

    public String Decrypt(String strToDecrypt) {
        return Decrypt(strToDecrypt, true);
    }

    /**
     * Reverses Crypt: the first 16 decoded bytes are the IV and the rest is ciphertext. Null input
     * or any failure, including input under 16 bytes, gives an empty string, the same as an
     * encrypted empty string; pass false to keep expected failures out of the log.
     */
    public String Decrypt(String strToDecrypt, boolean logDecryptException) {
        
        String strReturn= "";
        
        try {
            if (strToDecrypt != null) {
                byte[] iv = new byte[16];      
                byte[] toDecode = Base64.decode(strToDecrypt);
                System.arraycopy(toDecode, 0, iv, 0, 16);
            
                byte[] toDecode2 = new byte[toDecode.length - 16];
                System.arraycopy(toDecode, 16, toDecode2, 0, toDecode2.length);
            
                PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
            
                CipherParameters ivAndKey = new ParametersWithIV(new KeyParameter(userKey), iv);
                aes.init(false, ivAndKey);

                byte[] decrypted = cipherData(aes,toDecode2);

                strReturn = new String(decrypted);
            }
            } catch (Exception ex) {
                    //a wrong key ends up here; log only when the caller asks for it
                    if (logDecryptException) {
                        logger.log(Level.WARNING, ex.getMessage());
                    }
                    strReturn = "";
            }

            return strReturn;            
    }
        

	/**
	 * Base64 front end for the byte form; decoding or decryption failures, the latter already
	 * logged there, give an empty string.
	 */
	public static String DecryptByPassword(String Password, String Salt, String strToDecrypt) {
        
        String strReturn= "";
        try {
			byte[] toDecode = Base64.decode(strToDecrypt);
			byte[] decrypted = DecryptByPassword(Password,Salt,toDecode);
			
			if (decrypted != null) {
				strReturn =  new String(decrypted);
			}
        } catch (Exception ex) {                
            logger.log(Level.WARNING, ex.getMessage());
            strReturn = "";           
        }
        return strReturn;
	}

	/**
	 * Derives a 128-bit AES key with PBKDF2 (PKCS#5 scheme 2) over the password's UTF-8 bytes and
	 * the salt's default-charset bytes at 1000 iterations, once per pair. The length prefix keeps
	 * pairs apart: password "ab" with salt "c" gives key "2:abc", while "a" with "bc" gives
	 * "1:abc".
	 */
	private static KeyParameter getKeyPrameter(String Password, String Salt) {
		
		KeyParameter params = param_cache.get(Password.length() + ":" + Password + Salt);
		if (params == null) {
			PBEParametersGenerator generator = new PKCS5S2ParametersGenerator();				
			generator.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(Password.toCharArray()),Salt.getBytes(),1000);
			params = (KeyParameter)generator.generateDerivedParameters(128);
			param_cache.put(Password.length() + ":" + Password + Salt, params);
		}
		
		return params;
	}
	
    /**
     * Splits off the 16-byte IV prefix written by CryptByPassword and decrypts the rest; returns
     * null for null input or on any failure.
     */
    public static byte[] DecryptByPassword(String Password, String Salt, byte[] byteToDecrypt) {
        
        byte[] arrReturn = null;
        try {	
			KeyParameter params =  getKeyPrameter(Password, Salt);
			
			if (byteToDecrypt != null) {
                byte[] iv = new byte[16];      
                byte[] toDecode = byteToDecrypt;
                System.arraycopy(toDecode, 0, iv, 0, 16);
            
                byte[] toDecode2 = new byte[toDecode.length - 16];
                System.arraycopy(toDecode, 16, toDecode2, 0, toDecode2.length);
            
                PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
            
                CipherParameters ivAndKey = new ParametersWithIV(params, iv);
                aes.init(false, ivAndKey);

                byte[] decrypted = cipherData(aes,toDecode2);

                arrReturn = decrypted;
            }
            } catch (Exception ex) {
                logger.log(Level.WARNING, ex.getMessage());
                arrReturn = null;
            }

            return arrReturn;            
    }	
	
    /**
     * Encrypts with the password key and a fresh random IV, returning IV followed by ciphertext;
     * null input or failure returns null.
     */
    public static byte[] CryptByPassword(String Password, String Salt, byte[] byteToCrypt) {
        
        byte[] arrReturn = null;
        try {	
			KeyParameter params =  getKeyPrameter(Password, Salt);
			
            if (byteToCrypt != null) {
                byte[] iv = getRandomIV();    
                PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
                CipherParameters ivAndKey = new ParametersWithIV(params, iv);
                aes.init(true, ivAndKey);
                byte[] secret = cipherData(aes,byteToCrypt);
            
                byte[] ivsecret = new byte[secret.length + iv.length];
                System.arraycopy(iv, 0, ivsecret, 0, iv.length);
                System.arraycopy(secret, 0, ivsecret, iv.length, secret.length);
            
                arrReturn = ivsecret;
            }
		} catch (Exception ex) {                
            logger.log(Level.WARNING, ex.getMessage());
            arrReturn = null;           
        }
        return arrReturn;
		
	}
		
	
	/**
	 * Encrypts the string's default-charset bytes and Base64-encodes them; null or failure gives
	 * an empty string.
	 */
	public static String CryptByPassword(String Password, String Salt, String strToCrypt) {
        
        String strReturn= "";
        try {
			byte[] arrReturn = CryptByPassword(Password,Salt,strToCrypt.getBytes());
			if (arrReturn != null) {				
				strReturn =  new String(Base64.encode(arrReturn));
			}
        } catch (Exception ex) {                
            logger.log(Level.WARNING, ex.getMessage());
            strReturn = "";           
        }
        return strReturn;
	}
   
	
}
