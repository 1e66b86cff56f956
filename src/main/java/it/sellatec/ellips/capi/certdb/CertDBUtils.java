package it.sellatec.ellips.capi.certdb;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.Principal;

import org.slf4j.Logger;

/**
 * Utility class to read subject and issuer names from certificates.
 *
 */
public class CertDBUtils
{
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Gets the certificate subject as single string
	 */
	public static String getSubjectFromCert(Certificate cert)
	{
		return getSubjectFromCert(cert,true);
	}

	/**
	 * Gets the certificate subject as single string
	 */
	public static String getSubjectFromCert(Certificate cert, boolean verbose)
	{
		// Normalises the DN. For example, "CN=A B, O=Org + OU=Unit" becomes "CN=A
		// B,O=Org+OU=Unit". Spaces inside values stay, unless a value itself contains ", ".
		Principal p = cert.getInternalCert().getSubjectX500Principal();
		String s = p.toString();
		// WARNING!!!! the returned toString Principal could be different on different jvm, case by case it must be handled in parsing
		if(verbose) logger.debug("Principal.toString: "+s);
		
		// removing also blanks after commas
		String newRet = s.replaceAll(", ", ",");
		String nospace;
		// removing spaces in entries of DNS like "CN=common name + O=my organization"
		nospace = newRet.replaceAll("\\+ ", "\\+");
		return nospace.replaceAll(" \\+", "\\+");
	}

	/**
	 * Gets Issuer
	 * 
	 * @param cert
	 * @return
	 */
	public static String getIssuerFromCert(Certificate cert)
	{
		// Only ", " is collapsed here, not the spaces around "+". An issuer string can therefore
		// differ from the subject string built for the same multi-valued DN.
		Principal p = cert.getInternalCert().getIssuerX500Principal();
		String s = p.toString();
		return s.replaceAll(", ", ",");
	}

}
