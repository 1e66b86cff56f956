/*
 * Implements a software token that keeps private keys, certificates and data objects in a signed
 * ini-style file inside a directory. Alternatively, built from a PKCS#12 blob, it holds one
 * credential in memory only. The order of calls is initializeLib, which sets the directory and
 * resolves the token file through fallback, then openSession, which loads or starts the
 * SignedIniFile under the PIN, then the object calls. Those calls edit ini and rewrite the whole
 * file with store(fullPath, pin). The fields ini, pin, fullPath and createNew are the shared
 * state. Private keys live as base64 wrapped bytes and come back as AbstractSWKey objects
 * (PureSWKey unless the keyclass property names another class), which perform signing and
 * decryption.
 */
package it.sellatec.ellips.capi;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;

import it.sellatec.ellips.capi.util.IniFileException;
import it.sellatec.ellips.capi.util.SignedIniFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;

import org.bouncycastle.util.encoders.Hex;

/**
 * Each stored object is a section keyed by its alias. Its "class" property is a bit flag (1 data,
 * 2 certificate, 4 credential with certificate, 8 credential with keys only), and callers test
 * these flags with masks such as 0xc.
 */
public class SoftToken extends TokenSpi {
	
	/**
	 * When true, fallback prefers the alternate token file name for new tokens and when no token
	 * file exists yet.
	 */
	private boolean tokenSoftSia=false;
	private final static String tokenIDnew = "Ellips Software Token v1.0";
	/**
	 * Lets a non-forced fallback call resolve the file name only once; a forced call clears it so
	 * the name is resolved again.
	 */
	private boolean fileNameFixed = false;
	private String path = null;
	
	/**
	 * Filled only by the PKCS#12 constructor; it stays null when the blob has no chain or
	 * converting the chain fails.
	 */
	private X509Certificate[] p12SignerChain = null; 
	
	public X509Certificate[] getP12SignerChain() {
		return p12SignerChain;
	}

	/**
	 * Removes the entry that the PKCS#12 constructor registered under its random id, so the token
	 * can no longer be looked up there.
	 */
	public void destroy() {
		try {
			Token.tokenTable.remove(getId());
			p12SignerChain = null;
			if (debug) Trace.print("[SoftToken] destroy done.");	
		} catch (Exception ex) {
			ex.printStackTrace(); 
		}
	}
	
	/**
	 * Loads the PKCS#12 blob, keeps the first alias that has both a private key and a certificate,
	 * and builds an in-memory SignedIniFile holding that credential. Nothing is stored to disk,
	 * since this path never calls store. It ends by registering the token in tokenTable under a
	 * random id.
	 */
	public SoftToken(byte[] pkcs12pfx,String pin) throws CapiException {
		if (debug) Trace.print("init security providers");
		// Providers must be registered before KeyStore.getInstance asks for "BC"; otherwise the
		// call fails with NoSuchProviderException.
		initProviders(this);
		if (pkcs12pfx==null || pin==null)
			throw new CapiException("Null parameters",1001);
		
		PrivateKey pk=null;
		Certificate cert=null;
		String keyAlias=null;
		int ksSIze=-1;

		KeyStore keyStore=null;
		try {
			keyStore = KeyStore.getInstance("PKCS12","BC");	
			// Integrity or PIN problems in the blob normally appear as IOException, which is
			// reported with its own message and code 10036.
			keyStore.load(new ByteArrayInputStream(pkcs12pfx),pin.toCharArray());
		} catch (KeyStoreException ex1) {
			if (debug) Trace.print(ex1);
			throw new CapiException("KeyStoreException",10035);
		} catch (NoSuchProviderException ex2) {
			if (debug) Trace.print(ex2);
			throw new CapiException("NoSuchProviderException",10035);
		} catch (IllegalArgumentException ex) {
			if (debug) Trace.print(ex);
			throw new CapiException("IllegalArgumentException-Cannot instance PKCS12",10035);
		} catch (IOException ex3) {
			if (debug) Trace.print(ex3);
			throw new CapiException(ex3.getMessage(),10036);
		} catch (NoSuchAlgorithmException ex4) {
			if (debug) Trace.print(ex4);
			throw new CapiException("NoSuchAlgorithmException",10035);
		} catch (CertificateException ex5) {
			if (debug) Trace.print(ex5);
			throw new CapiException("CertificateException",10035);
		} catch (ClassCastException ex6) {
			if (debug) Trace.print(ex6);
			throw new CapiException("Invalid PKCS12",10035);
		} catch (Exception ex) {	
			if (debug) Trace.print(ex);
			throw new CapiException("Internal error",1003);
		}
		try {
			String alias=null;			
			Enumeration es = keyStore.aliases();
			while (es.hasMoreElements()) {
				// Clearing pk on every pass means the key that survives the loop always belongs to
				// the alias that also supplied the certificate.
				pk=null;
				alias = (String)es.nextElement();
				
				if (keyStore.isKeyEntry(alias)) {
					pk = (PrivateKey)keyStore.getKey(alias, pin.toCharArray());
					if (pk!=null) {
						java.security.cert.Certificate fulcert = keyStore.getCertificate(alias);
						if (fulcert!=null) {
							cert=new Certificate(fulcert.getEncoded());
							
							keyAlias=alias;
							break;
						}
					}
				}
			}
			if (cert==null)
				throw new CapiException("PKCS12 Key and Certificate not found",10035);
			
 
			// The cast requires an RSA key; any other key type fails with ClassCastException and
			// falls to the generic 1003 error. A 2048-bit modulus yields 2048, and the value is
			// only traced.
			ksSIze= ((RSAKey)pk).getModulus().bitLength();
			if (debug) Trace.print("[SoftToken]pkcs12 key length="+ksSIze);
			if (debug) Trace.print("[SoftToken]pkcs12alias="+keyAlias);
			
			try {
				// Failures while reading the chain are not fatal: the chain is reset to null and
				// construction goes on.
				java.security.cert.Certificate[] ChainS = keyStore.getCertificateChain(keyAlias);
				if (ChainS != null && ChainS.length>0) {
					p12SignerChain = new X509Certificate[ChainS.length]; 
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					// Each element is re-parsed through a CertificateFactory so the stored array
					// holds X509Certificate instances no matter what type the keystore returned.
					for (int i=0;ChainS != null && i<ChainS.length;i++) {
						ByteArrayInputStream bais = new ByteArrayInputStream(ChainS[i].getEncoded());
						p12SignerChain[i] = (X509Certificate)cf.generateCertificate(bais);	
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				p12SignerChain = null;
			}
			
		} catch (CapiException ex) {
			if (debug) Trace.print(ex);
			throw ex;
		} catch (Exception ex1) {	
			if (debug) Trace.print(ex1);
			throw new CapiException("Internal error",1003);
		}
		
		//put cred	
		try {
			// The PIN is set before setPrivateKey because the key is wrapped under it; the ini has
			// no backing file.
			this.pin=pin;
			ini = new SignedIniFile();
			// Writes the keyclass and keys properties, then marks the alias as a key credential
			// (8) with usage 3.
			setPrivateKey(keyAlias,pk,pin);
			ini.setProperty(keyAlias, PROP_TYPE, TYPE_CRED_KEYS);
			ini.setProperty(keyAlias, PROP_USE, ""+3);
		} catch (Exception ex) {	
			if (debug) Trace.print(ex);
			throw new CapiException("Error setting cred property",10040);
		}
		
		//put cert
		if (debug) Trace.print("[SoftToken]pkcs12 instcert...");
		try {
			// 0xc: credential with key (8) or with certificate (4)
			if ((getObjectType(keyAlias) & 0xc)<=0)//se la chiave è assente
				throw new CapiException("Alias is not a credential",10021);
			else {
				// getPublicKey unwraps the key just stored under this.pin, so the certificate is
				// accepted only if its public key matches that key.
				PublicKey pubKey=getPublicKey(keyAlias);
				PublicKey pkcs12pubKey=cert.getPublicKey();
				if (!pkcs12pubKey.equals(pubKey))
					throw new CapiException("Public key not corresponding",10033);
			}
			try {
				// Switching the type from 8 to 4 keeps the alias a credential, because 4 & 0xc is
				// still non-zero.
				ini.setProperty(keyAlias, PROP_TYPE, TYPE_CRED_CERT);
				byte[] data = cert.getEncoded();
				ini.setProperty(keyAlias, PROP_CERT,data);
			} catch (Exception ex) {	
				if (debug) Trace.print(ex);
				throw new CapiException("Error setting cert property",10040);
			}
			
			SecureRandom rnd = new SecureRandom(); 
			// Draws 130 random bits and writes them in base 32, giving an id of at most 26
			// characters.
			setId(new BigInteger(130,rnd).toString(32));
			
			//aggiunta in tokenTable,attenzione agli errori.
			Token.tokenTable.put(getId(),this);
			if (debug) Trace.print("[SoftToken]pkcs12 instcert ok");
		} catch (CapiException ex0) {
			if (debug) Trace.print("[SoftToken]install cert KO. "+ex0.getMessage());
			throw ex0;
		}
	}

	/**
	 * Null means no session is open; exist and removeObjects refuse to work in that state.
	 */
	private SignedIniFile ini=null;

	
	/**
	 * Only the directory is cleared; an open session's ini and PIN are left as they are.
	 */
	void finalizeLib() {
		path=null;
	}
	
	public SoftToken() {
		
	}
	
	/**
	 * The directory itself serves as the token id, and the call also records it in path.
	 */
	String generateID(String[] args) {
		path = args[0];
	    return path;
	}

	
	/**
	 * The flag is recorded before initialization because the forced fallback inside initializeLib
	 * reads it.
	 */
	void initializeLib(String[] args,boolean softtokensia) throws CapiException {
		this.tokenSoftSia = softtokensia;
		initializeLib(args);
		
	}
	
	
	/**
	 * 0 direcory
	 * 1 se not blank nuovo ellips.tok
	 */
	void initializeLib(String[] args) throws CapiException {
		// args[0] is the token directory and must be present.
		if (args==null || args.length<1 || args[0]==null) {
			throw new CapiException("Wrong args",1001);
		};
		this.path=args[0];	
		String path_nosep = null;
		path_sep=null;
		// Both spellings of the directory are kept. For example, "/tmp/tok" gives "/tmp/tok"
		// without the separator and "/tmp/tok/" with it, and path_sep is the prefix used to build
		// fullPath.
		if (path.endsWith(File.separator)) {
			path_nosep=path.substring(0, path.length()-1);
			path_sep=path;
		} else {
			path_nosep=path;
			path_sep=path+File.separator;
		}
		if (debug) print("path_nosep :"+path_nosep);
		if (debug) print("path_sep   :"+path_sep);
		
		// The directory is accepted if either spelling exists and is a directory.
		if (!exists(path_sep) && !exists(path_nosep))
			throw new CapiException(path+" not exist",12000);
		if (!isDir(path_sep) && !isDir(path_nosep))
			throw new CapiException(path+" is not a directory",12001);
		
		createNew=false;
		// Any non-empty second argument switches to create mode, in which openSession starts an
		// empty token when no file exists yet.
		if (args != null && args.length>1 && args[1]!=null && args[1].length()>0)
			createNew=true;
		
		// The forced call resolves the file name now and leaves fileNameFixed false. The first
		// later fallback(false) therefore resolves it once more before fixing it.
		fallback(true);
		initProviders(this);
		if (debug) print("init softToken");
	}

	
	private String tokenID=null;
	private String hmac=null;
	
	/**
	 * Requires an open session; the check is made on the in-memory store, not on the file.
	 */
	boolean exist(String objectID) throws CapiException {
		if (ini==null)
			throw new CapiException("Session not opened", 10013);
		return ini.containsObject(objectID);
	}
	
	/**
	 * In create mode only the directory has to exist. Otherwise the resolved token file must exist
	 * and be a regular file. Any exception counts as not inserted.
	 */
	boolean isTokenInserted() throws CapiException {
		fallback(false);
		boolean inserted=false;
		try {
			if (createNew) { 
				inserted = exists(path);
			} else {
				inserted = exists(fullPath);
				if (inserted) 
					inserted = isFile(fullPath);
			}
		} catch (Exception ex) {
			if (debug) Trace.print(ex);
		}
		return inserted;
	}

	String getLibName() {
		return null;
	}

	String[] getLibInfo() {
		// Entries 1 and 5 hold the directory and entry 7 holds the currently resolved token file
		// name.
		String[] info = new String[9];
		info[0] = "Software";
		info[1] = path;
		info[2] = "Ellips software Token";
		info[3] = "1.0";
		info[4] = "Example Vendor Ltd";
		info[5] = path;
		info[6] = "Example Vendor Ltd";
		info[7] = fileName;
		info[8] = "Example Vendor Ltd";
		return info;
	}

	String getSerialNumber() throws CapiException {
		return "0";
	}

	/**
	 * The label is read from the header of the token file. Without a session, a throwaway
	 * SignedIniFile is used only to parse that header. The bytes are decoded as ISO-8859-1 and
	 * cached in tokenID.
	 */
	String getLabel() throws CapiException {
		if (!isTokenInserted())
			throw new CapiException("Token not inserted",10011);
		try {
			byte[] buf=null;
			if (ini==null) {
				SignedIniFile ini_dummy=new SignedIniFile("dummyID");
				buf = ini_dummy.loadHeader(fullPath,false);
			} else {
				buf = ini.loadHeader(fullPath,false);
			} 
			tokenID = new String(buf,"ISO8859_1");
			return tokenID; 
		} catch (IniFileException ex) {
			if (debug) Trace.print(ex);
			throw CapiException.convert(ex);
		} catch (Exception ex1) {
			if (debug) Trace.print(ex1);
			throw new CapiException("TokenID cannot be retrieved",12003);
		}
	}

	int getMaxRSAKeyLength() throws CapiException {
		return 4096;
	}

	int getMinRSAKeyLength() throws CapiException {
		return 768;
	}

	int getFreeSpace() throws CapiException {
		return -1;
	}

	
	void openSession(boolean readOnly, String username,int pinType) throws CapiException {
		// The second argument is used as the PIN and pinType is not consulted.
		openSession(readOnly, username);
	}
	
	/**
	 * In create mode with no file, this starts an empty in-memory token with the fixed new-token
	 * ID, and nothing is written until the first store. Otherwise the file is loaded and checked
	 * with the PIN bytes. A wrong PIN maps to 2000, a missing file to 10010 and any other failure
	 * to 12003.
	 */
	void openSession(boolean readOnly, String password) throws CapiException {
		fallback(false);
		this.pin=password;
		//qui deve iniziare la sessione
		if (createNew && !exists(fullPath)) {
			ini = new SignedIniFile(SoftToken.tokenIDnew);
		} else {
			try {
				ini = new SignedIniFile(fullPath,Util.getBytes(password));
			} catch (UnrecoverableKeyException ex) {
				if (debug) Trace.print(ex);
				throw new CapiException("Wrong PIN",2000);
			} catch (FileNotFoundException ex1) {
				if (debug) Trace.print(ex1);
				throw new CapiException("Token not initalized",10010);
			} catch (Exception ex2) {
				if (debug) Trace.print(ex2);
				throw new CapiException("Wrong token format",12003);
			}
		}
	}

	void openSessionAuthPath(boolean supervisorLogin) throws CapiException {
		throw new CapiException("authentication path not supported",1004);
	}

	void openPublicSession() throws CapiException {
		throw new CapiException("openPublicSession not supported",1004);
	}

	/**
	 * Drops the in-memory store and the PIN; unsaved changes are not written.
	 */
	void closeSession() throws CapiException {
		ini=null;
		pin=null;
	}

	/**
	 * A session counts as open only while the token is still present and, outside
	 * create-before-first-save, its header can be read again from disk. Any failure closes the
	 * session.
	 */
	boolean isSessionOpen() throws CapiException {
		if (ini==null)
			return false;
		
		if (!isTokenInserted()) {
			if (debug) print("Token not inserted");
			closeSession();
			return false;
		}
		//	se sono l'inizializzazione non posso fare questo controllo 

		boolean isOpen=true;
		
		//test su ini
		if (createNew && !exists(fullPath)) {
			if (debug) print("create new to check ...");
			isOpen=true; 
		} else {
			try {
				// Re-reading the header with the true flag notices a file that was removed or
				// replaced since the session opened.
				ini.loadHeader(fullPath,true);
			} catch (IniFileException ex) {
				if (debug) Trace.print(ex);
				isOpen=false;
			} catch (Exception ex1) {
				if (debug) Trace.print(ex1);
				isOpen=false;
				if (debug) print("token probably removed ");
			}
		}
				
		if (!isOpen) {
			//reset di tutto
			closeSession();
			return false;
		}
		return true;    
	}

	/**
	 * Data objects are stored base64-encoded; a missing property or an invalid encoding is
	 * reported as 10020.
	 */
	byte[] getData(String objectID) throws CapiException {
		try {
			return Util.base64DecodeStr(ini.getProperty(objectID, PROP_DATA));
		} catch (Exception ex) {
			if (debug) Trace.print(ex);
			throw new CapiException("Alias is not a data object", 10020);
		}
	}

	void setData(String objectID, byte[] data,int mode) throws CapiException {
		// removeObjects applies the create and replace rules for mode; then the whole token is
		// rewritten under the current PIN.
		removeObjects(objectID, mode);
		try {	
			ini.setProperty(objectID, PROP_TYPE, TYPE_DATA);
			ini.setProperty(objectID, PROP_DATA, Util.base64EncodeStr(data));
			ini.store(fullPath,Util.getBytes(pin));
		} catch (Exception ex) {	
			if (debug) Trace.print(ex);
			throw new CapiException("Error writing file", 12004);
		}
	}

	
	public String getCert(String objectID) throws CapiException {
		try {
			// Returns the certificate property as it is stored in the ini, without decoding it.
			return ini.getProperty(objectID, PROP_CERT);
		} catch (Exception ex) {
			if (debug) Trace.print(ex);
			throw new CapiException("Alias is not a cert", 10022);
		}
	}

	void setCert(String objectID,byte[] certBytes, int instanceID,boolean trusted) throws CapiException {
		removeObjects(objectID,instanceID);
		// Parsing through Certificate rejects bytes that are not a certificate before anything is
		// stored; the object is kept as a plain certificate (type 2).
		Certificate c = new Certificate(certBytes);
		try {	
			ini.setProperty(objectID, PROP_TYPE, TYPE_CERT);
			byte[] data = c.getEncoded();
			ini.setProperty(objectID, PROP_CERT,data);
			ini.store(fullPath,Util.getBytes(pin));
		} catch (Exception ex) {	
			if (debug) Trace.print(ex);
			throw new CapiException("Error writing file", 12004);
		}
	}

	void setCert(String objectID, Certificate c, int instanceID,
			byte[] checkSum,boolean trusted) throws CapiException {
	}
	
	void setCkaId(String objectID, String keyid, byte[] checkSum) throws CapiException {
		//non implementato 
	}

	/**
	 * If no session is open, one is opened with the old PIN. Every credential key is rewrapped in
	 * memory and the file is then stored once under the new PIN. If the session was opened here,
	 * it is closed again at the end.
	 */
	void changePIN(String oldPassword, String newPassword) throws CapiException {
		boolean close=false;
		if (!isTokenInserted())
			throw new CapiException("Token not inserted",10011);
		if (isSessionOpen()) {
			close=true;
		} else {
			openSession(false, oldPassword);
		} 
		// 12: credentials with key (8) or with certificate (4)
		String[] keys=listObjects(null, (byte)12);
		try {
			// The file is written only after all keys are rewrapped, so a failure in this loop
			// leaves the file on disk untouched.
			for (int i=0;i<keys.length;i++) {
				recipherPrivateKey(keys[i], oldPassword, newPassword);
			}
			try {	
				ini.store(fullPath,Util.getBytes(newPassword));
			} catch (Exception ex) {	
				if (debug) Trace.print(ex);
				throw new CapiException("Error writing file", 12004);
			}
		} catch (CapiException ex) {
			// Drops the partly rewrapped in-memory keys and reloads the token under the PIN of the
			// session that was open.
			String sessionPin = pin;
			closeSession();
			if (close) {
				try {
					openSession(false, sessionPin);
				} catch (CapiException ex2) {
					if (debug) Trace.print(ex2);
				}
			}
			throw ex;
		}
		// The PIN is updated only after a successful store, so later stores and key unwrapping use
		// the new PIN.
		pin=newPassword;
		// A session the caller already had stays open under the new PIN; one opened here is
		// closed.
		if (!close) {
			closeSession();
		}
	}
	

	void changePUK(String oldPuk, String newPuk) throws CapiException {
		throw new CapiException("Change PUK not supported", 1004);
	}
	
	
	void unblockPIN(String password, String puk) throws CapiException {
		throw new CapiException("Unblock not supported", 1004);
	}

	
	boolean canImport() { return true;}
	
	
	boolean canExport(String keyAlias) { 
		return true;
	}
	
	int canUnblock() {
		return 0;
	}
	
	/**
	 * The session PIN; it both wraps and unwraps stored keys and serves as the password for every
	 * store.
	 */
	private String pin=null;
	void genKeyPair(String objectID, int use,int length,int instanceID) throws CapiException {
		removeObjects(objectID,instanceID);
		// PureSWKey creates an RSA key of the requested length wrapped under the PIN. No keyclass
		// property is written, and getPrivateKey treats a missing keyclass as PureSWKey.
		PureSWKey key = new PureSWKey(objectID, pin, length);
		byte[] pkcs8 = key.getEncoded();
		try {	
			ini.setProperty(objectID, PROP_TYPE, TYPE_CRED_KEYS);
			ini.setProperty(objectID, PROP_USE,Integer.toString(use));
			ini.setProperty(objectID, PROP_KEYS,Util.base64EncodeStr(pkcs8));
			ini.store(fullPath,Util.getBytes(pin));
		} catch (Exception ex) {	
			if (debug) Trace.print(ex);
			throw new CapiException("Error writing file", 12004);
		}
	}
	
	/**
	 * Mode 3 selects raw RSA without padding and other modes select PKCS#1 padding; the key is
	 * initialised with operation code 1 and mode is passed on to doFinal. A CapiException passes
	 * through unchanged; any other failure becomes 3010.
	 */
	byte[] doSign(byte[] hexByte, String keyAlias,int mode) throws CapiException {
		if (debug) print("doSign alias="+keyAlias);
		try {
			AbstractSWKey sk = (AbstractSWKey)getPrivateKey(keyAlias, pin);
			if (debug) print("signing RSA LENGTH: in="+hexByte.length);
			if (debug) print("hash  : "+new String(Hex.encode(hexByte)));
			if (mode==3)
				sk.init("RSA/ECB/NoPadding", 1);
			else
				sk.init("RSA/ECB/PKCS1Padding", 1);
			byte[] result = sk.doFinal(hexByte, mode);
			if (debug) print("result: "+new String(Hex.encode(result)));
			return result;
		} catch (CapiException ex) {
			throw ex;
		} catch (Exception ex) {
			if (debug) Trace.print(ex);
			throw new CapiException("Invalid signature",3010);
		}
	}

	/**
	 * Mode 4 selects raw RSA without padding and other modes select PKCS#1 padding, with operation
	 * code 2 instead of the 1 used by doSign.
	 */
	byte[] doDecrypt(byte[] cryptoBuffer, String decryptAlias,int mode) throws CapiException {
		if (debug) print("doDecrypt alias="+decryptAlias);
		try {
			AbstractSWKey sk = (AbstractSWKey)getPrivateKey(decryptAlias, pin);
			if (debug) print("RSA LENGTH: in="+cryptoBuffer.length);
			if (debug) print("digest: "+new String(Hex.encode(cryptoBuffer)));
			if (mode==4)
				sk.init("RSA/ECB/NoPadding", 2);
			else
				sk.init("RSA/ECB/PKCS1Padding", 2);
			byte[] result = sk.doFinal(cryptoBuffer, mode);
			if (debug) print("result length: "+result.length);
			return result;
		} catch (CapiException ex) {
			throw ex;
		} catch (Exception ex) {
			if (debug) Trace.print(ex);
			throw new CapiException("Invalid signature",3010);
		}
	}
	
	private static final String PROP_DATA = "data";  //base64
	private static final String PROP_CERT = "certificate";
	private static final String PROP_KEYS = "keys"; //base64 (con protezione)
	private static final String PROP_KEY_CLASS= "keyclass"; // class name of the stored key
	/**
	 * getObjectType reads this same property under the literal "class".
	 */
	private static final String PROP_TYPE="class"; //class object (data, cert, ...)
	private static final String PROP_USE="usage"; //key usage
	
	/**
	 * Values are decimal strings of single bits so that getObjectType results can be combined with
	 * masks.
	 */
	private static final String TYPE_DATA="1";
	private static final String TYPE_CERT="2";
	private static final String TYPE_CRED_CERT="4";
	private static final String TYPE_CRED_KEYS="8";

	/**
	 * Keeps the ids whose type shares at least one bit with type and, when str is non-null, that
	 * contain str. For example, with a(8), b(2), c(4), type 12 and str null, the result is [a, c]
	 * in stored order. An object whose class cannot be read makes the whole call fail with 1003.
	 */
	public String[] listObjects(String str, byte type) throws CapiException {
		try {
			String[] ids = ini.getObjectList2();
			if (ids == null)
				return new String[0];
			
			String[] buf = new String[ids.length];
			int pos=0;
			for (int i=0;i<ids.length;i++) {
				int objectType = getObjectType(ids[i]);
				if ((objectType & type)!=0) {		
					if (str==null || ids[i].indexOf(str)>=0) {
						buf[pos++]=ids[i];
					}
				}
			}
			
			if (pos==0)
				return new String[0];
			
			String[] ids2 = new String[pos];
			for (int i=0;i<pos;i++) 
				ids2[i]=buf[i];
			
			return ids2;
		} catch (Exception ex) {
			if (debug) Trace.print(ex);
			throw new CapiException("internal error",1003);
		}
	}

	void deleteObject(String objectID) throws CapiException {
		try {
			// The file is rewritten only when something was actually removed.
			if (ini.removeObject(objectID)) {
				ini.store(fullPath,Util.getBytes(pin));
			}
		} catch (Exception ex) {	
			if (debug) Trace.print(ex);
			throw new CapiException("Error writing file",12004);
		}
	}

	byte getObjectType(String alias) throws CapiException {
		try {
			// The class value is parsed as an int and narrowed to a byte; a missing or non-numeric
			// value yields 10023.
			return (byte)(Integer.valueOf(ini.getProperty(alias,"class")).intValue());
		} catch (Exception ex) {
			if (debug) Trace.print(ex);
			throw new CapiException("Wrong alias",10023);
		}
	}

	int getObjectSize(String objectID) throws CapiException {
		return -1;
	}

	String getObjectID(String alias) throws CapiException {
		return null;
	}
	
	
	public PrivateKey getPrivateKey(String keyAlias) throws CapiException {
		return getPrivateKey(keyAlias, pin);
	}
	
	/**
	 * With no keyclass, or the PureSWKey class name, the key is rebuilt as PureSWKey from the
	 * encoded bytes and the PIN. Otherwise the named class is loaded through the context class
	 * loader without initialisation, created with its no-argument constructor, and given the
	 * alias, bytes and PIN. setCryptoDev links the key back to this token, and every failure
	 * becomes 10021.
	 */
	PrivateKey getPrivateKey(String keyAlias, String pin) throws CapiException {
		AbstractSWKey j2sk = null;
		try {
			byte[] encoded = Util.base64DecodeStr(ini.getProperty(keyAlias, PROP_KEYS));
			String className = ini.getProperty(keyAlias, PROP_KEY_CLASS);
			if (debug) print("[getPrivateKey] keyclass is: "+className);
			if (className==null || className.compareTo("it.sellatec.ellips.capi.PureSWKey")==0) {
				if (debug) print("[getPrivateKey] PureSWKey ... TokenSpi.fromPKCS8");
				j2sk = new PureSWKey(keyAlias, pin,encoded);
			} else {
				if (debug) print("[getPrivateKey] AbstractSWKey");
				j2sk = (AbstractSWKey)Class.forName(className, false,
						Thread.currentThread().getContextClassLoader()).newInstance();
				j2sk.setAlias(keyAlias);
				j2sk.setEncoded(encoded);
				j2sk.setPin(pin);
			}
			j2sk.setCryptoDev(this);
			return j2sk; 
		} catch (Exception ex) {
			if (debug) Trace.print(ex);
			throw new CapiException("Error getting key",10021);
		} 
	}
	
	/**
	 * A PureSWKey is unwrapped with the old PIN and rebuilt around its inner key under the new
	 * PIN. Other key classes receive the old PIN, then changePIN when they are A1ServerKey, then
	 * the new PIN, and getEncoded yields their new form. Results are only written into ini;
	 * changePIN stores them.
	 */
	void recipherPrivateKey(String keyAlias, String oldPin, String newPin) throws CapiException {
		AbstractSWKey j2sk = null;
		try {
			byte[] encoded = Util.base64DecodeStr(ini.getProperty(keyAlias, PROP_KEYS));
			String className = ini.getProperty(keyAlias, PROP_KEY_CLASS);
			if (debug) print("[recipherPrivateKey] keyclass is: "+className);
			if (className==null || className.compareTo("it.sellatec.ellips.capi.PureSWKey")==0) {
				if (debug) print("[recipherPrivateKey] PureSWKey ... TokenSpi.fromPKCS8");
				if (debug) print("keys for "+keyAlias);
				PureSWKey tk = new PureSWKey(keyAlias, oldPin,encoded);
				tk.setCryptoDev(this);
				j2sk = new PureSWKey(keyAlias, newPin,tk.getPrivateKeySpi());
				j2sk.setCryptoDev(this);
			} else {
				if (debug) print("[recipherPrivateKey] AbstractSWKey");
				j2sk = (AbstractSWKey)Class.forName(className, false,
						Thread.currentThread().getContextClassLoader()).newInstance();
				j2sk.setAlias(keyAlias);
				j2sk.setEncoded(encoded);
				j2sk.setPin(oldPin);
				j2sk.setCryptoDev(this);
				j2sk.setCryptoDev(this);
				if (j2sk instanceof A1ServerKey) {
					((A1ServerKey)j2sk).changePIN(newPin);
				}
				j2sk.setPin(newPin);
			}
			byte[] sk = j2sk.getEncoded();
			if (sk == null)
				print("[recipherPrivateKey] sk is null");	
			else
				print("[setPrivateKey] sk is not null");
			print("[recipherPrivateKey][ini.setProperty] alias:"+keyAlias+" keyclass:"+j2sk.getClass().getName());
			ini.setProperty(keyAlias, PROP_KEY_CLASS, j2sk.getClass().getName());
			print("[ini.setProperty] alias:"+keyAlias+" keys: ***");
			ini.setProperty(keyAlias, PROP_KEYS, Util.base64EncodeStr(sk));
		} catch (Exception ex) {
			if (debug) Trace.print(ex);
			throw new CapiException("Error getting key",10021);
		} 
	}
	
	
	/**
	 * Returns the bare RSA private key by unwrapping the PKCS#8 bytes with the PIN through
	 * fromPKCS8; expCred exports keys this way.
	 */
	PrivateKey getPrivateKeySpi(String keyAlias, String pin) throws CapiException {
		byte[] pkcs8 =null;
		try {
			pkcs8 = Util.base64DecodeStr(ini.getProperty(keyAlias, PROP_KEYS));
			PKCS8EncodedKeySpec ks = fromPKCS8(pkcs8, pin);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			return kf.generatePrivate(ks);
		} catch (CapiException ex) {
			if (debug) Trace.print(ex);
			throw ex;
		} catch (Exception ex) {
			if (debug) Trace.print(ex);
			throw new CapiException("Error getting key",10021);
		} 
	}
	
	void instCert(String certID, Certificate c,
			boolean checkUsage,boolean trusted ) throws CapiException {		
		//non c'è bisogno di check id,
		if ((getObjectType(certID) & 0xc)>0) {
			PublicKey pubKey=getPublicKey(certID);
			if (!c.getPublicKey().equals(pubKey))
				throw new CapiException("Public key not corresponding",10033);
			if (checkUsage && !checkKeyUsage(getKeyUsage(certID,true), c.getKeyUsageBits())) {
				throw new CapiException("Key usage not corresponding",10037);
			}
		} else {
			throw new CapiException("Alias is not a credential",10021);
		}

		try {	
			// A successful install turns the credential into type 4 and rewrites the file.
			ini.setProperty(certID, PROP_TYPE, TYPE_CRED_CERT);
			ini.setProperty(certID, PROP_CERT,c.getEncoded());
			ini.store(fullPath,Util.getBytes(pin));
		} catch (Exception ex) {	
			if (debug) Trace.print(ex);
			throw new CapiException("Error writing file", 12004);
		}
	}
	
	
	String impCred(String keyAlias,PrivateKey k,int use, int instanceID) throws CapiException {
		// The key is wrapped and placed in ini before the type and usage are set; all three reach
		// disk in the single store below.
		removeObjects(keyAlias,instanceID);
		setPrivateKey(keyAlias,k,pin);
		try {	
			ini.setProperty(keyAlias, PROP_TYPE, TYPE_CRED_KEYS);
			ini.setProperty(keyAlias, PROP_USE,Integer.toString(use));	
			ini.store(fullPath,Util.getBytes(pin));
		} catch (Exception ex) {	
			if (debug) Trace.print(ex);
			throw new CapiException("Error writing file", 12004);
		}
		return keyAlias;
	}
	
	PrivateKey expCred(String keyAlias) throws CapiException {
		return getPrivateKeySpi(keyAlias, pin);
	}
	
	/**
	 * Set by initializeLib from its optional second argument; it changes how fallback,
	 * isTokenInserted, openSession and isSessionOpen treat a missing file.
	 */
	private boolean createNew=false;
	

	private String fileName="Ellips.tok";
	private String path_sep=null; //path con il separatore
	private String fullPath=null;
	/**
	 * A non-forced call resolves the name only the first time it runs; a forced call always
	 * resolves it. Outside create mode the default file wins if it exists, then the alternate one.
	 * For example, with only the alternate file present and the flag off, fullPath ends with the
	 * alternate name.
	 */
	private void fallback(boolean force) {
		if (debug) print("trying fallback "+force);
		if (force)
			fileNameFixed=false;
		else {
			if (fileNameFixed)
				return;
			else fileNameFixed=true;
		}
		
		fileName="Ellips.tok";
		fullPath=path_sep+fileName;

		
		// In create mode the name depends only on tokenSoftSia, without looking at the disk.
		if (createNew) {
			if (tokenSoftSia) {
				fileName="SIAsecure.tok";
				fullPath=path_sep+fileName;
			}
			
			return;
		}

		
		if (exists(fullPath) && isFile(fullPath)) {
			return;
		}

		
		fileName="SIAsecure.tok";
		fullPath=path_sep+fileName;

		if (exists(fullPath) && isFile(fullPath)) {
			return;
		}
		
		// When neither file exists, the flag decides the name, so isTokenInserted reports false
		// until that file appears.
		if (tokenSoftSia)
			fileName="SIAsecure.tok";
		else 
			fileName="Ellips.tok";
		fullPath=path_sep+fileName;
		
		if (debug) print("path full  :"+fullPath);
	}

	
	/**
	 * Returns false on any exception instead of propagating it.
	 */
	private boolean exists(String path) {
		try {
			File file = new File(path);
			if (debug) print("exists? "+file.getAbsolutePath());
			
			return file.exists();
		} catch (Exception ex) {
			if (debug) Trace.print(ex);
			return false;
		}
	}
	
	private boolean isDir(String path) {
		try {
			File file = new File(path); 
			// The canonical path is computed only for tracing; an exception from it, like any
			// other, makes the method return false.
			if (debug) print("canonical dir:"+file.getCanonicalPath());
			return file.isDirectory();
		} catch (Exception ex) {
			if (debug) Trace.print(ex);
			return false;
		}
	}
	
	private boolean isFile(String path) {
		try {
			File file = new File(path); 
			if (debug) print("canonical file:"+file.getCanonicalPath());
			return file.isFile();
		} catch (Exception ex) {
			if (debug) Trace.print(ex);
			return false;
		}
	}
	
	
	/**
	 * Keys that are already AbstractSWKey keep their own encoding. Any other key is wrapped in a
	 * PureSWKey and encoded through getForcedEncoded with the PIN. Both the class name and the
	 * base64 bytes go into ini in memory only.
	 */
	private void setPrivateKey(String alias, PrivateKey k,String pin) throws CapiException {
		try {
			AbstractSWKey sk = null;
			if (k instanceof AbstractSWKey) {
				print("[setPrivateKey] key instanceof AbstractSWKey");
				sk = (AbstractSWKey)k;
			} else {
				print("[setPrivateKey] key instanceof PureSWKey");
				sk = new PureSWKey(alias,pin,k); //in realta viene incapsulata
			}
			sk.setCryptoDev(this);
		
			byte[] encoded = null;
			if (k instanceof AbstractSWKey) {
				print("[setPrivateKey] AbstractSWKey.getEncoded()");
				encoded = sk.getEncoded();
			} else {
				print("[setPrivateKey] PureSWKey.getForcedEncoded()");
				encoded = sk.getForcedEncoded(pin);
			}

			print("[ini.setProperty] alias:"+alias+" keyclass:"+sk.getClass().getName());
			ini.setProperty(alias, PROP_KEY_CLASS, sk.getClass().getName());
			
			print("[ini.setProperty] alias:"+alias+" keys: ***");
			ini.setProperty(alias, PROP_KEYS, Util.base64EncodeStr(encoded));
		} catch (Exception ex) {	
			if (debug) Trace.print(ex);
			throw new CapiException("Error writing file", 12004);
		}
	}

	/**
	 * The length comes from the public key's modulus. For example, 2047 bits gives (2047+255)/256
	 * = 8, then 8×256 = 2048, and 1025 bits gives 1280.
	 */
	int getKeyLength(String objectID) throws CapiException {
		try {
			RSAKey publicKey = (RSAKey)getPublicKey(objectID);
			int bits0 = publicKey.getModulus().bitLength();
			// rounded up to a multiple of 256 bits
			int bits = (((bits0+255)/256)*256);
			if (debug) print("getKeyLength alias="+objectID+" value="+bits0+" ->"+bits); 
			return bits;
		} catch (CapiException ex) {
			if (debug) Trace.print(ex);
			throw ex;
		} catch (Exception ex1) {
			if (debug) Trace.print(ex1);
			throw new CapiException("Internal error",10040);
		}
	}
	
	/**
	 * The public key is taken from the stored private key, so this needs the session PIN to unwrap
	 * it.
	 */
	PublicKey getPublicKey(String keyID) throws CapiException {
		try {
			return ((AbstractSWKey)getPrivateKey(keyID,pin)).getPublicKey();
		} catch (Exception ex) {	
			if (debug) Trace.print(ex);
			throw new CapiException("Error getting key",10021);
		}
	}
	
	int getKeyUsage(String objectID, boolean instance) throws CapiException {
		try {
			// Usage is stored as a decimal string; a missing value is reported as 10021.
			return Integer.parseInt(ini.getProperty(objectID, PROP_USE));	
		} catch (Exception ex) {	
			if (debug) Trace.print(ex);
			throw new CapiException("Not a credential",10021);
		}
	}
	
	/**
	 * With instanceID 0 an existing object is an error, 2 is always rejected, and any other value
	 * replaces the object by removing it. The removal is only in memory; callers store afterwards.
	 */
	private void removeObjects(String objectID, int instanceID) throws CapiException {
		if (ini==null) {
			throw new CapiException("Session not opened", 10013);
		}
	
		if (instanceID==0x2) {
			throw new CapiException("Unsupported multiple mode on token software", 10034);
		}
		
		if (ini.containsObject(objectID) && instanceID==0x0) {
			throw new CapiException("Object already exist",10024);
		} 
		
		ini.removeObject(objectID);
	}

	
	void renameObject(String oldKey, String newKey, int instanceID) throws CapiException {
		// The old alias must exist, and the new alias follows the same create and replace rules as
		// a fresh object.
		if (!ini.containsObject(oldKey))
			throw new CapiException("Object not found", 10023);

		removeObjects(newKey, instanceID);

		try {	
			// The file is stored only when the rename reports a change.
			if (ini.renameObject(oldKey, newKey))
				ini.store(fullPath,Util.getBytes(pin));
		} catch (Exception ex) {	
			if (debug) Trace.print(ex);
			throw new CapiException("Error writing file", 12004);
		}
	}
	
	
	/**
	 * Together with getMinPINLen this gives an accepted PIN length of 8 to 80.
	 */
	int getMaxPINLen() throws CapiException {
		return 80;
	}
	
	int getMinPINLen() throws CapiException {
		return 8;
	}

	void print(String str) {
		// Adds the class tag to every trace line; most callers check debug before calling.
		Trace.print("[SoftToken]"+str);
	}

}
