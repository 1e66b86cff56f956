/*
 * Timestamp client that sends every request with a response validator, so error bodies from the
 * server become specific TSAMessageEnum values instead of failing later as unreadable responses.
 * initializeClient stores the connection state and defaults requestedUrl to the primary TSA URL.
 * The byte-array and hash paths build a request and send it to requestedUrl. The stream path goes
 * through getMark. All paths share the static validateResponse, which reads MSGNO or ERRNO codes
 * out of an OK response body.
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
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.utils.UserData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.slf4j.Logger;

public class InfoCertDTSClient extends DTSClient {
	/**
	 * The instance methods and the static validateResponse both log through this one logger.
	 */
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	public InfoCertDTSClient(TSAData tsaData) throws IllegalParamException {
		this(tsaData, null);
	}
	/**
	 * Builds TSAData from the user's primary and alternative URLs and credentials, with no policy.
	 */
	public InfoCertDTSClient(UserData userData, NetworkConfig netConf) throws IllegalParamException {
		this(new TSAData(userData.getTsaUrl(), userData.getTsaAlternativeUrl(), null, userData.getTsaUsername(),
				userData.getTsaPassword(), userData.getTsaAlternativeUsername(), userData.getTsaAlternativePassword()), netConf);
	}
	public InfoCertDTSClient(TSAData tsaData, NetworkConfig netConf) throws IllegalParamException {
		this(tsaData, netConf, null);
	}

	public InfoCertDTSClient(TSAData tsaData, NetworkConfig netConf, String requestedUrl) throws IllegalParamException {
		super(tsaData, netConf, requestedUrl);
	}
	
	@Override
	public void initializeClient(TSAData tsaData, NetworkConfig networkConfig,
			String requestedUrl) throws IllegalParamException {
		this.tsaData = tsaData;
		if (networkConfig == null) {
			this.netConf = new NetworkConfig();
	    } else {
	    	this.netConf = networkConfig;
	    }
	    this.requestedUrl = requestedUrl;
	    // When no URL is requested, the primary TSA URL is used instead, so requests always target
	    // a concrete address from tsaData.
	    if (requestedUrl == null) {
	    	this.requestedUrl = tsaData.getTSAUrl();
	    }
	    
	}

	@Override
	public void setServer(String tsaUrl, HTTP http) throws IllegalParamException {
		tsaData.setTSAUrl(tsaUrl);
		// Both the stored URL and requestedUrl are replaced, and the network settings are taken
		// from the HTTP object.
		this.requestedUrl = tsaUrl;
		this.netConf = http.getConfig();
	}

	@Override
	public void setServer(String serverAddr, int serverPort) throws IllegalParamException {
		// Always throws, so only the URL-and-HTTP overload can change the server.
		throw new UnsupportedOperationException("Funzionalit\u00e0 non supportata");
	}

	@Override
	public void setTimeout(long timeOut) throws IllegalParamException {
		this.netConf.setConnectionTimeOut("" + timeOut);
	}

	@Override
	public TimeStampToken timeStamp(String policy, String algorithm, byte[] message) throws TSAException, IOException, IllegalParamException {
		return timeStamp(policy, algorithm, message, null, true);
	}

	@Override
	public TimeStampToken timeStamp(String policy, String algorithm, InputStream message) throws IOException, TSAException, IllegalParamException {
		return timeStamp(policy, algorithm, message, null, true);
	}

	@Override
	public TimeStampToken timeStamp(String policy, String algorithm, byte[] message, BigInteger nonce, boolean certReq) throws TSAException {

		try {
			// The message bytes are hashed first, as ArubaDTSClient does; timeStampHash takes a hash.
			TimeStampRequest tsqRequest = TSAUtil.generateMarkRequest(new ByteArrayInputStream(message), policy, certReq);
			// The anonymous validator lets TSAUtil pass the raw HTTP result to validateResponse,
			// which turns server error bodies into TSAMessageEnum values.
			TimeStampResponse tsqResponse = TSAUtil.getMarkFromRequest(tsqRequest, requestedUrl, tsaData, netConf, new TSAResponseValidator(){
				@Override
				public TSAMessageEnum validateTSAResponse(UrlReturn response) {
					return InfoCertDTSClient.validateResponse(response);
				}
			});
			return new TimeStampToken(tsqResponse.getEncoded());
		} catch (TSAException ex) {
			throw ex;
		} catch (CapiException | IOException ex) {
			throw new TSAException(TSAMessageEnum.INTERNAL_ERROR, ex);
		}
	}

	@Override
	public TimeStampToken timeStamp(String policy, String algorithm, InputStream message, BigInteger nonce, boolean certReq) throws TSAException {
		
		/* policy, algorithm e nonce non vengono usati */
		try {
			// Delegates to getMark, which uses only the stream and certReq, and rewraps the
			// encoded response as a token.
			return new TimeStampToken(getMark(message, certReq).getEncoded());
		} catch (TSAException ex) {
			throw ex;
		} catch (IOException | CapiException ex) {
				throw new TSAException(TSAMessageEnum.INTERNAL_ERROR, ex);
			}
	}

	@Override
	public TimeStampToken timeStampHash(String policy, String algorithm, byte[] hash) throws ApiGeneralException, IOException, TSAException {
		return timeStampHash(policy, algorithm, hash, null, true);
	}

	@Override
	public TimeStampToken timeStampHash(String policy, String algorithm, byte[] hash, BigInteger nonce, boolean certReq)
			throws ApiGeneralException, IOException, TSAException {
		
		try {
			// The caller's digest, algorithm and nonce go into the request, which is sent to
			// requestedUrl and checked by the same validator.
			TimeStampRequest tsqRequest = TSAUtil.generateMarkRequest(algorithm, nonce, hash, policy, certReq);
			TimeStampResponse tsqResponse = TSAUtil.getMarkFromRequest(tsqRequest, requestedUrl, tsaData, netConf, new TSAResponseValidator(){
				@Override
				public TSAMessageEnum validateTSAResponse(UrlReturn response) {
					return InfoCertDTSClient.validateResponse(response);
				}
			});
			return new TimeStampToken(tsqResponse.getEncoded());
		} catch (TSAException ex) {
			throw ex;
		} catch (CapiException | IOException ex) {
			throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
		}
	}

	@Override
	public TimeStampResponse getMark(InputStream message, boolean certReq) throws ApiGeneralException, IOException, TSAException {
		TimeStampResponse objReturn = null;
		try {
			// Uses the same validator as the other paths; a TSPException joins CapiException and
			// IOException as INTERNAL_ERROR, with the cause kept.
			objReturn = TSAUtil.getMark(message, certReq, tsaData, netConf, new TSAResponseValidator(){
				@Override
				public TSAMessageEnum validateTSAResponse(UrlReturn response) {
					return InfoCertDTSClient.validateResponse(response);
				}
			});
		} catch (TSAException ex) {
			throw ex;
		} catch (TSPException | CapiException | IOException ex) {
			throw new TSAException(TSAMessageEnum.INTERNAL_ERROR, ex);
		}
		return objReturn;
	}

	@Override
	public byte[] stamp(InputStream is, TimeStampOptions options) {
		BigInteger nonce = new BigInteger(64, Util.secureRandom);
		
		byte[] ret = null;
		try {
			// Any CapiException, TSAException included, or IOException is logged at debug level,
			// and null is returned.
			ret = timeStamp(options.getTSAPolicy(), options.getTSADigestAlgorithm().toString(), is,	nonce, options.isTSACertReq()).toByteArray(false, true);
		} catch (IOException | CapiException ex) {
			logger.debug(ex.getMessage(), ex);
		}		

		return ret;
	}

	@Override
	public byte[] stampEx(InputStream is, TimeStampOptions options) throws TSAException {
		BigInteger nonce = new BigInteger(64, Util.secureRandom);
		
		byte[] ret = null;
		try {
			// Unlike stamp, failures are propagated, and non-TSA errors are reported as
			// INTERNAL_ERROR after logging.
			ret = timeStamp(options.getTSAPolicy(), options.getTSADigestAlgorithm().toString(), is,	nonce, options.isTSACertReq()).toByteArray(false, true);
		} catch (TSAException ex) {
			throw ex;
		} catch (IOException | CapiException ex) {
			logger.debug(ex.getMessage(), ex);
			throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
		}		

		return ret;
	}

	/**
	 * Returns null for an OK response with data and no MSGNO or ERRNO label, a mapped code when a
	 * label is found, and INTERNAL_ERROR or NETWORK_ERROR when the status is not OK or data is
	 * missing.
	 */
	private static TSAMessageEnum validateResponse(UrlReturn response) {
		TSAMessageEnum objReturn = null;
		
		// Only a successful status with a body is parsed; a null response, null status, non-OK
		// status or null data goes to the else branch.
		if (response != null && response.getStatus() != null && 
				response.getStatus().equals("OK") && response.getData() != null) {
			if (response.getStatus().equals("OK")) {
				
				try {
					// The body is decoded with the platform default charset.
					String responseMessage = new String(response.getData());
					String errorNumber = null;
					String errorMessage = null;
					String errorLabel = null;

					// MSGNO is checked before ERRNO, so a body holding both is read by MSGNO.
					if (responseMessage.contains("MSGNO")) {
						errorLabel = "MSGNO";
					} else if (responseMessage.contains("ERRNO")) {
						errorLabel = "ERRNO";
					}
					
					if (errorLabel != null) {						
						// Each label is five characters, so adding 6 skips the label and one
						// separator. For "MSGNO 1300 DESCR bad request", the text between index 6
						// and DESCR trims to "1300", and the message starting 6 past DESCR is "bad
						// request".
						errorNumber = responseMessage.substring(responseMessage.indexOf(errorLabel) + 6, responseMessage.indexOf("DESCR")).trim();
						errorMessage = responseMessage.substring(responseMessage.indexOf("DESCR") + 6).trim();
						
						logger.error("TSA error " + errorNumber + ": " + errorMessage);
						// Unlisted codes, such as 1800, fall to the default INTERNAL_ERROR.
						switch (errorNumber) {
							case "1000":
								objReturn = TSAMessageEnum.BAD_REQUEST;
								break;
							case "1100":
								objReturn = TSAMessageEnum.RESOURCE_NOT_FOUND;
								break;
							case "1200":
								objReturn = TSAMessageEnum.BAD_REQUEST;
								break;
							case "1300":
								objReturn = TSAMessageEnum.ACCOUNT_BAD_CREDENTIALS;
								break;
							case "1400":
								objReturn = TSAMessageEnum.INTERNAL_ERROR;
								break;
							case "1500":
								objReturn = TSAMessageEnum.INTERNAL_ERROR;
								break;
							case "1600":
								objReturn = TSAMessageEnum.INTERNAL_ERROR;
								break;
							case "1700":
								objReturn = TSAMessageEnum.INTERNAL_ERROR;
								break;
							case "1900":
								objReturn = TSAMessageEnum.NO_MORE_TIMESTAMPS;
								break;
							default:
								/* Errore interno */
								objReturn = TSAMessageEnum.INTERNAL_ERROR;
								break;
						}
					}
				} catch(Exception ex) {
					// A parse failure, such as a body without DESCR that makes substring throw, is
					// logged and leaves the result null.
					logger.error(ex.getMessage(), ex);
				}
			}
		} else {
			/* Errore interno */
			objReturn = TSAMessageEnum.INTERNAL_ERROR;
			// Only status KO with status code -1 counts as a network failure; every other case
			// stays INTERNAL_ERROR.
			if (response != null && response.getStatus() != null && 
					!response.getStatus().equals("OK") && response.getStatus_code() == -1 && 
					response.getStatus().equals("KO")) {
				/* Errore di rete */
				objReturn = TSAMessageEnum.NETWORK_ERROR;
			}
		}
		return objReturn;
	}
}
