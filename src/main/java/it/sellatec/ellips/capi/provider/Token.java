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
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.util.ATR;
import it.sellatec.ellips.util.ATRException;
import it.sellatec.ellips.util.java6.PCSC6;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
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
 * Static project database:
 * pkcs11devices.properties read only the first time 
 * the Class is referenced and saved in static maps, 
 * accessible from all the instances. These maps are:
 * Map p11list, ATRHashtable p11list_ATR, 
 * Hashtable p11list_Libs
 * Configuration changes, adding info about tokens, are performed on 
 * the maps.
 * 
 * Thread safe instanced method:
 * some methods are synchronizing on tk; init and destroy
 * are synchronizing on a static semaphore.
 *
 */
public class Token {

    /**
     * Static state is shared by every Token instance. There is one parsed configuration, one
     * current TokenSpi (tk) and one table of initialized tokens.
     */
    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    
    /**
     * This is 0 until the first destroy. From then on, init measures the pre-load wait of PKCS11
     * tokens from this time.
     */
    private static long TlastDestroyTM = 0;
    
    private boolean tokenSoftSia = false;
	
    /**
     * p11list holds every key of the pkcs11devices bundle, for example "lib.<i>.ID" and
     * "card.<i>.ATR". The register methods also write to it at runtime.
     */
    private static Map p11list = null;
    /**
     * Keys are "<atr>.descr", "<atr>.lib0" (primary library ID) and "<atr>.lib1" (';'-separated
     * backup IDs).
     */
    private static ATRHashtable p11list_ATR = null;
    /**
     * Maps each library ID to its 1-based index in p11list, stored as a string. A duplicate ID
     * keeps the last index read.
     */
    private static Hashtable p11list_Libs = null;
    /**
     * Null means the property could not be read. Lookups then use the Windows keys.
     */
    private static String OSName = null;

    private static KnownSmartcardInfo[] knownSC = null;
    private static KnownP11LibraryInfo[] knownP11 = null;

    /**
     * Keyed by "<TokenSpi class>:<generateID(args)>". Entries are added only after a successful
     * initializeLib and removed by destroy.
     */
    protected static Hashtable tokenTable = new Hashtable();    	

    private static TokenSpi tk = null;
    
    /**
     * Lock object for init and destroy. Calls that change the token content lock the current
     * TokenSpi instead.
     */
    private static String tksem = "semaphore for init and destroy";
    
    /**
     * Debug flag.
     */
    static boolean debug = false;
	
    /**
     * Lower bound applied before the token's own minimum. Shorter keys are refused with 10031 even
     * if the token would accept them.
     */
    static final int MIN_SECURE_RSAKEY_LEN = 768; 
    
    static {

    	logger.debug("Token static initialization - start");
    	
	try {
		OSName = System.getProperty("os.name", null);
	    } catch (Exception e) {
	        logger.error(e.getMessage());
	        OSName=null;
	    }

	try {
		String n = null;
		String n1 = null;
		String previous = null;

		logger.debug("start pkcs11devices file parsing");

		// If the bundle is missing, the outer catch only logs the error and every map stays null.
		// Later lookups then find nothing, or fail.
		p11list = Token.toMap(ResourceBundle.getBundle("pkcs11devices"));
		    
		p11list_ATR = new ATRHashtable();
		p11list_Libs = new Hashtable();

		int iLib = 0;
		int iCard = 0;
		// nlibs and ncards are required. If either is missing or not numeric, parsing stops here,
		// and knownSC and knownP11 are never set.
		int nLib = Integer.parseInt((String) p11list.get("nlibs"));
		int nCard = Integer.parseInt((String) p11list.get("ncards"));

		logger.debug("read library db items and check for map index conflicts and duplicates");

		// Indices are 1-based and run up to nlibs inclusive. A missing ID leaves a gap that is
		// only logged.
		for (iLib = 1; iLib <= nLib; iLib++) {
		    n = null; n1 = null;
		    try { n = (String) p11list.get("lib." + iLib + ".ID");  } catch (Exception e1) {}
		    if (n == null) {
				logger.debug("library " + iLib + " has not an ID: skipped");
				continue;
		    } else {
				// Hashtable.put returns the old value, so a duplicate ID is detected and the later
				// index wins.
				n1 = (String) p11list_Libs.put(n, "" + iLib);
				if (n1 != null) logger.debug("library id " + n + " now assigned to " + iLib +
				        " was already assigned to " + n1 + ". Duplicated library ID");
		    }
		}
		    
		logger.debug("read cards db items and check for map index conflicts and duplicates");
		    
		for (iCard = 1; iCard <= nCard; iCard++) {
		    n = null; n1 = null; previous = null;
		    // A card without an ATR is skipped entirely, including its library entries.
		    try { n = (String) p11list.get("card." + iCard + ".ATR");  } catch (Exception e1) {}
		    if (n == null) {
				logger.debug("card " + iCard + " has not an assigned ATR: skip it");
				continue;
		    } else {
				    n1 = null;
				    try { n1 = (String) p11list.get("card." + iCard + ".descr");  } catch (Exception e1) {}
				    if (n1 != null) {
				        previous = (String) p11list_ATR.put(n + ".descr", n1);
				        if (previous != null) logger.debug("description " + n1 + " now assigned to " + n +
				                " was already assigned to " + previous + ". Duplicated ATR");
				    }
				    else {
				        logger.debug("card " + iCard + " has not a description: use Unknown");
				        // Every card with an ATR gets a description, so describeATR returns
				        // "Unknown" rather than null for such a card.
				        previous = (String) p11list_ATR.put(n + ".descr", "Unknown");
				        if (previous != null) logger.debug("Unknown description now assigned to " + iCard +
				                " was already assigned to " + previous + ". Duplicated ATR?" );
				    }
		    }
		    n1 = null;
		    try { n1 = (String) p11list.get("card." + iCard + ".lib");  } catch (Exception e1) {}
		    if (n1 != null) {
				previous = (String) p11list_ATR.put(n + ".lib0", n1);
				if (previous != null) logger.debug("library " + n1 + " now assigned to " + n + 
				        " was already assigned to " + previous + ". Duplicated ATR");

		    }
		    // If "backuplib" is absent, the HashMap returns null, so n1 cannot carry over the
		    // primary library from the step above.
		    try { n1 = (String) p11list.get("card." + iCard + ".backuplib");  } catch (Exception e1) {}
		    if (n1 != null) {
				previous = (String) p11list_ATR.put(n + ".lib1", n1);
				if (previous != null) logger.debug("backup library " + n1 + " now assigned to " + n + 
				        " was already assigned to " + previous + ". Duplicated ATR");
		    }
		}
		    
		// These run only after both maps are filled, and they read the same p11list.
		setKnownSmartcards();
		setKnownP11Library();
		    
		logger.debug("end pkcs11devices file parsing");
	    } catch (Exception e) {
	    	logger.error(e.getMessage());
	    } finally {
	    	logger.debug("Token static initialization - end");
	    }

    } //static{}
    
    /**
     *
     *******************PUBLIC*************************
     *
     */

    /**
     * Token charging with the soft token flag.
     * A "SoftToken" is always initialized, whatever tokenType is given.
     *
     * @param tokenType not used
     * @param args the needed parameters in array format
     * @param tokenSoftSia the soft token flag passed to the library initialization
     * @throws CapiException
     */
    public final void init(String tokenType, String[] args, 
    							boolean tokenSoftSia) throws CapiException {
    	// tokenType is ignored, and a SoftToken is always loaded. This skips the pre-load wait
    	// that applies only to PKCS11Token.
    	this.tokenSoftSia = tokenSoftSia;	
    	init("SoftToken", args);
    }

    /**
     * Token charging.
     * Reads from a disk the library, loads it in memory and initializes it.
     *
     * @param tokenType is one of the possible values: "PKCS11Token"
     * @param args the needed parameters in array format. In this case
     *      params[0] = p11libname (full path of library)
     *      params[1] = slot number
     *      params[2] = flags
     *      params[3] = timeout in milliseconds (also used as wait time before
     *          a PKCS11 initialization, default 5000)
     *      ...
     * @throws CapiException
     */
    public final void init(String tokenType, String[] args) throws CapiException {

        // Se viene richiesta la inizializzazione dell'oggetto TokenSpi pkcs11, si esegue un sleep
        // Pausa dipendente dal tempo trascorso dall'ultima chiamata destroy

    	if (tokenType == null) {
    	    logger.debug("Token initialization with null parameters");
    	    throw new CapiException("Null parameters", 1001);
    	}
    	
    	// Only PKCS11 tokens wait before loading, so a library that was just finalized gets time
    	// to release the device. The wait is args[3] when it parses as a long and 5000 ms
    	// otherwise. A non-numeric timeout is logged and the default is kept.
    	if (tokenType.equals("PKCS11Token")) {
    	    logger.debug("parsing Token PKCS11...");
    	    
    		long waitms = 5000; // 5 seconds
    		
    		try{ 
    			if(args!=null&&args.length>3&&args[3]!=null) {
    				long waitms_args = Long.parseLong(args[3]);
    				waitms = waitms_args;
    			}
    		}
    		catch(NumberFormatException e) {
    		    logger.debug(e.getMessage(), e);
    		}
    		
    		if(TlastDestroyTM!=0) {
    			long elapsed = System.currentTimeMillis()-TlastDestroyTM;
    			logger.debug("elapsed after last destroy: "+ elapsed + " ms");
    			if(elapsed>=0) {
    				// The wait counts from the last destroy. For example, with waitms 5000 and a
    				// destroy 1200 ms ago, the thread sleeps 3800 ms. When the elapsed time has
    				// already reached waitms, the else branch still sleeps the full waitms.
    				if(waitms > elapsed) {
    					waitms = waitms-elapsed;
    					try {
    					    	logger.debug("SLEEP start");

    						Thread.sleep(waitms);
    						
    						logger.debug("SLEEP stop");
    		    		    logger.debug("slept: "+ waitms + " ms");
    					} 
    					catch (InterruptedException e) {
    					    logger.debug(e.getMessage());
    					}
    				}
    				else {
    					try {
    					    	logger.debug("SLEEP start");

    						Thread.sleep(waitms);
    						
    						logger.debug("SLEEP stop");
    					} 
    					catch (InterruptedException e) {
    					    logger.debug(e.getMessage());
    					}
    				}
    			}
    			else {
    				try {
				    logger.debug("SLEEP start");

    						Thread.sleep(waitms);
    						
    						logger.debug("SLEEP stop");
    				} 
    				catch (InterruptedException e) {
    				    logger.debug(e.getMessage());
    				}
    			}
    		}
    		else {
    			try { 
    				Thread.sleep(waitms);
    				logger.debug("first time slept: "+ waitms + " ms");
    			} 
    			catch (InterruptedException e) {
    			    logger.debug(e.getMessage());
    			}
    		}
    		
    		// Polls for at most 20 x 100 ms = 2 s for another thread to destroy the current token.
    		// This happens outside tksem so that the destroy can take the lock meanwhile. If tk is
    		// still set afterwards, the synchronized block below fails with 10002.
    		for(int i=0;i<20&&tk!=null;i++) {
    			try {
    				logger.debug("loop "+ i + ": waiting tk null for 100ms");

    				Thread.sleep(100);	// 100 millisecondi
    			} 
    			catch (InterruptedException e) {
    			    logger.debug(e.getMessage());
    			}
    		}

    	}
    	
	// Checking tk and assigning it under tksem means two concurrent init calls can never both load
	// a library. Every destroy takes the same lock.
	synchronized(tksem) {
	    if (tk != null) {
	    	logger.debug("Token already initialized");
			throw new CapiException("Token already initialized", 10002);
		}

	    // tk is static, so one Token instance holds a single TokenSpi at a time for the whole JVM.
	    // A second init on any instance fails until destroy is called.
	    tk = TokenHelper.initToken(tokenType, args);
	    
		// The cache key is the TokenSpi class name plus the id the implementation derives from
		// args. Two inits with the same class and arguments map to the same tokenTable entry.
		String id = tk.getClass().getName()+":"+tk.generateID(args);
		// On a cache hit, the cached instance becomes the current tk and the call still fails with
		// 10002. The instance just created by initToken is dropped without initializeLib.
		if (tokenTable.containsKey(id)) {
			logger.debug("Token cached with id:"+id);

		    tk = (TokenSpi) tokenTable.get(id);
			
			logger.debug("Token already initialized");
			throw new CapiException("Token already initialized", 10002);
		}
		tk.setId(id);
		logger.debug("Token loaded, now initializing...");

		try {
			// A token goes into tokenTable only after initializeLib succeeds. getTokenSpi
			// therefore never returns a half-initialized library.
			tk.initializeLib(args, isTokenSoftSia());
			
		    tokenTable.put(tk.getId(), tk);
		    
			logger.debug("Token initialized");

		}
		catch (CapiException e) {
			logger.debug("Token NOT initialized");

			logger.debug(e.getMessage(), e);
			
	        // il token non inizializzato non viene salvato, cosi' un nuovo init lo ricrea
	        tk = null;
	        throw e;

		}
	    
	}
	
    }
    
    /**
     * Library termination.
     *
     */
    public final void destroy() throws CapiException {
	    synchronized(tksem) {
	    	logger.debug("destroy");
	    	
	        // customizedSlot belongs to this instance and is cleared even when no token is loaded.
	        // A slot chosen with setSlot lasts only until the next destroy.
	        customizedSlot = null;	// resets the customized slot (if any)

			if (tk != null) {
			    // The entry is removed before finalizeLib runs, so getTokenSpi stops returning
			    // this token even if finalization fails.
			    tokenTable.remove(tk.getId());
		    	
				// The time is stamped before finalizeLib as well. If finalizeLib throws, the next
				// PKCS11 init still measures its wait from this point.
				TlastDestroyTM = System.currentTimeMillis();

				logger.debug("finalize starting at TlastDestroyTM: "+ TlastDestroyTM + " ms");
		    	
		    	tk.finalizeLib();
		    	
				tk = null;
				
				// The time is stamped again after a successful finalize, so the next init waits
				// relative to the end of finalization rather than its start.
				TlastDestroyTM = System.currentTimeMillis();
				
				logger.debug("finalize ok at TlastDestroyTM: "+ TlastDestroyTM + " ms");
			}
	    }
    }

    /**
     * Gets information about the library.
     *
     * @return the library information
     */
    public final String[] getInfo() throws CapiException {
    	logger.debug("getInfo");

    	if (tk == null) throw new CapiException("Token not initalized", 10003);
    	return tk.getLibInfo();
    }

    /**
     * Opens the user session.
     *
     * @param PIN PIN of user
     * @exception Exceptions
     */
    public final void login(String PIN) throws CapiException {
		logger.debug("login");
		
		if (tk == null) {	
		    throw new CapiException("Token not initialized", 10003);
		}
		if (PIN == null) throw new CapiException("Null parameters", 1001);

		tk.openSession(false, PIN);
		logger.debug("login OK");
    }

    /**
     * Opens the user session to a particular slot.
     *
     * @param slot the slot number to login in.
     * @param PIN PIN of user
     * @exception Exceptions
     */
    public final void login(int slot, String PIN) throws CapiException {
		logger.debug("slot - login");

		if (tk == null) 
		    throw new CapiException("Token not initialized", 
		            10003);
		if (PIN == null) throw new CapiException("Null parameters", 
		        1001);

		tk.openSession(false, PIN, slot);
		logger.debug("login OK");
    }
    
    /**
     * Opens the anonymous session.
     *
     * @exception Exceptions
     */
    public final void openPublicSession() throws CapiException {
    	logger.debug("openPublicSession");

    	if (tk == null) 
    	    throw new CapiException("Token not initialized", 
    	            10003);

		tk.openPublicSession();
		logger.debug("openPublicSession OK");
    }
    
    /**
     * Opens the user session using the authentication path.<br>
     *
     * @exception Exceptions
     */
    public final void login() throws CapiException {
    	logger.debug("login");
    	
		if (tk == null) 
		    throw new CapiException("Token not initialized", 
		            10003);

		tk.openSessionAuthPath(false);
		logger.debug("login OK");
    }
    
    /**
     * Closes the user session.
     *
     * @exception Exceptions
     */
    public final void logout() throws CapiException {
    	logger.debug("logout");
    	if (tk == null)
    		throw new CapiException("Token not initialized", 10003);
    	tk.closeSession();
    }

    /**
     * Checks if the user is logged. It is used also to check if the token and the session are present.
     *
     * @return true if user logged
     * @return false if user not logged
     * @exception Exceptions
     */
    public final boolean isLogged() throws CapiException {
    	logger.debug("isLogged");

		if (tk == null) 
		    throw new CapiException("Token not initialized", 
		            10003);

		return tk.isSessionOpen();
    }

    /**
     * Checks if the token is available (inserted).
     *
     * @return true if the token is inserted
     * @return false if the token is removed
     * @exception Exceptions
     */
    public final boolean isAvailable() throws CapiException {
    	logger.debug("isAvailable");

		if (tk == null) 
		    throw new CapiException("Token not initialized", 
		            10003);

		return tk.isTokenInserted();
    }
    
    /**
     * Gets the label of the token
     *
     * @return the label
     * @exception Exceptions
     */
    public final String getLabel() throws CapiException {
    	logger.debug("getLabel");

    	if (tk == null) 
    	    throw new CapiException("Token not initialized", 
    	            10003);

    	return tk.getLabel();
    }
    
    /**
     * Gets the Serial Number of the token
     *
     * @return the SerialNumber
     * @exception Exceptions
     */
    public final String getSerialNumber() throws CapiException {
    	logger.debug("getSerialNumber");

    	if (tk == null) 
    	    throw new CapiException("Token not initialized", 
    	            10003);

    	return tk.getSerialNumber();
    }

    /**
     * Gets the max RSA key length of the device.
     * @return the key length in bits.
     * @exception Exceptions
     */
    public final int getMaxRSAKeyLength() throws CapiException {
    	logger.debug("getMaxRSAKeyLength");

    	if (tk == null) 
    	    throw new CapiException("Token not initialized", 
    	            10003);

	int mkeylen = tk.getMaxRSAKeyLength();
	logger.debug("MaxRSAKeyLength is: " + mkeylen);

	return mkeylen;
    }

    /**
     * Changes the PUK of the smart card
     *
     * @param oldPin the current value
     * @param newPin the new value
     * @exception Exceptions
     */
    public final void changePUK(String oldPin, String newPin) throws CapiException {
    	logger.debug("changePUK");

	if (tk == null) 
	    throw new CapiException("Token not initialized", 
	            10003);
	if (oldPin == null || newPin == null) 
	    throw new CapiException("Null parameters", 
	            1001);
	// The lock is taken on the current TokenSpi. All Token methods that change token content
	// serialize on it, while read-only calls do not lock.
	synchronized(tk) {
	    tk.changePUK(oldPin, newPin);
	}
	logger.debug("changePUK OK");
    }

    /**
     * Changes the PIN of the smart card
     *
     * @param oldPin PIN used for login
     * @param newPin New PIN of user
     * @exception Exceptions
     */
    public final void changePIN(String oldPin, String newPin) throws CapiException {
    	logger.debug("changePIN");

	if (tk == null) 
	    throw new CapiException("Token not initialized", 10003);
	if (oldPin == null || newPin == null) 
	    throw new CapiException("Null parameters", 1001);
	synchronized(tk) {
	    tk.changePIN(oldPin, newPin);
	}
	logger.debug("changePIN OK");
    }

    /**
     * Gets the data
     *
     * @param alias the label of the cosmo object
     * @return the data of the cosmo object
     * @exception Exceptions
     */
    public final byte[] getData(String alias) throws CapiException {
    	logger.debug("getData (alias= " + alias + ")");

	if (tk == null) 
	    throw new CapiException("Token not initialized", 10003);
	if (alias == null) 
	    throw new CapiException("Null parameters", 1001);
	// isLogged repeats the initialization check and asks the token whether a session is open.
	if (!isLogged()) throw new CapiException("Session not opened", 10013);

	return tk.getData(alias);
    }

    /**
     * Sets the data
     *
     * @param alias: the label of the cosmo object
     * @param data to set
     * @param mode : value specifying in which partition has to be created the alias.
     *     value can be PRIVATE_PERS; PRIVATE_ENT; PUBLIC
     * @exception Exceptions
     */
    public final void setData(String alias, byte[] data, int mode) throws CapiException {
    	logger.debug("setData (alias= " + alias + ")");

	if (tk == null) throw new CapiException("Token not initialized", 10003);
	if (!isNotNull(alias) || data == null) throw new CapiException("Null parameters", 1001);
	// mode must be 0, 1 or 2, and usage elsewhere must be 1, 2 or 3. Out-of-range values fail with
	// 1002 before the session check.
	checkRange("mode", mode, 0, 2);
	if (!isLogged()) throw new CapiException("Session not opened", 10013);
	synchronized(tk) {
	    tk.setData(alias, data, mode);
	}
    }

    /**
     * Sets the CKA_ID of the object
     *
     * @param label: the label of the cosmo object
     * @param newLabel the new label
     * @param newId the cka_id
     * @exception Exceptions
     */
    public final void setCkaId(String label, String newLabel, byte[] newId) throws CapiException {
    	logger.debug("setCkaId (alias= " + label + ")");

	if (tk == null) throw new CapiException("Token not initialized", 10003);
	if (label == null || newLabel == null || newId == null) 
	    throw new CapiException("Null parameters", 1001);
	if (!isLogged()) throw new CapiException("Session not opened", 10013);
	synchronized(tk) {
	    tk.setCkaId(label, newLabel, newId);
	}
    }

    /**
     * Get the certificate
     *
     * @param alias: the label of the cosmo object
     * @return PEM certificate
     * @exception Exceptions
     */
    public final String getCertificate(String alias) throws CapiException {
    	logger.debug("getCertificate (alias= " + alias + ")");
	if (tk == null) 
	    throw new CapiException("Token not initialized", 10003);
	if (alias == null) 
	    throw new CapiException("Null parameters", 1001);
	if (!isLogged()) throw new CapiException("Session not opened", 10013);

	return tk.getCert(alias);
  }


    /**
     * Sets the certificate
     *
     * @param alias: the label of the cosmo object
     * @param cert: the codified certificate
     * @param mode : value specifying in which partition has to be created the alias.
     *     value can be PRIVATE_PERS; PRIVATE_ENT; PUBLIC
     * @exception Exceptions
     */
    public final void setCertificate(String alias, byte[] cert, int mode) throws CapiException {
	setCertificate(alias, cert, mode, false);
    }

    /**
     * Sets the certificate
     *
     * @param alias: the label of the certificate on the token
     * @param cert: codified certificate
     * @param mode : value specifying in which partition has to be created the alias. 
     *     value can be PRIVATE_PERS; PRIVATE_ENT; PUBLIC  
     * @param privateCert: if true private attribute of certificate is set to true 
     * @exception Exceptions
     */
    public final void setCertificate(String alias, byte[] cert, int mode, boolean privateCert) throws CapiException {
    	logger.debug("setCertificate (alias= " + alias + ")");

	if (tk == null) throw new CapiException("Token not initialized", 10003);
	if (!isNotNull(alias) || cert == null) 
	    throw new CapiException("Null parameters", 1001);
	checkRange("mode", mode, 0, 2);
	if (!isLogged()) throw new CapiException("Session not opened", 10013);
	synchronized(tk) {
	    tk.setCert(alias, cert, mode, privateCert);
	}

    }

    /**
     * Sets the certificate
     *
     * @param alias: the label of the cosmo object
     * @param cert: the certificate
     * @param mode : value specifying in which partition has to be created the alias. 
     *     value can be PRIVATE_PERS; PRIVATE_ENT; PUBLIC
     * @param id: the cka_id of the object(for the key)
     * @param ckapriv: false if the private bit has not to beset for the certificate
     * @exception Exceptions
     */
    @Deprecated
     public void setCert(String alias, Certificate cert, int mode, byte[] id, boolean ckapriv) throws CapiException {
	logger.debug("setCertificate (alias= " + alias + ")");
	
	if (tk == null) throw new CapiException("Token not initialized", 
	        10003);
	if (!isNotNull(alias) || cert == null) 
	    throw new CapiException("Null parameters", 1001);
	checkRange("mode", mode, 0, 2);
	if (!isLogged()) throw new CapiException("Session not opened", 10013);
	synchronized(tk) {
	    tk.setCert(alias, cert, mode, id, ckapriv);
	}
    }

    /**
     *
     * Install certificate in the token
     *
     * @param cert: Certificate form of the certificate
     * @exception Exceptions
     */
    public void installCertificate(Certificate cert) throws CapiException {
	logger.debug("installCertificate");
	if (tk == null) throw new CapiException("Token not initialized", 
	        10003);
	synchronized(tk) {
	    tk.installCertificate(cert);
	}
    }

    /**
     * Generates the Credential
     *
     * @param alias: the label of the cosmo object
     * @param usage: value specifying which usage need to have the key.
     *     value can be PRIVATE_SIGNATURE; PRIVATE_ENCRYPTION; PRIVATE_SIGNATURE_ENCRYPTION
     * @param bits = the size of the key in bits
     * @param mode : value specifying in which partition has to be created the alias. 
     *     value can be PRIVATE_PERS; PRIVATE_ENT; PUBLIC
     * @exception Exceptions
     */
    public final void generateRSAKeyPair(String alias, int usage, int bits, int mode) throws CapiException {
    	logger.debug("generateRSAKeyPair (alias= " + alias + ")");

	if (tk == null) throw new CapiException("Token not initialized", 10003);
	if (!isNotNull(alias)) throw new CapiException("Null parameters", 1001);
	checkRange("mode", mode, 0, 2);
	checkRange("usage", usage, 1, 3);
	checkRSAKeyLen(bits);
	if (!isLogged()) throw new CapiException("Session not opened", 10013);
	// Key generation and its length check run while holding the TokenSpi monitor. Another Token
	// method that also locks tk cannot touch the alias between generating the pair and deleting
	// it.
	synchronized(tk) {
		int bitLength = 0;
		int attempt = 0;
		boolean keyLengthKO = false;
		// Generazione della coppia di chiavi, al massimo 5 tentativi
		do {
			// At most 5 attempts are made, with attempt counted after each one. For example,
			// asking for 2048 bits and getting a 2047-bit modulus five times in a row throws 10031
			// "keypair length error (2047 <> 2048)".
			tk.genKeyPair(alias, usage, bits, mode);
			try {	// Verifica KeyLen
				KeyFactory kf =  KeyFactory.getInstance("RSA");
				// The public key is re-encoded and decoded through the JCA RSA KeyFactory so the
				// modulus is read from a standard RSAPublicKey, whatever key class the token
				// returns.
				X509EncodedKeySpec pub =  new X509EncodedKeySpec(tk.getPublicKey(alias).getEncoded());
				RSAPublicKey pubKey = (RSAPublicKey) kf.generatePublic(pub);
				// BigInteger.bitLength counts up to the highest set bit. A genuine 2048-bit
				// modulus gives exactly 2048, while one with a leading zero bit gives 2047 and is
				// rejected.
				bitLength = pubKey.getModulus().bitLength();
				if (bitLength != bits) {		
					keyLengthKO = true;
					logger.debug(alias + ": keypair length ko (" + bitLength + " bit)");

					// Se il numero dei bit non coincide, elimina l'oggetto appena generato
					// e tenta nuovamente.
					try {
						// A pair of the wrong length is deleted before the next attempt, so
						// retries reuse the same alias. A failed delete is only printed and does
						// not stop the loop.
						tk.deleteObject(alias);	
						logger.debug("keypair deleted");
					} catch (CapiException e) {e.printStackTrace();}
				} else {
					keyLengthKO = false;
					logger.debug(alias + ": keypair length ok (" + bitLength + " bit)");
				}
			} catch (Exception e) {
				keyLengthKO = true;
				// Chiave pubblica non valida: elimina la coppia appena generata
				logger.debug(alias + ": keypair invalid");

				try {
					tk.deleteObject(alias);
					logger.debug("keypair deleted");
				} catch (CapiException ee) {ee.printStackTrace();}
			}
			attempt++;
		} while (keyLengthKO && (attempt < 5));

		if (keyLengthKO)
			throw new CapiException("keypair length error (" + bitLength + " <> " + bits + ")", 
			        10031);

	}
    }

    /**
     * Checks if the token can import keys.
     *
     * @return true if the token can import keys.
     * false otherwise or if unknown.
     * @exception Exceptions
     */
    public boolean canImportKeys() throws CapiException {
    	logger.debug("canImportKeys");

	if (tk == null) throw new CapiException("Token not initialized", 10003);
	return tk.canImport();
    }

    /**
     * Checks if the token can export keys.
     *
     * @param alias the alias of the key
     * @return true if the key can be exported
     * @exception Exceptions
     */
    public boolean canExportKeys(String alias) throws CapiException {
    	logger.debug("canExportKeys (alias= " + alias + ")");

	if (tk == null) throw new CapiException("Token not initialized", 10003);
	// A null alias asks the token about export in general, without a session or an object type
	// check.
	if (alias == null) return tk.canExport(null);
	if (!isLogged()) throw new CapiException("Session not opened", 10013);
	// getObjectType also needs an open session, which is why the session check comes first.
	int ot = getObjectType(alias);
	// 0xc: tipi credenziale (RSA e DH)
	if ( ( ot&0xc ) == 0 ) 
	    throw new CapiException("Alias is not a credential", 
	            10021);
	logger.debug("canExport tk ... calling ");

	return tk.canExport(alias);
    }

    /**
     * Imports the PKCS12.
     * 
     * usage can have the following posiible values:
     *      PRIVATE_SIGNATURE - if we want to use the key only for signature
     *      PRIVATE_ENCRYPTION - if we want to use the key only for encryption
     *      PRIVATE_SIGNATURE_ENCRYPTION - if we want to use the key for signature and encryption
     * In case enforceKeyUsage == true, query X.509 v3 key usage field, and fail
     * if usage and key usage are not the same
     * Certificate is always set to PUBLIC
     *
     * @param alias the label of the cosmo object
     * @param pkcs12 the codified in byte[]
     * @param pkcs12PIN the PIN of the pkcs12
     * @param mode must be one of PRIVATE_PERS, PRIVATE_ENT, PUBLIC
     * @param usage value specifying which usage need to have the key.
     *     value can be PRIVATE_SIGNATURE; PRIVATE_ENCRYPTION; PRIVATE_SIGNATURE_ENCRYPTION
     * @param enforceKeyUsage if true enforce check on key usage specified
     * @exception it.sellatec.ellips.capi.core.CertificateExpiredException
     * @exception it.sellatec.ellips.capi.core.CapiException
     */
    public final void importPKCS12(String alias, byte[] pkcs12, String pkcs12PIN, 
    						int mode, int usage, boolean enforceKeyUsage) 
    							throws CertificateExpiredException, CapiException {
    	importPKCS12(alias, pkcs12, pkcs12PIN, 
    					mode, usage, enforceKeyUsage, false);
    }

    /**
     * Imports the PKCS12.
     * 
     * usage can have the following posiible values:
     *      PRIVATE_SIGNATURE - if we want to use the key only for signature
     *      PRIVATE_ENCRYPTION - if we want to use the key only for encryption
     *      PRIVATE_SIGNATURE_ENCRYPTION - if we want to use the key for signature and encryption
     * In case enforceKeyUsage == true, query X.509 v3 key usage field, and fail
     * if usage and key usage are not the same
     *
     * @param alias the label of the cosmo object
     * @param pkcs12 the codified in byte[]
     * @param pkcs12PIN the PIN of the pkcs12
     * @param mode must be one of PRIVATE_PERS, PRIVATE_ENT, PUBLIC
     * @param usage value specifying which usage need to have the key.
     *     value can be PRIVATE_SIGNATURE; PRIVATE_ENCRYPTION; PRIVATE_SIGNATURE_ENCRYPTION
     * @param enforceKeyUsage if true enforce check on key usage specified
     * @param privateCert if true set certificate private attribute to true
     * @exception it.sellatec.ellips.capi.core.CertificateExpiredException
     * @exception it.sellatec.ellips.capi.core.CapiException
     */
    public final void importPKCS12(String alias, byte[] pkcs12, String pkcs12PIN, 
    						int mode, int usage, boolean enforceKeyUsage,
    						boolean privateCert) 
    						throws CertificateExpiredException, CapiException {
    	logger.debug("importPKCS12 (alias= " + alias + ")");

	if (tk == null) throw new CapiException("Token not initialized", 10003);
	if (!isNotNull(alias) || pkcs12 == null || pkcs12PIN == null) 
	    throw new CapiException("Null parameters", 1001);
	checkRange("mode", mode, 0, 2);
	checkRange("usage", usage, 1, 3);
	if (!isLogged()) throw new CapiException("Session not opened", 10013);
	PrivateKey sk = null;
	Certificate cert = null;
	int len = -1;
	KeyStore p12 = null;
	try {
	    logger.debug("loading pkcs12 ...");
	    p12 = KeyStore.getInstance("PKCS12", ProvUtils.bcProvider);
	    // KeyStore.load reports a wrong password as an IOException. That case maps to 10036 and
	    // keeps the message, while format and provider problems map to 10035.
	    p12.load(new ByteArrayInputStream(pkcs12), pkcs12PIN.toCharArray());
	} catch (KeyStoreException e) {
	    logger.debug(e.getMessage(), e);
	    throw new CapiException("KeyStoreException", 10035);
	} catch (IllegalArgumentException e) {
	    logger.debug(e.getMessage(), e);
	    throw new CapiException("IllegalArgumentException-Cannot instance PKCS12", 
	            10035);
	} catch (IOException e) {
	    logger.debug(e.getMessage(), e);
	    throw new CapiException(e.getMessage(), 10036);
	} catch (NoSuchAlgorithmException e) {
	    logger.debug(e.getMessage(), e);
	    throw new CapiException("NoSuchAlgorithmException", 10035);
	} catch (CertificateException e) {
	    logger.debug(e.getMessage(), e);
	    throw new CapiException("CertificateException", 10035);
	}catch (ClassCastException e) {
	    logger.debug(e.getMessage(), e);
	    throw new CapiException("Invalid PKCS12", 10035);
	}
	catch (Exception e) {
	    logger.debug(e.getMessage(), e);
	    throw new CapiException("Internal error", 1003);
	}
	try {
	    Enumeration aliases = p12.aliases();
	    logger.debug("extracting pkcs12 key ...");
	    // The first key entry that has both a private key and a certificate is used, and later
	    // entries are ignored. sk is reset on every pass, so after the loop sk and cert always
	    // come from the same entry. Without such an entry the import fails with 10035.
	    while (aliases.hasMoreElements()) {
			sk = null;
			String aliasRet = (String)aliases.nextElement();
			if (p12.isKeyEntry(aliasRet)) {
			    // The private key is unlocked with the same PIN as the PKCS12 container.
			    sk = (PrivateKey)p12.getKey(aliasRet, pkcs12PIN.toCharArray());
			    if (sk != null) {
					java.security.cert.Certificate c = p12.getCertificate(aliasRet);
					if (c != null) {
						cert = new Certificate(c.getEncoded());
						break;
					}
			    }
			}
	    }
	    if (cert == null)
	        throw new CapiException("PKCS12 Key and Certificate not found", 10035);
	    
	    // validita' verificata se il key usage manca o non ha i bit
	    // keyEncipherment, dataEncipherment, encipherOnly, decipherOnly
	    if ( (cert.getInternalCert().getKeyUsage() == null) ||
		    (!cert.getInternalCert().getKeyUsage()[2] &&
		     !cert.getInternalCert().getKeyUsage()[3] &&
		     !cert.getInternalCert().getKeyUsage()[7] &&
		     !cert.getInternalCert().getKeyUsage()[8])) {
		    	isInstallable(cert);
	    }
	    // The key must be RSA. Any other key type fails the cast and is reported as 1003 "Internal
	    // error".
	    len = ( (RSAKey)sk ).getModulus().bitLength();
	} catch (CapiException e) {
	    logger.debug(e.getMessage(), e);
	    throw e;
	} catch (Exception e) {
	    logger.debug(e.getMessage(), e);
	    throw new CapiException("Internal error", 1003);
	}
	logger.debug("pkcs12 key length=" + len);

	// The length is checked only after the container is parsed and before anything is written to
	// the token. A short key never reaches impCred.
	checkRSAKeyLen(len);
	if (enforceKeyUsage) {
	    logger.debug("pkcs12 check key usage");
	    // Compares the requested usage with the certificate's key usage bits and fails with 10037
	    // on a mismatch.
	    if (!tk.checkKeyUsage(usage, cert.getKeyUsageBits()))
	        throw new CapiException("Key usage not corresponding", 
	                10037);
	}
	synchronized(tk) {
		logger.debug("pkcs12 impcred ...");
	    // impCred may store the key under a different alias, and the certificate must go under
	    // that returned alias.
	    String aliasNew = tk.impCred(alias, sk, usage, mode);
	    logger.debug("pkcs12 instcert...");
	    try {
			// false is the enforce-key-usage argument of instCert. Key usage was already checked
			// above when the caller asked for it.
			tk.instCert(aliasNew, cert, false, privateCert);
			logger.debug("pkcs12 instcert ok");
	    } catch (CapiException e) {
		// If the certificate cannot be installed, the key just imported is deleted so no orphan
		// key stays on the token. A failed delete is logged, and the original installation error
		// is rethrown in both cases.
		logger.debug("install cert KO. Deleting keys for " + aliasNew + " ...");
			try {
			    tk.deleteObject(aliasNew);	
			    logger.debug("PKCS12 import failed. Keys deleted");
			} catch (CapiException ee) {
			    logger.debug(ee.getMessage(), ee);
			    logger.debug("PKCS12 import failed. Keys left on token.");
			}
			throw e;
			}
	}
    }

    /**
     * Return a certificate request in Base64.
     *
     * @param alias: the label of the certiifcate
     * @param orderRDN: String specifying the order of RDNs.
     *                  Possible values are: O, CN, OU1, OU2, OU3, L, ST, C, D, E.
     *                  Meaning of values is the same as the ones of the next params.
     * @param name: CN
     * @param organization: O
     * @param organUnit1: OU1
     * @param organUnit2: OU2
     * @param organUnit3: OU3
     * @param locality: L
     * @param stateOrProvince: ST
     * @param country: C
     * @param eMail: E
     * @param description: D
     * @return the certificate request in PEM base64 format.
     * @exception Exceptions
     */
    public final String certificateRequest(String alias, String orderRDN, 
    									   String name, String organization, 
    		String organUnit1, String organUnit2, String organUnit3, String locality, 
    		String stateOrProvince, String country, String eMail, String description) 
    												throws CapiException {
    	logger.debug("certificateRequest (alias= " + alias + ")");
        if (tk == null) 
            throw new CapiException("Token not initialized", 10003);
        if (alias == null) 
            throw new CapiException("Null parameters", 1001);

        // Each RDN is added in the order given. A null or blank value skips its RDN, and an
        // unknown token is logged and skipped. Tokens are upper-cased but not trimmed, so "CN, O"
        // adds CN and skips " O".
        if((orderRDN==null))
            orderRDN="E,D,CN,OU3,OU2,OU1,O,L,ST,C";
        ASN1ObjectIdentifier D = new ASN1ObjectIdentifier("2.5.4.13");
        if (!isLogged()) throw new CapiException("Session not opened", 
                10013);

        logger.debug("parsing orderRDN for subject creation");
        X500Name subject = null;
        X500NameBuilder namebld = new X500NameBuilder(BCStyle.INSTANCE);
        try {
        	StringTokenizer ost = new StringTokenizer(orderRDN, ",");
            while (ost.hasMoreTokens()) {
            	String type = ost.nextToken().toUpperCase();
            	if (type.equalsIgnoreCase("CN")) {
            		if (name != null && !name.trim().equals(""))
            			namebld.addRDN(BCStyle.CN, name);
            	} else if (type.equalsIgnoreCase("E")) {
            		if (eMail != null && !eMail.trim().equals(""))
            			namebld.addRDN(BCStyle.E, eMail);
            	} else if (type.equalsIgnoreCase("D")) {
            		if (description != null && !description.trim().equals(""))
            			namebld.addRDN(D, description);
            	} else if (type.equalsIgnoreCase("O")) {
            		if (organization != null && !organization.trim().equals(""))
            			namebld.addRDN(BCStyle.O, organization);
            	} else if (type.equalsIgnoreCase("OU1")) {
            		if (organUnit1 != null && !organUnit1.trim().equals(""))
            			namebld.addRDN(BCStyle.OU, organUnit1);
            	} else if (type.equalsIgnoreCase("OU2")) {
            		if (organUnit2 != null && !organUnit2.trim().equals(""))
            			namebld.addRDN(BCStyle.OU, organUnit2);
            	} else if (type.equalsIgnoreCase("OU3")) {
            		if (organUnit3 != null && !organUnit3.trim().equals(""))
            			namebld.addRDN(BCStyle.OU, organUnit3);
            	} else if (type.equalsIgnoreCase("L")) {
            		if (locality != null && !locality.trim().equals(""))
            			namebld.addRDN(BCStyle.L, locality);
            	} else if (type.equalsIgnoreCase("ST")) {
            		if (stateOrProvince != null && !stateOrProvince.trim().equals(""))
            			namebld.addRDN(BCStyle.ST, stateOrProvince);
            	} else if (type.equalsIgnoreCase("C")) {
            		if (country != null && !country.trim().equals(""))
            			namebld.addRDN(BCStyle.C, country);
            	} else logger.debug("unsupported RDN type '"+type+"': skipped");
            }
            subject = namebld.build();
        } catch (Exception e) {
        	logger.debug(e.getMessage(), e);
        	throw new CapiException("Internal error", 1003);
        }

        synchronized(tk) {
            return tk.certReq(alias, subject);
        }
    }


    /**
     * Return a certificate request in Base64.
     *
     * @param alias: the label of the certiifcate
     * @param ht: X500 Name
     * @return the certificate request in PEM base64 format.
     * @exception Exceptions
     */

    @Deprecated
    public final String certificateRequest(String alias, Hashtable ht) throws CapiException {
    	logger.debug("certificateRequest (alias= " + alias + ")");
    	if (tk == null) 
	    throw new CapiException("Token not initialized", 10003);
	if (alias == null) 
	    throw new CapiException("Null parameters", 1001);
	if (!isLogged()) throw new CapiException("Session not opened", 
		10013);
	logger.debug("parsing orderRDN for subject creation");
	X500Name subject = null;
	X500NameBuilder namebld = new X500NameBuilder(BCStyle.INSTANCE);

	// Hashtable enumeration order is not the insertion order, so this overload cannot control the
	// RDN order in the subject. Keys must be ASN1ObjectIdentifier and values String.
	Enumeration e = ht.keys();
	while(e.hasMoreElements()) {
	    ASN1ObjectIdentifier key = (ASN1ObjectIdentifier)e.nextElement();
	    try {
		    namebld.addRDN(key, (String) ht.get(key));
		    logger.debug("RDN: " + subject);
	    } catch (Exception exc) {
	        logger.debug(exc.getMessage(), exc);
	        throw new CapiException("Internal error", 1003);
	    }

	}
	subject = namebld.build();
	synchronized(tk) {
	    return tk.certReq(alias, subject);
	}
    }

    /**
     * Exports the Credential in PKCS12 format.
     *
     * @param alias the label of the cosmo object
     * @param pkcs12PIN PIN of the pkcs12
     * @return the PKCS12 codified in byte[]
     * @exception Exceptions
     */
    public final byte[] exportPKCS12(String alias, String pkcs12PIN) throws CapiException {
    	logger.debug("exportPKCS12 (alias= " + alias + ")");

	if (tk == null) throw new CapiException("Token not initialized", 10003);
	if (alias == null || pkcs12PIN == null) 
	    throw new CapiException("Null parameters", 1001);
	if (!isLogged()) throw new CapiException("Session not opened", 10013);
	PrivateKey sk = null;
	String certpem = null;
	// The private key and the certificate are read together under the TokenSpi monitor.
	synchronized(tk) {
	    sk = tk.expCred(alias);
	    certpem = tk.getCert(alias);
	}
	try {
	    KeyStore pkcs12KeyStore = KeyStore.getInstance("PKCS12", ProvUtils.bcProvider);
	    // load(null, null) creates an empty keystore. It must be called before setKeyEntry, which
	    // fails on an uninitialized KeyStore.
	    pkcs12KeyStore.load(null, null);
	    Certificate c = new Certificate(tk.getCert(alias).getBytes());
	    // The chain holds only the token's own certificate, and no issuer certificates are added.
	    X509Certificate[] chain = new X509Certificate[1];
	    chain[0] = c.getInternalCert();
	    // The same PIN protects both the key entry and the whole PKCS12 file.
	    pkcs12KeyStore.setKeyEntry(alias, sk, pkcs12PIN.toCharArray(), chain);
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    pkcs12KeyStore.store( baos, pkcs12PIN.toCharArray());
	    byte[] result = baos.toByteArray();
	    baos.close();
	    return result;
	} catch (Exception e) {
	    logger.debug(e.getMessage(), e);
	    throw new CapiException("Internal error", 1003);
	}
    }


    /**
     * Installs the Certificate. This certificate must correspond to a credential already present in the token.
     *
     * @param alias: the label of the cosmo object
     * @param cert the codified certificate in DER format
     * @param enforcekeyUsage if TRUE enforce check on key usage
     * @exception it.sellatec.ellips.capi.core.CertificateExpiredException
     * @exception it.sellatec.ellips.capi.core.CapiException
     */
    @Deprecated
    public final void installCertificate(String alias, byte[] cert, boolean enforcekeyUsage) 
    							throws CertificateExpiredException, CapiException {
    	installCertificate(alias, cert, enforcekeyUsage, false);
    }
    
    /**
     * Installs the Certificate. This certificate must correspond to a credential already present in the token.
     *
     * @param alias: the label of the cosmo object
     * @param cert the codified certificate in DER format
     * @param enforcekeyUsage if TRUE enforce check on key usage
     * @param privateCert if TRUE certificate is considered a PRIVATE object
     * @exception it.sellatec.ellips.capi.core.CertificateExpiredException
     * @exception it.sellatec.ellips.capi.core.CapiException
     */
    @Deprecated
    public final void installCertificate(String alias, byte[] cert, boolean enforcekeyUsage,
    				boolean privateCert) 
    				throws CertificateExpiredException, CapiException {
    	logger.debug("installCertificate (alias= " + alias + ")");
    	if (tk == null) 
    	    throw new CapiException("Token not initialized", 10003);
    	if (!isNotNull(alias) || cert == null) 
    	    throw new CapiException("Null parameters", 1001);
    	if (!isLogged()) throw new CapiException("Session not opened", 
    									10013);
    	Certificate c = new Certificate(cert);
    	// An expired certificate is refused here, while one that is not yet valid is accepted.
    	isInstallable(c);
    	synchronized(tk) {
    	    tk.instCert(alias, c, enforcekeyUsage, privateCert);
    	}
    }

    /**
     * Submits a renaw request.<br>
     *
     * @param alias the label of the cosmo object
     * @param newKeys (true if reneww must be submitted with new keys, false otherwise)
     * @param newAlias: the label of the cosmo object new certificate
     * @param mode : value specifying in wich partion the alias has to be created.
     *     value can be PRIVATE_PERS; PRIVATE_ENT; PUBLIC
     * @return the requst as a String in B64 PEM format
     * @exception Exceptions
     */

    public final String requestRenewal(String alias, boolean newKeys, 
					String newAlias, int mode) throws CapiException {
	logger.debug("installCertificate (alias= " + alias + ")");
	if (tk == null) 
	    throw new CapiException("Token not initialized", 10003);
	if (!isNotNull(alias)) 
	    throw new CapiException("Null parameters", 1001);
	checkRange("mode", mode, 0, 2);
	// A null newAlias defaults to the old alias plus "_NEW". For example, "sign" becomes
	// "sign_NEW". An empty newAlias is passed on as it is.
	if (newAlias == null) newAlias = alias + "_NEW";
	if (!isLogged()) throw new CapiException("Session not opened", 
		10013);
	synchronized(tk) {
	    return tk.reqRenew(alias, newKeys, newAlias, mode);
	}
    }

    /**
     * Get a list of objects
     *
     * @param aliasFilter (the prefix of the alias)
     * @param typeFilter (the type of object filter. Can be OBJ_RSACREDENTIALS 
     * 		   OBJ_DHCREDENTIALS or OBJ_DATA)
     * @return the array of alias
     * @exception Exceptions
     */
    public final String[] listObjects(String aliasFilter, byte typeFilter) 
    						throws CapiException {
    	logger.debug("listObjects");
	if (tk == null) 
	    throw new CapiException("Token not initialized", 10003);
	if (!isLogged()) throw new CapiException("Session not opened", 
		10013);

	return tk.listObjects(aliasFilter, typeFilter);
    }



    /**
     * Deletes the object
     *
     * @param alias the label of the cosmo object
     * @exception Exceptions
     */
    public final void deleteObject(String alias) throws CapiException {
    	logger.debug("deleteObject (alias= " + alias + ")");
    	if (tk == null)
    	    throw new CapiException("Token not initialized", 10003);
    	if (!isNotNull(alias)) 
    	    throw new CapiException("Null parameters", 1001);
    	if (!isLogged()) throw new CapiException("Session not opened", 10013);
    	synchronized(tk) {
	    tk.deleteObject(alias);
    	}
    }

    /**
     * Modifies the object
     *
     * @param oldAlias the old label of the cosmo object
     * @param newAlias the new label of the cosmo object
     * @param mode : value specifying in which partion the alias has to be created.
     *     value can be PRIVATE_PERS; PRIVATE_ENT; PUBLIC
     * @exception Exceptions
     */
    public final void renameObject(String oldAlias, String newAlias, int mode) 
    							throws CapiException {
    	logger.debug("renameObject (alias= " + oldAlias + ")");
    	if (tk == null) 
    	    throw new CapiException("Token not initialized", 10003);
    	if (!isNotNull(oldAlias) || !isNotNull(newAlias)) 
    	    throw new CapiException("Null parameters", 1001);
    	// Renaming an object to its own alias is rejected with 1002 before the token is touched.
    	if (oldAlias.equals(newAlias)) 
    	    throw new CapiException("Wrong parameters", 1002);
    	checkRange("mode", mode, 0, 2);
    	if (!isLogged()) throw new CapiException("Session not opened", 
    									10013);
    	synchronized(tk) {
    	    tk.renameObject(oldAlias, newAlias, mode);
    	}
    }

    /**
     * Get the type of object
     *
     * @param alias the label of the cosmo object
     * @return objectType
     * @exception Exceptions
     */
    public final byte getObjectType(String alias) throws CapiException {
    	logger.debug("getObjectType (alias= " + alias + ")");
    	if (tk == null) throw new CapiException("Token not initialized", 
    			10003);
    	if (alias == null) throw new CapiException("Null parameters", 
    			1001);
    	if (!isLogged()) throw new CapiException("Session not opened", 
    			10013);

    	return tk.getObjectType(alias);
    }

    /**
     * Get the object id
     *
     * @param alias the label of the cosmo object
     * @return the object id
     * @exception Exceptions
     */
    public final String getObjectID(String alias) throws CapiException {
    	logger.debug("getObjectType (alias= " + alias + ")");
    	if (tk == null) throw new CapiException("Token not initialized", 
    			10003);
    	if (alias == null) throw new CapiException("Null parameters", 
    			1001);
    	if (!isLogged()) throw new CapiException("Session not opened", 
    			10013);

    	return tk.getObjectID(alias);
    }

    /**
     * Get the key usage
     *
     * @param alias the label of the cosmo object
     * @return the key usage
     * @exception Exceptions
     */
    public final int getKeyUsage(String alias) throws CapiException {
    	logger.debug("getKeyUsage (alias= " + alias + ")");
    	if (tk == null) throw new CapiException("Token not initialized", 
    			10003);
    	if (alias == null) throw new CapiException("Null parameters", 
    			1001);
    	if (!isLogged()) throw new CapiException("Session not opened", 
    			10013);

    	return tk.getKeyUsage(alias, true);
    }

    /**
     * Get the key length
     *
     * @param alias the label of the cosmo object
     * @return the key length
     * @exception Exceptions
     */
    public final int getKeyLength(String alias) throws CapiException {
    	logger.debug("getKeyLength (alias= " + alias + ")");
    	if (tk == null) throw new CapiException("Token not initialized", 
    			10003);
    	if (alias == null) throw new CapiException("Null parameters", 
    			1001);
    	if (!isLogged()) throw new CapiException("Session not opened", 
    			10013);

    	return tk.getKeyLength(alias);
    }

    /**
     * Get the object size
     *
     * @param alias the label of the cosmo object
     * @return the object size
     * @exception Exceptions
     */
    public int getObjectSize(String alias) throws CapiException {
    	logger.debug("getObjectSize (alias= " + alias + ")");
    	if (tk == null) throw new CapiException("Token not initialized", 
    			10003);
    	if (alias == null) throw new CapiException("Null parameters", 
    			1001);
    	if (!isLogged()) throw new CapiException("Session not opened", 
    			10013);

    	return tk.getObjectSize(alias);
    }

    /**
     * Get the total amount of disposable memory(private + public space)
     * available on the device.
     *
     * @return disposable bytes
     */
    public int getFreeSpace() throws CapiException {

    	logger.debug("getFreeSpace");
    	if (tk == null) {
    		throw new CapiException("Token not initialized", 
    			10003);
    	}
    	return tk.getFreeSpace();
    }

    /**
     * This function returns if the token is of a type which can be unblocked from this library.<br>
     * Some tokens MUST be unblocked with a proper application.
     *
     * @return 0 if the token cannot be unblocked, 1 if it can be unblocked only
     * with the vendor tool (reinitializing it), otherwise it can be unblocked
     * @exception Exceptions
     */
    public int canUnblock() throws CapiException {
    	logger.debug("canUnblock");
    	if (tk == null) throw new CapiException("Token not initialized", 
    			10003);
    	return tk.canUnblock();
    }

    /**
     * Unblocks the PIN.
     *
     * @param PUK PUK of the user
     * @param newPin New PIN of the user
     * @exception Exceptions
     */
    public final void unblockPIN(String PUK, String newPin) throws CapiException {
    	logger.debug("UnblockPIN");

    	if (tk == null) 
    	    throw new CapiException("Token not initialized", 10003);
    	if ((PUK == null) || (newPin == null)) throw new CapiException("Null parameters", 1001);
        // canUnblock decides the outcome. 0 means never, 1 means only with the vendor tool (which
        // reinitializes the token), and any other value lets the PUK unblock the PIN here.
        int status = tk.canUnblock();
        switch (status) {
    	    case 0:
	    	throw new CapiException("The token cannot be unblocked", 1004);
	    case 1:
	    	throw new CapiException("The token can be unblocked using " +
		    	"the vendor tool but it will be reinitialized", 1004);
	    default:
			synchronized(tk) {
			    tk.unblockPIN(PUK, newPin);
			}
			logger.debug("unblockPIN OK");
    	}
    }

    /**
     * Returns null when no card is present, when the ATR is empty, or on any PC/SC error. Callers
     * cannot tell these cases apart.
     */
    private static byte[] getATR6() {
    	logger.debug("[getATR6] ...");
    	try {
    	    PCSC6 p = new PCSC6();
    	    byte[] atr = p.getATR();
    	
    	    if(atr==null||atr.length==0) {
    	    	logger.debug("[getATR6] No ATR detected.");
    		    return null;
    	    }
    	    String atrValue = Util.dumpHex(atr);
    	
    	    logger.debug ("[getATR6]atrValue: " + atrValue );
    	    return atr;
    	
    	} catch (Exception e) {
        	logger.debug("[getATR6] Exception " + e.getMessage());
        	logger.debug(e.getMessage(), e);
        	return null;
    	}
    }

    public static String[] getPCSCReaders6() throws Exception{
    	String JAVA_6_VER = "1.6";
    	String ver = System.getProperty("java.version");
    	logger.debug("[getPCSCReaders6] Java Version: " + ver );
    	// javax.smartcardio.* non e' disponibile nei jdk inferiori al JDK6
    	if(ver.compareTo(JAVA_6_VER)>=0){
    	    // siamo a java level >= Java 6
    	
    		try {   			
    		    // invocazione tramite reflection
    			ClassLoader cl = Token.class.getClassLoader();
    		    // The class is loaded by reflection so that javax.smartcardio is linked only after
    		    // the version check has passed.
    		    Class<?> cls =  cl.loadClass("it.sellatec.ellips.util.java6.PCSC6");
    		    Object objInstance = cls.newInstance();
    		    Method myMethod = cls.getMethod("getPcscReaders", (Class[])null);
    		
    		    String[]readers = (String[])myMethod.invoke(objInstance, (Object[])null);
    		    
    		    // No readers gives null, not an empty array. Callers must check for null.
    		    if(readers==null||readers.length==0) {
    		    	logger.debug("[getPCSCReaders6] No reader detected.");
    			    return null;
    		    }
    		    
    		    String[]pcscReaders = new String[readers.length];
    		    
    		    logger.debug ("[getPCSCReaders6] N. readers detected: " + readers.length );
    		    
    		    for (int i = 0; i< readers.length; i++) {
    				logger.debug ("[getPCSCReaders6] Slot n. " + i + " Reader: " + readers[i] );
    				// Reader names are trimmed, so the returned names can differ from what PC/SC
    				// reports.
    				pcscReaders[i] = readers[i].trim();
    		    }
    		    return pcscReaders;
    		} catch (Exception e) {
    	    	logger.debug("[getPCSCReaders6] Exception " + e.getMessage());
    		    logger.debug(e.getMessage(), e);
    		    throw e;
    		}
    	    
    	} else {
    	    throw new Exception("Java Version " + ver + " not support this method");
    	}
    }


    /**
     * Always goes through the Java 6 PC/SC path and can return null.
     */
    public static final byte[] getATR() {
    	String JAVA_6_VER = "1.6";
    	String ver = System.getProperty("java.version");
    	logger.debug("[getATR] Java Version: " + ver );
    
    	String atrValue = null;
    	return getATR6(); 
    }

    /**
     * Returns the library name configured for the given library ID.
     *
     * @param id
     * @return the library name, or null if not found
     */
    
    protected String getlibNameFromID (String id){

	try {
	    String j = null;
	    logger.debug("finding libName for ID <" + id + ">");
	    // p11list_Libs maps a library ID to its 1-based position in the properties file, kept as a
	    // string.
	    j = (String)p11list_Libs.get(id);
	    if (j == null) {
			logger.debug("ID not present");
			return null;
	    } else logger.debug("found   position <" + j + ">");
		
	    String lib = null;
	    // su Windows (o S.O. sconosciuto) usa il path standard, altrimenti quello specifico della S.O.
	    if(Token.OSName==null ||Token.OSName.startsWith("Win")) {
		lib =p11getString("lib." + j + ".p11lib");
		logger.debug("lib." + j + ".p11lib=" + lib);
		return lib;	
	    }	
	    else {
		lib = p11getString("lib." + j + ".p11lib." + Token.OSName);
		logger.debug("lib." + j + ".p11lib." + Token.OSName + "=" + lib);
		return lib;
	    }
	    
	} catch (Exception e) {
	    logger.debug(e.getMessage(), e);
	    return null;
	}
	
    }

    /**
     * Returns the primary library name first, then one name per backup ID. A backup "A;B" gives
     * three entries. An unknown ID gives a null element instead of being dropped.
     */
    public String[] getLibNamesfromSmartcardInfo (KnownSmartcardInfo smartcard){
	
	try {
	    
	    String[] val = new String[2];
	    val[0] = smartcard.getP11LibraryID();
	    val[1] = smartcard.getBackupP11LibraryID();
	    
	    String lib  = null;
	    
	    lib = getlibNameFromID(val[0]);
	    if(val[1]==null) {
		String[]libs = {lib};
		return libs;
	    }
	    
	    // backup libraries separated by ';'
	    
	    String p11lib[] = val[1].split(";");
	    if (p11lib == null || p11lib.length <= 0) {
		String[]libs = {lib};
		return libs;
	    }
	    
	    String[] libNames = new String[p11lib.length + 1];
	    libNames[0] = lib;
	    for (int i = 0; i < p11lib.length; i++) libNames[i + 1] = getlibNameFromID(p11lib[i]);
	    
	    return libNames;
	    
	} catch (Exception e) {
	    logger.debug(e.getMessage(), e);
	    return null;
	}
	
    }

    /**
     * Try to init a token.
     * First try to init a token defined by the given p11libname.
     * If init fails try to init a token defined by the given backup p11libname.
     *
     * @param smartcard
     * @throws CapiException
     */
    public final void init(KnownSmartcardInfo smartcard) 
    			throws CapiException {
    	// The primary library is tried first and its failure is swallowed. If a backup list
    	// exists, it is then tried in order. With neither library set, the call fails with 10000.
    	logger.debug("init... " + smartcard.getDescription());
    	try {
    	    String[] val = new String[2];
    	    val[0] = smartcard.getP11LibraryID();
    	    val[1] = smartcard.getBackupP11LibraryID();
    	
    	    for (int i = 0; i < val.length; i++) {
    	    	if (val[i] != null) {
    	    	    if (i != 0) {
    	    	    	String p11lib[] = val[i].split(";");
    	    	    	// A backup entry may list several library IDs separated by ';'. They are
    	    	    	// tried left to right, and the first one that initializes wins.
    	    	    	init(p11lib);
    	    	    	return;
    	    	    }
    	    	    try {
    	    	    	tryInit(val[i]);
    	    	    	return;
    	    	    }
    	    	    catch (Exception e) {
    	    		logger.debug(e.getMessage(), e);
    	    	    }
    	    	}
    	    }
    	}
    	catch (Exception e) {
    	    logger.debug(e.getMessage(), e);
    	    throw new CapiException("Internal error", 1003);
    	}
    	throw new CapiException("No smartcard", 10000);
    }

    /**
     * Try to init a token.
     * Try to init a token defined by the given p11lib array.
     * If init fails try to init the next element in the p11lib array.
     *
     * @param p11lib the array of lib IDs
     * @throws CapiException
     */
    public final void init(String[] p11lib) throws CapiException {
    
	try {
	    // Null elements are skipped. Each failure is logged, and the next ID is tried. 10000 is
	    // thrown only when every ID has failed.
	    for (int n = 0; n < p11lib.length; n++) {
	    	if (p11lib[n] != null) {
		    try {
	    			logger.debug(n + ":" + p11lib[n]);
	    			tryInit(p11lib[n]);
	    			return;
		    } catch (Exception e) {
	        	logger.debug(e.getMessage(), e);
		    }
	    	}
	    }
	} catch (Exception e) {
	    logger.debug(e.getMessage(), e);
	    throw new CapiException("Internal error", 1003);
	}
	throw new CapiException("No smartcard", 10000);
    }
    
    public final void init(String[] p11lib, boolean chekcard) throws CapiException {
    	
		if(chekcard) {
			try {
			    for (int n = 0; n < p11lib.length; n++) {
			    	if (p11lib[n] != null) {
				    try {
			    			logger.debug(n + ":" + p11lib[n]);
			    			
			    			// Any token already loaded is destroyed before each attempt. Each
			    			// library therefore starts clean and goes through the post-destroy
			    			// wait in init.
			    			if(tk!=null){
			    				destroy();
			    			}
			    			
			    			tryInit(p11lib[n]);
			    			// Reading the serial number checks that a card really answers. If it
			    			// throws, the attempt counts as failed, its token is destroyed and the
			    			// next library is tried.
			    			logger.info("Carta inserita e verificata - SerialNumber" + getSerialNumber());

			    			return;
				    } catch (Exception e) {
			        	logger.debug(e.getMessage(), e);
			        	if(tk!=null){
			        		try {
			        			destroy();
			        		} catch (CapiException de) {
			        			logger.debug(de.getMessage(), de);
			        		}
			        	}
 				    }
			    	}
			    }
			} catch (Exception e) {
			    logger.debug(e.getMessage(), e);
			    throw new CapiException("Internal error", 1003);
			}
    	} else {
    		init(p11lib);
    	}
	// Reached only when chekcard is true and no library worked. The other branch either returns or
	// throws inside init(p11lib).
	throw new CapiException("No smartcard", 10000);
    }
    
    /**
     * returns the description of the card corresponding to the given
     * ATR.
     * null if the card is unknown.
     *
     * @param atr the ATR bytes
     *
     */
    
    public static final String describeATR(byte[] atr){
	
	logger.debug("describeATR ");
	try {
	    
	    // ATR keys are looked up in lower-case hex. Only entries written in lower case in
	    // pkcs11devices match exactly. Otherwise the lookup falls back to getMatching.
	    String atrkey = ATR.toHexString(atr).toLowerCase();
	    
	    String atrval=null;
	    logger.debug("finding descr for ATR <" + atrkey + ">");
	    // The description is looked up first, then a fallback through getMatching. The result is
	    // null when neither finds it.
	    atrval = (String)p11list_ATR.get(atrkey + ".descr");
	    if (atrval == null) {
		    logger.debug("getMatching ATR <" + atrkey + ">");
		    atrval = (String)p11list_ATR.getMatching(atrkey + ".descr");
	    }
	    logger.debug("found description for ATR <" + atrval + ">");
	    return atrval;
	    
	} catch (Exception e) {
	    logger.debug(e.getMessage(), e);
	    return null;
	}
	
    }
    
    /**
     * Items missing the ATR, the description or the primary library ID are skipped. A card whose
     * ATR string equals a known one (case-sensitive) is updated in place. Any other card is
     * appended as a new card.
     */
    public static void registerNewSmartCard(KnownSmartcardInfo[] toAdd){

	try {

	    for(int i=0;i<toAdd.length;i++){

		if(toAdd[i].getATR()==null || toAdd[i].getDescription()==null || toAdd[i].getP11LibraryID()==null) {
		   logger.debug("NULL atr or description or P11 for item n. " + i + " ...item skipped..." );
		   continue;
		}

		int j=0;
		for(;j<knownSC.length;j++){
		    if(knownSC[j].getATR() !=null && toAdd[i].getATR().equals(knownSC[j].getATR())){
			
			logger.debug("overwriting smart card info in token list...");

			knownSC[j].setDescription(toAdd[i].getDescription());
			knownSC[j].setP11LibraryID(toAdd[i].getP11LibraryID());
			knownSC[j].setBackupP11LibraryID(toAdd[i].getBackupP11LibraryID());
			logger.debug("token ATR = " + toAdd[i].getATR());
			logger.debug("token des = " + toAdd[i].getDescription());
			logger.debug("token lib = " + toAdd[i].getP11LibraryID());
			if(toAdd[i].getBackupP11LibraryID()!=null)
			    logger.debug("token bk lib = " + toAdd[i].getBackupP11LibraryID());
			
			// ncards must still parse as an integer. Otherwise the exception ends the whole
			// registration, and later items are not processed.
			int ncard = Integer.parseInt((String) p11list.get("ncards"));
			
			int p=1;
			// looks for the card inside the map, and if present, overwrite info
			for(;p<=ncard;p++){
			    String atr = (String) p11list.get("card." + p + ".ATR");
			    if(atr!=null && atr.equals(toAdd[i].getATR())){
				p11list.put("card." + p + ".descr", toAdd[i].getDescription());
				p11list.put("card." + p + ".lib", toAdd[i].getP11LibraryID());
				if(toAdd[i].getBackupP11LibraryID()!=null)
				    p11list.put("card." + p + ".backuplib", toAdd[i].getBackupP11LibraryID());
				logger.debug("updated p11list ");
				break;
			    }    
			}

			// The primary and backup IDs in the ATR table are updated only for an ATR that already
			// has a lib0 entry.
			if(p11list_ATR.containsKey(toAdd[i].getATR() + ".lib0")){
			    p11list_ATR.put(toAdd[i].getATR() + ".lib0", toAdd[i].getP11LibraryID());
			    if(toAdd[i].getBackupP11LibraryID()!=null)
				p11list_ATR.put(toAdd[i].getATR() + ".lib1", toAdd[i].getBackupP11LibraryID());
			    logger.debug("updated atr list... ");
			}
			break;
		    }
		}
		if(j==knownSC.length) {
		
		    logger.debug("adding smart card info to token list...");

		    // smart card not yet present in the card list ...
		    // create a dynamic vector and add the card info, then build
		    // a new array and put the new list

		    Vector newTokenList = new Vector();
		    for(int n=0;n<knownSC.length;n++) 
			newTokenList.add(knownSC[n]);
		    newTokenList.add(new KnownSmartcardInfo(
				 toAdd[i].getATR(),
				 toAdd[i].getDescription(),
				 toAdd[i].getP11LibraryID(),				 
				 toAdd[i].getBackupP11LibraryID()));
		    // j equals the old length here, so the new array has exactly one more slot for the
		    // appended card.
		    knownSC = new KnownSmartcardInfo[j + 1];
		    newTokenList.toArray(knownSC);

		    logger.debug("token ATR = " + toAdd[i].getATR());
		    logger.debug("token des = " + toAdd[i].getDescription());
		    logger.debug("token lib = " + toAdd[i].getP11LibraryID());
		    if(toAdd[i].getBackupP11LibraryID()!=null)
			logger.debug("token bk lib = " + toAdd[i].getBackupP11LibraryID());

		    int ncard = Integer.parseInt((String) p11list.get("ncards"));
		    
		    // The new card gets index ncards+1 and ncards is raised. This keeps the 1-based
		    // numbering contiguous for later loops.
		    ncard++;
		
		    p11list.put("card." + ncard + ".ATR",toAdd[i].getATR());
		    p11list.put("card." + ncard + ".descr", toAdd[i].getDescription());
		    p11list.put("card." + ncard + ".lib", toAdd[i].getP11LibraryID());
		    // HashMap accepts a null value, so a card without a backup library stores null here.
		    // The ATR table below is only written when the backup is non-null.
		    p11list.put("card." + ncard + ".backuplib", toAdd[i].getBackupP11LibraryID());
		    p11list.put("ncards", "" + ncard);
		    
		    logger.debug("updated p11list ");

		    // update the Hashtable ...

		    p11list_ATR.put(toAdd[i].getATR() + ".lib0", toAdd[i].getP11LibraryID());
		    if(toAdd[i].getBackupP11LibraryID()!=null)
			p11list_ATR.put(toAdd[i].getATR() + ".lib1", toAdd[i].getBackupP11LibraryID());

		    logger.debug("updated atr list... ");

		    
		}

	    }

	} catch (Exception e) {
	    logger.debug(e.getMessage(), e);
	}


    }

    /**
     * All six fields are required, and an item with any null field is skipped. Library IDs are
     * matched by exact string equality.
     */
    public static void registerNewP11Library(KnownP11LibraryInfo[] toAdd){

	try {

	    for(int i=0;i<toAdd.length;i++){

		if(toAdd[i].getID()==null || toAdd[i].getDescription()==null || toAdd[i].getp11lib()==null ||
		   toAdd[i].getslot()==null || toAdd[i].getflags()==null || toAdd[i].gettimeout()==null) {
		   logger.debug("Null param in KnownP11LibraryInfo for item n. " + i + " ...item skipped..." );
		   continue;
		}

		int j=0;
		for(;j<knownP11.length;j++){
		    if(toAdd[i].getID().equals(knownP11[j].getID())){
			
			logger.debug("overwriting p11 info in token list...");

			knownP11[j].setDescription(toAdd[i].getDescription());
			knownP11[j].setp11lib(toAdd[i].getp11lib());
			knownP11[j].setflags(toAdd[i].getflags());
			knownP11[j].setslot(toAdd[i].getslot());
			knownP11[j].settimeout(toAdd[i].gettimeout());
			logger.debug("P11 ID = " + toAdd[i].getID());
			logger.debug("P11 des = " + toAdd[i].getDescription());
			logger.debug("P11 lib = " + toAdd[i].getp11lib());

			int nlib = Integer.parseInt((String) p11list.get("nlibs"));
			
			int p = 1;

			for(;p<=nlib;p++){
			    String libId = (String) p11list.get("lib." + p + ".ID");
			    if(libId !=null && libId.equals(toAdd[i].getID())){
				p11list.put("lib." + p + ".descr", toAdd[i].getDescription());
				p11list.put("lib." + p + ".p11lib", toAdd[i].getp11lib());
				p11list.put("lib." + p + ".slot", toAdd[i].getslot());
				p11list.put("lib." + p + ".flags", toAdd[i].getflags());
				p11list.put("lib." + p + ".timeout", toAdd[i].gettimeout());
				
				logger.debug("updated p11list ");
				break;
			    }
			}

			// check for known smart cards list, and if present, overwrite the config info

			for(int q=0;q<knownSC.length;q++)
			    if(toAdd[i].getID().equals(knownSC[q].getP11LibraryID())){
				String atr = knownSC[q].getATR();
				if(p11list_ATR.containsKey(atr + ".lib0")){
				    p11list_ATR.put(atr + ".lib0", toAdd[i].getID());
				    logger.debug("updated atr list... " + atr + ".lib0: " +  toAdd[i].getID());
				}
			    }
			
			break;
	    	    }
		}
		
		// A new library is appended with index nlibs+1. It is also registered in p11list_Libs so
		// that tryInit and verifyLib can find it by ID.
		if(j==knownP11.length) {
		
		    logger.debug("adding P11 to the list ...");

		    // P11 not yet present in the P11list
		    // create a dynamic Vector and add the lib info, then build
		    // a new array and put the new list
		    
		    Vector newP11List = new Vector();

		    for(int n=0;n<knownP11.length;n++)
			newP11List.add(knownP11[n]);
		    
		    newP11List.add(new KnownP11LibraryInfo(
					    toAdd[i].getID(),
					    toAdd[i].getDescription(),
					    toAdd[i].getp11lib(),
					    toAdd[i].getslot(),
					    toAdd[i].getflags(),
					    toAdd[i].gettimeout()));

		    knownP11 = new KnownP11LibraryInfo[j + 1];
		    newP11List.toArray(knownP11);

		    logger.debug("P11 ID = " + toAdd[i].getID());
		    logger.debug("P11 des = " + toAdd[i].getDescription());
		    logger.debug("P11 lib = " + toAdd[i].getp11lib());

		    int nlib = Integer.parseInt((String) p11list.get("nlibs"));
		    
		    nlib++;
		
		    p11list.put("lib." + nlib + ".ID", toAdd[i].getID());
		    p11list.put("lib." + nlib + ".descr", toAdd[i].getDescription());
		    p11list.put("lib." + nlib + ".p11lib", toAdd[i].getp11lib());
		    if (Token.OSName != null && !Token.OSName.startsWith("Win"))
			p11list.put("lib." + nlib + ".p11lib." + Token.OSName, toAdd[i].getp11lib());
		    p11list.put("lib." + nlib + ".slot", toAdd[i].getslot());
		    p11list.put("lib." + nlib + ".flags", toAdd[i].getflags());
		    p11list.put("lib." + nlib + ".timeout", toAdd[i].gettimeout());
		    p11list.put("nlibs", "" + nlib);
		    
		    p11list_Libs.put(toAdd[i].getID(), "" + nlib);

		    logger.debug("updated p11list and id_p11list");
		}
	    }
	}catch (Exception e) {
	    logger.debug(e.getMessage(), e);
	}
    }


    /**
     * Try to init a token defined by the given p11libID
     *
     * @param library
     * @throws CapiException
     */
    public final void init(KnownP11LibraryInfo library) 
    			throws CapiException {
    	logger.debug("init... " + library.getDescription());
    	try {
    	    String val = library.getID();
    	    tryInit(val);
    	    return;
    	} catch (CapiException e){
	    logger.debug(e.getMessage(), e);
	    throw e;
	} catch (Exception e) {
    	    logger.debug(e.getMessage(), e);
    	    throw new CapiException("Internal error", 1003);
    	}
    }

    // slot can customized to be setted in runtime
    private String customizedSlot = null;  

    /**
     * The slot set here replaces "lib.<j>.slot" in every later tryInit on this instance until
     * destroy clears it.
     */
    public final void setSlot(String slot) {
    	logger.debug("setting slot value to: " + slot);
    	customizedSlot = slot;
    }

    /**
     * Try to init a token.
     *
     * @throws ATRException
     * @throws CapiException
     */
    public final void init() 
    				throws ATRException, CapiException {
    	logger.debug("Token.init() start");
    	try {
    		byte[] atr = Token.getATR();
    		// The ATR is turned into lower-case hex to match the lookup convention of the ATR
    		// table.
    		String atrkey = ATR.toHexString(atr).toLowerCase();
    		if (atrkey == null || atrkey.length() == 0) {
    			logger.error("No ATR returned");
    			throw new CapiException("No ATR returned", 1003);
    		}
    		logger.debug("finding lib for ATR <" + atrkey + ">");
    		int max = 2;
    		// Index 0 is the primary library ID. Index 1 is a ';'-separated list of backup IDs. A
    		// primary that fails to initialize falls through to the backup list.
    		for (int i = 0; i < max; i++) {
    			String val = null;
    			// An exact match on "<atr>.lib<i>" is tried first, then getMatching. A missing
    			// entry simply moves on to the next index.
    			val = (String)p11list_ATR.get(atrkey + ".lib" + i);
    			if (val == null) {
    				logger.debug("getMatching ATR <" + atrkey + ">");
    				val = (String)p11list_ATR.getMatching(atrkey + ".lib" + i);
    				if (val == null) continue;
    				logger.debug("found lib for ATR <" + val + ">");
    			}
    			if (i == 0) {
    				logger.debug(i + ":" + atrkey + ":" + val);
    				try {
    					tryInit(val);
    					return;
    				} catch (Exception e) {
    					logger.debug(e.getMessage(), e);
    				}
    			}
    			else {
    				logger.debug(i + ":" + atrkey + ":" + val);
    				String p11lib[] = val.split(";");
    				init(p11lib);
    				return;
    			}
    		}
    	}catch (ATRException e) {
    		logger.debug(e.getMessage(), e);
    	    throw e;
    	} catch (Exception e) {
    	    logger.debug(e.getMessage(), e);
    	    throw new CapiException("Internal error", 1003);
    	} 
		finally {
			logger.debug("Token.init() end");
		}	
		throw new CapiException("No smartcard", 10000);
    }

    /**
     * Gets true if the ATR associated with the token match the specified
     * configured p11 lib to use. 
     *
     * @return boolean
     */
    public boolean verifyATRMatchTokenConfig() throws CapiException {

	logger.debug("verifyATRMatchTokenConfig");

	if (tk == null) 
	    throw new CapiException("Token not initialized", 10003);

	try {
		
		// Any failure here, including a missing token or an unreadable ATR, is caught below and
		// makes the check return true.
		if(!isAvailable()){
			throw new CapiException("Token not inserted", 10011);
		}

		byte[] atr = Token.getATR();
		String atrkey = ATR.toHexString(atr);
		// Without an ATR there is nothing to compare, so the configuration is accepted.
		if (atrkey == null || atrkey.length() == 0) {
		    return true;
		}
		return verifyATRMatchTokenConfig(atrkey);
	} 
	catch (ATRException e) {
	    logger.debug(e.getMessage(), e);
	} catch (Exception e) {
	    logger.debug(e.getMessage(), e);
	}

    return true;
    }

    // returns true if any of the given ids verifies OK,
    // else return false... this is an OR among all the possible 
    // ids returned
    private boolean verifyLib(String[] idkey) {
    
    	try {
		    for (int n = 0; n < idkey.length; n++) {
				if (idkey[n] != null) {
				    try {
				    	logger.debug(n + ":" + idkey[n]);
				    	if(verifyLib(idkey[n])) return true;
				    } catch (Exception e) {
					    logger.debug(e.getMessage(), e);
				    }
		    	}
		    }
		    return false;
		} catch (Exception e) {
 		    logger.debug(e.getMessage(), e);
		    return false;
		}
    }

    /**
     * Verify the ID specified against the configured library of the token.
     *
     * @param idkey
     * @return true if the library file names match
     */
    private boolean verifyLib(String idkey) {
		try {
		    String j = null;
		    logger.debug("finding args for ID <" + idkey + ">");
		    j = (String)p11list_Libs.get(idkey);
		    if (j == null) {
		    	return false;
		    }
		    logger.debug("found   position <" + j + ">");
		    String p11 = null;
		    // su Windows (o S.O. sconosciuto) usa il path standard, altrimenti quello specifico della S.O.
		    if (Token.OSName==null ||Token.OSName.startsWith("Win")) {
				p11 =p11getString("lib." + j + ".p11lib");
				logger.debug("lib." + j + ".p11lib=" + p11);
		    } else {
				p11 = p11getString("lib." + j + ".p11lib." + Token.OSName);
				logger.debug("lib." + j + ".p11lib." + Token.OSName + "=" + p11);
		    }
		    String status = p11getString("lib." + j + ".descr");
		    logger.debug(idkey + ":" + status);
		    logger.debug("verifying ... ");
		    String configuredLib = tk.getLibName();
		    try {
			    // confronta solo i nomi dei file
			    File f = new File(configuredLib);
			    configuredLib = f.getName();
			    File fp11 = new File(p11);
			    p11 = fp11.getName();

		    } catch (Exception ex) { logger.debug(ex.getMessage(), ex);}
		    if (tk != null && configuredLib != null &&
	            p11.compareToIgnoreCase(configuredLib) == 0) {
		    	logger.debug("verifyLib returning true");
		    	return true;
		    }
		    logger.debug("verifyLib returning false");
		    return false;
		} catch (Exception e) {
		    logger.debug(e.getMessage(), e);
	  	    return false;
		}
    }


	/**
	 * Gets true if the ATR associated with the token match the specified
	 * configured p11 lib to use.
	 * @param atrString the ATR as hex string
	 * @return boolean
	 */
	public boolean verifyATRMatchTokenConfig(String atrString) {
	boolean ATRknown = false;
	try {
		String atrkey=atrString;
		atrkey = atrkey.toLowerCase();
		if (atrkey == null || atrkey.length() == 0) {
			  return true;
			}
		logger.debug("finding lib for ATR <" + atrkey + ">");
		int max = 2;
		for (int i = 0; i < max; i++) {
			String val = null;
			val = (String)p11list_ATR.get(atrkey + ".lib" + i);
			if (val == null) {
				logger.debug("getMatching ATR <" + atrkey + ">");
				val = (String)p11list_ATR.getMatching(atrkey + ".lib" + i);
			    if (val == null) continue;
			    logger.debug("found lib for ATR <" + val + ">");
			}
			// The ATR counts as known as soon as either index has an entry, even if verifying that
			// entry later fails.
			ATRknown = true;
			if (i == 0) {
			    logger.debug(i + ":" + atrkey + ":" + val);
			    try {
				if (verifyLib(val)) return true;
			    }
			    catch (Exception e) {
				logger.debug(e.getMessage(), e);
			    }
			}
			else {
			    logger.debug(i + ":" + atrkey + ":" + val);
			    String p11lib[] = val.split(";");
			    if (verifyLib(p11lib)) return true;
			}
		}
	}catch (ATRException e) {
		    logger.debug(e.getMessage(), e);
	} catch (Exception e) {
		 logger.debug(e.getMessage(), e);
	}

	// Se l'ATR e' conosciuto (in quanto e' nel file di config)
	// la libreria deve coincidere fra quella settata e quella configurata
	// in alternativa si deve poter accedere alla carta...
	if (ATRknown) 
	    return false;
	else 
	    return true;
    }
    
    /**
     * @return known smartcards
     */
    public static KnownSmartcardInfo[] getKnownSmartcards(){

	logger.debug("getKnownSmartcards" );
	return knownSC;
    }
    
    /**
     * @return known P11 libraries
     */
    public static KnownP11LibraryInfo[] getKnownP11Libraries(){
    	
    	logger.debug("getKnownP11Libraries ");
    	return knownP11;
    }

    /**
     * Gets the private key object.
     *
     * @param alias the label of the cosmo object
     * @return the private key.
     * @exception Exceptions
     */
    public final PrivateKey getPrivateKey(String alias) throws CapiException {
    	logger.debug("getPrivateKey (alias= " + alias + ")");
    	if (tk == null) 
    	    throw new CapiException("Token not initialized", 10003);
    	if (alias == null) throw new CapiException("Null parameters", 1001);
    	if (!isLogged()) throw new CapiException("Session not opened", 10013);

    	try {
	    PrivateKey sk = null;
	    synchronized(tk) {
			sk = tk.getPrivateKey(alias);
			return sk;
	    }
    	}
    	catch (Exception e) {
    	    logger.debug(e.getMessage(), e);
    	    throw new CapiException("Internal error", 1003);
    	}
    }

    /**
     * Gets the public key object.
     *
     * @param alias the label of the cosmo object
     * @return the public key.
     * @exception Exceptions
     */
    public final PublicKey getPublicKey(String alias) throws CapiException {
    	logger.debug("getPublicKey (alias= " + alias + ")");
    	if (tk == null) 
    	    throw new CapiException("Token not initialized", 10003);
    	if (alias == null) 
    	    throw new CapiException("Null parameters", 1001);
    	if (!isLogged()) throw new CapiException("Session not opened", 10013);

    	PublicKey pk = null;

    	try {
    	    synchronized(tk) {
    		pk = tk.getPublicKey(alias);
    		return pk;
    	    }
    	} catch (Exception e) {
    	    logger.debug(e.getMessage(), e);
    	    throw new CapiException("Internal error", 1003);
    	}
    }

    /**
     * Gets the first initialized TokenSpi object.
     *
     * @return TokenSpi interface. Private class that do real token job.
     * @exception Exceptions
     */
    public static final TokenSpi getTokenSpi() throws CapiException {
    	return getTokenSpi(null);
    }

    /**
     * Gets the TokenSpi object related with the alias.
     *
     * @param alias the label of the cosmo object
     * @return TokenSpi interface. Private class that do real token job.
     * @exception Exceptions
     */
    public static final TokenSpi getTokenSpi(String alias) throws CapiException {
    	// Lookups go through the static tokenTable, which holds only tokens whose initializeLib
    	// succeeded.
    	if (tokenTable == null || tokenTable.isEmpty()) 
    	    	    	throw new CapiException("Token not initialized", 10003);

    	if (alias == null) {
    	    // With no alias, the first value of a Hashtable is returned. Its order is not
    	    // specified, so with several tokens the result is not predictable.
    	    return (TokenSpi) tokenTable.values().iterator().next();
    	}
    	else {
    	    Iterator i = tokenTable.values().iterator();
    	    while (i.hasNext()) {
        			TokenSpi tks = (TokenSpi)i.next();
        			// The first token that reports having the alias wins. If none does, the call
        			// fails with 10023.
        			if (tks.exist(alias)) {
        	return tks;
        			}
    	    }
    	}
    	throw new CapiException("Object not found .", 10023);
    }

    /**
     * Rejects null and "" only. A blank string such as " " passes.
     */
    private boolean isNotNull(String s) {
    	return ((s == null) || s.equals(""))?false:true;
    }

    /**
     * Both bounds are inclusive. For example, mode accepts 0, 1 and 2, and mode 3 fails with 1002.
     */
    private void checkRange(String param_name, int val, int fromval, int toval) 
    											throws CapiException {
            if ((val < fromval) || (val > toval))
		throw new CapiException("Parameter " + param_name + 
			" value ( " + val + " ) is out of the range allowed [" +
			fromval + " : " + toval + "]", 1002);
    }

    /**
     * Get the minimum RSA key length of the device.
     *
     * @return the key length in bits.
     * @exception Exceptions
     */
    public final int getMinRSAKeyLength() throws CapiException {
    	logger.debug("getMinRSAKeyLength");
    	if (tk == null) 
    	    throw new CapiException("Token not initialized", 10003);
    	return tk.getMinRSAKeyLength();
    }

     /**
     * Get the minimum PIN length of the device.
     *
     * @return the length.
     * @exception Exceptions
     */
    public final int getMinPINLength() throws CapiException {
    	logger.debug("getMinPINLength");
    	if (tk == null) 
    		throw new CapiException("Token not initialized", 
    				10003);
    	return tk.getMinPINLen();
    }

    /**
     * Get the max PIN length of the device.
     *
     * @return the length.
     * @exception Exceptions
     */
    public final int getMaxPINLength() throws CapiException {
    	logger.debug("getMaxPINLength");
    	if (tk == null) 
    		throw new CapiException("Token not initialized", 
    				10003);
    	return tk.getMaxPINLen();
    }

    /**
     * Two limits apply in order. The fixed minimum of 768 bits comes first, then the token's own
     * minimum. For example, 1024 bits on a token whose minimum is 2048 fails with 10031. The
     * second check needs an initialized token.
     */
    private void checkRSAKeyLen(int val) throws CapiException {
    	if(val < MIN_SECURE_RSAKEY_LEN) {
	    	throw new CapiException("Key not secure (length is " + val + ")", 
	    							10031);
    	}
    	else
    	{
	    	int min = getMinRSAKeyLength();
	    	if(val < min) {
	    		throw new CapiException(val + ": key length not available on the token" +
					" (minimum length available is " + min + ")", 
					10031);
	    	}
    	}
    }

    /**
     * An expired certificate and any other validity error are rethrown. A certificate that is not
     * yet valid is only logged and may still be installed.
     */
    private void isInstallable(Certificate cert) throws CertificateExpiredException, 
    								CapiException {
    	try {
    		cert.isValid();
    	} catch (CertificateExpiredException e) {
	    	logger.debug(e.getMessage(), e);
    		throw e;  
    	} catch (CertificateNotYetValidException e) {
	    	logger.debug(e.getMessage(), e);
    	} catch (CapiException e) {
	    	logger.debug(e.getMessage(), e);
    		throw e;
    	}
	    
    }
    /**
     * Try to init a token defined by the given p11lib ID.
     *
     * @param idkey
     * @throws CapiException
     */
    private void tryInit(String idkey) throws CapiException {
		try {
		    String j = null;
		    logger.debug("finding args for ID <" + idkey + ">");
		    j = (String)p11list_Libs.get(idkey);
		    if (j == null) {
			    logger.debug("ID not present");
		    	throw new Exception("ID not present");
		    } 
		    logger.debug("found   position <" + j + ">");
	
		    // The layout must match what init("PKCS11Token", ...) reads. Index 3 is the timeout
		    // parsed for the wait.
		    String p11args[] = new String[4];
		    // su Windows (o S.O. sconosciuto) usa il path standard, altrimenti quello specifico della S.O.
		    if (Token.OSName==null ||Token.OSName.startsWith("Win")) {
				p11args[0] =p11getString("lib." + j + ".p11lib");
			    logger.debug("lib." + j + ".p11lib=" + p11args[0]);
		    }
		    else {
				p11args[0] = p11getString("lib." + j + ".p11lib." + Token.OSName);
		    	logger.debug("lib." + j + ".p11lib." + Token.OSName + "=" + p11args[0]);
		    }
		    // if customization happened
		    if (customizedSlot != null) {
				p11args[1] = customizedSlot;
				logger.debug("customized slot number to: " + customizedSlot);
		    }
		    else
		    	p11args[1] = p11getString("lib." + j + ".slot");
		    p11args[2] = p11getString("lib." + j + ".flags");
		    p11args[3] = p11getString("lib." + j + ".timeout");
		    String status = p11getString("lib." + j + ".descr");
		    logger.debug(idkey + ":" + status);
	
		    for (int i = 0; i < p11args.length; i++) {
		    	logger.debug(i + ":" + p11args[i]);
		    }
	
		    init("PKCS11Token", p11args);
		} catch (CapiException e) {
		    logger.debug(e.getMessage(), e);
		    throw e;
		} catch (Exception e) {
		    logger.debug(e.getMessage(), e);
		    throw new CapiException(e.getMessage(), 1003);		    
		}
    }

    
    /**
     * Converts the given resource bundle to a map.
     * @param resourceBundle the resource bundle to be converted to a map
     * @return the converted the map
     */
    private static Map toMap(ResourceBundle resourceBundle) {
        //enumeration of our resource bundle
        Enumeration enu = resourceBundle.getKeys();
        //map for storing resource keys and values
        Map<String, Object> map = new HashMap<String, Object>();
        
        while (enu.hasMoreElements()) {
            // Add the next key to enumeration
            String key = (String) enu.nextElement();
            // Get value of next key from resourceBundle
            Object value = resourceBundle.getObject(key);
            map.put(key, value);
        }
        return map;
    }
    
    /**
     * Entries are built for every index from 1 to ncards. A gap in the numbering yields an entry
     * with null fields rather than a shorter array. If ncards does not parse, the array stays
     * empty.
     */
    private static void setKnownSmartcards(){
    	logger.debug("setKnownSmartcards start");
    	
    	int ncard = 0;
    	
    	knownSC = new KnownSmartcardInfo[0];	// init empty array (to be dimensioned depending on actual config)
    	
    	try {
        	ncard = Integer.parseInt(Token.p11getString("ncards"));

        	knownSC = new KnownSmartcardInfo[ncard];
        	
        	int j=1;
        	int i=0;

        	while(j<=ncard) {
        	    knownSC[i] = new KnownSmartcardInfo(
        		       Token.p11getString("card." + j + ".ATR"),
        		       Token.p11getString("card." + j + ".descr"),
        		       Token.p11getString("card." + j + ".lib"),
        		       Token.p11getString("card." + j + ".backuplib"));
        	    j++; i++;
        	} 

        	logger.debug(ncard + " known smartcards data loaded");
        	
    	}
    	catch(Exception ex) {
    	    logger.error(ex.getMessage());
    	}
    	finally {
    	    logger.debug("setKnownSmartcards end");	
    	}
    }

    /**
     * Same layout as the card list, with one entry per index from 1 to nlibs. If nlibs does not
     * parse, the array stays empty.
     */
    private static void setKnownP11Library(){

    	logger.debug("setKnownP11Library start");
    	
    	int nlib = 0;
 	
    	knownP11 = new KnownP11LibraryInfo[0];	// init empty array (to be dimensioned depending on actual config)
    	
    	try {
        	nlib = Integer.parseInt(Token.p11getString("nlibs"));

        	knownP11 = new KnownP11LibraryInfo[nlib];
        	
        	int j=1;
        	int i=0;
        	while(j<=nlib) {
        	    knownP11[i] = new KnownP11LibraryInfo(
        		    	    Token.p11getString("lib." + j + ".ID"),
        		    	    Token.p11getString("lib." + j + ".descr"),
        		       	    Token.p11getString("lib." + j + ".p11lib"),
        		    	    Token.p11getString("lib." + j + ".slot"),
        		    	    Token.p11getString("lib." + j + ".flags"),
        		    	    Token.p11getString("lib." + j + ".timeout"));
        	    j++; i++;
        	} 

        	logger.debug(nlib + " known libraries data loaded");
    	}
    	catch(Exception ex){
    	    logger.error(ex.getMessage());
    	}
    	finally{
    	    logger.debug("setKnownP11Library end");	
    	}
    }

	/**
	 * A missing key gives null. So do a non-String value and a p11list that was never loaded,
	 * because every exception is swallowed.
	 */
	private static String p11getString(String key) {
		String res = null;
		try {
			res = (String) p11list.get(key);
		} catch (MissingResourceException e) {
		} catch (Exception e) {
		}
		return res;

	}

	/**
	 * Set by the three-argument init and passed to initializeLib.
	 */
	protected boolean isTokenSoftSia() {
		return tokenSoftSia;
	}


	/**
     * Imports a Credential.
     * 
     * This function provides an interface as importPKCS12.
     * Only difference is that private credential to import is passed as PrivateKey, and certificate 
     * passed as Certificate
     * 
     * usage can have the following posiible values:
     *      PRIVATE_SIGNATURE - if we want to use the key only for signature
     *      PRIVATE_ENCRYPTION - if we want to use the key only for encryption
     *      PRIVATE_SIGNATURE_ENCRYPTION - if we want to use the key for signature and encryption
     * In case enforceKeyUsage == true, query X.509 v3 key usage field, and fail
     * if usage and key usage are not the same
     *
     * @param alias the label of the cosmo object
     * @param sk the private key
     * @param cert the certificate
     * @param mode must be one of PRIVATE_PERS, PRIVATE_ENT, PUBLIC
     * @param usage value specifying which usage need to have the key.
     *     value can be PRIVATE_SIGNATURE; PRIVATE_ENCRYPTION; PRIVATE_SIGNATURE_ENCRYPTION
     * @param enforceKeyUsage if true enforce check on key usage specified
     * @param privateCert if true set certificate private attribute to true 
     * @exception it.sellatec.ellips.capi.core.CertificateExpiredException
     * @exception it.sellatec.ellips.capi.core.CapiException
     */
    public final void importCredential(String alias, PrivateKey sk, Certificate cert, 
    												int mode, int usage, 
    												boolean enforceKeyUsage, 
    												boolean privateCert)
    			throws CertificateExpiredException, CapiException {
    	
		logger.debug("importCredential (alias= " + alias + ")");
		
		if (tk == null) 
		    throw new CapiException("Token not initialized", 10003);
		if (!isNotNull(alias) || sk == null || cert == null) 
		    throw new CapiException("Null parameters", 1001);
		checkRange("mode", mode, 0, 2);
		checkRange("usage", usage, 1, 3);
		if (!isLogged()) throw new CapiException("Session not opened", 
										10013);
		int len = -1;
		// validita' verificata se il key usage manca o non ha i bit
		// keyEncipherment, dataEncipherment, encipherOnly, decipherOnly
		if ( (cert.getInternalCert().getKeyUsage() == null) ||
			(!cert.getInternalCert().getKeyUsage()[2] &&
		     !cert.getInternalCert().getKeyUsage()[3] &&
		     !cert.getInternalCert().getKeyUsage()[7] &&
		     !cert.getInternalCert().getKeyUsage()[8])) {
			    	isInstallable(cert);
		}
		// The cast assumes an RSA certificate. A different key type fails before anything is
		// written to the token.
		len = ( (RSAPublicKey) cert.getPublicKey() ).getModulus().bitLength();
		logger.debug("importCredential key length=" + len);
	
		checkRSAKeyLen(len);
		if (enforceKeyUsage) {
		    logger.debug("importCredential check key usage");
		    if (!tk.checkKeyUsage(usage, cert.getKeyUsageBits()))
		        throw new CapiException("Key usage not corresponding", 
		        		10037);
		}
		synchronized(tk) {
	        logger.debug("importCredential impcred ...");
		    // If the certificate cannot be installed, the key just imported is deleted and the
		    // original error is rethrown. A failed delete leaves the key on the token and is only
		    // logged.
		    String aliasNew = tk.impCred(alias, sk, usage, mode);
		    logger.debug("importCredential instcert...");
		    try {
				tk.instCert(aliasNew, cert, false, privateCert);
				logger.debug("importCredential instcert ok");
		    } catch (CapiException e) {
	    		logger.debug("install cert KO. Deleting keys for " + aliasNew + " ...");
				try {
				    tk.deleteObject(aliasNew);	
				    logger.debug("importCredential import failed. Keys deleted");
				} catch (CapiException ee) {
				    logger.debug(ee.getMessage(), ee);
				    logger.debug("importCredential import failed. Keys left on token.");
				}
				throw e;
			}
		}
    }
    
}
