/*
 * Abstract base for token back ends: subclasses implement the device, session and object
 * operations declared here, and the concrete helpers below build on them. Certificate requests go
 * from reqRenew or certReq(label, subject) through getPublicKey and getPrivateKey into a PKCS#10
 * request signed with SHA-1/RSA by the custom provider, which is then returned as PEM text. Static
 * helpers install JCE providers, generate software RSA key pairs and wrap or unwrap private keys
 * as password-encrypted PKCS#8. The custom provider and Bouncy Castle ("BC") are looked up by
 * name, so initProviders must run before the signing, hashing and key helpers. The static debug
 * flag is shared by all instances and is set from Trace.setDebug.
 */
package it.sellatec.ellips.capi;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public abstract class TokenSpi
{
   private static final String HEADER = "-----BEGIN NEW CERTIFICATE REQUEST-----" ;
   private static final String TRAILER = "-----END NEW CERTIFICATE REQUEST-----" ;
   
   /**
    * Shared by every instance. When true, instance methods log through print and static methods
    * log through Trace.print.
    */
   static boolean debug = false ;

   /**
    * Read and written only through setId and getId. The id parameters of the abstract methods are
    * separate values.
    */
   String id = null ;


   // Gestione libreria
   abstract void initializeLib (String[] strProp) throws CapiException ;
   abstract void initializeLib (String[] strProp, boolean readOnly) throws CapiException ;
   abstract void finalizeLib () ;
   abstract String[] getLibInfo ()   ;
   abstract String getLibName () ;

   // Operazioni su device e su token (puro).
   abstract boolean isTokenInserted () throws CapiException ;
   abstract String getLabel() throws CapiException ;
   abstract String getSerialNumber() throws CapiException ;
   abstract int getFreeSpace() throws CapiException ;
   abstract void changePIN (String oldPin, String newPin) throws CapiException ;
   abstract void changePUK (String oldPuk, String newPuk) throws CapiException ;
   abstract int getMaxRSAKeyLength () throws CapiException ;
   abstract int getMinRSAKeyLength () throws CapiException ;
   abstract void unblockPIN (String oldPin, String newPuk) throws CapiException ;
   abstract int getMaxPINLen () throws CapiException ;
   abstract int getMinPINLen () throws CapiException ;
   abstract void openSession (boolean readOnly, String callBackClass) throws CapiException ;
   abstract void openSession (boolean readOnly, String type, int slot) throws CapiException ;
   abstract void openSessionAuthPath(boolean readOnly) throws CapiException ;
   abstract void openPublicSession() throws CapiException ;
   abstract void closeSession () throws CapiException ;
   abstract boolean isSessionOpen () throws CapiException ;


   // Operazioni di base sul token.
   abstract byte[] getData (String id) throws CapiException ;
   abstract void setData (String id, byte[] data, int export) throws CapiException ;
   abstract String getCert(String id) throws CapiException ;
   abstract void setCert(String id, byte[] data, int exp, boolean sub) throws CapiException ;
   abstract boolean canImport() ;
   abstract boolean canExport(String algo) ;
   abstract int canUnblock() ;

   /**
    * reqRenew calls this with the usage and length read from the old credential, so the renewed
    * key gets the same ones.
    */
   abstract void genKeyPair (String id, int usageType, int keyLen, int exportable) throws CapiException ;
   abstract String impCred (String label, PrivateKey key, int exportable, int usageType) throws CapiException ;
   abstract PrivateKey expCred (String id) throws CapiException ;
   /**
    * certReq(label, subject) fetches both halves of the pair through this method and
    * getPrivateKey, using the same label for each.
    */
   abstract PublicKey getPublicKey (String id) throws CapiException ;
   abstract PrivateKey getPrivateKey (String id) throws CapiException ;
   abstract void instCert(String alias, Certificate cert, boolean force, boolean insert) throws CapiException ;
   abstract int getKeyUsage(String id, boolean newKey) throws CapiException ;
   abstract int getKeyLength(String id) throws CapiException ;
   abstract byte[] doSign(byte[] hash, String id, int mode) throws CapiException ;
   abstract byte[] doDecrypt(byte[] data, String id, int mode) throws CapiException ;

   abstract String[] listObjects(String label, byte objType) throws CapiException ;
   abstract void deleteObject(String id) throws CapiException ;
   abstract byte getObjectType(String id) throws CapiException ;
   abstract String getObjectID(String id) throws CapiException ;
   abstract int getObjectSize(String id) throws CapiException ;
   abstract void renameObject(String oldLabel, String newLabel, int label_type) throws CapiException ;
   abstract void setCert(String id, Certificate cert, int exportable, byte[] subID, boolean insert) throws CapiException ;
   abstract void setCkaId(String id, String type, byte[] subID) throws CapiException ;
   abstract boolean exist(String id) throws CapiException ;
   abstract String generateID(String[] strList) ;
   
   /**
    * Log sink for the debug messages of the non-static helpers.
    */
   abstract void print(String msg) ;


   // Operazioni piu' complesse
   String reqRenew(String oldID, boolean regenKey, String newID, int exportable) throws CapiException
   {
      // bit 4: credential with installed certificate
      if ((getObjectType(oldID) & 4) == 0)
         throw new CapiException("Alias is not a credential with installed cert", 10025) ;

      int keyUsage, keyLength ;

      // The subject is read from the installed certificate before any key is generated. The new
      // request therefore keeps the old distinguished name whether or not the key is replaced.
      Certificate cert = new Certificate(Util.getBytes(this.getCert(oldID))) ;
      if (regenKey)
      {
         // Usage and length come from the old credential. newID receives a fresh pair and the
         // request is built for that pair, so oldID stays as it is.
         keyUsage = getKeyUsage(oldID, false) ;
         keyLength = getKeyLength(oldID) ;

         this.genKeyPair(newID, keyUsage, keyLength, exportable) ;
         return certReq(newID, cert.getX500SubjectName()) ;            
      }
      else
         return certReq(oldID, cert.getX500SubjectName()) ;
   }

   /** 
    * Generate a PKCS classic certificate request - this is the classic non-crmf request. 
    * @param subject the X.500 subject (the distinguished name)
    * @param publicKey the public key to be encoded
    * @param privateKey the private key to be used for signing
    * @throws IllegalArgumentException if subject or public key is null or invalid
    * 
    */

   public CertificationRequest generatePKCS10CertificationRequest(
           X500Name subject,
           PublicKey publicKey,
           PrivateKey privateKey)
           throws Exception
   {
      if (subject == null)
         throw new IllegalArgumentException("subject must not be null");

      if (publicKey == null)
         throw new IllegalArgumentException("public key must not be null");

      Signature signature ;
      SubjectPublicKeyInfo pubInfo ;
      CertificationRequestInfo requestInfo = null ;  
      try
      {
         // The key is re-wrapped under the rsaEncryption identifier with NULL parameters. Only the
         // key bits are kept from the key's own X.509 encoding, whatever algorithm identifier that
         // encoding carried.
         pubInfo = new SubjectPublicKeyInfo(
                 new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
	             SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()).getPublicKeyData().getBytes()) ;

         // No attributes are passed. Any encoding failure above becomes an
         // IllegalArgumentException with a fixed message, and the cause is not kept.
         requestInfo = new CertificationRequestInfo(subject, pubInfo, null);
      }
      catch (Exception e)
      {
         throw new IllegalArgumentException ("can't encode public key") ;
      }

      // The "Sellatec" provider must already be registered (see initProviders). A lookup failure
      // propagates unwrapped, not as IllegalArgumentException.
      signature = Signature.getInstance("SHA1withRSA", "Sellatec") ;
      // A null or unsuitable private key makes initSign throw a checked exception, not an
      // IllegalArgumentException.
      signature.initSign(privateKey) ;
         
      try
      {
         // Only the DER encoding of the request info is signed. The signature bytes become the bit
         // string of the returned request.
         signature.update (requestInfo.getEncoded("DER"));
      }
      catch (Exception e)
      {
        throw new IllegalArgumentException ("exception encoding TBS cert request - " + e);
      }
         
      requestInfo = new CertificationRequestInfo(subject, pubInfo, null) ;
      
      return new CertificationRequest(requestInfo,
              new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE), 
                                      new DERBitString(signature.sign()));
   }

   /**
    * Builds and signs a PKCS#10 request with SHA-1/RSA through the "Sellatec" provider and returns
    * it as PEM text. Every failure becomes CapiException 1003. Any cause except
    * IllegalStateException carries the message "NoSuchProviderException".
    */
   String certReq(X500Name subject, PublicKey pubKey, PrivateKey privKey, String providerName) throws CapiException
   {
   	PEMWriter writer ;
   	StringWriter strWriter ;
      // The value is null only if building throws, and in that case the method has already exited
      // through a catch.
      PKCS10CertificationRequest request = null ;

   	try 
   	{
   		if (debug) print("creating and signing certreq...") ;
    	   if (debug) print("subject: " + subject.toString()) ;

   		try 
   		{
            // The builder encodes pubKey as given. The signer is bound to the custom provider by
            // its name.
            PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, pubKey) ;
            ContentSigner signer = new JcaContentSignerBuilder("SHA1WithRSAEncryption").setProvider("Sellatec").build(privKey);

               request = builder.build(signer) ;
   		}
   		catch (Exception e)
   		{
   			// Rethrown unchanged so that the outer handlers turn it into CapiException 1003.
   			throw e ;
   		}
         
   		if (debug) print("certRequest ok") ;
   	} 
   	catch (IllegalStateException e) 
      {
      	if (debug) Trace.print(e) ;
         throw new CapiException("IllegalStateException", 1003) ;
      } 
      catch (Exception e) 
      {
         if (debug) Trace.print(e) ;
         throw new CapiException("NoSuchProviderException", 1003) ;
      }

   	try 
      {
         strWriter = new StringWriter() ;
         // Closing the writer flushes the PEM output into strWriter. Reading the buffer before the
         // close could return incomplete text.
         writer = new PEMWriter(strWriter);
         writer.writeObject(request) ;
         writer.close();

         // Returns the whole PEM block as PEMWriter wrote it, including its header and trailer
         // lines.
         return new String(strWriter.getBuffer()) ;
      } 
   	catch (Exception e) 
      {
         	if (debug) Trace.print(e) ;
      		throw new CapiException("Exception saving PEM certificate Requet", 1003) ;
   	}
   }

   String certReq(String label, X500Name subject) throws CapiException
   {
      // Both keys are looked up under the same label, so the request is signed by the private half
      // of the key it carries.
      return certReq(subject, getPublicKey(label), getPrivateKey(label), "Sellatec") ;
   }


   /**
    * Returns whether useMask allows the use named by usage. Usage 1 is checked against signMask
    * and usage 2 against cryptMask; any other usage passes with no check. Examples: usage 1 with
    * useMask 2 gives 2 & 3 = 2, so true. Usage 2 with useMask 1 gives 1 & 412 = 0, so false. Usage
    * 5 returns true for any mask.
    */
   boolean checkKeyUsage (int usage, int useMask)
   {
      int signMask = 3 ;
      int cryptMask = 412 ;

      if (debug) print("checkKeyUsage type=" + usage + " keyUsage=" + useMask) ;

      switch (usage)
      {
         case 1:
            if ((useMask & signMask) > 0)
               return true ;
            return false ;
         case 2:
            if ((useMask & cryptMask) > 0)
               return true ;
            return false ;
      }
      return true;
   }

   /**
    * Reads the Java version only for the debug trace and then delegates with a null version. A
    * failure while reading it falls back to a default and never stops the call.
    */
   static final void addProvider(Provider prov, int pos) throws CapiException
   {
      String javaVersion = null ;

	   if (debug) Trace.print("getting system properties ...") ;

	   try
      {
         javaVersion = System.getProperty("java.version");  //JDK version
         
	      if (debug) Trace.print("Java version is " + javaVersion) ;
         if (javaVersion == null)
            javaVersion = "1.6" ;
      }
	   catch (Exception e)
	   {
		   if (debug) Trace.print(e.getMessage()) ;
         javaVersion = "1.6" ;
	   }

	   if (debug) Trace.print ("adding provider ") ;
      addProvider(prov, pos, null) ;
   }

   /**
    * Synchronized on the class, so concurrent callers cannot interleave the remove-and-insert
    * sequence. Every call first removes all SunRsaSign registrations. If the named provider
    * already sits at position pos or earlier, it is left alone. Otherwise every copy is removed
    * and prov is inserted at pos. insertProviderAt appends when pos lies past the end of the list:
    * with two providers left and pos 4, the result is 3 and CapiException 1003 is thrown.
    */
   static final synchronized void addProvider(Provider prov, int pos, String javaVersion) throws CapiException
   {
      int result = 0 ;
	   String name ;

      
		if (Security.getProvider("SunRsaSign") != null)
			removeProvider("SunRsaSign");
	   
      name = prov.getName() ;
      Provider[] providers = Security.getProviders() ;
      for (int i=0 ; i < providers.length ; i++)
      {
         if (providers[i].getName().compareToIgnoreCase(name) == 0)
			{
				if (debug) Trace.print("found Provider " + name + " at idx " + i + ". Comparing to requested position " + pos) ;
				// getProviders is 0-based while insertProviderAt positions are 1-based. Index i is
				// position i+1, so with pos 2 a provider found at index 1 (position 2) or above
				// counts as present.
				if (i < pos)
            {
					if (debug) Trace.print("already present Provider name = " + name + " at position " + pos) ;
					return ;
				}
			}
      }
      
      removeProvider(name) ;
      if (debug) Trace.print("addingProvider name=" + name) ;
      // A result of -1 means the provider is already installed. Any result other than pos leads to
      // the exception below.
      result = Security.insertProviderAt(prov, pos) ;
 		if ((result < 0) || (result != pos))
  		{
	      String errorString = "Cannot set JCE provider at position " + pos + " result is " + result;

         throw new CapiException(errorString, 1003) ;
  		}
   }

	static final void removeProvider(String name)
   {
		// Loops until the lookup fails, so every registration under that name is removed. A name
		// that is not installed leaves the list unchanged.
		while (Security.getProvider(name) != null)
      {
        if (debug) Trace.print("removingProvider name=" + name) ;
			Security.removeProvider(name) ;
   	}
   }
	
   // Funzioni di supporto "cifratura" per il software token.

   static KeyPair genSoftKeyPair (int keyLen) throws CapiException
   { 
      if (debug) Trace.print (System.currentTimeMillis() + ":[TokenSpi] genSoftKeyPair bits=" + keyLen);

      try
      {
         // BC must be registered. A key length the generator rejects raises
         // InvalidParameterException, which maps to 10031. Any other failure, including a missing
         // provider, maps to 10032.
         KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
         BigInteger exp = new BigInteger("10001", 16) ;
         kpg.initialize(keyLen, new SecureRandom()) ;
         KeyPair kp = kpg.generateKeyPair();

         if (debug) Trace.print (System.currentTimeMillis() + ":[TokenSpi] key pair generated");

         return kp ;
      }
      catch (InvalidParameterException e)
      {
         if (debug) Trace.print(e) ;
         throw new CapiException("Invalid key length " + keyLen, 10031) ;
      }
      catch (Exception e)
      {
         if (debug) Trace.print(e) ;
         throw new CapiException("Error during key pair generation", 10032) ;
      }
   }

   static byte[] toPKCS8(PrivateKey key, String pass) throws CapiException 
   {
      if (debug) Trace.print (System.currentTimeMillis() + ":[TokenSpi] toPKCS8");
	
      String keyEncryptOid = "1.2.840.113549.1.12.1.3" ;
      // A fresh 10-byte random salt is drawn on each call and the iteration count is 2048, so
      // wrapping the same key twice gives different bytes.
      byte[] salt = new byte[10] ;
      new SecureRandom().nextBytes(salt) ;
      PBEParameterSpec pbeParSpec = new PBEParameterSpec(salt, 2048);
      AlgorithmParameters paramSpecBC = null;
      SecretKeyFactory keyFact;
      Cipher opCipher;

      try {
         // The parameters, key factory and cipher all come from BC under the same identifier. The
         // parameters are stored in the output so that fromPKCS8 can rebuild them.
         paramSpecBC = AlgorithmParameters.getInstance(keyEncryptOid, "BC");
         paramSpecBC.init(pbeParSpec);

         PBEKeySpec keySpec =  new PBEKeySpec(pass.toCharArray());
         keyFact = SecretKeyFactory.getInstance(keyEncryptOid,"BC");
         opCipher = Cipher.getInstance(keyEncryptOid,"BC");
         // The password-derived secret key wraps the private key. A null pass throws inside the
         // try and becomes CapiException 1003 carrying that exception's message.
         opCipher.init(Cipher.WRAP_MODE, keyFact.generateSecret(keySpec), paramSpecBC);
         byte[] encrypted = opCipher.wrap(key);
         EncryptedPrivateKeyInfo pInfo = new EncryptedPrivateKeyInfo(paramSpecBC, encrypted);
         // Returns the DER encoding of the algorithm parameters together with the wrapped key
         // bytes.
         return pInfo.getEncoded();
      }
      catch (Exception e)
      {
         if (debug) Trace.print(e) ;
         throw new CapiException(e.getMessage(), 1003) ;
      }
   }


   static PKCS8EncodedKeySpec fromPKCS8(byte[] p8, String pass) throws CapiException
   {
      String keyEncryptOid = "1.2.840.113549.1.12.1.3" ;

      if (debug) Trace.print (System.currentTimeMillis() + ":[TokenSpi] fromPKCS8");

      try
      {
         // Parses the DER blob. The cipher is chosen by the algorithm name recorded in the blob,
         // while the secret key is derived under the fixed identifier. Salt and iteration count
         // come from the stored parameters.
         EncryptedPrivateKeyInfo pInfo = new EncryptedPrivateKeyInfo(p8);
         PBEKeySpec keySpec =  new PBEKeySpec(pass.toCharArray());
      
         if (debug) Trace.print("pInfo.getAlgName(): " + pInfo.getAlgName());
         Cipher c = Cipher.getInstance(pInfo.getAlgName(),"BC");         

         c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(keyEncryptOid,"BC").generateSecret(keySpec), 
                pInfo.getAlgParameters());

         // Decrypts the key and returns its PKCS#8 encoding, not a PrivateKey. A wrong password, a
         // malformed blob or a missing BC provider all surface as CapiException 3000.
         return pInfo.getKeySpec(c);
      }
	   catch (Exception e)
      { 
         if (debug) Trace.print(e) ;
		   throw new CapiException("Invalid encrypted key", 3000) ;
      } 
   }
  

   byte[] hash(byte[] data) throws CapiException
   {
      if (debug) print ("calculating hash");
      try
      { 
         // Uses SHA-1 from BC, so initProviders must have run first. Any failure is reported only
         // as CapiException 1003.
         MessageDigest md = MessageDigest.getInstance("SHA-1","BC");
         md.update(data);
         return md.digest();
      }
      catch (Exception e) 
      {   
         if (debug) Trace.print(e) ;
         throw new CapiException("Internal error", 1003) ;
      }
   }

   /**
    * Sets up both providers on every call. addProvider leaves a provider alone when it already
    * sits at or above its target position.
    */
   void initProviders(TokenSpi t) throws CapiException
   {
	   if (debug) print ("init security providers") ;

      // Sellatec must go in before BC. Inserting BC at 3 first and then Sellatec at 2 would push BC
      // down to 4.
      addProvider(SellatecSingleton.getSellatecProvider(), 2) ;
      addProvider(new BouncyCastleProvider(), 3) ;      
   }

   void setId(String id) { this.id = id ; }
   String getId() { return id ; }

	
}
