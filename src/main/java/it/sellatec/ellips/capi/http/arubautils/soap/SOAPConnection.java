package it.sellatec.ellips.capi.http.arubautils.soap;

import it.ralvanex.ca.utils.ConfigParameter;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;

import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to send XML/SOAP payloads to a remote url.
 */
@Deprecated
public class SOAPConnection {

	private static final Logger logger = LoggerFactory.getLogger(SOAPConnection.class);

	/**
	 * Build up the http conection to the given url.
	 * 
	 * @param strUrl
	 *            the url to connect
	 * @param strXml
	 *            the body to send
	 * @param objConf
	 *            the http connection parameters
	 * @return the buffer of data
	 */
	@Deprecated
	public static String sendXMLUrl(String strUrl, String strXml, ConfigParameter objConf, String type, String action) {
		String strReturn = "";
		try {
			byte[] arrReturn = URLUtils.downloadUrl(strUrl, strXml.getBytes("UTF8"), objConf, type, action);
			strReturn = new String(arrReturn, "UTF8");
		} catch (Exception ex) {
			SOAPConnection.logger.error(ex.getMessage(), ex);
		}
		return strReturn;
	}

	/**
	 * Build up the ssl conection to the given url.
	 * 
	 * @param strUrl
	 *            the url to connect
	 * @param strXml
	 *            the body to send
	 * @return the buffer of data
	 */
	@Deprecated
	public static String sendXMLUrl2(String strUrl, String strXml, NetworkConfig objConf, String action,
			URLCredentials cred, KeyStore store, boolean ignorcert) {
		String strReturn = "";
		try {
			UrlClient objClient = new UrlClient(objConf);
			RequestData rdata = new RequestData();
			rdata.setSoapAction(action);
			rdata.setPostdata(strXml.getBytes("UTF8"));
			rdata.setType("SOAP");

			if (ignorcert) {
				objClient.setSSLTrustAllRoot(ignorcert);
				objClient.setSSLHallHostVerified(ignorcert);

			} else {
				if (store != null)
					objClient.setTrustStore(store);
			}

			UrlReturn ret = objClient.downloadUrl(strUrl, rdata, cred);
			if (ret.getStatus().startsWith("OK"))
				strReturn = new String(ret.getData(), "UTF8");
			else
				SOAPConnection.logger.error(ret.getStatusMessage());

		} catch (Exception ex) {
			SOAPConnection.logger.error(ex.getMessage(), ex);
		}
		return strReturn;
	}

	/**
	 * Build up the ssl conection to the given url.
	 * 
	 * @param strUrl
	 *            the url to connect
	 * @param strXml
	 *            the body to send
	 * @return the buffer of data
	 */
	@Deprecated
	public static String sendXMLUrl3(String strUrl, String strXml, UrlClient objClient, String action,
			URLCredentials cred) {
		String strReturn = "";
		try {
			RequestData rdata = new RequestData("text/xml;charset=UTF-8");
			rdata.setPostdata(strXml.getBytes("UTF8"));
			rdata.setSoapAction(action);
			rdata.setType("SOAP");

			UrlReturn ret = objClient.downloadUrl(strUrl, rdata, cred);
			if (ret.getStatus().startsWith("OK"))
				strReturn = new String(ret.getData(), "UTF8");
			else
				SOAPConnection.logger.error(ret.getStatusMessage());

		} catch (Exception ex) {
			SOAPConnection.logger.error(ex.getMessage(), ex);
		}
		return strReturn;
	}

	/**
	 * Check the string for invalid chars: escapes single quotes and ampersands.
	 * 
	 * @param s
	 *            the string to check
	 * @return the string formated
	 */
	public static String formatQuote(String s) {
		char c[] = s.toCharArray();
		String escaped = "";
		for (int i = 0; i <= c.length - 1; i++) {
			if (c[i] == '\'')
				escaped += "\\'";
			else if (c[i] == '&')
				escaped += "&amp;";
			else
				escaped += c[i];
		}
		return escaped;
	}

	/**
	 * Substitute the invalid XML chars
	 * 
	 * @param src
	 *            the string to check
	 * @return the string formated
	 */
	public static String xmlFormatString(String src) {
		String strReturn = "";
		if (src != null) {
			strReturn = src.replaceAll("&", "&amp;");
			strReturn = strReturn.replaceAll("<", "&lt;");
			strReturn = strReturn.replaceAll(">", "&gt;");
			strReturn = strReturn.replaceAll("\"", "&quot;");
			strReturn = strReturn.replaceAll("'", "&apos;");
		}
		return strReturn;
	}

}
