/*
 * Keeps an IniFile in a file whose header holds a token id and a Base64 HMAC-SHA1 of the INI text
 * keyed with the pin. Loading splits off the header, recomputes the HMAC over the rest and refuses
 * the file on mismatch before parsing it. Storing first checks, for a file this object loaded,
 * that the file's HMAC is still the one last read or written. It then writes header and text and
 * remembers the new HMAC for the next check.
 */
package it.sellatec.ellips.capi.util.ini;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.Arrays;
import org.slf4j.Logger;

/** Signed INI file: the content is protected by an HMAC-SHA1 keyed with the pin and bound to a token id. */
public class SignedIniFile extends IniFile
	{

	private static Logger logger = EllipsLoggerFactory
			.getLogger(Constants.CAPI_LOGGER_NAME);
	    /**
	     * Token id written as the first header line; set by the token-id constructor, by load or
	     * by setLoadTkId.
	     */
	    private byte[] loadTkId =null;
	    /**
	     * HMAC from the last load or store, compared with the file's header before the next store.
	     */
	    private byte[] loadhMac =null;
      /**
       * True only when built from a file, which makes store check the file header first.
       */
      private boolean loadexist =false;

	public SignedIniFile() {
	  }

      /**
       * For a new file: there is no HMAC yet and loadexist is false, so the first store skips the
       * header check.
       */
      public SignedIniFile(String tokenid) {
          try {
            loadTkId=Util.getBytes(tokenid);
          } catch (CapiException e) {
        	  logger.debug(e.getMessage(), e);
        	  throw new RuntimeException(e.getMessage());
          }
          loadexist=false;
	  }

	  	public SignedIniFile(String fileName, byte[] pin) throws IOException,
	  		    IniFileException, UnrecoverableKeyException, InstantiationException, IllegalAccessException {
	  		// Sections are read as IniStringHashMap.
	  		this(fileName, pin, it.sellatec.ellips.capi.util.ini.IniStringHashMap.class);
	    }
	  	
		public SignedIniFile(String fileName, byte[] pin, Class<? extends IniSerializableObject> IniSerializableClass) throws IOException,
			    IniFileException, UnrecoverableKeyException, InstantiationException, IllegalAccessException {
			  load(fileName, pin,IniSerializableClass);
			  loadexist =true;
			}


	private void load(String fileName, byte[] pin, Class<? extends IniSerializableObject> IniSerializableClass) throws IOException,
        IniFileException,UnrecoverableKeyException,java.io.UnsupportedEncodingException, InstantiationException, IllegalAccessException {
		
		   logger.debug("loading " + fileName);
		    byte[] content=readFile(fileName);
		    logger.debug("loaded " + content.length + " bytes from " + fileName);
		    // header: '#' token id CRLF '#' hmac CRLF CRLF, followed by the ini data
		    int[] index = {-1,-1};
		    // Finds the CR of the first two CRLF pairs; with fewer than two the file has no HMAC
		    // line and NO_HMAC is thrown.
		    int n=0;
		    for (int i=0;i<content.length; i++) {
		      if (content[i]==(byte)13 && i+1<content.length && content[i+1]==(byte)10)
		      {
		        index[n]=i;
		        n++;
		        if (n==2) break;
		      }
		    }
		
		    if (index[1]==-1)
		      throw new IniFileException("No HMAC present",IniFileException.NO_HMAC);
		    // Worked example: for "#AB" CRLF "#XYZ" CRLF CRLF "k", the CRs are at 3 and 9, so the
		    // id is bytes 1 to 2, the HMAC starts at 6 with length 9-3-3=3, and the text starts at
		    // 13.
		    loadTkId=new byte[index[0]-0-1];
		    loadhMac=new byte[index[1]-index[0]-3];
		    byte[] data=new byte[content.length-index[1]-4];
		    System.arraycopy(content,1,loadTkId,0,loadTkId.length);
		    System.arraycopy(content,index[0]+3,loadhMac,0,loadhMac.length);
		    System.arraycopy(content,index[1]+4,data,0,data.length);
		
		    // The HMAC covers only the text after the header, the same bytes store signs.
		    byte[] hMacFromData=computeHMACBase64(data,pin);
		
		    logger.debug("loadhmac:" + new String(loadhMac,"ISO8859_1"));
		    logger.debug("datahmac:" + new String(hMacFromData,"ISO8859_1"));
		
		    if (!Arrays.areEqual(loadhMac,hMacFromData)) 
		    {
		      throw new java.security.UnrecoverableKeyException("The password is wrong.");
		    }
		    // Parses the whole content: both header lines start with '#', which IniFile.load skips
		    // as comments, and the blank line is skipped too.
		    load(content,IniSerializableClass);
		  }
	
	private byte[] readFile(String fileName) throws IOException 
		 {
			File file=new File(fileName);
		    // The array is sized from the file length and filled by a single read call.
		    byte[] content=new byte[(int)file.length()];
		    FileInputStream fis = new FileInputStream(file);
		    try {
		      fis.read(content);
		    } finally {
		      fis.close();
		    }
		    return content;
		  }

	  /**
	   * ignoreexist skips the check that the file still carries the HMAC this object last saw.
	   */
	  public void store (String fileName, byte[] pin, boolean ignoreexist) throws IniFileException, IOException, UnrecoverableKeyException {
	    if (!ignoreexist && loadexist) {
        try {
	      loadHeader(fileName,true);
        }  catch (IniFileException c) { 
        	logger.debug(c.getMessage(), c);
        	throw c;
        } catch (Exception e) {
        	logger.debug(e.getMessage(), e);
          throw new IniFileException("token probably removed after opening session",IniFileException.REMOVED);
        }	      
	    }
      
      ByteArrayOutputStream bos=new ByteArrayOutputStream();
	    // These serialized bytes are both signed and written, so a later load recomputes the HMAC
	    // over exactly them.
	    store(bos);
	    byte[] content=bos.toByteArray();
	    byte[] newhMac = computeHMACBase64(content,pin);

	    logger.debug("storing new hmac " + new String(newhMac,"ISO8859_1"));
	    FileOutputStream fos = new FileOutputStream(fileName);
	    try {
	    try {
        fos.write(Util.getBytes("#"));
      } catch (CapiException e) {
    	  logger.debug(e.getMessage(), e);
        throw new IOException(e.getMessage());
      }
	    fos.write(loadTkId);
	    fos.write((byte)13);
	    fos.write((byte)10);
	    try {
        fos.write(Util.getBytes("#"));
      } catch (CapiException e) {
    	  logger.debug(e.getMessage(), e);
        throw new IOException(e.getMessage());
      }
	    fos.write(newhMac);
	    fos.write((byte)13);
	    fos.write((byte)10);
	    // The second CRLF leaves the blank line between header and text; these four bytes are what
	    // load skips.
	    fos.write((byte)13);
	    fos.write((byte)10);
	    fos.write(content);
	    } finally {
	      fos.close();
	    }
	    logger.debug("closed output file.");
	    // The next store compares the file header against this value.
	    loadhMac=newhMac;
	    logger.debug("storhmac:" + new String(loadhMac,"ISO8859_1"));
	  }

	  public void store (String fileName, byte[] pin) throws IniFileException, IOException, UnrecoverableKeyException {
	    store(fileName,pin,false);
	  }

	  /**
	   * With andcheck false, returns the token id found in the file; with it, returns this
	   * object's id, or throws NOT_SAME_HMAC when the file's HMAC differs from loadhMac. A missing
	   * HMAC line throws UnrecoverableKeyException instead.
	   */
	  public byte[] loadHeader(String fileName, boolean andcheck) throws IOException,
		    UnrecoverableKeyException,IniFileException {

		    logger.debug("loadingHeader from " + fileName);
		    byte[] content = readFile(fileName);
		    logger.debug("loaded " + content.length + " bytes from " + fileName);

		    int[] index = {-1,-1};
		    int n=0;
		    for (int i=0;i<content.length; i++) {
		      if (content[i]==(byte)13 && i+1<content.length && content[i+1]==(byte)10)
		      {
		        index[n]=i;
		        n++;
		        if (n==2) break;
		      }
		    }

		    if (index[1]==-1)
		      throw new UnrecoverableKeyException("No HMAC present.");
		    byte[] currTkId=new byte[index[0]-0-1];
		    byte[] currhMac=new byte[index[1]-index[0]-3];
        logger.debug("currtkid:" + new String(currTkId,"ISO8859_1"));
		    System.arraycopy(content,1,currTkId,0,currTkId.length);
		    logger.debug("currtkid:" + new String(currTkId,"ISO8859_1"));
		    System.arraycopy(content,index[0]+3,currhMac,0,currhMac.length);

		    logger.debug("currhmac:" + new String(currhMac,"ISO8859_1"));
		    if (loadhMac != null) {
		    	logger.debug("loadhmac:" + new String(loadhMac,"ISO8859_1"));
		    }
		    if (!andcheck) return currTkId;
		    if (!Arrays.areEqual(currhMac,loadhMac))
		      throw new IniFileException("Different token password present", IniFileException.NOT_SAME_HMAC);
		    else
		      return loadTkId;
		  }
	  /**
	   * Uses HMAC-SHA1 from ProvUtils.bcProvider with the pin bytes as key and returns the MAC as
	   * Base64 text. A key the Mac rejects is reported as a wrong password, and a missing
	   * algorithm as an unchecked SecurityException.
	   */
	  private byte[] computeHMACBase64(byte[] data, byte[] pin) throws UnrecoverableKeyException {
	    byte[] result;
	    try {
	      Mac sha_HMAC = Mac.getInstance("HMac-SHA1",ProvUtils.bcProvider);
	      sha_HMAC.init(new SecretKeySpec(pin,"HMac-SHA1"));
	      result = sha_HMAC.doFinal(data);
	      return Util.base64Encode(result);
	    } catch (NoSuchAlgorithmException e) {
	    	logger.debug(e.getMessage(), e);
	      throw new SecurityException("Algorithm not specified: "+e.getMessage());
	    } catch (InvalidKeyException e) {
	    	logger.debug(e.getMessage(), e);
	      throw new UnrecoverableKeyException("The password is wrong.");
	    }
	  }

	  /**
	   * Number of sections held.
	   */
	  public int size() {
	    return table.size();
	  }

    public byte[] getLoadTkId() {
      return loadTkId;
    }

	/**
	 * Sets the token id written by the next store.
	 */
	public void setLoadTkId(byte[] loadTkId) {
		this.loadTkId = loadTkId;
	}

}
