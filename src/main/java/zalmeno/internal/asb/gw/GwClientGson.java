package zalmeno.internal.asb.gw;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmeno.arubacipherservice.DecryptReq;
import zalmeno.arubacipherservice.DecryptRet;

import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.rest.RestClient;
import it.sellatec.ellips.capi.http.arubautils.rest.RestResponse;
import it.ralvanex.signservice.ArssAudit;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.AutomaticSignatureControl;
import it.ralvanex.signservice.AutomaticSignatureControlReturn;
import it.ralvanex.signservice.CertListResponse;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.CertsListRequestAuth;
import it.ralvanex.signservice.ChangePassword;
import it.ralvanex.signservice.CloseSessionRequest;
import it.ralvanex.signservice.CreateSessionReturn;
import it.ralvanex.signservice.CredentialListQuery;
import it.ralvanex.signservice.CredentialListReturn;
import it.ralvanex.signservice.GWReturn;
import it.ralvanex.signservice.RetriveCredential;
import it.ralvanex.signservice.RetriveCredentialReturn;
import it.ralvanex.signservice.SendCredential;
import it.ralvanex.signservice.SessionSignRequest;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.signservice.StrongCredential;
import it.ralvanex.signservice.TempPwdRequest;
import it.ralvanex.signservice.TempPwdRequestEx;
import it.ralvanex.signservice.TempPwdResponse;
import it.ralvanex.signservice.TempPwdResponseEx;
import it.ralvanex.signservice.TestCredential;
import it.ralvanex.signservice.UserAuthenticationInfoRequest;
import it.ralvanex.signservice.UserAuthenticationInfoResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GwClientGson extends GwClientI {

	private static final Logger defaultLogger = LoggerFactory.getLogger(GwClientGson.class.getName());
	private Logger logger = null;

	UrlClient client;
	RestClient rsclient = null;
	/**
	 * When true, makeCall logs masked request bodies and raw responses.
	 */
	boolean debug = false;
	URLCredentials cred;
	boolean enforcemode;

	/**
	 * Uses the class logger, no credentials, no key store and no certificate skipping, and
	 * enforces HTTPS.
	 */
	public GwClientGson(UrlClient client) throws CertDBException {
		this(client, defaultLogger, null, null, false, true);
	}

	public GwClientGson(UrlClient client, Logger log, URLCredentials cred, KeyStore store, boolean ignorecert,
			boolean enforcemode) {
		this.client = client;

		if (log != null)
			logger = log;
		else
			logger = defaultLogger;

		this.cred = cred;
		this.enforcemode = enforcemode;
		// The key store and ignorecert flag are consumed only by this RestClient and are not kept
		// on the instance.
		rsclient = new RestClient(client, store, ignorecert, logger);

		// Read once per instance: only the exact value "true" turns debug on, and an absent
		// property leaves it false.
		if (System.getProperties().getProperty("zalmeno.asb.gw.debug") != null)
			debug = System.getProperties().getProperty("zalmeno.asb.gw.debug").equals("true");
	}

	public void setEnforceMode(boolean enforce) {
		this.enforcemode = enforce;
	}

	/**
	 * The endpoint is concatenated directly, so a base URL ending in "/" yields a double slash in
	 * the path.
	 */
	public SignResponse signop(String baseurl, SignRequest request) throws IOException {
		return makeCall(baseurl + "/signop", request, SignResponse.class);
	}

	public SignResponse signop2(String baseurl, SessionSignRequest request) throws IOException {
		return makeCall(baseurl + "/signop2", request, SignResponse.class);
	}

	public CertListResponse certlistop(String baseurl, CertsListRequest request) throws IOException {
		return makeCall(baseurl + "/certlistop", request, CertListResponse.class);
	}

	public CertListResponse certlistopauth(String baseurl, CertsListRequestAuth request) throws IOException {
		return makeCall(baseurl + "/certlistopauth", request, CertListResponse.class);
	}

	public GWReturn close_session(String baseurl, CloseSessionRequest request) throws IOException {
		return makeCall(baseurl + "/close_session", request, GWReturn.class);
	}

	public CreateSessionReturn create_session(String baseurl, TempPwdRequestEx identity) throws IOException {
		return makeCall(baseurl + "/create_session", identity, CreateSessionReturn.class);
	}

	public TempPwdResponse temppwd(String baseurl, TempPwdRequest request) throws IOException {
		return makeCall(baseurl + "/temppwd", request, TempPwdResponse.class);
	}

	public String arssaudit(String baseurl, ArssAudit request) throws IOException {
		return makeCall(baseurl + "/arssaudit", request, String.class);
	}

	public TempPwdResponseEx temppwd_ext(String baseurl, TempPwdRequestEx request) throws IOException {
		return makeCall(baseurl + "/temppwd_ext", request, TempPwdResponseEx.class);
	}

	public String send_credential(String baseurl, SendCredential request) throws IOException {
		return makeCall(baseurl + "/send_credential", request, String.class);
	}

	public String verify_credential(String baseurl, StrongCredential request) throws IOException {
		return makeCall(baseurl + "/verify_credential", request, String.class);
	}

	public String verify_otp(String baseurl, StrongCredential request) throws IOException {
		return makeCall(baseurl + "/verify_otp", request, String.class);
	}

	public AutomaticSignatureControlReturn enable_automatic_signature(String baseurl, AutomaticSignatureControl request)
			throws IOException {
		return makeCall(baseurl + "/enable_automatic_signature", request, AutomaticSignatureControlReturn.class);
	}

	public RetriveCredentialReturn retrieve_credential(String baseurl, RetriveCredential retrive_request)
			throws IOException {
		return makeCall(baseurl + "/retrive_credential", retrive_request, RetriveCredentialReturn.class);
	}

	public String[] auth_methods(String baseurl, Auth identity) throws IOException {
		return makeCall(baseurl + "/auth_methods", identity, String[].class);
	}

	/**
	 * Always returns the empty string.
	 */
	public String getInfoMiddlewareUrl() {
		return "";
	}

	public CredentialListReturn credentials_query(String baseurl, CredentialListQuery credential_query)
			throws IOException {
		return makeCall(baseurl + "/credentials_query", credential_query, CredentialListReturn.class);
	}

	public GWReturn test_otp(String baseurl, TestCredential test_credential) throws IOException {
		return makeCall(baseurl + "/test_otp", test_credential, GWReturn.class);
	}

	public DecryptRet decrypt(String baseurl, DecryptReq request) throws IOException {
		return makeCall(baseurl + "/decrypt", request, DecryptRet.class);
	}

	/**
	 * Generic transport for every operation. It throws IOException for a disallowed URL, an empty
	 * response body, a body that parses to null, or any failure while sending or parsing.
	 */
	@SuppressWarnings("unchecked")
	public <T> T makeCall(String stringUrl, Object request, Class<T> classType) throws IOException {
		
		if (!stringUrl.toUpperCase().startsWith("HTTPS")) {
			if (enforcemode) {
				logger.error("Tentativo di connessione a un GW non sicuro");
				throw new IOException("Remote signature Must Be Secure...");
			} else {
				if (!(stringUrl.contains("http://localhost") || stringUrl.contains("http://127.0.0.1"))) {
					logger.error("Tentativo di connessione a un GW non sicuro");
					throw new IOException("Remote signature Must Be Secure...");
				}
			}
		}
		
		T result = null;
		
		try {
			logger.debug("endpoint richiesta " + stringUrl);
			// A new mapper is built on each call with the same NON_NULL setting, and it is used
			// both to write the request and to read the response.
			ObjectMapper mapper = new ObjectMapper();
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			String objectreq = mapper.writeValueAsString(request);
			if (debug)
				logger.debug("richiesta : {}", obfuscatePassword(objectreq));
			// The request JSON goes out as bytes in the default charset, authenticated with the
			// credentials given at construction.
			RestResponse restResp = rsclient.sendRawJson(stringUrl, objectreq.getBytes(), cred);

			// The request is masked, but the response is logged as returned.
			if (debug) {
				logger.info("{}", obfuscatePassword(objectreq));
				logger.info("{}", restResp.getResponseData());
			}

			if (restResp.getResponseData() == null) {
				logger.error("Nessun risposta dal server: " + restResp.getMessage());
				throw new IOException(restResp.getMessage());
			}

			// String results skip JSON parsing and return the body text as is, decoded as UTF-8.
			if (String.class.equals(classType))
				return (T) new String(restResp.getResponseData(), "UTF-8");

			// The body is decoded as UTF-8, the charset the request is sent in.
			InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(restResp.getResponseData()), "UTF-8");
			
			result = mapper.readValue(reader, classType);
			
			// Jackson yields null for a body that is the JSON literal null; that case is turned
			// into an error here.
			if (result == null)
				throw new IOException("Null Response from Server");
			
			return result;
			
		} catch (Throwable t) {
			// Every throwable, including the IOExceptions raised above, is logged and rethrown as
			// a new IOException with the same message and the original as cause.
			logger.error(t.getMessage(), t);
			throw new IOException(t.getMessage(), t);
		}
	}

	/**
	 * Masks the value of the first occurrence of each listed key, in the order shown. Each later
	 * search runs on the already masked text. If any masking step throws, the whole result becomes
	 * the empty string rather than the unmasked request.
	 */
	private String obfuscatePassword(String objectreq) {

		String strReturn = objectreq;
		try {

			int i = 0;
			if ((i = strReturn.indexOf("userPWD")) != -1) {
				strReturn = replaceToken(i, 10, strReturn);
			}

			if ((i = strReturn.indexOf("delegated_password")) != -1) {
				strReturn = replaceToken(i, 21, strReturn);
			}

			if ((i = strReturn.indexOf("otpPwd")) != -1) {
				strReturn = replaceToken(i, 9, strReturn);
			}

			if ((i = strReturn.indexOf("newpassword")) != -1) {
				strReturn = replaceToken(i, 14, strReturn);
			}

			if ((i = strReturn.indexOf("applicationpassword")) != -1) {
				strReturn = replaceToken(i, 22, strReturn);
			}

			// The bare key "value" is matched anywhere, including inside longer key names, and its
			// first hit is masked.
			if ((i = strReturn.indexOf("value")) != -1) {
				strReturn = replaceToken(i, 8, strReturn);
			}
		} catch (Exception ex) {
			return "";
		}
		return strReturn;
	}

	// tokenSize is the key length plus the three characters ":" before the value
	private String replaceToken(int index, int tokenSize, String strReturn) {
		String toEnd = "\",";
		if (strReturn.substring(index + tokenSize).indexOf("\",") == -1) {
			toEnd = "\"}";
		}
		// Worked example: in {"userPWD":"abc","x":1} the key starts at 2, so 2+10=12 is the first
		// value character. The closing quote-comma is 3 characters further on, which gives "abc".
		// If no quote-comma follows, a quote-brace is used instead; if neither follows, the
		// substring call throws.
		String password = strReturn.substring(index + tokenSize,
				(index + tokenSize + strReturn.substring(index + tokenSize).indexOf(toEnd)));
		// Replaces every quoted occurrence of that value in the text, not only the one after the
		// key.
		return strReturn.replace("\"" + password + "\"", "\"*****\"");
	}

	public GWReturn changePassword(String baseurl, ChangePassword request) throws IOException {
		return makeCall(baseurl + "/change_password", request, GWReturn.class);
	}

	public UserAuthenticationInfoResponse userAuthenticationInfo(String baseurl, UserAuthenticationInfoRequest request)
			throws IOException {
		return makeCall(baseurl + "/user_authentication_info", request, UserAuthenticationInfoResponse.class);
	}
}
