package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.CertificateExpiredException;
import it.sellatec.ellips.capi.core.CertificateNotYetValidException;
import it.sellatec.ellips.capi.core.KnownP11LibraryInfo;
import it.sellatec.ellips.capi.core.KnownSmartcardInfo;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenHelper;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.util.ATR;
import it.sellatec.ellips.util.ATRException;
import it.sellatec.ellips.util.java6.PCSC6;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.slf4j.Logger;

/**
 * Manages a smartcard/cryptographic token.
 * 
 */

public class Token {
	
	private static Logger logger = Trace.getLogger("Token");
	/**
	 * 0 until the first destroy(). After that it holds the time at which the last finalizeLib
	 * returned.
	 */
	private static long TlastDestroyTM = 0L;

	/**
	 * Per instance, unlike tk. Passed to initializeLib by init.
	 */
	private boolean tokenSoftSia = false;
	
	private  String customizedSlot=null;

	/**
	 * Initizalizes the underlying software (library) allowing the use of the smartcard/token
	 * as a SoftToken.
	 * 
	 * @param tokenType ignored, the token is always initialized as SoftToken
	 * @param param the token parameters
	 * @param ist SoftToken or SIA Card ?
	 * 
	 * @throws CapiException
	 */
	public final void init(String tokenType, String[] param, boolean ist) throws CapiException {
		// Must be set before the call below, because init passes isTokenSoftSia() to
		// initializeLib. tokenType is not used; the type is always SoftToken.
		tokenSoftSia = ist;
		init("SoftToken", param);
	}
	/**
	 * Initizalizes the underlying software (library) allowing the use of the smartcard/token 
	 * 
	 * @param tokenType the type of the token (e.g. PKCS11Token)
	 * @param param the token parameters; for PKCS11Token the fourth one, if present,
	 *        is the time to wait (in ms) before the initialization
	 *        
	 * @throws CapiException if an error occurs.
	 */		
	public final void init(String tokenType, String[] param) throws CapiException {
		logger.debug("init");

		if (tokenType == null) {
			throw new CapiException("Null parameters", 1001);
		} else {
			if (tokenType.equals("PKCS11Token")) {
				logger.debug("parsing Token PKCS11...");

				// Default pre-init pause of 5000 ms. tryInit() passes the library's
				// "lib.N.timeout" entry as param[3], which replaces it. A value Long.parseLong
				// rejects leaves the 5000 ms in place.
				long waitms = 5000; // initial sleep in ms
				// wait only if param[3] exists and use it as waiting time

				try {
					if (param != null && param.length > 3 && param[3] != null) {
						long waitms_args = Long.parseLong(param[3]);
						waitms = waitms_args;
					}
				} catch (NumberFormatException e) {
					logger.debug(null, e);
				}

				// if I made a destroy and alias's tab hasn't been destroyed yet
				if (TlastDestroyTM != 0L) {
					long elapsed = (System.currentTimeMillis() - TlastDestroyTM);

					logger.debug("elapsed after last destroy: " + elapsed + " ms");

					// A negative elapsed time, when the system clock was set back, falls to the
					// full waitms sleep below.
					if (elapsed >= 0L) {
						if (waitms > elapsed) {
							waitms = waitms - elapsed;

							// An interrupt only cuts the pause short. init carries on, and the
							// interrupt status is not restored.
							try {
								logger.debug("SLEEP start");
								Thread.sleep(waitms);
								logger.debug("SLEEP stop");
								logger.debug("slept: " + waitms + " ms");
							} catch (InterruptedException e) {
							}
						} else {
							// Reached when at least waitms has passed since destroy(). The full
							// waitms is slept here as well.
							try {
								logger.debug("SLEEP start");
								Thread.sleep(waitms);
								logger.debug("SLEEP stop");
							} catch (InterruptedException e) {
							}
						}
					} else {
						try {
							logger.debug("SLEEP start");
							Thread.sleep(waitms);
							logger.debug("SLEEP stop");
						} catch (InterruptedException e) {
						}
					}
				} else {
					try {
						Thread.sleep(waitms);
						logger.debug("first time slept: " + waitms + " ms");
					} catch (InterruptedException e) {
					}
				}

				// Up to 20 polls of 100 ms, so about 2 s at most, waiting for the shared tk to be
				// cleared by a concurrent destroy(). If it is still set, the check under tksem
				// below fails with 10002.
				for (int i = 0; i < 20; i++) {
					if (tk == null) {
						break;
					}

					try {
						logger.debug("loop " + i + ": waiting tk null for 100ms");
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		// tksem serializes init and destroy across all Token instances, since tk and tokenTable
		// are static.
		synchronized(tksem) {
			if (tk != null) {
				// caso PKCS11 con doppio init
				throw new CapiException("Token already initialized", 10002);
			}

			tk = TokenHelper.initToken(tokenType, param);

			// The table key is the TokenSpi class name plus its generateID(param). Two inits whose
			// parameters give the same id map to one entry.
			String id = tk.getClass().getName() + ":" +
					tk.generateID(param);

			if (tokenTable.containsKey(id)) {
				logger.debug("Token cached with id:" + id);
				// tk is pointed at the cached instance before 10002 is thrown, so later calls work
				// on that instance.
				tk=(TokenSpi) tokenTable.get(id);
				throw new CapiException(
						"Token already initialized", 10002);
			}

			tk.setId(id);

			logger.debug("Token loaded, now initializing...");
			try {
				// The token enters tokenTable only after initializeLib succeeds. On failure tk is
				// reset to null, so a later init is not refused with 10002.
				tk.initializeLib(param,isTokenSoftSia());
				tokenTable.put(tk.getId(), tk); // first time in table
				logger.debug("Token initialized");
			} catch (CapiException e) { // generic init exception
				logger.debug("Token NOT initialized");
				logger.debug(null,e);
				tk = null;
				throw e;
			}
		}
	}
	/**
	 * Closes the library used to manage the smartcard/token freeing the resources allocated by init.
	 * 
	 * @throws CapiException if an error occurs
	 */	
	public final void destroy() throws CapiException {
		synchronized(tksem) {
			logger.debug("destroy");

			// A slot chosen with setSlot() lasts only until destroy. It is cleared even when no
			// token is loaded.
			customizedSlot = null;

			if (tk != null) {
				// Removed from the table before finalizeLib, so getTokenSpi() stops returning it
				// even if finalizeLib throws (tk then stays set).
				tokenTable.remove(tk.getId());
				TlastDestroyTM = System.currentTimeMillis();
				logger.debug("finalize starting at TlastDestroyTM: " + TlastDestroyTM + " ms");
				tk.finalizeLib();
				tk = null;
				// Stamped again after finalizeLib, so the next init measures its pause from the
				// end of finalization, not its start.
				TlastDestroyTM = System.currentTimeMillis();
				logger.debug("finalize ok at TlastDestroyTM: " + TlastDestroyTM + " ms");
			}
		}
	}

	/**
	 * Returns information about the currently open smartcard/cryptographic library.
	 */	
	public final String[] getInfo() throws CapiException {
		logger.debug("getInfo");

		if (tk == null) {
			throw new CapiException("Token not initalized", 10003);
		}

		return tk.getLibInfo();
	}

	/** 
	 * Opens a session with the smartcard/cryptographic token.
	 * 
	 * @param PIN the PIN of the token
	 * 
	 * @throws CapiException if an error occurs
	 */	
	public final void login(String PIN) throws CapiException {
		logger.debug("login");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (PIN == null) {
			throw new CapiException("Null parameters", 1001);
		}

		tk.openSession(false,PIN);

		logger.debug("login OK");
	}
	
	/** 
	 * Opens a session with the smartcard/cryptographic token on the given slot.
	 * 
	 * @param slot the slot of the token
	 * @param PIN the PIN of the token
	 * 
	 * @throws CapiException if an error occurs
	 */	
	public final void login(int slot,String PIN) throws CapiException {
		logger.debug("slot - login");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (PIN == null) {
			throw new CapiException("Null parameters", 1001);
		}

		tk.openSession(false,PIN,slot);

		logger.debug("login OK");
	}
	
	/** 
	 * Opens a public session with the smartcard/cryptographic token.
	 * 
	 * @throws CapiException if an error occurs
	 */	
	public final void openPublicSession() throws CapiException {
		logger.debug("openPublicSession");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		tk.openPublicSession();

		logger.debug("openPublicSession OK");
	}

	/** 
	 * Opens a session with the smartcard/cryptographic token using the token's
	 * authentication path.
	 * 
	 * @throws CapiException if an error occurs
	 */	
	public final void login() throws CapiException {
		logger.debug("login");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		tk.openSessionAuthPath(false);

		logger.debug("login OK");
	}
	/** 
	 * Close the session with the smartcard/cryptographic token.
	 * 
	 * @throws CapiException if an error occurs
	 */	
	public final void logout() throws CapiException {
		logger.debug("logout");
		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		tk.closeSession();
	}
	/** 
	 * Returns true if a session is open with the smartcard/cryptographic token, false otherwise.
	 * 
	 * @throws CapiException if an error occurs
	 */	
	public final boolean isLogged() throws CapiException {
		logger.debug("isLogged");
		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		return tk.isSessionOpen();
	}

	/** 
	 * Returns true if the token is inserted, false otherwise.
	 * 
	 * @throws CapiException if an error occurs
	 */	
	public final boolean isAvailable() throws CapiException {
		logger.debug("isAvailable");
		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}
		
		return tk.isTokenInserted();
	}

	/** 
	 * Returns the label of the smartcard/cryptographic token. 
	 * 
	 */	
	public final String getLabel() throws CapiException {
		logger.debug("getLabel");
		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		return tk.getLabel();
	}
	/**
	 * Returns the serial number of the smartcard/cryptographic token.
	 * 
	 * @throws CapiException if an error occurs
	 */	
	public final String getSerialNumber() throws CapiException {
		logger.debug("getSerialNumber");
		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		return tk.getSerialNumber();
	}
	/**
	 * Returns the maximum size of a RSA key supported by the smartcard/cryptographic token(in bits)
	 * 
	 * @throws CapiException if an error occurs
	 */	
	public final int getMaxRSAKeyLength() throws CapiException {
		logger.debug("getMaxRSAKeyLength");
		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}
		int mkeylen= tk.getMaxRSAKeyLength();

		logger.debug("MaxRSAKeyLength is: " + mkeylen); 
		return mkeylen;
	}
	/**
	 * Changes the PUK (Unblock PIN) of the smartcard/cryptographic token
	 * 
	 * @throws CapiException if an error occurs
	 */	
	public final void changePUK(String oldPin, String newPin) throws CapiException {
		logger.debug("changePUK");
		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (oldPin == null || newPin == null) {
			throw new CapiException("Null parameters", 1001);
		}

		// Operations that change the token lock the shared tk, so calls through different Token
		// objects do not interleave.
		synchronized(tk) {
			tk.changePUK(oldPin, newPin);
		}

		logger.debug("changePUK OK");
	}

	/**
	 * Changes the PIN of the smartcard/cryptographic token
	 * 
	 * @throws CapiException if an error occurs
	 */	
	public final void changePIN(String oldPin, String newPin) throws CapiException {
		logger.debug("changePIN");
		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (oldPin == null || newPin == null) {
			throw new CapiException("Null parameters", 1001);
		}

		synchronized(tk) {
			tk.changePIN(oldPin, newPin);
		}

		logger.debug("changePIN OK");
	}

	/**
	 * Loads data stored on the smartcard/cryptographic token.
	 * 
	 * @throws CapiException if an error occurs
	 */	
	public final byte[] getData(String alias) throws CapiException {
		logger.debug("getData (alias= " + alias + ")");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (alias == null) {
			throw new CapiException("Null parameters", 1001);
		}

		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}

		return tk.getData(alias);
	}

	/**
	 * Saves data on the smartcard/cryptographic token. 
	 * 
	 * @throws CapiException if an error occurs
	 */	
	public final void setData(String alias, byte[] data, int mode) throws CapiException {
		logger.debug("setData (alias= " + alias + ")");
		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		// Unlike getData, an empty alias is refused here.
		if (data == null || alias == null || alias.length() == 0) {
			throw new CapiException("Null parameters", 1001);
		}

		checkRange("mode", mode, 0, 2);

		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}

		synchronized(tk) {
			tk.setData(alias, data, mode);
		}
	}

	/**
	 * Update CKA_ID var of an opbects of the smartcard/cryptographic token. Use with care.
	 * 
	 * @throws CapiException if an error occurs
	 */	
	public final void setCkaId(String label, String newLabel, byte[] newId) throws CapiException {
		logger.debug("setCkaId (alias= " + label + ")");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (label == null || newLabel == null || newId==null) {
			throw new CapiException("Null parameters", 1001);
		}

		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}

		synchronized(tk) {
			tk.setCkaId(label, newLabel, newId);
		}
	}

	/**
	 * Returns the certificate with specified alias, stored on the smartcard/cryptographic token. 
	 * 
	 * @param alias the alias of the certificate stored on the smartcard/cryptographic token.
	 * 
	 * @throws CapiException if an error occurs. 
	 */	
	public final String getCertificate(String alias) throws CapiException {
		logger.debug("getCertificate (alias= " + alias + ")");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (alias == null) {
			throw new CapiException("Null parameters", 1001);
		}

		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}

		return tk.getCert(alias);
	}
	/**
	 * 
	 * Set a certificate on the smartcard/cryptographic token
	 * 
	 * @throws CapiException if an error occurs
	 */	
	public final void setCertificate(String alias, byte[] cert, int mode) throws CapiException {
		setCertificate(alias, cert, mode, false);
	}

	/**
	 * 
	 * Set a certificate on the smartcard/cryptographic token
	 * 
	 * @throws CapiException if an error occurs
	 */	
	public final void setCertificate(String alias, byte[] cert, int mode, boolean ckapriv) throws CapiException {
		logger.debug("setCertificate (alias= " + alias + ")");
		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (alias == null || alias.length() == 0 || cert == null) {
			throw new CapiException("Null parameters", 1001);
		}

		checkRange("mode", mode, 0, 2);

		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}

		synchronized(tk) {
			tk.setCert(alias, cert, mode, ckapriv);
		}
	}

	/**
	 * 
	 * Set a certificate on the smartcard/cryptographic token
	 * 
	 * @throws CapiException if an error occurs
	 */	
	public void setCert(String alias, Certificate x509cert, int mode, byte[] ckaid, boolean ckapriv) throws CapiException {
		logger.debug("setCertificate (alias= " + alias + ")");
		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (alias == null || alias.length() == 0 || x509cert == null) {
			throw new CapiException("Null parameters", 1001);
		}

		checkRange("mode", mode, 0, 2);

		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}

		synchronized(tk) {
			tk.setCert(alias, x509cert, mode, ckaid, ckapriv);
		}
	}
	
	/** 	
	 * Generates a RSA key pair on the smartcard/cryptographic token. 
	 * 
	 * @param alias the alias of the key pair on the token
	 * @param usage the key usage (1 to 3)
	 * @param len the key length in bits
	 * @param mode the protection mode (0 to 2)
	 * 
	 * @throws CapiException if an error occurs. 
	 */	
	public final void generateRSAKeyPair(String alias, int usage, int len , int mode) 
	throws CapiException {
		logger.debug("generateRSAKeyPair (alias= " + alias + ")");
		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (alias == null || alias.length() == 0) {
			throw new CapiException("Null parameters", 1001);
		}

		checkRange("mode", mode, 0, 2);
		checkRange("usage", usage, 1, 3);

		checkRSAKeyLen(len);


		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}
		
		synchronized(tk) {
			int bitLength=0;
			int attempt = 0;
			boolean keyLengthKO = false;
			// Up to 5 generations. Each pair whose modulus length differs from len is deleted
			// before the next try. Example: len 2048 and five 2047-bit moduli end in 10031 "(2047
			// <> 2048)".
			do {
				tk.genKeyPair(alias, usage, len, mode);
				//verify length
				try {
					// The public key is re-read and parsed through the standard RSA KeyFactory to
					// measure the modulus actually produced, which is compared with len.
					RSAPublicKey pu = (RSAPublicKey)KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(tk.getPublicKey(alias).getEncoded()));
					bitLength = pu.getModulus().bitLength();
					if (bitLength==len) {
						keyLengthKO=false;
						logger.debug(alias + ": keypair length ok (" + bitLength + " bit)");
					} else {
						keyLengthKO=true;
						logger.debug(alias + ": keypair length ko (" + bitLength + " bit)");
						try {
							tk.deleteObject(alias);
							logger.debug("keypair deleted");
						} catch (CapiException ekz) {
							ekz.printStackTrace();
						}
					}
				}catch(Exception kl) {
					keyLengthKO=true;
					logger.debug(alias + ": keypair invalid");
					try {
						tk.deleteObject(alias);
						logger.debug("keypair deleted");
					} catch (CapiException ekz) {
						ekz.printStackTrace();
					}
				}
				attempt++;
			} while (keyLengthKO && attempt < 5);
			
			if (keyLengthKO) {
				throw new CapiException("keypair length error ("+bitLength+" <> "+len+")",10031);
			}
		}
	}

	/**
	 * Returns true if the token allows private key importation
	 */	
	public boolean canImportKeys() throws CapiException {
		logger.debug("canImportKeys");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		return tk.canImport();
	}

	/**
	 * Returns true if keys associated the certificate can be exported,
	 * false otherwise.
	 */	
	public boolean canExportKeys(String alias) throws CapiException {
		logger.debug("canExportKeys (alias= " + alias + ")");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		// A null alias needs no open session and is passed to canExport as null.
		if (alias == null) {
			return tk.canExport(null);
		} else {
			if (!isLogged()) {
				throw new CapiException("Session not opened", 10013);
			}

			// Only objects whose type has bit 0x4 or 0x8 set are accepted; others fail with 10021.
			if ((getObjectType(alias) & 0xc) == 0) {
				throw new CapiException("Alias is not a credential", 10021);
			}

			logger.debug("canExport tk ... calling ");
			return tk.canExport(alias);
		}
	}

	/**
	 * Converts PKCS#12 blob to keys and certificate and stores certificate and keys 
	 * on smartcard/cryptographic token.  
	 * 
	 * @throws CapiException if an error occurs. 
	 */	
	public final void importPKCS12(String alias,  byte[] pkcs12, String pkcs12Password, int mode, int usage, boolean verifyUsage) 
	throws CertificateExpiredException, CapiException {
		importPKCS12(alias, pkcs12, pkcs12Password, mode, usage, verifyUsage, false);
	}
	
	/**
	 * Converts PKCS#12 blob to keys and certificate and stores certificate and keys 
	 * on smartcard/cryptographic token.  
	 * 
	 * @throws CapiException if an error occurs. 
	 */	
	public final void importPKCS12(String alias,  byte[] pkcs12, String pkcs12Password, int mode, int usage, boolean verifyUsage, boolean ckapriv) 
	throws CertificateExpiredException, CapiException {
		logger.debug("importPKCS12 (alias= " + alias + ")");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (alias == null || alias.length() == 0 ||  pkcs12 == null || pkcs12Password == null) {
			throw new CapiException("Null parameters", 1001);
		}

		checkRange("mode", mode, 0, 2);
		checkRange("usage", usage, 1, 3);

		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}
		
		PrivateKey sk = null;
		
		Certificate cert = null;
		
		int len = -1;
		
		KeyStore p12 = null;
		
		try {
			logger.debug("loading pkcs12 ...");

			// Needs a provider registered as "BC". Without it, NoSuchProviderException maps to
			// 10035.
			p12 = KeyStore.getInstance("PKCS12", "BC");

			p12.load(new ByteArrayInputStream(pkcs12), pkcs12Password.toCharArray());
		} catch (KeyStoreException e) {
			logger.debug(null,e);
			throw new CapiException("KeyStoreException", 10035);
		} catch (NoSuchProviderException e) {
			logger.debug(null,e);
			throw new CapiException("NoSuchProviderException", 10035);
		} catch (IllegalArgumentException e) {
			logger.debug(null,e);
			throw new CapiException("IllegalArgumentException-Cannot instance PKCS12", 10035);
		} catch (IOException e) {
			// Load failures reported as IOException keep the loader's message and use 10036. The
			// other known failures use 10035.
			logger.debug(null,e);
			throw new CapiException(e.getMessage(), 10036);
		} catch (NoSuchAlgorithmException e) {
			logger.debug(null,e);
			throw new CapiException("NoSuchAlgorithmException", 10035);
		} catch (CertificateException e) {
			logger.debug(null,e);
			throw new CapiException("CertificateException", 10035);
		} catch (ClassCastException e) {
			logger.debug(null,e); // perculiar exception
			throw new CapiException("Invalid PKCS12", 10035);
		} catch (Exception e) {
			logger.debug(null, e); // unexpected exception
			throw new CapiException("Internal error", 1003);
		}
  
		try {
			Enumeration aliases = p12.aliases();

			logger.debug("extracting pkcs12 key ..."); 
			// The first entry holding both a private key and a certificate is used. Any further
			// entries are ignored.
			while(aliases.hasMoreElements()) {
				sk = null;
				String aliasRet = (String)aliases.nextElement();
	
				if (!p12.isKeyEntry(aliasRet)) {
					continue;
				}
	
				sk = (PrivateKey)p12.getKey(aliasRet, pkcs12Password.toCharArray());
	
				if (sk == null) {
					continue;
				}
	
				java.security.cert.Certificate c = p12.getCertificate(aliasRet);
	
				if (c == null) {
					continue;	
				}
				
				cert = new Certificate(c.getEncoded());
				
				break;
			}
	
			if (cert == null) {
				throw new CapiException("PKCS12 Key and Certificate not found", 
						10035);
			}

			// validity is checked when there is no key usage, or none of the bits 2, 3, 7 and 8 is set
			if (cert.getInternalCert().getKeyUsage() == null
					|| !cert.getInternalCert().getKeyUsage()[2]
					&& !cert.getInternalCert().getKeyUsage()[3]
					&& !cert.getInternalCert().getKeyUsage()[7]
					&& !cert.getInternalCert().getKeyUsage()[8]) {
				isInstallable(cert);
			}
			
			// Only RSA keys pass this cast; any other key type ends as 1003 "Internal error".
			len = ((RSAKey)sk).getModulus().bitLength();
		} catch (CapiException e) {
			logger.debug(null,e);
			throw e;
		} catch (Exception e) {
			logger.debug(null, e); // unexpected exception
			throw new CapiException("Internal error", 1003);
		}

		// length
		logger.debug("pkcs12 key length="+len);
		checkRSAKeyLen(len);
		
		if (verifyUsage) {
			logger.debug("pkcs12 check key usage");
			if (!tk.checkKeyUsage(usage, cert.getKeyUsageBits())) {
				throw new CapiException("Key usage not corresponding", 10037);
			}
		}

		synchronized(tk) {
			logger.debug("pkcs12 impcred ..."); 
			// The certificate and any cleanup use the alias returned by impCred, not the requested
			// one.
			String aliasNew = tk.impCred(alias, sk, usage, mode);

			logger.debug("pkcs12 instcert...");
			try {
				tk.instCert(aliasNew, cert, false, ckapriv);
				logger.debug("pkcs12 instcert ok");
			} catch (CapiException e) {
				logger.debug("install cert KO. Deleting keys for "+aliasNew+ " ...");
				// When the certificate cannot be installed, the imported key is deleted. A failed
				// delete is only logged, and the original error is rethrown either way.
				try {
					tk.deleteObject(aliasNew);
					logger.debug("PKCS12 import failed. Keys deleted");
				} catch (CapiException ee) {
					logger.debug(null, ee);
					logger.debug("PKCS12 import failed. Keys left on token.");
				}
				throw e;
			}
		}
	}

	/**
	 * Returns a certificate request for the key pair with the given alias.
	 * The subject is built following the RDN order given in orderRDN
	 * (default "E,D,CN,OU3,OU2,OU1,O,L,ST,C"); empty values are skipped.
	 * 
	 * @param alias the alias of the object on the smartcard/cryptographic token.
	 * 
	 * @throws CapiException if an error occurs. 
	 */	
	public final String certificateRequest(String alias, 
			String orderRDN, 
			String name, 
			String organization, 
			String organizationalUnit1, 
			String organizationalUnit2, 
			String organizationalUnit3, 
			String locality, 
			String states,
			String country,
			String email,
			String d 

	) throws CapiException {
		logger.debug("certificateRequest (alias= " + alias + ")");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (alias == null) {
			throw new CapiException("Null parameters", 1001);
		}

		if (orderRDN==null) {
			orderRDN="E,D,CN,OU3,OU2,OU1,O,L,ST,C";
		}
		
		// description
		ASN1ObjectIdentifier D = new ASN1ObjectIdentifier("2.5.4.13");
		
		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}

		logger.debug("parsing orderRDN for subject creation"); 
		X500Name subject = null;
		
		X500NameBuilder namebld = new X500NameBuilder(BCStyle.INSTANCE);

		try {
			// Tokens are not trimmed. "CN, O" yields "CN" and " O", and " O" is skipped as
			// unsupported. Unknown types are skipped, not rejected.
			StringTokenizer ost = new StringTokenizer(orderRDN,",");

			while (ost.hasMoreTokens()) {
				String type = ost.nextToken().toUpperCase();

				if (type.equalsIgnoreCase("CN")) {
					// Blank values are skipped. A non-blank value is added untrimmed.
					if (!(name == null || name.trim().equals("")) ) {
						namebld.addRDN(BCStyle.CN, name);					
					}
				} else if (type.equalsIgnoreCase("E"))  {
					if (!(email == null || email.trim().equals("")) ) {
						namebld.addRDN(BCStyle.E, email);
					}
				} else if (type.equalsIgnoreCase("D"))  {
					if (!(d == null || d.trim().equals("")) ) {
						namebld.addRDN(D, d);
					}
				} else if (type.equalsIgnoreCase("O"))  {
					if (!(organization == null || organization.trim().equals("")) ) {
						namebld.addRDN(BCStyle.O, organization);
					}
				} else if (type.equalsIgnoreCase("OU1"))  {
					if (!(organizationalUnit1 == null || organizationalUnit1.trim().equals("")) ) {
						namebld.addRDN(BCStyle.OU, organizationalUnit1);
					}
				} else if (type.equalsIgnoreCase("OU2"))  {
					if (!(organizationalUnit2 == null || organizationalUnit2.trim().equals("")) ) {
						namebld.addRDN(BCStyle.OU, organizationalUnit2);
					}
				} else if (type.equalsIgnoreCase("OU3"))  {
					if (!(organizationalUnit3 == null || organizationalUnit3.trim().equals("")) ) {
						namebld.addRDN(BCStyle.OU, organizationalUnit3);
					}
				} else if (type.equalsIgnoreCase("L"))  {
					if (!(locality == null || locality.trim().equals("")) ) {
						namebld.addRDN(BCStyle.L, locality);
					}
				} else if (type.equalsIgnoreCase("ST"))  {
					if (!(states == null || states.trim().equals("")) ) {
						namebld.addRDN(BCStyle.ST, states);
					}
				} else if (type.equalsIgnoreCase("C"))  {
					if (!(country == null || country.trim().equals("")) ) {
						namebld.addRDN(BCStyle.C, country);
					}
				}  else {
					logger.debug("unsupported RDN type '" + type+ "': skipped");
				}
			}
			// RDNs follow the orderRDN order. If every value is blank, an empty subject is passed
			// to certReq.
			subject = namebld.build();
		
		} catch (Exception e) {
			logger.debug(null,e); // unexpected
			throw new CapiException("Internal error", 1003);
		}

		synchronized(tk) {
			return tk.certReq(alias, subject);
		}
	}

	/**
	 * Returns a certificate request for the key pair with the given alias.
	 * The subject is built from the RDNs in ht (ASN1ObjectIdentifier to String).
	 * 
	 * @param alias the alias of the object on the smartcard/cryptographic token.
	 * 
	 * @throws CapiException if an error occurs. 
	 */	
	@Deprecated
	public final String certificateRequest(String alias, 
			Hashtable ht 
	) throws CapiException {
		logger.debug("certificateRequest (alias= " + alias + ")");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (alias == null ) {
			throw new CapiException("Null parameters", 1001);
		}

		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}

		logger.debug("parsing orderRDN for subject creation"); 

		X500Name subject = null;
		X500NameBuilder namebld = new X500NameBuilder(BCStyle.INSTANCE);

		// Hashtable enumeration order is unspecified, so the caller does not control RDN order.
		// Keys must be ASN1ObjectIdentifier, because the cast is outside the try. A value that is
		// not a String becomes 1003. A null ht throws NullPointerException.
		Enumeration e = ht.keys();
		while(e.hasMoreElements()) {
			ASN1ObjectIdentifier key = (ASN1ObjectIdentifier)e.nextElement();
			try {
				namebld.addRDN(key, (String)ht.get(key));
				logger.debug("RDN: "+subject);
			} catch (Exception exc) {
				logger.debug(null,exc); // unexpected
				throw new CapiException("Internal error", 1003);				
			}
		}
		
		subject = namebld.build();
		
		synchronized(tk) {
			return tk.certReq(alias, subject);
		}
	}

	/** 
	 * Builds a PKCS#12 blob using credentials (i.e. key and certificate) of the specified alias
	 * on smartcard/cryptographic token.
	 * @throws CapiException if an error occurs. 
	 */	
	public final byte[] exportPKCS12(String alias, String pkcs12Password) throws CapiException {
		logger.debug("exportPKCS12 (alias= " + alias + ")");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (alias == null || pkcs12Password == null) {
			throw new CapiException("Null parameters", 1001);
		}

		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}

		PrivateKey sk = null;
		String certpem = null;
		synchronized(tk) {
			sk = tk.expCred(alias);
			certpem = tk.getCert(alias);
		}

		try {
			KeyStore pkcs12KeyStore = KeyStore.getInstance("PKCS12", "BC");
			// load(null, null) creates the empty keystore that setKeyEntry needs.
			pkcs12KeyStore.load(null, null);

			Certificate c = new Certificate(tk.getCert(alias).getBytes());

			X509Certificate[] chain = new X509Certificate[1];
			chain[0] = c.getInternalCert();

			// The chain holds only this certificate. The same password protects the key entry and
			// the whole store.
			pkcs12KeyStore.setKeyEntry(alias, sk, pkcs12Password.toCharArray(), chain) ;

			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			pkcs12KeyStore.store(baos, pkcs12Password.toCharArray());
			byte[] result = baos.toByteArray(); 
			baos.close();
			
			return result;
		} catch (Exception e) {
			logger.debug(null,e); // unexpected
			throw new CapiException("Internal error", 1003);				
		}
	}

	/** 
	 * Installs a certificate on the specified alias on the smartcard/cryptographic token
	 * 
	 * @param cert the encoded certificate.
	 * 
	 * @throws CapiException if an error occurs. 
	 */	
	public final void installCertificate(String alias, byte[] cert, boolean verifyUsage) 
	throws CertificateExpiredException, CapiException {
		installCertificate(alias, cert, verifyUsage, false);
	}
	
	/** 
	 * Installs a certificate on the specified alias on the smartcard/cryptographic token
	 * 
	 * @param cert the encoded certificate.
	 * 
	 * @throws CapiException if an error occurs. 
	 */	
	public final void installCertificate(String alias, byte[] cert, boolean verifyUsage, boolean ckapriv) 
	throws CertificateExpiredException, CapiException {
		logger.debug("installCertificate (alias= " + alias + ")");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (alias == null || alias.length() == 0 || cert == null) {
			throw new CapiException("Null parameters", 1001);
		}

		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}

		Certificate c = new Certificate(cert);		
		
		isInstallable(c);

		synchronized(tk) {
			tk.instCert(alias, c, verifyUsage, ckapriv);
		}
	}

	/** 
	 * Generates a certificate request to replace an existing certificate.
	 * If newKey is false the current keypair will be used to produce the certificate request. 
	 *
	 * @param alias the alias of the object on the smartcard/cryptographic token.
	 * @param newKey set true if new key have to be generated.
	 * @param newAlias a different alias of the object on the token (default: alias + "_NEW")
	 * @param mode the protection mode (0 to 2)
	 * 
	 * @throws CapiException if an error occurs. 
	 */	
	public final String requestRenewal(String alias, 
			boolean newKey, 
			String newAlias,
			int mode
	) throws CapiException {
		logger.debug("installCertificate (alias= " + alias + ")");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (alias == null || alias.length() == 0) {
			throw new CapiException("Null parameters", 1001);
		}

		checkRange("mode", mode, 0, 2);

		if (newAlias ==null) {
			// Example: alias "sign" with no newAlias renews into "sign_NEW".
			newAlias = alias+"_NEW";
		}
		

		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}

		synchronized(tk) {
			return tk.reqRenew(alias, newKey, newAlias, mode);
		}
	}

	/** 
	 * Returns the aliases of the objects installed on the smartcard/cryptographic token
	 * @param dataFilter a filter to apply to the names of the objects. 
	 * @param objectType the type of the objects
	 * 
	 * @throws CapiException if an error occurs. 
	 */	
	public final String[] listObjects(String dataFilter, byte objectType)
	throws CapiException {
		logger.debug("listObjects");
		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}

		return tk.listObjects(dataFilter, objectType);
	}

	/**
	 * Delete keys and certificate stored with certain alias on the smartcard/cryptographic token.
	 * 
	 * @throws CapiException if an error occurs. 
	 */	
	public final void deleteObject(String alias) throws CapiException {
		logger.debug("deleteObject (alias= " + alias + ")");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (alias == null || alias.length() == 0) {
			throw new CapiException("Null parameters", 1001);
		}

		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}

		synchronized(tk) {
			tk.deleteObject(alias);
		}
	}

	/**
	 * Changes the 'alias' of a data object stored on the smartcard/cryptographic token.
	 * 
	 * @throws CapiException if an error occurs. 
	 */	
	public final void renameObject(String oldAlias, String newAlias, int mode) throws CapiException {
		logger.debug("renameObject (alias= " + oldAlias + ")");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (oldAlias == null || newAlias == null || oldAlias.length() == 0 || newAlias.length() == 0) {
			throw new CapiException("Null parameters", 1001);
		}

		// Renaming onto the same alias is rejected with 1002 before the mode and session checks.
		if (oldAlias.equals(newAlias)) {
			throw new CapiException("Wrong parameters", 1002); 
		}	

		checkRange("mode", mode, 0, 2);

		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}

		synchronized(tk) {
			tk.renameObject(oldAlias, newAlias, mode);
		}
	}

	/**
	 * Returns the type of the object of the smartcard/cryptographic token.
	 * 
	 * @throws CapiException if an error occurs. 
	 */	
	public final byte getObjectType(String alias) throws CapiException {
		logger.debug("getObjectType (alias= " + alias + ")");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (alias == null) {
			throw new CapiException("Null parameters", 1001);
		}

		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}

		return tk.getObjectType(alias);
	}
	

	/**
	 * Returns the object ID corresponding to the token object.
	 * 
	 * @throws CapiException if an error occurs. 
	 */		
	public final String getObjectID(String alias) throws CapiException {
		logger.debug("getObjectType (alias= " + alias + ")");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (alias == null) {
			throw new CapiException("Null parameters", 1001);
		}

		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}

		return tk.getObjectID(alias);
	}
	
	/**
	 * Returns the usage corresponding to the certificate alias or the keypair alias
	 * of the smartcard/cryptographic token.  
	 * 
	 * @throws CapiException if an error occurs. 
	 */	
	public final int getKeyUsage(String alias) throws CapiException {
		logger.debug("getKeyUsage (alias= " + alias + ")");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (alias == null) {
			throw new CapiException("Null parameters", 1001);
		}

		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}

		return tk.getKeyUsage(alias, true);
	}

	/**
	 * Returns the RSA key length in bits corresponding to the certificate alias 
	 * of the smartcard/cryptographic token   
	 * 
	 * @return the RSA key size in bits 
	 * 
	 * @throws CapiException if an error occurs.
	 * 
	 */	
	public final int getKeyLength(String alias) throws CapiException {
		logger.debug("getKeyLength (alias= " + alias + ")");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (alias == null) {
			throw new CapiException("Null parameters", 1001);
		}

		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}

		return tk.getKeyLength(alias);
	}

	/** 
	 * Returns the size of the smartcard/cryptographic token object in bytes 
	 * 
	 * @return the size of the object in bytes.
	 * 
	 * @throws CapiException if an error occurs.
	 */	
	public int getObjectSize(String alias) throws CapiException {
		logger.debug("getObjectSize (alias= " + alias + ")");
		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (alias == null) {
			throw new CapiException("Null parameters", 1001);
		}

		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}

		return tk.getObjectSize(alias);
	}

	/** 
	 * Returns the available space in the smartcard/cryptographic token.
	 * 
	 * @throws CapiException if an error occurs. 
	 */	
	public int getFreeSpace() throws CapiException {
		logger.debug("getFreeSpace");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		} 

		return tk.getFreeSpace();
	}

	/**
	 * This method controls if a token can be unblocked or not 
	 * 
	 * @return 0 if the token cannot be unblocked, 1 if it can be unblocked only
	 * with the vendor tool (and reinitialized), another value if the PUK can be used
	 * 
	 * @throws CapiException if an error occurs. 
	 */		
	public int canUnblock() throws CapiException {
		logger.debug("canUnblock");
		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		return tk.canUnblock();
	}

	/**
	 * This method unblocks the PIN of the token
	 * 
	 * @throws CapiException if an error occurs. 
	 */		
	public final void unblockPIN(String puk, String newPin) throws CapiException {
		logger.debug("UnblockPIN");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (puk == null || newPin == null) {
			throw new CapiException("Null parameters", 1001);
		}

		int status = tk.canUnblock();

		// Status 0 and 1 are refused with 1004 before the PIN is touched. Any other value lets the
		// PUK be used.
		switch(status) {
		case 0:
			throw new CapiException("The token cannot be unblocked", 1004);
		case 1:
			throw new CapiException("The token can be unblocked using the vendor tool but it will be reinitialized", 1004);
		default:
			break;
		}

		synchronized(tk) {
			tk.unblockPIN(puk, newPin);
		}

		logger.debug("unblockPIN OK");
	}

	/**
	 * Returns null when PCSC6 reports no ATR or throws, so callers must handle null.
	 */
	private static byte[] getATR6() {
		logger.debug("[getATR6] ...");
		try {
			PCSC6 p = new PCSC6();
			byte[] atr = p.getATR();

			if (atr==null || atr.length==0){
				logger.debug("[getATR6] No ATR detected.");
				return null;
			}
			String atrValue = Util.dumpHex(atr);
			logger.debug("[getATR6]atrValue: "+atrValue);

			return atr;
		}catch (Exception e){
			logger.debug("[getATR6] Exception "+ e.getMessage());
			logger.debug(null,e);
			return null;
		}
	}

	/**
	 * The version check compares Strings. "1.8.0" and "11.0.2" both sort at or after "1.6";
	 * "1.5.0" does not and is refused.
	 */
	public static String[] getPCSCReaders6() throws Exception {
		final String JAVA_6_VER = "1.6";
		String ver = System.getProperty("java.version");
		logger.debug("[getPCSCReaders6] Java Version: " +ver);

		if (ver.compareTo(JAVA_6_VER)<0) {
			throw new Exception("Java Version " +ver + 
			" not support this method");
		}

		try {
			ClassLoader cl = Token.class.getClassLoader();

			// Any failure while loading PCSC6 or calling getPcscReaders is logged and rethrown
			// unchanged.
			Class<?> cls = cl.loadClass("it.sellatec.ellips.util.java6.PCSC6");
			Object objInstance = cls.newInstance();
			
			Method myMethod = cls.getMethod("getPcscReaders",(Class[]) null);
			String [] readers = (String[])myMethod.invoke(objInstance,(Object[]) null);

			// No readers gives null, never an empty array. Names are trimmed and kept in the order
			// PCSC6 reports them, which the log shows as slot numbers.
			if (readers==null || readers.length==0){
				logger.debug("[getPCSCReaders6] No reader detected.");
				return null;
			}
			String [] pcscReaders=new String[readers.length];

			logger.debug("[getPCSCReaders6] N. readers detected: " + readers.length);

			for (int i=0; i<readers.length; i++) {
				logger.debug("[getPCSCReaders6] Slot n. " + i + " Reader: " + readers[i]);
				pcscReaders[i]=readers[i].trim();
			}
			return pcscReaders;

		}catch (Exception e){
			logger.debug("[getPCSCReaders6] Exception "+ e.getMessage());
			logger.debug(null,e);
			throw e;
		}
	}

	/**
	 * Returns the ATR of the smartcard/token. If no token is inserted or the 
	 * smartcard cannot be accessed null is returned.
	 * 
	 * @return the ATR of the token, null if an error occurs.
	 */	
	public static final byte[] getATR() {
		// Always delegates to getATR6(). The version read here is only logged.
		final String JAVA_6_VER = "1.6";
		String ver = System.getProperty("java.version");
		logger.debug("[getATR] Java Version: " +ver);
		String atrValue = null;

		return getATR6();
	}

	/*
	 *  Maps the lib name from the ID
	 *
	 @param String id  the  ID corresponding to the PKCS#11 Engine. 
	 @return nameLib */
	 
	protected String getlibNameFromID(String id){
		try { 
			logger.debug( "finding libName for ID <" + id + ">");

			// Null when the ID is unknown or no library entry exists for this OS.
			String j = (String)id_p11list.get(id);
			if (j==null) {
				logger.debug("ID not present");
				return null;
			}
			logger.debug("found   position <"+j+">");

			String lib = null;
			// Example: position "3" on Linux reads "lib.3.p11lib.Linux"; on Windows it reads
			// "lib.3.p11lib".
			if (OSName!=null && !OSName.startsWith("Win")) {
				lib = p11getString("lib."+j+".p11lib."+OSName);
				logger.debug("lib."+j+".p11lib."+OSName+"="+lib);
			} else {
				lib= p11getString("lib."+j+".p11lib");
				logger.debug("lib."+j+".p11lib="+lib);
			}

			return lib;
			
		} catch (Exception e) {
			logger.debug(null,e);			
		}
		return null;
	}
		
	/*
	 *  Maps the lib names from the smartcardInfo
	 *
	 * @param smartcard  
	 * @return libNames*/
	 
	public String[] getLibNamesfromSmartcardInfo(KnownSmartcardInfo smartcard) {
		// Returns null if reading the smartcard info fails.
		try { 
			String [] val = new String[2];
			val[0]=smartcard.getP11LibraryID();
			val[1]=smartcard.getBackupP11LibraryID();

			String lib = null;
			lib = getlibNameFromID(val[0]);
						
			if (val[1]==null) {
				String[] libs = new String[1];
				libs[0]=lib;
				
				return libs;
			} else {
				// Example: backup "A;B" gives {primary lib, lib of A, lib of B}. An ID missing
				// from pkcs11devices leaves null in its place.
				String [] p11lib = val[1].split(";");
				if (p11lib!=null && p11lib.length>0) {
					String[] libNames = new String[p11lib.length+1];
					libNames[0] = lib;

					for (int i=0; i<p11lib.length; i++) {
						libNames[i+1] = getlibNameFromID(p11lib[i]);
					}
				
					return libNames;
				} else {
					String[] libs = new String[1];
					libs[0]=lib;
					
					return libs;
				}
			}

			
		} catch (Exception e) {
			logger.debug(null,e);			
		}
		return null;
	}
	
	/*
	 * 
	 *  Try to initialize with smartcard info 
	 *
	 @param smartcard 
	 * */
	public final void init(KnownSmartcardInfo smartcard) throws CapiException {
		logger.debug("init... " + smartcard.getDescription());

		try {
			String [] val = new String[2];
			val[0]=smartcard.getP11LibraryID();
			val[1]=smartcard.getBackupP11LibraryID();
			
			// The primary ID at index 0 is tried alone. If it fails, the ';'-separated backup IDs
			// go to init(String[]), which either succeeds or throws. With no backup and a failing
			// primary the method ends with 10000.
			for (int i=0; i<val.length; i++) {
				if (val[i]!=null) {
					if (i!=0) {
						String [] p11lib = val[i].split(";");
						init(p11lib);
						return;
					}

					try {
						tryInit(val[i]);
						return;
					} catch(Exception init_ex) {
						logger.debug(null,init_ex);
					}
				}
			}
		} catch(Exception ex0) {
			logger.debug(null,ex0);
			throw new CapiException("Internal error", 1003);
		}
		throw new CapiException("No smartcard", 10000);
	}

	/*
	 *
	 *  Try to initialize with pkcs#11 library list 
	 *
	 @param p11lib 
	 * */
    public final void init(String[] p11lib) throws CapiException {
        try {
            // The first library that initializes wins. Null entries are skipped and each failure
            // is only logged. When all fail, 10000 is thrown.
            for (int n = 0; n < p11lib.length; n++) {
                if (p11lib[n] != null) {
                	try {			
						logger.debug(n + ":"+p11lib[n]);
						tryInit(p11lib[n]);
						return;
					} catch (Exception ex) {
						logger.debug(null,ex);
					}
                }
            }
        } catch (Exception e) {
            logger.debug(null, e);
            throw new CapiException("Internal error", 1003);
        }
        throw new CapiException("No smartcard", 10000);
    }
	
    /*
     *
     *  Try to initialize with the pkcs#11 library list, destroying the current token first
     *  and checking the card when chekcard is set.
     *
     @param p11lib, CheckCard 
     * */
	
    public final void init(String[] p11lib, boolean chekcard) throws CapiException {
        // With chekcard false this is plain init(String[]). With it true, all failures end in
        // 10000.
        if (chekcard) {
            try {				
				for (int n = 0; n < p11lib.length; n++) {
					if (p11lib[n] != null) {
						try {			
							logger.debug(n + ":"+p11lib[n]);
							// The current token is destroyed before every attempt.
							if (tk!=null) {
								destroy();
							}
							// Calling getSerialNumber() in the log line below is the card check:
							// if it throws, this library counts as failed, its token is destroyed
							// and the loop goes on.
							tryInit(p11lib[n]);
							// verifica carta

							logger.info("Carta inserita e verificata - SerialNumber" + getSerialNumber());

							return;
						} catch (Exception ex) {
							logger.debug(null,ex);
							if (tk!=null) {
								try {
									destroy();
								} catch (CapiException de) {
									logger.debug(null,de);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				logger.debug(null, e);
				throw new CapiException("Internal error", 1003);
			}
		} else {
			init(p11lib);
			return;
		}
		throw new CapiException("No smartcard", 10000);
	}

    /**
     * Returns the description of the ATR from the known cards list
     * @param atr
     * @return the description of the ATR.
     * 
     */
    public static final String describeATR(byte[] atr) {
		// Returns the "<atr>.descr" entry ("Unknown" for a listed card without description), or
		// null when nothing matches or an error occurs.
		logger.debug("describeATR ");
		try { 
			String atrkey = ATR.toHexString(atr).toLowerCase();
			logger.debug( "finding descr for ATR <" + atrkey + ">");
	
			String atrval = (String)atrp11list.get(atrkey+".descr");
			if (atrval == null) {
				logger.debug("getMatching ATR <" + atrkey + ">");
			
				atrval = (String)atrp11list.getMatching(atrkey+".descr");
			}
			logger.debug("found description for ATR <" + atrval + ">");
			return atrval;
			
		} catch (Exception e) {
			logger.debug(null,e);			
		}
		return null;
	}

	/*
	 *
	 *  register smartcard to the Known tokens. 
	 *
	 @param toAdd 
	 * 
	 */
	public static void registerNewSmartCard(KnownSmartcardInfo[] toAdd) {
		// Entries lacking ATR, description or primary library are skipped. An ATR equal,
		// case-sensitively, to a known one updates that card in knownSC, in its "card.N.*" keys
		// and in atrp11list if listed there. Otherwise the card is appended. All errors are only
		// logged.
		try {
			for (int i=0; i<toAdd.length; i++){
				if (toAdd[i].getATR()==null || 
						toAdd[i].getDescription() == null || 
						toAdd[i].getP11LibraryID()==null) {
					logger.debug("NULL atr or description or P11 for item n. " + i + " ...item skipped...");
					continue;
				}

				int j;
				for (j=0; j<knownSC.length; j++) {
					if (knownSC[j].getATR()!=null && 
							toAdd[i].getATR().equals(knownSC[j].getATR())) {					
						logger.debug("overwriting smart card info in token list...");

						knownSC[j].setDescription(toAdd[i].getDescription());
						knownSC[j].setP11LibraryID(toAdd[i].getP11LibraryID());
						knownSC[j].setBackupP11LibraryID(toAdd[i].getBackupP11LibraryID());

						logger.debug("token ATR = " + toAdd[i].getATR());
						logger.debug("token des = " + toAdd[i].getDescription());
						logger.debug("token lib = " + toAdd[i].getP11LibraryID());
						if (toAdd[i].getBackupP11LibraryID() != null) {
							logger.debug("token bk lib = " + toAdd[i].getBackupP11LibraryID());
						}
						// p11list
						{
							int ncard = Integer.parseInt((String)p11list.get("ncards"));
							int p=1;
							while (p<=ncard) {
								String atr = (String)p11list.get("card."+p+".ATR");
								if (atr == null || !atr.equals(toAdd[i].getATR())) {
									p++;
									continue;	
								}
								p11list.put("card."+p+".descr", toAdd[i].getDescription());
								p11list.put("card."+p+".lib", toAdd[i].getP11LibraryID());
								if (toAdd[i].getBackupP11LibraryID() != null) {
									p11list.put("card."+p+".backuplib", toAdd[i].getBackupP11LibraryID());
								}

								logger.debug("updated p11list ");
								break;
							}
						}

						// atrp11list
						{
							// Only ATRs already in atrp11list are updated. A card listed without a
							// library stays absent from it.
							if (atrp11list.containsKey(toAdd[i].getATR()+".lib0")) {
								atrp11list.put(toAdd[i].getATR()+".lib0", toAdd[i].getP11LibraryID()); 
								if (toAdd[i].getBackupP11LibraryID() != null) {
									atrp11list.put(toAdd[i].getATR()+".lib1", toAdd[i].getBackupP11LibraryID());
								}

								logger.debug("updated atr list... ");
							}
						}

						break; // token già presente modificato e sono uscito dal ciclo di find
					}
				}

				if (j==knownSC.length){ // token non presente
					logger.debug("adding smart card info to token list...");

					Vector newTokenList = new Vector();
					for (int n=0; n<knownSC.length; n++) {
						newTokenList.add(knownSC[n]);
					}
					newTokenList.add(new KnownSmartcardInfo(toAdd[i].getATR(),toAdd[i].getDescription(),toAdd[i].getP11LibraryID(),toAdd[i].getBackupP11LibraryID()));
					// Grows by exactly one, since j equals the old length here. Example: with
					// ncards 12, the new card is written as "card.13.*" and ncards becomes 13.
					knownSC = new KnownSmartcardInfo[j+1];
					newTokenList.toArray(knownSC);

					logger.debug("token ATR = " + toAdd[i].getATR());
					logger.debug("token des = " + toAdd[i].getDescription());
					logger.debug("token lib = " + toAdd[i].getP11LibraryID());
					if (toAdd[i].getBackupP11LibraryID() != null) {
						logger.debug("token bk lib = " + toAdd[i].getBackupP11LibraryID());
					}

					int ncard = Integer.parseInt((String)p11list.get("ncards"));
					ncard++;

					p11list.put("card."+ncard+".ATR", toAdd[i].getATR());
					p11list.put("card."+ncard+".descr", toAdd[i].getDescription());
					p11list.put("card."+ncard+".lib", toAdd[i].getP11LibraryID());
					p11list.put("card."+ncard+".backuplib", toAdd[i].getBackupP11LibraryID());
					p11list.put("ncards", ""+ncard);

					logger.debug("updated p11list ");
					// The ATR is stored as given. init() and describeATR() look up lowercase hex,
					// so only a lowercase ATR is found by exact key.
					atrp11list.put(toAdd[i].getATR()+".lib0", toAdd[i].getP11LibraryID()); 

					if (toAdd[i].getBackupP11LibraryID() != null) {
						atrp11list.put(toAdd[i].getATR()+".lib1", toAdd[i].getBackupP11LibraryID());
					}

					logger.debug("updated atr list... ");
				}
			}
		} catch (Exception reg_ex) {
			logger.debug(null,reg_ex);
		}
	}

	/*
	 *
	 *  register PKCS#11 library to the Known list. 
	 *
	 @param toadd 
	 * */
	public static void registerNewP11Library(KnownP11LibraryInfo[] toAdd) {
		// All six fields are required. A matching ID updates the existing entry; otherwise the
		// library is appended as "lib.(nlibs+1).*".
		try {
			for (int i=0; i<toAdd.length; i++){
				if (toAdd[i].getID()==null || 
						toAdd[i].getDescription() == null || 
						toAdd[i].getp11lib()==null || 
						toAdd[i].getslot() == null ||
						toAdd[i].getflags()==null ||
						toAdd[i].gettimeout() == null) {
					logger.debug("Null param in KnownP11LibraryInfo for item n. " + i + " ...item skipped...");
					continue;
				}

				int j;
				for (j=0; j<knownP11.length; j++) {
					if (toAdd[i].getID().equals(knownP11[j].getID())) {					
						logger.debug("overwriting p11 info in token list...");

						knownP11[j].setDescription(toAdd[i].getDescription());
						knownP11[j].setp11lib(toAdd[i].getp11lib());
						knownP11[j].setflags(toAdd[i].getflags());
						knownP11[j].setslot(toAdd[i].getslot());
						knownP11[j].settimeout(toAdd[i].gettimeout());

						logger.debug("P11 ID = " + toAdd[i].getID());
						logger.debug("P11 des = " + toAdd[i].getDescription());
						logger.debug("P11 lib = " + toAdd[i].getp11lib());
						// p11list
						{
							int nlib = Integer.parseInt((String)p11list.get("nlibs"));
							int p=1;
							while (p<=nlib) {
								String libId = (String)p11list.get("lib."+p+".ID");
								if (libId==null || !libId.equals(toAdd[i].getID())) {
									p++;
									continue;	
								}

								p11list.put("lib."+p+".descr", toAdd[i].getDescription());
								p11list.put("lib."+p+".p11lib", toAdd[i].getp11lib());
								p11list.put("lib."+p+".slot", toAdd[i].getslot());
								p11list.put("lib."+p+".flags", toAdd[i].getflags());
								p11list.put("lib."+p+".timeout", toAdd[i].gettimeout());

								logger.debug("updated p11list ");
								break;
							}
						}

						// atrp11list
						{
							for (int q=0; q<knownSC.length; q++) {
								if (toAdd[i].getID().equals(knownSC[q].getP11LibraryID())) {
									String atr = knownSC[q].getATR();
									if (atrp11list.containsKey(atr+".lib0")) {
										atrp11list.put(atr+".lib0", toAdd[i].getID()); //lib0: prima library
										logger.debug("updated atr list... "+atr+".lib0: " + toAdd[i].getID());
									}
								}
							}
						}
						break; 
					}
				}

				if (j==knownP11.length){
					logger.debug("adding P11 to the list ...");

					Vector newP11List = new Vector();
					for (int n=0; n<knownP11.length; n++) {
						newP11List.add(knownP11[n]);
					}

					newP11List.add(new KnownP11LibraryInfo(toAdd[i].getID(),toAdd[i].getDescription(),toAdd[i].getp11lib(),toAdd[i].getslot(),toAdd[i].getflags(),toAdd[i].gettimeout()));
					knownP11 = new KnownP11LibraryInfo[j+1];
					newP11List.toArray(knownP11);

					logger.debug("P11 ID = " + toAdd[i].getID());
					logger.debug("P11 des = " + toAdd[i].getDescription());
					logger.debug("P11 lib = " + toAdd[i].getp11lib());

					int nlib = Integer.parseInt((String)p11list.get("nlibs"));
					nlib++;

					p11list.put("lib."+nlib+".ID", toAdd[i].getID());
					p11list.put("lib."+nlib+".descr", toAdd[i].getDescription());
					p11list.put("lib."+nlib+".p11lib", toAdd[i].getp11lib());
					p11list.put("lib."+nlib+".slot", toAdd[i].getslot());
					p11list.put("lib."+nlib+".flags", toAdd[i].getflags());
					p11list.put("lib."+nlib+".timeout", toAdd[i].gettimeout());

					p11list.put("nlibs", ""+nlib);
					// Without this mapping the new ID could not be resolved by tryInit(),
					// verifyLib() or getlibNameFromID().
					id_p11list.put(toAdd[i].getID(), ""+nlib);
		
					logger.debug("updated p11list and id_p11list");
				}
			}
		} catch (Exception reg_ex) {
			logger.debug(null,reg_ex);
		}
	}

	/*
	 *
	 *  Try to inizialize with knownP11LibraryInfo 
	 *
	 @param library 
	 * */
	public final void init(KnownP11LibraryInfo library) throws CapiException {
		// A CapiException from tryInit passes through; any other failure becomes 1003.
		logger.debug("init... " + library.getDescription());
		try {
			String val = library.getID();
			tryInit(val);	
			return;
		} catch (CapiException clibx) {
			logger.debug(null,clibx);
			throw clibx;
		} catch(Exception libx) {
			logger.debug(null,libx);
		}
		throw new CapiException("Internal error", 1003);
	}
	
	/*
	 *
	 *  temporarily set slot value 
	 *
	 @param slot 
	 * */
	public final void setSlot(String slot) {
		logger.debug("setting slot value to: " + slot);
		
		// Used by the next tryInit()-based init and cleared by destroy(). Null restores the
		// configured slot.
		customizedSlot = slot;
	}

	/*
	 *
	 *  Try to inizialize the device with the string obtained with getATR
	 *
	 * */
	public final void init() throws ATRException, CapiException {
		logger.debug("init");
		try {
			byte[] atr = getATR();
	
			// Lookup is by lowercase hex ATR. The exact key is tried before getMatching().
			String atrkey = ATR.toHexString(atr).toLowerCase();
			if (atrkey == null || atrkey.length() == 0) {
				throw new CapiException("No ATR returned", 1003); 
			}
	
			logger.debug( "finding lib for ATR <" + atrkey + ">");
			int max = 2;
	
			// i = 0 reads "<atr>.lib0", a single library ID tried directly. i = 1 reads
			// "<atr>.lib1", a ';'-separated list passed to init(String[]).
			for (int i=0; i<max; i++) {
				String val = null;
	
				val = (String)atrp11list.get(atrkey+".lib"+i);
				
				if (val==null) { 

					logger.debug("getMatching ATR <" + atrkey + ">");
					val = (String)atrp11list.getMatching(atrkey+".lib"+i);
					if (val == null) {
						continue;
					}
					logger.debug("found lib for ATR <" + val + ">");
				}

				if (i==0) {
					logger.debug(i + ":"+atrkey+":"+val);

					try {
						tryInit(val);	
						return;
					} catch(Exception init_ex) {
						logger.debug(null,init_ex);
					}
				} else {
					logger.debug(i + ":"+atrkey+":"+val);
					String [] p11lib = val.split(";");
					init(p11lib);
					return;
				}
			}
		} catch(ATRException atr) {
			logger.debug(null,atr);
			// ATRException is rethrown as is. Other exceptions become 1003.
			throw atr;
		} catch(Exception ex0) {
			logger.debug(null,ex0);
			throw new CapiException("Internal error", 1003);
		}		
		throw new CapiException("No smartcard", 10000);
	}


	/*
	 *
	 *  confronta la pkcs#11 del token init con quella associata all'atr 
	 * 
	 * */
	public boolean verifyATRMatchTokenConfig() throws CapiException {
		// Needs a loaded token. An empty ATR, or an ATRException while reading it, is answered
		// with true.
		logger.debug("verifyATRMatchTokenConfig");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		try {
			if (!isAvailable()) {
				throw new CapiException("Token not inserted", 10011);
			}

			byte[] atr = getATR();
	
			String atrkey = ATR.toHexString(atr);
			
			if (atrkey == null || atrkey.length() == 0) {
				return true;
			}

			boolean ret=verifyATRMatchTokenConfig(atrkey);
			return ret;
			
		} catch(ATRException atr) {
			logger.debug(null,atr);
		} catch(Exception ex0) {
			logger.debug(null,ex0);
		}
		
		return true;
	}
	
	private boolean verifyLib(String[] idkey) {
		try {
			for (int n = 0; n < idkey.length; n++) {
				if (idkey[n] != null) {
					try {			
						logger.debug(n + ":"+idkey[n]);
						if(verifyLib(idkey[n])) {
							return true;
						}	
					} catch (Exception ex) {
						logger.debug(null,ex);
					}
				}
			}		
		} catch (Exception e) {
			logger.debug(null, e);
		}
		return false;
	}
	
	/**
	 * False when the ID is unknown, no library path is configured, or any lookup fails.
	 */
	private boolean verifyLib(String idkey) {
		try { 
			logger.debug( "finding args for ID <" + idkey + ">");
			String j = (String)id_p11list.get(idkey);
			if (j==null) {
				return false;
			}
			logger.debug("found   position <"+j+">");
	
			String p11 = null;
			if (OSName!=null && !OSName.startsWith("Win")) {
				p11 = p11getString("lib."+j+".p11lib."+OSName);
				logger.debug("lib."+j+".p11lib."+OSName+"="+p11);
			} else {
				p11= p11getString("lib."+j+".p11lib");
				logger.debug("lib."+j+".p11lib="+p11);
			}
	
			logger.debug(idkey + ":"+p11getString("lib."+j+".descr"));
	
			logger.debug("verifying ... ");
			
			String configuredLib = tk.getLibName();
			
			try { 
				// compare only the file names of the libraries
				File f = new File(configuredLib);
				String cl = f.getName();
				
				File fp11 = new File(p11);
				String p11l = fp11.getName();
				
				if (cl != null && p11l != null) {
					configuredLib = cl;
					p11 = p11l;
				}
			} catch (Exception e) {
				logger.debug(null,e);
			}
			
			if (tk==null || 
				configuredLib==null || 
				p11.compareToIgnoreCase(configuredLib)!=0) {
				logger.debug("verifyLib returning false");
				return false;
			}		
	
			logger.debug("verifyLib returning true");
				
	
			return true;
		} catch (Exception e) {
			logger.debug(null,e);
			return false;
		}
	}
	
	/**
	 * Returns true when the loaded library matches lib0 or any lib1 entry of the ATR. Returns
	 * false when the ATR is listed but none match. Returns true when the ATR is not listed or is
	 * empty.
	 */
	public boolean verifyATRMatchTokenConfig(String atrString) {
		boolean ATRknown = false;
		try {
			String atrkey = atrString.toLowerCase();
			
			if (atrkey == null || atrkey.length() == 0) {
				return true;
			}
	
			logger.debug( "finding lib for ATR <" + atrkey + ">");
			int max = 2;
	
			for (int i=0; i<max; i++) {
				String val = null;
	
				val = (String)atrp11list.get(atrkey+".lib"+i);
				
				if (val==null) { 
					logger.debug("getMatching ATR <" + atrkey + ">");
					val = (String)atrp11list.getMatching(atrkey+".lib"+i);
					if (val == null) {
						continue;
					}
					logger.debug("found lib for ATR <" + val + ">");
				}
				// Set as soon as any lib entry exists. This is what turns a non-match into false
				// instead of true.
				ATRknown = true;
				 
				if (i==0) {
					logger.debug(i + ":"+atrkey+":"+val);
					try {
						if(verifyLib(val)) {
							return true;
						}
					} catch(Exception init_ex) {
						logger.debug(null,init_ex);
					}
				} else {
					logger.debug(i + ":"+atrkey+":"+val);
					String [] p11lib = val.split(";");
					
					if(verifyLib(p11lib)) {
						return true;
					}
				}
			}
		} catch(ATRException atr) {
			logger.debug(null,atr);
		} catch(Exception ex0) {
			logger.debug(null,ex0);
		}		
		
		if (ATRknown) {
			return false;		
		}
		
		return true; // ATR not found
	}

	/*
	 *
	 *  getKnownSmartcards 
	 *
	 * */
	public static KnownSmartcardInfo[] getKnownSmartcards() {
		logger.debug("getKnownSmartcards");

		return knownSC;
	}
	/*
	 *
	 *  getKnown PKCS11 Libraries 
	 *
	 * */
	public static KnownP11LibraryInfo[] getKnownP11Libraries() {
		logger.debug("getKnownP11Libraries ");

		return knownP11;
	}

	public final PrivateKey getPrivateKey(String alias) throws CapiException {
		logger.debug("getPrivateKey (alias= " + alias + ")");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (alias == null) {
			throw new CapiException("Null parameters", 1001);
		}

		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}

		try {
			PrivateKey sk = null;
			synchronized(tk) {
				sk = tk.getPrivateKey(alias);
			}
			return sk;
		} catch (Exception e) {
			logger.debug(null, e);
			throw new CapiException("Internal error", 1003);
		}
	}

	public final PublicKey getPublicKey(String alias) throws CapiException {
		logger.debug("getPublicKey (alias= " + alias + ")");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (alias == null) {
			throw new CapiException("Null parameters", 1001);
		}

		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}

		PublicKey pk = null;
		
		try {
			synchronized(tk) {
				pk = tk.getPublicKey(alias);
			}
			return pk;
		} catch (Exception e) {
			logger.debug(null, e);
			throw new CapiException("Internal error", 1003);
		}
	}

	/**
	 * Initializes the security provider to be used during the session
	 * 
	 * @throws CapiException if an error occurs.   
	 */	
	public static final synchronized void initializeSecurityProvider() throws CapiException {
		ProvUtils.initializeSecurityProvider();
	}


	/**
	 * Returns the TokenSpi object to access the token
	 *
	 * @throws CapiException if an error occurs.  
	 */ 
	public static final TokenSpi getTokenSpi() throws CapiException {
		return getTokenSpi(null);
	}

	/**
	 * Returns the TokenSpi object to access the token
	 * 
	 * @param alias of  the object in the token
	 *
	 * @throws CapiException if an error occurs.  
	 */     
	public static final TokenSpi getTokenSpi(String alias) throws CapiException {

		// Only tokens registered by init() are searched. A null alias returns the first entry,
		// which is the loaded token when only one is registered. Otherwise the first token
		// reporting exist(alias) wins, else 10023.
		if (tokenTable == null || tokenTable.isEmpty()) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (alias == null) {
			return (TokenSpi)(tokenTable.values().iterator().next());
		}

		Iterator i = tokenTable.values().iterator();

		while(i.hasNext()) {
			TokenSpi tks = (TokenSpi)i.next();

			if (tks.exist(alias)) {
				return tks;
			}
		}
		throw new CapiException("Object not found .", 10023);
	}
	
	//*** Fields ***

	/**
	 * Initialized tokens by id
	 */
	protected static Hashtable tokenTable = new Hashtable();
	/**
	 * Shared by every Token instance: one token is loaded at a time, and a second init without
	 * destroy fails with 10002.
	 */
	private static TokenSpi tk = null;
	/**
	 * Lock for init and destroy only. Token operations lock tk itself.
	 */
	private static String tksem="semaphore for init and destroy";
	
	static boolean debug = false;

	/** 
	 * The length of a RSA key shorter than this is considered not secure (therefore not allowed). 
	 */
	static final int MIN_SECURE_RSAKEY_LEN = 768;

	/**
	 * for loader
	 */
	private static Map p11list = null;
	/**
	 * Keys are "<atr>.descr", "<atr>.lib0" (primary library ID) and "<atr>.lib1" (';'-separated
	 * backup IDs). The ATR part is stored as written in pkcs11devices, while lookups use lowercase
	 * hex, so exact hits need lowercase entries.
	 */
	private static ATRHashtable atrp11list = null;
	/**
	 * Maps a library ID to its 1-based position N, held as a String and used to build keys such as
	 * "lib.N.p11lib".
	 */
	private static Hashtable id_p11list = null;
	/**
	 * Null, or any name starting with "Win", selects the plain "lib.N.p11lib" key. Other systems
	 * use "lib.N.p11lib.<os.name>".
	 */
	private static String OSName = null;
	
	/**
	 * for loader usage
	 */
	private static KnownSmartcardInfo[] knownSC = null;
	private static KnownP11LibraryInfo[] knownP11 = null;

	static {
		try {
			OSName = System.getProperty("os.name",null);
		} catch (Exception e) {
			logger.error(e.getMessage());
			OSName = null;
		}
		
		try {
			// The pkcs11devices bundle must define "nlibs" and "ncards". If the bundle is missing
			// or a count is not a number, the error is only logged, the tables stay partly or
			// wholly empty, and knownSC and knownP11 stay null.
			p11list = toMap(ResourceBundle.getBundle("pkcs11devices"));
			
			atrp11list = new ATRHashtable();
			id_p11list = new Hashtable();

			int nlib = Integer.parseInt((String)p11list.get("nlibs"));
			int ncard = Integer.parseInt((String)p11list.get("ncards"));

			// prendo tutti gli id associati alle librerie
			// e li metto in un hashtable per accedervi piu velocemente

			for (int j=1, i=0; j<=nlib; j++, i++) {
				String id=null;
				String dummy = null;
				try {
					id=(String)p11list.get("lib."+j+".ID");
				} catch(Exception noid) {
				}

				if (id != null) {
					// A repeated ID keeps the later position; the overwrite is only logged.
					dummy=(String)id_p11list.put(id, ""+j);
					if (dummy !=null) {
						logger.debug(id + " already ?" + dummy);
					}
				}
			}

			// prendo tutte le atr definite in pkcs11devices
			// e creo una hashtable che associ come chiave la stringa atr
			// a degli altri valori quali descrizione e lib
			// (chiavi atr.descr, atr.lib0, atr.lib1)

			for (int j=1, i=0; j<=ncard; j++, i++) {
				String atr=null;
				String lib=null;
				String desc=null;
				String dummy = null;

				try {
					atr=(String)p11list.get("card."+j+".ATR");
				} catch(Exception noatr) {
				}

				if (atr !=null ) {	
					try {
						desc=(String)p11list.get("card."+j+".descr");
					} catch(Exception nodes) {
					}

					if (desc != null) {
						dummy=(String)atrp11list.put(atr+".descr", desc);
						if (dummy !=null) {
							logger.debug(desc + " already ?" + dummy);
						}
					} else {
						// Cards without a description are recorded as "Unknown", so describeATR()
						// still finds an entry.
						dummy=(String)atrp11list.put(atr+".descr", "Unknown");
						if (dummy !=null) {
							logger.debug("unknown already ?" + dummy);
						}
					}
					try {
						lib=(String)p11list.get("card."+j+".lib");
					} catch(Exception nolib) {
					}

					if (lib != null) {
						dummy = (String)atrp11list.put(atr+".lib0", lib);
						if (dummy !=null) {
							logger.debug(lib + " 0already ?" + dummy);
						}
					} 

					try {
						lib=(String)p11list.get("card."+j+".backuplib");
					} catch(Exception nolib) {
					}

					if (lib != null) {
						dummy = (String)atrp11list.put(atr+".lib1", lib);
						if (dummy !=null) {
							logger.debug(lib + " 1already ?" + dummy);
						}
					} 

				}
			}			

			setKnownSmartcards();
			setKnownP11Library();
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Checks if a string is not null nor empty.
	 */
	private boolean isNotNull(String param) {
		return param!=null && !param.equals("");
	}

	/**
	 * Returns the minimum RSA key length supported by the token.
	 */
	public final int getMinRSAKeyLength() throws CapiException {
		logger.debug("getMinRSAKeyLength");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		return tk.getMinRSAKeyLength();
	}

	/**
	 * Returns the minimum PIN length supported by the token.
	 */
	public final int getMinPINLength() throws CapiException {
		logger.debug("getMinPINLength");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		return tk.getMinPINLen();
	}

	/**
	 * Returns the maximum PIN length supported by the token.
	 */
	public final int getMaxPINLength() throws CapiException {
		logger.debug("getMaxPINLength");

		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		return tk.getMaxPINLen();
	}

	/**
	 * The fixed 768-bit floor is checked before the token's own minimum. Example: 512 fails on the
	 * floor; 1024 with a token minimum of 2048 fails on the second check. Both give 10031.
	 */
	private void  checkRSAKeyLen(int len) throws CapiException  {
		if (len < MIN_SECURE_RSAKEY_LEN) {
			throw new CapiException("Key not secure (length is "+len+")", 10031);
		}

		final int minlen = getMinRSAKeyLength();

		if (len < minlen) {
			throw new CapiException(len + ": key length not available on the token"+
					" (minimum length available is " + minlen +")",
					10031);
		}
	}

	/**
	 * Both bounds are inclusive: with 0..2, the values 0, 1 and 2 pass and 3 fails with 1002.
	 */
	private void checkRange(String param_name, int val, int fromval, int toval) throws CapiException {
		if (val<fromval || val>toval) {
			throw new CapiException("Parameter "+ param_name + " value ( "+val+" ) is out of the range allowed [" + fromval+ " : " + toval + "]", 
					1002);
		}		
	}

	/**
	 * Checks that the certificate is not expired, otherwise throws an exception;
	 * a certificate not yet valid is accepted.
	 */
	private void isInstallable(Certificate c) throws CertificateExpiredException,CapiException
	{
		try {
			c.isValid();
		} catch(CertificateExpiredException e) {
			logger.debug(null,e);
			throw e;
		} catch(CertificateNotYetValidException e) {
			logger.debug(null,e);
		} catch(CapiException e) {
			logger.debug(null,e);
			throw e;
		}
	}

	/**
	 * Resolves a library ID through pkcs11devices and initializes it as PKCS11Token.
	 * CapiExceptions pass through unchanged; anything else becomes 1003 with its message.
	 */
	private void tryInit(String idkey) throws CapiException {
		try { 
			logger.debug( "finding args for ID <" + idkey + ">");
			String j = (String)id_p11list.get(idkey);
			if (j==null) {
				// An unknown ID surfaces as CapiException 1003 "ID not present".
				throw new Exception("ID not present");
			}

			logger.debug("found   position <"+j+">");
	
			// The four entries become param[0..3] of init("PKCS11Token", ...): library path, slot,
			// flags and the pre-init wait in ms.
			String[] p11args = new String[4];
			if (OSName!=null && !OSName.startsWith("Win")) {
				p11args[0] = p11getString("lib."+j+".p11lib."+OSName);
				logger.debug("lib."+j+".p11lib."+OSName+"="+p11args[0]);
			} else {
				p11args[0] = p11getString("lib."+j+".p11lib");
				logger.debug("lib."+j+".p11lib="+p11args[0]);
			}
			
			// A slot set with setSlot() overrides the configured "lib.N.slot".
			if (customizedSlot != null) {
				p11args[1] = customizedSlot;
				logger.debug("customized slot number to: " + customizedSlot);
			} else {
				p11args[1] = p11getString("lib."+j+".slot");
			}
			
			p11args[2] = p11getString("lib."+j+".flags");
			p11args[3] = p11getString("lib."+j+".timeout");
			
			logger.debug(idkey + ":"+p11getString("lib."+j+".descr"));
	
			for (int i = 0; i < p11args.length; i++) {
				logger.debug(i + ":"+p11args[i]);
			}
	
			logger.debug("initing ... ");
			init("PKCS11Token", p11args);
			logger.debug("init." );

		} catch (CapiException cex) {
			logger.debug(null, cex);
			throw cex;
		} catch (Exception ex) {
			logger.debug(null, ex);
			throw new CapiException(ex.getMessage(), 1003);
		}
	}
	
	private static Map toMap(ResourceBundle resourceBundle) {
		// getKeys() also yields keys of parent bundles, so those are copied too.
		Enumeration enu = resourceBundle.getKeys();
		Map map = new HashMap();
		while (enu.hasMoreElements()) {
			String key = (String) enu.nextElement();
			Object value = resourceBundle.getObject(key);
			map.put(key, value);
		}
		return map;
	}

	private static void setKnownSmartcards() {

		logger.debug("setKnownSmartcards ");

		// Starts empty, so a failed parse leaves a zero-length array. A failure midway leaves null
		// slots at the tail. Index i is the 1-based card number j minus one.
		knownSC = new KnownSmartcardInfo[0];

		try {
			int ncard = Integer.parseInt(p11getString("ncards"));
			knownSC = new KnownSmartcardInfo[ncard];

			for (int j=1, i=0; j<=ncard; j++, i++) {
				knownSC[i]=new KnownSmartcardInfo(
						p11getString("card."+j+".ATR"), 
						p11getString("card."+j+".descr"),
						p11getString("card."+j+".lib"),
						p11getString("card."+j+".backuplib")
				);

				logger.debug(i + ":" + "des=" +knownSC[i].getDescription());
			}
		} catch (Exception d_ex) {
			logger.debug(null,d_ex);
		}
	}
	
	private static void setKnownP11Library() {

		logger.debug("setKnownP11Library ");

		// Same layout as knownSC: empty on a failed parse, index i is library number j minus one.
		knownP11 = new KnownP11LibraryInfo[0];

		try {
			int nlib = Integer.parseInt(p11getString("nlibs"));
			knownP11 = new KnownP11LibraryInfo[nlib];

			for (int j=1, i=0; j<=nlib; j++, i++) {
				// Only the plain "lib.N.p11lib" key is read here, not the OS-specific one used by
				// tryInit().
				knownP11[i]=new KnownP11LibraryInfo(
						p11getString("lib."+j+".ID"), 
						p11getString("lib."+j+".descr"),
						p11getString("lib."+j+".p11lib"),
						p11getString("lib."+j+".slot"),
						p11getString("lib."+j+".flags"),
						p11getString("lib."+j+".timeout")
				);

				logger.debug(i + ":" + "des=" +knownP11[i].getDescription());
			}
		} catch (Exception d_ex) {
			logger.debug(null,d_ex);
		}
	}

	/**
	 * Returns null for a missing key, a non-String value or an unloaded list.
	 */
	private static String p11getString(String key){
		
		String res = null;
		try {
			res = (String) p11list.get(key);
		} catch (MissingResourceException e) {
		} catch (Exception e) {
		}
		return res;
	}

	
	protected boolean isTokenSoftSia(){
		return tokenSoftSia;
	}

	/**
	 * Stores a private key with its certificate and name on the smartcard   
	 * 
	 * @param alias the name
	 * @param sk the private key
	 * @param cert the certificate
	 * @param mode the protection-mode of the private key
	 * @param usage the key usage
	 * @param verifyUsage
	 * @param ckapriv
	 * 
	 * @throws CapiException if an error occurs
	 * @throws CertificateExpiredException
	 */	
	public final void importCredential(String alias, PrivateKey sk, Certificate cert, 
			int mode, int usage, 
			boolean verifyUsage, 
			boolean ckapriv) 
	throws CertificateExpiredException, CapiException {
		logger.debug("importCredential (alias= " + alias + ")");
		if (tk == null) {
			throw new CapiException("Token not initialized", 10003);
		}

		if (alias == null || alias.length() == 0 ||  sk == null || cert == null) {
			throw new CapiException("Null parameters", 1001);
		}

		checkRange("mode", mode, 0, 2);
		checkRange("usage", usage, 1, 3);

		if (!isLogged()) {
			throw new CapiException("Session not opened", 10013);
		}
		
		int len = -1;
		
		// validity is checked when there is no key usage, or none of the bits 2, 3, 7 and 8 is set
		if (cert.getInternalCert().getKeyUsage() == null
				|| !cert.getInternalCert().getKeyUsage()[2]
				&& !cert.getInternalCert().getKeyUsage()[3]
				&& !cert.getInternalCert().getKeyUsage()[7]
				&& !cert.getInternalCert().getKeyUsage()[8]) {
			isInstallable(cert);
		}
		
		// Key length comes from the certificate's public key, not from sk. A non-RSA certificate
		// key throws ClassCastException here.
		len = ((RSAPublicKey)cert.getPublicKey()).getModulus().bitLength();
		
		// length
		logger.debug("importCredential key length="+len);
		checkRSAKeyLen(len);
		
		if (verifyUsage) {
			logger.debug("importCredential check key usage");
			if (!tk.checkKeyUsage(usage, cert.getKeyUsageBits())) {
				throw new CapiException("Key usage not corresponding", 10037);
			}
		}

		synchronized(tk) {
			logger.debug("importCredential impcred ..."); 
			String aliasNew = tk.impCred(alias, sk, usage, mode);

			logger.debug("importCredential instcert...");
			// Same cleanup as importPKCS12: on a certificate failure the key under aliasNew is
			// deleted and the original error rethrown.
			try {
				tk.instCert(aliasNew, cert, false, ckapriv);
				logger.debug("importCredential instcert ok");
			} catch (CapiException e) {
				logger.debug("install cert KO. Deleting keys for "+aliasNew+ " ...");
				try {
					tk.deleteObject(aliasNew);
					logger.debug("importCredential import failed. Keys deleted");
				} catch (CapiException ee) {
					logger.debug(null, ee);
					logger.debug("importCredential import failed. Keys left on token.");
				}
				throw e;
			}
		}
	}
}
