/*
 * Obtains RFC 3161 time stamps: input is hashed with SHA-256 and wrapped in a BouncyCastle
 * time-stamp request. The request is posted over HTTP through UrlClient, and the reply becomes
 * either a TimeStampResponse or a TSAException carrying a TSAMessageEnum. Every getMark and
 * getMarkFromRequest overload ends in the five-argument getMarkFromRequest. When that method gets
 * no URL, it uses process-wide failover state guarded by statusLock. A primary that fails with a
 * server-side error is then swapped for the alternative, and the primary is tried again after
 * fifteen minutes.
 */
package it.sellatec.ellips.capi.tsa;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import zalmeno.statistics.util.StatisticKeyEnum;
import zalmeno.statistics.util.StatisticsInfoUtils;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.Hex;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.slf4j.Logger;

public class TSAUtil {
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * URL for the next request made without an explicit URL; null until the first such request and
	 * after clearStatus.
	 */
	private static String currentUrl = null;
	private static String alternativeUrl = null;
	/**
	 * Request time in milliseconds at which traffic moved to the alternative URL; 0 means no
	 * failover is in effect.
	 */
	private static long lastFailover = 0;
	/**
	 * Guards the three status fields together, so reads and swaps of the URL pair stay consistent
	 * across threads.
	 */
	private static final Object statusLock = new Object();
	
	private static Gson gson = new Gson();

	/**
	 * Resets failover state, so the next request without an explicit URL starts again from the
	 * configured primary.
	 */
	public static void clearStatus() {
		synchronized (statusLock) {
			TSAUtil.currentUrl = null;
			TSAUtil.alternativeUrl = null;
			TSAUtil.lastFailover = 0;
		}
	}

	public static String getCurrentUrl() {
		return TSAUtil.currentUrl;
	}
	
	public static String getAlternativeUrl() {
		return TSAUtil.alternativeUrl;
	}

	/**
	 * Passes the configuration's request URL as the explicit URL; the shared failover state is
	 * used only when that URL is null or empty.
	 */
	@Deprecated
	public static TimeStampResponse getMarkFromRequest(TimeStampRequest objReq, ConfigParameter objConf)
			throws IOException, TSAException {
		return getMarkFromRequest(objReq, objConf.getRequestTsaUrl(), objConf.getTSAData(), objConf.getNetConf());
	}

	/**
	 * Passes the primary URL from tsaData as the explicit URL, so failover applies only when that
	 * URL is null or empty.
	 */
	public static TimeStampResponse getMarkFromRequest(TimeStampRequest objReq, TSAData tsaData,
			NetworkConfig netConf) throws TSAException, IOException {
		return getMarkFromRequest(objReq, tsaData.getTSAUrl(), tsaData, netConf);
	}
	
	public static TimeStampResponse getMarkFromRequest(TimeStampRequest objReq, String requestTSAUrl, TSAData tsaData,
			NetworkConfig netConf) throws TSAException, IOException {
		return getMarkFromRequest(objReq, requestTSAUrl, tsaData, netConf, null);
	}

	/**
	 * Posts the DER-encoded request and decodes the reply. The MARK_TIME statistic starts here and
	 * ends in the finally block, even when a TSAException escapes. A non-empty requestTSAUrl is
	 * used as is, with the primary credentials; otherwise the URL comes from the shared state and
	 * may fall over to the alternative.
	 */
	public static TimeStampResponse getMarkFromRequest(TimeStampRequest objReq, String requestTSAUrl, TSAData tsaData,
			NetworkConfig netConf, TSAResponseValidator responseValidator) throws TSAException, IOException {
		StatisticsInfoUtils.start(StatisticKeyEnum.MARK_TIME);
		try {
			TimeStampResponse objReturn = null;
			UrlClient client = new UrlClient(netConf, logger);
			RequestData reqData = new RequestData();
			reqData.setType("TSA");
			reqData.setPostdata(objReq.getEncoded());
			Date startd = new Date();
			if (logger.isDebugEnabled()) {
				logger.debug("Richiesta TSA id: " + startd.getTime());
			}
			// This time drives the fifteen-minute window and is stored as lastFailover when a
			// switch happens.
			long request_time = new Date().getTime();
			
			// Stays true unless the shared current URL differs from the configured primary,
			// meaning a failover is in effect.
			boolean primario = true;
			
			UrlReturn response = null;
			String tried = null;
			String alt = null;
			
			if (Util.isNullOrEmpty(requestTSAUrl)) {
				synchronized (statusLock) {
					// The first request sets the pair from tsaData; with no alternative
					// configured, alternativeUrl stays null and no failover can occur.
					if (TSAUtil.currentUrl == null) {
						TSAUtil.currentUrl = tsaData.getTSAUrl();
						if (!Util.isNullOrEmpty(tsaData.getTSAAlternativeUrl())) {
							TSAUtil.alternativeUrl = tsaData.getTSAAlternativeUrl();
						}
					} else if(!TSAUtil.currentUrl.equals(tsaData.getTSAUrl())) {
						primario = false;
						if (!Util.isNullOrEmpty(tsaData.getTSAAlternativeUrl())) {
							// After 900000 ms the primary is restored: with lastFailover 1000000
							// and request_time 1900001 the gap is 900001, so this call goes to the
							// primary; at 1900000 it stays on the alternative.
							if (request_time - TSAUtil.lastFailover > (1000 * 60 *15)) {
								if (logger.isDebugEnabled()) {
									logger.debug("Riprovo sul primario");
								}
								TSAUtil.currentUrl = tsaData.getTSAUrl();
								TSAUtil.lastFailover = 0;
								TSAUtil.alternativeUrl = tsaData.getTSAAlternativeUrl();
							}
						}
					}
					// Local copies are taken under the lock, so the network calls below run
					// without holding it.
					tried = TSAUtil.currentUrl;
					alt = TSAUtil.alternativeUrl;
				}
				
				URLCredentials creds = getCredentialsFromUrl(tried, tsaData);
				response = client.downloadUrl(tried, reqData, creds);
			} else {
				URLCredentials creds = new URLCredentials(tsaData.getTSAUser(), tsaData.getTSAPassword(), null, null);
				response = client.downloadUrl(requestTSAUrl, reqData, creds);
			}
			
			// A null message means success; a validator, when given, replaces the default
			// decoding.
			TSAMessageEnum msg;
			if (responseValidator != null) {
				msg = responseValidator.validateTSAResponse(response);
			} else {
				msg = getMessageFromResponse(response);
			}
			// Retries on the alternative only for INTERNAL_ERROR (also the default for
			// unrecognised failures), SERVICE_UNAVAILABLE or RESOURCE_NOT_FOUND, and only when an
			// alternative exists and no explicit URL was given; credential and quota errors are
			// thrown at once.
			if (msg != null && (msg == TSAMessageEnum.INTERNAL_ERROR || msg == TSAMessageEnum.SERVICE_UNAVAILABLE || msg == TSAMessageEnum.RESOURCE_NOT_FOUND) && !Util.isNullOrEmpty(alt) && Util.isNullOrEmpty(requestTSAUrl)) {
				if (logger.isDebugEnabled()) {
					logger.debug("URL TSA Primario non ha risposto tento sul secondario.");
				}
				URLCredentials creds = getCredentialsFromUrl(alt, tsaData);
				response = client.downloadUrl(alt, reqData, creds);
				// The swap is recorded only when the alternative answered OK; a failing
				// alternative leaves the state as it was, and its own message is thrown.
				if (response != null && response.getStatus().equals("OK")) {
					synchronized (statusLock) {
						// Swaps only if no other thread changed the current URL since this request
						// read it, so two concurrent failovers do not flip the pair back.
						if (tried.equals(TSAUtil.currentUrl)) {
							TSAUtil.lastFailover = request_time;
							TSAUtil.currentUrl = alt;
							TSAUtil.alternativeUrl = tried;
						}
					}
				}
				if (responseValidator != null) {
					msg = responseValidator.validateTSAResponse(response);
				} else {
					msg = getMessageFromResponse(response);
				}
			} else if (primario) {
				synchronized (statusLock) {
					if (tried == null || tried.equals(TSAUtil.currentUrl)) {
						TSAUtil.lastFailover = 0;
					}
				}
			}
			if (msg != null) {
				throw new TSAException(msg);
			}

			// The body is parsed as a time-stamp response; a reply carrying failure info and a
			// body that cannot be parsed both become INTERNAL_ERROR.
			try {
				objReturn = new TimeStampResponse(response.getData());
				if (objReturn.getFailInfo() != null) {
					throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
				}
			} catch (TSPException ex) {
				throw new TSAException(TSAMessageEnum.INTERNAL_ERROR, ex);
			}
			Date endd = new Date();
			if (logger.isDebugEnabled()) {
				logger.debug("Richiesta TSA id :" + startd.getTime() + " Terminiata in "
						+ (endd.getTime() - startd.getTime()) + " millisecondi");
			}
			return objReturn;
		} finally {
			StatisticsInfoUtils.end(StatisticKeyEnum.MARK_TIME);
		}
	}

	/**
	 * Builds a request over an already computed hash, tagged as SHA-256. A policy the generator
	 * refuses becomes BAD_TSQ, and a null or blank policy is not set.
	 */
	public static TimeStampRequest generateMarkRequest(String algorithm, BigInteger nonce, byte[] hash, String policy,
			boolean certReq) throws TSAException {
		TimeStampRequestGenerator objRequestGen = new TimeStampRequestGenerator();
		if ((policy != null) && (!policy.trim().equals(""))) {
			try {
				objRequestGen.setReqPolicy(policy);
			} catch (Exception ex) {
				throw new TSAException(TSAMessageEnum.BAD_TSQ);
			}
		}
		objRequestGen.setCertReq(certReq);
		return objRequestGen.generate(TSPAlgorithms.SHA256, hash);
	}

	@Deprecated
	public static TimeStampRequest generateMarkRequest(String algorithm, BigInteger nonce, InputStream in,
			String policy, boolean certReq) throws IOException, TSAException {
		return generateMarkRequest(in, policy, certReq);
	}

	/**
	 * Feeds the stream through SHA-256 in 4096-byte chunks until read returns -1, so an empty
	 * stream gives the digest of zero bytes; the stream is read to its end but not closed here.
	 */
	public static TimeStampRequest generateMarkRequest(InputStream in, String policy, boolean certReq)
			throws IOException, TSAException {
		Digest objDigest = new SHA256Digest();
		objDigest.reset();
		byte[] bytes = new byte[objDigest.getDigestSize()];
		byte[] buffer = new byte[4096];
		int letti = in.read(buffer);
		while (letti != -1) {
			objDigest.update(buffer, 0, letti);
			letti = in.read(buffer);
		}
		objDigest.doFinal(bytes, 0);
		if (logger.isDebugEnabled()) {
			logger.debug("Hash da marcare: " + Hex.getHex(bytes));
		}
		return generateMarkRequest("SHA-256", null, bytes, policy, certReq);
	}

	/**
	 * Time-stamps a file by path and writes the encoded response to the output path; each stream
	 * is closed in its own finally, and the output file is opened only after a response arrives.
	 */
	@Deprecated
	public static void getMark(String in, String out, ConfigParameter objConf)
			throws IOException, TSPException, TSAException {
		FileInputStream objIn = new FileInputStream(in);
		TimeStampResponse objResponse;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("File in :" + in);
				logger.debug("File out :" + out);
			}
			objResponse = getMark("SHA-256", null, objIn, objConf.getTSAPolicy(), objConf, true);
		} finally {
			objIn.close();
		}
		FileOutputStream objOut = new FileOutputStream(out);
		try {
			objOut.write(objResponse.getEncoded());
		} finally {
			objOut.close();
		}
	}

	/**
	 * Builds a configuration from the plain arguments and writes the encoded response to out;
	 * neither stream is closed here.
	 */
	@Deprecated
	public static void getMark(InputStream in, OutputStream out, String tsaUrl, String tsaUsername, String tsaPassword,
			String tsaPolicy) throws IOException, TSPException, TSAException {
		ConfigParameter objConf = new ConfigParameter(1);
		objConf.setTSAUrl(tsaUrl);
		objConf.setTSAUser(tsaUsername);
		objConf.setTSAPassword(tsaPassword);
		objConf.setTSAPolicy(tsaPolicy);
		TimeStampResponse objResponse = getMark("SHA-256", null, in, tsaPolicy, objConf, true);
		out.write(objResponse.getEncoded());
	}

	/**
	 * Hashes the stream the same way as the stream overload of generateMarkRequest, then sends it
	 * through the configuration-based getMarkFromRequest.
	 */
	@Deprecated
	public static TimeStampResponse getMark(String algorithm, BigInteger nonce, InputStream in, String policy,
			ConfigParameter objConf, boolean certReq) throws IOException, TSPException, TSAException {
		TimeStampResponse objReturn = null;
		Digest objDigest = new SHA256Digest();
		objDigest.reset();
		byte[] bytes = new byte[objDigest.getDigestSize()];
		byte[] buffer = new byte[4096];
		int letti = in.read(buffer);
		while (letti != -1) {
			objDigest.update(buffer, 0, letti);
			letti = in.read(buffer);
		}
		objDigest.doFinal(bytes, 0);
		if (logger.isDebugEnabled()) {
			logger.debug("Hash da marcare :" + Hex.getHex(bytes));
		}
		TimeStampRequest objReq = generateMarkRequest(algorithm, nonce, bytes, policy, certReq);
		objReturn = getMarkFromRequest(objReq, objConf);
		return objReturn;
	}

	@Deprecated
	public static TimeStampResponse getMark(String algorithm, BigInteger nonce, InputStream in, boolean certReq,
			TSAData tsaData, NetworkConfig netConf) throws IOException, TSPException, TSAException {
		TimeStampRequest objReq = generateMarkRequest(algorithm, nonce, in, tsaData.getTSAPolicy(), certReq);

		return getMarkFromRequest(objReq, tsaData, netConf);
	}

	public static TimeStampResponse getMark(InputStream in, boolean certReq, TSAData tsaData, NetworkConfig netConf)
			throws IOException, TSPException, TSAException {
		return getMark(in, certReq, tsaData, netConf, null);
	}

	public static TimeStampResponse getMark(InputStream in, boolean certReq, TSAData tsaData, NetworkConfig netConf,
			TSAResponseValidator responseValidator) throws IOException, TSPException, TSAException {
		// The policy comes from tsaData, and the primary URL is passed as explicit, so failover
		// applies only when that URL is null or empty.
		TimeStampRequest objReq = generateMarkRequest(in, tsaData.getTSAPolicy(), certReq);
		return getMarkFromRequest(objReq, tsaData.getTSAUrl(), tsaData, netConf, responseValidator);
	}

	/**
	 * Returns null when status is OK and data is present, and NETWORK_ERROR for status KO with
	 * code -1. Otherwise it returns the constant matching both the HTTP code and the body's code,
	 * else INTERNAL_ERROR. For example, 401 with body {"code":10} gives ACCOUNT_DISABLED.
	 */
	private static TSAMessageEnum getMessageFromResponse(UrlReturn response) {
		TSAMessageEnum objReturn = null;
		if (response == null || response.getStatus() == null ||
				(!response.getStatus().equals("OK") || response.getData() == null)) {
			objReturn = TSAMessageEnum.INTERNAL_ERROR;
			if (response != null && response.getStatus() != null && !response.getStatus().equals("OK")) {
				if (response.getStatus_code() == -1 && response.getStatus().equals("KO")) {
					return TSAMessageEnum.NETWORK_ERROR;
				}
				int tsaCode = retrieveTsaCode(response);
				// 0 means no code could be read, so the lookup is skipped and INTERNAL_ERROR
				// stands.
				if (tsaCode != 0) {
					for (TSAMessageEnum msg : TSAMessageEnum.values()) {
						if (msg.getStatusCode() == response.getStatus_code() && msg.getErrCode().equals("" + tsaCode)) {
							return msg;
						}
					}
				}
			}
		}
		
		
		return objReturn;
	}

	/**
	 * Reads an integer "code" property from the JSON error body; a missing body, non-JSON text, a
	 * non-object, or an absent or non-numeric code all give 0.
	 */
	private static int retrieveTsaCode(UrlReturn response) {
		// provo decodificare l'errore
		int intRet = 0;
		try {
			JsonElement element = gson.fromJson(new String(response.getErrordata()), JsonElement.class);
			if (element.isJsonObject()) {
				intRet = element.getAsJsonObject().get("code").getAsInt();
			}
		} catch (Exception ex) {
			// no op;
		}
		return intRet;
	}

	//utility per la creazione di un TSAData partendo dalla configurazione
	public static TSAData getTSAData(ConfigParameter conf) {
		// A null configuration gives null rather than an empty TSAData; primary and alternative
		// fields are copied straight from the configuration.
		if (conf == null) {
			return null;
		}
		TSAData tsaData = new TSAData();
		tsaData.setTSAUrl(conf.getTSAUrl());
		tsaData.setTSAUser(conf.getTSAUser());
		tsaData.setTSAPassword(conf.getTSAPassword());
		tsaData.setTSAAlternativeUrl(conf.getTSAAlternativeUrl());
		tsaData.setTSAAlternativeUser(conf.getTSAAlternativeUser());
		tsaData.setTSAAlternativePassword(conf.getTSAAlternativePassword());
		tsaData.setTSAPolicy(conf.getTSAPolicy());
		
		return tsaData;
	}
	
	/**
	 * Picks the alternative user and password when the URL equals the configured alternative URL,
	 * ignoring case; any other URL, null included, gets the primary credentials.
	 */
	private static URLCredentials getCredentialsFromUrl(String url, TSAData tsaData) {
		String username = tsaData.getTSAUser();
		String password = tsaData.getTSAPassword();
		if (url != null && tsaData.getTSAAlternativeUrl() != null && url.equalsIgnoreCase(tsaData.getTSAAlternativeUrl())) {
			username = tsaData.getTSAAlternativeUser();
			password = tsaData.getTSAAlternativePassword();
		}
		return new URLCredentials(username, password, null, null);
	}
}
