package it.sellatec.vol;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.vol.bean.CertificateBean;
import it.sellatec.vol.exception.VolException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

/**
 * Client of the remote certificate check that Validator uses when "verify.proxycertverify" is set
 * (endpoint in "verify.proxycertverify.endpoint"). It sends one JSON POST
 * {"certificate": base64 DER, "date": "dd/MM/yyyy HH:mm:ss zzz"} over the library's UrlClient,
 * with the validator's proxy and time-outs; the answer gives the outcome under the
 * CertificateBean's own names (cert_valfrom, cert_valuntil, certValid, certTimeValid, cerTrust,
 * certRevoked, revocationDate, revocationReason, invalidityReason, crlStatus). An HTTP error or an
 * answer that is no such check is a VolException.
 */
public class VolProxyClient {

	private final String endpoint;
	private final NetworkConfig netConf;
	private final Logger logger;

	public VolProxyClient(String endpoint, NetworkConfig netConf, Logger logger) {
		this.endpoint = endpoint;
		this.netConf = netConf;
		this.logger = logger;
	}

	public CertificateBean VerifyCertificate(Certificate cert, String date) throws VolException, CapiException {
		JsonObject request = new JsonObject();
		request.addProperty("certificate", Base64.getEncoder().encodeToString(cert.getDerEncoded()));
		request.addProperty("date", date);
		RequestData data = new RequestData("application/json");
		data.setPostdata(request.toString().getBytes(StandardCharsets.UTF_8));
		UrlReturn ret = new UrlClient(netConf, logger).downloadUrl(endpoint, data, null);
		if (!"OK".equals(ret.getStatus()) || ret.getData() == null) {
			throw new VolException("remote certificate check " + endpoint + " failed: " + ret.getStatus_code() + " " + ret.getStatusMessage());
		}
		Answer answer;
		try {
			answer = new Gson().fromJson(new String(ret.getData(), StandardCharsets.UTF_8), Answer.class);
		} catch (JsonParseException e) {
			throw new VolException("remote certificate check " + endpoint + ": no certificate check in the answer", e);
		}
		if (answer == null || answer.certValid == null || answer.certTimeValid == null || answer.cerTrust == null
				|| answer.certRevoked == null || answer.crlStatus == null) {
			throw new VolException("remote certificate check " + endpoint + ": no certificate check in the answer");
		}
		logger.debug("remote certificate check: " + answer.crlStatus + " " + answer.invalidityReason);
		CertificateBean bean = new CertificateBean(cert.getEncoded());
		if (answer.cert_valfrom != null)
			bean.setCert_valfrom(answer.cert_valfrom);
		if (answer.cert_valuntil != null)
			bean.setCert_valuntil(answer.cert_valuntil);
		bean.setCerValid(answer.certValid);
		bean.setCertTimeValid(answer.certTimeValid);
		bean.setCerTrust(answer.cerTrust);
		bean.setCertRevoked(answer.certRevoked);
		bean.setRevocationDate(answer.revocationDate == null ? "" : answer.revocationDate);
		bean.setRevocationReason(answer.revocationReason == null ? "" : answer.revocationReason);
		bean.setInvalidityReason(answer.invalidityReason == null ? "" : answer.invalidityReason);
		bean.setCrlStatus(answer.crlStatus);
		return bean;
	}

	/** The answer of the check: the outcome fields of CertificateBean. */
	private static class Answer {
		String cert_valfrom;
		String cert_valuntil;
		Boolean certValid;
		Boolean certTimeValid;
		Boolean cerTrust;
		Boolean certRevoked;
		String revocationDate;
		String revocationReason;
		String invalidityReason;
		String crlStatus;
	}
}
