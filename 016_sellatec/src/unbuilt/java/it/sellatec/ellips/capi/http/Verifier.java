package it.sellatec.ellips.capi.http;

import it.sellatec.ellips.capi.CRL;
import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Certificate;
import it.sellatec.ellips.capi.CertificateExpiredException;
import it.sellatec.ellips.capi.CertificateNotYetValidException;
import it.sellatec.ellips.capi.Crypto;
import it.sellatec.ellips.capi.Trace;
import it.sellatec.ellips.capi.Util;
import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.ldap.LdapClient;
import it.sellatec.ellips.capi.ldap.LdapEntry;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.apache.commons.httpclient.URI;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.util.encoders.Hex;

public class Verifier {
	// certificate status
	public static final int CERT_NOT_VERIFIED = 0;
	public static final int CERT_EXPIRED_NOW = 1;
	public static final int CERT_NOT_YET_VALID_NOW = 2;
	public static final int CERT_EXPIRED_AT_SIGNTIME = 3;
	public static final int CERT_NOT_YET_VALID_AT_SIGNTIME  = 4;
	public static final int CERT_UNTRUSTED = 5;
	public static final int CERT_VERIFY_ISS = 6;
	public static final int CDB_NO_CHAIN = 7;
	public static final int CDB_BROKEN_OR_UNTRUSTED_CHAIN = 8;	
	public static final int CERT_SUBJ_KEYID_INVALID=9;
	public static final int CERT_ALTERED=10;	
	public static final int CERT_REVOCATION_UNKNOWN = 11;
	public static final int CERT_VERIFIED = 12;
	public static final int CERT_REVOKED = 13;
	public static final int CERT_NOT_REVOKED_AT_SIGNTIME_REVOKED_NOW = 14;
	public static final int CERT_NOT_REVOKED = 15;
	public static final int CERT_NOT_REVOKED_EXPIRED_RESPONSE = 16;
	public static final int CERT_NOT_REVOKED_NOT_YET_VALID_RESPONSE = 17;
	public static final int CDB_TEMPORALLY_INVALID_CHAIN_AT_NOW = 18;
	public static final int CDB_TEMPORALLY_INVALID_CHAIN_AT_SIGNTIME = 19;
	public static final int OCSP_WITHOUT_ARCHIVE_CUTOFF = 20;
	public static final int OCSP_WITH_ARCHIVE_CUTOFF_CRT_TOO_OLD = 21;
	public static final int CERT_QUALIFIED_WARNING_SHA1_NOT_ADMITTED = 22;
		
	// defines the mode of CRL search
	public static final int CRL_ONLINE_ALWAYS_MODE = 1;
	public static final int CRL_ONLINE_IF_NEEDED_MODE = 2;
	public static final int CRL_OFFLINE_ONLY_MODE = 3;
	public static final int CRL_NO_VERIFY_MODE = 4;
	// defines the order of CRL get (CDP_ORDER || HTTP_FIRST || LDAP_FIRST)
	public static final int CDP_ORDER = 5;
	public static final int HTTP_FIRST = 6;
	public static final int LDAP_FIRST = 7;
	// LDAP time out
	private int ldapTimeOut=10*1000;
	private HttpOCSPClient ocsp = null;
	private HttpsClient https = null;
	// fields used for crl search
	private int CRLmode = -1;
	private int order = HTTP_FIRST;
	private boolean useOCSP = false;
	private boolean useLDAP = false;
	private boolean useHTTP = false;
	private String fixedOCSPServerAddr = null;
	private String OCSPServerAddr = null;
	private String crlDirPath = System.getProperty("user.dir");
	// the date at which certificate should be checked
	private String signTime = null;
	private String dateformat = null;
	// fields used to save verification output 
	private int revReason;
	private Date signDate = null;
	private Date revDate = null;
	//	the thisUpdate time of the CRL or OCSP response
	String updateCRL = null; 
	private Certificate certificate = null;
	private CertDB cdb = null;
	private CertDBItem certItem = null;
	private final String CRL_EXT = ".crl";
	private CertDBItem[] caCerts = null;
	byte[] caCert = null;
	private int[] caCertsStatus = null;
	private boolean inDB = false;
	private boolean isRoot = false;
	private boolean isTrusted = false;
	private CRL crl = null;
	//Use for get the correct slash in every system
	private static final String FILE_SEP = System.getProperty("file.separator");

	// certificate and certificate chain status
	private int certificateStatus;
	private int certificateRevocationStatus;

	// internal use
	private boolean debug = false;
	private String usedCrlURL = null;
	// saves into CRL directory even if verifying CRL against CA cert has not
	// been done
	private boolean saveCRLNotVerified=false;

	
	/**
	 * Constructor with HttpOCSP parameter to use whenever LDAP or HTTP CDP to
	 * POST a OCSP request
	 * 
	 * @param ocsp
	 * @throws CapiException 
	 */
	public Verifier(HttpOCSPClient ocsp) throws CapiException {
		resetCertInfos();
		if (ocsp == null) {
			throw new CapiException("Null HttpOCSPClient",
					1001);
		}
		this.ocsp = ocsp;
		// if debug is true will be set into all the method calls
		cdb=ocsp.getCDB();
		debug = HttpOCSPClient.httpdebug;
	}
	
	/**
	 * Constructor with HttpsClient parameter to use whenever only CRL 
	 * 
	 * @param https
	 * @throws CapiException 
	 */
	public Verifier(HttpsClient https) throws CapiException {
		resetCertInfos();
		if (https == null) {
			throw new CapiException("Null HttpsClient",
					1001);
		}
		this.https = https;
		// if debug is true will be set into all the method calls
		cdb=https.getCDB();
		debug = HttpsClient.httpdebug;
	}

	/**
	 * set the parameters used to connect to LDAP server forr CRL download
	 * 
	 * @param ldapTimeOut int
	 */
	public void setLdapParams(int ldapTimeOut){
		this.ldapTimeOut=ldapTimeOut;
	}
	
	/**
	 * Set the options of CRL resolution
	 * 
	 * @param mode
	 * @param useOCSP
	 * @param useHTTP
	 * @param useLDAP
	 * @param fixedOCSPServerAddr 
	 * @throws CapiException
	 */
	public void setMode(int mode, boolean useOCSP, boolean useHTTP, boolean useLDAP,
			String fixedOCSPServerAddr) throws CapiException {
		if (mode != CRL_ONLINE_ALWAYS_MODE && mode != CRL_ONLINE_IF_NEEDED_MODE
				&& mode != CRL_OFFLINE_ONLY_MODE && mode != CRL_NO_VERIFY_MODE) {
			throw new CapiException("Invalid CRLmode",
					1002);
		}
		// save the search mode
		CRLmode = mode;
		if (useOCSP && ocsp == null) {
			throw new CapiException("Null HTTPOCSPClient",
					1002);
		}
		this.useOCSP = useOCSP;
		this.useLDAP = useLDAP;
		this.useHTTP = useHTTP;
		if (!this.useOCSP && !this.useHTTP && !this.useLDAP 
				&& (mode == CRL_ONLINE_ALWAYS_MODE || mode == CRL_ONLINE_IF_NEEDED_MODE)) {
			throw new CapiException("Inconsistent CRLmode, useLDAP, useOCSP params",
					1002);
		}
		if (fixedOCSPServerAddr != null) {
			if (!useOCSP) {
				throw new CapiException(
						"Inconsistent useOCSP and OCSPServerAddr parameters",
						1001);
			}
			try {
				new URI(fixedOCSPServerAddr);
				this.fixedOCSPServerAddr = fixedOCSPServerAddr;
			} catch (Exception e) {
				throw new CapiException("Invalid OCSPServerAddr",
						1002);
			}
		}
	}
	
	
	/**
	 * 	method called externally to set the directory where CRLs will be saved, 
	 *  or loaded from if already present. CRL will be always saved to this directory 
	 *  only if verifying them against CA cert has been done.
	 *  
	 *  @param crlDirPath
	 *  @throws CapiException 
	 */
	public void setCRLDirPath(String crlDirPath) 
		throws CapiException
	{
		if (crlDirPath == null) {
			throw new CapiException("Null crlDirPath",
					1001);
		}
		// check if it exists and is a directory
		File dir = new File(crlDirPath);
		try {
			if (dir.exists()) {
				if (!dir.isDirectory()) {
					throw new CapiException("crlDirPath is not a directory",
							1002);
				}
			} else {
				// otherwise create
				if (debug) print("making CRL dir: " + crlDirPath);
				dir.mkdirs();
			}
		} catch (CapiException e) {
			throw e;
		} catch (Exception e) {
			throw new CapiException("cannot create crlDirPath",
					1002);
		}
		this.crlDirPath = crlDirPath;
		if (ocsp != null) {
			// set in the HttpsClient
			ocsp.setCRLDirPath(crlDirPath);
		}		
	}
	
	/**
	 *  method called externally to set the directory where CRLs will be saved, 
	 *  or loaded from if already present. if saveCRLNotVerified is true, CRL will be
	 *  saved to this directory even if verifying them against CA cert has not been done.
	 *  if saveCRLNotVerified is false, set to directory without any other check (
	 *  same as setCRLDirPath())
	 *  
	 *  @param dirPath  
	 *  @param saveCRLNotVerified - save even if not verified against CA cert
	 *  @throws CapiException
	 */
	public void setCRLDirPath(String dirPath, boolean saveCRLNotVerified)
		throws CapiException
	{
		setCRLDirPath(dirPath);
		this.saveCRLNotVerified=saveCRLNotVerified;
	}
	
	/**
	 * 
	 * @param order
	 * @throws CapiException
	 */
	public void setCRLSearchOrder(int order) throws CapiException {
		if (order != CDP_ORDER && order != LDAP_FIRST
				&& order != HTTP_FIRST) {
			throw new CapiException("Invalid order",
					1002);
		}
		this.order = order;
	}

	/**
	 * set the time at which the certificate should be verifyed.
	 * Value must be specified together with dateformat, which must be
	 * compatible to the syntax of java.text.SimpleDateFormat
	 * 
	 * @param time	Sign time
	 * @param dateformat String
	 * @throws CapiException
	 */
	public void setSignTime(String time, String dateformat) throws CapiException {
		if (time == null || dateformat == null) {
			throw new CapiException("Null signTime or dateformat",
					1001);
		}
		try {
			signDate = Util.parseDate(time, dateformat);
			this.dateformat = dateformat;
			signTime = Util.formatDate(signDate, dateformat);
		} catch (Exception e) {
			throw new CapiException("Invalid date",
					1002);
		}
	}

	/**
	 * Performs certificate verification
	 * 
	 * @param certBytes byte[]	DER encoded Certificate
	 * @return int[]			[Certificate status, Certificate revocation status]
	 * @throws CapiException
	 */
	public int[] verify(byte[] certBytes) 
		throws CapiException, CRLException
	{
	 	return verify(certBytes, false);
	}
	
	/**
	 * Performs certificate verification
	 * 
	 * @param certBytes byte[]	DER encoded Certificate
	 * @param caCertsOnly boolean - if true, skip the certificate checks and only get its CA certificates
	 * @return int[]			[Certificate status, Certificate revocation status]
	 * @throws CapiException
	 */
	public int[] verify(byte[] certBytes, boolean caCertsOnly) 
		throws CapiException, CRLException
	{
		if (certBytes == null) {
			throw new CapiException("Null cert", 1001);
		}
		// reset result from previouos verification
		resetCertInfos();
		// build cert obj
		certificate = new Certificate(certBytes);

		// if the current certificate is not to be verified, only get its issuers
		if (! caCertsOnly) 
		{
			// check if the certificate is untrusted and
			// in case return just
			if (checkIsUntrusted()) {
				certificateStatus = CERT_UNTRUSTED;
				// return certificate status
				return new int[] { certificateStatus,
						certificateRevocationStatus };
			}

			// check for cert chain in cert db
			if (!checkCertChain()) {
				return new int[] { certificateStatus,
						certificateRevocationStatus };
			}

			// check certificate temporal validity against $today and the current
			// signTime
			if (!checkTempValidity(signTime)) {
				return new int[] { certificateStatus,
						certificateRevocationStatus };
			}

			// verify certificate chain temporal valididy against $today and the
			// current signTime
			if (!checkChainValidity(signTime)) {
				return new int[] { certificateStatus,
						certificateRevocationStatus };
			}
			if (certificate.isQualified() && certificate.isSha1InvalidCert()) { 
				certificateStatus = CERT_QUALIFIED_WARNING_SHA1_NOT_ADMITTED;
			}
			// only if all previous checks were OK
			if (certificateStatus == CERT_NOT_VERIFIED)
				certificateStatus = CERT_VERIFIED;
		} 
		else 
		{
			// get the certs from CertDB
			try {
				caCerts = cdb.verify(certificate.getEncoded().getBytes());
			} catch (Exception e) {
				caCerts = null;
				if (debug)
					print("No caCerts found for this certificate ....Exception: "
							+ e.getMessage());
				if (debug) print(e);
			}
		}
		
		CapiException preOCSPException = null;

		// use OCSP
		if (useOCSP) {
			try {
				tryOCSP();
				return new int[] { certificateStatus, certificateRevocationStatus };
			} catch (CapiException e) {
				certificateRevocationStatus = CERT_REVOCATION_UNKNOWN;
				preOCSPException = e;
			}
		}

		// try CRL
		if(CRL_NO_VERIFY_MODE != CRLmode){
			// if HTTP or LDAP is enabled
			if(useHTTP || useLDAP || CRL_OFFLINE_ONLY_MODE == CRLmode ) {
				try {
					checkCrl();
				} catch (CapiException e) {
					certificateRevocationStatus = CERT_REVOCATION_UNKNOWN;
					//			return my status on revocation
					return new int[] { certificateStatus,
							certificateRevocationStatus };
				}
				return new int[] { certificateStatus, certificateRevocationStatus };
			}
		}

		// we have not check revocation with OCSP
		// and we don't want to check CRL
		if (preOCSPException != null) {
			certificateRevocationStatus = CERT_REVOCATION_UNKNOWN;
			return new int[] { certificateStatus, certificateRevocationStatus };
		}
		// OK
		if (debug)
			print("No revocation status check requested");
		return new int[] { certificateStatus, certificateRevocationStatus };

	}

	/**
	 * Returns the status of the last verification
	 * 
	 * @return int[]	[Certificate status, Certificate revocation status]
	 */
	public int[] getCertStatus(){
		return new int[] { certificateStatus, certificateRevocationStatus };		
	}
	
	/**
	 * In case of revoked certificate this functions reurns reason
	 * 
	 * @return int
	 */
	public int getRevReason() {
		return revReason;
	}

	/**
	 * In case of revoked certificate this functions reurns revocation time
	 * 
	 * @return Date
	 */
	public Date getRevTime() {
		return revDate;
	}

	/**
	 * Return the CRL downloaded on line or found in the CRL directory. Null is
	 * returned if revocation of the certificate was checked using OCSP only
	 * 
	 * @return CRL
	 */
	public CRL getCRL() {
		return crl;
	}


	/**
	 * return the URL from which the CRL was downloaded (null if found in CRL directory)
	 * 
	 * @return String
	 */
	public String getUsedUrl() {
		return usedCrlURL;
	}

	
	
	/***************************************************************************
	 * 
	 * 				UTILITY METHODS
	 * 
	 **************************************************************************/
	
	
	/**
	 * Prints out an Exception to default output stream
	 * @param e Exception
	 */
	private static void print(Exception e) {
		Trace.print(e);
	}

	/**
	 * Prints out a trace message
	 * @param s String
	 */
	private static void print(String s){
		Trace.print("[Verifier] "+s);
	}

	/**
	 * Reset the fields in order to do a new verification
	 * 
	 */
	private void resetCertInfos() {
		certificate = null;
		certificateRevocationStatus=CERT_NOT_VERIFIED;
		certificateStatus=CERT_NOT_VERIFIED;		
		revReason = 0;
		revDate = null;
		usedCrlURL = null;
		updateCRL = null;
		certItem = null;
		caCerts = null;
		caCert = null;
		caCertsStatus = null;
		inDB = false;
		isRoot = false;
		isTrusted = false;
		crl = null;
		OCSPServerAddr = null;
	}

	/**
	 * check is certificate is untrusted in certDB
	 * 
	 * @return
	 * @throws CapiException
	 */
	private boolean checkIsUntrusted() throws CapiException {
		// check certificate trust
		// save to return value on additional info
		try {
			certItem = cdb.contains(certificate.getEncoded().getBytes());
		} catch (Exception e) {
			if (debug)
				print("Ignored exception: " + e.getMessage());
			certItem = null;
		}
		if (certItem != null) {
			inDB = true;
			// The exception is intercepted because an error must be returned
			// if CapiException has been thrown by getTrust
			try {
				int trust = certItem.getTrust();
				// trust 0: untrusted
				if (trust == 0) {
					certificateStatus = CERT_UNTRUSTED;
					// return certificate status
					return true;
				}
				isTrusted = (trust == 2);
				isRoot = (certItem.getType() == 4);
			} catch (CapiException e) {
				if (debug)
					print("An error occurred: " + e.getMessage());
				throw e;
			}
		} else
			inDB = false;
		return false;
	}

	/**
	 * check certificate chain
	 * 
	 * @return
	 * @throws CapiException
	 */
	private boolean checkCertChain() throws CapiException {
		//      check certificate chain
		if (debug)
			print("Getting certificate chain...");
		try {
			// if found in DB  to avoid another search
			// issued by a known issuer certificate
			if (certItem != null) {
				if (debug)
					print("Found item in certDB " + certItem.getTrustAsString());
				caCerts = cdb.verify(certItem);
			} else {
				// Normal verification to verify the certificate chain
				caCerts = cdb.verify(certificate.getEncoded().getBytes());
			}
			// init caCerts Status
			caCertsStatus = new int[caCerts.length];
			for (int i = 0; i < caCertsStatus.length; i++) {
				// valid if trusted
				if (caCerts[i].getTrust() == 2) {
					caCertsStatus[i] = 82101;
				} else {
					caCertsStatus[i] = 82100;
				}
				if (i == 0) {
					try {
						certificate.verify(caCerts[0].getCert(false));
					} catch(CapiException e) {
						if (debug)
							print("Certificate has not been issued from the Issuer CA");
						certificateStatus = CERT_VERIFY_ISS;
						return false;
					}
				}				
			}
			return true;
		} catch (CertDBException e) {
			if (debug)
				print("Error verifing cert in certDB: " + e.getMessage());
			caCerts = e.getChain();
			caCertsStatus = e.getChainStatus();
			for (int i = 0; i < caCertsStatus.length; i++) {
				if (debug)
					print("Status at " + i + ": " + caCertsStatus[i]);
			}

			if (debug)
				print("Cert Status : " + e.getCertStatus());
			// switch on certificate status returned from certdb
			switch (e.getCertStatus()) {
			case 30003:
			case 30004:
				certificateStatus = CERT_VERIFY_ISS;
				break;
			case 30006:
				certificateStatus = CERT_SUBJ_KEYID_INVALID;
				break;
			case 30007:
				certificateStatus = CERT_ALTERED;
				break;
			case 80020:
			case 82114:
				certificateStatus = CDB_NO_CHAIN;
				break;
			case 80021:
				certificateStatus = CDB_BROKEN_OR_UNTRUSTED_CHAIN;
				break;
			case 82111:
				certificateStatus = CERT_UNTRUSTED;
				break;
			default: certificateStatus = CDB_BROKEN_OR_UNTRUSTED_CHAIN;			
			}
			return false;
		}catch (CapiException e) {
			if (debug)
				print("An error occurred: " + e.getMessage());
			if (debug)
				Trace.print(e);
			throw e;
		}
	}

	private boolean checkTempValidity(String asSignTime)
	throws CertificateExpiredException,
	CertificateNotYetValidException,CapiException
	{
		// certificate temp validity
		if (debug) print("Verifing temporal valididy...");
		// check signTime validity
		if (asSignTime != null) {
			try {
				if (debug) print("Verifing at " + signTime);
				certificate.isValid(signTime, dateformat);
				return true;
			} catch (CertificateExpiredException e) {
				if (debug) print("Certificate is expired at signtime");
				certificateStatus = CERT_EXPIRED_AT_SIGNTIME;
				if (asSignTime != null) return false;
			} catch (CertificateNotYetValidException e) {
				if (debug) print("Certificate is not yet valid at signtime");
				certificateStatus = CERT_NOT_YET_VALID_AT_SIGNTIME;
				if (asSignTime != null) return false;
			} catch (CapiException e) {
				if (debug) print("Error checking cert validity period at signtime: "
						+ e.getMessage());
				throw e;
			}
		}
		// check now validity
		try {
			if (debug) print("Verifing at now");
			certificate.isValid();
			// Certificate is valid now
		} catch (CertificateExpiredException e) {
			if (debug) print("Certificate is expired now");
			certificateStatus = CERT_EXPIRED_NOW;
			if (asSignTime == null) {
				if (debug) print("verify terminated.");
				return false;
			}
		} catch (CertificateNotYetValidException e) {
			if (debug) print("Certificate is not yet valid now");
			certificateStatus = CERT_NOT_YET_VALID_NOW;
			if (asSignTime == null) {
				if (debug) print("verify terminated.");
				return false;
			}
		} catch (CapiException e) {
			if (debug) print("Error checking cert validity period: " + e.getMessage());
			throw e;
		}
		return true;
	}


	private boolean checkChainValidity(String asSignTime) 
	throws CapiException 
	{
		// Verify CA certs if any
		if ((caCerts != null) && (caCerts.length > 0)) {
			for (int i = 0; i < caCerts.length; i++) {
				if (caCertsStatus[i] == 82101|| caCertsStatus[i] == 82100) {
					if (debug)
						print("Verifing issuer " + i + " validity period...");
				} 
				else {
					if (debug)
						print("not verifying issuer " + i
								+ " validity period since its status is "
								+ caCertsStatus[i]);
					certificateStatus = CDB_BROKEN_OR_UNTRUSTED_CHAIN;
					return false;
				}
				// verify issuer validity temporale
				try {
					if (debug) print("Verifing at now");
						caCerts[i].getCertificate().isValid();
						// Certificate is valid now
				} catch (CertificateExpiredException e) {
					if (debug) print("Expired issuer at signtime: " + i);
					certificateStatus = CDB_TEMPORALLY_INVALID_CHAIN_AT_NOW;
					if (asSignTime == null) {
						if (debug) print("verify terminated.");
						return false;
					}
				} catch (CertificateNotYetValidException e) {
					if (debug) print("Not yet valid issuer at signtime: " + i);
					certificateStatus = CDB_TEMPORALLY_INVALID_CHAIN_AT_NOW;
					if (asSignTime == null) {
						if (debug) print("verify terminated.");
						return false;
					}
				} catch (CapiException e) {
					if (debug) print("Error checking issuer " + i
							+ " validity period at Now: "+ e.getMessage());
					throw e;
				}
				if (signTime != null) {
					try {
						if (debug) print("Verifing CA cert at " + signTime);
						caCerts[i].getCertificate().isValid(signTime, dateformat);
					} catch (CertificateExpiredException e) {
						if (debug) print("Expired issuer at signtime: " + i);
						certificateStatus = CDB_TEMPORALLY_INVALID_CHAIN_AT_SIGNTIME;
						return false;
					} catch (CertificateNotYetValidException e) {
						if (debug) print("Not yet valid issuer at signtime: " + i);
						certificateStatus = CDB_TEMPORALLY_INVALID_CHAIN_AT_SIGNTIME;
						return false;
					} catch (CapiException e) {
						if (debug) print("Error checking issuer " + i
								+ " validity period: " + e.getMessage());
						throw e;
					}
				}
			}
			// nessun caCert trovato
		} else if (!isTrusted) {
			if (debug)
				print("Unknown issuer...");
			certificateStatus = CDB_NO_CHAIN;
			return false;
		}
		return true;
	}

	private void getAIA()
		throws CapiException
	{
		// Get URL from certificate
		if (debug)
			print("Setting OCSP Server...");
		try {
			String[] infoArray = certificate
			.getAuthorityInfoAccess();
			if (infoArray == null || infoArray.length == 0) {
				if (debug)
					print("Cannot perform OCSP verify: no AuthorityInfoAccess found in certificate...");
				throw new CapiException("AuthorityInfoAccess not found",
						31008);
			}
			if (debug)
				print("AuthorityInfoAccess contained into certificate");
			for (int i = 0; i < infoArray.length; i++) {
				if (debug)
					print(i + ":" + infoArray[i]);
			}
			int httpsInd = infoArray[0].lastIndexOf("https:");
			int httpInd = infoArray[0].lastIndexOf("http:");
			if (httpsInd >= 0) {
				OCSPServerAddr = infoArray[0].substring(infoArray[0]
				                                                  .indexOf("https:"));
			} else if (httpInd >= 0) {
				OCSPServerAddr = infoArray[0].substring(infoArray[0]
				                                                  .indexOf("http:"));
			} else {
				if (debug)
					print("Cannot perform OCSP verify: no AuthorityInfoAccess HTTP/HTTPS found in certificate...");
				throw new CapiException("AuthorityInfoAccess not found",
						31008);
			}
		} catch (CapiException e) {
			if (debug)
				print("Cannot perform OCSP verify, exception in AuthorityInfoAccess parsing: "
						+ e.getMessage());
			throw new CapiException(e.getMessage(),
					31008);
		} catch(Exception e2) {
			if (debug)
				print("Cannot perform OCSP verify, exception in AuthorityInfoAccess parsing: "
						+ e2.getMessage());
			throw new CapiException("AuthorityInfoAccess parsing exception",
					31008);		
		}
	}//end getAIA method
	
	/**
	 * Check revocation status with OCSP
	 * 
	 * @throws CapiException
	 */
	private void tryOCSP() throws CapiException {
		Certificate caCert = null;
		if (debug)
			print("Trying Certificate OCSP verify...");
		// fixed url from paramiters
		if (fixedOCSPServerAddr != null) {
			OCSPServerAddr = fixedOCSPServerAddr;
		}
		//  URL from AIA
		else {
			getAIA();
		}
		if (caCerts != null && caCerts.length > 0) {
			try {
				caCert = caCerts[0].getCertificate();
				checkOcsp(OCSPServerAddr, caCert);
				if (debug)
					print("Certificate OCSP verify completed. OSCP Server: "
							+ OCSPServerAddr);	  		
				usedCrlURL = OCSPServerAddr;
			} catch (CapiException e) {
				if (debug)
					print("OCSP verify failed. Exception: " + e.getMessage());
				throw new CapiException(e.getMessage(),
						31008);
			}
		} else {
			if (debug)
				print("Cannot perform OCSP verify: no CA Certificates found in CertDB");
			throw new CapiException("CA Certificates not found",
					31008);
		}
	}

	/**
	 * Check certificate revocation using CRL/CRLs
	 * 
	 * @throws CapiException
	 */
	private void checkCrl() throws CapiException {
		String crlIssuerDN=null;
		//	  Get CRL
		findCRL();
		// check if CRL is not null
		if (crl == null) {
			throw new CapiException("CRL not avalilable",
					31005);
		}
		crlIssuerDN=crl.getIssuerDN();
		if(debug) print("[checkCrl] DN of CRL issuer: "+crlIssuerDN);		
		String thisUpdateDateFormat = "yyyyMMddHHmmss";
		updateCRL = null;
		try {
			updateCRL = crl.getThisUpdate(thisUpdateDateFormat);
		} catch (Exception e) {
			if (debug)	print("[checkCrl] Exception during CRL issuing date parsing! "
					+ e.getMessage());
			throw new CapiException("CRL issuing date parsing failed",
					31003);
		}
		// check certificate revocation status
		if (debug) print("[checkCrl] Looking for user PKC into CRL");
		if (crl.isRevoked(certificate.getSerialNumber())) 
		{
			if (debug) print("[checkCrl] Certificate status is REVOKED");

			revDate = null;
			try {
				revDate = Util.parseDate(crl.getRevocationDate(certificate.getSerialNumber()),thisUpdateDateFormat);
			} catch (Exception e) {
				if (debug) print("[checkCrl] Exception during CRL parsing: No valid revocation date specified");
				throw new CapiException("CRL revocation date parsing failed",
						31003);
			}
			certificateRevocationStatus = CERT_REVOKED;	
			if (inDB){
				certItem.setRevoked(true);
			}
			// get revocation reason
			revReason = crl.getReasonCode(certificate.getSerialNumber());
			// check for signTime
			if (signDate != null && revDate != null
					&& signDate.compareTo(revDate) < 0) {
				if (debug)
					print("[checkCrl] Certificate revoked now but valid at signtime"); 
				certificateRevocationStatus = CERT_NOT_REVOKED_AT_SIGNTIME_REVOKED_NOW;
			}
		} 
		//Cert not revoked				
		else 
		{
			if (debug) print("[checkCrl] Certificate not revoked");
			try {
				if (debug) print("[checkCrl] Verifying CRL validity today...");
				SimpleDateFormat sdf=new SimpleDateFormat(thisUpdateDateFormat);
				Date today=sdf.parse(crl.getThisUpdate(thisUpdateDateFormat));
				Date tomorrow=sdf.parse(crl.getNextUpdate(thisUpdateDateFormat));
				Date todo=new Date();
				if (todo.before(today)) {
					certificateRevocationStatus=CERT_NOT_REVOKED_NOT_YET_VALID_RESPONSE;
					if (debug) print("[checkCrl] CRL not yet valid.");
				} 
				else if (todo.after(tomorrow)) {
					certificateRevocationStatus=CERT_NOT_REVOKED_EXPIRED_RESPONSE;
					if (debug) print("[checkCrl] CRL expired.");
				} 
				else {
					if (debug) print("[checkCrl] CRL validity period is OK.");
					crl.isRevokedAccordingToDigitPA(Util.getBytes(certificate.getEncoded()),null);
					certificateRevocationStatus = CERT_NOT_REVOKED;
					if (inDB) certItem.setRevoked(false);
				}
			} 
			catch (ParseException e) {
				if (debug) print("[checkCrl] Unable to verify CRL validity period.");
				throw new CapiException("CRL revocation date parsing failed",
						31003);
			}
		}
		if (debug) print("[checkCrl] Revocation check terminated.");
	}

	private void checkOcsp(String url, Certificate issuer)
	throws CapiException {
		OcspResponse response = null;
		try {
			response = ocsp.sendOCSPRequest(url, certificate, issuer);
		} catch (OCSPException e) {
			if (debug) print(e);		
			throw new CapiException("OCSPException: " + e.getMessage(),
					31008);
	} catch (CapiException e) {
			if (debug) print(e);		
			if (debug) print("[checkOcsp] CapiException "+e.getErrorCode()+": "+e.getMessage());
			throw new CapiException(e.getMessage(), 31008);
		}	

		//OCSP THIS UPDATE
		String dateformat = "yyyyMMddHHmmss";
		updateCRL = null;
		try {
			updateCRL = ((response.getThisUpdate()).toString());
		} catch (Exception e) {
			if (debug)	print("[checkOcsp] Exception during date parsing in Ocsp response. "
					+ e.getMessage());
			throw new CapiException("Exception parsing OcspResponse date",
					31008);
		}
		if (debug) print("[checkOcsp] Checking certificate status...");
		// get the status of the certificate
		int certStatus = response.getCertStatus();
		// check the revocation status of the certificate
		if (certStatus == OcspResponse.REVOKED) {
			if (debug)	print("Certificate status is REVOKED");

			revDate = null;
			try {
				revDate = response.getRevocationTime();
			} catch (Exception e) {
				if (debug) print("[checkOcsp] No valid certificate revocation date");
				throw new CapiException("No valid certificate revocation date",
						31008);
			}
			certificateRevocationStatus = CERT_REVOKED;
			// check for signTime
			if (signDate != null && revDate != null
					&& signDate.compareTo(revDate) < 0) {
				if (debug)
					print("[checkOcsp] Certificate revoked now but valid at signtime");
				certificateRevocationStatus = CERT_NOT_REVOKED_AT_SIGNTIME_REVOKED_NOW;
			}
			if (inDB){
				certItem.setRevoked(true);
			}
			// get revocation reason
			revReason = response.getReasonCode();
		} else if (certStatus == OcspResponse.GOOD) {
			if (debug) print("[checkOcsp] Certificate is not revoked");
			//THIS UPDATE AND NEXT UPDATE VERIFICATION
			try {
				if (debug) print("[checkOcsp] Verifying OCSP response temp validity ...");
				Date today;
				Date tomorrow;
				today=response.getThisUpdate();
				tomorrow=response.getNextUpdate();
				Date todo  = new Date();
				if (tomorrow == null) {
					// "difference" in msecs!
					long diffMilliseconds = todo.getTime()  - today.getTime();
					if (diffMilliseconds < 0) diffMilliseconds=Math.abs(todo.getTime() - today.getTime());
					if (debug) print("[checkOcsp] millisecs between now and thisUpdate: " + diffMilliseconds);
					// to obtain minutes
					int min = (int)(diffMilliseconds / (1000l *  1l * 60l * 1l * 1l * 1l ));
					if (debug) print("[checkOcsp] minutes between now and thisUpdate: " + min);
					if (min > 15) {
						if (debug) print("[checkOcsp] OCSP response expired");
						certificateRevocationStatus = CERT_NOT_REVOKED_EXPIRED_RESPONSE;
						if (inDB){ certItem.setRevoked(false); }
						return;
					}
				}				
				if (tomorrow != null && todo.after(tomorrow)) {
					if (debug) print("[checkOcsp] OCSP response expired");
					certificateRevocationStatus = CERT_NOT_REVOKED_EXPIRED_RESPONSE;
					if (inDB){ certItem.setRevoked(false); }
					return;
				} else {
					if (debug) print("[checkOcsp] OCSP response validity period is OK.");
					// get the status of the certificate for archive cutOff
					int certStatusArchiveCutoff = response.warningArchiveCutoff(certificate);
					//no certificate in archive
					if (certStatusArchiveCutoff == OcspResponse.OCSP_WITHOUT_ARCHIVE_CUTOFF){
						if (debug) print("Certificate expired, no archiveCutoff");
						certificateRevocationStatus = OCSP_WITHOUT_ARCHIVE_CUTOFF;
						throw new CapiException("Returned certificate status is unknown",
								31008);
					//certificate expired and extension archiveCutoff does not cover it.
					} else if (certStatusArchiveCutoff == OcspResponse.OCSP_WITH_ARCHIVE_CUTOFF_CRT_TOO_OLD){
						if (debug) print("Certificate has expired before the date in extension archiveCutoff");
						certificateRevocationStatus = OCSP_WITH_ARCHIVE_CUTOFF_CRT_TOO_OLD;
						throw new CapiException("Returned certificate status is unknown",
								31008);
					} else {
						// Set status OK
						certificateRevocationStatus = CERT_NOT_REVOKED;
						// put DB setRevoked call it if DB
						if (inDB) certItem.setRevoked(false);
					}
				}
			} catch (Exception e) {
				if (debug)
					print(e);
				certificateRevocationStatus = CERT_REVOCATION_UNKNOWN;
				if (debug)
					print("[checkOcsp] Unable to verify OCSP response validity period.");
				throw new CapiException("Unable to verify ocspResponse validity period",
						31008);
			}
		} else {
			if (debug) print("[checkOcsp] Returned certificate status is unknown");
			certificateRevocationStatus = CERT_REVOCATION_UNKNOWN;
			throw new CapiException("Returned certificate status is unknown",
					31008);
		}
	}
	

	/**
	 * Read a local CRL file into a CRL object
	 * 
	 * @param fileName
	 * @return
	 */
	private CRL loadFileCRL(String fileName)
	throws CapiException
	{
		CRL crl = null;
		try {
			if (debug) print("[loadFileCRL] Reading CRL fileName: " + fileName);
			byte[] byteCRL = Util.readFile(fileName);
			crl = new CRL(byteCRL);
			if (debug)
				print("[loadFileCRL] Read CRL");
			return crl;
		} catch(CapiException e) {
			throw e;
		}
	}
	
	
	/**
	 * Verifies the CRL vs CA certificate bytes, if passed
	 * 
	 * @param crl CRL
	 * @param caByteCert byte[]		may be null
	 * @throws CapiException
	 */
	private void verifyCRL(CRL crl, byte[] caByteCert)
	throws CapiException
	{
		try {
			if (caByteCert != null) {
				if (debug)
					print("[verifyCRL] Verifying CRL vs CA cert...");
				crl.verify(caByteCert);
			}

			if (debug)
				print("[verifyCRL] ok.");
		} catch(CapiException e) {
			throw e;
		}
	}   
	
	
	/**
	 * Finds the CRL of the certificate according to the CRL mode
	 * 
	 * @throws CapiException
	 */
	private void findCRL()
		throws CapiException
	{
		/** use to verify currient CRL cdp list */
		String[] cdpArray=null;
		/** hashed cdp set */
		String[] cdpNames=null;

		// CA certificate used to verify the CRL signature
		caCert = null;
		if (caCerts != null && caCerts.length > 0) {
			caCert = Util.getBytes(caCerts[0].getCertificate().getEncoded());
		}

		// get cdpurls
		cdpArray=certificate.getCdpURLs();
		// get hashed cdps
		cdpNames=getHashedCDP(cdpArray);
		
		//  switch on cdldmode
		switch (CRLmode) {

		// CRL_ONLINE_ALWAYS_MODE: always downloads and doesn't verify against crl dir
		case CRL_ONLINE_ALWAYS_MODE:
			if (debug)
				print("[findCRL] CRL mode is CRL_ONLINE_ALWAYS_MODE");
			getCRLOnline();
			break;
		
		case CRL_ONLINE_IF_NEEDED_MODE:
			if (debug)
				print("[findCRL] CRL mode is CRL_ONLINE_IF_NEEDED_MODE");
			try {
				//verify if cdp is not null
				if (cdpNames == null || cdpNames.length == 0) {
					throw (new CapiException("No OFFLINE CRL available",
							31005));
				}
				// for each cdp
				for (int i = 0; i < cdpNames.length; i++) {
					try {
						// get the crl (no issue with file.sep) with hashed name CRL_EXT is the extension
						crl = loadFileCRL(crlDirPath + FILE_SEP + cdpNames[i]	+ CRL_EXT);
						// verify for each crl loaded the date validity
						if (crl != null) {
							// verify crl signature
							verifyCRL(crl, caCert);
							//Verify CRL cdp $cdpArray[$i] with crl's cdp
							if(cdpArray[i] != null && crl.checkIssuingDistributionPoint(cdpArray[i],
									certificate.getBasicConstraints())) 
							{
								if (debug) {
									print("[findCRL] Verifying CRL offline validity today...");
								}
								SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
								Date today = sdf.parse(crl.getThisUpdate("yyyyMMddHHmmss"));
								Date tomorrow = sdf.parse(crl.getNextUpdate("yyyyMMddHHmmss"));
								Date todo = new Date();
								if (todo.before(today)) {
									if (debug) {
										print("[findCRL] CRL offline not yet valid today.");
									}
									throw new CapiException(
											"CRL is not yet valid",
											31007);
								} else if (todo.after(tomorrow)) {
									if (debug) {
										print("[findCRL] CRL offline expired today.");
									}
									throw new CapiException("CRL is expired",
											31006);
								} else {
									if (debug) {
										print("[findCRL] CRL offline is valid. CRL download not necessary");
									}
									return;
								}
							}
						}
					} catch (CapiException e) {
						if (debug) {
							print("[findCRL] Exception reading or verifying OFFLINE CRL: "
											+ e.getMessage());
						}
						crl = null;
					}
				}
				// check if crl is null
				if (crl == null) {
					throw (new CapiException("No OFFLINE CRL available",
							31005));
				}
			} catch (Exception e) {
				if (debug) {
					print("[findCRL] Exception using offline CRL: " + e.getMessage()
							+ "\n Trying to get online CRL...");
				}
			}
			getCRLOnline();
			break;

		case CRL_OFFLINE_ONLY_MODE:
			if (debug)
				print("[findCRL] CRL mode is CRL_OFFLINE_ONLY_MODE");
			//verify if cdp is not null
			if (cdpNames == null || cdpNames.length == 0) {
				throw (new CapiException("No OFFLINE CRL available",
						31005));
			} 
			// for each cdp
			for (int i = 0; i < cdpNames.length; i++) {
				try {
					// get the crl (no issue with file.sep) with hashed name CRL_EXT is the extension
					crl = loadFileCRL(crlDirPath + FILE_SEP + cdpNames[i] + CRL_EXT);
					if (crl == null) {
						continue;
					}
					verifyCRL(crl, caCert);
					if(cdpArray[i] != null && crl.checkIssuingDistributionPoint(cdpArray[i],
						certificate.getBasicConstraints())) 
							return;
					crl = null;
				} catch (CapiException e) {
						if (debug) {
							print("[findCRL] Exception reading or verifying OFFLINE CRL: "
									+ e.getMessage());
						}
					crl = null;
				}
			}
			if (crl == null) {
				throw (new CapiException("No OFFLINE CRL available",
						31005));
			}
			break;
		} //end switch
	}//end method

	private String[] getOrderedCDP()
	{
		try { 
			// get cdpURL
			String[] cdpArray = certificate.getCdpURLs();
			//if there are no CDP return an empty array
			if (cdpArray == null) 
				{return new String[0];}		
			Vector vCDP = new Vector();
			//Reset vecto lenght
			vCDP.setSize(0);
			String cdp;
			if (order == CDP_ORDER) 
			{
				if (debug) print("CDP protocol order...");
				for (int i = 0; i < cdpArray.length; i++) 
				{
					cdp = cdpArray[i];
					if (cdp.toUpperCase().startsWith("LDAP") && useLDAP) 
					{
						if (debug) print("Adding: " + cdpArray[i]);
						vCDP.addElement(cdpArray[i]);
					}
					if (cdp.toUpperCase().startsWith("HTTP") && useHTTP) 
					{
						if (debug) print("Adding: " + cdpArray[i]);
						vCDP.addElement(cdpArray[i]);
					}
				}
			}
			else if (order == HTTP_FIRST) 
			{
				if (debug) print("HTTP FIRST protocol...");
				if (useHTTP) {
					for (int i = 0; i < cdpArray.length; i++) {
						cdp = cdpArray[i];
						if (cdp.toUpperCase().startsWith("HTTP")) {
							if (debug) print("Adding: " + cdpArray[i]);
							vCDP.addElement(cdpArray[i]);
						}
					}
				}
				if (useLDAP) {
					for (int i = 0; i < cdpArray.length; i++) {
						cdp = cdpArray[i];
						if (cdp.toUpperCase().startsWith("LDAP")) {
							if (debug) print("Adding: " + cdpArray[i]);
							vCDP.addElement(cdpArray[i]);
						}
					}
				}
			} 
			else 
			{
				if (debug) print("LDAP FIRST protocol...");
				if (useLDAP) {
					for (int i = 0; i < cdpArray.length; i++) {
						cdp = cdpArray[i];
						if (cdp.toUpperCase().startsWith("LDAP")) {
							if (debug) print("Adding: " + cdpArray[i]);
							vCDP.addElement(cdpArray[i]);
						}
					}
				}
				if (useHTTP) {
					for (int i = 0; i < cdpArray.length; i++) {
						cdp = cdpArray[i];
						if (cdp.toUpperCase().startsWith("HTTP")) {
							if (debug) print("Adding: " + cdpArray[i]);
							vCDP.addElement(cdpArray[i]);
						}
					}
				}
			}
			cdpArray = new String[vCDP.size()];
			for (int i = 0; i < cdpArray.length; i++) {
				cdpArray[i] = (String) vCDP.elementAt(i);
			}
			return cdpArray;
		} catch (Exception e) {
			if (debug) print("Exception getting certificate CDP url");
			return new String[0];
		}
	}

	/**
	 * Download a CRL from LDAP
	 * 
	 * @param url  
	 * @return byte[]	crl
	 */
	private byte[] downloadCRLLdap(String url) 
	throws CapiException {
		if (url == null) {
			throw new CapiException("Error getting Certificate CDP url",
					31005);
		}
		if (debug) {
			print("downloading from URL LDAP: " + url);
		}
		LdapClient ldap = null;
		LdapEntry crlEntry = null;
		String ldapServer=null;
		int ldapPort=389;
		String ldapDN=null;
		String ldapAttribute=null;
		try {
			//containing the parsed elements of url
			String[] ldapElements = LdapClient.parseUrl(url);
			// check if parsing was successful
			if ((ldapServer=ldapElements[0]) == null) {
				throw new CapiException("Error parsing LDAP address",
						31005);
			}
			try {
				ldapPort = Integer.parseInt(ldapElements[1]);
			} catch (NumberFormatException e1) {
				throw new CapiException("Error parsing LDAP address",
						31005);
			}				
			if ((ldapDN=ldapElements[2]) == null) {
				throw new CapiException("Error parsing LDAP address",
						31005);
			}
			if ((ldapAttribute=ldapElements[3]) == null) {
				throw new CapiException("Error parsing LDAP address",
						31005);
			}
			// connect to server
			ldap = new LdapClient(ldapServer, ldapPort, "", ldapTimeOut);
			crlEntry = ldap.getEntry(ldapDN);
			if (debug) {
				print("downloaded from URL LDAP: " + url);
			}
			byte[] crl = crlEntry.getBinAttribute(0, ldapAttribute);
			return crl;
		} catch (CapiException e) {
			throw e;
		} finally {
			if (ldap != null) ldap.close();
		}
	}

	/**
	 * Returns an array of hashed string corresponding to the CDP
	 * 
	 * @param cdpArray String CDP
	 * @return SHA1 array with name of crls 
	 */
	private String[] getHashedCDP(String[] cdpArray)
	{
		if (cdpArray == null || cdpArray.length == 0) {
			return null;
		}
		String[] cdpNames = new String[cdpArray.length];
		Crypto crypto=new Crypto(); 
		// set a digest name for the current crl
		for (int i = 0; i < cdpArray.length; i++) {
			if (debug)	print("cdp: "+cdpArray[i]);
			byte[] crlName = null;
			try {
				crlName = crypto.hash(cdpArray[i].getBytes(), "SHA-1");
				String crlNameS = new String(Hex.encode(crlName)).toUpperCase();
				if (debug) print("crl name: " + crlNameS);
				cdpNames[i] = crlNameS;
			} catch (CapiException e) {
				if (debug) print(e);
				cdpNames[i] = null;
			}
		}
		return cdpNames;
	}

	/**
	 * Get a CRL from online sources
	 * 
	 * @return
	 * @throws CapiException
	 */
	private CRL getCRLOnline() 
	throws CapiException 
	{
		byte[] crlByte = null;
		String[] cdpArray = getOrderedCDP();
		// 	no cdp found
		if (cdpArray == null || cdpArray.length == 0) {
			throw(new CapiException("Error getting Certificate CDP url",
							31005));
		}

		// check for HTTP object, to be done before entering the loop
		HttpsClient con = null;
		if (ocsp != null) {
			con = ocsp;
		} else {
			con = https;
		}
		
		for (int i = 0; i < cdpArray.length; i++) {
			try {
				if (debug) print("[getCRLOnline] Trying download from Cdp: " + cdpArray[i]);
				crlByte = downloadCRL(con, cdpArray[i]);
				if (crlByte == null)
					continue;
				verifyCRL(crl, caCert);
                if (cdpArray[i] != null && crl.checkIssuingDistributionPoint(cdpArray[i],certificate.getBasicConstraints())){
					if (debug) print("[getCRLOnline] CRL download done from Cdp: " + cdpArray[i]);
					// got it
					//save if verified to crl file
					if (caCert != null || saveCRLNotVerified) {
						// write to file
						String[] crlNameStr = getHashedCDP(new String[] { cdpArray[i] });
						if (debug) {
							print("[getCRLOnline] saving CRL to file:" + crlDirPath + FILE_SEP + crlNameStr[0]	+ CRL_EXT);
						}
						// write to file the CRL bytes
						Util.saveToFile(crlByte, crlDirPath + FILE_SEP + crlNameStr[0] + CRL_EXT);
					}
					
					usedCrlURL = cdpArray[i];
					return crl;
                } else {
                    continue;
                }               
			} catch (CapiException e) {
				if (debug) {
					print(e);
				}
			}
		}
		// no CRL at all
		throw new CapiException("CRL retrieve error",
				31005);
	}

	/**
	 * First parse the url address passed to see if it is LDAP or HTTP url
	 * and then try to download the CRL from it
	 * 
	 * @param con HttpsClient	may be HttpOCSPClient
	 * @param url String
	 * @return CRL	bytes
	 */
	private byte[] downloadCRL(HttpsClient con, String url) {
		if (url.toUpperCase().startsWith("HTTP")) {
			try {
				// download via HTTP
				//use HTTP connector to download the crl
				byte[] crlByte = con.doGet(url, null);
				crl = new CRL(crlByte);
				return crlByte;
			} catch (Exception e) {
				if (debug) print(e);
				return null;
			}
		} else if (url.toUpperCase().startsWith("LDAP")) {
			try {
				byte[] crlByte = downloadCRLLdap(url);
				crl = new CRL(crlByte);
				return crlByte;
			} catch (Exception e) {
				if (debug)
					print(e);
				return null;
			}
		} else {
			if (debug)
				print("Unsupported CDP protocol: " + url);
			return null;
		}
	}
}
