/*
 * Timestamp client that turns a message, a stream or a ready-made hash into a timestamp request,
 * sends it through TSAUtil and wraps the encoded response as a TimeStampToken. Every request
 * method reads the tsaData, netConf and requestedUrl fields that initializeClient and the
 * setServer methods keep up to date. The byte-array and short overloads fill in defaults and fall
 * through to the stream overload. stamp and stampEx add a random nonce and serialise the token;
 * they differ only in whether failures return null or throw.
 */
package it.sellatec.ellips.capi.tsa;

import zalmeno.dts.DTSClient;
import zalmeno.dts.TimeStampToken;
import zalmeno.dts.util.ApiGeneralException;
import zalmeno.dts.util.IllegalParamException;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.UserData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;

public class ArubaDTSClient extends DTSClient {
	
	/**
	 * Takes both the timestamp data and the network settings from the configuration parameters.
	 */
	public ArubaDTSClient(ConfigParameter confParams) throws IllegalParamException {
		this(confParams.getTSAData(), confParams.getNetConf());
	}
	/**
	 * Builds TSAData from the user's primary and alternative URLs and credentials, with no policy,
	 * and initializes the fields directly instead of chaining to another constructor; an
	 * IllegalParamException from initializeClient is ignored.
	 */
	public ArubaDTSClient(UserData userData, String requestedUrl, NetworkConfig netConf) {
		TSAData tsaData = new TSAData(userData.getTsaUrl(), userData.getTsaAlternativeUrl(), null, userData.getTsaUsername(),
				userData.getTsaPassword(), userData.getTsaAlternativeUsername(), userData.getTsaAlternativePassword());
		try {
			initializeClient(tsaData, netConf, requestedUrl);
		} catch (IllegalParamException e) {
			
		}
	}

	/**
	 * Uses a default NetworkConfig and a null requested URL.
	 */
	public ArubaDTSClient(TSAData tsaData) throws IllegalParamException {
		this(tsaData, new NetworkConfig(), null);
	}
	
	public ArubaDTSClient(TSAData tsaData, NetworkConfig netConf) throws IllegalParamException {
		this(tsaData, netConf, null);
	}
	
	public ArubaDTSClient(TSAData tsaData, NetworkConfig networkConfig, String requestedUrl) throws IllegalParamException {
		super(tsaData, networkConfig, requestedUrl);
	}
	
	@Override
	public void initializeClient(TSAData tsaData, NetworkConfig networkConfig,
			String requestedUrl) throws IllegalParamException {
		// A null networkConfig is replaced by a default one, so setTimeout can use netConf without
		// a null check; requestedUrl is kept as given, null included.
		this.tsaData = tsaData;
		if (networkConfig == null) {
			this.netConf = new NetworkConfig();
	    } else {
	    	this.netConf = networkConfig;
	    }
	    this.requestedUrl = requestedUrl;
	}

	@Override
	@Deprecated
	public void setServer(String tsaUrl, HTTP http) {
		tsaData.setTSAUrl(tsaUrl);
		// requestedUrl is overwritten only if one was already set, so a client created without it
		// keeps passing null there.
		if (this.requestedUrl != null) this.requestedUrl = tsaUrl;
		this.netConf = http.getConfig();
	}

	@Override
	@Deprecated
	public void setServer(String serverAddr, int serverPort) {
		// The URL is always https, with host and port followed by the fixed path /tsa/FrontEnd.
		String url = "https://" + serverAddr + ":" + serverPort + "/tsa/FrontEnd";
		tsaData.setTSAUrl(url);
		if (this.requestedUrl != null) this.requestedUrl = url;
	}

	@Override
	@Deprecated
	public void setTimeout(long timeOut) {
		// The timeout is stored as its decimal string; for example, 30000 becomes "30000".
		this.netConf.setConnectionTimeOut("" + timeOut);
	}

	@Override
	public TimeStampToken timeStamp(String policy, String algorithm, byte[] message) throws TSAException {
		// The short overloads default to a null nonce and certReq true.
		return timeStamp(policy, algorithm, message, null, true);
	}

	@Override
	public TimeStampToken timeStamp(String policy, String algorithm,
			InputStream message) throws TSAException {
		return timeStamp(policy, algorithm, message, null, true);
	}

	@Override
	public TimeStampToken timeStamp(String policy, String algorithm, byte[] message,
			BigInteger nonce, boolean certReq) throws TSAException {
		
		// The array is wrapped as a stream so the stream overload does the work; the finally block
		// closes the stream quietly even when that overload throws.
		ByteArrayInputStream in = null;
		TimeStampToken ret = null;
		try {
			in = new ByteArrayInputStream(message);
			ret = timeStamp(policy, algorithm, in, nonce, certReq);
		} finally {
			Util.closeQuietly(in);
		}
		return ret;
	}

	@Override
	public TimeStampToken timeStamp(String policy, String algorithm, InputStream message,
			BigInteger nonce, boolean certReq) throws TSAException {
		
		TimeStampToken timeStampToken = null;

		try {
			// The request is built from the stream contents, the policy and certReq, then sent
			// using requestedUrl, tsaData and netConf.
			TimeStampRequest timeStampRequest = TSAUtil.generateMarkRequest(message, policy, certReq);
			TimeStampResponse timeStampResponse = TSAUtil.getMarkFromRequest(timeStampRequest, requestedUrl, tsaData, netConf);
			timeStampToken = new TimeStampToken(timeStampResponse.getEncoded());
		} catch (TSAException ex) {
			throw ex;
		} catch (CapiException | IOException ex) {
			throw new TSAException(TSAMessageEnum.INTERNAL_ERROR, ex);
		}
		
		return timeStampToken;
	}

	@Override
	public TimeStampToken timeStampHash(String policy, String algorithm, byte[] hash) throws TSAException {
		return timeStampHash(policy, algorithm, hash, null, true);
	}

	@Override
	public TimeStampToken timeStampHash(String policy, String algorithm, byte[] hash, BigInteger nonce, boolean certReq)
			throws TSAException {
		
		TimeStampToken timeStampToken = null;
		
		try {
			// The caller supplies a digest here, so algorithm and nonce go into the request, which
			// is sent without requestedUrl.
			TimeStampRequest timeStampRequest = TSAUtil.generateMarkRequest(algorithm, nonce, hash, policy, certReq);
			TimeStampResponse timeStampResponse = TSAUtil.getMarkFromRequest(timeStampRequest, tsaData, netConf);
			timeStampToken = new TimeStampToken(timeStampResponse.getEncoded());
		} catch (TSAException ex) {
			throw ex;
		} catch (CapiException | IOException ex) {
			throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
		}

		return timeStampToken;
	}

	@Override
	public TimeStampResponse getMark(InputStream message, boolean certReq) throws ApiGeneralException, IOException, TSAException {
		
		TimeStampResponse timeStampResponse = null;
		
		try {
			// TSAUtil builds and sends the request from the stream in one call; TSPException,
			// CapiException and IOException become INTERNAL_ERROR.
			timeStampResponse = TSAUtil.getMark(message, certReq, tsaData, netConf);
		} catch (TSAException ex) {
			throw ex;
		} catch (TSPException | CapiException | IOException ex) {
			throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
		}
		
		return timeStampResponse;
	}

	@Override
	public byte[] stamp(InputStream is, TimeStampOptions options) {
		// A new 64-bit random nonce is drawn on each call, so its value lies between 0 and 2^64 -
		// 1.
		BigInteger nonce = new BigInteger(64, Util.secureRandom);
		
		byte[] ret = null;
		try {
			// The digest algorithm is passed in its string form. Any CapiException, TSAException
			// included, or IOException is only logged at debug level, and null is returned.
			ret = timeStamp(options.getTSAPolicy(), String.valueOf(options.getTSADigestAlgorithm()), is,	nonce, options.isTSACertReq()).toByteArray(false, true);
		} catch (CapiException | IOException ex) {
			EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME).debug(ex.getMessage(), ex);
		}		

		return ret;
	}

	@Override
	public byte[] stampEx(InputStream is, TimeStampOptions options) throws TSAException {
		BigInteger nonce = new BigInteger(64, Util.secureRandom);
		
		byte[] ret = null;
		try {
			// Unlike stamp, this method propagates failures: TSAException as it is, and other
			// errors are logged and then reported as INTERNAL_ERROR.
			ret = timeStamp(options.getTSAPolicy(), String.valueOf(options.getTSADigestAlgorithm()), is,	nonce, options.isTSACertReq()).toByteArray(false, true);
		} catch (TSAException ex) {
			throw ex;
		} catch (CapiException | IOException ex) {
			EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME).debug(ex.getMessage(), ex);
			throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
		}		

		return ret;
	}
}
