/*
 * Implements a software token that keeps data objects, certificates and RSA credentials as named
 * sections of one SignedIniFile in a directory, protected with the session PIN. initializeLib
 * checks the directory and picks the file name through fallback. openSession then either loads
 * that file with the PIN or, for a new token whose file doesn't exist yet, starts an empty file in
 * memory. Methods that change objects clear the alias through removeObjects, write properties into
 * ini and then store the whole file. closeSession drops ini and pin, so object methods need an
 * open session. A second constructor builds a token in memory from a PKCS#12 blob and registers it
 * in Token.tokenTable under a random id.
 */
package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.util.IniFileException;
import it.sellatec.ellips.capi.util.SignedIniFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

public class SoftToken extends TokenSpi
{

	private static Logger logger = Trace.getLogger("TokenSpi");
	
  //
  // PRIVATE FIELDS
  //
	
 
  private String     tokenID    = null;
  private String     hmac       = null;
  /**
   * Set when initializeLib gets a non-empty second argument, and by the PKCS#12 constructor. While
   * the file is absent, openSession starts a fresh in-memory file and isTokenInserted checks only
   * the directory.
   */
  private boolean    createNew  = false;
  /**
   * True only for tokens built from a PKCS#12 blob; isTokenInserted then reports true without
   * touching the file system.
   */
  private boolean    fromP12    = false;
  /**
   * Header identifier given to a new in-memory file when openSession finds no file to load.
   */
  private static final String tokenIDnew = "Ellips Software Token v1.0";
  private String     fileName   = "Ellips.tok";
  private String     path_sep   = null;
  /**
   * Makes fallback resolve the file name once per initialisation: initializeLib clears it, the
   * first later fallback(false) sets it, and calls after that return at once.
   */
  private boolean    fileNameFixed = false;
  private String     path       = null;
  /**
   * path_sep plus fileName; every load, store and header read uses this value.
   */
  private String     fullPath   = null;
  /**
   * Session PIN. Its bytes encrypt the file on store and unlock stored keys; closeSession clears
   * it.
   */
  private String     pin        = null;
  /**
   * Signer chain copied from the PKCS#12; null for file tokens or when the chain can't be read.
   */
  private X509Certificate[]     p12SignerChain    = null;
  /**
   * Working copy of the token file. Null means no session, and object methods then fail inside
   * their try blocks with their own error codes.
   */
  private SignedIniFile ini  = null;
  //
  //property keys used by the INI file
  //

  private static final String PROP_DATA        = "data";
  private static final String PROP_CERT        = "certificate";
  private static final String PROP_KEYS        = "keys";
  private static final String PROP_KEY_CLASS   = "keyclass";
  private static final String PROP_TYPE        = "class";
  private static final String PROP_USE         = "usage";
  
  //
  //values assigned to PROP_TYPE property key
  //to define object type
  //

  private static final String TYPE_DATA        = "1";
  /**
   * Type codes are distinct bits, so a filter can combine them. The value 12 used by changePIN
   * selects 4 and 8, the two credential types, and the 0xc tests check the same pair.
   */
  private static final String TYPE_CERT        = "2";
  private static final String TYPE_CRED_CERT   = "4";
  private static final String TYPE_CRED_KEYS   = "8";

  //
  //PRIVATE METHODS
  //

  //
  //Check if a file exists, throw no exceptions
  //

  private boolean exists(String name)
  {
    // Any failure, such as a null name, reports false instead of throwing.
    try
    {
      File file = new File(name);
      logger.debug("exists? " +  file.getAbsolutePath());
      return file.exists();
    }
    catch(Exception e)
    {
    	logger.debug(null,e);
      return false;
    }
  }

  //
  //Check if a path is a directory, throw no exceptions
  //

  private boolean isDir(String name)
  {
    try
    {
      File file = new File(name);
      // getCanonicalPath can throw IOException; the catch turns that into false, so a path that
      // can't be resolved counts as no directory.
      logger.debug("canonical dir:" +  file.getCanonicalPath());
      return  file.isDirectory();
    }
    catch(Exception e)
    {
    	logger.debug(null,e);
      return false;
    }
  }

  //
  //Check if a path is a regular file, throw no exceptions
  //

  private boolean isFile(String name)
  {
    try
    {
      File file = new File(name);
      // Same pattern as isDir: a path that can't be resolved counts as no regular file.
      logger.debug("canonical file:" +  file.getCanonicalPath());
      return  file.isFile();
    }
    catch(Exception e)
    {
    	logger.debug(null,e);
      return false;
    }
  }

  //
  //store a PrivateKey e.g from KeyStore into the INI file
  //
	private void setPrivateKey(String alias, PrivateKey key,String pin) throws CapiException
  {
    try
    {
    	// A key that is already an AbstractSWKey is used as is; any other key is first wrapped in
    	// PureSWKey with the PIN.
    	AbstractSWKey k;
    	if (key instanceof AbstractSWKey){
    		logger.debug( "[setPrivateKey] key instanceof AbstractSWKey");
    		k = (AbstractSWKey)key;
    	}
    	else {
    		logger.debug( "[setPrivateKey] key instanceof PureSWKey");
    		k = new PureSWKey(alias, pin, key);
    	}
  				
    	k.setCryptoDev(this);
    	byte[] sk = null;
    	// The branches encode differently: an own key gives its existing encoding, while a wrapped
    	// key is encoded under the PIN by getForcedEncoded.
    	if (key instanceof AbstractSWKey) {
    		logger.debug( "[setPrivateKey] AbstractSWKey.getEncoded()");
    		sk = k.getEncoded();
    	}
    	else {
    		logger.debug( "[setPrivateKey] PureSWKey.getForcedEncoded()");
    		sk = k.getForcedEncoded(pin);
    	}
            
   	   logger.debug( "[ini.setProperty] alias:"+alias+" keyclass:"+k.getClass().getName());
      // Writes only to ini in memory; callers store the file. The class name recorded here is the
      // one getPrivateKey later loads.
      ini.setProperty( alias, PROP_KEY_CLASS, k.getClass().getName());
      logger.debug( "[ini.setProperty] alias:"+alias+" keys set");
      ini.setProperty( alias, PROP_KEYS, Util.base64EncodeStr(sk));
    }
    catch (Exception e)
    {
    	logger.debug(null,e);
      throw new CapiException("Error writing file", 12004);
    }
  }

  //
  //remove an object if already exists
  //according to override option mode
  //

  private void removeObjects(String alias, int mode) throws CapiException
  {
    // Shared guard for create, import and rename. It needs an open session, refuses mode 2, and
    // refuses an existing alias under mode 0. With any other mode it removes the old entry, so the
    // caller writes over a clean alias.
    if(ini==null)
    {
      throw new CapiException("Session not opened", 10013);
    }

    if(mode==2)
    {
      throw new CapiException("Unsupported multiple mode on token software", 10034);
    }

    if(ini.containsObject(alias) && mode==0)
    {
      throw new CapiException("Object already exist", 10024);
    }

    ini.removeObject(alias);
  }

  //
  //fall back and try to find right token file
  //to enforce compatibility
  //

  private void fallback(boolean trying)
  {
    logger.debug("trying fallback "+ trying);
  
    // trying=true comes from initializeLib and always reruns the resolution; trying=false runs it
    // only while fileNameFixed is still false.
    if(trying)
    {
      fileNameFixed = false;
    }
    else
    {
      if(fileNameFixed)
        return;
      else
        fileNameFixed = true;
    }
    
    fileName = "Ellips.tok";
    fullPath = path_sep + fileName;
    
    // A new token doesn't look at existing files: it takes the default name, or the alternate name
    // when tokenSoftSia is set.
    if(createNew)
    {
      if (tokenSoftSia) {
          fileName = "SIAsecure.tok";
          fullPath = path_sep + fileName;
      }
      return;
    }

    //check if default filename exists
    if(exists(fullPath) && isFile(fullPath))
       return;

    //if not try old SIA filename
    fileName = "SIAsecure.tok";
    // The default name is kept when it is an existing regular file; otherwise the alternate name
    // is tried the same way.
    fullPath = path_sep + fileName;

    if(exists(fullPath) && isFile(fullPath))
       return;

    //otherwise put default file path name

    if (tokenSoftSia) {
        // When neither file exists, tokenSoftSia chooses the name, and for a token that isn't new,
        // isTokenInserted then reports false.
        fileName = "SIAsecure.tok";
    } else {
        fileName = "Ellips.tok";
    }

    fullPath = path_sep + fileName;
    logger.debug("path full  :" + fullPath);


  }

  /**
   * Picks the alternate file name in fallback. Only the two-argument initializeLib sets it; the
   * one-argument form keeps the previous value.
   */
  private boolean tokenSoftSia = false;

  @Override
  public void initializeLib(String[] manufactInfo, boolean tokenSoftSia) throws CapiException {

    // Stored before delegating because initializeLib calls fallback, which reads this flag.
    this.tokenSoftSia = tokenSoftSia;
    initializeLib(manufactInfo);

  }

  //
  //Class initialization
  //

public String generateID(String[] manufactInfo ){
  // Besides returning the directory as the id, this sets path. A null or empty array throws from
  // the array access.
  path=manufactInfo[0];
  return path;
}
  
  public void initializeLib(String[] manufactInfo) throws CapiException
  {
    //searching token file directory
    if
    (
      manufactInfo == null  ||
      manufactInfo.length < 1  ||
      manufactInfo[0] == null
    )
      throw new CapiException("Wrong args", 1001);

	path    = manufactInfo[0];
    //filename will be checked later
	
    String path_nosep = null;
    path_sep = null;
    // Builds the directory both with and without a trailing separator, and the checks below pass
    // if either form passes; for example "/tok" gives "/tok/" and "/tok".
    if(path.endsWith(File.separator))
    {
      path_nosep = path.substring(0, path.length() - 1);
      path_sep   = path;
    }
    else
    {
      path_nosep = path;
      path_sep   = path + File.separator;

    }

    logger.debug("path_nosep :"+ path_nosep);
    logger.debug("path_sep   :"+ path_sep);

    //check if path exists
    if(!exists(path_sep) && !exists(path_nosep))
      throw new CapiException(path + " not exist", 12000);

    if(!isDir(path_sep) && !isDir(path_nosep))
        throw new CapiException(path + " is not a directory", 12001);

    // Reset on each call, so a token initialised again without a second argument opens an existing
    // file.
    createNew = false;

    // a non empty second argument asks for a new token file
    if
    (
        manufactInfo.length > 1  &&
        manufactInfo[1] != null &&
        manufactInfo[1].length() > 0
    )
    {
      createNew  = true;
    }

  

    // Resolves fileName and fullPath now; the first later fallback(false) resolves them once more,
    // as described at fileNameFixed.
    fallback(true);

    //init security providers
	initProviders(this);
	logger.debug("init softToken");

 
  }

//
  //Finalize the procedures
  //

  public void finalizeLib()
  {
    // Only the directory is cleared; ini and pin stay until closeSession.
    path = null;
  }





 /* Software token object built from a PKCS#12
  *
  */
  public SoftToken(byte[] pkcs12, String pkcs12PIN) 
  	throws CapiException
  {
  	//
    //set alias and certificate chain
		String alias    = null;
		Certificate cert     = null;
		PrivateKey sk          = null;
	logger.debug("init security providers");	
  	initProviders(this);
    
    if(pkcs12==null || pkcs12PIN==null)
      throw new CapiException("Null parameters", 1001);

    int len  =  -1; 


    KeyStore p12 = null; 
    try {
    	// The PKCS#12 is read through the BC provider with the same password that later unlocks
    	// the key. Most failures map to code 10035 with distinct messages. I/O errors, which
    	// KeyStore.load also raises for a wrong password, give 10036 with the cause's message.
    	p12 = KeyStore.getInstance("PKCS12", "BC");
    	p12.load(new ByteArrayInputStream(pkcs12), pkcs12PIN.toCharArray());
    }
    catch ( KeyStoreException e) {
    	logger.debug(null,e);
    	throw new CapiException ("KeyStoreException", 10035);
    }
    catch ( NoSuchProviderException e){
    	logger.debug(null,e);
    	throw new CapiException ("NoSuchProviderException", 10035);
    }
    catch (java.lang.IllegalArgumentException e) {
    	logger.debug(null,e);
    	throw new CapiException ("IllegalArgumentException-Cannot instance PKCS12", 10035);
    }
    catch (IOException e){
    	logger.debug(null,e);
    	throw new CapiException (e.getMessage(), 10036);
    }
    catch ( NoSuchAlgorithmException e){ 
    	logger.debug(null,e);
    	throw new CapiException (
      "NoSuchAlgorithmException", 10035);
    }
    catch ( CertificateException e){
    	logger.debug(null,e);
    	throw new CapiException (
      "CertificateException", 10035);
    }
    catch ( ClassCastException  e){
    	logger.debug(null,e);
    	throw new CapiException ("Invalid PKCS12", 10035);
    }
    catch (Exception e){
    	logger.debug(null,e);
    	throw new CapiException ("Internal error", 1003);
    }
    try{
    	Enumeration aliases = p12.aliases();
    	// Takes the first alias that is a key entry, has a key readable with the password and has
    	// a certificate. sk is reset each round, so when the loop breaks it belongs to that alias.
    	while (aliases.hasMoreElements()){
    		sk = null;
    		String aliasRet = (String) aliases.nextElement();
    		if ( !p12.isKeyEntry(aliasRet)){
    			continue;
    		}
    		else
    			sk = (PrivateKey)p12.getKey(aliasRet,pkcs12PIN.toCharArray());
        	if ( sk == null) continue;
   	        java.security.cert.Certificate c = p12.getCertificate(aliasRet);
   	        if (  c != null)
   	        {
                cert = new Certificate(c.getEncoded());
                alias = aliasRet;
				break;
              }
    	}
    	// If no alias qualifies, cert stays null and the token can't be built.
    	if ( cert == null)
    			throw new CapiException("PKCS12 Key and Certificate not found", 10035);
    	// The cast to RSAKey means a non-RSA key fails here and is reported through the generic
    	// catch as 1003; the length is only logged.
    	len = (  (RSAKey) sk).getModulus().bitLength();
		logger.debug("[SoftToken]pkcs12 key length="+len);
		logger.debug("[SoftToken]pkcs12alias="+alias);
		
		//try to init  a X509Certificate[]
		try {
			// Each chain entry is parsed again into an X509Certificate. Any failure sets the whole
			// chain to null instead of failing the constructor.
			java.security.cert.Certificate[] chain = p12.getCertificateChain(alias);
		    if (chain != null && chain.length>0) {
		    	p12SignerChain = new java.security.cert.X509Certificate[chain.length];
		        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
				for (int i=0; chain != null && (i<chain.length);i++){
			        InputStream in = new  ByteArrayInputStream(chain[i].getEncoded());
						p12SignerChain[i] = (X509Certificate)certFactory.generateCertificate(in);
		        }
		    }
		}
		catch (Exception e) {
			// the chain is optional, leave it unset on error
			e.printStackTrace();
			p12SignerChain = null;
		}
    		
    }   	
    catch( CapiException e ){
    	logger.debug(null,e);
    	throw e;
    }
    catch(Exception  e){
    	logger.debug(null,e);
    	throw new CapiException(
      "Internal error", 1003);
    }

    try
    {
    	// The PKCS#12 password becomes the token PIN, so the key is encoded under it.
    	pin = pkcs12PIN;
      // An in-memory file with no path; the constructor stores nothing to disk.
      ini = new SignedIniFile();

      setPrivateKey(alias,sk, pkcs12PIN);

      // Written first as a bare credential key (type 8) with usage 3, which lets the block below
      // pass its credential check.
      ini.setProperty(alias,   PROP_TYPE,  TYPE_CRED_KEYS);
      ini.setProperty(alias,   PROP_USE,      Integer.toString(3));
    }
    catch (Exception e)
    {
    	logger.debug(null,e);
      throw new CapiException("Error setting cred property", 10040);
    }
    

	/*
	*install certificate
	*/

	logger.debug("[SoftToken]pkcs12 instcert...");
		
	try
	{
		// Same checks as instCert, without key usage or storing. Type 8 passes the 0xc test, the
		// public key derived from the stored key must equal the certificate's, and the type then
		// changes to 4.
		PublicKey pk = null;
		/*
		*verify that the chosen alias holds a credential.
		*/
    	if ((getObjectType(alias) & 0xc) > 0) {
    		pk = getPublicKey(alias);
    		if (!cert.getPublicKey().equals(pk))
    			throw new CapiException("Public key not corresponding", 10033);

    		//write cert property
    		try
    		{
    			ini.setProperty(alias,   PROP_TYPE,  TYPE_CRED_CERT);
    			ini.setProperty(alias,   PROP_CERT,  cert.getEncoded());
    		}
    		catch (Exception e)
    		{
    			logger.debug(null,e);
    			throw new CapiException("Error setting cert property", 10040);
    		}
  		}
  		else{
      		throw new CapiException("Alias is not a credential", 10021);
      	}
  		SecureRandom random = new SecureRandom();
		// 130 random bits in base 32 give an id of at most 26 characters, used as this token's key
		// in Token.tokenTable.
		String rnd = new BigInteger(130, random).toString(32);
  		setId(rnd);
  		/*
  		*register this token under its random id
  		*/
  		Token.tokenTable.put(getId(), this);
  		fromP12 = true;
  		// fromP12 makes isTokenInserted report true; createNew also marks the token as new.
  		createNew = true; // it must be a new token
    	logger.debug("[SoftToken]pkcs12 instcert ok");
	}
	catch (CapiException e) {
		logger.debug("[SoftToken]install cert KO. " + e.getMessage());
		throw e;
	}	  		
  }

  public void destroy(){
  	try{
 		// Removes the registration made by the PKCS#12 constructor and drops the chain; any
 		// failure is printed and swallowed.
 		Token.tokenTable.remove(getId());
 		p12SignerChain = null;
  		logger.debug("[SoftToken] destroy done.");
  	}
  	catch (Exception e) { 
  		e.printStackTrace();
  	}
  }
  public java.security.cert.X509Certificate[] getP12SignerChain() {
  	return p12SignerChain;
  }




  public SoftToken()
  {
  }

  //
  //PUBLIC METHODS
  //

  // 
  //Get PKCS#11 info
  //
  
   public String getLibName() {
     	return null;
   }    
  
  public String[] getLibInfo()
  {
    String[] ret = new String[9];

    ret[0] = "Software";
    // Entries 1 and 5 carry the directory, null before initializeLib or after finalizeLib, and
    // entry 7 the resolved file name.
    ret[1] = path;
    ret[2] = "Ellips software Token";
    ret[3] = "1.0";
    ret[4] = "Example Vendor";
    ret[5] = path;
    ret[6] = "Example Vendor";
    ret[7] = fileName;
    ret[8] = "Example Vendor";

    return ret;
  }

  //
  //Check if token is present
  //

  public boolean isTokenInserted() throws CapiException
  {
    // Runs the one-time name resolution first, so the check follows the file chosen by fallback.
    fallback(false);
    try
    {
      //test if filename is valid and if path exists
      if (fromP12) {
      	return true;
      }
      // A new token only needs its directory to exist, since its file may not be written yet.
      if (createNew)
        return exists(path);
      else
        return exists(fullPath) && isFile(fullPath);
    }
    catch(Exception e)
    {
    	logger.debug(null,e);
      return false;
    }
  }

  //
  //get serial number
  //

  public String getSerialNumber() throws CapiException
  {
    return "0";
  }

  //
  //get token label
  //

  public String getLabel() throws CapiException
  {
    if(!isTokenInserted())
    {
        throw new CapiException("Token not inserted", 10011);
    }

    try
    {
        byte[] tkid = null;
        //get tokenId callable before login
        if (ini == null) {
            // Before login there is no ini, so a throwaway file object reads only the header. The
            // header bytes become text byte for byte through ISO-8859-1.
            SignedIniFile dummy = new SignedIniFile("dummyID");
            tkid =  dummy.loadHeader(fullPath, false);
        }
        else
            tkid = ini.loadHeader(fullPath, false);

      tokenID = new String(tkid, "ISO8859_1");
    }
    catch(IniFileException e)
    {
    	logger.debug(null,e);
      // Header errors keep their own code; any other failure is reported as 12003.
      throw e.toCapiException();
    }
    //in case of error threat as wrong token format
    catch(Exception e)
    {
    	logger.debug(null,e);
      throw new CapiException("TokenID cannot be retrieved", 12003);
    }

    return tokenID;
  }

  //
  //maximum RSA key length
  //

  public int getMaxRSAKeyLength() throws CapiException
  {
    return 4096;
  }

  //
  //minimum RSA key length
  //

  public int getMinRSAKeyLength()  throws CapiException
  {
    return 768;
  }

  //
  //get free space, it is not known
  //

  public int getFreeSpace()  throws CapiException
  {
    return -1;
  }

  //
  //open session. initialize file
  //

  public void openSession(boolean asSO, String pin, int slotz) throws CapiException
  {
    // The slot is ignored; the token has a single file.
    openSession(asSO, pin);
  }

  public void openSession(boolean asSO, String pin) throws CapiException
  {
    fallback(false);
    // Kept before the file is opened; later stores and key reads use it.
    this.pin = pin;

    // A new token whose file isn't written yet starts empty in memory; later stores write it to
    // fullPath.
    if(createNew && !exists(fullPath))
    {
      //nothing to do
      ini = new SignedIniFile(tokenIDnew);
    }
    else
    {
      try
      {

        // Loads the file with the PIN bytes. UnrecoverableKeyException is reported as a wrong PIN
        // with 2000, a missing file as 10010, and anything else as 12003.
        ini = new SignedIniFile(fullPath, Util.getBytes(pin));
      }
      catch(UnrecoverableKeyException e)
      {
      	logger.debug(null,e);
        throw new CapiException("Wrong PIN", 2000);
      }
      catch(FileNotFoundException e)
      {
      	logger.debug(null,e);
        throw new CapiException("Token not initalized", 10010);
      }
      //in case of error threat as wrong token format
      catch(Exception e)
      {
      	logger.debug(null,e);
        throw new CapiException("Wrong token format", 12003);
      }
    }
  }

  //
  //authentication path login not supported
  //

  public void openSessionAuthPath(boolean asSO) throws CapiException
  {
    throw new CapiException("authentication path not supported", 1004);
  }

  //
  //public login not supported
  //

  public void openPublicSession() throws CapiException
  {
    throw new CapiException("openPublicSession not supported", 1004);
  }

  //
  //close session
  //

  public void closeSession() throws CapiException
  {
    // Dropping ini ends the session: isSessionOpen and every object method test or use it.
    ini = null;
    pin = null;
  }

  //
  //Check if a session is open
  //

  public boolean isSessionOpen() throws CapiException
  {
    if(ini == null)
      return false;

    // Each check reads the file header again, so a removed or unreadable file closes the session
    // and reports false.
    if(!isTokenInserted())
    {
    	logger.debug("Token not inserted");
      closeSession();
      return false;
    }
    //for create new do nothing just try to check
    if(createNew && !exists(fullPath))
    {
    	// A new token has nothing on disk to check yet, so the session counts as open.
    	logger.debug("create new to check ...");
      return true;
    }

    try
    {
      ini.loadHeader(fullPath, true);

      return true;
    }
    catch(IniFileException c)
    {
    	logger.debug(null,c);
    }
    //in case of error do nothing. Session will be closed
    catch(Exception e)
    {
    	logger.debug(null,e);
    	logger.debug("token probably removed ");
    }

    closeSession();

    return false;
  }

  //
  //get Data
  //

  public byte[] getData(String alias) throws CapiException
  {
    try
    {
      // A missing property and a missing session both end in 10020.
      return Util.base64DecodeStr(ini.getProperty(alias, PROP_DATA));
    }
    catch(Exception e)
    {
    	logger.debug(null,e);
      throw new CapiException("Alias is not a data object", 10020);
    }
  }

  //
  //set Data
  //

  public void setData(String alias, byte[] data, int mode) throws CapiException
  {
    // The alias is cleared first. The object is then written as type 1 with Base64 data, and the
    // whole file is stored.
    removeObjects(alias, mode);

    try
    {
      ini.setProperty(alias,   PROP_TYPE,  TYPE_DATA);
      ini.setProperty(alias,   PROP_DATA,  Util.base64EncodeStr(data));
      ini.store(fullPath, Util.getBytes(pin));
    }
    catch (Exception e)
    {
    	logger.debug(null,e);
      throw new CapiException("Error writing file", 12004);
    }
  }

  //
  //get x509 cert
  //

  public String getCert(String alias) throws CapiException
  {
    try
    {
      return ini.getProperty(alias, PROP_CERT);
    }
    catch(Exception e)
    {
    	logger.debug(null,e);
      throw new CapiException("Alias is not a cert", 10022);
    }

  }

  //
  //set x509 cert
  //

  public void setCert(String alias, byte[] cert, int mode, boolean dummy) throws CapiException
  {
    removeObjects(alias, mode);

    // The certificate is parsed before any property is written, and its own errors pass through.
    Certificate c = new Certificate(cert);

    try
    {
      ini.setProperty(alias,   PROP_TYPE,  TYPE_CERT);
      ini.setProperty(alias,   PROP_CERT,  c.getEncoded());
      ini.store(fullPath, Util.getBytes(pin));
    }
    catch (Exception e)
    {
    	logger.debug(null,e);
      throw new CapiException("Error writing file", 12004);
    }
  }

  //
  //change PIN
  //

  public void		changePIN(String oldPin, String newPin) throws CapiException
  {
    // Records whether a session was already open, so that a session opened here with oldPin is
    // closed again at the end.
    boolean wasLogged = false;
		   
    if(!isTokenInserted())
      throw new CapiException("Token not inserted", 10011);
    
   
	if (isSessionOpen())  {
		wasLogged=true;
	} else {	
    	openSession (false, oldPin);
	}	
      
    // Filter 12 selects every credential, with or without a certificate.
    String all_keys[] = listObjects(null, (byte) 12);

    for(int i=0;i<all_keys.length;i++)
    {
      // Keys are rewritten in memory one by one. The file is stored only after all succeed, so a
      // failure partway through leaves the stored file under the old PIN.
      recipherPrivateKey(all_keys[i], oldPin, newPin);
    }

    try
    {
      ini.store(fullPath, Util.getBytes(newPin));
    }
    catch(Exception e)
    {
    	logger.debug(null,e);
      throw new CapiException("Error writing file", 12004);
    }

    // From here on, stores and key reads use the new PIN.
    pin = newPin;

    if(!wasLogged)
      closeSession();
  }

  //
  //change PUK. PUK not supported
  //

  public void changePUK(String oldPin, String newPin) throws CapiException
  {
    throw new CapiException("Change PUK not supported", 1004);
  }

  //
  //unblock PUK not supported
  //

  public void unblockPIN(String PUK, String newPin) throws CapiException
  {
    throw new CapiException("Unblock not supported", 1004);
  }

  //
  //can import new keys
  //

  public boolean canImport()
  {
    return true;
  }

  //
  //can export keys
  //

  public boolean canExport(String alias)
  {
    return true;
  }

  //
  //can unblock pin
  //

  public int canUnblock()
  {
    return 0;
  }

  //
  //generate key pair
  //

  public void genKeyPair(String alias, int type, int bits, int mode) throws CapiException
  {
    removeObjects(alias, mode);

    // Generates a new RSA key of the given size under the session PIN. No key class is recorded,
    // and getPrivateKey reads that as PureSWKey.
    AbstractSWKey kp = new PureSWKey(alias, pin, bits);

    byte[] sk = kp.getEncoded();

    try
    {
      ini.setProperty(alias,   PROP_TYPE,  TYPE_CRED_KEYS);
      // type is stored as the key usage that getKeyUsage and instCert read.
      ini.setProperty(alias,   PROP_USE,   Integer.toString(type));
      ini.setProperty(alias,   PROP_KEYS,  Util.base64EncodeStr(sk));

      ini.store(fullPath, Util.getBytes(pin));
    }
    catch(Exception e)
    {
    	logger.debug(null,e);
      throw new CapiException("Error writing file", 12004);
    }

  }

  //
  //import credential keys
  //

  public String impCred(String alias, PrivateKey sk, int type, int mode) throws CapiException
  {
    removeObjects(alias, mode);

    // Writes the key class and encoded key; type and usage follow, and one store persists all of
    // them.
    setPrivateKey(alias, sk,pin);

    try
    {
      ini.setProperty(alias,   PROP_TYPE,  TYPE_CRED_KEYS);
      ini.setProperty(alias,   PROP_USE,   Integer.toString(type));
      ini.store(fullPath, Util.getBytes(pin));
    }
    catch (Exception e)
    {
    	logger.debug(null,e);
      throw new CapiException("Error writing file", 12004);
    }

    return alias;
  }

  //
  //export credential private key
  //

  public PrivateKey expCred(String alias) throws CapiException
  {
    // Returns a plain RSA key decoded from the stored PKCS#8 data, not the token's key wrapper.
    return getPrivateKeySpi(alias, pin);
  }

  //
  //get public key
  //

  public PublicKey getPublicKey(String alias) throws CapiException
  {
    try
    {
      // The public key comes from the stored private key object. Any failure, including a missing
      // alias or no session, gives 10021.
      return ((AbstractSWKey)getPrivateKey(alias, pin)).getPublicKey(); 
    }
    catch(Exception e)
    {
    	logger.debug(null,e);
      throw new CapiException("Error getting key", 10021);
    }
  }

  //
  //get private key stored in the INI file
  //
	public PrivateKey getPrivateKey(String alias, String pin) throws CapiException
  {
    try
    {
      String sk = ini.getProperty(alias,   PROP_KEYS);
      String clazz = ini.getProperty(alias,   PROP_KEY_CLASS);

      logger.debug( "[getPrivateKey] keyclass is: "+clazz);

      AbstractSWKey ret;
      // No recorded class, as for keys from genKeyPair, or the PureSWKey name builds a PureSWKey
      // from the stored bytes and the PIN.
      if (clazz == null || clazz.compareTo("it.sellatec.ellips.capi.provider.PureSWKey") == 0){
        logger.debug( "[getPrivateKey] PureSWKey ... TokenSpi.fromPKCS8");
	    ret = new PureSWKey(alias, pin, Util.base64DecodeStr(sk));
      }
      else {
      	logger.debug( "[getPrivateKey] AbstractSWKey");
      	// Other classes are loaded by name through the context class loader and need a public
      	// no-argument constructor; alias, encoded bytes and PIN are then set on the new instance.
      	ret = (AbstractSWKey)Class.forName(
			clazz, 
			false, 
			Thread.currentThread().getContextClassLoader()).newInstance();
			ret.setAlias(alias);
			ret.setEncoded(Util.base64DecodeStr(sk));
			ret.setPin(pin);
	  }
      // Links the key back to this token as its crypto device.
      ret.setCryptoDev(this);
      return ret;
    }
    catch(Exception e)
    {
    	logger.debug(null,e);
      throw new CapiException("Error getting key", 10021);
    }
  }
  
  
  
	public void recipherPrivateKey(String alias, String  oldpin, String newpin) throws CapiException
  {
    try
    {
      // Only updates ini; changePIN stores the file once every key is done.
      String keys = ini.getProperty(alias,   PROP_KEYS);
      String clazz = ini.getProperty(alias,   PROP_KEY_CLASS);

	logger.debug( "[recipherPrivateKey] keyclass is: "+clazz);
	AbstractSWKey k;
      if (clazz == null || clazz.compareTo("it.sellatec.ellips.capi.PureSWKey") == 0){
        logger.debug( "[recipherPrivateKey] PureSWKey ... TokenSpi.fromPKCS8");
        logger.debug( "keys for "+alias+" loaded");
      	// A PureSWKey is decoded with the old PIN into a plain key and wrapped again under the new
      	// PIN, so its stored encoding changes.
      	AbstractSWKey key = new PureSWKey(alias, oldpin, Util.base64DecodeStr(keys));
      	key.setCryptoDev(this);
      	k= new PureSWKey(alias, newpin, key.getPrivateKeySpi());
      	k.setCryptoDev(this);
      }
      else {
      	logger.debug( "[recipherPrivateKey] AbstractSWKey");
      	AbstractSWKey key = (AbstractSWKey)Class.forName(
			clazz, 
			false, 
			Thread.currentThread().getContextClassLoader()).newInstance();
			// Other classes are loaded as in getPrivateKey with the old PIN, then switched to the
			// new PIN. For an A1ServerKey, the key's own changePIN runs before the PIN is set.
			key.setAlias(alias);
			key.setEncoded(Util.base64DecodeStr(keys));
			key.setPin(oldpin);
			key.setCryptoDev(this);
		k = key;
		k.setCryptoDev(this);
		//C'e` quella cosa per cui bisogna chiamare la changePIN sulla chiave privata
		if (key instanceof A1ServerKey) {
			((A1ServerKey) k).changePIN(newpin);
		} 
		k.setPin(newpin);
	  }
	  // The new encoding and the class name replace the old entries under the same alias.
	  byte[] sk = k.getEncoded();
	  logger.debug(sk == null?"[recipherPrivateKey] sk is null":"[setPrivateKey] sk is not null");
	  logger.debug( "[recipherPrivateKey][ini.setProperty] alias:"+alias+" keyclass:"+k.getClass().getName());
      ini.setProperty(alias, PROP_KEY_CLASS, k.getClass().getName());
	  logger.debug( "[ini.setProperty] alias:"+alias+" keys set");
      ini.setProperty(alias, PROP_KEYS, Util.base64EncodeStr(sk));
    }
    catch(Exception e)
    {
    	logger.debug(null,e);
      throw new CapiException("Error getting key", 10021);
    }
  }
  
  

  //
  //get private key from the stored PKCS#8 format
  //
	public PrivateKey getPrivateKeySpi(String alias, String pin) throws CapiException
  {
    try
    {
      String sk = ini.getProperty(alias,   PROP_KEYS);

      // fromPKCS8 decodes the stored bytes with the PIN into a PKCS#8 spec. CapiExceptions from it
      // pass through; other failures become 10021.
      PKCS8EncodedKeySpec    keySpec = fromPKCS8(Util.base64DecodeStr(sk), pin);
      KeyFactory             kf      = KeyFactory.getInstance("RSA");

      PrivateKey pk      = kf.generatePrivate(keySpec);

      return pk;
    }
    catch(CapiException e)
    {
    	logger.debug(null,e);
      throw e;
    }
    catch(Exception e)
    {
    	logger.debug(null,e);
      throw new CapiException("Error getting key", 10021);
    }
  }

  //
  //install x509 cert, checking matching with key and key usage
  //

  public void instCert(String alias, Certificate c, boolean enforceKeyUsage, boolean dummy) throws CapiException
  {
    PublicKey pk = null;

    // Only credentials (types 4 or 8) accept a certificate; a missing alias fails in getObjectType
    // with 10023.
    if((getObjectType(alias) & 0xc) <= 0)
      throw new CapiException("Alias is not a credential", 10021);


    pk = getPublicKey(alias);

    // The certificate must carry the same public key as the stored credential.
    if(!c.getPublicKey().equals(pk))
      throw new CapiException("Public key not corresponding", 10033);

    // Runs only when enforceKeyUsage is set, and compares the stored usage with the certificate's
    // key usage bits.
    if(enforceKeyUsage && !checkKeyUsage(getKeyUsage(alias, true), c.getKeyUsageBits()))
      throw new CapiException("Key usage not corresponding", 10037);

    try
    {
      ini.setProperty(alias,   PROP_TYPE,  TYPE_CRED_CERT);
      ini.setProperty(alias,   PROP_CERT,  c.getEncoded());
      ini.store(fullPath, Util.getBytes(pin));
    }
    catch (Exception e)
    {
    	logger.debug(null,e);
      throw new CapiException("Error writing file", 12004);
    }
  }

  //
  // get key usage
  //

  public int getKeyUsage(String alias, boolean testCert) throws CapiException
  {
    try
    {
      // A missing value fails in parseInt and is reported as not a credential; testCert isn't
      // read.
      String res = ini.getProperty(alias,   PROP_USE);

      return Integer.parseInt(res);
    }
    catch(Exception e)
    {
    	logger.debug(null,e);
      throw new CapiException("Not a credential", 10021);
    }
  }

  //
  //get key length
  //

  public int getKeyLength(String alias) throws CapiException
  {
    try
    {
      PublicKey key    = getPublicKey(alias);
      int realLen    = ((RSAKey)key).getModulus().bitLength();
      // Rounds the modulus size up to a multiple of 256: 2047 bits gives (2047+255)/256 = 8, so
      // 2048, and 1025 bits gives 1280.
      int len    = ((realLen + 255) / 256) * 256;
      logger.debug(
        "getKeyLength" +
        " alias=" + alias  +
        " value="  + realLen+
        " ->" + len
      );
      return len;
    }
    catch(CapiException e)
    {
    	logger.debug(null,e);
      throw e;
    }
    catch(Exception e)
    {
    	logger.debug(null,e);
      throw new CapiException(
      "Internal error",
      10040);
    }
  }

  //
  //sign with software token
  //
	public byte[] doSign(byte[] digest, String alias, int mode) throws CapiException{
  	logger.debug("doSign alias="+alias);
		try{
			AbstractSWKey sk = (AbstractSWKey)getPrivateKey(alias, pin);
			logger.debug("signing RSA LENGTH: in="+digest.length);
			logger.debug("hash  : "+new String(Hex.encode(digest)));
			// Mode 3 selects RSA with no padding, and every other mode selects PKCS#1 padding.
			// init gets 1 here and 2 in doDecrypt, and doFinal receives the mode as well.
			if(mode==3)
        			sk.init("RSA/ECB/NoPadding", 1);
        		else
        			sk.init("RSA/ECB/PKCS1Padding", 1);				
			byte[] res = sk.doFinal(digest, mode);
			logger.debug("result: "+new String(Hex.encode(res)));
			return res;	
		}
    catch(CapiException e)
    {
      // CapiExceptions, such as 10021 for a key that can't be read, keep their code; other
      // failures become 3010.
      throw e;
    }
		catch(Exception e)
		{
			logger.debug(null,e);
	      throw new CapiException("Invalid signature", 3010);
	    }
		
  }
  
  //
  //decrypt with software token
  //
	public byte[] doDecrypt(byte[] digest, String alias, int mode) throws CapiException
  {
  	logger.debug("doDecrypt alias="+alias);
		try{
			AbstractSWKey sk = (AbstractSWKey)getPrivateKey(alias, pin);
			logger.debug("RSA LENGTH: in="+digest.length);
			logger.debug("digest: "+new String(Hex.encode(digest)));
			// Mode 4 selects no padding; any other mode uses PKCS#1 padding.
			if(mode==4 )
        			sk.init("RSA/ECB/NoPadding", 2);
        		else
        			sk.init("RSA/ECB/PKCS1Padding", 2);	
			byte[] res = sk.doFinal(digest, mode);
			logger.debug("result length: "+res.length);
			return res;	
		}
    catch(CapiException e)
    {
      throw e;
    }
		catch(Exception e)
		{
			logger.debug(null,e);
	      throw new CapiException("Invalid signature", 3010);
	    }
		
  }

  //
  //lists object inside token
  //

  public String[] listObjects(String expr, byte filter) throws CapiException
  {
    try
    {
      String objs[] = ini.getObjectList2();

   
      if(objs == null)
        return new String[0];


      String labels[] = new String[objs.length];
      int j = 0;
      for(int i = 0; i < objs.length; i++)
      {
        // Keeps an object when its type shares a bit with filter and, if expr is given, its name
        // contains expr. For example, types a=1, b=4, c=8 with filter 12 give [b, c].
        if
        (
          (getObjectType(objs[i]) & filter) != 0  &&
          (
            expr == null || objs[i].indexOf(expr) >= 0
          )
        )
        labels[j++] = objs[i];
      }
      // Matches are copied into an array of exact size. No match gives an empty array, not null,
      // and a failure to read any object's type gives 1003.
      if(j == 0)
        return new String[0];

      String res[] = new String[j];
      for(int i = 0; i < j; i++)
        res[i] = labels[i];
            
      return res;
    }
    catch(Exception e)
    {
    	logger.debug(null,e);
      throw new CapiException("internal error", 1003);
    }

  }

  //
  //remove an object from token files
  //

  public void		deleteObject(String alias) throws CapiException
  {
    try
    {
      // The file is written only when an object was actually removed; deleting an unknown alias
      // changes nothing.
      if(ini.removeObject(alias))
        ini.store(fullPath, Util.getBytes(pin));
    }
    catch (Exception e)
    {
    	logger.debug(null,e);
      throw new CapiException("Error writing file", 12004);
    }
  }

  //
  //get token's  object type
  //

  public byte	getObjectType(String alias) throws CapiException
  {
    try
    {
      String typeStr = ini.getProperty(alias,   PROP_TYPE);
      // The stored number is cast to byte; a missing or non-numeric type gives 10023.
      int    typeInt = Integer.valueOf(typeStr);
      return (byte)typeInt;
    }
    catch(Exception e)
    {
    	logger.debug(null,e);
      throw new CapiException("Wrong alias", 10023);
    }
  }

  //
  //get object size, return unknown
  //

  public int getObjectSize(String alias) throws CapiException
  {
    return -1;
  }

  //
  //not supported
  //

  public String getObjectID(String alias) throws CapiException
  {
	return null;
  }

  //
  //rename object
  //

  public void renameObject(String oldAlias, String newAlias, int mode) throws CapiException
  {
    // The old alias must exist. The new one is cleared by removeObjects under mode, so mode 0
    // refuses an existing target.
    if(!ini.containsObject(oldAlias))
      throw new CapiException("Object not found", 10023);

    removeObjects(newAlias, mode);

    try
    {
      if(ini.renameObject(oldAlias, newAlias))
        ini.store(fullPath, Util.getBytes(pin));
    }
    catch (Exception e)
    {
    	logger.debug(null,e);
      throw new CapiException("Error writing file", 12004);
    }
  }

  //
  //not supported, does nothing
  //

  public void setCert(
    String         alias,
    Certificate c,
    int             mode,
    byte[]         id,
    boolean         ckapriv) throws CapiException
  {
  }

  //
  //fake implementation
  //

  public void setCkaId(
    String         label,
    String         newLabel,
    byte[]          newId) throws CapiException
  {

  }

  //
  //get maximum pin length
  //

  public int getMaxPINLen() throws CapiException
  {
    return 80;
  }

  //
  //get minimum pin lenght
  //

  public int getMinPINLen() throws CapiException
  {
    // openSession doesn't apply these PIN length limits.
    return 8;
  }

  public PrivateKey getPrivateKey(String alias) throws CapiException
  {
    // Uses the session PIN, which is null after closeSession.
    return getPrivateKey(alias, pin);
  }

  public CertificationRequest generatePKCS10CertificationRequest(
      X500Name subject, PublicKey key, PrivateKey signingKey) throws Exception
  {
    if (subject == null)
    {
      throw new IllegalArgumentException("subject must not be null");
    }

    if (key == null)
    {
      throw new IllegalArgumentException("public key must not be null");
    }

    CertificationRequestInfo reqInfo = null;
    SubjectPublicKeyInfo spki = null;
    try
    {
      // The key's own encoding supplies the SubjectPublicKeyInfo, so its algorithm identifier is
      // whatever the key carries.
      spki = SubjectPublicKeyInfo.getInstance(key.getEncoded());

      reqInfo = new CertificationRequestInfo(subject, spki,null);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException("can't encode public key");
    }

    // SHA1withRSA from the singleton's provider signs the DER encoding of the request info.
    Signature sig = Signature.getInstance("SHA1withRSA", SellatecSingleton.getSellatecProvider());

    sig.initSign(signingKey);

    try
    {
      sig.update(reqInfo.getEncoded("DER"));
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException("exception encoding TBS cert request - "
          + e);
    }


    // A second info is built from the same subject and key; it must encode exactly like the signed
    // one for the signature to verify.
    CertificationRequestInfo cri = new CertificationRequestInfo(subject, spki, null);
  
    CertificationRequest cr = new CertificationRequest(
    		cri,
    		new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE),
    		new DERBitString(sig.sign()));


    return cr;
	}
	    
  public String certReq(X500Name subject, PublicKey rsapk, PrivateKey rsask, String provname) 
  	throws CapiException
  {
  	CertificationRequestInfo  certReqInfo = null;
  	CertificationRequest      cReq        = null;
    PKCS10CertificationRequest p10		  =	null; 
  	

  	try
    {
    	logger.debug("creating and signing certreq...");
      	// A null subject throws here and is reported as 1003, like any failure other than
      	// IllegalStateException.
      	logger.debug("subject: "+subject.toString());
      	try{
	    	PKCS10CertificationRequestBuilder  requestBuilder = 
    	    	new JcaPKCS10CertificationRequestBuilder(
        		    subject,rsapk);
			// The request is signed with SHA-1 and RSA through the singleton's provider; provname
			// isn't read.
			p10 = requestBuilder.build(
					new JcaContentSignerBuilder("SHA1WithRSAEncryption")
					.setProvider(SellatecSingleton.getSellatecProvider())
					.build(rsask));
        }
		catch (Exception e){
    		throw e;
    	}
    	logger.debug("certRequest ok");
    }
    catch (IllegalStateException e)
    {
    	logger.debug(null,e);
      throw new CapiException("IllegalStateException", 1003);
    }
    catch (Exception e)
    {
    	logger.debug(null,e);
      throw new CapiException("NoSuchProviderException", 1003);
    }

    try
    {
      StringWriter   strWriter = new StringWriter();
      PEMWriter      pemWrt    = new PEMWriter(strWriter);

      // The request is written as PEM text and returned as a string.
      pemWrt.writeObject(p10);

      pemWrt.close();

      String temp = new String(strWriter.getBuffer());

      return temp;
    }
    catch (Exception e)
    {
    	logger.debug(null,e);
      throw new CapiException("Exception saving PEM certificate Requet", 1003);
    }
  }

  public String certReq(String alias, X500Name subject) throws CapiException {
	// Both keys come from the stored credential under the session PIN, so a session must be open.
	return certReq(subject, getPublicKey(alias), getPrivateKey(alias), 	"Sellatec");
  }

 }
