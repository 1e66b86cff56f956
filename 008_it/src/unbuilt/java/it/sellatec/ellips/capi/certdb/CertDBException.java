/*
 * Carries certificate-database errors as a message and numeric code, optionally with the chain
 * built during verification, one status per chain item and the checked certificate's own status.
 * Package-private constructors and convertDB let only code in this package attach chains or
 * translate storage errors.
 */
package it.sellatec.ellips.capi.certdb;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.util.IniFileException;

import org.slf4j.Logger;

public class CertDBException extends CapiException {

 
    public CertDBException(String message, int errorCode) {
        super(message, errorCode);
 
    }

    public CertDBItem[] getChain() {
        return chain;
    }

    public int[] getChainStatus() {
        return chain_status;
    }

    public int getCertStatus() {
        return cert_status;
    }

    /**
     * Defaults the certificate's own status to 82112, the same value the field starts with.
     */
    CertDBException(String message, int errorCode, CertDBItem[] chain,
            int[] chainStatus) {
        this(message, errorCode, chain, chainStatus, 82112);
    }

    CertDBException(String message, int errorCode, CertDBItem[] chain,
            int[] chainStatus, int certStatus) {
        super(message, errorCode);
        this.chain = chain;
        this.chain_status = chainStatus;
        this.cert_status = certStatus;
    }

    /*
     * transform a IniFileException into CertDBException by adding the proper error
     * code
     */
    static CertDBException convertDB(IniFileException e) {
        logger.debug("[CapiException] converting from IniFile exception "
                + e.getErrorCode() + ":\n" + e.getMessage());
        String msg = null;
        int code = -1;
        // Codes 0, 1 and 2 all become 80007; any other, e.g. 5, becomes 80003, so the returned
        // code is never -1.
        switch (e.getErrorCode()) {
            case 0:
                // change exception
                code = 80007;
                break;
            case 1:
                // change exception
                code = 80007;

                break;
            case 2:
                // change exception
                code = 80007;

                break;
            default:
                // change exception
                code = 80003;
                break;
        }// end of switch
        return (new CertDBException(msg, code));
    }

    /**
     * Left null by the two-argument constructor, so getChain and getChainStatus then return null.
     */
    private CertDBItem[] chain = null;

    private int[] chain_status = null;// array of stati of the corresponding

    // chain items

    private int cert_status = 82112;

    /**
     * Set together with CertDB's own flag by CertDB.setDebug.
     */
    static boolean debug = false;

    /**
     * Logger.
     */
    private static Logger logger = Trace
            .getLogger("CertDB");

}
