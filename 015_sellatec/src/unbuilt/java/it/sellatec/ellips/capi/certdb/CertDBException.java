package it.sellatec.ellips.capi.certdb;

import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Trace;
import it.sellatec.ellips.capi.util.IniFileException;

/**
 * Class that represents an exception thrown when a CertDB operation failed.
 * Instances of this class may encapsulate a certificate chain and the related
 * chain build result status.
 */
public class CertDBException extends CapiException {
    
    private CertDBItem[] chain = null;
    private int[] chainStatus = null;
    private int certStatus = 82112;
    
    private static final String CONVERSION_TRACE_PREFIX = decode("".toCharArray());
    private static final String CONVERSION_TRACE_SEPARATOR = decode("".toCharArray());
    private static final String LOG_PREFIX = decode("".toCharArray());
    
    /**
     * Constructs a CertDBExceptionto throw with errorCode and a detailed message.  
     *
     * @param message	The detailed message.
     * @param errorCode Error code associated to the exception.	    
     */
    public CertDBException(String message, int errorCode) {
	super(message, errorCode);
    }
    
    /**
     * Returns certificate chain associated to this class.
     * 
     * @return The certificate chain associated to this object.
     */
    public CertDBItem[] getChain() {
	return chain;
    }
    
    /**
     * Returns chain build status associated to this class.
     * 
     * @return The chain build status associated to this object
     */
    public int[] getChainStatus() {
	return chainStatus;
    }
    
    /**
     * Returns certificate build status associated to this class.
     * 
     * @return The certificate build status associated to this object
     */
    public int getCertStatus() {
	return certStatus;
    }
    
    CertDBException(String message, int errorCode, CertDBItem[] chain, int[] chainStatus) {
	this(message, errorCode, chain, chainStatus, 82112);
    }
    
    CertDBException(String message, int errorCode, CertDBItem[] chain, int[] chainStatus, int certStatus) {
	super(message, errorCode);
	this.chain = chain;
	this.chainStatus = chainStatus;
	this.certStatus = certStatus;
    }
    
    static CertDBException fromIniFileException(IniFileException e) {
	if(tracing) {
	    Trace.print(CONVERSION_TRACE_PREFIX+e.getErrorCode()+CONVERSION_TRACE_SEPARATOR+e.getMessage());
	}
	String message = null;
	int ticode = -1;
	
	switch(e.getErrorCode()) {
	case 0:
	case 1:
	case 2:
	    ticode = 80007;
	    break;
	default:
	    ticode = 80003;
	}
	
	return new CertDBException(message, ticode);
    }
    
    private void logMessage(String message) {
	Trace.print(LOG_PREFIX+message);
    }
    
    // Decodes a string stored XOR-masked in the class file.
    private static String decode(final char[] buf) {
	for (int i = 0; i < buf.length; ++i) {
	    buf[i] ^= "^tf\u007f7".charAt(i%5);
	}
	return new String(buf).intern();
    }
    
    static boolean tracing = false;
}
