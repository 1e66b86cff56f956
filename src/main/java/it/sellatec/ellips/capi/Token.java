package it.sellatec.ellips.capi;
import it.sellatec.ellips.capi.core.CertificateNotYetValidException;
import it.sellatec.ellips.capi.core.CertificateExpiredException;
import it.sellatec.ellips.capi.core.Version;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;

import it.sellatec.ellips.util.ATR;
import it.sellatec.ellips.util.ATRException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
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
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import sun.security.rsa.RSAPublicKeyImpl;

/**
 * Manage the connections to the cryptographic devices (soft or hard tokens).
 * <pre>
 *
 * Need-Login --- login ---> Use-Login --- logout --- Need-Login
 *	  ^                          |                      ^
 * destroy                      destroy           destroy
 *    \---- |----- init ---------
 *
 * </pre>
 * <p>Most methods require an open session: call login before using them
 * and logout at the end of the operations.
 */
public class Token
{
/**
 *  time of last destroy
 */
private static long TlastDestroyTM = 0;

/**
 * Data object type.
 */
public static final byte OBJ_DATA = 0x01;

/**
 * Certificate object type.
 */
public static final byte OBJ_CERT = 0x02;

/**
 * Object type for a credential with certificate (certificate AND
 * private key AND public key)
 */
public static final byte OBJ_CRED_WITH_CERT = 0x04;

/**
 * Object type for a credential without certificate (private key AND
 * public key)
 */
public static final byte OBJ_CRED_KEYS_ONLY = 0x08;

/**
 * Other type for objects
 */
public static final byte OBJ_OTHER = 0x10;

/**
 * All objects holding a certificate (certificates and credentials with certificate)
 */
public static final byte ALL_CERT = OBJ_CERT + OBJ_CRED_WITH_CERT;

/**
 * All credential objects (with or without certificate)
 */
public static final byte ALL_CRED = OBJ_CRED_WITH_CERT + OBJ_CRED_KEYS_ONLY;

/**
 * Data, certificate and credential objects
 */
public static final byte ALL_SELLATEC = OBJ_DATA + OBJ_CERT
						+ OBJ_CRED_WITH_CERT + OBJ_CRED_KEYS_ONLY;
/**
 * All object types
 */
public static final byte ALL = (byte)0xFF;

/**
 * Mode for object insertion. MODE_WARNING checks if there is an object with the
 * same name and if so it provides a warning.
 */
public static final int MODE_WARNING = 0;

/**
 * Mode for object insertion. MODE_OVERWRITE inserts an object
 * into the device over the one with the same name.
 */
public static final int MODE_OVERWRITE = 1;

/**
 * Mode for object insertion. MODE_MULTIPLE inserts an object
 * into the device in spite of another one with the same name.
 */
public static final int MODE_MULTIPLE = 2;

/**
 * Certificate installation request
 */
static final int MODE_CERTINST = 9;

/**
 * Key usage: sign only.
 */
public static final int USE_SIGN = 0x01;

/**
 * Key usage: cipher only.
 */
public static final int USE_CIPH = 0x02;

/**
 * Key usage: sign and cipher.
 */
public static final int USE_ANY = USE_SIGN + USE_CIPH;

// Tokens

/* PKCS#11 Token           */
public static final String TOKEN_PKCS11            = "PKCS11Token";

/* Software Token           */
public static final String TOKEN_SOFT              = "SoftToken";

/* Network Token */
public static final String TOKEN_NETWORK           = "NetworkToken";

/**
 * Flags are bit values combined with |, and FLAG_RESET is the empty set.
 */
static final int FLAG_RESET          = 0x000;
static final int FLAG_NO_IMPORT 	   = 0x001;
static final int FLAG_NO_EXPORT	   = 0x002;
static final int FLAG_SENSITIVE	   = 0x004;
static final int FLAG_NO_UNBLOCK 	   = 0x008;
static final int FLAG_NO_PRESERVE	   = 0x010;
static final int FLAG_IDENTRUS	   = 0x020;
static final int FLAG_ELLIPS_SN	   = 0x040;
static final int FLAG_OPT_GETINFO	   = 0x080;
static final int FLAG_OPT_LOAD	   = 0x100;
static final int FLAG_NO_CKPRIV	   = 0x200;
static final int FLAG_CKPRIV	   = 0x200;

/**
 * it is not possible to unblock the token
 */
public static final int CANNOT_UNBLOCK = 0;
/**
 * it is possible to unblock the token but the data will not be preserved because
 * the token has to be reinitialized.
 */
public static final int CAN_UNBLOCK_NOT_PRESERVING_DATA = 1;
/**
 * it is possible to unblock the token and the data will be preserved
 */
public static final int CAN_UNBLOCK_PRESERVING_DATA = 2;


/**
 *  Indicates whether tokenSoftSia is used.
 */
private boolean tokenSoftSia = false;

/**
 * slot value customized by the caller
 */
private String customizedSlot = null;

/**
 * BouncyCastle is the software provider added to manage the softwareToken
 */
public static final String BouncyCastlename = "BC";

/** Tokens cache*/
protected static Hashtable tokenTable = new Hashtable();

/** Token implementation*/
private static TokenSpi tk = null;

/** synchronizer - to avoid 2 INIT */
private static String tksem = "semaphore for init and destroy";

/**
 * Gates all trace output; each message gets a millisecond timestamp and a "[Token]" prefix.
 */
static boolean debug = false;

/**
 * Minimum secure keys length. The keys having keys length under this
 * parameter aren't generated by the device and they aren't imported with
 * importCredential & importPKCS12
 */
static final int MIN_SECURE_RSAKEY_LEN = 768 ;

/**
 * This map manages informations deriving from properties file
 * of the supported p11 libraries
 */
private static  Map p11list                   = null;
/**
 * Keys are "<ATR>.descr", "<ATR>.lib0" for the main library ID and "<ATR>.lib1" for the
 * ';'-separated backup IDs.
 */
private static  ATRHashtable atrp11list       = null;
/**
 * Maps each library ID to its 1-based position as a string, such as "3", from which keys like
 * "lib.3.slot" are built.
 */
private static  Hashtable    id_p11list       = null;

/**
 * Null or a value starting with "Win" selects the plain p11lib key; any other value is appended to
 * that key.
 */
private static String  OSName                 = null;
private static  KnownSmartcardInfo[] knownSC  = null;
private static  KnownP11LibraryInfo[] knownP11  = null;

//======================================== static initialization
static {
    // If os.name cannot be read OSName stays null, which selects the Windows keys.
    try {
	OSName  = System.getProperty("os.name", null) ;
    }
    catch (Exception e) {
	System.out.println(e.getMessage());
	OSName = null;
    }
    try {
        // If the bundle cannot be found the exception is printed and every lookup table stays
        // null.
        p11list = toMap(ResourceBundle.getBundle("pkcs11devices"));
        atrp11list = new ATRHashtable();
        id_p11list = new Hashtable();

	int nc =0;
	int nl =0;

        int p11cursor = 0;

	// Both counts must be present and numeric; otherwise parsing throws, the outer catch prints
	// the message, and knownSC and knownP11 stay null.
	nc = Integer.parseInt(p11getString("nlibs"  ));
	nl = Integer.parseInt(p11getString("ncards" ));
	int i=0;
	String id=null;
	Object array = null;

	i=1 ;
	while (i <= nc)
	  {
	    id=null;
	    array = null;
	    try {id  = p11getString("lib."  + i+ ".ID"); } catch (Exception e) {}
	    // A repeated ID keeps the later position; the earlier one is only printed.
	    if (id!=null) { array = id_p11list.put(id, ""+i  );
	    	if (array!=null) System.out.println(id + " already ?" + array);
	    }
	i++; p11cursor++;
	  }


        String atr = null;
	String libname = null;
	String descr = null;
	i=1;
	while (i <= nl)
	    {
		atr=null;
		libname = null;
		descr	= null;
		array = null;
	        try  {
	        	atr= p11getString("card."  + i+ ".ATR");
	        	} catch (Exception e) {}

		// A card entry with no ATR adds nothing to atrp11list.
		if (atr!=null) {
			try  {
				descr= p11getString("card."  + i+ ".descr");
				} catch (Exception e) {}
			if (descr!=null) {
				array = atrp11list.put(atr+".descr", descr);
				if (array!=null) System.out.println(descr + " already ?" + array);
			}
			else {
				// Cards without a description are still listed, as "Unknown".
				array = atrp11list.put(atr+".descr", "Unknown" );
				if (array!=null) System.out.println("unknown already ?" + array);
			}

			try  {
				libname= p11getString("card."  + i+ ".lib");
				} catch (Exception e) {}

			if (libname!=null) {
				array = atrp11list.put(atr+".lib0", libname);
				if (array!=null) System.out.println(libname + " 0already ?" + array);
			}

			try  {
				libname = null;
				libname = p11getString("card."  + i+ ".backuplib");
				} catch (Exception e) {}
			if (libname!=null) {
				array = atrp11list.put(atr+".lib1", libname);
				if (array!=null) System.out.println(libname + " 1already ?" + array);
			}
		}
	      i++; p11cursor++;
	    }
	    // Built after the lookup tables, from the same counts.
	    setKnownSmartcards();
	    setKnownP11Library();
    }
    catch (Exception e) {
	System.out.println(e.getMessage());
    }
}


/**
 * Initialize a SoftToken <br>
 * The token type given is not used: a SoftToken is always loaded.
 * @param tokentype not used
 * @param RIDs initialization parameters of the token
 * @param softSia Indicate whether use SoftSia Token or not
 * @throws CapiException Indicates that the token device can not be initialized.
 */
public final void
init(String tokentype, String [] RIDs, boolean softSia) throws CapiException {

	// A SoftToken is loaded whatever tokentype says; the flag is set first because initializeLib
	// reads it.
	tokenSoftSia = softSia;
	this.init("SoftToken",  RIDs);
}

/**
 * Initialize the Token of the given type (TOKEN_PKCS11, TOKEN_SOFT, TOKEN_NETWORK
 * or the name of a TokenSpi class of this package).
 * For PKCS#11 tokens RIDs[3], if given, is the delay in ms to wait after
 * the last destroy.
 *
 * @throws CapiException Indicates that the token device can not be initialized.
 */
public final void
init(String tokentype, String [] RIDs) throws CapiException {

    if (debug) print("init");

    // A null type is rejected before any wait.
    if (tokentype==null) throw new CapiException("Null parameters", 1001);

    // Default wait in ms before a PKCS#11 load; the other token types do not wait.
    long delta=5000;
    if (tokentype.equals(TOKEN_PKCS11)) {

    if (debug) print("parsing Token PKCS11...");

    // search for the optional delta at index [3]
    try {
        // RIDs[3] overrides the wait, so "2000" gives 2000 ms; null or unparsable text keeps 5000.
        if (RIDs!=null && RIDs.length>3) {
                if (RIDs[3]!=null) {
                        delta= Long.parseLong(RIDs[3]);
                }
        }
    }
    catch (Exception e) {
        if (debug) Trace.print(e);
    }

    // After an earlier destroy only the rest of delta is slept: delta 5000 with 1200 ms elapsed
    // gives a 3800 ms sleep.
    if (TlastDestroyTM != 0) {
        // now - destroy time
        long elapsed = System.currentTimeMillis() - TlastDestroyTM;
        if (debug) print("elapsed after last destroy: " + elapsed + " ms");
        // A negative elapsed, from the clock moving back, gets the full delta.
        if (elapsed >= 0) {
                if (delta > elapsed) {
                        long sleeptime = delta - elapsed;
                                try {
                                if (debug) print("SLEEP start");
                                Thread.sleep(sleeptime);
                                if (debug) print("SLEEP stop");
                                if (debug) print("slept: " + sleeptime + " ms");
                        }
                        catch (Exception e1) {
                        }
                }
                else {
                        try {
                                if (debug) print("SLEEP start");
                                Thread.sleep(delta);
                                if (debug) print("SLEEP stop");
                        }
                        catch (Exception e2) {
                        }
                }
        }
        else {
                try {
                        if (debug) print("SLEEP start");
                        Thread.sleep(delta);
                        if (debug) print("SLEEP stop");
                }
                catch (Exception e3) {
                }
        }

    }
    else {
        // The first PKCS#11 init in this JVM always waits the full delta, 5000 ms unless RIDs[3]
        // says otherwise.
        try {
                Thread.sleep(delta);
                if (debug) print("first time slept: " + delta + " ms");
                }
        catch (Exception e4) {
        }

    }

        int ii =0;
        // Gives a destroy running in another thread up to 20 x 100 ms = 2 s to clear tk before the
        // check made under the lock.
        while (ii<20 && tk!=null) {
	try {
                if (debug) print("loop "+ii+": waiting tk null for 100ms");
		Thread.sleep(100);
        }
	catch (Exception e) {}
    	ii++;
	}
    }
	// The same lock guards destroy, so a token is never loaded while another one is being
	// finalized.
	synchronized (tksem)   {


	    if (tk!=null) throw new CapiException("Token already initialized",
								   10002);

	    //  Token load
	    if (tokentype.equals(TOKEN_PKCS11)) {
		if (debug) print("trying to load Token PKCS11...");
		tk = new PKCS11Token();
	    }
	    else if (tokentype.equals(TOKEN_SOFT)
		    ||
		   tokentype.equals(TOKEN_NETWORK))
		 {
		if (debug) print("trying to load Token Software...");
		/* Define a Token Software */
		tk = new SoftToken();
	    }
	    else { // other implementation, loaded by class name
		try
		{
		    if (debug) print("trying to load Token using reflection (class "+tokentype+")...");
		    // Other names resolve inside this package, so "MyToken" loads
		    // it.sellatec.ellips.capi.MyToken; any failure becomes 10000.
		    tk= (TokenSpi)Class.forName(
			"it.sellatec.ellips.capi."+tokentype).newInstance();
		}
		catch (Throwable e) // ClassNotFoundException,
				    // InstantiationException and IllegalAccessException
		{
		    if (debug) Trace.print(e);
		    throw new CapiException("Error getting Token implementation",
					    10000);
		}
	    }// if (tokentype

	    // The cache key is the implementation class name, a colon, and the id it derives from
	    // RIDs, so the same RIDs on the same class give the same key.
	    String tkid =tk.getClass().getName()+":"+tk.generateID(RIDs);

	    // On a cached id the cached instance becomes the shared tk before 10002 is thrown, so
	    // later calls on any Token go to that instance.
	    if (tokenTable.containsKey(tkid)) {
		if (debug) print("Token cached with id:"+tkid);
		tk = (TokenSpi)tokenTable.get(tkid);
		throw new CapiException("Token already initialized",
							       10002);
	    }
	    tk.setId(tkid);
	    if (debug) print("Token loaded, now initializing...");
		try {

			tk.initializeLib(RIDs, isTokenSoftSia());
			// Only a token whose library initialized is cached, and getTokenSpi reads from this
			// table.
			tokenTable.put(tk.getId(),tk);
				if (debug) print("Token initialized");
			} catch (CapiException e) {
				if (debug) print("Token NOT initialized");
				if (debug) Trace.print(e);
				// Clearing tk lets a later init start over; while tk is set every init fails with
				// 10002.
				tk = null;
				throw e;
	    }
	}//synchronized
}

/**
 * Finalize Token <br>
 * This method releases all memory used and closes all
 * connections to devices and access ports.
 * @throws CapiException Indicates that it was not possible to finalize the
 *						 cryptographic environment.
 * */
public final void destroy() throws CapiException {
	 synchronized (tksem)
	 {
	if (debug) print("destroy");
	// The custom slot is cleared even when no token is loaded, so the next tryInit reads the slot
	// from the properties.
	customizedSlot = null;
	if (tk!=null) {
			// Removed from the cache first, so getTokenSpi no longer returns it once finalization
			// starts.
			tokenTable.remove(tk.getId());
			// Stamped before finalizeLib and again after it, so the wait in init counts from the
			// end of finalization.
			TlastDestroyTM = System.currentTimeMillis();
			if (debug) print("finalize starting at TlastDestroyTM: "+TlastDestroyTM+" ms");
			tk.finalizeLib();
			tk = null;
			TlastDestroyTM = System.currentTimeMillis();
		        if (debug) print("finalize ok at TlastDestroyTM: "+TlastDestroyTM+" ms");
	}
   }//synchronized
}

/**
 * Gets detailed information about the token being used.
 */
public final String [] getInfo() throws CapiException {
    if (debug) print("getInfo");

	if (tk==null)
		 throw new CapiException("Token not initalized",
					 10003);
		return tk.getLibInfo();
}

/**
 * Open session with the given PIN.
 * @param pin the PIN of the token
 * @throws CapiException Indicates that Token is not initialized
 * @throws CapiException Some problems with access device ports or a
 *						   deterioration of the device.
 */
public final void login(String pin) throws CapiException {
    if (debug) print("login");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	if(pin==null)
	    throw new CapiException("Null parameters", 1001);

	tk.openSession(false, pin);
	if (debug) print("login OK");
}

/**
 * Open session on a particular slot <br>
 * It is the method to use to open a session, provided a particular
 * slot where the card is inserted.
 * @param slot the slot where the card is inserted
 * @param pin the PIN of the token
 * @throws CapiException Indicates that Token is not initialized
 * @throws CapiException Some problems with access device ports or a
 *						   deterioration of the device.
 */
public final void login(int slot, String pin) throws CapiException {
    if (debug) print("slot - login");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	if(pin==null)
	    throw new CapiException("Null parameters", 1001);

	tk.openSession(false, pin, slot);
	if (debug) print("login OK");
}

/**
 * Enable a public session.
 * @throws CapiException
 */
public final void openPublicSession() throws CapiException {
	if (debug) print("openPublicSession");
	if (tk==null)
		throw new CapiException("Token not initialized",
				10003);
	tk.openPublicSession();
	if (debug) print("openPublicSession OK");
}

/**
 * Open a session using the authentication path of the token
 * @throws CapiException
 */
public final void login() throws CapiException {
    if (debug) print("login");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);

	tk.openSessionAuthPath(false);
	if (debug) print("login OK");
}

/**
 * Close session
 * @throws CapiException Indicates that Token is not initialized.
 */
public final void logout() throws CapiException {
    if (debug) print("logout");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	tk.closeSession();
}

/**
 * Get the indication of session open status.
 * @return a boolean which indicates if session is open (true) or not (false).
 * @throws CapiException Indicates that Token is not initialized.
 */
public final boolean isLogged() throws CapiException {
    if (debug) print("isLogged");
	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);

	return(tk.isSessionOpen());
}

/**
 * Get an indication of the presence of the token.
 * @return a boolean which indicates if token is present (true) or not (false).
 * @throws CapiException Indicates that Token is not initialized.
 */
public final boolean isAvailable() throws CapiException {
    if (debug) print("isAvailable");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	return (tk.isTokenInserted());
}

/**
 * Get label of the token.
 * @return a String containing the label name
 * @throws CapiException Indicates that Token is not initialized.
 */
public final String getLabel() throws CapiException {
    if (debug) print("getLabel");
	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	return tk.getLabel();
}

/**
 * Get serial number of the token.
 * @return a String containing the serial number.
 * @throws CapiException Indicates that Token is not initialized.
 */
public final String getSerialNumber() throws CapiException {
    if (debug) print("getSerialNumber");
	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	return tk.getSerialNumber();
}

/**
 * Obtain the maximum length of RSA keys allowed by the device.<br>
 * @return a integer indicating the maximum key length that the Token can manage.
 * @throws CapiException Indicates that Token is not initialized
 */
public final int getMaxRSAKeyLength() throws CapiException {
    if (debug) print("getMaxRSAKeyLength");
	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
    int k = tk.getMaxRSAKeyLength();
    if (debug) print("MaxRSAKeyLength is: "+k);
    return k;
}

/**
 * Change the puk of the token.
 * @param oldpuk the 'old' puk
 * @param newpuk the new puk
 * @throws CapiException Indicates that Token is not initialized
 * @throws CapiException It was not possible to reset the PUK for a
 *						   problem of ports or the device.
 */
public final void changePUK(String oldpuk, String newpuk) throws CapiException {
    if (debug) print("changePUK");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	if(oldpuk==null || newpuk==null)
	    throw new CapiException("Null parameters", 1001);


	// Calls that change the device are serialized on the shared tk.
	synchronized(tk)
	{
	    tk.changePUK(oldpuk, newpuk);
	}
	if (debug) print("changePUK OK");
}

/**
 * Change the pin of the token.
 * @param oldpin the 'old' pin
 * @param newpin the new pin
 * @throws CapiException Indicates that Token is not initialized
 * @throws CapiException It was not possible to reset the PIN for a
 *						   problem of ports or the device.
 */
public final void changePIN(String oldpin, String newpin) throws CapiException {
    if (debug) print("changePIN");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	if(oldpin==null || newpin==null)
	    throw new CapiException("Null parameters", 1001);

	synchronized(tk)
	{

	    tk.changePIN(oldpin, newpin);
	}
	if (debug) print("changePIN OK");
}

/**
 * Read the Data object.
 * @param alias label of the data object to be read.
 * @return a byte[] containing the information read in the data object.
 * @throws CapiException Indicates that Token is not initialized
 * @throws CapiException Indicates that the token is not logged.
 */
public final byte[] getData(String alias) throws CapiException {
    if (debug) print("getData (alias= "+alias +")");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	if(alias==null)
	    throw new CapiException("Null parameters", 1001);

	// Object access needs an open session and fails with 10013 otherwise.
	if(!isLogged())
	    throw new CapiException("Session not opened", 10013);

	return tk.getData(alias);
}
/**
 * Insert a data object to the token.
 * @param alias label of the data object to be inserted.
 * @param data data to be inserted in the form of byte[].
 * @param mode policy, warning, overwrite or multiple.
 * @throws CapiException Indicates that Token is not initialized.
 * @throws CapiException The token requires authentication.
 * @throws CapiException Some problems with data object.
 */
public final void setData(String alias, byte[] data, int mode) throws CapiException {
    if (debug) print("setData (alias= "+alias +")");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);

	if(data==null || alias==null || alias.length()==0)
	    throw new CapiException("Null parameters", 1001);

	// Only modes 0 to 2 pass, so MODE_CERTINST (9) is rejected here.
	checkRange("mode", mode, Token.MODE_WARNING    ,
				 Token.MODE_MULTIPLE );

	if(!isLogged())
	    throw new CapiException("Session not opened", 10013);

	synchronized(tk)
	{
	    tk.setData(alias, data, mode);
	}
}

/**
 * Set or modify ckaid of an object already on the token.
 * @param alias label of the object already existing on the token
 * @param newalias the new label
 * @param data the ckaid in the form of byte[].
 * @throws CapiException Indicates that Token is not initialized.
 * @throws CapiException The token requires authentication.
 * @throws CapiException Some problems with the object.
 */
public final void setCkaId(String alias,
						       String  newalias,
						       byte[] data) throws CapiException {
    if (debug) print("setCkaId (alias= "+alias +")");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);

	if(alias==null || newalias== null || data==null)
	    throw new CapiException("Null parameters", 1001);

	if(!isLogged())
	    throw new CapiException("Session not opened", 10013);

	synchronized(tk)
	{
	    tk.setCkaId(alias, newalias, data);
	}
}



/**
 * Read the Certificate object.
 * @param alias  of the certificate to be sought and eventually read.
 * @return a String containing the certificate sought.
 * @throws CapiException Indicates that Token is not initialized
 * @throws CapiException The token has not been logged
 */
public final String getCertificate(String alias) throws CapiException {
    if (debug) print("getCertificate (alias= "+alias +")");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	if(alias==null)
	    throw new CapiException("Null parameters", 1001);
	if(!isLogged())
	    throw new CapiException("Session not opened", 10013);

	return tk.getCert(alias);
}

/**
 * Write a Certificate object.
 * @param alias  label of the certificate.
 * @param cert the certificate.
 * @param mode policy, warning, overwrite or multiple.
 * @throws CapiException Indicates that Token is not initialized
 * @throws CapiException The token has not been logged
 */
public final void setCertificate(String alias, byte[] cert,  int mode) throws CapiException {
	setCertificate(alias, cert, mode, false);
}

public final void setCertificate(String alias, byte[] cert, int mode, boolean simplify) throws CapiException {
    if (debug) print("setCertificate (alias= "+alias +")");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);

	if(alias==null || alias.length()==0 || cert==null)
	    throw new CapiException("Null parameters", 1001);

	checkRange("mode", mode, Token.MODE_WARNING    ,
				 Token.MODE_MULTIPLE );

	if(!isLogged())
	    throw new CapiException("Session not opened", 10013);

	synchronized(tk)
	{
	    tk.setCert(alias, cert, mode, simplify);
	}
}

public void setCert(String alias,
					Certificate newCert, int mode, byte[] certID, boolean simplify) throws CapiException {
    if (debug) print("setCertificate (alias= "+alias +")");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);

	if(alias==null || alias.length()==0 || newCert==null)
	    throw new CapiException("Null parameters", 1001);

	checkRange("mode", mode, Token.MODE_WARNING    ,
				 Token.MODE_MULTIPLE );

	if(!isLogged())
	    throw new CapiException("Session not opened", 10013);

	synchronized(tk)
	{
	    tk.setCert(alias, newCert, mode, certID, simplify);
	}
}

public final void generateRSAKeyPair(String alias, int usage, int size, int mode)
									   throws CapiException {
    if (debug) print("generateRSAKeyPair (alias= "+alias +")");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);

	if(alias==null || alias.length()==0)
	    throw new CapiException("Null parameters", 1001);
	checkRange("mode", mode, Token.MODE_WARNING    ,
				 Token.MODE_MULTIPLE );
	// Usage must be 1 to 3: sign, cipher or both.
	checkRange("usage",usage,Token.USE_SIGN , Token.USE_ANY);

	//keys will not be generated if not secure
	checkRSAKeyLen(size);
	if(!isLogged())
	    throw new CapiException("Session not opened", 10013);

	synchronized(tk)
	{
		boolean fail = true;
		int keylength = 0;
		int tries=0;
		// Retries up to 5 times when the generated modulus does not have exactly the requested bit
		// count, such as 2047 bits for size 2048; each such pair is deleted before the next try.
		do {
			tk.genKeyPair(alias, usage, size, mode);
			try {
				// Decodes the public key's encoding to count the modulus bits.
				keylength = new RSAPublicKeyImpl(tk.getPublicKey(alias).getEncoded()).getModulus().bitLength();
				if (keylength!=size) {
					if (debug) print(alias+": keypair length ko ("+keylength+" bit)");
					try {
						tk.deleteObject(alias);
						if (debug) print("keypair deleted");
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					fail = false;
					if (debug) print(alias+": keypair length ok ("+keylength+" bit)");
				}
			}
			catch (Exception e) {
					// the invalid pair is deleted and generation is retried
					fail = true;
					if (debug) print(alias+": keypair invalid");
					try {
						tk.deleteObject(alias);
						if (debug) print("keypair deleted");
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
			}
			tries++;
			} while (fail && tries<5);
			// Five mismatched pairs in a row end in 10031.
			if (fail) {
				throw new CapiException("keypair length error ("+keylength+" <> "+size+")", 10031);
			}
	}
}

/**
 * verify in tokenConfig if the current token(sofToken or Pkcs11Token) can
 * import keys
 *
 * @throws CapiException
 */
public boolean canImportKeys() throws CapiException {
    if (debug) print("canImportKeys");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	return tk.canImport();
}

/**
 * verify in tokenConfig if the current token(sofToken or Pkcs11Token) can
 * export keys
 *
 * @throws CapiException
 */
public boolean canExportKeys(String alias) throws CapiException {
    if (debug) print("canExportKeys (alias= "+alias +")");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);

	if (alias==null) {
		// A null alias asks about the token in general and needs no session.
		return tk.canExport(null);
	}

	if (!isLogged())
	    throw new CapiException("Session not opened", 10013);
	int objtype = getObjectType(alias);
	// Only credentials qualify, with or without certificate, because the type must share a bit
	// with 0x0C; a plain certificate (0x02) is rejected with 10021.
	if ((objtype & (OBJ_CRED_WITH_CERT | OBJ_CRED_KEYS_ONLY))==0)
		        throw new CapiException("Alias is not a credential", 10021);
		    if (debug) print("canExport tk ... calling ");
	return tk.canExport(alias);
}

/**
 * Import a PKCS#12 credential and its corresponding certificate.
 * The private key and the corresponding certificate are inserted in the card.
 * The keys are deleted if the certificate cannot be installed.<br>
 *
 * @param alias label under which the key and certificate will be stored.
 * @param p12 data for PKCS#12 in defined format.
 * @param password Password of PKCS#12.
 * @param mode policy (warning, overwrite or multiple).
 * @param usage permitted usage like sign, cipher or both.
 * @param simplify if true the key usage of the certificate is checked
 * @throws CertificateExpiredException
 * @throws CapiException
 */
public final void importPKCS12(String alias, byte [] p12, String password,
						   int mode, int usage, boolean simplify)
						throws CertificateExpiredException, CapiException {
	importPKCS12(alias, p12, password,mode, usage, simplify, false);
}

public final void importPKCS12(String alias,
					   byte [] p12,
					   String password,
					   int mode,
					   int usage,
					   boolean simplify,
					   boolean fttDblLabels) throws CertificateExpiredException, CapiException {
    if (debug) print("importPKCS12 (alias= "+alias +")");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);

	if(alias==null || alias.length()==0 ||p12==null || password==null  )
	    throw new CapiException("Null parameters", 1001);

	checkRange("mode", mode, Token.MODE_WARNING    ,
				 Token.MODE_MULTIPLE );
	checkRange("usage",usage,Token.USE_SIGN , Token.USE_ANY);

	if(!isLogged())
	    throw new CapiException("Session not opened", 10013);

	 KeyStore bcks              = null;
	 ByteArrayInputStream byten = null;
	 PrivateKey privatekey      = null;
	 it.sellatec.ellips.capi.core.Certificate cert      = null;
	 Enumeration keyenum		= null;
	 int bitlength	= 0;
	 String labelCred = null;

	 try
	 {
	    if (debug) print("loading pkcs12 ...");
	    // Needs the "BC" provider registered, see initializeSecurityProvider; otherwise the
	    // NoSuchProviderException ends in 10035.
	    bcks = KeyStore.getInstance("PKCS12", BouncyCastlename);
		byten = new ByteArrayInputStream(p12);
	    bcks.load(byten, password.toCharArray());
	 }
	 catch (KeyStoreException e) {
	    if (debug) Trace.print(e);
	    throw new CapiException("KeyStoreException", 10035);
	 }
	 catch (NoSuchProviderException e) {
	    if (debug) Trace.print(e);
	    throw new CapiException("NoSuchProviderException", 10035);
	 }
	 catch (IllegalArgumentException e) {
	    if (debug) Trace.print(e);
	    throw new CapiException("IllegalArgumentException-Cannot instance PKCS12", 10035);
	 }
	 catch (IOException e) {
	    if (debug) Trace.print(e);
	    throw new CapiException(e.getMessage(), 10036);
	 }
	 catch (NoSuchAlgorithmException e) {
	    if (debug) Trace.print(e);
	    throw new CapiException("NoSuchAlgorithmException", 10035);
	 }
	 catch (CertificateException e) {
	    if (debug) Trace.print(e);
	    throw new CapiException("CertificateException", 10035);
	 }
	 catch (ClassCastException e) {
	    if (debug) Trace.print(e);
	    throw new CapiException("Invalid PKCS12", 10035);
	 }
	 catch (Exception e) {
	    if (debug) Trace.print(e);
	    throw new CapiException("Internal error", 1003);
	 }

	 try
	 {
	    keyenum = bcks.aliases();
	    // popola il certificato cert e la chiave privatekey,
	    if (debug) print("extracting pkcs12 key ...");
	    while(keyenum.hasMoreElements()) {

		privatekey = null;
	        String currentalias = (String)keyenum.nextElement();
		// Entries without a private key are skipped, and the first key entry that has a
		// certificate is used.
		if ( ! bcks.isKeyEntry(currentalias) ) continue;
		// cerca chiave corrente
		privatekey = (PrivateKey) bcks.getKey(
				  currentalias,password.toCharArray());
		if (privatekey == null ) continue;
		// cerca certificato corrente
		java.security.cert.Certificate mycert = bcks.getCertificate(currentalias);
		if (mycert!=null) {
		    cert = new it.sellatec.ellips.capi.core.Certificate(mycert.getEncoded());
		    break;
		}
	    }//while

	    // No key entry with a certificate was found.
	    if (cert == null) {
		throw new CapiException("PKCS12 Key and Certificate not found",
					10035);
	    }

	    // check on key usage
	    if ((cert.internalCert.getKeyUsage() != null )
			 && (		cert.internalCert.getKeyUsage()[2]
					||	cert.internalCert.getKeyUsage()[3]
					||	cert.internalCert.getKeyUsage()[7]
					||	cert.internalCert.getKeyUsage()[8])
							) {
		//  key/data encipherment, encipher/decipher only: validity not checked
	    }
	    else {
		    // verify certificate
		    isInstallable(cert);
	    }


	    // A key that is not RSA fails the cast and ends as 1003.
	    bitlength = ((RSAKey)privatekey).getModulus().bitLength();
	}
	catch (CapiException e){
	    if (debug) Trace.print(e);
	    throw e;
	}
	catch (Exception e){
	    if (debug) Trace.print(e);
	    throw new CapiException("Internal error",  1003);
	}

	if (debug) print("pkcs12 key length="+bitlength);
	// Checked only after extraction, because the length is known only from the parsed key.
	checkRSAKeyLen(bitlength);
	if (simplify)
	{
		if (debug) print("pkcs12 check key usage");
		// With simplify, the requested usage must agree with the key usage bits of the
		// certificate.
		if (!tk.checkKeyUsage(usage,cert.getKeyUsageBits()))
			throw new CapiException("Key usage not corresponding",
				10037);
	}

	synchronized(tk)
	{
	    if (debug) print("pkcs12 impcred ...");
	    // Keys are written first; the certificate and any cleanup use the label impCred returns.
	    labelCred = tk.impCred(alias, privatekey, usage, mode);

		if (debug) print("pkcs12 instcert...");
	    try {
		// false means an existing certificate is not overwritten.
		tk.instCert(labelCred, cert, false,fttDblLabels);
		if (debug) print("pkcs12 instcert ok");
	    }
	    catch(CapiException e) {
		if (debug) print("install cert KO. Deleting keys for "+labelCred+
								" ...");
		try {
		// Removes the keys again so a failed import does not leave them behind; if this delete
		// fails they stay, and only the original error is thrown.
		tk.deleteObject(labelCred);
		if (debug) print("PKCS12 import failed. Keys deleted");
		    }
		catch (CapiException ce) {
		if (debug) Trace.print(ce);
		if (debug) print("PKCS12 import failed. Keys left on token.");
		}
		// The caller sees the certificate error, not the cleanup result.
		throw e;
	    }

	}
}

/**
 * Create a PKCS#10 request of Subject.
 * @param alias alias of key associated to the request.
 * @param orderRDN Order of the RDN components in the subject.
 * This parameter must contain a list of comma separated characters which
 * identify a RDN. Available values are:
 * <ul>
 * <li>CN: CommonName</li>
 * <li>OU1, OU2, OU3: Organization Unit
 * <li>O: Organization
 * <li>L: Locality
 * <li>ST: State or province
 * <li>C: CountryName
 * <li>E: EMail address
 * <li>D: Description
 * </ul>
 * i.e. "CN,E,O,OU1". If null, "E,D,CN,OU3,OU2,OU1,O,L,ST,C" is used.
 * Null or empty values are not put in the subject.
 *
 * @param cn
 * @param o
 * @param ou1
 * @param ou2
 * @param ou3
 * @param l
 * @param st
 * @param c
 * @param e e-mail
 * @param d description
 * @return a String which contains the request
 * @throws CapiException Indicates that Token is not initialized <br>
 * @throws CapiException The token has not been logged <br>
 * @throws CapiException Some error on the subject creation
 */
public final String certificateRequest(String alias,
													String orderRDN,
													String cn,
						   							String o,
						   							String ou1,
						   							String ou2,
						   							String ou3,
						   							String l,
						   							String st,
						   							String c,
						   							String e,
						   							String d)
						   							throws CapiException {

    if (debug) print("certificateRequest (alias= "+alias +")");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	if (alias==null)
	    throw new CapiException("Null parameters", 1001);

	// Default order used when none is given.
	if (orderRDN== null)
	{
		orderRDN = "E,D,CN,OU3,OU2,OU1,O,L,ST,C";
	}
	// OID di description (RFC 2256)
	ASN1ObjectIdentifier d_oid = new ASN1ObjectIdentifier("2.5.4.13");

	if(!isLogged())
	    throw new CapiException("Session not opened", 10013);

	if (debug) print("parsing orderRDN for subject creation");
        X500NameBuilder x500NameBld = new X500NameBuilder(BCStyle.INSTANCE);
	X500Name x500Name = null;

	try
	{
	  // Tokens are not trimmed, so "CN, E" yields " E", which is skipped as unsupported.
	  StringTokenizer st1 = new StringTokenizer(orderRDN, ",");

	  while (st1.hasMoreTokens()) {
		// Names match regardless of case.
		String currentrdn=st1.nextToken().toUpperCase();
		if (currentrdn.equalsIgnoreCase("CN")) {
			// Null or blank values leave their RDN out.
			if (cn !=null && !cn.trim().equals("")) {
				x500NameBld.addRDN(BCStyle.CN,cn);
			}
		}
		else if (currentrdn.equalsIgnoreCase("E")) {
			if (e!=null && !e.trim().equals("")) {
				x500NameBld.addRDN(BCStyle.E,e);
			}
		}
		else if (currentrdn.equalsIgnoreCase("D")) {
			if (d !=null && !d.trim().equals("")) {
				x500NameBld.addRDN(d_oid,d);
			}
		}
		else if (currentrdn.equalsIgnoreCase("O")) {
			if (o !=null && !o.trim().equals(""))  {
				x500NameBld.addRDN(BCStyle.O,o);
			}
		}
		else if (currentrdn.equalsIgnoreCase("OU1")) {
			if (ou1 !=null && !ou1.trim().equals(""))  {
				x500NameBld.addRDN(BCStyle.OU,ou1);
			}
		}
		else if (currentrdn.equalsIgnoreCase("OU2")) {
			if (ou2 !=null && !ou2.trim().equals("")) {
				x500NameBld.addRDN(BCStyle.OU,ou2);
			}
		}
		else if (currentrdn.equalsIgnoreCase("OU3")) {
			if (ou3 !=null && !ou3.trim().equals("")) {
				x500NameBld.addRDN(BCStyle.OU,ou3);
			}
		}
		else if (currentrdn.equalsIgnoreCase("L")) {
			if (l !=null && !l.trim().equals("")) {
				x500NameBld.addRDN(BCStyle.L,l);
			}
		}
		else if (currentrdn.equalsIgnoreCase("ST")) {
			if (st !=null && !st.trim().equals("")) {
				x500NameBld.addRDN(BCStyle.ST,st);
			}
		}
		else if (currentrdn.equalsIgnoreCase("C")) {
			if (c !=null && !c.trim().equals("")) {
				x500NameBld.addRDN(BCStyle.C,c);
			}
		}
		else {
			if (debug) print("unsupported RDN type '"+currentrdn+"': skipped");
		}
	   }//while

	  // If nothing was added the subject is empty.
	  x500Name = x500NameBld.build();
	} catch (Exception ex) {
		if (debug) Trace.print(ex);
		throw new CapiException("Internal error",  1003);
	}

	synchronized (tk)
	{
		return tk.certReq(alias, x500Name);
	}
}

/**
 * Create a PKCS#10 request of Subject.
 * @param alias alias of key associated to the request.
 * @param dnAttr Hashtable per gli attributi della richiesta PKCS10
 * <pre>
 *   Hashtable attrib = new Hashtable();
 *       attrib.put(BCStyle.CN, "Common Name");
 *       attrib.put(BCStyle.OU, "Unit");
 *       attrib.put(BCStyle.O, "Organization");
 *       attrib.put(BCStyle.L, "City");
 *       attrib.put(BCStyle.ST, "State");
 *       attrib.put(BCStyle.C, "IT");
 * </pre>
 * @return a String which contains the request
 * @throws CapiException Indicates that Token is not initialized <br>
 * @throws CapiException The token has not been logged <br>
 * @throws CapiException Some error on the subject creation
 */
public final String certificateRequest(String alias, Hashtable dnAttr)
    throws CapiException {

    if (debug) print("certificateRequest (alias= "+alias +")");

        if (tk==null)
                 throw new CapiException("Token not initialized",
                                         10003);
        if (alias==null)
            throw new CapiException("Null parameters", 1001);
        if(!isLogged())
            throw new CapiException("Session not opened", 10013);

        if (debug) print("parsing orderRDN for subject creation");
        ASN1ObjectIdentifier oid = null;
        String value = null;
        X500NameBuilder x500NameBld = new X500NameBuilder(BCStyle.INSTANCE);

        // RDNs follow the Hashtable's enumeration order, which is not the insertion order.
        Enumeration keys = dnAttr.keys();
        while (keys.hasMoreElements())
        {
            // Keys must be ASN1ObjectIdentifier and values String.
            oid = (ASN1ObjectIdentifier)keys.nextElement();
            try
            {
                value = (String)dnAttr.get(oid);
                x500NameBld.addRDN(oid, value);
                if (debug) print("RDN: " + value);
            }
            catch (Exception ex)
            {
                if (debug) Trace.print(ex);
                throw new CapiException("Internal error",  1003);
            }
        }

        X500Name x500Name = x500NameBld.build();

	  synchronized (tk)
	  {
            return tk.certReq(alias, x500Name);
	  }
}

/**
 * Extract a PKCS#12 object
 * @param alias Alias associated to the key, which defines the object <br>
 * @param password Password to protect the container<br>
 * @return An array of byte that contains the PKCS#12<br>
 * @throws CapiException There is not a credential with this alias <br>
 * @throws CapiException Some problems with key and certificate encoding
 */
public final byte[] exportPKCS12(String alias, String password)
									throws CapiException {

    if (debug) print("exportPKCS12 (alias= "+alias +")");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	if(alias==null || password==null)
	    throw new CapiException("Null parameters", 1001);

	if(!isLogged())
	    throw new CapiException("Session not opened", 10013);

	KeyStore ks = null;
	PrivateKey privateKey = null;

	synchronized (tk)
	{
	    privateKey = tk.expCred(alias);
	    tk.getCert(alias);
	}

	try {
	    ks = KeyStore.getInstance("PKCS12", BouncyCastlename);
	    ks.load(null,null); // initialize keystore.

	    it.sellatec.ellips.capi.core.Certificate certificate  = new it.sellatec.ellips.capi.core.Certificate(
			       tk.getCert(alias).getBytes());

            X509Certificate [] certchain =  new X509Certificate[1];
	    certchain[0] = certificate.getInternalCert();
            // A single key entry under alias with a one-certificate chain.
            ks.setKeyEntry(alias, privateKey, password.toCharArray(), certchain);

            ByteArrayOutputStream  bytestream = new ByteArrayOutputStream();
            // The same password protects the entry and the store.
            ks.store(bytestream, password.toCharArray());
            byte [] pkcs12 = bytestream.toByteArray();
            bytestream.close();

            return pkcs12;

	} catch (Exception ex) {
		    if (debug) Trace.print(ex);
		    throw new CapiException("Internal error",
					    1003);
	}
}

/**
 * Request the renewal of a credential.
 * @param cey Label of the credential to be renewed
 * @param overwrite If an object with the new label already exists
 *			   must it be overwritten?
 * @param newalias label of the new credential; if null cey+"_NEW" is used
 * @param mode policy (warning, overwrite or multiple)
 * @return the renewal request.
 * @throws CapiException Indicates that Token is not initialized
 * @throws CapiException Token not logged
 */
public final String requestRenewal(String cey,
								boolean overwrite,
								String newalias,
								int mode) throws CapiException {
    if (debug) print("installCertificate (alias= "+cey +")");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	if(cey==null || cey.length()==0)
	    throw new CapiException("Null parameters", 1001);
	checkRange("mode", mode, Token.MODE_WARNING    ,
				 Token.MODE_MULTIPLE );

	// A default label for the new credential: "SIGN" becomes "SIGN_NEW".
	if (newalias==null) newalias=cey+"_NEW";
	if(!isLogged())
	    throw new CapiException("Session not opened", 10013);

	synchronized(tk)
	{
	    return tk.reqRenew(cey, overwrite, newalias, mode);
	}
}

/**
 * Install a certificate on the token.
 * @param cey Label to identify the new certificate
 * @param cert Byte array containing the certificate
 * @param overwrite If a certificate with the same key already exists
 *			   must it be overwritten?
 * @throws CertificateExpiredException the certificate has expired
 * @throws CapiException Indicates that Token is not initialized
 * @throws CapiException Token not logged
 * @throws CapiException Some error on certificate decoding
 */
public final void installCertificate(String cey,
									byte[] cert,
									boolean overwrite)
									throws CertificateExpiredException,
										CapiException{
	installCertificate(cey, cert, overwrite, false);
}

public final void installCertificate(String cey,
					byte[] cert,
					boolean overwrite,
					boolean fttDblLabels)
					throws CertificateExpiredException,
							CapiException{
    if (debug) print("installCertificate (alias= "+cey +")");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	if(cey==null || cey.length()==0|| cert==null)
	    throw new CapiException("Null parameters", 1001);


	if(!isLogged())
	    throw new CapiException("Session not opened", 10013);

	 it.sellatec.ellips.capi.core.Certificate instcert      = null;

	 instcert = new it.sellatec.ellips.capi.core.Certificate(cert);

        // check certificate validity
        isInstallable(instcert);

	synchronized(tk)
	{
		tk.instCert(cey, instcert, overwrite,fttDblLabels);
	}
}//installCertificate

/**
 * Obtains a list of objects of the token,
 * of a given type, eventually filtered by a regular expression.
 * @param exp Regular expression to be used to list a subset of the found
 *			  objects. It can be null
 * @param objtype type of object sought (certificate, data)
 * @return An array of strings containing all labels of the objects found
 *		   and matching the regular expression.
 * @throws CapiException Indicates that Token is not initialized <br>
 * @throws CapiException Token not logged
 */
public final String[] listObjects(String exp, byte objtype)
				      throws CapiException {
    if (debug) print("listObjects");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	if(!isLogged())
	    throw new CapiException("Session not opened", 10013);

	return tk.listObjects(exp, objtype);
}

/**
 * Deletes an object on Token (certificate, object or pair of keys).
 * @param alias alias of the object to be deleted.
 * @throws CapiException Indicates that Token is not initialized
 * @throws CapiException Token not logged
 */
public final void deleteObject(String alias) throws CapiException{
    if (debug) print("deleteObject (alias= "+alias +")");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	if(alias==null || alias.length()==0)
	    throw new CapiException("Null parameters", 1001);

	if(!isLogged())
	    throw new CapiException("Session not opened", 10013);

	synchronized(tk)
	{
	    tk.deleteObject(alias);
	}
}//deleteObject

/**
 * Renames an object on Token (certificate, object or pair of keys).<br>
 * @param alias The old label.
 * @param newalias The new label.
 * @param mode (WARNING, OVERWRITE, MULTIPLE) Priority in event of
 *			  previous label existing.
 * @throws CapiException Indicates that Token is not initialized
 * @throws CapiException Token not logged
 */
public final void renameObject(String alias,
							   String newalias,
							   int mode
							   ) throws CapiException{

    if (debug) print("renameObject (alias= "+alias +")");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	if(alias==null || newalias==null
	   ||alias.length()==0 || newalias.length()==0)
	    throw new CapiException("Null parameters", 1001);
	// Renaming to the same label is rejected with 1002.
	if (alias.equals(newalias))
	    throw new CapiException("Wrong parameters", 1002);
	checkRange("mode", mode, Token.MODE_WARNING    ,
				 Token.MODE_MULTIPLE );

	if(!isLogged())
	    throw new CapiException("Session not opened", 10013);

	synchronized(tk)
	{
	    tk.renameObject(alias, newalias, mode);
	}
}//renameObject

/**
 * Get the type of the object identified by the given label.
 * @param alias the label of the object
 * @return the type of the object
 * @throws CapiException Indicates that Token is not initialized
 * @throws CapiException Not logged in
 * @throws CapiException Argument equal to <i>null</i>
 *
 **/
public final byte getObjectType(String alias) throws CapiException{
	if (debug) print("getObjectType (alias= "+alias +")");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	if (alias==null)
	    throw new CapiException("Null parameters", 1001);
	if(!isLogged())
	    throw new CapiException("Session not opened", 10013);


	return tk.getObjectType(alias);
}//getObjectType

/**
 * Get the id of the object identified by the given label.
 * @param alias the label of the object
 * @return the id of the object
 * @throws CapiException Indicates that Token is not initialized
 * @throws CapiException Not logged in
 * @throws CapiException Argument equal to <i>null</i>
 *
 **/
public final String getObjectID(String alias) throws CapiException{
	if (debug) print("getObjectType (alias= "+alias +")");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	if (alias==null)
	    throw new CapiException("Null parameters", 1001);
	if(!isLogged())
	    throw new CapiException("Session not opened", 10013);


	return tk.getObjectID(alias);
}//getObjectID


/**
 * Retrieve the key usage of a given object identified by the given label.
 * @param alias the label of the object
 * @return the key usage
 * @throws CapiException Indicates that Token is not initialized
 * @throws CapiException Not logged in
 * @throws CapiException Argument equal to <i>null</i>
 *
 **/
public final int getKeyUsage(String alias) throws CapiException{
	if (debug) print("getKeyUsage (alias= "+alias +")");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	if (alias==null)
	    throw new CapiException("Null parameters", 1001);
	if(!isLogged())
	    throw new CapiException("Session not opened", 10013);


	return tk.getKeyUsage(alias, true);
}//getKeyUsage

/**
 * Retrieve the key length of a given object identified by the given label.
 * @param alias the label of the object
 * @return the key length
 * @throws CapiException Indicates that Token is not initialized
 * @throws CapiException Not logged in
 * @throws CapiException Argument equal to <i>null</i>
 *
 **/
public final int getKeyLength(String alias) throws CapiException{
	if (debug) print("getKeyLength (alias= "+alias +")");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	if (alias==null)
	    throw new CapiException("Null parameters", 1001);
	if(!isLogged())
	    throw new CapiException("Session not opened", 10013);
	return tk.getKeyLength(alias);
}//getKeyLength

/**
 * Retrieve the size of a given object identified by the given label.
 * @param alias the label of the object
 * @return the size of the object
 * @throws CapiException Indicates that Token is not initialized
 * @throws CapiException Not logged in
 * @throws CapiException Argument equal to <i>null</i>
 *
 **/
public int getObjectSize(String alias) throws CapiException{
	if (debug) print("getObjectSize (alias= "+alias +")");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	if (alias==null)
	    throw new CapiException("Null parameters", 1001);
	if(!isLogged())
	    throw new CapiException("Session not opened", 10013);


	return tk.getObjectSize(alias);
}//getObjectSize

/**
 * Get the available size on the token
 * @return the free space as a value in byte.
 * @throws CapiException Indicates that Token is not initialized
 */
public int getFreeSpace() throws CapiException{

    if (debug) print("getFreeSpace");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	return tk.getFreeSpace();
}

/**
 * Check if the PIN can be unblocked
 * @return CANNOT_UNBLOCK, CAN_UNBLOCK_NOT_PRESERVING_DATA or CAN_UNBLOCK_PRESERVING_DATA
 * @throws CapiException Indicates that Token is not initialized
 * **/
public int canUnblock() throws CapiException{

    if (debug) print("canUnblock");

    if (tk==null)
	throw new CapiException("Token not initialized", 10003);
    return tk.canUnblock();
    }

/**
 * Unblock the given PIN.
 * @param puk the puk for unblocking the pin
 * @param newpin the new value of the pin
 * @throws CapiException Indicates that Token is not initialized
 * @throws CapiException Argument equal to <i>null</i>
 * @throws CapiException The token cannot be unblocked preserving data
 * */
public final void unblockPIN(String puk, String newpin) throws CapiException {

    if (debug) print("UnblockPIN");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);

	if(puk==null|| newpin==null)
	    throw new CapiException("Null parameters", 1001);

	// Only CAN_UNBLOCK_PRESERVING_DATA, or any other value, reaches the unblock; the two other
	// outcomes throw 1004.
	switch(tk.canUnblock())
	{
	   case Token.CANNOT_UNBLOCK:
	   	throw new CapiException(
	   		"The token cannot be unblocked",
		   1004);
	   case Token.CAN_UNBLOCK_NOT_PRESERVING_DATA:
	   	throw new CapiException(
	   		"The token can be unblocked using the vendor tool but it will be reinitialized",
		   1004);
	        default:
	        	synchronized(tk)
	        	{
	            		tk.unblockPIN(puk, newpin);
	        	}
	        	if (debug) print("unblockPIN OK");
	}
}//unblockPIN

/**
 *  Extract the ATR through the PCSC6 helper class loaded by reflection
 *
 */

private static byte[]  getATR6()
{	byte[] ATRValue = null;
	String ATR      = null;
	if (debug) print("[getATR6] ...");

try {
	// PCSC6 is loaded by name, so Token holds no direct reference to it.
	Class c = it.sellatec.ellips.capi.Token.class.getClassLoader().
		    loadClass("it.sellatec.ellips.util.java6.PCSC6");

	Object PCSC6 =  c.newInstance();
	Method getATR = c.getMethod("getATR", (Class[])null);

	ATRValue = (byte[])getATR.invoke(PCSC6, (Object[])null);


	// Returns null for a missing or empty ATR and for any failure; it never throws.
	if (ATRValue==null || ATRValue.length==0) {
		if (debug) print("[getATR6] No ATR detected.");
		return null;
	}

	ATR = Util.dumpHex(ATRValue);
	if (debug) print("[getATR6]"+"atrValue: " + ATR);
	return ATRValue;

}//try
	catch(Exception e){
		if (debug) {
			print("[getATR6] "+"Exception "+ e.getMessage());
		}
	if (debug) Trace.print(e);
			return null;
	}
}//end getATR6



/**
 *  Extract the PCSC readers through the PCSC6 helper class loaded by reflection
 *
 */

public static String[]  getPCSCReaders6() throws Exception {
	    // Get Java Version
	    String javaVersionForPCSC = "1.6";
	    String version = System.getProperty("java.version");
	    if (debug) print("[getPCSCReaders6] Java Version: "+ version);
	    // Same string comparison as getATR, so "1.5.0_22" throws here.
	    if (version.compareTo(javaVersionForPCSC) < 0) {
	    	throw new Exception("Java Version "+ version + " not support this method");
	    }

		String[] readers = null;

try {
	Class c = it.sellatec.ellips.capi.Token.class.getClassLoader().
		    loadClass("it.sellatec.ellips.util.java6.PCSC6");

	Object PCSC6 =  c.newInstance();
	Method getPcscReaders = c.getMethod("getPcscReaders", (Class[])null);

	readers = (String[])getPcscReaders.invoke(PCSC6, (Object[])null);


	// No readers gives null, not an empty array; exceptions are rethrown.
	if (readers==null || readers.length==0) {
		if (debug) print("[getPCSCReaders6] No reader detected.");
			return null;
	}

	String readerArr[] = new String[readers.length];

	if (debug) print("[getPCSCReaders6] N. readers detected: "+ (readers.length));
	for (int i=0; i<readers.length; i++) {
	    if (debug) print("[getPCSCReaders6] Slot n. "+ i + " Reader: "+readers[i]);
	    // Reader names are trimmed, and index i is the slot number shown in the trace.
	    readerArr[i] = readers[i].trim();
	}
	return readerArr;


}//try
	catch(Exception e){
	if (debug) print("[getPCSCReaders6] "+"Exception "+ e.getMessage());
	if (debug) Trace.print(e);
	throw e;
	}
}//end getPCSCReaders6



/**
 *  Extract the ATR, falling back to JPCSC on failure
 *
 */

public static final byte[] getATR5()
	throws ATRException{
    if (debug) print("getATR ");
    	byte[] ATRValue = null;

    	try {
	    	// Default reader first; on any failure JPCSC is tried, and its ATRException is the one
	    	// thrown.
	    	ATRValue = it.sellatec.ellips.util.ATR.getATR(debug);
		return ATRValue;
    	}
    	catch (Exception e) {
    	    	if (debug) Trace.print(e);
    	}

    	try {
	    	ATRValue = it.sellatec.ellips.util.ATR.getATRusingJPCSC(debug);
		return ATRValue;
    	}
    	catch (ATRException e1) {
    	    	if (debug) Trace.print(e1);
		throw e1;
    	}
}

public static final byte[] getATR()

	{
	    // Get Java Version
	    String javaVersionForPCSC = "1.6";
	    String version = System.getProperty("java.version");
	    if (debug) print("[getATR] Java Version: "+ version);

	    // java.version is compared as a string, so "1.6.0_45" takes the PCSC6 path and "1.5.0"
	    // takes getATR5.
	    if (version.compareTo(javaVersionForPCSC) >= 0) {
		    return getATR6();
		    }
		    else {
		    return getATR5();
	}
}

/**
 *  Extract the ATR of the given slot using JPCSC, falling back
 *  to the default reader on failure
 *
 */
public final byte[] getATR(String slot)
	throws ATRException{
    if (debug) print("getATR ");
    	byte[] ATRValue = null;
    	try {
	    	// The given slot through JPCSC first, then the default reader; only the second failure
	    	// is thrown.
	    	ATRValue = it.sellatec.ellips.util.ATR.getATRusingJPCSC(debug, slot);
		return ATRValue;
    	}
    	catch (ATRException e) {
    	    	if (debug) Trace.print(e);
    	}

    	try {
	    	ATRValue = it.sellatec.ellips.util.ATR.getATR(debug);
		return ATRValue;
    	}
    	catch (ATRException e1) {
    	    	if (debug) Trace.print(e1);
		throw e1;
    	}
}



/**
 * Gets DLL name corresponding to the specified ID
 *
 */

protected String getlibNameFromID(String ID)
	{
	 try {
		if (debug) print("finding libName for ID <"+ID+">");
	        String Rcursor = (String)id_p11list.get(ID);
        	// Unknown IDs and missing properties give null rather than an exception.
        	if (Rcursor==null) {
        		if (debug) print("ID not present");
        		return null;
        	}
		if (debug) print("found   position <"+Rcursor+">");
        	String libName  = null;
        	// Same OS rule as tryInit.
        	if (OSName==null || OSName.startsWith("Win")) {
        		libName  = p11getString("lib."  + Rcursor+ ".p11lib");
        		if (debug) print("lib."  + Rcursor+ ".p11lib="+libName);
        	}
        	else {
	        	libName= p11getString("lib."  + Rcursor + ".p11lib." +
	    		OSName);
	    		if (debug) print("lib."  + Rcursor+ ".p11lib."+OSName+"="+libName);
        	}
        	return libName;
	 } catch (Exception e) {
		if (debug) Trace.print(e);
		return null;
	} //catch
	} //getlibNameFromID


/**
 * Gets DLL names corresponding the detected smartcard
 *
 */

public String[] getLibNamesfromSmartcardInfo(KnownSmartcardInfo smartcard)
	{
	 try {

		String temp[]  = new String[2];
		temp[0] = smartcard.getP11LibraryID();
		temp[1] = smartcard.getBackupP11LibraryID();

		String libName0 = null;

		libName0 = getlibNameFromID(temp[0]);

		if (temp[1]==null) {
		    String v[] = {libName0};
	    	return v;
	    }

		String lib[] = temp[1].split(";");
		if (lib==null || lib.length<=0) {
		    String v[] = {libName0};
	    	return v;
	    }
		// One slot for the main library name plus one per backup ID: backup "A;B" gives three
		// names, each null when its ID is unknown.
		String[] RETv = new String[1+lib.length];
		RETv[0] = libName0;

		int j = 0;
		for (int i= 0; i<lib.length; i++)  {
			RETv[1+j] = getlibNameFromID(lib[i]);
		j++;
		}

		return RETv;
	} catch (Exception e) {
		if (debug) Trace.print(e);
		return null;
	} //catch
	}//getLibNamesfromSmartcardInfo


/**
 * Initialize smartcard corresponding to KnownSmartcardInfo object
 *
 * @param  smartcard KnownSmartcardInfo
 * @throws CapiException on errors from called routines
 */


public final void init(KnownSmartcardInfo smartcard)
	throws CapiException {
	    if (debug) print("init... "+smartcard.getDescription());

	    try {
		String temp[]  = new String[2];
		temp[0] = smartcard.getP11LibraryID();
		temp[1] = smartcard.getBackupP11LibraryID();

		// Index 0 is the main library ID, tried alone; index 1 is the ';'-separated backup list,
		// and its outcome ends the method.
		for (int i= 0; i<temp.length; i++) {
			if (temp[i]==null) continue;
			if (i==0) {
				try {
					tryInit(temp[i]);
					return;
				}
				catch (Exception e){
					if (debug) Trace.print(e);
				}
				continue;
		}

		init(temp[i].split(";"));
		return;

		}//for


		} //try

		catch (Exception e) {
			if (debug) Trace.print(e);
			throw new CapiException("Internal error",
					  1003);
		} //catch

		// Reached when the main ID fails and there is no backup list.
		throw new CapiException("No smartcard", 10000);

} //init(KnownSmartcardInfo smartcard)

/**
 * Initialize the token trying each of the given library IDs in turn
 *
 * @param  temp library IDs
 * @throws CapiException on errors from called routines
 *
 */
public final void init(String temp[])
	throws CapiException {

	    try {
		// IDs are tried in order and the first that loads wins; null entries are skipped, and a
		// null array ends in 1003.
		for (int i= 0; i<temp.length; i++) {
			if (temp[i]==null) continue;
			try {
				if (debug) print(i+":"+temp[i]);
				tryInit(temp[i]);
				return;
			}
			catch (Exception e){
				if (debug) Trace.print(e);
			}
		}//for

		} //try

		catch (Exception e) {
			if (debug) Trace.print(e);
			throw new CapiException("Internal error",
					  1003);
		} //catch

		// Every ID failed or was null.
		throw new CapiException("No smartcard", 10000);

}



/**
 * Initialize the token trying each of the given library IDs in turn.
 * If newcard is true a token already initialized is destroyed before
 * each attempt.
 *
 * @param temp library IDs
 * @param newcard true when a new card has been inserted
 * @throws CapiException on errors from called routines
 *
 */
public final void init(String temp[], boolean newcard)
	throws CapiException {

	   // With newcard false this only delegates to init(String[]).
	   if (newcard) {
	  	    try {
		  for (int i= 0; i<temp.length; i++) {
			if (temp[i]==null) continue;
			try {
				if (debug) print(i+":"+temp[i]);
			  // The current token is destroyed before each attempt, so the new card gets a fresh
			  // load.
			  if (tk!=null) this.destroy();
		  	tryInit(temp[i]);
			// Printed whether or not debug is set.
			print("Carta inserita e verificata - SerialNumber"+getSerialNumber());

			return;
	   	    } //try

	   	    catch (Exception e){
		  	   if (debug) Trace.print(e);
	   	    }
		  }//for
	  	 } //try

		   catch (Exception e) {
		  if (debug) Trace.print(e);
		  throw new CapiException("Internal error",
				   1003);
	     } //catch

	  	 throw new CapiException("No smartcard", 10000);
	    }
	    else {
		this.init(temp);
	    }
}

/**
 * describes the ATR of a smartcard
 *
 * Returns the description of the smartcard with the given ATR
 */

public static final String describeATR(byte[] atrBytes)
	{
	 if (debug) print("describeATR ");
	try {
    	    // Lowercased hex as in the atrp11list keys; the result is null when nothing matches or
    	    // on any exception.
    	    String key = (ATR.toHexString(atrBytes)).toLowerCase();
		if (debug) print("finding descr for ATR <"+key+">");
	    // Exact key first, then getMatching.
	    String RETATRv = (String) atrp11list.get(key+".descr");
	    if (RETATRv==null) {
			if (debug) print("getMatching ATR <"+key+">");
		RETATRv = (String) atrp11list.getMatching(key+".descr");
	    }
		if (debug) print("found description for ATR <"+RETATRv+">");
	    return RETATRv;
	} catch (Exception e) {
		if (debug) Trace.print(e);
		return null;
	} //catch
	}//describeATR

/**
 * Register new token properties
 *
 * @param newSmartcards Array with the token descriptions
 *
 */
public static void registerNewSmartCard(KnownSmartcardInfo[] newSmartcards) {
	boolean item_exists = false;
// One try covers the whole loop, so an exception silently stops the remaining entries.
try {
	for (int i=0; i<newSmartcards.length; i++) {
		// Entries without ATR, description or main library ID are skipped; the backup ID may be
		// null.
		if (newSmartcards[i].getATR()==null || newSmartcards[i].getDescription()==null ||
			newSmartcards[i].getP11LibraryID()==null) {
			if (debug) print("NULL atr or description or P11 for item n. "+
					i +" ...item skipped...");
			continue;
		}	//check 1

		//esiste? cerco l'ATR nella lista delle card conosciute
		item_exists = false;
		// ATRs are compared as exact strings, so the same ATR in another letter case becomes a new
		// entry.
		for (int j=0; j<knownSC.length; j++) {
			if (knownSC[j].getATR()!=null) {
				if (newSmartcards[i].getATR().equals(knownSC[j].getATR())) {
					item_exists = true;
					//lo sostituisco
					if (debug) print("overwriting smart card info in token list...");
					knownSC[j].setDescription(newSmartcards[i].getDescription());
					knownSC[j].setP11LibraryID(newSmartcards[i].getP11LibraryID());
					knownSC[j].setBackupP11LibraryID(newSmartcards[i].getBackupP11LibraryID());
					if (debug) print("token ATR = "+ newSmartcards[i].getATR());
					if (debug) print("token des = "+ newSmartcards[i].getDescription());
					if (debug) print("token lib = "+ newSmartcards[i].getP11LibraryID());
					if (newSmartcards[i].getBackupP11LibraryID()!=null)
						if (debug) print("token bk lib = "+ newSmartcards[i].getBackupP11LibraryID());
					//lo sostituisco anche nella p11 list
					int nInP11List = Integer.parseInt(p11getString("ncards"));
					String p11ATR = null;
					for (int k=1; k<=nInP11List; k++) {
						p11ATR = p11getString("card."+k+".ATR");
						if (p11ATR!=null && p11ATR.equals(newSmartcards[i].getATR())) {
							p11list.put("card."+k+".descr", newSmartcards[i].getDescription());
							p11list.put("card."+k+".lib", newSmartcards[i].getP11LibraryID());
							if (newSmartcards[i].getBackupP11LibraryID()!=null)
								p11list.put("card."+k+".backuplib", newSmartcards[i].getBackupP11LibraryID());
							if (debug) print("updated p11list ");
							break;
						}//if
					}//for k
					//lo sostituisco anche nella atr list
					if (atrp11list.containsKey(newSmartcards[i].getATR()+".lib0")) {
						// The atr list is rewritten only for an ATR that already has a lib0 key.
						atrp11list.put(newSmartcards[i].getATR()+".lib0", newSmartcards[i].getP11LibraryID());
						if (newSmartcards[i].getBackupP11LibraryID()!=null)
							atrp11list.put(newSmartcards[i].getATR()+".lib1", newSmartcards[i].getBackupP11LibraryID());
						if (debug) print("updated atr list... ");
					}//if (atrp11list
						break;
				}//if match ATR
			}//if (knownSC[j].getATR()!=null
		}//for j..
		if (!item_exists) {
			//aggiungo il nuovo al vettore degli smart esistenti
			if (debug) print("adding smart card info to token list...");
			// Arrays have a fixed size, so the list is rebuilt with one more slot.
			int k = knownSC.length;
			Vector kc = new Vector ();
			for (int h=0; h<k; h++) {
				kc.add(knownSC[h]);
			}
			KnownSmartcardInfo nuovo = new KnownSmartcardInfo(
										newSmartcards[i].getATR(),
										newSmartcards[i].getDescription(),
										newSmartcards[i].getP11LibraryID(),
										newSmartcards[i].getBackupP11LibraryID());
			kc.add(nuovo);
			knownSC = new KnownSmartcardInfo[k+1];
			// The target array has exactly k+1 slots, so toArray fills it in place.
			kc.toArray((KnownSmartcardInfo [])knownSC);
			if (debug) print("token ATR = "+ newSmartcards[i].getATR());
			if (debug) print("token des = "+ newSmartcards[i].getDescription());
			if (debug) print("token lib = "+ newSmartcards[i].getP11LibraryID());
			if (newSmartcards[i].getBackupP11LibraryID()!=null)
				if (debug) print("token bk lib = "+ newSmartcards[i].getBackupP11LibraryID());
			//lo scrivo anche nella p11 list
			int nInP11List = Integer.parseInt(p11getString("ncards"));
			// The new card takes position ncards+1, such as card.8.* when ncards is 7.
			nInP11List++;
			p11list.put("card."+nInP11List+".ATR", newSmartcards[i].getATR() );
			p11list.put("card."+nInP11List+".descr", newSmartcards[i].getDescription()  );
			p11list.put("card."+nInP11List+".lib", newSmartcards[i].getP11LibraryID()  );
			p11list.put("card."+nInP11List+".backuplib", newSmartcards[i].getBackupP11LibraryID());
			// Raising ncards makes the next registration go after this one and lets the card loops
			// reach it.
			p11list.put("ncards", ""+nInP11List);
			if (debug) print("updated p11list ");
			//lo inserisco anche nella atr list
			atrp11list.put(newSmartcards[i].getATR()+".lib0", newSmartcards[i].getP11LibraryID());
			if (newSmartcards[i].getBackupP11LibraryID()!=null)
				atrp11list.put(newSmartcards[i].getATR()+".lib1", newSmartcards[i].getBackupP11LibraryID());
			if (debug) print("updated atr list... ");
		}//if
	}//for i...
}//try
catch (Exception e) {
	if (debug) Trace.print(e);
}//catch
}//registerNewSmartCard


/**
 * Register new p11 library properties
 *
 * @param libs Array with the library descriptions
 *
 */
public static void registerNewP11Library(KnownP11LibraryInfo[] libs) {
	boolean item_exists = false;
	String p11libID     = null;

try {
	for (int i=0; i<libs.length; i++) {
		// All six fields are required; an item with any of them null is skipped.
		if (libs[i].getID()==null || libs[i].getDescription()==null || libs[i].getp11lib()==null ||
			libs[i].getslot()==null || libs[i].getflags()==null || libs[i].gettimeout()==null) {
			if (debug) print("Null param in KnownP11LibraryInfo for item n. "+
					i +" ...item skipped...");
			continue;
		}	//check 1

		//esiste? cerco l'ID nella lista delle P11 conosciute
		item_exists = false;
		for (int j=0; j<knownP11.length; j++) {
				if (libs[i].getID().equals(knownP11[j].getID())) {
					item_exists = true;
					//lo sostituisco
					if (debug) print("overwriting p11 info in token list...");
					knownP11[j].setDescription(libs[i].getDescription());
					knownP11[j].setp11lib(libs[i].getp11lib());
					knownP11[j].setflags(libs[i].getflags());
					knownP11[j].setslot(libs[i].getslot());
					knownP11[j].settimeout(libs[i].gettimeout());
					if (debug) print("P11 ID = "+ libs[i].getID());
					if (debug) print("P11 des = "+ libs[i].getDescription());
					if (debug) print("P11 lib = "+ libs[i].getp11lib());
					//lo sostituisco anche nella p11 list
					int nInP11List = Integer.parseInt(p11getString("nlibs"));
					String p11ID = null;
					for (int k=1; k<=nInP11List; k++) {
						p11ID = p11getString("lib."+k+".ID");
						if (p11ID!=null && p11ID.equals(libs[i].getID())) {
							p11list.put("lib."+k+".descr", libs[i].getDescription());
							p11list.put("lib."+k+".p11lib", libs[i].getp11lib());
							p11list.put("lib."+k+".slot", libs[i].getslot());
							p11list.put("lib."+k+".flags", libs[i].getflags());
							p11list.put("lib."+k+".timeout", libs[i].gettimeout());
							if (debug) print("updated p11list ");
							break;
						}//if
					}//for k
					//lo sostituisco anche nella atr list
					p11libID = null;
					p11libID = knownP11[j].getID();
					// Cards whose main library is this ID get their lib0 entry rewritten.
					for (int h =0; h<knownSC.length; h++) {
						if (p11libID.equals(knownSC[h].getP11LibraryID())) {
							String key = knownSC[h].getATR();
							if (atrp11list.containsKey(key+".lib0")) {
								atrp11list.put(key+".lib0", libs[i].getID());
								if (debug) print("updated atr list... "+key+".lib0: "+libs[i].getID());
							}
						}
					}
					break;
				}//if match ID
		}//for j..
		if (!item_exists) {
			//scrivo una NUOVA definizione di P11 lib
			if (debug) print("adding P11 to the list ...");
			int k = knownP11.length;
			Vector kc = new Vector ();
			for (int h=0; h<k; h++) {
				kc.add(knownP11[h]);
			}
			KnownP11LibraryInfo nuovo = new KnownP11LibraryInfo(
						libs[i].getID(), libs[i].getDescription(),
						libs[i].getp11lib(), libs[i].getslot(),
						libs[i].getflags(), libs[i].gettimeout()
						);
			kc.add(nuovo);
			knownP11 = new KnownP11LibraryInfo[k+1];
			kc.toArray((KnownP11LibraryInfo [])knownP11);

			if (debug) print("P11 ID = "+ libs[i].getID());
			if (debug) print("P11 des = "+ libs[i].getDescription());
			if (debug) print("P11 lib = "+ libs[i].getp11lib());

			//lo scrivo anche nella p11 list
			int nInP11List = Integer.parseInt(p11getString("nlibs"));
			// The new library takes position nlibs+1, such as lib.5.* when nlibs is 4.
			nInP11List++;
			p11list.put("lib."+nInP11List+".ID", libs[i].getID());
			p11list.put("lib."+nInP11List+".descr", libs[i].getDescription());

			p11list.put("lib."+nInP11List+".p11lib", libs[i].getp11lib());
			if (OSName!=null && !OSName.startsWith("Win"))
				p11list.put("lib."+nInP11List+".p11lib."+OSName, libs[i].getp11lib());
			p11list.put("lib."+nInP11List+".slot", libs[i].getslot() );

			p11list.put("lib."+nInP11List+".flags", libs[i].getflags() );
			p11list.put("lib."+nInP11List+".timeout", libs[i].gettimeout() );

			p11list.put("nlibs", ""+nInP11List);
			// Registering the position is what lets tryInit, verifyLib and getlibNameFromID find
			// the new ID.
			id_p11list.put(libs[i].getID(), ""+nInP11List);
			if (debug) print("updated p11list and id_p11list");

		}//if
	}//for i...
}//try
catch (Exception e) {
	if (debug) Trace.print(e);
}//catch
}//registerNewP11Library

/**
 * Initialize token using P11 properties provided
 *
 * @param  P11lib A KnownP11LibraryInfo with the PKCS11 properties
 * @throws CapiException on errors from called routines
 */


public final void init(KnownP11LibraryInfo P11lib)
	throws CapiException {
	    if (debug) print("init... "+P11lib.getDescription());

	    try {
			// A CapiException from tryInit passes through unchanged; anything else becomes 1003.
			tryInit(P11lib.getID());
			return;
		}
				catch (CapiException e){
					if (debug) Trace.print(e);
					throw e;
				}
				catch (Exception e) {
					if (debug) Trace.print(e);
					throw new CapiException("Internal error",  1003);
		}

}// init(KnownP11LibraryInfo P11lib)


/**
 * Set the slot number.
 *
 * @param slot String with the slot to be set
 */

public final void setSlot(String slot) {
    	// Takes effect at the next tryInit; destroy resets it.
    	if (debug) print("setting slot value to: "+slot);
	customizedSlot = slot;
}

/**
 * Initialize token finding the library based on the ATR of the
 * smartcard
 *
 * @throws CapiException
 * @throws ATRException
 */
public final void init()
	throws ATRException ,
		CapiException {

	if (debug)  print("init");

	try {
	// The hex ATR is lowercased to match the keys in atrp11list.
	String atr = (ATR.toHexString(getATR())).toLowerCase();
	if (atr==null || atr.length()==0) {
		throw new CapiException("No ATR returned",  1003);
	}
            if (debug) print("finding lib for ATR <"+atr+">");
	// Index 0 is the main library ID, index 1 the backup list.
	int ATRlib_MAX = 2; //0 main;:1. backup
	String p11lib = null;

	for (int RETATRAttr=0; RETATRAttr<ATRlib_MAX; RETATRAttr++)
	    {
		p11lib = null;
		// Exact key first, then getMatching.
		p11lib = (String)atrp11list.get(atr+".lib"+RETATRAttr);

		if (p11lib==null)
			{
			if (debug) print("getMatching ATR <"+atr+">");
			p11lib =(String)
			atrp11list.getMatching(atr+".lib"+RETATRAttr);
			if (p11lib==null)
				{
				continue;
				}
			if (debug) print("found lib for ATR <"+p11lib+">");
			}

		// The main ID is tried alone; if it fails the loop moves on to the backup entry.
		if (RETATRAttr==0)
		{
	    if (debug) print(RETATRAttr+":"+atr+":"+p11lib);
	   	try {
			tryInit(p11lib);
			return;
		}
		catch (Exception e){
			if (debug) Trace.print(e);
		}
		continue;
	   }
	   if (debug) print(RETATRAttr+":"+atr+":"+p11lib);
	   // The backup entry is a ';'-separated list, so "A;B" tries A then B; that call throws 10000
	   // when none loads.
	   init(p11lib.split(";"));
	   return;
	}// for RETATRAttr

	} //try
	catch (ATRException e) {
		if (debug) Trace.print(e);
		throw e;
	}
	catch (Exception e) {
		if (debug) Trace.print(e);
		throw new CapiException("Internal error",  1003);
	} //catch
	// Reached when the main library fails with no backup entry, or the ATR is unknown.
	throw new CapiException("No smartcard", 10000);
}//init


/**
 * Verify if the ATR matches with the selected driver (SoftToken and PKCS11Token)
 * @return true if matches
 *
 */

public boolean verifyATRMatchTokenConfig()
	throws CapiException {
	    if (debug)  print("verifyATRMatchTokenConfig");

		if (tk==null) {
				throw new CapiException("Token not initialized", 10003);
		}

		// A SoftToken always matches.
		if (tk instanceof it.sellatec.ellips.capi.SoftToken) {
			return true;
		}

		try {

		if (!isAvailable()) {
				throw new CapiException("Token not inserted", 10011);
		}

		// Not lowercased here; the String overload lowercases it.
		String atr = (ATR.toHexString(getATR()));

		if (atr==null || atr.length()==0) {
			//no ATR returned
			return true;
		}

		return verifyATRMatchTokenConfig (atr);
	}
	catch (ATRException e) {
		if (debug) Trace.print(e);
		}
	catch (Exception e) {
		if (debug) Trace.print(e);
		}

		// Reached after an ATRException or any other exception, and such cases count as a match.
		return true;
}

/**
 * Verify if the current driver corresponds to one of the given library IDs
 *
 * @param  temp list of library IDs
 */

private boolean verifyLib(String temp[]) {

	try {
		// True as soon as one listed ID matches the loaded library; null IDs are skipped.
		for (int i= 0; i<temp.length; i++) {
			if (temp[i]==null) continue;
			try {
				if (debug) print(i+":"+temp[i]);
				if (verifyLib(temp[i])) {
					return true;
				}
			}
			catch (Exception e){
				if (debug) Trace.print(e);
			}
		}//for
	} //try

	catch (Exception e) {
			if (debug) Trace.print(e);
			return false;
	} //catch
	return false;
}

/**
 * Verify if the current driver corresponds to the library with the given ID
 *
 * @param  ID library ID
 */

private boolean verifyLib(String ID)  {
	String description = null;
	String libName	= null;
  try {
		if (debug) print("finding args for ID <"+ID+">");
        String Rcursor = (String)id_p11list.get(ID);
		// An unknown ID never matches.
		if (Rcursor==null) return false;
		if (debug) print("found   position <"+Rcursor+">");

			if (OSName==null || OSName.startsWith("Win")) {
	            libName  = p11getString("lib."  + Rcursor+ ".p11lib");
	    		if (debug) print("lib."  + Rcursor+ ".p11lib="+libName);
			}
			else {
				libName= p11getString("lib."  + Rcursor + ".p11lib." +
				OSName);
				if (debug) print("lib."  + Rcursor+ ".p11lib."+OSName+"="+libName);
			}

			description   = p11getString("lib."        + Rcursor + ".descr" );

			if (debug) print(ID+":"+description);
			if (debug) print("verifying ... ");

		String dllLoaded = tk.getLibName();
		try{
			// compare the file names only
			File name1 = new File(dllLoaded);
			name1.getName();
			File name2 = new File(libName);
			name2.getName();
			if ((name1.getName()!=null)&& (name2.getName()!=null)){
				dllLoaded = name1.getName();
				libName = name2.getName();
			}
		}//try
		catch(Exception e){
			if (debug) {
				Trace.print (e);
			}
		}
		if ((tk!=null)&&(dllLoaded!=null)&& (libName.compareToIgnoreCase(dllLoaded)==0)){
			if (debug) print("verifyLib returning true");
			return true;
		}
		if (debug) print("verifyLib returning false");
		return false;
	}
	catch (Exception e) {
	if (debug) Trace.print(e);
	return false;
  }
}//verifyLib


//-------------------------------------------------
public boolean verifyATRMatchTokenConfig(String ATR) {
	String libATRName  = null;
	boolean ATRfound = false;
  try {
	String ext = ATR;
	ext = ext.toLowerCase();
	// An empty ATR is accepted.
	if (ext==null || ext.length()==0) {
		return true;
	}
    if (debug) print("finding lib for ATR <"+ext+">");

    	int ATRlib_MAX = 2; //0 main;:1. backup
	for (int RETATRAttr=0; RETATRAttr<ATRlib_MAX; RETATRAttr++)
	    {
		libATRName = null;
	    libATRName = (String)atrp11list.get(ext+".lib"+RETATRAttr);
	    	if (libATRName==null)
			{
			if (debug) print("getMatching ATR <"+ext+">");
		    libATRName =
			   (String) atrp11list.getMatching(ext+".lib"+RETATRAttr);
			if (libATRName==null)
				{
				continue;
				}
			if (debug) print("found lib for ATR <"+libATRName+">");
			}

		// Set once the ATR has an entry, so only known ATRs can fail the check.
		ATRfound = true;
		if (RETATRAttr==0) {
		    if (debug) print(RETATRAttr+":"+ext+":"+libATRName);
		    try {
				if (verifyLib(libATRName)) return true;
			}
			catch (Exception e){
				if (debug) Trace.print(e);
			}
			continue;
	   	}
	   	if (debug) print(RETATRAttr+":"+ext+":"+libATRName);
	   	if (verifyLib(libATRName.split(";"))) return true;
	   	continue;
	}// for RETATRAttr

	} //try
	catch (ATRException e) {
		if (debug) Trace.print(e);
		}
	catch (Exception e) {
		if (debug) Trace.print(e);
		} //catch
		// unknown ATRs are accepted
		if (ATRfound) return false;
		// An ATR with no entry in the table is accepted.
		return true;
}//verifyATRMatchTokenConfig

/**
 * Returns the shared array itself, so changes to its entries change the registry.
 */
public static KnownSmartcardInfo[] getKnownSmartcards() {
	if (debug) print("getKnownSmartcards ");
	return(knownSC);
}//getKnownSmartcards

public static KnownP11LibraryInfo[] getKnownP11Libraries() {
	if (debug) print("getKnownP11Libraries ");
	return(knownP11);
}//getKnownP11Libraries

/**
 * Get the private key associated to the given alias.
 */
public final PrivateKey getPrivateKey(String alias) throws CapiException {

    if (debug) print("getPrivateKey (alias= "+alias +")");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	if(alias==null)
	    throw new CapiException("Null parameters", 1001);

	if(!isLogged())
	    throw new CapiException("Session not opened", 10013);

	try {
	    PrivateKey res = null;
	    synchronized(tk)
	    {
		res = tk.getPrivateKey(alias);
	    }
	    return res;
	}
	catch (Exception e){
	    if (debug) Trace.print(e);
	    throw new CapiException("Internal error",  1003);
	}
}

/**
 * Get the public key associated to the given alias.
 *
 * @param alias the alias of the key.
 */
public final PublicKey getPublicKey(String alias) throws CapiException {

    if (debug) print("getPublicKey (alias= "+alias +")");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
	if(alias==null)
	    throw new CapiException("Null parameters", 1001);

	if(!isLogged())
	    throw new CapiException("Session not opened", 10013);

	PublicKey res = null;
	try {
	    synchronized(tk)
	    {
		res = tk.getPublicKey(alias);
	    }
	    return res;

	} catch (Exception e){
	    if (debug) Trace.print(e);
	    throw new CapiException("Internal error",  1003);
	}
}

/**
 * Add the BouncyCastle security provider if it is not yet installed.
 *
 * @throws CapiException
 */
public final static synchronized void initializeSecurityProvider()
        throws CapiException {
       // Returns early when BC is already registered, so it is added only once; the method lock
       // keeps two callers from both adding it.
       if (Security.getProvider(BouncyCastlename) != null)  return;
       if (debug) print("inizializing BC software security provider");
       TokenSpi.addProvider(new BouncyCastleProvider(), 3);
}

static final TokenSpi getTokenSpi()
							throws CapiException {

	return getTokenSpi(null);
}

static final TokenSpi getTokenSpi(String searchForRID)
							throws CapiException {
    TokenSpi tk;

	// With no RID the first cached token is returned; Hashtable order is unspecified, so with
	// several cached tokens any of them may come back.
	if(tokenTable==null || tokenTable.isEmpty())
			throw new CapiException("Token not initialized",10003);

	if (searchForRID==null)
		return (TokenSpi)tokenTable.values().iterator().next();

	Iterator implIt = tokenTable.values().iterator();

	while(implIt.hasNext())
	{
	    tk = (TokenSpi)implIt.next();
	    // The first cached token that reports the object wins.
	    if (true==tk.exist(searchForRID))
	    {
		return tk;
	    }
	}

	throw new CapiException("Object not found .",
	   10023);
}


//---------------------------- private support methods
/**
 * print a trace message
 */
private static void print(String text) {
    // The format is "<millis>:[Token] <text>".
    Trace.print(System.currentTimeMillis()+":[Token]"+" "+text);
}

private boolean isNotNull(String var){
	if( var == null || var.equals("") )
		return false;

	else
		return true;
}
private void checkRange(String name, int value, int minimum, int maximum)
							throws CapiException {
	// Bounds are inclusive: mode 3 checked against [0 : 2] gives 1002.
	if (value<minimum||value>maximum)
		throw new CapiException(
				"Parameter " + name + " value ( " + value + " ) is out " +
								"of the range allowed [" +
								minimum + " : " +
								maximum + "]",
								 1002);
}

/**
 * Obtain the minimum length of RSA keys allowed by the device.<br>
 *
 * @return a integer indicating the minimum key length that the Token can manage.
 * @throws CapiException Indicates that Token is not initialized
 */
public final int getMinRSAKeyLength()
							throws CapiException {
    if (debug) print("getMinRSAKeyLength");
	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
    return(tk.getMinRSAKeyLength());
}

/**
 * Get the minimum pin length
 */
public final int getMinPINLength()
							throws CapiException {
    if (debug) print("getMinPINLength");
	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
    return(tk.getMinPINLen());
}

public final int getMaxPINLength()
							throws CapiException {
    if (debug) print("getMaxPINLength");
	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);
    return(tk.getMaxPINLen());
}

private void checkRSAKeyLen(int keylength) throws CapiException {
  // Two floors apply, the fixed 768 bits and then the token's own minimum: 1024 bits pass the
  // first but fail on a token whose minimum is 2048.
  if (keylength < MIN_SECURE_RSAKEY_LEN)
  {
	throw new CapiException(
	"Key not secure (length is "+(keylength)+")",
		   10031);
  }

  int mkl = getMinRSAKeyLength();

  if (keylength<mkl)
  {
	throw new CapiException(
	keylength+": key length not available on the token"+
	" (minimum length available is "+mkl+")",
	10031);
  }
}

private void isInstallable(it.sellatec.ellips.capi.core.Certificate cer) throws CertificateExpiredException,
	CapiException {

	try {
		// Expiry and other CapiExceptions are rethrown, but a certificate that is not yet valid is
		// accepted.
		cer.isValid();
	}
	catch (CertificateExpiredException e) {
	    if (debug) Trace.print(e);
	    throw e;
	}
	catch (CertificateNotYetValidException e) {
	    if (debug) Trace.print(e);
	    // non ancora valido
	}
	catch (CapiException e) {
	    if (debug) Trace.print(e);
	    throw e;
	}
}

private void tryInit(String ID) throws CapiException{

  try {
		if (debug) print("finding args for ID <"+ID+">");
        String Rcursor = (String)id_p11list.get(ID);
		// An ID missing from id_p11list ends as CapiException 1003 with the message "ID not
		// present".
		if (Rcursor==null) throw new Exception("ID not present");

		if (debug) print("found   position <"+Rcursor+">");

			// RIDs layout for PKCS#11: [0] library path, [1] slot, [2] flags, [3] timeout; a
			// missing property leaves null there.
			String args[] = new String[4];

			// Windows, or an unknown OS, reads "lib.N.p11lib"; any other OS reads the key suffixed
			// with os.name, such as "lib.3.p11lib.Linux".
			if (OSName==null || OSName.startsWith("Win")) {
				args[0]  = p11getString("lib."  + Rcursor+ ".p11lib");
    			if (debug) print("lib."  + Rcursor+ ".p11lib="+args[0]);
				}
			else {
				args[0]= p11getString("lib."  + Rcursor + ".p11lib." +
				OSName);
	    		if (debug) print("lib."  + Rcursor+ ".p11lib."+OSName+"="+args[0]);
			}

			// A slot given to setSlot overrides the library's "slot" property for this and later
			// attempts until destroy clears it.
			if (customizedSlot!=null) {
				args[1] = customizedSlot;
				if (debug) print("customized slot number to: "+ customizedSlot);
			}
			else {
				args[1]  = p11getString("lib."  + Rcursor+ ".slot" );
			}
			args[2]       = p11getString("lib."        + Rcursor + ".flags" );
			args[3]      = p11getString("lib."        + Rcursor + ".timeout" );

			if (debug) print(ID+":"+p11getString("lib."        + Rcursor + ".descr" ));

			for (int i=0; i<args.length; i++) {
				if (debug) print(i+":"+args[i]);
			}



		if (debug) print("initing ... ");
                // The four args become the RIDs of a PKCS#11 init, so the library's "timeout"
                // property in args[3] is the delay in ms that init waits after the last destroy.
                init(TOKEN_PKCS11, args);
		if (debug) print("init.");
		return;
	}//try
	catch (CapiException e){
		if (debug) Trace.print(e);
		throw e;
	}
	catch (Exception e){
		if (debug) Trace.print(e);
		throw new CapiException(e.getMessage(),  1003);
	}
}

/**
 * A ResourceBundle cannot be changed, so its entries are copied into a HashMap that accepts puts,
 * including null values.
 */
private static Map toMap(ResourceBundle rb) {
    // return a map
    Enumeration keys = rb.getKeys();
    Map map = new HashMap();
    while(keys.hasMoreElements()){
        String theKey = (String) keys.nextElement();
        Object theVal = rb.getObject(theKey);
        map.put(theKey, theVal);
    }
    return(map);
}

private static void setKnownSmartcards() {
    if (debug) print("setKnownSmartcards ");
	String des     = null;
	String atr    = null;
	String lib     = null;
	String bklib     = null;
	String tmp     = null;
	int nSC		   = 0;
	// Set before the try, so a missing or bad "ncards" leaves an empty array rather than null.
	knownSC = new KnownSmartcardInfo[0];
    try {
	tmp = p11getString("ncards");
	nSC = Integer.parseInt(tmp);

	// Entry j holds card j+1; fields missing from the properties become null.
	knownSC = new KnownSmartcardInfo[nSC];
	int i = 1;
	int j = 0;
	while (i <= nSC) {
	  atr    = p11getString("card."        + i + ".ATR" );
	  des   = p11getString("card."        + i + ".descr" );
	  lib     = p11getString("card."        + i + ".lib" );
	  bklib     = p11getString("card."        + i + ".backuplib" );

	  knownSC[j] = new KnownSmartcardInfo(atr, des, lib, bklib);
	  if (debug) print(j+":"+"des="+knownSC[j].getDescription());
	  i++;
	  j++;
	}    //while
    }    //try
    catch (Exception e) {
		if (debug) Trace.print(e);
    }
}

private static void setKnownP11Library() {
    if (debug) print("setKnownP11Library ");
	String id      = null;
	String description     = null;
	String lib     = null;
	String slot     = null;
	String flags     = null;
	String timeout     = null;
	String tmp     = null;
	int nIds		   = 0;

	// Same pattern as setKnownSmartcards with "nlibs" and the "lib.N.*" keys; p11lib is read from
	// the unsuffixed key whatever the OS.
	knownP11 = new KnownP11LibraryInfo[0];

    try {
	tmp = p11getString("nlibs");
	nIds = Integer.parseInt(tmp);

	knownP11 = new KnownP11LibraryInfo[nIds];
	int i = 1;
	int j = 0;
	while (i <= nIds) {
	  id    = p11getString("lib."        + i + ".ID" );
	  description   = p11getString("lib."        + i + ".descr" );
	  lib     = p11getString("lib."        + i + ".p11lib" );
	  slot     = p11getString("lib."        + i + ".slot" );
	  flags     = p11getString("lib."        + i + ".flags" );
	  timeout     = p11getString("lib."        + i + ".timeout" );

	  knownP11[j] = new KnownP11LibraryInfo(id, description, lib, slot, flags, timeout);
	  if (debug) print(j+":"+"des="+knownP11[j].getDescription());
	  i++;
	  j++;
	}    //while
    }    //try
    catch (Exception e) {
		if (debug) Trace.print(e);
    }
}

/**
 * Get an entry from the opened configuration file.
 */
	private static String p11getString(String name) {
            // Returns null for a missing key, and also when p11list is null because the bundle did
            // not load.
            String ret = null;
            try {
    	    	ret = (String) p11list.get(name);
	    	}
	    	catch (MissingResourceException e) {
			//not found
	    	}
	    	catch (Exception e) {
			//not found
	   	}
            return(ret);
	    }

/**
 * Passed to initializeLib; only the three-argument init sets it.
 */
protected boolean isTokenSoftSia()
{
    return tokenSoftSia;
}

public final void importCredential(String alias,
					 PrivateKey pKey,
					Certificate _cert,
					   int mode,
					   int usage,
					   boolean simplify,
					   boolean fttDblLabels
 ) throws CertificateExpiredException, CapiException {
    if (debug) print("importCredential (alias= "+alias +")");

	if (tk==null)
		 throw new CapiException("Token not initialized",
					 10003);

	if(alias==null || alias.length()==0 || pKey==null ||_cert==null )
	    throw new CapiException("Null parameters", 1001);

	checkRange("mode", mode, Token.MODE_WARNING    ,
				 Token.MODE_MULTIPLE );
	checkRange("usage",usage,Token.USE_SIGN , Token.USE_ANY);

	if(!isLogged())
	    throw new CapiException("Session not opened", 10013);

	it.sellatec.ellips.capi.core.Certificate instcert      = null;
	int bitlength	= 0;
	String labelCred = null;

	instcert = _cert;

	// check on key usage
	if ((instcert.internalCert.getKeyUsage() != null)
			&& (	instcert.internalCert.getKeyUsage()[2]
				||	instcert.internalCert.getKeyUsage()[3]
				||	instcert.internalCert.getKeyUsage()[7]
				||	instcert.internalCert.getKeyUsage()[8])
							) {
		//  key/data encipherment, encipher/decipher only: validity not checked
	}
	else {
			// verify certificate
			isInstallable(instcert);
	}


	// The length is taken from the certificate's public key rather than from pKey, and that key
	// must be RSA.
	bitlength = ((RSAPublicKey)instcert.getPublicKey()).getModulus().bitLength();

	if (debug) print("importCredential key length="+bitlength);
	checkRSAKeyLen(bitlength);
	if (simplify)
	{
		if (debug) print("importCredential check key usage");
		if (!tk.checkKeyUsage(usage,instcert.getKeyUsageBits()))
			throw new CapiException("Key usage not corresponding",
				10037);
	}
	synchronized(tk)
	{
	    if (debug) print("importCredential impcred ...");
	    // Same order as importPKCS12: keys first, then the certificate under the returned label.
	    labelCred = tk.impCred(alias, pKey, usage, mode);

		if (debug) print("importCredential instcert...");
	    try {
		tk.instCert(labelCred, instcert, false, fttDblLabels);
		if (debug) print("importCredential instcert ok");
	    }
	    catch(CapiException e) {
		if (debug) print("install cert KO. Deleting keys for "+labelCred+
								" ...");
		try {
		// Same rollback as importPKCS12: keys are deleted when the certificate cannot be
		// installed.
		tk.deleteObject(labelCred);
		if (debug) print("importCredential import failed. Keys deleted");
		    }
		catch (CapiException ce) {
		if (debug) Trace.print(ce);
		if (debug) print("importCredential import failed. Keys left on token.");
		}
		throw e;
	    }


	}



}
}
