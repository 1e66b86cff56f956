/*
 * Sends commands to a certificate service as HTTPS GET requests and turns each JSON reply into a
 * Java object. The constructor sets the LOGIN and GET_P12 command names and loads the flexjson
 * deserializer by reflection. setBasicAuthParams must be called before execute for its credentials
 * to be used. execute builds a fresh client for each call and turns the first map in the
 * parameters into a query string. It picks the result class from the command name and maps
 * proxy-authentication failures to a dedicated CapiException.
 */
package it.sellatec.utils;

import flexjson.JSONDeserializer;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.fp.FPConfigFile;
import it.sellatec.ellips.fp.FPMainFrame;
import it.sellatec.ellips.fp.HttpsTrustManagerAdapter;
import it.sellatec.ellips.fp.SaveOutput;
import it.sellatec.ellips.fp.ShowDBCertWK;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JDialog;

/**
 * <p>Title: EjbcaServer</p>
 * <p>Description: connects to Ejbca.</p>
 */
public class EjbcaServer extends CAService {
HttpsClient hc = null;
String basicUser = null;
String basicPassword = null;
Object deserializer=null;
/**
 * If the deserializer class cannot be loaded, the stack trace is printed only when SaveOutput
 * logging is active, and the exception is rethrown, so no instance is created.
 */
public EjbcaServer() throws Exception {
  this.LOGIN = "list.json";
  this.GET_P12 = "requestPKCS12.json";

  //Inizializza versione jse forjson
  try{
    java.lang.Class c=Class.forName("flexjson.JSONDeserializer");
    deserializer=c.newInstance();
  } catch(Exception ex){
    if(SaveOutput.isLogginActive()) ex.printStackTrace();
    throw ex;
  }
}

/**
 * The credentials are applied on the next execute call, and only when both are non-null.
 */
public void setBasicAuthParams(String user, String pwd){
  this.basicUser = user;
  this.basicPassword = pwd;
}

public Object execute(String command, Vector params) throws CapiException,
    Exception {
  try {
    HttpsClient.setDebug(true);

    JDialog jd = new JDialog();
    //Imposto hc reale come da impostazioni su FPConfigFile
    try {
    	// A new client replaces the hc field on every call, using the FPMainFrame.cdb host and the
    	// configured port, which defaults to 443.
    	hc = new HttpsClient(FPMainFrame.cdb,FPMainFrame.cfg.getIntElement(FPConfigFile.CDB_SERVER_PORT,443),new HttpsTrustManagerAdapter(jd));
      //Forzatura di impostazione prosy su hc
      trace("Applying proxy settings...");
      ShowDBCertWK.proxySettings(hc);

      if (basicUser != null && basicPassword != null) {
        hc.setBasicAuthParams(basicUser, basicPassword);
      }
    } catch (CapiException e1) {
      trace("Exception in HttpsClient instance ....");
      throw e1;
    }

    trace("Executing command: " + command);
    HashMap<String, String> hm = null;
    String par = "";
    try {
      // Only the first element is read, and it must be a HashMap. Keys and values are joined as
      // given, for example {a=1, b=2} becomes "?a=1&b=2" in the map's iteration order. An empty
      // vector sends no query string.
      if (!params.isEmpty()) {
        hm = (HashMap) params.firstElement();
        Iterator<Map.Entry<String, String>> it = hm.entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry<String, String> e = (Map.Entry) it.next();
          String k = e.getKey();
          String v = e.getValue();
          if(par.equals("")){
            par = par + "?" + k + "=" + v;
          }else{
            par = par + "&" + k + "=" + v;
          }
        }

      }
      trace("url: " + this.address + command+par);
      byte[] resp = null;
      resp = hc.doGet(this.address + command+par, null);

      // The command is compared without regard to case. LOGIN yields an EjbcaResponseToList,
      // GET_P12 yields an EjbcaResponseToReqP12, and any other command yields a HashMap.
      Class cls=null;
      if(command.compareToIgnoreCase(this.LOGIN)==0)
         cls=it.sellatec.utils.EjbcaResponseToList.class;
      else if(command.compareToIgnoreCase(this.GET_P12)==0)
              cls=EjbcaResponseToReqP12.class;
      else
        cls=HashMap.class;

      // The reply bytes are turned into text with the platform's default charset before
      // deserializing.
      Object obj = ((JSONDeserializer)deserializer).deserialize(new String(resp),cls);

      trace("response: " + (cls == EjbcaResponseToReqP12.class ? resp.length + " bytes" : new String(resp)));
      return obj;
    } catch (Exception e1) {
      trace("Exception executing command " + e1.getMessage());
      // Only a message that contains both "proxy" and "407", ignoring case, becomes a
      // CapiException with code 91006. Any other exception is rethrown unchanged.
      if ( e1.getMessage() != null &&
          (e1.getMessage().toLowerCase().indexOf("proxy") != -1) &&
          (e1.getMessage().toLowerCase().indexOf("407") != -1)) {
        trace("Proxy authentication required...");
        throw new CapiException(
            "HTTP Invalid or required proxy credentials",
            91006);
      } else {
        throw e1;
      }
    }

  } catch (CapiException e) {
    throw e;
  }
}

public void parseError(HashMap resp) throws SPXmlMessages {

}
}
