/*
 * Parses an X.509 CRL from bytes or a stream and answers questions about it: its encoding, issuer,
 * update dates, revoked entries with their dates and reason codes, and two extensions decoded with
 * Bouncy Castle ASN.1 classes. Each constructor wraps its input in an InputHandler and calls init,
 * which picks DER, PEM or bare Base64 decoding from the first byte and stores the result in
 * theCRL, which every query then reads. canUseFor chains a date window, an issuer common-name
 * match and checkIssuingDistributionPoint, and that last call can also set the warning flag read
 * by isWarning_delibera_88_2015. Failures are logged at debug level and rethrown as CapiException
 * with a numeric code, mostly 31000.
 */
package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.filter.Base64InputFilter;
import it.sellatec.ellips.capi.datahandlers.inputs.filter.PEMInputFilter;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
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

public class CRL {
    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * These values follow the CRLReason enumeration of RFC 5280, which leaves 7 undefined, hence
     * the gap before reason_removeFromCRL; getReasonCode also returns reason_unspecified when an
     * entry has no reason extension.
     */
    public static final int reason_unspecified = 0;
    public static final int reason_keyCompromise = 1;
    public static final int reason_caCompromise = 2;
    public static final int reason_affiliationChanged = 3;
    public static final int reason_superseded = 4;
    public static final int reason_cessationOfOperation = 5;
    public static final int reason_certificateHold = 6;
    public static final int reason_removeFromCRL = 8;
    public static final int reason_privilegeWithdrawn = 9;
    public static final int reason_aACompromise = 10;

    /**
     * Shared by all instances and created once in the static block; if getInstance fails, cf stays
     * null and every later init call fails inside its try, so construction reports code 31000.
     */
    private static CertificateFactory cf;

    static {
        try {
            cf = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
        }
    }

    /**
     * Construct an CRL object from a bytearray
     *
     * @param encoded
     * @throws CapiException
     * @deprecated Use {@link #CRL(InputStream)} instead.
     */
    @Deprecated
    public CRL(byte[] encoded) throws CapiException {
        // Declared outside the try so that the finally block can close the handler even when init
        // throws.
        InputHandler source = null;
        try {
            source = DataHandlerBuilder.get().setBytes(encoded).buildInput();
            init(source);
        } catch (CapiException e) {
            // A CapiException from init already carries its own code and is passed on unchanged;
            // any other failure, for example while building the handler, becomes code 31000.
            throw e;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("CRL format unknown or not implemented", 31000);
        } finally {
            Util.closeQuietly(source);
        }
    }

    /**
     * Construct an CRL object from a stream.
     *
     * @param is
     * @throws CapiException
     */
    public CRL(InputStream is) throws CapiException {
        InputHandler source = null;
        try {
            source = DataHandlerBuilder.get().setInputStream(is).buildInput();
            init(source);
        } catch (CapiException e) {
            throw e;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("CRL format unknown or not implemented", 31000);
        } finally {
            // The handler is closed only here, after init has requested both of its streams.
            Util.closeQuietly(source);
        }
    }

    /**
     * Inits the underlying CRL from an existing @{@link InputHandler}
     */
    private void init(InputHandler source) throws CapiException {
        try {
            // Peeks at the first byte on a fresh stream; init asks for another new stream before
            // decoding, so this read does not consume the bytes generateCRL needs. DER starts with
            // the SEQUENCE tag 0x30, which is ASCII '0', and PEM starts with "-----BEGIN". Any
            // other first byte, such as the 'M' that Base64 of a DER CRL begins with, selects the
            // Base64 filter.
            int firstByte = source.getInputAsNewStream().read();
            boolean bIsDer = firstByte == '0';
            boolean bIsPem = firstByte == '-';
            if (!bIsPem && !bIsDer) {
                // The filter is added before the second getInputAsNewStream call, so it applies to
                // the stream passed to generateCRL; for DER no filter is added at all.
                source.addFilter(new Base64InputFilter());
            } else if (bIsPem) {
                source.addFilter(new PEMInputFilter());
            }
            // now decode the CRL
            theCRL = (java.security.cert.X509CRL) cf.generateCRL(source.getInputAsNewStream());
            // The returned value is not used; any exception this call raises is caught below and
            // reported as code 31000 during construction.
            theCRL.getIssuerX500Principal();
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("CRL format unknown or not implemented", 31000);
        }
    }

    /**
     * Get the base64 encoded CRL
     *
     * @throws CapiException
     */
    public String getEncoded() throws CapiException {
        try {
            // The catch-all below also catches this CapiException, so a caller receives code 31000
            // rather than 31003.
            if (theCRL == null) {
                throw new CapiException("Internal error", 31003);
            }
            byte[] dercrl = theCRL.getEncoded();
            // Same bytes as getDEREncoded, converted to a Base64 string by Util.
            return Util.base64EncodeStr(dercrl);
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("CRL format alert", 31000);
        }
    }

    /**
     * Internal: Get the internal X509CRL object
     */
    public java.security.cert.X509CRL getInternalCRL() {
        // Returns the field itself, so a caller shares the object that all the other methods in
        // this class read.
        return theCRL;
    }

    /**
     * Returns the raw DER bytes; the null check is subject to the same catch-all as in getEncoded,
     * so callers see code 31000.
     */
    public byte[] getDEREncoded() throws CapiException {
        try {
            if (theCRL == null) {
                throw new CapiException("Internal error", 31003);
            }
            return theCRL.getEncoded();
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("CRL format alert", 31000);
        }
    }

    /**
     * get the names in the CRL issuing distribution point
     */
    public LinkedList<String> getIdps() throws CapiException {

        LinkedList<String> objReturn = null;
        try {
            // getExtensionValue returns the extension value still wrapped in a DER OCTET STRING,
            // which is why the bytes are unwrapped twice below before IssuingDistributionPoint can
            // parse them.
            byte[] val = theCRL.getExtensionValue(IssuingDistributionPoint_2);

            if (val == null) {
                logger.debug("CRL Issuing DP extension not found");
                // Callers must tell the cases apart: a missing extension gives null, while an
                // extension that has no distribution point name gives an empty list.
                return null;
            }

            ASN1OctetString oct = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(val));
            ASN1InputStream extIn = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
            IssuingDistributionPoint issCdp = IssuingDistributionPoint.getInstance(extIn.readObject());

            if (issCdp == null)
                return null;

            // Get the certificate DPs
            DistributionPointName dpn = issCdp.getDistributionPoint();
            // An extension carrying only scope flags names no distribution point
            if (dpn == null)
                return new LinkedList<String>();
            // Look for URIs in fullName
            GeneralNames gns = (GeneralNames) dpn.getName();
            // The cast on the line above assumes the fullName choice; a nameRelativeToCRLIssuer
            // value fails that cast, and the exception is reported as code 31000.
            GeneralName[] vgn = gns.getNames();
            objReturn = new LinkedList<String>();
            // Names keep their order in the extension. A URI contributes its string, a directory
            // name its X500Name text, and any other kind the GeneralName toString form.
            for (int j = 0; j < vgn.length; j++) {
                if (vgn[j].getTagNo() == GeneralName.uniformResourceIdentifier) {
                    ASN1String s = (ASN1String) vgn[j].getName();
                    objReturn.add(s.getString());
                } else if (vgn[j].getTagNo() == GeneralName.directoryName) {
                    X500Name s = (X500Name) vgn[j].getName();
                    objReturn.add(s.toString());
                } else {
                    objReturn.add(vgn[j].toString());
                }
            }
            return objReturn;

        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Issuer name format alert", 31000);
        }

    }

    /**
     * Get the issuer of the CRL
     */
    public String getIssuerDN() throws CapiException {
        try {
            // On an X500Principal, getName() returns the RFC 2253 form, the same form verify
            // requests explicitly.
            Principal p = theCRL.getIssuerX500Principal();
            return p.getName();
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Issuer name format alert", 31000);
        }
    }

    /**
     * get the ExpiredCertsOnCRL extension
     */
    private static final String ExpiredCertsOnCRL = "2.5.29.60";

    /**
     * Unwraps the extension the same way getIdps does and reads one GeneralizedTime from it. The
     * result is null when the extension is absent; a value that is not a valid time raises an
     * exception here, reported as code 31000.
     */
    public Date getExpiredCertsOnCRL() throws CapiException {
        try {
            byte[] val = theCRL.getExtensionValue(ExpiredCertsOnCRL);
            if (val == null) {
                return null;
            }
            ASN1OctetString oct = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(val));
            ASN1InputStream extIn = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
            ASN1GeneralizedTime gentime = ASN1GeneralizedTime.getInstance(extIn.readObject());
            if (gentime == null) {
                return null;
            }
            return gentime.getDate();
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("extension ExpiredCertsOnCRL alert", 31000);
        }
    }

    /**
     * check if the crl extension IssuingDistributionPoint is ok for the
     * certificate type can be used for the url provided
     *
     * @param String url
     * @param boolean isCACert
     * @retval boolean is CRL for that cert and url ?
     */
    private static final String IssuingDistributionPoint_2 = "2.5.29.28";

    /**
     * The only assignment in this class sets it to true; nothing resets it. Once one call to
     * checkIssuingDistributionPoint meets a scope mismatch, the flag stays true for the rest of
     * this object's life, including across later canUseFor calls.
     */
    private boolean warning_delibera_88_2015 = false;

    /**
     * Whether checkIssuingDistributionPoint met a CRL scoped to the other certificate type (user
     * or CA) than the one checked.
     */
    public boolean isWarning_delibera_88_2015() {
        return warning_delibera_88_2015;
    }

    /**
     * Returns true when the CRL has no Issuing Distribution Point. Otherwise the scope flags must
     * fit isCACert, and any distribution point name present must equal url ignoring case. For
     * example, a CRL limited to user certificates, checked for a CA certificate, reaches the final
     * else branch, sets the warning flag and returns false.
     */
    public boolean checkIssuingDistributionPoint(String url, boolean isCACert) throws CapiException {
        try {
            byte[] val = theCRL.getExtensionValue(IssuingDistributionPoint_2);
            if (val == null) {
                logger.debug("CRL Issuing DP extension not found");
                return true;
            }

            ASN1OctetString oct = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(val));
            ASN1InputStream extIn = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
            IssuingDistributionPoint issCdp = IssuingDistributionPoint.getInstance(extIn.readObject());

            if (issCdp == null)
                return true;

            // Check certificate type
            if (issCdp.onlyContainsUserCerts() && !isCACert) {
                logger.debug("CRL Issuing DP contains only user certificate match User certificate ");
            } else if (issCdp.onlyContainsCACerts() && isCACert) {
                logger.debug("CRL Issuing DP contains only CA certificate match CA certificate ");
            } else if (!issCdp.onlyContainsUserCerts() && !issCdp.onlyContainsCACerts()) {
                logger.debug("CRL Issuing DP is not limited to a certificate type");
            } else {
                // This branch is reached only when a scope flag is set and does not fit the
                // certificate type, for example onlyContainsCACerts with isCACert false.
                logger.debug("CRL not valid: CRL Issuing DP onlyContainsUserCerts is " + issCdp.onlyContainsUserCerts() + " and mismatch certificate type");
                // a CRL whose scope does not match the certificate type (AgID deliberation 88/2015)
                warning_delibera_88_2015 = true;
                return false;

            }

            // Get the certificate DPs
            DistributionPointName dpn = issCdp.getDistributionPoint();
            // With only scope flags and no distribution point name, the CRL is not split by
            // distribution point, so it serves any URL once the scope matched
            if (dpn == null)
                return true;
            // Names are converted exactly as in getIdps, so both methods produce the same strings
            // for the same extension.
            Vector<String> v = new Vector<String>();
            // Look for URIs in fullName
            GeneralNames gns = (GeneralNames) dpn.getName();
            GeneralName[] vgn = gns.getNames();
            v.setSize(0);
            for (int j = 0; j < vgn.length; j++) {
                if (vgn[j].getTagNo() == GeneralName.uniformResourceIdentifier) {
                    ASN1String s = (ASN1String) vgn[j].getName();
                    v.addElement(s.getString());
                } else if (vgn[j].getTagNo() == GeneralName.directoryName) {
                    X500Name s = (X500Name) vgn[j].getName();
                    v.addElement(s.toString());
                } else {
                    v.addElement(vgn[j].toString());
                }
            }
          // The vector is copied into an array, and the loop below scans that array.
          String[] list = new String[v.size()];
          for (int i=0; i<list.length; i++) {
            list[i] = v.elementAt(i);
          }

          boolean returnValue = false;

          logger.debug("Checking validity of Certificate DP: " + url);
          for (int i=0; i<list.length; i++) {
            logger.debug("Verifying CRL Issuing DP: " + list[i]);
            if ((list[i].compareToIgnoreCase(url)==0)) { 
              logger.debug("Found CRL Issuing DP matching Certificate DP");
              returnValue = true; 
              break; 
            }     
          }
          if (!returnValue) {
             logger.debug("CRL not valid: Not found CRL Issuing DP matching Certificate DP.");
          }
          // Also false when fullName lists no names, since the loop never runs.
          return returnValue;
          
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("exception checking IssuingDistributionPoint", 31000);
        }
    }

    /**
     * Checks if the CRL is valid for the certificate can be used for the
     * certificate at specific time (default now)
     *
     * @param Certificate
     *            cert
     * @param Date
     *            verifyDate
     * @retval boolean CRLCanBeUsed ?
     */
    public boolean canUseFor(Certificate cert, Date verifyDate) throws CapiException {
        // Each check below returns false as soon as it fails, and true needs every one to pass.
        boolean blnReturn = false;
        String[] urls = cert.getCdpURLs();
        // When verifyDate is null, the check uses the current time.
        Date curVerifyDate = new Date();
        if (verifyDate != null) {
            curVerifyDate = verifyDate;
        }
        // The CRL must have been issued strictly after the certificate's notBefore; a CRL dated at
        // the same instant or earlier is rejected.
        if (!(theCRL.getThisUpdate().after(cert.getInternalCert().getNotBefore()))) {
            return blnReturn;
        }
        // The verify date is accepted when it lies strictly between thisUpdate and nextUpdate (any
        // later date if nextUpdate is absent), or when it falls before thisUpdate. A date equal to
        // either bound is rejected.
        if (!((curVerifyDate.after(theCRL.getThisUpdate()) && (theCRL.getNextUpdate() == null || curVerifyDate.before(theCRL.getNextUpdate()))) || (theCRL.getThisUpdate().after(curVerifyDate)))) {
            return blnReturn;
        }

	// check issuer
	String cert_issuer = cert.getIssuerDN();
	// Only the common names of the two issuers are compared, ignoring case, so "CN=Test CA,O=A"
	// and "CN=test ca,O=B" match. When a DN has no CN or cannot be parsed, the whole DN string is
	// compared instead.
	String crl_issuer  = this.getIssuerDN();
	if (!retrieveCommonName(cert_issuer).equalsIgnoreCase(retrieveCommonName(crl_issuer))) {
		return blnReturn;
	}
        // A certificate without distribution point URLs is never accepted. URLs are tried in order
        // until one passes, and each failed try may set the warning flag.
        if (urls != null) {
            for (String url : urls) {
                if (checkIssuingDistributionPoint(url, cert.getBasicConstraints())) {
                    blnReturn = true;
                    break;
                }
            }
        }
        return blnReturn;
    }

    /**
     * Extracts the CN from a distinguished name; returns the whole name if no
     * CN is found or the name cannot be parsed.
     */
    private static String retrieveCommonName(String distinguishedName) {
        try {
            X509Principal x509principal = new X509Principal(distinguishedName);
            Vector v = x509principal.getValues(new ASN1ObjectIdentifier("2.5.4.3"));
            if (v.size() <= 0)
                return distinguishedName;
            return (String) v.get(0);
        } catch (Exception e) {
            return distinguishedName;
        }
    }

    public boolean canUseFor(X509Certificate cert, Date verifyDate) throws java.security.cert.CertificateEncodingException, CapiException {
        // The certificate is re-encoded to DER and wrapped, so it follows the same path as the
        // Certificate overload.
        return this.canUseFor(new Certificate(cert.getEncoded()), verifyDate);
    }

    /**
     * Verifies if the certificate with the serialnumber is revoked
     *
     * @throws CapiException
     */
    public boolean isRevoked(BigInteger serialNumber) throws CapiException {
        // The lookup uses the serial number alone; no certificate or issuer is consulted here.
        if (serialNumber == null) {
            throw new CapiException("Null parameters", 1001);
        }
        try {
            X509CRLEntry entry = null;
            entry = theCRL.getRevokedCertificate(serialNumber);
            if (entry == null) {
                return false;
            }
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("CRL format alert", 31000);
        }
        return true;
    }

    /**
     * Verifies if the certificate is revoked
     *
     * @param certificate
     *            DER encoded
     * @throws CapiException
     */
    public boolean isRevoked(byte[] certificate) throws CapiException {
        if (certificate == null) {
            throw new CapiException("Null parameters", 1001);
        }
        try {
            Certificate c = new Certificate(certificate);
            // Parses the bytes into a Certificate and lets the JDK's X509CRL.isRevoked decide; a
            // CapiException from parsing keeps its own code.
            return theCRL.isRevoked(c.getInternalCert());
        } catch (CapiException e) {
            logger.debug(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("CRL format alert", 31000);
        }
    }

    /**
     * Revocation check that also considers the revocation date against the
     * check date and, for expired certificates, the ExpiredCertsOnCRL extension
     *
     * @param certificate
     * @return
     * @throws CapiException
     */
    public boolean isRevokedAccordingToDigitPA(byte[] certificate, java.util.Date checkDate) throws CapiException {
        // Revoked branch: the revocation date is formatted by getRevocationDate and parsed back
        // with the pattern below, and any failure in that round trip counts as revoked. With both
        // dates known, a checkDate equal to or after the revocation gives true; an earlier one
        // gives false, because the certificate was still good at that time.
        if (isRevoked(certificate)) {
            Date revDate = null;
            try {
                Certificate c = new Certificate(certificate);
                revDate = Util.parseDate(getRevocationDate(c.getSerialNumber()), "yyyyMMddHHmmss");
            } catch (Exception e) {
                logger.debug("[doWork] No valid revocation date specified");

                return true;
            }

            if (checkDate == null || revDate == null) {
                // simple rule
                return true;
            }

            if (checkDate.compareTo(revDate) >= 0) {
                return true;
            }
            return false;
        }
        // check if i expired after CRL ExpiredCertsOnCRL extension
        Certificate c = null;
        try {
            c = new Certificate(certificate);
            // isValid is called only for the exceptions it may throw. If it returns normally, the
            // certificate is neither revoked nor expired, so the result is false.
            c.isValid();
            return false;
        } catch (CertificateExpiredException e) {
            String dateFormat = "yyyyMMddHHmmss";
            // The same pattern string is given to getValidityNotAfter and to this parser, so the
            // two must stay in step if one of them changes.
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            Date expiredCertsOnCRL = null;
            try {
                expiredCertsOnCRL = this.getExpiredCertsOnCRL();
            } catch (Exception e1) {
                throw new CapiException("CRL ExpiredCertsOnCRL parsing exception", 31003);
            }
            // An expired certificate checked against a CRL without ExpiredCertsOnCRL leads to an
            // exception, not a boolean.
            if (expiredCertsOnCRL == null) {
                throw new CapiException("Certificate expired, CRL without expired certs", 31009);
            }
            String exp = c.getValidityNotAfter(dateFormat);
            Date crtExpiry = null;
            try {
                crtExpiry = sdf.parse(exp);
            } catch (ParseException e1) {
                throw new CapiException("Certificate expiry date parsing exception", 30002);
            }
            // A certificate that expired on or after the ExpiredCertsOnCRL date would still be
            // listed if revoked, so its absence means not revoked. One that expired earlier may
            // have been dropped from the CRL, so no answer is possible and code 31012 is raised.
            if (crtExpiry.compareTo(expiredCertsOnCRL) >= 0) {
                // crtExpiry >=expiredCertsOnCRL
                return false;
            } else {
                // crtExpiry <expiredCertsOnCRL
                throw new CapiException("Certificate has expired before the date in extension ExpiredCertsOnCRL ", 31012);
            }

        } catch (CertificateNotYetValidException e) {
            // cert prima della datastart: non revocato
            return false;
        } catch (CapiException e) {
            throw e;
        }
    }

    /**
     * get thisUpdate of a CRL
     *
     * @param format
     * @return formatted thisUpdate date
     * @throws CapiException
     */
    public String getThisUpdate(String format) throws CapiException {
        // The caller's pattern is passed straight to Util.formatDate; any failure becomes code
        // 31000.
        try {
            Date d = theCRL.getThisUpdate();
            return Util.formatDate(d, format);
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("CRL format alert", 31000);
        }
    }

    /**
     * get nextUpdate of a CRL
     *
     * @param format
     * @return formatted nextUpdate date, or null if absent
     * @throws CapiException
     */
    public String getNextUpdate(String format) throws CapiException {
        try {
            Date d = theCRL.getNextUpdate();
            // nextUpdate is optional in a CRL, so null is returned rather than formatting a
            // missing date.
            if (d == null) {
                return null;
            }
            return Util.formatDate(d, format);
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("CRL format alert", 31000);
        }
    }

    /**
     * Checks the CRL against an IssuerCA certificate
     *
     * @param cacert
     * @throws CapiException
     *             if the issuer does not match or the signature is not valid
     */
    public void verify(byte[] cacert) throws CapiException {
        if (cacert == null) {
            throw new CapiException("Null parameters", 1001);
        }
        try {
            Certificate ca = new Certificate(cacert);
            // The CRL issuer and the CA subject are both rendered in RFC 2253 and compared as
            // strings ignoring case, so the same name with attributes in another order or encoded
            // differently does not match.
            String issuer = theCRL.getIssuerX500Principal().getName("RFC2253");
            String subject = ca.getInternalCert().getSubjectX500Principal().getName();
            if (!issuer.equalsIgnoreCase(subject)) {
                logger.debug("issuer: " + issuer);
                logger.debug("subject: " + subject);
                throw new CapiException("IssuerDN does not match", 31002);
            }
            PublicKey key = ca.getPublicKey();
            // X509CRL.verify throws SignatureException for a bad signature. Any other failure,
            // such as an unsuitable key, is also reported as code 31001.
            theCRL.verify(key);
        } catch (CapiException e) {
            logger.debug(e.getMessage(), e);
            throw e;
        } catch (java.security.SignatureException e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("The signature is not valid", 31001);
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("The signature is not valid", 31001);
        }
    }

    /**
     * list certificates serial numbers on the CRL
     *
     * @return list of serial number
     * @throws CapiException
     */
    public BigInteger[] listCertificates() throws CapiException {
        try {
            // Raw Set of X509CRLEntry objects; the JDK returns null when the CRL has no entries.
            Set certs = theCRL.getRevokedCertificates();
            if (certs == null || certs.isEmpty()) {
                return new BigInteger[0];
            }
            // The order is whatever the set's iteration gives; no sorting is done.
            Object[] certs_arr = certs.toArray();
            BigInteger[] list_sn = new BigInteger[certs_arr.length];
            for (int i = 0; i < certs_arr.length; i++) {
                X509CRLEntry tmp_rc = (X509CRLEntry) certs_arr[i];
                list_sn[i] = tmp_rc.getSerialNumber();
            }
            return list_sn;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("CRL format alert", 31000);
        }
    }

    /**
     * list certificates on the CRL
     *
     * @param separator
     * @return list of:
     *         sn+separator+revocation_date+separator+reason_code+separator
     * @throws CapiException
     */
    public String[] listCertificates(char separator) throws CapiException {
        try {
            logger.debug("CRL:listCertificates:getRevokedCertificates");
            Set certs = theCRL.getRevokedCertificates();
            logger.debug("CRL:listCertificates:set null ?");
            if (certs == null || certs.isEmpty()) {
                return new String[0];
            }
            logger.debug("CRL:listCertificates:set not null");
            Object[] certs_arr = certs.toArray();
            String[] list = new String[certs_arr.length];
            // One buffer is reused for every entry and cleared at the start of each pass.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < certs_arr.length; i++) {
                X509CRLEntry rc = (X509CRLEntry) certs_arr[i];
                sb.setLength(0);
                // With ';' as separator, each line reads <hex serial>;<revocation date>;<reason
                // code>; and keeps the trailing separator.
                String bigh = Util.bigIntToHexStr(rc.getSerialNumber());
                sb.append(bigh);
                sb.append(separator);
                // this is not a mistake we can get again the data from the
                // already presents CRL
                String rdate = getRevocationDate(rc.getSerialNumber());
                sb.append(rdate);
                sb.append(separator);
                // this is not a mistake we can get again the data from the
                // already presents CRL
                int rcode = getReasonCode(rc.getSerialNumber());
                // The entry is looked up again by serial number, so an entry whose reason
                // extension cannot be parsed makes the whole listing fail with code 31000.
                sb.append(rcode);
                sb.append(separator);
                list[i] = sb.toString();
            }
            return list;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("CRL format alert", 31000);
        }
    }

    /**
     * checks if a certificate is revoked and retrieves the revocation date
     *
     * @throws CapiException
     */
    public String getRevocationDate(BigInteger serialNumber) throws CapiException {
        if (serialNumber == null) {
            throw new CapiException("Null parameters", 1001);
        }
        try {
            X509CRLEntry rc = theCRL.getRevokedCertificate(serialNumber);
            if (rc == null) {
                // A serial number that is not on the CRL raises code 31004 instead of returning
                // null.
                throw new CapiException("Cert is NOT revoked", 31004);
            }
            Date d = rc.getRevocationDate();
            // A null pattern leaves the choice of format to Util.formatDate;
            // isRevokedAccordingToDigitPA parses this string back with "yyyyMMddHHmmss".
            return Util.formatDate(d, null);
        } catch (CapiException e) {
            logger.debug(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("CRL format alert", 31000);
        }
    }

    /**
     * checks if a certificate is revoked and retrieves the revocation reason code
     *
     * @throws CapiException
     */
    public int getReasonCode(BigInteger serialNumber) throws CapiException {
        if (serialNumber == null) {
            throw new CapiException("Null parameters", 1001);
        }
        try {
            X509CRLEntry rc = theCRL.getRevokedCertificate(serialNumber);
            if (rc == null) {
                throw new CapiException("Cert is NOT revoked", 31004);
            }
            // An entry without extensions has no reason code, so reason_unspecified (0) is
            // returned.
            if (!rc.hasExtensions()) {
                return reason_unspecified;
            }
            byte[] reason = rc.getExtensionValue(Extension.reasonCode.getId());
            if (reason == null) {
                return reason_unspecified;
            }
            // fromExtensionValue removes the OCTET STRING wrapper and parses the ENUMERATED value;
            // an entry revoked for key compromise yields 1, equal to reason_keyCompromise.
            ASN1Enumerated reasonCode = (ASN1Enumerated) X509ExtensionUtil.fromExtensionValue(reason);
            return reasonCode.getValue().intValue();
        } catch (CapiException e) {
            logger.debug(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("CRL format alert", 31000);
        }
    }

    /**
     * For debugging purpose
     *
     * @return
     */
    @Override
    public String toString() {
        String ret = null;
        String newline = System.getProperty("line.separator");
        try {
            // The count falls back to 0 when the JDK returns no revoked-entry set.
            ret = "CRL " + theCRL.getType() + " version " + theCRL.getVersion() + newline + "Signature Algorithm: " + theCRL.getSigAlgName() + newline + "Issuer: "
                    + getIssuerDN() + newline + "this update: " + Util.formatDate(theCRL.getThisUpdate(), "EEE, d MMM yyyy HH:mm:ss z") + newline + "next update: "
                    + Util.formatDate(theCRL.getNextUpdate(), "EEE, d MMM yyyy HH:mm:ss z") + newline
                    + (theCRL.getRevokedCertificates() == null || theCRL.getRevokedCertificates().isEmpty() ? 0 : theCRL.getRevokedCertificates().size())
                    + " revoked certificates" + newline;
        } catch (CapiException e) {
            logger.debug(e.getMessage(), e);
            // A formatting failure makes toString return null rather than throw.
            ret = null;
        }
        return ret;
    }

    /**
     * Starts as an empty string; this class only stores and returns it and never uses it in any
     * check.
     */
    private String downloadedUrl = "";

    public String getDownloadedUrl() {
        return downloadedUrl;
    }

    public void setDownloadedUrl(String downloadedUrl) {
        this.downloadedUrl = downloadedUrl;
    }

    /**
     * Package-private; within this class only init assigns it, and every query method reads it.
     */
    java.security.cert.X509CRL theCRL = null;

    static boolean debug = false;
}
