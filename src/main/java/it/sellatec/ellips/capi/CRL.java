package it.sellatec.ellips.capi;
import it.sellatec.ellips.capi.core.CertificateNotYetValidException;
import it.sellatec.ellips.capi.core.CertificateExpiredException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

public class CRL {
	
	//reasonCode values
	public final static int reason_unspecified=0;
	public final static int reason_keyCompromise=1;
	public final static int reason_caCompromise=2;
	public final static int reason_affiliationChanged=3;
	public final static int reason_superseded=4;
	public final static int reason_cessationOfOperation=5;
	public final static int reason_certificateHold=6;
	public final static int reason_removeFromCRL=8;
	
	X509CRL theCRL=null;
	
	/**
	 * Static, so it switches tracing for every instance at once.
	 */
	static boolean debug=false;
	
	/**
	 * 
	 * constructor.
	 * 
	 * @param crlBuffer Array of bytes containing the CRL, DER or BASE64 encoded
	 * 
	 * @exception CapiException
	 * 
	 */
	public CRL(byte []crlBuffer) throws CapiException {

		if (debug)
			print("CRL constructor");

		if (crlBuffer==null)
			throw new CapiException("Null parameters",1001);

		// Registers the provider that the "BC" lookup below and the "BC" signature check in verify
		// depend on.
		Token.initializeSecurityProvider();

		CertificateFactory cf=null;

		try {
			cf = CertificateFactory.getInstance("X.509","BC");
			theCRL = (X509CRL) cf.generateCRL(new ByteArrayInputStream(crlBuffer));
			// The result is unused; the call makes a null or unusable result from generateCRL
			// throw here, so the base64 attempt below still runs.
			theCRL.getIssuerX500Principal();
		}
		catch (Exception ex2) {
			// Second attempt: the same bytes read as base64 text. If the factory lookup itself
			// failed, cf is null and this also ends in error 31000. Only the first attempt's
			// exception is traced.
			try {
				// try base64 format
				byte [] derBuffer=Util.base64Decode(crlBuffer);
				theCRL = (X509CRL) cf.generateCRL(new ByteArrayInputStream(derBuffer));
				// After this point theCRL is never null, because a null result throws and the
				// constructor fails. The null checks in the getters cannot trigger on a
				// constructed object.
				theCRL.getIssuerX500Principal();
			}
			catch (Exception ex3) {
				if (debug)
					Trace.print(ex2);
				throw new CapiException("CRL format unknown or not implemented",31000);
			}
		}

	}

	/** 
	 * 
	 * return the crl encoded in base64
	 * 
	 * @return base64 encoded crl
	 * 
	 * @exception CapiException
	 */
	public String getEncoded() throws CapiException {
		try {
			if (theCRL==null) {
				throw new CapiException("Internal error",31003);
			}
			return Util.base64EncodeStr(theCRL.getEncoded());
		}
		catch (Exception ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("CRL format alert",31000);
		}
	}

	/**
	 * 
	 * return the CRL object
	 * 
	 * @return X509CRL object
	 * 
	 * @exception CapiException
	 */
	public X509CRL getInternalCRL()
		throws CapiException  {
		if (theCRL==null) {
			throw new CapiException("Internal error",31003);
		}
		return theCRL;
	}

	/**
	 *
	 * return the crl DER encoded
	 *
	 * @return DER encoded crl
	 *
	 * @exception CapiException
	 */
	public byte[] getDEREncoded() throws CapiException {
		try {
			if (theCRL==null) {
				throw new CapiException("Internal error",31003);
			}
			return theCRL.getEncoded();
		}
		catch (Exception ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("CRL format alert",31000);
		}
	}

	/**
	 * 
	 * return the DN of the CRL issuer
	 * 
	 * @exception CapiException
	 */
	public String getIssuerDN()
		throws CapiException {
		try {
			return theCRL.getIssuerX500Principal().getName();
		}
		catch (Exception ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("Issuer name format alert",31000);
		}
	}

	/**
	 * 
	 * return the Extension ExpiredCertsOnCRL
	 * 
	 * @exception CapiException
	 */
	private final static String ExpiredCertsOnCRL="2.5.29.60";
	public Date getExpiredCertsOnCRL()
			throws CapiException {
		ASN1OctetString asn1oct;
		DERGeneralizedTime dtTime;

		try {
			byte []crlEntryExt=theCRL.getExtensionValue(ExpiredCertsOnCRL);
			if (crlEntryExt==null)
				return null;
			// getExtensionValue returns the extension value still wrapped in an OCTET STRING. It
			// is unwrapped once here, and the inner bytes are decoded below.
			asn1oct = (ASN1OctetString)ASN1OctetString.getInstance(
					ASN1Primitive.fromByteArray(crlEntryExt));
			// Content that is not a GeneralizedTime fails the cast and is reported as 31000.
			dtTime = (DERGeneralizedTime)DERGeneralizedTime.getInstance(
					(new ASN1InputStream(new ByteArrayInputStream(asn1oct.getOctets()))).readObject());
			if (dtTime==null)
				return null;
			return (dtTime).getDate();
		}
		catch (Exception ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("extension ExpiredCertsOnCRL alert",31000);
		}
	}

	/**
	 * 
	 * check if the Distribution Point of the certificate is contained in the
	 * Issuing Distribution Point extension of the CRL.
	 *
	 * The method return true if the CRL Issuing Distribution Point does not exists
	 * or if match the Certificate Distribution Point.
	 *
	 * The method also considers the boolean OnlyCACerts and OnlyUserCerts contained
	 * in the Issuing Distribution Point extension.
	 *
	 * @param certificateDP Distribution Point of the Certificate
	 * @param isCACertificate indicates if the certificate is a CA certificate
	 *
	 * @return true it the Distribution point match
	 *
	 * @exception CapiException
	 */
	private static final String ISSUING_DISTRIBUTION_POINT_OID="2.5.29.28";
	public boolean checkIssuingDistributionPoint(String certificateDP,boolean isCACertificate)
			throws CapiException {
		ASN1OctetString asn1oct;
		IssuingDistributionPoint issuingDP;
		byte []dpExt;
		String crlIssuingDP[];	 	//crl issuing distribution point
		GeneralName genName[];

		try {
			dpExt=theCRL.getExtensionValue(ISSUING_DISTRIBUTION_POINT_OID);

			if (dpExt==null)
			{
				if (debug)
					print("CRL Issuing DP extension not found");
				// A CRL without an Issuing Distribution Point covers every certificate of its
				// issuer, so it is accepted.
				return true;
			}

			asn1oct = (ASN1OctetString)ASN1OctetString.getInstance(
					ASN1Primitive.fromByteArray(dpExt));
			issuingDP = (IssuingDistributionPoint)IssuingDistributionPoint.getInstance(
					(new ASN1InputStream(new ByteArrayInputStream(asn1oct.getOctets()))).readObject());
			if (issuingDP==null)
				return true;

			// check if the certificate DP match.
			//
			// if the crl IssuingDP has the field onlyContainsUserCerts set to true then the
			// certificate must be a user certificate.
			//
			// if the crl IssuingDP has the field onlyContainsCACerts set to true then the
			// certificate must be a ca certificate.
			if ((issuingDP.onlyContainsUserCerts()) && (isCACertificate==false))
			{
				if (debug)
					print("CRL Issuing DP contains only user certificate match User certificate ");
			}
			else if ((issuingDP.onlyContainsCACerts()) && (isCACertificate==true))
			{
				if (debug)
					print("CRL Issuing DP contains only CA certificate match CA certificate ");
			}
			else if ((issuingDP.onlyContainsUserCerts()) || (issuingDP.onlyContainsCACerts()))
			{
				if (debug)
					print("CRL not valid: CRL Issuing DP onlyContainsUserCerts is "+
							issuingDP.onlyContainsUserCerts()+" and mismatch certificate type");
				return false;
			}

			// With only scope flags and no distributionPoint, the CRL is not split by
			// distribution point, so it serves any certificate DP. A name relative to the
			// issuer instead of GeneralNames throws here and is reported as 31000.
			if (issuingDP.getDistributionPoint()==null)
				return true;
			GeneralNames generalNames = (GeneralNames)issuingDP.getDistributionPoint().getName();

			Vector crlDPs = new Vector();
			crlDPs.setSize(0);
			genName= generalNames.getNames();
			for (int i=0;i<genName.length;i++) // try to read the URL
			{
				// GeneralName tag 6 is uniformResourceIdentifier and tag 4 is directoryName. Any
				// other tag is compared through its toString form.
				if (genName[i].getTagNo()==6)
					crlDPs.addElement(((ASN1String)genName[i].getName()).getString());
				else if (genName[i].getTagNo()==4)
					crlDPs.addElement((((X500Name)genName[i].getName())).toString());
				else
					crlDPs.addElement((genName[i]).toString());
			}

			crlIssuingDP = new String[crlDPs.size()];
			for (int i=0;i<crlIssuingDP.length;i++)
				crlIssuingDP[i]=(String)crlDPs.elementAt(i);

			if (debug)
				print("Checking validity of Certificate DP: "+certificateDP);
			for (int i=0;i<crlIssuingDP.length;i++) {
				if (debug)
					print("Verifying CRL Issuing DP: "+crlIssuingDP[i]);
				// The match ignores case and needs the whole string to be equal. A null
				// certificateDP throws here and is reported as 31000.
				if (crlIssuingDP[i].compareToIgnoreCase(certificateDP)==0)
				{
					if (debug)
						print("Found CRL Issuing DP matching Certificate DP");
					return true;
				}
			}
			if (debug)
				print("CRL not valid: Not found CRL Issuing DP matching Certificate DP.");
			return false;
		}
		catch (Exception ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("exception checking IssuingDistributionPoint",31000);
		}
	}

	/**
	 * 
	 * check if the serial number is contained in the CRL
	 * 
	 * @param serialNumber serial number of the certificate to be checked
	 * 
	 * @return true if revoked
	 * 
	 * @exception CapiException
	 */
	public boolean isRevoked(BigInteger serialNumber)
		throws CapiException  {

		if (serialNumber==null) {
			throw new CapiException("Null parameters",1001);
		}

		try {
			X509CRLEntry crlEntry = null;
			// A null entry means the serial is not listed.
			crlEntry = theCRL.getRevokedCertificate(serialNumber);
			if (crlEntry==null)
				return false;
			return true;
		}
		catch (Exception ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("CRL format alert",31000);
		}
	}

	/**
	 * 
	 * check if the serial number of the 'certificate' is contained in the CRL
	 * 
	 * @param der certificate in der format
	 * 
	 * @return true if revoked
	 * 
	 * @exception CapiException
	 */
	public boolean isRevoked(byte [] der)
		throws CapiException {

		if (der==null) {
			throw new CapiException("Null parameters",1001);
		}

		try {
			Certificate cert = new Certificate(der);
			return theCRL.isRevoked(cert.getInternalCert());
		}
		catch (CapiException ex) {
			if (debug)
				Trace.print(ex);
			throw ex;
		}
		catch (Exception ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("CRL format alert",31000);
		}
	}

	/**
	 * 
	 * check if the serial number of the 'certificate' is contained in the CRL
	 * and check, if a time was specified, the revocation date.
	 * 
	 * @param der certificate in der format
	 * @param checkTime is a Time to be verified, null doesn't verify it
	 * 
	 * If the certificate is not revoked but expired, the extension
	 * ExpiredCertsOnCRL of the CRL is checked.
	 * 
	 * @return true if revoked
	 * 
	 * @exception CapiException
	 */
	public boolean isRevokedAccordingToDigitPA(byte [] der,Date checkTime)
		throws CapiException {


		if (isRevoked(der)) {
			Date revocationDate=null;
			try {
				CRL crl = this;
				revocationDate = Util.parseDate(
						crl.getRevocationDate(new Certificate(der).getSerialNumber()),
						"yyyyMMddHHmmss");
			}
			catch (Exception ex) {
				// A revocation date that cannot be read or parsed errs toward revoked.
				if (debug)
					print("[doWork] No valid revocation date specified");
				return true;
			}

			// revoked unless the check time is before the revocation date

			if (checkTime==null)
				return true;
			if (revocationDate==null)
				return true;
			// A check time equal to or later than the revocation date counts as revoked. Only a
			// time strictly before it returns false.
			if (checkTime.compareTo(revocationDate)>=0)
				return true;
			return false;
		}

		// the certificate is not revoked, if the certificate is expired
		// then go to the extension ExpiredCertsOnCRL
		Certificate cert=null;
		try {
			cert = new Certificate(der);
			// The certificate is not listed on the CRL. isValid signals expiry or not-yet-valid by
			// exception, and a normal return means the certificate is within its validity period.
			cert.isValid();
			// not expired and not not yet valid
			return false;
		}
		catch (CertificateExpiredException ex) {

			final String DATEFORMATZULU="yyyyMMddHHmmss";

			SimpleDateFormat dfCal=new SimpleDateFormat(DATEFORMATZULU);
			Date excpCRL=null;
			try {
				excpCRL=getExpiredCertsOnCRL();
			} catch (Exception exc) {
				throw new CapiException("CRL ExpiredCertsOnCRL parsing exception",31003);
			}
			
			// if exception CRL empty, the certificate is expired
			if (excpCRL==null)
			  throw new CapiException("Certificate expired, CRL without expired certs",31009);

			// if certificate expiry date not lower than the
			// date in the extension return revoked false
			Date notAfter=null;
			// The expiry is formatted and parsed with the same pattern, so it round-trips through
			// the string with no loss beyond seconds.
			String validityNotAfter=cert.getValidityNotAfter(DATEFORMATZULU);
			try {
				notAfter=dfCal.parse(validityNotAfter);
			} catch (ParseException pex) {
				throw new CapiException("Certificate expiry date parsing exception",30002);
			}
			// The CRL still lists certificates that expired on or after the extension date. If
			// notAfter is at or after that date, absence from the list means not revoked. An
			// earlier notAfter falls outside the CRL's coverage.
			if ((notAfter.compareTo(excpCRL))>=0)
				return false;
			throw new CapiException("Certificate has expired before the date in extension ExpiredCertsOnCRL ",31012);
		}
		catch (CertificateNotYetValidException ex2){ 
			// A certificate that is not yet valid and not listed is reported as not revoked.
			return false;
		}
		catch (CapiException capex){ 
			throw capex;
		}
	}

	/**
	 * 
	 * read the CRL this update date
	 * 
	 * @param dateFormat is the format for representing the date (e.g. yyMMddHHmmss)
	 * 
	 * Example: EEE, d MMM yyyy HH:mm:ss z corresponds to: Wed, 4 Jul 2001 12:08:56 GMT
	 * 
	 * @return date in string format as specified above
	 * 
	 * @exception CapiException
	 */
	public String getThisUpdate(String dateFormat)
		throws CapiException {
		try {
			return Util.formatDate(theCRL.getThisUpdate(),dateFormat);
		}
		catch (Exception ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("CRL format alert",31000);
		}
	}

	/**
	 * 
	 * read the CRL next update date
	 * 
	 * @param dateFormat is the format for representing the date (e.g. yyMMddHHmmss)
	 * 
	 * Example: EEE, d MMM yyyy HH:mm:ss z is interpreted as: Wed, 4 Jul 2001 12:08:56 GMT
	 * 
	 * @return date in string format as specified above, or null if the CRL has no next update
	 * 
	 * @exception CapiException
	 */
	public String getNextUpdate(String dateFormat)
		throws CapiException {
		try {
			Date nextDate = theCRL.getNextUpdate();
			if (nextDate==null)
				return null;
			return Util.formatDate(nextDate,dateFormat);
		}
		catch (Exception ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("CRL format alert",31000);
		}
	}

	/**
	 * 
	 * verify the CRL signature with the  public key of the 'certificate'
	 * 
	 * @param sigCert signerCertificate in DER format
	 * 
	 * @exception CapiException
	 */
	public void verify(byte []sigCert)
		throws CapiException{

		if (sigCert==null) {
			throw new CapiException("Null parameters",1001);
		}

		try {
			Certificate cert=new Certificate(sigCert);
			// getName() with no argument also yields RFC 2253 form, so both names are in the same
			// syntax. The comparison is only a case-insensitive string match, so an equivalent DN
			// with different ordering or spacing fails with 31002.
			String crlDN = theCRL.getIssuerX500Principal().getName("RFC2253");
			String certDN = cert.getInternalCert().getSubjectX500Principal().getName();
			if (!crlDN.equalsIgnoreCase(certDN)) {
				if (debug) {
					print("issuer: "+crlDN);
					print("subject: "+certDN);
				}
				throw new CapiException("IssuerDN does not match",31002);
			}
			PublicKey pubKey = cert.getPublicKey();
			theCRL.verify(pubKey,"BC");
		}
		catch (CapiException ex) {
			if (debug)
				Trace.print(ex);
			throw ex;
		}
		catch (SignatureException ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("The signature is not valid",31001);
		}
		catch (Exception ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("The signature is not valid",31001);
		}
	}

	/**
	 *   
	 * list the serialNumber of the certificates revoked
	 * 
	 * @return a list of serial numbers, can return an empty array
	 * 
	 * @exception CapiException
	 */
	public BigInteger [] listCertificates()
		throws CapiException {
		try {
			Set crlSet = theCRL.getRevokedCertificates();
			// The JDK returns null for a CRL with no entries, so both null and empty are turned
			// into an empty array.
			if (crlSet==null || crlSet.isEmpty()) {
				return new BigInteger[0];
			}
			// Set promises no order, so the returned serials need not follow the CRL's order.
			Object obj[] = crlSet.toArray();
			BigInteger [] serialList = new BigInteger[obj.length];
			for (int i=0;i<obj.length;i++)
				serialList[i] = ((X509CRLEntry) obj[i]).getSerialNumber();
			return serialList;
		}
		catch (Exception ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("CRL format alert",31000);
		}
	}

	/**
	 * 
	 * list the certificates revoked
	 * 
	 * @return a list of a String with the hexserialNumber, revocationdate, reasoncode separated by 'separator'
	 * 
	 * Example: serialnumber(hex)[SEPARATOR]date[SEPARATOR]reason(int)[SEPARATOR]
	 * 
	 * @exception CapiException
	 */
	public String[] listCertificates(char separator)
		throws CapiException {
		try {
			if (debug)
				print("CRL:listCertificates:getRevokedCertificates");
			Set crlSet = theCRL.getRevokedCertificates();
			if (debug)
				print("CRL:listCertificates:set null ?");
			if (crlSet==null || crlSet.isEmpty()) {
				return new String[0];
			}
			if (debug)
				print("CRL:listCertificates:set not null");
			Object obj[] = crlSet.toArray();
			String [] stringList = new String[obj.length];
			StringBuffer sb=new StringBuffer();
			for (int i=0;i<obj.length;i++) {
				X509CRLEntry crlEntry = (X509CRLEntry) obj[i];
				sb.setLength(0);
				// Each row ends with the separator too, e.g. with ';' a row reads
				// serialHex;date;reason; and the reason is 0 when absent.
				sb.append(Util.bigIntToHexStr(crlEntry.getSerialNumber()));
				sb.append(separator);
				sb.append(getRevocationDate(crlEntry.getSerialNumber()));
				sb.append(separator);
				sb.append(getReasonCode(crlEntry.getSerialNumber()));
				sb.append(separator);
				stringList[i] = sb.toString();
			}
			return stringList;
		}
		catch (Exception ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("CRL format alert",31000);
		}
	}

	/**
	 * 
	 * get the date when the 'certificate' has been revoked
	 * 
	 * @param serialNumber serial number of the certificate to be checked
	 * 
	 * @return revocation date in string format
	 * 
	 * @exception CapiException if the certificate is not revoked
	 */
	public String getRevocationDate(BigInteger serialNumber)
		throws CapiException  {

		if (serialNumber==null) {
			throw new CapiException("Null parameters",1001);
		}

		try {
			X509CRLEntry crlEntry = null;
			crlEntry = theCRL.getRevokedCertificate(serialNumber);
			// Not being listed is an error here (31004), not an empty result, so callers must
			// check isRevoked first.
			if (crlEntry==null)
				throw new CapiException("Cert is NOT revoked",31004);
		return Util.formatDate(crlEntry.getRevocationDate(),null);
		}
		catch (CapiException ex) {
			if (debug)
				Trace.print(ex);
			throw ex;
		}
		catch (Exception ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("CRL format alert",31000);
		}
	}

	/**
	 * 
	 * get the 'reason code' (OID: 2.5.29.21) why
	 * the 'certificate' has been revoked
	 * 
	 * @param serialNumber serial number of the certificate to be checked
	 * 
	 * @return reason of why the cert has been revoked, return 0 if reason code
	 *         is not present in the CRL
	 * 
	 * @exception CapiException
	 * 
	 */
	public int getReasonCode(BigInteger serialNumber)
		throws CapiException  {

		if (serialNumber==null) {
			throw new CapiException("Null parameters",1001);
		}

		try {
			X509CRLEntry crlEntry = null;
			crlEntry = theCRL.getRevokedCertificate(serialNumber);
			if (crlEntry==null)
				throw new CapiException("Cert is NOT revoked",31004);

			// An entry without extensions, or without a reasonCode extension, reports 0. That is
			// the same value as reason_unspecified, so the two cases cannot be told apart.
			if (!crlEntry.hasExtensions())
				return 0; // reason_unspecified;

			byte[] ext = crlEntry.getExtensionValue(Extension.reasonCode.getId());
			if (ext==null)
				return 0; // reason_unspecified;
			// The value is unwrapped from its OCTET STRING and must decode as an ENUMERATED, or
			// the cast fails and gives 31000.
			DEREnumerated reason = (DEREnumerated) X509ExtensionUtil.fromExtensionValue(ext);
			return reason.getValue().intValue(); // ok the cert has been revoked with reason code
		}
		catch (CapiException ex) {
			if (debug)
				Trace.print(ex);
			throw ex;
		}
		catch (Exception ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("CRL format alert",31000);
		}
	}

	/**
	 * 
	 * return a human readable string with crl data
	 * 
	 * @return a string with the CRL
	 * 
	 */
	@Override
	public String toString() {
		String s = System.getProperty("line.separator");
		try {
			return  "CRL "+theCRL.getType()+" version "+theCRL.getVersion()+s+
					"Signature Algorithm: "+theCRL.getSigAlgName()+s+
					"Issuer: "+getIssuerDN()+s+
					"this update: "+Util.formatDate(theCRL.getThisUpdate(),"EEE, d MMM yyyy HH:mm:ss z")+s+
					"next update: "+Util.formatDate(theCRL.getNextUpdate(),"EEE, d MMM yyyy HH:mm:ss z")+s+
					(((theCRL.getRevokedCertificates()==null) || (theCRL.getRevokedCertificates().isEmpty()))
					 ? 0 : theCRL.getRevokedCertificates().size())+" revoked certificates"+s;
		}
		catch (CapiException ex) {
			if (debug)
				Trace.print(ex);
		}
		// Reached only when getIssuerDN fails. Other runtime exceptions from the calls above
		// propagate instead of returning null.
		return null;		
	}

	private void print(String str)
	{
		Trace.print("[CRL]"+str);
	}
}
