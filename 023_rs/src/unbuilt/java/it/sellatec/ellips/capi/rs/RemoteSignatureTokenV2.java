package it.sellatec.ellips.capi.rs;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import zalmeno.arubacipherservice.DecryptReq;
import zalmeno.arubacipherservice.DecryptRet;
import zalmeno.dts.DTSClient;
import zalmeno.internal.asb.gw.GwClient;
import zalmeno.internal.asb.gw.GwClientI;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.CapiRuntimeException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.RecoverySessionCredential;
import it.sellatec.ellips.capi.core.SessionCredentials;
import it.sellatec.ellips.capi.core.StaticSessionCredential;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.core.VerifiedSignatureToken;
import it.sellatec.ellips.capi.http.ArubaTrustStore;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.provider.RemoteToken;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.tsa.AutomaticDTSClient;
import it.sellatec.ellips.capi.tsa.TSAData;
import it.sellatec.ellips.capi.util.DigestUtils;
import it.sellatec.ellips.capi.util.NTPDateUtils;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.utils.Hex;
import it.ralvanex.signservice.ApplicationAuth;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertListResponse;
import it.ralvanex.signservice.Certificato;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.ChangePassword;
import it.ralvanex.signservice.CloseSessionRequest;
import it.ralvanex.signservice.CreateSessionReturn;
import it.ralvanex.signservice.GWReturn;
import it.ralvanex.signservice.SessionSignRequest;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.signservice.StrongCredential;
import it.ralvanex.signservice.TempPwdRequest;
import it.ralvanex.signservice.TempPwdRequestEx;
import it.ralvanex.signservice.TempPwdResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.encoders.Base64;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;

public class RemoteSignatureTokenV2 extends RemoteToken implements VerifiedSignatureToken {

	/*
	 * Oggetti su singolo tentativo per il user/domain (con possibilità di url1 e
	 * url2)
	 */

	private String delegatedUser;
	private String delegatedDomain;

	private String applicationUser;
	private String applicationPassword;

	/**
	 * otp is set only by static credentials. sessionId holds either the server session id or the
	 * middleware temporary password.
	 */
	private String otp = null;
	private String sessionId = null;
	private String password = null;

	private NetworkConfig networkConfig;

	private UrlClient urlClient = null;
	private GwClientI gwClient = null;
	private ApplicationAuth applicationAuth = null;

	private CachedSession session = null;

	private String cacheKey = null;

	/**
	 * Per-instance memo of keys created by getPrivateKey.
	 */
	private HashMap<String, PrivateKey> privateKeys = new HashMap<>();

	private static final Cache<String, CachedSession> sessionCache;

	private static final Cache<String, FailedUrl> failedUrlCache;

	private boolean verboseCacheLog = false;

	static {
		// The property defaults are 300 seconds and 50 entries, but an unparsable duration falls
		// back to 5 seconds. Caffeine rejects negative values, which would make class
		// initialization fail.
		String cacheDurationStr = System.getProperty("zalmeno.rs.cachedurationseconds", "300");
		int cacheDuration = 5;
		try {
			cacheDuration = Integer.parseInt(cacheDurationStr);
		} catch (NumberFormatException e) {
			logger.error(e.getMessage(), e);
		}

		String cacheDimension = System.getProperty("zalmeno.rs.cachedimension", "50");
		int dimension = 50;
		try {
			dimension = Integer.parseInt(cacheDimension);
		} catch (NumberFormatException e) {
			logger.error(e.getMessage(), e);
		}

		// The cache is static and shared by all tokens in the JVM. Each access extends an entry's
		// life by the configured duration.
		sessionCache = Caffeine.newBuilder().expireAfterAccess(Duration.ofSeconds(cacheDuration)).maximumSize(dimension).build();

		// This cache is bounded only by size; each FailedUrl carries its own expiry.
		failedUrlCache = Caffeine.newBuilder().maximumSize(50).build();
	}

	/**
	 * Empty constructor
	 */
	public RemoteSignatureTokenV2() {
		super();
	}

	/**
	 * Constructor which call initializeLib method.
	 * 
	 * @param parameters {@link it.sellatec.ellips.capi.rs.RemoteHsmInitializeParameters} object.
	 * @throws CapiException in case of error
	 */
	public RemoteSignatureTokenV2(RemoteHsmInitializeParameters parameters) throws CapiException {
		this(parameters, false);
	}

	/**
	 * Constructor which call initializeLib method.
	 * 
	 * @param parameters {@link it.sellatec.ellips.capi.rs.RemoteHsmInitializeParameters} object.
	 * @param verbose    {@link boolean} used to print the log of the cache or not
	 * @throws CapiException in case of error
	 */
	public RemoteSignatureTokenV2(RemoteHsmInitializeParameters parameters, boolean verbose) throws CapiException {
		verboseCacheLog = verbose;
		initializeLib(parameters);
	}

	@Override
	public void initializeLib(String[] args) throws CapiException {
		throw new CapiException("This token doesn't support this initialization mode", 1004);
	}

	@Override
	public void initializeLib(String[] args, boolean pinCache) throws CapiException {
		throw new CapiException("This token doesn't support this initialization mode", 1004);
	}

	/**
	 * Initialization of RemoteSignatureToken. Initializes userid, Urls, credentials
	 * for CertListRequest. If caching is enabled {@code sessionCache} will be
	 * searched for a valid session. If not in cache, a new session is loaded from
	 * the remote service.
	 * 
	 * @param tp {@link it.sellatec.ellips.capi.rs.RemoteHsmInitializeParameters}
	 *           object
	 * 
	 * @throws CapiException the exception is thrown in case of the method call for
	 *                       any error.
	 */
	@Override
	public void initializeLib(TokenParameters tp) throws CapiException {

		// Any other parameter type is refused with an unchecked exception, not a CapiException.
		if (!(tp instanceof RemoteHsmInitializeParameters)) {
			throw new UnsupportedOperationException("Not supported yet.");
		}
		RemoteHsmInitializeParameters parameters = (RemoteHsmInitializeParameters) tp;

		validateParameters(parameters);

		AtomicReference<String> url1 = new AtomicReference<>();
		AtomicReference<String> url2 = new AtomicReference<>();
		AtomicReference<String> keyRef = new AtomicReference<>();

		String userid = parameters.getIdentity().getUserid();

		int positionAt = userid.lastIndexOf("@");
		// lastIndexOf splits on the last "@", so "a@b@c" gives user "a@b" and domain "c". A
		// leading or trailing "@" is rejected.
		if (positionAt > 0 && positionAt != userid.length() - 1) {
			domain = userid.substring(positionAt + 1);
			user = userid.substring(0, positionAt);
		} else {
			throw new CapiException("Invalid user domain, @ expected", 2012);
		}
		networkConfig = parameters.getNetworkConfig();
		if (parameters.getUrl2() == null) {
			url1.set(parameters.getUrl1());
		} else { // Number of urls is two
			// The split depends only on the domain, so a given domain always prefers the same url
			// and domains are spread across both. hashCode can be negative; an odd negative value
			// gives -1, not 0, and takes the else branch.
			if (domain.hashCode() % 2 == 0) {
				url1.set(parameters.getUrl1());
				url2.set(parameters.getUrl2());
			} else {
				url2.set(parameters.getUrl1());
				url1.set(parameters.getUrl2());
			}

			// a recently failed primary url is swapped with the secondary one
			FailedUrl failedUrl = failedUrlCache.getIfPresent(url1.get());
			// failedUrlCache has no time-based expiry, so an entry can outlive its five minutes.
			// The check on expiresAt is the only thing that limits the swap to that window.
			if (failedUrl != null && failedUrl.expiresAt().after(new Date())) {
				// getAndUpdate stores url2's value into url1 and returns the old url1, which then
				// becomes url2. The lambda reads url2 before url2.set runs, so this is a swap.
				url2.set(url1.getAndUpdate(s -> url2.get()));
			}
		}

		if (parameters.getApplicationUser() != null) {
			applicationUser = parameters.getApplicationUser();
		}

		if (parameters.getApplicationPassword() != null) {
			applicationPassword = parameters.getApplicationPassword();
		}

		Auth auth;
		if (parameters.getIdentity().getDelegatedBy() == null) { // REQUEST WITHOUT DELEGATED USER
			auth = buildAuth(parameters.getIdentity().getPassword());
		} else {
			String delegated = parameters.getIdentity().getDelegatedBy().getUserid();
			int delegateddelimiter = delegated.lastIndexOf("@");
			if (delegateddelimiter == -1) {
				throw new CapiException("Invalid delegated user domain, @ expected", 2012);
			}
			delegatedDomain = delegated.substring(delegateddelimiter + 1);
			delegatedUser = delegated.substring(0, delegateddelimiter);

			auth = buildAuth(parameters.getIdentity().getDelegatedBy().getPassword());
		}

		urlClient = new UrlClient(parameters.getNetworkConfig(), logger);

		URLCredentials credObj = null;
		if (!Util.isNullOrEmpty(parameters.getBasicAuthUser()) && !Util.isNullOrEmpty(parameters.getBasicAuthPwd())) {
			credObj = new URLCredentials(parameters.getBasicAuthUser(), parameters.getBasicAuthPwd(), null, null);
		}

		gwClient = GwClient.getInstance(urlClient, logger, credObj, ArubaTrustStore.getTSRS(domain), false, parameters.isEnforceMode(), user);

		/*
		 * Cache management
		 */
		if (parameters.isIgnoreCache()) {
			session = loadSession(url1, keyRef, url2, auth, parameters);
			cacheKey = buildCacheKey(user, domain, url1.get(), auth);
		} else {
			session = loadSessionCached(url1, keyRef, url2, auth, parameters);
		}

		// Entries written by listCerts always have a null session key, and so do entries built
		// without a key store. In that case the server key is decrypted again with this caller's
		// key store. The rebuilt session replaces the shared entry under the same key unless the
		// cache is ignored.
		if (session.certList() == null || session.sessionKey == null) {
			keyRef.set(decryptKey(session.certList.getKey(), parameters.getStore(), parameters.getStorePassword()));
			session = new CachedSession(session.certList, session.authMethods, session.url, keyRef.get(), session.usage);
			if (!parameters.isIgnoreCache()) {
				sessionCache.put(cacheKey, session);
			}
		}
	}

	private CachedSession loadSession(AtomicReference<String> url1, AtomicReference<String> keyRef, AtomicReference<String> url2, Auth auth, RemoteHsmInitializeParameters parameters) throws CapiException {
		CertListResponse certlist;
		if ((certlist = fetchCertList(url1.get(), auth)) == null && url2.get() != null) {
			if (failedUrlCache.getIfPresent(url1.get()) == null) {
				failedUrlCache.put(url1.get(), new FailedUrl(url1.get()));
			}
			url1.set(url2.get());
			certlist = fetchCertList(url1.get(), auth);
		}

		if (certlist != null) {
			try {
				return buildSession(certlist, url1.get(), keyRef, auth, parameters);
			} catch (CapiRuntimeException ex) {
				throw new CapiException(ex.getMessage(), ex.getErrorCode());
			}
		} else {
			throw new CapiException("Network Error", -2147483136);
		}

	}

	private CachedSession loadSessionCached(AtomicReference<String> url1, AtomicReference<String> keyRef, AtomicReference<String> url2, Auth auth, RemoteHsmInitializeParameters parameters) throws CapiException {
		cacheKey = buildCacheKey(user, domain, url1.get(), auth);
		try {
			// Caffeine runs this loader only when cacheKey is absent. If the loader returns null,
			// nothing is stored and get returns null. A CapiRuntimeException thrown here,
			// including one from buildSession, propagates out of get and is turned into a
			// CapiException by the catch below.
			this.session = sessionCache.get(cacheKey, key -> {
				CertListResponse certlist;
				// with a secondary url available, a failure returns null so the fallback is tried
				if ((certlist = fetchCertList(url1.get(), auth)) == null && url2.get() != null) {
					// Returning null instead of throwing signals the fallback below. It also
					// leaves no entry under the primary url's key, so the next call fetches again.
					return null;
				}

				if (certlist != null) {
					return buildSession(certlist, url1.get(), keyRef, auth, parameters);
				} else {
					throw new CapiRuntimeException("Network Error", -2147483136);
				}
			});

			if (this.session == null) {
				// The fallback session is cached under the secondary url's key. For the next five
				// minutes the primary url is marked failed, so initializeLib swaps the urls and
				// builds this same key, which gives a cache hit.
				cacheKey = buildCacheKey(user, domain, url2.get(), auth);
				this.session = sessionCache.get(cacheKey, key -> {
					// Primo errore nel network: l'url viene marcato come fallito e si usa il fallback
					if (failedUrlCache.getIfPresent(url1.get()) == null) {
						failedUrlCache.put(url1.get(), new FailedUrl(url1.get()));
					}
					// url1 is rewritten so that buildSession, the returned session's url and every
					// later request use the url that actually answered.
					url1.set(url2.get());
					CertListResponse certlist;
					if ((certlist = fetchCertList(url1.get(), auth)) != null) {
						return buildSession(certlist, url1.get(), keyRef, auth, parameters);
					} else {
						throw new CapiRuntimeException("Network Error", -2147483136);
					}
				});
			}
		} catch (CapiRuntimeException ex) {
			throw new CapiException(ex.getMessage(), ex.getErrorCode());
		}

		return this.session;
	}

	private CachedSession buildSession(CertListResponse certlist, String url1, AtomicReference<String> keyRef, Auth auth, RemoteHsmInitializeParameters parameters) {

		String methods[] = null;
		// Any answer clears the failure mark, even one carrying an error return code, because the
		// url itself responded.
		failedUrlCache.invalidate(url1);

		if (certlist.getReturn_code() == null) {
			throw new CapiRuntimeException("Unknown error: " + certlist.getDescription(), 2012);
		} else if (certlist.getReturn_code() != null && !certlist.getReturn_code().equals("0000")) {
			switch (certlist.getReturn_code()) {
			case "0002":
				throw new CapiRuntimeException("Invalid user credential: " + user, 2012);
			case "0005":
				throw new CapiRuntimeException("Invalid delegated credentials: " + delegatedUser, 2016);
			case "0011":
				throw new CapiRuntimeException("Expired certificate", 2024);
			case "0008":
				throw new CapiRuntimeException("Delegated user is blocked", 2022);
			case "0007":
				throw new CapiRuntimeException("User is blocked", 2022);
			case "0009":
				throw new CapiRuntimeException("User is suspended or revoked: " + user, 2023);
			case "0025":
				throw new CapiRuntimeException("User Temporary Suspended", 2030);
			case "0010":
				throw new CapiRuntimeException("Delegated user is suspended or revoked: " + delegatedUser, 2023);
			case "0015":
				throw new CapiRuntimeException("Invalid applicative credentials", 2025);
			case "0018":
				throw new CapiRuntimeException("Operational status blocked", 2019);
			case "0021":
				// This stores the session on the instance before the throw. The throw skips the
				// assignment from sessionCache.get, so the instance still holds the cert list and
				// url. changePassword posts to session.url(), so it can still run after the 2017
				// "Password Expired" error.
				session = new CachedSession(certlist, null, url1, keyRef.get(), certlist.getUsage());
				throw new CapiRuntimeException("Password Expired", 2017);

			// Problemi nella comunicazione con l'huar
			case "0012":
				throw new CapiRuntimeException("HSM not available", -2147483136);
			case "FFFF":
				throw new CapiRuntimeException("Unknown error", -2147483136);
			// altro
			default:
				throw new CapiRuntimeException("Unknown error", -2147483136);
			}
		}

		// Auth methods are fetched only when usage is not "cipher", compared case-insensitively.
		// An IOException is only logged, so the session is still built with null methods, and
		// getAuthMethods then returns null.
		if (Util.isNullOrEmpty(certlist.getUsage()) || !certlist.getUsage().equalsIgnoreCase("cipher")) {
			logger.debug("Selezionato URL :{}", url1);
			try {
				methods = gwClient.auth_methods(url1, auth);
				if (methods != null) {
					for (String method : methods) {
						logger.debug("Method enable :{}", method);
					}
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}

		// decryptKey returns null when there is no store, no key entry or a decryption error. The
		// session then has no key and needs extended auth for signing.
		if (certlist.getKey() != null) {
			try {
				keyRef.set(decryptKey(certlist.getKey(), parameters.getStore(), parameters.getStorePassword()));
			} catch (CapiException ex) {
				throw new CapiRuntimeException(ex.getMessage(), ex.getErrorCode());
			}
		}

		return new CachedSession(certlist, methods, url1, keyRef.get(), certlist.getUsage());
	}

	private CertListResponse fetchCertList(String url, Auth auth) {
		return fetchCertList(url, auth, this.gwClient);
	}

	private static CertListResponse fetchCertList(String url, Auth auth, GwClientI gwClient) {
		CertsListRequest certsList = new CertsListRequest();
		CertListResponse certlist;

		certsList.setIdentity(auth);
		certsList.setTsaInfo(true);

		try {
			certlist = gwClient.certlistop(url, certsList);
		} catch (IOException e) {
			logger.warn("Impossibile contattare l'url " + url, e);
			// A 400 reply is detected from the message text of the IOException. The request is
			// then repeated without the TSA-info flag. Any other IOException returns null, which
			// callers read as "url unreachable" and use to trigger failover.
			if (e.getMessage() != null && e.getMessage().contains("Server returned HTTP response code: 400")) {
				logger.debug("Retry with old FE request");
				certsList = new CertsListRequest();
				certsList.setIdentity(auth);
				try {
					certlist = gwClient.certlistop(url, certsList);
				} catch (IOException e1) {
					logger.warn("Impossibile contattare l'url " + url, e);
					return null;
				}

			} else {
				return null;
			}
		}
		return certlist;
	}

	/**
	 * open the session with the Cosign server. If the session is already open, do
	 * nothing.
	 * 
	 * @param bCache  true if the password is to be stored in cache.
	 * @param sUserPw {@link java.lang.String} object password or otp.
	 * 
	 * @throws CapiException the exception is thrown in case of the method call for
	 *                       any error.
	 */
	@Override
	public void openSession(boolean bCache, String sUserPw) throws CapiException {
		if (!isSessionOpen()) {
			// Non-cipher tokens can open a session only when a decrypted session key exists;
			// otherwise extended auth is required. Cipher tokens need extended auth only when the
			// cert list demands it, and otherwise just a password matching the cache key.
			if (Util.isNullOrEmpty(session.usage()) || !session.usage().equalsIgnoreCase("cipher")) {
				if (session.sessionKey() != null) {
					// cacheKey ends with the hash of the password used at initialization. A
					// different password, or a different OTP given as the password, is rejected
					// here without any server call.
					if (cacheKey.endsWith(hashPassword(sUserPw))) {
						password = sUserPw;
					} else {
						throw new CapiException("Invalid password/OTP for cached object", 2014);
					}
				} else {
					throw new CapiException("Required Extended Auth user specific Method", -2147483136);
				}
			} else if (session.usage().equalsIgnoreCase("cipher") && session.certList().isRequireExtendedAuth()) {
				throw new CapiException("Required Extende Auth user specific Method", -2147483136);
			} else {
				if (!cacheKey.endsWith(hashPassword(sUserPw))) {
					throw new CapiException("Invalid password/OTP for cached object", 2014);
				}
				password = sUserPw;
			}
		}
	}

	/**
	 * this method closes the session with the signature server.
	 * 
	 * @throws CapiException the exception is thrown in case of the method call for
	 *                       any error.
	 */
	@Override
	public void closeSession() throws CapiException {
		// The server-side close happens only for a real session id on the direct gateway path. In
		// the middleware flow sessionId holds a temporary password. Local state is always cleared,
		// even if the close call fails, but the shared cache entry is kept.
		if (sessionId != null && (gwClient.getInfoMiddlewareUrl() == null || "".equals(gwClient.getInfoMiddlewareUrl()))) {
			CloseSessionRequest clo = new CloseSessionRequest();
			clo.setIdentity(buildAuth(password));
			clo.setSession_id(sessionId);
			try {
				gwClient.close_session(session.url(), clo);
			} catch (IOException e) {
				logger.error("Errore nella chiusura della sessione.");
			}
		}
		logger.debug("Closing session");
		sessionId = null;
		otp = null;
		password = null;
		publicSessionOpen = false;
	}

	/**
	 * check if the session with the LibSec Server is open.
	 * 
	 * @throws CapiException the exception is thrown in case of the method call for
	 *                       any error.
	 * @return true if the login is successful
	 */
	@Override
	public boolean isSessionOpen() throws CapiException {
		boolean ret = true;
		// The token is open when a session exists and either a non-empty password is set or the
		// inherited publicSessionOpen flag is true.
		if ((session == null || Util.isNullOrEmpty(password)) && (session == null || !publicSessionOpen)) {
			ret = false;
		}
		return ret;
	}

	/**
	 * returns the certificate content with specified alias and Id in string Base 64
	 * format
	 * 
	 * @param sId {@java.lang.String} form object represents alias and Id,
	 *            separated by a "-". Ex : "alias-pkcs11" where "alias" is the
	 *            certificate's alias and "pkcs11" is the containing interface.
	 * 
	 * @return Certificate Base64 {@java.lang.String} content
	 * 
	 * @throws CapiException the exception is thrown in case of the method call for
	 *                       any error.
	 */
	@Override
	public String getCert(String sId) throws CapiException {
		String certificato = null;
		if (session != null && session.certList() != null) {
			for (Certificato c : session.certList().getCertlist()) {
				if (c.getId().equals(sId)) {
					certificato = new String(Base64.encode(c.getContent()));
					break;
				}
			}
		}
		return certificato;
	}

	/**
	 * Not implemented.
	 * 
	 * @param sName    Not implemented.
	 * @param bContent Not implemented.
	 * @param type     Not implemented.
	 * @param bEnabled Not implemented.
	 * 
	 * @throws CapiException the exception is thrown in case of the method call for
	 *                       any error.
	 */
	@Override
	public void setCert(String sName, byte[] bContent, int type, boolean bEnabled) throws CapiException {
		// this methods is not implemented
		throw new CapiException("ARSS Signature doesn't support setting certificates into the token", 1004);
	}

	/**
	 * Not implemented.
	 * 
	 * @param cCacert Not implemented.
	 * 
	 * @return Not implemented.
	 * 
	 * @throws CapiException the exception is thrown in case of the method call for
	 *                       any error.
	 */
	@Override
	public String installCertificate(Certificate cCacert) throws CapiException {
		// this methods is not implemented
		throw new CapiException("ARSS Signature doesn't support setting certificates into the token", 1004);
	}

	/**
	 * *returns a private key containing all the features required for signing
	 * purposes
	 * 
	 * @param sId the certificate's Id which relative private key has to be instanced
	 * 
	 * @return the private key, or null if no certificate has the given Id
	 * 
	 * @throws CapiException the exception is thrown in case of the method call for
	 *                       any error.
	 */
	@Override
	public PrivateKey getPrivateKey(String sId) throws CapiException {
		PrivateKey k = null;
		if (session != null && session.certList() != null) {
			// Keys are memoized per certificate id for the life of the instance; closeSession does
			// not clear them. The certificate is expected to carry an RSA public key, and the cast
			// fails otherwise.
			if (privateKeys.get(sId) != null)
				return privateKeys.get(sId);
			for (Certificato c : session.certList().getCertlist()) {
				if (c.getId().equals(sId)) {
					k = new Sellatec_PrivateKey(sId);
					((Sellatec_PrivateKey) k).setPublicInfo((RSAPublicKey) new Certificate(Base64.decode(getCert(sId))).getInternalCert().getPublicKey());
					((Sellatec_PrivateKey) k).setCryptoDev(this);
					privateKeys.put(sId, (PrivateKey) k);
					break;
				}
			}
		}
		return k;
	}

	/**
	 * Signs given data with provided private key based on selected mechanism.
	 * 
	 * @param bData   the data that has to be signed.
	 * @param sId     the identifier of the signature key which must be used for the
	 *                signing process;
	 * @param mode    the mechanism used to sign given data;
	 *                <ul>
	 *                <li>it.sellatec.ellips.capi.core.Util.MODE_RSA;</li>
	 *                <li>it.sellatec.ellips.capi.core.Util.MODE_SHA1_DESCX;</li>
	 *                <li>it.sellatec.ellips.capi.core.Util.MODE_SHA256_RSA;</li>
	 *                <li>it.sellatec.ellips.capi.core.Util.MODE_SHA384_RSA;</li>
	 *                <li>it.sellatec.ellips.capi.core.Util.MODE_SHA512_RSA;</li>
	 *                <li>it.sellatec.ellips.capi.core.Util.MODE_RSA_PSS;</li>
	 *                <li>it.sellatec.ellips.capi.core.Util.MODE_RAW;</li>
	 *                </ul>
	 * 
	 * @param params  byte[] mechanism parameters
	 * 
	 * @return {@link byte[]}, the signature data in byte format
	 * 
	 * @throws CapiException the exception is thrown in case of the method call for
	 *                       any error.
	 */

	@Override
	public byte[] doSign(byte[] bData, String sId, int mode, byte[] params) throws CapiException {
		if (!isSessionOpen()) {
			throw new CapiException("Session not opened", 10013);
		}

		SignRequest sr = null;
		try {
			logger.debug("mode:{}", mode);
			logger.debug("alias:{}", sId);
			byte[] bytesToSign = retrieveHash(bData, params);
			sr = new SignRequest();
			Auth identity = buildAuth(password);
			sr.setIdentity(identity);
			sr.setCertID(sId);
			sr.setDataToSign(bytesToSign);
			sr.setSignatureParams(params);
			if (session.certList() != null) {
				sr.setUserLastUpdate(session.certList().getUserLastUpdate());
			}
			// Non-null params both switch the mechanism to RSA_PSS and are sent as the signature
			// parameters.
			if (params != null) {
				sr.setSignMech("RSA_PSS");
			}
			SignResponse resp = null;

			// With a session key the key travels as the OTP in a single signop. Otherwise signop2
			// uses the session id or temporary password obtained by openSessionWithExtendedAuth.
			if (session.sessionKey() != null) {
				identity.setOtpPwd(session.sessionKey());
				resp = gwClient.signop(session.url(), sr);
				logger.debug("return_code{}", resp.getReturn_code());
			} else {
				SessionSignRequest signSession = new SessionSignRequest();
				signSession.setRequest(sr);
				signSession.setSession(sessionId);
				resp = gwClient.signop2(session.url(), signSession);
			}
			// Codes are mapped differently when an info middleware url is configured. Codes for
			// credential, user-state and certificate problems evict the shared session so the next
			// initializeLib fetches a fresh cert list. Transient ones such as 0003, 0019 or 0020
			// keep it.
			if (gwClient.getInfoMiddlewareUrl() == null || gwClient.getInfoMiddlewareUrl().isEmpty()) {
				switch (resp.getReturn_code()) {
				case "0000":
					return resp.getSignData();
				case "0002":
					evictSession();
					throw new CapiException("Invalid Credentials: " + user, 2012);
				// OTP NON VALIDO
				case "0003":
					throw new CapiException("Invalid OTP", 2014);
				case "0005":
					evictSession();
					throw new CapiException("Invalid delegated credentials", 2016);
				case "0006":
					evictSession();
					throw new CapiException("Certificate is changed", 2026);
				case "0008":
					evictSession();
					throw new CapiException("Delegated user is blocked", 2022);
				case "0007":
					evictSession();
					throw new CapiException("User is blocked", 2022);
				case "0009":
					evictSession();
					throw new CapiException("User is suspended or revoked: " + user, 2023);
				case "0010":
					evictSession();
					throw new CapiException("Delegated user is suspended or revoked: " + delegatedUser, 2023);
				case "0011":
					evictSession();
					throw new CapiException("Expired certificate", 2024);
				case "0012":
					evictSession();
					throw new CapiException("HSM not available", -2147483136);
				case "0013":
					throw new CapiException("Invalid signature type", 3003);
				case "0014":
					throw new CapiException("Invalid verified signature type", 3003);
				case "0015":
					throw new CapiException("Invalid applicative credentials", 2025);
				case "0016":
					throw new CapiException("Invalid query", 3003);
				case "0017":
					throw new CapiException("Invalid session", 2018);
				case "0018":
					throw new CapiException("Operational status blocked", 2019);
				case "0019":
					throw new CapiException("Signature timeout", 2020);
				case "0020":
					throw new CapiException("Too many signature requests", 2021);
				case "0021":
					evictSession();
					throw new CapiException("Password Expired", 2017);
				case "0031":
					evictSession();
					throw new CapiException("Invalid user last update", 2032);
				case "0025":
					evictSession();
					throw new CapiException("User Temporary Suspended", 2030);
				// Problemi con la rete / ARUBAHUAR non disponibile / Softhsm non disponibile
				case "FFFF":
				default:
					throw new CapiException("Unknown error", -2147483136);
				}
			} else {
				// In the middleware table any code not listed leaves the switch, and doSign
				// throws an unknown error.
				switch (resp.getReturn_code()) {
				case "0000":
					return resp.getSignData();
				case "0003":
					throw new CapiException("Invalid OTP", 2014);
				case "0002":
					evictSession();
					throw new CapiError("Invalid User", 2012);
				case "0030":
					throw new CapiException("RSA PSS Signature Parameters is invalid", 2031);
				case "0017":
					throw new CapiException("Invalid session", 2018);
				case "0025":
					throw new CapiException("User Temporary Suspended", 2030);
				} 
				

			}
		} catch (CapiException e) {
			throw e;
		} catch (Throwable e) {
			evictSession();
			logger.error(e.getMessage(), e);
			throw new CapiException("Network Error", -2147483136);
		}
		throw new CapiException("Unknown error", -2147483136);

	}

	/**
	 * method for decrypting a data array with the encryption key marked by the
	 * specified Id.
	 * 
	 * @param input the data that has to be decrypted.
	 * @param sId   the identifier of the signature key which must be used for the
	 *              decryption process
	 * @param out   the part of returned data
	 *
	 * @return {@link byte[]}, the byte array containing given data clear content
	 * 
	 * @throws CapiException the exception is thrown in case of the method call for
	 *                       any error.
	 */
	@Override
	public byte[] doDecrypt(byte[] input, String sId, int out) throws CapiException {

		if (!isSessionOpen())
			throw new CapiException("Session not opened", 10013);

		Auth identity = buildAuth(password);

		DecryptReq sr = new DecryptReq();
		sr.setIdentity(identity);
		sr.setEncryptedValue(input);
		sr.setKeyId(sId);

		DecryptRet resp = null;
		try {
			if (sessionId != null) {
				sr.setSessionId(sessionId);
			}
			resp = gwClient.decrypt(session.url(), sr);
		} catch (IOException e) {
			throw new CapiException("Network Error", -2147483136);
		}

		// Success needs code "0000" and a non-empty base64 value. Anything else, including a null
		// response, is reported as "Cannot decrypt".
		if (resp != null && resp.getReturn_code() != null && resp.getReturn_code().equals("0000") && !Util.isNullOrEmpty(resp.getDecryptedValue())) {
			return it.sellatec.ellips.capi.http.bc.Base64.decode(resp.getDecryptedValue());
		} else {
			throw new CapiException("Cannot decrypt", 1003);
		}
	}

	/**
	 * lists the smart cards objects.
	 * 
	 * @param sFilter the identifier pattern which devices must contain. A NULL
	 *                value means all
	 * @param nType   The types of objects that must be enumerated. Bit-masked as
	 *                follows:
	 * 
	 *                <ul>
	 *                <li>Object.OBJECT_TYPE_CERTIFICATE</li>
	 *                <li>Object.OBJECT_TYPE_KEY enum elements.</li>
	 *                </ul>
	 * 
	 * @return {@link java.lang.String} [] Array containing the Id of the
	 *         certificate installed on device
	 * 
	 * @throws CapiException the exception is thrown in case of the method call for
	 *                       any error.
	 */
	@Override
	public String[] listObjects(String sFilter, byte nType) throws CapiException {
		// Only a session without a cert list is reported as not opened. With no session at all,
		// the NullPointerException below is caught and reported as 10040.
		if (session != null && session.certList() == null) {
			throw new CapiException("Session not opened", 10013);
		}
		try {
			final List<String> result = new ArrayList<>();

			if (session.certList() == null) {
				return result.toArray(new String[0]);
			}
			for (Certificato c : session.certList().getCertlist()) {
				final String id = c.getId();
				// se sono stati selezionati i certificati del tipo richiesto
				if ((getObjectType(id) & nType) != 0) {
					// se il filtro selezionato corrisponde all'eventuale etichetta
					if (sFilter != null) {
						// The filter is a substring match on the id. Duplicate ids are kept once,
						// in order of first appearance.
						if (id.indexOf(sFilter) < 0) {
							continue;
						}
					}
					// se il certificato non è già stato aggiunto in precedenza
					if (!result.contains(id))
						result.add(id);
				}
			}
			return result.toArray(new String[0]);
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Internal error", 10040);
		}
	}

	/***
	 * Retrieves authentication methods supported for certain user.
	 * 
	 * @return An array of authentication methods
	 */
	public String[] getAuthMethods() {
		if (session != null) {
			return session.authMethods();
		}
		return new String[0];
	}

	/**
	 * method used to get of verified signature.
	 * 
	 * @param bData the data that has to be signed.
	 * @param sId   the identifier of the signature key which must be used for the
	 *              signing process;
	 * 
	 * @return {@link byte[]}, the signature data in byte format
	 * 
	 * @throws CapiException the exception is thrown in case of the method call for
	 *                       any error.
	 */
	@Override
	public byte[] verifiedSignature(byte[] bData, String sId) throws CapiException {
		if (!isSessionOpen())
			throw new CapiException("Session not opened", 10013);

		try {
			SignRequest sr = new SignRequest();
			// Set signature data and parameters
			Auth identity = buildAuth(password);

			sr.setIdentity(identity);
			sr.setCertID(sId);
			sr.setDataToSign(bData);
			sr.setSignMech("P7M_SINFO");
			SignResponse tmp_resp = null;

			// Unlike doSign, only 0003 has an error of its own here. Other codes are an unknown error,
			// an IOException a network error, and neither touches the cache.
			if (session.sessionKey() != null) {
				identity.setOtpPwd(session.sessionKey());
				if (logger.isDebugEnabled()) {
					logger.debug("signerinfo:{}", new String(Base64.encode(bData)));
				}
				tmp_resp = gwClient.signop(session.url(), sr);
				logger.debug("return_code{}", tmp_resp.getReturn_code());
				if (tmp_resp.getReturn_code().equals("0000")) {
					return tmp_resp.getSignData();
				} else if (tmp_resp.getReturn_code().equals("0003")) {
					throw new CapiError("Invalid OTP", 2014);
				} else {
					throw new CapiException("Unknown error", -2147483136);
				}
			} else {
				SessionSignRequest signSession = new SessionSignRequest();
				signSession.setRequest(sr);
				signSession.setSession(sessionId);
				tmp_resp = gwClient.signop2(session.url(), signSession);
				logger.debug("return_code{}", tmp_resp.getReturn_code());
				if (!tmp_resp.getReturn_code().equals("0000")) {
					if (tmp_resp.getReturn_code().equals("0003"))
						throw new CapiError("Invalid OTP", 2014);
					else
						throw new CapiException("Unknown error", -2147483136);
				}
				return tmp_resp.getSignData();
			}

		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("Network Error", -2147483136);
		}

	}

	/**
	 * returns an XML verified signature
	 */
	@Override
	public byte[] xmlVerifiedSignature(byte[] bData, String sId) throws CapiException {
		if (!isSessionOpen()) {
			throw new CapiException("Session not opened", 10013);
		}
		try {
			SignRequest sr = new SignRequest();
			// Set signature data and parameters
			Auth identity = buildAuth(password);

			sr.setIdentity(identity);
			sr.setCertID(sId);
			sr.setDataToSign(bData);
			sr.setSignMech("XML_SINFO");
			SignResponse tmp_resp;
			if (session.sessionKey() != null) {
				identity.setOtpPwd(session.sessionKey());
				if (logger.isDebugEnabled()) {
					logger.debug("xml_sinfo:{}", new String(Base64.encode(bData)));
				}
				tmp_resp = gwClient.signop(session.url(), sr);
				logger.debug("return_code{}", tmp_resp.getReturn_code());
				if (tmp_resp.getReturn_code().equals("0000")) {
					return tmp_resp.getSignData();
				} else if (tmp_resp.getReturn_code().equals("0003")) {
					throw new CapiError("Invalid OTP", 2014);
				} else {
					throw new CapiException("Unknown error", -2147483136);
				}
			} else {
				SessionSignRequest signSession = new SessionSignRequest();
				signSession.setRequest(sr);
				signSession.setSession(sessionId);
				tmp_resp = gwClient.signop2(session.url(), signSession);
				logger.debug("return_code{}", tmp_resp.getReturn_code());
				if (!tmp_resp.getReturn_code().equals("0000")) {
					if (tmp_resp.getReturn_code().equals("0003")) {
						throw new CapiError("Invalid OTP", 2014);
					} else {
						throw new CapiException("Unknown error", -2147483136);
					}
				}
				return tmp_resp.getSignData();
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("Network Error", -2147483136);
		}
	}

	/**
	 * Application credentials are attached only when both are non-empty. For a delegated identity
	 * the given password goes into the delegated password and no user password is set. The OTP is
	 * sent only for non-delegated users and only while no session id exists.
	 */
	private Auth buildAuth(String password2) {
		Auth identity = new Auth();
		if (applicationUser != null && !"".equals(applicationUser) && applicationPassword != null && !"".equals(applicationPassword)) {
			applicationAuth = new ApplicationAuth();
			applicationAuth.setApplicationuser(applicationUser);
			applicationAuth.setApplicationpassword(applicationPassword);
			identity.setAppidentity(applicationAuth);
		}
		identity.setUser(user);
		identity.setDomain(domain);
		identity.setTypeHSM("COSIGN");
		if (delegatedUser == null) {
			identity.setUserPWD(password2);
			if (otp != null && sessionId == null)
				identity.setOtpPwd(otp);
		} else {
			identity.setDelegated_domain(delegatedDomain);
			identity.setDelegated_user(delegatedUser);
			identity.setDelegated_password(password2);
		}

		return identity;
	}

	@Override
	public boolean requiredExtendedAuth() {
		boolean b = false;
		if (session != null && session.sessionKey() == null) {
			return additionalCheck();
		}
		return b;
	}

	private boolean additionalCheck() {
		if (Util.isNullOrEmpty(session.usage()) || !session.usage().equalsIgnoreCase("cipher") || session.certList().isRequireExtendedAuth()) {
			return true;
		}

		return false;
	}

	protected void setStaticCredential(String password, String otp) throws CapiException {
		this.otp = otp;
		this.password = password;
	}

	@Override
	public SessionCredentials openSessionWithExtendedAuth(boolean bCache, String sUserPw, ExtendedCredentials extCred) throws CapiException {
		if (!isSessionOpen()) {
			if (session.sessionKey() == null) {
				if (gwClient.getInfoMiddlewareUrl() == null || "".equals(gwClient.getInfoMiddlewareUrl())) {
					try {
						// A recovered session id is reused without contacting the server, so an
						// OTP is not needed again.
						if (extCred instanceof RecoverySessionCredential) {
							RecoverySessionCredential key = (RecoverySessionCredential) extCred;
							sessionId = key.getSessionid();
						} else {
							if (extCred instanceof StaticSessionCredential) {
								StaticSessionCredential key = (StaticSessionCredential) extCred;
								// For static credentials the OTP is kept and sessionId stays null.
								// buildAuth then sends the OTP with every request, and password is
								// already set so the session counts as open.
								setStaticCredential(sUserPw, key.getSessionOtp());
								return key;
							} else {
								if (!(extCred instanceof OtpCredentials)) {
									throw new CapiException("openSessionWithExtendedAuth is supported only with Otp or Session", 1004);
								}
							}

							TempPwdRequestEx sessionRequest = new TempPwdRequestEx();

							Auth identity = buildAuth(sUserPw);
							OtpCredentials key = (OtpCredentials) extCred;
							sessionRequest.setTypeAuth("OTP");
							sessionRequest.setValue(key.getOtp());
							sessionRequest.setIdentity(identity);
							CreateSessionReturn createSessionResponse;
							if ((createSessionResponse = gwClient.create_session(session.url(), sessionRequest)) == null) {
								evictSession();
								throw new CapiException("Network Error", -2147483136);
							} else if (createSessionResponse.getReturn_code().equals("0002")) {
								evictSession();
								throw new CapiException("Invalid Password", 2012);
							}else if (createSessionResponse.getReturn_code().equals("0025")) {
								evictSession();
								throw new CapiException("Invalid Password", 2030);
							}  else if (createSessionResponse.getReturn_code().equals("0003")) {
								throw new CapiException("Invalid Otp", 2014);
							} else if (createSessionResponse.getReturn_code().equals("0022")) {
								OtpCredentials otp = (OtpCredentials) extCred;
								setStaticCredential(sUserPw, otp.getOtp());
								return new StaticSessionCredential(otp.getOtp());
							} else if (!createSessionResponse.getReturn_code().equals("0000")) {
								throw new CapiException("Errore interno :" + createSessionResponse.getReturn_code(), 1003);
							}
							sessionId = createSessionResponse.getSessionId();
						}
					} catch (IOException e) {
						evictSession();
						throw new CapiException("Network Error", -2147483136);
					}
				} else {
					try {
						if (extCred instanceof RecoverySessionCredential) {
							RecoverySessionCredential key = (RecoverySessionCredential) extCred;
							sessionId = key.getSessionid();
						} else {
							if (!(extCred instanceof OtpCredentials)) {
								throw new CapiException("openSessionWithExtendedAuth for InfoMiddleware is supported only with Otp", 1004);
							}

							TempPwdRequest sessionRequest = new TempPwdRequest();

							Auth identity = buildAuth(sUserPw);
							OtpCredentials key = (OtpCredentials) extCred;
							identity.setOtpPwd(key.getOtp());
							sessionRequest.setIdentity(identity);

							TempPwdResponse createSessionResponse;
							if ((createSessionResponse = gwClient.temppwd(session.url(), sessionRequest)) == null) {
								throw new CapiException("Network Error", -2147483136);
							} else if (createSessionResponse.getStatus().startsWith("KO-2")) {
								throw new CapiException("Invalid Password", 2012);
							} else if (createSessionResponse.getStatus().startsWith("KO-3")) {
								throw new CapiException("Invalid Otp", 2014);
							} else if (createSessionResponse.getStatus().startsWith("KO-1")) {
								throw new CapiException("Invalid User", 2012);
							} else if (createSessionResponse.getStatus().startsWith("KO")) {
								throw new CapiException("Errore interno :" + createSessionResponse.getStatus(), 1003);
							}
							// In the middleware flow the temporary password is stored in
							// sessionId. signop2 and decrypt then send it as the session.
							sessionId = createSessionResponse.getTmppwd();
						}
					} catch (IOException e) {
						throw new CapiException("Network Error", -2147483136);
					}
				}
				// The password is stored only after success. On any exception it stays unset, so
				// the session remains closed.
				password = sUserPw;
			} else {
				throw new CapiException("Extende Auth not Required", -2147483136);

			}

		}
		// The returned credential carries the session id. Passing it back as a
		// RecoverySessionCredential resumes the session on a new instance.
		return new RecoverySessionCredential(sessionId);
	}

	// Decripta la chiave con la prima chiave privata presente nel keystore
	private static String decryptKey(String key, KeyStore store, String password) throws CapiException {
		if (store == null) {
			return null;
		}
		try {
			String alias;
			Key privateKey;
			Enumeration<String> e = store.aliases();
			do {
				if (!e.hasMoreElements())
					return null;
				alias = e.nextElement();
			} while (!store.isKeyEntry(alias));

			privateKey = store.getKey(alias, password.toCharArray());
			byte[] keyenc = Base64.decode(key);
			Cipher enc = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			enc.init(Cipher.DECRYPT_MODE, privateKey);
			byte[] decrypted = enc.doFinal(keyenc);
			return new String(decrypted);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return null;
	}

	/**
	 * Not supported.
	 * 
	 * @param subject  the subject dn.
	 * @param pub      the public key.
	 * @param priv     the private key.
	 * @param provider the provider.
	 * @return never returns.
	 * 
	 * @throws UnsupportedOperationException always.
	 */
	@Override
	public String certReq(X500Name subject, PublicKey pub, PrivateKey priv, Provider provider) throws CapiException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Not supported.
	 *
	 * @param password String object containing password.
	 * 
	 * @throws UnsupportedOperationException always.
	 */
	@Override
	public void resetToken(String password) throws CapiException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void changePassword(String otp, String oldPassword, String newPassword) throws CapiException {
		try {
			StrongCredential credential = new StrongCredential();
			credential.setIdentity(buildAuth(oldPassword));
			credential.setTypeAuth("OTP");
			credential.setValue(otp);

			ChangePassword changepwd = new ChangePassword();
			changepwd.setCredential(credential);
			changepwd.setNewpassword(newPassword);
			GWReturn chpwd_resp = gwClient.changePassword(session.url(), changepwd);
			if (chpwd_resp.getReturn_code() != null && !chpwd_resp.getReturn_code().equals("0000")) {
				switch (chpwd_resp.getReturn_code()) {
				case "0002":
					throw new CapiException("Invalid Credentials: " + user, 2012);
				case "0003":
					throw new CapiException("Invalid OTP", 2014);
				case "0005":
					throw new CapiException("Invalid delegated credentials", 2016);
				case "0009":
					throw new CapiException("User is suspended or revoked: " + user, 2015);
				case "0010":
					throw new CapiException("Delegated user is suspended or revoked: " + delegatedUser, 2015);
				case "0015":
					throw new CapiException("Invalid applicative credentials", 2015);
				case "0018":
					throw new CapiException("Operational status blocked", 2015);
				case "0023":
					throw new CapiException("Password mismatch", 2028);
				case "0024":
					throw new CapiException("Invalid password length", 2029);
				case "0028":
					throw new CapiException("Grace period for change pwd expired", 2033);
				case "0025":
					throw new CapiException("User Temporary Suspended", 2030);
				// Altro
				case "FFFF":
				default:
					throw new CapiException("Generic error", 1003);
				}
			}
		} catch (IOException e) {
			throw new CapiException("Network Error", -2147483136);
		}
	}

	/**
	 * A mark expires five minutes after construction, by the JVM default calendar. The url
	 * argument is not stored.
	 */
	private final static class FailedUrl {
		private Date expiresAt;

		public FailedUrl(String url) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MINUTE, 5);
			this.expiresAt = calendar.getTime();
		}

		public final Date expiresAt() {
			return this.expiresAt;
		}
	}

	/**
	 * This immutable holder is shared through the static cache by every token with the same key.
	 * sessionKey is the decrypted server key, or null when none was obtained.
	 */
	private final static class CachedSession {
		private final CertListResponse certList;
		private final String[] authMethods;
		// base url of session login, kept to select correct service
		private final String url;
		private final String sessionKey;
		private final String usage;

		public CachedSession(CertListResponse certList, String[] authMethods, String url, String sessionKey, String usage) {
			super();
			this.certList = certList;
			this.authMethods = authMethods;
			this.url = url;
			this.sessionKey = sessionKey;
			this.usage = usage;
		}

		public final CertListResponse certList() {
			return certList;
		}

		public final String[] authMethods() {
			return authMethods;
		}

		public final String url() {
			return url;
		}

		public final String sessionKey() {
			return sessionKey;
		}

		public final String usage() {
			return usage;
		}
	}

	/**
	 * The string is hashed as prefix + password. A null password becomes the literal text "null",
	 * so it hashes to a fixed value. getBytes uses the platform default charset, so non-ASCII
	 * passwords depend on the JVM's encoding.
	 */
	private static String hashPassword(String password2) throws CapiException {
		// SHA-256 in esadecimale di un prefisso fisso seguito dalla password

		String preString = "dkkysc36a3qr8vlncowdq" + password2;
		InputStream stream = new ByteArrayInputStream(preString.getBytes());
		byte[] dmd = Util.digestStreams(Constants.SHA256, new InputStream[] { stream });
		return Util.dumpHex(dmd);
	}

	/**
	 * Only the shared cache entry is removed; this instance keeps its session until closeSession
	 * or a new initializeLib.
	 */
	private void evictSession() {
		sessionCache.invalidate(cacheKey);
	}

	/**
	 * returns a list of {@link it.ralvanex.signservice.CertListResponse} for the
	 * user
	 * 
	 * @param parameters {@link it.sellatec.ellips.capi.rs.RemoteHsmInitializeParameters}
	 * 
	 * @throws CapiException {@link it.sellatec.ellips.capi.core.CapiException}
	 * 
	 * @return List of {@link it.ralvanex.signservice.CertListResponse} for the user
	 *         provided in RemoteHsmInitializeParameters
	 */
	public static List<CertListResponse> listCerts(RemoteHsmInitializeParameters parameters) throws CapiException {
		List<CertListResponse> returnList = new ArrayList<>();
		boolean cacheLogon = true;
		String url1 = null, url2 = null, fallbackUrl = null;

		String[] methods = null;
		String key = null;

		String delegated_username = null, delegated_domain = null, applicationPassword = null, applicationUser = null;
		validateParameters(parameters);

		String userid = parameters.getIdentity().getUserid();

		int positionAt = userid.lastIndexOf("@");
		if (positionAt <= 0 || positionAt == userid.length() - 1) {
			throw new CapiException("Invalid user domain, @ expected", 2012);
		}
		String domain = userid.substring(positionAt + 1);
		String user = userid.substring(0, positionAt);

		if (parameters.getUrl2() == null) {
			url1 = parameters.getUrl1();
		} else { // Number of urls is two
			if (domain.hashCode() % 2 == 0) {
				url1 = parameters.getUrl1();
				url2 = parameters.getUrl2();
			} else {
				url2 = parameters.getUrl1();
				url1 = parameters.getUrl2();
			}

			FailedUrl failedUrl = failedUrlCache.getIfPresent(url1);
			if (failedUrl != null && failedUrl.expiresAt().after(new Date())) {
				fallbackUrl = url1;
				url1 = url2;
				url2 = fallbackUrl;
			}
		}

		if (parameters.getApplicationUser() != null) {
			applicationUser = parameters.getApplicationUser();
		}

		if (parameters.getApplicationPassword() != null) {
			applicationPassword = parameters.getApplicationPassword();
		}

		Auth auth = new Auth();
		if (parameters.getIdentity().getDelegatedBy() == null) {
			// REQUEST WITHOUT DELEGATED USER
			auth.setUserPWD(parameters.getIdentity().getPassword());
		} else {
			String del = parameters.getIdentity().getDelegatedBy().getUserid();
			int delegateddelimiter = del.lastIndexOf("@");
			if (delegateddelimiter == -1 && positionAt > 1) {
				throw new CapiException("Invalid delegated user domain, @ expected", 2012);
			}
			delegated_domain = del.substring(delegateddelimiter + 1);
			delegated_username = del.substring(0, delegateddelimiter);

			auth.setDelegated_domain(delegated_domain);
			auth.setDelegated_user(delegated_username);
			auth.setDelegated_password(parameters.getIdentity().getDelegatedBy().getPassword());
		}

		if (applicationUser != null && !"".equals(applicationUser) && applicationPassword != null && !"".equals(applicationPassword)) {
			ApplicationAuth applicationAuth = new ApplicationAuth();
			applicationAuth.setApplicationuser(applicationUser);
			applicationAuth.setApplicationpassword(applicationPassword);
			auth.setAppidentity(applicationAuth);
		}

		auth.setUser(user);
		auth.setDomain(domain);
		auth.setTypeHSM("COSIGN");

		UrlClient urlClient = new UrlClient(parameters.getNetworkConfig(), logger);

		URLCredentials credObj = null;
		if (!Util.isNullOrEmpty(parameters.getBasicAuthUser()) && !Util.isNullOrEmpty(parameters.getBasicAuthPwd())) {
			credObj = new URLCredentials(parameters.getBasicAuthUser(), parameters.getBasicAuthPwd(), null, null);
		}

		GwClientI gwClient = GwClient.getInstance(urlClient, logger, credObj, ArubaTrustStore.getTSRS(domain), false, parameters.isEnforceMode(), user);

		String cacheKey = buildCacheKey(user, domain, url1, auth);
		CachedSession localSession = null;
		CertListResponse certlist;
		if ((certlist = fetchCertList(url1, auth, gwClient)) != null) {
			failedUrlCache.invalidate(url1);
			// An error code from the first url ends the call before the second url is contacted.
			if (certlist.getReturn_code() != null && !certlist.getReturn_code().equals("0000")) {
				switch (certlist.getReturn_code()) {
				case "0002":
					throw new CapiException("Invalid Credentials: " + user, 2012);
				case "0025":
					throw new CapiException("User Temporary Suspended", 2030);
				case "0003":
					throw new CapiException("Invalid OTP", 2014);
				case "0005":
					throw new CapiException("Invalid delegated credentials", 2016);
				case "0011":
					throw new CapiException("Expired certificate", 2015);
				case "0006":
					throw new CapiException("Certificate is changed", 2015);
				case "0008":
					throw new CapiException("Delegated user is blocked", 2015);
				case "0007":
					throw new CapiException("User is blocked", 2015);
				case "0009":
					throw new CapiException("User is suspended or revoked: " + user, 2015);
				case "0010":
					throw new CapiException("Delegated user is suspended or revoked: " + delegated_username, 2015);
				case "0012":
					throw new CapiException("HSM not available", 2015);
				case "0013":
					throw new CapiException("Invalid signature type", 2015);
				case "0014":
					throw new CapiException("Invalid verified signature type", 2015);
				case "0015":
					throw new CapiException("Invalid applicative credentials", 2015);
				case "0018":
					throw new CapiException("Operational status blocked", 2015);
				case "0016":
					throw new CapiException("Invalid query", 2015);
				case "0017":
					throw new CapiException("Invalid session", 2015);
				case "0019":
					throw new CapiException("Signature timeout", 2015);
				case "0020":
					throw new CapiException("Too many signature requests", 2015);
				case "0021":
					new CachedSession(certlist, null, url1, null, certlist.getUsage());
					throw new CapiException("Password Expired", 2017);
				case "FFFF":
				default:
					throw new CapiException("Unknown error", 2015);
				}
			}
			if (Util.isNullOrEmpty(certlist.getUsage()) || !certlist.getUsage().equalsIgnoreCase("cipher")) {
				logger.debug("Selezionato URL :{}", url1);
				try {
					methods = gwClient.auth_methods(url1, auth);
					if (methods != null) {
						for (String method : methods) {
							logger.debug("Method enable :{}", method);
						}
					}
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
			localSession = new CachedSession(certlist, methods, url1, key, certlist.getUsage());
			sessionCache.put(cacheKey, localSession);
		} else {
			cacheLogon = false;
			if (failedUrlCache.getIfPresent(url1) == null) {
				failedUrlCache.put(url1, new FailedUrl(url1));
			}
		}

		if (localSession != null) {
			returnList.add(localSession.certList());

			methods = localSession.authMethods();
			key = localSession.sessionKey();
		}

		if (url2 != null) {
			cacheKey = buildCacheKey(user, domain, url2, auth);
			localSession = null;
			if ((certlist = fetchCertList(url2, auth, gwClient)) != null) {
				failedUrlCache.invalidate(url2);
				// the response is checked only if the first url did not answer
				if (!cacheLogon) {
					if (certlist.getReturn_code() != null && !certlist.getReturn_code().equals("0000")) {
						switch (certlist.getReturn_code()) {
						case "0002":
							throw new CapiException("Invalid Credentials: " + user, 2012);
						case "0025":
							throw new CapiException("User Temporary Suspended", 2030);
						case "0003":
							throw new CapiException("Invalid OTP", 2014);
						case "0005":
							throw new CapiException("Invalid delegated credentials: " + delegated_username, 2016);
						case "0011":
							throw new CapiException("Expired certificate", 2015);
						case "0006":
							throw new CapiException("Certificate is changed", 2015);
						case "0008":
							throw new CapiException("Delegated user is blocked", 2015);
						case "0007":
							throw new CapiException("User is blocked", 2015);
						case "0009":
							throw new CapiException("User is suspended or revoked: " + user, 2015);
						case "0010":
							throw new CapiException("Delegated user is suspended or revoked: " + delegated_username, 2015);
						case "0012":
							throw new CapiException("HSM not available", 2015);
						case "0013":
							throw new CapiException("Invalid signature type", 2015);

						case "0014":
							throw new CapiException("Invalid verified signature type", 2015);
						case "0015":
							throw new CapiException("Invalid applicative credentials", 2015);
						case "0016":
							throw new CapiException("Invalid query", 2015);
						case "0017":
							throw new CapiException("Invalid session", 2015);
						case "0018":
							throw new CapiException("Operational status blocked", 2015);
						case "0019":
							throw new CapiException("Signature timeout", 2015);
						case "0020":
							throw new CapiException("Too many signature requests", 2015);
						case "FFFF":
						default:
							throw new CapiException("Unknown error", 2015);
						}
					}
					if (Util.isNullOrEmpty(certlist.getUsage()) || !certlist.getUsage().equalsIgnoreCase("cipher")) {
						logger.debug("Selezionato URL :{}", url2);
						try {
							methods = gwClient.auth_methods(url2, auth);
							if (methods != null) {
								for (String method : methods) {
									logger.debug("Method enable :{}", method);
								}
							}
						} catch (IOException e) {
							logger.error(e.getMessage(), e);
						}
					}
				}
				if (certlist.getReturn_code() == null || certlist.getReturn_code().equals("0000")) {
					localSession = new CachedSession(certlist, methods, url2, key, certlist.getUsage());
					sessionCache.put(cacheKey, localSession);
				}
			} else {
				if (failedUrlCache.getIfPresent(url2) == null) {
					failedUrlCache.put(url2, new FailedUrl(url2));
				}
			}

			if (localSession != null) {
				returnList.add(localSession.certList());
			}
		}

		return returnList;
	}

	/**
	 * A null identity password is allowed only when a delegating identity with a password is
	 * present.
	 */
	private static void validateParameters(RemoteHsmInitializeParameters parameters) throws CapiException {
		if (parameters == null) {
			throw new CapiException("Wrong args", 1001);
		}

		if (parameters.getIdentity() == null) {
			throw new CapiException("Wrong args", 1001);
		}

		if (parameters.getIdentity().getUserid() == null) {
			throw new CapiException("Wrong args usr", 1001);
		}

		if (parameters.getIdentity().getPassword() == null) {
			if (parameters.getIdentity().getDelegatedBy() == null) {
				throw new CapiException("Wrong args psw", 1001);
			} else if (parameters.getIdentity().getDelegatedBy().getPassword() == null) {
				throw new CapiException("Wrong args delegated psw", 1001);
			}
		}

		if (parameters.getUrl1() == null) {
			throw new CapiException("Wrong args", 1001);
		}
	}

	private static String buildCacheKey(String user, String domain, String key, Auth auth) throws CapiException {
		// The user password is hashed when it is non-empty; otherwise the delegated password is
		// hashed. Auth objects built for a delegated identity carry no user password, so their key
		// holds the delegator's password hash.
		return user + domain + key + (!Util.isNullOrEmpty(auth.getDelegated_user()) ? auth.getDelegated_user() : "-") + (!Util.isNullOrEmpty(auth.getDelegated_domain()) ? auth.getDelegated_domain() : "-")
				+ (!Util.isNullOrEmpty(auth.getUserPWD()) ? hashPassword(auth.getUserPWD()) : hashPassword(auth.getDelegated_password()));
	}

	/**
	 * {@link boolean} used to print the log of the cache or not
	 * 
	 * @return {@link boolean} which informs if the print is active or not
	 */
	public boolean isVerboseCacheLog() {
		return verboseCacheLog;
	}

	/**
	 * method used to set {@link boolean} used to print the log of the cache or not
	 * 
	 * @param verboseCacheLog {@link boolean} used to activate or not the log
	 */
	public void setVerboseCacheLog(boolean verboseCacheLog) {
		this.verboseCacheLog = verboseCacheLog;
	}

	/**
	 * The environment supports the timestamp 
	 * @return boolean
	 */
	public boolean isAutomaticTimeStamp() {
		// A null timestampEnabled value counts as false. A token that was never initialized throws
		// here.
		if (null != session.certList.isTimestampEnabled() && session.certList.isTimestampEnabled()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Create a client for quick timestamp
	 * @return the client, or null in case of error
	 */
	public DTSClient getAutomaticDTSClient() {
		if (null == session) {
			throw new RuntimeException("Token not Initialized");
		}
		
		String tsaProxy = session.certList.getTsaProxy();
		TSAData tsaData = new TSAData();
		tsaData.setTSAUrl(tsaProxy);
		try {
			byte[] password = this.password.getBytes(StandardCharsets.UTF_8);
			String usr = this.user;
			String dom = this.domain;
			String del = this.delegatedUser;
			String deldom = this.delegatedDomain;

			// The HS256 signing key is the SHA-256 of the UTF-8 password. If no password is set,
			// the resulting exception is caught and null is returned.
			byte[] key = DigestUtils.calculate(DigestAlgorithm.SHA256, password);
			Key signingKey = new SecretKeySpec(key, "HS256");
			
			JsonWebKey jsonWebKey = JsonWebKey.Factory.newJwk(signingKey);
			jsonWebKey.setAlgorithm("HS256");
			X509Certificate x509;
			try (InputStream certStream = RemoteSignatureTokenV2.class.getResourceAsStream("/it/sellatec/ellips/capi/rs/signFEEncrypt.cer")) {
				x509 = (X509Certificate) CertificateFactory.getInstance("X.509", ProvUtils.bcProvider)
						.generateCertificate(certStream);
			}
			PublicKey publicKey = x509.getPublicKey();
			
			// Il Key id è l'impronta sha-256 della chiave pubblica del certificato
			byte[] shaDigest = DigestUtils.calculate(DigestAlgorithm.SHA256, publicKey.getEncoded());
			String kid = Hex.getHex(shaDigest);
			jsonWebKey.setKeyId(kid);

			JwtClaims claims = new JwtClaims();
			claims.setClaim("scope", "service");
			// Issued-at comes from NTP time and expiry is set 300 seconds later.
			NumericDate d = NumericDate.fromMilliseconds(NTPDateUtils.getTimestamp());
			claims.setIssuedAt(d);
			d.addSeconds(300);
			claims.setExpirationTime(d);

			// in caso di delegation
			if (del != null) {
				// Under delegation the issuer is the delegating user, while the subject is always
				// the token's own user.
				claims.setIssuer(del + "@" + deldom);
			} else {
				claims.setIssuer(usr + "@" + dom);
			}
			claims.setSubject(usr + "@" + dom);
			if (del != null) {
				claims.setClaim("delegated", del + "@" + deldom);
			}

			// cifro la password con la chiave pubblica
			Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", ProvUtils.bcProvider);
			c.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] result = c.doFinal(password);
			claims.setClaim("sec", Base64.toBase64String(result));

			JsonWebSignature jws = new JsonWebSignature();
			jws.setPayload(claims.toJson());
			jws.setKey(jsonWebKey.getKey());
			// Set the Key ID (kid) header
			jws.setKeyIdHeaderValue(jsonWebKey.getKeyId());

			// Set the signature algorithm on the JWT/JWS that will integrity protect the claims
			jws.setAlgorithmHeaderValue(jsonWebKey.getAlgorithm());

			// Set the type header
			jws.setHeader("typ", "JWT");
			String signFEtoken = jws.getCompactSerialization();
			DTSClient clientDts = new AutomaticDTSClient( tsaData, networkConfig,signFEtoken);
			return clientDts;
		} catch (Throwable thr) {
			logger.error(thr.getMessage(), thr);
		}
		return null;
	}

}
