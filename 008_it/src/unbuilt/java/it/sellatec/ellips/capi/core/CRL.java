package it.sellatec.ellips.capi.core;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.slf4j.Logger;

/**
 * this class represents a CRL
 */
public class CRL
{
	/**
	 * Created once per class and shared by all instances.
	 */
	private static final Logger logger = Trace.getLogger("CRL");

	/**
	 * Reason code for the certificate revocation
	 */
	public static final int reason_unspecified 				=	0;
	public static final int reason_keyCompromise			=	1;
	public static final int reason_caCompromise   			=	2;
	public static final int reason_affiliationChanged 		=	3;
	public static final int reason_superseded				=	4;
	public static final int reason_cessationOfOperation		=	5;
	public static final int reason_certificateHold  		=	6;
	/**
	 * The value 7 is not used in the CRLReason enumeration, so there is no constant for it.
	 */
	public static final int reason_removeFromCRL    		=	8;

	/**
	 * Set by checkIssuingDistributionPoint when the certificate type does not match the CRL scope.
	 * Nothing in this class clears it, so once true it stays true for every later check on this
	 * instance.
	 */
	private boolean warning_delibera_88_2015=false;

	/**
	 * creates a CRL given the encoded value (DER or Base64)
	 * @param encoded
	 * @throws CapiException in case of format problems of the argument
	 */
	public CRL(byte[] encoded)
		throws CapiException
	{
		logger.debug("CRL constructor");

		if (encoded == null)
			throw new CapiException("Null parameters", 1001);
		
		ProvUtils.initializeSecurityProvider();
		
		CertificateFactory cf = null;
		try 
		{
			cf = CertificateFactory.getInstance("X.509", "BC");

			ByteArrayInputStream in = new ByteArrayInputStream(encoded);
			// call the certificate factory to create the CRL
			theCRL = (X509CRL) cf.generateCRL(in);
			// Dereferences the parsed CRL so that a null result throws here and goes to the Base64
			// fallback, instead of leaving theCRL null.
			theCRL.getIssuerX500Principal();
		}
		catch (Exception e) 
		{
			// Second attempt treats the input as Base64 text. If getInstance failed above, cf is
			// still null, so this attempt also fails and ends in the 31000 exception. Only the
			// first attempt's exception is logged.
			try 
			{
			    byte[] derCRL = Util.base64Decode(encoded);
				ByteArrayInputStream in = new ByteArrayInputStream(derCRL);
			    // call the certificate factory to create the CRL
			    theCRL = (X509CRL) cf.generateCRL(in);
			    theCRL.getIssuerX500Principal();
			} 
			catch (Exception ex) 
			{
				logger.debug(e.getMessage(), e);
				throw new CapiException("CRL format unknown or not implemented", 31000);
			}
		}
	}
	

	/**
	 * getEncoded
	 * return the encoded value of the CRL in Base64
	 * @return String
	 * @throws CapiException
	 */
	public String getEncoded() throws CapiException{
		// The 31003 thrown inside this try is caught below and rethrown as 31000, so callers only
		// ever see 31000.
		try {
			// take CRL encoded value
			if (theCRL == null)
				throw new CapiException("Internal error", 31003);

			byte[] dercrl = theCRL.getEncoded();
			return Util.base64EncodeStr(dercrl);
		}
		catch (Exception e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("CRL format alert", 31000);
		}
	}

	/**
	 * getInternalCRL
	 * return the corresponding X509CRL object
	 * @return X509CRL
	 */
	public X509CRL getInternalCRL()
	{
		return theCRL;
	}

	/**
	 * getDEREncoded
	 * take the DER encoded value of the CRL
	 * @return byte array
	 * @throws CapiException in case of format problems
	 */
	public byte[] getDEREncoded()
		throws CapiException
	{
		try {
			// take CRL encoded value
			if (theCRL == null)
				throw new CapiException("Internal error", 31003);

			byte[] dercrl = theCRL.getEncoded();
			return dercrl;
		}
		catch (Exception e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("CRL format alert", 31000);
		}
	}

	/**
	 * getIdps
	 * return the DP (Distribution Points) corresponding to the CRL
	 * @return list of DP
	 * @throws CapiException
	 */
	public LinkedList<String> getIdps()
		throws CapiException
	{
		// Returns null, not an empty list, when the CRL has no Issuing Distribution Point
		// extension.
		LinkedList<String> objReturn = null;

		try
		{
			byte[] val = theCRL.getExtensionValue(ISSUING_DISTRIBUTION_POINT_OID);
			if (val == null)
			{
				logger.debug("CRL Issuing DP extension not found");
				return null;
			}
			
			ASN1OctetString oct = ASN1OctetString.getInstance(
			            ASN1Primitive.fromByteArray(val));
			ASN1InputStream extIn =
			            new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
			IssuingDistributionPoint issCdp = IssuingDistributionPoint.getInstance(extIn.readObject());
			
			if (issCdp == null)
				return null;

			DistributionPointName dpn = issCdp.getDistributionPoint();
			// An extension carrying only scope flags names no distribution point
			if (dpn == null)
				return new LinkedList<String>();
			GeneralNames gns = (GeneralNames) dpn.getName();
			GeneralName[] vgn = gns.getNames();
			objReturn = new LinkedList<String>();
			for (int j=0; j<vgn.length; j++)
			{
				if (vgn[j].getTagNo()==6)
				{
					ASN1String s = (ASN1String) vgn[j].getName();
					objReturn.add(s.getString());
				}
				else if (vgn[j].getTagNo()==4)
				{
					X500Name s = (X500Name) vgn[j].getName();
					objReturn.add(s.toString());
				}
				else
				{
					objReturn.add(vgn[j].toString());
				}
			}
		}
		catch (Exception e)
		{
			logger.debug(e.getMessage(), e);
			throw new CapiException("Issuer name format alert", 31000);
		}

		return objReturn;
	}


	/**
	 * getIssuerDN
	 * return the distinguished name of the CA
	 * @return distinguished name
	 */
	public String getIssuerDN()
		throws CapiException
	{
		try {
			Principal p = theCRL.getIssuerX500Principal();

			return p.getName();
		}
		catch (Exception e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("Issuer name format alert", 31000);
		}
	}

	/**
	 * extension ExpiredCertsOnCRL
	 * If a CRL contains the extension ExpiredCertsOnCRL then the CA warrant
	 * that the CRL will contain also the revoked certificates expired between the publishing date of two consecutive CRLs .
	 * @return the date in the extension, or null if the extension is NOT present
	 * @throws CapiException in case of other problems (CRL Java Exception)
	 */
	public Date getExpiredCertsOnCRL()
		throws CapiException
	{
		try
		{
			// Returns null when the extension is absent. A present but malformed value throws
			// 31000.
			byte[] val = theCRL.getExtensionValue(ExpiredCertsOnCRL);
			if (val == null)
				// CRL extension not found
				return null;
			
			ASN1OctetString oct = ASN1OctetString.getInstance(
			            ASN1Primitive.fromByteArray(val));
			ASN1InputStream extIn =
			            new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
			ASN1GeneralizedTime gentime = ASN1GeneralizedTime.getInstance(extIn.readObject());

			if (gentime == null)
				return null;
			Date date = gentime.getDate();
			return date;
		}
		catch (Exception e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("extension ExpiredCertsOnCRL alert", 31000);
		}
	}

	/**
	 * @param url		Distribution Point of an certificate
	 * @param isCACert	type of certificate
	 * @return true if CRL is context valid, false otherwise
	 * @throws CapiException In case of wrong parameters
	 */
	public boolean checkIssuingDistributionPoint(String url, boolean isCACert)
		throws CapiException
	{
		try
		{
			byte[] val = theCRL.getExtensionValue(ISSUING_DISTRIBUTION_POINT_OID);
			// With no Issuing Distribution Point the CRL is not scoped to any DP, so any
			// certificate DP is accepted.
			if (val == null)
			{
				logger.debug("CRL Issuing DP extension not found");
				return true;
			}
			
			// getExtensionValue returns the extension wrapped in a DER OCTET STRING, so it is
			// unwrapped before the extension itself is decoded.
			ASN1OctetString oct = ASN1OctetString.getInstance(
		            ASN1Primitive.fromByteArray(val));
			ASN1InputStream extIn =
		            new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
			IssuingDistributionPoint issCdp = IssuingDistributionPoint.getInstance(extIn.readObject());
			
			if (issCdp == null)
				return true;

			// A CRL with neither onlyContainsUserCerts nor onlyContainsCACerts set covers every
			// certificate type, so it does not set the flag.
			if (issCdp.onlyContainsUserCerts()&&(!isCACert))
			{
				logger.debug("CRL Issuing DP contains only user certificate match User certificate ");
			}
			else 
			{
				if (issCdp.onlyContainsCACerts()&&isCACert)
				{
					logger.debug("CRL Issuing DP contains only CA certificate match CA certificate ");
				}	
				else if (issCdp.onlyContainsUserCerts() || issCdp.onlyContainsCACerts())
				{
					// type mismatch only raises a warning, the DP check goes on
					logger.debug("CRL not valid: CRL Issuing DP onlyContainsUserCerts is "+ issCdp.onlyContainsUserCerts() + " and mismatch certificate type");
					warning_delibera_88_2015=true;
				}
			}

			// With only scope flags and no distribution point name, the CRL is not split by
			// distribution point, so it serves any URL. A nameRelativeToCRLIssuer form that is
			// not GeneralNames throws here and becomes the 31000 exception.
			DistributionPointName dpn = issCdp.getDistributionPoint();
			if (dpn == null)
				return true;

			GeneralNames gns = (GeneralNames) dpn.getName();
			GeneralName[] vgn = gns.getNames();
			Vector<String> v = new Vector<String>();
			v.setSize(0);
			for (int j=0; j<vgn.length; j++)
			{
				// Tag 6 is uniformResourceIdentifier and tag 4 is directoryName. Any other name
				// form is kept as its toString text, which will rarely equal a URL.
				if (vgn[j].getTagNo()==6)
				{
					ASN1String s = (ASN1String) vgn[j].getName();
					v.addElement(s.getString());
				}
				else if (vgn[j].getTagNo()==4)
				{
					X500Name s = (X500Name) vgn[j].getName();
					v.addElement(s.toString());
				}
				else
				{
					v.addElement(vgn[j].toString());
				}

			}

			String[] list = new String[v.size()];
			for (int i=0; i<list.length; i++)
				list[i] = (String) v.elementAt(i);

			logger.debug("Checking validity of Certificate DP: " + url);
			// check if it matches with the given one (parameter)
			for (int i=0; i<list.length; i++)
			{
				logger.debug("Verifying CRL Issuing DP: " + list[i]);
				// The match is a whole-string comparison that ignores case. A null url throws here
				// and is reported as the 31000 exception.
				if (list[i].compareToIgnoreCase(url)==0)
				{
					logger.debug("Found CRL Issuing DP matching Certificate DP");
					return true;
				}
			}
		}
		catch (Exception e)
		{
			logger.debug(null, e);
			throw new CapiException("exception checking IssuingDistributionPoint", 31000);
		}

		logger.debug("CRL not valid: Not found CRL Issuing DP matching Certificate DP.");
		return false;
	}

	/**
	 * checks if the CRL is relative to a certain certificate. To do so, the CRL validity period is checked
	 * against the certificate and the verification date, the issuer common names of the certificate and the
	 * CRL are compared and the certificate distribution points are matched against the CRL Issuing DP
	 * @param cert	certificate to be checked
	 * @param verifyDate date used for the validation (if null, current date is tested)
	 * @return		true if the CRL is about the provided certificate
	 * @throws CapiException 	In case of problems in manipulating the certificate
	 */
	public boolean canUseFor(Certificate cert, Date verifyDate)
		throws CapiException
	{
		boolean blnReturn = false;
		String[] urls = cert.getCdpURLs();
		Date curVerifyDate = new Date();
		if (verifyDate!=null)
		{
			curVerifyDate = verifyDate;
		}
		
		// The CRL must have been issued strictly after the certificate became valid. A CRL from
		// before notBefore cannot cover it.
		if(theCRL.getThisUpdate().after(cert.getInternalCert().getNotBefore()))
		{
			// Accepts a verify date strictly between thisUpdate and nextUpdate, or any verify date
			// before thisUpdate. With thisUpdate on day 10 and nextUpdate on day 17: day 12
			// passes, day 5 passes because the CRL was issued later, and day 20 fails.
			if((curVerifyDate.after(theCRL.getThisUpdate())&&(curVerifyDate.before(theCRL.getNextUpdate()))) || (theCRL.getThisUpdate().after(curVerifyDate)))
			{
				String cert_issuer = cert.getIssuerDN();
				String crl_issuer = getIssuerDN();
				
				// Issuers are matched by common name only, ignoring case. When no CN can be read,
				// the whole DN string is compared instead.
				if (retrieveCommonName(cert_issuer).equalsIgnoreCase(retrieveCommonName(crl_issuer)))
				{			
					// A certificate without CDP URLs is never accepted. Each URL checked may set
					// the warning flag, even when a later URL matches.
					if (urls!=null)
					{
						for (String url : urls)
						{
							if (checkIssuingDistributionPoint(url, cert.getBasicConstraints()))
							{
								blnReturn = true;
								break;
							}
						}
					}
				}
			}
		}
		
		return blnReturn;
	}
	
	/**
	 * Returns the first CN value of the DN. If the DN has no CN or cannot be parsed, it returns
	 * the input unchanged.
	 */
	private static String retrieveCommonName(String distinguishedName)
	{
		try
		{
			X509Principal x509principal = new X509Principal(distinguishedName);
			Vector v = x509principal.getValues(new ASN1ObjectIdentifier("2.5.4.3"));
			if (v.size() > 0) {
				return (String)v.get(0);
			}
			else
				return distinguishedName;
			
		}
		catch(Exception e)
		{
			return distinguishedName;
		}
	}

	/**
	 * canUseFor
	 * check if the CRL is relative to the given certificate
	 * @param cert		certificate to be checked
	 * @param verifyDate date used for the validation (if null, current date is tested)
	 * @return true if the CRL is valid for the certificate
	 * @throws CertificateEncodingException
	 * @throws CapiException
	 */
	public boolean canUseFor(X509Certificate cert, Date verifyDate)
		throws CertificateEncodingException, CapiException
	{
		return canUseFor(new Certificate(cert.getEncoded()), verifyDate);
	}


	/**
	 * isRevoked
	 * checks if the certificate corresponding to the given serial number is revoked
	 * @param serialNumber the certificate serial number
	 * @return true if the certificate has been revoked
	 * @throws CapiException in case of CRL format problems (CRL_JAVA_EXCEPTION)
	 */
	public boolean isRevoked(BigInteger serialNumber)
		throws CapiException
	{
		// The lookup uses the serial number alone. The certificate's issuer is not compared.
		if (serialNumber == null)
			throw new CapiException("Null parameters", 1001);

		try
		{
			X509CRLEntry entry = null;
			
			entry = theCRL.getRevokedCertificate(serialNumber);
			if (entry == null)
				return false;
			else
				return true;
		}
		catch (Exception e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("CRL format alert", 31000);
		}
	}

	/**
	 * isRevoked
	 * checks if the given certificate is revoked
	 * @param certificate the certificate to be verified
	 * @return true if the certificate has been revoked
	 * @throws CapiException in case of CRL format problems (CRL_JAVA_EXCEPTION)
	 */
	public boolean isRevoked(byte[] certificate)
		throws CapiException 
	{
		if (certificate == null)
			throw new CapiException("Null parameters", 1001);

		try
		{
			Certificate c = new Certificate(certificate);

			return theCRL.isRevoked(c.getInternalCert());
		}
		catch (CapiException e) {
			logger.debug(e.getMessage(),e);
			throw e;
		}
		catch (Exception e){
			logger.debug(e.getMessage(),e);
			throw new CapiException("CRL format alert", 31000);
		}
	}


	/**
	 * isRevokedAccordingToDigitPA
	 * checks if the given certificate is revoked according to the definition from DigitPA
	 * @param certificate 	the certificate to be verified
	 * @param checkDate		the date to check if revocation is valid. If null, no date comparison is done.
	 * @return 				true if the certificate has been revoked or on Hold
	 * 						false otherwise
	 * @throws CapiException 
	 */
	public boolean isRevokedAccordingToDigitPA(byte[] certificate, Date checkDate)
		throws CapiException
	{
		// For a revoked certificate, the answer is true unless checkDate is strictly before the
		// revocation date. Any failure while reading that date also gives true.
		if (isRevoked(certificate))
		{
			java.util.Date revDate = null;
			try{
				Certificate c = new Certificate(certificate);
				// Parsing expects the text from getRevocationDate to be in yyyyMMddHHmmss form.
				// Anything else falls into the catch below and counts as revoked.
				revDate = Util.parseDate(getRevocationDate(c.getSerialNumber()), "yyyyMMddHHmmss");
			}catch(Exception e ){
				logger.debug("[doWork] No valid revocation date specified");
				// some errors occur in retrieving revocation point. conservative approach:
				return true;
			}
			if (checkDate != null&&revDate!=null){
				// Revoked on day 10: a checkDate of day 10 or later gives true, and a checkDate of
				// day 9 gives false.
				if (checkDate.compareTo(revDate) >= 0)
					return true;
				else
					return false;
			}
			return true;
		}
		else
		{
			// check if the certificate is expired
			Certificate c = null;
			try {
				c = new Certificate(certificate);
				c.isValid();
				return false;
			}
			catch (CertificateExpiredException e){
				//confrontare con expiredCertsOnCrl
				String dateFormat 	= "yyyyMMddHHmmss";
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
				Date expiredCertsOnCRL = null;
				try {
					expiredCertsOnCRL = getExpiredCertsOnCRL();
				}catch (Exception e1){
					throw new CapiException("CRL ExpiredCertsOnCRL parsing exception", 31003);
				}
				if (expiredCertsOnCRL == null)
					throw new CapiException("Certificate expired, CRL without expired certs", 31009);

				String exp = c.getValidityNotAfter(dateFormat);
				Date crtExpiry = null;
				try{
					crtExpiry = sdf.parse(exp);
				}catch (ParseException e1){
					throw new CapiException("Certificate expiry date parsing exception", 30002);
				}
				// With an extension date of day 1, a certificate that expired on day 5 is still
				// listed if revoked, so false is returned. One that expired on day 0 may have been
				// dropped from the CRL, so this throws.
				if (crtExpiry.compareTo(expiredCertsOnCRL) >= 0)
					return false;
				else
					throw new CapiException("Certificate has expired before the date in extension ExpiredCertsOnCRL ", 31012);
			}
			catch(CertificateNotYetValidException e){
				// certificate has a date not yet valid (begin after today)
				return false;
			}
			catch (CapiException e){
				throw e;
			}
		}
	}


	/**
	 * getThisUpdate
	 * return the thisUpdate field of the CRL
	 * @param format	
	 * @return the date of the CRL in String format conforming to the format parameter
	 * @throws CapiException
	 */
	public String getThisUpdate(String format)
		throws CapiException
	{
		try {
			Date d = theCRL.getThisUpdate();

			return Util.formatDate(d, format);
		}
		catch (Exception e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("CRL format alert", 31000);
		}
	}


	/**
	 * getNextUpdate
	 * return the next update field of the CRL
	 * @param format 	date	
	 * @return the date of the next update in String format conforming to the format parameter
	 * @throws CapiException
	 */
	public String getNextUpdate(String format)
		throws CapiException
	{
		try {
			Date d = theCRL.getNextUpdate();

			// Returns null when the CRL has no nextUpdate field.
			if (d == null)
				return null;

			return Util.formatDate(d, format);
		}
		catch (Exception e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("CRL format alert", 31000);
		}
	}



	/**
	 * verify
	 * verifies the signature associated with the CRL
	 * @param cacert 	CA certificates for verification
	 * @throws CapiException error or problems in verification
	 */
	public void verify(byte[] cacert)
		throws CapiException
	{
		if (cacert == null)
			throw new CapiException("Null parameters", 1001);
	
		try
		{
			Certificate ca = new Certificate(cacert);
			// Both names are in RFC 2253 form, since X500Principal.getName() defaults to it, and
			// they are compared ignoring case. A mismatch gives 31002 before any signature check.
			String issuer = theCRL.getIssuerX500Principal().getName("RFC2253");
			String subject = ca.getInternalCert().getSubjectX500Principal().getName();
			
			if (!issuer.equalsIgnoreCase(subject))
			{
				logger.debug("issuer: " + issuer);
				logger.debug("subject: " + subject);
				
				throw new CapiException("IssuerDN does not match", 31002);
			}
		  
			PublicKey key = ca.getPublicKey();
			theCRL.verify(key, "BC");
		}
		
		catch (CapiException e)
		{
			logger.debug(e.getMessage(),e);
			throw e;
		}
		catch (SignatureException e)
		{
			logger.debug(e.getMessage(),e);
			throw new CapiException("The signature is not valid", 31001);
		}
		catch (Exception e)
		{
			logger.debug(e.getMessage(),e);
			throw new CapiException("The signature is not valid", 31001);
		}
	}


	/**
	 * listCertificates
	 * return the list of serial numbers of the revoked certificates
	 * @return the list of serial numbers (Biginteger)
	 * @throws CapiException
	 */
	public BigInteger[] listCertificates()
		throws CapiException
	{
		try
		{
			Set certs = theCRL.getRevokedCertificates();

			// Returns an empty array, never null, when nothing is revoked.
			if (certs == null || certs.isEmpty())
				return new BigInteger[0];

			Object[] certs_arr = certs.toArray();
			BigInteger[] list_sn = new BigInteger[certs_arr.length];

			// get all the certs
			for (int i = 0; i < certs_arr.length; i++)
			{
				X509CRLEntry tmp_rc = (X509CRLEntry) certs_arr[i];
				list_sn[i] = tmp_rc.getSerialNumber();
			}

			return list_sn;
		}
		catch (Exception e){
			logger.debug(e.getMessage(),e);
			throw new CapiException("CRL format alert", 31000);
		}
	}


	/**
	 * listCertificates
	 * return the list of serial numbers of the revoked certificates formatted as:
	 * [serialnumber]separator[revocationDate]separator[reasonCode]separator...
	 * @param separator
	 * @return the list of serials formatted
	 * @throws CapiException
	 */
	public String[] listCertificates(char separator)
		throws CapiException
	{
		try
		{
			logger.debug("CRL:listCertificates:getRevokedCertificates");
			Set certs = theCRL.getRevokedCertificates();
			logger.debug("CRL:listCertificates:set null ?");

			if (certs == null || certs.isEmpty())
				return new String[0];

			logger.debug("CRL:listCertificates:set not null");
			Object[] certs_arr = certs.toArray();
			String[] list = new String[certs_arr.length];
			StringBuffer sb = new StringBuffer();

			// get all the certs
			for (int i = 0; i < certs_arr.length; i++)
			{
				X509CRLEntry rc = (X509CRLEntry) certs_arr[i];
				// The buffer is reused, so it must be cleared for each entry. Every entry ends
				// with a trailing separator; with ';' it reads "<hex serial>;<revocation
				// date>;<reason>;".
				sb.setLength(0);
				String bigh = Util.bigIntToHexStr(rc.getSerialNumber());
				sb.append(bigh);

				sb.append(separator);
				// Each entry triggers two more lookups by serial number, so the cost grows with
				// the size of the CRL.
				String rdate = getRevocationDate(rc.getSerialNumber());
				sb.append(rdate);

				sb.append(separator);
				int rcode = getReasonCode(rc.getSerialNumber());
				sb.append(rcode);

				sb.append(separator);

				list[i] = sb.toString();
			}

			return list;
		}
		catch (Exception e){
			logger.debug(e.getMessage(),e);
			throw new CapiException("CRL format alert", 31000);
		}
	}


	/**
	 * geRevocationDate
	 * return the revocation date
	 * @param serialNumber, certificate serial number
	 * @return revocation date
	 * @throws CapiException
	 */
	public String getRevocationDate(BigInteger serialNumber)
		throws CapiException
	{
		if (serialNumber == null)
			throw new CapiException("Null parameters", 1001);

		try {
			X509CRLEntry rc = theCRL.getRevokedCertificate(serialNumber);

			// Asking for an unrevoked serial is an error (31004), not a null result.
			if (rc == null)
				throw new CapiException("Cert is NOT revoked", 31004);

			java.util.Date d = rc.getRevocationDate();
			return Util.formatDate(d, null);
		}
		catch (CapiException e) {
			logger.debug(e.getMessage(),e);
			throw e;
		}
		catch (Exception e) {
			logger.debug(e.getMessage(),e);
			throw new CapiException("CRL format alert", 31000);
		}
	}


	/**
	 * getReasonCode
	 * return the reason code
	 * @param serialNumber, certificate serial number
	 * @return the reson code
	 * @throws CapiException
	 */
	public int getReasonCode(BigInteger serialNumber)
		throws CapiException
	{
		if (serialNumber == null)
			throw new CapiException("Null parameters", 1001);

		try
		{
			X509CRLEntry rc = theCRL.getRevokedCertificate(serialNumber);

			if (rc == null)
				throw new CapiException("Cert is NOT revoked", 31004);

			// A missing entry extension, or a missing reasonCode extension, both give 0, which is
			// reason_unspecified.
			if (!rc.hasExtensions())
				// reason code not present, return the DEFAULT reason code
				return reason_unspecified;

			byte[] reason = rc.getExtensionValue(Extension.reasonCode.getId());
			if(reason==null) return 0;
			// fromExtensionValue unwraps the OCTET STRING around the extension value before the
			// cast.
			ASN1Enumerated reasonCode = (ASN1Enumerated)X509ExtensionUtil.fromExtensionValue(reason);
			return reasonCode.getValue().intValue();
		}
		catch (CapiException e) {
			logger.debug(e.getMessage(),e);
			throw e;
		}
		catch (Exception e){
			logger.debug(e.getMessage(),e);
			throw new CapiException("CRL format alert", 31000);
		}
	}

	/**
	 * to string
	 * @return
	 */
	public String toString()
	{
		String ret 	  			= null;
		String newline			= System.getProperty("line.separator");
		try
		{
			ret = "CRL "
				+ theCRL.getType()
				+ " version " +  theCRL.getVersion() + newline
				+ "Signature Algorithm: " + theCRL.getSigAlgName() + newline
				+ "Issuer: " + getIssuerDN() + newline
				+ "this update: " + Util.formatDate(theCRL.getThisUpdate(),"EEE, d MMM yyyy HH:mm:ss z")+newline
				+ "next update: " + Util.formatDate(theCRL.getNextUpdate(),"EEE, d MMM yyyy HH:mm:ss z") +newline
				+ ((theCRL.getRevokedCertificates() == null || theCRL.getRevokedCertificates().isEmpty())  ? 0 : theCRL.getRevokedCertificates().size()) + " revoked certificates"
				+ newline ;
		}
		catch(CapiException e)
		{
			logger.debug(e.getMessage(),e);
			return null;
		}
		return ret;
	}


	/**
	 * Package-visible. The constructor always leaves it non-null or throws.
	 */
	X509CRL theCRL = null;
	static boolean debug = false;

	private final static String ExpiredCertsOnCRL="2.5.29.60";
	private static final String ISSUING_DISTRIBUTION_POINT_OID = "2.5.29.28";

	public boolean isWarning_delibera_88_2015() {
		return warning_delibera_88_2015;
	}
}
