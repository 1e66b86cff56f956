package it.sellatec.ellips.capi.http;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CRLException;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.CertificateExpiredException;
import it.sellatec.ellips.capi.core.CertificateNotYetValidException;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.ldap.LdapClient;
import it.sellatec.ellips.capi.ldap.LdapEntry;
import it.sellatec.ellips.capi.ldap.ProxySocketFactory;

import java.io.File;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

/**
 * 
 * X509 certificate verifier.
 * 
 */
public class Verifier {
    private static Logger logger = Trace.getLogger("Client");

    // Certificate states
    /**
     * Certificate state: unverified
     */
    public static final int CERT_NOT_VERIFIED = 0;

    /**
     * Certificate state: expired now
     */
    public static final int CERT_EXPIRED_NOW = 1;

    /**
     * Certificate state: not yet valid now
     */
    public static final int CERT_NOT_YET_VALID_NOW = 2;

    /**
     * Certificate state: expired at SignTime
     */
    public static final int CERT_EXPIRED_AT_SIGNTIME = 3;

    /**
     * Certificate state: not yet valid at SignTime
     */
    public static final int CERT_NOT_YET_VALID_AT_SIGNTIME = 4;

    /**
     * Certificate state: untrusted
     */
    public static final int CERT_UNTRUSTED = 5;

    /**
     * Certificate state: issuer and subject does not match
     */
    public static final int CERT_VERIFY_ISS = 6;

    /**
     * Certificate state: ISSUER NOT FOUND
     */
    public static final int CDB_NO_CHAIN = 7;

    /**
     * Certificate state: UNTRUSTED ISSUER
     */
    public static final int CDB_BROKEN_OR_UNTRUSTED_CHAIN = 8;

    /**
     * Certificate state: subjKeyId extension is not coherent
     */
    public static final int CERT_SUBJ_KEYID_INVALID = 9;

    /**
     * Certificate state: Certificate altered: Signature Invalid from an Issuer
     */
    public static final int CERT_ALTERED = 10;

    /**
     * Certificate state: revocation unknown
     */
    public static final int CERT_REVOCATION_UNKNOWN = 11;

    /**
     * Certificate state: available but not verified Revocation
     */
    public static final int CERT_VERIFIED = 12;

    /**
     * Certificate state: certificate revoked
     */
    public static final int CERT_REVOKED = 13;

    /**
     * Certificate state: revoked (at revTime) but not revoked at SighTime
     */
    public static final int CERT_NOT_REVOKED_AT_SIGNTIME_REVOKED_NOW = 14;

    /**
     * Certificate state: not revoked
     */
    public static final int CERT_NOT_REVOKED = 15;

    /**
     * Certificate state: valid only in the past (CRL not updated)
     */
    public static final int CERT_NOT_REVOKED_EXPIRED_RESPONSE = 16;

    /**
     * Certificate state: CRL not yet valid
     */
    public static final int CERT_NOT_REVOKED_NOT_YET_VALID_RESPONSE = 17;

    /**
     * Certificate state: an issuer in the chain is not valid now
     */
    public static final int CDB_TEMPORALLY_INVALID_CHAIN_AT_NOW = 18;

    /**
     * Certificate state: an issuer in the chain is not valid at SignTime
     */
    public static final int CDB_TEMPORALLY_INVALID_CHAIN_AT_SIGNTIME = 19;

    /**
     * Certificate OCSP verify with valid signtime but not avalilable archive-cutoff
     */
    public static final int OCSP_WITHOUT_ARCHIVE_CUTOFF = 20;

    /**
     * Certificate OCSP verify with valid signtime but certifcate has expired before the archive-cutoff date
     */
    public static final int OCSP_WITH_ARCHIVE_CUTOFF_CRT_TOO_OLD = 21;

    /**
     * Certificate state: verified but is qualified and signature uses SHA-1
     */
    public static final int CERT_QUALIFIED_WARNING_SHA1_NOT_ADMITTED = 22;

    // ldap default parameters
    private int ldapTimeOut = 10000;

    // default modes of search/retrieve the CRLs
    private HttpOCSPClient ocsp = null;

    private HttpsClient https = null;

    /**
     * Until setMode is called, verify tries no revocation check. All three use flags are false,
     * and -1 is not CRL_OFFLINE_ONLY_MODE. findCRL matches no case for -1.
     */
    private int CRLmode = -1;

    private int order = HTTP_FIRST;

    private boolean useOCSP = false;

    private boolean useLDAP = false;

    private boolean useHTTP = false;

    private boolean ocspFirst = false;

    private boolean alwaysCertRevocationCkeck = false;

    private String fixedOCSPServerAddr = null;

    private String OCSPServerAddr = null;

    /**
     * Cached and downloaded CRLs go in the working directory until setCRLDirPath is called.
     */
    private String crlDirPath = System.getProperty("user.dir");

    private String signTime = null;

    private String dateformat = null;

    private int revReason;

    private Date signDate = null;

    private Date revDate = null;

    String updateCRL = null;

    // certificate for verifications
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

    private OcspResponse ocspResponse = null;

    private static final String FILE_SEP = System.getProperty("file.separator");

    private int certificateStatus;

    private int certificateRevocationStatus;

    private boolean debug = false;

    private String usedCrlURL = null;

    /**
     * If true, downloaded CRLs are saved even if they cannot be verified against their CA
     */
    private boolean saveCRLNotVerified = false;

    /**
     * true when a CRL as been actually downloaded
     */
    private boolean downloadedCrl = false;

    /**
     * The name for the downloaded crl file (without extension)
     */
    private String downloadedCrlName = null;

    private String ldapProxyHost = null;

    private int ldapProxyPort;

    private String ldapProxyUser = null;

    private String ldapProxyPwd = null;

    private String ldapProxyExcludedHosts = null;

    /** Key usage extracted from certificate after verification is OK */
    private int keyUsage;

    /**
     * True only if the verified certificate is compliant (qualified)
     */
    private boolean qualified = false;

    /** CHECK REVOCATION STATUS USING ONLY CRL ONLINE DOWNLOAD, without using OFFLINE CRL cache */
    public final static int CRL_ONLINE_ALWAYS_MODE = 1;

    /** CHECK REVOCATION STATUS USING ONLINE ONLY IF OFFLINE IS NOT POSSIBLE */
    public final static int CRL_ONLINE_IF_NEEDED_MODE = 2;

    /** CHECK REVOCATION STATUS USING ONLY OFFLINE CRL */
    public final static int CRL_OFFLINE_ONLY_MODE = 3;

    /** avoid CRL CHECK */
    public final static int CRL_NO_VERIFY_MODE = 4;

    /**
     * Crldp order
     * <p>
     * Use protocol order enumeration to find CRL.
     */
    public final static int CDP_ORDER = 5;

    /**
     * Crldp order
     * <p>
     * Use protocol http the first.
     */
    public final static int HTTP_FIRST = 6;

    /**
     * Crldp order
     * <p>
     * Use protocol ldap the first
     */
    public final static int LDAP_FIRST = 7;

    /**
     * Constructor using a CRL processor without OCSP support
     * 
     * @param https
     *            The HttpsClient parsing CRLs
     * @throws CapiException
     *             on null https parameter
     */
    public Verifier(HttpsClient https) throws CapiException {
        // Resetting before the null check leaves every status at CERT_NOT_VERIFIED even for an
        // instance that was never built.
        resetCertInfos();
        if (https == null) throw new CapiException("Null HttpsClient", 1001);
        this.https = https;
        cdb = https.getCDB();
    }

    /**
     * Constructor using a OCSP processor inside
     * 
     * @param ocsp
     *            The HttpOCSPClient parsing CRLs
     * @throws CapiException
     *             on null ocsp parameter
     */
    public Verifier(HttpOCSPClient ocsp) throws CapiException {
        // A verifier built this way can use both OCSP and CRLs. The HttpsClient constructor leaves
        // ocsp null, so setMode rejects useOCSP for it.
        resetCertInfos();
        if (ocsp == null) throw new CapiException("Null HttpOCSPClient", 1001);
        this.ocsp = ocsp;
        cdb = ocsp.getCDB();
    }

    /**
     * Sets the LDAP parameters for CRL download. The Default LDAP timeout value is 10 seconds
     * 
     * @param timeout
     *            The new timeout value.
     */
    public void setLdapParams(int timeout) {
        // Milliseconds; the default 10000 is the 10 seconds named in the doc.
        this.ldapTimeOut = timeout;
    }

    /**
     * Sets the search mode for resolving the CRLs
     * 
     * @param CRLmode
     *            One of the CRL verification constants (CRL_ONLINE_ALWAYS_MODE, CRL_ONLINE_IF_NEEDED_MODE,
     *            CRL_OFFLINE_ONLY_MODE or CRL_NO_VERIFY_MODE)
     * @param useOCSP
     *            Set true if using OCSP
     * @param useHTTP
     *            Set true if using CRL http
     * @param useLDAP
     *            Set true if using CRL ldap
     * @param OCSPServerAddr
     *            The fixed OCSP server address, or null to use the one in the certificate
     * @throws CapiException
     *             on invalid CrlMode parameter or inconsistent use of CRLmode, useLDAP and useOCSP parameters
     */
    public void setMode(int CRLmode, boolean useOCSP, boolean useHTTP, boolean useLDAP, String OCSPServerAddr)
            throws CapiException {
        // Only the four CRL mode constants are accepted.
        if (CRLmode != CRL_ONLINE_ALWAYS_MODE && CRLmode != CRL_ONLINE_IF_NEEDED_MODE
                && CRLmode != CRL_OFFLINE_ONLY_MODE && CRLmode != CRL_NO_VERIFY_MODE) throw new CapiException("Invalid CRLmode",
                1002);
        this.CRLmode = CRLmode;

        if (useOCSP && (ocsp == null)) throw new CapiException("Null HTTPOCSPClient", 1002);
        this.useOCSP = useOCSP;
        this.useLDAP = useLDAP;
        this.useHTTP = useHTTP;

        // The online modes need at least one way to get a status. Offline-only and no-verify modes
        // may run with every protocol disabled.
        if (!this.useOCSP && !this.useHTTP && !this.useLDAP && (CRLmode == CRL_ONLINE_ALWAYS_MODE || CRLmode == CRL_ONLINE_IF_NEEDED_MODE)) throw new CapiException(
                "Inconsistent CRLmode, useLDAP, useOCSP params", 1002);

        // A null address leaves any earlier fixed address in place. A non-null one is accepted
        // only together with useOCSP.
        if (OCSPServerAddr != null) {
            if (!useOCSP) throw new CapiException("Inconsistent useOCSP and OCSPServerAddr parameters", 1001);
            // check url
            try {
                // Only URI syntax is checked here. The server is not contacted.
                URI uri = new URI(OCSPServerAddr);
                fixedOCSPServerAddr = OCSPServerAddr;
            } catch (Exception e) {
                throw new CapiException("Invalid OCSPServerAddr", 1002);
            }
        }
    }

    /**
     * Sets the destination path where to save the downloaded CRL (if any)
     * 
     * @param crlDirPath
     *            The destination dir path.
     * @throws CapiException
     *             on invalid parameters or if the destination path can't be used
     */
    public void setCRLDirPath(String crlDirPath) throws CapiException {
        if (crlDirPath == null) throw new CapiException("Null crlDirPath", 1001);
        File dir = new File(crlDirPath);
        try {
            if (dir.exists()) {
                if (!dir.isDirectory()) throw new CapiException("crlDirPath is not a directory", 1002);
            } else {
                if (logger.isDebugEnabled()) logger.debug("making CRL dir: " + crlDirPath);
                dir.mkdirs();
            }
        } catch (CapiException e) {
            throw e;
        } catch (Exception e) {
            throw new CapiException("cannot create crlDirPath", 1002);
        }
        this.crlDirPath = crlDirPath;
        // The OCSP client receives the same directory, so both share one CRL cache.
        if (ocsp != null) ocsp.setCRLDirPath(crlDirPath);
    }

    /**
     * Sets the destination path where to save the downloaded CRL (if any)
     * 
     * @param crlDirPath
     *            The destination dir path.
     * @param saveCRLNotVerified
     *            if true, saves also the CRLs that can't be verified vs. the corresponding CA.
     * @throws CapiException
     *             on invalid parameters, or if the destination path can't be used
     */
    public void setCRLDirPath(String crlDirPath, boolean saveCRLNotVerified) throws CapiException {
        setCRLDirPath(crlDirPath);
        this.saveCRLNotVerified = saveCRLNotVerified;
    }

    /**
     * Sets the search order for retrieving CRLs
     * 
     * @param order
     *            One of the CRL search constants (CDP_ORDER, HTTP_FIRST or LDAP_FIRST)
     * @throws CapiException
     *             if invalid order specified
     */
    public void setCRLSearchOrder(int order) throws CapiException {
        if (order != CDP_ORDER && order != LDAP_FIRST && order != HTTP_FIRST) throw new CapiException("Invalid order",
                1002);
        this.order = order;
    }

    /**
     * Set true when the OCSP should be checked before the CRL
     * 
     * @param on
     *            If true, the OCSP checking is performed before CRL checking
     */
    public void setOCSPFirst(boolean on) {
        this.ocspFirst = on;
    }

    /**
     * If setted to true, the revocation status is always inspected. If setted to false (default) the revocation status is
     * inspected only when verify is OK.
     * 
     * @param on
     *            true if the revocation status check should be peformed also when verify is KO
     */
    public void setAlwaysCertRevocationCkeck(boolean on) {
        this.alwaysCertRevocationCkeck = on;
    }

    /**
     * Sets the signing time for the certificate
     * 
     * @param signTime
     *            If setted, must be in an allowed format (see java doc Util.parseDate for a
     * 
     * @param dateformat
     *            Pattern that specify the input date format. The permitted values are: yyyyMMddHHmmss, dd-MMM-yyyy HH:mm:ss,
     *            yyyy-MM-dd'T'HH:mm:ss, yyyy-MM-dd HH:mm:ss, yyyyMMdd, dd/MM/yyyy, dd-MM-yyyy)
     * @throws CapiException
     *             in case of invalid date or format
     */
    public void setSignTime(String signTime, String dateformat) throws CapiException {
        if (signTime == null || dateformat == null) throw new CapiException("Null signTime or dateformat",
                1001);
        try {
            signDate = Util.parseDate(signTime, dateformat); // checks the date
            // truly is valid
            // also
            this.dateformat = dateformat;
            // Parsing and formatting back normalizes the stored string to dateformat. isValid
            // later receives it with that same pattern, and signDate serves the revocation-time
            // comparisons.
            this.signTime = Util.formatDate(signDate, dateformat); //normalize the date
        } catch (Exception e) {
            throw new CapiException("Invalid date", 1002);
        }
    }

    /**
     * Verifies the given certificate. The existing systcem pre-set crl directory is used for signature verification against the
     * CA public key. If saveCRLNotVerified (SCNV) is true the CRL will be always saved (even untrusted). If not, CRL will be
     * saved only if verified vs its CA using a root found in CA-CertDB.
     * 
     * @param cert
     *            The X509 certificate to verify
     * @return An array containing the 2 int values indicating certificate status and revocation values resulted after check
     * @throws CapiException
     *             on invalid certificate, if revocation cannot be performed or if the hashcode is invalid
     * @throws CRLException
     *             on CRL error
     * @throws OCSPException
     *             on OCSP error
     */
    public int[] verify(byte[] cert) throws CapiException, CRLException, OCSPException {
        return verify(cert, false);
    }

    /**
     * Verifies the given certificate. The existing systcem pre-set crl directory is used for signature verification against the
     * CA public key. If saveCRLNotVerified (SCNV) is true the CRL will be always saved (even untrusted). If not, CRL will be
     * saved only if verified vs its CA using a root found in CA-CertDB.
     * 
     * @param cert
     *            The X509 certificate to verify
     * @param onlyRevocation
     *            If true verify only certificate revocation
     * @return An array containing the 2 int values indicating certificate status and revocation values resulted after check
     * @throws CapiException
     *             on invalid certificate, if revocation cannot be performed or if hashcode is invalid
     * @throws CRLException
     *             on CRL error
     * @throws OCSPException
     *             on OCSP error
     */
    public int[] verify(byte[] cert, boolean onlyRevocation) throws CapiException, CRLException, OCSPException {
        if (cert == null) throw new CapiException("Null cert", 1001);
        // Clears every per-call result before parsing, so values from a previous verify cannot
        // leak into this one. Because all results live in fields, one instance must not run verify
        // calls concurrently.
        resetCertInfos();
        Certificate crt = new Certificate(cert);
        certificate = crt;

        if (!onlyRevocation) {
            // Each check sets certificateStatus and reports failure. With
            // alwaysCertRevocationCkeck set, a failed check does not return, and later checks may
            // overwrite the status it set.
            if (checkIsUntrusted()) {
                certificateStatus = CERT_UNTRUSTED;
                if (!alwaysCertRevocationCkeck) return new int[] { certificateStatus, certificateRevocationStatus };
            }

            if (!checkCertChain() && !alwaysCertRevocationCkeck) return new int[] { certificateStatus,
                    certificateRevocationStatus };

            if (!checkTempValidity(signTime) && !alwaysCertRevocationCkeck) return new int[] { certificateStatus,
                    certificateRevocationStatus };

            if (!checkChainValidity(signTime) && !alwaysCertRevocationCkeck) return new int[] { certificateStatus,
                    certificateRevocationStatus };

            // The SHA-1 warning is set before the promotion below, which only replaces
            // CERT_NOT_VERIFIED. So the warning survives as the final status of an otherwise
            // verified qualified certificate.
            if (certificate.isCompliant()) {
                if (certificate.isSha1InvalidCert()) {
                    certificateStatus = CERT_QUALIFIED_WARNING_SHA1_NOT_ADMITTED;
                }
                qualified = true;
            }

            keyUsage = certificate.getKeyUsage();

            // At this point certificate is verified
            if (certificateStatus == CERT_NOT_VERIFIED) certificateStatus = CERT_VERIFIED;
        } else { // just updating the caCerts. they are needed for checking
                 // Revocation with OCSP.
            try {
                // Only the chain is needed here, for OCSP and for the CRL signature check. If the
                // lookup fails, caCerts stays null: tryOCSP then throws, and checkCrl uses no CA
                // certificate, so CRL signatures go unchecked.
                caCerts = cdb.onLineVerify(it.sellatec.ellips.capi.http.HTTP.defaultConfig, certificate.getEncoded().getBytes());
            } catch (Exception e) {
                caCerts = null;
                if (logger.isDebugEnabled()) logger.debug("No caCerts found for this certificate ....Exception: " + e.getMessage());
                if (logger.isDebugEnabled()) logger.debug(null, e);
            }
        }

        // Revocation is never checked for a certificate stored as root in the CertDB, or for one
        // that passes isRootCA. For those, the revocation status stays CERT_NOT_VERIFIED.
        if (!isRoot && !isRootCA(crt)) {
            CapiException o = null;
            // Up to three attempts run in a fixed order: OCSP first (only when ocspFirst), then
            // CRL, then OCSP last (only when not ocspFirst). The first attempt that does not throw
            // returns at once. A failure only records the exception and falls through.
            if (useOCSP && ocspFirst) try {
                tryOCSP();
                return new int[] { certificateStatus, certificateRevocationStatus };
            } catch (CapiException e) {
                certificateRevocationStatus = CERT_REVOCATION_UNKNOWN;
                o = e;
            }

            // CRL_OFFLINE_ONLY_MODE needs neither useHTTP nor useLDAP, since it reads only cached
            // files. CRL_NO_VERIFY_MODE skips this step even when the protocols are enabled.
            if ((CRLmode != CRL_NO_VERIFY_MODE) && (useHTTP || useLDAP || (CRLmode == CRL_OFFLINE_ONLY_MODE))) try {
                checkCrl();
                return new int[] { certificateStatus, certificateRevocationStatus };
            } catch (CapiException e) {
                certificateRevocationStatus = CERT_REVOCATION_UNKNOWN;
                o = e;
            }

            if (useOCSP && !ocspFirst) try {
                tryOCSP();
                return new int[] { certificateStatus, certificateRevocationStatus };
            } catch (CapiException e) {
                certificateRevocationStatus = CERT_REVOCATION_UNKNOWN;
                o = e;
            }
            // o is non-null only if at least one method was tried and all of them threw. If
            // nothing was tried, the revocation status stays CERT_NOT_VERIFIED, not
            // CERT_REVOCATION_UNKNOWN.
            if (o != null) {
                certificateRevocationStatus = CERT_REVOCATION_UNKNOWN;
                return new int[] { certificateStatus, certificateRevocationStatus };
            } else {
                if (logger.isDebugEnabled()) logger.debug("No revocation status check requested");
                return new int[] { certificateStatus, certificateRevocationStatus };
            }
        }
        return new int[] { certificateStatus, certificateRevocationStatus };
    }

    /**
     * Returns an array of 2 int values indicating certificate status and revocation. This is the same array as the one
     * returned by the verify, but can be accessed independently.
     * 
     * @return An array containing 2 int values with certificate status and revocation status values.
     */
    public int[] getCertStatus() {
        // A new array on each call, so callers cannot change the stored status.
        return new int[] { certificateStatus, certificateRevocationStatus };
    }

    /**
     * Only if certificate is revoked, returns an int value indicating the revocation code
     * 
     * @return the revocation status code
     */
    public int getRevReason() {
        return revReason;
    }

    /**
     * Only if certificate is revoked (at signing time), returns its revocation date
     * 
     * @return the revocation date
     */
    public Date getRevTime() {
        return revDate;
    }

    /**
     * Returns the CRL used for the last certificate verification
     * 
     * @return the CRL used for the last certificate verification
     */
    public CRL getCRL() {
        return crl;
    }

    /**
     * Returns the used CRL URL
     * 
     * @return the the used CRL URL
     */
    public String getUsedUrl() {
        return usedCrlURL;
    }

    /**
     * true if a CRL was actually downloaded for the last verifyed certificate
     * 
     * @return true if a CRL was actually downloaded for the last verifyed certificate
     */
    public boolean justDownloadedCrl() {
        return this.downloadedCrl;
    }

    /**
     * Checks if given cert is true root CA based on some extension / self signed verification
     * 
     * @param c
     *            The X509Certificate to be checked
     * @return true if given cert is true root CA as KeyUsage / BasicConstraints indicates, false otherwise
     */
    public static boolean isRootCA(Certificate c) {
        boolean ca = false;
        boolean sameSubjIss = false;
        boolean selfSigned = false;
        // All three conditions are required: a CA marker (BasicConstraints, or the keyCertSign bit
        // 0x020 of key usage), subject equal to issuer, and a signature that checks against the
        // certificate's own key.
        try {

            // check for BasicConstraints or KeyUsage's KeyCertSign
            if (c.getBasicConstraints() || ((c.getKeyUsageBits() & (0x020/* keyCertSign */)) > 0)) {
                logger.debug("guessType: CA extensions found ");
                ca = true;
            }

            // check for self signed
            if (c.getSubjectDN().equals(c.getIssuerDN())) {
                sameSubjIss = true;
                // Signature check against its own key. Failure just leaves selfSigned false.
                try {
                    // Verify that this cert is self-signed.
                    c.verify(c.getInternalCert().getEncoded());
                    selfSigned = true;
                } catch (Exception e) {
                    logger.debug("[isValidRootCA] An error occurred verifying certificate: " + e.getMessage());
                }
            }

            if (ca && sameSubjIss && selfSigned) {
                logger.debug("cert with CA extensions and self signed, type=ROOT_CA");
                return true;
            } else
                return false;
        } catch (CapiException e) {
            logger.debug("[isValidRootCA] An error occurred : " + e.getMessage());
            return false;
        }
    }

    /* Reset internal data */
    private void resetCertInfos() {
        // Touches only per-verification results. Configuration set through the setters survives.
        certificate = null;
        certificateRevocationStatus = CERT_NOT_VERIFIED;
        certificateStatus = CERT_NOT_VERIFIED;
        revReason = 0;
        revDate = null;
        usedCrlURL = null;
        updateCRL = null;
        this.downloadedCrl = false;
        this.downloadedCrlName = null;
        certItem = null;
        caCerts = null;
        caCertsStatus = null;
        inDB = false;
        isRoot = false;
        isTrusted = false;
        crl = null;
        OCSPServerAddr = null;
        qualified = false;
        keyUsage = 0;
    }

    /**
     * Return the downloaded crl file name (without extension). <BR>
     * This function returns the downloaded crl file name (without extension). <br>
     * if NO CRL has been downloaded all the time, a NULL object is returned. <br>
     * NOTE: No pre-existed CRLs is not considered as downloaded
     * 
     * @return the downloaded crl file name (without extension) if one or more crl has been donwloaded in the last verify(...)
     *         operation, null if no crl has been downloaded
     */
    public String getDownloadedCrlName() {
        return downloadedCrlName;
    }

    /*
     * Checks if cert is untrusted
     */
    private boolean checkIsUntrusted() throws CapiException {
        try {
            // A lookup error is treated the same as not being in the CertDB.
            certItem = cdb.contains(certificate.getEncoded().getBytes());

        } catch (Exception e) {
            if (logger.isDebugEnabled()) logger.debug("Ignored exception: " + e.getMessage());
            certItem = null;
        }
        if (certItem != null) {
            inDB = true;
            try {
                int trust = certItem.getTrust();
                // A trust value of zero marks the certificate untrusted. Any other value passes,
                // and only trust 2 sets isTrusted.
                if (trust != 0) { // trust is set
                    isTrusted = (trust == 2);
                    isRoot = (certItem.getType() == 4);
                    return false;
                } else {
                    certificateStatus = CERT_UNTRUSTED;
                    return true;
                }
            } catch (CapiException e) { // Error ioccurred
                if (logger.isDebugEnabled()) logger.debug("An error occurred: " + e.getMessage());
                throw e;
            }
        } else {
            inDB = false;
        }
        return false;
    }

    private boolean checkCertChain() throws CapiException {
        if (logger.isDebugEnabled()) logger.debug("Getting certificate chain...");
        try {

            // A certificate already in the CertDB is verified through its stored item. Otherwise
            // its encoded bytes are used.
            if (certItem != null) { // already found in certDB
                if (logger.isDebugEnabled()) logger.debug("Found item in certDB " + certItem.getTrustAsString());
                caCerts = cdb.onLineVerify(it.sellatec.ellips.capi.http.HTTP.defaultConfig, certItem);
            } else {
                caCerts = cdb.onLineVerify(it.sellatec.ellips.capi.http.HTTP.defaultConfig, certificate.getEncoded().getBytes());
            }

            // signature is OK AND status IS OK

            caCertsStatus = new int[caCerts.length];

            for (int i = 0; i < caCertsStatus.length; i++) {
                if (caCerts[i].getTrust() == 2)
                    caCertsStatus[i] = 82101; // chain ok and trusted
                else
                    caCertsStatus[i] = 82100; // chain ok, not trusted

                // Only the first entry, the direct issuer, is checked as the signer of the
                // certificate. This catches an issuer whose name matches but whose key did not
                // sign it.
                if (i == 0) {
                    try {
                        certificate.verify(caCerts[0].getCert(false));
                    } catch (CapiException e) { // Certificate has not been
                        // issued from the
                        // Issuer CA
                        if (logger.isDebugEnabled()) logger.debug("Certificate has not been issued from the Issuer CA");
                        certificateStatus = CERT_VERIFY_ISS;
                        return false;
                    }
                }
            }
        } catch (CertDBException e) { // certificate signature validation
            if (logger.isDebugEnabled()) logger.debug("Error verifing cert in certDB: " + e.getMessage());
            // The partial chain and its per-issuer status are kept from the exception. They are
            // used later if alwaysCertRevocationCkeck lets verification go on.
            caCerts = e.getChain();
            caCertsStatus = e.getChainStatus();

            for (int i = 0; i < caCertsStatus.length; i++) {
                if (logger.isDebugEnabled()) logger.debug("Status at " + i + ": " + caCertsStatus[i]);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Cert Status : " + e.getCertStatus());
            }

            // Maps CertDB error codes to certificate states. Any code not listed counts as a
            // broken or untrusted chain.
            switch (e.getCertStatus()) {

                case 30003: // Certificate has not been issued from the Issuer CA
                case 30004:
                    certificateStatus = CERT_VERIFY_ISS;
                    break;

                case 30006: // subject / authority key identifier mismatch
                    certificateStatus = CERT_SUBJ_KEYID_INVALID;
                    break;

                case 30007: // signature alteration
                    certificateStatus = CERT_ALTERED;
                    break;

                case 80020: // issuer not found
                case 82114:
                    certificateStatus = CDB_NO_CHAIN;
                    break;

                case 80021:
                    certificateStatus = CDB_BROKEN_OR_UNTRUSTED_CHAIN;
                    break;

                case 82111: // root not trusted
                    certificateStatus = CERT_UNTRUSTED;
                    break;

                default:
                    certificateStatus = CDB_BROKEN_OR_UNTRUSTED_CHAIN;
                    break;
            }

            return false;
        } catch (CapiException e) {
            if (logger.isDebugEnabled()) logger.debug("An error occurred: " + e.getMessage());
            if (logger.isDebugEnabled()) logger.debug(null, e);
            throw e;
        }
        return true;
    }

    private boolean checkTempValidity(String signTime) throws CertificateExpiredException, CertificateNotYetValidException,
            CapiException {
        if (logger.isDebugEnabled()) logger.debug("Verifing temporal valididy...");

        /*
         * if a sign time is present the validity period is checked at that time only, otherwise at the present time
         */
        if (signTime != null) {
            // When a sign time is set, validity is checked only at that time. This branch always
            // returns or throws, so the check against the current time below runs only without a
            // sign time.
            try {
                if (logger.isDebugEnabled()) logger.debug("Verifing at " + this.signTime);
                certificate.isValid(this.signTime, dateformat);
                return true;
            } catch (CertificateExpiredException e) {
                if (logger.isDebugEnabled()) logger.debug("Certificate is expired at signtime");
                certificateStatus = CERT_EXPIRED_AT_SIGNTIME;

                return false;
            } catch (CertificateNotYetValidException e) {
                if (logger.isDebugEnabled()) logger.debug("Certificate is not yet valid at signtime");
                certificateStatus = CERT_NOT_YET_VALID_AT_SIGNTIME;

                return false;
            } catch (CapiException e) {
                if (logger.isDebugEnabled()) logger.debug("Error checking cert validity period at signtime: " + e.getMessage());
                throw e;
            }

        }
        try {
            if (logger.isDebugEnabled()) logger.debug("Verifing at now");
            certificate.isValid();
        } catch (CertificateExpiredException e) {
            if (logger.isDebugEnabled()) logger.debug("Certificate is expired now");
            certificateStatus = CERT_EXPIRED_NOW;
            if (signTime == null) {
                if (logger.isDebugEnabled()) logger.debug("verify terminated.");
                return false;
            }
        } catch (CertificateNotYetValidException e) {
            if (logger.isDebugEnabled()) logger.debug("Certificate is not yet valid now");
            certificateStatus = CERT_NOT_YET_VALID_NOW;
            if (signTime == null) {
                if (logger.isDebugEnabled()) logger.debug("verify terminated.");
                return false;
            }
        } catch (CapiException e) {
            if (logger.isDebugEnabled()) logger.debug("Error checking cert validity period: " + e.getMessage());
            throw e;
        }
        return true;
    }

    private boolean checkChainValidity(String signTime) throws CapiException {
        if ((caCerts != null) && caCerts.length > 0) {
            for (int i = 0; i < caCerts.length; i++) {
                int currentCertStatus = 82100;
                // Only the two chain-ok codes let an issuer be checked for dates. Any other
                // per-issuer status from the CertDB fails the whole chain as
                // CDB_BROKEN_OR_UNTRUSTED_CHAIN.
                switch (caCertsStatus[i]) {
                    case 82101: // chain ok and trusted
                    case 82100: // chain ok, not trusted
                        break;
                    default:
                        if (logger.isDebugEnabled()) logger.debug("not verifying issuer " + i
                                + " validity period since its status is " + caCertsStatus[i]);
                        certificateStatus = CDB_BROKEN_OR_UNTRUSTED_CHAIN;
                        return false;
                }
                if (logger.isDebugEnabled()) logger.debug("Verifing issuer " + i + " validity period...");

                // Without a sign time, an issuer that is not valid now ends the check. With a sign
                // time, the loop goes on.
                try {
                    if (logger.isDebugEnabled()) logger.debug("Verifing at now");
                    caCerts[i].getCertificate().isValid();
                } catch (CertificateExpiredException e) {
                    if (logger.isDebugEnabled()) logger.debug("Expired issuer at signtime: " + i);
                    certificateStatus = CDB_TEMPORALLY_INVALID_CHAIN_AT_NOW;
                    if (signTime == null) {
                        if (logger.isDebugEnabled()) logger.debug("verify terminated.");
                        return false;
                    }

                } catch (CertificateNotYetValidException e) {
                    if (logger.isDebugEnabled()) logger.debug("Not yet valid issuer at signtime: " + i);
                    certificateStatus = CDB_TEMPORALLY_INVALID_CHAIN_AT_NOW;
                    if (signTime == null) {
                        if (logger.isDebugEnabled()) logger.debug("verify terminated.");
                        return false;
                    }
                } catch (CapiException e) {
                    if (logger.isDebugEnabled()) logger.debug("Error checking issuer " + i + " validity period at Now: "
                            + e.getMessage());
                    throw e;
                }

                // With a sign time, an issuer that is invalid now is only recorded, as
                // CDB_TEMPORALLY_INVALID_CHAIN_AT_NOW. This check at sign time decides. That
                // recorded status is not CERT_NOT_VERIFIED, so verify will not promote it to
                // CERT_VERIFIED.
                if (this.signTime != null) {
                    try {
                        if (logger.isDebugEnabled()) logger.debug("Verifing CA cert at " + this.signTime);
                        caCerts[i].getCertificate().isValid(this.signTime, dateformat);
                    } catch (CertificateExpiredException e) {
                        if (logger.isDebugEnabled()) logger.debug("Expired issuer at signtime: " + i);
                        certificateStatus = CDB_TEMPORALLY_INVALID_CHAIN_AT_SIGNTIME;
                        return false;
                    } catch (CertificateNotYetValidException e) {
                        if (logger.isDebugEnabled()) logger.debug("Not yet valid issuer at signtime: " + i);
                        certificateStatus = CDB_TEMPORALLY_INVALID_CHAIN_AT_SIGNTIME;
                        return false;
                    } catch (CapiException e) {
                        if (logger.isDebugEnabled()) logger.debug("Error checking issuer " + i + " validity period: "
                                + e.getMessage());
                        throw e;
                    }
                }
            }
        } else if (!isTrusted) { // no issuer certificate available (not even one
            // single self-signed root Cert)
            if (logger.isDebugEnabled()) logger.debug("Unknown issuer...");
            // An empty or missing chain is accepted only for a certificate marked trusted in the
            // CertDB, for example a trusted self-signed root.
            certificateStatus = CDB_NO_CHAIN;
            return false;
        }
        return true;
    }

    private void tryOCSP() throws CapiException, OCSPException {
        if (logger.isDebugEnabled()) logger.debug("Trying Certificate OCSP verify...");
        if (fixedOCSPServerAddr != null)
            OCSPServerAddr = fixedOCSPServerAddr;
        else {
            // A fixed server address from setMode wins over the certificate's own OCSP URL.
            OCSPServerAddr = certificate.getOcspUrl();
        }
        Certificate issuerCert;
        if (caCerts != null && caCerts.length > 0) {
            try {
                // caCerts[0] is the direct issuer. The OCSP request needs it, so an empty chain
                // makes OCSP impossible.
                issuerCert = caCerts[0].getCertificate();
                checkOcsp(OCSPServerAddr, issuerCert);
                if (logger.isDebugEnabled()) logger.debug("Certificate OCSP verify completed. OSCP Server: " + OCSPServerAddr);
                usedCrlURL = OCSPServerAddr;
            } catch (CapiException e) {
                if (logger.isDebugEnabled()) logger.debug("OCSP verify failed. Exception: " + e.getMessage());
                throw new CapiException(e.getMessage(), 31008);
            }
        } else {
            if (logger.isDebugEnabled()) logger.debug("Cannot perform OCSP verify: no CA Certificates found in CertDB");
            throw new CapiException("CA Certificates not found", 31008);
        }
    }

    private void checkCrl() throws CapiException {

        // caCerts[0] is the direct issuer. With no chain, caCert becomes null and every CRL found
        // is used without a signature check.
        if (caCerts != null && caCerts.length > 0) {
            try {
                caCert = caCerts[0].getCert(false);
            } catch (Exception e) {
                if (logger.isDebugEnabled()) logger.debug("[checkCrl] Unable to get issuer certificate: " + e.getMessage());
                throw new CapiException("Issuer certificate not available", 31005);
            }
        } else {
            caCert = null;
        }

        findCRL();
        if (crl == null) {
            throw new CapiException("CRL not avalilable", 31005);
        }

        String crlIss = crl.getIssuerDN();
        if (logger.isDebugEnabled()) logger.debug("[checkCrl] DN of CRL issuer: " + crlIss);

        // updateCRL keeps the CRL's thisUpdate in this 14-digit format. The OCSP path stores a
        // Date.toString instead.
        String format = "yyyyMMddHHmmss";
        this.updateCRL = null;
        try {
            this.updateCRL = crl.getThisUpdate(format);
        } catch (Exception e) {
            if (logger.isDebugEnabled()) logger.debug("[checkCrl] Exception during CRL issuing date parsing! " + e.getMessage());
            throw new CapiException("CRL issuing date parsing failed", 31003);
        }

        if (logger.isDebugEnabled()) logger.debug("[checkCrl] Looking for user PKC into CRL");
        if (crl.isRevoked(certificate.getSerialNumber())) {
            if (logger.isDebugEnabled()) logger.debug("[checkCrl] Certificate status is REVOKED");
            this.revDate = null;
            try {
                this.revDate = Util.parseDate(crl.getRevocationDate(certificate.getSerialNumber()), format);
            } catch (Exception e) {
                if (logger.isDebugEnabled()) logger.debug("[checkCrl] Exception during CRL parsing: No valid revocation date specified");
                throw new CapiException("CRL revocation date parsing failed", 31003);
            }

            certificateRevocationStatus = CERT_REVOKED;

            if (inDB) certItem.setRevoked(true);
            this.revReason = crl.getReasonCode(certificate.getSerialNumber());
            // A revocation dated after the signing time still marks the certificate revoked, but
            // as not revoked at sign time. For example, a sign date ten days before revDate gives
            // compareTo < 0 and CERT_NOT_REVOKED_AT_SIGNTIME_REVOKED_NOW. A sign date equal to or
            // after revDate stays CERT_REVOKED. Without setSignTime, signDate is null and the
            // result is always CERT_REVOKED.
            if (signDate != null && revDate != null && (signDate.compareTo(revDate) < 0)) {
                if (logger.isDebugEnabled()) logger.debug("[checkCrl] Certificate revoked now but valid at signtime");
                certificateRevocationStatus = CERT_NOT_REVOKED_AT_SIGNTIME_REVOKED_NOW;
            }
        } else {
            if (logger.isDebugEnabled()) logger.debug("[checkCrl] Certificate not revoked");

            try {
                if (logger.isDebugEnabled()) logger.debug("[checkCrl] Verifying CRL validity today...");
                SimpleDateFormat df = new SimpleDateFormat(format);
                Date thisUpdate = df.parse(crl.getThisUpdate(format));
                Date nextUpdate = df.parse(crl.getNextUpdate(format));
                Date today = new Date();

                // For a certificate not in the CRL, a CRL outside its validity window is not an
                // error. It yields a NOT_REVOKED variant that names the problem.
                if (today.before(thisUpdate)) {
                    certificateRevocationStatus = CERT_NOT_REVOKED_NOT_YET_VALID_RESPONSE;
                    if (logger.isDebugEnabled()) logger.debug("[checkCrl] CRL not yet valid.");
                } else if (today.after(nextUpdate)) {
                    certificateRevocationStatus = CERT_NOT_REVOKED_EXPIRED_RESPONSE;
                    if (logger.isDebugEnabled()) logger.debug("[checkCrl] CRL expired.");
                } else {
                    if (logger.isDebugEnabled()) logger.debug("[checkCrl] CRL validity period is OK.");
                    // Its return value is not used. Only an exception thrown from it stops the
                    // not-revoked result.
                    crl.isRevokedAccordingToDigitPA(Util.getBytes(certificate.getEncoded()), null);
                    certificateRevocationStatus = CERT_NOT_REVOKED;
                    if (inDB) certItem.setRevoked(false);
                }
            } catch (ParseException e) {
                if (logger.isDebugEnabled()) logger.debug("[checkCrl] Unable to verify CRL validity period.");
                throw new CapiException("CRL revocation date parsing failed", 31003);
            }
        }
        if (logger.isDebugEnabled()) logger.debug("[checkCrl] Revocation check terminated.");
    }

    private void checkOcsp(String responderUrl, Certificate issuerCert) throws CapiException, OCSPException {
        // Cleared first, so getOcspResponse never returns a response from an earlier certificate
        // after a failed request.
        this.ocspResponse = null;
        try {
            // Every failure from the request is rethrown as 31008, the code tryOCSP and verify
            // treat as a failed OCSP attempt.
            ocspResponse = ocsp.sendOCSPRequest(responderUrl, certificate, issuerCert);
        } catch (OCSPException e) {
            if (logger.isDebugEnabled()) logger.debug(null, e);
            CapiException c = new CapiException("OCSPException: " + e.getMessage(), 31008);
            throw c;
        } catch (CapiException e) {
            if (logger.isDebugEnabled()) logger.debug(null, e);
            if (logger.isDebugEnabled()) logger.debug("[checkOcsp] CapiException " + e.getErrorCode() + ": " + e.getMessage());
            throw new CapiException(e.getMessage(), 31008);
        }

        String format = "yyyyMMddHHmmss";
        this.updateCRL = null;
        try {
            // Date.toString format, unlike the CRL path.
            updateCRL = ocspResponse.getThisUpdate().toString();
        } catch (Exception e) {
            if (logger.isDebugEnabled()) logger.debug("[checkOcsp] Exception during date parsing in Ocsp response. "
                    + e.getMessage());
            throw new CapiException("Exception parsing OcspResponse date", 31008);
        }

        if (logger.isDebugEnabled()) logger.debug("[checkOcsp] Checking certificate status...");
        if (ocspResponse.getCertStatus() == OcspResponse.REVOKED) {
            if (logger.isDebugEnabled()) logger.debug("Certificate status is REVOKED");

            this.revDate = null;
            try {
                this.revDate = ocspResponse.getRevocationTime();
            } catch (Exception e) {
                if (logger.isDebugEnabled()) logger.debug("[checkOcsp] No valid certificate revocation date");
                throw new CapiException("No valid certificate revocation date", 31008);
            }
            certificateRevocationStatus = CERT_REVOKED;

            // Same sign-time rule as the CRL path: a strictly earlier signDate downgrades
            // CERT_REVOKED to CERT_NOT_REVOKED_AT_SIGNTIME_REVOKED_NOW.
            if ((signDate != null) && (revDate != null) && (signDate.compareTo(revDate) < 0)) {
                if (logger.isDebugEnabled()) logger.debug("[checkOcsp] Certificate revoked now but valid at signtime");
                certificateRevocationStatus = CERT_NOT_REVOKED_AT_SIGNTIME_REVOKED_NOW;
            }

            if (inDB) certItem.setRevoked(true);
            this.revReason = ocspResponse.getReasonCode();
            return;

        }

        if (ocspResponse.getCertStatus() == OcspResponse.GOOD) {
            if (logger.isDebugEnabled()) logger.debug("[checkOcsp] Certificate is not revoked");

            try {
                if (logger.isDebugEnabled()) logger.debug("[checkOcsp] Verifying OCSP response temp validity ...");
                Date thisUpdate = ocspResponse.getThisUpdate();
                Date nextUpdate = ocspResponse.getNextUpdate();
                Date today = new Date();

                // This freshness window applies only when the responder sends no nextUpdate.
                // Otherwise the nextUpdate check below decides.
                if (nextUpdate == null) {
                    // response is considered invalid if thisUpdate is 15 minutes
                    // old
                    long millisDiff = Math.abs(today.getTime() - thisUpdate.getTime());
                    if (logger.isDebugEnabled()) logger.debug("[checkOcsp] millisecs between now and thisUpdate: " + millisDiff);
                    // Integer division drops the remainder. 15 min 59 s gives 15 and is accepted;
                    // 16 min gives 16 and is expired. Because of Math.abs, a thisUpdate more than
                    // 15 minutes in the future also counts as expired.
                    long minutes = millisDiff / (1000 * 60);
                    if (logger.isDebugEnabled()) logger.debug("[checkOcsp] minutes between now and thisUpdate: " + minutes);

                    if (minutes > 15) {
                        if (logger.isDebugEnabled()) logger.debug("[checkOcsp] OCSP response expired");
                        certificateRevocationStatus = CERT_NOT_REVOKED_EXPIRED_RESPONSE;
                        if (inDB) certItem.setRevoked(false);
                        return;
                    }
                }

                // A response past nextUpdate is still a GOOD status. It is reported as
                // CERT_NOT_REVOKED_EXPIRED_RESPONSE rather than as an error, and the cert item is
                // still marked not revoked.
                if (nextUpdate != null && (today.after(nextUpdate))) {
                    if (logger.isDebugEnabled()) logger.debug("[checkOcsp] OCSP response expired");
                    certificateRevocationStatus = CERT_NOT_REVOKED_EXPIRED_RESPONSE;
                    if (inDB) certItem.setRevoked(false);
                    return;
                }
                if (logger.isDebugEnabled()) logger.debug("[checkOcsp] OCSP response validity period is OK.");
                // The archive-cutoff result replaces CERT_NOT_REVOKED with one of the two OCSP
                // warning states. These are still returned normally, not thrown.
                int warn = ocspResponse.warningArchiveCutoff(certificate);
                if (warn == OcspResponse.OCSP_WITHOUT_ARCHIVE_CUTOFF) {
                    if (logger.isDebugEnabled()) logger.debug("Certificate expired, no archiveCutoff");
                    certificateRevocationStatus = OCSP_WITHOUT_ARCHIVE_CUTOFF;
                } else if (warn == OcspResponse.OCSP_WITH_ARCHIVE_CUTOFF_CRT_TOO_OLD) {
                    if (logger.isDebugEnabled()) logger.debug("Certificate has expired before the date in extension archiveCutoff");
                    certificateRevocationStatus = OCSP_WITH_ARCHIVE_CUTOFF_CRT_TOO_OLD;
                } else {
                    certificateRevocationStatus = CERT_NOT_REVOKED;
                }
                if (inDB) certItem.setRevoked(false);
                return;
            } catch (Exception e) {
                if (logger.isDebugEnabled()) logger.debug(null, e);
                // Any exception while reading the response dates ends as revocation unknown plus a
                // thrown 31008. verify then moves on to the next method.
                certificateRevocationStatus = CERT_REVOCATION_UNKNOWN;

                if (logger.isDebugEnabled()) logger.debug("[checkOcsp] Unable to verify OCSP response validity period.");
                throw new CapiException("Unable to verify ocspResponse validity period", 31008);
            }
        }
        // Reached for any status other than REVOKED or GOOD. It is thrown, so verify treats it
        // like a failed OCSP attempt.
        if (logger.isDebugEnabled()) logger.debug("[checkOcsp] Returned certificate status is unknown");
        certificateRevocationStatus = CERT_REVOCATION_UNKNOWN;

        throw new CapiException("Returned certificate status is unknown", 31008);
    }

    private CRL loadFileCRL(String fileName) throws CapiException {
        byte[] crlBytes;
        CRL crl;
        try {
            if (logger.isDebugEnabled()) logger.debug("[loadFileCRL] Reading CRL fileName: " + fileName);
            crlBytes = Util.readFile(fileName);
            crl = new CRL(crlBytes);
            if (logger.isDebugEnabled()) logger.debug("[loadFileCRL] Read CRL");
        } catch (CapiException e) {
            throw e;
        }
        return crl;
    }

    private void verifyCRL(CRL crl, byte[] caCert) throws CapiException {
        try {
            // A null caCert skips the signature check entirely, so the CRL is accepted unverified.
            if (caCert != null) {
                if (logger.isDebugEnabled()) logger.debug("[verifyCRL] Verifying CRL vs CA cert...");
                crl.verify(caCert);
            }
            if (logger.isDebugEnabled()) logger.debug("[verifyCRL] ok.");
        } catch (CapiException e) {
            throw e;
        }
    }

    /**
     * Will retrive the X.509 CRL using the following logic depending on the retrive mode:
     * <ul>
     * <li>CRL_ONLINE_ALWAYS_MODE: CRL will always be downloaded from CDP
     * <li>CRL_ONLINE_IF_NEEDED_MODE: CRL will be loaded from CRL cache if still valid, otherwise downloaded from CDP.
     * <li>CRL_OFFLINE_ONLY_MODE: CRL will always be loaded from CRL Cache.
     * </ul>
     * 
     * @param certificate
     *            The X509 certificate to retrive the CRL for
     * @param issuer
     *            The issuer certificate, used to verify the CRL
     * @param CRL_MODE
     *            One of the CRL verification constants
     * @throws CapiException
     *             on error retriving the CRL from CRL Cache (only if mode is CRL_OFFLINE_ONLY_MODE), or during verifying crl
     *             validity using the supplied CA certificate (only if mode is CRL_ONLINE_IF_NEEDED_MODE)
     * @throws CertificateEncodingException
     *             an error occurred deriving certificate byte data
     */
    public void retriveCRL(X509Certificate certificate, X509Certificate issuer, int CRL_MODE) throws CapiException,
            CertificateEncodingException {
        // Overwrites the verifier's certificate, mode and CA certificate without resetCertInfos.
        // The result is left in the crl field, readable through getCRL. The mode is not validated:
        // CRL_NO_VERIFY_MODE or any unknown value does nothing.
        this.certificate = new Certificate(certificate.getEncoded());
        this.CRLmode = CRL_MODE;
        this.caCert = issuer.getEncoded();

        findCRL();
        return;
    }

    private void findCRL() throws CapiException {
        String[] urls = certificate.getCdpURLs();
        // Null when the certificate has no CDP. Both cache-reading modes then throw "No OFFLINE
        // CRL available".
        String[] crlNames = getHashedCDP(urls);

        switch (CRLmode) {
            case CRL_ONLINE_ALWAYS_MODE:
                if (logger.isDebugEnabled()) logger.debug("[findCRL] CRL mode is CRL_ONLINE_ALWAYS_MODE");
                crl = getCRLOnline();
                break;

            case CRL_ONLINE_IF_NEEDED_MODE:
                if (logger.isDebugEnabled()) logger.debug("[findCRL] CRL mode is CRL_ONLINE_IF_NEEDED_MODE");
                try {
                    // The cache lookup runs inside a catch-all. Any failure (no CDP, unreadable
                    // file, bad signature, out-of-window dates) falls through to the online
                    // download below.
                    if (crlNames == null || crlNames.length == 0) {
                        throw new CapiException("No OFFLINE CRL available", 31005);
                    }
                    // crlNames[i] is the hash of urls[i]. The two arrays share indexes, and the
                    // cached file for a CDP is crlDirPath/<HASH>.crl.
                    for (int i = 0; i < crlNames.length; i++) {
                        try {
                            crl = loadFileCRL(crlDirPath + FILE_SEP + crlNames[i] + CRL_EXT);
                            if (crl != null) {
                                verifyCRL(crl, caCert);

                                // A cached CRL is used only if its signature checks against
                                // caCert, its issuing distribution point matches the CDP it was
                                // stored under, and today lies within thisUpdate..nextUpdate.
                                if (urls[i] != null
                                        && crl.checkIssuingDistributionPoint(urls[i], certificate.getBasicConstraints())) {

                                    if (logger.isDebugEnabled()) logger.debug("[findCRL] Verifying CRL offline validity today...");
                                    String format = "yyyyMMddHHmmss";
                                    SimpleDateFormat df = new SimpleDateFormat(format);
                                    Date thisUpdate = df.parse(crl.getThisUpdate(format));
                                    Date nextUpdate = df.parse(crl.getNextUpdate(format));
                                    Date today = new Date();

                                    // The not-yet-valid and expired errors are caught by the
                                    // per-file handler, so the loop goes on to the next cached CRL
                                    // rather than stopping.
                                    if (today.before(thisUpdate)) {
                                        if (logger.isDebugEnabled()) logger.debug("[findCRL] CRL offline not yet valid today.");
                                        throw new CapiException("CRL is not yet valid", 31007);
                                    } else if (today.after(nextUpdate)) {
                                        if (logger.isDebugEnabled()) logger.debug("[findCRL] CRL offline expired today.");
                                        throw new CapiException("CRL is expired", 31006);
                                    } else { // CRL is valid
                                        if (logger.isDebugEnabled()) logger.debug("[findCRL] CRL offline is valid. CRL download not necessary");
                                        return;
                                    }
                                }
                            }
                        } catch (CapiException e) {
                            if (logger.isDebugEnabled()) logger.debug("[findCRL] Exception reading or verifying OFFLINE CRL: "
                                    + e.getMessage());
                            crl = null;
                        }
                    }
                    if (crl == null) throw new CapiException("No OFFLINE CRL available",
                            31005);
                } catch (Exception e) {
                    if (logger.isDebugEnabled()) logger.debug("[findCRL] Exception using offline CRL: " + e.getMessage()
                            + "\n Trying to get online CRL...");
                }
                // Reached whenever no cached CRL returned early, including after the loop ends
                // with a non-matching CRL still in the field.
                crl = getCRLOnline();
                break;

            case CRL_OFFLINE_ONLY_MODE:
                if (logger.isDebugEnabled()) logger.debug("[findCRL] CRL mode is CRL_OFFLINE_ONLY_MODE");
                if (crlNames == null || crlNames.length == 0) {
                    throw new CapiException("No OFFLINE CRL available", 31005);
                } else {
                    for (int i = 0; i < crlNames.length; i++) {
                        try {
                            crl = loadFileCRL(crlDirPath + FILE_SEP + crlNames[i] + CRL_EXT);
                            if (crl != null) {
                                verifyCRL(crl, caCert);
                                // In offline-only mode the cached CRL's dates are not checked
                                // here. checkCrl reports an out-of-window CRL through the
                                // revocation status.
                                if (urls[i] != null
                                        && crl.checkIssuingDistributionPoint(urls[i], certificate.getBasicConstraints())) return;
                                crl = null;
                            }
                        } catch (CapiException e) {
                            if (logger.isDebugEnabled()) logger.debug("[findCRL] Exception reading or verifying OFFLINE CRL: "
                                    + e.getMessage());
                            crl = null;
                        }
                    }

                    if (crl == null) {
                        throw new CapiException("No OFFLINE CRL available", 31005);
                    }
                }
                break;
            case CRL_NO_VERIFY_MODE:
                break;
        }
    }

    private String[] getOrderedCDP() {
        String[] urls;
        String[] list;
        Vector<String> v = null;
        try {
            urls = certificate.getCdpURLs();
            // No CDP, or any exception while building the list, gives an empty array. getCRLOnline
            // turns that into "Error getting Certificate CDP url".
            if (urls == null) return new String[0];
            v = new Vector<String>();
            v.setSize(0);
            // For example, a CDP list of an ldap URL followed by an http URL stays as listed under
            // CDP_ORDER. It becomes http then ldap under HTTP_FIRST. A disabled protocol's URLs
            // are left out in every order.
            if (order == CDP_ORDER) {
                if (logger.isDebugEnabled()) logger.debug("CDP protocol order...");
                for (int i = 0; i < urls.length; i++) {
                    // The prefix test ignores case, and "HTTP" also matches https URLs. URLs with
                    // any other scheme are dropped.
                    String url = urls[i].toUpperCase();
                    if (url.toUpperCase().startsWith("LDAP") && useLDAP) {
                        if (logger.isDebugEnabled()) logger.debug("Adding: " + urls[i]);
                        v.addElement(urls[i]);
                    }
                    if (url.toUpperCase().startsWith("HTTP") && useHTTP) {
                        if (logger.isDebugEnabled()) logger.debug("Adding: " + urls[i]);
                        v.addElement(urls[i]);
                    }
                }
            } else if (order == HTTP_FIRST) {
                if (logger.isDebugEnabled()) logger.debug("HTTP FIRST protocol...");
                if (useHTTP) for (int i = 0; i < urls.length; i++) {
                    String url = urls[i].toUpperCase();
                    if (url.toUpperCase().startsWith("HTTP")) {
                        if (logger.isDebugEnabled()) logger.debug("Adding: " + urls[i]);
                        v.addElement(urls[i]);
                    }
                }
                if (useLDAP) for (int i = 0; i < urls.length; i++) {
                    String url = urls[i].toUpperCase();
                    if (url.toUpperCase().startsWith("LDAP")) {
                        if (logger.isDebugEnabled()) logger.debug("Adding: " + urls[i]);
                        v.addElement(urls[i]);
                    }
                }
            } else { // LDAP_FIRST
                if (logger.isDebugEnabled()) logger.debug("LDAP FIRST protocol...");
                if (useLDAP) for (int i = 0; i < urls.length; i++) {
                    String url = urls[i].toUpperCase();
                    if (url.toUpperCase().startsWith("LDAP")) {
                        if (logger.isDebugEnabled()) logger.debug("Adding: " + urls[i]);
                        v.addElement(urls[i]);
                    }
                }
                if (useHTTP) for (int i = 0; i < urls.length; i++) {
                    String url = urls[i].toUpperCase();
                    if (url.toUpperCase().startsWith("HTTP")) {
                        if (logger.isDebugEnabled()) logger.debug("Adding: " + urls[i]);
                        v.addElement(urls[i]);
                    }
                }
            }
            list = new String[v.size()];
            for (int i = 0; i < list.length; i++)
                list[i] = v.elementAt(i);
        } catch (Exception e) {
            if (logger.isDebugEnabled()) logger.debug("Exception getting certificate CDP url");
            return new String[0];
        }
        return list;
    }

    private byte[] downloadCRLLdap(String url) throws CapiException {
        if (url == null) {
            throw new CapiException("Error getting Certificate CDP url", 31005);
        }
        if (logger.isDebugEnabled()) logger.debug("downloading from URL LDAP: " + url);
        String[] parsedUrl = null;
        String server = null;
        int port = 389;
        String crlDn = null;
        String crlEntry = null;
        try {
            parsedUrl = LdapClient.parseUrl(url);
        } catch (CapiException e) {
            throw e;
        }
        // parseUrl yields server, port, entry DN and attribute name, in that order. Each must be
        // present, and the port must parse as an int, or the URL is rejected with 31005.
        if ((server = parsedUrl[0]) == null) {
            throw new CapiException("Error parsing LDAP address", 31005);
        }
        try {
            port = Integer.parseInt(parsedUrl[1]);
        } catch (NumberFormatException e) {
            throw new CapiException("Error parsing LDAP address", 31005);
        }
        if ((crlDn = parsedUrl[2]) == null) {
            throw new CapiException("Error parsing LDAP address", 31005);
        }
        if ((crlEntry = parsedUrl[3]) == null) {
            throw new CapiException("Error parsing LDAP address", 31005);
        }

        LdapClient cli = null;
        Proxy proxy = null;
        ProxySocketFactory proxySocketFactory = null;

        // The exclusion test is a substring match on the whole excluded-hosts string, so a server
        // whose name appears inside any listed entry bypasses the proxy.
        if ((this.ldapProxyHost != null) && (this.ldapProxyExcludedHosts == null || !this.ldapProxyExcludedHosts.contains(server))) { // Proxy

            logger.debug("PROXY_SOCKS_LDAP: " + this.ldapProxyHost + ":" + this.ldapProxyPort); // Ldap
            // Connection
            // through
            // Socks Proxy
            if (ldapProxyUser != null && ldapProxyPwd != null) {
                logger.debug("PROXY_SOCKS_LDAP: setting authentication parameters");
                // Authenticator.setDefault replaces the JVM-wide default authenticator, which
                // affects every later connection in the process. The anonymous class reads
                // ldapProxyUser and ldapProxyPwd each time it is asked, not when it is set, and
                // answers only the SOCKS proxy's own request.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        if (!"SOCKS5".equalsIgnoreCase(getRequestingProtocol())
                            || !ldapProxyHost.equalsIgnoreCase(getRequestingHost())
                            || getRequestingPort() != ldapProxyPort) {
                            return null;
                        }
                        return new PasswordAuthentication(ldapProxyUser, ldapProxyPwd.toCharArray());
                    }
                });
            }
            proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(this.ldapProxyHost, this.ldapProxyPort));
            proxySocketFactory = new ProxySocketFactory(proxy);
            cli = new LdapClient(server, port, "", this.ldapTimeOut, proxySocketFactory);
            logger.debug("Ldap connection through PROXY_SOCKS_LDAP: " + this.ldapProxyHost);
        } else {
            cli = new LdapClient(server, port, "", this.ldapTimeOut);
        }

        byte[] ret;
        try {
            LdapEntry entry = cli.getEntry(crlDn);
            if (logger.isDebugEnabled()) logger.debug("downloaded from URL LDAP: " + url);

            // Returns the first value of the CRL attribute in the entry.
            ret = entry.getBinAttribute(0, crlEntry);
        } finally {
            cli.close();
        }
        return ret;
    }

    private String[] getHashedCDP(String[] cdp) {
        // Null rather than empty for no CDP. Callers test for both.
        if (cdp == null || cdp.length == 0) return null;
        String shaStr;
        String[] ret = new String[cdp.length];
        SHA1Digest digest = new SHA1Digest();
        for (int i = 0; i < cdp.length; i++) {
            if (logger.isDebugEnabled()) logger.debug("cdp: " + cdp[i]);
            byte[] sha = new byte[digest.getDigestSize()];
            // The URL is hashed with the platform default charset. Save and load use the same
            // call, so a given URL always maps to the same file name.
            digest.update(cdp[i].getBytes(), 0, cdp[i].getBytes().length);
            digest.doFinal(sha, 0);
            // A SHA-1 digest is 20 bytes, so each name is 40 uppercase hex characters.
            shaStr = new String(Hex.encode(sha)).toUpperCase();
            if (logger.isDebugEnabled()) logger.debug("crl name: " + shaStr);
            ret[i] = shaStr;
            digest.reset();
        }
        return ret;
    }

    private CRL getCRLOnline() throws CapiException {
        String[] cdpfiltered = null;
        byte[] crlBytes = null;
        cdpfiltered = getOrderedCDP();
        if (cdpfiltered == null || cdpfiltered.length == 0) throw new CapiException("Error getting Certificate CDP url",
                31005);

        // An OCSP-capable client is preferred. Otherwise the HttpsClient given to the constructor
        // is used. Exactly one of the two is set.
        HttpsClient myhttp = (ocsp != null) ? ocsp : https;

        for (int i = 0; i < cdpfiltered.length; i++) {
            try {
                if (logger.isDebugEnabled()) logger.debug("[getCRLOnline] Trying download from Cdp: " + cdpfiltered[i]);
                // A null return covers every failure: an unsupported protocol, a failed transfer,
                // or bytes that do not parse as a CRL. Each of these moves on to the next CDP.
                if ((crlBytes = downloadCRL(myhttp, cdpfiltered[i])) == null) continue;
                // verifyCRL is handed the field crl, not crlBytes. downloadCRL fills that field as
                // a side effect just before returning non-null, so these two lines must stay in
                // this order and stay adjacent.
                verifyCRL(crl, caCert);
                if (cdpfiltered[i] != null && crl.checkIssuingDistributionPoint(cdpfiltered[i], certificate.getBasicConstraints())) {
                    if (logger.isDebugEnabled()) logger.debug("[getCRLOnline] CRL download done from Cdp: " + cdpfiltered[i]);
                    // Without a CA certificate the CRL signature was not checked. It is then saved
                    // only when saveCRLNotVerified allows it. The file is named by the hash of the
                    // CDP URL it came from, so the next cache lookup finds it.
                    if (caCert != null || saveCRLNotVerified) { // save only verified CRLs unless
                        // saving unverified ones is enabled
                        String c[] = new String[] { cdpfiltered[i] };
                        String[] hcdp = getHashedCDP(c);
                        if (logger.isDebugEnabled()) logger.debug("[getCRLOnline] saving CRL to file:" + crlDirPath + FILE_SEP
                                + hcdp[0] + CRL_EXT);
                        Util.saveToFile(crlBytes, crlDirPath + FILE_SEP + hcdp[0] + CRL_EXT);
                    }
                    this.usedCrlURL = cdpfiltered[i];
                    return crl;
                }
            } catch (CapiException e) {
                if (logger.isDebugEnabled()) logger.debug(null, e);
            }
        }
        // Reached when every CDP failed to download, failed verification, or did not match the
        // CRL's issuing distribution point.
        throw new CapiException("CRL retrieve error", 31005);
    }

    private byte[] downloadCRL(HttpsClient myhttp, String url) {
        byte[] crlBytes;

        if (url.toUpperCase().startsWith("HTTP")) {
            try {
                crlBytes = myhttp.doGet(url, null);
                // The parsed CRL is stored in the field and the raw bytes are returned. Callers
                // read the CRL from crl and save crlBytes unchanged. On failure the field keeps
                // whatever it held before.
                crl = new CRL(crlBytes);
                return crlBytes;
            } catch (Exception e) {
                if (logger.isDebugEnabled()) logger.debug(null, e);
                return null;
            }
        } else if (url.toUpperCase().startsWith("LDAP")) {
            try {
                crlBytes = downloadCRLLdap(url);
                crl = new CRL(crlBytes);
                return crlBytes;
            } catch (Exception e) {
                if (logger.isDebugEnabled()) logger.debug(null, e);
                return null;
            }
        } else {
            if (logger.isDebugEnabled()) logger.debug("Unsupported CDP protocol: " + url);
            return null;
        }
    }

    /**
     * Returns the Ocsp response details
     * 
     * @return the Ocsp response
     */
    public OcspResponse getOcspResponse() {
        return this.ocspResponse;
    }

    /**
     * Gets the ldap proxy host
     * 
     * @return the ldap proxy host
     */
    public String getLdapProxyHost() {
        return ldapProxyHost;
    }

    /**
     * Sets the ldap proxy host
     * 
     * @param ldapProxyHost
     *            the ldap proxy host
     */
    public void setLdapProxyHost(String ldapProxyHost) {
        this.ldapProxyHost = ldapProxyHost;
    }

    /**
     * Gets the ldap proxy port
     * 
     * @return the ldap proxy port
     */
    public int getLdapProxyPort() {
        return ldapProxyPort;
    }

    /**
     * Sets the ldap proxy port
     * 
     * @param ldapProxyPort
     *            the ldap proxy port
     */
    public void setLdapProxyPort(int ldapProxyPort) {
        this.ldapProxyPort = ldapProxyPort;
    }

    /**
     * Gets the ldap proxy user
     * 
     * @return the ldap proxy user
     */
    public String getLdapProxyUser() {
        return ldapProxyUser;
    }

    /**
     * Gets the ldap proxy excluded hosts
     * 
     * @return the ldap proxy excluded hosts
     */
    public String getLdapProxyExcludedHosts() {
        return ldapProxyExcludedHosts;
    }

    /**
     * Sets the ldap proxy excluded hosts
     * 
     * @param ldapProxyExcludedHosts
     *            the ldap proxy excluded hosts
     */

    public void setLdapProxyExcludedHosts(String ldapProxyExcludedHosts) {
        this.ldapProxyExcludedHosts = ldapProxyExcludedHosts;
    }

    /**
     * sets the ldap proxy user
     * 
     * @param ldapProxyUser
     *            the ldap proxy user
     */
    public void setLdapProxyUser(String ldapProxyUser) {
        this.ldapProxyUser = ldapProxyUser;
    }

    /**
     * Gets the ldap proxy password
     * 
     * @return the ldap proxy password
     */
    public String getLdapProxyPwd() {
        return ldapProxyPwd;
    }

    /**
     * sets the ldap proxy password
     * 
     * @param ldapProxyPwd
     *            the ldap proxy password
     */
    public void setLdapProxyPwd(String ldapProxyPwd) {
        this.ldapProxyPwd = ldapProxyPwd;
    }

    /**
     * Returns the certificate key usage. Significant only after a successful verification.
     * 
     * @return the certificate key usage
     */
    public int getKeyUsage() {
        return keyUsage;
    }

    /** True only if certificate is qualified */
    public boolean isQualified() {
        return qualified;
    }
}
