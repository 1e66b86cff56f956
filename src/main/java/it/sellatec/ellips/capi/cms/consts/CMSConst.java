package it.sellatec.ellips.capi.cms.consts;

/**
 * object that holds the used const for signature creation
 * 
 * 
 */
public class CMSConst {

	/** the application/pkcs7-signature mimetype */
	public static final String PKCS7_MIMETYPE = "application/pkcs7-signature";
}
