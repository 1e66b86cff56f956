package it.sellatec.ellips.capi.rs;

import zalmeno.enroll.bean.GeneralNames;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;
import zalmeno.internal.asb.gw.GwClient;
import zalmeno.internal.asb.gw.GwClientI;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.RecoverySessionCredential;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.core.VerifiedSignatureToken;
import it.sellatec.ellips.capi.http.ArubaTrustStore;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.signservice.ApplicationAuth;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertListResponse;
import it.ralvanex.signservice.Certificato;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.signservice.TempPwdRequest;
import it.ralvanex.signservice.TempPwdResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

/**
 * Remote signature (cloud signature) token.
 */
@Deprecated
public class RemoteSignatureToken extends TokenSpi implements VerifiedSignatureToken {

	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	public static final String TOKEN_RS = "RemoteSignatureToken";

	// PIN and RSA key length limits reported by this token
	private static final int MAX_PIN_LENGHT = 100;
	/**
	 * A minimum of zero means an empty PIN passes the length limit.
	 */
	private static final int MIN_PIN_LENGHT = 0;
	private static final int MAX_RSA_KEY_LENGTH = 2048;
	private static final int MIN_RSA_KEY_LENGTH = 768;
	/* public session flag */
	private boolean public_session_open = false;
	/**
	 * Every instance reports this same serial number.
	 */
	private static final String SERIAL_NUMBER = "0";
	/* Array di parametri */
	private String app1_url = "";
	private String app2_url = "";
	private String selected_url = "";
	/* gli stessi valori passati in initializeLib */
	private String user, domain, password, cns_otp, delegated_user, delegated_domain, delegated_password, application_user, application_password;

	/**
	 * Shared by every instance; see setDefaultNetworkConfig.
	 */
	private static NetworkConfig netConf = HTTP.defaultConfig;
	private UrlClient net_client = null;
	private GwClientI client = null;
	private CertListResponse cert_resp = null;
	private TempPwdResponse session_resp = null;
	private String[] auth_methods = null;
	private Auth identity = null;
	private ApplicationAuth appidentity = null;
	private boolean enforce_mode = true;

	/** Initialize this object, prepare it to work as a token implementing this interface
	 */
	public RemoteSignatureToken() {
	}

	// Builds a token from already known credentials and a single certificate

	public RemoteSignatureToken(String user, String domain, String password, String cns_otp,
		String delegated_user, String delegated_domain, String delegated_password,
		String selected_url, byte[] cert, String alias, boolean enforce_mode,
		String applicationusername, String applicationpassword,
		String basicAuthUser, String basicAuthPwd) {
		this.user = user;
		this.domain = domain;
		this.password = password;
		this.cns_otp = cns_otp;
		this.delegated_user = delegated_user;
		this.delegated_domain = delegated_domain;
		this.delegated_password = delegated_password;
		this.selected_url = selected_url;
		this.enforce_mode = enforce_mode;
		this.application_user = applicationusername;
		this.application_password = applicationpassword;
		// Builds a one-entry certificate list locally with status "OK". getCert, getPrivateKey and
		// listObjects then work without a certlistop call. The application identity is not
		// attached here; openSession and doSign attach it.
		this.cert_resp = new CertListResponse();
		this.cert_resp.setStatus("OK");
		Certificato certl[] = new Certificato[1];
		Certificato c = new Certificato();
		c.setContent(cert);
		c.setId(alias);
		certl[0] = c;
		this.cert_resp.setCertlist(certl);

		identity = new Auth();
		identity.setDomain(domain);
		identity.setUser(user);
		if (cns_otp != null) {
			identity.setOtpPwd(cns_otp);
		}
		// Same precedence as in initializeLib, but no exception is thrown when neither password is
		// present.
		if (password != null && !password.equals("")) {
			identity.setUserPWD(password);
		} else if (delegated_password != null) {
			identity.setDelegated_user(delegated_user);
			identity.setDelegated_domain(delegated_domain);
			identity.setDelegated_password(delegated_password);
		}

		this.net_client = new UrlClient(netConf, logger);

		URLCredentials creds = null;
		if (!Util.isNullOrEmpty(basicAuthUser) && !Util.isNullOrEmpty(basicAuthPwd)) {
			creds = new URLCredentials(basicAuthUser, basicAuthPwd, null, null);
		}

		// selected_url is not validated as a URL here. It is used as given for every later call.
		client = GwClient.getInstance(net_client, logger, creds, ArubaTrustStore.getTSRS(domain), false, enforce_mode, user);
	}

	/** Return value in array position 'index' or null if invalid
	 */
	private String argsResolver(String args[], int index) {
		// args must be non-null. An index past the end returns null. For example, index 14 needs a
		// length of at least 15.
		if (args.length >= index + 1 && args[index] != null) {
			return args[index];
		} else {
			return null;
		}
	}

	/** Initialize the library and prepare it for normal operations.
	 * After this method is called all parameters are set and the authentication credentials are sent to
	 * the remote signature service to retrieve the certificate list.
	 * In case of a response code other than 0000 throws a CapiException.
	 * @param args Initial parameters:<br>
	 * args[0]: URLapp1
	 * args[1]: URLapp2<br>
	 * args[2]: forced URL<br>
	 * args[3]: user<br>
	 * args[4]: domain<br>
	 * args[5]: password (alternativo a delegated_user, delegated_domain, delegated_password)<br>
	 * args[6]: Otp Static (when using static authentication mode)<br>
	 * args[7]: delegated_user<br>
	 * args[8]: delegated_domain<br>
	 * args[9]: delegated_password<br>
	 * args[10]: authentication_mode where 'S' (default) means STRONG
	 * args[11]: application_user<br>
	 * args[12]: application_password<br>
	 * args[13]: basicAuthUser (basic authentication on TLS connection)<br>
	 * args[14]: basicAuthPassword (basic authentication on TLS connection)<br>
	 * @throws CapiException in case of a failed authentication or other errors.
	 */
	public void initializeLib(String args[]) throws CapiException {
		initProviders(this);

		// A new network client is built on each call from the current static configuration.
		this.net_client = new UrlClient(netConf, logger);

		// Indexes 0, 1, 3 and 4 must be non-null. Also either the password (index 5) or all three
		// delegated values (7, 8, 9) must be non-null.
		if ((args == null) || (args.length < 5) || //minimum number of arguments != null
			(args[0] == null) || (args[1] == null) || (args[3] == null) || (args[4] == null) || //not null arguments
			((argsResolver(args, 5) == null) && ((argsResolver(args, 7) == null) || (argsResolver(args, 8) == null) || (argsResolver(args, 9) == null)))) //either the password (args[5]) or the delegated credentials (args[7,8,9]) are provided
		{
			throw new CapiException("Wrong args", 1001);
		}

		try {
			this.app1_url = argsResolver(args, 0);
			// app1 is mandatory, and a blank value is rejected with 1002. The URL object is built
			// only to check syntax and is then discarded.
			if (app1_url == null || app1_url.trim().equals("")) {
				throw new CapiException("Not valid URL: \"" + app1_url + "\"", 1002);
			}
			new URL(app1_url);

			logger.debug("App1 url: " + app1_url);
		} catch (MalformedURLException malformedURLException) {
			throw new CapiException("Not valid URL: \"" + app1_url + "\"", 1002);
		}

		try {
			this.app2_url = argsResolver(args, 1);
			// app2 is optional. Null or blank skips validation, but a malformed non-blank value is
			// rejected with 1002.
			if (app2_url != null && !app2_url.trim().equals("")) {
				new URL(app2_url);
				logger.debug("App2 url: " + app2_url);
			}
		} catch (MalformedURLException malformedURLException) {
			throw new CapiException("Not valid URL: \"" + app2_url + "\"", 1002);
		}

		try {
			this.selected_url = argsResolver(args, 2);
			if (selected_url != null && !selected_url.trim().equals("")) {
				new URL(selected_url);
				logger.debug("Forced url: " + selected_url);
			}
		} catch (MalformedURLException malformedURLException) {
			throw new CapiException("Not valid URL: \"" + args[2] + "\"", 1002);
		}

		this.user = argsResolver(args, 3);
		this.domain = argsResolver(args, 4);
		this.password = argsResolver(args, 5);
		this.cns_otp = argsResolver(args, 6); // static otp

		// enforce_mode is true only when args[10] is absent or exactly "S". Any other value,
		// including "s", turns it off.
		this.enforce_mode = (argsResolver(args, 10) == null) || (argsResolver(args, 10).equals("S"));

		// args[13] args[14] -> basic authentication

		String basicAuthUser = argsResolver(args, 13);
		String basicAuthPwd = argsResolver(args, 14);

		URLCredentials creds = null;
		if (!Util.isNullOrEmpty(basicAuthUser) && !Util.isNullOrEmpty(basicAuthPwd)) {
			creds = new URLCredentials(basicAuthUser, basicAuthPwd, null, null);
		}

		// domain and user must already be read from args here. The trust store is looked up by
		// domain, and the user is passed to the gateway client.
		this.client = GwClient.getInstance(net_client, logger, creds, ArubaTrustStore.getTSRS(domain), false, enforce_mode, this.user);

		this.delegated_user = argsResolver(args, 7);
		this.delegated_domain = argsResolver(args, 8);
		this.delegated_password = argsResolver(args, 9);
		this.application_user = argsResolver(args, 11);
		this.application_password = argsResolver(args, 12);

		CertsListRequest req = new CertsListRequest();
		identity = new Auth();
		identity.setDomain(domain);
		identity.setUser(user);
		if (cns_otp != null) {
			identity.setOtpPwd(cns_otp);
		}
		// A non-empty password takes precedence over the delegated credentials. An empty password
		// with a null delegated password passes the earlier check but fails here.
		if (password != null && !password.equals("")) {
			identity.setUserPWD(password);
		} else if (delegated_password != null) {
			identity.setDelegated_user(delegated_user);
			identity.setDelegated_domain(delegated_domain);
			identity.setDelegated_password(delegated_password);
		} else {
			throw new CapiException("Wrong Password", 1002);
		}
		// The application identity is attached only when both the application user and password
		// are non-empty.
		if (application_user != null && !"".equals(application_user) && application_password != null && !"".equals(application_password)) {
			appidentity = new ApplicationAuth();
			appidentity.setApplicationuser(application_user);
			appidentity.setApplicationpassword(application_password);
			identity.setAppidentity(appidentity);
		}
		req.setIdentity(identity);

		// A forced URL (args[2]) overrides app1 and app2. A null response or an IOException from
		// it is thrown as a network error, with no fallback.
		if (selected_url != null && !selected_url.trim().equals("")) {
			try {
				cert_resp = client.certlistop(selected_url, req);
				if (cert_resp == null) {
					throw new CapiException("Network Error", -2147483136);
				}
			} catch (IOException ex) {
				throw new CapiException("Network Error", -2147483136);
			}
		} else if ((System.currentTimeMillis() % 2 == 0) || app2_url == null || app2_url.trim().equals("")) {
			try {
				// An IOException from app1 is only logged here. It leaves cert_resp null so the
				// app2 retry below runs.
				cert_resp = client.certlistop(app1_url, req);
			} catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
			}
			// if no response and a second endpoint exists, retry the request
			if (cert_resp == null) {
				if (app2_url != null) {
					try {
						cert_resp = client.certlistop(app2_url, req);
						if (cert_resp == null) {
							throw new CapiException("Network Error", -2147483136);
						}
						// selected_url records the endpoint that answered. auth_methods, temppwd
						// and every signop call later go to it.
						selected_url = app2_url;
					} catch (IOException ex) {
						logger.error(ex.getMessage(), ex);
					}
				}
				if (cert_resp == null) {
					throw new CapiException("Network Error", -2147483136);
				}
			} else {
				selected_url = app1_url;
			}
		} else {
			// Here an IOException from app2 is only logged. It or a null response from app2
			// falls back to app1.
			try {
				cert_resp = client.certlistop(app2_url, req);
			} catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
			}
			if (cert_resp == null) {
				try {
					cert_resp = client.certlistop(app1_url, req);
					if (cert_resp == null) {
						throw new CapiException("Network Error", -2147483136);
					}
					selected_url = app1_url;
				} catch (IOException ex) {
					throw new CapiException("Network Error", -2147483136);
				}
			} else {
				selected_url = app2_url;
			}
		}
		logger.debug("Selezionato URL :" + selected_url);

		try {
			// Failing to read the authentication methods only logs the error. auth_methods then
			// stays null, and getAuth_methods returns null.
			auth_methods = client.auth_methods(selected_url, identity);
			if (auth_methods != null) {
				for (String s : auth_methods) {
					logger.debug("Method enable :" + s);
				}
			}
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
		}
		// Return code "0000" is success and "0025" becomes 2030. Every other code becomes 2012.
		// When cert_resp is null, no exception is raised here.
		if (cert_resp != null && !cert_resp.getReturn_code().equals("0000")) {
			if (cert_resp.getReturn_code().equals("0025")) //PIN_TEMP_SUSPENDED_ERR
			{
				throw new CapiException("User Temporary Suspended", 2030);
			}
			throw new CapiException("Invalid Credentials", 2012);
		}
	}

	/** Same as initializeLib(String[]); tokenSoftSia is ignored.
	 * @throws CapiException in case of a failed authentication or other errors.
	 */
	@Override
	public void initializeLib(String args[], boolean tokenSoftSia) throws CapiException {
		logger.debug("initializeLib() with tokenSoftSia parameter");
		initializeLib(args);
	}

	@Override
	public void finalizeLib() {
		// Closing only clears local state, and any error from it is logged and swallowed.
		try {
			closeSession();
		} catch (CapiException ex) {
			logger.debug("Error closing session: " + ex.getMessage());
		}
	}

	@Override
	public String[] getLibInfo() {
		String token_type = "Remote Signature";
		String lib_name = "";
		String libdescription = "Ellips Remote Signature Token";
		String libversion = "1.0";
		String manufacturerid = "Sellatec S.p.A.";
		String slotdescription = "";
		String manufacturerslot = "Sellatec S.p.A.";
		String model = "";
		String manufacturer = "Sellatec S.p.A.";

		// Callers read these values by position, so the order of the array must be kept.
		return new String[]{token_type, lib_name, libdescription, libversion, manufacturerid, slotdescription, manufacturerslot, model, manufacturer};
	}

	@Override
	public String getLibName() {
		return null;
	}

	@Override
	public boolean isTokenInserted() throws CapiException {
		return true;
	}

	@Override
	public String getLabel() throws CapiException {
		throw new CapiException("Remote Signature doesn't support retrieving key's information", 1004);
	}

	@Override
	public String getSerialNumber() throws CapiException {
		return SERIAL_NUMBER;
	}

	@Override
	public int getFreeSpace() throws CapiException {
		return -1;
	}

	@Override
	public void changePIN(String oldPIN, String newPIN) throws CapiException {
		throw new CapiException("Remote Signature doesn't support PIN changing", 1004);
	}

	@Override
	public void changePUK(String oldPUK, String newPUK) throws CapiException {
		throw new CapiException("Remote Signature doesn't support PUK changing", 1004);
	}

	@Override
	public int getMaxRSAKeyLength() throws CapiException {
		return MAX_RSA_KEY_LENGTH;
	}

	@Override
	public int getMinRSAKeyLength() throws CapiException {
		return MIN_RSA_KEY_LENGTH;
	}

	@Override
	public void unblockPIN(String PUK, String newPIN) throws CapiException {
		throw new CapiException("Remote Signature doesn't support unblocking", 1004);
	}

	/** Return the maximum length (in bytes) for the PIN/PUK
	 */
	@Override
	public int getMaxPINLen() throws CapiException {
		return MAX_PIN_LENGHT;
	}

	/** Return the minimum length (in bytes) for the PIN/PUK
	 */
	@Override
	public int getMinPINLen() throws CapiException {
		return MIN_PIN_LENGHT;
	}

	/** Open a transient session with the provided PIN
	 * @throws CapiException in case of a failed authentication or other errors.
	 * @param asSO true means log-in as administrator, false as normal user.
	 * @param pin the PIN to be used for authentication - will be used as OTP at runtime
	 */
	@Override
	public void openSession(boolean asSO, String pin) throws CapiException {

		// A response that does not mark an open session is discarded before requesting a new
		// temporary password.
		if (!isSessionOpen()) {
			session_resp = null;
		}
		try {
			TempPwdRequest req = new TempPwdRequest();

			if (application_user != null && !"".equals(application_user) && application_password != null && !"".equals(application_password)) {
				appidentity = new ApplicationAuth();
				appidentity.setApplicationuser(application_user);
				appidentity.setApplicationpassword(application_password);
				identity.setAppidentity(appidentity);
			}

			// The PIN replaces any static OTP on the shared identity. doSign later overwrites it
			// with the temporary password.
			identity.setOtpPwd(pin);
			req.setIdentity(identity);
			session_resp = client.temppwd(selected_url, req);

			if (session_resp == null) {
				throw new CapiException("Network Error", -2147483136);
			}
			// "KO-2", "KO-3" and "KO-1" are tested before the bare "KO" prefix. Any status without
			// a "KO" prefix is accepted, but only an "OK" prefix makes isSessionOpen true.
			if (session_resp.getStatus().startsWith("KO-2")) //invalid password
			{
				throw new CapiException("Invalid Credentials", 2012);
			} else if (session_resp.getStatus().startsWith("KO-3")) //invalid OTP
			{
				throw new CapiException("Invalid Otp", 2014);
			} else if (session_resp.getStatus().startsWith("KO-1"))
			{
				throw new CapiException("Invalid Credentials", 2012);
			} else if (session_resp.getStatus().startsWith("KO")) //any other error from the server
			{
				throw new CapiException("Errore interno :" + session_resp.getStatus(), 1003);
			}
		} catch (IOException ex) {
			throw new CapiException("Network Error", -2147483136);
		}
	}

	/** Not supported by this token
	 * @throws CapiException always.
	 */
	@Override
	public void openSession(boolean asSO, String pin, int idSlot) throws CapiException {
		throw new CapiException("openSession not supported with slot information", 1004);
	}

	/** Not supported by this token
	 * @throws CapiException always.
	 */
	@Override
	public void openSessionAuthPath(boolean asSO) throws CapiException {
		throw new CapiException("authentication path not supported", 1004);
	}

	/** Mark a public session as open
	 */
	@Override
	public void openPublicSession() throws CapiException {
		this.public_session_open = true;
	}

	/** Close the current session
	 */
	@Override
	public void closeSession() throws CapiException {
		logger.debug("Closing session");
		session_resp = null;

		this.public_session_open = false;
	}

	/** isSessionOpen - Checks whether or not a session is open
	 */
	@Override
	public boolean isSessionOpen() throws CapiException {
		// A session counts as open with an "OK" temporary-password response or after
		// openPublicSession or overrideSessionPin.
		return ((session_resp != null) && session_resp.getStatus().startsWith("OK")) || this.public_session_open;
	}

	/** Not supported by this token
	 * @throws CapiException always.
	 */
	@Override
	public byte[] getData(String label) throws CapiException {
		throw new CapiException("Remote Signature doesn't support exporting certificates", 1004);
	}

	/** Not supported by this token
	 * @throws CapiException always.
	 */
	@Override
	public void setData(String label, byte[] data, int mode) throws CapiException {
		throw new CapiException("Remote Signature doesn't support storing genric data", 1004);
	}

	/** Export the certificate with a given label.
	 * @return the Base64 encoded certificate (without header/footers), or null if not found.
	 */
	@Override
	public String getCert(String label) throws CapiException {
		// Looks up the certificate by exact id. Returns null when no list has been loaded or no id
		// matches.
		if (cert_resp != null) {
			for (Certificato cert : cert_resp.getCertlist()) {
				if (cert.getId().equals(label)) {
					return new String(Base64.encode(cert.getContent()));
				}
			}
		}
		return null;
	}

	/** Not supported by this token
	 * @throws CapiException always.
	 */
	@Override
	public void setCert(String label, byte[] cert, int certPolicy, boolean ckapriv) throws CapiException {
		throw new CapiException("Remote Signature doesn't support setting certificates into the token", 1004);
	}

	@Override
	public String installCertificate(Certificate cert) throws CapiException {
		throw new CapiException("Remote Signature doesn't support setting certificates into the token", 1004);
	}

	/** Check if the configured token supports import of data
	 */
	@Override
	public boolean canImport() {
		return false;
	}

	/** Check if the configured token supports export of data for an arbitrary 'certificate' label.
	 * This method can be called before attempting to export the data.
	 * @param certificate the label of the certificate that is meant to be exported.
	 */
	@Override
	public boolean canExport(String certificate) {
		return false;
	}

	/** Check if the configured token has the ability of unblocking PINs
	 * @return 0: this token doesn't support unblocking at all
	 */
	@Override
	public int canUnblock() {
		return 0;
	}

	@Override
	public void genKeyPair(String label, int keyLength, int keyUsage, int keyPolicy) throws CapiException {
		throw new CapiException("Remote Signature doesn't support generating key pair", 1004);
	}

	@Override
	public void genKeyPair(String label, KeyAlgo keyAlgo, int keyLength, int keyUsage, int keyPolicy) throws CapiException {
		throw new CapiException("Remote Signature doesn't support generating key pair", 1004);
	}

	@Override
	public String impCred(String label, PrivateKey sk, int keyUsage, int keyPolicy) throws CapiException {
		throw new CapiException("Remote Signature doesn't support importing credentials", 1004);
	}

	@Override
	public java.security.PrivateKey expCred(String label) throws CapiException {
		throw new CapiException("Remote Signature doesn't support exporting a PrivateKey", 1004);
	}

	@Override
	public java.security.PublicKey getPublicKey(String label) throws CapiException {
		throw new CapiException("Remote Signature doesn't support retrieving public keys", 1004);
	}

	@Override
	public PrivateKey getPrivateKey(String label) throws CapiException {
		// Returns a handle bound to this token, not key material. The public part comes from the
		// stored certificate and is cast to RSAPublicKey, so the certificate must hold an RSA key.
		if (cert_resp != null) {
			for (Certificato cert : cert_resp.getCertlist()) {
				if (cert.getId().equals(label)) {
					Sellatec_PrivateKey ret = new Sellatec_PrivateKey(label);
					// Round trip through getCert: its Base64 text is decoded back to the DER
					// bytes.
					Certificate certf = new Certificate(Base64.decode(getCert(label)));
					ret.setPublicInfo((RSAPublicKey) certf.getInternalCert().getPublicKey());
					ret.setCryptoDev(this);
					return ret;
				}
			}
		}
		return null;
	}

	@Override
	public void instCert(String label, Certificate cert, boolean ca, boolean ckapriv) throws CapiException {
		throw new CapiException("Remote Signature doesn't support installing certificates", 1004);
	}

	@Override
	public int getKeyUsage(String label, boolean selectedKeyUsage) throws CapiException {
		throw new CapiException("Remote Signature doesn't support retrieving key's information", 1004);
	}

	@Override
	public int getKeyLength(String label) throws CapiException {
		throw new CapiException("Remote Signature doesn't support retrieving key's information", 1004);
	}

	/** Sign the DigestInfo received from Ellips with the remote service
	 * @throws CapiException in case of a failed authentication or other errors.
	 */
	@Override
	public byte[] doSign(byte[] data, String label, int hashmode) throws CapiException {
		try {
			logger.debug("mode:" + hashmode);
			logger.debug("DigestInfo:" + new String(Base64.encode(data)));
			logger.debug("alias:" + label);

			// data must be a DER DigestInfo. Only its digest bytes are sent; the algorithm
			// identifier is dropped and hashmode is only logged.
			ASN1Sequence seq = ASN1Sequence.getInstance(data);
			DigestInfo dinfo = new DigestInfo(seq);

			logger.debug("digest:" + new String(Base64.encode(dinfo.getDigest())));

			SignRequest req = new SignRequest();
			if (application_user != null && !"".equals(application_user) && application_password != null && !"".equals(application_password)) {
				appidentity = new ApplicationAuth();
				appidentity.setApplicationuser(application_user);
				appidentity.setApplicationpassword(application_password);
				identity.setAppidentity(appidentity);
			}

			// Requires a prior openSession or overrideSessionPin, since the temporary password is
			// read from session_resp.
			if (session_resp == null) {
				throw new CapiException("Session not opened", 10013);
			}
			identity.setOtpPwd(session_resp.getTmppwd());
			req.setIdentity(identity);
			req.setCertID(label);
			req.setDataToSign(dinfo.getDigest());
			SignResponse resp = client.signop(selected_url, req);
			logger.debug("return_code" + resp.getReturn_code());
			// With a non-empty middleware info URL, codes 0002, 0025 and 0003 map to errors.
			// Otherwise only 0003 does. Any unmapped code is an unknown error.
			if (client.getInfoMiddlewareUrl() != null && !"".equals(client.getInfoMiddlewareUrl())) {
				if (resp.getReturn_code().equals("0000")) {
					return resp.getSignData();
				} else if (resp.getReturn_code().equals("0002")) {
					throw new CapiError("Invalid Credentials", 2012);
				} else if (resp.getReturn_code().equals("0025")) {
					throw new CapiError("User Temporary Suspended", 2030);
				} else if (resp.getReturn_code().equals("0003")) {
					throw new CapiError("Invalid OTP", 2014);
				}
				throw new CapiException("Unknown error", -2147483136);
			}
			if (resp.getReturn_code().equals("0000")) {
				return resp.getSignData();
			} else if (resp.getReturn_code().equals("0003")) {
				throw new CapiError("Invalid OTP", 2014);
			}
			throw new CapiException("Unknown error", -2147483136);
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiError("Connection errors", 91002);
		}
	}

	/** Not supported by this token
	 * @throws CapiException always.
	 */
	@Override
	public byte[] doDecrypt(byte[] dataEncrypted, String label, int mode) throws CapiException {
		throw new CapiException("Remote Signature doesn't support the Decrypt functionality", 1004);
	}

	/** Return a list of objects in the token containing a given String expression. Use null to retrieve a list with all objects
	 * @throws CapiException in case of a failed authentication or other errors.
	 * @param expression the expression to be searched for, if null retrieve all
	 * @param type the type of the labels being searched (T_KEY, T_CERTIFICATE, T_DATA, T_ALL).
	 */
	@Override
	public String[] listObjects(String expression, byte type) throws CapiException {
		// Without a loaded certificate list this throws 10013 rather than returning an empty
		// array.
		if (cert_resp == null) {
			throw new CapiException("Session not opened", 10013);
		} else {
			try {
				// Matches are packed at the front of a full-size array and then copied to an
				// exact-size one. Example: ids "a", "b", "ab" with expression "a" give {"a",
				// "ab"}.
				String labels[] = new String[cert_resp.getCertlist().length];

				if (cert_resp.getCertlist().length == 0) {
					return labels;
				}

				int i = 0;
				for (Certificato cert : cert_resp.getCertlist()) {
					String label = cert.getId();
					// getObjectType is 2 for every entry. A type with bit value 2 set matches all
					// entries, and any other type yields an empty array.
					if ((getObjectType(label) & type) != 0) {
						// The expression is a case-sensitive substring match, and null matches
						// everything.
						if ((expression == null) || (label.indexOf(expression) >= 0)) {
							labels[i] = label;
							i++;
						}
					}
				}

				if (i == 0) {
					return new String[]{};
				}

				String res[] = new String[i];

				for (int j = 0; j < i; j++) {
					res[j] = labels[j];
				}

				return res;
			} catch (Exception ex) {
				logger.debug(ex.getMessage(), ex);
				throw new CapiException("Internal error", 10040);
			}
		}
	}

	/** Not supported by this token
	 * @throws CapiException always.
	 */
	@Override
	public void deleteObject(String label) throws CapiException {
		throw new CapiException("Remote Signature doesn't support storing objects", 1004);
	}

	/** Return the type of the specified label: every object is a certificate
	 */
	@Override
	public byte getObjectType(String label) throws CapiException {
		// Every object on this token is reported with type 2, the value listObjects and exist
		// filter on.
		return 2;
	}

	/** Return the id of the object with the given label: the label itself
	 */
	@Override
	public String getObjectID(String label) throws CapiException {
		return label;
	}

	/** Not supported by this token
	 * @throws CapiException always.
	 */
	@Override
	public int getObjectSize(String label) throws CapiException {
		throw new CapiException("Remote Signature doesn't support storing objects", 1004);
	}

	/** Not supported by this token
	 * @throws CapiException always.
	 */
	@Override
	public void renameObject(String oldAlias, String newAlias, int type) throws CapiException {
		throw new CapiException("Remote Signature doesn't support storing objects", 1004);
	}

	/** Does nothing on this token
	 */
	@Override
	public void setCert(String label, Certificate cert, int policy, byte[] ckaid, boolean ckapriv) throws CapiException {
	}

	/** Does nothing on this token
	 */
	@Override
	public void setCkaId(String label, String newLabel, byte[] newCkaID) throws CapiException {
	}

	/** Check the existence of the specified label
	 * @throws CapiException in case of a failed authentication or other errors.
	 */
	@Override
	public boolean exist(String label) throws CapiException {
		// Type 2 matches every entry, so this checks the label against all certificate ids. It
		// propagates 10013 when no list is loaded.
		String listObjects[] = listObjects(null, (byte) 2);
		for (String alias : listObjects) {
			if (label.equals(alias)) {
				return true;
			}
		}
		return false;
	}

	/** Generate a custom access ID
	 */
	@Override
	public String generateID(String[] args) {
		// Joins the forced URL (args[2]) and the user (args[3]) with "@". A missing entry appears
		// as "null", so no forced URL gives "null@" followed by the user.
		return argsResolver(args, 2) + "@" + argsResolver(args, 3);
	}

	public String[] getAuth_methods() {
		return auth_methods;
	}

	@Override
	public byte[] verifiedSignature(byte[] digest, String label) throws CapiException {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("signerinfo:" + new String(Base64.encode(digest)));
			}
			SignRequest req = new SignRequest();
			if (session_resp == null) {
				throw new CapiException("Session not opened", 10013);
			}
			// The digest is sent unchanged with the "P7M_SINFO" mechanism. Only code 0003 is
			// mapped to its own error; other non-zero codes are an unknown error.
			identity.setOtpPwd(session_resp.getTmppwd());
			req.setIdentity(identity);
			req.setCertID(label);
			req.setDataToSign(digest);
			req.setSignMech("P7M_SINFO");
			SignResponse resp = client.signop(selected_url, req);
			logger.debug("return_code" + resp.getReturn_code());
			if (resp.getReturn_code().equals("0000")) {
				return resp.getSignData();
			} else if (resp.getReturn_code().equals("0003")) {
				throw new CapiError("Invalid OTP", 2014);
			}
			throw new CapiException("Unknown error", -2147483136);
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiError("Connection errors", 91002);
		}
	}

	/**
	 * Static and shared by all instances. It affects only network clients created afterwards, by
	 * the constructor or initializeLib.
	 */
	public static void setDefaultNetworkConfig(NetworkConfig conf) {
		netConf = conf;
	}

	public String getSelected_url() {
		return selected_url;
	}

	@Override
	public byte[] xmlVerifiedSignature(byte[] xml_sinfo, String label) throws CapiException {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("xml_sinfo:" + new String(Base64.encode(xml_sinfo)));
			}

			SignRequest req = new SignRequest();
			if (session_resp == null) {
				throw new CapiException("Session not opened", 10013);
			}
			identity.setOtpPwd(session_resp.getTmppwd());
			req.setIdentity(identity);
			req.setCertID(label);
			req.setDataToSign(xml_sinfo);
			// Same flow as verifiedSignature, but the XML signed info is sent with the "XML_SINFO"
			// mechanism.
			req.setSignMech("XML_SINFO");
			SignResponse resp = client.signop(selected_url, req);
			logger.debug("return_code" + resp.getReturn_code());
			if (resp.getReturn_code().equals("0000")) {
				return resp.getSignData();
			} else if (resp.getReturn_code().equals("0003")) {
				throw new CapiError("Invalid OTP", 2014);
			}
			throw new CapiException("Unknown error", -2147483136);
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiError("Connection errors", 91002);
		}
	}

	public void overrideSessionPin(String newPin) {
		// With no session, this creates an "OK" response so isSessionOpen is true and the sign
		// methods find a temporary password. With an existing response, only the temporary
		// password is replaced and its status is kept.
		if (session_resp == null) {
			session_resp = new TempPwdResponse();
			session_resp.setStatus("OK");
			session_resp.setDescription("Success");
			this.public_session_open = true;
		}
		session_resp.setTmppwd(newPin);
	}

	public void setSelected_url(String selected_url) {
		this.selected_url = selected_url;
	}

	public CertificationRequest generatePKCS10CertificationRequest(X500Name subjectDN, PublicKey publicKey, PrivateKey signAlgo) throws Exception {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public String certReq(X500Name subjectDN, PublicKey publicKey, PrivateKey signAlgo, String certProvider) throws CapiException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String certReq(String alias, X500Name X500name) throws CapiException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keySize, String CN, GeneralNames[] subjectAlternativeNames, String challengePasssword) throws CapiException {
		return new byte[0];
	}

	@Override
	public void initializeLib(TokenParameters params) throws CapiException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean requiredExtendedAuth() {
		return false;
	}

	@Override
	public RecoverySessionCredential openSessionWithExtendedAuth(boolean asSO, String pin, ExtendedCredentials params) throws CapiException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public String certReq(X500Name subjectDN, PublicKey publicKey, PrivateKey signAlgo, Provider prov) throws CapiException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void resetToken(String newSOPin) throws CapiException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
