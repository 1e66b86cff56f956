/*
 * Adapts a native PKCS#11 library to the TokenSpi interface: it loads the library, resolves a
 * slot, opens and logs in sessions, and maps token objects to aliases for key generation, import,
 * certificate storage, signing, decryption and PKCS#10 requests. initializeLib must run first,
 * then isTokenInserted and getTokenSlot resolve tokenslot, and one of the session-opening methods
 * must fill the objects map, because alias lookups fail with 10013 until loadObjects has run.
 * loadObjects groups keys and certificates that share a CKA_ID into one Sellatec_Object under one
 * alias, and addObject, insertObject and removeObjects keep that map, objectsID and the token in
 * step. The integer flags parsed at initialization switch behavior throughout, such as info
 * caching (0x80), label handling (0x100) and login (0x20).
 */
package it.sellatec.ellips.capi.provider.pkcs11;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.provider.SellatecSingleton;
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
import it.sellatec.pkcs11.nat.NativePKCS11Slot;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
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

/**
 * One instance drives one library and one slot: the session, both object maps and the cached slot
 * and token info belong to the instance, while ckaprivate and mcccompatibilitymode are static and
 * shared by every instance.
 */
public class PKCS11Token extends TokenSpi
{
	private static Logger logger = Trace.getLogger("TokenSpi");
	/**
	 * When true, CKA_ID values are the first 8 base64 characters of the modulus hash, stored as
	 * ASCII bytes, rather than the raw hash; setCert and getUniqueID both read it, so changing it
	 * between creating a key and its certificate gives them different IDs.
	 */
	public static boolean mcccompatibilitymode = true;


	public PKCS11Token()
	{
		logger.debug("constructor OK");
	}

	/**
	 * Answers from the alias map built when the session was opened, not from the token, so objects
	 * created outside this instance after loading are not seen.
	 */
	public boolean exist(String alias) throws CapiException
	{
		if (objects == null)
			throw new CapiException("Session not opened", 10013);
		return objects.containsKey(alias);
	}

	/**
	 * Overwrites the library and slot fields as a side effect while building the identifier; e.g.
	 * {"p11.so", "2"} gives "p11.so(slot=2)", and a missing or null second entry gives
	 * "p11.so(slot=-1)". A non-numeric slot throws NumberFormatException.
	 */
	public String generateID(String args[])
	{
		library = args[0];
		slot = -1;
		if (args.length > 1 && args[1] != null)
		{
			slot = Integer.parseInt(args[1]);
		};

		return library + "(slot=" + slot + ")";
	}

	/**
	 * The tokenSoftSia argument only selects this overload; initialization is the same as the
	 * one-argument form.
	 */
	public void initializeLib(String[] args, boolean tokenSoftSia) throws CapiException
	{
		logger.debug("[PKCS11TokenConstants.initializeLib] con parametro tokenSoftSia");
		initializeLib(args);

	}

	/**
	 * Positional arguments: [0] library path (required), [1] slot number, [2] behavior flags as a
	 * decimal int, [3] a long parsed into waitms, [5] a value starting with "y" in any case to
	 * create public keys with CKA_PRIVATE. Any parse failure becomes 1002; a failure loading or
	 * querying the library becomes 11000 unless the library raises a PKCS11Exception, which keeps
	 * its converted code.
	 */
	public void initializeLib(String[] args) throws CapiException
	{
		// initProviders runs before the arguments are validated, so it has already run when the
		// call then fails with 1001.
		initProviders(this);
		logger.debug("parsing pkcs11 args");
		if (args == null || args.length < 1 || args[0] == null)
			throw new CapiException("Null parameters", 1001);

		library = args[0];
		slot = -1;
		flags = 0;
		long waitms = 0;
		// ckaprivate is static, so resetting it here affects every instance, not only this one.
		ckaprivate = false;
		try
		{
			if (args.length > 1 && args[1] != null)
				slot = Integer.parseInt(args[1]);
			if (args.length > 2 && args[2] != null)
				flags = Integer.parseInt(args[2]);
			if (args.length > 3 && args[3] != null)
			{
				waitms = Long.parseLong(args[3]);
			}
			if (args.length > 5 && args[5] != null && args[5].toLowerCase().startsWith("y"))
			{
				ckaprivate = true;
			}
			logger.debug("using ckaprivate attribute set to " + ckaprivate);
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new CapiException("Invalid parameters", 1002);
		}
		try
		{
			logger.debug("loading actalisjpkcs11 library, then loading p11library: " + args[0]);
			pkcs11 = new NativePKCS11(args[0]);

			logger.debug("loaded  actalisjpkcs11 library");
			PKCS11Info info = pkcs11.getInfo();
			logger.debug("library info:\n" + info);
			// Entries 5 to 8 are placeholders; getLibInfo fills them with slot description, slot
			// manufacturer, token model and token manufacturer when a token is present.
			libInfo = new String[9];
			libInfo[0] = "Cryptoki " + versionString(info.cryptokiVersion()) + " (java bridge v" + pkcs11.getBridgeVersion() + ")";
			libInfo[1] = library + " (slot=" + slot + " flags=" + flags + ")";
			libInfo[2] = info.libraryDescription();
			libInfo[3] = versionString(info.libraryVersion());
			libInfo[4] = info.manufacturerID();
			libInfo[5] = "N/A";
			libInfo[6] = "N/A";
			libInfo[7] = "N/A";
			libInfo[8] = "N/A";
		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new CapiException("Cannot link Library", 11000);
		}
		catch (UnsatisfiedLinkError e)
		{
			logger.debug(null, e);
			throw new CapiException("Cannot link Library", 11000);
		}
		catch (Error e)
		{
			logger.debug(null, e);
			throw new CapiException("Cannot link Library", 11000);
		}

	}

	/**
	 * Logs out and closes all sessions, ignoring errors. It then unloads the native library,
	 * resets all state and removes the "Sellatec" provider. For library names matching the two
	 * strings below, only the session is dropped: the library stays loaded, the other fields keep
	 * their values and the provider stays registered.
	 */
	public void finalizeLib()
	{
		try
		{
			// With no open session this throws inside the try and is only logged, so finalizeLib
			// can be called without a session.
			session.logout();
		}
		catch (Exception e)
		{
			logger.debug(e.getMessage(), e);
		}
		try
		{
			tokenslot.closeAllSessions();
		}
		catch (Exception e)
		{
			logger.debug(e.getMessage(), e);
		}
		try
		{
			if (library.toLowerCase().contains("atosscapipkcs11") || library.toLowerCase().contains("libscapipkcs11"))
			{
				session = null;
				return;
			}
			logger.debug("finalize");
			((NativePKCS11) pkcs11).unloadLibrary();
		}
		catch (Exception e)
		{
			logger.debug(null, e);
		}
		catch (Error e)
		{
			logger.debug(null, e);
		}

		pkcs11 = null;
		session = null;
		tokenslot = null;
		tokenslotinfo = null;

		library = null;
		slot = -1;
		flags = 0;
		libInfo = null;

		removeProvider("Sellatec");
		logger.debug("closed Sellatec security provider");

	}

	/**
	 * Returns the cached library entries unchanged when no token is present or on any error;
	 * otherwise a fresh nine-entry array whose first five entries come from the cache and the last
	 * four from the slot and token.
	 */
	public String[] getLibInfo()
	{

		try
		{
			if (!isTokenInserted())
				return libInfo;

			String[] libInfo2 = new String[9];
			for (int i = 0; i < 5; i++)
			{
				libInfo2[i] = libInfo[i];
			}
			// 0x80: use cached slot/token info
			if ((flags & 0x80) != 0)
			{
				// tokenslotinfo here is the value isTokenInserted has just stored, so it is
				// current as of the check above.
				libInfo2[5] = tokenslotinfo.description();
				libInfo2[6] = tokenslotinfo.manufacturer();
				PKCS11TokenInfo tinfo = getTokenInfo();
				logger.debug("get info from token");
				libInfo2[7] = tinfo.model();
				libInfo2[8] = tinfo.manufacturer();
			}
			else
			{
				logger.debug("getting info ... ");
				PKCS11SlotInfo sinfo = tokenslot.getInfo();
				logger.debug("get info from tokenslot.");
				libInfo2[5] = sinfo.description();
				libInfo2[6] = sinfo.manufacturer();

				PKCS11TokenInfo tinfo = tokenslot.getTokenInfo();
				logger.debug("get info from token.");
				libInfo2[7] = tinfo.model();
				libInfo2[8] = tinfo.manufacturer();
			}
			return libInfo2;
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			return libInfo;
		}

	}

	/**
	 * Tries the cached slot first and returns true if it reports a token. Otherwise, or if that
	 * read fails, it re-resolves the slot with getTokenSlot; with flag 0x80 it then checks
	 * tokenPresent again, without it any successful resolution counts as inserted. Errors 10014
	 * and 11004 propagate, every other failure yields false.
	 */
	public boolean isTokenInserted() throws CapiException
	{
		logger.debug("isTokenInserted?");
		if (tokenslot != null)
		{
			try
			{
				if ((flags & 0x80) != 0)
				{
					// With 0x80 the slot info read here is kept in tokenslotinfo for getLibInfo.
					tokenslotinfo = tokenslot.getInfo();
					logger.debug("get info from tokenslot");
					if (tokenslotinfo.tokenPresent())
						return true;
				}
				else
				{
					if (tokenslot.getInfo().tokenPresent())
					{
						logger.debug("tokenPresent into tokenslot");
						return true;
					}
				}
			}
			catch (Exception e)
			{
				logger.debug(null, e);
			}
		}

		try
		{
			getTokenSlot();
			if ((flags & 0x80) != 0)
			{
				tokenslotinfo = tokenslot.getInfo();
				logger.debug("get info after gettokenslot");
				if (tokenslotinfo.tokenPresent())
				{
					logger.debug("token present");
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return true;
			}
		}
		catch (CapiException ce)
		{
			if (ce.getErrorCode() == 10014)
				throw ce;
			if (ce.getErrorCode() == 11004)
				throw ce;
			logger.debug(null, ce);
		}
		catch (Exception e)
		{
			logger.debug(null, e);
		}
		return false;
	}

	public String getLibName()
	{
		return library;
	}

	public String getLabel() throws CapiException
	{
		// Going through isTokenInserted first turns a missing token into 10011 and makes sure
		// tokenslot is resolved before it is used.
		if (!isTokenInserted())
			throw new CapiException("Token not inserted", 10011);
		try
		{
			if ((flags & 0x80) != 0)
			{
				PKCS11TokenInfo tinfo = getTokenInfo();
				logger.debug("get info from token");
				return tinfo.label();
			}
			else
			{
				return tokenslot.getTokenInfo().label();
			}
		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}
	}

	public String getSerialNumber() throws CapiException
	{
		if (!isTokenInserted())
			throw new CapiException("Token not inserted", 10011);
		try
		{
			// 0x40: the token label stands in for the serial number
			if ((flags & 0x40) != 0)
			{
				if ((flags & 0x80) != 0)
				{
					PKCS11TokenInfo tinfo = getTokenInfo();
					logger.debug("get info from token");
					return tinfo.label();
				}
				else
				{
					return tokenslot.getTokenInfo().label();
				}
			}
			else
			{
				// Without 0x40 the serial number is read fresh from the slot even when 0x80 is
				// set; only the label path uses the cached token info.
				return tokenslot.getTokenInfo().serialNumber();
			}
		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}
	}


	/**
	 * Reports the token's free private memory as the library gives it; the insertion check's
	 * CapiException is not caught here and passes through unchanged.
	 */
	public int getFreeSpace() throws CapiException
	{

		try
		{
			if (!isTokenInserted())
				throw new CapiException("Token not inserted", 10011);
			if ((flags & 0x80) != 0)
			{
				PKCS11TokenInfo tinfo = getTokenInfo();
				logger.debug("get info from token");
				return tinfo.freePrivateMemory();
			}
			else
			{
				return tokenslot.getTokenInfo().freePrivateMemory();
			}
		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}
	}

	/**
	 * Reuses an already open session and leaves it open; otherwise logs in as user with oldPin,
	 * and the finally block closes that temporary session whether setPIN succeeded or not. If the
	 * login itself fails, the exception comes from openSession and nothing is closed.
	 */
	public void changePIN(String oldPin, String newPin) throws CapiException
	{
		boolean wasLogged = false;
		if (!isTokenInserted())
			throw new CapiException("Token not inserted", 10011);

		if (isSessionOpen())
		{
			wasLogged = true;
		}
		else
		{
			openSession(false, oldPin);
		}

		try
		{
			session.setPIN(oldPin, newPin);
		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new CapiException("Internal error", 10040);
		}
		finally
		{
			if (!wasLogged)
			{
				closeSession();
			}
		}
	}

	/**
	 * Always closes any current session and logs in as security officer with oldPin, so setPIN
	 * changes the SO PIN. wasLogged is set to true, so the SO session stays open on return, and
	 * the object map of any earlier user session has been cleared by closeSession.
	 */
	public void changePUK(String oldPin, String newPin) throws CapiException
	{
		boolean wasLogged = false;
		if (!isTokenInserted())
			throw new CapiException("Token not inserted", 10011);

		if (isSessionOpen())
		{
			closeSession();
		}
		wasLogged = true;
		openSession(true, oldPin);

		try
		{
			session.setPIN(oldPin, newPin);
		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new CapiException("Internal error", 10040);
		}

		if (!wasLogged)
		{
			closeSession();
		}
	}

	/**
	 * Unblocking runs as security officer in both branches and ends with the session closed, so
	 * callers must open a user session again afterwards.
	 */
	public void unblockPIN(String PUK, String newPin) throws CapiException
	{
		if (!isTokenInserted())
			throw new CapiException("Token not inserted", 10011);

		if (isSessionOpen())
		{
			closeSession();
		}

		// With flag 0x40 the PUK is hex-encoded to bytes and the loginellips and setPINellips
		// calls are used instead of initPIN.
		if ((flags & 0x40) != 0)
		{

			byte[] pukb = Hex.encode(PUK.getBytes());
			openSessionEllips(pukb);

			try
			{
				logger.debug("setPIN ... ");
				session.setPINellips(pukb, pukb);
				try
				{
					// Logout errors are ignored here; the following changePIN decides by
					// isSessionOpen whether to reuse this session or open its own.
					session.logout();
				}
				catch (Exception e)
				{
				}
			}
			catch (PKCS11Exception e)
			{
				logger.debug(null, e);
				throw e.toCapiException();
			}
			catch (Exception e)
			{
				logger.debug(null, e);
				throw new CapiException("Internal error", 10040);
			}
			logger.debug("unblocking to default Ellips PIN done");
			// The old PIN passed is the fixed value "12345", so this step only succeeds if
			// setPINellips left the token with that PIN.
			changePIN("12345", newPin);
			logger.debug("unblocking PIN done");
			closeSession();
		}
		else
		{
			openSession(true, PUK);
			logger.debug("unblocking PIN ... ");
			try
			{
				session.initPIN(newPin);
			}
			catch (PKCS11Exception e)
			{
				logger.debug(null, e);
				// Native code 160 is reported with the dedicated code 2011 instead of the generic
				// conversion.
				if (e.getCode() == 160)
				{
					throw new CapiException("PIN not blocked or operation invalid", 2011);
				}
				else
				{
					throw e.toCapiException();
				}
			}
			catch (Exception e)
			{
				logger.debug(null, e);
				throw new CapiException("Internal error", 10040);
			}
			finally
			{
				closeSession();
			}
			logger.debug("unblocking PIN done");
		}
	}

	/**
	 * Unlike the two-argument form it neither checks token insertion nor closes other sessions; it
	 * only re-resolves tokenslot when slotz differs from the current slot, and that change also
	 * applies to every later call.
	 */
	public void openSession(boolean asSO, String pin, int slotz) throws CapiException
	{
		try
		{
			if (slot != slotz)
			{
				slot = slotz;
				getTokenSlot();
			}
			logger.debug("before openSession");
			// Flags value 6 opens a read/write serial session (CKF_RW_SESSION | CKF_SERIAL_SESSION
			// in PKCS#11).
			session = tokenslot.openSession(6, null, null);
			logger.debug(session.getInfo().toString());
			logger.debug("before login");
			// 0x20: no login required
			if ((flags & 0x20) == 0)
				session.login(asSO, pin);
			logger.debug(session.getInfo().toString());
			logger.debug("after openSession loading objects");
			// SO sessions skip loadObjects, so objects keeps whatever it held before and no fresh
			// listing is made.
			if (!asSO)
				loadObjects();
			logger.debug("after openSession loaded objects");
		}
		catch (PKCS11Exception e)
		{
			// session is cleared on failure so isSessionOpen reports false; asSO is passed to the
			// conversion of the error code.
			session = null;
			logger.debug(null, e);
			throw e.toCapiException(asSO);
		}
	}

	/**
	 * Closes every session on the slot before opening a new one, so any earlier session held by
	 * this object is dropped; a user login (asSO false) then rebuilds both object maps.
	 */
	public void openSession(boolean asSO, String pin) throws CapiException
	{
		if (!isTokenInserted())
			throw new CapiException("Token not inserted", 10011);

		try
		{
			logger.debug("before closeAllSessions");
			tokenslot.closeAllSessions();
			logger.debug("before openSession");
			session = tokenslot.openSession(6, null, null);
			logger.debug(session.getInfo().toString());
			logger.debug("before login");
			if ((flags & 0x20) == 0)
				session.login(asSO, pin);
			logger.debug(session.getInfo().toString());
			logger.debug("after openSession loading objects");
			if (!asSO)
				loadObjects();
			logger.debug("after openSession loaded objects");
		}
		catch (PKCS11Exception e)
		{
			session = null;
			logger.debug(null, e);
			throw e.toCapiException(asSO);
		}
	}

	/**
	 * Opens a session without any login and loads only the objects the token exposes to an
	 * unauthenticated session.
	 */
	public void openPublicSession() throws CapiException
	{
		if (!isTokenInserted())
			throw new CapiException("Token not inserted", 10011);
		try
		{

			logger.debug("before closeAllSessions");
			tokenslot.closeAllSessions();
			logger.debug("before openSession");
			session = tokenslot.openSession(6, null, null);
			logger.debug(session.getInfo().toString());
			logger.debug("openPublicSession loading public objects");
			loadObjects();
			logger.debug("openPublicSession loaded public objects");
		}

		catch (PKCS11Exception e)
		{
			session = null;
			logger.debug(null, e);
			throw e.toCapiException(false);
		}
	}

	/**
	 * Logs in through the token's protected authentication path, so no PIN is passed from Java; a
	 * token whose info lacks flag 0x100 fails with PKCS11Exception(84), converted like other token
	 * errors.
	 */
	public void openSessionAuthPath(boolean asSO) throws CapiException
	{
		if (!isTokenInserted())
			throw new CapiException("Token not inserted", 10011);
		try
		{
			int p11flags = 0;
			if ((flags & 0x80) != 0)
			{
				PKCS11TokenInfo tinfo = getTokenInfo();
				logger.debug("get info from token");
				p11flags = tinfo.flags();
				logger.debug("Flags: " + tinfo.flagsToString(" | "));
			}
			else
			{
				p11flags = tokenslot.getTokenInfo().flags();
				logger.debug("Flags: " + tokenslot.getTokenInfo().flagsToString(" | "));
			}
			// token must support a protected authentication path
			if ((p11flags & 0x100) == 0)
			{
				throw new PKCS11Exception(84);
			}
			logger.debug("before closeAllSessions");
			tokenslot.closeAllSessions();
			logger.debug("before openSession");
			session = tokenslot.openSession(6, null, null);
			logger.debug("before login");
			session.loginAuthPath(asSO);
			if (!asSO)
			{
				logger.debug(session.getInfo().toString());
				logger.debug("after openSession loading objects");
				loadObjects();
				logger.debug("after openSession loaded objects");
			}
		}

		catch (PKCS11Exception e)
		{
			session = null;
			logger.debug(null, e);
			throw e.toCapiException(asSO);
		}
	}

	/**
	 * Errors from logout and closeAllSessions are swallowed, so this works with no session;
	 * afterwards objects is null and alias operations fail with 10013 until a session is opened
	 * again. objectsID is left as is and is rebuilt by the next loadObjects.
	 */
	public void closeSession() throws CapiException
	{
		try
		{
			session.logout();
		}
		catch (Exception e)
		{
		}

		try
		{
			tokenslot.closeAllSessions();
		}
		catch (Exception e)
		{
		}

		session = null;
		objects = null;
	}

	/**
	 * A non-null session counts as open only if the token reports state 2 or 3; any other state,
	 * or a failure reading session info, counts as closed.
	 */
	public boolean isSessionOpen() throws CapiException
	{
		logger.debug("isSessionOpen ?");
		if (session == null)
			return false;

		try
		{
			logger.debug("isSessionOpen: session.getInfo().state() ? ");
			int state = session.getInfo().state();
			logger.debug("isSessionOpen: session.getInfo().state() = " + state);
			// 2: read/write public session, 3: read/write user session
			if ((flags & 0x20) != 0 && state == 2)
				return true;
			if (state == 3)
				return true;
			if (state == 2)
				return true;
			return false;
		}

		catch (Exception e)
		{
			logger.debug(null, e);
			return false;
		}
	}

	/**
	 * Returns the aliases whose type byte shares a bit with filter and that contain expr as a
	 * substring (null expr matches all). Order follows Hashtable enumeration and is not stable.
	 * E.g. aliases of type 1 and type 4 with filter 5 are both returned; with filter 4 only the
	 * second.
	 */
	public String[] listObjects(String expr, byte filter) throws CapiException
	{
		if (objects == null)
			throw new CapiException("Session not opened", 10013);
		try
		{
			// The scratch array is sized for every alias and then trimmed to the i matches.
			String[] labels = new String[objects.size()];
			if (objects.size() == 0)
			{
				return labels;
			}

			int i = 0;
			Enumeration<String> e = objects.keys();
			while (e.hasMoreElements())
			{
				String label = (String) e.nextElement();
				if ((getObjectType(label) & filter) != 0 && (expr == null || label.indexOf(expr) >= 0))
				{
					labels[i] = label;
					i++;
				}
			}
			if (i == 0)
			{
				return new String[0];
			}

			String[] res = new String[i];
			for (int j = 0; j < i; j++)
			{
				res[j] = labels[j];
			}
			return res;
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new CapiException("Internal error", 10040);
		}
	}

	/**
	 * A missing alias and any unexpected failure both surface as 10023.
	 */
	public byte getObjectType(String alias) throws CapiException
	{
		if (objects == null)
			throw new CapiException("Session not opened", 10013);
		try
		{
			Sellatec_Object temp = (Sellatec_Object) objects.get(alias);
			if (temp == null)
				throw new CapiException("Object not found", 10023);
			return temp.getType();

		}
		catch (CapiException e)
		{
			logger.debug(null, e);
			throw e;
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new CapiException("Object not found", 10023);
		}
	}

	/**
	 * Lookup and error rules are the same as in getObjectType.
	 */
	public String getObjectID(String alias) throws CapiException
	{
		if (objects == null)
			throw new CapiException("Session not opened", 10013);
		try
		{
			Sellatec_Object temp = (Sellatec_Object) objects.get(alias);
			if (temp == null)
				throw new CapiException("Object not found", 10023);
			return temp.getID();

		}
		catch (CapiException e)
		{
			logger.debug(null, e);
			throw e;
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new CapiException("Object not found", 10023);
		}
	}

	/**
	 * Mode 1 destroys an existing alias on the token together with every object in its group; a
	 * missing alias is a no-op.
	 */
	public void deleteObject(String alias) throws CapiException
	{
		removeObjects(alias, 1);
	}

	/**
	 * removeObjects(newAlias, mode) runs first, so mode 0 fails with 10024 if newAlias is taken
	 * and other modes except 2 delete the existing target. Every token object in the group gets
	 * its CKA_LABEL rewritten before the map is rekeyed, and insertObject appends a ___n suffix if
	 * newAlias is still present, e.g. with mode 2.
	 */
	public void renameObject(String oldAlias, String newAlias, int mode) throws CapiException
	{
		if (objects == null)
			throw new CapiException("Session not opened", 10013);
		try
		{
			Sellatec_Object temp = (Sellatec_Object) objects.get(oldAlias);
			if (temp == null)
				throw new CapiException("Object not found", 10023);
			removeObjects(newAlias, mode);
			Object[] objs = temp.getAllObjects();
			for (int i = 0; i < objs.length; i++)
			{
				renameObject((PKCS11Object) objs[i], newAlias);
			}
			temp.rename(newAlias);
			objects.remove(oldAlias);
			insertObject(newAlias, temp);
		}
		catch (CapiException e)
		{
			logger.debug(null, e);
			throw e;
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new CapiException("Internal error", 10040);
		}
	}

	/**
	 * Sums size() over every token object in the group; a negative total is normalized to -1, and
	 * native codes 84 and 368, and 130 for libraries whose name starts with "etpk", also give -1
	 * instead of an error.
	 */
	public int getObjectSize(String alias) throws CapiException
	{
		if (objects == null)
			throw new CapiException("Session not opened", 10013);

		if (objects.containsKey(alias))
		{
			try
			{
				Sellatec_Object temp = (Sellatec_Object) objects.get(alias);
				Object[] objs = temp.getAllObjects();
				int res = 0;
				for (int i = 0; i < objs.length; i++)
				{
					res += ((PKCS11Object) objs[i]).size();
				}
				if (res < 0)
					res = -1;
				return res;
			}
			catch (PKCS11Exception e)
			{
				logger.debug(null, e);
				if (e.getCode() == 84)
				{
					return -1;
				}
				else if (e.getCode() == 368)
				{
					return -1;
				}
				else if (e.getCode() == 130 && library.startsWith("etpk"))
				{
					logger.debug("object handle invalid for etoken");
					return -1;
				}
				else
				{
					throw e.toCapiException();
				}
			}
			catch (Exception e)
			{
				logger.debug(null, e);
				throw new CapiException("Internal error", 10040);
			}
		}
		else
		{
			throw new CapiException("Object not found", 10023);
		}
	}

	/**
	 * Returns 1 for signing only, 2 for decryption only, 3 for both. The private key's CKA_SIGN
	 * and CKA_DECRYPT decide first; only when both or neither are set and testCert is true does it
	 * look at the certificate's key usage, and any failure there, e.g. no certificate, falls back
	 * to 3.
	 */
	public int getKeyUsage(String alias, boolean testCert) throws CapiException
	{
		logger.debug("getting key usage alias=" + alias);
		PKCS11Object obj = findObject(alias, PKCS11_PRIVK);
		if (obj == null)
			throw new CapiException("Object not found", 10021);
		try
		{
			logger.debug("getting BOOL attribute SIGN ");
			// CKA_SIGN
			boolean sign = obj.getBoolAttributeValue(264);
			logger.debug("get BOOL attribute SIGN ");
			// CKA_DECRYPT
			boolean ciph = obj.getBoolAttributeValue(261);
			logger.debug("get BOOL attribute DECRYPT ");
			if (sign && !ciph)
			{
				return 1;
			}
			else if (!sign && ciph)
			{
				return 2;
			}
			else
			{
				if (!testCert)
				{
					return 3;
				}
			}
		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}

		try
		{
			String c = getCert(alias);
			Certificate cc = new Certificate(Util.getBytes(c));
			// Only the low 8 bits of the usage value are kept; e.g. usage 0x80 matches neither
			// mask and returns 3, while 0x20 matches SIGN_MASK alone and returns 1.
			byte usage = (byte) (cc.getKeyUsageBits() % 256);
			final int SIGN_MASK = 0x63;
			final int CIPHER_MASK = 0x0c;
			boolean sign = (usage & SIGN_MASK) > 0;
			boolean ciph = (usage & CIPHER_MASK) > 0;
			if (sign && !ciph)
			{
				return 1;
			}
			else if (!sign && ciph)
			{
				return 2;
			}
			else if (sign && ciph)
			{
				return 3;
			}
			else
			{
				return 3;
			}
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			return 3;
		}
	}

	/**
	 * Reads CKA_VALUE live from the token on every call; findObject with PKCS11_DATA returns the
	 * group's data object.
	 */
	public byte[] getData(String alias) throws CapiException
	{
		PKCS11Object obj = findObject(alias, PKCS11_DATA);
		if (obj == null)
			throw new CapiException("Object not found", 10020);
		try
		{
			logger.debug("getting DATA attribute value");
			// CKA_VALUE
			byte[] pdata = obj.getByteArrayAttributeValue(17);
			logger.debug("get DATA attribute value");
			return pdata;
		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}
	}

	/**
	 * mode follows removeObjects: 0 refuses an existing alias, 2 keeps it and the new object gets
	 * a ___n suffix, other modes delete it first. The object is created with CKA_TOKEN and
	 * CKA_PRIVATE both true.
	 */
	public void setData(String alias, byte[] data, int mode) throws CapiException
	{
		try
		{
			removeObjects(alias, mode);
			// CKA_CLASS, CKA_TOKEN, CKA_PRIVATE, CKA_APPLICATION, CKA_LABEL, CKA_VALUE
			int[] attrtypes = { 0, 1, 2, 16, 3, 17 };
			Object[] attrvalues = { PKCS11Object.DATA, Boolean.TRUE, Boolean.TRUE, "Ellips", alias, data };
			logger.debug("creating DATA object");
			PKCS11Object obj = session.createObject(attrtypes, attrvalues);
			logger.debug("created  DATA object");
			addObject(obj, alias, PKCS11_DATA);
		}
		catch (CapiException e)
		{
			logger.debug(null, e);
			throw e;
		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}
	}

	/**
	 * Returns the certificate's DER value base64-encoded, or null when the value attribute is
	 * empty.
	 */
	public String getCert(String alias) throws CapiException
	{
		PKCS11Object obj = findObject(alias, PKCS11_CERT);
		if (obj == null)
			throw new CapiException("Object not found", 10022);

		try
		{
			logger.debug("getting Cert alias=" + alias);
			String b64cert = null;
			byte[] cert = null;
			// With 0x80 the base64 text is cached in the group; a cache hit still reads the
			// object's label and fails with 10023 if it no longer equals alias.
			if ((flags & 0x80) != 0)
			{
				b64cert = getObjectCert(alias);
				if (b64cert == null)
				{

					cert = obj.getByteArrayAttributeValue(17);
					logger.debug("getCert Attribute alias=" + alias);
					if (cert != null)
					{
						b64cert = Util.base64EncodeStr(cert);
						setObjectCert(alias, b64cert);
						logger.debug("getCert alias=" + alias);
						return b64cert;
					}
					else
					{
						logger.debug("getCert null alias=" + alias);
						return null;
					}
				}
				else
				{
					String label = obj.getStringAttributeValue(3);
					if (!alias.equals(label))
					{
						throw new CapiException("alias not found", 10023);
					}
					else
					{
						logger.debug("getCert b64 alias=" + alias);
					}
					return b64cert;
				}
			}
			else
			{
				cert = obj.getByteArrayAttributeValue(17);
				logger.debug("getCert alias=" + alias);
				if (cert == null)
					return null;
				return Util.base64EncodeStr(cert);
			}
		}
		catch (CapiException e)
		{
			logger.debug(null, e);
			throw e;
		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new CapiException("Internal error", 1003);
		}
	}

	/**
	 * Builds CKA_ID from the hash of the certificate's RSA modulus bytes: in compatibility mode
	 * the first 8 base64 characters as bytes, otherwise the raw hash. Unlike getUniqueID there is
	 * no collision check, so a certificate whose modulus matches a key created here normally gets
	 * that key's ID and joins its group. Non-RSA certificates fail the RSAKey cast.
	 */
	public void setCert(String alias, byte[] cert, int mode, boolean ckapriv) throws CapiException
	{
		Certificate c = new Certificate(cert);
		byte[] modHash = hash(((RSAKey) c.getPublicKey()).getModulus().toByteArray());
		byte[] id = mcccompatibilitymode ? Util.base64EncodeStr(modHash).substring(0, 8).getBytes() : modHash;
		setCert(alias, c, mode, id, ckapriv);
	}

	/**
	 * cert.getEncoded() is base64 text: it is decoded for CKA_VALUE and cached as is under 0x80.
	 * The alias returned by addObject, which may be an existing key group's alias or a ___n
	 * variant, is the one the cache is keyed by.
	 */
	public void setCert(String alias, Certificate cert, int mode, byte[] id, boolean ckapriv) throws CapiException
	{
		logger.debug("setCert alias=" + alias);
		try
		{
			removeObjects(alias, mode);
			// CKA_CLASS, CKA_TOKEN, CKA_CERTIFICATE_TYPE, CKA_PRIVATE, CKA_ID,
			// CKA_LABEL, CKA_SUBJECT, CKA_ISSUER, CKA_SERIAL_NUMBER, CKA_VALUE
			int[] attrtypes = { 0, 1, 128, 2, 258, 3, 257, 129, 130, 17 };

			logger.debug("setCert ckapriv=" + ckapriv);

			Object[] attrvalues = new Object[]
			{ PKCS11Object.CERTIFICATE, Boolean.TRUE, PKCS11Object.X_509, ckapriv, id, alias,
					cert.getSubjectName().getEncoded(), cert.getIssuerName().getEncoded(),
					cert.getInternalCert().getSerialNumber(), Util.base64DecodeStr(cert.getEncoded()) };
			logger.debug("setting cert.");
			PKCS11Object obj = session.createObject(attrtypes, attrvalues);
			logger.debug("set cert object");

			String aliasNew = addObject(obj, alias, PKCS11_CERT, id);
			logger.debug("setCert addobj done");

			// Under 0x80 the group caches the base64 certificate so getCert can skip reading
			// CKA_VALUE.
			if ((flags & 0x80) != 0)
			{
				setObjectCert(aliasNew, cert.getEncoded());
			}

		}
		catch (CapiException e)
		{
			logger.debug(null, e);
			throw e;
		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}
	}

	/**
	 * Scans every token object rather than the alias map, and for the last certificate whose label
	 * equals label sets CKA_ID to newId and CKA_LABEL to newLabel. Only the certificate is
	 * modified. Failures are printed and logged, never thrown, and the objects map is not updated.
	 */
	public void setCkaId(String label, String newLabel, byte[] newId) throws CapiException
	{
		PKCS11Object obj;
		PKCS11Object objPrivKey = null;
		PKCS11Object objPubKey = null;
		PKCS11Object objCert = null;
		byte[] objPrivKeyId = null;
		byte[] objCertId = null;

		boolean privKeyFound = false;
		boolean pubKeyFound = false;
		boolean certFound = false;

		try
		{
			// A null template matches every object visible to the session.
			session.findObjectsInit(null, null);
			int objClass;
			String objLabel;
			while ((obj = session.findObject()) != null)
			{
				objClass = obj.getIntAttributeValue(0);
				objLabel = obj.getStringAttributeValue(3);

				if (objClass == PKCS11Object.PRIVATE_KEY.intValue() && objLabel.equals(label))
				{
					objPrivKey = obj;
					privKeyFound = true;
				}
				if (objClass == PKCS11Object.PUBLIC_KEY.intValue() && objLabel.equals(label))
				{
					objPubKey = obj;
					pubKeyFound = true;
				}
				if (objClass == PKCS11Object.CERTIFICATE.intValue() && objLabel.equals(label))
				{
					objCert = obj;
					certFound = true;
					logger.debug("trovato certificato " + label);
				}
			}
			session.findObjectsFinal();
			logger.debug("OBJECT LIST END\n");
			if (certFound && objCert != null)
			{
				objCert.setAttributeValue(258, newId);
				objCert.setAttributeValue(3, newLabel);
				logger.debug("ckaId e label changed.");

			}
			else
			{
				logger.debug("Non trovato certificato " + label);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.debug(" --> change ID and/or label " + label + " non performed: " + e.getMessage());
		}
	}

	/**
	 * Flag bit 1 forbids importing credentials; impCred checks it before touching the token.
	 */
	public boolean canImport()
	{
		if ((flags & 1) > 0)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Flag bit 2 forbids export for every alias. Otherwise a null alias means export is allowed in
	 * general; a named alias needs a private key whose CKA_SENSITIVE is false, and any lookup or
	 * read failure answers false.
	 */
	public boolean canExport(String alias)
	{
		logger.debug("canExport: alias=" + alias);
		if ((flags & 2) > 0)
		{
			return false;
		}
		logger.debug("canExport: alias null=" + alias);
		if (alias == null)
		{
			return true;
		}
		logger.debug("canExport: findObj =" + alias);
		try
		{
			PKCS11Object obj = findObject(alias, PKCS11_PRIVK);
			if (obj == null)
			{
				return false;
			}
			logger.debug("canExport: getbool ");
			// CKA_SENSITIVE
			boolean sensitive = obj.getBoolAttributeValue(259);
			logger.debug("canExport: sensitive= " + sensitive);
			if (sensitive)
				return false;
			logger.debug("canExport: return true ");
			return true;
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			return false;
		}
	}

	/**
	 * Flag 8 takes precedence over 0x10; e.g. flags 0x18 returns 0, 0x10 returns 1, neither
	 * returns 2.
	 */
	public int canUnblock()
	{
		if ((flags & 8) > 0)
		{
			return 0;
		}
		else if ((flags & 0x10) > 0)
		{
			return 1;
		}
		else
		{
			return 2;
		}
	}

	/**
	 * type 1 makes a signing-only pair, type 2 a decryption-only pair, any other value both. The
	 * private key is sensitive only for signing-only pairs unless flag 4 forces it for all. The
	 * templates' first CKA_ID is the alias bytes; after generation it is replaced by a unique ID
	 * derived from the modulus, and both keys are registered under alias as one group.
	 */
	public void genKeyPair(String alias, int type, int bits, int mode) throws CapiException
	{
		removeObjects(alias, mode);
		boolean sign = type != 2;
		boolean ciph = type != 1;
		Boolean sensitive = ciph ? Boolean.FALSE : Boolean.TRUE;
		if ((flags & 4) > 0)
		{

			sensitive = Boolean.TRUE;

		}

		Object[] PRVattrvalues = { Boolean.TRUE, Boolean.TRUE, sensitive, (ciph ? Boolean.TRUE : Boolean.FALSE), (sign ? Boolean.TRUE : Boolean.FALSE),
				(sign ? Boolean.TRUE : Boolean.FALSE), (ciph ? Boolean.TRUE : Boolean.FALSE), Util.getBytes(alias), alias };
		// CKA_TOKEN, CKA_PRIVATE, CKA_SENSITIVE, CKA_DECRYPT, CKA_SIGN, CKA_SIGN_RECOVER, CKA_UNWRAP, CKA_ID, CKA_LABEL
		int[] PRVattrtypes = { 1, 2, 259, 261, 264, 265, 263, 258, 3 };
		// CKA_TOKEN, CKA_PRIVATE, CKA_ENCRYPT, CKA_VERIFY, CKA_VERIFY_RECOVER, CKA_WRAP, CKA_ID,
		// CKA_MODULUS_BITS, CKA_PUBLIC_EXPONENT, CKA_LABEL
		int[] PUBattrtypes = { 1, 2, 260, 266, 267, 262, 258, 289, 290, 3 };
		// Flag 0x200 marks the public key CKA_PRIVATE for this instance only.
		boolean pubkPrivate = ckaprivate;
		if ((flags & 0x200) > 0)
		{
			pubkPrivate = true;
		}
		// The public exponent is fixed at 65537, and CKA_MODULUS_BITS asks for exactly bits.
		Object[] PUBattrvalues = { Boolean.TRUE, (pubkPrivate ? Boolean.TRUE : Boolean.FALSE), (ciph ? Boolean.TRUE : Boolean.FALSE), (sign ? Boolean.TRUE : Boolean.FALSE),
				(sign ? Boolean.TRUE : Boolean.FALSE), (ciph ? Boolean.TRUE : Boolean.FALSE), Util.getBytes(alias), new Integer(bits), new BigInteger("65537"), alias };

		try
		{
			logger.debug("generating keypair");


			PKCS11Object[] newobj = null;
			int bitLength = 0;
			int attempt = 0;
			boolean keyLengthKO = false;

			do
			{
				// Mechanism 0 is RSA key pair generation in PKCS#11; element 0 is the public key
				// and element 1 the private key, matching how they are registered below.
				newobj = session.generateKeyPair(0, null, PUBattrtypes, PUBattrvalues, PRVattrtypes, PRVattrvalues);
				bitLength = newobj[0].getBigIntegerAttributeValue(288).bitLength();
				// A modulus whose bit length differs from bits, e.g. 2047 for a 2048 request,
				// deletes both halves, found by their template ID and label, and retries, giving
				// up with 10031 after 5 attempts.
				if (bitLength == bits)
				{
					keyLengthKO = false;
					logger.debug("keypair length ok: " + bitLength + " bit");
				}
				else
				{
					keyLengthKO = true;
					logger.debug("keypair length ko: " + bitLength + " bit");
					internalDeletePkcs11Object(session, alias, PKCS11Object.PRIVATE_KEY);
					logger.debug("private key deleted");
					internalDeletePkcs11Object(session, alias, PKCS11Object.PUBLIC_KEY);
					logger.debug("public key deleted");
				}
				attempt++;
			}
			while ((keyLengthKO) && (attempt < 5));

			if (keyLengthKO)
			{
				throw new CapiException("keypair length error (" + bitLength + " <> " + bits + ")", 10031);
			}
			else
			{
				logger.debug("generated keypair");
			}
			BigInteger objmod = null;
			byte[] objid = null;
			try
			{
				BigInteger mod = newobj[0].getBigIntegerAttributeValue(288);
				objmod = mod;
				logger.debug("get modulus key pair");
				// If reading the modulus or setting the ID fails, the pair keeps the alias bytes
				// as CKA_ID and objid stays null.
				byte[] id = getUniqueID(hash(mod.toByteArray()));
				objid = id;
				newobj[0].setAttributeValue(258, id);
				newobj[1].setAttributeValue(258, id);
				logger.debug("set ID key pair");
			}
			catch (Exception e)
			{
				logger.debug(null, e);
				logger.debug("Unable to change the ID - go on anyway");
			}

			// The public key goes first so its returned alias, possibly with a ___n suffix, keys
			// the cached modulus; the private key then joins the same ID group.
			String aliasNew = addObject(newobj[0], alias, PKCS11_PUBK, objid);
			addObject(newobj[1], alias, PKCS11_PRIVK, objid);

			if ((flags & 0x80) != 0)
			{
				setObjectModule(aliasNew, objmod);
			}

		}
		catch (CapiException e)
		{
			logger.debug(null, e);
			throw e;
		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}
	}

	/**
	 * Destroys the first object with the given class, CKA_ID equal to the alias bytes and
	 * CKA_LABEL alias, which is a freshly generated key before its ID is rewritten; errors are
	 * printed, not thrown.
	 */
	private void internalDeletePkcs11Object(PKCS11Session session, String alias, Object pkcs11Object)
	{

		try
		{
			// CKA_CLASS, CKA_ID, CKA_LABEL
			int[] ai =
			{ 0, 258, 3 };
			Object[] aobj =
			{ pkcs11Object, Util.getBytes(alias), alias };
			session.findObjectsInit(ai, aobj);
			PKCS11Object obj = session.findObject();
			session.findObjectsFinal();
			if (obj != null)
				obj.destroy();
		}
		catch (Exception delEx)
		{
			delEx.printStackTrace();
		}

	}

	/**
	 * sk must be an RSAPrivateCrtKey, since all CRT components are written; only the private key
	 * is stored, with the same sign, decrypt and sensitive rules as genKeyPair. Returns the alias
	 * actually used, which carries a ___n suffix when mode 2 kept an existing entry.
	 */
	public String impCred(String alias, PrivateKey sk, int type, int mode) throws CapiException
	{
		if (!canImport())
			throw new CapiException("Cannot import", 11002);
		logger.debug("impcred " + alias);
		removeObjects(alias, mode);

		boolean sign = type != 2;
		boolean ciph = type != 1;

		logger.debug("impcred sign " + sign + " ciph " + ciph);
		Boolean sensitive = ciph ? Boolean.FALSE : Boolean.TRUE;
		if ((flags & 4) > 0)
		{
			sensitive = Boolean.TRUE;
		}

		byte[] id = getUniqueID(hash(((RSAPrivateKey) sk).getModulus().toByteArray()));
		logger.debug("impcred getUniqueID ");

		// CKA_CLASS, CKA_KEY_TYPE, CKA_TOKEN, CKA_PRIVATE, CKA_SENSITIVE, CKA_ID, CKA_LABEL, CKA_DECRYPT,
		// CKA_SIGN, CKA_SIGN_RECOVER, CKA_UNWRAP, CKA_MODULUS, CKA_PUBLIC_EXPONENT, CKA_PRIVATE_EXPONENT,
		// CKA_PRIME_1, CKA_PRIME_2, CKA_EXPONENT_1, CKA_EXPONENT_2, CKA_COEFFICIENT
		int[] PRVattrtypes = { 0, 256, 1, 2, 259, 258, 3, 261, 264, 265, 263, 288, 290, 291, 292, 293, 294, 295, 296 };
		Object[] PRVattrvalues = { PKCS11Object.PRIVATE_KEY, PKCS11Object.RSA, Boolean.TRUE, Boolean.TRUE, sensitive, id, alias, (ciph ? Boolean.TRUE : Boolean.FALSE),
				(sign ? Boolean.TRUE : Boolean.FALSE), (sign ? Boolean.TRUE : Boolean.FALSE), (ciph ? Boolean.TRUE : Boolean.FALSE), ((RSAPrivateCrtKey) sk).getModulus(),
				((RSAPrivateCrtKey) sk).getPublicExponent(), ((RSAPrivateCrtKey) sk).getPrivateExponent(), ((RSAPrivateCrtKey) sk).getPrimeP(), ((RSAPrivateCrtKey) sk).getPrimeQ(),
				((RSAPrivateCrtKey) sk).getPrimeExponentP(), ((RSAPrivateCrtKey) sk).getPrimeExponentQ(), ((RSAPrivateCrtKey) sk).getCrtCoefficient() };
		try
		{
			logger.debug("impcred creating object");
			PKCS11Object newobj = session.createObject(PRVattrtypes, PRVattrvalues);
			logger.debug("impcred created object");
			String aliasNew = addObject(newobj, alias, PKCS11_PRIVK, id);
			logger.debug("impcred addobj done ");
			if ((flags & 0x80) != 0)
			{
				setObjectModule(aliasNew, ((RSAPrivateKey) sk).getModulus());
			}
			return aliasNew;
		}
		catch (CapiException e)
		{
			logger.debug(null, e);
			throw e;
		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}
	}

	/**
	 * Builds the RSA public key from the public key object's modulus and exponent, or from the
	 * private key object when no public key is stored; with 0x80 the modulus is cached per group,
	 * and with 0x40 the exponent is not read. Token errors keep their converted code, other
	 * failures become 1003.
	 */
	public PublicKey getPublicKey(String alias) throws CapiException
	{
		logger.debug("getting public key...");
		PublicKey pk = null;
		PKCS11Object obj = findObject(alias, PKCS11_PUBK);
		if (obj == null)
		{
			logger.debug("public key not present, trying with private key");
			obj = findObject(alias, PKCS11_PRIVK);
		}
		if (obj == null)
		{
			logger.debug("private key not present");
			throw new CapiException("Object is not a credential", 10021);
		}
		BigInteger exp = null;
		BigInteger mod = null;
		try
		{
			logger.debug("getting BigInteger Modulus key...");
			if ((flags & 0x80) != 0)
			{
				mod = getObjectModule(alias);
				if (mod == null)
				{
					mod = obj.getBigIntegerAttributeValue(288);
					setObjectModule(alias, mod);
				}
			}
			else
			{
				mod = obj.getBigIntegerAttributeValue(288);
			}

			logger.debug("get BigInteger Modulus key");
			try
			{
				// 0x40: public exponent is assumed to be 65537
				if ((flags & 0x40) != 0)
				{
					exp = new BigInteger("65537");
				}
				else
				{
					exp = obj.getBigIntegerAttributeValue(290);
				}
				logger.debug("get BigInteger PublicExponent key " + exp);
			}
			catch (Exception e)
			{
				logger.debug("KO retrieving public exponent attribute");
				logger.debug(null, e);
				throw e;
			}
			// A modulus and exponent the key factory rejects end up as 1003 through the catch
			// below.
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(mod, exp);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			pk = kf.generatePublic(keySpec);

		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new CapiException("Internal error", 1003);
		}
		logger.debug("getPubKey OK");
		return pk;
	}

	/**
	 * Returns an Sellatec_PrivateKey bound to this token by alias, carrying the public modulus; no
	 * private key material is read.
	 */
	public PrivateKey getPrivateKey(String alias) throws CapiException
	{
		PKCS11Object obj = findObject(alias, PKCS11_PRIVK);
		if (obj == null)
			throw new CapiException("Object not found", 10021);
		Sellatec_PrivateKey ret = new Sellatec_PrivateKey(alias);
		ret.setCryptoDev(this);
		ret.setModulus(((RSAPublicKey) getPublicKey(alias)).getModulus());
		return ret;
	}

	/**
	 * Reads the private exponent in clear, so it only works for keys the token lets read; a
	 * refusal arrives as a PKCS11Exception and is converted. The result is a plain modulus and
	 * exponent key without CRT fields.
	 */
	public PrivateKey expCred(String alias) throws CapiException
	{
		RSAPrivateKey sk = null;
		PKCS11Object obj = findObject(alias, PKCS11_PRIVK);
		if (obj == null)
			throw new CapiException("Object not found", 10021);
		try
		{
			logger.debug("getting modulus");
			BigInteger mod = obj.getBigIntegerAttributeValue(288);
			logger.debug("get modulus");
			BigInteger exp = obj.getBigIntegerAttributeValue(291);
			logger.debug("get private exponent");
			RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(mod, exp);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			sk = (RSAPrivateKey) kf.generatePrivate(keySpec);
		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new CapiException("Internal error", 1003);
		}
		logger.debug("expCred OK");
		return sk;
	}

	public int getKeyLength(String alias) throws CapiException
	{
		return getKeyLength(getPublicKey(alias));
	}

	/**
	 * Rounds the modulus bit length up to a multiple of 256: e.g. 2047 gives (2047+255)/256*256 =
	 * 2048, 2048 stays 2048, 2049 gives 2304. Non-RSA keys fail the cast and become 10040.
	 */
	private int getKeyLength(PublicKey pk) throws CapiException
	{
		try
		{
			RSAPublicKey key = (RSAPublicKey) pk;
			int realLen = key.getModulus().bitLength();
			int len = (realLen + 0x00ff) / 0x0100 * 0x0100;
			logger.debug("getKeyLength value=" + realLen + " ->" + len);
			return len;
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new CapiException("Internal error", 10040);
		}
	}

	/**
	 * Asks mechanism 0 first, then mechanism 1, and reports the first one the slot returns, in
	 * whatever unit the library uses; if neither exists, RSA is treated as unsupported (11013).
	 */
	public int getMaxRSAKeyLength() throws CapiException
	{
		if (!isTokenInserted())
			throw new CapiException("Token not inserted", 10011);
		try
		{
			PKCS11MechanismInfo mech = tokenslot.getMechanismInfo(0);
			if (mech != null)
				return mech.maxKeySize();
			mech = tokenslot.getMechanismInfo(1);
			if (mech != null)
				return mech.maxKeySize();
		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}
		throw new CapiException("RSA not supported", 11013);
	}

	public int getMinRSAKeyLength() throws CapiException
	{
		if (!isTokenInserted())
			throw new CapiException("Token not inserted", 10011);

		try
		{
			PKCS11MechanismInfo mech = tokenslot.getMechanismInfo(0);
			if (mech != null)
				return mech.minKeySize();
			mech = tokenslot.getMechanismInfo(1);
			if (mech != null)
				return mech.minKeySize();
		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}
		throw new CapiException("RSA not supported", 11013);
	}

	/**
	 * Works only on a group whose type byte shares a bit with 0xc; its public key must equal the
	 * certificate's, and with enforceKeyUsage checkKeyUsage must accept the key usage from
	 * getKeyUsage against the certificate's bits. The certificate is stored with the private key's
	 * CKA_ID and mode 9, so an earlier certificate in the group is replaced and the keys are kept.
	 */
	public void instCert(String alias, Certificate c, boolean enforceKeyUsage, boolean ckapriv) throws CapiException
	{
		logger.debug("instCert alias=" + alias);
		PublicKey pk = null;
		if ((getObjectType(alias) & 0xc) > 0)
		{
			pk = getPublicKey(alias);
			logger.debug("instCert pk=" + pk);
			if (!c.getPublicKey().equals(pk))
				throw new CapiException("Public key not corresponding", 10033);
			logger.debug("instCert check keyusage");
			if (enforceKeyUsage && !checkKeyUsage(getKeyUsage(alias, true), c.getKeyUsageBits()))
			{
				throw new CapiException("Key usage not corresponding", 10037);
			}
			byte[] id = null;
			try
			{
				PKCS11Object obj = findObject(alias, PKCS11_PRIVK);
				logger.debug("instCert getting prvkey ID");
				id = obj.getByteArrayAttributeValue(258);
				logger.debug("instCert get prvkey ID");
			}
			catch (PKCS11Exception e)
			{
				logger.debug(null, e);
				throw e.toCapiException();
			}
			setCert(alias, c, 9, id, ckapriv);
			return;
		}
		throw new CapiException("Object not found", 10021);
	}

	/**
	 * mode 3 uses mechanism 3 (raw RSA in PKCS#11) and returns the output unchecked; any other
	 * mode uses mechanism 1 (PKCS#1 v1.5) and then opens the signature with the public key through
	 * the BC provider, failing with 3010 unless the result equals the input byte for byte. The
	 * output buffer is the rounded key length in bytes, e.g. 256 for a 2048-bit key.
	 */
	public byte[] doSign(byte[] digest, String alias, int mode) throws CapiException
	{
		logger.debug("doSign alias=" + alias);
		PKCS11Object privkey = findObject(alias, PKCS11_PRIVK);
		if (privkey == null)
			throw new CapiException("Object not found", 10021);
		try
		{
			PublicKey pk = getPublicKey(alias);
			int len = getKeyLength(pk) / 8;
			logger.debug("signing RSA LENGTH: in=" + digest.length + " out=" + len);
			byte[] signed = new byte[len];
			if (mode == 3)
			{
				session.signInit(3, null, privkey);
			}
			else
			{
				session.signInit(1, null, privkey);
			}
			session.sign(digest, 0, digest.length, signed, 0);
			logger.debug("sign OK");
			if (mode == 3)
			{
				return signed;
			}
			try
			{
				Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
				rsa.init(Cipher.DECRYPT_MODE, pk);
				byte[] res = rsa.doFinal(signed);
				if (!Util.equalsBlock(res, digest))
				{
					logger.debug("hash  : " + new String(Hex.encode(digest)));
					logger.debug("result: " + new String(Hex.encode(res)));
					throw new Exception("Invalid signature");
				}
			}

			catch (Exception e)
			{
				logger.debug(null, e);
				throw new CapiException("Invalid signature", 3010);
			}
			return signed;
		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}
		catch (CapiException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new CapiException("Internal error", 50050);
		}
	}

	/**
	 * mode 4 selects mechanism 3, others mechanism 1; the buffer is sized to the rounded key
	 * length and trimmed to the n bytes the token reports, e.g. a 2048-bit key decrypting a
	 * 32-byte secret gives a 256-byte buffer and a 32-byte result.
	 */
	public byte[] doDecrypt(byte[] digest, String alias, int mode) throws CapiException
	{
		logger.debug("doDecrypt alias=" + alias);
		PKCS11Object privkey = findObject(alias, PKCS11_PRIVK);
		if (privkey == null)
			throw new CapiException("Object not found", 10021);
		try
		{
			int len = getKeyLength(alias) / 8;
			logger.debug("LENGTH: in=" + digest.length + " out=" + len);
			byte[] signed = new byte[len];
			logger.debug("mode=" + mode);

			if (mode == 4)
			{
				session.decryptInit(3, null, privkey);
			}
			else
			{
				session.decryptInit(1, null, privkey);
			}
			int n = session.decrypt(digest, 0, digest.length, signed, 0);
			logger.debug("decrypted len=" + n);
			logger.debug("decrypt OK");
			byte[] result = new byte[n];
			System.arraycopy(signed, 0, result, 0, n);
			return result;
		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new CapiException("Internal error", 50050);
		}
	}

	/**
	 * Reads the limit from token info, through the time-limited cache when 0x80 is set.
	 */
	public int getMinPINLen() throws CapiException
	{
		if (!isTokenInserted())
			throw new CapiException("Token not inserted", 10011);

		try
		{
			if ((flags & 0x80) != 0)
			{
				PKCS11TokenInfo tinfo = getTokenInfo();
				logger.debug("get info from token");
				return tinfo.minPinLen();
			}
			else
			{
				return tokenslot.getTokenInfo().minPinLen();
			}
		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}
	}

	public int getMaxPINLen() throws CapiException
	{
		if (!isTokenInserted())
			throw new CapiException("Token not inserted", 10011);
		try
		{
			if ((flags & 0x80) != 0)
			{
				PKCS11TokenInfo tinfo = getTokenInfo();
				logger.debug("get info from token");
				return tinfo.maxPinLen();
			}
			else
			{
				return tokenslot.getTokenInfo().maxPinLen();
			}
		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}
	}

	/**
	 * Set by initializeLib and cleared by finalizeLib; getTokenSlot needs it.
	 */
	private PKCS11 pkcs11 = null;

	/**
	 * Resolved by getTokenSlot and reset to null there when slot or token info cannot be read.
	 */
	private PKCS11Slot tokenslot = null;

	/**
	 * Slot info refreshed by isTokenInserted when 0x80 is set and read by getLibInfo.
	 */
	private PKCS11SlotInfo tokenslotinfo = null;

	/**
	 * Token info cache, together with last_tokeninfo as its fetch time in milliseconds; only
	 * getTokenInfo uses them, and only under 0x80.
	 */
	private PKCS11TokenInfo tokeninfo = null;

	private long last_tokeninfo = 0l;

	/**
	 * Current session; null when none is open or the last open attempt failed.
	 */
	private PKCS11Session session = null;

	private String[] libInfo = null;

	private String library = null;

	/**
	 * -1 makes getTokenSlot call getFirstTokenSlot; a non-negative value must match a native slot
	 * ID.
	 */
	private int slot = -1;

	/**
	 * Behavior bits from initialization argument 2: 1 no import, 2 no export, 4 keys always
	 * sensitive, 8 and 0x10 unblock capability, 0x20 no login, 0x40 label as serial, fixed
	 * exponent and the alternate unblock, 0x80 caching, 0x100 label handling, 0x200 private public
	 * keys.
	 */
	private int flags = 0;

	/**
	 * Prefix for placeholder labels given to key groups while loading under 0x100; loadObjects
	 * recognizes them by this prefix and renames them.
	 */
	private byte[] dummyKeyLabel = { 122, 123, 124, 125, 126, 127 };

	/**
	 * Counter appended to that prefix; reset at the start of each loadObjects.
	 */
	private int dummyKeyCnt = 0;

	private static long lastPrintTM = 0;

	/**
	 * Static, so shared across instances and overwritten by each initializeLib.
	 */
	private static boolean ckaprivate = false;


	/**
	 * Alias to Sellatec_Object; null until a session has loaded objects, and every alias operation
	 * then fails with 10013.
	 */
	Hashtable objects = null;

	/**
	 * Hex CKA_ID to Sellatec_Object, for keys and credentials only.
	 */
	Hashtable objectsID = null;

	static final int PKCS11_ALL = -1;

	/**
	 * loadObjects compares CKA_CLASS values directly to these constants, so they follow the
	 * PKCS#11 class numbering: data 0, certificate 1, public key 2, private key 3, secret key 4.
	 */
	static final int PKCS11_DATA = 0;

	static final int PKCS11_CERT = 1;

	static final int PKCS11_PRIVK = 3;

	static final int PKCS11_PUBK = 2;

	static final int PKCS11_SECK = 4;

	/**
	 * With slot >= 0 it picks the slot whose native ID equals slot, failing with 10015 if a slot
	 * is not native and 10014 if none matches; otherwise it takes the first token slot. Without
	 * 0x80 it also reads slot and token info right away, so an unreadable slot resets tokenslot
	 * and fails here. A null result ends in 10011.
	 */
	private void getTokenSlot() throws CapiException
	{
		try
		{
			if (slot >= 0)
			{
				logger.debug("getting token in slot " + slot);
				PKCS11Slot[] slots = pkcs11.getSlotList(false);
				boolean slotFinded = false;
				for (PKCS11Slot currSlot : slots)
				{
					if (!(currSlot instanceof NativePKCS11Slot))
					{
						logger.error("Invalid slot object");
						throw new CapiException("Invalid slot object", 10015);
					}
					NativePKCS11Slot nativeSlot = (NativePKCS11Slot) currSlot;
					if (nativeSlot.getNativeID() == slot)
					{
						tokenslot = nativeSlot;
						slotFinded = true;
						break;
					}
				}
				if (!slotFinded)
				{
					logger.error("Invalid slot number");
					throw new CapiException("Invalid slot number", 10014);
				}
			}
			else
			{
				logger.debug("getting token in first available slot");
				tokenslot = pkcs11.getFirstTokenSlot();
			}
			if (tokenslot != null)
			{
				if ((flags & 0x80) != 0)
				{
					logger.debug("opt_get_info");
				}
				else
				{
					// The info reads happen whether or not debug logging is enabled; only the
					// logging depends on it.
					if (logger.isDebugEnabled())
					{
						logger.debug(tokenslot.getInfo().toString());
					}
					else
					{
						tokenslot.getInfo();
					}
					if (logger.isDebugEnabled())
					{
						logger.debug(tokenslot.getTokenInfo().toString());
					}
					else
					{
						tokenslot.getTokenInfo();
					}
				}
			}
			logger.debug("end get token slot");
		}
		catch (PKCS11Exception e)
		{
			tokenslot = null;
			logger.debug(null, e);
			throw e.toCapiException();
		}
		catch (CapiException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			tokenslot = null;
			logger.debug(null, e);
			throw new CapiException("Internal error", 10040);
		}
		if (tokenslot == null)
		{
			throw new CapiException("Token not inserted", 10011);
		}
	}

	/**
	 * Rebuilds both maps from a full scan of the session's objects. Data objects and secret keys
	 * become single-object entries keyed by label. Keys are grouped by hex CKA_ID in objectsID;
	 * certificates are held back until the scan ends so they can join a key group with the same ID
	 * or else stand alone. Finally each ID group is added to objects under its label, with
	 * insertObject resolving duplicate labels.
	 */
	private void loadObjects() throws CapiException
	{
		PKCS11Object obj = null;
		objects = new Hashtable();
		objectsID = new Hashtable();
		Vector certs = new Vector();
		dummyKeyCnt = 0;
		try
		{
			logger.debug("before findobjectsInit");
			session.findObjectsInit(null, null);
			logger.debug("after  findobjectsInit");
			int type;
			String label;
			while ((obj = session.findObject()) != null)
			{
				logger.debug("after obj=session.findobject");
				type = obj.getIntAttributeValue(0);
				logger.debug("after obj.getAttrVal CLASS=" + type);
				// Objects of any other class are ignored.
				if (type != PKCS11_CERT && type != PKCS11_DATA && type != PKCS11_PRIVK && type != PKCS11_PUBK && type != PKCS11_SECK)
					continue;
				// 0x100: objects carry no usable label
				if (type == PKCS11_SECK && (flags & 0x100) != 0)
				{
					logger.debug("skip SECRET_KEY CLASS " + type);
					continue;
				}
				// Deferring certificates means the key group exists before its certificate is
				// matched, whatever order the token returns objects in.
				if (type == PKCS11_CERT)
				{
					certs.addElement(obj);
					logger.debug("end   PKCS11_CERT    CLASS=" + type);
					continue;
				}
				label = null;
				if ((flags & 0x100) == 0)
				{
					label = obj.getStringAttributeValue(3);
					logger.debug("after obj.getAttrVal LABEL=" + label);
				}

				if (type == PKCS11_DATA || type == PKCS11_SECK)
				{
					if ((flags & 0x100) != 0)
					{
						label = obj.getStringAttributeValue(3);
						logger.debug("after obj.getAttrVal DATA-SECK LABEL=" + label);

					}
					Sellatec_Object temp = new Sellatec_Object(type, obj, null, label);
					insertObject(label, temp);
					logger.debug("end   PKCS11_DATA || SECK CLASS =" + type);

				}
				else
				{
					String id = new String(Hex.encode(obj.getByteArrayAttributeValue(258)));
					logger.debug("after obj.getAttrVal ID   =" + id);
					if (objectsID.containsKey(id))
					{
						Sellatec_Object temp = (Sellatec_Object) objectsID.get(id);
						if ((flags & 0x100) != 0)
						{
							label = temp.getLabel();
							logger.debug("after objsID.getLABEL=" + label);
						}
						temp.addObj(type, obj, label);
					}
					else
					{
						if ((flags & 0x100) != 0)
						{
							// Under 0x100 a new key group gets a placeholder label; a
							// certificate's label or, failing that, the first object's own label
							// replaces it later.
							dummyKeyCnt++;
							label = Util.newString(dummyKeyLabel) + "_" + dummyKeyCnt;
							logger.debug("after dummy PUBK-PRVK LABEL=" + label);
						}

						Sellatec_Object temp = new Sellatec_Object(type, obj, id, label);
						objectsID.put(id, temp);
					}
				}
			}
			session.findObjectsFinal();
			logger.debug("after obj=session.findobjectsfinal");

			Enumeration e = certs.elements();
			while (e.hasMoreElements())
			{
				obj = (PKCS11Object) e.nextElement();
				label = null;
				if ((flags & 0x100) != 0)
				{
					label = obj.getStringAttributeValue(3);
					logger.debug("after CERT.getAttrVal LABEL=" + label);
				}
				else
				{
					label = obj.getStringAttributeValue(3);
					logger.debug("after CERT.getAttrVal LABEL=" + label);
				}
				String id = new String(Hex.encode(obj.getByteArrayAttributeValue(258)));
				logger.debug("after CERT.getAttrVal ID   =" + id);
				if (objectsID.containsKey(id))
				{
					Sellatec_Object temp = (Sellatec_Object) objectsID.get(id);

					// Under 0x100 a matching certificate renames the group to the certificate's
					// label, replacing the placeholder.
					if ((flags & 0x100) != 0)
					{
						temp.rename(label);
						logger.debug("after objsID.getLABEL=" + label);
					}

					temp.addObj(PKCS11_CERT, obj, label);
					logger.debug("end CERT ID credential =" + id);
				}
				else
				{
					Sellatec_Object temp = new Sellatec_Object(PKCS11_CERT, obj, id, label);
					insertObject(label, temp);
					logger.debug("end CERT ID alone =" + id);
				}
			}

			Enumeration e1 = objectsID.elements();
			while (e1.hasMoreElements())
			{
				Sellatec_Object temp = (Sellatec_Object) e1.nextElement();
				if ((flags & 0x100) != 0)
				{
					label = temp.getLabel();
					logger.debug("objectsID LABEL=" + label);
					// A group still carrying a placeholder had no certificate to rename it, so it
					// takes the label of its first object.
					if (label.startsWith(Util.newString(dummyKeyLabel)))
					{
						Object[] objs = temp.getAllObjects();
						logger.debug("objectsID n.=" + objs.length);
						obj = (PKCS11Object) objs[0];
						label = obj.getStringAttributeValue(3);
						logger.debug("after obj.getAttrVal PUBK-PRVK LABEL=" + label);
						temp.rename(label);
					}
					insertObject(label, temp);
				}
				else
				{
					insertObject(temp.getLabel(), temp);
				}
			}
			logger.debug("after enumeration objectsid       ");
		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new CapiException("Internal error", 1003);
		}
	}

	/**
	 * Registers a just-created object in the maps and returns the alias it ended up under.
	 */
	private String addObject(PKCS11Object obj, String alias, int classtype) throws CapiException
	{
		return addObject(obj, alias, classtype, null);
	}

	/**
	 * Under 0x80 the caller's alias, classtype and id_obj are used instead of reading CKA_LABEL,
	 * CKA_CLASS and CKA_ID back from the token, so callers must pass an ID for non-data objects. A
	 * non-data object whose hex ID matches an existing group joins it, and the group's current map
	 * key is returned; e.g. a certificate for a group stored as "key___1" returns "key___1", not
	 * its own label.
	 */
	private String addObject(PKCS11Object obj, String alias, int classtype, byte[] id_obj) throws CapiException
	{
		if (objects == null)
			throw new CapiException("Session not opened", 10013);
		try
		{
			logger.debug("adding object ");
			String label = null;

			if ((flags & 0x80) != 0)
			{
				label = alias;
			}
			else
			{
				label = obj.getStringAttributeValue(3);
			}
			logger.debug("added  object LABEL ");

			int type = 0;
			if ((flags & 0x80) != 0)
			{
				type = classtype;
			}
			else
			{
				type = obj.getIntAttributeValue(0);
			}
			logger.debug("added  object CLASS ");

			if (type == PKCS11_DATA)
			{
				Sellatec_Object temp = new Sellatec_Object(type, obj, null, label);
				return insertObject(label, temp);

			}
			else
			{
				String id = null;
				if ((flags & 0x80) != 0)
				{
					id = new String(Hex.encode(id_obj));
				}
				else
				{
					id = new String(Hex.encode(obj.getByteArrayAttributeValue(258)));
				}
				logger.debug("added  object ID ");
				if (objectsID.containsKey(id))
				{
					Sellatec_Object temp = (Sellatec_Object) objectsID.get(id);


					temp.addObj(type, obj, label);
					// the label the group is stored under
					Enumeration en = objects.keys();
					while (en.hasMoreElements())
					{
						String key = (String) en.nextElement();
						if (objects.get(key) == temp)
							return key;
					}
					return label;
				}
				else
				{

					Sellatec_Object temp = new Sellatec_Object(type, obj, id, label);
					objectsID.put(id, temp);
					return insertObject(label, temp);
				}
			}
		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new CapiException("Internal error", 1003);
		}
	}

	/**
	 * Never overwrites an entry: a taken label gets "___1", "___2" and so on; e.g. with "key" and
	 * "key___1" present, the new entry goes to "key___2".
	 */
	private String insertObject(String label, Sellatec_Object obj) throws CapiException
	{
		if (!objects.containsKey(label))
		{
			objects.put(label, obj);
			return label;
		}
		else
		{
			int i = 1;
			String labelN = null;
			while (true)
			{
				labelN = label + "___" + i;
				if (!objects.containsKey(labelN))
				{
					break;
				}
				i++;
			}
			objects.put(labelN, obj);
			return labelN;
		}
	}

	/**
	 * mode 2 never deletes; mode 0 fails with 10024 if alias exists; any other mode destroys every
	 * token object in the group and drops it from both maps, except that mode 9 on a group whose
	 * type shares a bit with 0xc destroys only its certificate. A missing alias is a no-op in
	 * every mode.
	 */
	private void removeObjects(String alias, int mode) throws CapiException
	{
		if (objects == null)
			throw new CapiException("Session not opened", 10013);
		if (mode == 2)
			return;

		PKCS11Object obj = null;
		if (objects.containsKey(alias))
		{
			if (mode == 0)
			{
				throw new CapiException("Object already exist", 10024);
			}
			try
			{
				Sellatec_Object temp = (Sellatec_Object) objects.get(alias);
				byte type = temp.getType();
				if ((type & 0xc) > 0)
				{
					// mode 9: replace only the installed certificate
					if (mode == 9)
					{
						obj = (PKCS11Object) temp.removeCert();
						if (obj != null)
						{
							logger.debug("deleting installed cert. " + alias);
							obj.destroy();
							logger.debug("deleted already installed.");
						}
						return;
					}
					else
					{
						objectsID.remove(temp.getID());
					}
				}
				if ((type & 2) > 0)
				{
					objectsID.remove(temp.getID());
				}
				Object[] objs = temp.getAllObjects();
				logger.debug("deleting " + alias);
				for (int i = 0; i < objs.length; i++)
				{
					((PKCS11Object) objs[i]).destroy();
				}
				logger.debug("deleted " + alias);
				objects.remove(alias);
			}
			catch (PKCS11Exception e)
			{
				logger.debug(null, e);
				throw e.toCapiException();
			}
			catch (Exception e)
			{
				logger.debug(null, e);
				throw new CapiException("Internal error", 1003);
			}
		}
	}

	/**
	 * Only changes CKA_LABEL on the token; the public renameObject updates the maps.
	 */
	private void renameObject(PKCS11Object obj, String newLabel) throws CapiException
	{
		try
		{
			logger.debug("renaming " + newLabel);
			obj.setAttributeValue(3, newLabel);
			logger.debug("renamed  " + newLabel);
		}
		catch (PKCS11Exception e)
		{
			logger.debug(null, e);
			throw e.toCapiException();
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new CapiException("Internal error", 1003);
		}
	}

	/**
	 * Returns null for an unknown alias; for a known alias it returns the group's member for type,
	 * which may itself be null. Certificate, secret-key and any other lookups all use getData.
	 */
	private PKCS11Object findObject(String label, int type) throws CapiException
	{

		if (objects == null)
			throw new CapiException("Session not opened", 10013);
		if (objects.containsKey(label))
		{
			Sellatec_Object temp = (Sellatec_Object) objects.get(label);
			switch (type)
			{
				case PKCS11_CERT :
					return (PKCS11Object) temp.getData();
				case PKCS11_PRIVK :
					return (PKCS11Object) temp.getPrivateKey();
				case PKCS11_PUBK :
					return (PKCS11Object) temp.getPublicKey();
				case PKCS11_SECK :
					return (PKCS11Object) temp.getData();
				default :
					return (PKCS11Object) temp.getData();
			}
		}
		else
		{
			return null;
		}

	}

	/**
	 * Compatibility mode turns orig into its first 8 base64 characters; the collision test
	 * hex-encodes those characters because objectsID is keyed by the hex of stored CKA_ID bytes.
	 * On a collision orig is overwritten with random bytes and the ID recomputed until it is free.
	 * It returns the 8 ASCII bytes in compatibility mode, else orig itself.
	 */
	private byte[] getUniqueID(byte[] orig)
	{
		if (orig == null)
		{
			Random r = new Random();
			r.nextBytes(orig);
		}
		String id = null;
		if (mcccompatibilitymode)
		{
			id = Util.base64EncodeStr(orig).substring(0, 8);
		}
		else
		{
			id = new String(Hex.encode(orig));
		}

		while (objectsID.containsKey(mcccompatibilitymode ? new String(Hex.encode(id.getBytes())) : id))
		{
			logger.debug("getUniqueID: generating random");
			Random r = new Random();
			r.nextBytes(orig);
			if (mcccompatibilitymode)
			{
				id = Util.base64EncodeStr(orig).substring(0, 8);
			}
			else
			{
				id = new String(Hex.encode(orig));
			}
		}
		if (mcccompatibilitymode)
		{
			return id.getBytes();
		}
		else
		{
			return orig;
		}
	}

	/**
	 * Splits a packed version: major from the high byte, then the minor's tens digit and its units
	 * digit only when non-zero. E.g. 0x0214 (2, 20) gives "2.2", 0x020B (2, 11) gives "2.11",
	 * 0x0201 (2, 1) gives "2.0" then "1", i.e. "2.01".
	 */
	public String versionString(int i)
	{
		StringBuffer stringbuffer = new StringBuffer();
		int j = i >> 8;
		int k = i & 0xff;
		stringbuffer.append(j);
		stringbuffer.append(".");
		stringbuffer.append(k / 10);
		if (k % 10 != 0)
			stringbuffer.append(k % 10);
		return stringbuffer.toString();
	}

	/**
	 * Without 0x80 every call reads from the slot; with it, a cached value is reused inside the
	 * window, e.g. a call 3000 ms after the last fetch returns the buffer while one at 5000 ms
	 * fetches again.
	 */
	private PKCS11TokenInfo getTokenInfo() throws PKCS11Exception
	{
		logger.debug("getting info from token");
		if ((flags & 0x80) != 0)
		{
			// token info is cached for 4.5 seconds
			long slice = System.currentTimeMillis() - last_tokeninfo;
			if (tokeninfo == null || slice > 4500)
			{
				tokeninfo = tokenslot.getTokenInfo();
				last_tokeninfo = System.currentTimeMillis();
				return tokeninfo;
			}
			else
			{
				logger.debug("getting info from token buffer");
				return tokeninfo;
			}
		}
		else
		{
			return tokenslot.getTokenInfo();
		}
	}

	/**
	 * Unknown labels are ignored silently, as in setObjectCert; the cache lives in the group and
	 * is lost when the maps are rebuilt.
	 */
	private void setObjectModule(String label, BigInteger mod) throws CapiException
	{
		if (objects == null)
			throw new CapiException("Session not opened", 10013);
		if (objects.containsKey(label))
		{
			Sellatec_Object temp = (Sellatec_Object) objects.get(label);
			temp.setModule(mod);
		}
	}

	/**
	 * Returns null for an unknown alias or an uncached group; getPublicKey then reads the modulus
	 * from the token.
	 */
	private BigInteger getObjectModule(String label) throws CapiException
	{
		if (objects == null)
			throw new CapiException("Session not opened", 10013);
		if (objects.containsKey(label))
		{
			Sellatec_Object temp = (Sellatec_Object) objects.get(label);
			return temp.getModule();
		}
		else
		{
			return null;
		}
	}

	private void setObjectCert(String label, String cert) throws CapiException
	{
		if (objects == null)
			throw new CapiException("Session not opened", 10013);
		if (objects.containsKey(label))
		{
			Sellatec_Object temp = (Sellatec_Object) objects.get(label);
			temp.setB64Cert(cert);
		}
	}

	private String getObjectCert(String label) throws CapiException
	{
		if (objects == null)
			throw new CapiException("Session not opened", 10013);
		if (objects.containsKey(label))
		{
			Sellatec_Object temp = (Sellatec_Object) objects.get(label);
			return temp.getB64Cert();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Always logs in as security officer with raw PIN bytes through loginellips and loads no
	 * objects; unblockPIN relies on it under flag 0x40.
	 */
	public void openSessionEllips(byte[] pin) throws CapiException
	{
		boolean asSO = true;
		try
		{
			logger.debug("before closeAllSessions");
			tokenslot.closeAllSessions();
			logger.debug("before openSession");
			session = tokenslot.openSession(6, null, null);
			logger.debug("before login");
			session.loginellips(asSO, pin);
		}
		catch (PKCS11Exception e)
		{
			session = null;
			logger.debug(null, e);
			throw e.toCapiException(asSO);
		}
	}

	/**
	 * Signs the DER CertificationRequestInfo with SHA1withRSA through the Sellatec provider. The
	 * request then carries a second info object built from the same subject and key.
	 */
	public CertificationRequest generatePKCS10CertificationRequest(X500Name subject, PublicKey key,
			PrivateKey signingKey) throws Exception
	{
		if (subject == null)
			throw new IllegalArgumentException("subject must not be null");

		if (key == null)
			throw new IllegalArgumentException("public key must not be null");
		CertificationRequestInfo reqInfo = null;
		SubjectPublicKeyInfo spki = null;
		try
		{
			// key.getEncoded() must be an X.509 SubjectPublicKeyInfo encoding; any failure here
			// becomes IllegalArgumentException.
			spki = SubjectPublicKeyInfo.getInstance(key.getEncoded());

			reqInfo = new CertificationRequestInfo(subject, spki, null);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("can't encode public key");
		}
		// The signature engine comes from the provider SellatecSingleton returns, so signingKey
		// must be a key that provider accepts.
		Signature sig = Signature.getInstance("SHA1withRSA", SellatecSingleton.getSellatecProvider());
		sig.initSign(signingKey);
		try
		{
			sig.update(reqInfo.getEncoded("DER"));
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("exception encoding TBS cert request - " + e);
		}
		CertificationRequestInfo cri = new CertificationRequestInfo(subject, spki, null);
		CertificationRequest cr = new CertificationRequest(
				cri,
				new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, org.bouncycastle.asn1.DERNull.INSTANCE),
				new DERBitString(sig.sign()));
		return cr;
	}

	/**
	 * Builds a PKCS#10 request signed with SHA1 with RSA through the Sellatec provider and returns
	 * it PEM-encoded. Failures other than IllegalStateException are all reported as
	 * "NoSuchProviderException" with 1003.
	 */
	public String certReq(X500Name subject, PublicKey rsapk, PrivateKey rsask, String provname)
			throws CapiException
	{
		CertificationRequestInfo certReqInfo = null;
		CertificationRequest cReq = null;

		PKCS10CertificationRequest p10 = null;
		try
		{
			logger.debug("creating and signing certreq...");
			logger.debug("subject: " + subject.toString());

			try
			{
				PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(
						subject, rsapk);
				// The content signer is built on the same provider, so rsask must be a key that
				// provider accepts.
				p10 = requestBuilder.build(new JcaContentSignerBuilder("SHA1WithRSAEncryption")
						.setProvider( SellatecSingleton.getSellatecProvider())
						.build(rsask));
			}
			catch (Exception e)
			{
				throw e;
			}
			logger.debug("certRequest ok");
		}
		catch (IllegalStateException e)
		{
			logger.debug(null, e);
			throw new CapiException("IllegalStateException", 1003);
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new CapiException("NoSuchProviderException", 1003);
		}
		try
		{
			// Writes the request with BouncyCastle's PEMWriter and returns the text including its
			// header and footer lines.
			StringWriter strWriter = new StringWriter();
			PEMWriter pemWrt = new PEMWriter(strWriter);
			pemWrt.writeObject(p10);
			pemWrt.close();
			String temp = new String(strWriter.getBuffer());
			return temp;
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new CapiException("Exception saving PEM certificate Requet", 1003);
		}
	}

	/**
	 * Uses the public key and the key object getPrivateKey returns for alias, so a session with
	 * loaded objects is required.
	 */
	public String certReq(String alias, X500Name subject) throws CapiException
	{
		return certReq(subject, getPublicKey(alias), getPrivateKey(alias), "Sellatec");

	}

}
