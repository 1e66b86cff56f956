/*
 * Adapts a native PKCS#11 library to the token provider interface: initializeLib loads the
 * library, getTokenSlot and isTokenInserted bind a slot, and the openSession variants log in and
 * run loadObjects. loadObjects fills two tables of groups, objects keyed by unique label and
 * objectsID keyed by hex CKA_ID. The certificate, data, key, signing and listing methods then read
 * and update these tables while creating or destroying token objects through the one current
 * session. closeSession drops the session and the label table, so table-based calls fail with
 * 10013 until a session is reopened. The flags bitmask alters many paths, and 0x80 adds in-memory
 * caches.
 */
package it.sellatec.ellips.capi;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;

import it.sellatec.pkcs11.PKCS11;
import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Info;
import it.sellatec.pkcs11.PKCS11MechanismInfo;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.PKCS11SlotInfo;
import it.sellatec.pkcs11.PKCS11TokenInfo;
import it.sellatec.pkcs11.nat.NativePKCS11;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.crypto.Cipher;

import org.bouncycastle.util.encoders.Hex;

/**
 * This is the Token Provider implementation which is attached to a generic
 * PKCS#11 crypto.
 */
public class PKCS11Token extends TokenSpi {

	/**
	 * if true, generated CKA_ID values are the first 8 base64 characters of
	 * the hash; if false the raw hash bytes are used.
	 */
	public static boolean mcccompatibilitymode = true;

	// ==================================
	// local PKCS#11 objects

	/**
	 * local PKCS#11 object
	 */
	private PKCS11 pkcs11 = null;

	/**
	 * local PKCS#11 object
	 */
	private PKCS11Slot tokenslot = null;
	/**
	 * local PKCS#11 object
	 */
	private PKCS11SlotInfo tokenslotinfo = null;
	/**
	 * local PKCS#11 object
	 */
	private PKCS11TokenInfo tokeninfo = null;
	/**
	 * local PKCS#11 object last reload time
	 */
	private long last_tokeninfo = 0;
	/**
	 * local PKCS#11 object
	 */
	private PKCS11Session session = null;

	// ===================================
	// PKCS#11 configuration

	/**
	 * info about the PKCS#11 library
	 */
	private String[] libInfo = null;
	/**
	 * path to the PKCS#11 native library
	 */
	private String library = null;
	/**
	 * selected slot or -1
	 */
	private int slot = -1;
	/**
	 * option flags
	 */
	private int flags = 0;

	/**
	 * prefix of the temporary labels given to keys
	 */
	private byte[] dummyKeyLabel = { 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F };
	/**
	 * counter of the temporary key labels
	 */
	private int dummyKeyCnt = 0;

	// =======================
	// general purpose

	private static long lastPrintTM = 0;

	// ====================================
	private static boolean ckaprivate = false;

	/**
	 * this hashmap is the most important private data: it keeps references to
	 * all PKCS#11 objects, grouped under their common names. Names are unique.
	 */
	Hashtable objects = null;
	/**
	 * this hashmap is the other important private data: it keeps references to
	 * all PKCS#11 objects, grouped under their cka_id.
	 */
	Hashtable objectsID = null;

	// PKCS11 default types

	/**
	 * static identifier
	 */
	static final int PKCS11_DATA = 0;
	/**
	 * static identifier
	 */
	static final int PKCS11_CERT = 1;
	/**
	 * static identifier
	 */
	static final int PKCS11_PRIVK = 3;
	/**
	 * static identifier
	 */
	static final int PKCS11_PUBK = 2;
	/**
	 * static identifier
	 */
	static final int PKCS11_SECK = 4;
	/**
	 * static identifier
	 */
	static final int PKCS11_ALL = (int) 0xffffffff;

	// ---------------------------------------------------------------------
	// provider init

	/**
	 * default constructor is plain: additional initialization is provided in
	 * subsequent methods
	 */
	PKCS11Token() {
		// Does no setup of its own; initializeLib must run before any token call, because pkcs11
		// stays null until then.
		if (debug)	print("constructor OK");
	}

	// ---------------------------------------------------------------------
	// start of implemented abstract methods

	/**
	 * check objects
	 * 
	 * @param label
	 *            object label
	 * @return true if exists
	 */
	boolean exist(String label) throws CapiException {
		// The label table exists only between a loadObjects and the next closeSession, so this
		// check fails with 10013 when no user or public session has loaded objects.
		if (objects == null)	throw new CapiException("Session not opened",
				10013);
		// Labels are the exact keys after suffixing, so a second credential stored as "a___1" is
		// found only under that name, not under "a".
		return objects.containsKey(label);
	}

	// -----------------------------------------------------------------
	// locate library

	/**
	 * generate an ID
	 * 
	 * @param args
	 *            library path and optional slot
	 */
	String generateID(String[] args) {
		// Besides building the ID, this overwrites the library and slot fields, which
		// initializeLib later sets again from its own arguments.
		library = args[0];
		slot = -1;
		// A missing or null second element leaves slot at -1, so {"p11.so"} gives
		// "p11.so(slot=-1)" and {"p11.so", "2"} gives "p11.so(slot=2)".
		if (args.length > 1 && args[1] != null)	slot = Integer.parseInt(args[1]);
		return library + "(slot=" + slot + ")";
	}

	// -----------------------------------------------------------------

	/**
	 * initialize library
	 * 
	 * @param args
	 *            library parameters
	 */
	void initializeLib(String[] args, boolean tokenSoftSia) throws CapiException {
		// The boolean is not used; both overloads end in the same initialization.
		if(debug)	print("[PKCS11Token.initializeLib] con parametro tokenSoftSia");
		initializeLib(args);
	}

	// -------------------

	/**
	 * initialize library
	 * 
	 * @param args
	 *            library parameters
	 */
	void initializeLib(String[] args) throws CapiException {
		// register security provider
		initProviders(this);

		if (debug)	print("parsing pkcs11 args");
		// args[0], the library path, is required; every later element is optional and may be null.
		if (args == null || args.length < 1 || args[0] == null)
			throw new CapiException("Null parameters",
					1001);

		// parse args
		library = args[0];
		// Every call resets slot, flags and ckaprivate, so options from an earlier initialization
		// never carry over; ckaprivate is static, so the reset also reaches every other instance.
		slot = -1;
		flags = 0;
		ckaprivate = false;

		try {
			if (args.length > 1 && args[1] != null) {
				// The slot is an index into the slot list that getTokenSlot reads; -1 means the
				// first slot holding a token.
				slot = Integer.parseInt(args[1]);
			}
			if (args.length > 2 && args[2] != null) {
				// Flags are parsed as decimal, so the string "128" selects option 0x80 and "160"
				// selects 0x80 together with 0x20.
				flags = Integer.parseInt(args[2]);
			}
			if (args.length > 3 && args[3] != null) {
				// args[3] is only checked to be a number; its value is not kept.
				Long.parseLong(args[3]);
			}

			// Any value beginning with y or Y, such as "yes", turns on CKA_PRIVATE for public keys
			// made by genKeyPair; args[4] is not read here.
			if (args.length > 5 && args[5] != null && args[5].toLowerCase().startsWith("y")) {
				ckaprivate = true;
			}

			if (debug)	print("using ckaprivate attribute set to "+ ckaprivate);
		} catch (Exception e) {
			if (debug)	Trace.print(e);
			// Any parse failure, such as a non-numeric slot, becomes error 1002 before the native
			// library is touched.
			throw new CapiException("Invalid parameters",
					1002);
		}

		try {
			if (debug)	print("loading actalisjpkcs11 library, then loading p11library: "	+ args[0]);
			// Loading the native bridge also loads the PKCS#11 library at the given path; the
			// catch blocks below sort the possible failures.
			pkcs11 = new NativePKCS11(args[0]);

			if (debug)	print("loaded  actalisjpkcs11 library");

			PKCS11Info info = pkcs11.getInfo();

			if (debug)	print("library info:\n" + info);

			// Entries 5 to 8 start as N/A and are replaced with slot and token data by getLibInfo,
			// only while a token is present.
			libInfo = new String[9];
			// versionString turns the packed major and minor version into text, e.g. 0x0214
			// becomes 2.2.
			libInfo[0] = "Cryptoki "
					+ versionString(info.cryptokiVersion()) + " (java bridge v"
					+ pkcs11.getBridgeVersion() + ")";
			libInfo[1] = library + " (slot=" + slot + " flags=" + flags + ")";
			libInfo[2] = info.libraryDescription();
			libInfo[3] = versionString(info.libraryVersion());
			libInfo[4] = info.manufacturerID();
			libInfo[5] = "N/A";
			libInfo[6] = "N/A";
			libInfo[7] = "N/A";
			libInfo[8] = "N/A";
		} catch (PKCS11Exception e) {
			if (debug)	Trace.print(e);
			// Token errors keep their PKCS#11 code through convert; every other failure, including
			// UnsatisfiedLinkError and any other Error, is reported as 11000.
			throw CapiException.convert(e);
		} catch (Exception e) {
			if (debug)	Trace.print(e);
			throw new CapiException("Cannot link Library",
					11000);
		} catch (UnsatisfiedLinkError e) {
			if (debug)	Trace.print(e);
			throw new CapiException("Cannot link Library",
					11000);
		} catch (Error e) {
			if (debug)	Trace.print(e);
			throw new CapiException("Cannot link Library",
					11000);
		}
	}

	// ---------------------------------------------------

	/**
	 * finalize library
	 */
	void finalizeLib() {
		// Each teardown step has its own try, so a null session or slot only raises an ignored
		// exception and the library is still unloaded.
		try {
			session.logout();
		} catch (Exception e) {
		}
		try {
			tokenslot.closeAllSessions();
		} catch (Exception e) {
		}
		try {
			if (debug)	print("unloadLibrary ?");
			((NativePKCS11) pkcs11).unloadLibrary();
		} catch (Exception e) {
			if (debug)	Trace.print(e);
		} catch (Error e) {
			if (debug)	Trace.print(e);
		}
		// Only the library, session and slot state is cleared here; the label tables are discarded
		// by closeSession, not by this method.
		pkcs11 = null;
		session = null;
		tokenslot = null;
		tokenslotinfo = null;
		library = null;
		slot = -1;
		flags = 0;
		libInfo = null;
		// unregister security provider
		removeProvider("Sellatec");
		if (debug)	print("closed Sellatec security provider");
	}

	// ---------------------------------------------------------------------

	/**
	 * get info
	 * 
	 * @return library, slot and token info
	 */
	String[] getLibInfo() {
		// With no token present the array from initializeLib is returned as it is, with N/A in
		// entries 5 to 8; otherwise a fresh copy is filled, so the stored array keeps its
		// placeholders.
		try {
			if (!isTokenInserted())
				return libInfo;
			String[] libInfo2 = new String[9];
			for (int i = 0; i < 5; i++) libInfo2[i] = libInfo[i];

			// With option 0x80 the slot data comes from tokenslotinfo, which isTokenInserted has
			// just refreshed, and the token data from the 4.5-second cache in getTokenInfo.
			if ((flags & 0x80) != 0) { // flag for embedded get_info
				libInfo2[5] = tokenslotinfo.description();
				libInfo2[6] = tokenslotinfo.manufacturer();
				PKCS11TokenInfo tinfo = getTokenInfo();
				if (debug)	print("get info from token");
				libInfo2[7] = tinfo.model();
				libInfo2[8] = tinfo.manufacturer() ;

				return libInfo2;

			}
			if (debug)	print("getting info ... ");

			// Without option 0x80 both slot and token info are read from the device on every call.
			PKCS11SlotInfo sinfo = tokenslot.getInfo();
			if (debug)	print("get info from tokenslot.");
			libInfo2[5] = sinfo.description();
			libInfo2[6] = sinfo.manufacturer();

			PKCS11TokenInfo tinfo = tokenslot.getTokenInfo();
			if (debug)	print("get info from token.");
			libInfo2[7] = tinfo.model();
			libInfo2[8] = tinfo.manufacturer() ;
			return libInfo2;

		} catch (Exception e) {

			if (debug)	Trace.print(e);
			// Any exception, including the CapiException isTokenInserted may throw, falls back to
			// the placeholder array instead of reaching the caller.
			return libInfo;
		}
	}

	// ---------------------------------------------

	/**
	 * check token insertion
	 * 
	 * @return true if a token is present
	 */
	boolean isTokenInserted() throws CapiException {
		if (debug)	print("isTokenInserted?");

		PKCS11SlotInfo info;

		// A slot bound earlier is tried first; a failing query here is only logged and the method
		// goes on to rebind the slot.
		if (tokenslot != null) {
			try {
				// With option 0x80 the slot info is kept in tokenslotinfo, where getLibInfo reads
				// it without another query.
				if ((flags & 0x80) != 0) { // flag for embedded get_info
					tokenslotinfo = tokenslot.getInfo();
					if (debug)	print("get info from tokenslot");
					if (tokenslotinfo.tokenPresent())
						return true;
				} else if (tokenslot.getInfo().tokenPresent()) {
					if (debug)	print("tokenPresent into tokenslot");
					return true;
				}
			} catch (Exception e) {
				if (debug)	Trace.print(e);
			}
		}

		// current slot is empty or an error occurred
		try {
			// getTokenSlot rebinds using the configured slot, throwing 10011 when no slot is found
			// and 10014 for an out-of-range index.
			getTokenSlot();
			// Without option 0x80 a bound slot counts as holding a token without a tokenPresent
			// check; getTokenSlot has already read the token info, and a failure there is
			// converted and handled below.
			if ((flags & 0x80) != 0) { // flag for embedded get_info
				tokenslotinfo = tokenslot.getInfo();
				if (debug)	print("get info after gettokenslot");
				info = tokenslotinfo;
				if (info.tokenPresent()) {
					if (debug)	print("token present");
					return true;
				} else
					return false;
			} else
				return true;
		} catch (CapiException e) {
			// Only an invalid slot number (10014) and code 11004 reach the caller; every other
			// failure, including 10011 for a missing slot, gives false.
			if (e.getErrorCode() == 10014)
				throw e;
			if (e.getErrorCode() == 11004)
				throw e;
			if (debug)	Trace.print(e);
		} catch (Exception e) {
			if (debug)	Trace.print(e);
		}
		return false;
	}

	// ----------------------------------------------------

	/**
	 * get library name
	 * 
	 * @return library path
	 */
	String getLibName() {
		return library;
	}

	// -----------------------------------------------------

	/**
	 * get label
	 * 
	 * @return token label
	 */
	String getLabel() throws CapiException {
		// Each token query in this group checks for a token first and reports 10011 when none is
		// present.
		if (!isTokenInserted())
			throw new CapiException("Token not inserted",
					10011);
		try {
			if ((flags & 0x80) != 0) { // flag for embedded get_info
				PKCS11TokenInfo tinfo = getTokenInfo();
				if (debug)	print("get info from token");
				return tinfo.label();
			}

			return tokenslot.getTokenInfo().label();
		} catch (PKCS11Exception e) {
			if (debug)	Trace.print(e);
			throw CapiException.convert(e);
		}
	}

	// -------------------------------------------------------------

	/**
	 * get serial number
	 * 
	 * @return token serial number
	 */
	String getSerialNumber() throws CapiException {
		if (!isTokenInserted())
			throw new CapiException("Token not inserted",
					10011);
		try {
			// Option 0x40 reports the token label in place of the serial number; inside that case
			// option 0x80 switches to the cached token info.
			if ((flags & 0x40) != 0) { // use label as serialnumber
				if ((flags & 0x80) != 0) { // flag for embedded get_info
					PKCS11TokenInfo tinfo = getTokenInfo();
					if (debug)	print("get info from token");
					return tinfo.label();
				}
				return tokenslot.getTokenInfo().label();
			}

			// The serial number path always reads fresh token info, whatever option 0x80 says.
			return tokenslot.getTokenInfo().serialNumber();
		} catch (PKCS11Exception e) {
			if (debug)	Trace.print(e);
			throw CapiException.convert(e);
		}
	}

	// --------------------------------------------------------------

	/**
	 * get free space
	 * 
	 * @return free private memory
	 */
	int getFreeSpace() throws CapiException {
		// The token check sits inside the try here, but its CapiException is not a
		// PKCS11Exception, so it still reaches the caller unchanged.
		try {
			if (!isTokenInserted())
				throw new CapiException("Token not inserted",
						10011);

			if ((flags & 0x80) != 0) { // flag for embedded get_info
				PKCS11TokenInfo tinfo = getTokenInfo();
				if (debug)	print("get info from token");
				return tinfo.freePrivateMemory();
			}

			return tokenslot.getTokenInfo().freePrivateMemory();
		} catch (PKCS11Exception e) {
			if (debug)	Trace.print(e);
			throw CapiException.convert(e);
		}
	}

	// ---------------------------------------------------------------

	/**
	 * alter pin
	 * 
	 * @param oldpin
	 *            current PIN
	 * @param newpin
	 *            new PIN
	 */
	void changePIN(String oldpin, String newpin) throws CapiException {
		// session_opened records whether a session already existed, so the finally block closes
		// only a session this method opened; closing also discards the object table.
		boolean session_opened = false;
		if (!isTokenInserted())
			throw new CapiException("Token not inserted",
					10011);

		if (isSessionOpen()) {
			session_opened = true;
		} else {
			// With no session, a user login with the old PIN is made first, which also reloads the
			// object table; a wrong old PIN fails here, before setPIN.
			openSession(false, oldpin);
		}
		try {
			// The old PIN is passed again so the token can check it while changing the PIN of the
			// user logged in on the current session.
			session.setPIN(oldpin, newpin);
		} catch (PKCS11Exception e) {
			if (debug)	Trace.print(e);
			throw CapiException.convert(e);
		} catch (Exception e) {
			if (debug)	Trace.print(e);
			throw new CapiException("Internal error",
					10040);
		} finally {
			if (!session_opened)	closeSession();
		}
	}

	// -------------------------------------------------------

	/**
	 * alter puk
	 * 
	 * @param puk
	 *            current PUK
	 * @param newpuk
	 *            new PUK
	 */
	void changePUK(String puk, String newpuk) throws CapiException {
		boolean session_opened = false;
		if (!isTokenInserted())
			throw new CapiException("Token not inserted",
					10011);

		// Any open session is closed first so the SO login below runs on a new session.
		if (isSessionOpen()) { 
			closeSession();
		}
		// the SO session is left open afterwards
		session_opened = true;

		// SO sessions skip loadObjects, so the object table is not refreshed by this login.
		openSession(true, puk);

		try {
			// On an SO session setPIN changes the SO credential, here the PUK; the session stays
			// current whether the call succeeds or throws.
			session.setPIN(puk, newpuk);
		} catch (PKCS11Exception e) {
			if (debug)	Trace.print(e);
			throw CapiException.convert(e);
		} catch (Exception e) {
			if (debug)	Trace.print(e);
			throw new CapiException("Internal error",
					10040);
		}

		if (!session_opened) closeSession();
	}

	// -------------------------------------------------------

	/**
	 * reset pin
	 * 
	 * @param puk
	 *            PUK
	 * @param newpin
	 *            new PIN
	 */

	void unblockPIN(String puk, String newpin) throws CapiException {
		if (!isTokenInserted())
			throw new CapiException("Token not inserted",
					10011);

		// An open session is closed so the login below runs on a new one; closing also clears the
		// object table.
		if (isSessionOpen()) {
			closeSession();
		}
		// flag 0x40: Ellips unblock, the PIN is reset to the default and then changed
		if ((flags & 0x40) != 0) {
			// The PUK's bytes are hex-encoded, e.g. "ab" becomes the bytes of the text "6162", and
			// that one encoded value serves as login credential and as both old and new value.
			byte[] oldpin1 = Hex.encode(puk.getBytes());
			byte[] newpin1 = oldpin1;

			openSessionEllips(oldpin1);
			try {
				if (debug)	print("setPIN ... ");
				// Per the option-0x40 comment above, this call puts the PIN back to its default; a
				// failing logout afterwards is ignored.
				session.setPINellips(oldpin1, newpin1);
				try {
					session.logout();
				} catch (Exception e1) {
				}
			} catch (PKCS11Exception e) {
				if (debug)	Trace.print(e);
				throw CapiException.convert(e);
			} catch (Exception e) {
				if (debug)	Trace.print(e);
				throw new CapiException("Internal error",
						10040);
			}
			if (debug)	print("unblocking to default Ellips PIN done");

			// changePIN then moves from the fixed default PIN to the requested one, opening its
			// own user session if isSessionOpen reports none; the closeSession that follows ends
			// whatever session remains.
			changePIN("12345", newpin);
			if (debug)	print("unblocking PIN done");
			closeSession();
			return;
		}

		// On the standard path an SO login with the PUK is followed by initPIN, which sets the
		// user PIN; no objects are loaded for SO sessions.
		openSession(true, puk);
		if (debug)	print("unblocking PIN ... ");
		try {
			session.initPIN(newpin);
		} catch (PKCS11Exception e) {
			if (debug)	Trace.print(e);
			// Native code 0xa0 is reported as 2011 with its own message, and all other codes go
			// through convert; the finally block closes the session on success and failure alike.
			if (e.getCode() == 0xa0)
				throw new CapiException("PIN not blocked or operation invalid",
						2011);
			throw CapiException.convert(e);
		} catch (Exception e) {
			if (debug)	Trace.print(e);
			throw new CapiException("Internal error",
					10040);
		} finally {
			closeSession();
		}
		if (debug)	print("unblocking PIN done");
	}

	// --------------------------------------------------------------------
	// PKCS#11 specific methods
	// --------------------------------------------------

	/**
	 * open a session on the given slot
	 * 
	 * @param slotnumber
	 *            slot to use
	 */
	void openSession(boolean forSO, String pin, int slotnumber) throws CapiException {
		try {
			// The slot is reacquired only when it changes. Unlike the other overload, this does not
			// check for a token, and it closes only the session this token holds.
			if (slot != slotnumber) {
				slot = slotnumber;
				getTokenSlot();
			}
			if (session != null)
				session.close();
			if (debug)	print("before openSession");
			session = tokenslot.openSession(6, null, null);
			if (debug)	print(session.getInfo().toString());

			if (debug)	print("before login");
			// Option 0x20 skips login entirely, so the session stays public and loadObjects below
			// sees only objects readable without a PIN.
			if ((flags & 0x20) == 0)
			{
				session.login(forSO, pin);
			}
			if (debug)	print(session.getInfo().toString());

			if (debug)	print("after openSession loading objects");
			// A user session replaces both tables with a fresh read of the token; an SO session
			// leaves them as they were.
			if (!forSO)	loadObjects();
			if (debug)	print("after openSession loaded objects");
		} catch (PKCS11Exception e) {
			// On failure closeSession drops the object table along with the session, whereas the
			// two-argument overload only clears the session field.
			closeSession();
			if (debug)	Trace.print(e);
			throw CapiException.convert(e,forSO);
		}

	}

	// --------------------------------------------------

	/**
	 * open a session
	 * 
	 * @param forSO
	 *            login as security officer
	 * @param pin
	 *            PIN or PUK
	 */
	void openSession(boolean forSO, String pin) throws CapiException {
		if (!isTokenInserted())
			throw new CapiException("Token not inserted",
					10011);
		try {

			// Closing every session on the slot comes before the open, so the new session is the
			// only one this application holds on the token.
			if (debug)	print("before closeAllSessions");
			// force to close all sessions with this token
			tokenslot.closeAllSessions();

			if (debug)	print("before openSession");
			session = tokenslot.openSession(6, null, null);
			if (debug)	print(session.getInfo().toString());

			if (debug)	print("before login");
			if ((flags & 0x20) == 0) {
				session.login(forSO, pin);
			}
			if (debug)	print(session.getInfo().toString());

			if (debug)	print("after openSession loading objects");
			if (!forSO)	loadObjects();
			if (debug)	print("after openSession loaded objects");
		} catch (PKCS11Exception e) {
			// On failure only the session field is cleared; a previous object table, if any, stays
			// in place.
			session = null;
			if (debug)	Trace.print(e);
			throw CapiException.convert(e, forSO);
		}

	}

	// ==========================================

	/**
	 * open a public session
	 */
	void openPublicSession() throws CapiException {
		// Follows the openSession sequence without any login, so PKCS#11 lists only public objects
		// and private keys or private data stay out of the table.
		if (!isTokenInserted())
			throw new CapiException("Token not inserted",
					10011);
		try {

			if (debug)	print("before closeAllSessions");
			// force to close all sessions with this token
			tokenslot.closeAllSessions();

			if (debug)	print("before openSession");
			session = tokenslot.openSession(6, null, null);
			if (debug)	print(session.getInfo().toString());

			if (debug)	print("openPublicSession loading public objects");
			loadObjects();
			if (debug)	print("openPublicSession loaded public objects");
		} catch (PKCS11Exception e) {
			session = null;
			if (debug)	Trace.print(e);
			throw CapiException.convert(e,false);
		}

	}
	// ==========================================

	/**
	 * open an authenticated path session
	 * 
	 * @param forSO
	 *            login as security officer
	 */
	void openSessionAuthPath(boolean forSO) throws CapiException {
		if (!isTokenInserted())
			throw new CapiException("Token not inserted",
					10011);
		try {

			// This local flags shadows the option field: from here it holds the token's own flag
			// word, while this.flags still selects the option-0x80 cache.
			int flags = 0;
			if ((this.flags & 0x80) != 0) {
				PKCS11TokenInfo tinfo = getTokenInfo();
				if (debug)	print("get info from token");
				flags = tinfo.flags();
				if (debug)	print("Flags: " + tinfo.flagsToString(" | "));
			} else {
				flags = tokenslot.getTokenInfo().flags();
				if (debug)	print("Flags: "
						+ tokenslot.getTokenInfo().flagsToString(" | "));
			}

			// Token flag 0x100 is the PKCS#11 protected authentication path bit; without it the
			// method fails with native code 0x54, converted like any token error.
			if ((flags & 0x100) == 0) {
				// produce error 0x54
				throw new PKCS11Exception(0x54);
			}

			if (debug)	print("before closeAllSessions");
			// force to close all sessions with this token
			tokenslot.closeAllSessions();

			if (debug)	print("before openSession");
			session = tokenslot.openSession(6, null, null);

			if (debug)	print("before login");
			try {
				// The login takes no PIN argument; if it fails the session is closed, which also
				// clears objects, before the error is rethrown and converted below.
				session.loginAuthPath(forSO);
			} catch (PKCS11Exception e) {
				closeSession();
				throw e;
			}

			// As in openSession, only user logins load objects.
			if (!forSO) {
				if (debug)	print(session.getInfo().toString());

				if (debug)	print("after openSession loading objects");
				loadObjects();
				if (debug)	print("after openSession loaded objects");
			}
		} catch (PKCS11Exception e) {
			session = null;
			if (debug)	Trace.print(e);
			throw CapiException.convert(e, forSO);
		}

	}
	
	
	/**
	 * close a session
	 */
	void closeSession() throws CapiException {
		// Logout and close errors are ignored, so this may be called with no session or slot;
		// afterwards session and objects are null, while objectsID keeps its entries until the
		// next loadObjects.
		try {
			session.logout();
		} catch (Exception e1) {
		}

		try {
			tokenslot.closeAllSessions();
		} catch (Exception e) {
		}
		session = null;
		objects = null;
	}

	// ---------------------------------------

	/**
	 * check whether a logged session is open
	 */
	boolean isSessionOpen() throws CapiException {
		if (debug)	print("isSessionOpen ?");
		if (session == null)
			return false;
		try {
			if (debug)	print("isSessionOpen: session.getInfo().state() ? ");
			// A session counts as open when its PKCS#11 state is 2 or 3; any other state, a null
			// session or a failing getInfo gives false.
			int clientstate = (int) session.getInfo().state();

			if (debug)	print("isSessionOpen: session.getInfo().state() = "
					+ clientstate);
			if ((flags & 0x20) != 0 && clientstate == 2)	return true;
			else if (clientstate == 3)	return true;
			else if (clientstate == 2)	return true;
			return false;
		} catch (Exception e) {
			if (debug)	Trace.print(e);
			return false;
		}
	}

	// ------------------------------------------------------------------------
	// list OBJECTS
	// ------------------------------------------------------------------------

	/**
	 * list objects
	 * 
	 * @param filter
	 *            substring of the label or null
	 * @param type
	 *            type mask
	 */
	String[] listObjects(String filter, byte type) throws CapiException {
		if (objects == null)	throw new CapiException("Session not opened",
				10013);
		try {
			int i = 0;
			// list is sized for every label, filled only with matches and then copied into an
			// array of exact length, e.g. five labels with two matches give a two-element result.
			String[] list = new String[objects.size()];
			if (objects.size() == 0)	return list;

			// size is unknown
			Enumeration e = objects.keys();
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();

				// getObjectType returns the group's type as a bitmask; a label passes when it
				// shares any bit with the requested mask and, if a filter is given, contains it
				// anywhere, e.g. filter "sig" keeps "mysig___1".
				byte type1 = getObjectType(name);

				if (((type1 & (byte) type) != 0 )
						&& (filter == null || name.indexOf(filter) >= 0)) {
					list[i++] = name;
				}
			}
			// No match yields an empty array, never null.
			if (i == 0)	return new String[0];	
			
			String[] list2 = new String[i];
			for (int j = 0; j < i; j++)	list2[j] = list[j];
			return list2;
		} catch (Exception e) {
			if (debug)	Trace.print(e);
			throw new CapiException("Internal error",
					10040);
		}
	}

	// --------------------------------------------------

	/**
	 * get obj type
	 * 
	 * @param name
	 *            object label
	 */
	byte getObjectType(String name) throws CapiException {
		if (objects == null)
			throw new CapiException("Session not opened",
					10013);
		// search over PKCS#11 MEMORY
		try {
			// Unknown labels give 10023; any other failure while reading the group is also
			// reported as 10023.
			Sellatec_Object pkcs11obj = (Sellatec_Object) objects.get(name);
			if (pkcs11obj == null)
				throw new CapiException("Object not found",
						10023);
			return pkcs11obj.getType();
		} catch (CapiException e) {
			if (debug)	Trace.print(e);
			throw e;
		} catch (Exception e) {
			if (debug)	Trace.print(e);
			throw new CapiException("Object not found",
					10023);
		}

	}

	// -----------------------------------------------------

	/**
	 * get obj id
	 * 
	 * @param name
	 *            object label
	 */
	String getObjectID(String name) throws CapiException {
		if (objects == null)
			throw new CapiException("Session not opened",
					10013);
		// search over PKCS#11 MEMORY
		try {
			// The value is the group's hex CKA_ID text; data and secret-key groups built by
			// loadObjects carry a null ID.
			Sellatec_Object pkcs11obj = (Sellatec_Object) objects.get(name);
			if (pkcs11obj == null)
				throw new CapiException("Object not found",
						10023);
			return pkcs11obj.getID();
		} catch (CapiException e) {
			if (debug)	Trace.print(e);
			throw e;
		} catch (Exception e) {
			if (debug)	Trace.print(e);
			throw new CapiException("Object not found",
					10023);
		}

	}

	// -----------------------------------------------------

	/**
	 * delete object
	 * 
	 * @param label
	 *            object label
	 */
	void deleteObject(String label) throws CapiException {
		// keepMode 1 is none of 0, 2 or 9, so removeObjects destroys every token object of the
		// group; an unknown label is a silent no-op.
		removeObjects(label, 1);
	}

	// -----------------------------------------------------
	/**
	 * rename object
	 * 
	 * @param oldname
	 *            current label
	 * @param newname
	 *            new label
	 */
	void renameObject(String oldname, String newname, int keepMode)
			throws CapiException {
		if (objects == null)
			throw new CapiException("Session not opened",
					10013);
		try {
			Sellatec_Object pkcs11obj = (Sellatec_Object) objects.get(oldname);
			if (pkcs11obj == null)
				throw new CapiException("Object not found",
						10023);
			// Whatever already sits at newname is handled by keepMode first: 0 fails with 10024, 2
			// keeps it, 9 drops only its certificate, any other value deletes it.
			removeObjects(newname, keepMode);
			Object[] list = pkcs11obj.getAllObjects();
			for (int j = 0; j < list.length; j++) {
				// CKA_LABEL is set on every token object of the group before the tables change, so
				// a token error leaves the group under oldname in the table.
				renameObject((PKCS11Object) list[j], newname);
			}
			pkcs11obj.rename(newname);
			objects.remove(oldname);
			// insertObject can still add a suffix: with keepMode 2 and an existing "b", the group
			// is stored as "b___1" while its token labels read "b"; objectsID needs no change
			// because CKA_ID is untouched.
			insertObject(newname, pkcs11obj);
		} catch (CapiException e) {
			if (debug)	Trace.print(e);
			throw e;
		} catch (Exception e) {
			if (debug)	Trace.print(e);
			throw new CapiException("Internal error",
					10040);
		}
	}

	// -----------------------------------------------------

	/**
	 * get obj size
	 * 
	 * @param name
	 *            object label
	 */
	int getObjectSize(String name) throws CapiException {
		if (objects == null)
			throw new CapiException("Session not opened",
					10013);
		// search over PKCS#11 MEMORY
		if (objects.containsKey(name)) {
			try {

				Sellatec_Object pkcs11obj =  (Sellatec_Object) objects.get(name);
				Object[] list = pkcs11obj.getAllObjects();
				int k = 0;
				for (int j = 0; j < list.length; j++) {
					// Adds the size reported for every token object in the group, e.g. a key pair
					// with its certificate sums three sizes; a negative total becomes -1.
					k += ((PKCS11Object) list[j]).size();
				}
				if (k < 0)	k = -1;
				return k;
			} catch (PKCS11Exception e) {
				if (debug)	Trace.print(e);
				// Some native codes mean the size cannot be read and return -1 instead of an
				// error; code 0x82 does so only when the library path starts with the prefix
				// tested here, and is converted otherwise.
				if (e.getCode() == 0x54)
					return -1;
				if (e.getCode() == 0x170)
					return -1;
				if (e.getCode() == 0x82)
					if(library.startsWith("etpk"))	{
					if (debug)	print("object handle invalid for etoken");
					return -1;
					}					
				throw CapiException.convert(e);
			} catch (Exception e) {
				if (debug)	Trace.print(e);
				throw new CapiException("Internal error",
						10040);
			}
		} else
			throw new CapiException("Object not found",
					10023);

	}

	// ---------------------------------------------------------------------
	// Credentials
	// ---------------------------------------------------------------------

	/**
	 * get key usage: 1 sign, 2 encrypt, 3 both
	 * 
	 * @param label
	 *            credential label
	 * @param withCert
	 *            check the certificate key usage when the key allows both
	 */
	int getKeyUsage(String label, boolean withCert) throws CapiException {
		if (debug)	print("getting key usage alias=" + label);

		// The private key's CKA_SIGN and CKA_DECRYPT decide first; the certificate is consulted
		// only when both are set and withCert is true.
		PKCS11Object privkey = findObject(label, PKCS11_PRIVK);
		if (privkey == null)
			throw new CapiException("Object not found",
					10021);

		try {
			if (debug)	print("getting BOOL attribute SIGN ");
			boolean is_sig = privkey.getBoolAttributeValue(264); // CKA_SIGN
			if (debug)	print("get BOOL attribute SIGN ");
			boolean is_enc = privkey.getBoolAttributeValue(261); // CKA_DECRYPT
			if (debug)	print("get BOOL attribute DECRYPT ");
			if (is_sig && !is_enc)	return 1;
			if (!is_sig && is_enc)	return 2;
			// With both flags set and withCert false the answer is 3 without reading any
			// certificate.
			if (!withCert)	return 3;
		} catch (PKCS11Exception e) {
			if (debug)	Trace.print(e);
			throw CapiException.convert(e);
		}
		try {
			String certb64 = getCert(label);
			Certificate cert = new Certificate(Util.getBytes(certb64));
			// Only the low eight bits of the certificate's key-usage value are used: 0x40 gives
			// 0x40 & 0x63 nonzero and 0x40 & 0x0c zero, so 1; 0x08 gives 2; 0x48 gives 3.
			byte certkeyusage = (byte) (cert.getKeyUsageBits() % 256);
			boolean is_sig1 = ((certkeyusage & 0x63) > 0);
			boolean is_enc1 = ((certkeyusage & 0x0c) > 0);
			if (is_sig1 && !is_enc1)	return 1;
			if (!is_sig1 && is_enc1)	return 2;
			return 3;
		} catch (Exception e) {
			if (debug)	Trace.print(e);
			// A missing or unreadable certificate, or any other failure here, gives 3 rather than
			// an error.
			return 3;
		}
	}

	// -----------------------------------------------------
	// data
	// -----------------------------------------------------

	/**
	 * get data object
	 * 
	 * @param label
	 *            object label
	 */
	byte[] getData(String label) throws CapiException {
		// Class 0 lookups go through findObject's default branch; a label without a matching
		// object gives 10020.
		PKCS11Object dataobj = findObject(label, PKCS11_DATA);
		if (dataobj == null)
			throw new CapiException("Object not found",
					10020);
		try {
			if (debug)	print("getting DATA attribute value");
			byte[] b = dataobj.getByteArrayAttributeValue(17); // CKA_VALUE
			if (debug)	print("get DATA attribute value");
			return b;
		} catch (PKCS11Exception e) {
			if (debug)	Trace.print(e);
			throw CapiException.convert(e);
		}
	}

	// -----------------------------------------------------

	/**
	 * set data
	 * 
	 * @param label
	 *            object label
	 * @param data
	 *            object value
	 */
	void setData(String label, byte[] data, int keepMode) throws CapiException {
		try {
			// removeObjects applies keepMode to an existing label; with keepMode 2 the new object
			// is still created and added under a suffixed label.
			removeObjects(label, keepMode);
			// CKA_CLASS, CKA_TOKEN, CKA_PRIVATE, CKA_APPLICATION, CKA_LABEL, CKA_VALUE
			int[] types = { 0, 1, 2, 16, 3, 17 };
			// The data object is created as a persistent token object, marked private and tagged
			// with a fixed application name.
			Object[] values = { PKCS11Object.DATA, Boolean.TRUE,
					Boolean.TRUE, "Ellips", label, data };
			if (debug)	print("creating DATA object");
			PKCS11Object obj = session.createObject(types, values);

			if (debug)	print("created  DATA object");
			// addObject returns the label actually used, which this method does not pass on.
			addObject(obj, label, PKCS11_DATA);
		} catch (CapiException e) {
			if (debug)	Trace.print(e);
			throw e;
		} catch (PKCS11Exception e) {
			if (debug)	Trace.print(e);
			throw CapiException.convert(e);
		}
	}

	// ----------------------------------------------------

	/**
	 * get certificate
	 * 
	 * @param label
	 *            certificate label
	 * @return base64 certificate
	 */
	String getCert(String label) throws CapiException {
		// Class 1 lookups also use the group's getData in findObject; an unknown label gives
		// 10022.
		PKCS11Object cert = findObject(label, PKCS11_CERT);
		if (cert == null)	throw new CapiException("Object not found",
				10022);
		try {
			if (debug)	print("getting Cert alias=" + label);
			if ((flags & 0x80) != 0) { // flag for embedded get_info
				// Option 0x80 keeps the base64 certificate in the group: the first read takes
				// CKA_VALUE from the token and stores it, later reads return the stored text.
				String s = getObjectCert(label);
				if (s == null) {
					byte[] b = cert
							.getByteArrayAttributeValue(17);
					if (debug)	print("getCert Attribute alias=" + label);
					if (b != null) {
						s = Util.base64EncodeStr(b);
						setObjectCert(label, s);
						if (debug)	print("getCert alias=" + label);
						return s;
					} else {
						if (debug)	print("getCert null alias=" + label);
						return null;
					}

				} else {
					// On a cached hit the certificate's CKA_LABEL is still read from the token and
					// must equal the requested label, otherwise the call fails with 10023.
					String llb = cert
							.getStringAttributeValue(3);
					if (!label.equals(llb)) {
						throw new CapiException("alias not found",
								10023);
					}
					if (debug)	print("getCert b64 alias=" + label);
					return s;
				}

			}
			byte[] b = cert.getByteArrayAttributeValue(17);
			if (debug)	print("getCert alias=" + label);
			// Without option 0x80 the value is read fresh each time, and an absent CKA_VALUE
			// returns null.
			return b == null ? null : Util.base64EncodeStr(b);
		} catch (CapiException e) {
			if (debug)	Trace.print(e);
			throw e;
		} catch (PKCS11Exception e) {
			if (debug)	Trace.print(e);
			throw CapiException.convert(e);
		} catch (Exception e) {
			if (debug)	Trace.print(e);
			throw new CapiException("Internal error",
					1003);
		}
	}

	// ----------------------------------------------------

	/**
	 * set certificate
	 * 
	 * @param label
	 *            certificate label
	 * @param certb
	 *            encoded certificate
	 */
	void setCert(String label, byte[] certb, int keepMode, boolean ckaPrivate)
			throws CapiException {
		// The CKA_ID is computed from the certificate's RSA modulus the same way genKeyPair and
		// impCred first compute theirs, so a certificate for a key made here normally receives
		// that key's ID and joins its group; getUniqueID is not used, so no collision check is
		// made.
		Certificate aac = new Certificate(certb);
		byte[] certid = hash(((RSAKey) aac.getPublicKey()).getModulus().toByteArray());
		// In compatibility mode the ID is the first 8 base64 characters of the hash as ASCII
		// bytes; otherwise it is the raw hash.
		setCert(label, aac, keepMode, mcccompatibilitymode ? Util.base64EncodeStr(certid).substring(0, 8).getBytes() : certid, ckaPrivate);
	}

	// ------------------------------------

	/**
	 * set certificate
	 * 
	 * @param label
	 *            certificate label
	 * @param id
	 *            CKA_ID value
	 */
	public void setCert(String label, Certificate aac, int keepMode, byte[] id,
			boolean ckaPrivate) throws CapiException {
		if(debug)	print("setCert alias=" + label);
		try {
			// keepMode 9, as instCert uses it, destroys only the certificate already in the key
			// group, leaving the keys and the group entry for the new certificate to join.
			removeObjects(label, keepMode);

			// CKA_CLASS, CKA_TOKEN, CKA_CERTIFICATE_TYPE, CKA_PRIVATE, CKA_ID,
			// CKA_LABEL, CKA_SUBJECT, CKA_ISSUER, CKA_SERIAL_NUMBER, CKA_VALUE
			int[] types = { 0, 1, 128, 2, 258, 3, 257, 129, 130, 17 };

			if (debug)	print("setCert ckapriv=" + ckaPrivate);

			// CKA_VALUE receives the base64-decoded form of getEncoded, and that base64 text is
			// also what option 0x80 caches below.
			Object[] values = {
					PKCS11Object.CERTIFICATE,
					Boolean.TRUE,
					PKCS11Object.X_509,
					ckaPrivate ? Boolean.TRUE : Boolean.FALSE,
					id, label, aac.getSubjectName().getEncoded(),
					aac.getIssuerName().getEncoded(),
					aac.getInternalCert().getSerialNumber(),
					Util.base64DecodeStr(aac.getEncoded()) };

			if (debug)	print("setting cert.");
			PKCS11Object obj = session.createObject(types, values);
			if (debug)	print("set cert object");
			// addObject places the certificate in the group whose hex CKA_ID matches id, or in a
			// new group, and returns the label the group is stored under; the cache is set under
			// that label.
			String label1 = addObject(obj, label, PKCS11_CERT, id);
			if (debug)	print("setCert addobj done");
			if ((flags & 0x80) != 0) { // flag for embedded get_info
				setObjectCert(label1, aac.getEncoded());
			}
		} catch (CapiException e) {
			if (debug)	Trace.print(e);
			throw e;
		} catch (PKCS11Exception e) {
			if (debug)	Trace.print(e);
			throw CapiException.convert(e);
		}
	}

	// ----------------------------------------------------
	/**
	 * change CKA_ID and label of a certificate
	 * 
	 * @param oldname
	 *            current label
	 * @param newname
	 *            new label
	 * @param newid
	 *            new CKA_ID
	 */
	void setCkaId(String oldname, String newname, byte[] newid)
			throws CapiException {
		PKCS11Object obj = null;
		PKCS11Object objCert = null;
		PKCS11Object objk = null;
		PKCS11Object objp = null;

		boolean found0 = false;
		boolean found_cert = false;
		try {

			// The scan reads every object the session can see directly on the token, bypassing the
			// tables; when several certificates carry oldname, the last one found is the one
			// changed.
			session.findObjectsInit(null, null);

			while ((obj = session.findObject()) != null) {

				int objClass = obj.getIntAttributeValue(0);
				String objLabel = obj
						.getStringAttributeValue(3);

				if (objClass == PKCS11Object.PRIVATE_KEY.intValue()
						&& objLabel.equals(oldname)) {

					objk = obj;
					found0 = true;
				}

				if (objClass == PKCS11Object.PUBLIC_KEY.intValue()
						&& objLabel.equals(oldname)) {
					objp = obj;
					found0 = true;
				}

				if (objClass == PKCS11Object.CERTIFICATE.intValue()
						&& objLabel.equals(oldname)) {
					objCert = obj;
					found_cert = true;
					if (debug)	print("trovato certificato " + oldname);

				}

			}

			session.findObjectsFinal();

			if(debug)	print("OBJECT LIST END\n");
			
			if (!found_cert || objCert == null) {
				if (debug)	print("Non trovato certificato "
						+ oldname);
				return;
			}
			// Only the certificate is changed, and only on the token; objects and objectsID keep
			// the old label and ID until the next loadObjects.
			objCert.setAttributeValue(258, newid); // CKA_ID
			objCert.setAttributeValue(3, newname); // CKA_LABEL

			if (debug)	print("ckaId e label changed.");

		} catch (Exception e) {
			// Any failure is printed and swallowed, so callers receive no error when the change is
			// not made.
			e.printStackTrace();
			if(debug)	 print(" --> change ID and/or label " + oldname
					+ " non performed: " + e.getMessage());
		}
	}
	// ----------------------------------------------------

	boolean canImport() {
		// Option bit 1 disables import; impCred checks this first and fails with 11002.
		if ((flags & 1) > 0)	return false;
		return true;
	}

	// ----------------------------------------------------

	boolean canExport(String alias) {
		if(debug)	print("canExport: alias=" + alias);
		// Option bit 2 disables export for every alias; otherwise a null alias asks only about the
		// token and gets true.
		if ((flags & 2) > 0)	return false;
		if(debug)	print("canExport: alias null=" + alias);
		if (alias == null)
			return true;

		if(debug)	print("canExport: findObj =" + alias);
		try {
			PKCS11Object privkey = findObject(alias, PKCS11_PRIVK);
			if (privkey == null) {
				return false;
			}

			if(debug)	print("canExport: getbool ");
			// A key is exportable only when it exists and CKA_SENSITIVE reads false; a missing key
			// or any read error gives false.
			boolean is_cmd = privkey.getBoolAttributeValue(259); // CKA_SENSITIVE

			if(debug)	print("canExport: sensitive= "+ is_cmd);
			if (is_cmd)	return false;

			if(debug)	print("canExport: return true ");
			return true;

		} catch (Exception e) {
			if (debug)	Trace.print(e);
			return false;
		}

	}

	// -----------------------------------------------------------------------

	/**
	 * get unblock feature
	 */
	int canUnblock() {
		// Option 8 wins when both bits are set, giving 0; option 0x10 alone gives 1, and neither
		// gives 2.
		if ((flags & 8) > 0)	return 0;
		if ((flags & 0x10) > 0)	return 1;
		return 2;
	}

	// -----------------------------------------------------------------

	/**
	 * generate keypair
	 * 
	 * @param label
	 *            credential label
	 * @param usage
	 *            key usage
	 * @param mode
	 *            key length in bits
	 */

	void genKeyPair(String label, int usage, int mode, int keepMode)
			throws CapiException {

		// keepMode is applied to an existing label before anything is generated, as in setData.
		removeObjects(label, keepMode);
		// usage 1 gives a signing-only pair, 2 an encryption-only pair, and 3 or any other value
		// both.
		boolean is_sign = (usage != 2);
		boolean is_ciph = (usage != 1);
		// CKA_SENSITIVE is set for signing-only keys or when option 4 is on; a key able to decrypt
		// is otherwise created non-sensitive, which canExport then allows.
		Boolean is_cmd = is_ciph ? Boolean.FALSE : Boolean.TRUE; 

		if ((flags & 4) > 0)	is_cmd = Boolean.TRUE;

		// CKA_TOKEN, CKA_PRIVATE, CKA_ENCRYPT, CKA_VERIFY, CKA_VERIFY_RECOVER,
		// CKA_WRAP, CKA_ID, CKA_MODULUS_BITS, CKA_PUBLIC_EXPONENT, CKA_LABEL
		int[] types1 = { 1, 2, 260, 266, 267, 262, 258, 289, 290, 3 };

		// The public key's CKA_PRIVATE starts from the static ckaprivate set by initializeLib.
		boolean pubkPrivate = ckaprivate;
		if ((flags & 0x200) > 0) {
			// Flag 0x200 marks the public key CKA_PRIVATE for this instance only.
			pubkPrivate = true;
		}

		// CKA_ID starts as the label's bytes; internalDeletePkcs11Object relies on that to find a
		// rejected pair, and the final ID is set only after a pair is kept.
		Object[] values1 = {
				Boolean.TRUE,
				pubkPrivate ? Boolean.TRUE : Boolean.FALSE,

				is_ciph ? Boolean.TRUE : Boolean.FALSE,
				is_sign ? Boolean.TRUE : Boolean.FALSE,
				is_sign ? Boolean.TRUE : Boolean.FALSE,
				is_ciph ? Boolean.TRUE : Boolean.FALSE, 
				Util.getBytes(label),
				new Integer(mode), new BigInteger("65537"), label
		
		};

		// CKA_TOKEN, CKA_PRIVATE, CKA_SENSITIVE, CKA_DECRYPT, CKA_SIGN,
		// CKA_SIGN_RECOVER, CKA_UNWRAP, CKA_ID, CKA_LABEL
		int[] types2 = { 1, 2, 259, 261, 264, 265, 263, 258, 3 };

		Object[] values2 = {
				Boolean.TRUE,
				Boolean.TRUE,
				is_cmd,
				is_ciph ? Boolean.TRUE : Boolean.FALSE,
				is_sign ? Boolean.TRUE : Boolean.FALSE,
				is_sign ? Boolean.TRUE : Boolean.FALSE,
				is_ciph ? Boolean.TRUE : Boolean.FALSE, 
				Util.getBytes(label), 
				label };

		try {
			if(debug)	print("generating keypair");
			int loop = 0;
			boolean resign = false;
			PKCS11Object[] kp = null;
			int key_bits = 0;
			// regenerate up to 5 times until the modulus has the requested length
			do {
				// The public template is passed first, so kp[0] is the public key and kp[1] the
				// private key, and the modulus is read from kp[0].
				kp = session.generateKeyPair(0, null, 
						                     types1,  values1, types2,  values2);
				key_bits =kp[0].getBigIntegerAttributeValue(288).bitLength();
				
				// Example: asking for 2048 bits and receiving a 2047-bit modulus deletes both
				// halves and tries again; after five misses the method fails with 10031, naming
				// both lengths.
				if (key_bits == mode) {
					resign = false;
					if(debug)	print("keypair length ok: "+key_bits +" bit");
				} else {
					resign = true;
					if(debug)	print("keypair length ko: "+key_bits +" bit");
					
					 internalDeletePkcs11Object(session,label, PKCS11Object.PRIVATE_KEY);
					 if(debug)	print("private key deleted");
					
					 internalDeletePkcs11Object(session,label, PKCS11Object.PUBLIC_KEY);
					 if(debug)	print("public key deleted");
				}
				
				loop++;
			} while (resign && ((loop < 5)));
			if (resign)	throw new CapiException("keypair length error ("+key_bits+" <> "+mode+")",
						               10031);

			if(debug)	print("generated keypair");

			BigInteger modulus=null;
			// imposta un ID identico per entrambe le chiavi
			{
				byte[] newid=null;
				try {
					modulus=kp[0].getBigIntegerAttributeValue(288);
					if(debug)	print("get modulus key pair");
					
					// The final ID comes from the modulus through hash and getUniqueID, so it
					// differs from every ID in objectsID, and it is written to both halves so
					// loadObjects pairs them.
					newid=getUniqueID(hash(modulus.toByteArray()));
					kp[0].setAttributeValue(258,newid);
					kp[1].setAttributeValue(258,newid);
	
					if(debug)	print("set ID key pair");
					
				} catch (Exception e) {
					// A failure to set the ID is only logged and the method goes on with the pair
					// as it is.
					if (debug)	Trace.print(e);
					if(debug)	print("Unable to change the ID - go on anyway");
				}
				// The public half is added first and creates the group; the private half joins it,
				// and its returned label is where option 0x80 caches the modulus.
				addObject(kp[0], label, PKCS11_PUBK,newid);

				String label2=addObject(kp[1], label, PKCS11_PRIVK,newid); 

				// store the modulus
				if ((flags & 0x80) != 0) { 
					setObjectModule(label2,modulus);
				}

			}
			
		} catch (CapiException e) {
			if (debug)	Trace.print(e);
			throw e;
		} catch (PKCS11Exception e) {
			if (debug)	Trace.print(e);
			throw CapiException.convert(e);
		}

	}

	
	/**
	 * Finds the first object of the given class whose CKA_ID is the label's bytes and whose
	 * CKA_LABEL is the label, and destroys it; findObjectsFinal runs even if destroy fails, and
	 * every error is printed and ignored.
	 */
	private void internalDeletePkcs11Object(PKCS11Session session2, String label, Object type) {
		try {
		// CKA_CLASS, CKA_ID, CKA_LABEL
		session2.findObjectsInit(new int[] { 0, 
				258,
				3
			  },  
			  new Object[] {type, 
				    Util.getBytes(label), 
				    label} 
			 );
		try {
			PKCS11Object obj0_pubr_c = session2.findObject();
			obj0_pubr_c.destroy();
		} finally {
			session2.findObjectsFinal();
		}
	} catch (Exception e1) {
		e1.printStackTrace();				}
	}

	// -----------------------------------------------------------------

	/**
	 * import credential
	 * 
	 * @param label
	 *            credential label
	 * @param key
	 *            RSA private key
	 * @param usage
	 *            key usage
	 */
	String impCred(String label, PrivateKey key, int usage, int keepMode) throws CapiException {

		// The import switch is checked before anything on the token is removed.
		if (!canImport())
			throw new CapiException("Cannot import",
					11002);
		if (debug)	print("impcred "+label);
		removeObjects(label, keepMode);

		boolean is_sign = (usage != 2);
		boolean is_ciph = (usage != 1);
		if (debug)	print("impcred sign "+is_sign+" ciph "+is_ciph);
		Boolean is_cmd =  (is_ciph?Boolean.FALSE:Boolean.TRUE)	;
		if ((flags & 4) > 0)	is_cmd = Boolean.TRUE;

		// The ID is derived from the modulus before creation and checked against objectsID, which
		// removeObjects has already updated for the label being replaced.
		byte[] newid=getUniqueID(hash(((RSAPrivateKey) key).getModulus().toByteArray()));

		if(debug)	 print("impcred getUniqueID ");
		
		// CKA_CLASS, CKA_KEY_TYPE, CKA_TOKEN, CKA_PRIVATE, CKA_SENSITIVE, CKA_ID,
		// CKA_LABEL, CKA_DECRYPT, CKA_SIGN, CKA_SIGN_RECOVER, CKA_UNWRAP,
		// CKA_MODULUS, CKA_PUBLIC_EXPONENT, CKA_PRIVATE_EXPONENT, CKA_PRIME_1,
		// CKA_PRIME_2, CKA_EXPONENT_1, CKA_EXPONENT_2, CKA_COEFFICIENT
		int[] types = { 0, 256, 1, 2, 259, 258, 3, 261, 264, 265, 263, 288,
				290, 291, 292, 293, 294, 295, 296 };

		// The key must be an RSAPrivateCrtKey, since every CRT component is written into the
		// template.
		Object[] values = { PKCS11Object.PRIVATE_KEY, PKCS11Object.RSA,
				Boolean.TRUE, Boolean.TRUE, 
				is_cmd,
				newid, label, is_ciph ? Boolean.TRUE: Boolean.FALSE,
				is_sign ? Boolean.TRUE: Boolean.FALSE, 
				is_sign ? Boolean.TRUE: Boolean.FALSE,
				is_ciph ? Boolean.TRUE: Boolean.FALSE, 
				((RSAPrivateCrtKey) key).getModulus(),
				((RSAPrivateCrtKey) key).getPublicExponent(),
				((RSAPrivateCrtKey) key).getPrivateExponent(),
				((RSAPrivateCrtKey) key).getPrimeP(),
				((RSAPrivateCrtKey) key).getPrimeQ(),
				((RSAPrivateCrtKey) key).getPrimeExponentP(),
				((RSAPrivateCrtKey) key).getPrimeExponentQ(),
				((RSAPrivateCrtKey) key).getCrtCoefficient() };

		try {
			if(debug)	print("impcred creating object");
			PKCS11Object obj = session.createObject(types, values);
			if(debug)	print("impcred created object");
			// Unlike genKeyPair no public-key object is created, so the group holds only the
			// private key until a certificate with the same ID joins it; the label actually used
			// is returned.
			String label1=addObject(obj, label, PKCS11_PRIVK, newid);
			if(debug)	print("impcred addobj done ");
			// store the modulus
			if ((flags & 0x80) != 0) { 
				setObjectModule(label1,((RSAPrivateKey) key).getModulus());
			}
			return label1;
			
		} catch (CapiException e) {
			if (debug)	Trace.print(e);
			throw e;
		} catch (PKCS11Exception e) {
			if (debug)	Trace.print(e);
			throw CapiException.convert(e);
		}
	}

	// ----------------------------------------------------------------

	/**
	 * get public key
	 * 
	 * @param label
	 *            credential label
	 * @return RSA public key
	 * @throws CapiException
	 *             if the credential is missing or unreadable
	 */
	PublicKey getPublicKey(String label) throws CapiException {
		if(debug)	print("getting public key...");
		PublicKey pubkey = null;
		// When the group has no public key the private key object is used, since it also carries
		// modulus and public exponent attributes; no key at all gives 10021.
		PKCS11Object obj_pubk = findObject(label, PKCS11_PUBK);
		if (obj_pubk == null) {
			if (debug)	print("public key not present, trying with private key");
			obj_pubk = findObject(label, PKCS11_PRIVK);
		}
		if (obj_pubk == null) {
			if (debug)	print("private key not present");
			throw new CapiException("Object is not a credential",
					10021);
		}

		// - - - - - -
		BigInteger modulus = null;
		BigInteger pubexp = null;
		try {
			if(debug)	print("getting BigInteger Modulus key...");
			// The cache is keyed by the requested label, and the first read stores the modulus in
			// the group.
			if ((flags & 0x80) != 0) { // flag for embedded get_info: cache the modulus
				modulus=getObjectModule(label);
				if (modulus==null) {
					modulus=obj_pubk.getBigIntegerAttributeValue(288);
					setObjectModule(label,modulus);
				}
			} else {
				modulus=obj_pubk.getBigIntegerAttributeValue(288);
			}
			if(debug)	print("get BigInteger Modulus key");

			
			try {
				// Option 0x40 skips reading CKA_PUBLIC_EXPONENT and assumes 65537.
				if ((flags & 0x40) != 0) // force exponent
					pubexp = new BigInteger("65537");
				else
					pubexp = obj_pubk.getBigIntegerAttributeValue(290);
				
				if(debug)	print("get BigInteger PublicExponent key "+pubexp);
			} catch(Exception e) {
				if (debug)	print("KO retrieving public exponent attribute");
				if (debug)	Trace.print(e);
				throw e;
			}

			// The key is rebuilt in software with the platform RSA KeyFactory; any failure other
			// than a token error becomes 1003.
			RSAPublicKeySpec apiSpec = new RSAPublicKeySpec(modulus, pubexp);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			pubkey = keyFactory.generatePublic(apiSpec);
		} catch (PKCS11Exception e) {
			if (debug)	Trace.print(e);
			throw CapiException.convert(e);
		} catch (Exception e) {
			if (debug)	Trace.print(e);
			throw new CapiException("Internal error",
					1003);
		}

		if(debug)	print("getPubKey OK");
		return pubkey;

	}

	// -----------------------------------------

	/**
	 * get private key (see CapiProvider)
	 * 
	 * @param label
	 *            credential label
	 * @return private key handle bound to this token
	 * @throws CapiException
	 *             if the key is missing
	 */
	PrivateKey getPrivateKey(String label) throws CapiException {
		// Only the label and a reference to this token, set through setCryptoDev, go into the
		// returned object; no key attribute is read here.
		if (findObject(label, PKCS11_PRIVK) == null) {
			throw new CapiException("Object not found",
					10021);
		}
		Sellatec_PrivateKey prvkobj = new Sellatec_PrivateKey(label);
		prvkobj.setCryptoDev(this);
		return prvkobj;
	}

	// -----------------------------------------------------------------

	/**
	 * export private key
	 * 
	 * @param label
	 *            credential label
	 */
	PrivateKey expCred(String label) throws CapiException {
		PrivateKey prvk = null;
		PKCS11Object obj_prvk = findObject(label, PKCS11_PRIVK);

		if (obj_prvk == null)
			throw new CapiException("Object not found",
					10021);
		try {

			if(debug)	print("getting modulus");
			// Reads CKA_MODULUS and CKA_PRIVATE_EXPONENT; a token that refuses them, as PKCS#11
			// tokens do for sensitive keys, produces a converted token error.
			BigInteger modulus = obj_prvk
					.getBigIntegerAttributeValue(288);
			if(debug)	print("get modulus");

			BigInteger privateexp = obj_prvk
					.getBigIntegerAttributeValue(291);
			if(debug)	print("get private exponent");

			// Only modulus and private exponent are used, so the result is a plain RSAPrivateKey
			// without CRT fields.
			RSAPrivateKeySpec apiSpec = new RSAPrivateKeySpec(modulus,
					privateexp);

			// generate
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			prvk = (RSAPrivateKey) keyFactory.generatePrivate(apiSpec);

		} catch (PKCS11Exception e) {
			if (debug)	Trace.print(e);
			throw CapiException.convert(e);
		} catch (Exception e) {
			if (debug)	Trace.print(e);
			throw new CapiException("Internal error",
					1003);
		}
		if(debug)	print("expCred OK");
		return prvk;
	}

	// --------------------------------------------------------------------
	// Crypto

	/**
	 * get key length
	 * 
	 * @param label
	 *            credential label
	 */
	int getKeyLength(String label) throws CapiException {
		// The key is rebuilt from the token on every call, with the same private-key fallback as
		// getPublicKey.
		return getKeyLength(getPublicKey(label));
	}

	// --------------------------------------------
	// rounds the modulus length up to a multiple of 256 bits

	/**
	 * get key length
	 * 
	 * @param pk
	 *            RSA public key
	 */
	private int getKeyLength(PublicKey pk) throws CapiException {
		try {
			int len = (int) ((RSAPublicKey) pk).getModulus().bitLength();
			// Worked values: 2047 bits gives (2047 + 255) / 256 = 8, times 256 = 2048; 1000 gives
			// 1024; 2048 stays 2048.
			len = (len + 255) / 256 * 256;
			if (debug)	print("getKeyLength value=" + ((RSAPublicKey) pk).getModulus().bitLength()
					+ " ->" + len);
			return len;
		} catch (Exception e) {
			if (debug)	Trace.print(e);
			throw new CapiException("Internal error",
					10040);
		}
	}

	// --------------------------------------------

	/**
	 * get max RSA key
	 * 
	 * @return maximum key size
	 */
	int getMaxRSAKeyLength() throws CapiException {
		if (!isTokenInserted())
			throw new CapiException("Token not inserted",
					10011);
		try {
			PKCS11MechanismInfo minfo;
			// Mechanism 0 is tried first and mechanism 1 only when the slot returns no info for
			// it; a slot with neither gives 11013.
			minfo = tokenslot.getMechanismInfo(0); // CKM_RSA_PKCS_KEY_PAIR_GEN
			if (minfo != null)	return minfo.maxKeySize();
			minfo = tokenslot.getMechanismInfo(1); // CKM_RSA_PKCS
			if (minfo != null)	return minfo.maxKeySize();

		} catch (PKCS11Exception e) {
			if (debug)	Trace.print(e);
			throw CapiException.convert(e);
		}

		throw new CapiException("RSA not supported",
				11013);
	}

	// --------------------------------------------

	/**
	 * get min rsa key length
	 * 
	 * @return minimum key size
	 */
	int getMinRSAKeyLength() throws CapiException {
		if (!isTokenInserted())
			throw new CapiException("Token not inserted",
					10011);
		try {
			PKCS11MechanismInfo minfo;
			// Same order and fallback as getMaxRSAKeyLength, returning the minimum instead.
			minfo = tokenslot.getMechanismInfo(0); // CKM_RSA_PKCS_KEY_PAIR_GEN
			if (minfo != null)	return minfo.minKeySize();
			minfo = tokenslot.getMechanismInfo(1); // CKM_RSA_PKCS
			if (minfo != null)	return minfo.minKeySize();

		} catch (PKCS11Exception e) {
			if (debug)	Trace.print(e);
			throw CapiException.convert(e);
		}

		throw new CapiException("RSA not supported",
				11013);
	}

	// --------------------------------------------

	/**
	 * install certificate
	 * 
	 * @param label
	 *            credential label
	 * @param aac
	 *            certificate
	 */
	void instCert(String label, Certificate aac, boolean check_usage,
			boolean ckaPrivate) throws CapiException {
		if(debug)	print("instCert alias=" + label);
		PublicKey pk = null;
		// Proceeds only for a group whose type mask has bit 0x4 or 0x8, the test removeObjects
		// also uses for key groups; other labels give 10021, and a missing label 10023 from
		// getObjectType.
		if ((getObjectType(label) & 0xc) > 0) {
			pk = getPublicKey(label);

			if(debug)	print("instCert pk=" + pk);

			// The certificate's public key must equal the one rebuilt from the token, otherwise
			// 10033.
			if (!aac.getPublicKey().equals(pk))
				throw new CapiException("Public key not corresponding",
						10033);

			if(debug)	print("instCert check keyusage");

			// With check_usage, getKeyUsage (which reads any certificate already installed) and
			// checkKeyUsage must agree with the new certificate's bits, otherwise 10037.
			if (check_usage)
				if (!checkKeyUsage(getKeyUsage(label, true), aac
						.getKeyUsageBits()))
					throw new CapiException("Key usage not corresponding",
							10037);

			byte ckaId[] = null;
			try {

				PKCS11Object cred = findObject(label, PKCS11_PRIVK);
				if(debug)	print("instCert getting prvkey ID");
				// The certificate takes the private key's CKA_ID so that it joins the key's group.
				ckaId = cred.getByteArrayAttributeValue(258);
				if(debug)	print("instCert get prvkey ID");

			} catch (PKCS11Exception e) {
				if (debug)	Trace.print(e);
				throw CapiException.convert(e);
			}

			// keepMode 9 replaces only an earlier certificate in the group.
			setCert(label, aac, 9, ckaId, ckaPrivate);
			return;
		}
		throw new CapiException("Object not found",
				10021);
	}

	// --------------------------------------------------------------------

	/**
	 * sign
	 * 
	 * @param clear
	 *            data to sign
	 * @param label
	 *            credential label
	 */
	byte[] doSign(byte[] clear, String label, int mode) throws CapiException {
		if(debug)	print("doSign alias=" + label);
		byte[] signed = null;
		PKCS11Object privkey = findObject(label, PKCS11_PRIVK);
		if (privkey == null)	throw new CapiException("Object not found",
				10021);

		try {
			// The output buffer has the rounded key length in bytes, e.g. 256 for a 2048-bit key.
			PublicKey pub = getPublicKey(label);
			int len1 = getKeyLength(pub) / 8;
			if (debug)	print("signing RSA LENGTH: in=" + clear.length + " out=" + len1);
			signed = new byte[len1];

			// Mode 3 selects the raw mechanism and skips the check below; any other mode uses the
			// padded mechanism.
			if (mode == 3)
				session.signInit(3, null, privkey); // CKM_RSA_X_509
			else
				session.signInit(1, null, privkey); // CKM_RSA_PKCS

			session.sign(clear, 0, clear.length, signed, 0);

			if(debug)	print("sign OK");

			if (mode != 3) {
				// verify the signature with the public key
				try {
					// The signature is decrypted in software with the public key through a
					// provider named BC (Cipher mode 2 is DECRYPT_MODE) and compared with the
					// input; a mismatch or any failure here gives 3010.
					Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding",
							"BC");
					cipher.init(2, pub);
					byte[] resigned2 = cipher.doFinal(signed);

					if (!Util.equalsBlock(resigned2, clear)) {
						if (debug)	print("hash  : "+ new String(Hex.encode(clear)));
						if (debug)	print("result: "+ new String(Hex.encode(resigned2)));
						throw new Exception("Invalid signature");
					}

				} catch (Exception e) {
					if (debug)	 Trace.print(e);
					throw new CapiException("Invalid signature",
							3010);
				}
			}

		} catch (PKCS11Exception e) {
			if (debug)	 Trace.print(e);
			throw CapiException.convert(e);
		} catch (CapiException e) {
			// CapiExceptions from getPublicKey or the check pass through; other failures become
			// 50050.
			throw e;
		} catch (Exception e) {
			if (debug)	 Trace.print(e);
			throw new CapiException("Internal error",
					50050);
		}
		return signed;
	}

	// --------------------------------------------------------------------

	/**
	 * decrypt
	 * 
	 * @param crypt
	 *            data to decrypt
	 * @param label
	 *            credential label
	 */
	byte[] doDecrypt(byte[] crypt, String label, int mode) throws CapiException {
		if(debug)	print("doDecrypt alias=" + label);
		byte[] clear = null;
		PKCS11Object privkey = findObject(label, PKCS11_PRIVK);
		if (privkey == null)
			throw new CapiException("Object not found",
					10021);

		try {
			// The buffer has the rounded key length, decrypt reports how many bytes are plaintext,
			// and only those are copied out, e.g. 24 bytes of a 256-byte buffer.
			int len1 = getKeyLength(label) / 8;
			if (debug)	print("LENGTH: in=" + (crypt.length) + " out="
					+ len1);
			byte[] clear2 = new byte[len1];

			if (debug)	print("mode=" + (mode));

			// Mode 4, not 3 as in doSign, selects the raw mechanism.
			if (mode == 4)
				session.decryptInit(3, null, privkey); // CKM_RSA_X_509
			else
				session.decryptInit(1, null, privkey); // CKM_RSA_PKCS

			int len2 = session.decrypt(crypt, 0, crypt.length, clear2, 0);
			if (debug)	print("decrypted len=" + len2);
			if(debug)	print("decrypt OK");

			clear = new byte[len2];
			System.arraycopy(clear2, 0, clear, 0, len2);

		} catch (PKCS11Exception e) {
			if (debug)	 Trace.print(e);
			throw CapiException.convert(e);
		} catch (Exception e) {
			if (debug)	 Trace.print(e);
			throw new CapiException("Internal error",
					50050);
		}

		return clear;
	}

	// --------------------------------------------------------------------
	// Token specific

	/**
	 * get min PIN Len
	 */
	int getMinPINLen() throws CapiException {
		if (!isTokenInserted())
			throw new CapiException("Token not inserted",
					10011);
		try {
			// Same pattern as getLabel: cached token info with option 0x80, a fresh read
			// otherwise.
			if ((flags & 0x80) != 0) { // flag for embedded get_info
				PKCS11TokenInfo tinfo = getTokenInfo();
				if (debug)	print("get info from token");
				return tinfo.minPinLen();
			}
			return tokenslot.getTokenInfo().minPinLen();
		} catch (PKCS11Exception e) {
			if (debug)	Trace.print(e);
			throw CapiException.convert(e);
		}
	}

	// -----------------------------------------------------

	/**
	 * get max PIN Len
	 */
	int getMaxPINLen() throws CapiException {
		if (!isTokenInserted())
			throw new CapiException("Token not inserted",
					10011);
		try {
			if ((flags & 0x80) != 0) { // flag for embedded get_info
				PKCS11TokenInfo tinfo = getTokenInfo();
				if (debug)	print("get info from token");
				return tinfo.maxPinLen();
			}
			return tokenslot.getTokenInfo().maxPinLen();
		} catch (PKCS11Exception e) {
			if (debug)	Trace.print(e);
			throw CapiException.convert(e);
		}
	}

	// ------------------------------------------------------
	// internal provider methods
	// ------------------------------------------------------

	/**
	 * attempt to get slot
	 */
	private void getTokenSlot() throws CapiException {
		try {

			// A negative slot takes the first slot holding a token; otherwise slot indexes the
			// list from getSlotList(false), and an index past its end gives 10014.
			if (slot < 0) {
				if (debug)	print("getting token in first available slot");
				tokenslot = pkcs11.getFirstTokenSlot();
			} else {
				if (debug)	print("getting token in slot " + slot);

				PKCS11Slot[] slots = pkcs11.getSlotList(false);
				if (slots == null || slot >= slots.length) {
					if (debug)	print("Invalid slot number");
					throw new CapiException("Invalid slot number",
							10014);
				}
				tokenslot = slots[slot];
			}

			if (tokenslot != null) {
				if ((flags & 0x80) != 0) { // flag for embedded get_info
					if (debug)	print("opt_get_info");
				} else {
					// Without option 0x80 slot and token info are queried even when not logging,
					// so a token that cannot be read fails here, clears tokenslot and is
					// converted; option 0x80 skips these queries.
					if (debug)	print(tokenslot.getInfo().toString());
					else
						tokenslot.getInfo();
					if (debug)	print(tokenslot.getTokenInfo().toString());
					else
						tokenslot.getTokenInfo();
				}
			}
			if(debug)	print("end get token slot");
		} catch (PKCS11Exception e) {
			tokenslot = null;
			if (debug)	 Trace.print(e);
			throw CapiException.convert(e);
		} catch (CapiException e) {
			throw e;
		} catch (Exception e) {
			tokenslot = null;
			if (debug)	 Trace.print(e);
			throw new CapiException("Internal error",
					10040);
		}

		// A null slot from getFirstTokenSlot ends as 10011.
		if (tokenslot == null)
			throw new CapiException("Token not inserted",
					10011);
	}

	// -------------------------------------------------------------------------------

	/**
	 * load objects
	 */
	private void loadObjects() throws CapiException {
		PKCS11Object obj = null;
		// Both tables are rebuilt from scratch on each load, and the temporary label counter
		// restarts at zero.
		objects = new Hashtable();
		objectsID = new Hashtable();
		Vector certv = new Vector();
		dummyKeyCnt = 0;
		try {

			if(debug)	print("before findobjectsInit");
			// Null templates match every object the session can see.
			session.findObjectsInit(null, null);
			if(debug)	print("after  findobjectsInit");
			while ((obj = session.findObject()) != null) {		
				if(debug)	print("after obj=session.findobject");
				int clientclass = obj.getIntAttributeValue(0); // CKA_CLASS
				if(debug)	print("after obj.getAttrVal CLASS="+ clientclass);
				// Classes 0 to 4 match the PKCS11_ constants; objects of any other class are
				// skipped.
				if (clientclass == PKCS11_CERT || clientclass == PKCS11_DATA || clientclass == PKCS11_PRIVK
							|| clientclass == PKCS11_PUBK || clientclass == PKCS11_SECK) {
					// Option 0x100 skips secret keys and changes labelling: key labels are not
					// read here, and each new key group gets a temporary label until the final
					// sweep.
					if (clientclass == PKCS11_SECK
							&& (flags & 0x100) != 0) {
						if (debug)	print("skip SECRET_KEY CLASS "	+ clientclass);
						continue;
					}
						if (clientclass == PKCS11_CERT) {
							// Certificates are held back until all keys are grouped, so each can
							// find its key group in objectsID.
							certv.addElement(obj);
							if(debug)	print("end   PKCS11_CERT    CLASS="+ clientclass);
						}
						else {
							String clientlabel=null;
							if ((flags & 0x100) == 0) {
								clientlabel =obj.getStringAttributeValue(3);
								if(debug)	print("after obj.getAttrVal LABEL="+ clientlabel);
							}
							if (clientclass == PKCS11_DATA
									|| clientclass == PKCS11_SECK) {
								if ((flags & 0x100) != 0) {
									clientlabel = obj
											.getStringAttributeValue(3);
									if (debug)	print("after obj.getAttrVal DATA-SECK LABEL="+ clientlabel);
								}
								// Data and secret-key objects each get their own entry without an
								// ID; duplicate labels receive ___n suffixes from insertObject.
								insertObject(clientlabel, new Sellatec_Object(clientclass, obj, null, clientlabel));
						        if(debug)	print("end   PKCS11_DATA || SECK CLASS ="+ clientclass);
							} else {
								// Public and private keys are grouped by hex CKA_ID, so a pair
								// sharing an ID ends up in one Sellatec_Object. Groups reach
								// objects only in the final sweep, not here.
								String clientid = new String(Hex.encode(obj.getByteArrayAttributeValue(258)));
								if(debug)	print("after obj.getAttrVal ID   ="+ clientid);
								// Under option 0x100 the joining key takes the existing group's
								// label, since its own label was not read.
								if (objectsID.containsKey(clientid)) {
									Sellatec_Object Sellatec_Object1 = (Sellatec_Object) objectsID.get(clientid);
									if ((flags & 0x100) != 0) {
										clientlabel = Sellatec_Object1.getLabel();
										if(debug)	print("after objsID.getLABEL="+ clientlabel);
									}
									Sellatec_Object1.addObj(clientclass, obj, clientlabel);
								} else {
									if ((flags & 0x100) != 0) {
										// temporary label, replaced after all objects are read
										dummyKeyCnt++;
										// Temporary labels are the fixed byte prefix, an
										// underscore and the counter, so the first and second new
										// groups get prefix_1 and prefix_2.
										clientlabel = Util.newString(dummyKeyLabel)
												+ "_" + dummyKeyCnt;
										if(debug)	print("after dummy PUBK-PRVK LABEL="+ clientlabel);
									}
									Sellatec_Object Sellatec_Object1 = new Sellatec_Object(clientclass, obj, clientid, clientlabel);
									objectsID.put(clientid, Sellatec_Object1);

								}
						    } // not data
					    }// not cert
					} // end if not secret_key
			} // end while obj=session
				session.findObjectsFinal();
			    if(debug)	print("after obj=session.findobjectsfinal");
			    Enumeration c = certv.elements();
			    while (c.hasMoreElements()) {
					obj = (PKCS11Object) c.nextElement();
					String clientid;
					String clientlabel=null;
					if ((flags & 0x100) != 0) {
						clientlabel = obj.getStringAttributeValue(3);
						if(debug)	print("after CERT.getAttrVal LABEL="+ clientlabel);
					} else {
						clientlabel = obj
								.getStringAttributeValue(3);
						if (debug)	print("after CERT.getAttrVal LABEL="+ clientlabel);
					}
					// A certificate joins the key group with the same hex CKA_ID; under option
					// 0x100 the group is first renamed to the certificate's label, replacing the
					// temporary one.
					clientid = new String(Hex.encode(obj
								.getByteArrayAttributeValue(258)));
					if(debug)	print("after CERT.getAttrVal ID   ="+ clientid);

					if (objectsID.containsKey(clientid)) {
						Sellatec_Object Sellatec_Object1 = (Sellatec_Object) objectsID.get(clientid);
						if ((flags & 0x100) != 0) {
							Sellatec_Object1.rename(clientlabel);
							if(debug)	print("after objsID.getLABEL="+ clientlabel);

						}
						Sellatec_Object1.addObj(PKCS11_CERT, obj, clientlabel);
						if(debug)	print("end CERT ID credential ="	+ clientid);
					} else {
						// A certificate with no matching key group is entered on its own under its
						// label.
						insertObject(clientlabel, new Sellatec_Object(	PKCS11_CERT, obj, clientid, clientlabel));
						if(debug)	print("end CERT ID alone ="	+ clientid);
					}
			   }
				// Final sweep: key groups enter objects only here. Under option 0x100 a group
				// still carrying a temporary label, because no certificate renamed it, takes the
				// CKA_LABEL of its first object, and insertObject suffixes duplicates.
				Enumeration e = objectsID.elements();
				while (e.hasMoreElements()) {
					Sellatec_Object ccaobj = (Sellatec_Object) e.nextElement();
					if ((flags & 0x100) != 0) {
						String ss = ccaobj.getLabel();
						if(debug)	print("objectsID LABEL=" + ss);
						if (ss.startsWith(Util.newString(dummyKeyLabel))) {
								Object[] po = ccaobj.getAllObjects();
								if(debug)	print("objectsID n.=" + po.length);
								ss =(String) ((PKCS11Object) po[0]).getStringAttributeValue(3);
								if(debug)	print("after obj.getAttrVal PUBK-PRVK LABEL=" + ss);
								ccaobj.rename(ss);
							}
						insertObject(ss, ccaobj);
							
						}  else insertObject(ccaobj.getLabel(), ccaobj);
					}
						if(debug)	print("after enumeration objectsid       ");
			} catch (PKCS11Exception e) {
					if (debug)	Trace.print(e);
					throw CapiException.convert(e);
			} catch (Exception e) {
					if (debug)	Trace.print(e);
					// A failure after the tables were reset leaves them partly filled.
					throw new CapiException("Internal error",
							1003);
			}
	}

	// -----------------------------------------------------

	/**
	 * add object
	 */
	private String addObject(PKCS11Object pkcs11obj, String label, int type)
			throws CapiException {
		// No ID is passed; setData, the only caller shown, adds data objects, which are stored
		// without one.
		return addObject(pkcs11obj, label, type, null);
	}

	// ----------------------------------------------------

	/**
	 * add object
	 * 
	 * @param label2
	 *            label used when flag 0x80 is set
	 * @param id
	 *            CKA_ID used when flag 0x80 is set
	 */
	private String addObject(PKCS11Object pkcs11obj, String label2, int type,
			byte[] id) throws CapiException {
		if (objects == null) {
			throw new CapiException("Session not opened",
					10013);
		}

		try {
			if (debug)	print("adding object ");
			String label = null;
			// With option 0x80 the caller's label, type and ID are used as given and nothing is
			// read back from the token; otherwise CKA_LABEL, CKA_CLASS and CKA_ID are read from
			// the new object.
			if ((flags & 0x80) != 0) { // flag for embedded get_info
				label = label2;
			} else {
				label = pkcs11obj.getStringAttributeValue(3);
			}

			if (debug)	print("added  object LABEL ");

			int type1 = 0;
			if ((flags & 0x80) != 0) { // flag for embedded get_info
				type1 = type;
			} else {
				type1 = pkcs11obj.getIntAttributeValue(0);
			}

			if (debug)	print("added  object CLASS ");
			// Class 0 (data) gets a standalone entry without an ID.
			if (type1 == 0) {
				return insertObject(label, new Sellatec_Object(type1, pkcs11obj,	null, label));
			} else {
				String CKA_ID = null;
				if ((flags & 0x80) != 0) { // flag for embedded get_info
					CKA_ID = new String(Hex.encode(id));
				} else {
					CKA_ID = new String(Hex.encode(pkcs11obj
							.getByteArrayAttributeValue(258)));
				}
				if (debug) 	print("added  object ID ");
				if (objectsID.containsKey(CKA_ID)) {
					Sellatec_Object pkcs11obj1 = (Sellatec_Object) objectsID.get(CKA_ID);
					// Joining an existing group does not add a new label; the label the group is
					// stored under is returned.
					pkcs11obj1.addObj(type1, pkcs11obj, label);
					// The existing group's label is found by identity, scanning every entry in
					// objects; if the group is not in objects, the given label is returned
					// although nothing is stored under it.
					Enumeration en = objects.keys();
					while (en.hasMoreElements()) {
						String key = (String) en.nextElement();
						if (objects.get(key) == pkcs11obj1)	return key;
					}
					return label;
				} else {
					// A new group is registered under its hex ID before it is inserted under a
					// unique label.
					Sellatec_Object pkcs11obj1 = new Sellatec_Object(type1, pkcs11obj, CKA_ID, label);
					objectsID.put(CKA_ID, pkcs11obj1);
					return insertObject(label, pkcs11obj1);
				}
			}
		} catch (PKCS11Exception e) {
			if (debug)	Trace.print(e);
			throw CapiException.convert(e);
		} catch (Exception e) {
			if (debug)	Trace.print(e);
			throw new CapiException("Internal error",
					1003);
		}

	}

	// ----------------------------------------------

	/**
	 * insert object under a unique label
	 * 
	 * @return the label actually used
	 */
	private String insertObject(String label, Sellatec_Object obj)
			throws CapiException {
		// Duplicates get the first free numeric suffix: with "cert" and "cert___1" taken, the
		// object is stored as "cert___2", and the returned label is the one callers must use
		// afterwards.
		if (objects.containsKey(label)) {
			int count = 1;
			while (objects.containsKey(label + "___" + count)) {
				count++;
			}
			label = label + "___" + count;
		}
		objects.put(label, obj);
		return label;
	}

	// -----------------------------------------------------

	/**
	 * del object
	 * 
	 * @param keepMode
	 *            0 fail if present, 2 keep, 9 replace only the certificate
	 */
	private void removeObjects(String label, int keepMode) throws CapiException {
		if (objects == null) {
			throw new CapiException("Session not opened",
					10013);
		}

		// keepMode 2 leaves an existing object in place, so a following create adds a second,
		// suffixed entry.
		if (keepMode == 2)	return;
		Sellatec_Object pkcs11obj = null;
		if (objects.containsKey(label)) {
			// keepMode 0 refuses to overwrite with 10024; a label not in objects is a silent no-op
			// for every mode.
			if (keepMode == 0)
				throw new CapiException("Object already exist",
						10024);

			try {

				pkcs11obj = (Sellatec_Object) objects.get(label);
				// Key groups, with type bit 0x4 or 0x8, lose their objectsID entry so the ID can
				// be reused; a keepMode 9 call returns earlier and keeps both entries and the
				// keys.
				byte type = pkcs11obj.getType();

				// update objects table
				if ((type & 0xc) > 0) {

					// overwrite only the certificate
					if (keepMode == 9) {
						// removeCert detaches the certificate from the group before it is
						// destroyed; with none present nothing is destroyed.
						PKCS11Object cert = (PKCS11Object) pkcs11obj
								.removeCert();
						if (cert != null) {
							if (debug)	print("deleting installed cert. "
									+ label);
							cert.destroy();
							if (debug)	print("deleted already installed.");
						}
						return;
					}
					objectsID.remove(pkcs11obj.getID());
				}
				// Groups with type bit 0x2 also lose their objectsID entry.
				if ((type & ((byte) PKCS11_PUBK)) > 0)
					objectsID.remove(pkcs11obj.getID());

				// delete all objects
				Object[] list = pkcs11obj.getAllObjects();
				if(debug)	print("deleting "+ label);
				// Every token object of the group is destroyed before the label leaves the table;
				// if one destroy fails, the entry stays.
				for (int j = 0; j < list.length; j++) {
					((PKCS11Object) list[j]).destroy();
				}
				if(debug)	print("deleted "+ label);
				objects.remove(label);
				return;
			} catch (PKCS11Exception e) {
				if (debug)	 Trace.print(e);
				throw CapiException.convert(e);
			} catch (Exception e) {
				if (debug)	 Trace.print(e);
				throw new CapiException("Internal error",
						1003);
			}
		}
	}

	// -------------------------------------------------------

	/**
	 * set the label of a PKCS#11 object
	 */
	private void renameObject(PKCS11Object pkcs11v, String newlabel)
			throws CapiException {
		try {
			if(debug)	print("renaming " + newlabel);
			// Sets CKA_LABEL on a single token object; errors are converted as elsewhere.
			pkcs11v.setAttributeValue(3, newlabel);
			if(debug)	print("renamed  " + newlabel);
		} catch (PKCS11Exception e) {
			if (debug)	 Trace.print(e);
			throw CapiException.convert(e);
		} catch (Exception e) {
			if (debug)	 Trace.print(e);
			throw new CapiException("Internal error",
					1003);
		}
	}

	// -------------------------------------------------------

	/**
	 * get object by label
	 */
	private PKCS11Object findObject(String label, int classToken)
			throws CapiException {
		if (objects == null) {
			throw new CapiException("Session not opened",
					10013);
		}
		if (objects.containsKey(label)) {
			Sellatec_Object pkcs11obj = (Sellatec_Object) objects.get(label);
			// Classes 2 and 3 pick the group's public or private key; every other class, data and
			// certificates included, goes to getData. Null means the label is absent or the group
			// lacks that member.
			switch (classToken) {
			case 2:
				return (PKCS11Object) pkcs11obj.getPublicKey();
			case 3:
				return (PKCS11Object) pkcs11obj.getPrivateKey();
			default:
				return (PKCS11Object) pkcs11obj.getData();
			}
		} else
			return null;
	}

	// --------------------------------------------------------

	/**
	 * get an ID not already used
	 */
	private byte[] getUniqueID(byte[] id) {
		if (id == null)
			new Random().nextBytes(id);
		String ids = null;
		// In compatibility mode the ID is the first 8 base64 characters of the input, and the
		// collision test uses their hex form because objectsID keys are hex of the stored ID
		// bytes; otherwise the hex of the raw bytes is tested.
		if (mcccompatibilitymode)
			ids = Util.base64EncodeStr(id).substring(0, 8);
		else
			ids = new String(Hex.encode(id));
		while (objectsID.containsKey(mcccompatibilitymode ? new String(Hex.encode(ids.getBytes())) : ids)) {
			if (debug)	print("getUniqueID: generating random");
			// On a collision the input array is overwritten with random bytes of the same length
			// and the test repeats until a free ID is found.
			new Random().nextBytes(id);
			if (mcccompatibilitymode)
				ids = Util.base64EncodeStr(id).substring(0, 8);
			else
				ids = new String(Hex.encode(id));
		}
		// Returns the 8 ASCII bytes in compatibility mode, otherwise the input array itself,
		// possibly overwritten with random bytes.
		return mcccompatibilitymode ? ids.getBytes() : id;
	}

	// --------------------------------------------------------

	void print(String s) {
		// Each line carries the millisecond clock and a class tag before the message.
		Trace.print(System.currentTimeMillis() + ":"  
				  + "[PKCS11Token]" +s);
	}

	// ---------------------------------------------------------

	/**
	 * format a version number
	 */
	String versionString(int version) {

		StringBuffer bb = new StringBuffer();

		// The high byte is the major number and the low byte holds the minor as two decimal digits
		// with a trailing zero dropped: 0x0214 gives 2.2, 0x020B gives 2.11, 0x0205 gives 2.05.
		int first = version >> 8;
		int second = version & 0xff;
		bb.append(first);
		bb.append(".");
		bb.append(second / 10);

		if ((second % 10) != 0)
			bb.append(second % 10);

		return bb.toString();
	}

	// -----------------------------------------------------------------

	/**
	 * get token info
	 */
	private PKCS11TokenInfo getTokenInfo() throws PKCS11Exception {
		PKCS11TokenInfo tinfo = null;

		if (debug)	print("getting info from token");

		if ((flags & 0x80) != 0) { // flag for embedded get_info

			long currentTime = System.currentTimeMillis();
			long elapsedtime = currentTime - last_tokeninfo;
			// With option 0x80 token info is cached in tokeninfo and reloaded only when more than
			// 4500 ms have passed since the last read, so two calls 3 seconds apart share one
			// read; without 0x80 every call reads the token.
			if (tokeninfo == null || elapsedtime > 4500) {
				//  reload only after 4.5 seconds
				tinfo =  tokenslot.getTokenInfo();
				last_tokeninfo=System.currentTimeMillis();
				tokeninfo=tinfo;
			} else 
				{
				if (debug)	print("getting info from token buffer"); 
				tinfo=tokeninfo;
				}
		}  else {
			tinfo = tokenslot.getTokenInfo();
		}
		return tinfo;		
	}

	
	// ==============================
	private void setObjectModule(String label,BigInteger module) throws CapiException {
		// These four helpers back the option-0x80 caches: a label not in objects is ignored on set
		// and yields null on get, and a missing table gives 10013.
		if (objects == null)	throw new CapiException("Session not opened",
				10013);
		if (objects.containsKey(label)) {
			Sellatec_Object ao = (Sellatec_Object) objects.get(label);
			ao.setModule(module);
		} 
	}
	private BigInteger getObjectModule(String label) throws CapiException {
		if (objects == null)	throw new CapiException("Session not opened",
				10013);
		if (objects.containsKey(label)) {
			Sellatec_Object ao = (Sellatec_Object) objects.get(label);
			return ao.getModule();
		}
		return null;
	}
	
	private void setObjectCert(String label,String b64cert) throws CapiException {
		if (objects == null)	throw new CapiException("Session not opened",
				10013);
		if (objects.containsKey(label)) {
			Sellatec_Object ao = (Sellatec_Object) objects.get(label);
			ao.setB64Cert(b64cert);
		} 
	}
	private String getObjectCert(String label) throws CapiException {
		if (objects == null)	throw new CapiException("Session not opened",
				10013);
		if (objects.containsKey(label)) {
			Sellatec_Object ao = (Sellatec_Object) objects.get(label);
			return ao.getB64Cert();
		}
		return null;
	}
	// ===========================================



	/**
	 * for Ellips: open an SO session with an encoded PIN
	 * @param pin
	 */
	void openSessionEllips(byte[] pin) throws CapiException {
		// Unlike openSession this checks for no token and loads no objects; tokenslot must already
		// be bound, which isTokenInserted in unblockPIN ensures.
		try {

			if (debug)	print("before closeAllSessions");
			// force to close all sessions with this token
			tokenslot.closeAllSessions();

			if (debug)	print("before openSession");
			session = tokenslot.openSession(6, null, null);

			if (debug)	print("before login");
			// Logs in as SO with the encoded PIN bytes; on failure the session field is cleared
			// and the error is converted with the SO flag set.
			session.loginellips(true, pin);

		} catch (PKCS11Exception e) {
			session = null;
			if (debug)	Trace.print(e);
			throw CapiException.convert(e,true);
		}

	}
	
}
