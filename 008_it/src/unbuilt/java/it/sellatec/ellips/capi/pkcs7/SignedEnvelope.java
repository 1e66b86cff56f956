package it.sellatec.ellips.capi.pkcs7;

import zalmeno.validator.parser.utils.DerParserUtils;

import it.sellatec.ellips.capi.cms.CadesSignedDataProxy;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.dts.Client;
import it.sellatec.ellips.capi.dts.DTSClient;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.dts.util.IllegalParamException;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.net.HTTP_URLConnection;
import it.sellatec.ellips.capi.pkcs7.RFC5652.CheckSignerInformation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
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
import org.bouncycastle.asn1.pkcs.SignedData;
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
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.bc.BcRSASignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.slf4j.Logger;

/**
 * This class implements algorithms and routines to
 * <ul>
 * <li>Build a signed envelope
 * <li>Verify the signature of a envelope
 * <li>Parse message data, signers information, signatures and certificates
 * </ul>
 *
 * A signed envelope is a signed data structure compliant to the Cryptographic
 * Message Syntax (CMS).
 *
 * In implicit mode the signed data is encapsulated into the envelope; in explicit mode
 * the envelope is detached and the message has to be supplied to verify it.
 */
public class SignedEnvelope {

    private static final Logger logger = Trace.getLogger("SignedEnvelope");
    /**
     * Signed envelope mode
     */
    public static final int IMPLICIT = 1;
    /**
     * Signed envelope mode
     */
    public static final int EXPLICIT = 2;
    /**
     * Data to be signed
     */
    public static final int TYPEDATA = 1;
    /**
     * digest of eContent is added to signedAttributes of CMS
     */
    public static final int TYPEDIGEST = 2;
    /**
     * Legacy SHA1 digest algorithm
     */
    public static final String SHA1 = CMSSignedDataGenerator.DIGEST_SHA1;
    /**
     * SHA256 digest algorithm
     */
    public static final String SHA256 = CMSSignedDataGenerator.DIGEST_SHA256;
    /**
     * The raw PKCS#7 data (signature,...)
     */
    protected CMSSignedData pkcs7SignedData = null;
    /**
     * The messagedigest SHA1
     */
    private MessageDigest msgDigest = null;
    /**
     * The messagedigest SHA256
     */
    private MessageDigest msgDigest256 = null;
    /**
     * selected messagedigest
     */
    private String msgDigestToBeUsed = SHA256;
    /**
     * The data to be signed
     */
    private byte[] data = null;
    /**
     * The data type (data/digest)
     */
    private int type = 0;
    private String env1, env2;
    /**
     * Contains signers' DN
     */
    private java.util.Vector<String> signerDnVector = new java.util.Vector<String>();
    /**
     * Contains signers' cert
     */
    private java.util.Vector<String> signerCertVector = new java.util.Vector<String>();
    /**
     * Contains signers' verify result
     */
    private java.util.Vector<VerifyInfo> signerVerifyVector = new java.util.Vector<VerifyInfo>();
    /**
     * Contains other certificates included into signed envelope
     */
    protected java.util.Vector<X509Certificate> certsVector = new java.util.Vector<X509Certificate>();
    /**
     * The object status
     */
    private int status = -1;
    /*
     * Status values
     */
    private static final int ST_CREATE = 0;
    /**
     * Status codes are compared by order, not only by equality. setData refuses anything above
     * ST_CREATE_DATA, addCertificate and parseCounterSigners need at least ST_CREATE_DATA, and
     * getEncoded needs at least ST_SIGN. ST_PARSE is the highest, so a parsed envelope can be
     * encoded but never accepts new data. Keep this order if codes are added.
     */
    private static final int ST_CREATE_DATA = 1;
    private static final int ST_SIGN = 2;
    private static final int ST_PARSE = 3;
    /**
     * The execution mode. It should be one of the constants IMPLICIT or EXPLICIT.
     */
    private int mode = IMPLICIT;
    /**
     * This object is a countersigned envelope
     */
    protected boolean isCounterSignedEnv = false;
    /**
     * TimeStamp auth server url, protocol, port and uri
     */
    private String TSA = null;
    /**
     * TimeStamp hash algorithm
     */
    private String TSAhashAlgorithm = null;
    /**
     * TimeStamp policy
     */
    private String TSApolicy = null;
    /**
     * TimeStamp certreq flag
     */
    private boolean TSAcertReq = true;
    /**
     * TimeStamp https
     */
    private HttpsClient TSAhttps = null;
    /**
     * TimeStamp BasicAuth user
     */
    private String TSABasicAuthUser = null;
    /**
     * TimeStamp BasicAuth password
     */
    private String TSABasicAuthPassword = null;
    /**
     * TimeStamp client
     */
    private DTSClient TSAClient = null;
    /**
     * Include Signing Time in signed attributes
     */
    private boolean includeSigningTime = true;
    // parser can use alternative verifier
    private static boolean useAlternativeVerifier = false;
    // ------------------------------------------------------------------
    // --------------------------- START PARSING
    // ------------------------------------------------------------------

    /**
     * Parses a signed envelope (DER, Base64 or PEM format).
     *
     * @param encoded envelope to be parsed
     * @throws CapiException if envelope is null, or an error occurs during parsing
     *                       operations.
     */
    public SignedEnvelope(byte[] encoded) throws CapiException {
        // Only the constructors that take a detached message set EXPLICIT.
        mode = IMPLICIT;
        /*
         * set object status
         */
        status = ST_PARSE;
        /*
         * check input parameter
         */
        if (encoded == null) {
            throw new CapiException("Null data", 1001);
        }

        // bouncy castle provider must be the first one
        ProvUtils.initializeSecurityProvider();
        instanceDigest();
        try {
            // DER is tried first. A CMSException falls through to Base64 and then PEM in
            // loadB64orPEMEnvelope, which throws 50021 when neither fits.
            pkcs7SignedData = new CMSSignedData(new ByteArrayInputStream(encoded));
            logger.debug("DER format");
        } catch (CMSException cmse) {
            // B64 or PEM formats
            loadB64orPEMEnvelope(encoded);

        }
        if (pkcs7SignedData == null) {
            logger.debug("null pkcs7SignedData");
            throw new CapiException("Internal error", 50050);
        }

        logger.debug("signed data ok");
        // Null means the data is taken from the encapsulated content.
        parseEnvelope(null);
    }

    /**
     * Parses a signed envelope (DER, Base64 or PEM format).
     *
     * @param encoded           envelope
     * @param useAlternVerifier use Alternative Verifier
     * @throws CapiException if envelope is null, or an error occurs during parsing
     *                       operations.
     */
    public SignedEnvelope(byte[] encoded, boolean useAlternVerifier) throws CapiException {
        mode = IMPLICIT;
        /*
         * set object status
         */
        status = ST_PARSE;
        // The flag is static. The class lock is held while this constructor runs, so other threads
        // read it only after the finally block has put it back to false, even when parsing throws.
        synchronized (SignedEnvelope.class) {
        useAlternativeVerifier = useAlternVerifier;

        try {
            /*
            * check input parameter
            */
            if (encoded == null) {
                throw new CapiException("Null data", 1001);
            }

            // bouncy castle provider must be the first one
            ProvUtils.initializeSecurityProvider();
            instanceDigest();

            try {
                pkcs7SignedData = new CMSSignedData(new ByteArrayInputStream(encoded));
                logger.debug("DER format");
            } catch (CMSException cmse) {
                // B64 or PEM formats
                loadB64orPEMEnvelope(encoded);

            }

            if (pkcs7SignedData == null) {
                logger.debug("null pkcs7SignedData");
                throw new CapiException("Internal error", 50050);
            }

            logger.debug("signed data ok");
            parseEnvelope(null);
        } catch (CapiException ex) {
            throw ex;
        } finally {
            useAlternativeVerifier = false;
        }
        }
    }

    /**
     * Instance Message digest SHA1 and SHA256
     * @throws CapiException
     */
    private void instanceDigest() throws CapiException {
        /*
         * instance message digest SHA1
         */
        try {
            // Both digests are requested from the "BC" provider by name, so it must be registered
            // before this call. The parse constructors ensure that through
            // ProvUtils.initializeSecurityProvider.
            msgDigest = MessageDigest.getInstance("SHA1", "BC");
        } catch (NoSuchAlgorithmException e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("SHA1 Digest Algorithm not available", 50050);
        } catch (NoSuchProviderException e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Bouncy Castle Security Provider not available", 50050);
        }
        /*
         * instance message digest SHA256
         */
        try {
            msgDigest256 = MessageDigest.getInstance("SHA256", "BC");
        } catch (NoSuchAlgorithmException e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("SHA256 Digest Algorithm not available", 50050);
        } catch (NoSuchProviderException e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Bouncy Castle Security Provider not available", 50050);
        }
    }

    /**
     * Verify Signers given Store certs and Vector<SignerInformation> signerInformVector
     * Store verify results into VerifyInfo vector
     */
    protected static void verifySigners(org.bouncycastle.util.Store certs, java.util.Vector<SignerInformation> signerInformVector,
                                        java.util.Vector<String> sDnVector, java.util.Vector<String> sCertVector,
                                        java.util.Vector<VerifyInfo> sVerifyVector) throws CapiException {
        verifySigners(certs, signerInformVector, sDnVector, sCertVector, sVerifyVector, null);
    }
    /**
     * Verify Signers given Store certs, Vector<SignerInformation> signerInformVector and a data proxy
     * Store verify results into VerifyInfo vector
     */
    protected static void verifySigners(org.bouncycastle.util.Store certs, java.util.Vector<SignerInformation> signerInformVector,
                                        java.util.Vector<String> sDnVector, java.util.Vector<String> sCertVector,
                                        java.util.Vector<VerifyInfo> sVerifyVector, CadesSignedDataProxy dataProxy) throws CapiException {
        // i advances only after a signer has been processed. Any exception aborts the whole loop
        // as CapiException 50050, and entries already appended for earlier signers stay in the
        // vectors.
        int i = 0;
        while (i < signerInformVector.size()) {
            try {
                SignerInformation si = signerInformVector.elementAt(i);
                // try and look for signer certificate
                verifySigner(si, certs, sDnVector, sCertVector, sVerifyVector, dataProxy);
                i++;
            } catch (Exception e1) {
                throw new CapiException(e1.getMessage(), 50050);
            }
        }

    }

    /**
     * Verify a single signer given Store certs
     * Store verify result into VerifyInfo vector
     */
    protected static void verifySigner(SignerInformation sigInf,
                                       org.bouncycastle.util.Store certs,
                                       java.util.Vector<String> sDnVector,
                                       java.util.Vector<String> sCertVector,
                                       java.util.Vector<VerifyInfo> sVerifyVector, CadesSignedDataProxy dataProxy) throws Exception {
        SignerId id = null;
        try {
            id = sigInf.getSID();
            byte[] ski = id.getSubjectKeyIdentifier();
            if (ski != null) {
                logger.debug("signerInfo has SubjectKeyIdentifier");
            } else {
                logger.debug("signerInfo has IssuerAndSerialNumber");
            }
        } catch (Exception e) {
            // continue anyway
            logger.debug("Cannot validate signature: Exception " + e.getMessage());
            logger.debug(e.getMessage(), e);
            sVerifyVector.addElement(new VerifyInfo(false, 2));
        }
        // SignerId acts as a selector, matching on issuer and serial number or on subject key
        // identifier, whichever the SignerInfo carries.
        java.util.Collection<X509CertificateHolder> certCollection = certs.getMatches(id);
        /*
         * signer certificate found
         */
        if (certCollection.size() > 0) {
            try {
                X509CertificateHolder c = (X509CertificateHolder) certCollection.iterator().next();
                Certificate capiCert = new Certificate(c.getEncoded());

                String dn = capiCert.getSubjectDN();
                // The DN and encoded certificate are appended before any check can fail. They are
                // recorded even for signers whose signature or signing-certificate attribute later
                // proves invalid.
                sDnVector.addElement(dn);
                sCertVector.addElement(capiCert.getEncoded());
                logger.debug("Found signer certificate: " + dn);
                boolean hasSigningCert = false;
                boolean hasSigningCertV2 = false;
                AttributeTable signedAttTable = sigInf.getSignedAttributes();
                if (signedAttTable != null) {
                    // check if exist signing certificate attribute
                    Attribute attr = sigInf.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificate);
                    if (attr != null) {
                        // verify ESSCertID
                        logger.debug("Found signing certificate attribute V1");
                        SigningCertificate signCert = SigningCertificate.
                                getInstance(attr.getAttrValues().
                                        getObjectAt(0));
                        // An empty certs sequence throws here, outside the inner try. It is
                        // reported through the outer catch as reason 2, not 3.
                        ESSCertID certID = ESSCertID.getInstance(signCert.getCerts()[0]);
                        logger.debug("Validating the first ESSCertID ...");
                        try {
                            DerParserUtils
                                    .validateESSCertID(certID,
                                            capiCert.getInternalCert());
                        } catch (Exception e) {
                            // Reason 3 means the signing-certificate attribute does not match the
                            // found certificate; the signature itself is not checked in that case.
                            sVerifyVector.addElement(new VerifyInfo(false, 3));
                            return;
                        }
                        hasSigningCert = true;
                        logger.debug("ESSCertID V1 successfully validated.");
                    } else {
                        // check if exist signing certificate attribute V2
                        try {
                            // The V2 attribute is looked at only when no V1 attribute exists, so
                            // an envelope carrying both records only the V1 result. A false return
                            // means V2 is absent; a present but unmatched V2 throws and gives
                            // reason 3.
                            hasSigningCertV2 = hasSigningCertificateV2(sigInf, capiCert.getInternalCert());
                        } catch (Exception e) {
                            sVerifyVector.addElement(new VerifyInfo(false, 3));
                            return;
                        }
                    }

                    SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(c);

                    VerifyInfo vi = new VerifyInfo(true);
                    // At most one of the two flags is recorded, V2 taking precedence. They reach
                    // callers only through a VerifyInfo stored for a valid signature, because
                    // failures store a fresh VerifyInfo(false, ...).
                    if (hasSigningCertV2) {
                        vi.setSigningCertificateV2(hasSigningCertV2);
                    } else if (hasSigningCert) {
                        vi.setSigningCertificate(hasSigningCert);
                    }
                    boolean isValidSignerInformation = false;
                    boolean tryRelaxed = false;
                    try {
                        // The strict check comes first. A CMSException, unlike a plain false,
                        // marks that a relaxed retry is wanted.
                        isValidSignerInformation = sigInf.verify(verifier);
                    } catch (CMSException ex) {
                        logger.debug(ex.getMessage());
                        tryRelaxed = true;
                    }
                    if (isValidSignerInformation) {
                        sVerifyVector.addElement(vi);
                        logger.debug("Valid signature");
                        return;
                    }
                    // Execution gets here only after the strict check returned false or threw, so
                    // the relaxed checks below run in both cases.
                    if (!isValidSignerInformation || (tryRelaxed && (dataProxy != null))) {
                        // add sigInf CMS RFC 5652 parsing and check
                        boolean isNotRFC5652DerEnc = false;
                        boolean isWrongSigningTime = false;
                        // CAdES
                        try {
                            // CheckSignerInformation is configured through static setters, so both
                            // flags are set right before each verify call. This first pass accepts
                            // signed attributes that are not DER encoded and checks the signing
                            // time against the certificate validity.
                            CheckSignerInformation.setIsSigningTimeCheckedAgainstCert(true);
                            CheckSignerInformation.setIsSignedAttributesDEREncoded(false);
                            isValidSignerInformation |= CheckSignerInformation.verify(verifier, sigInf, dataProxy);
                            // Reaching this line means the lenient pass raised no CMSException,
                            // whatever verify returned. The signer is then marked as not having
                            // DER-encoded signed attributes, and the RFC 5652 passes below are
                            // skipped.
                            isNotRFC5652DerEnc = true;
                        } catch (CMSException ex) {
                            logger.debug(ex.getMessage());
                        }
                        // CMS RFC5652
                        if (!isNotRFC5652DerEnc) {
                            CheckSignerInformation.setIsSignedAttributesDEREncoded(true);
                            // The two passes differ only in the signing-time check. Both results
                            // are OR-ed into isValidSignerInformation, so success in either one
                            // makes the signature valid.
                            boolean exp1 = false;
                            try {
                                // verify without signing time control
                                CheckSignerInformation.setIsSigningTimeCheckedAgainstCert(false);
                                isValidSignerInformation |= CheckSignerInformation.verify(verifier, sigInf, dataProxy);
                            } catch (CMSException ex) {
                                logger.debug(ex.getMessage());
                                exp1 = true;
                            }
                            boolean exp2 = false;
                            try {
                                // verify with signing time control
                                CheckSignerInformation.setIsSigningTimeCheckedAgainstCert(true);
                                // This leaves the static signing-time check switched on for later
                                // callers of CheckSignerInformation.
                                isValidSignerInformation |= CheckSignerInformation.verify(verifier, sigInf, dataProxy);
                            } catch (CMSException ex) {
                                logger.debug(ex.getMessage());
                                exp2 = true;
                            }
                            // Exactly one of the two passes threw, so the signing-time check
                            // decided the outcome. Example: without the check verify succeeds
                            // (exp1 false) and with it a CMSException is thrown (exp2 true). That
                            // gives a valid signature flagged with setValidSigningTime(false).
                            if (exp1 != exp2) isWrongSigningTime = true;
                        }
                        if (isNotRFC5652DerEnc) {
                            vi.setRFC5652_SignedAttrDER(false);
                            logger.warn("Valid signature, but signed attributes not DER encoded");
                        }
                        if (isWrongSigningTime) {
                            vi.setValidSigningTime(false);
                            logger.warn("Valid signature, but signing time not included in the certificate validity period");
                        }
                        if (isValidSignerInformation) {
                            sVerifyVector.addElement(vi);
                            logger.debug("Valid signature");
                            return;
                        }
                    }
                    // Reason 1 means a certificate was found and the signature did not verify
                    // under any of the passes above.
                    sVerifyVector.addElement(new VerifyInfo(false, 1));
                    logger.debug("Invalid signature");
                    return;
                } else {
                    logger.debug("No signed attribute table found.");
                    // With no signed attributes the signature covers the content directly. The
                    // alternative verifier is BC's RSA verifier builder, chosen by the static flag
                    // that the two-argument constructor sets.
                    boolean altVerifier;
                    synchronized (SignedEnvelope.class) {
                        altVerifier = useAlternativeVerifier;
                    }
                    if (altVerifier) {
                        logger.debug("No signed attribute table found. Using BcRSASignerInfoVerifierBuilder ...");
                        BcRSASignerInfoVerifierBuilder bcv = new BcRSASignerInfoVerifierBuilder(
                                new DefaultCMSSignatureAlgorithmNameGenerator(),
                                new DefaultSignatureAlgorithmIdentifierFinder(),
                                new DefaultDigestAlgorithmIdentifierFinder(),
                                new BcDigestCalculatorProvider());
                        SignerInformationVerifier siv = bcv.build(c);
                        if (sigInf.verify(siv)) {
                            VerifyInfo vi = new VerifyInfo(true);
                            sVerifyVector.addElement(vi);
                            logger.debug("Valid signature");
                            return;
                        }
                        sVerifyVector.addElement(new VerifyInfo(false, 1));
                        logger.debug("Invalid signature");
                        return;
                    }
                    // Without the flag the same JCA verifier as above is used. A CMSException here
                    // lands in the outer catch and is reported as reason 2.
                    if (sigInf.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(c))) {
                        sVerifyVector.addElement(new VerifyInfo(true));
                        logger.debug("Valid signature");
                        return;
                    }
                    sVerifyVector.addElement(new VerifyInfo(false, 1));
                    logger.debug("Invalid signature");
                    return;
                }

            } catch (Exception e) {
                logger.debug("Cannot validate signature: Exception " + e.getMessage());
                logger.debug(e.getMessage(), e);
                // Reason 2 covers any exception during the check. It is the same code used when no
                // certificate is found.
                sVerifyVector.addElement(new VerifyInfo(false, 2));
                return;
            }
        } else {
            logger.debug("Not found signer certificate and cannot validate signature");
            // Null placeholders are appended so this signer still occupies an index in the DN and
            // certificate vectors, next to its entry in the verify vector.
            sDnVector.addElement(null);
            sCertVector.addElement(null);
            sVerifyVector.addElement(new VerifyInfo(false, 2));
        }

    }

    /**
     * Parse pkcs7SignedData and store results into internal vectors
     * @param detachedContent
     * @throws CapiException
     */
    private void parseEnvelope(byte[] detachedContent) throws CapiException {
        /*
         * build data
         */
        if (detachedContent == null) {
            logger.debug("setting encapsulated content data...");
            try {
                // For a detached envelope getSignedContent() is null, so this dereference throws
                // and parsing fails with 50000. Detached envelopes must come through the
                // constructors that take the message.
                data = (byte[]) pkcs7SignedData.getSignedContent().getContent();
            } catch (Exception e) {
                logger.debug(e.getMessage(), e);
                throw new CapiException("No data found into encrypted envelope", 50000);
            }
        } else {
            logger.debug("setting detached content data...");
            // The caller's array is stored as it is, not copied.
            data = detachedContent;
        }
        // search for certificates in the envelope
        logger.debug("getting certificates...");
        org.bouncycastle.util.Store certsStore = null;
        try {
            certsStore = pkcs7SignedData.getCertificates();
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Exception " + e.getMessage(), 50050);
        }
        try {
            // A missing store is only logged. Any failure while extracting certificates surfaces
            // as "StoreException" 50050.
            if (certsStore == null) {
                logger.debug("no certificates found!");
            }

            X509Certificate[] certsArray = Certificate.getX509CertificatesFromStore(certsStore);
            certsVector = new java.util.Vector<X509Certificate>(Arrays.asList(certsArray));
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("StoreException", 50050);
        }
        logger.debug(certsVector.size() + " certificates found");
        logger.debug("getting signers DN...");
        // Fresh vectors are created so a repeated parse does not append to results from a previous
        // one.
        signerDnVector = new java.util.Vector<String>();
        signerCertVector = new java.util.Vector<String>();
        signerVerifyVector = new java.util.Vector<VerifyInfo>();
        /*
         * get signers information
         */
        SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
        Collection<SignerInformation> signerColl = sig_infos.getSigners();
        // The order returned by getSigners fixes every signerInfoIndex. The public getters rebuild
        // this vector from getSignerInfos on each call and rely on getting the same order back.
        java.util.Vector<SignerInformation> signerInformVector = new java.util.Vector<SignerInformation>(signerColl);
        logger.debug("signerInformVector size = " + signerInformVector.size());
        verifySigners(certsStore, signerInformVector, signerDnVector, signerCertVector, signerVerifyVector);
        logger.debug("getting signers DN OK");
    }

    /**
     * Search id_aa_signingCertificate and validate its first ESSCertID
     */
    protected static boolean hasSigningCertificate(SignerInformation sinf, X509Certificate c) throws CapiException {
        AttributeTable signedAttTable = sinf.getSignedAttributes();
        if (signedAttTable == null) {
            logger.debug("No signed attribute table found.");
            return false;
        }
        // check if exist certificate attribute
        Attribute attr = signedAttTable.get(PKCSObjectIdentifiers.id_aa_signingCertificate);
        if (attr == null) {
            logger.debug("No signing certificate attribute found.");
            return false;
        }
        try {
            // verify ESSCertID
            logger.debug("Found signing certificate attribute V1");
            // Only the first attribute value and its first ESSCertID are checked. Any parse or
            // match failure, including an empty certs list, is reported as 3010.
            SigningCertificate signCert = SigningCertificate.
                    getInstance(attr.getAttrValues().
                            getObjectAt(0));
            ESSCertID certID = ESSCertID.getInstance(signCert.getCerts()[0]);

            logger.debug("Validating the first ESSCertID ...");
            DerParserUtils.
                    validateESSCertID(certID, c);
        } catch (Exception e) {
            throw new CapiException("Cannot parse ESSCertID", 3010);
        }
        logger.debug("ESSCertID V1 successfully validated.");
        return true;
    }

    /**
     * Check if there is no Signed Attribute
     * @param sinf
     * @return true if the signer has no signed attributes
     */
    public static boolean hasNoSignedAttribute(SignerInformation sinf) throws Exception {
        AttributeTable signedAttTable = sinf.getSignedAttributes();
        if (signedAttTable == null) {
            logger.debug("No signed attribute table found.");
            return true;
        }
        return false;
    }

    /**
     * Search id_aa_signingCertificateV2. Verifies first ESSCertIDv2 is valid
     * (SigningCertificateV2 validation)
     */
    protected static boolean hasSigningCertificateV2(SignerInformation sinf, X509Certificate c) throws CapiException {
        AttributeTable signedAttTable = sinf.getSignedAttributes();
        if (signedAttTable == null) {
            logger.debug("No signed attribute table found.");
            return false;
        }
        // check if exist certificate attribute
        Attribute attr = signedAttTable.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
        if (attr == null) {
            logger.debug("No signing certificate attribute V2 found.");
            return false;
        }

        logger.debug("Found signing certificate attribute V2.");

        // The cast is outside the try, so a value that is not a sequence throws ClassCastException
        // to the caller instead of 3010.
        ASN1Sequence seq = (ASN1Sequence) attr.getAttrValues().getObjectAt(0);
        SigningCertificateV2 signCertV2 = SigningCertificateV2.getInstance(seq);
        ESSCertIDv2[] certIDarray = null;
        ESSCertIDv2 certID = null;
        try {
            // verify first ESSCertIDv2
            certIDarray = signCertV2.getCerts();
            certID = certIDarray[0];
        } catch (Exception e) {
            logger.debug("Cannot instantiate ESSCertIDv2: Exception " + e.getMessage() + ". Retrying...");
            // This retry handles encodings that BC's SigningCertificateV2 rejects. The certs
            // sequence is read by hand and its first ESSCertIDv2 is taken.
            ASN1Sequence certIDseq = ASN1Sequence.getInstance(seq.getObjectAt(0));
            if (certIDseq.size() > 0) {
                ASN1Sequence ESSv2 = ASN1Sequence.getInstance(certIDseq.getObjectAt(0));
                // A one-element ESSCertIDv2 holds only the certificate hash. The missing
                // hashAlgorithm is taken as SHA-256, and the object is rebuilt with id_sha256.
                if (ESSv2.size() == 1) {
                    logger.debug("ESSCertIDv2 contains only SHA256 Hash");
                    byte[] certHash = ASN1OctetString.
                            getInstance(ESSv2.
                                    getObjectAt(0).
                                    toASN1Primitive()).getOctets();
                    certID = new ESSCertIDv2(new AlgorithmIdentifier(
                            NISTObjectIdentifiers.id_sha256),
                            certHash);
                } else {
                    certID = ESSCertIDv2.getInstance(ESSv2);
                }
            } else {
                // An empty certs sequence fails with 3010.
                throw new CapiException("Cannot parse ESSCertIDv2",
                        3010);
            }
        }
        if (certID != null) {
            certID.getHashAlgorithm().getAlgorithm().getId();
            logger.debug("Validating the first ESSCertID ...");
            // Only the first ESSCertIDv2 is checked against c. Exceptions from validateESSCertID
            // propagate to the caller.
            DerParserUtils.
                    validateESSCertID(certID, c);
        } else {
            throw new CapiException("Cannot parse ESSCertIDv2",
                    3010);
        }
        logger.debug("ESSCertID V2 successfully validated.");
        return true;
    }

    /**
     * Find Signing Certificate Hash Algorithm
     */
    protected static String getSigningCertificateV2HashAlg(SignerInformation sinf, X509Certificate c) throws CapiException {
        AttributeTable signedAttTable = sinf.getSignedAttributes();
        if (signedAttTable == null) {
            logger.debug("No signed attribute table found.");
            return null;
        }
        // check if exist certificate attribute
        Attribute attr = signedAttTable.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
        if (attr == null) {
            logger.debug("No signing certificate attribute V2 found.");
            return null;
        }

        logger.debug("Found signing certificate attribute V2.");

        // The parsing and fallback are the same as in hasSigningCertificateV2; only the return
        // value differs.
        ASN1Sequence seq = (ASN1Sequence) attr.getAttrValues().getObjectAt(0);
        SigningCertificateV2 signCertV2 = SigningCertificateV2.getInstance(seq);
        ESSCertIDv2[] certIDarray = null;
        ESSCertIDv2 certID = null;
        try {
            // verify first ESSCertIDv2
            certIDarray = signCertV2.getCerts();
            certID = certIDarray[0];
        } catch (Exception e) {
            logger.debug("Cannot instantiate ESSCertIDv2: Exception " + e.getMessage() + ". Retrying...");
            ASN1Sequence certIDseq = ASN1Sequence.getInstance(seq.getObjectAt(0));
            if (certIDseq.size() > 0) {
                ASN1Sequence ESSv2 = ASN1Sequence.getInstance(certIDseq.getObjectAt(0));
                if (ESSv2.size() == 1) {
                    logger.debug("ESSCertIDv2 contains only SHA256 Hash");
                    byte[] certHash = ASN1OctetString.
                            getInstance(ESSv2.
                                    getObjectAt(0).
                                    toASN1Primitive()).getOctets();
                    certID = new ESSCertIDv2(new AlgorithmIdentifier(
                            NISTObjectIdentifiers.id_sha256),
                            certHash);
                } else {
                    certID = ESSCertIDv2.getInstance(ESSv2);
                }
            } else {
                throw new CapiException("Cannot parse ESSCertIDv2",
                        3010);
            }
        }
        if (certID != null) {
            logger.debug("Validating the first ESSCertID ...");
            DerParserUtils.
                    validateESSCertID(certID, c);
            logger.debug("ESSCertID V2 successfully validated.");
            // The algorithm is returned as dotted OID text, e.g. "2.16.840.1.101.3.4.2.1" for
            // SHA-256. That includes the fallback case where SHA-256 was assumed.
            return certID.getHashAlgorithm().getAlgorithm().getId();
        } else {
            throw new CapiException("Cannot parse ESSCertIDv2",
                    3010);
        }
    }

    /**
     * Parses a signed envelope.
     *
     * @param encoded Envelope to be parsed (Base64 or PEM).
     */
    public SignedEnvelope(String encoded) throws CapiException {
        mode = IMPLICIT;
        /*
         * set object status
         */
        status = ST_PARSE;

        /*
         * check input parameter
         */
        if (encoded == null) {
            throw new CapiException("Null data", 1001);
        }

        ProvUtils.initializeSecurityProvider();
        instanceDigest();
        // Only Base64 and PEM are attempted; text input is never parsed as raw DER. getBytes uses
        // the platform charset, which covers the ASCII of those formats.
        loadB64orPEMEnvelope(encoded.getBytes());
        if (pkcs7SignedData == null) {
            logger.debug("null pkcs7SignedData");
            throw new CapiException("Internal error", 50050);
        }
        logger.debug("signed data ok");
        parseEnvelope(null);
    }

    /**
     * Parses a detached signed envelope.
     *
     * @param encoded Base64 or PEM encoded envelope.
     * @param message detached message.
     * @throws CapiException if envelope or message is null, or an error occurs during parsing operations.
     */
    public SignedEnvelope(String encoded, byte[] message) throws CapiException {
        // In EXPLICIT mode the message goes both to the loader, which attaches it as signed
        // content, and to parseEnvelope, which uses it as data.
        mode = EXPLICIT;
        /*
         * set object status
         */
        status = ST_PARSE;

        /*
         * check input parameter
         */
        if (encoded == null || message == null) {
            throw new CapiException("Null data", 1001);
        }

        ProvUtils.initializeSecurityProvider();
        instanceDigest();
        loadB64orPEMEnvelope(encoded.getBytes(), message);
        if (pkcs7SignedData == null) {
            logger.debug("null pkcs7SignedData");
            throw new CapiException("Internal error", 50050);
        }

        logger.debug("signed data ok");
        parseEnvelope(message);
    }

    /**
     * Load the envelope from BASE64 or PEM encoding
     * (implicit version)
     */
    private void loadB64orPEMEnvelope(byte[] encoded) throws CapiException {
        // BASE64 FORMAT managing
        try {
            logger.debug("trying Base64 decode ... ");
            // Any failure on the Base64 path, in decoding or in CMS parsing, falls back to PEM.
            byte[] derByte = Util.base64Decode(encoded);
            pkcs7SignedData = new CMSSignedData(new ByteArrayInputStream(derByte));
        } catch (Exception e) {
            // try with PEM format cms (with tagged PEM headers)
            PEMParser pemReader = new PEMParser(new StringReader(new String(encoded)));
            try {
                logger.debug("not Base64, trying PEM Tagged format  ... ");
                // The PEM object must parse as a ContentInfo. Any other PEM type fails the cast
                // and, like a null result or a content type other than signedData, ends as 50021.
                ContentInfo cInfo = (ContentInfo) pemReader.readObject();
                // check if null
                if (cInfo == null) throw new CapiException("Envelope format unknown or not implemented",
                        50021);
                if (!cInfo.getContentType().equals(PKCSObjectIdentifiers.signedData)){
                    throw new CapiException("Not a valid PKCS#7 signed-data object - wrong header " + cInfo.getContentType().getId(), 50021);
                }
                pkcs7SignedData = new CMSSignedData(cInfo);
            } catch (Exception e1) {
                logger.debug(e.getMessage(), e1);
                throw new CapiException("Envelope format unknown or not implemented", 50021);
            }
        }

    }

    /**
     * Load the envelope from BASE64 or PEM encoding, with detached message
     */
    private void loadB64orPEMEnvelope(byte[] encoded, byte[] message) throws CapiException {
        // BASE64 FORMAT managing
        try {
            logger.debug("trying Base64 decode ... ");
            byte[] derByte = Util.base64Decode(encoded);
            // The detached message is supplied as signed content so the signatures can be verified
            // against it.
            pkcs7SignedData = new CMSSignedData(
                    new CMSProcessableByteArray(message), new ByteArrayInputStream(derByte));
        } catch (Exception e) {
            // try with PEM format cms (with tagged PEM headers)
            PEMParser pemReader = new PEMParser(new StringReader(new String(encoded)));
            try {
                logger.debug("not Base64, trying PEM Tagged format  ... ");
                ContentInfo cInfo = (ContentInfo) pemReader.readObject();
                // check if null
                if (cInfo == null) throw new CapiException("Envelope format unknown or not implemented",
                        50021);
                if (!cInfo.getContentType().equals(PKCSObjectIdentifiers.signedData))
                    throw new CapiException("Not a valid PKCS#7 signed-data object - wrong header " + cInfo.getContentType().getId(), 50021);
                pkcs7SignedData = new CMSSignedData(new CMSProcessableByteArray(message), cInfo);
            } catch (Exception e1) {
                logger.debug(e.getMessage(), e1);
                throw new CapiException("Envelope format unknown or not implemented", 50021);
            }
        }

    }

    /**
     * Returns the signers of a received envelope.
     */
    public String[] listSigners() {
        // Entries are null for signers whose certificate was not found in the envelope.
        String[] res = new String[signerDnVector.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = signerDnVector.elementAt(i);
        }

        return res;
    }

    /**
     * Returns the clear data of a signed envelope.
     *
     * @return Data
     */
    public byte[] getData() {
        // A copy is returned. A NullPointerException is thrown when no data has been set or parsed
        // yet.
        byte[] data2 = new byte[data.length];
        System.arraycopy(data, 0, data2, 0, data.length);

        return data2;
    }

    /**
     * Returns the data type of a signed envelope.
     *
     * @return Data type
     */
    public int getDataType() {
        // type stays 0 on parsed envelopes, which is reported as TYPEDATA.
        return (type == 0) ? TYPEDATA : type;
    }

    /**
     * Returns the certificates included into a signed envelope.
     *
     * @return Certificates array
     */
    public String[] listCertificates() throws CapiException {
        try {
            // Order follows certsVector; each certificate is returned as the string from
            // Certificate.getEncoded.
            String[] res = new String[certsVector.size()];
            for (int i = 0; i < res.length; i++) {
                X509Certificate cert = certsVector.elementAt(i);
                Certificate capicert = new Certificate(cert);
                res[i] = capicert.getEncoded();
            }
            return res;
        } catch (CapiException e) {
            logger.debug(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Internal error", 50050);
        }
    }

    /**
     * Verifies the signature of the i-th signer. If the signature is valid, the
     * signer certificate is returned; in other cases (i.e.: signature not valid)
     * CapiException is thrown.
     *
     * @param signerInfoIndex Signer index (0, ...). The maximum value is the result of
     *                        listSigners().length-1.
     * @return Signer certificate
     * @throws CapiException if an error occurs during verification.
     */
    public String verify(int signerInfoIndex) throws CapiException {
        /*
         * check if the object is signed
         */
        if (this.pkcs7SignedData == null) {
            throw new CapiException("Data must be signed before", 50001);
        }
        /*
         * check input parameters
         */
        if (signerInfoIndex < 0 || signerInfoIndex >= signerDnVector.size()) {
            throw new CapiException("Wrong signer index", 50010);
        }
        if (signerInfoIndex < 0 || signerInfoIndex >= signerCertVector.size()) {
            throw new CapiException("Wrong signer index", 50010);
        }
        if (signerInfoIndex < 0 || signerInfoIndex >= signerVerifyVector.size()) {
            throw new CapiException("Wrong signer index", 50010);
        }
        // For signers added through addSigner on this object, the stored entry is VerifyInfo(true)
        // with no cryptographic check, so the certificate is returned directly.
        Boolean v = signerVerifyVector.elementAt(signerInfoIndex).isValid();
        if (v.booleanValue()) {
            String cert = signerCertVector.elementAt(signerInfoIndex);
            return cert;

        } else {
            // The 3010 exception carries the VerifyInfo reason: 1 for an invalid signature, 2 when
            // the certificate is missing or the check threw, 3 for a signing-certificate attribute
            // mismatch.
            throw new CapiException("Invalid signature", 3010, signerVerifyVector.elementAt(signerInfoIndex).getReason());
        }
    }

    /**
     * Returns the certificate of the i-th signer. If the i-th signer certificate
     * have not been found null is returned.
     *
     * @throws CapiException if an error occurs while searching the signer
     *                       certificate.
     */
    public String getSignerCertificate(int signerInfoIndex) throws CapiException {
        /*
         * check if the object is signed
         */
        if (this.pkcs7SignedData == null) {
            throw new CapiException("Data must be signed before", 50001);
        }
        /*
         * check input parameters
         */
        if (signerInfoIndex < 0 || signerInfoIndex >= signerDnVector.size()) {
            throw new CapiException("Wrong signer index", 50010);
        }
        if (signerInfoIndex < 0 || signerInfoIndex >= signerCertVector.size()) {
            throw new CapiException("Wrong signer index", 50010);
        }
        if (signerInfoIndex < 0 || signerInfoIndex >= signerVerifyVector.size()) {
            throw new CapiException("Wrong signer index", 50010);
        }
        String cert = signerCertVector.elementAt(signerInfoIndex);
        return cert;
    }

    /**
     * Returns signer digest algorithm name ("SHA256", "SHA1") or its oid
     */
    public String getSignerDigestAlg(int signerInfoIndex) throws CapiException {
        /*
         * check if there are parameters
         */
        if (pkcs7SignedData == null) {
            throw new CapiException("Null parameters", 1001);
        }
        try {
            SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
            Collection<SignerInformation> signerColl = sig_infos.getSigners();

            java.util.Vector<SignerInformation> signerInformVector = new java.util.Vector<SignerInformation>(signerColl);
            SignerInformation sigInfo = null;
            /*
             * check signer index
             */
            if (signerInfoIndex < 0 || signerInfoIndex >= signerInformVector.size()) {
                throw new CapiException("Wrong signer index", 50010);
            }

            sigInfo = signerInformVector.elementAt(signerInfoIndex);
            logger.debug("[getSignerDigestAlg] " + sigInfo.getDigestAlgOID());
            // SHA256 and SHA1 hold the OIDs 2.16.840.1.101.3.4.2.1 and 1.3.14.3.2.26. Only these
            // two are mapped to names; any other algorithm comes back as its OID.
            if (sigInfo.getDigestAlgOID().equalsIgnoreCase(SHA256)) {
                return "SHA256";
            }
            if (sigInfo.getDigestAlgOID().equalsIgnoreCase(SHA1)) {
                return "SHA1";
            }
            return sigInfo.getDigestAlgOID();

        } catch (CapiException e) {
            logger.debug(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Cannot get signer digest algorithm oid " + e.getMessage(), 50023);
        }


    }

    /**
     * Returns signer digest algorithm oid
     */
    public String getSignerDigestAlgOid(int signerInfoIndex) throws CapiException {
        /*
         * check if there are parameters
         */
        if (pkcs7SignedData == null) {
            throw new CapiException("Null parameters", 1001);
        }
        try {
            SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
            Collection<SignerInformation> signerColl = sig_infos.getSigners();

            java.util.Vector<SignerInformation> signerInformVector = new java.util.Vector<SignerInformation>(signerColl);
            SignerInformation sigInfo = null;
            /*
             * check signer index
             */
            if (signerInfoIndex < 0 || signerInfoIndex >= signerInformVector.size()) {
                throw new CapiException("Wrong signer index", 50010);
            }

            sigInfo = signerInformVector.elementAt(signerInfoIndex);
            logger.debug("[getSignerDigestAlg] " + sigInfo.getDigestAlgOID());
            return sigInfo.getDigestAlgOID();

        } catch (CapiException e) {
            logger.debug(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Cannot get signer digest algorithm oid " + e.getMessage(), 50023);
        }


    }

    /**
     * Check if signing certificate v2 exists
     */
    public boolean hasSigningCertificateV2(int signerInfoIndex) throws CapiException {
        /*
         * check if the object is signed
         */
        if (this.pkcs7SignedData == null) {
            throw new CapiException("Data must be signed before", 50001);
        }
        /*
         * check input parameters
         */
        if (signerInfoIndex < 0 || signerInfoIndex >= signerDnVector.size()) {
            throw new CapiException("Wrong signer index", 50010);
        }
        if (signerInfoIndex < 0 || signerInfoIndex >= signerCertVector.size()) {
            throw new CapiException("Wrong signer index", 50010);
        }
        if (signerInfoIndex < 0 || signerInfoIndex >= signerVerifyVector.size()) {
            throw new CapiException("Wrong signer index", 50010);
        }
        VerifyInfo vi = signerVerifyVector.elementAt(signerInfoIndex);
        // This is true only when the V2 attribute validated, no V1 attribute was present and the
        // signature verified.
        return vi.hasSigningCertificateV2();
    }

    /**
     * Check if the signed attributes of the signer are DER encoded (RFC 5652)
     */
    public boolean hasRFC5652_SignedAttrDER(int signerInfoIndex) throws CapiException {
        /*
         * check if the object is signed
         */
        if (this.pkcs7SignedData == null) {
            throw new CapiException("Data must be signed before", 50001);
        }
        /*
         * check input parameters
         */
        if (signerInfoIndex < 0 || signerInfoIndex >= signerVerifyVector.size()) {
            throw new CapiException("Wrong signer index", 50010);
        }
        VerifyInfo vi = signerVerifyVector.elementAt(signerInfoIndex);
        // Only the verify vector bounds are checked. A false value is recorded only by the lenient
        // pass in verifySigner.
        return vi.hasRFC5652_SignedAttrDER();
    }

    /**
     * returns signing certificate v2 digest alg. oid
     */
    public String getSigningCertificateV2HashAlg(int signerInfoIndex) throws CapiException {
        /*
        * check if the object is signed
        */
        if (this.pkcs7SignedData == null) {
            throw new CapiException("Data must be signed before", 50001);
        }

        // check that signing certificate v2 exists
        if (!hasSigningCertificateV2(signerInfoIndex)) {
            return null;
        } else {
            /*
             * check input parameters
             */
            if (signerInfoIndex < 0 || signerInfoIndex >= signerDnVector.size()) {
                throw new CapiException("Wrong signer index", 50010);
            }
            if (signerInfoIndex < 0 || signerInfoIndex >= signerCertVector.size()) {
                throw new CapiException("Wrong signer index", 50010);
            }
            if (signerInfoIndex < 0 || signerInfoIndex >= signerVerifyVector.size()) {
                throw new CapiException("Wrong signer index", 50010);
            }
            String signerCert = signerCertVector.elementAt(signerInfoIndex);
            try {
                SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
                Collection<SignerInformation> signerColl = sig_infos.getSigners();

                java.util.Vector<SignerInformation> signerInformVector = new java.util.Vector<SignerInformation>(signerColl);
                SignerInformation sigInfo = null;
                /*
                 * check signer index
                 */
                if (signerInfoIndex < 0 || signerInfoIndex >= signerInformVector.size()) {
                    throw new CapiException("Wrong signer index", 50010);
                }

                sigInfo = signerInformVector.elementAt(signerInfoIndex);
                // The certificate is rebuilt from its stored encoding to re-run the attribute
                // check against it.
                Certificate crt = new Certificate(Util.getBytes(signerCert));
                X509Certificate X509Cert = crt.getInternalCert();
                String oid = getSigningCertificateV2HashAlg(sigInfo, X509Cert);
                return oid;

            } catch (CapiException e) {
                // Errors are swallowed and reported as null, the same as an absent attribute.
                logger.debug(e.getMessage(), e);
                return null;
            } catch (Exception e) {
                logger.debug(e.getMessage(), e);
                return null;
            }
        }
    }

    /**
     * Returns true if exists a validated id-aa-signingCertificate attribute
     */
    public boolean hasSigningCertificate(int signerInfoIndex) throws CapiException {
        /*
         * check if the object is signed
         */
        if (this.pkcs7SignedData == null) {
            throw new CapiException("Data must be signed before", 50001);
        }
        /*
         * check input parameters
         */
        if (signerInfoIndex < 0 || signerInfoIndex >= signerDnVector.size()) {
            throw new CapiException("Wrong signer index", 50010);
        }
        if (signerInfoIndex < 0 || signerInfoIndex >= signerCertVector.size()) {
            throw new CapiException("Wrong signer index", 50010);
        }
        if (signerInfoIndex < 0 || signerInfoIndex >= signerVerifyVector.size()) {
            throw new CapiException("Wrong signer index", 50010);
        }
        VerifyInfo vi = signerVerifyVector.elementAt(signerInfoIndex);
        return vi.hasSigningCertificate();
    }

    /**
     * returns true if there are no signers attributes
     */
    public boolean hasNoSignerAttribute(int signerInfoIndex) throws CapiException {
        /*
         * check if the object is signed
        */
        if (this.pkcs7SignedData == null) {
            throw new CapiException("Data must be signed before", 50001);
        }
        /*
         * check input parameters
         */
        if (signerInfoIndex < 0 || signerInfoIndex >= signerDnVector.size()) {
            throw new CapiException("Wrong signer index", 50010);
        }
        if (signerInfoIndex < 0 || signerInfoIndex >= signerCertVector.size()) {
            throw new CapiException("Wrong signer index", 50010);
        }
        if (signerInfoIndex < 0 || signerInfoIndex >= signerVerifyVector.size()) {
            throw new CapiException("Wrong signer index", 50010);
        }

        try {
            SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
            Collection<SignerInformation> signerColl = sig_infos.getSigners();

            java.util.Vector<SignerInformation> signerInformVector = new java.util.Vector<SignerInformation>(signerColl);
            SignerInformation sigInfo = null;
            /*
             * check signer index
             */
            if (signerInfoIndex < 0 || signerInfoIndex >= signerInformVector.size()) {
                throw new CapiException("Wrong signer index", 50010);
            }
            sigInfo = signerInformVector.elementAt(signerInfoIndex);
            boolean has = hasNoSignedAttribute(sigInfo);
            return has;
        } catch (CapiException e) {
            logger.debug(e.getMessage(), e);
            return false;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns signer encryption algorithm
     */
    public String getSignerEncryptionAlg(int signerInfoIndex) throws CapiException {
        /*
         * check if there are parameters
         */
        if (pkcs7SignedData == null) {
            throw new CapiException("Null parameters", 1001);
        }
        try {
            SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
            Collection<SignerInformation> signerColl = sig_infos.getSigners();
            java.util.Vector<SignerInformation> signerInformVector = new java.util.Vector<SignerInformation>(signerColl);
            SignerInformation sigInfo = null;
            /*
             * check signer index
             */
            if (signerInfoIndex < 0 || signerInfoIndex >= signerInformVector.size()) {
                throw new CapiException("Wrong signer index", 50010);
            }

            sigInfo = signerInformVector.elementAt(signerInfoIndex);
            // Only rsaEncryption is mapped to "RSA"; other algorithms come back as OIDs.
            if (sigInfo.getEncryptionAlgOID().equalsIgnoreCase(CMSSignedDataGenerator.ENCRYPTION_RSA)) {
                logger.debug("[getEncryptionAlgOID] is ENCRYPTION_RSA");
                return "RSA";
            } else {
                logger.debug("[getEncryptionAlgOID] " + sigInfo.getEncryptionAlgOID());
                return sigInfo.getEncryptionAlgOID();
            }

        } catch (CapiException e) {
            logger.debug(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Cannot get signer encryption algorithm oid " + e.getMessage(), 50023);
        }
    }

    /**
     * returns signature value
     */
    public byte[] getSignature(int signerInfoIndex) throws CapiException {
        /*
            * check if there are parameters
            */
        if (pkcs7SignedData == null) {
            throw new CapiException("Null parameters", 1001);
        }

        try {
            SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
            Collection<SignerInformation> signerColl = sig_infos.getSigners();

            java.util.Vector<SignerInformation> signerInformVector = new java.util.Vector<SignerInformation>(signerColl);
            SignerInformation sigInfo = null;
            /*
             * check signer index
             */
            if (signerInfoIndex < 0 || signerInfoIndex >= signerInformVector.size()) {
                throw new CapiException("Wrong signer index", 50010);
            }

            sigInfo = signerInformVector.elementAt(signerInfoIndex);
            return sigInfo.getSignature();

        } catch (CapiException e) {
            logger.debug(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Cannot get signature value", 50023);
        }
    }

    /**
     * Get signing time
     *
     * @param signerInfoIndex to access sigInfo from infoVector
     * @param format          following java.text.SimpleDateFormat
     * @return signing time as String
     * @throws CapiException if anything goes wrong
     */
    public String getSigningTime(int signerInfoIndex, String format) throws CapiException {
        return getSigningTime(signerInfoIndex, format, null);
    }

    /**
     * Get signing time
     *
     * @param signerInfoIndex to access sigInfo from infoVector
     * @param format          following java.text.SimpleDateFormat
     * @param TimeZone        not used
     * @return signing time as String
     * @throws CapiException if anything goes wrong
     */
    public String getSigningTime(int signerInfoIndex, String format, String TimeZone) throws CapiException {
        /*
         * check if there are parameters
        */
        if (pkcs7SignedData == null) {
            throw new CapiException("Null parameters", 1001);
        }
        try {
            SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
            Collection<SignerInformation> signerColl = sig_infos.getSigners();
            java.util.Vector<SignerInformation> signerInformVector = new java.util.Vector<SignerInformation>(signerColl);
            SignerInformation sigInfo = null;
            /*
             * check signer index
             */
            if (signerInfoIndex < 0 || signerInfoIndex >= signerInformVector.size()) {
                throw new CapiException("Wrong signer index", 50010);
            }

            sigInfo = signerInformVector.elementAt(signerInfoIndex);
            Date signTime = getSignatureTime(sigInfo);
            // Null is returned when there are no signed attributes or no signing-time attribute.
            if (signTime == null) return null;
            return Util.formatDate(signTime, format);

        } catch (CapiException e) {
            logger.debug(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            // Any other failure, including one from Util.formatDate with an unusable pattern, is
            // reported as 50023.
            throw new CapiException("Wrong signingTime format", 50023);
        }
    }

    /**
     * Get message digest for the signer
     */
    public byte[] getMessageDigest(int signerInfoIndex) throws CapiException {
        /*
             * check if there are parameters
             */
        if (pkcs7SignedData == null) {
            throw new CapiException("Null parameters", 1001);
        }

        try {
            SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
            Collection<SignerInformation> signerColl = sig_infos.getSigners();

            java.util.Vector<SignerInformation> signerInformVector = new java.util.Vector<SignerInformation>(signerColl);
            SignerInformation sigInfo = null;
            /*
             * check signer index
             */
            if (signerInfoIndex < 0 || signerInfoIndex >= signerInformVector.size()) {
                throw new CapiException("Wrong signer index", 50010);
            }

            sigInfo = signerInformVector.elementAt(signerInfoIndex);
            // The result is null when the signer has no signed attributes or no messageDigest
            // attribute.
            return getMessageDigest(sigInfo);

        } catch (CapiException e) {
            logger.debug(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Wrong digest format", 50023);
        }
    }

    /**
     * @param signer
     */
    private byte[] getMessageDigest(SignerInformation signer) {
        AttributeTable atab = signer.getSignedAttributes();
        byte[] result = null;
        if (atab != null) {
            Attribute attr = atab.get(CMSAttributes.messageDigest);
            if (attr != null) {
                // Only the first value of the attribute is read.
                ASN1OctetString t = (ASN1OctetString) attr.getAttrValues().getObjectAt(0).toASN1Primitive();
                result = t.getOctets();
            }
        }
        return result;
    }

    /**
     * @param signer
     */
    private Date getSignatureTime(SignerInformation signer) {
        AttributeTable atab = signer.getSignedAttributes();
        Date result = null;
        if (atab != null) {
            Attribute attr = atab.get(CMSAttributes.signingTime);
            if (attr != null) {
                // parse the attribute value to Time object
                Time t = Time.getInstance(attr.getAttrValues().getObjectAt(0).toASN1Primitive());
                result = t.getDate();
            }
        }
        return result;
    }

    // ------------------------------------------------------------------
    // --------------------------- END PARSING
    // ------------------------------------------------------------------

    // ------------------------------------------------------------------
    // --------------------------- START SIGN
    // ------------------------------------------------------------------

    /**
     * Creates a new, empty signed evelope in implicit mode.
     *
     * @throws CapiException If an error occurs during instantiation process.
     */
    public SignedEnvelope() throws CapiException {
        this(IMPLICIT);
    }

    /**
     * Creates a new, empty signed evelope.
     *
     * @param mode One of the constants SignedEnvelope.IMPLICIT or SignedEnvelope.EXPLICIT
     * @throws CapiException If an error occurs during instantiation process.
     */
    public SignedEnvelope(int mode) throws CapiException {
        // Only IMPLICIT (1) and EXPLICIT (2) pass.
        checkRange("mode", mode, IMPLICIT, EXPLICIT);
        // set object status
        status = ST_CREATE;
        // save mode
        this.mode = mode;
        // This path does not register the provider itself, so "BC" must already be installed or
        // instanceDigest throws 50050.
        instanceDigest();
    }

    /**
     * Sets data to be signed.
     *
     * @param data is the data to be signed
     * @throws CapiException If data is <i>null</i>.
     */
    public void setData(byte[] data) throws CapiException {
        setData(data, TYPEDATA);
    }

    /**
     * Sets data or digest data to be signed.
     *
     * @param data is the data to be signed
     * @param type TYPEDATA or TYPEDIGEST
     * @throws CapiException If data is <i>null</i>.
     */
    public void setData(byte[] data, int type) throws CapiException {
        /*
         * check parameters
         */
        if (type == TYPEDIGEST && mode == IMPLICIT) {
            // A digest can only be signed detached, since there is no content to encapsulate.
            throw new CapiException("DIGEST type only for explicit mode", 50021);
        }
        /*
         * check object status
         */
        if (status > ST_CREATE_DATA) {
            // Parsed and signed envelopes both reject new data. setData may be called again as
            // long as nothing has been signed.
            throw new CapiException("Not allowed if already signed", 50002);
        }

        if (data == null) {
            throw new CapiException("Null data", 1001);
        }
        /*
         * create buffer and copy data into
         */
        this.type = type;
        // The caller's array is copied, so later changes to it do not affect the signature.
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
        // choose the digest algorithm from the digest length
        if (type == TYPEDIGEST){
            // The digest length picks the algorithm: 20 bytes selects SHA1 and 32 bytes selects
            // SHA256. Any other length keeps the current choice, which is SHA256 unless
            // setDigestAlg changed it. A later setDigestAlg call overrides this.
            if (this.data.length == 20) msgDigestToBeUsed = SHA1;
            if (this.data.length == 32) msgDigestToBeUsed = SHA256;
        }
        // set data flag
        status = ST_CREATE_DATA;
    }

    /**
     * Signs data using the selected digest algorithm (default SHA-256) and includes certificate into
     * the envelope.
     *
     * @param tk    is a TokenSpi object
     * @param alias is the alias to select the private key into the token
     * @throws CapiException if alias is not found, token is not inizialized or an internal
     *                       error occurred.
     */
    public void addSigner(TokenSpi tk, String alias) throws CapiException {
        // With a null signing time, the current time is used when includeSigningTime is set.
        addSigner(tk, alias, null);
    }

    /**
     * Signs data using the selected digest algorithm (default SHA-256) and includes certificate into
     * the envelope.
     *
     * @param tk              is a TokenSpi object
     * @param alias           is the alias to select the private key into the token
     * @param withSigningTime ignored
     * @throws CapiException if alias is not found, token is not inizialized or an internal
     *                       error occurred.
     * @deprecated use {@link #addSigner(TokenSpi, String)}
     */
    @Deprecated
    public void addSigner(TokenSpi tk, String alias, boolean withSigningTime) throws CapiException {
        // withSigningTime is ignored; includeSigningTime alone controls the attribute.
        addSigner(tk, alias);
    }

    private String stringHeader(String type) throws IOException {
        // The platform line separator is used. Header and footer turn a bare Base64 certificate
        // into PEM that CertificateFactory accepts.
        String header = "-----BEGIN " + type + "-----" + System.getProperty("line.separator");
        return header;
    }

    private String stringFooter(String type) throws IOException {
        String footer = System.getProperty("line.separator") + "-----END " + type + "-----";
        return footer;
    }

    public void addSigner(TokenSpi tk, String alias, Date signingTime) throws CapiException {
        X509Certificate cert = null;
        PrivateKey privKey = null;
        try {
            logger.debug("[addSigner] getting credential from token...");
            String base64Cert = tk.getCert(alias);
            // ISO8859_1 maps each character to one byte, so Base64 or PEM text passes through
            // unchanged.
            byte[] c = base64Cert.getBytes("ISO8859_1");
            ByteArrayInputStream bais = new ByteArrayInputStream(c);
            CertificateFactory certificateFactory
                    = CertificateFactory.getInstance("X.509");
            try {
                // The first attempt takes the token's string as DER or PEM. A CertificateException
                // triggers one retry with the string wrapped in PEM armor.
                cert = (X509Certificate) certificateFactory.generateCertificate(bais);
            } catch (CertificateException ce) {
                // retry wrapping the certificate with PEM header and footer
                String pemCert = (stringHeader("CERTIFICATE") + base64Cert + stringFooter("CERTIFICATE"));
                c = pemCert.getBytes("ISO8859_1");
                bais = new ByteArrayInputStream(c);
                certificateFactory
                        = CertificateFactory.getInstance("X.509");
                cert = (X509Certificate) certificateFactory.generateCertificate(bais);
                logger.debug("alias cert Subject: " + cert.getSubjectDN().getName());
            }
            logger.debug("...cert ok");
            privKey = tk.getPrivateKey(alias);
            logger.debug("[addSigner] getting credential from token ok");
        } catch (CapiException e) {
            logger.debug(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Internal error", 50050);
        }
        // Signing comes first, and the vectors below are updated only when it succeeds. A failed
        // signature leaves this object's signer lists unchanged.
        addSigner(cert, privKey, signingTime);
        try {
            signerDnVector.addElement(new Certificate(cert.getEncoded()).getSubjectDN());
            Certificate capicert = new Certificate(cert);
            signerCertVector.addElement(capicert.getEncoded());
            // The entry is marked valid without verification and is appended last, matching the
            // position of the new SignerInfo in the store.
            signerVerifyVector.addElement(new VerifyInfo(true));

        } catch (CertificateEncodingException e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Internal error", 50050);
        }
        // add certs into certsVector
        if (!certsVector.contains(cert)) {
            certsVector.addElement(cert);
        }
        logger.debug("Signer added.");
        // Status becomes ST_SIGN even for a parsed envelope. addSigner does no status check of its
        // own; with null data the digest throws and the failure surfaces as 1003.
        status = ST_SIGN;
    }

    /**
     * Not supported: always throws CapiException.
     *
     * @param alias is the alias to select the private key into the token
     * @throws CapiException always, the token type is not supported.
     */
    @Deprecated
    public void addSignerAS(String alias, String PIN, boolean withSigningTime) throws CapiException {
        throw new CapiException("unsupported token type");
    }

    /**
     * Includes certificates into envelope.
     *
     * @param certificate The certificate to be included.
     * @throws CapiException if an internal error occurs.
     */
    public void addCertificate(byte[] certificate) throws CapiException {
        /*
         * check object status
         */
        if (status < ST_CREATE_DATA) {
            throw new CapiException("Data must be set before", 50000);
        }

        // Only certsVector changes; the CMS structure in pkcs7SignedData is not modified here.
        X509Certificate cert = new Certificate(certificate).getInternalCert();
        // check if exist
        if (!certsVector.contains(cert)) {
            certsVector.addElement(cert);
            if (status == ST_PARSE) {
                status = ST_SIGN;
            }
        }

    }

    /**
     * Set params to use SignatureTimeStamp (unsigned attribute)
     * using the given HttpsClient
     */
    public void setSignatureTimeStampParams(String TSAserver, String hashAlgorithm, String policy, boolean certReq, HttpsClient https) throws CapiException {
        if ((TSAserver == null) || (hashAlgorithm == null) || (https == null)) {
            throw new CapiException("Null data", 1001);
        }
        // Names are compared case-insensitively, so "sha-256" passes while "SHA256" is rejected
        // with 1002. The policy may be null.
        if (hashAlgorithm.compareToIgnoreCase("SHA-1") != 0 && hashAlgorithm.compareToIgnoreCase("SHA-256") != 0 && hashAlgorithm.compareToIgnoreCase("MD5") != 0) {
            throw new CapiException("Invalid hash Algorithm", 1002);
        }
        // save Time Stamp params
        this.TSA = TSAserver;
        this.TSAhashAlgorithm = hashAlgorithm;
        this.TSApolicy = policy;
        this.TSAcertReq = certReq;
        // Once TSA is set, every later addSigner call requests a timestamp over the new signature
        // value.
        this.TSAhttps = https;
        logger.debug("[setSignatureTimeStampParams] done.");
    }

    /**
     * Set params to use SignatureTimeStamp (unsigned attribute)
     * called with authentication via basic auth (user:password)
     */
    public void setSignatureTimeStampParams(String TSAserver, String hashAlgorithm, String policy, boolean certReq,
                                            String basicAuthUser, String basicAuthPassword) throws CapiException {
        if ((TSAserver == null) || (hashAlgorithm == null)) {
            throw new CapiException("Null data", 1001);
        }
        if (hashAlgorithm.compareToIgnoreCase("SHA-1") != 0 && hashAlgorithm.compareToIgnoreCase("SHA-256") != 0 && hashAlgorithm.compareToIgnoreCase("MD5") != 0) {
            throw new CapiException("Invalid hash Algorithm", 1002);
        }
        // save Time Stamp params
        this.TSA = TSAserver;
        this.TSAhashAlgorithm = hashAlgorithm;
        this.TSApolicy = policy;
        this.TSAcertReq = certReq;
        this.TSABasicAuthUser = basicAuthUser;
        this.TSABasicAuthPassword = basicAuthPassword;
        // Clearing TSAhttps sends later requests through HTTP_URLConnection with these
        // credentials, even if an HttpsClient was set before.
        this.TSAhttps = null;
        logger.debug("[setSignatureTimeStampParams] done.");
    }

    /**
     * Set params to use a specified DTSClient
     */
    public void setSignatureTimeStampParams(String hashAlgorithm, String policy, boolean certReq, DTSClient client) throws CapiException {
        if (client == null) {
            throw new CapiException("Null DTSClient", 1001);
        }
        // save Time Stamp params
        this.TSAhashAlgorithm = hashAlgorithm;
        this.TSApolicy = policy;
        this.TSAcertReq = certReq;
        // Once set, TSAClient takes precedence in getTimeStamp over settings made later through
        // the other overloads, since they do not clear it.
        this.TSAClient = client;
        // This value is only a marker. TSA must be non-null for addSigner to request a timestamp,
        // and getTimeStamp uses TSAClient whenever it is set, so this string is never posted to.
        // hashAlgorithm is passed on to the client without the checks made by the other overloads.
        this.TSA = "TSCLIENT";
        logger.debug("[setSignatureTimeStampParams DTSClient] done.");
    }

    /**
     * Returns the BASE64 encoded signed envelope.
     *
     * @return Signed envelope (BASE64 encoded)
     * @throws CapiException if the envelope generation fails.
     */
    public String getEncoded() throws CapiException {
        /*
         * check object status
         */
        if (status < ST_SIGN) {
            throw new CapiException("Data must be signed before", 50001);
        }
        /*
         * return encoded string
         */
        try {
            StringWriter strWr = new StringWriter();
            PEMWriter pemWr = new PEMWriter(strWr);

            // The structure is written as PEM, and Util.fromPemString turns it into the returned
            // string. Parsed envelopes pass the status check as well.
            pemWr.writeObject(this.pkcs7SignedData.toASN1Structure());
            pemWr.close();
            return Util.fromPemString(strWr.getBuffer().toString(), false);
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Error encoding signed envelope", 50022);
        }
    }

    /**
     * Set the digest algorithm to be used (default: SHA-256)
     */
    public void setDigestAlg(String digestAlg) throws CapiException {
        logger.debug("Setting digest algorithm ...");
        if (digestAlg == null) {
            throw new CapiException("Null data", 1001);
        } else if (digestAlg.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA1) == 0) {
            logger.debug("set SHA1 digest");
            msgDigestToBeUsed = CMSSignedDataGenerator.DIGEST_SHA1;
        } else if (digestAlg.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA256) == 0) {
            logger.debug("set SHA256 digest ");
            msgDigestToBeUsed = CMSSignedDataGenerator.DIGEST_SHA256;
        } else {
            throw new CapiException("Invalid digest algorithm", 1002);
        }
    }

    /**
     * Sets whether the signing-time attribute is included in the signed attributes
     *
     * @param include boolean value
     */
    public void includeSigningTime(boolean include) {
        if (logger.isDebugEnabled()) {
            logger.debug("includeSigningTime called ... omit is " + include);
        }
        // The flag is read by addSigner when it builds the signed attributes.
        includeSigningTime = include;
    }

    /**
     * gets a timeStamp token for the specified inputData (message digest)
     */
    private byte[] getTimeStamp(byte[] message) throws CapiException {
        String tsr = null;
        // A fresh 64-bit random nonce is used for each request.
        BigInteger nonce = new BigInteger(64, new Random());
        ByteArrayInputStream TSReq = null;
        try {
            if (TSAClient != null) {
                // A configured DTSClient does the whole exchange, and the HTTP code below is
                // skipped.
                return TSAClient.timeStamp(TSApolicy, TSAhashAlgorithm, message, nonce, TSAcertReq).toByteArray(false, true);
            } else {
                Client cli = new Client();
                // Otherwise the request is built locally and posted to TSA. The reply bytes are
                // returned without being parsed here.
                tsr = cli.getRequest(TSApolicy, TSAhashAlgorithm, message, false, nonce, TSAcertReq);
                logger.debug("[getTimeStamp] generated TSReq");
                TSReq = new ByteArrayInputStream(Util.base64DecodeStr(tsr));
            }
        } catch (IllegalParamException e) {
            throw new CapiException("Error generating TSReq", 50040);
        } catch (CapiException e) {
            logger.debug("[getTimeStamp] Error generating TSReq");
            throw e;
        } catch (IOException e) {
            if (e.getMessage() != null) {
                throw new CapiException("Error sending TSReq: " + e.getMessage(),
                        50040);
            } else {
                throw new CapiException("Error sending TSReq", 50040);
            }
        } catch (InterruptedException e) {
            throw new CapiException("Error sending TSReq", 50040);
        }

        byte[] signatureTS = null;
        logger.debug("[getTimeStamp] trying send TSA Request ...");
        try {
            if (TSAhttps != null) {
                // The HttpsClient path posts the request stream. The other path posts the decoded
                // request bytes with the optional basic-auth credentials.
                signatureTS = TSAhttps.doPost(this.TSA, "application/timestamp-query", TSReq, null);
            } else {
                HTTP_URLConnection u = new HTTP_URLConnection();
                signatureTS = u.doPost(TSA, "application/timestamp-query", Util.base64DecodeStr(tsr),
                        TSABasicAuthUser, TSABasicAuthPassword);
            }
        } catch (CapiException c) {
            logger.debug("[getTimeStamp] Error sending TSReq");
            throw c;
        } catch (Exception c) {
            c.printStackTrace();

            logger.debug("[getTimeStamp] Error sending TSReq");
            throw new CapiException("Exception posting TSReq using HTTP_URLConnection: " + c.getMessage(),
                    91007);
        }
        if (signatureTS == null || signatureTS.length == 0) {
            throw new CapiException("Null response from TSA", 50040);
        }
        logger.debug("[getTimeStamp] received Time Stamp Token form TSA.");
        return signatureTS;
    }

    /**
     * gets a signatureTimeStampToken attribute for the specified tstByteArray
     */
    private Attribute getTSUnsignedAttribute(byte[] tstByteArray) throws CapiException {
        Attribute attr = null;
        ContentInfo ci = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(tstByteArray);
            ASN1InputStream extIn = new ASN1InputStream(bais);
            // The bytes must hold a ContentInfo, which is stored unchanged as the single value of
            // signatureTimeStampToken.
            ci = ContentInfo.getInstance(extIn.readObject());
            attr = new Attribute(
                    PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                    new DERSet(ci));
        } catch (Exception x) {
            logger.debug(x.getMessage(), x);
            throw new CapiException("Error adding signature Time Stamp Token", 50040);
        }
        return attr;
    }

    /**
     * replace UnsignedAttributes for the given SignerInformation
     */
    private SignerInformation setSignatuteTS(Attribute attr, SignerInformation currSI) {
        SignerInformation tmpSI;
        ASN1EncodableVector hashTabAtt = null;
        AttributeTable unsignedAttr = currSI.getUnsignedAttributes();
        if (unsignedAttr != null) {
            logger.debug("removing existing TimeStampToken unsignedAttributes ... ");
            Hashtable ht = unsignedAttr.toHashtable();
            // Removing the old token first keeps at most one signatureTimeStampToken per signer.
            // Other unsigned attributes, such as countersignatures, are kept.
            ht.remove(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            logger.debug("adding TS attribute to existing unsignedAttributes ... ");
            // Rebuilding through a Hashtable does not keep the original order of the remaining
            // attributes; the new token is added last.
            hashTabAtt = new AttributeTable(ht).toASN1EncodableVector();
        } else {
            hashTabAtt = new ASN1EncodableVector();
        }
        hashTabAtt.add(attr);
        // SignerInformation is immutable. A new instance is returned, and the caller must put it
        // back into the signer store.
        tmpSI = SignerInformation.replaceUnsignedAttributes(currSI, new AttributeTable(hashTabAtt));
        return tmpSI;
    }

    /**
     * Includes the Signer in the signed envelope. It can be
     * used for original signature and counter signature as well.
     * If TSA is set, a signatureTimeStampToken attribute is added to the SignerInfo
     *
     * @param x509Cert   Certificate to include
     * @param privateKey related private key
     * @throws CapiException if an error occurs during signing operation.
     */
    private void addSigner(X509Certificate x509Cert, PrivateKey privateKey, Date signTime) throws CapiException {
        // The SHA-1 instance is the default. It is switched to the SHA-256 instance below when
        // that algorithm is selected, and it is also used for the messageDigest attribute.
        MessageDigest selectedMessageDigest = msgDigest;
        Attribute attr = null;
        ASN1EncodableVector hashTabAtt = new ASN1EncodableVector();
        logger.debug("Adding signer ...");
        IssuerSerial issSerial = null;
        try {
            // The issuer and serial number go into the ESSCertID, so the attribute names the
            // certificate as well as carrying its hash.
            issSerial = new IssuerSerial(new GeneralNames(new GeneralName(JcaX500NameUtil.getIssuer(x509Cert))), new ASN1Integer(x509Cert.getSerialNumber()));
        } catch (Exception e1) {
            throw new CapiException("Exception creating IssuerSerial", 50040);
        }
        // SHA1 produces a signingCertificate attribute (ESSCertID, SHA-1 hash implied). SHA256
        // produces signingCertificateV2 with the hash algorithm written explicitly. Exactly one of
        // the two is added.
        if (msgDigestToBeUsed.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA1) == 0) {
            logger.debug("using SHA1 digest ...");
            // signingCertificate attribute
            try {
                // reset discards any partial state before the certificate encoding is hashed.
                msgDigest.reset();
                ESSCertID essCertid = new ESSCertID(msgDigest.digest(x509Cert.getEncoded()), issSerial);
                attr = new Attribute(SignedData.id_aa_signingCertificate, new DERSet(new SigningCertificate(essCertid)));
                hashTabAtt.add(attr);
            } catch (Exception e) {
                throw new CapiException("Exception creating id_aa_signingCertificate.", 50040);
            }
        } else if (msgDigestToBeUsed.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA256) == 0) {
            logger.debug("using SHA256 digest ...");
            selectedMessageDigest = msgDigest256;
            try {
                msgDigest256.reset();
                ESSCertIDv2 essCertidv2 = new ESSCertIDv2(new AlgorithmIdentifier(
                        new ASN1ObjectIdentifier(CMSSignedDataGenerator.DIGEST_SHA256)),
                        msgDigest256.digest(x509Cert.getEncoded()), issSerial);
                ESSCertIDv2[] essCertArray = new ESSCertIDv2[1];
                essCertArray[0] = essCertidv2;
                //id_aa_signingCertificateV2
                attr = new Attribute(SignedData.id_aa_signingCertificateV2, new DERSet(new SigningCertificateV2(essCertArray)));
                hashTabAtt.add(attr);
            } catch (Exception e) {
                throw new CapiException("Exception creating id_aa_signingCertificate.", 50040);
            }
        } else {
            throw new CapiException("Invalid digest algorithm", 1002);
        }
        // add contentTypeOID (as signed) and messageDigest attrs if not a CounterSignature
        CMSSignedDataGenerator pkcs7SignedDataGen = null;
        try {
            pkcs7SignedDataGen = new CMSSignedDataGenerator();
            if (!isCounterSignedEnv) {
                logger.debug("this is a signature->Content type in signed attribute");
                // The content type is id-data. Countersignatures leave it out, since CMS does not
                // allow contentType among a countersignature's signed attributes.
                attr = new Attribute(CMSAttributes.contentType, new DERSet(new ASN1ObjectIdentifier("1.2.840.113549.1.7.1")));
                hashTabAtt.add(attr);
            } else {
                logger.debug("this is a countersignature->No content type in signed attribute");
            }
            if (includeSigningTime) {
                // A null signTime means the current time is written.
                if (signTime != null) {
                    attr = new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signTime)));
                    hashTabAtt.add(attr);
                } else {
                    attr = new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date())));
                    hashTabAtt.add(attr);
                }
            }
            // For TYPEDIGEST the stored bytes already are the digest and go in unchanged; their
            // length chose the algorithm in setData.
            if (type == TYPEDIGEST) {
                byte[] digest = this.data;
                attr = new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest)));
                hashTabAtt.add(attr);
            } else {
                // digest() also resets the instance, so it can be reused for the next signer.
                attr = new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(selectedMessageDigest.digest(this.data))));
                hashTabAtt.add(attr);
            }

            logger.debug("pkcs7SignedDataGen.addSigner ...");

            // Anything other than SHA256 falls back to SHA1WithRSAEncryption; only RSA signature
            // names are built here.
            String sigAlg = "SHA256WithRSAEncryption";
            if (msgDigestToBeUsed.compareToIgnoreCase(SHA256) != 0) {
                sigAlg = "SHA1WithRSAEncryption";
            }

            Certificate cert = new Certificate(x509Cert);
            ContentSigner contentSigner = null;
            if (cert.isRsVerifyed()) {
                // The signing provider is chosen for the private key by ProvUtils.
                contentSigner = new VerRsContentSignerBuilder(sigAlg).setProvider(ProvUtils.retriveBestProviderForKey(privateKey)).build(privateKey);
            } else {
                contentSigner = new JcaContentSignerBuilder(sigAlg).setProvider(ProvUtils.retriveBestProviderForKey(privateKey)).build(privateKey);
            }

            DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
            new JcaSignerInfoGeneratorBuilder(dcp);

            // signed attributes are given as they are
            AttributeTable signedAttributesTable = new AttributeTable(hashTabAtt);
            signedAttributesTable.toASN1EncodableVector();
            // SimpleAttributeTableGenerator hands this table to BC unchanged. The contentType,
            // signingTime and messageDigest attributes built above are therefore exactly what gets
            // signed, and no digest of the content is added by the generator. This is what lets
            // TYPEDIGEST sign a supplied digest without the content.
            SimpleAttributeTableGenerator signedAttributeGenerator = new SimpleAttributeTableGenerator(signedAttributesTable);
            SignerInfoGeneratorBuilder signerInfoBuilder = new SignerInfoGeneratorBuilder(dcp);

            signerInfoBuilder.setSignedAttributeGenerator(signedAttributeGenerator);
            SignerInfoGenerator sigenerator = signerInfoBuilder.build(contentSigner, new JcaX509CertificateHolder(x509Cert));
            pkcs7SignedDataGen.addSignerInfoGenerator(sigenerator);

            logger.debug("pkcs7SignedDataGen.addSigner done.");
            Vector<X509Certificate> v = new Vector<X509Certificate>();
            v.addElement(x509Cert);
            Store cStore = new JcaCertStore(v);
            // Only this signer's certificate is placed in the generated structure.
            pkcs7SignedDataGen.addCertificates(cStore);
            logger.debug("pkcs7SignedDataGen.generate ...");
            CMSSignedData signedData = null;
            // Content is encapsulated only for TYPEDATA in IMPLICIT mode on an envelope that is
            // not a countersignature. Digest input, EXPLICIT mode and countersignatures all give
            // detached output.
            if (type == TYPEDIGEST) {
                signedData = pkcs7SignedDataGen.generate(new CMSAbsentContent(), false);
            } else {
                if (mode == EXPLICIT) // explicit: detached content
                    signedData = pkcs7SignedDataGen.generate(new CMSAbsentContent(), false);
                else {    // implicit cades or pkcs#7
                    CMSProcessableByteArray content = new CMSProcessableByteArray(this.data);
                    if (isCounterSignedEnv)
                        signedData = pkcs7SignedDataGen.generate(new CMSAbsentContent(), false);
                    else
                        signedData = pkcs7SignedDataGen.generate(content, true);
                }
            }
            logger.debug("pkcs7SignedDataGen.generate done.");

            // get signer information
            SignerInformationStore sig_infos = signedData.getSignerInfos();
            Collection<SignerInformation> signerColl = sig_infos.getSigners();

            java.util.Vector<SignerInformation> signerInformVector = new java.util.Vector<SignerInformation>(signerColl);
            // The generator holds just this signer, so index 0 is the new SignerInfo.
            SignerInformation newSigner = signerInformVector.elementAt(0);

            // add id_aa_signatureTimeStampToken attribute if TSA is set
            if (this.TSA != null) {
                logger.debug("Signature TimeStampToken adding..");
                // The timestamp covers the signature value of the new signer.
                byte[] ts = getTimeStamp(newSigner.getSignature());
                TimeStampToken tsk = new TimeStampToken(ts);
                byte[] tstByteArray = tsk.toByteArray(false, true);
                attr = getTSUnsignedAttribute(tstByteArray);
                newSigner = setSignatuteTS(attr, newSigner);
                signerInformVector.set(0, newSigner);
                // add signerInformVector to signedData
                CMSSignedData data = signedData;
                // The signature is unchanged; only the unsigned attributes of this signer are
                // replaced.
                signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signerInformVector));
            }
            // adding signer
            if (pkcs7SignedData != null && pkcs7SignedData.getSignerInfos().size() > 0) {
                signerColl = pkcs7SignedData.getSignerInfos().getSigners();
                // get current signer
                newSigner = (SignerInformation) signedData.getSignerInfos().getSigners().toArray()[0];
                // add newSigner
                signerColl.add(newSigner);
                pkcs7SignedData = CMSSignedData.replaceSigners(pkcs7SignedData, new SignerInformationStore(signerColl));
                // add also certificates
                org.bouncycastle.util.Store oldCertColl = pkcs7SignedData.getCertificates();
                // Certificates are merged only when none of the existing ones matches the new
                // signer's identifier. In that case all certificates of the freshly generated
                // structure, here just the signer's, are appended.
                java.util.Collection oldCollection = oldCertColl.getMatches(newSigner.getSID());
                if (oldCollection.isEmpty()) {
                    java.util.Collection newCertificates = signedData.getCertificates().getMatches(null);
                    java.util.Collection oldCertificates = oldCertColl.getMatches(null);
                    // add certs
                    oldCertificates.addAll(newCertificates);
                    Store newStore = new JcaCertStore(oldCertificates);

                    pkcs7SignedData = CMSSignedData.replaceCertificatesAndCRLs(pkcs7SignedData, newStore, null, null);
                }
            } else {
                // first addition -> certificates already included by the generator
                pkcs7SignedData = signedData;
            }
            logger.debug("Signer added.");

        } catch (Exception ex) {
            logger.debug(ex.getMessage(), ex);
            // Every failure in this block surfaces as 1003 with the underlying message.
            throw new CapiException(ex.getMessage(), 1003);
        }
    }

    // ------------------------------------------------------------------
    // --------------------------- END SIGN
    // ------------------------------------------------------------------

    /**
     * Check if the parameter value is in the allowed range. Throws exception if the value is not allowed.
     *
     * @param param_name Parameter name (to be used into exception)
     * @param val        Value to be checked
     * @param fromval    Min allowed value
     * @param toval      Max allowed value
     */
    private void checkRange(String param_name, int val, int fromval, int toval) throws CapiException {
        // Both bounds are inclusive: for [1 : 2] the values 1 and 2 pass, while 0 and 3 fail.
        if (val < fromval || val > toval) {
            throw new CapiException("Parameter " + param_name + " value ( " + val + " ) is out of the range allowed "
                    + "[" + fromval + " : " + toval + "]", 1002);
        }

    }

    /**
     * Merge Constructor. Parses env2 and adds the signers and certificates of env1.<br>
     * <i>env1</i> and <i>env2</i> must have identical content.
     *
     * @param env1 The envelope to copy signers from
     * @param env2 The envelope to add signers to (the object being built)
     * @throws CapiException If data is <i>null</i> or different, or an internal error occurs.
     */
    public SignedEnvelope(byte[] env1, byte[] env2) throws CapiException {
        // env2 is parsed first and becomes this object. env1 is parsed separately only to take its
        // signers and certificates, and both need encapsulated content.
        this(env2);
        SignedEnvelope se1 = new SignedEnvelope(env1);
        byte[] dataor1 = se1.getData();
        byte[] dataor2 = this.getData();
        se1.listSigners();
        this.listSigners();

        if (dataor1 == null || dataor2 == null) {
            System.out.println("-- contenuti non uguali --");
            throw new CapiException("Parameter is wrong", 1002);
        } else {
            // The contents are compared byte by byte and must be equal.
            if (Arrays.equals(dataor1, dataor2)) {

                try {
            /*
             * Here the merged envelope is created
             */
                    System.out.println("-- contenuti uguali --");
                    System.out.println("-- creare un ogetto pkcs7 uguale ad env 1 --");
                    Collection<SignerInformation> s2Coll = pkcs7SignedData.getSignerInfos().getSigners();
                    Collection<SignerInformation> s1Coll = se1.pkcs7SignedData.getSignerInfos().getSigners();
                    // env1's signers are placed after env2's.
                    s2Coll.addAll(s1Coll);

                    pkcs7SignedData = CMSSignedData.replaceSigners(pkcs7SignedData, new SignerInformationStore(s2Coll));

                    org.bouncycastle.util.Store cc = pkcs7SignedData.getCertificates();
                    Collection c2Coll = cc.getMatches(null);
                    org.bouncycastle.util.Store se1Certs = se1.pkcs7SignedData.getCertificates();
                    Collection c1Coll = se1Certs.getMatches(null);
                    // env1's certificates are appended to env2's list.
                    c2Coll.addAll(c1Coll);
                    Store newStore = new JcaCertStore(c2Coll);

                    pkcs7SignedData = CMSSignedData.replaceCertificatesAndCRLs(pkcs7SignedData, newStore, null, null);
                } catch (Exception e) {
                    logger.debug(e.getMessage(), e);
                    throw new CapiException("Internal error", 50050);
                }
                // The DN, certificate and verify vectors are rebuilt from the merged envelope.
                parseEnvelope(null);
                logger.debug("signer info and certificates added...");
                return;
            } else {
                System.out.println("-- contenuti non uguali --");
                throw new CapiException("Parameter is wrong", 1002);
            }

        }
    }

    /**
     * Merge Constructor for detached envelopes. Parses env2 and adds the signers and
     * certificates of env1.<br>
     * <i>env1</i> and <i>env2</i> must have identical content.
     *
     * @param env1    The envelope to copy signers from
     * @param env2    The envelope to add signers to (the object being built)
     * @param message detached content
     * @throws CapiException If data is <i>null</i> or different, or other internal
     *                       errors.
     */
    public SignedEnvelope(String env1, String env2, byte[] message) throws CapiException {
        // Both envelopes are parsed against the same detached message.
        this(env2, message);
        SignedEnvelope se1 = new SignedEnvelope(env1, message);
        byte[] dataor1 = se1.getData();
        byte[] dataor2 = this.getData();
        se1.listSigners();
        this.listSigners();
        if (dataor1 == null || dataor2 == null) {
            System.out.println("-- contenuti non uguali --");
            throw new CapiException("Parameter is wrong", 1002);
        } else {
            String s1 = new String(dataor1);
            String s2 = new String(dataor2);
            if (s1.compareTo(s2) == 0) {
                try {
            /*
             * Here the merged envelope is created
             */
                    System.out.println("-- contenuti uguali --");
                    System.out.println("-- creare un ogetto pkcs7 uguale ad env 1 --");
                    Collection<SignerInformation> sc2 = pkcs7SignedData.getSignerInfos().getSigners();
                    Collection<SignerInformation> sc1 = se1.pkcs7SignedData.getSignerInfos().getSigners();
                    sc2.addAll(sc1);

                    pkcs7SignedData = CMSSignedData.replaceSigners(pkcs7SignedData, new SignerInformationStore(sc2));

                    org.bouncycastle.util.Store cc = pkcs7SignedData.getCertificates();
                    Collection cc2Coll = cc.getMatches(null);
                    org.bouncycastle.util.Store se1Certs = se1.pkcs7SignedData.getCertificates();
                    Collection cc1Coll = se1Certs.getMatches(null);
                    cc2Coll.addAll(cc1Coll);

                    Store newStore = new JcaCertStore(cc2Coll);
                    pkcs7SignedData = CMSSignedData.replaceCertificatesAndCRLs(pkcs7SignedData, newStore, null, null);
                } catch (Exception e) {
                    logger.debug(e.getMessage(), e);
                    throw new CapiException("Internal error", 50050);
                }
                // The DN, certificate and verify vectors are rebuilt from the merged envelope.
                parseEnvelope(message);
                logger.debug("signer info and certificates added...");
            } else {
                System.out.println("-- contenuti non uguali --");
                throw new CapiException("Parameter is wrong", 1002);
            }
        }
    }

    /**
     * Get signers information for counterSign purpose
     *
     * @return signers info into a SignerInformationStore
     */
    protected SignerInformationStore getSignersInfos() throws CapiException {
        if (this.pkcs7SignedData == null)
            throw new CapiException("Data must be signed before", 50001);

        try {

            // setCounterSignature uses this to read the signers of a countersignature envelope.
            SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
            return sig_infos;

        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Internal error", 50050);
        }
    }

    /**
     * Returns the counter signature of signer specified
     *
     * @param signerInfoIndex specifies target signer
     * @throws CapiException if signed data is null, signer index is wrong or there are problems parsing the signature.
     */
    public CounterSignedEnvelope getCounterSignature(int signerInfoIndex) throws CapiException {
        /*
         * check input parameter
         */
        if (this.pkcs7SignedData == null)
            throw new CapiException("Data must be signed or parsed before", 50001);

        if (signerInfoIndex < 0 || signerInfoIndex >= signerDnVector.size()) {
            throw new CapiException("Wrong signer index", 50010);
        }

        SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
        Collection<SignerInformation> signerColl = sig_infos.getSigners();
        java.util.Vector<SignerInformation> signerInformVector = new java.util.Vector<SignerInformation>(signerColl);

        /*
        * check input parameters
        */
        if (signerInfoIndex < 0 || signerInfoIndex >= signerInformVector.size()) {
            throw new CapiException("Wrong signer index", 50010);
        }


        /*
        * build a CounterSignedEnvelope object starting from a selected SignerInformation
        */
        try {
            // A countersignature signs the signature value of the target signer. That value
            // becomes the data of the returned envelope, and the countersigners are verified
            // against it.
            SignerInformation sInfo = signerInformVector.elementAt(signerInfoIndex);
            // CountersignatureStore
            SignerInformationStore csStore = sInfo.getCounterSignatures();
            // copy certs from this object
            CounterSignedEnvelope ret = new CounterSignedEnvelope();
            // The same Vector instance is shared, not copied, so certificates added through either
            // object are seen by both.
            ret.certsVector = this.certsVector;
            // counterSigned (original) signature
            ret.setData(sInfo.getSignature());
            // parseCounterSigners
            ret.parseCounterSigners(csStore, signerInfoIndex);

            return ret;

        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Internal error", 50050);
        }

    }

    /**
     * This requires data to be set already, namely the countersigned signature value.
     */
    void parseCounterSigners(SignerInformationStore csStore, int signerInfoIndex) throws CapiException {
        /*
        * check object status
        */
        if (status < ST_CREATE_DATA)
            throw new CapiException("Data must be set before", 50000);

        CMSSignedDataGenerator pkcs7SignedDataGen = new CMSSignedDataGenerator();
        CMSProcessableByteArray content = new CMSProcessableByteArray(this.data);
        if (!signerDnVector.isEmpty()) {
            signerDnVector.clear();
        }
        if (!signerVerifyVector.isEmpty()) {
            signerVerifyVector.clear();
        }
        try {
            if (csStore == null || csStore.size() == 0) {
                logger.debug("No CounterSignatures already present for signer " + signerInfoIndex);
                // no signed attribute present
                pkcs7SignedData = pkcs7SignedDataGen.generate(content, false);
            } else {
                logger.debug("Found " + csStore.size() + " CounterSignatures for signer " + signerInfoIndex);
                Collection<SignerInformation> csignerColl = csStore.getSigners();
                java.util.Vector<SignerInformation> csignerInformVector = new java.util.Vector<SignerInformation>(csignerColl);

                Store certStore = new JcaCertStore(this.certsVector);

                pkcs7SignedDataGen.addCertificates(certStore);

                // A detached structure without signers is generated and its signer store is then
                // replaced by the countersigners, so they can be read like ordinary signers.
                pkcs7SignedData = pkcs7SignedDataGen.generate(content, false);
                pkcs7SignedData = CMSSignedData.replaceSigners(pkcs7SignedData, csStore);
                Collection<SignerInformation> tmpcsignerColl = pkcs7SignedData.getSignerInfos().getSigners();
                new java.util.Vector<SignerInformation>(tmpcsignerColl);
                for (int i = 0; i < csignerInformVector.size(); i++) {
                    SignerInformation cs = csignerInformVector.elementAt(i);
                    // Each countersigner is verified against the parent's certificates, with the
                    // signature value as content.
                    verifySigner(cs, certStore, signerDnVector, signerCertVector, signerVerifyVector, null);
                }
            }
            // Status ends as ST_PARSE.
            status = ST_PARSE;

        } catch (NoSuchAlgorithmException x) {
            logger.debug(x.getMessage(), x);
            throw new CapiException("No implementation for signature algorithm:",
                    50050);
        } catch (Exception e1) {
            logger.debug(e1.getMessage(), e1);
            throw new CapiException(e1.getMessage(), 50050);
        }


    }

    /**
     * Check if contentType attribute has been included into signedAttributes of cs
     *
     * @param cs counterSign
     * @return true if contentType attribute exist
     */
    private boolean contentTypeIsInSignedAttribute(SignerInformation cs) {
        if (cs.getSignedAttributes() == null) {
            return false;
        } else if (cs.getSignedAttributes().
                get(CMSAttributes.contentType) == null) {
            return false;
        } else {
            logger.debug("counterSigner Signed Attribute Table has " +
                    "contentType ...");
            return true;
        }
    }

    /**
     * Sets the counter signature (taken from other signed evelope).
     *
     * @param signerInfoIndex Signer index (0, ...). The maximum value is the result of
     *                        listSigners().length-1.
     * @param counterSig      CounterSigned signature to add
     * @throws CapiException if signers' indexes do not match.
     */
    public void setCounterSignature(int signerInfoIndex, CounterSignedEnvelope counterSig) throws CapiException {
        /*
         * check if the object is signed
         */
        if (this.pkcs7SignedData == null)
            throw new CapiException("Data must be signed or parsed before", 50001);

        /*
         * check input parameters
         */
        if (signerInfoIndex < 0 || signerInfoIndex >= signerDnVector.size()) {
            throw new CapiException("Wrong signer index", 50010);
        }
        if (counterSig == null) {
            throw new CapiException("CounterSignedEnvelope must be valid and signed",
                    1001);
        }
        SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
        Collection<SignerInformation> signerColl = sig_infos.getSigners();

        /*
         * check input parameters
         */
        if (signerInfoIndex < 0 || signerInfoIndex >= signerColl.size()) {
            throw new CapiException("Wrong signer index", 50010);
        }

        /*
         * get the countersign envelope signatures and add it
         */
        try {
            // add the counterSigned certificates first
            Collection signedCertColl = this.pkcs7SignedData.getCertificates().getMatches(null);
            Collection countersignedCertColl = counterSig.pkcs7SignedData.getCertificates().getMatches(null);
            java.util.Vector<X509CertificateHolder> cscertVector = new java.util.Vector<X509CertificateHolder>(countersignedCertColl);
            for (int i = 0; i < cscertVector.size(); i++) {
                // X509CertificateHolder equality compares encodings, so certificates already
                // present are not added twice.
                if (!signedCertColl.contains(cscertVector.elementAt(i))) {
                    signedCertColl.add(cscertVector.elementAt(i));
                }
            }
            Store cStore = new JcaCertStore(signedCertColl);
            pkcs7SignedData = CMSSignedData.replaceCertificatesAndCRLs(pkcs7SignedData, cStore, null, null);
            // get the store
            SignerInformationStore cSigners = counterSig.getSignersInfos();
            logger.debug("adding " + cSigners.size() +
                    " countersignatures to signer " +
                    signerInfoIndex);

            java.util.Vector<SignerInformation> signerInformVector = new java.util.Vector<SignerInformation>(signerColl);
            SignerInformation currSI = signerInformVector.get(signerInfoIndex);
            // remove existing CS attribute
            AttributeTable unsignedAttr = currSI.getUnsignedAttributes();
            if (unsignedAttr != null) {
                logger.debug("replacing CS attribute ... ");
                Hashtable ht = unsignedAttr.toHashtable();
                // Removing the old counterSignature attribute first makes the signers of
                // counterSig replace, rather than add to, any existing countersignatures. Other
                // unsigned attributes, including a timestamp token, are kept, though the Hashtable
                // may reorder them.
                ht.remove(CMSAttributes.counterSignature);
                AttributeTable newUA = new AttributeTable(ht);
                SignerInformation tmpSI = SignerInformation.replaceUnsignedAttributes(currSI, newUA);
                currSI = tmpSI;
            }
            // build new SI
            SignerInformation newSI = SignerInformation.addCounterSigners(currSI, cSigners);
            // add SI to vector
            signerInformVector.set(signerInfoIndex, newSI);
            // replace
            pkcs7SignedData = CMSSignedData.replaceSigners(pkcs7SignedData,
                    new SignerInformationStore(signerInformVector));

        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("CounterSignature internal error", 50050);
        }


    }

    /**
     * Return true if signer No. signerInfoIndex has a counterSignature attribute
     *
     * @param signerInfoIndex signer (0, ...) that will be countersigned
     * @return true if signer No. signerInfoIndex has a counterSignature attribute
     * @throws CapiException when signed data is null or signer index is wrong
     */
    public boolean hasCounterSignature(int signerInfoIndex) throws CapiException {

        if (this.pkcs7SignedData == null) {
            throw new CapiException("Data must be signed or parsed before", 50001);
        }

        if (signerInfoIndex < 0 || signerInfoIndex >= signerDnVector.size()) {
            throw new CapiException("Wrong signer index", 50010);
        }
        // The index is checked only against signerDnVector.
        Collection coll = pkcs7SignedData.getSignerInfos().getSigners();
        Vector<SignerInformation> v = new Vector<SignerInformation>(coll);
        SignerInformation sInfo = v.elementAt(signerInfoIndex);
        SignerInformationStore sStore = sInfo.getCounterSignatures();
        if (sStore != null && sStore.size() > 0) return true;
        else return false;
    }

    /**
     * Add signatureTimeStampToken unsigned attribute to signerInfo.
     * It is suggested to use this method only after counterSigner has been already set.
     * It is assumed to set signature time stamp as last nested attribute.
     *
     * @param signerInfoIndex index of SignerInfo that has to be time stamped
     * @param tst             TimeStampToken object
     * @throws CapiException when tst is null
     */
    public void setSignatureTimeStampToken(int signerInfoIndex, TimeStampToken tst) throws CapiException {
        if (tst == null) throw new CapiException("Time Stamp Token is null", 1001);
        byte[] tstByteArray = tst.toByteArray(false, true);
        setSignatureTimeStampToken(signerInfoIndex, tstByteArray);
    }

    /**
     * Add signatureTimeStampToken unsigned attribute to signerInfo.
     * It is suggested to use this method only after counterSigner has been already set.
     * It is assumed to set signature time stamp as last nested attribute.
     *
     * @param signerInfoIndex index of SignerInfo that has to be time stamped
     * @param tst             TimeStampToken encoded
     * @throws CapiException when tst is null
     */
    public void setSignatureTimeStampToken(int signerInfoIndex, byte[] tst) throws CapiException {
        if (tst == null) throw new CapiException("Time Stamp Token is null", 1001);

        // build ts attr
        Attribute attr = getTSUnsignedAttribute(tst);

        // The token is parsed before the state and index checks, so a malformed token fails with
        // 50040 first.
        if (this.pkcs7SignedData == null) {
            throw new CapiException("Data must be signed or parsed before", 50001);
        }
        // check input
        if (signerInfoIndex < 0 || signerInfoIndex >= signerDnVector.size()) {
            throw new CapiException("Wrong signer index", 50010);
        }
        SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
        Collection signerColl = sig_infos.getSigners();
        if (signerInfoIndex < 0 || signerInfoIndex >= signerColl.size()) {
            throw new CapiException("Wrong signer index", 50010);
        }
        try {
            Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);
            SignerInformation currSI = signerInformVector.get(signerInfoIndex);
            // Any existing token on this signer is replaced.
            currSI = setSignatuteTS(attr, currSI);
            signerInformVector.set(signerInfoIndex, currSI);
            // add signerInformVector to signedData
            pkcs7SignedData = CMSSignedData.replaceSigners(pkcs7SignedData, new SignerInformationStore(signerInformVector));
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("CounterSignature internal error", 50050);
        }
    }

    /**
     * Get signatureTimeStampToken content for a given signerInfoIndex
     *
     * @param signerInfoIndex
     * @return signatureTimeStampToken content or null if missing
     * @throws CapiException
     */
    public byte[] getSignatureTimeStampToken(int signerInfoIndex) throws CapiException {

        /*
         * check if there are parameters
         */
        if (this.pkcs7SignedData == null) {
            throw new CapiException("Null parameters", 1001);
        }

        try {
            SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
            Collection<SignerInformation> signerColl = sig_infos.getSigners();

            java.util.Vector<SignerInformation> signerInformVector = new java.util.Vector<SignerInformation>(signerColl);
            SignerInformation sigInfo = null;
            /*
             * check signer index
             */
            if (signerInfoIndex < 0 || signerInfoIndex >= signerInformVector.size()) {
                throw new CapiException("Wrong signer index", 50010);
            }

            sigInfo = signerInformVector.elementAt(signerInfoIndex);
            /*
             * get signature timeStamp
             */

            AttributeTable atab = sigInfo.getUnsignedAttributes();
            byte[] result = null;
            if (atab != null) {
                Attribute attr = atab.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
                if (attr != null) {
                    // Only the first value is read and returned as DER. The result is null when
                    // the signer has no unsigned attributes or no token.
                    ContentInfo t = ContentInfo.getInstance(attr.getAttrValues().getObjectAt(0).toASN1Primitive());
                    result = t.getEncoded("DER");
                }
            }
            return result;

        } catch (CapiException e) {
            logger.debug(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Wrong timeStampToken format", 50023);
        }
    }

    public CadesSignedDataProxy getSignedDataProxy() {
        // This wraps the current structure, which is null for an envelope not yet signed or
        // parsed.
        return new CadesSignedDataProxy(pkcs7SignedData);
    }

}
