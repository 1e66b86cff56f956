package it.sellatec.dts.draft15_rfc.crypto.api;

import zalmeno.validator.parser.utils.DerParserUtils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.Streams;
import org.slf4j.Logger;

/**
 * Generator for a TSToken signed data object (TSTSignedData).
 * 
 */
public class TSTSignedData {

	/** The data logger. */
    private static Logger logger = Trace.getLogger("Client");

    /** The minimum number of mandatory fields expected in the SignedData. */
    private static final int MIN_FIELDS_EXPECTED = 4;

    /** The E content type. */
    private static final ASN1ObjectIdentifier E_CONTENT_TYPE = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.1.4");

    /**
     * Instantiates a new TSTSignedData.
     *
     * @param tstInfo the TSTInfo
     */
    public TSTSignedData(byte[] tstInfo) {
        // The bytes are copied so later changes to the caller's array do not alter what gets
        // hashed. A null argument throws NullPointerException.
        this.tstInfo = Arrays.copyOf(tstInfo, tstInfo.length);
    }

    /**
     * Instantiates a new TSTSignedData.
     *
     * @param tstInfo the TSTInfo
     * @param certificates the TSA certificates
     */
    public TSTSignedData(byte[] tstInfo, X509Certificate[] certificates) {
        this.tstInfo = Arrays.copyOf(tstInfo, tstInfo.length);
        // The array is kept by reference, so later changes by the caller are seen here.
        this.certificates = certificates;
    }

    /**
	 * Instantiates a new TSTSignedData from an ASN1 object.
	 *
	 * @param sd the ASN1 object coded as a SignedData
	 * 
	 * @throws TSException if ASN1 object cannot be converted to TSTSignerData
	 */
    public TSTSignedData(ASN1Primitive sd) throws TSException {
        // The cast runs before the try, so a non-sequence argument escapes as ClassCastException
        // instead of TSException.
        this.asn1Obj = new SignedData((ASN1Sequence) sd);
        try {
            // A TSException from parse keeps its own code; any other exception is reported with
            // code 2.
            parse();
        } catch (TSException e) {
            throw e;
        } catch (Exception e) {
            throw new TSException("TSTSignedData parsing error", 2);
        }
    }

    /**
     * Adds a SignerInfo to the TSToken.
     *
     * @param signerInfo the SignerInfo to be added
     */
    public void addSignerInfo(SignerInfo signerInfo) {
        // This replaces any earlier SignerInfo. It reaches the encoding only if toASN1Primitive()
        // or toString() has not yet built asn1Obj. After that, and for a parsed token, the built
        // SignedData stays as it is.
        this.signerInfo = signerInfo;
    }

    /**
     * Genera un'istanza di SignedData nella form RFC 3369.
     * 
     * @throws Exception il servizio non e' disponibile
     */
    private void create() throws Exception {
        // Built once from the fields at that moment, with the fixed E_CONTENT_TYPE, no CRLs and
        // the single signerInfo. The result is cached in asn1Obj, so later setter calls do not
        // alter it.
        ContentInfo ci = new ContentInfo(E_CONTENT_TYPE, new DEROctetString(tstInfo));
        digestAlgorithms = new DERSet(signerInfo.getDigestAlgorithm());
        if (certificates != null) {
            ASN1EncodableVector v = new ASN1EncodableVector();
            for (X509Certificate c : certificates) v.add(ASN1Primitive.fromByteArray(c.getEncoded()));
            certSet = new DERSet(v);
        }
        asn1Obj = new SignedData(new ASN1Integer(version), digestAlgorithms, ci, certSet, null, new DERSet(
                signerInfo));
    }

    /**
	 * Parsa l'ASN1 object nel formato TimeStampToken (RFC 3161).
	 * 
	 * @throws TSException on parsing error
	 */
    private void parse() throws TSException {
        // asn1Obj must already be set; only the ASN1Primitive constructor sets it before calling
        // parse().
        if (asn1Obj == null)
            throw new TSException("TSTSignedData is not a ASN1 valid object", 5);
        ASN1InputStream asn1InputStream = null;
        try {
            // Version
            int v = asn1Obj.getVersion().getValue().intValue();
            logger.debug("version = " + v);

            // DigestAlgorithmIdentifier
            digestAlgorithms = asn1Obj.getDigestAlgorithms();
            for (int i = 0; i < digestAlgorithms.size(); i++) {
                ASN1Sequence s = (ASN1Sequence) digestAlgorithms.getObjectAt(i);
                AlgorithmIdentifier alg = AlgorithmIdentifier.getInstance(s);
                String id = alg.getAlgorithm().getId();
                logger.debug("Signed Data Digest Algorithm = " + id);
            }

            encapContentInfo = asn1Obj.getContentInfo();
            contentType = encapContentInfo.getContentType();
            logger.debug("ContentType=" + contentType.getId());

            // The encapsulated content must be an OCTET STRING holding one DER TSTInfo. Any other
            // type fails the cast and becomes a code 5 TSException.
            asn1InputStream = new ASN1InputStream(((ASN1OctetString) encapContentInfo.getContent()).getOctets());
            tstInfoObj = org.bouncycastle.asn1.tsp.TSTInfo.getInstance(asn1InputStream.readObject());

            // tstInfo Object is available
            logger.debug("tstInfo Message imprint hash: "
                    + new String(Hex.encode(tstInfoObj.getMessageImprint().getHashedMessage())));
            logger.debug("tstInfo ordering is true? " + tstInfoObj.getOrdering().isTrue());
            // The nonce is optional in TSTInfo, so it is logged only when present.
            if (tstInfoObj.getNonce() != null)
                logger.debug("tstInfo nonce: " + tstInfoObj.getNonce().getValue());
            logger.debug("tstInfo GenTime: " + tstInfoObj.getGenTime().getTimeString());

            // The raw octets are kept rather than a re-encoding of tstInfoObj, so verify() hashes
            // exactly the bytes that were signed.
            tstInfo = ((ASN1OctetString) encapContentInfo.getContent()).getOctets();
            logger.debug("tstInfo=" + new String(Hex.encode(tstInfo)));

            logger.debug("get certificates");
            certSet = asn1Obj.getCertificates();
            CertStore cStore = null;
            // The certificates field is optional. When it is absent or empty, certificates stays
            // null, and verify() and the signing-certificate checks throw "No TSA certificate
            // present".
            if (certSet != null && certSet.size() != 0) {
                cStore = createCertStore("Collection", certSet);
                Collection certColl = null;
                try {
                    // A null selector returns every certificate in the store.
                    certColl = cStore.getCertificates(null);
                    Vector<X509Certificate> vect = new Vector<X509Certificate>(certColl);
                    certificates = new X509Certificate[vect.size()];
                    for (int i = 0; i < vect.size(); i++)
                        certificates[i] = vect.elementAt(i);
                } catch (CertStoreException e) {
                    throw new CapiException("CertStoreException", CapiException.ENV_INTERNAL_ERR);
                }
            }

            // SignerInfo
            ASN1Set siSet = asn1Obj.getSignerInfos();
            logger.debug("getting Signer Info ...");
            // Exactly one SignerInfo is accepted. Zero or several fail with code 2, which passes
            // through the catch below unchanged.
            if (siSet.size() != 1)
                throw new TSException(
                        "TSTSignedData: The TSToken MUST not contain any signatures other than the signature of the TSA",
                        2);

            signerInfo = SignerInfo.getInstance(siSet.getObjectAt(0));
            logger.debug("get first Signer Info");

            // This runs only with more than one certificate. The first certificate whose issuer
            // name equals the signer's issuer is swapped into index 0. Only the issuer name is
            // compared, not the serial number, so among several certificates from that issuer the
            // earliest wins.
            if (certificates != null && certificates.length > 1) {
                // find the signer certificate in the chain and put it in the
                // first position
                logger.debug("check chain certs");
                IssuerAndSerialNumber isn = signerInfo.getIssuerAndSerialNumber();
                // intValue() keeps only the low 32 bits of the serial number; this affects the log
                // line only.
                logger.debug("signerInfo sn:" + isn.getCertificateSerialNumber().getValue().intValue() + " idn:"
                        + isn.getName().toString());
                for (int i = 0; i < certificates.length; i++) {
                    logger.debug("chain pos." + i + " sn:" + certificates[i].getSerialNumber() + " dn:"
                            + certificates[i].getSubjectDN() + " idn:" + certificates[i].getIssuerDN());
                    X500Name issOfSigner = JcaX500NameUtil.getIssuer(certificates[i]);
                    if (isn.getName().equals(issOfSigner)) {
                        logger.debug("found in chain pos" + i);
                        if (i != 0) {
                            X509Certificate tmp = certificates[0];
                            certificates[0] = certificates[i];
                            certificates[i] = tmp;
                        }
                        break;
                    }
                }
            }

        } catch (TSException e) {

            logger.debug(null, e);

            throw e;

        } catch (Exception e) {
            
            logger.debug(null, e);

            throw new TSException("TSTSignedData parsing error", 5);
        } finally {
            // A failure to close the stream is ignored and does not change the parse result.
            if (asn1InputStream != null) try {
                asn1InputStream.close();
            } catch (IOException ioEx) {
            }
        }
    }

    /**
     * Creates a CertStore.
     *
     * @param type the type
     * @param certSet the certificates in the CertStore
     * @return the CertStore
     * @throws NoSuchProviderException
     * @throws CMSException
     * @throws NoSuchAlgorithmException
     */
    CertStore createCertStore(String type, ASN1Set certSet) throws NoSuchProviderException, CMSException,
            NoSuchAlgorithmException {
        List<Certificate> certsAndcrls = new ArrayList<Certificate>();
        // The "BC" provider is required; if it is not registered, NoSuchProviderException is
        // thrown.
        if (certSet != null) this.addCertsFromSet(certsAndcrls, certSet, "BC");
        try {
            return CertStore.getInstance(type, new CollectionCertStoreParameters(certsAndcrls), "BC");
        } catch (InvalidAlgorithmParameterException e) {
            throw new CMSException("can't setup the CertStore", e);
        }
    }

    /**
     * Adds all the certificates from the PKCS 7 Set.
     *
     * @param certs the certificates from set
     * @param certSet the set of certificates
     * @param provider the provider
     * @throws NoSuchProviderException
     * @throws CMSException
     */
    private void addCertsFromSet(List<Certificate> certs, ASN1Set certSet, String provider)
            throws NoSuchProviderException, CMSException {
        CertificateFactory cf;
        try {
            if (provider != null) {
                cf = CertificateFactory.getInstance("X.509", provider);
            } else {
                cf = CertificateFactory.getInstance("X.509");
            }
        } catch (CertificateException ex) {
            throw new CMSException("can't get certificate factory.", ex);
        }
        Enumeration e;
        e = certSet.getObjects();
        while (e.hasMoreElements()) {
            try {
                ASN1Primitive obj = ((ASN1Primitive) e.nextElement()).toASN1Primitive();

                // We ignore anything not recognised as a X.509 certificate.
                if (obj instanceof ASN1Sequence) {
                    certs.add(cf.generateCertificate(new ByteArrayInputStream(obj.getEncoded())));
                }
            } catch (IOException ex) {
                throw new CMSException("can't re-encode certificate!", ex);
            } catch (CertificateException ex) {
                throw new CMSException("can't re-encode certificate!", ex);
            }
        }
    }

    /**
	 * Gets the version.
	 * 
	 * @return the version
	 */
    public int getVersion() {
        return version;
    }

    /**
	 * Gets the DigestAlgorithmIdentifier.
	 * 
	 * @return the DigestAlgorithmIdentifier
	 */
    public ASN1Set getDigestAlgorithms() {
        return digestAlgorithms;
    }

    /**
	 * Gets the certifications.
	 * 
	 * @return the certifications
	 */
    public X509Certificate[] getCerts() {
        // The internal array is returned without a copy. Reordering or replacing entries changes
        // what verify() and the other checks try.
        if (certificates == null) return null;
        return certificates;
    }

    /**
	 * Gets the encapsulated ContentInfo type.
	 * 
	 * @return the ContentInfo type
	 */
    public ASN1ObjectIdentifier getContentType() {
        return contentType;
    }

    /**
	 * Sets the encapsulated content type.
	 * 
	 * @param eContentType the encapsulated ContentInfo type
	 */
    public void setEContentType(ASN1ObjectIdentifier eContentType) {
        // Only the value seen by getContentType() and toString() changes. create() always uses
        // E_CONTENT_TYPE, and an already built asn1Obj is untouched.
        contentType = eContentType;
    }

    /**
     * Gets the TSTInfo.
     *
     * @return the TSTInfo
     */
    public byte[] getTSTInfo() {
        // Every constructor that completes leaves tstInfo set. A copy is returned so callers
        // cannot alter the bytes verify() hashes.
        return Arrays.copyOf(tstInfo, tstInfo.length);
    }

    /**
	 * Gets the SignerInfo.
	 * 
	 * @return the SignerInfo
	 */
    public SignerInfo getSignerInfo() {
        return signerInfo;
    }

    /**
	 * Returns the ASN1Primitive Object that corresponds to the TSTSignedData.
	 * 
	 * @return the ASN1Pimitive object
	 * @throws TSException if there is an error on serialization format
	 */
    public ASN1Primitive toASN1Primitive() throws TSException {
        try {
            // The encoded form is built on first use and then reused. A parsed token returns the
            // SignedData it was built from.
            if (asn1Obj == null) create();
        } catch (Exception e) {

            logger.debug(null, e);

            throw new TSException("TSTSignedData coding error", 2);
        }
        return asn1Obj.toASN1Primitive();
    }

    /**
	 * Returns the DER coded byte array that corresponds to the TSTSignerData.
	 * 
	 * @return the byte array
	 * @throws TSException if there is an error on serialization format
	 */
    public byte[] toByteArray() throws TSException {
        try {
            ASN1Primitive asn = toASN1Primitive();
            return asn.getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {

            logger.debug(null, e);

            throw new TSException("TSTSignedData coding error", 5);
        }
    }

    /**
	 * Returns the Object TSTSignedData in a textual form.
	 * 
	 * @return the Object TSTSignedData in a textual form.
	 */
    @Override
    public String toString() {
        try {
            if (asn1Obj == null) create();
        } catch (Exception e) {

            logger.debug(null, e);

            // Failures yield the string "null", never a null reference.
            return "null";
        }

        String s = "\nTSTSignedData:";
        try {
            s += "\nversion: " + version;
            for (int digestIndex = 0; digestIndex < 1; digestIndex++) {
                ASN1Sequence seq = (ASN1Sequence) digestAlgorithms.getObjectAt(digestIndex);
                AlgorithmIdentifier alg = AlgorithmIdentifier.getInstance(seq);
                String id = alg.getAlgorithm().getId();
                s += "\ndigestAlgorithm[" + digestIndex + "]: " + id;
            }
            s += "\nencapContentInfo: ";
            s += "\nContentType: " + contentType.toString();
            s += "\nContent: " + new TSTInfo(tstInfo).toString();
            if (certificates != null) {
                for (int iCert = 0; iCert < certificates.length; iCert++) {
                    s += "\nCertificate[" + iCert + "]:\n" + certificates[iCert].toString();
                }
            }
            s += "\nSignerInfo[0]:\n" + signerInfo.toString();
            s += "\n";
        } catch (Exception e) {

            logger.debug(null, e);

            return "null";
        }
        return s;
    }

    /**
	 * Verifies the signature, using the TSA certs in the TSToken. If more than
	 * one certificate is found, then all the possible certificates are tried up
	 * to the first verification successful, without resulting in an exception.
	 * 
	 * @return true, if successful
	 * @throws TSException on verification error
	 */
    public boolean verify() throws TSException {
        // Every certificate is tried in order. An exception from one is swallowed so the next is
        // still tried, and false means none verified. Index 0 holds the certificate parse matched
        // to the signer's issuer, when one was found.
        if (certificates == null || certificates.length == 0) throw new TSException("No TSA certificate present",
                5);
        for (int iCert = 0; iCert < certificates.length; iCert++) {
            try {
                if (verify(certificates[iCert])) return true;
            } catch (Exception e) {
                // not very good, but ok
            }
        }
        return false;
    }

    /**
	 * Verifies the signature, using a given TSA certificate given as a DER
	 * or BASE64 encoded certificate.
	 * 
	 * @param tsaCert the TSA certificate
	 * 
	 * @return true, if successful
	 * @throws TSException on verification error
	 */
    public boolean verify(byte[] tsaCert) throws TSException {
        X509Certificate cert = null;
        CertificateFactory cf = null;
        // try to read a DER certificate
        try {
            cf = CertificateFactory.getInstance("X.509");
            // DER is tried first. On CertificateException the same bytes are decoded as base64 and
            // parsed again, and any failure there becomes "Invalid TSA certificate format". If the
            // factory itself could not be created, cert stays null and verify(cert) throws "No TSA
            // certificate present".
            cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(tsaCert));
        } catch (CertificateException se) {
            // try to decode a BASE64 PEM certificate
            try {
                byte[] derCer = Base64.decode(tsaCert);
                if (cf != null) cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(derCer));
            } catch (Exception e) {

                logger.debug(null, e);

                throw new TSException("Invalid TSA certificate format", 5);
            }
        }
        return verify(cert);
    }

    /**
	 * Gets the signer's digest algorithm.
	 * 
	 * @return the signer's digest algorithm
	 * @throws TSException on SingerInfo not present
	 */
    public String getSignerDigestAlg() throws TSException {
        if (signerInfo == null) throw new TSException("No signer info present", 5);
        try {
        	logger.debug("[getSignerDigestAlg] " + signerInfo.getDigestAlgorithm().toString());
            // The two OIDs listed give the short names "SHA256" and "SHA1". Any other digest OID
            // is returned in dotted form, so callers must accept both forms.
            if (signerInfo.getDigestAlgorithm().getAlgorithm().getId().equals(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1").getId())) return "SHA256";
            if (signerInfo.getDigestAlgorithm().getAlgorithm().getId().equals(new ASN1ObjectIdentifier("1.3.14.3.2.26").getId())) return "SHA1";
            return signerInfo.getDigestAlgorithm().getAlgorithm().getId();
        } catch (Exception e) {

            logger.debug(null, e);

            throw new TSException("Cannot get signer info digest algorithm", 5);
        }
    }

    /**
	 * Verifies the presence of SigningCertificateV2 attribute in the first
	 * signer info.
	 * 
	 * @return true, if SigningCertificateV2 is found
	 * @throws TSException on SingerInfo not present or TSA cerificate not
	 *             present
	 */
    public boolean hasSigningCertificateV2() throws TSException {
        if (signerInfo == null) throw new TSException("No signer info present", 5);
        if (certificates == null || certificates.length == 0) throw new TSException("No TSA certificate present",
                5);
        try {
            for (int iCert = 0; iCert < certificates.length; iCert++) {
                try {
                    // The first certificate that passes gives true. An exception for one
                    // certificate only moves on to the next.
                    if (hasSigningCertificateV2(signerInfo, certificates[iCert])) return true;
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {

            logger.debug(null, e);
        }
        return false;
    }

    /**
	 * Verifies the presence of SigningCertificateV2 attribute in the first
	 * signer info, using the given TSA certficate from TSA certificates list.
	 * 
	 * @param cert the TSA certificate
	 * 
	 * @return true, if SigningCertificateV2 is found
	 * @throws TSException on SingerInfo not present or TSA cerificate not
	 *             present
	 */
    public boolean hasSigningCertificateV2(X509Certificate cert) throws TSException {
        try {
            // Any exception, including one caused by a null signerInfo, is turned into false
            // instead of a TSException.
            return hasSigningCertificateV2(signerInfo, cert);
        } catch (Exception e) {
        }
        return false;
    }

    /**
	 * Gets the signing certificate RFC 3161 V2 hash algorithm.
	 * 
	 * @return the signing certificate RFC 3161 V2 hash algorithm
	 * @throws TSException on SingerInfo not present or TSA cerificate not
	 *             present
	 */
    public String getSigningCertificateV2HashAlg() throws TSException {
        if (signerInfo == null) throw new TSException("No signer info present", 5);
        if (certificates == null || certificates.length == 0) throw new TSException("No TSA certificate present",
                5);
        try {
            for (int iCert = 0; iCert < certificates.length; iCert++) {
                try {
                    if (hasSigningCertificateV2(signerInfo, certificates[iCert])) {
                        // This returns the hash algorithm OID for the first certificate that
                        // passes hasSigningCertificateV2. It is null when none passes or the
                        // attribute is absent.
                        return getSigningCertificateV2HashAlg(signerInfo, certificates[iCert]);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {

            logger.debug(null, e);
        }
        return null;
    }

    /**
	 * Gets the signer's encryption algorithm.
	 * 
	 * @return the signer's encryption algorithm
	 * @throws TSException on SingerInfo not present
	 */
    public String getSignerEncryptionAlg() throws TSException {
        if (signerInfo == null) throw new TSException("No signer info present", 5);
        try {
            // An OID equal to CMSSignedDataGenerator.ENCRYPTION_RSA is reported as "RSA"; any
            // other is returned as its dotted OID. A failure returns null instead of throwing.
            if (signerInfo.getDigestEncryptionAlgorithm().getAlgorithm().getId().equalsIgnoreCase(
                    CMSSignedDataGenerator.ENCRYPTION_RSA)) {
            	logger.debug("[getEncryptionAlgOID] is ENCRYPTION_RSA");
                return "RSA";
            }
            logger.debug("[getEncryptionAlgOID] " + signerInfo.getDigestEncryptionAlgorithm().getAlgorithm().getId());
            return signerInfo.getDigestEncryptionAlgorithm().getAlgorithm().getId();
        } catch (Exception e) {

            logger.debug(null, e);
        }
        return null;
    }

    /**
	 * Verifies the presence of SigningCertificate attribute in the first signer
	 * info.
	 * 
	 * @return true, if SigningCertificate is found
	 * @throws TSException on SingerInfo not present or TSA cerificate not
	 *             present
	 */
    public boolean hasSigningCertificate() throws TSException {
        if (signerInfo == null) throw new TSException("No signer info present", 5);
        if (certificates == null || certificates.length == 0) throw new TSException("No TSA certificate present",
                5);
        try {
            for (int iCert = 0; iCert < certificates.length; iCert++) {
                try {
                    if (hasSigningCertificate(signerInfo, certificates[iCert])) return true;
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {

            logger.debug(null, e);
        }
        return false;
    }

    /**
	 * Check if the signerInfo contains the attribute for the signing
	 * certificate.
	 * 
	 * @param sinf The signer info.
	 * @param c A potential signing certificate.
	 * @return true if the signerInfo contains the attribute for the given
	 *         signing certificate.
	 */
    protected static boolean hasSigningCertificateV2(SignerInfo sinf, X509Certificate c) throws CapiException {
        // No authenticated attributes, or no SigningCertificateV2 attribute, means false rather
        // than an exception.
        ASN1Set signedAttTable = sinf.getAuthenticatedAttributes();
        if (signedAttTable == null) { // nothing to check
            return false;
        }

        // first check attributes known to this object.
        AttributeTable attr = new AttributeTable(signedAttTable);

        Attribute attribute = attr.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
        if (attribute == null) {
            return false;
        } else {
            // Only the first value of the attribute, and within it only the first ESSCertIDv2, is
            // checked against c.
            ASN1Sequence seq = (ASN1Sequence) attribute.getAttrValues().getObjectAt(0);
            SigningCertificateV2 signCertV2 = SigningCertificateV2.getInstance(seq);
            ESSCertIDv2 certID = null;
            // get first certification, falling back to a manual parsing
            try {
                // If the library cannot decode the attribute, it is taken apart by hand below. The
                // first element is the sequence of certificate IDs, and its first entry is used.
                ESSCertIDv2[] certIDarray = signCertV2.getCerts();
                certID = certIDarray[0];
            } catch (Exception e) {

                ASN1Sequence certIDseq = ASN1Sequence.getInstance(seq.getObjectAt(0));
                // An empty certificate ID sequence fails with code 3010.
                if (certIDseq.size() <= 0) {
                    throw new CapiException("Cannot parse ESSCertIDv2", CapiException.INVALID_SIGNATURE);
                }
                ASN1Sequence ESSv2 = ASN1Sequence.getInstance(certIDseq.getObjectAt(0));
                // An entry holding a single element is taken as the certificate hash alone. It is
                // paired with SHA-256, the default hash algorithm of ESSCertIDv2.
                if (ESSv2.size() == 1) {
                    byte[] certHash = ASN1OctetString.getInstance(ESSv2.getObjectAt(0).toASN1Primitive()).getOctets();
                    certID = new ESSCertIDv2(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), certHash);
                } else {
                    certID = ESSCertIDv2.getInstance(ESSv2);
                }
            }
            if (certID != null) {
                // true is returned only after validateESSCertID returns normally; anything it
                // throws reaches the caller.
                DerParserUtils.validateESSCertID(certID, c);
                return true;
            }
            throw new CapiException("Cannot parse ESSCertIDv2", CapiException.INVALID_SIGNATURE);
        }
    }

    /**
	 * Return the signing certificate RFC 3161 V2 hash algorithm.
	 * 
	 * @param sinf The signer info.
	 * @param c A given certificate.
	 * @return the signing certificate RFC 3161 V2 hash algorithm
	 */
    protected static String getSigningCertificateV2HashAlg(SignerInfo sinf, X509Certificate c) throws Exception {
        // This uses the same lookup and fallback parsing as hasSigningCertificateV2, but missing
        // attributes give null instead of false.
        ASN1Set signedAttTable = sinf.getAuthenticatedAttributes();
        if (signedAttTable == null) { // nothing to check
            return null;
        }

        // first check attributes known to this object.
        AttributeTable attr = new AttributeTable(signedAttTable);

        Attribute attribute = attr.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
        if (attribute == null) {
            return null;
        } else {
            ASN1Sequence seq = (ASN1Sequence) attribute.getAttrValues().getObjectAt(0);
            SigningCertificateV2 signCertV2 = SigningCertificateV2.getInstance(seq);
            ESSCertIDv2 certID = null;
            // get first certification
            try {
                ESSCertIDv2[] certIDarray = signCertV2.getCerts();
                certID = certIDarray[0];
            } catch (Exception e) { // try full parsing
                ASN1Sequence certIDseq = ASN1Sequence.getInstance(seq.getObjectAt(0));
                if (certIDseq.size() <= 0) {
                    throw new CapiException("Cannot parse ESSCertIDv2", CapiException.INVALID_SIGNATURE);
                }
                ASN1Sequence ESSv2 = ASN1Sequence.getInstance(certIDseq.getObjectAt(0));
                if (ESSv2.size() == 1) {
                    byte[] certHash = ASN1OctetString.getInstance(ESSv2.getObjectAt(0).toASN1Primitive()).getOctets();
                    certID = new ESSCertIDv2(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), certHash);
                } else {
                    certID = ESSCertIDv2.getInstance(ESSv2);
                }
            }
            if (certID != null) {
                DerParserUtils.validateESSCertID(certID, c);
                // The dotted OID of the ID's hash algorithm is returned. It is SHA-256 when the
                // fallback built the ID from a bare hash.
                return certID.getHashAlgorithm().getAlgorithm().getId();
            }
            throw new CapiException("Cannot parse ESSCertIDv2", CapiException.INVALID_SIGNATURE);
        }
    }

    /**
	 * Check if the signerInfo contains the attribute for the given signing
	 * certificate (RFC3161v1).
	 * 
	 * @param sinf The signer info
	 * @param c A potential signing certificate
	 * @return true if the signerInfo contains the attribute for the given
	 *         signing certificate or false if the signerInfo doesn't contain
	 *         any ESSCert attribute.
	 */
    protected static boolean hasSigningCertificate(SignerInfo sinf, X509Certificate c) throws CapiException {
        ASN1Set signedAttTable = sinf.getAuthenticatedAttributes();
        if (signedAttTable == null) { // nothing to check
            return false;
        }

        // first check attributes known to this object.
        AttributeTable attr = new AttributeTable(signedAttTable);

        Attribute attribute = attr.get(PKCSObjectIdentifiers.id_aa_signingCertificate);
        if (attribute == null) {
            return false;
        } else {
            // Every failure, including an empty certificate list and whatever validateESSCertID
            // throws, is reported as the same CapiException code 3010. Only a missing attribute
            // set or attribute gives false.
            try {
                ASN1Sequence seq = (ASN1Sequence) attribute.getAttrValues().getObjectAt(0);
                SigningCertificate signCert = SigningCertificate.getInstance(seq);
                org.bouncycastle.asn1.ess.ESSCertID certID = org.bouncycastle.asn1.ess.ESSCertID.getInstance(signCert
                        .getCerts()[0]);

                DerParserUtils.validateESSCertID(certID, c);
                return true;
            } catch (Throwable e) {

                throw new CapiException("Cannot parse ESSCertID", CapiException.INVALID_SIGNATURE);
            }
        }
    }

    /** The ASN1 object. */
    private SignedData asn1Obj;

    /** The encapsulated ContentInfo. */
    private ContentInfo encapContentInfo;

    /** The ContentType. */
    private ASN1ObjectIdentifier contentType;

    /** The TSTInfo. */
    private byte[] tstInfo;

    /** The SignerInfo. */
    private SignerInfo signerInfo;

    /** The TSA cerificates. */
    private X509Certificate[] certificates;

    /** The DigestAlgorithmIdentifiers. */
    private ASN1Set digestAlgorithms;

    /** The certificates to be used on the SignedData building process. */
    private ASN1Set certSet;

    /** The TSTInfo */
    org.bouncycastle.asn1.tsp.TSTInfo tstInfoObj = null;

    /** The version. */
    private int version = 3;

    /** Timing state used by watch(). */
    private boolean startWatch = true;
    private long watch_last = 0L;
    private long watch_now = 0L;

    /** Maps digest algorithm OIDs to JCA digest names. */
    private static Hashtable<String,String> oidToNameHT = new Hashtable<String,String> ();
    static {
    	oidToNameHT.put("1.3.14.3.2.26", "SHA-1");
	    oidToNameHT.put("1.3.14.3.2.26", "SHA");
	    oidToNameHT.put("1.2.840.113549.2.5", "MD5");
    	oidToNameHT.put("2.16.840.1.101.3.4.2.1", "SHA-256");
    	oidToNameHT.put("2.16.840.1.101.3.4.2.3", "SHA-512");
    	oidToNameHT.put("2.16.840.1.101.3.4.2.4", "SHA-224");
    	oidToNameHT.put("2.16.840.1.101.3.4.2.2", "SHA-384");
    	oidToNameHT.put("2.16.840.1.101.3.4.2.5", "SHA-512/224");
    	oidToNameHT.put("2.16.840.1.101.3.4.2.6", "SHA-512/256");
    }
    
    /**
     * Logs the time elapsed since the previous call when it reaches the limit.
     * @param msg the message to log
     * @param limit the minimum elapsed time in milliseconds to log
     */
    private void watch(String msg, long limit) {
		// Elapsed time is measured between calls, and the first call only records the time. For
		// example, with the previous call ending at 1000 ms and this one at 1250 ms, limit 200
		// logs 250, while limit 300 logs nothing.
		watch_now = System.currentTimeMillis();

		if(startWatch) {
			startWatch = false;
		} else {
			watch_now = watch_now - watch_last;

			if(watch_now >= limit) {
				logger.debug(msg + " {}", watch_now);
			}
		}
		// The time is read again after logging, so the next interval excludes time spent in the
		// logger.
		watch_last = System.currentTimeMillis();
    }
    
	/**
	 * Verifies the signature, using the given TSA certificate. If the TSA
	 * certificate is null, an exception is thrown.
	 * 
	 * @param tsaCert the TSA certificate
	 * 
	 * @return true, if successful
	 * @throws TSException on verification error
	 */
    public boolean verify(X509Certificate tsaCert) throws TSException {
		
    	if (tsaCert == null)
	    	throw new TSException("No TSA certificate present", 5);
		if (signerInfo == null)
		    throw new TSException("No signer info present", 5);
		ASN1InputStream aIn = null;
		try {
		    // Calculate the digest from the message content
		    logger.debug("tstInfo = " + new String(Hex.encode(tstInfo)));

			// The signer's digest OID must be a key of oidToNameHT. An unknown OID leaves algName
			// null, and the lookup below then fails with "No valid signature". The "BC" provider
			// must be registered.
			String algName = oidToNameHT.get(signerInfo.getDigestAlgorithm().getAlgorithm().getId());
			logger.debug("algName: " + algName);
		    MessageDigest md1 = MessageDigest.getInstance(algName, "BC");
		    // The digest is taken over the raw TSTInfo octets, which must be the exact bytes the
		    // messageDigest attribute was computed on.
		    md1.update(tstInfo);
		    byte[] rec_digest = md1.digest();			
		    logger.debug("hash TSI = " + new String(Hex.encode(rec_digest)));

		    // If the value of signedAttrs is not empty and the message
		    // digest attribute isn't present, then the signature
		    // verification must fail.

		    // Get authenticated attributes
		    byte[] digest = null;
		    // A SignerInfo without authenticated attributes leaves attr null, so the loop throws
		    // and the call ends as "No valid signature" instead of returning false.
		    ASN1Set attr = signerInfo.getAuthenticatedAttributes();	
		    // Only the first messageDigest attribute whose first value is an OCTET STRING is used;
		    // any later one is ignored.
		    for (int i = 0; i < attr.size(); i++) {
				org.bouncycastle.asn1.pkcs.Attribute pkcsAttr = org.bouncycastle.asn1.pkcs.Attribute.getInstance(attr.getObjectAt(i));
				logger.debug("auth.attribute[" + i + "] = " + pkcsAttr.toString());
				if (pkcsAttr.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_messageDigest)) {
				    ASN1Primitive hashObj = pkcsAttr.getAttrValues().getObjectAt(0).toASN1Primitive();
				    if (hashObj instanceof ASN1OctetString) {
				    	digest = ((ASN1OctetString) hashObj).getOctets();
				    	break;
				    }
				}
		    }

		    // A missing messageDigest attribute gives a plain false, not an exception.
		    if (digest == null) {
		    	logger.debug("Message digest not included in authenticated attributes!");
				return false;
		    }

		    // Compare digest
		    logger.debug("verify: comparing TSTInfo digests\r\n"
		    		+ "orig: " + new String(Hex.encode(digest)) + "\r\n"
		    		+ "recalculated : " + new String(Hex.encode(rec_digest)));

		    
		    if (!Arrays.areEqual(digest, rec_digest))
		    	return false; // not equal? Then certainly not the same

		    // Check signed attributes: decrypt signature with the TSA RSA key
		    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
		    cipher.init(Cipher.DECRYPT_MODE, tsaCert.getPublicKey());
		    byte[] tmpdigest = cipher.doFinal(signerInfo.getEncryptedDigest().getOctets());
		    // 0x30 is the DER SEQUENCE tag that every DigestInfo starts with. An empty decryption
		    // result makes this index throw, which ends as "No valid signature".
		    if (tmpdigest[0] != 0x30) { // a digest begins with a 0x30
		    	logger.debug("Not digest info object");
		    	return false;
		    }

		    // Get digest from PKCS7 return-value
		    aIn = new ASN1InputStream(tmpdigest);
		    DigestInfo digInfo = new DigestInfo((ASN1Sequence) aIn.readObject());
		    // Re-encoding the parsed DigestInfo and comparing it with the decrypted bytes rejects
		    // a block with trailing data or a non-DER encoding, so only one exact byte layout is
		    // accepted.
		    if (!Arrays.areEqual(digInfo.getEncoded(ASN1Encoding.DER), tmpdigest)) {
		    	logger.debug("Malformed digest info object");
		    	return false;
		    }
		    // Only the algorithm OIDs are compared; parameters in either identifier are ignored.
		    if (!digInfo.getAlgorithmId().getAlgorithm().equals(signerInfo.getDigestAlgorithm().getAlgorithm())) {
		    	logger.debug("Digest info algorithm does not match the signer digest algorithm");
		    	return false;
		    }
		    digest = digInfo.getDigest();

		    // Get authenticated attributes again to build the encoded
		    // input for the final digest
		    attr = signerInfo.getAuthenticatedAttributes();
		    if (logger.isDebugEnabled()) {
				for (int i = 0; i < attr.size(); i++) {
				    org.bouncycastle.asn1.pkcs.Attribute pkcsAttr = org.bouncycastle.asn1.pkcs.Attribute
				    	.getInstance(attr.getObjectAt(i));
				    logger.debug("auth.attribute[" + i + "] = " + pkcsAttr.toString());
				}
		    }

		    // Build the start for the digest
		    byte[] at_der = attr.getEncoded(ASN1Encoding.DER);
		    if (logger.isDebugEnabled()) {
				logger.debug("verify: recomputing digest with " + signerInfo.getDigestAlgorithm().getAlgorithm().getId());
				logger.debug("verify: recomputing digest from "	+ new String(Hex.encode(at_der)));
		    }

			algName = oidToNameHT.get(signerInfo.getDigestAlgorithm().getAlgorithm().getId());
			MessageDigest md = MessageDigest.getInstance(algName, "BC");
		    md.update(at_der);
		    rec_digest = md.digest();

		    if (logger.isDebugEnabled()) {
				logger.debug("verify: comparing digests\r\n"
						+ "decrypted signature: " + new String(Hex.encode(digest)) + "\r\n"
						+ "recalculated: " + new String(Hex.encode(rec_digest)));
		    }
		    // Check if everything matches
		    return Arrays.areEqual(digest, rec_digest);
		} catch (InvalidKeyException e) {

			logger.debug(null, e);

			throw new TSException("No valid certificate key", 5);
		} catch (Exception e) {

			logger.debug(null, e);

			throw new TSException("No valid signature", 5);
		} finally {
		    if (aIn != null) try {
				aIn.close();
		    } catch (IOException ioEx) {
		    	logger.error(ioEx.getMessage(), ioEx);
		    }
		}
    }
    
    /**
	 * Verifies the typical PKI foreseen verify that the CA preceding a signing
	 * entity has actually issued the TSA certificate. The CA cert is given as
	 * file name. The file must contain a 1st class CA certificate. If the TSA
	 * has a certificate chain from here on to the root, only the previous CA
	 * cert is needed here.
	 * 
	 * @param fileName path to CA certificate
	 * 
	 * @return true, if successful
	 * @throws TSException on verification error
	 */
    public boolean verifyCertIssuer(String fileName) throws TSException {
	    // 	read the CA certificate from file.
	    X509Certificate caCert = null;
	    CertificateFactory cf = null;
	    try {
    		// The file is first parsed as a DER certificate. On CertificateException it is read
    		// again in full and decoded as base64 text. A missing file throws TSException at
    		// either step.
    		FileInputStream fis = null;
			// try reading a X.509 file  ( DER format)
		    cf = CertificateFactory.getInstance("X.509");
		    try {
				fis = new FileInputStream(fileName);
				caCert = (X509Certificate) cf.generateCertificate(fis);
		    } catch (FileNotFoundException e) {

				logger.debug(null, e);

				throw new TSException("FileNotFoundException for CA certificate", 5);
		    } finally {
		    	if (fis != null) {
			    	try {
						fis.close();
				    } catch (IOException e) {
				    	logger.error(e.getMessage(), e);
				    }
		    	}
		    }
		} catch (CertificateException se) {
			// try reading a PEM BASE64 file format ( without the BEGIN and
			// END lines)
		    byte[] inBytes;
			// A missing file or a read error throws TSException before any decoding is tried.
			try (FileInputStream pemIn = new FileInputStream(fileName)) {
				inBytes = Streams.readAll(pemIn);
		    } catch (FileNotFoundException e) {

				logger.debug(null, e);

				throw new TSException("FileNotFoundException for CA certificate", 5);
			} catch (IOException e) {

				logger.debug(null, e);

				throw new TSException("IOException for CA certificate", 5);
			}
		    try {
				byte[] derCer = Util.base64Decode(inBytes);
				if (cf != null) caCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(derCer));
		    } catch (Exception e) {

				logger.debug(null, e);

				throw new TSException("Invalid CA certificate format", 5);
		    }
	    }

	    return this.verifyCertIssuer(caCert);
    }

    /**
	 * Verifies the typical PKI foreseen verify that the CA preceding a signing
	 * entity has actually issued the TSA certificate. The CA cert is given as a
	 * DER certificate or as a B64 certificate (with or without line breaks).
	 * The file must contain a 1st class CA certificate. If the TSA has a
	 * certificate chain from here on to the root, only the previous CA cert is
	 * needed here.
	 * 
	 * @param caCert DER/BASE64 CA certificate
	 * 
	 * @return true, if successful
	 * @throws TSException on verification error
	 */
    public boolean verifyCertIssuer(byte[] caCert) throws TSException {
		// read CA and TSA certificates
		// try to read a DER certificate
		X509Certificate cert = null;
		CertificateFactory cf = null;
		
		try {
		    cf = CertificateFactory.getInstance("X.509");
		    cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(caCert));
		} catch (CertificateException se) {
		    // try to decode a BASE64 PEM certificate
		    byte[] derCer = Base64.decode(caCert);
		    try {
				if (cf != null) cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(derCer));
		    } catch (CertificateException e) {

				logger.debug(null, e);

				throw new TSException("Invalid CA certificate format", 5);
		    }
		}
	
		return this.verifyCertIssuer(cert);
    }
    
    /**
	 * Verifies the typical PKI foreseen verify that the CA preceding a signing
	 * entity has actually issued the TSA certificate. The CA cert is given as a
	 * X509Certificate. The file must contain a 1st class CA certificate. If the
	 * TSA has a certificate chain from here on to the root, only the previous
	 * CA cert is needed here.
	 * 
	 * @param caCert CA certificate
	 * 
	 * @return true, if successful
	 * @throws TSException on verification error
	 */
    public boolean verifyCertIssuer(X509Certificate caCert) throws TSException {
		if (certificates == null || certificates.length == 0)
	   	    throw new TSException("No TSA certificate present", 5);
		// Each chain certificate that verifies the token signature is tried as the TSA
		// certificate. An exception for one is
		// swallowed so the rest are still tried, and false means none was signed by the CA key. A
		// null caCert ends here as false for the same reason.
		for (int iCert = 0; iCert < certificates.length; iCert++) {
		    try {
			if (verify(certificates[iCert]) && verifyCertIssuer(caCert, certificates[iCert])) return true;
		    } catch (Exception e) {
				// not very good, but ok
		    }
		}
		
		return false;
    }

    /**
	 * Verifies the typical PKI foreseen verify that the CA preceding a signing
	 * entity has actually issued the TSA certificate. The CA cert is given as a
	 * byte array in DER or PEM BASE64 form. The TSA cert is given as a byte
	 * array in DER or PEM BASE64 form. The file must contain a 1st class CA
	 * certificate. If the TSA has a certificate chain from here on to the root,
	 * only the previous CA cert is needed here.
	 * 
	 * @param caCert DER/BASE64 CA certificate
	 * @param tsaCert DER/BASE64 TSA certificate
	 * 
	 * @return true, if successful
	 * @throws TSException on verification error
	 */
    public boolean verifyCertIssuer(byte[] caCert, byte[] tsaCert) throws TSException {
		// read CA and TSA certificates
		// try to read a DER certificate
		X509Certificate certCA = null;
		X509Certificate certTSA = null;
		CertificateFactory cf = null;
		try {
		    cf = CertificateFactory.getInstance("X.509");
		    certCA = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(caCert));
		} catch (CertificateException se) {
		    // try to decode a BASE64 PEM certificate
			try {
				byte[] derCer = Util.base64Decode(caCert);
				if (cf != null) certCA = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(derCer));
		    } catch (Exception e) {

				logger.debug(null, e);

				throw new TSException("Invalid CA certificate format", 5);
		    }
		}
	
		try {
		    cf = CertificateFactory.getInstance("X.509");
		    certTSA = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(tsaCert));
		} catch (CertificateException se) {
		    // try to decode a BASE64 PEM certificate
		    byte[] derCer = Base64.decode(tsaCert);
		    try {
				certTSA = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(derCer));
		    } catch (CertificateException e) {

				logger.debug(null, e);

				throw new TSException("Invalid TSA certificate format", 5);
		    }
		}
	
		return this.verifyCertIssuer(certCA, certTSA);
    }

    /**
	 * Verifies the typical PKI foreseen verify that the CA preceding a signing
	 * entity has actually issued the TSA certificate. The CA cert is given as a
	 * X509Certificate. The TSA cert is given as a X509Certificate.
	 * 
	 * @param caCert CA cert
	 * @param tsaCert TSA cert
	 * 
	 * @return true, if successful
	 * @throws TSException on verification error
	 */
    public boolean verifyCertIssuer(X509Certificate caCert, X509Certificate tsaCert) throws TSException {
		if (tsaCert == null)
			throw new TSException("No TSA certificate present", 5);
	
		try {
		    // Only the TSA certificate's signature is checked against the CA public key. Validity
		    // dates, key usage, basic constraints and revocation are not examined. A bad signature
		    // returns false; every other failure throws.
		    tsaCert.verify(caCert.getPublicKey());
		} catch (SignatureException e) {
			// invalid signature format
		    logger.debug(null, e);
			return false;
		} catch (CertificateException e) {
			// decoding error or certificate signature check has failed.

			logger.debug(null, e);
			
			throw new TSException("No valid certificate", 5);
		} catch (NoSuchAlgorithmException e) {
			// no such algorithm

			logger.debug(null, e);

			throw new TSException("No valid algorithm", 5);
		} catch (InvalidKeyException e) {
			// key is inappropriate

			logger.debug(null, e);

			throw new TSException("No valid certificate key", 5);
		} catch (NoSuchProviderException e) {
			// no such provider

			logger.debug(null, e);

			throw new TSException("No valid provider", 5);
		} catch (Exception e) {

			logger.debug(null, e);

			throw new TSException("No valid signature", 5);
		}

	    return true;
    }
}
