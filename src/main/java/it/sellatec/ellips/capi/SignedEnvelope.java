package it.sellatec.ellips.capi;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;

import it.sellatec.ellips.capi.dts.Client;
import it.sellatec.ellips.capi.dts.DTSClient;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.dts.util.IllegalParamException;
import it.sellatec.ellips.capi.http.HttpsClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;

import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

/**
 * <p>Objects of this class represent signed envelopes in PKCS#7/CMS signed-data format. Signed envelopes built by
 * this class always contain a SignedAttribute object called "signingCertificate" (or "signingCertificateV2"),
 * containing a digest of the signer's certificate, and an attribute called "MessageDigest", containing the digest
 * of data.
 * </p>
 * <p>
 * <code>SignedEnvelope</code> objects are mainly building objects, although they can parsed and verified. Certificates
 * of possible signers of the envelope can be optionally attached to a <code>SignedEnvelope</code> object, for further
 * chain-building purposes.
 * </p>
 * <p>
 * No certificate and signer can be attached to the signed envelope before calling the setData(byte[]) method.
 * </p>
 * <p>
 * <code>SignedEnvelope</code> objects are created in the user's Java virtual machine. The credentials for signing may
 * be located in a local CSP token, whose reference is passed to the <code>addSigner</code> methods.
 * </p>
 * <p>
 * <code>SignedEnvelope</code> objects can be manipulated in order to add a "counterSignature" to one or more signers.
 * </p>
 * <p>
 * <code>SignedEnvelope</code> objects can also be manipulated in order to add a Time Stamp Token to a signature.
 * In this case parameters needed to contact the TSA should be specified (see methods setSignatureTimeStampParams).
 * </p>
 * <p>
 * <code>SignedEnvelope</code> objects, once finalized, can be converted into their encoded representation (i.e. a
 * Base64 encoded PKCS#7 structure)
 * </p>
 */
public class SignedEnvelope {

    /**
     * Constant value indicating implicit mode.
     */
    public static final int IMPLICIT = 1;

    /**
     * Constant value indicating explicit mode.
     */
    public static final int EXPLICIT = 2;

    /**
     * Constant value indicating type TYPEDATA.
     */
    public static final int TYPEDATA = 1;

    /**
     * Constant value indicating type TYPEDIGEST.
     */
    public static final int TYPEDIGEST = 2;

    /**
     * Constant value indicating type SHA1.
     */
    public static final String SHA1 = CMSSignedDataGenerator.DIGEST_SHA1;

    /**
     * Constant value indicating type SHA256.
     */
    public static final String SHA256 = CMSSignedDataGenerator.DIGEST_SHA256;

    /**
     * Internal member: PKCS#7 SignedData object.
     */
    protected CMSSignedData pkcs7SignedData = null;

    /**
     * Internal member: holds reference to Message Digest object.
     */
    private java.security.MessageDigest msgDigest = null;
    /**
     * Internal member: holds reference to Message Digest 256 object.
     */
    private java.security.MessageDigest msgDigest256 = null;

    /**
     * Changed by setDigestAlg or by the length of a TYPEDIGEST input, and read when each signer is
     * added.
     */
    private String msgDigestToBeUsed = SignedEnvelope.SHA256;

    /**
     * Internal member: holds data to be signed.
     */
    private byte[] data = null;

    /**
     * Internal member: holds the type of the data to be signed.
     */
    private int type = 0;
    private String env1 = null;
    private String env2 = null;

    /**
     * Internal member: holds array of signers DN.
     */
    private java.util.Vector<String> signerDnVector = new java.util.Vector<String>();

    /**
     * Internal member: holds array of encoded signers Certificates.
     */
    private java.util.Vector<String> signerCertVector = new java.util.Vector<String>();

    /**
     * Internal member: holds array of signatures verification results.
     */
    private java.util.Vector<VerifyInfo> signerVerifyVector = new java.util.Vector<VerifyInfo>();

    /**
     * Internal member: holds array of encoded certificates.
     */
    protected java.util.Vector<X509Certificate> certsVector = new java.util.Vector<X509Certificate>();

    /**
     * Internal member: object status.
     */
    private int status = -1;

    /**
     * Internal member: object status.
     */
    private static final int ST_CREATE = 0;

    // ...certificates can be optionally added to the envelope
    /**
     * Internal member: object status.
     */
    private static final int ST_CREATE_DATA = 1;

    /**
     * Internal member: object status.
     */
    private static final int ST_SIGN = 2;

    /**
     * Internal member: object status.
     */
    private static final int ST_PARSE = 3;

    /**
     * Operation mode [IMPLICIT|EXPLICIT].
     */
    private int mode = IMPLICIT;

    /**
     * If true, this object represents a counter-signed envelope.
     */
    protected boolean isCounterSignedEnv = false;

    // Signature Time Stamp data
    private String TSA = null;
    /**
     * Time stamp settings. A non-null TSA makes every later addSigner request a signature time
     * stamp.
     */
    private String TSAhashAlgorithm = null;
    private String TSApolicy = null;
    private boolean TSAcertReq = true;
    /**
     * When set, time stamp requests are posted through this client instead of plain HTTP.
     */
    private HttpsClient TSAhttps = null;

    /**
     * Used only on the plain HTTP path. Null means no basic authentication.
     */
    private String TSABasicAuthUser = null;

    private String TSABasicAuthPassword = null;

    /**
     * When set, it takes over the time stamp exchange entirely.
     */
    private DTSClient TSAClient = null;

    /**
     * traces flag.
     */
    static boolean debug = false;

    /**
     * Decodes a PKCS#7/CMS signed envelope (either DER/Binary or
     * Base64-encoded) received by input, then parses the object and verifies
     * signatures. Please note that in case any signature could not be
     * successfully verified, <code>verify(int)</code> method will fail for
     * this signer and the related certificate is not returned.
     *
     * @param data
     *            The envelope to be parsed.
     * @throws CapiException
     *             If parameters are wrong or if an internal error occurs.
     */
    public SignedEnvelope(byte[] data) throws CapiException {

        mode = IMPLICIT; // only implicit mode allowed, in order to verify
        // signature bound to content

        status = ST_PARSE;

        if (data == null) { // invalid or null data ...
            throw new CapiException("Null data", 1001);
        }

        // The BC provider must be available before the digests below are created, because
        // getInstance names it explicitly.
        Token.initializeSecurityProvider();

        instanceDigest();

        // try to instance pkcs7 object from DER, otherwise Base64 or PEM ("tagged format")
        try {
            // Raw DER is tried first. Any CMSException falls through to Base64 and then PEM, so a
            // wrong format is reported only after all three attempts fail.
            pkcs7SignedData = new CMSSignedData(new ByteArrayInputStream(data));
            if (debug) {
                print("DER format");
            }

        } catch (CMSException pe) {
            loadB64orPEMEnvelope(data);

        }

        // Each decoding path either sets pkcs7SignedData or throws, so this is a last guard before
        // parsing.
        if (pkcs7SignedData == null) {
            if (debug) {
                print("null pkcs7SignedData");
            }
            throw new CapiException("Internal error", 50050);
        }

        // from this point decoding is over and signed data can be used
        if (debug) {
            print("signed data ok");
        }

        // parse signedEnveloped objects: fill data, certificates and signers
        // vectors
        parseEnvelope(null); // throws CapiException

    }


    /**
     * Instance digest.
     *
     * @throws CapiException
     *             the capi exception
     */
    private void instanceDigest() throws CapiException {
        // create SHA-1 digest instance
        try {
            // Both digests come from the BC provider. A missing provider gives 50050, not a
            // fallback to another provider.
            msgDigest = MessageDigest.getInstance("SHA1", "BC");
        } catch (NoSuchAlgorithmException nsa) {
            if (debug) {
                Trace.print(nsa);
            }
            throw new CapiException("SHA1 Digest Algorithm not available",
                    50050); // internal error

        } catch (NoSuchProviderException nsp) {
            if (debug) {
                Trace.print(nsp);
            }
            throw new CapiException("Bouncy Castle Security Provider not available",
                    50050); // internal error
        }

        // create SHA-256 digest instance
        try {
            // SHA-256 is created as well, whatever algorithm is chosen later, so the two digest
            // fields are always non-null after construction.
            msgDigest256 = MessageDigest.getInstance("SHA256", "BC");
        } catch (NoSuchAlgorithmException nsa) {
            if (debug) {
                Trace.print(nsa);
            }
            throw new CapiException("SHA256 Digest Algorithm not available",
                    50050); // internal error

        } catch (NoSuchProviderException nsp) {
            if (debug) {
                Trace.print(nsp);
            }
            throw new CapiException("Bouncy Castle Security Provider not available",
                    50050); // internal error
        }

    }

    /**
     * Load B 64 orPEM envelope.
     *
     * @param data
     *            the data
     * @throws CapiException
     *             the CAPI exception
     */
    private void loadB64orPEMEnvelope(byte[] data) throws CapiException {
        // try Base64 first, then PEM ("tagged format")
        try {
            if (debug) {
                print("trying Base64 decode ... ");
            }
            // Any exception here, whether from decoding or from CMS parsing, sends the input on to
            // the PEM attempt.
            byte[] bContent = Util.base64Decode(data);
            ByteArrayInputStream dataStream = new ByteArrayInputStream(bContent);
            pkcs7SignedData = new CMSSignedData(dataStream);

        } catch (Exception bce) {
            // The bytes are turned into text with the platform default charset. This is only
            // adequate for ASCII PEM input.
            PEMParser pemparser = new PEMParser(new StringReader(new String(data)));
            try {
                if (debug) {
                    print("not Base64, trying PEM Tagged format  ... ");
                }

                // A PEM object that is not a ContentInfo fails the cast and ends in 50021 like any
                // other PEM failure.
                ContentInfo obj = (ContentInfo) pemparser.readObject();

                if (obj == null)
                {
                    throw new CapiException("Envelope format unknown or not implemented",
                            50021);
                }

                // Only signedData content is accepted. Other content types report their OID in the
                // message.
                if (!obj.getContentType().equals(PKCSObjectIdentifiers.signedData)) {
                    throw new CapiException("Not a valid PKCS#7 signed-data object - wrong header "
                        + obj.getContentType().getId(),
                        50021);
                }

                // PKCS#7 signed data object
                ContentInfo sDataCint = obj;

                pkcs7SignedData = new CMSSignedData(sDataCint);

            } catch (Exception ex) {
                // not PEM encoded DER data
                if (debug) {
                    Trace.print(ex);
                }
                throw new CapiException("Envelope format unknown or not implemented",
                    50021);
            }
        }
    }

    /**
     * Load B 64 orPEM envelope.
     *
     * @param data
     *            the data
     * @param content
     *            the content
     * @throws CapiException
     *             the CAPI exception
     */
    private void loadB64orPEMEnvelope(byte[] data, byte[] content) throws CapiException {
        // try Base64 first, then PEM ("tagged format")
        try {
            if (debug) {
                print("trying Base64 decode ... ");
            }

            byte[] base64decodeRes = Util.base64Decode(data);
            ByteArrayInputStream bis = new ByteArrayInputStream(base64decodeRes);
            CMSProcessableByteArray processContent = new CMSProcessableByteArray(content);
            // The external content is bound to the parsed SignedData so that signer verification
            // hashes it.
            pkcs7SignedData = new CMSSignedData(processContent, bis);

        } catch (Exception bce) {
            PEMParser pemparser = new PEMParser(new StringReader(new String(data)));
            try {
                if (debug) {
                    print("not Base64, trying PEM Tagged format  ... ");
                }

                ContentInfo obj = (ContentInfo) pemparser.readObject();

                if (obj == null)
                {
                    throw new CapiException("Envelope format unknown or not implemented",
                            50021);
                }

                if (!obj.getContentType().equals(PKCSObjectIdentifiers.signedData)) {
                    throw new CapiException("Not a valid PKCS#7 signed-data object - wrong header "
                            + obj.getContentType().getId(),
                            50021);
                }

                CMSProcessableByteArray processContent = new CMSProcessableByteArray(content);

                // PKCS#7 signed data object
                ContentInfo sDataCint = obj;

                // Same detached binding as the Base64 branch, for PEM input.
                pkcs7SignedData = new CMSSignedData(processContent, sDataCint);

            } catch (Exception ex) {
                // not PEM encoded DER data
                if (debug) {
                    Trace.print(ex);
                }

                throw new CapiException("Envelope format unknown or not implemented",
                        50021);
            }
        }
    }

    /**
     * Validate ess cert id.
     *
     * @param essCertID
     *            the ess cert id
     * @param cert
     *            the cert
     * @throws CapiException
     *             the CAPI exception
     */
    public static void validateESSCertID(ESSCertID essCertID, X509Certificate cert)
            throws CapiException {
        try {
            // ESSCertID (V1) has no algorithm field, so its hash is always SHA-1 over the DER
            // certificate.
            if (!(MessageDigest.isEqual(essCertID.getCertHash(),
                    MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())))) {
                throw new Exception("ESSCertIDv1 certificate hash does not match certID hash.");
            }
            // issuerSerial is optional. When it is absent, only the certificate hash is compared.
            if (essCertID.getIssuerSerial() != null) {
                if (!essCertID.getIssuerSerial().getSerial().getValue().equals(cert.getSerialNumber())) {
                    throw new Exception(
                            "ESSCertIDv1 certificate serial number does not match certID serial number.");
                }

                final GeneralName[] names = essCertID.getIssuerSerial().getIssuer().getNames();
                X500Name name = X500Name
                        .getInstance(ASN1Primitive.fromByteArray((cert.getIssuerX500Principal().getEncoded())));
                boolean found = false;
                for (int i = 0; i != names.length; i++) {
                    // Tag 4 is the directoryName choice of GeneralName. Other name forms in
                    // issuerSerial are skipped, and at least one directoryName must equal the
                    // certificate's issuer.
                    if (names[i].getTagNo() == 4) {
                        if (X500Name.getInstance(names[i].getName()).equals(name)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    throw new Exception(
                            "ESSCertIDv1 certificate Issuer Name does not match certID Issuer Name. ");
                }
            }
        } catch (Exception ex) {
            // Every failure, including ASN.1 or digest errors, becomes 3010 carrying the original
            // message.
            throw new CapiException(ex.getMessage(), 3010);
        }
    }

    /**
     * Validate ess cert id.
     *
     * @param essCertID
     *            the ess cert id
     * @param cert
     *            the cert
     * @throws CapiException
     *             the CAPI exception
     */
    public static void validateESSCertID(ESSCertIDv2 essCertID, X509Certificate cert)
            throws CapiException {
        try {
            // The hash algorithm comes from the ESSCertIDv2 itself, by OID string. If the JCA
            // cannot resolve it, the exception is reported as 3010 like a mismatch.
            if (!(MessageDigest.isEqual(essCertID.getCertHash(),
                    MessageDigest.getInstance(essCertID.getHashAlgorithm().getAlgorithm().getId())
                            .digest(cert.getEncoded())))) {
                throw new Exception("ESSCertIDv2 certificate hash does not match certID hash.");
            }
            if (essCertID.getIssuerSerial() != null) {
                if (!essCertID.getIssuerSerial().getSerial().getValue().equals(cert.getSerialNumber())) {
                    throw new Exception(
                            "ESSCertIDv2 certificate serial number does not match certID serial number.");
                }

                final GeneralName[] names = essCertID.getIssuerSerial().getIssuer().getNames();
                X500Name name = X500Name
                        .getInstance(ASN1Primitive.fromByteArray((cert.getIssuerX500Principal().getEncoded())));

                boolean found = false;
                for (int i = 0; i != names.length; i++) {
                    if (names[i].getTagNo() == 4) {
                        if (X500Name.getInstance(names[i].getName()).equals(name)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    throw new Exception(
                            "ESSCertIDv2 certificate Issuer Name does not match certID Issuer Name. ");
                }
            }
        } catch (Exception ex) {
            throw new CapiException(ex.getMessage(), 3010);
        }
    }

    /**
     * This internal method is called by the constructor in charge to build an
     * object starting from a received signed envelope. The extraction of
     * certificates contained into the whole received signed envelope and the
     * verification of the signers is also performed. Only signers certificates
     * are returned as results of <code>verify()</code> method.
     *
     * @param data
     *            the detached content data (null if the content is encapsulated).
     * @throws CapiException
     *             the gacs ce exception
     */
    private void parseEnvelope(byte[] data) throws CapiException {

        // Null means encapsulated content. A detached envelope parsed this way has no signed
        // content, and the failure surfaces as 50000.
        if (data == null) {
            if (debug) {
                print("setting encapsulated content data...");
            }
            try {
                // get data to be signed from the signed content
                this.data = (byte[]) pkcs7SignedData.getSignedContent().getContent();

            } catch (Exception e) {
                if (debug) {
                    Trace.print(e);
                }
                throw new CapiException("No data found into encrypted envelope",
                        50000);

            }

        } else {
            if (debug) {
                print("setting detached content data...");
            }
            this.data = data; // detached Content data
        }

        if (debug) {
            print("getting certificates...");
        }
        Store certStore;
        try {
            // get certificates from pkcs7
             certStore = pkcs7SignedData.getCertificates();
        } catch (Exception e) {
            if (debug) {
                Trace.print(e);
            }
            throw new CapiException("Exception " + e.getMessage(), 50050);

        }
        try {
            if (debug && certStore == null) {
                print("no certificates found!");
            }
            // A missing certificate set is tolerated here. Any conversion failure gives 50050.
            X509Certificate[] x509Certificates = Certificate.getX509CertificatesFromStore(certStore);
            certsVector = new java.util.Vector<X509Certificate>(Arrays.asList(x509Certificates));
        } catch (Exception e) {
            if (debug) {
                Trace.print(e);
            }
            throw new CapiException("StoreException", 50050);
        }

        if (debug) {
            print(certsVector.size() + " certificates found");
        }

        // get signers info from pkcs7
        if (debug) {
            print("getting signers DN...");
        }
        // The three vectors are rebuilt from scratch on every parse. verifySigner appends to them
        // in signer order, and the index-based getters rely on that order matching
        // getSignerInfos().getSigners().
        this.signerDnVector = new java.util.Vector<String>();
        this.signerCertVector = new java.util.Vector<String>();
        this.signerVerifyVector = new java.util.Vector<VerifyInfo>();
        java.util.Vector<SignerInformation> signersVector;
        // Signer order from this collection defines the signer indices used by every public
        // getter.
        Collection<SignerInformation> vect = pkcs7SignedData.getSignerInfos().getSigners();
        signersVector = new java.util.Vector<SignerInformation>(vect);
        if (debug) {
            print("signerInformVector size = " + signersVector.size());
        }
        verifySigners(certStore, signersVector, signerDnVector, signerCertVector,
                signerVerifyVector);
        if (debug) {
            print("getting signers DN OK");
        }

    }

    /**
     * Verify signers.
     *
     * @param store
     *            the store
     * @param signers
     *            the signers
     * @param dns
     *            the dns
     * @param certs
     *            the certs
     * @param verifys
     *            the verifys
     * @throws CapiException
     *             the gacs ce exception
     */
    protected static void verifySigners(Store store, java.util.Vector<SignerInformation> signers,
            java.util.Vector<String> dns, java.util.Vector<String> certs,
            java.util.Vector<VerifyInfo> verifys) throws CapiException {

        try {
            // Signers are verified in order. An exception in one aborts the whole parse with
            // 50050.
            for (int c = 0; c < signers.size(); c++) {
                SignerInformation si = (SignerInformation) signers.elementAt(c);
                verifySigner(si, store, dns, certs, verifys);
            }
        } catch (Exception e) {
            // The message of the underlying failure is kept.
            throw new CapiException(e.getMessage(), 50050);
        }
    }
    /**
     * Checks whether the signer has a valid signing certificate attribute (V1).
     *
     * @param sinf
     *            the signer info.
     * @param cert
     *            the certificate.
     * @return true if the attribute is present and matches the certificate.
     * @throws CapiException
     *             if the attribute cannot be parsed or validated.
     */
    protected static boolean hasSigningCertificate(SignerInformation sinf,X509Certificate cert) throws CapiException {
        // Checks only the first ESSCertID of a V1 attribute. Any parsing or matching failure is
        // reported as 3010, not false.
        AttributeTable signedAttrs = sinf.getSignedAttributes();
        if (signedAttrs == null) {
            if (debug) {
                print("No signed attribute table found.");
            }
            return false;
        }

        ESSCertID essCertIDv1 = null;
        Attribute attrv1 = signedAttrs.get(PKCSObjectIdentifiers.id_aa_signingCertificate);
        if (attrv1 == null) {
            if (debug) {
                print("No signing certificate attribute found.");
            }
            return false;
        }
        try {
            if (debug) {
                print("Found signing certificate attribute V1");
            }
            // Only the first attribute value is read.
            SigningCertificate signingCertV1 = SigningCertificate.getInstance(attrv1.getAttrValues().getObjectAt(0));
            essCertIDv1 = ESSCertID.getInstance(signingCertV1.getCerts()[0]);
            if (debug) {
                print("Validating the first ESSCertID ...");
            }
            validateESSCertID(essCertIDv1, cert);
        } catch (Exception ex) {
            // Parsing and validation errors alike are reported with this single message.
            throw new CapiException("Cannot parse ESSCertID",
                    3010);
        }

        if (debug) {
            print("ESSCertID V1 successfully validated.");
        }
        return true;
    }

    /**
     * Checks whether the signer info has no signed attributes.
     *
     * @param sinf
     *            the signer info.
     * @return true if no signed attribute table is present.
     * @throws Exception
     *             on error
     */
    public static boolean hasNoSignedAttribute(SignerInformation sinf) throws Exception {
        // Only a missing table counts. An empty table returns false.
        AttributeTable signedAttrs = sinf.getSignedAttributes();
        if (signedAttrs == null) {
            if (debug) {
                print("No signed attribute table found.");
            }
            return true;
        }
        return false;
    }
    /**
     * Checks whether the signer has a valid signing certificate attribute V2.
     *
     * @param sinf
     *            the signer info.
     * @param cert
     *            the certificate.
     * @return true if the attribute is present and matches the certificate.
     * @throws CapiException
     *             if the attribute cannot be parsed or validated.
     */
    protected static boolean hasSigningCertificateV2(SignerInformation sinf,X509Certificate cert) throws CapiException {

        // These traces run before the attribute checks, so they show the SignerId even when
        // parsing fails later.
        if (debug) {
            print("sinf.getSID().getIssuer().toString() "+sinf.getSID().getIssuer().toString());
        }
        if (debug) {
            print("sinf.getSID().getSerialNumber().toString() "+sinf.getSID().getSerialNumber().toString());
        }
        if (debug) {
            print("certificate cn "+cert.getSubjectDN().getName());
        }
        AttributeTable signedAttrs = sinf.getSignedAttributes();

        if (signedAttrs == null) {
            if (debug) {
                print("No signed attribute table found.");
            }
            return false;
        }

        ESSCertIDv2 essCertIDv2 = null;
        Attribute attrv2 = signedAttrs.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);

        // Get Signing Certificate V2 if supplied
        if (attrv2 == null) {
            if (debug) {
                print("No signing certificate attribute V2 found.");
            }
            return false;
        } else {
            if (debug) {
                print("Found signing certificate attribute V2.");
            }
        }

        // The first attribute value must already be an ASN1Sequence. Otherwise the cast throws
        // outside the fallback below.
        ASN1Sequence asnSign = (ASN1Sequence)attrv2.getAttrValues().getObjectAt(0);

        // If signing-certificate-v2 exists, retrieve corresponding ESSCertIdv2
        // objects
        SigningCertificateV2 signingCertV2 = SigningCertificateV2.getInstance(asnSign);
        try {
            // getCerts() can throw on encodings that the strict parser rejects. The fallback below
            // reads the first element of the certs sequence by hand. Only that first ESSCertIDv2
            // is ever validated.
            essCertIDv2 = signingCertV2.getCerts()[0];

        } catch (Exception ex) {
            if (debug) {
                print("Cannot instantiate ESSCertIDv2: Exception "+ex.getMessage()+". Retrying...");
            }
            // The fallback digs into the first element, the sequence of ESSCertIDv2 entries, and
            // uses only its first entry.
            ASN1Sequence sign = ASN1Sequence.getInstance(asnSign.getObjectAt(0));
            if (sign.size() > 0) { // must be as a minimum for cardinality =1
                ASN1Sequence seq = ASN1Sequence.getInstance(sign.getObjectAt(0));

                // A one-element ESSCertIDv2 carries only certHash. The hash algorithm is then
                // taken to be SHA-256, matching the default that ESSCertIDv2 defines when
                // hashAlgorithm is omitted. Longer sequences are parsed normally.
                if (seq.size()==1) {
                    if (debug) {
                        print("ESSCertIDv2 contains only SHA256 Hash");
                    }

                    // only hash value
                    byte[] hashValue = ASN1OctetString.getInstance(seq.getObjectAt(0).toASN1Primitive()).getOctets();
                    // Builds the implicit SHA-256 form so the shared validator can handle it.
                    essCertIDv2= new ESSCertIDv2(new AlgorithmIdentifier(
                            NISTObjectIdentifiers.id_sha256), hashValue);
                } else {
                    // A full ESSCertIDv2 with its own algorithm and optional issuerSerial.
                    essCertIDv2 = ESSCertIDv2.getInstance(seq);

                }
            } else {
                throw new CapiException("Cannot parse ESSCertIDv2",
                        3010);
            }



        }

        if (essCertIDv2 != null) {
            String algorithm = essCertIDv2.getHashAlgorithm().getAlgorithm().getId();

            // Validate only the signing certificate
            if (debug) {
                print("Validating the first ESSCertID ...");
            }
            validateESSCertID(essCertIDv2, cert);
            if (debug) {
                print("ESSCertID V2 successfully validated.");
            }
            return true;
        } else {
            throw new CapiException("Cannot parse ESSCertIDv2",
                    3010);
        }

    }

    /**
     * Returns the hash algorithm OID of the signing certificate attribute V2.
     *
     * @param sinf
     *            the signer info.
     * @param cert
     *            the certificate.
     * @return the hash algorithm OID, or null if no attribute is present.
     * @throws CapiException
     *             if the attribute cannot be parsed or validated.
     */
    protected static String getSigningCertificateV2HashAlg(SignerInformation sinf,X509Certificate cert) throws CapiException {
        // Returns null when the attribute is absent, and throws 3010 when it is present but
        // unparsable or not matching.
        AttributeTable signedAttrs = sinf.getSignedAttributes();
        if (signedAttrs == null) {
            if (debug) {
                print("No signed attribute table found.");
            }
            return null;
        }

        ESSCertIDv2 essCertIDv2;
        Attribute attrv2 = signedAttrs.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);

        // Get Signing Certificate V2 if supplied
        if (attrv2 == null) {
            if (debug) {
                print("No signing certificate attribute V2 found.");
            }
            return null;
        } else {
            if (debug) {
                print("Found signing certificate attribute V2.");
            }
        }

        ASN1Sequence asnSign = (ASN1Sequence)attrv2.getAttrValues().getObjectAt(0);

        // If signing-certificate-v2 exists, retrieve corresponding ESSCertIdv2
        // objects
        SigningCertificateV2 signingCertV2 = SigningCertificateV2.getInstance(asnSign);
        try {
            essCertIDv2 = signingCertV2.getCerts()[0];

        } catch (Exception ex) {
            if (debug) {
                print("Cannot instantiate ESSCertIDv2: Exception "+ex.getMessage()+". Retrying...");
            }
            ASN1Sequence sign = ASN1Sequence.getInstance(asnSign.getObjectAt(0));
            if (sign.size() > 0) { // must be as a minimum for cardinality =1
                ASN1Sequence seq = ASN1Sequence.getInstance(sign.getObjectAt(0));

                if (seq.size()==1) {
                    if (debug) {
                        print("ESSCertIDv2 contains only SHA256 Hash");
                    }

                    // only hash value
                    byte[] hashValue = ASN1OctetString.getInstance(seq.getObjectAt(0).toASN1Primitive()).getOctets();
                    essCertIDv2= new ESSCertIDv2(new AlgorithmIdentifier(
                            NISTObjectIdentifiers.id_sha256), hashValue);
                } else {
                    essCertIDv2 = ESSCertIDv2.getInstance(seq);

                }
            } else {
                throw new CapiException("Cannot parse ESSCertIDv2",
                        3010);
            }



        }

        if (essCertIDv2 != null) {

            // Validate only the signing certificate
            if (debug) {
                print("Validating the first ESSCertID ...");
            }

            validateESSCertID(essCertIDv2, cert);

            if (debug) {
                print("ESSCertID V2 successfully validated.");
            }
            // The OID of the hash used in the validated ESSCertIDv2, SHA-256 when it was left
            // implicit.
            return essCertIDv2.getHashAlgorithm().getAlgorithm().getId();

        } else {
            throw new CapiException("Cannot parse ESSCertIDv2",
                    3010);
        }

    }


    /**
     * Verify a signer.
     *
     * @param sinf
     *            the signer info.
     * @param store
     *            the store of certificate.
     * @param dns
     *            the dns.
     * @param certs
     *            the certs.
     * @param verifyInfos
     *            the verify infos.
     * @throws Exception
     *             the gacs ce exception
     */
    protected static void verifySigner(SignerInformation sinf, Store store,
            java.util.Vector<String> dns, java.util.Vector<String> certs,
            java.util.Vector<VerifyInfo> verifyInfos) throws Exception {

        SignerId sid = null;
        try {
            // A failure here records reason 2. The lookup below still runs.
            sid = sinf.getSID();

            // SignerId may use SubjectKeyIdentifier or IssuerAndSerialNumber
            if (sid.getSubjectKeyIdentifier() != null) {
                if (debug) {
                    print("signerInfo has SubjectKeyIdentifier");
                }
            } else {
                if (debug) {
                    print("signerInfo has IssuerAndSerialNumber");
                }
            }

        } catch (Exception ex) {
            if (debug) {
                print("Cannot validate signature: Exception "+ex.getMessage());
            }
            if (debug) {
                Trace.print(ex);
            }
            verifyInfos.addElement(new VerifyInfo(false, 2));
        }

        @SuppressWarnings("unchecked")
        Collection<X509CertificateHolder> certCollection = store.getMatches(sid);

        // Only the first certificate matching the SignerId is used.
        if (certCollection.size() > 0) {
            try {
                //get signer certificate for verification
                X509CertificateHolder signerCert =  certCollection.iterator().next();

                // dns and certs are filled before any check, so a signer whose checks fail still
                // has its DN and certificate listed.
                Certificate signerCertificate = new Certificate(signerCert.getEncoded());

                String dn = signerCertificate.getSubjectDN();
                dns.addElement(dn);

                String EncodedCert = signerCertificate.getEncoded();
                certs.addElement(EncodedCert);

                if (debug) {
                    print("Found signer certificate: "+dn);
                }

                boolean isSigningCertificate = false;
                boolean isSigningCertificateV2 = false;

                // A V1 signingCertificate attribute takes precedence. When it is present, the V2
                // attribute is never examined, and at most one of the two flags below ends up
                // true.
                if (sinf.getSignedAttributes() != null) {
                    AttributeTable signedAttrs = sinf.getSignedAttributes();
                    Attribute attrv1 = signedAttrs.get(PKCSObjectIdentifiers.id_aa_signingCertificate);

                    if (attrv1 != null) {
                        if (debug) {
                            print("Found signing certificate attribute V1");
                        }


                        // Only the first ESSCertID of the V1 attribute is validated.
                        SigningCertificate signingCertV1 = SigningCertificate.getInstance(attrv1.getAttrValues().getObjectAt(0));
                        ESSCertID essCertIDv1 = ESSCertID.getInstance(signingCertV1.getCerts()[0]);


                        if (debug) {
                            print("Validating the first ESSCertID ...");
                        }
                        try {
                            validateESSCertID(essCertIDv1, signerCertificate.getInternalCert());

                        } catch (Exception validateEsx) {
                            // On an ESSCertID mismatch the signature itself is not checked. The
                            // signer is recorded with reason 3 and the method returns, so dns and
                            // certs already hold this signer's entries and the three vectors stay
                            // aligned.
                            verifyInfos.addElement(new VerifyInfo(false, 3));
                            return;

                        }
                        isSigningCertificate = true;
                        if (debug) {
                            print("ESSCertID V1 successfully validated.");
                        }

                    } else {
                        try {
                            // A V2 parsing or matching failure is treated like a V1 mismatch, as
                            // reason 3.
                            isSigningCertificateV2 = hasSigningCertificateV2(sinf, signerCertificate.getInternalCert());
                        } catch (Exception validateEsx) {
                            verifyInfos.addElement(new VerifyInfo(false, 3));
                            return;
                        }
                    }
                } else {
                    if (debug) {
                        print("No signed attribute table found.");
                    }
                }

                // verify signature
                if(sinf.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(signerCert)))
                {
                    // Signature verified. The signing certificate flags record which attribute was
                    // also validated.
                    VerifyInfo vi = new VerifyInfo(true);
                    // V2 is reported in preference to V1. Only one flag is ever set.
                    if (isSigningCertificateV2) {

                        vi.setSigningCertificateV2(isSigningCertificateV2);
                    } else if (isSigningCertificate) {

                        vi.setSigningCertificate(isSigningCertificate);
                    }
                    verifyInfos.addElement(vi);
                    if (debug) {
                        print("Valid signature");
                    }
                } else {
                    // signer signature could not be verified
                    verifyInfos.addElement(new VerifyInfo(false, 1));
                    if (debug) {
                        print("Invalid signature");
                    }
                }

            } catch (Exception ex) {
                // cannot validate signature
                if (debug) {
                    print("Cannot validate signature: Exception "+ex.getMessage());
                }
                if (debug) {
                    Trace.print(ex);
                }

                // Any unexpected error during verification is reported as reason 2, "cannot
                // validate", not as an invalid signature.
                verifyInfos.addElement(new VerifyInfo(false, 2));
            }
        } else {
            if (debug) {
                print("Not found signer certificate and cannot validate signature");
            }
            // Null placeholders keep signerDnVector, signerCertVector and signerVerifyVector the
            // same length as the signer list, so index i means the same signer in all of them.
            // listSigners() and getSignerCertificate() can therefore return null for such a
            // signer.
            dns.addElement(null);
            certs.addElement(null);
            // A signer without a certificate in the envelope cannot be verified, so it is recorded
            // with reason 2.
            verifyInfos.addElement(new VerifyInfo(false, 2));
        }

    }

    /**
     * Decodes a PKCS#7/CMS signed envelope (Base64-encoded or PEM)
     * received by input, then parses the object and verifies
     * signatures. Please note that in case any signature could not be
     * successfully verified, <code>verify(int)</code> method will fail for
     * this signer and the related certificate is not returned.
     *
     * @param str
     *            the str to be parsed.
     * @throws CapiException
     *             If parameters are wrong or if an internal error occurs.
     */
    public SignedEnvelope(String str) throws CapiException {

        mode = IMPLICIT; // only implicit mode allowed, in order to verify
        // signature bound to content

        status = ST_PARSE;

        if (str == null) { // invalid or null data ...
            throw new CapiException("Null data", 1001);
        }

        // String input is tried only as Base64 or PEM. Raw DER must use the byte[] constructor.
        Token.initializeSecurityProvider();

        instanceDigest();

        // Try to read as Base64 or tagged PEM
        loadB64orPEMEnvelope(str.getBytes());

        if (pkcs7SignedData == null) {
            if (debug) {
                print("null pkcs7SignedData");
            }

            throw new CapiException("Internal error", 50050);
        }

        // from this point decoding is over and signed data can be used
        if (debug) {
            print("signed data ok");
        }

        // parse signedEnveloped objects: fill data, certificates and signers
        // vectors
        parseEnvelope(null); // throws CapiException
    }

    /**
     * Decodes an out-of-content, PKCS#7/CMS signed envelope (Base64-encoded
     * or PEM) received by input, then parses the object and verifies
     * signatures. Signers are bound to the outer content received by
     * <code>externalContent</code> parameter. Please note that in case any
     * signature could not be successfully verified, <code>verify</code> method
     * will fail for this signer and the related certificate is not returned.
     *
     * @param str
     *            Signed envelope to parse.
     * @param externalContent
     *            the external content.
     * @throws CapiException
     *             If parameters are wrong or if an internal error occurs.
     */
    public SignedEnvelope(String str, byte[] externalContent) throws CapiException {

        // EXPLICIT marks a detached envelope whose signatures are checked against externalContent.
        mode = EXPLICIT;
        status = ST_PARSE;

        // Both the envelope and the content are required. An empty content array is accepted.
        if ((str == null) || (externalContent == null)) {
            // invalid data ...
            throw new CapiException("Null data", 1001);
        }

        Token.initializeSecurityProvider();

        instanceDigest();

        // try to instance pkcs7 object from Base64 or PEM ("tagged format")
        loadB64orPEMEnvelope(str.getBytes(), externalContent);

        if (pkcs7SignedData == null) {
            if (debug) {
                print("null pkcs7SignedData");
            }
            throw new CapiException("Internal error", 50050);
        }

        // from this point decoding is over and signed data can be used
        if (debug) {
            print("signed data ok");
        }

        // parse signedEnveloped objects: fill data, certificates and signers
        // vectors
        parseEnvelope(externalContent); // throws CapiException
    }

    /**
     * Lists the subject DNs of all signers contained in a signed envelope.
     *
     * @return An array of String containing the DN of each signer.
     */
    public String[] listSigners() {
        // Entries are in signer order and may be null for signers whose certificate was not found
        // in the envelope.
        String[] temp = new String[signerDnVector.size()];
        for (int ctr = 0; ctr < temp.length; ctr++) {
            temp[ctr] = (String) signerDnVector.elementAt(ctr);
        }
        return temp;
    }

    /**
     * Returns the field itself, not a copy. Changes made by the caller affect the data signed by
     * later addSigner calls.
     */
    public byte[] getData() {


        return data;

    }

    public int getDataType() {

        // A parsed envelope never sets type (0), so it reports TYPEDATA (1).
        return type == 0 ? 1 : type;
    }

    /**
     * Returns all certificates found into a <code>SignedEnvelope</code> object.
     *
     * @return An array of String containing each encoded certificate.
     * @throws CapiException
     *             the gacs ce exception
     */
    public String[] listCertificates() throws CapiException {
        try {
            String[] temp = new String[certsVector.size()];
            for (int i = 0; i < temp.length; i++) {


                    X509Certificate cert = certsVector.elementAt(i);
                    Certificate certificate = new Certificate(cert);
                    temp[i] = certificate.getEncoded();


            }


            return temp;

        } catch (CapiException gce) {
            if (debug) {
                Trace.print(gce);
            }
            throw gce;
        } catch (Exception e) {
            if (debug) {
                Trace.print(e);
            }

            throw new CapiException("Internal error", 50050);
        }

    }

    /**
     * Returns the encoded certificate of the signer at the given index, provided
     * that its signature has been successfully verified.
     *
     * @param signerIndex
     *            Signer index (starting from 0) as returned by
     *            <code>listSigners()</code> method.
     * @return String containing the encoded signer certificate.
     * @throws CapiException
     *             If the index is wrong or the signature is invalid. This
     *             error may also occur if the method is called before parsing
     *             or signing an envelope.
     */
    public String verify(int signerIndex) throws CapiException {

        // Both built and parsed envelopes satisfy this once pkcs7SignedData exists.
        if (pkcs7SignedData == null) {

            // no data signed
            throw new CapiException("Data must be signed before", 50001);
        }

        // The three vectors are checked separately, so a mismatch in their lengths yields 50010
        // instead of an index exception.
        if ((signerIndex < 0) || (signerIndex >= signerDnVector.size())) {
            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }

        if ((signerIndex < 0) || (signerIndex >= signerCertVector.size())) {

            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }

        if ((signerIndex < 0) || (signerIndex >= signerVerifyVector.size())) {
            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }

        // check signature verification
        // throw exception if invalid signature
        VerifyInfo verify = signerVerifyVector.elementAt(signerIndex);
        // Only verified signers return a certificate. Otherwise the VerifyInfo reason (1 bad
        // signature, 2 not verifiable, 3 signing certificate mismatch) travels with the exception.
        if (verify.isValid())
         {
            return signerCertVector.elementAt(signerIndex);
        }
         else {
            throw new CapiException("Invalid signature",
                    // signer signature could not be verified
                    3010, verify.getReason());
        }
    }

    /**
     * In case of an envelope parsed by a <code>SignedEnvelope</code> object,
     * this method returns the encoded certificate of the signer at the given
     * index.
     *
     * @param signerIndex
     *            Signer index (starting from 0) as returned by
     *            <code>listSigners()</code> method.
     * @return String containing the encoded signer certificate.
     * @throws CapiException
     *             If the index is wrong. This error may also occur if the
     *             method is called before parsing or signing an envelope.
     */
    public String getSignerCertificate(int signerIndex) throws CapiException {

        if (pkcs7SignedData == null) {

            // no data signed
            throw new CapiException("Data must be signed before", 50001);
        }

        if ((signerIndex < 0) || (signerIndex >= signerDnVector.size())) {

            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }

        if ((signerIndex < 0) || (signerIndex >= signerCertVector.size())) {
            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }

        if ((signerIndex < 0) || (signerIndex >= signerVerifyVector.size())) {
            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }

        return signerCertVector.elementAt(signerIndex);

    }

    /**
     * Returns the digest algorithm of the signer info at the given index.
     *
     * @param signerIndex
     *            Signer index (starting from 0) as returned by
     *            <code>listSigners()</code> method.
     * @return "SHA256", "SHA1" or the digest algorithm OID represented as a
     *         String object.
     * @throws CapiException
     *             the CAPI exception
     */
    public String getSignerDigestAlg(int signerIndex) throws CapiException {

        // Read straight from the signer infos, so it works even for signers whose verification
        // failed.
        if (pkcs7SignedData == null) {

            // null parameters
            throw new CapiException("Null parameters", 1001);
        }

        try {
            Collection<SignerInformation> vect = pkcs7SignedData.getSignerInfos().getSigners();
            java.util.Vector<SignerInformation> signersVector = new java.util.Vector<SignerInformation>(vect);

            if ((signerIndex < 0) || (signerIndex >= signersVector.size())) {

                // wrong signer index
                throw new CapiException("Wrong signer index", 50010);
            }
            SignerInformation si = (SignerInformation) signersVector.elementAt(signerIndex);
            if (debug) {
                print("[getSignerDigestAlg] "+si.getDigestAlgOID());
            }

            // SHA256 and SHA1 here are the OID strings used by CMSSignedDataGenerator, so the OID
            // is compared, not a name.
            if (si.getDigestAlgOID().equalsIgnoreCase(SHA256))
            {
                return "SHA256";
            }else if (si.getDigestAlgOID().equalsIgnoreCase(SHA1))
            {
                return "SHA1";
            }


            // otherwise return OID
            return si.getDigestAlgOID();

        } catch (CapiException gex) {
            if (debug) {
                Trace.print(gex);
            }
            throw gex;
        } catch (Exception e) {
            if (debug) {
                Trace.print(e);
            }
            throw new CapiException("Cannot get signer digest algorithm oid "+e.getMessage(),
                    50023);
        }

    }

    /**
     * Returns the digest algorithm OID of the signer info at the given index.
     *
     * @param signerIndex
     *            Signer index (starting from 0) as returned by
     *            <code>listSigners()</code> method.
     * @return the digest algorithm OID represented as a String object.
     * @throws CapiException
     *             the CAPI exception
     */
    public String getSignerDigestAlgOid(int signerIndex) throws CapiException {

        if (pkcs7SignedData == null) {

            // null parameters
            throw new CapiException("Null parameters", 1001);
        }

        try {
            Collection<SignerInformation> vect = pkcs7SignedData.getSignerInfos().getSigners();
            java.util.Vector<SignerInformation> signersVector = new java.util.Vector<SignerInformation>(vect);

            if ((signerIndex < 0) || (signerIndex >= signersVector.size())) {

                // wrong signer index
                throw new CapiException("Wrong signer index", 50010);
            }
            SignerInformation si = (SignerInformation) signersVector.elementAt(signerIndex);
            if (debug) {
                print("[getSignerDigestAlg] "+si.getDigestAlgOID());
            }

            return si.getDigestAlgOID();

        } catch (CapiException gex) {
            if (debug) {
                Trace.print(gex);
            }
            throw gex;
        } catch (Exception e) {
            if (debug) {
                Trace.print(e);
            }
            throw new CapiException("Cannot get signer digest algorithm oid "+e.getMessage(),
                    50023);
        }

    }

    /**
     * Checks if the signer at the given index has a signing certificate V2 attribute.
     *
     * @param signerIndex
     *            Signer index (starting from 0) as returned by
     *            <code>listSigners()</code> method.
     * @return true, if for corresponding signer a signing certificate V2 attribute was validated.
     * @throws CapiException
     *             the CAPI exception
     */
    public boolean hasSigningCertificateV2(int signerIndex) throws CapiException {

        if (pkcs7SignedData == null) {

            // null parameters
            throw new CapiException("Null parameters", 1001);
        }


        if (pkcs7SignedData == null) {

            // no data signed
            throw new CapiException("Data must be signed before", 50001);
        }

        if ((signerIndex < 0) || (signerIndex >= signerDnVector.size())) {

            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }

        if ((signerIndex < 0) || (signerIndex >= signerCertVector.size())) {
            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }

        if ((signerIndex < 0) || (signerIndex >= signerVerifyVector.size())) {
            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }

        VerifyInfo verify = signerVerifyVector.elementAt(signerIndex);


        return verify.hasSigningCertificateV2() ;


    }

    /**
     * Returns the hash algorithm OID of the signing certificate V2 attribute
     * of the signer at the given index.
     *
     * @param signerIndex
     *            Signer index (starting from 0) as returned by
     *            <code>listSigners()</code> method.
     * @return the hash algorithm OID, or null if not available.
     * @throws CapiException
     *             the CAPI exception
     */
    public String getSigningCertificateV2HashAlg(int signerIndex) throws CapiException {

        String hashAlg=null;

        if (pkcs7SignedData == null) {

            // null parameters
            throw new CapiException("Null parameters", 1001);
        }


        if (pkcs7SignedData == null) {

            // no data signed
            throw new CapiException("Data must be signed before", 50001);
        }

        if ((signerIndex < 0) || (signerIndex >= signerDnVector.size())) {

            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }

        if ((signerIndex < 0) || (signerIndex >= signerCertVector.size())) {

            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }

        if ((signerIndex < 0) || (signerIndex >= signerVerifyVector.size())) {

            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }

        // May be null when the signer's certificate was missing. That case, like a missing
        // attribute or a mismatch, ends in null instead of an exception.
        String signerCertificate = (String) signerCertVector.get(signerIndex);
        try {
            Collection<SignerInformation> vect = pkcs7SignedData.getSignerInfos().getSigners();
            java.util.Vector<SignerInformation> signersVector = new java.util.Vector<SignerInformation>(vect);

            if ((signerIndex < 0) || (signerIndex >= signersVector.size())) {

                // wrong signer index
                throw new CapiException("Wrong signer index", 50010);
            }
            SignerInformation sinf = (SignerInformation) signersVector.elementAt(signerIndex);

            Certificate certificate = new Certificate(Util.getBytes(signerCertificate));
            X509Certificate cert = certificate.getInternalCert();


            hashAlg =getSigningCertificateV2HashAlg(sinf, cert);


            return hashAlg;

        } catch (CapiException gex) {
            if (debug) {
                Trace.print(gex);
            }
            return null;
        } catch (Exception e) {
            if (debug) {
                Trace.print(e);
            }
            return null;
        }


    }

    /**
     * Checks if the signer at the given index has a signing certificate (V1) attribute.
     *
     * @param signerIndex
     *            Signer index (starting from 0) as returned by
     *            <code>listSigners()</code> method.
     * @return true, if for corresponding signer a signing certificate attribute was validated.
     * @throws CapiException
     *             the CAPI exception
     */
    public boolean hasSigningCertificate(int signerIndex) throws CapiException {

        if (pkcs7SignedData == null) {

            // null parameters
            throw new CapiException("Null parameters", 1001);
        }


        if (pkcs7SignedData == null) {

            // no data signed
            throw new CapiException("Data must be signed before", 50001);
        }

        if ((signerIndex < 0) || (signerIndex >= signerDnVector.size())) {

            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }

        if ((signerIndex < 0) || (signerIndex >= signerCertVector.size())) {

            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }

        if ((signerIndex < 0) || (signerIndex >= signerVerifyVector.size())) {

            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }

        VerifyInfo verify = signerVerifyVector.elementAt(signerIndex);


        return verify.hasSigningCertificate() ;


    }

    /**
     * Checks if the signer info at the given index has no signed attributes.
     *
     * @param signerIndex
     *            Signer index (starting from 0) as returned by
     *            <code>listSigners()</code> method.
     * @return true, if the corresponding signer has no signed attributes.
     * @throws CapiException
     *             the CAPI exception
     */
    public boolean hasNoSignerAttribute(int signerIndex) throws CapiException {

        if (pkcs7SignedData == null) {

            // null parameters
            throw new CapiException("Null parameters", 1001);
        }


        if (pkcs7SignedData == null) {

            // no data signed
            throw new CapiException("Data must be signed before", 50001);
        }

        if ((signerIndex < 0) || (signerIndex >= signerDnVector.size())) {

            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }

        if ((signerIndex < 0) || (signerIndex >= signerCertVector.size())) {

            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }

        if ((signerIndex < 0) || (signerIndex >= signerVerifyVector.size())) {

            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }



        try {
            Collection<SignerInformation> vect = pkcs7SignedData.getSignerInfos().getSigners();
            java.util.Vector<SignerInformation> signersVector = new java.util.Vector<SignerInformation>(vect);

            if ((signerIndex < 0) || (signerIndex >= signersVector.size())) {

                // wrong signer index
                throw new CapiException("Wrong signer index", 50010);
            }
            SignerInformation sinf = (SignerInformation) signersVector.elementAt(signerIndex);



            // Errors while reading the signer report false, the same as "attributes present".
            return hasNoSignedAttribute(sinf);

        } catch (CapiException gex) {
            if (debug) {
                Trace.print(gex);
            }
            return false;
        } catch (Exception e) {
            if (debug) {
                Trace.print(e);
            }
            return false;
        }


    }

    /**
     * In case of an envelope parsed by a <code>SignedEnvelope</code> object,
     * this method returns the encryption algorithm inside the signer info of
     * the envelope, corresponding to its own index inserted into the envelope.
     *
     * @param signerIndex
     *            Signer index (starting from 0) as returned by
     *            <code>listSigners()</code> method.
     * @return "RSA" or the related OID represented as a String object.
     * @throws CapiException
     *             the CAPI exception
     */
    public String getSignerEncryptionAlg(int signerIndex) throws CapiException {

        if (pkcs7SignedData == null) {

            // null parameters
            throw new CapiException("Null parameters", 1001);
        }

        try {
            Collection<SignerInformation> vect = pkcs7SignedData.getSignerInfos().getSigners();
            java.util.Vector<SignerInformation> signersVector = new java.util.Vector<SignerInformation>(vect);

            if ((signerIndex < 0) || (signerIndex >= signersVector.size())) {
                // wrong signer index
                throw new CapiException("Wrong signer index", 50010);
            }

            SignerInformation si = (SignerInformation) signersVector.elementAt(signerIndex);

            // Only the RSA encryption OID is mapped to a name. Other algorithms return their OID.
            if (si.getEncryptionAlgOID().equalsIgnoreCase(CMSSignedDataGenerator.ENCRYPTION_RSA)) {
                if (debug) {
                    print("[getEncryptionAlgOID] is ENCRYPTION_RSA");
                }

                return "RSA";
            }

            if (debug) {
                print("[getEncryptionAlgOID] " + si.getEncryptionAlgOID());
            }

            return si.getEncryptionAlgOID();

        } catch (CapiException gex) {
            if (debug) {
                Trace.print(gex);
            }
            throw gex;
        } catch (Exception e) {
            if (debug) {
                Trace.print(e);
            }
            throw new CapiException("Cannot get signer encryption algorithm oid " + e.getMessage(),
                    50023);
        }

    }

    /**
     * In case of an envelope parsed by a
     * <code>SignedEnvelope</code> object, this method returns
     * the signature inside the signer info of the signed envelope,
     * corresponding to its own index inserted into the envelope.
     *
     * @param signerIndex
     *            Signer index (starting from 0) as returned by
     *            <code>listSigners()</code> method.
     * @return the signature represented as a byte array.
     * @throws CapiException
     *             the CAPI exception
     */
    public byte[] getSignature(int signerIndex) throws CapiException {

        if (pkcs7SignedData == null) {

            // null parameters
            throw new CapiException("Null parameters", 1001);
        }

        try {
            Collection<SignerInformation> vect = pkcs7SignedData.getSignerInfos().getSigners();
            java.util.Vector<SignerInformation> signersVector = new java.util.Vector<SignerInformation>(vect);

            if ((signerIndex < 0) || (signerIndex >= signersVector.size())) {
                // wrong signer index
                throw new CapiException("Wrong signer index", 50010);
            }

            SignerInformation si = (SignerInformation) signersVector.elementAt(signerIndex);

            return si.getSignature();

        } catch (CapiException gex) {
            if (debug) {
                Trace.print(gex);
            }
            throw gex;
        } catch (Exception e) {
            if (debug) {
                Trace.print(e);
            }
            throw new CapiException("Cannot get signature value",
                    50023);
        }

    }

    /**
     * Gets the signing time.
     *
     * @param signerIndex
     *            the signer index
     * @param format
     *            the format
     * @return the signing time, or null if not present
     * @throws CapiException
     *             the CAPI exception
     */
    public String getSigningTime(int signerIndex, String format) throws CapiException {

        if (pkcs7SignedData == null) {

            // null parameters
            throw new CapiException("Null parameters", 1001);
        }

        try {
            Collection<SignerInformation> vect = pkcs7SignedData.getSignerInfos().getSigners();
            java.util.Vector<SignerInformation> signersVector = new java.util.Vector<SignerInformation>(vect);


            if ((signerIndex < 0) || (signerIndex >= signersVector.size())) {
                // wrong signer index
                throw new CapiException("Wrong signer index", 50010);
            }

            SignerInformation si = (SignerInformation) signersVector.elementAt(signerIndex);

            // Null when the signer has no signed attributes or no signingTime attribute.
            Date date = getSignatureTime(si);

            if (date == null) {
                return null;
            }

            // The pattern is passed to Util.formatDate as given. Formatting failures are reported
            // as 50023.
            return Util.formatDate(date, format);

        } catch (CapiException gex) {
            if (debug) {
                Trace.print(gex);
            }
            throw gex;
        } catch (Exception e) {
            if (debug) {
                Trace.print(e);
            }
            throw new CapiException("Wrong signingTime format",
                    50023);
        }
    }

    /**
     * Gets the message digest.
     *
     * @param signerIndex
     *            the signer index
     * @return the message digest
     * @throws CapiException
     *             the CAPI exception
     */
    public byte[] getMessageDigest(int signerIndex) throws CapiException {

        if (pkcs7SignedData == null) {

            // null parameters
            throw new CapiException("Null parameters", 1001);
        }

        try {

            Collection<SignerInformation> vect = pkcs7SignedData.getSignerInfos().getSigners();
            java.util.Vector<SignerInformation> signersVector = new java.util.Vector<SignerInformation>(vect);

            if ((signerIndex < 0) || (signerIndex >= signersVector.size())) {
                // wrong signer index
                throw new CapiException("Wrong signer index", 50010);
            }

            SignerInformation si = (SignerInformation) signersVector.elementAt(signerIndex);

            // Null when there are no signed attributes or no messageDigest attribute.
            byte[] messageDigestVal = getMessageDigest(si);

            return messageDigestVal;

        } catch (CapiException gex) {
            if (debug) {
                Trace.print(gex);
            }
            throw gex;
        } catch (Exception e) {
            if (debug) {
                Trace.print(e);
            }
            throw new CapiException("Wrong signingTime format",
                    50023);
        }
    }

    /**
     * Gets the message digest.
     *
     * @param si
     *            the signer information.
     * @return the message digest.
     */
    private byte[] getMessageDigest(SignerInformation si) {

        AttributeTable signedAttrs = si.getSignedAttributes();
        byte[] messageDigestVal = null;

        if (signedAttrs != null) {
            // Get message digest
            Attribute attr = signedAttrs.get(CMSAttributes.messageDigest);
            if (attr != null) {
                // Only the first value of the attribute is read. A non-octet-string value throws
                // ClassCastException, which the public overload turns into 50023.
                messageDigestVal = ((ASN1OctetString) attr.getAttrValues().getObjectAt(0).toASN1Primitive()).getOctets();
            }
        }

        return messageDigestVal;
    }

    /**
     * Gets the signature time.
     *
     * @param si
     *            the signer information.
     * @return the signature time.
     */
    private Date getSignatureTime(SignerInformation si) {

        AttributeTable signedAttrs = si.getSignedAttributes();
        Date signingTime = null;

        if (signedAttrs != null) {
            // Get signing time
            Attribute attr = signedAttrs.get(CMSAttributes.signingTime);
            if (attr != null) {
                // Time accepts both UTCTime and GeneralizedTime encodings.
                signingTime = Time.getInstance(attr.getAttrValues().getObjectAt(0).toASN1Primitive()).getDate();

            }
        }

        return signingTime;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ///////////////// BELOW ONLY FOR BUILDING SIGNED ENVELOPES
    // ///////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Default constructor for building a new signed envelope in implicit
     * (default) mode: in implicit mode actual data are inserted into the
     * SignedData object, so they are bound to signature.
     *
     * @throws CapiException
     *             In case of wrong parameters or internal error.
     */
    public SignedEnvelope() throws CapiException {

        this(IMPLICIT); // implicit mode
    }

    /**
     * Constructor for building a new signed envelope in explicit or implicit
     * mode: in implicit mode actual data are inserted into the SignedData
     * object. In explicit mode the Content set inside SignedData object is
     * empty. Data or digests to be signed can be specified
     * later (see <code>setData</code>).
     *
     * @param mode
     *            mode operation for signed envelope: EXPLICIT or IMPLICIT.
     * @throws CapiException
     *             In case of wrong parameters or internal error.
     */
    public SignedEnvelope(int mode) throws CapiException {

        // check parameters
        checkRange("mode", mode, IMPLICIT, EXPLICIT);

        // Building starts at ST_CREATE. setData must move it to ST_CREATE_DATA before signers or
        // certificates can be added.
        status = ST_CREATE;
        this.mode = mode;

        instanceDigest();

    }

    /**
     * Sets the byte array to be signed in the previously created object: in
     * implicit mode the data will be inserted into the signed envelope; the
     * calculated digest is inserted into the signed attributes.
     *
     * @param data
     *            Byte array to be signed.
     * @throws CapiException
     *             In case of wrong parameters or internal error.
     */
    public void setData(byte[] data) throws CapiException {

        // Plain data is hashed at signing time with the selected algorithm.
        setData(data, TYPEDATA);

    }

    /**
     * Sets data can be file data or digest values.
     *
     * @param data
     *            the data
     * @param type
     *            the type
     * @throws CapiException
     *             the CAPI exception
     */
    public void setData(byte[] data, int type) throws CapiException {


        // A bare digest cannot be encapsulated as content, so TYPEDIGEST is accepted only in
        // EXPLICIT mode. The signature is later generated with absent content, and the
        // caller-supplied bytes are used directly as the messageDigest attribute.
        if((type==TYPEDIGEST) && (mode==IMPLICIT))
        {
            throw new CapiException("DIGEST type only for explicit mode",
                    50021);
        }

        // ST_SIGN (2) and ST_PARSE (3) are both above ST_CREATE_DATA (1), so data can be replaced
        // any number of times before the first signer is added, but never after signing or on a
        // parsed envelope.
        if (status > ST_CREATE_DATA) { // data already set and signed
            throw new CapiException("Not allowed if already signed",
                    50002);
        }

        if (data == null) { // invalid or null data ...
            throw new CapiException("Null data", 1001);
        }

        // The type is kept so that addSigner knows whether data is content or a ready-made digest.
        this.type = type;
        this.data = data;

        // choose the digest algorithm from the digest length
        if(type==TYPEDIGEST){
            // The algorithm is inferred only from the digest length: 20 bytes selects SHA1 and 32
            // bytes selects SHA256. Any other length leaves msgDigestToBeUsed as it was, so a
            // 48-byte digest would be signed under the current algorithm, SHA256 by default.
            // Nothing checks that the bytes really are a digest of that algorithm.
            if(this.data.length==20)
            {
                msgDigestToBeUsed=SHA1;
            }
            if(this.data.length==32)
            {
                msgDigestToBeUsed=SHA256;
            }
        }

        // Certificates and signers can now be added.
        status = ST_CREATE_DATA;

    }

    /**
     * Add a RSA signer to the signed envelope, by getting the certificate and
     * private key from the specified CSP token. The certificate and private key
     * must have already been created or imported on the device before calling
     * this method. The signer's certificate is added to the list of SignedData
     * certificates.
     *
     * @param tokenID
     *            alias that identifies the token as returned by
     *            <code>Token.listTokens()</code>.
     * @throws CapiException
     *             the CAPI exception
     */
    public void addSigner(String tokenID) throws CapiException {

        // call method with signing time not set
        addSigner(tokenID, (Date) null);

    }


    /**
     * The flag is ignored. This behaves exactly like addSigner(tokenID).
     */
    public void addSigner(String tokenID, boolean isAS ) throws CapiException {

        // call method with signing time not set
        addSigner(tokenID);

    }

    /**
     * Builds a PEM begin line followed by the platform line separator.
     */
    private String stringHeader(String headName) throws IOException {
        StringBuffer sb = new StringBuffer("-----BEGIN " + headName + "-----");
        sb.append(System.getProperty("line.separator"));
        return sb.toString();
    }

    private String stringFooter(String footName) throws IOException {
        StringBuffer sb = new StringBuffer(System.getProperty("line.separator"));
        sb.append("-----END " + footName + "-----");
        return sb.toString();
    }

    /**
     * Add a RSA signer to the signed envelope, by getting the certificate and
     * private key from the specified CSP token. The certificate and private key
     * must have already been created or imported on the device before calling
     * this method. The signer's certificate is added to the list of SignedData
     * certificates.
     *
     * @param tokenID
     *            alias that identifies the token as returned by
     *            <code>Token.listTokens()</code>.
     * @param signingTime
     *            time of signature (it could not be secure); if null the
     *            current time is used.
     * @throws CapiException
     *             the CAPI exception
     */
    public void addSigner(String tokenID, Date signingTime) throws CapiException {

        // check parameters
        if (tokenID == null) { // invalid data ...
            throw new CapiException("Null data", 1001);
        }

        // Signers may be added only after setData.
        if (status < ST_CREATE_DATA) { // no data set yet
            throw new CapiException("Data must be set before", 50000);
        }

        // get certificate and private key
        TokenSpi token = Token.getTokenSpi(tokenID);
        // Signing holds the token object's monitor, so concurrent envelopes using the same
        // TokenSpi cannot interleave credential reads and signing.
        synchronized (token) {

            X509Certificate cert = null;
            PrivateKey privateKey = null;

            try {

                if (debug) {
                    print("[addSigner] getting credential from token...");
                }

                String strcert = token.getCert(tokenID);
                // ISO8859_1 maps each char 0–255 to one byte unchanged, so a binary DER
                // certificate carried in a String survives the conversion.
                byte[] certBytes = strcert.getBytes("ISO8859_1");
                ByteArrayInputStream bais = new ByteArrayInputStream(certBytes);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                try {

                    // First try the token's string as is, either DER or full PEM. On failure, it
                    // is treated as a bare Base64 body and wrapped in PEM header and footer lines.
                    cert = (X509Certificate) cf.generateCertificate(bais);

                } catch (CertificateException ce) {

                    // retry wrapping the certificate in PEM header and footer
                    String prediToOS = stringHeader("CERTIFICATE");
                    String conversStr = strcert;
                    String suff = stringFooter("CERTIFICATE");
                    String result = prediToOS + conversStr + suff;

                    certBytes = result.getBytes("ISO8859_1");
                    bais = new ByteArrayInputStream(certBytes);
                    cf = CertificateFactory.getInstance("X.509");
                    cert = (X509Certificate) cf.generateCertificate(bais);
                    if (debug) {
                        print("alias cert Subject: " + cert.getSubjectDN().getName());
                    }
                }
                if (debug) {
                    print("...cert ok");
                }

                privateKey = token.getPrivateKey(tokenID);

                if (debug) {
                    print("[addSigner] getting credential from token ok");
                }

            } catch (CapiException gex) {
                if (debug) {
                    Trace.print(gex);
                }
                throw gex;
            } catch (Exception e) {
                if (debug) {
                    Trace.print(e);
                }
                throw new CapiException("Internal error", 50050);
            }

            // ...add signer
            addSigner(cert, privateKey, signingTime); // throws CapiException

            try {
                // The per-signer vectors are appended only after addSigner(cert, key, time)
                // succeeded. A signing failure leaves them unchanged, although pkcs7SignedData may
                // already have been replaced.
                signerDnVector.addElement(new Certificate(cert.getEncoded()).getSubjectDN());

                Certificate certificate = new Certificate(cert);
                signerCertVector.addElement(certificate.getEncoded());

                // add successful verify to signerVerifyVector
                signerVerifyVector.addElement(new VerifyInfo( true));

            } catch (java.security.cert.CertificateEncodingException ceex) {
                if (debug) {
                    Trace.print(ceex);
                }
                throw new CapiException("Internal error", 50050);
            }

            // add certificate to Vector if not already added
            if (!certsVector.contains(cert)) {
                // X509Certificate equality compares encodings, so re-adding the same signer
                // certificate does not duplicate it.
                certsVector.addElement(cert);
            }

            if (debug) {
                print("Signer added.");
            }

            // From here getEncoded() is allowed and setData() is refused.
            status = ST_SIGN;
        }

    }

    /**
     * The boolean is ignored, and alias is passed as the algorithm argument of
     * addSigner(ServerToken, String).
     */
    public void addSignerAS(String tokenID, String alias, boolean bool )
            throws CapiException {

        addSigner(new ASToken(tokenID), alias);

    }

    /**
     * Adds to the envelope an arbitrary certificate other than the signer's
     * one, if not already present.
     *
     * @param certificate
     *            byte array containing an X509 certificate.
     * @throws CapiException
     *             In case of errors reading the parameters.
     */
    public void addCertificate(byte[] certificate) throws CapiException {

        // ST_PARSE is above ST_CREATE_DATA, so parsed envelopes pass this check too.
        if (status < ST_CREATE_DATA) { // no data set yet
            throw new CapiException("Data must be set before", 50000);
        }

        X509Certificate cert = new Certificate(certificate).getInternalCert();
        // X509Certificate equality compares encoded forms, so the same certificate from another
        // source is not added twice.
        if (!certsVector.contains(cert)) {
            // certificate not already present into vector
            // add certificate
            certsVector.addElement(cert);
            // set status to signed in order to change the mode of
            // generating envelope
            if (status == ST_PARSE) {
                // Only certsVector is updated here, and a parsed envelope moves to ST_SIGN.
                status = ST_SIGN;
            }

        }

    }

    public void setSignatureTimeStampParams(String url, String hashAlgorithm, String policy,
            boolean certReq, HttpsClient https) throws CapiException {

        // This variant requires an HttpsClient, and getTimeStamp posts through it.
        if ((url == null) || (hashAlgorithm == null) || (https == null)) {

            throw new CapiException("Null data", 1001);
        }

        // Only SHA-1, SHA-256 and MD5, case-insensitive, are accepted as time stamp hash names.
        if ((hashAlgorithm.compareToIgnoreCase("SHA-1") != 0)
                && (hashAlgorithm.compareToIgnoreCase("SHA-256") != 0)
                && (hashAlgorithm.compareToIgnoreCase("MD5") != 0)) {
            // wrong hash Algorithm
            throw new CapiException("Invalid hash Algorithm", 1002);

        }

        TSA = url;
        TSAhashAlgorithm = hashAlgorithm;
        TSApolicy = policy;
        TSAcertReq = certReq;
        TSAhttps = https;

        if (debug) {
            print("[setSignatureTimeStampParams] done.");
        }
    }

    /* TSA contacted over HTTP with optional basic authentication */
    public void setSignatureTimeStampParams(String url, String hashAlgorithm, String policy,
            boolean certReq, String basicAuthUser, String basicAuthPassword) throws CapiException {

        // Credentials may be null. The HTTP connection then posts without basic authentication.
        if ((url == null) || (hashAlgorithm == null)) {

            throw new CapiException("Null data", 1001);

        }

        if ((hashAlgorithm.compareToIgnoreCase("SHA-1") != 0)
                && (hashAlgorithm.compareToIgnoreCase("SHA-256") != 0)
                && (hashAlgorithm.compareToIgnoreCase("MD5") != 0)) {
            // wrong hash Algorithm
            throw new CapiException("Invalid hash Algorithm", 1002);

        }

        TSA = url;
        TSAhashAlgorithm = hashAlgorithm;
        TSApolicy = policy;
        TSAcertReq = certReq;

        TSABasicAuthUser = basicAuthUser;
        TSABasicAuthPassword = basicAuthPassword;

        // A null TSAhttps makes getTimeStamp use HTTP_URLConnection with the basic authentication
        // credentials.
        TSAhttps = null;

        if (debug) {
            print("[setSignatureTimeStampParams] done.");
        }
    }

    public void setSignatureTimeStampParams(String hashAlgorithm, String policy, boolean certReq,
            DTSClient tsclient) throws CapiException {

        // The hash algorithm is not checked here and is passed to the DTSClient as given.
        if ((tsclient == null)) {
            throw new CapiException("Null DTSClient", 1001);
        }

        TSAhashAlgorithm = hashAlgorithm;
        TSApolicy = policy;
        TSAcertReq = certReq;
        TSAClient = tsclient;
        // TSA must be non-null for addSigner to request a time stamp. With a DTSClient the request
        // never uses this value as a URL, because getTimeStamp returns early through TSAClient.
        TSA = "TSCLIENT";

        if (debug) {
            print("[setSignatureTimeStampParams DTSClient] done.");
        }
    }

    /**
     * Returns the encoding of the signed data. Calling
     * <code>getEncoded()</code> before signing the object, i.e. when
     * <code>status &lt; ST_SIGN</code>, throws an exception.
     *
     * @return A String containing a Base64 encoded PKCS#7 signed
     *         envelope.
     * @throws CapiException
     *             the CAPI exception
     */
    public String getEncoded() throws CapiException {

        // ST_PARSE (3) also satisfies this, so parsed envelopes can be re-encoded.
        if (status < ST_SIGN) { // data not signed yet
            throw new CapiException("Data must be signed before", 50001);
        }

        // create the envelope as in PKCS#7 and return it
        try {

            StringWriter strWriter = new StringWriter();
            PEMWriter pemWrt = new PEMWriter(strWriter);

            // The whole SignedData structure, including any merged signers, certificates and
            // unsigned attributes, is encoded at call time.
            pemWrt.writeObject(pkcs7SignedData.toASN1Structure());

            pemWrt.close();

            String strResult = Util.fromPemString(strWriter.getBuffer().toString(), false);

            return strResult;

        } catch (Exception ex) {
            if (debug) {
                Trace.print(ex);
            }
            throw new CapiException("Error encoding signed envelope",
                    50022);
        }

    }

    public void setDigestAlg(String digestAlg) throws CapiException {

        if (debug) {
            print("Setting digest algorithm ...");
        }

        if (digestAlg == null) {
            throw new CapiException("Null data", 1001);
        }

        // Only the CMSSignedDataGenerator OID constants are accepted. Names such as "SHA-256" give
        // 1002. The choice affects signers added afterwards.
        if ((digestAlg.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA1) == 0))
        {
            if (debug) {
                print("set SHA1 digest");
            }
            this.msgDigestToBeUsed=CMSSignedDataGenerator.DIGEST_SHA1;

        }else
        if ((digestAlg.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA256) == 0))
        {
            if (debug) {
                print("set SHA256 digest ");
            }
            this.msgDigestToBeUsed=CMSSignedDataGenerator.DIGEST_SHA256;
        }else
        {
            // The existing choice is kept when an invalid name is given.
            throw new CapiException("Invalid digest algorithm",
                    1002); // invalid parameter
        }

    }

    /**
     * Contact the TSA and returns the DER encoded Time Stamp Token.
     *
     * @param toBeTimeStamped
     *            byte array to be timestamped.
     * @return DER encoded Time Stamp Token.
     * @throws CapiException
     *             if the request cannot be generated or sent, or the TSA
     *             response is empty
     */
    private byte[] getTimeStamp(byte[] toBeTimeStamped) throws CapiException {

        String result = null;
        // A fresh 64-bit random nonce, in the range 0 to 2^64−1, goes into each time stamp
        // request.
        BigInteger nonce = new BigInteger(64, new SecureRandom());

        ByteArrayInputStream in = null;
        try {
            // use internal DTS Client capi
            if (this.TSAClient != null) {
                // When a DTSClient is configured it handles the whole exchange, and the HTTP
                // settings are ignored.
                return this.TSAClient.timeStamp(this.TSApolicy, this.TSAhashAlgorithm,
                        toBeTimeStamped, nonce, this.TSAcertReq).toByteArray(false, true);
            }



            Client client = new Client();
            // The request comes back Base64 encoded and is decoded before posting.
            result = client.getRequest(TSApolicy, TSAhashAlgorithm, toBeTimeStamped,
                    false, nonce, TSAcertReq);

            if (debug) {
                print("[getTimeStamp] generated TSReq");
            }
            in = new ByteArrayInputStream(Util.base64DecodeStr(result));
        } catch (IllegalParamException ex) {
            throw new CapiException("Error generating TSReq", 50040);
        } catch (CapiException gex) {
            if (debug) {
                print("[getTimeStamp] Error generating TSReq");
            }
            throw gex;
        } catch (IOException e) {
            throw new CapiException("Error sending TSReq", 50040);
        } catch (InterruptedException ie) {
            throw new CapiException("Error sending TSReq", 50040);
        }
        byte[] tssResponse = null;

        // send the TSReq for Time Stamp
        if (debug) {
            print("[getTimeStamp] trying send TSA Request ...");
        }
        try {
            // An HttpsClient, when set, takes priority over the plain HTTP connection.
            if (TSAhttps != null) {
                tssResponse = TSAhttps.doPost(TSA, "application/timestamp-query", in, null);
            } else {
                HTTP_URLConnection httpConnection = new HTTP_URLConnection();
                tssResponse = httpConnection.doPost(TSA, "application/timestamp-query",
                        Util.base64DecodeStr(result), TSABasicAuthUser, TSABasicAuthPassword);
            }

        }
        catch (CapiException gex) {
            if (debug) {
                print("[getTimeStamp] Error sending TSReq");
            }
            throw gex;
        } catch (Exception e2) {
            e2.printStackTrace();

            if (debug) {
                print("[getTimeStamp] Error sending TSReq");
            }
            throw new CapiException("Exception posting TSReq using HTTP_URLConnection: "
                + e2.getMessage(), 91007);
        }

        // A null or zero-length reply is an error, so an empty body is never stored as a token.
        if ((tssResponse == null) || (tssResponse.length == 0)) {
            // response not available
            throw new CapiException("Null response from TSA", 50040);
        }

        if (debug) {
            print("[getTimeStamp] received Time Stamp Token form TSA.");
        }

        return tssResponse;

    }

    /**
     * Creates a new TimeStampAttribute for a signature.
     *
     * @param tstBytes
     *            the DER encoded Time Stamp Token.
     * @return the new TimeStampAttribute object to be added to unsigned
     *         attributes of the signature.
     * @throws CapiException
     *             if the token cannot be decoded
     */
    private Attribute getTSUnsignedAttribute(byte[] tstBytes) throws CapiException {

        try {
            // The token must decode as a ContentInfo. Any failure becomes 50040.
            ContentInfo ci = ContentInfo
                    .getInstance(new ASN1InputStream(new ByteArrayInputStream(tstBytes)).readObject());

            // create the TimeStampToken Attribute which contains the DER encoded
            // contentInfo
            return new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ci));
        } catch (Exception ex) {
            if (debug) {
                Trace.print(ex);
            }
            throw new CapiException("Error adding signature Time Stamp Token", 50040);
        }
    }

    /**
     * Add a Time Stamp Token attribute to a signer, replacing any existing one.
     *
     * @param ats
     *            the Time Stamp Token attribute.
     * @param si
     *            the signer information.
     * @return the signer information with the new unsigned attributes.
     */
    private SignerInformation setSignatuteTS(Attribute ats, SignerInformation si) {

        // add the token to the signer's unsigned attributes
        // get unsigned attributes
        AttributeTable unsignedAttr = si.getUnsignedAttributes();
        // create new ASN1EncodableVector
        ASN1EncodableVector v;
        // Only one signature time stamp per signer is kept. An existing one is dropped, and all
        // other unsigned attributes survive.
        if (unsignedAttr != null) {

            // if signer already has TST ... two TS not allowed
            // remove it and insert the new one
            if (debug) {
                print("removing existing TimeStampToken unsignedAttributes ... ");
            }
            // The hashtable is keyed by attribute OID, so remove() drops the time stamp attribute
            // whatever the number of values it held.
            Hashtable<ASN1ObjectIdentifier, Attribute> t1 = unsignedAttr.toHashtable();
            t1.remove(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            unsignedAttr = new AttributeTable(t1);

            // add unsigned attribute to existing unsignedAttributes
            if (debug) {
                print("adding TS attribute to existing unsignedAttributes ... ");
            }
            v = unsignedAttr.toASN1EncodableVector();
        } else { // create a new ASN1EncodableVector for the unsigned Attributes
            v = new ASN1EncodableVector();
        }

        // add the new Time Stamp Token Attribute
        v.add(ats);
        // create a new UnsignedAttributes object holding the TimeStampToken
        // Attribute
        unsignedAttr = new AttributeTable(v);

        // SignerInformation is immutable. The updated copy must be stored back into the signer
        // list by the caller.
        si = SignerInformation.replaceUnsignedAttributes(si, unsignedAttr);

        return si;
    }

    /**
     * Add the signer certificate to the signer list.
     *
     * @param cert
     *            the cert.
     * @param key
     *            the key.
     * @param signingTime
     *            the signing time.
     * @throws CapiException
     *             the CAPI exception
     */
    private void addSigner(X509Certificate cert, PrivateKey key, Date signingTime)
            throws CapiException {

        // get SignedAttributes
        ASN1EncodableVector signedAttribs = null;

        // msgDigest is the default. The SHA256 branch below switches useThisMd to msgDigest256, so
        // the messageDigest attribute always uses the same algorithm as the signing certificate
        // attribute.
        MessageDigest useThisMd=this.msgDigest;

        // prepare certificate related data which will be included into
        // signed attributes
        ESSCertID essCertIDv1 = null;

        if (debug) {
            print("Adding signer ...");
        }

        signedAttribs = new ASN1EncodableVector();

        IssuerSerial isuerAndSerialNumber = null;
        try {
            // IssuerSerial binds the ESSCertID to the certificate's issuer DN and serial number,
            // in addition to its hash.
            isuerAndSerialNumber =  new IssuerSerial(
                    new GeneralNames(new GeneralName(JcaX500NameUtil.getIssuer(cert))),
                    new ASN1Integer(cert.getSerialNumber()));

        } catch (Exception ex) {
            throw new CapiException("Exception creating IssuerSerial",
                    50040);
        }

        if ((msgDigestToBeUsed.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA1) == 0)){
            if (debug) {
                print("using SHA1 digest ...");
            }
            try {
                // The digest objects are shared instance fields reused for every signer, so they
                // are reset before use. digest() also resets them afterwards.
                msgDigest.reset();
                essCertIDv1 = new ESSCertID(msgDigest.digest(cert.getEncoded()),isuerAndSerialNumber);

                signedAttribs.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate,
                        new DERSet(new SigningCertificate(essCertIDv1))));

            } catch (Exception ex) {
                throw new CapiException("Exception creating id_aa_signingCertificate.",
                        50040);
            }
        }
        else if (msgDigestToBeUsed.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA256) == 0){

            if (debug) {
                print("using SHA256 digest ...");
            }
            useThisMd=msgDigest256;

            try {
                // Reset before reuse for the same reason as the SHA-1 digest.
                msgDigest256.reset();
                ESSCertIDv2 ess2 = new ESSCertIDv2(new AlgorithmIdentifier(
                        new ASN1ObjectIdentifier(CMSSignedDataGenerator.DIGEST_SHA256)),
                        msgDigest256.digest(cert.getEncoded()),isuerAndSerialNumber);

                ESSCertIDv2[] essCertIDv2_array = null;
                essCertIDv2_array = new ESSCertIDv2[1];
                essCertIDv2_array[0]=ess2;
                signedAttribs.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(
                        new SigningCertificateV2(essCertIDv2_array))));


            } catch (Exception ex) {
                throw new CapiException("Exception creating id_aa_signingCertificate.",
                        50040);
            }
        }else
        {
            throw new CapiException("Invalid digest algorithm",
                    1002); // invalid parameter
        }

        PrivateKey prvKey = null;
        try {

            CMSSignedDataGenerator pkcs7SignedDataGen = new CMSSignedDataGenerator();

            // get the signer's private key
            prvKey = key;

            // a counterSignature must not have the contentType attribute
            if (!this.isCounterSignedEnv) {
                // A countersignature must not carry contentType, so the attribute is added only
                // for ordinary signatures.
                if (debug) {
                    print("this is a signature->Content type in signed attribute");
                }

                signedAttribs.add(new Attribute(CMSAttributes.contentType, new DERSet(
                        new DERObjectIdentifier("1.2.840.113549.1.7.1"))));
            } else {
                if (debug) {
                    print("this is a countersignature->No content type in signed attribute");
                }
            }
            // signed attribute - added SigningTime
            if (signingTime != null) {
                signedAttribs.add(new Attribute(CMSAttributes.signingTime, new DERSet(
                        new Time(signingTime))));
            } else {
                // If no signing time is given, the local clock at signing is used. A signingTime
                // attribute is therefore always present on signatures built here.
                signedAttribs.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
            }
            // For TYPEDIGEST the stored data already is the digest and is copied into the
            // attribute unchanged. For TYPEDATA it is hashed here.
            if (type ==TYPEDIGEST) {

                // data already is the digest
                byte[] tmp=this.data;

                // The digest supplied through setData(data, TYPEDIGEST) is written as given.
                signedAttribs.add(new Attribute(CMSAttributes.messageDigest,new DERSet(new DEROctetString(tmp))));
            } else {
                // useThisMd is SHA-1 or SHA-256 according to msgDigestToBeUsed. digest() resets it
                // afterwards.
                signedAttribs.add(new Attribute(CMSAttributes.messageDigest,new DERSet(new DEROctetString(useThisMd.digest(data)))));
            }

            if (debug) {
                print("pkcs7SignedDataGen.addSigner ...");
            }
            // create signer info generator

            String alg = "SHA256WithRSAEncryption";

            // Anything other than SHA256 falls back to SHA1WithRSAEncryption. This matches the
            // only two values setDigestAlg and setData can leave in msgDigestToBeUsed.
            if (this.msgDigestToBeUsed.compareToIgnoreCase(SHA256) != 0) {
                alg = "SHA1WithRSAEncryption";
            }

            // The signature is computed with a named JCA provider distinct from BC, which must be
            // registered and must accept the token's private key. Only RSA signature algorithms
            // are used here.
            ContentSigner st=new JcaContentSignerBuilder(alg).setProvider("Sellatec").build(prvKey);

            // Digests for the signer info are computed with the BC provider.
            DigestCalculatorProvider digProvider=new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();

            JcaSignerInfoGeneratorBuilder sig=new JcaSignerInfoGeneratorBuilder(digProvider);

            AttributeTable attrTable = new AttributeTable(signedAttribs);

            attrTable.toASN1EncodableVector();

            SimpleAttributeTableGenerator atgen = new SimpleAttributeTableGenerator(attrTable);

            SignerInfoGeneratorBuilder builder=new SignerInfoGeneratorBuilder(digProvider);
            // SimpleAttributeTableGenerator hands the table built above to the signer as it is. So
            // the messageDigest attribute computed here (or, for TYPEDIGEST, the caller's digest)
            // is the one that gets signed, and the generator does not add its own contentType or
            // signingTime. Any signed attribute must therefore be added to signedAttribs before
            // this point.
            builder.setSignedAttributeGenerator(atgen);
            pkcs7SignedDataGen.addSignerInfoGenerator(builder.build(st, new JcaX509CertificateHolder(cert)));

            if (debug) {
                print("pkcs7SignedDataGen.addSigner done.");
            }
            // add certificates (signer's certificate and those attached through addCertificate)
            java.util.Vector<X509Certificate> list = new java.util.Vector<X509Certificate>();
            // The signer's own certificate is embedded together with the certificates already
            // attached through addCertificate.
            list.addAll(certsVector);
            if (!list.contains(cert)) {
                list.add(cert);
            }
            JcaCertStore store = new JcaCertStore(list);
            pkcs7SignedDataGen.addCertificates(store);
            if (debug) {
                print("pkcs7SignedDataGen.generate ...");
            }
            CMSSignedData pkcs7SignedDataTemp = null;

            // Three outcomes: TYPEDIGEST and EXPLICIT produce detached signatures with absent
            // content, and IMPLICIT encapsulates the data (generate(msg, true)).
            if (this.type==TYPEDIGEST){

                CMSAbsentContent cms2 = new CMSAbsentContent();

                // Only the signature over the supplied digest is produced. No content is encoded.
                pkcs7SignedDataTemp = pkcs7SignedDataGen.generate(cms2, false);
            }
            else if (mode == EXPLICIT) {
                // create empty ContentInfo
                CMSAbsentContent cms = new CMSAbsentContent();
                // generate signed content info
                pkcs7SignedDataTemp = pkcs7SignedDataGen.generate(cms, false);

            } else {


                CMSProcessableByteArray msg = new CMSProcessableByteArray(data);




                // A countersigning envelope is always generated without encapsulated content, even
                // in IMPLICIT mode. Its data is the countersigned signature value, which must not
                // be embedded.
                if (this.isCounterSignedEnv) {

                    CMSAbsentContent cms = new CMSAbsentContent();

                    pkcs7SignedDataTemp = pkcs7SignedDataGen.generate(cms, false); //explicit
                } else {
                    // Implicit: the data is encapsulated in the SignedData.
                    pkcs7SignedDataTemp = pkcs7SignedDataGen.generate(msg, true); //implicit
                }
            }
            if (debug) {
                print("pkcs7SignedDataGen.generate done.");
            }

            // get the signer option one sign a time
            Collection<SignerInformation> vect = pkcs7SignedDataTemp.getSignerInfos().getSigners();
            // The temporary envelope holds exactly one signer, the one just created.
            java.util.Vector<SignerInformation> signerInformVector = new java.util.Vector<SignerInformation>(vect);

            // get new SignerInformation

            SignerInformation si = (SignerInformation) signerInformVector.elementAt(0);
            byte[] byteStamp = null;

            // add Time Stamp if required
            if (TSA != null) {
                if (debug) {
                    print("Signature TimeStampToken adding..");
                }

                // time stamp the signature value
                SignerInformation firstSigner = (SignerInformation) signerInformVector.elementAt(0);

                byteStamp = null;

                // The time stamp covers the signature value of the new signer, not the signed
                // content, which makes it a signature time stamp stored as an unsigned attribute.
                byteStamp = getTimeStamp(firstSigner.getSignature());

                // The raw TSA reply is re-encoded through TimeStampToken before being stored, and
                // it replaces any earlier time stamp on this signer.
                si = setSignatuteTS(getTSUnsignedAttribute(
                        new TimeStampToken(byteStamp).toByteArray(false, true)),
                        firstSigner);

                // The time-stamped copy replaces the signer before the temporary envelope is
                // rebuilt.
                signerInformVector.set(0, si);
                pkcs7SignedDataTemp = CMSSignedData.replaceSigners(pkcs7SignedDataTemp,
                        new SignerInformationStore(signerInformVector));

            }

            // When the envelope already has signers, the new SignerInformation is appended after
            // them, so existing signer indices do not change. The first signer ever added becomes
            // the base envelope directly.
            if ((pkcs7SignedData != null)
                    && (pkcs7SignedData.getSignerInfos().size() > 0)) {
                // add new signer to the existing one (when this is already
                // a build object)
                // to get all signers signatures, add them to this envelope

                Collection<SignerInformation> v = pkcs7SignedData.getSignerInfos().getSigners();

                // GET SIGNERS

                Collection<SignerInformation> o = pkcs7SignedDataTemp.getSignerInfos()
                        .getSigners();

                // The single signer of the temporary envelope, including any time stamp just
                // added.
                SignerInformation sinf = (SignerInformation) o.toArray()[0];
                v.add(sinf);
                // Replace signers with new value
                pkcs7SignedData = CMSSignedData.replaceSigners(pkcs7SignedData,
                        new SignerInformationStore(v));

                // GET CERTIFICATES
                Store capiCerts = pkcs7SignedData.getCertificates();
                // The new signer's identifier is used to look for its certificate among those
                // already embedded.
                SignerId sid = sinf.getSID();

                Collection<X509CertificateHolder> cSpecificTemp = capiCerts
                        .getMatches(sid);

                // Certificates from the new signature are merged only when the store has no
                // certificate matching the new signer's SignerId. Re-signing with a certificate
                // already present adds no duplicate.
                if (cSpecificTemp.isEmpty()) // new certificates arrived
                {

                    // All certificates of the temporary envelope: the new signer's certificate and
                    // the attached ones.
                    Collection<X509CertificateHolder> cAll = pkcs7SignedDataTemp
                            .getCertificates().getMatches(null);

                    Collection<X509CertificateHolder> lstCa = capiCerts.getMatches(null);

                    // The union of old and new certificates is written back. CRLs are not carried
                    // over.
                    for (X509CertificateHolder h : cAll) {
                        if (!lstCa.contains(h)) {
                            lstCa.add(h);
                        }
                    }

                    JcaCertStore newStore = new JcaCertStore(lstCa);
                    // ADD THE CERTS
                    pkcs7SignedData = CMSSignedData.replaceCertificatesAndCRLs(
                            pkcs7SignedData, newStore, null, null);
                }

            } else {

                // First signer: the temporary envelope becomes the envelope as it is.
                pkcs7SignedData = pkcs7SignedDataTemp;
            }

            if (debug) {
                print("Signer added.");
            }

        } catch (CapiException gex) {
            if (debug) {
                Trace.print(gex);
            }
            throw gex;
        } catch (Exception e) {
            // internal error
            if (debug) {
                Trace.print(e);
            }
            // A failure after pkcs7SignedData was replaced is still reported with this code.
            throw new CapiException("Internal error. Previous signers lost",
                    50040);
        }

    }

    /**
     * Each trace line carries a millisecond timestamp and the class tag.
     */
    protected static void print(String msg) {
        Trace.print(System.currentTimeMillis() + ":[SignedEnvelope] " + msg);
    }

    // ------------------------
    // check methods for values ranges
    // ------------------------
    private void checkRange(String param, int value, int min, int max) throws CapiException
    {
        // The bounds are inclusive. For mode, only 1 (IMPLICIT) and 2 (EXPLICIT) pass, and 3 gives
        // 1002.
        if ((value < min) || (value > max))
        {
            throw new CapiException("Parameter "+param+" value ( "+value+" ) is out of the range allowed ["+min+" : "+max+"]",
                    1002);
        }

    }

    /**
     * Signs with credentials fetched from a ServerToken for the given algorithm. The credentials
     * are released on the fetch-failure paths and after signing.
     */
    public void addSigner(ServerToken ast, String asAlgorithm) throws CapiException {

        if (status < ST_CREATE_DATA) { // no data set yet
            throw new CapiException("Data must be set before", 50000);
        }

        X509Certificate cert = null;
        PrivateKey privateKey = null;

        try {

            if (debug) {
                print("[addSigner] getting credential from token...");
            }

            // getRSACred must run before the certificate and key getters.
            ast.getRSACred(asAlgorithm);
            byte[] certBytes = ast.getRSAKeyCert();
            ByteArrayInputStream bais = new ByteArrayInputStream(certBytes);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) cf.generateCertificate(bais);

            if (debug) {
                print("...cert ok");
            }

            privateKey = ast.getPrivateKey();

            if (debug) {
                print("[addSigner] getting credential from token ok");
            }

        } catch (CapiException gex) {
            // The credentials are released before the error is passed on.
            ast.releaseRSACred();
            if (debug) {
                Trace.print(gex);
            }
            throw gex;
        } catch (Exception e) {
            ast.releaseRSACred();
            if (debug) {
                Trace.print(e);
            }
            throw new CapiException("Internal error", 50050);
        }

        // ...add signer
        try {
            addSigner(cert, privateKey, null); // throws CapiException
        } finally {
            // Released only after addSigner has used the private key.
            ast.releaseRSACred();
        }

        try {
            signerDnVector.addElement(new Certificate(cert.getEncoded()).getSubjectDN());

            Certificate certificate = new Certificate(cert);
            signerCertVector.addElement(certificate.getEncoded());

            // add successful verify to signerVerifyVector
            signerVerifyVector.addElement(new VerifyInfo(true));

        } catch (java.security.cert.CertificateEncodingException ceex) {
            if (debug) {
                Trace.print(ceex);
            }
            throw new CapiException("Internal error", 50050);
        }

        // add certificate to Vector if not already added
        if (!certsVector.contains(cert)) {
            certsVector.addElement(cert);
        }

        if (debug) {
            print("Signer added.");
        }

        status = ST_SIGN;
    }

    /**
     * Merges two implicit envelopes with equal content. b2 becomes this object and the signers of
     * b1 are appended after b2's.
     */
    public SignedEnvelope(byte[] b1, byte[] b2) throws CapiException {

        // env 2
        this(b2);

        // b1 is fully parsed and verified on its own. A failure there aborts the merge.
        SignedEnvelope env = new SignedEnvelope(b1);

        byte[] d1 = env.getData();
        byte[] d2 = this.getData();

        String[] signers_d1 = env.listSigners();
        String[] signers_d2 = this.listSigners();

        if ((d1 != null) && (d2 != null)) {
            // Contents are compared byte by byte. A missing content
            // on either side is rejected as 1002.
            if (!Arrays.equals(d1, d2)) {
                System.out.println("-- contenuti non uguali --");
                throw new CapiException("Parameter is wrong", // invalid parameter
                        1002);
            }

        } else {
            System.out.println("-- contenuti non uguali --");
            throw new CapiException("Parameter is wrong", // invalid parameter
                    1002);
        }
        try {
            System.out.println("-- contenuti uguali --");

            System.out.println("-- creare un ogetto pkcs7 uguale ad env 1 --");

            // add signers info

            Collection<SignerInformation> v = pkcs7SignedData.getSignerInfos().getSigners();


            Collection<SignerInformation> vTemp = env.pkcs7SignedData.getSignerInfos().getSigners();
            // The signers of b1 follow those of b2 in the merged signer list.
            v.addAll(vTemp);

            pkcs7SignedData = CMSSignedData.replaceSigners(pkcs7SignedData,new SignerInformationStore(v));

            signerDnVector.addAll(env.signerDnVector);
            signerCertVector.addAll(env.signerCertVector);
            signerVerifyVector.addAll(env.signerVerifyVector);

            // get certificates for the signers
            Collection<X509CertificateHolder> cspecfic= pkcs7SignedData.getCertificates().getMatches(null);

            Collection<X509CertificateHolder> cspecfic2= env.pkcs7SignedData.getCertificates().getMatches(null);

            cspecfic.addAll(cspecfic2);

            // create a store for the certificates

            JcaCertStore st=new JcaCertStore(cspecfic);


            // The certificate store is replaced by the combined lists of both envelopes. CRLs are
            // dropped.
            pkcs7SignedData = CMSSignedData.replaceCertificatesAndCRLs(pkcs7SignedData,st,null,null);


        } catch (Exception ex) {
            if (debug) {
                Trace.print(ex);
            }
            throw new CapiException("Internal error", 50050);
        }

        if (debug) {
            print("signer info and certificates added...");
        }
    }

    /**
     * Detached variant of the merge. Both envelopes are parsed against extMsg, and the signers of
     * pem1 follow those of pem2.
     */
    public SignedEnvelope(String pem1, String pem2, byte[] extMsg) throws CapiException {

        // env 2
        this(pem2, extMsg);

        SignedEnvelope env = new SignedEnvelope(pem1, extMsg);

        byte[] d1 = env.getData();
        byte[] d2 = this.getData();

        String[] signers_d1 = env.listSigners();
        String[] signers_d2 = this.listSigners();

        if ((d1 != null) && (d2 != null)) {
            if (new String(d1).compareTo(new String(d2)) != 0) {
                System.out.println("-- contenuti non uguali --");
                throw new CapiException("Parameter is wrong", // invalid parameter
                        1002);
            }

        } else {
            System.out.println("-- contenuti non uguali --");
            throw new CapiException("Parameter is wrong", // invalid parameter
                    1002);
        }
        try {
            System.out.println("-- contenuti uguali --");

            System.out.println("-- creare un ogetto pkcs7 uguale ad env 1 --");

            // add signers info

            Collection<SignerInformation> v = pkcs7SignedData.getSignerInfos().getSigners();


            Collection<SignerInformation> vTemp = env.pkcs7SignedData.getSignerInfos().getSigners();
            v.addAll(vTemp);

            pkcs7SignedData = CMSSignedData.replaceSigners(pkcs7SignedData,new SignerInformationStore(v));

            // get certificates for the signers
            Collection<X509CertificateHolder> cspecfic= pkcs7SignedData.getCertificates().getMatches(null);

            Collection<X509CertificateHolder> cspecfic2= env.pkcs7SignedData.getCertificates().getMatches(null);

            cspecfic.addAll(cspecfic2);

            // create a store for the certificates

            JcaCertStore st=new JcaCertStore(cspecfic);


            pkcs7SignedData = CMSSignedData.replaceCertificatesAndCRLs(pkcs7SignedData,st,null,null);


        } catch (Exception ex) {
            if (debug) {
                Trace.print(ex);
            }
            throw new CapiException("Internal error", 50050);
        }

        if (debug) {
            print("signer info and certificates added...");
        }
    }

    /**
     * Exposes the live signer store of this envelope, used when countersigners are copied into
     * another envelope.
     */
    protected SignerInformationStore getSignersInfos() throws CapiException {
        if (pkcs7SignedData == null) {

            throw new CapiException("Data must be signed before", 50001);
        }

        try {


            return pkcs7SignedData.getSignerInfos();

        } catch (Exception eex) {
            if (debug) {
                Trace.print(eex);
            }
            throw new CapiException("Internal error", 50050);
        }
    }

    /**
     * Returns an envelope holding the countersigners of the given signer, with that signer's
     * signature value as its data.
     */
    public CounterSignedEnvelope getCounterSignature(int signerIndex) throws CapiException {

        if (pkcs7SignedData == null) {
            // no data signed
            throw new CapiException("Data must be signed or parsed before",
                    50001);
        }

        // The index must be valid both in signerDnVector and in the actual signer list.
        if ((signerIndex < 0) || (signerIndex >= signerDnVector.size())) {

            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }

        Collection<SignerInformation> vect = pkcs7SignedData.getSignerInfos().getSigners();
        java.util.Vector<SignerInformation> signersVector = new java.util.Vector<SignerInformation>(vect);
        if ((signerIndex < 0) || (signerIndex >= signersVector.size())) {
            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }

        try {

            SignerInformation sgnInf = (SignerInformation) signersVector.elementAt(signerIndex);

            // May be empty. parseCounterSigners then builds an envelope with no signers.
            SignerInformationStore counterSigners = sgnInf.getCounterSignatures();

            // The certificate vector is shared, not copied, so certificates added on either
            // envelope are visible to both.
            CounterSignedEnvelope counterSignedEnvelope = new CounterSignedEnvelope();
            // share the same certificates vector
            counterSignedEnvelope.certsVector = this.certsVector;

            // the countersigned data is the signature value
            counterSignedEnvelope.setData(sgnInf.getSignature());


            // Also verifies each countersigner against the shared certificates.
            counterSignedEnvelope.parseCounterSigners(counterSigners, signerIndex);

            return counterSignedEnvelope;

        } catch (Exception eex) {
            if (debug) {
                Trace.print(eex);
            }
            throw new CapiException("Internal error", 50050);
        }

    }

    /**
     * Fills this envelope from an existing set of countersigners. setData must have been called
     * first.
     */
    void parseCounterSigners(SignerInformationStore counterSigners, int signerIndex)
            throws CapiException {

        if (status < ST_CREATE_DATA) { // no data set yet
            throw new CapiException("Data must be set before", 50000);
        }

        CMSSignedDataGenerator pkcs7SignedDataGen = new CMSSignedDataGenerator();

        // Despite its name, this holds this.data, which for a CounterSignedEnvelope is the
        // countersigned signature value. It is passed with encapsulate=false, so it is never
        // embedded.
        CMSProcessableByteArray emptyData = new CMSProcessableByteArray(this.data);

        if (!signerDnVector.isEmpty()) {
            signerDnVector.clear();
        }
        if (!signerVerifyVector.isEmpty()) {
            signerVerifyVector.clear();
        }

        try {

            // With no countersigners, an empty detached SignedData is produced so that
            // pkcs7SignedData is non-null for later calls.
            if ((counterSigners == null) || (counterSigners.size() == 0)) {
                if (debug) {
                    print("No CounterSignatures already present for signer "+signerIndex);
                }

                // No signers yet: an envelope with detached content and no signer infos.
                pkcs7SignedData = pkcs7SignedDataGen.generate(emptyData, false);
                status = ST_PARSE; // in order to avoid getEncoded returns the related
                // pkcs7
            } else {

                if (debug) {
                    print("Found "+counterSigners.size()+" CounterSignatures for signer "+signerIndex);
                }

                // signer infos
                Collection<SignerInformation> vect = counterSigners.getSigners();
                // Kept in the original order for matching against the regenerated signers.
                Vector counterSignersVector = new Vector(vect);

                // create a store for the certificates
                JcaCertStore certificateStore = new JcaCertStore(this.certsVector);


                // add certificates and signers to pkcs7SignedData


                pkcs7SignedDataGen.addCertificates(certificateStore);
                // The generator re-emits existing SignerInformation objects without re-signing.
                pkcs7SignedDataGen.addSigners(counterSigners);

                pkcs7SignedData = pkcs7SignedDataGen.generate(emptyData, false);

                // A second generator produces the copies used for verifying countersigners that
                // carry contentType.
                CMSSignedDataGenerator pkcs7SignedDataGenTmp = new CMSSignedDataGenerator();
                pkcs7SignedDataGenTmp.addCertificates(certificateStore);
                pkcs7SignedDataGenTmp.addSigners(counterSigners);

                CMSSignedData tmpSignedDataObjNoCS = pkcs7SignedDataGenTmp
                        .generate(emptyData, false);

                Collection<SignerInformation> vect2 = tmpSignedDataObjNoCS.getSignerInfos()
                        .getSigners();
                Vector tmpSignerVector = new Vector(vect2);

                // verify each counter signer: counter signers having a contentType
                // attribute are verified through the regenerated signer infos

                for (int i = 0; i < counterSignersVector.size(); i++) {
                    SignerInformation si = (SignerInformation) counterSignersVector.elementAt(i);

                    // Counter signers without contentType are verified as stored. Those carrying
                    // contentType are verified through the copy regenerated by
                    // pkcs7SignedDataGenTmp at the same index, which assumes both collections list
                    // signers in the same order.
                    if (!contentTypeIsInSignedAttribute(si)) {

                        verifySigner(si, certificateStore, signerDnVector, signerCertVector,
                                signerVerifyVector);

                    } else {
                        // Index i is assumed to refer to the same countersigner in both
                        // collections.
                        SignerInformation siClean = (SignerInformation) tmpSignerVector.elementAt(i);

                        verifySigner(siClean, certificateStore, signerDnVector, signerCertVector,
                                signerVerifyVector);
                    }
                }


            }

            // Reached on both branches, so the countersigned envelope always ends in ST_PARSE.
            status = ST_PARSE; // in order to avoid getEncoded returns the
            // related pkcs7

        } catch (NoSuchAlgorithmException nsa) {
            if (debug) {
                Trace.print(nsa);
            }
            throw new CapiException("No implementation for signature algorithm:",
                    50050);
        } catch (Exception ex) {
            if (debug) {
                Trace.print(ex);
            }
            throw new CapiException(ex.getMessage(), 50050);
        }

    }

    /**
     * True only when signed attributes exist and include contentType.
     */
    private boolean contentTypeIsInSignedAttribute(SignerInformation si) {

        if ((si.getSignedAttributes() != null)
                && (si.getSignedAttributes().get(CMSAttributes.contentType) != null)) {

            if (debug) {
                print("counterSigner Signed Attribute Table has contentType ...");
            }

            return true;

        } else {

            return false;

        }
    }

    /**
     * Attaches the signers of counterSignEnv as countersignatures of one signer and merges their
     * certificates into this envelope.
     */
    public void setCounterSignature(int counterSignedIndex, CounterSignedEnvelope counterSignEnv)
            throws CapiException {

        if (pkcs7SignedData == null) {
            // no data signed
            throw new CapiException("Data must be signed or parsed before",
                    50001);
        }

        // The index is checked against signerDnVector here and against the actual signer list
        // below.
        if ((counterSignedIndex < 0) || (counterSignedIndex >= signerDnVector.size())) {
            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }

        if (counterSignEnv == null) {
            // null parameter
            throw new CapiException("CounterSignedEnvelope must be valid and signed",
                    1001);
        }

        Collection<SignerInformation> vect = pkcs7SignedData.getSignerInfos().getSigners();
        if ((counterSignedIndex < 0) || (counterSignedIndex >= vect.size())) {
            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }

        try {


            // The certificates of counterSignEnv are merged in before the signers are replaced.
            Collection<X509CertificateHolder> enceCerts = pkcs7SignedData.getCertificates()
                    .getMatches(null);
            Collection<X509CertificateHolder> counterEncCerts = counterSignEnv.pkcs7SignedData
                    .getCertificates().getMatches(null);
            Vector v1 = new Vector(counterEncCerts);

            for (int i = 0; i < v1.size(); i++) {
                // Only certificates not already in the envelope are added, comparing
                // X509CertificateHolder objects by equality.
                if (!enceCerts.contains(v1.elementAt(i))) {
                    enceCerts.add((X509CertificateHolder) v1.elementAt(i));
                }

            }

            JcaCertStore newStore = new JcaCertStore(enceCerts);
            pkcs7SignedData = CMSSignedData.replaceCertificatesAndCRLs(pkcs7SignedData, newStore,
                    null, null);

            SignerInformationStore counterSigners = counterSignEnv.getSignersInfos();

            if (debug) {
                print("adding "+counterSigners.size()+" countersignatures to signer "+counterSignedIndex);
            }

            // A working copy of the signer list. Only the entry at counterSignedIndex is replaced.
            v1 = new Vector(vect);

            SignerInformation si = (SignerInformation) v1.get(counterSignedIndex);

            // Remove Unsigned Attributes (containing Counter Sign)
            AttributeTable unsignedAtt = si.getUnsignedAttributes();
            // Any existing counterSignature attribute is removed first, so the countersigners of
            // counterSignEnv replace earlier ones instead of accumulating with them. Other
            // unsigned attributes are kept.
            if (unsignedAtt != null) {
                if (debug) {
                    print("replacing CS attribute ... ");
                }
                // Keyed by OID, so every counterSignature attribute value is removed at once.
                Hashtable<ASN1ObjectIdentifier, Attribute> t1 = unsignedAtt.toHashtable();
                t1.remove(CMSAttributes.counterSignature);
                unsignedAtt = new AttributeTable(t1);
                // replace Unsigned Attributes
                si = SignerInformation.replaceUnsignedAttributes(si, unsignedAtt);
            }

            // Add counterSignature
            v1.set(counterSignedIndex, SignerInformation.addCounterSigners(si,counterSigners));

            // Replace signers with new value
            pkcs7SignedData = CMSSignedData.replaceSigners(pkcs7SignedData, new SignerInformationStore(v1));

        } catch (Exception eex) {
            if (debug) {
                Trace.print(eex);
            }
            throw new CapiException("CounterSignature internal error", 50050);
        }


    }

    /**
     * The index is validated only against signerDnVector.
     */
    public boolean hasCounterSignature(int counterSignedIndex) throws CapiException {

        if (pkcs7SignedData == null) {
            // no data signed
            throw new CapiException("Data must be signed or parsed before",
                    50001);
        }

        if ((counterSignedIndex < 0) || (counterSignedIndex >= signerDnVector.size())) {
            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }


        Collection<SignerInformation> vect = pkcs7SignedData.getSignerInfos().getSigners();
        java.util.Vector<SignerInformation> signersVector = new java.util.Vector<SignerInformation>(vect);

        SignerInformation sinf = (SignerInformation) signersVector.elementAt(counterSignedIndex);

        SignerInformationStore counterSigners = sinf.getCounterSignatures();
        // A null or empty countersigner store both mean no countersignature.
        if (counterSigners == null || counterSigners.size() <= 0) {

            return false;
        }

        return true;
    }

    /**
     * Converts the token to DER and stores it as the signer's signature time stamp.
     */
    public void setSignatureTimeStampToken(int counterSignedIndex, TimeStampToken tst)
            throws CapiException {

        if (tst == null) {
            throw new CapiException("Time Stamp Token is null", 1001);
        }

        byte[] derStamp = tst.toByteArray(false, true);

        setSignatureTimeStampToken(counterSignedIndex, derStamp);

    }

    /**
     * Stores a DER time stamp token on the given signer, replacing any existing one.
     */
    public void setSignatureTimeStampToken(int counterSignedIndex, byte[] derStamp)
            throws CapiException {

        Attribute attr = null;

        if (derStamp == null) {
            throw new CapiException("Time Stamp Token is null", 1001);
        }

        // add new Time Stamp Token to Signer i
        attr = getTSUnsignedAttribute(derStamp);

        // The token has already been decoded at this point, so a malformed token fails with 50040
        // even on an envelope that is not yet signed.
        if (pkcs7SignedData == null) {
            // no data signed
            throw new CapiException("Data must be signed or parsed before",
                    50001);
        }

        if ((counterSignedIndex < 0) || (counterSignedIndex >= signerDnVector.size())) {

            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }
        if (derStamp == null) {
            // null stamp
            throw new CapiException("TimeStampToken is null", 1001);
        }

        Collection<SignerInformation> vect = pkcs7SignedData.getSignerInfos().getSigners();
        if ((counterSignedIndex < 0) || (counterSignedIndex >= vect.size())) {
            // wrong signer index
            throw new CapiException("Wrong signer index", 50010);
        }

        try {

            java.util.Vector<SignerInformation> v1 = new java.util.Vector<SignerInformation>(vect);

            // The previous time stamp of this signer is removed and all other unsigned attributes
            // are kept.
            v1.set(counterSignedIndex, setSignatuteTS(attr, (SignerInformation) v1.get(counterSignedIndex)));

            // Replace signers with new value
            pkcs7SignedData = CMSSignedData.replaceSigners(pkcs7SignedData,
                    new SignerInformationStore(v1));

        } catch (Exception eex) {
            if (debug) {
                Trace.print(eex);
            }
            throw new CapiException("CounterSignature internal error", 50050);
        }

    }

    /**
     * Returns the DER-encoded signature time stamp of a signer, or null when none is stored.
     */
    public byte[] getSignatureTimeStampToken(int signerIndex) throws CapiException {

        if (pkcs7SignedData == null) {

            // null parameters
            throw new CapiException("Null parameters", 1001);
        }

        try {
            Collection<SignerInformation> vect = pkcs7SignedData.getSignerInfos().getSigners();
            java.util.Vector<SignerInformation> signersVector = new java.util.Vector<SignerInformation>(vect);

            if ((signerIndex < 0) || (signerIndex >= signersVector.size())) {
                // wrong signer index
                throw new CapiException("Wrong signer index", 50010);
            }

            SignerInformation si = (SignerInformation) signersVector.elementAt(signerIndex);

            // The time stamp is looked up among the unsigned attributes.
            AttributeTable signedAtt = si.getUnsignedAttributes();
            byte[] derStamp = null;

            if (null != signedAtt) {
                Attribute attr = signedAtt.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);

                if (null != attr) {
                    // Only the first value is returned, re-encoded in DER.
                    derStamp = ContentInfo.getInstance(attr.getAttrValues().getObjectAt(0).toASN1Primitive())
                            .getEncoded("DER");
                }
            }

            // Null when the signer has no unsigned attributes or no time stamp.
            return derStamp;

        } catch (CapiException gex) {
            if (debug) {
                Trace.print(gex);
            }
            throw gex;
        } catch (Exception e) {
            if (debug) {
                Trace.print(e);
            }
            throw new CapiException("Wrong timeStampToken format",
                    50023);
        }

    }

}
