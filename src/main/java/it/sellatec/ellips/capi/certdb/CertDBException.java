package it.sellatec.ellips.capi.certdb;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.util.ini.IniFileException;
import it.sellatec.vol.utils.Constants;

import org.slf4j.Logger;

/**
 * This object allows the users of the library to detect the cause of a specific failure to find, add or load certificates to or from a certificate
 * database object.
 */
public class CertDBException extends CapiException
{
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	public CertDBException(String msg, int errorcode)
	{
		super(msg,errorcode);
	}
	
	/** 
	 * Returns the certificate chain related to the exception.
	 * @return the related certificate chain, null if no certificate is associated to the operation
	 */
	public CertDBItem[] getChain()
	{
		return chain;
	}
	
	/** 
	 * Returns the status flags of the certificates in the chain.
	 * @return the chain status flags, or null if none were set
	 */
	public int[] getChainStatus()
	{
		return chain_status;
	}
	
	/** 
	 * Returns the status of the requested certificate.
	 * @return the certificate status, 82112 unless set otherwise
	 */
	public int getCertStatus()
	{
		return cert_status;
	}
	
	
	/**
	 * Package-private. The certificate status defaults to 82112 when not given.
	 */
	CertDBException(String msg, int errorcode, CertDBItem[] ca_obj, int[] chainstatus)
	{
		this(msg,errorcode,ca_obj,chainstatus,82112);
	}
	
	CertDBException(String msg, int errorcode, CertDBItem[] ca_obj, int[] chainstatus, int certstatus)
	{
		super(msg,errorcode);
		chain = ca_obj;
		chain_status = chainstatus;
		cert_status = certstatus;
	}
	
	/**
	 * converts an IniFileException into a CertDBException, mapping its error code
	 * @param ide
	 * @return
	 */
	static CertDBException convertDB(IniFileException ide)
	{
		logger.debug("[CapiException] converting from IniFile exception "+ide.getErrorCode()+":\n"+ide.getMessage());
		// msg is never assigned, so the converted exception has a null message; the IniFile text
		// survives only in the debug log above.
		String msg = null;
		int code = -1;
		// Codes 0, 1 and 2 all map to 80007; any other code maps to 80003.
		switch(ide.getErrorCode())
		{
			case 0:
			{
				code = 80007;
				break;
			}
			case 1:
			{
				code = 80007;
				break;
			}
			case 2:
			{
				code = 80007;
				break;
			}
			default:
			{
				code = 80003;
			}
		}
		return new CertDBException(msg,code);
	}
	
	private CertDBItem[] chain = null;
	private int[] chain_status = null;
	/**
	 * Kept when the public constructor is used, which sets no chain or status.
	 */
	private int cert_status = 82112;
	
    static boolean debug = false;
}
