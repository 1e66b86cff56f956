/*
 * Implements a software token behind the token SPI. It keeps credentials, certificates and data
 * objects per alias in a signed, PIN-protected INI file inside a directory, or only in memory when
 * the token is built from a PKCS#12 keystore. initializeLib fixes the directory and picks the
 * token file through fallback. openSession then loads or creates the SignedIniFile held in ini,
 * and each object method reads or writes its properties, most write paths ending with a store to
 * fullPath under the current PIN. Private keys stay encoded and wrapped, and are rebuilt as
 * AbstractSWKey instances on each use for signing, decryption, export and certificate requests.
 */
package it.sellatec.ellips.capi.provider;

import zalmeno.enroll.CSRUtils;
import zalmeno.enroll.bean.CertificateFields;
import zalmeno.enroll.bean.GeneralNames;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.RecoverySessionCredential;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.util.KeyUtils;
import it.sellatec.ellips.capi.util.ini.IniFileException;
import it.sellatec.ellips.capi.util.ini.SignedIniFile;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

/**
 * Object methods need ini, which only openSession and the keystore constructors set and
 * closeSession clears; exist and removeObjects reject a null ini with error 10013 before touching
 * it.
 */
public class SoftToken extends TokenSpi  {
  
  /*
   *  local logger
   */
  private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * True for any object stored under alias, whatever its type.
     */
    @Override
    public boolean exist(String alias) throws CapiException {
        if (ini == null) throw new CapiException("Session not opened", 10013);
        return (ini.containsObject(alias));
    }
    
  /**
   * Sets path from the first argument without the checks initializeLib makes, and returns that
   * same string as the id.
   */
  @Override
  public String generateID(String[] args) {
      path = args[0];
      return path;
  }

    /**
     * Makes fallback prefer SIAsecure.tok as the file name; only the two-argument initializeLib
     * sets it.
     */
    private boolean tokenSoftSia = false;

    /**
     * The flag is stored before delegating because the delegate calls fallback, which reads it.
     */
    @Override
    public void initializeLib(String[] args, boolean tokenSoftSia) throws CapiException {
        this.tokenSoftSia = tokenSoftSia;
        this.initializeLib(args);
    }

  @Override
  public void initializeLib(String[] args) throws CapiException {
    if (args == null || args.length < 1 || args[0] == null )
      throw new CapiException("Wrong args", 1001);
    path = args[0];
    
    String path_nosep = null;
    // Both spellings of the directory are kept because the checks below accept either; for example
    // "/tmp/tok/" gives path_nosep "/tmp/tok" and path_sep "/tmp/tok/", and path_sep is later
    // prefixed to the token file name.
    path_sep = null;
    if (path.endsWith(File.separator)) {
      path_nosep = path.substring(0, path.length() - 1);
      path_sep = path;
    } else {
      path_nosep = path;
      path_sep = path + File.separator;
    }
    
    logger.debug("path_nosep :" + path_nosep);
    logger.debug("path_sep   :" + path_sep);

    if (!exists(path_sep) && !exists(path_nosep)) 
      throw new CapiException(path + " not exist", 12000);
    if (!isDir(path_sep) && !isDir(path_nosep)) 
      throw new CapiException(path + " is not a directory", 12001);

    // a non-empty second argument asks for a new token file
    createNew = false;
    if (args.length > 1 && args[1] != null && args[1].length() > 0) {
        createNew = true;
    }
    // Runs after createNew is set because the file name is chosen differently for a new token; it
    // also clears fileNameFixed, so the first later fallback(false) repeats the lookup once and
    // then freezes the choice.
    fallback(true);
    
    initProviders(this);
    logger.debug("init softToken");
  }
  
  @Override
  public void finalizeLib() {
    // Only path is cleared; fullPath and any open ini keep their values.
    path = null;
  }

  /**
   * Providers are registered before build because the keystore is loaded through
   * ProvUtils.bcProvider.
   */
  public SoftToken(byte[] pkcs12, String pkcs12PIN) throws CapiException {
        initProviders(this);
        this.build(new ByteArrayInputStream(pkcs12), pkcs12PIN);
  }

  /**
   * Same as the byte-array constructor but reads the stream as given, without calling
   * initProviders itself.
   */
  public SoftToken(InputStream is, String pkcs12PIN) throws CapiException {
        this.build(is, pkcs12PIN);
  }

  /**
   * Loads the PKCS#12 store, takes the first alias holding both a private key and a certificate,
   * and writes it into a fresh SignedIniFile with the key wrapped under the same PIN. Nothing is
   * stored to disk, so the token lives only in memory and in Token.tokenTable.
   */
  private void build(InputStream is, String pkcs12PIN) throws CapiException {
    logger.debug("init security providers");
 
    // The PIN is required because it serves both as the keystore password and as the key-wrapping
    // PIN.
    if (is == null || pkcs12PIN == null) {
      throw new CapiException("Null parameters", 1001);
    }

    
    PrivateKey sk = null;
    Certificate cert = null;
    String alias = null;
    int len = -1;

        KeyStore p12 = null;
        // Each load failure becomes a CapiException. A wrong password or malformed data surfaces
        // from KeyStore.load as an IOException and gets code 10036, the other listed failures get
        // 10035, and anything else gets 1003.
        try{
	    p12 = KeyStore.getInstance("PKCS12", ProvUtils.bcProvider);
	    p12.load(is, pkcs12PIN.toCharArray());
        }
        catch(KeyStoreException e){
	    logger.debug(e.getMessage(), e);
	    throw new CapiException("KeyStoreException", 10035, e);
	}
        catch(IllegalArgumentException e){
	    logger.debug(e.getMessage(), e);
	    throw new CapiException("IllegalArgumentException-Cannot instance PKCS12", 10035, e);
	}
        catch( IOException e){
	    logger.debug(e.getMessage(), e);

	    throw new CapiException(e.getMessage(), 10036, e);
	}
        catch( NoSuchAlgorithmException e){
	    logger.debug(e.getMessage(), e);
	    
	    throw new CapiException("NoSuchAlgorithmException", 10035);
	}
        catch( CertificateException e){
	    logger.debug(e.getMessage(), e);
	    throw new CapiException("CertificateException", 10035);
	}
        catch( ClassCastException e){
	    logger.debug(e.getMessage(), e);
	    throw new CapiException("Invalid PKCS12", 10035);
	}
        catch(Exception e){
	    logger.debug(e.getMessage(), e);
	    throw new CapiException("Internal error", 1003);
	}
    try {
      Enumeration aliases;
      // Key entries without a recoverable key or a certificate are skipped, and the loop stops at
      // the first complete one; with several credentials only the first in enumeration order is
      // taken.
      for(aliases = p12.aliases(); aliases.hasMoreElements(); ){
	  sk = null;
	  String aliasRet = (String)aliases.nextElement();
	  if(!p12.isKeyEntry(aliasRet))
	      continue; 

	  sk = (PrivateKey)p12.getKey(aliasRet, pkcs12PIN.toCharArray());
	  if(sk == null)
	      continue; 


	  java.security.cert.Certificate c = p12.getCertificate(aliasRet);
	  if (c == null)
	      continue; 

	  cert = new Certificate(c.getEncoded());
	  alias = aliasRet;
	  
	  break;
      }

        if (cert == null)
		   throw new CapiException("PKCS12 Key and Certificate not found", 10035);

        // The size is only logged. For RSA it is the modulus bit length; otherwise the curve name
        // is read from the algorithm parameters of the PKCS#8 encoding, which must be a
        // named-curve OID, or the cast fails and build ends with error 1003.
        if( sk.getAlgorithm().equalsIgnoreCase("RSA")){
        	len = ((RSAKey)sk).getModulus().bitLength();
        	logger.debug("[SoftToken]pkcs12 key length="+len);
        }
        else{
            PrivateKeyInfo info = PrivateKeyInfo.getInstance(ASN1Primitive.fromByteArray(sk.getEncoded()));
            String curveName = ECNamedCurveTable.getName( (ASN1ObjectIdentifier)info.getPrivateKeyAlgorithm().getParameters().toASN1Primitive());
            logger.debug("[SoftToken]pkcs12 Curve name ="+curveName);
        }
        logger.debug("[SoftToken]pkcs12alias="+alias); 

        // new certificate chain 
        try { 
        	// The chain is copied into X509Certificate objects through the X.509
        	// CertificateFactory. Any failure only leaves p12SignerChain null and does not stop
        	// the token from being built.
        	java.security.cert.Certificate[] chain = p12.getCertificateChain(alias);
        
        	if(chain!=null && chain.length>0){
        		p12SignerChain = new X509Certificate[chain.length];
        		// convert array of Certificate -> X509Certificate
        		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        		for(int i=0; chain != null && i<chain.length;i++){
        			 InputStream in = new ByteArrayInputStream(chain[i].getEncoded());
        			 p12SignerChain[i] = (X509Certificate)certFactory.generateCertificate(in);
        		}
        	}
        }
        catch (Exception e) {
           e.printStackTrace(); 
           p12SignerChain = null;
        }
       
      
    } catch(CapiException e){
      logger.debug(e.getMessage(), e);
      throw e;
    } catch(Exception e){
      logger.debug(e.getMessage(), e);
      throw new CapiException("Internal error", 1003);
    }

    
      try {
        // The PIN becomes the session PIN so later key operations can unwrap the stored key. The
        // credential is first typed TYPE_CRED_KEYS with usage 3 so the checks below, which read
        // the type and rebuild the public key, can run before the certificate is attached.
        this.pin = pkcs12PIN;
        ini = new SignedIniFile();
        setPrivateKey(alias, sk,pkcs12PIN);
        ini.setProperty(alias, PROP_TYPE, TYPE_CRED_KEYS);
        ini.setProperty(alias, PROP_USE, Integer.toString(3));
      } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        throw new CapiException("Error setting cred property", 10040);
      }
    
      logger.debug("[SoftToken]pkcs12 instcert...");
           
        try {
            PublicKey pk = null;
            // Types 4 and 8 are the credential bits, so the 0xc mask accepts either. The rebuilt
            // public key must equal the certificate's key, or construction fails with 10033.
            if ((getObjectType(alias) & 0xc) <= 0) {
                throw new CapiException("Alias is not a credential", 10021);
            }
            pk = getPublicKey(alias);
            if (!cert.getPublicKey().equals(pk)) {
                throw new CapiException("Public key not corresponding", 10033);
            }
            try {
                ini.setProperty(alias, PROP_TYPE, TYPE_CRED_CERT);
                ini.setProperty(alias, PROP_CERT, cert.getEncoded());
            } catch (Exception e) {
                logger.debug(e.getMessage(), e);
                throw new CapiException("Error setting cert property", 10040);
            }
        
            // A 130-bit random number printed in base 32, at most 26 digits, becomes the id under
            // which the instance is registered in the shared Token.tokenTable; destroy removes it
            // again.
            SecureRandom random = new SecureRandom();
            String rnd = new BigInteger(130, random).toString(32);
            setId(rnd);
            Token.tokenTable.put(getId(), this);
            
            
            // With fromP12 set, openSession returns at once without reading a file, so the ini
            // built here is the only copy of the credential.
            fromP12 = true;
            createNew = true;
        
        logger.debug("[SoftToken]pkcs12 instcert ok");
        } catch (CapiException e) {
            logger.debug("[SoftToken]install cert KO. " + e.getMessage());
            throw e;
        }
  }
  /**
   * Follows the same steps as build, except that the store arrives already loaded and the key is
   * always cast to RSAKey; a non-RSA key therefore ends in error 1003.
   */
  public SoftToken(KeyStore keyStore, String pkcs12PIN) throws CapiException {
    logger.debug("init security providers");

    initProviders(this);
 
    if (keyStore == null || pkcs12PIN == null) {
      throw new CapiException("Null parameters", 1001);
    }

    
    PrivateKey sk = null;
    Certificate cert = null;
    String alias = null;
    int len = -1;
    try {
      Enumeration aliases;
      for(aliases = keyStore.aliases(); aliases.hasMoreElements(); ){
	  sk = null;
	  String aliasRet = (String)aliases.nextElement();
	  if(!keyStore.isKeyEntry(aliasRet))
	      continue; 

	  sk = (PrivateKey)keyStore.getKey(aliasRet, pkcs12PIN.toCharArray());
	  if(sk == null)
	      continue; 


	  java.security.cert.Certificate c = keyStore.getCertificate(aliasRet);
	  if (c == null)
	      continue; 

	  cert = new Certificate(c.getEncoded());
	  alias = aliasRet;
	  
	  break;
      }

        if (cert == null)
		   throw new CapiException("PKCS12 Key and Certificate not found", 10035);

        len = ((RSAKey)sk).getModulus().bitLength();
        logger.debug("[SoftToken]pkcs12 key length="+len);
        logger.debug("[SoftToken]pkcs12alias="+alias); 

        // new certificate chain 
        try { 
        	java.security.cert.Certificate[] chain = keyStore.getCertificateChain(alias);
        
        	if(chain!=null && chain.length>0){
        		p12SignerChain = new X509Certificate[chain.length];
        		// convert array of Certificate -> X509Certificate
        		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        		for(int i=0; chain != null && i<chain.length;i++){
        			 InputStream in = new ByteArrayInputStream(chain[i].getEncoded());
        			 p12SignerChain[i] = (X509Certificate)certFactory.generateCertificate(in);
        		}
        	}
        }
        catch (Exception e) {
           e.printStackTrace(); 
           p12SignerChain = null;
        }
       
      
    } catch(CapiException e){
      logger.debug(e.getMessage(), e);
      throw e;
    } catch(Exception e){
      logger.debug(e.getMessage(), e);
      throw new CapiException("Internal error", 1003);
    }

    
      try {
        this.pin = pkcs12PIN;
        ini = new SignedIniFile();
        setPrivateKey(alias, sk,pkcs12PIN);
        ini.setProperty(alias, PROP_TYPE, TYPE_CRED_KEYS);
        ini.setProperty(alias, PROP_USE, Integer.toString(3));
      } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        throw new CapiException("Error setting cred property", 10040);
      }
    
      logger.debug("[SoftToken]pkcs12 instcert...");
           
        try {
            PublicKey pk = null;
            if ((getObjectType(alias) & 0xc) <= 0) {
                throw new CapiException("Alias is not a credential", 10021);
            }
            pk = getPublicKey(alias);
            if (!cert.getPublicKey().equals(pk)) {
                throw new CapiException("Public key not corresponding", 10033);
            }
            try {
                ini.setProperty(alias, PROP_TYPE, TYPE_CRED_CERT);
                ini.setProperty(alias, PROP_CERT, cert.getEncoded());
            } catch (Exception e) {
                logger.debug(e.getMessage(), e);
                throw new CapiException("Error setting cert property", 10040);
            }
        
            SecureRandom random = new SecureRandom();
            String rnd = new BigInteger(130, random).toString(32);
            setId(rnd);
            Token.tokenTable.put(getId(), this);
            
            
            fromP12 = true;
            createNew = true;
        
        logger.debug("[SoftToken]pkcs12 instcert ok");
        } catch (CapiException e) {
            logger.debug("[SoftToken]install cert KO. " + e.getMessage());
            throw e;
        }
  }
  
  /**
   * Unregisters the token and drops the chain; ini and the PIN stay set.
   */
  public void destroy() {
    try {
      Token.tokenTable.remove(getId());
      p12SignerChain = null;
      logger.debug("[SoftToken] destroy done.");
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
    }
  }
    
	
    /**
     * Returns the field itself: null when the keystore had no chain, conversion failed, or destroy
     * ran.
     */
    public X509Certificate[] getP12SignerChain() { return p12SignerChain;}

  /**
   * Leaves every field at its default; initializeLib must run before any file-based call.
   */
  public SoftToken() {
  }
  
  /**
   * Nine fixed slots: slots 1 and 5 carry the directory and slot 7 the file name that fallback
   * chose.
   */
  @Override
  public String[] getLibInfo() {
    String[] libInfo = new String[9];
    libInfo[0] = "Software";
    libInfo[1] = this.path;
    libInfo[2] = "Ellips software Token"; 
    libInfo[3] = "1.0"; 
    libInfo[4] = "Example Vendor"; 
    libInfo[5] = this.path;
    libInfo[6] = "Example Vendor"; 
    libInfo[7] = this.fileName;
    libInfo[8] = "Example Vendor"; 
    return libInfo;
  }
  
  /**
   * fallback(false) runs first so a file created after initializeLib is picked up once. A new
   * token only needs its directory to exist, while an existing one needs fullPath to be a regular
   * file. Any exception counts as not inserted.
   */
  @Override
  public boolean isTokenInserted() throws CapiException {
    fallback(false);
    try {
        if (fromP12) return true;
        if (createNew) return this.exists(path);
        return (this.exists(fullPath) && isFile(fullPath));
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        return false;
    }
  }

  @Override
  public String getSerialNumber() throws CapiException {
    return "0";
  }

  /**
   * The label is the header id of the token file. When ini is null it is read by a throwaway
   * SignedIniFile, without opening a session. It is decoded as ISO-8859-1 so each byte maps to one
   * character, and cached in tokenID.
   */
  @Override
  public String getLabel() throws CapiException {
    if (!isTokenInserted()) throw new CapiException("Token not inserted", 10011);
    try {
      byte[] tkid = null;
      if (ini == null) {
        SignedIniFile dummy = new SignedIniFile("dummyID");
        tkid = dummy.loadHeader(fullPath, false);
      } else {
          tkid = this.ini.loadHeader(this.fullPath, false);
      }
      tokenID = new String(tkid, "ISO8859_1");
      return tokenID;
    } catch (IniFileException e) {
        logger.debug(e.getMessage(), e);
        throw e.toCapiException();
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        throw new CapiException("TokenID cannot be retrieved", 12003);
    }
  }


  @Override
  public int getMaxRSAKeyLength() throws CapiException {
    return 4096;
  }

  @Override
  public int getMinRSAKeyLength() throws CapiException {
    return 768;
  }

  @Override
  public int getFreeSpace() throws CapiException {
    return -1;
  }

  /**
   * The slot number means nothing for a file token and is dropped.
   */
  @Override
  public void openSession(boolean asSO, String pin, int slotz) throws CapiException {
    openSession(asSO, pin);
  }

  /**
   * asSO is ignored. The PIN both decrypts the file and is kept for wrapping and unwrapping keys.
   * A new token whose file is still missing starts from an empty SignedIniFile with the fixed
   * header id, and the first store writes the file. Load errors map to 2000 for a wrong PIN, 10010
   * for a missing file and 12003 otherwise.
   */
  @Override
  public void openSession(boolean asSO, String pin) throws CapiException {
    // A keystore-built token already holds its ini, and the PIN passed here is not applied.
    if (fromP12) return;
    fallback(false);
    this.pin = pin;
    if (createNew && !this.exists(fullPath)) {
        ini = new SignedIniFile(tokenIDnew);
    } else {
      try {
          ini = new SignedIniFile(fullPath, Util.getBytes(pin));
      } catch (UnrecoverableKeyException e) {
          logger.debug(e.getMessage(), e);
          throw new CapiException("Wrong PIN", 2000);
      } catch (FileNotFoundException e) {
          logger.debug(e.getMessage(), e);
          throw new CapiException("Token not initalized", 10010);
      } catch (Exception e) {
          logger.debug(e.getMessage(), e);
          throw new CapiException("Wrong token format", 12003);
      }
    }
  }

  @Override
  public void openSessionAuthPath(boolean asSO) throws CapiException {
    throw new CapiException("authentication path not supported", 1004);
  }
  
  @Override
  public void openPublicSession() throws CapiException {
    throw new CapiException("openPublicSession not supported", 1004);
  }

  /**
   * Ends the session by dropping ini and the PIN; nothing is written here.
   */
  @Override
  public void closeSession() throws CapiException {
    ini = null;
    pin = null;
  }

  /**
   * Returns false without a session. If the token has gone, the session is closed. Keystore tokens
   * and new tokens without a file count as open. Otherwise the file must still be readable.
   */
  @Override
  public boolean isSessionOpen() throws CapiException {
    if (ini == null) return false;
    if (!isTokenInserted()) {
      logger.debug("Token not inserted");
      this.closeSession();
      return false;
    }
    if (fromP12) return true;
    if ((createNew && !this.exists(fullPath))) {
      logger.debug("create new to check ...");
      return true;
    }
    try {
      // Re-reads the file header with the flag set to true. Any failure closes the session and the
      // method returns false.
      this.ini.loadHeader(fullPath, true);
      return true;
    } catch (IniFileException c) {
      logger.debug(c.getMessage(), c);
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        logger.debug("token probably removed ");
    }
    this.closeSession();
    return false;
  }

  /**
   * Data objects are held base64-encoded under the data property; any failure to read or decode
   * them is reported as error 10020.
   */
  @Override
  public byte[] getData(String alias) throws CapiException {
    try {
        return Util.base64DecodeStr(this.ini.getProperty(alias, PROP_DATA));
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        throw new CapiException("Alias is not a data object", 10020);
    }
  }
  /**
   * mode follows removeObjects: 0 refuses an existing alias, 2 is rejected, and other values
   * overwrite. The whole file is rewritten under the session PIN after the change.
   */
  @Override
  public void setData(String alias, byte[] data, int mode) throws CapiException {
    removeObjects(alias, mode);
    try {
        this.ini.setProperty(alias, PROP_TYPE, TYPE_DATA);
        this.ini.setProperty(alias, PROP_DATA, Util.base64EncodeStr(data));
        this.ini.store(fullPath, Util.getBytes(pin));
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        throw new CapiException("Error writing file", 12004);
    }
  }
  
  @Override
  public String getCert(String alias) throws CapiException {
    try {
      return this.ini.getProperty(alias, PROP_CERT);
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        throw new CapiException("Alias is not a cert", 10022);
    }
  }
  
  /**
   * Stores a standalone certificate, not bound to any key; dummy is ignored.
   */
  @Override
  public void setCert(String alias, byte[] cert, int mode, boolean dummy) throws CapiException {
    removeObjects(alias, mode);
    Certificate c = new Certificate(cert);
    try {
      this.ini.setProperty(alias, PROP_TYPE, TYPE_CERT);
      this.ini.setProperty(alias, PROP_CERT, c.getEncoded());
      this.ini.store(fullPath, Util.getBytes(pin));
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        throw new CapiException("Error writing file", 12004);
    }
  }
  
  /**
   * Searches the credential aliases for the first whose public key verifies the certificate's
   * signature and whose stored usage passes checkKeyUsage against the certificate's key-usage
   * bits; an exception from either test moves on to the next alias. instCert then also requires
   * the certificate's own public key to equal that key.
   */
  @Override
  public String installCertificate(Certificate cert) throws CapiException {
    logger.debug("installCertificate find alias ...");
    PublicKey pubKey = null;
    String pubKeyAlias = null;
    for (String alias: this.ini.getObjectList2()) {
        if ((getObjectType(alias) & 0xc) > 0) {
            PublicKey pk = getPublicKey(alias);
            try {
              cert.getInternalCert().verify(pk);
              if (checkKeyUsage(this.getKeyUsage(alias, true) , cert.getKeyUsageBits())) {
                pubKey = pk;
                pubKeyAlias = alias;
                break;
              }
            } catch (Exception e) {
            }
        }
    }  
    if (pubKey == null) throw new CapiException("Public key not corresponding", 10033);
    logger.debug("Public key Found {}", pubKeyAlias);
    instCert(pubKeyAlias, cert, true, false);
    return pubKeyAlias;
  }

  /**
   * Without an open session, one is opened with oldPin and closed again at the end. An already
   * open session is kept, and oldPin is still what unwraps the keys.
   */
  @Override
  public void changePIN(String oldPin, String newPin) throws CapiException {
    boolean wasLogged = false;
    if (!isTokenInserted()) throw new CapiException("Token not inserted", 10011);
    if (isSessionOpen()) {
      wasLogged = true;
    } else {
      this.openSession(false, oldPin);
    }
    // deal with keys  changing pin
    String[] all_keys = listObjects(null, (byte) 12);
    // the keys as wrapped under the old PIN, put back if a rewrap or the store fails
    String[] old_keys = new String[all_keys.length];
    for (int i = 0; i < all_keys.length; i++) {
        old_keys[i] = this.ini.getProperty(all_keys[i], PROP_KEYS);
    }
    try {
        // Filter 12 combines types 4 and 8, so every credential is rewrapped, with or without a
        // certificate. Each rewrap changes only the in-memory ini; the file is written once, under
        // newPin, after all of them succeed.
        for (int i = 0; i < all_keys.length; i++) {
            recipherPrivateKey(all_keys[i], oldPin, newPin);
        }
        try {
            this.ini.store(fullPath, Util.getBytes(newPin));
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Error writing file", 12004);
        }
    } catch (CapiException e) {
        // On any failure the saved wrapped keys are put back, so the keys property again holds the
        // values wrapped under the old PIN.
        for (int i = 0; i < all_keys.length; i++) {
            if (old_keys[i] != null) this.ini.setProperty(all_keys[i], PROP_KEYS, old_keys[i]);
        }
        throw e;
    }
    // The session PIN changes only after the file has been written.
    pin = newPin;
    if (!wasLogged) this.closeSession();
  }


  @Override
  public void changePUK(String oldPuk, String newPuk) throws CapiException {
    throw new CapiException("Change PUK not supported", 1004);
  }

  @Override
  public void unblockPIN(String PUK, String newPin) throws CapiException {
    throw new CapiException("Unblock not supported", 1004);
  }

  @Override
  public boolean canImport() {
    return true;
  }

  @Override
  public boolean canExport(String alias) {
    return true;
  }

  @Override
  public int canUnblock() {
    return 0;
  }

  /**
   * Defaults the algorithm to RSA.
   */
  @Override
  public void genKeyPair(String alias, int type, int bits, int mode) throws CapiException {
    this.genKeyPair(alias, KeyAlgo.RSA, type, bits, mode);
  }

  /**
   * PureSWKey generates the pair and wraps it under the session PIN. Only its encoding is stored,
   * under keys, with type TYPE_CRED_KEYS and the caller's usage value. No public key is stored;
   * getPublicKey rebuilds it from the private key.
   */
  @Override
  public void genKeyPair(String alias, KeyAlgo algo, int type, int bits, int mode) throws CapiException {
    removeObjects(alias, mode);
    AbstractSWKey kp = new PureSWKey(alias, algo, pin, bits);
    byte[] sk = kp.getEncoded();
    try {
      this.ini.setProperty(alias, PROP_TYPE, TYPE_CRED_KEYS);
      this.ini.setProperty(alias, PROP_USE, Integer.toString(type));
      this.ini.setProperty(alias, PROP_KEYS, Util.base64EncodeStr(sk));
      this.ini.store(fullPath, Util.getBytes(pin));
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        throw new CapiException("Error writing file", 12004);
    }

  }


  /**
   * Wraps the external key under the session PIN through setPrivateKey, stores the file and
   * returns the alias unchanged.
   */
  @Override
  public String impCred(String alias, PrivateKey sk, int type, int mode) throws CapiException {
    removeObjects(alias, mode);
    setPrivateKey(alias, sk, pin);
    try {
        this.ini.setProperty(alias, PROP_TYPE, TYPE_CRED_KEYS);
        this.ini.setProperty(alias, PROP_USE, Integer.toString(type));
        this.ini.store(fullPath, Util.getBytes(pin));
        return alias;
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        throw new CapiException("Error writing file", 12004);
    }
  }

  /**
   * Returns a plain JCA key unwrapped with the session PIN, not the AbstractSWKey wrapper that
   * getPrivateKey returns.
   */
  @Override
  public PrivateKey expCred(String alias) throws CapiException {
    return getPrivateKeySpi(alias, pin);
  }

  /**
   * Loads the wrapper with the session PIN before deriving the key; every failure becomes error
   * 10021.
   */
  @Override
  public PublicKey getPublicKey(String alias) throws CapiException {
    try {
        AbstractSWKey key = (AbstractSWKey)getPrivateKey(alias, pin);
        // A key of another class (a network A1ServerKey) holds no private part to rebuild from.
        if (!(key instanceof PureSWKey)) return key.getPublicKey();
        return KeyUtils.rebuildPublicKeyFromPrivate(key);
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        throw new CapiException("Error getting key", 10021);
    }
  }

  /**
   * The keyclass property picks the wrapper. Absent or PureSWKey means the PureSWKey constructor
   * decodes the stored bytes with pin. Any other name is loaded through the thread's context class
   * loader, created with its no-argument constructor, and given alias, encoded bytes and pin. The
   * key is bound to this token by setCryptoDev, and any failure, including an unknown class,
   * becomes 10021.
   */
  public PrivateKey getPrivateKey(String alias, String pin) throws CapiException {
    try {
	String sk = this.ini.getProperty(alias,PROP_KEYS);
	String clazz = this.ini.getProperty(alias, PROP_KEY_CLASS);

	logger.debug("[getPrivateKey] keyclass is: " + clazz);

	AbstractSWKey ret;
	if(clazz == null || clazz.compareTo("it.sellatec.ellips.capi.provider.PureSWKey") == 0){
		logger.debug("[getPrivateKey] PureSWKey ... TokenSpi.fromPKCS8");
		ret = new PureSWKey(alias, pin, Util.base64DecodeStr(sk));
	}
	else{
		logger.debug("[getPrivateKey] AbstractSWKey");

		ret = (AbstractSWKey)Class.forName(clazz, false, Thread.currentThread().getContextClassLoader()).newInstance();

		ret.setAlias(alias);
		ret.setEncoded(Util.base64DecodeStr(sk));
		ret.setPin(pin);
	}

	ret.setCryptoDev(this);
	return ret;
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        throw new CapiException("Error getting key", 10021);
    }
  }

  /**
   * A PureSWKey is unwrapped with oldpin through getPrivateKeySpi and wrapped again under newpin.
   * Another class gets oldpin and then newpin on the same instance, and its getEncoded decides the
   * bytes stored. Both keyclass and keys change only in ini; the caller stores the file.
   */
  public void recipherPrivateKey(String alias, String oldpin, String newpin) throws CapiException {
    try {
	String str = this.ini.getProperty(alias,PROP_KEYS);
	String clazz = this.ini.getProperty(alias, PROP_KEY_CLASS);

	logger.debug("[recipherPrivateKey] keyclass is: " + clazz);

	AbstractSWKey k;
	if(clazz == null || clazz.compareTo("it.sellatec.ellips.capi.provider.PureSWKey") == 0){
		logger.debug("[recipherPrivateKey] PureSWKey ... TokenSpi.fromPKCS8");

                logger.debug("keys for "+alias+" loaded");
		AbstractSWKey key = new  PureSWKey(alias, oldpin, Util.base64DecodeStr(str));
		key.setCryptoDev(this);
		k = new PureSWKey(alias, newpin, key.getPrivateKeySpi());
	}
	else{
		logger.debug("[recipherPrivateKey] AbstractSWKey");

		AbstractSWKey key = (AbstractSWKey) Class.forName(clazz, false, Thread.currentThread().getContextClassLoader()).newInstance();

		key.setAlias(alias);
		key.setEncoded(Util.base64DecodeStr(str));
		key.setPin(oldpin);
		key.setCryptoDev(this);
		k = key;
		k.setPin(newpin);
	}
	k.setCryptoDev(this);

	byte[] sk = k.getEncoded();
	logger.debug((sk==null)?("[recipherPrivateKey] sk is null"):("[setPrivateKey] sk is not null"));
	logger.debug("[recipherPrivateKey][ini.setProperty] alias:"+alias+" keyclass:"+k.getClass().getName());

	this.ini.setProperty(alias, PROP_KEY_CLASS, k.getClass().getName());
	logger.debug("[ini.setProperty] alias:"+alias+" keys set");

	this.ini.setProperty(alias, PROP_KEYS, Util.base64EncodeStr(sk));
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        throw new CapiException("Error getting key", 10021);
    }
  }

  /**
   * Unwraps the stored bytes with pin through fromPKCS8 and rebuilds them with the JCA RSA
   * KeyFactory. A CapiException raised while unwrapping passes through unchanged.
   */
  public PrivateKey getPrivateKeySpi(String alias, String pin) throws CapiException {
    try {
      String sk = this.ini.getProperty(alias, PROP_KEYS);
      PKCS8EncodedKeySpec keySpec = fromPKCS8(Util.base64DecodeStr(sk), pin);
      KeyFactory kf = KeyFactory.getInstance("RSA");
      return kf.generatePrivate(keySpec);
    } catch (CapiException e) {
        logger.debug(e.getMessage(), e);
        throw e;
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        throw new CapiException("Error getting key", 10021);
    }
  }

  /**
   * The alias must be a credential and its public key must equal the certificate's; with
   * enforceKeyUsage the stored usage must also pass checkKeyUsage. The wrapped key and usage stay,
   * the type becomes TYPE_CRED_CERT, and the file is stored.
   */
  @Override
  public void instCert(String alias, Certificate c, boolean enforceKeyUsage, boolean dummy) throws CapiException {
    PublicKey pk = null;
    if ((getObjectType(alias) & 0xc) > 0) {
      pk = getPublicKey(alias);
      if (!c.getPublicKey().equals(pk)) throw new CapiException("Public key not corresponding", 10033);
      if (enforceKeyUsage && !checkKeyUsage(this.getKeyUsage(alias, true) , c.getKeyUsageBits())) throw new CapiException("Key usage not corresponding", 10037);
      try {
	  this.ini.setProperty(alias, PROP_TYPE, TYPE_CRED_CERT);
	  this.ini.setProperty(alias, PROP_CERT, c.getEncoded());
	  this.ini.store(fullPath, Util.getBytes(pin));
      } catch (Exception e) {
	  logger.debug(e.getMessage(), e);
	  throw new CapiException("Error writing file", 12004);
      }
    } else {
        throw new CapiException("Alias is not a credential", 10021);
    }
  }

  /**
   * testCert is ignored. The result is the integer stored when the credential was created, and a
   * value that does not parse reports 10021.
   */
  @Override
  public int getKeyUsage(String alias, boolean testCert) throws CapiException {
    try {
        String res = this.ini.getProperty(alias, PROP_USE);
        return Integer.parseInt(res);
    } catch (Exception e){
        logger.debug(e.getMessage(), e);
        throw new CapiException("Not a credential", 10021);
    }
  }

  /**
   * Reports the RSA modulus length rounded up to a multiple of 256. For example, 2047 bits gives
   * (2047 + 255) / 256 * 256 = 2048, while 2049 bits gives 2304. A non-RSA key fails the cast and
   * becomes error 10040.
   */
  @Override
  public int getKeyLength(String alias) throws CapiException {
      try {
          PublicKey key = getPublicKey(alias);
          int realLen = ((RSAKey)key).getModulus().bitLength();
          int len = ((realLen + 255) / 256) * 256;
          logger.debug("getKeyLength alias="+alias+" value="+realLen+" ->"+len);
          return len;
      } catch (CapiException e) {
          logger.debug(e.getMessage(), e);
          throw e;
      } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        throw new CapiException("Internal error", 10040);
      }
  }

  /**
   * The private key itself processes the digest. An RSA key is set up for raw encryption: mode 3
   * uses no padding, so the caller must supply a full-size block, and any other mode uses PKCS#1
   * padding. Keys of other algorithms are not set up here, and mode goes straight to doFinal.
   */
  @Override
  public byte[] doSign(byte[] digest, String alias, int mode) throws CapiException {
    logger.debug("doSign alias=" + alias);
    try {
      AbstractSWKey sk = (AbstractSWKey) getPrivateKey(alias, pin);
      logger.debug("signing RSA LENGTH: in=" + digest.length );
      logger.debug("hash  : " + new String ( Hex.encode(digest)) );

      if(sk.getAlgorithm().equalsIgnoreCase("RSA") ){
          if (mode == 3) {
              sk.init("RSA/ECB/NoPadding", Cipher.ENCRYPT_MODE);
          } else {
              sk.init("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE);
          }
      }
      byte[] res = sk.doFinal(digest,mode);
      logger.debug("result: " + new String ( Hex.encode(res)) );
      return res;
    } catch (CapiException e) {
      throw e;
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        throw new CapiException("Invalid signature", 3010);
    }
  }

  /**
   * mode 4 selects RSA decryption without padding, and any other mode PKCS#1 padding. Unlike
   * doSign, the key is always set up as RSA. Only the length of the result is logged.
   */
  @Override
  public byte[] doDecrypt(byte[] digest, String alias, int mode) throws CapiException {
    logger.debug("doDecrypt alias=" + alias);
    try {
      AbstractSWKey sk = (AbstractSWKey) getPrivateKey(alias, pin);
      logger.debug("RSA LENGTH: in=" + digest.length );
      logger.debug("digest: " + new String ( Hex.encode(digest)) );

      if(mode==4)
    	  sk.init("RSA/ECB/NoPadding", Cipher.DECRYPT_MODE);
      else
    	  sk.init("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE);

      byte[] res = sk.doFinal(digest, mode);
      logger.debug("result: " + (res == null ? 0 : res.length) + " bytes");
      return res;
    } catch (CapiException e) {
      throw e;
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        throw new CapiException("Invalid signature", 3010);
    }
  }

  /**
   * An object is kept when its type byte shares a bit with filter and, if expr is given, its alias
   * contains expr. For example, filter 12 keeps types 4 and 8 but not 1 or 2. Matches fill a
   * full-size array in ini order and are copied into one of exact length; an unreadable type
   * aborts the whole listing with 1003.
   */
  @Override
  public String[] listObjects(String expr, byte filter) throws CapiException {
    try {
      String [] objs = ini.getObjectList2();
      if (objs == null) return new String[0];
      String[] labels = new String[objs.length];
      int j = 0;
      for (int i = 0; i < objs.length; i++) {
        if ((this.getObjectType(objs[i]) & filter) != 0 && (expr == null || objs[i].indexOf(expr) >= 0)) {
          labels[j++] = objs[i];
        }
      }
      if (j == 0) return new String[0];
      String [] res = new String[j];
      for (int i = 0; i < j; i++) res[i] = labels[i];
      return res;
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        throw new CapiException("internal error", 1003);
    }
  }

  /**
   * The file is rewritten only when an object was actually removed, so deleting a missing alias
   * writes nothing.
   */
  @Override
  public void deleteObject(String alias) throws CapiException {
    try {
      if(this.ini.removeObject(alias)) this.ini.store(fullPath, Util.getBytes(pin));
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        throw new CapiException("Error writing file", 12004);
    } 
  }

  /**
   * The type property is parsed as an int and narrowed to a byte; the values 1, 2, 4 and 8 all
   * fit. A value that does not parse reports a wrong alias.
   */
  @Override
  public byte getObjectType(String alias) throws CapiException {
    try {
        String typeStr = this.ini.getProperty(alias, PROP_TYPE);
        int typeInt = Integer.valueOf(typeStr);
        return (byte)typeInt;
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        throw new CapiException("Wrong alias", 10023);
    }
  }

  @Override
  public int getObjectSize(String alias) throws CapiException {
    return -1;
  }

  /**
   * The source must exist. The target is cleared by removeObjects, so mode 0 fails when newAlias
   * is already taken. The file is stored only when the rename reports a change.
   */
  @Override
  public void renameObject(String oldAlias, String newAlias, int mode) throws CapiException{
    if (!this.ini.containsObject(oldAlias)) throw new CapiException("Object not found", 10023);
    removeObjects(newAlias, mode);
    try {
      if (this.ini.renameObject(oldAlias, newAlias)) this.ini.store(fullPath, Util.getBytes(pin));
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        throw new CapiException("Error writing file", 12004);
    }
  }

  /**
   * These bounds are reported to callers; changePIN does not check them.
   */
  @Override
  public int getMaxPINLen() throws CapiException {
    return 80;
  }

  @Override
  public int getMinPINLen() throws CapiException {
    return 8;
  }

  /**
   * trying=true always recomputes and unfreezes. trying=false recomputes only on the first call
   * after that, then freezes the choice until the next trying=true.
   */
  private void fallback(boolean trying) {
    logger.debug("trying fallback " + trying);
    if (trying) fileNameFixed = false;
    else {
        if (fileNameFixed) return;
        fileNameFixed = true;
    }
    // Ellips.tok is the default. A new token swaps it for SIAsecure.tok only when tokenSoftSia is
    // set, without looking at the disk.
    fileName = "Ellips.tok";
    fullPath = path_sep + fileName;
    if (createNew) {
        if (this.tokenSoftSia) {
            fileName = "SIAsecure.tok";
            fullPath = path_sep + fileName;
        }
        return;
    }
    
    // For an existing token, the first of Ellips.tok and SIAsecure.tok that exists as a regular
    // file wins. If neither exists, the name the flag prefers is used, and a later store creates
    // that file.
    if (this.exists(fullPath) && isFile(fullPath)) return;
    fileName = "SIAsecure.tok";
    fullPath = path_sep + fileName;
    if (this.exists(fullPath) && isFile(fullPath)) return;
    if (this.tokenSoftSia) {
        fileName = "SIAsecure.tok";    
    } else {
        fileName = "Ellips.tok";
    }
    fullPath = path_sep + fileName;
    logger.debug("path full  :" + fullPath);
  }
  /**
   * Caches the header id last read by getLabel.
   */
  private String tokenID = null;
  private String hmac = null;
  /**
   * createNew marks a token whose file may not exist yet; fromP12 marks one built from a keystore,
   * with no file at all.
   */
  private boolean createNew = false;
  private boolean fromP12 = false;
  /**
   * Header id given to a brand-new token file.
   */
  private static final String tokenIDnew = "Ellips Software Token v1.0";
  private String fileName = "Ellips.tok";
  private String path_sep = null;
  /**
   * Set once fallback(false) has chosen the file, so later calls skip the disk checks.
   */
  private boolean fileNameFixed = false;
  private String path = null;
  private String fullPath = null;
  private String pin = null;
    private X509Certificate[] p12SignerChain = null;
  /**
   * Object store of the open session; null means no session.
   */
  private SignedIniFile ini = null;
  /**
   * Property names under each alias: data and certificate hold payloads, keys the wrapped private
   * key, keyclass the wrapper class name, class the object type and usage the key usage.
   */
  private static final String PROP_DATA = "data";
  private static final String PROP_CERT = "certificate";
  private static final String PROP_KEYS = "keys";
  private static final String PROP_KEY_CLASS = "keyclass";
  private static final String PROP_TYPE = "class";
  private static final String PROP_USE = "usage";
  /**
   * Type values are single bits, so listObjects and the 0xc credential check can test them with
   * masks.
   */
  private static final String TYPE_DATA = "1";
  private static final String TYPE_CERT = "2";
  private static final String TYPE_CRED_CERT = "4";
  private static final String TYPE_CRED_KEYS = "8";
  
  
  //------------
  //Utilities
  //------------
  private boolean exists(String name) {
    // All three helpers turn any exception from File into false, and log the path they tested.
    try {
        File file = new File(name);
        logger.debug("exists? " + file.getAbsolutePath());
        return file.exists();
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        return false;
    }
  }
  private boolean isDir(String name) {
    try {
        File file = new File(name);
        logger.debug("canonical dir:" + file.getCanonicalPath());
        return file.isDirectory();
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        return false;
    }
  }
  private boolean isFile(String name) {
    try {
        File file = new File(name);
        logger.debug("canonical file:" + file.getCanonicalPath());
        return file.isFile();
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        return false;
    }
  }

  /**
   * A key that is already an AbstractSWKey keeps its own encoding. Any other PrivateKey is wrapped
   * in a new PureSWKey and encoded under pin with getForcedEncoded. The class name is stored
   * alongside so getPrivateKey rebuilds the same wrapper. Only ini changes; callers store the
   * file.
   */
  private void setPrivateKey(String alias, PrivateKey key, String pin) throws CapiException {
    try {
     AbstractSWKey k;
	if(key instanceof AbstractSWKey){
		logger.debug("[setPrivateKey] key instanceof AbstractSWKey");
		k = (AbstractSWKey)key;
	}
	else{
		logger.debug("[setPrivateKey] key instanceof PureSWKey");
		k = new PureSWKey(alias, pin, key);
	}
      k.setCryptoDev(this);

    byte[] sk = null;
	if(key instanceof AbstractSWKey){
	logger.debug("[setPrivateKey] AbstractSWKey.getEncoded()");
	sk = k.getEncoded();
	}
	else{
	logger.debug("[setPrivateKey] PureSWKey.getForcedEncoded()");
	sk = k.getForcedEncoded(pin);
	}
  logger.debug("[ini.setProperty] alias:"+alias+" keyclass:"+k.getClass().getName());
      this.ini.setProperty(alias, PROP_KEY_CLASS, k.getClass().getName());

  logger.debug("[ini.setProperty] alias:"+alias+" keys set");
      this.ini.setProperty(alias, PROP_KEYS, Util.base64EncodeStr(sk));
    } catch (Exception e) {
        logger.debug(e.getMessage(), e);
        throw new CapiException("Error writing file", 12004);
    }
  }

  /**
   * Guard run before each alias write: it needs a session, rejects mode 2, and under mode 0
   * refuses an alias already present. Otherwise any existing object under alias is dropped so the
   * caller writes it afresh.
   */
  private void removeObjects(String alias, int mode) throws CapiException  {
    if (ini == null) throw new CapiException("Session not opened", 10013);
    if (mode == 2) throw new CapiException("Unsupported multiple mode on token software", 10034);
    if (this.ini.containsObject(alias) && mode == 0) throw new CapiException("Object already exist", 10024);
    this.ini.removeObject(alias);
  }
  
    /**
     * Unwraps with the session PIN.
     */
    @Override
    public PrivateKey getPrivateKey(String alias) throws CapiException {
        return this.getPrivateKey(alias, pin);
    }

    /**
     * The library name and object id are null here, and the id-based setCert and setCkaId do
     * nothing.
     */
    @Override
    public String getLibName() { return null; }

    @Override
    public String getObjectID(String alias) throws CapiException { return null; }

    
    @Override
    public void setCert(String alias, Certificate cert, int mode,byte[] id,boolean ckapriv) throws CapiException { }

    
    @Override
    public void setCkaId(String label, String newLabel, byte[] newId) throws CapiException { }
    
    
    /**
     * Builds a PKCS#10 request by hand. The public key becomes the SubjectPublicKeyInfo, and the
     * request info carries no attributes. Its DER encoding is signed with SHA256withRSA through
     * the singleton's provider. The request is tagged sha256WithRSAEncryption with NULL
     * parameters, and encoding problems surface as IllegalArgumentException.
     */
    @Override
    public CertificationRequest generatePKCS10CertificationRequest(X500Name subject, PublicKey key, PrivateKey signingKey)
	    throws Exception {
	if (subject == null)
	    throw new IllegalArgumentException("subject must not be null");

	if (key == null)
	    throw new IllegalArgumentException("public key must not be null");

	CertificationRequestInfo reqInfo = null;

	SubjectPublicKeyInfo spki = null;

	try {
		
	    // Parses the key's X.509 encoding; a key whose encoding cannot be read this way is
	    // reported as not encodable.
	    spki = SubjectPublicKeyInfo.getInstance(key.getEncoded());

	    reqInfo = new CertificationRequestInfo(subject, spki, null);
	} catch (Exception e) {
	    throw new IllegalArgumentException("can't encode public key");
	}

	Signature sig = Signature.getInstance("SHA256withRSA",SellatecSingleton.getSellatecProvider());

	sig.initSign(signingKey);

	try {
	    sig.update(reqInfo.getEncoded("DER"));
	} catch (Exception e) {
	    throw new IllegalArgumentException("exception encoding TBS cert request - " + e);
	}

	// A second info is built from the same subject and key info for the request body, so it
	// encodes to the same bytes that were signed.
	CertificationRequestInfo cri = new CertificationRequestInfo(subject, spki, null);

	CertificationRequest cr = new CertificationRequest(cri,
		new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE),
		new DERBitString(sig.sign()));

	return cr;
    }
    
    /**
     * Looks the provider up by name in the JCA Security list, then delegates.
     */
    @Override
    public String certReq(X500Name subject, PublicKey rsapk, PrivateKey rsask, String provname)
	    throws CapiException {
	return certReq(subject, rsapk, rsask, Security.getProvider(provname));
    }
    
    @Override
    public String certReq(String alias, X500Name subject) throws CapiException {
	// The request is signed with the key stored under alias, through the Sellatec provider.
	return certReq(subject, getPublicKey(alias), getPrivateKey(alias), ProvUtils.sellatecProvider);
    }

    /**
     * Checks CN through CertificateFields, then generates a key with usage 1 under the first label
     * that works among GenericKey0, GenericKey1 and GenericKey2. It returns the DER encoding of
     * the request that CSRUtils builds from that pair.
     */
    @Override
    public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keySize, String CN,
	    GeneralNames[] subjectAlternativeNames, String challengePasssword) throws CapiException {
        byte[] arrReturn = null;
        CertificateFields fields = null;
        int counter; String label; String finalLabel; KeyPair pair;

        try { fields = new CertificateFields(CN); } catch (IllegalArgumentException ex) {
            logger.error(ex.getMessage(), ex);
            throw new CapiException("Invalid CN: " + CN, 1003);
        }

        counter = 0; label = "GenericKey%d"; finalLabel = ""; pair = null;
        // Mode 0 makes genKeyPair refuse a label that already exists, so each pass tries the next
        // name. Error 11002 always aborts; for KeyType.CNS any failure aborts at once, while other
        // types log it and move on. After three failed labels the method fails with 10032.
        for (int i = counter; i < counter + 3; i++) {
            try {
                finalLabel = String.format(label, i);
                genKeyPair(finalLabel, keyAlgo, 1, keySize, 0);
                pair = new KeyPair(getPublicKey(finalLabel), getPrivateKey(finalLabel));
            } catch (CapiException ex) {
                if (ex.getErrorCode() == 11002) {
                    throw ex;
                } else {
                    logger.error(ex.getMessage(), ex);
                    if (keyType == KeyType.CNS)
                        throw new CapiException("Unable To Generate Key", 10032, ex);
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                if (keyType == KeyType.CNS)
                    throw new CapiException("Unable To Generate Key", 10032, ex);
            }
            if (pair != null) break;
        }

        if (pair == null)
            throw new CapiException("Unable To Generate Key", 10032);

        try {
            PKCS10CertificationRequest ret = CSRUtils.generateCertificateRequest(ProvUtils.sellatecProvider, pair, fields, subjectAlternativeNames);
            arrReturn = ret.getEncoded();
        } catch (NoSuchAlgorithmException | OperatorCreationException | IOException ex) {
            // A failed request deletes the key just generated, so its label is free for the next
            // attempt.
            deleteObject(finalLabel);
            throw new CapiException("Unable To Generate Csr", 1003, ex);
        }
        return arrReturn;
    }

    /**
     * Parameter-based initialisation is not available; only the string-argument forms work.
     */
    @Override
    public void initializeLib(TokenParameters param) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean requiredExtendedAuth() {
        return false;
    }

    @Override
    public RecoverySessionCredential openSessionWithExtendedAuth(boolean asSO, String pin, ExtendedCredentials cred) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
 
       
    
   /**
    * Builds and signs the request with the JCA PKCS#10 builder, SHA256WithRSAEncryption and the
    * given provider, then returns it as PEM text. IllegalStateException and every other build
    * failure each map to their own message, both with code 1003.
    */
   @Override
    public String certReq(X500Name subject, PublicKey rsapk, PrivateKey rsask, Provider prov)
	    throws CapiException {

		CertificationRequestInfo certReqInfo = null;
		CertificationRequest cReq = null;
		PKCS10CertificationRequest p10 = null;
		try {
			logger.debug("creating and signing certreq...");

			logger.debug("subject: " + subject.toString());
			try {
				PKCS10CertificationRequestBuilder requestBuilder = 
			    	new JcaPKCS10CertificationRequestBuilder(subject, rsapk);

			    p10 = requestBuilder.build(
							new JcaContentSignerBuilder("SHA256WithRSAEncryption").setProvider(prov).build(rsask));

					 
				 
			} catch (Exception e) {

				throw e;
			}

			logger.debug("certRequest ok");
		} catch (IllegalStateException e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("IllegalStateException", 1003);
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("NoSuchProviderException", 1003);
		}
		try {
			StringWriter strWriter = new StringWriter();
			// The writer is closed before the buffer is read so the whole PEM block, footer
			// included, is flushed into it.
			PEMWriter pemWrt = new PEMWriter(strWriter);
			pemWrt.writeObject(p10);
			pemWrt.close();
			return new String(strWriter.getBuffer());
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Exception saving PEM certificate Requet", 1003);
		}

	}

    @Override
    public void resetToken(String puk) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

  }
