package zalmeno.validator.parser.utils;

import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;

public class OcspUtils {

	/**
	 * Reads an OCSP response (OCSPResponse, or a bare BasicOCSPResponse) and returns its basic
	 * response; null when the bytes hold neither or the response is not a basic one.
	 */
	public static BasicOCSPResp getInstaceByBytes(byte[] data) {
		try {
			Object resp = new OCSPResp(data).getResponseObject();
			return (resp instanceof BasicOCSPResp) ? (BasicOCSPResp) resp : null;
		} catch (Exception ex) {
			try {
				return new BasicOCSPResp(BasicOCSPResponse.getInstance(data));
			} catch (Exception ex2) {
				return null;
			}
		}
	}
}
