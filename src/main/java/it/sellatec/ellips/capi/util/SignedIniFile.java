package it.sellatec.ellips.capi.util;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.util.ini.IniFile;
import it.sellatec.ellips.capi.util.ini.IniStringHashMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;
import org.slf4j.Logger;

/**
 * An <CODE>IniFile</CODE> protected by HMAC.
 * The file is composed by 4 parts: tk-id, hash, end-of-headers and the
 * actual content.
 * <p>
 * The first part identifies the token to whom the file belongs to.
 * <p>
 * The second part with its HMAC is the way we guarantee the access to the file
 * without costly initializations. If the HMAC is good, than we know that the
 * contents have been modified by ourselves and thus the password we guessed
 * is right.
 * <p>
 * After an empty row all contents of the file are present, without further
 * encryption.
 *
 */
public class SignedIniFile extends IniFile
{
	private static Logger logger = Trace.getLogger("IniFile");

    /**
     * Starts a new file for the given token id. loadexist stays false, so store skips comparing
     * against an existing file header.
     */
    public SignedIniFile(String tokenid)
    {
        try
        {
        	loadTkId=Util.getBytes(tokenid);
        }
        catch(CapiException e)
        {
        	logger.debug(null, e);
        	throw(new RuntimeException(e.getMessage()));
        }
		loadexist=false;
    }

    /**
     * Loads and verifies the file with the pin. loadexist is set so a later store first checks
     * that the file was not rewritten in between.
     */
    public SignedIniFile(String fileName, byte [] pin) throws IOException, UnrecoverableKeyException, IniFileException, CapiException, ReflectiveOperationException
    {
        load(fileName,pin);
		loadexist=true;
    }

    /**
     * Leaves the token id unset; store writes loadTkId, so load or the token-id constructor has to
     * supply it first.
     */
    public SignedIniFile()
    {
    }

    public void load(String fileName, byte[] pin) throws IOException, UnrecoverableKeyException, IniFileException, CapiException, ReflectiveOperationException
    {
    	logger.debug("loading "+fileName);
		byte [] content=readFile(fileName);

    	logger.debug("loaded "+content.length+" bytes from "+fileName);

    	int [] index={-1,-1};
    	int n=0;
    	// locate the CRLF ending the token id line and the one ending the HMAC line
    	for(int i=0; i< content.length; i++)
    	{
    		if(content[i]==13 && i+1<content.length && content[i+1]==10)
    		{
    			index[n++]=i;
    			if(n==2)
    			{
    				break;
    			}
    		}
    	}
    	// it is not possible to split hmac from contents
    	if(index[1]==-1)
    		throw(new IniFileException("No HMAC present",3));
       	// for the tkid we have to avoid the first character
       	// because is a '#' and not part of the id.
    	loadTkId=new byte[index[0]-0-1];
    	// for the HMac we have to cut the '#' at the beginning and
    	// the CRLF at the end.
    	loadhMac=new byte[index[1]-index[0]-3];
    	// The contents is positioned after a blank line
    	byte [] data=new byte[content.length-index[1]-4];

    	// Layout is '#', token id, CRLF, '#', base64 HMAC, CRLF, CRLF, content. With id "ab":
    	// index[0]=3, so the id is 2 bytes. The 28-character HMAC starts at 6, index[1]=34, and
    	// the data starts at 38.
    	System.arraycopy(content, 1, loadTkId, 0, loadTkId.length);
    	System.arraycopy(content, index[0]+3, loadhMac, 0, loadhMac.length);
    	System.arraycopy(content, index[1]+4, data, 0, data.length);

    	// Only the bytes after the blank line go into the HMAC; the token id line is not part of
    	// its input.
    	byte [] hMacFromData=computeHMACBase64(data, pin);

        logger.debug("loadhmac:"+new String(loadhMac,"ISO8859_1"));
        logger.debug("datahmac:"+new String(hMacFromData,"ISO8859_1"));

        // Any mismatch, whether from a wrong pin or altered content, is reported as a wrong
        // password.
        if(!Arrays.areEqual(loadhMac, hMacFromData))
        {
            throw(new UnrecoverableKeyException("The password is wrong."));
        }
    	// But now that the password is right, we have to load it in another objet
    	// Thus doing the actually load of contents.
       	load(content, IniStringHashMap.class);
    }

    private byte [] readFile(String fileName) throws IOException
    {
    	File file=new File(fileName);
    	// The whole file is held in memory, and its length is narrowed to int.
    	byte []content=new byte[(int)file.length()];
    	FileInputStream fis=new FileInputStream(file);
    	try
    	{
    		fis.read(content);
    	}
    	finally
    	{
    		fis.close();
    	}
    	return(content);
    }

    public void store(String fileName, byte[]pin)throws IOException, UnrecoverableKeyException, IniFileException, CapiException
    {
    	// Check changes in source file.
    	// If not changed, we still can save the file.
    	if(loadexist)
    	{
    		try
    		{
    			// Compares the on-disk token id and HMAC with those from load. A file rewritten
    			// since then is refused with code 1 or 2. Any other failure, including a missing
    			// header, becomes code 0.
    			loadHeader(fileName,true);
    		}
    		catch(IniFileException c)
    		{
    			logger.debug(null, c);
    			throw(c);
    		}
    		catch(Exception e)
    		{
    			logger.debug(null, e);
    			throw(new IniFileException("token probably removed after opening session",0));
    		}
    	}
 		ByteArrayOutputStream bos=new ByteArrayOutputStream();
 		store(bos);
 		byte[] content=bos.toByteArray();

        // The HMAC covers exactly the bytes written after the blank line, matching what load
        // verifies.
        byte[] newhMac = computeHMACBase64(content,pin);

		logger.debug("storing new hmac "+new String(newhMac,"ISO8859_1"));

		// The header bytes must follow the layout that load and loadHeader split on: '#', id,
		// CRLF, '#', HMAC, CRLF, CRLF.
		FileOutputStream fos=new FileOutputStream(fileName);
		try
		{
		try
		{
			fos.write(Util.getBytes("#"));
		}
		catch(CapiException e)
		{
			logger.debug(null, e);
			throw(new IOException(e.getMessage()));
		}
   		fos.write(loadTkId);
   		fos.write(13);
   		fos.write(10);
   		try
   		{
   			fos.write(Util.getBytes("#"));
   		}
   		catch(CapiException e)
		{
			logger.debug(null, e);
			throw(new IOException(e.getMessage()));
   		}
   		fos.write(newhMac);
   		fos.write(13);
   		fos.write(10);
   		// Blank line in order to keep file mode separated.
   		fos.write(13);
   		fos.write(10);
   		// Store contents after blank line.
   		fos.write(content);
		}
		finally
		{
			fos.close();
		}
		logger.debug("closed output file.");
		// Keeps the new HMAC so the next store's header check accepts the file written here.
		loadhMac=newhMac;
		logger.debug("storhmac:"+new String(loadhMac,"ISO8859_1"));
    }

    /**
     * With andcheck false, this returns the on-disk token id without comparing anything and
     * without needing a pin.
     */
    public byte [] loadHeader(String fileName, boolean andcheck) throws IOException, UnrecoverableKeyException, IniFileException
    {
    	logger.debug("loadingHeader from "+fileName);
    	byte [] content=readFile(fileName);

    	logger.debug("loaded "+content.length+" bytes from "+fileName);

       	int [] index={-1,-1};
    	int n=0;

    	for(int i=0; i< content.length; i++)
    	{
    		if(content[i]==13 && i+1<content.length && content[i+1]==10)
    		{
    			index[n++]=i;
    			if(n==2)
    			{
    				break;
    			}
    		}
    	}
    	// it is not possible to split hmac from contents
    	if(index[1]==-1)
    		throw(new UnrecoverableKeyException("No HMAC present."));

    	byte [] currTkId=new byte[index[0]-0-1];
    	byte [] currhMac=new byte[index[1]-index[0]-3];

    	logger.debug("currtkid:"+new String(currTkId,"ISO8859_1"));

     	System.arraycopy(content, 1, currTkId, 0, currTkId.length);

    	logger.debug("currtkid:"+new String(currTkId,"ISO8859_1"));

    	System.arraycopy(content, index[0]+3, currhMac, 0, currhMac.length);

    	logger.debug("currhmac:"+new String(currhMac,"ISO8859_1"));
    	if(loadhMac!=null)
    		logger.debug("loadhmac:"+new String(loadhMac,"ISO8859_1"));

    	if(!andcheck)
			return(currTkId);

        if(!Arrays.areEqual(currTkId, loadTkId))
        {
			throw(new IniFileException("Different token id. present",1));
        }
       	if(!Arrays.areEqual(currhMac, loadhMac))
       	{
       		throw(new IniFileException("Different token password present",2));
       	}

       	return(loadTkId);
    }

    /**
     * HMAC-SHA1 keyed with the pin bytes, then base64-encoded so it fits on a text line: 20 bytes
     * become 28 characters. An InvalidKeyException is reported as a wrong password.
     */
    private byte[] computeHMACBase64(byte [] data, byte []pin) throws UnrecoverableKeyException
    {
        try
        {
	        ProvUtils.addSellatecAsProvider(true);
	        Mac  sha_HMAC = Mac.getInstance("HMac-SHA1", "BC");
	        sha_HMAC.init(new SecretKeySpec(pin, "HMac-SHA1"));
	        byte[] result = sha_HMAC.doFinal(data);
	        return(Util.base64Encode(result));
        }
        catch(NoSuchProviderException e)
        {
        	logger.debug(null, e);
            throw(new SecurityException("Provider not available: " + e.getMessage()));
        }
        catch(NoSuchAlgorithmException e)
        {
        	logger.debug(null, e);
            throw(new SecurityException("Algorithm not specified: " + e.getMessage()));
        }
        catch(InvalidKeyException e)
        {
        	logger.debug(null, e);
        	throw(new UnrecoverableKeyException("The password is wrong."));
        }
        catch(CapiException e)
        {
        	logger.debug(null, e);
        	throw(new SecurityException("CAPIException: " + e.getMessage()));
        }
    }
	private byte[] loadTkId=null;
    private byte[] loadhMac=null;
    private boolean loadexist=false;

	public static void main(String [] arg) throws Exception
	{
		// The HMAC lookup asks for the "BC" provider by name.
		Security.addProvider(new BouncyCastleProvider());
		SignedIniFile	sin=new SignedIniFile("testLabel");

		sin.store("test.ini",Util.getBytes("passchv2"));
	}
}
