/*
 * Implements a signing token whose keys and certificates live on a remote signature service rather
 * than on local hardware. initializeLib turns the argument array into server URLs and credentials,
 * fetches the certificate list from a forced server or from one of two servers, and fixes
 * selected_url for every later request. openSession trades the PIN for a temporary password held
 * in session_resp. doSign and verifiedSignarute copy that password into the shared identity before
 * each sign request. Most local-token operations throw code 1004, and key and certificate lookups
 * read only the cached certificate list.
 */
package it.sellatec.ellips.capi;
import it.sellatec.ellips.capi.core.Certificate;

import zalmeno.asb.gw.GwClient;

import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertListResponse;
import it.ralvanex.signservice.Certificato;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.signservice.TempPwdRequest;
import it.ralvanex.signservice.TempPwdResponse;
import it.sellatec.ellips.capi.http.ArubaTrustStore;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Random;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.util.encoders.Base64;

public class RemoteSignatureToken extends TokenSpi {

	public final static String TOKEN_RS = "RemoteSignatureToken";
	private final static int MAX_PIN_LENGHT = 100;
	private final static int MIN_PIN_LENGHT = 0;
	private final static int MAX_RSA_KEY_LENGTH = 2048;
	private final static int MIN_RSA_KEY_LENGTH = 768;
	private final static String SERIAL_NUMBER = "0";
	/**
	 * Lets isSessionOpen report true without any temporary password; set by openPublicSession and
	 * cleared by closeSession.
	 */
	private boolean public_session_open = false;
	private String app1_url="";
	private String app2_url="";
	/**
	 * Set from args[2] when given, otherwise to whichever server answered the certificate list;
	 * every later service call goes to this URL.
	 */
	private String selected_url="";
	private String user ;
	private String domain;
	private String password;
	private String cns_otp;
	private String delegated_user;
	private String delegated_domain;
	private String delegated_password;

	/**
	 * Used only to pick which of the two servers is tried first.
	 */
	Random rand = new Random();

	/**
	 * Static, so it is shared by all instances; setDefaultNetworkConfig and setProxyParams change
	 * it, and each initializeLib builds its UrlClient from whatever it holds at that moment.
	 */
	private static NetworkConfig netConf = new NetworkConfig();
	private UrlClient net_client=null;
	private GwClient client =null;
	/**
	 * Cached certificate list; it can stay null when initializeLib got no list, and then getCert
	 * and getPrivateKey return null and listObjects throws 10013.
	 */
	private CertListResponse cert_resp=null;
	private TempPwdResponse session_resp=null;
	private String[] auth_methods=null;
	/**
	 * One Auth object reused by every request; openSession and the sign methods overwrite its OTP
	 * field, so its content depends on the last call made.
	 */
	private Auth identity=null;

	/**
	 * Returns args[i], or null when the array is shorter than i+1, so trailing optional arguments
	 * may be left out; for example a length-7 array with i=8 gives null.
	 */
	private String argsResolver(String[] args, int i) {
		if (args.length >= (i + 1))
			if (args[i] == null)
				return null;
			else
				return  args[i];
		else
			return null;
	}

	@Override
	void initializeLib(String[] args) throws CapiException {
		initProviders(this);
		
		
		net_client=new UrlClient(netConf);
		
		// Argument layout: 0 first server URL, 1 second URL, 2 forced URL, 3 user, 4 domain, 5
		// password, 6 OTP, 7 to 9 delegated user, domain and password; only indexes 0, 1, 3, 4 and
		// 5 must be non-null.
		if (args == null || args.length < 6 || args[0] == null || args[1] == null || args[3] == null || args[4] == null || args[5] == null) {
			throw new CapiException("Wrong args", 1001);
		}

		try {
			app1_url = argsResolver(args,0);
			if (app1_url != null && !app1_url.trim().equals("")) {
				// The URL object is built only to validate the string and is then discarded; a
				// MalformedURLException becomes code 1002.
				new URL(app1_url);
				if (debug) Trace.print("App1 url: " + app1_url);
			}else{
				// This exception is caught by the generic catch below, so the caller sees "Cannot
				// Initialize Remote Token" followed by this message, still with code 1002.
				throw new CapiException("Not valid URL: \"" + args[0]+"\"",
						1002);
			}
		} catch (MalformedURLException e) {
			throw new CapiException("Not valid URL: \"" + args[0]+"\"",
					1002);
		} catch (Exception e) {
			throw new CapiException("Cannot Initialize Remote Token "+e.getMessage(), 1002);
		}
		try {
			// An empty or blank second URL is accepted and simply not validated.
			app2_url = argsResolver(args,1);
			if (app2_url != null && !app2_url.trim().equals("")) {
				new URL(app2_url);
				if (debug) Trace.print("App2 url: " + app2_url);
			}
		} catch (MalformedURLException e) {
			throw new CapiException("Not valid URL: \"" + args[1]+"\"",
					1002);
		} catch (Exception e) {
			throw new CapiException("Cannot Initialize Remote Token "+e.getMessage(), 1002);
		}
		try {
			selected_url = argsResolver(args,2);
			if (selected_url != null && !selected_url.trim().equals("")) {
				new URL(selected_url);
				if (debug) Trace.print("Forced url: " + selected_url);
			}
		} catch (MalformedURLException e) {
			throw new CapiException("Not valid URL: \"" + args[2]+"\"",
					1002);
		} catch (Exception e) {
			throw new CapiException("Cannot Initialize Remote Token "+e.getMessage(), 1002);
		}
		
		user  = argsResolver(args,3);
		domain  = argsResolver(args,4);
		password  = argsResolver(args,5);
		// The OTP is optional and only copied into identity when present.
		cns_otp = argsResolver(args,6);
		
		client	=  new GwClient(net_client, null, null,ArubaTrustStore.getTSRS(),false, true);
		
		delegated_user = argsResolver(args,7);
		delegated_domain = argsResolver(args,8);
		delegated_password = argsResolver(args,9);
		CertsListRequest creq = new CertsListRequest();
		identity = new Auth();
		identity.setDomain(domain);
		identity.setUser(user);
		if(cns_otp != null) {
			identity.setOtpPwd(cns_otp);
		}
		// The user's own password takes precedence; delegated credentials are used only when it is
		// null, and with neither one initialization fails with 1002.
		if(password != null) {
			identity.setUserPWD(password);
		}else if(delegated_password != null){
			identity.setDelegated_user(delegated_user);
			identity.setDelegated_domain(delegated_domain);
			identity.setDelegated_password(delegated_password);
		}else {
			throw new CapiException("Wrong Password", 1002);
		}
		creq.setIdentity(identity);
		// A forced URL gets a single attempt with no fallback to the other servers.
		if(selected_url!= null && !selected_url.trim().equals("")) {
			try {
				cert_resp =  client.certlistop(selected_url, creq);
				if(cert_resp == null) {
					throw new CapiException("Network Error", -2147483136);
				}
			} catch (CapiException e) {
				throw e;
			} catch (IOException e) {
				throw new CapiException("Network Error", -2147483136);
			} catch (Exception e) {
				throw new CapiException("Cannot Initialize Remote Token "+e.getMessage(), 1002);
			}

		} else if( rand.nextInt()%2!=0 && app2_url!= null && !app2_url.isEmpty()) {
			// randomly start from the second server to spread the load
			try {
				// The odd test holds for negative odd values too, since their remainder is -1. An
				// IOException here aborts at once, and only a null response falls back to the
				// first server.
				cert_resp =  client.certlistop(app2_url, creq);
			} catch (IOException e) {
				throw new CapiException("Network Error", -2147483136);
			} catch (Exception e) {
				throw new CapiException("Cannot Initialize Remote Token "+e.getMessage(), 1002);
			}
			if(cert_resp == null) {
				try {
					cert_resp =  client.certlistop(app1_url, creq);
					if(cert_resp != null) {
						selected_url = app1_url;
					}else {
						throw new CapiException("Network Error", -2147483136);
					}
				} catch (CapiException e) {
					throw e;
				} catch (IOException e) {
					throw new CapiException("Network Error", -2147483136);
				} catch (Exception e) {
					throw new CapiException("Cannot Initialize Remote Token "+e.getMessage(), 1002);
				}
			}else {
				selected_url = app2_url;
			}
		}
		else{
			// An IOException from app1 is only traced, so that app2 still gets a try. If both
			// servers fail, a network error is thrown.
			try {
				cert_resp =  client.certlistop(app1_url, creq);
			}catch (IOException e) {
				if (debug) Trace.print(e);
			} catch (Exception e) {
				throw new CapiException("Cannot Initialize Remote Token "+e.getMessage(), 1002);
			}
			// A null response with no exception also moves on to the second server.
			if(cert_resp == null) {
				if(app2_url != null) {
					try {
						cert_resp =  client.certlistop(app2_url, creq);
						if(cert_resp != null) {
							selected_url = app2_url;
						}else {
							throw new CapiException("Network Error", -2147483136);
						}
					} catch (CapiException e) {
						throw e;
					} catch (IOException e) {
						if (debug) Trace.print(e);
						throw new CapiException("Network Error", -2147483136);
					} catch (Exception e) {
						throw new CapiException("Cannot Initialize Remote Token "+e.getMessage(), 1002);
					}
				}

			}else {
				selected_url = app1_url;
			}


		}
		if(debug)Trace.print("Selezionato URL :"+selected_url );
		try {
			// An IOException here is only traced and leaves auth_methods null, so getAuth_methods
			// can return null after a successful initialization.
			auth_methods = client.auth_methods(selected_url, identity);
			for (String s:auth_methods) {
				if(debug)Trace.print("Method enable :"+s );
			}
		}catch (IOException e) {
			if (debug) Trace.print(e);
		} catch (Exception e) {
			throw new CapiException("Cannot Initialize Remote Token "+e.getMessage(), 1002);
		}
		
		// The certificate-list return code is checked only after the URL is chosen and the methods
		// queried: "0000" passes, "0002" maps to 2012, any other code to 2013, and a null response
		// skips the check.
		if(cert_resp!=null) {
			if(!cert_resp.getReturn_code().equals("0000"))
				if(cert_resp.getReturn_code().equals("0002")) {
					throw new CapiException("Invalid Password", 2012);
				}else {
					throw new CapiException("Invalid User", 2013);
				}
		}
	}

	@Override
	void initializeLib(String[] args, boolean tokenSoftSia) throws CapiException {
		if(debug) Trace.print("initializeLib() with tokenSoftSia parameter");
		// The tokenSoftSia flag has no effect; initialization is identical.
		initializeLib(args);
	}

	@Override
	void finalizeLib() {
		try {
			// Only local session state is cleared; no request is sent to the server, and any error
			// is traced.
			closeSession();
		} catch (CapiException ce) {
			if(debug) Trace.print("Error closing session: " + ce.getMessage());
		}
	}

	@Override
	String[] getLibInfo() {
		// Fixed nine-element description array; the entries do not depend on the configured
		// servers.
		String[] result = {"Remote Signature", "", "Ellips Remote Signature Token", "1.0", "Example Vendor", "", "Example Vendor", "", "Example Vendor"};
		return result;
	}

	@Override
	String getLibName() {
		return null;
	}

	@Override
	boolean isTokenInserted() throws CapiException {
		// There is no physical device, so the token always reports itself as present.
		return true;
	}

	@Override
	String getLabel() throws CapiException {
		throw new CapiException("Remote Signature doesn't support retrieving key's information", 1004);
	}

	@Override
	String getSerialNumber() throws CapiException {
		// Every instance reports the same serial number.
		return SERIAL_NUMBER;
	}


	@Override
	int getFreeSpace() throws CapiException {
		return -1;
	}

	@Override
	void changePIN(String currentPIN, String newPIN) throws CapiException {
		throw new CapiException("Remote Signature doesn't support PIN changing", 1004);
	}

	@Override
	void changePUK(String currentPUK, String newPUK) throws CapiException {
		throw new CapiException("Remote Signature doesn't support PUK changing", 1004);
	}

	@Override
	int getMaxRSAKeyLength() throws CapiException {
		return MAX_RSA_KEY_LENGTH;
	}

	@Override
	int getMinRSAKeyLength() throws CapiException {
		return MIN_RSA_KEY_LENGTH;
	}

	@Override
	void unblockPIN(String puk, String newPIN) throws CapiException {
		throw new CapiException("Remote Signature doesn't support unblocking", 1004);
	}

	@Override
	int getMaxPINLen() throws CapiException {
		return MAX_PIN_LENGHT;
	}

	@Override
	int getMinPINLen() throws CapiException {
		return MIN_PIN_LENGHT;
	}

	@Override
	void openSession(boolean needToSign, String pin) throws CapiException {
		if (!isSessionOpen()) {
			closeSession();
		}
		try {
			TempPwdRequest trcl=new TempPwdRequest();
			trcl.setIdentity(identity);
			// The PIN is written into the shared identity as the OTP, replacing any args[6] value,
			// and stays there until a sign call overwrites it with the temporary password.
			identity.setOtpPwd(pin);
			// The response is kept as session state; a status starting with "KO" gives 2001, while
			// isSessionOpen needs one starting with "OK".
			session_resp =  client.temppwd(selected_url, trcl);
			if(session_resp == null) {
				throw new CapiException("Network Error", -2147483136);
			}
			if(session_resp.getStatus().startsWith("KO")) {
				throw new CapiException("Invalid Password", 2001);
			}
		} catch (IOException e) {
			throw new CapiException("Network Error", -2147483136);
		}
	}

	@Override
	void openSession(boolean needToSign, String pin, int aId) throws CapiException {
		throw new CapiException("openSession not supported with slot information", 1004);
	}

	@Override
	void openSessionAuthPath(boolean needToSign) throws CapiException {
		throw new CapiException("authentication path not supported", 1004);
	}

	@Override
	void openPublicSession() throws CapiException {
		// A public session needs no server round trip.
		public_session_open = true;
	}

	@Override
	void closeSession() throws CapiException {
		if (debug) Trace.print("Closing session");
		session_resp=null;
		public_session_open = false;
	}

	@Override
	boolean isSessionOpen() throws CapiException {
		// Open when the temporary-password status starts with "OK" or when a public session was
		// opened.
		return  (session_resp!=null && session_resp.getStatus().startsWith("OK")) || public_session_open;
	}

	@Override
	byte[] getData(String id) throws CapiException {
		throw new CapiException("Remote Signature doesn't support exporting certificates", 1004);
	}

	@Override
	void setData(String id, byte[] data, int objClass) throws CapiException {
		throw new CapiException("Remote Signature doesn't support storing genric data", 1004);
	}

	@Override
	String getCert(String keyID) throws CapiException {
		// Linear search of the cached list by exact ID; returns the certificate content
		// Base64-encoded, or null when the ID is absent or no list was fetched.
		if(cert_resp !=null) {
			Certificato[] certs =  cert_resp.getCertlist();
			for (Certificato cert:certs) {
				if(cert.getId().equals(keyID)) {
					return  new String(Base64.encode(cert.getContent()));
				}
			}
		}
		return null;
	}

	@Override
	void setCert(String id, byte[] cert, int type, boolean isOverwrite) throws CapiException {   
		throw new CapiException("Remote Signature doesn't support setting certificates into the token", 1004);
	}

	@Override
	boolean canImport() {
		return false;
	}

	@Override
	boolean canExport(String aId) {
		return false;
	}
	@Override
	int canUnblock() {
		return 0;
	}

	@Override
	void genKeyPair(String aAlias, int aSize, int aKeyUsage, int aMechanism) throws CapiException {
		throw new CapiException("Remote Signature doesn't support generating key pair", 1004);
	}
	@Override
	String impCred(String aId, PrivateKey pk, int keyUsage, int keySpec) throws CapiException {
		throw new CapiException("Remote Signature doesn't support importing credentials", 1004);
	}
	@Override
	PrivateKey expCred(String aExpID) throws CapiException {
		throw new CapiException("Remote Signature doesn't support exporting a PrivateKey", 1004);
	}

	@Override
	PublicKey getPublicKey(String aID) throws CapiException {
		throw new CapiException("Remote Signature doesn't support retrieving public keys", 1004);
	}

	@Override
	PrivateKey getPrivateKey(String aID) throws CapiException {
		if(cert_resp !=null) {
			Certificato[] certs =  cert_resp.getCertlist();
			for (Certificato cert:certs) {
				if(cert.getId().equals(aID)) {
					// The returned key holds no key material, only the ID and a reference back to
					// this token.
					Sellatec_PrivateKey rpk = new Sellatec_PrivateKey(aID);
					rpk.setCryptoDev(this);
					return rpk;
				}
			}
		}
		return null;
	}
	@Override
	void instCert(String aID, Certificate aCert, boolean isUser, boolean isUpdate) throws CapiException {
		throw new CapiException("Remote Signature doesn't support installing certificates", 1004);
	}

	@Override
	int getKeyUsage(String aId, boolean useInternal) throws CapiException {
		throw new CapiException("Remote Signature doesn't support retrieving key's information", 1004);
	}

	@Override
	int getKeyLength(String aId) throws CapiException {
		throw new CapiException("Remote Signature doesn't support retrieving key's information", 1004);
	}

	@Override
	byte[] doSign(byte[] dataToBeSigned,  String keyID, int mechanism) throws CapiException {
		try {
			if (debug) Trace.print("mode:"+mechanism);
			if (debug) Trace.print("DigestInfo:"+new String(org.bouncycastle.util.encoders.Base64.encode(dataToBeSigned)));
			if (debug) Trace.print("alias:"+keyID);
			// dataToBeSigned must be a DER-encoded DigestInfo; only its raw digest bytes are sent,
			// and the algorithm identifier is not forwarded.
			ASN1Sequence asn1 = ASN1Sequence.getInstance(dataToBeSigned);
			DigestInfo digestInfo = new DigestInfo(asn1);
			if (debug) Trace.print("digest:"+new String(org.bouncycastle.util.encoders.Base64.encode(digestInfo.getDigest())));
			SignRequest srcl=new SignRequest();
			srcl.setIdentity(identity);
			// Checked after parsing, so malformed input fails before the missing-session error is
			// raised.
			if (session_resp == null) {
				throw new CapiException("Session not opened", 10013);
			}
			// Each request carries the temporary password from openSession in place of the PIN set
			// there.
			identity.setOtpPwd(session_resp.getTmppwd());
			srcl.setCertID(keyID);
			srcl.setDataToSign(digestInfo.getDigest());
			SignResponse resp = client.signop(selected_url,  srcl);

			if (debug) Trace.print("return_code"+resp.getReturn_code());
			// "0000" returns the signature, and "0004" is reported with the same code 2001 as a
			// rejected PIN. Any other code is an unknown error, and an IOException a network error.
			if(resp.getReturn_code().equals("0000")) {
				return resp.getSignData();
			}
			if(resp.getReturn_code().equals("0004")) {
				throw new CapiException("", 2001);
			}
		} catch (IOException e) {
			if(debug)Trace.print(e);
			throw new CapiException("Network Error", -2147483136);
		}
		// Reached for any return code other than "0000" and "0004".
		throw new CapiException("Unknown error", -2147483136);
	}

	@Override
	byte[] doDecrypt(byte[] encryptedData, String keyID, int modeToUse) throws CapiException {
		throw new CapiException("Remote Signature doesn't support the Decrypt functionality", 1004);
	}

	@Override
	String[] listObjects(String findString, byte objectType) throws CapiException {
		// Thrown whenever initializeLib left no certificate list, even though the message mentions
		// a session.
		if (cert_resp == null) {
			throw new CapiException("Session not opened", 10013);
		}

		try {
			// tmp is sized for the whole list and filled compactly, then trimmed: with 3
			// certificates of which 2 match, tmp is [a, b, null] and the result is [a, b]; an
			// empty list returns the zero-length tmp directly.
			String[] tmp = new String[cert_resp.getCertlist().length];
			if (cert_resp.getCertlist().length == 0)
				return tmp;



			Certificato[] certs;

			int i = 0;
			certs =  cert_resp.getCertlist();
			for (Certificato cert:certs) {
				String label = cert.getId();
				// getObjectType returns 2 for every ID, so this passes only when objectType has
				// bit 2 set (2 or 3 pass, 1 or 4 match nothing); a null findString matches every
				// label, otherwise a substring match is needed.
				if ((getObjectType(label)&objectType) != 0)
					if (null == findString || 0 <= label.indexOf(findString)) {
						tmp[i++] = label;            //matching has been found
					}
			}
			if (0 == i) {
				return new String[0];
			}

			String[] result = new String[i];
			for (int k = 0; k < i; ++k) {
				result[k] = tmp[k];
			}
			return result;

		} catch (Exception e) {
			if (debug) Trace.print(e);
			throw new CapiException(
					"Internal error", 10040);
		}
	}

	@Override
	void deleteObject(String id) throws CapiException {
		throw new CapiException("Remote Signature doesn't support storing objects", 1004);
	}

	@Override
	byte getObjectType(String id) throws CapiException {
		// Every object is reported as type 2, the type that exist passes to listObjects.
		return 2;
	}

	@Override
	String getObjectID(String aID) throws CapiException {
		return aID;
	}

	@Override
	int getObjectSize(String aId) throws CapiException {
		throw new CapiException("Remote Signature doesn't support storing objects", 1004);
	}
	@Override
	void renameObject(String oldName, String newName, int aObjClass) throws CapiException {
		throw new CapiException("Remote Signature doesn't support storing objects", 1004);
	}

	@Override
	void setCert(String aID, Certificate aCert, int aUsage, byte[] cdata, boolean overwrite) throws CapiException {}

	@Override
	void setCkaId(String alias, String pubkey, byte[] pairID) throws CapiException {}

	@Override
	boolean exist(String aID) throws CapiException {
		// Lists all type-2 objects with no filter, then needs an exact ID match, so a substring of
		// an ID is not enough.
		String[] aIDList = listObjects(null, (byte) 2);
		for (String s : aIDList) {
			if (aID.equals(s)) {
				return true;
			}
		}
		return false;
	}

	@Override 
	String generateID(String[] aArgs) {
		// Joins args[2] and args[3], the forced URL and the user in initializeLib's layout; a
		// missing entry is concatenated as the text "null", and an empty forced URL with user "u1"
		// gives "@u1".
		return argsResolver(aArgs,2) +"@"+  argsResolver(aArgs,3);
	}

	@Override
	void print(String aMsg) {
		if (debug) Trace.print(aMsg);
	}

	//****************************************************************************
	//****************************************************************************
	//TOKEN SPECIFIC
	
	public String[] getAuth_methods() {
		// Null until initializeLib queries the server, and it stays null if that query failed with
		// an IOException.
		return auth_methods;
	}

	/**
	 * Follows the same flow and return-code mapping as doSign, but sends dataToBeSigned as is,
	 * without DigestInfo parsing, and requests mechanism "P7M_SINFO".
	 */
	public byte[] verifiedSignarute(byte[] dataToBeSigned, String certFriendlyIO) throws CapiException{
		try {
			if (debug) Trace.print("signerinfo:"+new String(org.bouncycastle.util.encoders.Base64.encode(dataToBeSigned)));
			SignRequest srcl=new SignRequest();
			srcl.setIdentity(identity);
			if (session_resp == null) {
				throw new CapiException("Session not opened", 10013);
			}
			identity.setOtpPwd(session_resp.getTmppwd());
			srcl.setCertID(certFriendlyIO);
			srcl.setDataToSign(dataToBeSigned);
			srcl.setSignMech("P7M_SINFO");

			SignResponse resp = client.signop(selected_url,  srcl);
			if (debug) Trace.print("return_code"+resp.getReturn_code());
			if(resp.getReturn_code().equals("0000")) {
				return resp.getSignData();
			}
			if(resp.getReturn_code().equals("0004")) {
				throw new CapiException("", 2001);
			}
		} catch (IOException e) {
			if(debug)Trace.print(e);
			throw new CapiException("Network Error", -2147483136);
		}
		throw new CapiException("Unknown error", -2147483136);
	}

	public static void setDefaultNetworkConfig(NetworkConfig netConf) {
		// Replaces the shared config, which takes effect for initializeLib calls made afterwards.
		RemoteSignatureToken.netConf = netConf;
	}

	public  String getSelected_url() {
		return selected_url;
	}

	/**
	 * Changes the shared static NetworkConfig in place instead of replacing it, so it applies to
	 * whichever config setDefaultNetworkConfig last installed.
	 */
	public static void setProxyParams( String proxyserver, String proxyport, String type, String userProxy, String passwordProxy, String domainProxy,Boolean preferBasic) {
		netConf.setProxy(proxyserver);
		netConf.setProxyPort(proxyport);
		netConf.setUserProxy(userProxy);
		netConf.setPasswordProxy(passwordProxy);
		netConf.setPreferBasic(preferBasic);
	}
	
}
