/*
 * XML-RPC client for the CA service portal. The constructor fills in the remote method names.
 * execute connects lazily, sends the call, and turns failures into localized Exceptions:
 * CapiException 91006 for a proxy 407, and SPXmlMessages for other XML-RPC faults. parseError
 * turns an error code in a response map into SPXmlMessages. The client is static and built once,
 * so the address and proxy settings present at the first connect stay in force for every instance.
 * Later setServer or proxySettings calls do not affect it.
 */
package it.sellatec.utils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.fp.FPMainFrame;
import it.sellatec.ellips.fp.SaveOutput;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSun15HttpTransportFactory;
import org.apache.xmlrpc.client.XmlRpcTransportFactory;

/**
 * Client XML-RPC verso il Service Portal della CA.
 */
public class SellatecServicePortal
        extends CAService
{
    //client xml-rpc
    private static XmlRpcClient client = null;

    /**
     * Once client is set this returns at once. A null address, meaning setServer was not called,
     * raises the localized no-address error.
     */
    private void connect()
            throws Exception
    {
        trace("[connect] Connecting to XML-RPC server...");
        if (client != null)
        {
            return;
        }
        if(address == null)
            throw new Exception(FPMainFrame.dictionary.getString("ServicePortal.error.NoAddress"));
        try
        {
            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
            config.setServerURL(new URL(address));
            client = new XmlRpcClient();
            client.setConfig(config);
            trace("[connect] hasProxy is " + hasProxy);
            trace("[connect] proxy: " + proxyhost + ":" + proxyport);
            trace("[connect] proxyuser: " + proxyuser);
            if (hasProxy)
            {
                // The cast requires the client's transport factory to be an
                // XmlRpcSun15HttpTransportFactory. Otherwise the ClassCastException reaches the
                // generic catch below and surfaces as the connection error.
                XmlRpcTransportFactory factory = client.getTransportFactory();
                ((XmlRpcSun15HttpTransportFactory) factory).setProxy(proxyhost, proxyport);
                trace("[connect] Passing through proxy: " + proxyhost + ":" + proxyport);
            }
        }
        catch (MalformedURLException e)
        {
            // MalformedURLException is caught before the generic Exception because it is a
            // subclass. Stack traces are printed only when logging is active.
            if(SaveOutput.isLogginActive()) e.printStackTrace();
            throw new Exception(FPMainFrame.dictionary.getString("ServicePortal.error.malformedURL"));
        }
        catch(Exception e)
        {
            if(SaveOutput.isLogginActive()) e.printStackTrace();
            throw new Exception(FPMainFrame.dictionary.getString("ServicePortal.error.connection"));
        }
        trace("Done.");
    }
    
    /**
     * Method execute.
     * @param cmd The XML-RPC command to execute.
     * @param params The parameters for the command to execute.
     * @return Object The response object.
     * @throws CapiException
     * @throws Exception
     */
    public Object execute(String cmd, Vector params) throws CapiException, Exception
    {
        try
        {
            this.connect();
            trace("Executing command: " + cmd);
            Object response = null;
            try
            {
                response = client.execute(cmd, params);
                return response;
            }
            catch (XmlRpcException ex)
            {
                trace("XmlRpcException executing command " + ex.code + " " + ex.getMessage());
                // A proxy 407 is recognised only from the message text, which must contain both
                // "proxy" and "407" in any letter case. It becomes CapiException 91006 so callers
                // can tell it apart from other faults.
                if (ex.getMessage() != null
                    && ex.getMessage().toLowerCase().indexOf("proxy") != -1
                    && ex.getMessage().toLowerCase().indexOf("407") != -1)
                {
                    trace("Proxy authentication required...");
                    throw new CapiException("HTTP Invalid or required proxy credentials", 91006);
                }
                else
                    throw ex;
            }
        }
        catch(CapiException e) {throw e;}
        catch (MalformedURLException e)
        {
            // The outer handlers run in order. The CapiException from the 407 check passes through
            // unchanged. URL, I/O and certificate failures become localized Exceptions that drop
            // the original message.
            if(SaveOutput.isLogginActive()) e.printStackTrace();
            throw new Exception(FPMainFrame.dictionary.getString("ServicePortal.error.malformedURL"));
        }
        catch (IOException e)
        {
            if(SaveOutput.isLogginActive()) e.printStackTrace();
            throw new Exception(FPMainFrame.dictionary.getString("ServicePortal.error.connection"));
        }
        catch (CertificateException e)
        {
            throw new Exception(FPMainFrame.dictionary.getString("ServicePortal.error.security"));
        }
        catch (XmlRpcException e)
        {
        	if(SaveOutput.isLogginActive()) e.printStackTrace();
            // Any other XML-RPC fault uses its code and message as both the base and the extended
            // fields.
            throw new SPXmlMessages(e.code, e.getMessage(), e.code, e.getMessage());
        }
    }
    
    /**
     * Method parseError.
     * @param ret The response object to parse.
     * @throws SPXmlMessages
     */
    public void parseError(HashMap ret) throws SPXmlMessages
    {
        // ErrorCode must be a numeric String. "0" means success, and a missing code makes parseInt
        // throw NumberFormatException. Example: ErrorCode "12" with ErrorExtCode "3" throws
        // SPXmlMessages(12, ErrorMsg, 3, ErrorExtMsg). A non-numeric ErrorExtCode gives
        // NumberFormatException instead.
        String errc = (String) ret.get("ErrorCode");
        if (Integer.parseInt(errc) == 0)
            return; // nessun errore
        String errm = (String) ret.get("ErrorMsg");
        trace("Errore: " + errc + ": " + errm);
        String errcx = (String) ret.get("ErrorExtCode");
        String errmx = (String) ret.get("ErrorExtMsg");
        trace("Errore esteso: " + errcx + ".\n" + errmx);
        throw new SPXmlMessages(Integer.parseInt(errc), errm, Integer.parseInt(errcx), errmx);
    }
    
    /**
     * Constructor for the SellatecServicePortal object.
     */
    public SellatecServicePortal()
    {
        super();
        // These are fully qualified remote method names, passed as cmd to execute.
        LOGIN = "it.sellatec.spmw.wsxmlrpc.SellatecCALogin.Login_User";
        GET_SUBJECT_DN = "it.sellatec.spmw.wsxmlrpc.SellatecCAServices.Get_Subject_DN_Fields";
        REQUEST_CER = "it.sellatec.spmw.wsxmlrpc.SellatecCAServices.Request_Certificate";
        P10_RENEW_CER = "it.sellatec.spmw.wsxmlrpc.SellatecCAServices.P10_Renew_Certificate";
        SEND_CARD_SN = "it.sellatec.spmw.wsxmlrpc.SellatecCAServices.Send_Card_SN";
        RETRIEVE_CER = "it.sellatec.spmw.wsxmlrpc.SellatecCAServices.Retrieve_Certificate";
        LOGOUT = "it.sellatec.spmw.wsxmlrpc.SellatecCALogin.Logout_User";
    }
}
