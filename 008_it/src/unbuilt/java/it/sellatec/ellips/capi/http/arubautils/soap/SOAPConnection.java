/*
 * Static helpers send an XML string as a SOAP request and return the response body decoded as
 * UTF-8. Two more helpers escape strings for XML. sendXMLUrl goes through URLUtils with a
 * ConfigParameter, sendXMLUrl2 builds its own UrlClient from a NetworkConfig and sets up
 * certificate trust, and sendXMLUrl3 reuses a client the caller has already configured. Each send
 * method logs the cause and returns an empty string on any exception, and the last two also do so
 * on a non-OK status.
 */
package it.sellatec.ellips.capi.http.arubautils.soap;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;

import java.util.Random;

import org.slf4j.Logger;

public class SOAPConnection{

  static Random generator = null;

  static{
    generator = new Random();
  }

  private static final Logger logger = Trace.getLogger("HTTP");


  public static String sendXMLUrl(String strUrl,
                                  String strXml, ConfigParameter objConf,
                                  String type, String action){
    String strReturn = "";
    byte[] arrReturn;
    try{
      arrReturn = URLUtils.downloadUrl(strUrl, strXml.getBytes("UTF8"), objConf,
      		type,
                       action);
      // If the download returns a null array, this constructor throws, and the catch below turns
      // that into an empty result.
      strReturn = new String(arrReturn, "UTF8");
    }
    catch(Exception ex){
      logger.error(ex.getMessage(),ex);
    }
    return strReturn;
  }
  
  
  public static String sendXMLUrl2(String strUrl,
          String strXml, NetworkConfig objConf,
          String action, URLCredentials cred,CertDB cdb, boolean ignorcert){
		String strReturn = "";
		UrlReturn ret;
		try {
			// A new client is built on each call, so the trust settings below affect only this
			// request.
			UrlClient objClient = new UrlClient(objConf);
			RequestData rdata = new RequestData();
			rdata.setSoapAction(action);
			rdata.setPostdata(strXml.getBytes("UTF8"));
			rdata.setType("SOAP");
			if (ignorcert == true) {
				objClient.setSSLTrustAllRoot(ignorcert);
				objClient.setSSLHallHostVerified(ignorcert);
			} else {
				if (cdb != null) {
					// A CertDBException here jumps to the generic catch, so no request is sent and
					// the result is empty.
					objClient.setTrustStore(cdb, null);
				}
			}
			
			ret = objClient.downloadUrl(strUrl, rdata, cred);
			if (ret.getStatus().startsWith("OK") == true) {
				strReturn = new String(ret.getData(), "UTF8");
			} else {
				logger.error(ret.getStatusMessage());
			}
		
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return strReturn;
  	}

  	public static String sendXMLUrl3(String strUrl, String strXml,
  			UrlClient objClient, String action, URLCredentials cred) {
  		String strReturn = "";
  		UrlReturn ret;
  		try {
  			RequestData rdata = new RequestData();
  			rdata.setSoapAction(action);
  			rdata.setPostdata(strXml.getBytes("UTF8"));
  			rdata.setType("SOAP");
  			// The caller's client is used as is, with whatever trust and SSL settings it already
  			// has.
  			ret = objClient.downloadUrl(strUrl, rdata, cred);
  			if (ret.getStatus().startsWith("OK") == true) {
  				strReturn = new String(ret.getData(), "UTF8");
  			} else {
  				logger.error(ret.getStatusMessage());
  			}
  		} catch (Exception ex) {
  			logger.error(ex.getMessage(), ex);
  		}
  		return strReturn;
  	}

  /**
   * Escapes single quotes with a backslash and ampersands as XML entities.
   */
  public static String formatQuote(String s){
    // Example: a'b&c becomes a\'b&amp;c. A null argument fails at toCharArray.
    char[] c = s.toCharArray();
    String s1 = "";
    for(int i = 0; i <= c.length - 1; i++){
      if(c[i] == '\'')
        s1 += "\\'";
      else if(c[i] == '&')
        s1 += "&amp;";
      else
        s1 += c[i];
    }
    return s1;
  }


  /**
   * Escapes the XML special characters; returns an empty string for null.
   */
  public static String xmlFormatString(String src){
  	String strReturn="";
  	if (src !=null){
  		// Ampersands must be replaced first. Otherwise the & inside entities added later would be
  		// escaped again, so < would become &amp;lt; instead of &lt;.
  		strReturn =src.replaceAll("&", "&amp;");
  		strReturn =strReturn.replaceAll("<", "&lt;");
  		strReturn =strReturn.replaceAll(">", "&gt;");
  		strReturn =strReturn.replaceAll("\"", "&quot;");
  		strReturn =strReturn.replaceAll("'", "&apos;");
   }
    return strReturn;
  }
}
