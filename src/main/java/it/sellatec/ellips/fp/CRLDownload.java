package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.utils.CRLRetriever;
import it.sellatec.utils.CRLRetrieverException;

import java.io.File;

/**
 * Download a CRL from server using the configured protocols (HTTP and/or LDAP).
 * Search for properties:
 * - prefs.crl.dir_timeout: download timeout for directory
 */

public class CRLDownload {
    
    public static final int CANCEL_MODE = -1;
    
    private final String FILE_SEP = FPMainFrame.FILE_SEP;
    /**
     * CRL files are kept under a "crl" directory inside the user home.
     */
    private final String crlFileDir = FPMainFrame.user_home + FILE_SEP + "crl";
    
    private String fileName = "";
    private byte[] caCert = null;
    private byte[] thecert = null;
    private String tryCDPurl = null;
    private CRLRetriever cr = null;
    ShowDBCertDialog parentDialog = null;
    
    /**
     * 
     * @param caCert byte array containing CA's certificate
     * @param cert byte[] array of the verified X509 certificate
     * @param crlFileName String with the destination file name
     * @param tryCDPurl String containing the CA server url
     * @param parentDialog Dialog I am called from
     */
    public CRLDownload(byte[] caCert, byte[] cert, String crlFileName, String tryCDPurl, ShowDBCertDialog parentDialog) {
        this.caCert = caCert;
        this.thecert = cert;
        this.tryCDPurl = tryCDPurl;
        this.parentDialog = parentDialog;
        
        // A failure here is only printed; the file path is still built below.
        try {
            // Construct repository subdirs for CRL file
	    File dir = new File(crlFileDir);
            //Make directory
            if(!dir.exists()) {
                trace("making CRL dir: " + crlFileDir);
                dir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // E.g. crlFileName "ca.crl" gives user_home + "/crl/ca.crl" on a system using "/".
        this.fileName = crlFileDir + FILE_SEP + crlFileName;
        trace("crl filename = " + this.fileName);
    }
    
    /**
     * @param accessmode int The access mode of the CRL download
     * (defined in CRLRetriever class)
     * @return CRL object
     * @exception CapiException Unrecoverable error
     * @exception FPGeneralException Timeout missing
     */
    public CRL getCRL(int accessmode)
            throws CapiException, FPGeneralException {
        return downloadCRL(accessmode, caCert, fileName);
    }

    /**
     * @param crlmode int CRL access mode (refer to CRLRetriever)
     * @param CACert byte[] containing CA certificate
     * @param filename String with the destination file name, complete with full
     * path
     * @return CRL object
     * @exception CapiException From operation engine
     * @exception FPGeneralException Error in timeout value
     */
    private CRL downloadCRL(int crlmode, byte[] CACert, String filename)
            throws CapiException, FPGeneralException {
        
        String timeoutS = null;
        int ldapTimeout = 0;
        
        // Retrieve properties from config
        if ((timeoutS = FPMainFrame.cfg.getElement("prefs.crl.dir_timeout")) == null) {
            trace("Timeout value for Directory server operations not present");
            // A missing timeout stops the download before any retriever is created, with code -8.
            throw new FPGeneralException(FPMainFrame.dictionary.getString("Error.TimeoutNotSpec"), -8);
        }

        trace("Timeout value for Directory server operations: " + timeoutS);
        
        try {
         // Try to parse the integer value of the directory timeout
            ldapTimeout = Integer.parseInt(timeoutS);
        } catch (NumberFormatException e) {
            trace("Timeout value for CA server operation isn't a number: " + e.getMessage());
            // A non-numeric timeout is also reported with code -8.
            throw new FPGeneralException(FPMainFrame.dictionary.getString("Error.TimeoutFormatError"), -8);
        }
        
        // Cleared so a retriever from an earlier call is not kept if construction fails.
        this.cr = null;
        
        try {
            trace("[downloadCRL] CRLRetriever ...");

            cr = new CRLRetriever(this.thecert, this.parentDialog);
            cr.setLdapParams(ldapTimeout);
            // The array holds one slot per enabled protocol, from 0 to 2; with none enabled it is
            // empty.
            int max = 0;
            boolean hasHttp = FPMainFrame.cfg.getBinElement(FPConfigFile.CRL_PROT_HTTP, false);
            if (hasHttp)
                max++;
            boolean hasLdap = FPMainFrame.cfg.getBinElement(FPConfigFile.CRL_PROT_LDAP, false);
            if (hasLdap)
                max++;
            String[] protocols = new String[max];
            int indHttp = 0;
            // Without a configured first protocol the order is HTTP, then LDAP.
            int indLdap = 1;
            // True only when CRL_PROT_FIRST is set; any value not starting with "HTTP", in any
            // case, puts LDAP first.
            boolean ordered = false;
            
            // Check whether a first protocol is configured
            if (FPMainFrame.cfg.getElement(FPConfigFile.CRL_PROT_FIRST) != null) {
                trace("Ordering CRL download protocol starting with " + FPMainFrame.cfg.getElement(FPConfigFile.CRL_PROT_FIRST));
                ordered = true;
                if (FPMainFrame.cfg.getElement(FPConfigFile.CRL_PROT_FIRST).toUpperCase().startsWith("HTTP")) {
                        trace("Setting HTTP as first protocol");
                    indHttp = 0;
                    indLdap = 1;
                } else {
                    trace("Setting LDAP as first protocol");
                    indHttp = 1;
                    indLdap = 0;
                }                
            }
            // Check the index...
            if (hasHttp && !hasLdap)
                indHttp = 0; 
            // With a single enabled protocol the array has one slot, so its index is forced to 0
            // whatever order was configured.
            if (!hasHttp && hasLdap)
                indLdap = 0; 

            // Then store the desired values
            if (hasHttp)
                protocols[indHttp] = "HTTP";
            // The strings are passed to CRLRetriever as they are, so "LDAP:" keeps its colon.
            if (hasLdap)
                protocols[indLdap] = "LDAP:";

            cr.setOrderAndProtocols(ordered, protocols);
            
            trace("[downloadCRL] Getting CRL");
            CRL crl = cr.getCRL(crlmode, CACert, filename, tryCDPurl);
            trace("[downloadCRL] ok");
            return crl;
        } catch(CapiException e) {
            trace("[downloadCRL] CRL Download error: " + 
                    e.getErrorCode() + ": " + e.getMessage());
            // CapiException is rethrown unchanged, keeping its own error code.
            throw e;
        } catch(CRLRetrieverException e) {
            trace("[downloadCRL] CRL Download error: " + 
                    e.getMessage());
            String errorMsg = null;
            try {
                // Let's get error message from main F@cile dictionary
                errorMsg = FPMainFrame.dictionary.getString(e.getMessage());
            } catch (Exception ex) {
                // Message not found in dictionary:
                // try to use a known error code, otherwise use the exception's message
                // HTTP error codes
                if (e.getMessage().startsWith("HttpsClient.Error.")) {
                    // The text after the last dot is kept with the dot, e.g.
                    // "HttpsClient.Error.404" appends "(Http Error .404)".
                    errorMsg = FPMainFrame.dictionary.getString("HttpsClient.Error.FailedIO") + 
                            "(Http Error " + 
                            e.getMessage().substring(e.getMessage().lastIndexOf(".")) +
                            ")";
                } else {
                    // This code is selected if error is not HTTP-related
                    errorMsg = e.getMessage();
                }
            }
            // The retriever's error code is kept while the message is localised.
            throw new FPGeneralException(errorMsg, e.getErrorCode());
        }
    }
    
    private void trace(String msg) {
        SaveOutput.println("[CRLDownload]"+msg);
    }
}
