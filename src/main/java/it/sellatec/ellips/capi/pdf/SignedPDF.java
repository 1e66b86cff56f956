package it.sellatec.ellips.capi.pdf;

import zalmeno.dts.DTSClient;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.pades.CompareByteRangeSignature;
import it.sellatec.ellips.capi.pades.PadesDssInfo;
import it.sellatec.ellips.capi.pades.PadesUtils;
import it.sellatec.ellips.capi.pkcs7.StreamSignedEnvelope;
import it.sellatec.ellips.util.TmpFileUtils;
import it.sellatec.vol.utils.Constants;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.io.RandomAccess;
import org.apache.pdfbox.io.RandomAccessBufferedFileInputStream;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.ScratchFile;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.util.io.Streams;
import org.slf4j.Logger;

/**
 * Reads existing signatures and revisions of a PDF and adds a new signature as an incremental
 * revision. It implements SignatureInterface so that PDFBox calls sign() during saveIncremental.
 * The instance is closed after each signing attempt.
 */
public class SignedPDF implements SignatureInterface {

    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    protected PDDocument document = null;
    /**
     * Input length in bytes, -1 until the document is loaded.
     */
    protected long documentSize = -1;
    /**
     * Ordered by position in the file. The first entry is the content before the first signature.
     */
    protected ArrayList<RevisionInformation> revisions = new ArrayList<RevisionInformation>();
    protected Vector<String> names = new Vector<String>();
    protected Vector<PadesSignatureInformation> signatures = new Vector<PadesSignatureInformation>();
    protected Vector<File> revisionsFileVector = new Vector<File>();
    protected Vector<InputStream> revisionsIsVector = new Vector<InputStream>();
    private List<PadesSignatureInformation> emptySignaturesFields = new LinkedList<PadesSignatureInformation>();
    private boolean bClosed = false;
    public static boolean bDebug = false;
    private String reason = null;
    private static String language = "IT";
    private static String lastCustomStamp = null;
    private static String defaultStamp = null;
    private String location = null;
    private Calendar signDate = null;
    protected Vector<X509Certificate> certsVector = new Vector<X509Certificate>();
    private MessageDigest msgDigest = null;
    private MessageDigest msgDigest256 = null;
    private String msgDigestToBeUsed = SHA256;
    private String TSA = null;
    private String TSAhashAlgorithm = null;
    private String TSApolicy = null;
    private boolean TSAcertReq = true;
    private HttpsClient TSAhttps = null;
    private String TSABasicAuthUser = null;
    private String TSABasicAuthPassword = null;
    private DTSClient TSAClient = null;
    private CapiException timeStampTokenExc = null;
    private File temporaryPDFenv = null;
    private int assignedCertificationLevel = 0;
    private URL temporaryPDFURL = null;
    private byte[] temporaryPDFData = null;
    private String filePDF = null;
    private InputStream inputStreamPDF;
    private boolean isSigned = false;
    private boolean isInitialized = false;
    private byte[] p7Detached = null;
    private int profile = PADES_BES;
    private String alias = null;
    private TokenSpi internal_tk = null;
    private boolean bPDFA_signature = false;
    private boolean bGray_apparance = false;
    private ScratchFile SCRATCH_FILE_TEMP = null;
    private RandomAccessRead pdfFileBuffer;
    private boolean signature_to_be_performed = false;
    private PadesSignatureInformation lastSignature = null;

    static {
        //Tentativo di disattivare il logging dalla PDFBOX
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
    }
    private PadesDssInfo padesDssInfo = null;
    public static final String SHA1 = CMSSignedDataGenerator.DIGEST_SHA1;
    public static final String SHA256 = CMSSignedDataGenerator.DIGEST_SHA256;
    public static final int CERTIFIED_NO_CHANGES_ALLOWED = 1;
    public static final int CERTIFIED_SIGN_FORM_FILLING = 2;
    public static final int CERTIFIED_SIGN_FORM_FILLING_AND_ANNOTATIONS = 3;
    public static final int NOT_CERTIFIED = 0;
    public static final int CERTIFICATION_UNKNOWN = -1;
    public static final int PADES_BASIC = 1;
    public static final int PADES_BES = 2;

    /**
     * Costructor. Create a SignedPDF object.
     *
     * @param filename pdf path & filename
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public SignedPDF(String filename) throws CapiException {
        this(filename, null);
    }

    /**
     * Costructor. Create a SignedPDF object.
     *
     * @param filename pdf path & filename
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public SignedPDF(String filename, boolean pdfa_signature) throws CapiException {
        this(filename, null, pdfa_signature);
    }

    /**
     * Constructor. Create a SignedPDF object.
     *
     * @param is pdf InputStream
     * @param pdfa_signature
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public SignedPDF(InputStream is, boolean pdfa_signature) throws CapiException {
        this(is, null, pdfa_signature);
    }

    /**
     *
     * @param filename
     * @param ownerPassword
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public SignedPDF(String filename, byte[] ownerPassword) throws CapiException {
        this.filePDF = filename;
        initialize(ownerPassword);
    }

    /**
     *
     * @param filename
     * @param ownerPassword
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public SignedPDF(String filename, byte[] ownerPassword, boolean pdfa_signature) throws CapiException {
        this.filePDF = filename;
        bPDFA_signature = pdfa_signature;
        initialize(ownerPassword);
    }

    /**
     * Constructor. Create a SignedPDF object.
     *
     * @param pdfIn pdf bytearray
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public SignedPDF(byte[] pdfIn) throws CapiException {
        this(pdfIn, null);
    }

    /**
     * Constructor. Create a SignedPDF object.
     *
     * @param pdfIn pdf bytearray
     * @param ownerPassword
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public SignedPDF(byte[] pdfIn, byte[] ownerPassword) throws CapiException {
        this.temporaryPDFData = pdfIn;
        initialize(ownerPassword);
    }

    /**
     * Constructor. Create a SignedPDF object.
     *
     * @param url pdf URL
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public SignedPDF(URL url) throws CapiException {
        this(url, null);
    }

    /**
     *
     * @param url
     * @param ownerPassword
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public SignedPDF(URL url, byte[] ownerPassword) throws CapiException {
        this.temporaryPDFURL = url;
        initialize(ownerPassword);
    }

    /**
     * Costructor. Create a SignedPDF object.
     *
     * @param is
     * @param ownerPassword
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public SignedPDF(InputStream is, byte[] ownerPassword) throws CapiException {
        this.inputStreamPDF = is;
        initialize(ownerPassword);
    }

    /**
     *
     * @param url
     * @param ownerPassword
     * @param pdfa_signature
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public SignedPDF(URL url, byte[] ownerPassword, boolean pdfa_signature) throws CapiException {
        this.temporaryPDFURL = url;
        bPDFA_signature = pdfa_signature;
        initialize(ownerPassword);
    }

    /**
     * Costructor. Create a SignedPDF object.
     *
     * @param is
     * @param ownerPassword
     * @param pdfa_signature
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public SignedPDF(InputStream is, byte[] ownerPassword, boolean pdfa_signature) throws CapiException {
        // For a ByteArrayInputStream, reset() returns to its mark (the start unless marked), so
        // the whole buffer is copied and the in-memory path is used instead of a temporary file.
        // If that fails, the stream is rewound again and spooled like any other.
        if (is instanceof ByteArrayInputStream) {
            try {
                is.reset();
                this.temporaryPDFData = Util.getBytesFromInputStream(is);
            } catch (IOException ex) {
                try {
                    is.reset();
                    this.inputStreamPDF = is;
                } catch (IOException e) {
                    throw new CapiException("Internal Errore", 1003);
                }

            }
        } else {
            this.inputStreamPDF = is;
        }
        bPDFA_signature = pdfa_signature;
        initialize(ownerPassword);
    }

    /**
     * Costructor. Create a SignedPDF object.
     *
     * @param is pdf InputStream
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public SignedPDF(InputStream is) throws CapiException {
        this(is, null);
    }

    /**
     * Set The language: IT, EN or DE
     *
     * @param lan
     */
    public static void setLanguage(String lan) {
        // Only IT, EN or DE (any case) are accepted; others are ignored. The value is static and
        // shared by every instance.
        if (lan != null && (lan.equalsIgnoreCase("IT") || lan.equalsIgnoreCase("EN") || lan.equalsIgnoreCase("DE"))) {
            language = lan;
        }
    }

    public static void setLastCustomStamp(String stamp) {
        if (stamp != null) {
            lastCustomStamp = stamp;
        }
    }

    public static String getLastCustomStamp() {
        return lastCustomStamp;
    }

    public static void setDefaultStamp(String stamp) {
        if (stamp != null) {
            defaultStamp = stamp;
        }
    }
    
    /**
     * Set the Pades Profile
     *
     * @param profile pades profile to be enabled. (Values allowed: PADES_BASIC or PADES_BES)
     */
    public void setPadesProfile(int profile) {
        // Values other than PADES_BASIC and PADES_BES are ignored.
        if (profile == PADES_BASIC || profile == PADES_BES) {
            this.profile = profile;
        }
    }

    /**
     *
     * @param ownerPassword
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    private void initialize(byte[] ownerPassword) throws CapiException {

        // PDFBox buffers up to 10,000,000 bytes in memory and spills the rest to temporary files.
        // A failure here is only logged, and loading then has no scratch file to use.
        try {
            SCRATCH_FILE_TEMP = new ScratchFile(MemoryUsageSetting.setupMixed(10000000));
        } catch (IOException ex) {
            logger.error("Errore SCRATCH_FILE_TEMP", ex);
        }
        instanceDigest();

        String decryptPassword = null;
        if (ownerPassword == null) {
            logger.debug("[initialize] decrypting password is null...");
        } else {
            logger.debug("[initialize] decrypting password is not null...");

            decryptPassword = new String(ownerPassword);
        }

        document = null;
        try {
            long start = System.currentTimeMillis();
            logger.debug("[initialize] loading document...");
            // Source precedence is byte array, file path, URL, then generic stream. The first
            // non-null source set by the constructor is used.
            if (this.temporaryPDFData != null) {
                load(new ByteArrayInputStream(temporaryPDFData), decryptPassword);
                documentSize = temporaryPDFData.length;
            } else if (filePDF != null) {
                FileInputStream fIs = null;
                try {
                    fIs = new FileInputStream(filePDF);
                    documentSize = fIs.available();
                    load(fIs, decryptPassword);
                } finally {
                    IOUtils.closeQuietly(fIs);
                }
            } else if (temporaryPDFURL != null) {
                InputStream stream = null;
                try {
                    stream = temporaryPDFURL.openStream();
                    load(stream, decryptPassword);
                    documentSize = this.pdfFileBuffer.length();
                } finally {
                    IOUtils.closeQuietly(stream);
                }
            } else if (inputStreamPDF != null) {
                // A generic stream can be read only once, so it is spooled to a temporary file.
                // Later re-reads, such as verification, revision extraction and visible signing,
                // reopen that file; close() deletes it.
                temporaryPDFenv = TmpFileUtils.createTempFile("PDFenv", null);
                logger.debug("[initialize]saving inputstream to ..." + temporaryPDFenv.getAbsolutePath());
                saveToFile(inputStreamPDF, temporaryPDFenv, -1);
                load(temporaryPDFenv, decryptPassword);
                documentSize = temporaryPDFenv.length();
            }
            logger.debug("[initialize] document loaded in " + (System.currentTimeMillis() - start) + " ms");
            logger.debug("canExtractForAccessibility() is " + document.getCurrentAccessPermission().canExtractForAccessibility());
        } catch (FileNotFoundException ex) {
            close();
            throw new CapiException("File not found", 4002);
        } catch (LoadWithPasswordException ex) {
            close();
            throw new CapiException("Error load file (" + ((ex.pwd.length() > 0) ? "with" : "without") + " password)", 4000);
        } catch (Exception ex) {
            close();
            throw new CapiException("Input is not a PDF", 50023);
        }

        try {
            // For PDF/A signing, every OutputIntent with an Info entry must mention "sRGB" or
            // "Dot Gain", otherwise the document is rejected. A "Dot Gain" intent switches the
            // appearance to gray.
            if (bPDFA_signature) {
                List<PDOutputIntent> outputIntent = document.getDocumentCatalog().getOutputIntents();
                for (PDOutputIntent oi : outputIntent) {
                    if (oi.getInfo() != null && !oi.getInfo().contains("sRGB") && !oi.getInfo().contains("Dot Gain")) {
                        throw new CapiException("PDFA OutputIntent not supported.", 50023);
                    }
                }

                Iterator<PDOutputIntent> outputIntentIterator = outputIntent.iterator();
                while (outputIntentIterator.hasNext()) {
                    PDOutputIntent oi = outputIntentIterator.next();
                    if (oi.getInfo() != null && oi.getInfo().contains("Dot Gain")) {
                        logger.debug("OutputIntent{}", oi.getInfo());
                        bGray_apparance = true;
                        break;
                    }
                }

            }

            // search out signature in trailer            
            COSDictionary trailer = document.getDocument().getTrailer();
            // A missing trailer, root or AcroForm ends initialization early with no signatures.
            // isInitialized stays false, so saveRevisionToFile returns false for such documents.
            if (trailer == null) {
                logger.error("[initialize] trailer is null.");
                return;
            }
            COSDictionary root = (COSDictionary) trailer.getDictionaryObject(COSName.ROOT);
            if (root == null) {
                logger.error("[initialize] root is null");
                return;
            }
            COSDictionary acroForm = (COSDictionary) root.getDictionaryObject(COSName.ACRO_FORM);
            if (acroForm == null) {
                logger.debug("[initialize] acroform is null");
                return;
            }
            this.padesDssInfo = PadesUtils.retrieveDssInfo(document);
            logger.debug("[initialize] findSignature");
            LinkedList<PadesSignatureInformation> lstSignatures = PadesUtils.retrieveSignatures(document);
            for (PadesSignatureInformation signature : lstSignatures) {
                // Blank signature fields are kept apart from real signatures. Only the latter are
                // counted, verified and indexed by signatureIndex.
                if (signature.isEmpty()) {
                    emptySignaturesFields.add(signature);
                } else {
                    this.signatures.add(signature);
                }
            }

            logger.debug("[initialize] findRevision ");
            // findRevision must run after this.signatures is filled, because it attaches each
            // signature to its revision. checkRevisions in turn needs the revision list.
            findRevision();
            checkRevisions();
            for (PadesSignatureInformation sign : signatures) {
                // Each signature is verified against a freshly opened copy of the whole input,
                // closed right after.
                BufferedInputStream bis = getBufferedInputStream();
                InputHandler inputHandler = DataHandlerBuilder.get().setInputStream(bis).buildInput();
                try {
                    sign.verify(inputHandler);
                } catch (Error ex) {
                    logger.error("Impossibile parsare la firma: " + sign.getName());
                } finally {
                    Util.closeQuietly(bis);
                    Util.closeQuietly(inputHandler);
                }
            }

            Comparator comparator = new CompareByteRangeSignature();
            // After sorting by byte range, later duplicates (by equals) are removed, so each
            // signature appears once and signatureIndex follows byte-range order.
            Collections.sort(this.signatures, comparator);
            for (int index = 0; index < signatures.size(); index++) {
                PadesSignatureInformation element = signatures.get(index);
                while (signatures.indexOf(element) != signatures.lastIndexOf(element)) {
                    signatures.remove(signatures.lastIndexOf(element));
                }
            }
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            close();
            throw new CapiException("Exception parsing PDF: " + e.getMessage(), 50023);
        }

        // Unsigned documents leave isInitialized false and lastSignature null. Accessors that use
        // lastSignature need a signed document.
        if (signatures.isEmpty()) {
            logger.debug("[initialize] pdf is not signed");
            return;
        }

        if (signatures.isEmpty() == false) {
            this.lastSignature = signatures.get(signatures.size() - 1);
        }

        if (lastSignature == null) {
            logger.error("[initialize] pdf is not signed");
            isSigned = false;
            return;
        } else {
            isSigned = true;
        }
        this.isInitialized = true;
    }

    /**
     *
     * @return
     */
    public boolean isInitialized() {
        return this.isInitialized;
    }

    /**
     *
     * @param outPDFFile
     * @return true if success
     * @deprecated Use method saveOriginalPDF(File outPDFFile). <br><br> Return
     * the original PDF content pre-sign. The content is copied from the
     * original PDF, the signature accessory info and revisions are discarded.
     */
    @Deprecated
    public boolean getOriginalPDFbyEOF(File outPDFFile) {
        return saveOriginalPDF(outPDFFile);
    }

    /**
     *
     * @param outPDFFile
     * @return
     */
    public boolean saveOriginalPDF(File outPDFFile) {
        // The first revision is the content before the first signature, so this saves the unsigned
        // original. It throws if no revision was found.
        return saveRevisionToFile(outPDFFile, this.revisions.get(0));
    }

    /**
     *
     * @param outPDFFile
     * @param revision
     * @return
     */
    public boolean saveRevisionToFile(File outPDFFile, RevisionInformation revision) {
        // Works only on an initialized, that is signed, document. An existing output file is
        // deleted first, and the copy stops at the revision's byteRange end.
        if (isInitialized() == false || outPDFFile == null || revision == null) {
            return false;
        }
        if (signatures == null || signatures.isEmpty()) {
            return false;
        }
        if (outPDFFile.exists()) {
            outPDFFile.delete();
        }
        OutputStream outStream = null;
        try {
            if (this.filePDF != null) {
                saveRevisionToFile(this.filePDF, outPDFFile, revision.getByteRange()[1]);
            } else if (this.inputStreamPDF != null && temporaryPDFenv.exists() && temporaryPDFenv.isFile()) {
                saveRevisionToFile(temporaryPDFenv, outPDFFile, revision.getByteRange()[1]);
            } else if (temporaryPDFURL != null) {
                saveToFile(temporaryPDFURL.openStream(), outPDFFile, revision.getByteRange()[1]);
            } else if (temporaryPDFData != null) {
                saveToFile(new ByteArrayInputStream(temporaryPDFData), outPDFFile, revision.getByteRange()[1]);
            } else {
                throw new CapiException("Cannot get PDF Input File or URL", 1003);
            }
            return true;
        } catch (FileNotFoundException ex) {
            return false;
        } catch (IOException ex) {
            return false;
        } catch (CapiException ex) {
            return false;
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ex) {
            }
        }

    }

    /**
     *
     * @return
     */
    BufferedInputStream getBufferedInputStream() {
        /*****  Retrieve original PDF content  *****/
        BufferedInputStream origPdf = null;
        // Reopens the original source on every call, so the caller owns and must close the stream.
        // Null is returned on any failure.
        try {
            if (this.filePDF != null) {
                origPdf = new BufferedInputStream(new FileInputStream(new File(this.filePDF)));
            } else if (this.inputStreamPDF != null && temporaryPDFenv.exists()) {
                origPdf = new BufferedInputStream(new FileInputStream(temporaryPDFenv));
            } else if (temporaryPDFURL != null) {
                origPdf = new BufferedInputStream(temporaryPDFURL.openStream());
            } else if (temporaryPDFData != null) {
                origPdf = new BufferedInputStream(new ByteArrayInputStream(temporaryPDFData));
            } else {
                throw new CapiException("Cannot get PDF Input File or URL", 1003);
            }

            return origPdf;
        } catch (Exception e) {
            logger.debug("Exception getting signed content: " + e.getMessage());
            e.printStackTrace();
            return null;
        }

    }

    /**
     *
     * @param sigName
     * @param sig
     * @return
     */
    private boolean contains(String sigName, Vector<PadesSignatureInformation> sig) {
        if (sigName == null) {
            return false;
        }
        for (int i = 0; i < sig.size(); i++) {
            String currSigName = sig.get(i).getName();
            if (currSigName != null && currSigName.equals(sigName)) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param field
     * @return
     */
    private boolean isSignatureField(COSDictionary field) {

        COSString sigName = (COSString) field.getDictionaryObject(COSName.T);

        if (sigName != null) {
            logger.debug("[initialize][isSignatureField] Signature: " + sigName.getString());
        } else {
            logger.debug("[initialize][isSignatureField] Signature: warning sigName is null");
        }

        COSDictionary valueField = (COSDictionary) field.getDictionaryObject(COSName.V);
        if (valueField != null) {
            COSName subFilter = (COSName) valueField.getDictionaryObject(COSName.getPDFName("SubFilter"));
            // Any /SubFilter value, known or not, counts as a signature. A field without /V or
            // /SubFilter does not.
            if (subFilter != null) {

                if (subFilter.getName().equals("adbe.x509.rsa_sha1")) {
                    logger.debug("[initialize][isSignatureField] subfilter: adbe.x509.rsa_sha1");
                    return true;
                } else if (subFilter.getName().equals("adbe.pkcs7.sha1")) {
                    logger.debug("[initialize][isSignatureField] subfilter: adbe.pkcs7.sha1");
                    return true;
                } else if (subFilter.getName().equals("adbe.pkcs7.detached")) {
                    logger.debug("[initialize][isSignatureField] subfilter: adbe.pkcs7.detached");
                    return true;
                } else if (subFilter.getName().equals("ETSI.CAdES.detached")) {
                    logger.debug("[initialize][isSignatureField] subfilter: ETSI.CAdES.detached");
                    return true;
                } else if (subFilter.getName().equals("ETSI.RFC3161")) {
                    logger.debug("[initialize][isSignatureField] subfilter: ETSI.RFC3161");
                    return true;
                } else {
                    logger.error("[initialize][isSignatureField] unknown subfilter:" + subFilter);
                    return true;
                }
            } else {
                logger.debug("[initialize][isSignatureField] Missing subfilter");
            }
        } else {
            logger.debug("[initialize][isSignatureField] is empty");
        }

        return false;
    }

    /**
     *
     * @param field
     * @return
     */
    private int[] getByteRange(COSDictionary field) {
        PDSignature pdSig = null;
        COSDictionary signatureDictionary = null;
        try {
            COSString sigName = (COSString) field.getDictionaryObject(COSName.T);
            logger.debug("[getByteRange] Signatue Field Name: " + sigName.getString());

            signatureDictionary = (COSDictionary) field.getDictionaryObject(COSName.V);
            pdSig = new PDSignature(signatureDictionary);
            return pdSig.getByteRange();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void saveToFile(InputStream in, File destFileName, int len) throws CapiException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(destFileName);
            // len -1 copies the whole stream. Any other value copies only the first len bytes,
            // which is how a revision prefix ending at its byteRange end is written.
            if (len == -1) {
                Streams.pipeAll(in, out);
            } else {
                byte[] bs = new byte[4096];
                int ret;
                int tot = 0;
                while ((ret = in.read(bs, 0, bs.length)) != -1) {
                    tot += ret;
                    if (len > tot) {
                        out.write(bs, 0, ret);
                    } else {
                        if (len == tot) {
                            out.write(bs, 0, ret);
                        } else {
                            // The read that crosses len is cut short. Example: len 10000 with
                            // 4096-byte reads gives totals 4096, 8192, 12288; diff is 2288, so
                            // 4096 - 2288 = 1808 bytes are written, giving exactly 10000.
                            int diff = tot - len;
                            out.write(bs, 0, ret - diff);
                        }
                        break;
                    }
                }
            }
        } catch (IOException e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("File write error", 4001);
        } finally {
            // Both streams are closed here, including the input the caller passed in.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }

    }

    /**
     *
     * @param srcFileName
     * @param destFileName
     * @param len
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    private void saveRevisionToFile(String srcFileName, File destFileName, int len) throws CapiException {
        FileOutputStream out = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(srcFileName);
            saveToFile(in, destFileName, len);
        } catch (IOException e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("File write error", 4001);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     *
     * @param srcFileName
     * @param destFileName
     * @param len
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    private void saveRevisionToFile(File srcFileName, File destFileName, int len) throws CapiException {
        saveRevisionToFile(srcFileName.getAbsolutePath(), destFileName, len);
    }

    /**
     *
     * @param info
     * @return
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public InputStream getGraphometricRevisionInputStream(GraphometricInfo info) throws CapiException {
        try {
            /*****  Retrieve Revision I/O Streams  *****/
            long[] revByteRangeArray = info.getByte_range();
            logger.debug("[getRevisionInputStream] revByteRangeArray:");
            for (int h = 0; h < revByteRangeArray.length; h++) {
                logger.debug(" " + revByteRangeArray[h]);
            }

            // Save Revision InputStream in a Temporary file
            File pdf_revision_File = TmpFileUtils.createTempFile("pdf_revision", ".tmp");
            logger.debug("[getRevisionInputStream] saving revision to temporary file: " + pdf_revision_File.getAbsolutePath());

            // Tracked in the Revision File Vector so that close() deletes it
            this.revisionsFileVector.add(pdf_revision_File);

            if (this.filePDF != null) {
                saveRevisionToFile(this.filePDF, pdf_revision_File, (int) revByteRangeArray[1]);
            } else if (this.inputStreamPDF != null && temporaryPDFenv.exists() && temporaryPDFenv.isFile()) {
                saveRevisionToFile(temporaryPDFenv, pdf_revision_File, (int) revByteRangeArray[1]);
            } else if (temporaryPDFURL != null) {
                saveToFile(temporaryPDFURL.openStream(), pdf_revision_File, (int) revByteRangeArray[1]);
            } else if (temporaryPDFData != null) {
                saveToFile(new ByteArrayInputStream(temporaryPDFData), pdf_revision_File, (int) revByteRangeArray[1]);
            } else {
                throw new CapiException("Cannot get PDF Input File or URL", 1003);
            }
            // Tracked in the Revision IS Vector so that close() closes it

            FileInputStream fis = new FileInputStream(pdf_revision_File);
            this.revisionsIsVector.add(fis);

            return fis;
        } catch (Exception e) {

            if (bDebug) {
                logger.debug("[getRevisionInputStream] Exception getting revision input stream: " + e.getMessage());
            }
            e.printStackTrace();
            throw new CapiException("Exception getting revision input stream: " + e.getMessage(), 50050);
        }
    }

    /**
     *
     * @param revision
     * @return
     * @throws it.sellatec.ellips.capi.core.CapiException
     * @deprecated
     */
    @Deprecated
    private InputStream getRevisionInputStream(RevisionInformation revision) throws CapiException {
        try {
            /*****  Retrieve Revision I/O Streams  *****/
            // Save Revision InputStream in a Temporary file
            File pdf_revision_File = TmpFileUtils.createTempFile("pdf_revision", ".tmp");
            logger.debug("[getRevisionInputStream] saving revision to temporary file: " + pdf_revision_File.getAbsolutePath());
            // Tracked in the Revision File Vector so that close() deletes it
            this.revisionsFileVector.add(pdf_revision_File);

            if (!saveRevisionToFile(pdf_revision_File, revision)) {
                throw new CapiException("File write error", 4001);
            }

            // Tracked in the Revision IS Vector so that close() closes it
            FileInputStream fis = new FileInputStream(pdf_revision_File);
            this.revisionsIsVector.add(fis);

            return fis;
        } catch (CapiException ex) {
            if (bDebug) {
                logger.debug("[getRevisionInputStream] Exception getting revision input stream: " + ex.getMessage());
                ex.printStackTrace();
            }
            throw new CapiException("Exception getting revision input stream: " + ex.getMessage(), 50050);
        } catch (IOException ex) {
            if (bDebug) {
                logger.debug("[getRevisionInputStream] Exception getting revision input stream: " + ex.getMessage());
                ex.printStackTrace();
            }
            throw new CapiException("Exception getting revision input stream: " + ex.getMessage(), 50050);
        }
    }

    /*****  Retrieving of Certification Level  *****/
    /**
     *
     * @param refArr
     * @return
     */
    private int getCertificationLevel(COSBase refArr) {
        // Walks /Reference for a SigRef dictionary with TransformMethod DocMDP and returns /P from
        // its TransformParams. Names are compared ignoring case, and 0 is returned when nothing
        // matches.
        if (refArr != null && refArr instanceof COSArray) {
            if (bDebug) {
                logger.debug("[getCertificatioLevel] Found Reference");
            }
            for (int j = 0; j < ((COSArray) refArr).size(); j++) {
                COSBase item = ((COSArray) refArr).get(j);
                if (item != null && item instanceof COSDictionary) {
                    if (bDebug) {
                        logger.debug("[getCertificatioLevel] Found item");
                    }
                    COSBase ctype = ((COSDictionary) item).getItem(COSName.getPDFName("Type"));
                    if (ctype != null && ctype instanceof COSName) {
                        if (bDebug) {
                            logger.debug("[getCertificatioLevel] Type " + ((COSName) ctype).getName());
                        }
                        if (((COSName) ctype).getName().compareToIgnoreCase("SigRef") == 0) {
                            COSBase ctr = ((COSDictionary) item).getItem(COSName.getPDFName("TransformMethod"));
                            if (ctr != null && ctr instanceof COSName) {
                                if (bDebug) {
                                    logger.debug("[getCertificatioLevel] TransformMethod " + ((COSName) ctr).getName());
                                }
                                if (((COSName) ctr).getName().compareToIgnoreCase("DocMDP") == 0) {

                                    COSBase transformParams = ((COSDictionary) item).getItem(COSName.getPDFName("TransformParams"));
                                    if (transformParams != null && transformParams instanceof COSDictionary) {
                                        COSBase t = ((COSDictionary) transformParams).getItem(COSName.getPDFName("Type"));
                                        if (t != null && t instanceof COSName) {
                                            if (bDebug) {
                                                logger.debug("[getCertificatioLevel] Type " + ((COSName) t).getName());
                                            }
                                            if (((COSName) t).getName().compareToIgnoreCase("TransformParams") == 0) {
                                                COSBase p = ((COSDictionary) transformParams).getItem(COSName.getPDFName("P"));
                                                if (p != null && p instanceof COSInteger) {
                                                    if (bDebug) {
                                                        logger.debug("[getCertificatioLevel] P " + ((COSInteger) p).intValue());
                                                    }
                                                    return ((COSInteger) p).intValue();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return NOT_CERTIFIED;
    }

    @Deprecated
    public boolean hasPreviousSignatureRevisions() throws CapiException {
        if (this.lastSignature == null) {
            return false;
        }
        RevisionInformation rev_info = this.lastSignature.getRevision().getPreviusRevision();
        while (rev_info != null) {
            if (rev_info.getSignatures().size() > 0) {
                return true;
            }
            rev_info = rev_info.getPreviusRevision();
        }
        return false;
    }

    /**
     *
     * @return
     * @throws it.sellatec.ellips.capi.core.CapiException
     * @deprecated
     */
    @Deprecated
    public int getCertificationLevel() throws CapiException {
        if (this.signatures.size() == 0) {
            return CERTIFICATION_UNKNOWN;
        }
        // Returns the level of the last signature in byte-range order, or CERTIFICATION_UNKNOWN
        // when there is none.
        return this.signatures.get(this.signatures.size() - 1).getCertificationLevel();
    }

    /**
     *
     * @param signatureIndex Signature Index
     * @return
     * @throws CapiException
     */
    public int getCertificationLevel(int signatureIndex) throws CapiException {
        // An out-of-range index yields CERTIFICATION_UNKNOWN rather than an exception.
        if (signatureIndex < 0 || signatureIndex >= this.signatures.size()) {
            return CERTIFICATION_UNKNOWN;
        }

        return this.signatures.get(signatureIndex).getCertificationLevel();
    }

    /**
     * Return an array with the previous signature revisions. The array has the
     * same order of the getPreviousSignatureRevisionNames() method.
     *
     * @return an array filled with InputStream or <b>null</b> if pdf is not
     * signed or if the current signature is the first or only signature.
     * @throws it.sellatec.ellips.capi.core.CapiException
     * @deprecated
     */
    @Deprecated
    public InputStream[] getPreviousSignatureRevisions() throws CapiException {

        checkClosed();

        if (!hasPreviousSignatureRevisions()) {
            return null;
        }

        Vector<InputStream> isVector = new Vector<InputStream>();
        if (lastSignature != null && lastSignature.getRevision().getPreviusRevision() != null) {
            InputStream is = getRevisionInputStream(lastSignature.getRevision().getPreviusRevision());
            if (is != null) {
                isVector.add(is);
            }
        }

        InputStream[] arr = new InputStream[isVector.size()];
        for (int i = 0; i < isVector.size(); i++) {
            arr[i] = isVector.elementAt(i);
        }

        return arr;
    }

    /**
     * Return an InputStream with the revision of the given signature.
     *
     * @param signame name of one the signatures present in the pdf
     * @return the InputStream of the revision of the given signature, or
     * <b>null</b> if it is the last signature or it is not found.
     * @throws it.sellatec.ellips.capi.core.CapiException
     * @deprecated
     */
    @Deprecated
    public InputStream getPreviousSignatureRevision(String signame) throws CapiException {
        checkClosed();
        if (hasPreviousSignatureRevisions() == false || lastSignature.getName().equals(signame)) {
            return null;
        }

        // Searches from the second-last signature backwards. The last signature has no previous
        // revision to return.
        for (int i = signatures.size() - 2; i >= 0; i--) {
            String name = signatures.get(i).getName();
            if (name.equals(signame) && signatures.get(i).getRevision() != null) {
                InputStream is = getRevisionInputStream(signatures.get(i).getRevision());
                if (is != null) {
                    return is;
                }
            }
        }

        return null;
    }

    /**
     * Retrieves the names of the empty signature fields present on this pdf
     * document.
     *
     * @return array containing names of the empty signature fields.
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public String[] getBlankSignatureNames() throws CapiException {
        checkClosed();

        String[] list = new String[emptySignaturesFields.size()];

        for (int i = 0; i < emptySignaturesFields.size(); i++) {
            PDSignatureField sig = emptySignaturesFields.get(i).getSignature_field();
            COSString currSigName = (COSString) sig.getCOSObject().getDictionaryObject(COSName.T);
            // A blank field without /T is listed as an empty string.
            String tmp = "";
            if (currSigName != null && currSigName.getString() != null) {
                tmp = currSigName.getString();
            }
            list[i] = tmp;
        }
        return list;
    }

    /**
     * Return an String array with the names of the previous signatures.
     *
     * @return a String array with the other signatures names, or <b>null</b>
     * if there are no previous signature revisions.
     *
     * @throws it.sellatec.ellips.capi.core.CapiException
     * @deprecated
     */
    @Deprecated
    public String[] getPreviousSignatureRevisionNames() throws CapiException {
        checkClosed();
        if (hasPreviousSignatureRevisions() == false) {
            return null;
        }

        Vector<String> names = new Vector<String>();

        for (int i = signatures.size() - 2; i >= 0; i--) {
            String name = signatures.get(i).getName();
            if (name != null && name != lastSignature.getName()) {
                names.add(name);
            }
        }

        String[] list = new String[names.size()];
        for (int i = 0; i < names.size(); i++) {
            list[i] = names.elementAt(i);
        }

        return list;
    }

    /**
     * Set digest algorithm to be used.
     *
     * @param digestAlg SHA1 or SHA256
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public void setDigestAlg(String digestAlg) throws CapiException {
        if (bDebug) {
            logger.debug("[setDigestAlg] Setting digest algorithm ...");
        }
        if (digestAlg == null) {
            throw new CapiException("Null data", 1001);
        }
        if (digestAlg.compareToIgnoreCase(SHA1) == 0) {
            if (bDebug) {
                logger.debug("[setDigestAlg] set SHA1 digest");
            }
            msgDigestToBeUsed = SHA1;
        } else if (digestAlg.compareToIgnoreCase(SHA256) == 0) {
            if (bDebug) {
                logger.debug("[setDigestAlg] set SHA256 digest ");
            }
            msgDigestToBeUsed = SHA256;
        } else {
            throw new CapiException("Invalid digest algorithm", 1002);
        }
    }

    /**
     * Add time stamp token to each signature.
     *
     * @param TSAserver rfc3161 time stamp server url
     * @param hashAlgorithm hash algorithm (MD5, SHA-1 or SHA-256)
     * @param policy OID of the desired policy for the timestamp token
     * @param certReq set to true to request the time stamp service to provide a
     * certificate.
     * @param https instance of HttpsClient to be used during http connection.
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public void setSignatureTimeStampParams(String TSAserver, String hashAlgorithm, String policy, boolean certReq, HttpsClient https) throws CapiException {
        if (TSAserver == null || hashAlgorithm == null || https == null) {
            throw new CapiException("Null data", 1001);
        }
        // The hash name is checked ignoring case but stored exactly as passed.
        if (hashAlgorithm.compareToIgnoreCase("SHA-1") == 0) {
            ;
        } else if (hashAlgorithm.compareToIgnoreCase("SHA-256") == 0) {
            ;
        } else if (hashAlgorithm.compareToIgnoreCase("MD5") == 0) {
            ;
        } else {
            throw new CapiException("Invalid hash Algorithm", 1002);
        }
        this.TSA = TSAserver;
        this.TSAhashAlgorithm = hashAlgorithm;
        this.TSApolicy = policy;
        this.TSAcertReq = certReq;
        this.TSAhttps = https;
        if (bDebug) {
            logger.debug("[setSignatureTimeStampParams] done.");
        }
    }

    /**
     * Add time stamp token to all signer info.
     *
     * @param TSAserver rfc3161 time stamp server url
     * @param hashAlgorithm hash algorithm (MD5, SHA-1 or SHA-256)
     * @param policy OID of the desired policy for the timestamp token
     * @param certReq set to true to request the time stamp service to provide a
     * certificate.
     * @param basicAuthUser user name to be used if http basic authentication is
     * required.
     * @param basicAuthPassword password to be used if http basic authentication
     * is required
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public void setSignatureTimeStampParams(String TSAserver, String hashAlgorithm, String policy, boolean certReq, String basicAuthUser, String basicAuthPassword) throws CapiException {
        if (TSAserver == null || hashAlgorithm == null) {
            throw new CapiException("Null data", 1001);
        }
        if (hashAlgorithm.compareToIgnoreCase("SHA-1") == 0) {
            ;
        } else if (hashAlgorithm.compareToIgnoreCase("SHA-256") == 0) {
            ;
        } else if (hashAlgorithm.compareToIgnoreCase("MD5") == 0) {
            ;
        } else {
            throw new CapiException("Invalid hash Algorithm", 1002);
        }
        this.TSA = TSAserver;
        this.TSAhashAlgorithm = hashAlgorithm;
        this.TSApolicy = policy;
        this.TSAcertReq = certReq;
        this.TSABasicAuthUser = basicAuthUser;
        this.TSABasicAuthPassword = basicAuthPassword;
        if (bDebug) {
            logger.debug("[setSignatureTimeStampParams] done.");
        }
    }

    /**
     *
     * @param hashAlgorithm
     * @param policy
     * @param certReq
     * @param client
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public void setSignatureTimeStampParams(String hashAlgorithm, String policy, boolean certReq, DTSClient client) throws CapiException {
        if (client == null) {
            throw new CapiException("Null DTSClient", 1001);
        }
        this.TSAhashAlgorithm = hashAlgorithm;
        this.TSApolicy = policy;
        this.TSAcertReq = certReq;
        this.TSAClient = client;
        // Marker value: it does not start with "http", so sign() routes to the DTSClient.
        this.TSA = "TSCLIENT";
        if (bDebug) {
            logger.debug("[setSignatureTimeStampParams DTSClient] done.");
        }
    }

    public void addVisualRenderedCertificationSignature(String alias, String visibleLabel, int fontSize, OutputStream pdfout, int permissions) throws CapiException {
        verifyAndSetCertificationPermission(permissions);
        addVisualRenderedSignatureRevision(alias, visibleLabel, fontSize, pdfout);
    }

    /**
     * Add signature revision to the pdf
     *
     * @param alias alias of the signer certificate + key in the PKI token
     * @param pdfout pdf outputstream where the signed pdf will be saved.
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public void addVisualRenderedSignatureRevision(String alias, String visibleLabel, int fontSize, OutputStream pdfout) throws CapiException {
        String in = null;
        URL inURL = null;
        Object objAppearance = null;

        try {

            if (filePDF != null) {
                in = filePDF;
            } else if (temporaryPDFenv != null && temporaryPDFenv.exists()) {
                in = temporaryPDFenv.getAbsolutePath();
            } else if (temporaryPDFURL != null) {
                inURL = temporaryPDFURL;
            } else if (temporaryPDFData != null) {
                File tmpFile = TmpFileUtils.createTempFile("PDFenv", null);
                temporaryPDFenv = tmpFile;
                FileOutputStream out = new FileOutputStream(tmpFile);
                try {
                    out.write(temporaryPDFData, 0, temporaryPDFData.length);
                } finally {
                    out.close();
                }
                if (bDebug) {
                    logger.debug("bytearray saved in: " + tmpFile.getAbsolutePath());
                }
                in = temporaryPDFenv.getAbsolutePath();
            } else {
                throw new CapiException("Cannot get PDF Input File or URL", 1003);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new CapiException("Exception " + e.getMessage(), 1003);
        }

        try {
            Class pdfClass;
            Object objInstance;
            Method myMethod;
            ClassLoader classLoader = SignedPDF.class.getClassLoader();

            // The viewer and appearance classes are loaded by name from this class's loader. Their
            // absence is reported as 1003.
            pdfClass = classLoader.loadClass("arubasign.pdf.PDFViewer");
            objInstance = pdfClass.newInstance();

            classLoader.loadClass("arubasign.pdf.PDFSignApparence");
            if (bDebug) {
                logger.debug("arubasign.pdf.PDFSignApparence loaded");
            }
            if (in != null) {
                if (bDebug) {
                    logger.debug("call setLan...");
                }
                myMethod = pdfClass.getMethod("setLan", String.class);
                objAppearance = myMethod.invoke(objInstance, language);
                if (defaultStamp != null) {

                    if (bDebug) {
                        logger.debug("call defaultStamp...");
                    }
                    myMethod = pdfClass.getMethod("setDefaultStamp", String.class);
                    objAppearance = myMethod.invoke(objInstance, defaultStamp);
                }
                if (lastCustomStamp != null) {
                    if (bDebug) {
                        logger.debug("call lastCustomStamp...");
                    }
                    myMethod = pdfClass.getMethod("setLastCustomStamp", String.class);
                    objAppearance = myMethod.invoke(objInstance, lastCustomStamp);
                }
                if (bDebug) {
                    logger.debug("call checkApparence...");
                }
                myMethod = pdfClass.getMethod("checkApparence", String.class, String.class, String.class);
                objAppearance = myMethod.invoke(objInstance, in, reason, location);
            } else if (inURL != null) {
                myMethod = pdfClass.getMethod("checkApparence", URL.class, String.class, String.class);
                objAppearance = myMethod.invoke(objInstance, inURL, reason, location);
            } else {
                throw new CapiException("No PDF Input File or URL", 1003);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new CapiException("ClassNotFoundException: arubasign.pdf.PDFViewer", 1003);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CapiException("Exception: " + e.getMessage(), 1003);
        }

        // A null appearance from the viewer means an invisible signature without a field name.
        if (objAppearance != null) {
            try {
                if (bDebug) {
                    logger.debug("objAppearance is not null");
                }
                Method pageField = objAppearance.getClass().getMethod("getPage");
                Integer pageValue = (Integer) pageField.invoke(objAppearance);
                if (bDebug) {
                    logger.debug("page= " + pageValue.intValue());
                }
                Method reasonField = objAppearance.getClass().getMethod("getReason");
                String reasonValue = (String) reasonField.invoke(objAppearance);
                if (bDebug) {
                    logger.debug("reason= " + reasonValue);
                }
                Method locationField = objAppearance.getClass().getMethod("getLocation");
                String locationValue = (String) locationField.invoke(objAppearance);
                if (bDebug) {
                    logger.debug("location= " + locationValue);
                }
                setSignatureReason(reasonValue);
                setSignatureLocation(locationValue);

                Method imageField = objAppearance.getClass().getMethod("getImage");
                BufferedImage imageValue = (BufferedImage) imageField.invoke(objAppearance);
                Method customImagePathFiels = objAppearance.getClass().getMethod("getCustomImagePath");
                String customImagePath = (String) customImagePathFiels.invoke(objAppearance);
                if (bDebug) {
                    logger.debug("customImagePath= " + customImagePath);
                }
                // A custom image chosen in the viewer becomes the static last custom stamp, shared
                // by every instance.
                if (customImagePath != null) {
                    lastCustomStamp = customImagePath;
                }
                Method leftxField = objAppearance.getClass().getMethod("getLeftx");
                Integer leftxValue = (Integer) leftxField.invoke(objAppearance);
                if (bDebug) {
                    logger.debug("leftx= " + leftxValue.intValue());
                }
                Method leftyField = objAppearance.getClass().getMethod("getLefty");
                Integer leftyValue = (Integer) leftyField.invoke(objAppearance);
                if (bDebug) {
                    logger.debug("lefty= " + leftyValue.intValue());
                }
                Method rightxField = objAppearance.getClass().getMethod("getRightx");
                Integer rightxValue = (Integer) rightxField.invoke(objAppearance);
                if (bDebug) {
                    logger.debug("rightx= " + rightxValue.intValue());
                }
                Method rightyField = objAppearance.getClass().getMethod("getRighty");
                Integer rightyValue = (Integer) rightyField.invoke(objAppearance);
                if (bDebug) {
                    logger.debug("righty= " + rightyValue.intValue());
                }

                // intValue keeps only the low 32 bits of the millisecond clock, so the id suffix
                // can be negative. Two calls in the same millisecond give the same name.
                String id = "Signature_" + new Long(System.currentTimeMillis()).intValue();

                // The viewer reports corners. posY is the top edge (righty), width is rightx -
                // leftx and height is righty - lefty.
                addSignatureRevision(alias, pdfout, id, pageValue.intValue(), leftxValue.intValue(), rightyValue.intValue(),
                        (rightxValue.intValue() - leftxValue.intValue()), (rightyValue.intValue() - leftyValue.intValue()),
                        imageValue, visibleLabel, fontSize);
                if (bDebug) {
                    logger.debug("visible signature added.");
                }
            } catch (CapiException e) {
                e.printStackTrace();
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                throw new CapiException("Exception: " + e.getMessage(), 1003);
            }
        } else {
            if (bDebug) {
                logger.debug("objAppearance is null");
            }
            addSignatureRevision(alias, pdfout, null);
            if (bDebug) {
                logger.debug("invisible signature added.");
            }
        }

    }

    /**
     * Add signature revision to the pdf
     *
     * @param alias alias of the signer certificate + key in the PKI token
     * @param pdfout pdf outputstream where the signed pdf will be saved.
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public void addSignatureRevision(String alias, OutputStream pdfout) throws CapiException {
        addSignatureRevision(alias, pdfout, null);
    }

    /**
     * Add signature revision to the pdf
     *
     * @param alias alias of the signer certificate + key in the PKI token
     * @param pdfout pdf outputstream where the signed pdf will be saved.
     * @param fieldName name of the field that need to be filled.
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public void addSignatureRevision(String alias, OutputStream pdfout, String fieldName) throws CapiException {
        addSignatureRevision(false, alias, pdfout, fieldName, 0, 0, 0, 0, 0, null, null, 0);
    }

    /**
     * Add signature revision to the pdf
     *
     * @param alias alias of the signer certificate + key in the PKI token
     * @param pdfout pdf outputstream where the signed pdf will be saved.
     * @param fieldName name of the new signature field.
     * @param page page which contains the new signature appearance
     * @param posX x position of the signature appearance
     * @param posY y position of the signature appearance
     * @param width width of the signature appearance
     * @param height height of the signature appearance
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public void addSignatureRevision(String alias, OutputStream pdfout, String fieldName, int page, float posX, float posY, float width, float height) throws CapiException {
        addSignatureRevision(true, alias, pdfout, fieldName, page, posX, posY, width, height, null, null, 0);
    }

    /**
     * Add signature revision to the pdf
     *
     * @param alias alias of the signer certificate + key in the PKI token
     * @param pdfout pdf outputstream where the signed pdf will be saved.
     * @param fieldName name of the new signature field.
     * @param page page which contains the new signature appearance
     * @param posX x position of the signature appearance
     * @param posY y position of the signature appearance
     * @param width width of the signature appearance
     * @param height height of the signature appearance
     * @param image BufferedImage to be used as signature appearance. <b>null</b>
     * if you want a Visible Signature without image.
     * @param visibleLabel <b>text</b> to be added to signature appearance
     * @param fontSize Font sixe of the text to be added to signature appearance.
     *
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public void addSignatureRevision(String alias, OutputStream pdfout, String fieldName, int page, float posX, float posY, float width, float height, BufferedImage image, String visibleLabel, int fontSize) throws CapiException {
        addSignatureRevision(true, alias, pdfout, fieldName, page, posX, posY, width, height, image, visibleLabel, fontSize);
    }

    /**
     *
     * @param tk
     * @param newVisible
     * @param alias
     * @param pdfout
     * @param fieldName
     * @param page
     * @param posX
     * @param posY
     * @param width
     * @param height
     * @param imageValue
     * @param visibleLabel
     * @param fontSize
     * @throws CapiException
     */
    public void addSignatureRevision(TokenSpi tk, boolean newVisible, String alias, OutputStream pdfout, String fieldName, int page,
            float posX, float posY, float width, float height, BufferedImage imageValue, String visibleLabel, int fontSize) throws CapiException {
        CapiPDFApparence app = null;
        if (newVisible) {
            app = new CapiPDFApparence();
            app.setPage(page);
            app.setImage(imageValue);
            app.setPosX(posX);
            app.setPosY(posY);
            app.setWidth(width);
            app.setHeight(height);
            app.setFontSize(fontSize);
            app.setVisibleLabel(visibleLabel);
        }
        addSignatureRevision(tk, alias, pdfout, fieldName, app, null);
    }

    /**
     *
     * @param tk
     * @param alias
     * @param pdfout
     * @param fieldName
     * @param app
     * @param info
     * @throws CapiException
     */
    public void addSignatureRevision(TokenSpi tk, String alias, OutputStream pdfout, String fieldName, CapiPDFApparence app, AdditionalDictionaryInfo info) throws CapiException {

        // Cleared only by a successful sign() callback. addSignatureRevision checks it after the
        // incremental save to detect that the signature was never computed.
        this.signature_to_be_performed = true;
        // NeedAppearances is removed only when the document has no signature yet or a visible
        // appearance is drawn. An already signed document signed invisibly keeps the flag.
        if ((this.signatures != null && this.signatures.size() == 0) || app != null) {
            if (this.document.getDocumentCatalog().getAcroForm() != null && this.document.getDocumentCatalog().getAcroForm().getNeedAppearances() == true) {
                this.document.getDocumentCatalog().getAcroForm().getCOSObject().removeItem(COSName.NEED_APPEARANCES);
            }
        }

        PrivateKey privKey = null;
        Certificate x509 = null;
        String name = null;
        String organization = null;
        String title = null;

        try {
            this.setInternalTokenSpi(tk);
            if (bDebug) {
                logger.debug("[addSigner] getting credential from token...");
            }
            // The token lookup by alias fills the certificate, key and the upper-cased name and
            // organization shown in the appearance. Any failure other than a CapiException is
            // reported as 50050.
            x509 = new Certificate(tk.getCert(alias).getBytes());
            this.addSignatureCertificate(Util.getBytes(tk.getCert(alias)));
            if (bDebug) {
                logger.debug("...cert ok");
            }
            privKey = tk.getPrivateKey(alias);
            if (bDebug) {
                logger.debug("[addSigner] getting credential from token ok");
            }

            name = x509.getName();
            if (name != null) {
                name = name.toUpperCase();
            }

            String[] organizations = x509.getSubjectDNAttribute("organization");
            if (organizations != null && organizations.length > 0) {
                organization = organizations[0].toUpperCase();
            }

            String[] titles = x509.getSubjectDNAttribute("title");
            if (titles != null && titles.length > 0) {
                title = titles[0];
            }

        } catch (CapiException e) {
            logger.debug(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Internal error", 50050);
        }
        setAlias(alias);
        logger.debug("Adding signer...");

        BufferedOutputStream fos = null;
        File pdf_signed = null;
        try {
            // If the temporary file cannot be created, the error is only logged. fos stays null
            // and the save further down fails.
            pdf_signed = TmpFileUtils.createTempFile("pdf_signed", ".tmp");
            fos = new BufferedOutputStream(new FileOutputStream(pdf_signed));

        } catch (IOException e) {
            logger.debug(e.getMessage(), e);
        }
        PDSignature signature = new PDSignature();
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        // subfilter for basic and PAdES Part 2 signatures
        signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
        signature.setName(x509.getName());

        if (this.reason != null) {
            signature.setReason(this.reason);
        }
        if (this.location != null) {
            signature.setLocation(this.location);
        }

        if (this.profile == PADES_BES) {
            signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
        }

        if (this.signDate != null) {
            signature.setSignDate(this.signDate);
        } else {
            signature.setSignDate(Calendar.getInstance());
        }
        if (info != null) {
            if (info instanceof GraphometricInfo) {
                // Graphometric and FEA data are bound to the input as it was loaded: range {0,
                // documentSize}. Example: a 250000-byte input gives {0, 250000}.
                long[] byte_range = new long[2];
                byte_range[0] = 0;
                byte_range[1] = documentSize;
                COSDictionary graph = info.getDictionary(byte_range);
                signature.getCOSObject().setItem("biometric_data", graph);
            } else if (info instanceof AutenticaBinding) {
                signature.getCOSObject().setItem("binding_dictionary", info.getDictionary());
            } else if (info instanceof FeaInfo) {
                long[] byte_range = new long[2];
                byte_range[0] = 0;
                byte_range[1] = documentSize;
                COSDictionary feaInfo = info.getDictionary(byte_range);
                signature.getCOSObject().setItem("fea_dictionary", feaInfo);
            } else {
                // Any other info type copies its dictionary entries straight into the signature
                // dictionary, overwriting keys with the same name.
                for (COSName cname : info.getDictionary().keySet()) {
                    COSBase item = info.getDictionary().getItem(cname);
                    signature.getCOSObject().setItem(cname, item);
                }
            }
        }

        // A certification signature carries a DocMDP reference whose /P is the permission level 1
        // to 3. Level 0 yields an ordinary signature with no reference.
        if (this.assignedCertificationLevel != 0) {
            // DocMDP reference carrying the certification permissions
            COSDictionary sigRefDic = new COSDictionary();
            sigRefDic.setItem(COSName.getPDFName("Type"), COSName.getPDFName("SigRef"));
            sigRefDic.setItem(COSName.getPDFName("TransformMethod"), COSName.getPDFName("DocMDP"));
            COSDictionary transformParams = new COSDictionary();
            transformParams.setItem(COSName.getPDFName("Type"), COSName.getPDFName("TransformParams"));
            transformParams.setItem(COSName.getPDFName("V"), COSName.getPDFName("1.2"));
            transformParams.setInt("P", assignedCertificationLevel);
            transformParams.setDirect(true);
            sigRefDic.setItem(COSName.getPDFName("TransformParams"), transformParams);
            sigRefDic.setDirect(true);
            COSArray refArr = new COSArray();
            refArr.add(sigRefDic);
            refArr.setDirect(true);
            signature.getCOSObject().setItem(COSName.getPDFName("Reference"), refArr);
        }

        if (app != null) {
            //Aggiornamento dell'aparenza
            app.setName(name);
            app.setOrganization(organization);
            app.setTitle(title);
            app.setFieldName(fieldName);
            app.setPDFASignature(bPDFA_signature);
            app.setGray(bGray_apparance);
            app.setSigningTimeCal(signDate);
            app.setLocation(location);
            app.setReason(reason);
            app.setPdDocument(this.document);
        } else if (fieldName != null) {
            PDSignatureField emptyPDsig = null;
            for (int i = 0; i < emptySignaturesFields.size(); i++) {
                emptyPDsig = emptySignaturesFields.get(i).getSignature_field();
                COSString currSigName = (COSString) emptyPDsig.getCOSObject().getDictionaryObject(COSName.T);
                String tmp = "";
                if (currSigName != null && currSigName.getString() != null) {
                    tmp = currSigName.getString();
                }
                if (fieldName.equalsIgnoreCase(tmp)) {
                    if (bDebug) {
                        logger.debug("[addSigner] found emptySignatureFields to fill ");
                    }
                    try {
                        emptyPDsig.getCOSObject().setNeedToBeUpdated(true);
                        if (emptyPDsig.getWidgets().size() > 0) {
                            if (emptyPDsig.getWidgets().get(0).getRectangle() != null) {
                                // A widget with a zero-size rectangle is filled without an
                                // appearance. Otherwise an appearance is built from the widget
                                // rectangle.
                                if (emptyPDsig.getWidgets().get(0).getRectangle().getWidth() == 0 && emptyPDsig.getWidgets().get(0).getRectangle().getHeight() == 0) {
                                    emptyPDsig.setValue(signature);
                                } else {
                                    emptyPDsig.getCOSObject().setItem(COSName.V, signature);
                                    app = new CapiPDFApparence();
                                    app.setPosX(emptyPDsig.getWidgets().get(0).getRectangle().getLowerLeftX());
                                    // The appearance is anchored at the rectangle's upper-right Y,
                                    // matching the top-edge posY convention.
                                    app.setPosY(emptyPDsig.getWidgets().get(0).getRectangle().getUpperRightY());
                                    app.setWidth(emptyPDsig.getWidgets().get(0).getRectangle().getWidth());
                                    app.setHeight(emptyPDsig.getWidgets().get(0).getRectangle().getHeight());
                                    // CapiPDFApparence pages are 1-based, so the 0-based page
                                    // index is shifted by one.
                                    app.setPage(PadesUtils.widgetPageIndex(document, emptyPDsig.getWidgets().get(0)) + 1);
                                    app.setVisibleLabel(String.format("Signed by %s", name));
                                    app.setScaleFont(true);
                                    app.setPDFASignature(bPDFA_signature);
                                    app.setGray(bGray_apparance);
                                    app.setSigningTimeCal(signDate);
                                    app.setLocation(location);
                                    app.setReason(reason);
                                    app.setPdDocument(this.document);
                                }
                            } else {
                                emptyPDsig.setValue(signature);
                            }
                        } else {
                            emptyPDsig.setValue(signature);
                        }
                    } catch (IOException ex) {
                        logger.debug(ex.getMessage(), ex);
                    }
                    break;
                }
            }
        }

        PDVisibleSigProperties signatureProperties = PadesUtils.getPDVisibleSigProperties(app);
        SignatureOptions options = null;
        try {
            if (signatureProperties != null && signatureProperties.isVisualSignEnabled()) {
                logger.debug("Adding visible Signature ....");
                options = new SignatureOptions();
                options.setVisualSignature(signatureProperties);
                //Considerato che visibleSignatureOption inizia da 0
                options.setPage(app.getPage() - 1);
                document.addSignature(signature, this, options);
            } else {
                logger.debug("Adding invisible Signature ....");
                document.addSignature(signature, this);
            }

            long start = System.currentTimeMillis();
            logger.debug("[saveIncremental] saving document...");
            // An incremental save writes only objects marked as updated. The fields array is
            // flagged so that a newly added field is reachable in the saved revision.
            COSArray fieldArray = (COSArray) document.getDocumentCatalog().getAcroForm().getCOSObject().getDictionaryObject(COSName.FIELDS);
            fieldArray.setNeedToBeUpdated(true);
            document.saveIncremental(fos);
            logger.debug("[saveIncremental] document saved in " + (System.currentTimeMillis() - start) + " ms");

            // sign() is the only place that clears this flag, and PDFBox calls it while
            // saveIncremental runs. If the flag is still set here, no signature bytes were
            // produced, so the call fails with 50001 and the catch below deletes the partial
            // output file.
            if (this.signature_to_be_performed) {
                throw new CapiException("Firma PDF non Eseguita", 50001);
            }
        } catch (CapiException e) {
            discardSignedFile(fos, pdf_signed, options);
            throw e;
        } catch (IOException e) {
            // sign() can only throw IOException, so a CapiException raised while building the
            // envelope arrives wrapped as the cause. It is unwrapped here so the caller sees the
            // original code, for example a timestamp failure.
            if (e.getCause() != null && e.getCause() instanceof CapiException) {
                discardSignedFile(fos, pdf_signed, options);
                throw (CapiException) e.getCause();
            } else {
                logger.error(e.getMessage(), e);
                discardSignedFile(fos, pdf_signed, options);
                throw new CapiException("Internal error", 50050);
            }

        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            discardSignedFile(fos, pdf_signed, options);
            throw new CapiException("Internal error", 50050);

        } finally {
            IOUtils.closeQuietly(fos);
        }
        InputStream fis = null;
        try {
            // The signed PDF is written to a temporary file and copied to pdfout only after the
            // incremental save succeeded. A failed signature therefore writes nothing to pdfout.
            fis = new FileInputStream(pdf_signed);
            Streams.pipeAll(fis, pdfout);
        } catch (FileNotFoundException e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Internal error", 50050);
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Internal error", 50050);
        } finally {
            IOUtils.closeQuietly(fis);
            try {
                if (pdf_signed != null && pdf_signed.exists()) {
                    pdf_signed.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The instance is always closed after a signing attempt, whether it succeeded or
                // not. Later calls fail in checkClosed, and the signed result has to be reread
                // from pdfout.
                this.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Util.closeQuietly(options);

        }

        logger.debug("PDF Signature done");
    }

    /**
     * Add signature revision to the pdf
     *
     * @param newVisible
     * @param alias alias of the signer certificate + key in the PKI token
     * @param pdfout pdf outputstream where the signed pdf will be saved.
     * @param fieldName name of the new signature field.
     * @param page page which contains the new signature appearance
     * @param posX x position of the signature appearance
     * @param posY y position of the signature appearance
     * @param width width of the signature appearance
     * @param height height of the signature appearance
     * @param imageValue BufferedImage to be used as signature appearance. <b>null</b>
     * if you want a Visible Signature without image.
     * @param visibleLabel <b>text</b> to be added to signature appearance
     * @param fontSize Font sixe of the text to be added to signature appearance.
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public void addSignatureRevision(boolean newVisible, String alias, OutputStream pdfout,
            String fieldName, int page, float posX, float posY, float width, float height,
            BufferedImage imageValue, String visibleLabel, int fontSize) throws CapiException {

        // A visible signature needs a field name; the invisible path accepts null.
        if (newVisible && fieldName == null) {
            throw new CapiException("Null fieldName", 1001);
        }
        checkClosed();

        // A document whose last signature has level CERTIFIED_NO_CHANGES_ALLOWED refuses any new
        // signature with 50026.
        if (lastSignature == null || lastSignature.getCertificationLevel() != CERTIFIED_NO_CHANGES_ALLOWED) {
            TokenSpi tk = ProvUtils.retrieveTokenByAlias(alias);
            addSignatureRevision(tk, newVisible, alias, pdfout, fieldName, page, posX, posY, width, height, imageValue, visibleLabel, fontSize);
        } else {
            if (bDebug) {
                logger.debug("Document certified and no changes allowed");
            }
            throw new CapiException("Document is certified and no changes are allowed.", 50026);
        }
    }

    /**
     *
     * @param fields
     * @param sigObject
     * @return
     */
    private PDSignatureField findSignatureField(List<PDField> fields, PDSignature sigObject) {
        PDSignatureField signatureField = null;

        for (PDField pdField : fields) {

            if (pdField instanceof PDSignatureField) {
                PDSignature signature = ((PDSignatureField) pdField).getSignature();
                if (signature == null) {
                    continue;
                }
                // Matched by identity of the underlying dictionary. If several fields match, the
                // last one wins.
                if (signature.getCOSObject().equals(sigObject.getCOSObject())) {
                    signatureField = ((PDSignatureField) pdField);
                }
            }
        }
        return signatureField;
    }

    /**
     *
     * @return
     * @deprecated
     */
    @Deprecated
    public GraphometricInfo getGraphometricInfo() {
        if (lastSignature != null) {
            return lastSignature.getGraphometricInfo();

        }
        return null;

    }

    /**
     *
     * @param signatureIndex
     * @return
     */
    public GraphometricInfo getGraphometricInfo(int signatureIndex) {
        return this.signatures.get(signatureIndex).getGraphometricInfo();

    }

    /**
     *
     * @param tstByteArray
     * @return
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    private Attribute getTSUnsignedAttribute(byte[] tstByteArray) throws CapiException {
        try {
            ASN1InputStream extIn = new ASN1InputStream(new ByteArrayInputStream(tstByteArray));
            ContentInfo ci = ContentInfo.getInstance(extIn.readObject());
            return new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ci));
        } catch (Exception x) {
            logger.debug(x.getMessage(), x);
            throw new CapiException("Error adding signature Time Stamp Token", 50040);
        }
    }

    /**
     *
     * @param e
     */
    private void setTimeStampTokenExc(CapiException e) {
        this.timeStampTokenExc = e;
    }

    /* (non-Javadoc)
     * @see org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface#sign(java.io.InputStream)
     */
    public byte[] sign(InputStream content) throws IOException {
        StreamSignedEnvelope sse = null;
        ByteArrayOutputStream baos = null;

        try {
            // The signing time attribute is omitted for PADES_BES. The /M entry set in the
            // signature dictionary still records the date.
            sse = new StreamSignedEnvelope(2);

            baos = new ByteArrayOutputStream();
            // A TSA URL starting with "http" (any case) uses the HttpsClient when one was given,
            // otherwise basic auth. Any other value, such as "TSCLIENT", uses the DTSClient if
            // set.
            if (this.TSA != null) {
                if (this.TSA.toLowerCase().startsWith("http")) {
                    if (this.TSAhttps != null) {
                        sse.setSignatureTimeStampParams(this.TSA, this.TSAhashAlgorithm, this.TSApolicy, this.TSAcertReq, this.TSAhttps);
                    } else {
                        sse.setSignatureTimeStampParams(this.TSA, this.TSAhashAlgorithm, this.TSApolicy, this.TSAcertReq, this.TSABasicAuthUser, this.TSABasicAuthPassword);
                    }
                } else {
                    if (this.TSAClient != null) {
                        sse.setSignatureTimeStampParams(this.TSAhashAlgorithm, this.TSApolicy, this.TSAcertReq, this.TSAClient);
                    }
                }
            }
            Date s_time = (this.signDate != null) ? this.signDate.getTime() : null;
            if (profile == PADES_BES) {
                sse.includeSigningTime(false);
            }

            sse.addSigner(this.internal_tk, getAlias(), s_time, content);
            sse.getEncoded(null, baos);

            // Clearing this flag tells addSignatureRevision that the envelope was produced.
            this.signature_to_be_performed = false;
            return (baos.toByteArray());
        } catch (CapiException c) {
            logger.debug("Unable save envelope! Got an exception", c);
            throw new IOException("Unable save envelope! Got an exception: " + c.getMessage(), c);
        } finally {
            if (baos != null) {
                baos.close();
            }
        }
    }


    private void discardSignedFile(OutputStream fos, File pdf_signed, SignatureOptions options) {
        IOUtils.closeQuietly(fos);
        if (pdf_signed != null && pdf_signed.exists()) {
            pdf_signed.delete();
        }
        this.close();
        Util.closeQuietly(options);
    }

    /**
     *
     * @param tk
     */
    private void setInternalTokenSpi(TokenSpi tk) {
        this.internal_tk = tk;
    }

    /**
     *
     * @param aliasValue
     */
    private void setAlias(String aliasValue) {
        this.alias = aliasValue;
    }

    /**
     *
     * @return
     */
    private String getAlias() {
        return this.alias;
    }

    /**
     *
     * @param alias
     * @param pdfout
     * @param fieldName
     * @param page
     * @param posX
     * @param posY
     * @param width
     * @param height
     * @param permissions
     * @throws CapiException
     */
    public void addCertificationSignature(String alias, OutputStream pdfout, String fieldName,
            int page, float posX, float posY, float width, float height, int permissions) throws CapiException {
        verifyAndSetCertificationPermission(permissions);
        addSignatureRevision(true, alias, pdfout, fieldName, page, posX, posY, width, height, null, null, 0);
    }

    /**
     *
     * @param alias
     * @param pdfout
     * @param fieldName
     * @param page
     * @param posX
     * @param posY
     * @param width
     * @param height
     * @param permissions
     * @param image
     * @param visibleLabel
     * @param fontSize
     * @throws CapiException
     */
    public void addCertificationSignature(String alias, OutputStream pdfout, String fieldName,
            int page, float posX, float posY, float width, float height, int permissions,
            BufferedImage image, String visibleLabel, int fontSize) throws CapiException {
        verifyAndSetCertificationPermission(permissions);
        addSignatureRevision(true, alias, pdfout, fieldName, page, posX, posY, width, height, image, visibleLabel, fontSize);
    }

    public void addCertificationSignature(String alias, OutputStream pdfout, String fieldName, int permissions) throws CapiException {
        verifyAndSetCertificationPermission(permissions);
        addSignatureRevision(alias, pdfout, fieldName);
    }

    /**
     *
     * @param permissions
     * @throws CapiException
     */
    private void verifyAndSetCertificationPermission(int permissions) throws CapiException {
        checkClosed();
        // Certification is allowed only on a document without signatures.
        if (!this.signatures.isEmpty()) {
            throw new CapiException("PDF is already signed. Certification Signature cannot be added.", 50050);
        }
        if (getCertificationLevel() > NOT_CERTIFIED) {
            if (bDebug) {
                logger.debug("Document already certified");
            }
            throw new CapiException("Document already certified. Certification signature cannot be added.", 50026);
        }
        // Only levels 0 to 3 are accepted. 0 is stored too and produces a plain signature.
        switch (permissions) {
            case NOT_CERTIFIED:
            case CERTIFIED_NO_CHANGES_ALLOWED:
            case CERTIFIED_SIGN_FORM_FILLING:
            case CERTIFIED_SIGN_FORM_FILLING_AND_ANNOTATIONS:
                this.assignedCertificationLevel = permissions;
                break;
            default:
                if (bDebug) {
                    logger.debug("Certification level value is not valid.");
                }
                throw new CapiException("Certification level value not valid.", 1002);
        }
    }

    /**
     * Verify if pdf document is signed.
     *
     * @return <b>true</b> if at least one signature is present. <b>false</b> if
     * pdf is not signed
     */
    public boolean isSigned() throws CapiException {
        return isSigned;
    }

    public void addEmptySignatureField(OutputStream pdfout, String fieldName, int page, float posX, float posY, float width, float height) throws CapiException {

        if (fieldName == null) {
            throw new CapiException("Null fieldName", 1001);
        }
        
        checkClosed();

        // Only the arguments are checked: no field is added.
    }

    /**
     * Close PDDocument
     */
    public void close() {
        // Revision streams are closed and their temporary files deleted first. The document,
        // buffers and scratch file are closed next, and the spooled input file is deleted last.
        deletePreviousRevisionsResources();
        bClosed = true;
        IOUtils.closeQuietly(document);
        IOUtils.closeQuietly(this.pdfFileBuffer);
        IOUtils.closeQuietly(SCRATCH_FILE_TEMP);

        try {
            if (temporaryPDFenv.exists()) {
                temporaryPDFenv.delete();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Add a certificate of the signer chain.
     *
     * @param certificate certificate in DER codification.
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public void addSignatureCertificate(byte[] certificate) throws CapiException {
        checkClosed();
        X509Certificate cert = new Certificate(certificate).getInternalCert();

        // Duplicates are detected with X509Certificate.equals, so adding the same certificate
        // twice keeps one entry.
        if (!certsVector.contains(cert)) {
            certsVector.addElement(cert);
        }
    }

    /**
     *
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    private void checkClosed() throws CapiException {
        if (bClosed) {
            throw new CapiException("PDF has been closed, reread it from the outputstream used to add the signature revision", 50003);
        }
    }

    /**
     * Add certificates chain.
     *
     * @param certs array containing the used <b>Certificates</b> objects.
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public void addSignatureCertificates(Certificate certs[]) throws CapiException {
        checkClosed();
        for (int k = 0; k < certs.length; k++) {
            if (!certsVector.contains(certs[k].getInternalCert())) {
                certsVector.addElement(certs[k].getInternalCert());
            }
        }
    }

    /**
     * Add certificates chain.
     *
     * @param certs array containing the certificates.
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public void addSignatureCertificates(String certs[]) throws CapiException {
        checkClosed();
        Certificate crt;
        for (int k = 0; k < certs.length; k++) {
            crt = new Certificate(Util.getBytes(certs[k]));
            if (!certsVector.contains(crt.getInternalCert())) {
                certsVector.addElement(crt.getInternalCert());
            }
        }
    }

    /**
     * Retrieve certificates chain of the selected signature.
     *
     * @return List containing the <b>Certificates</b> objects.
     * @throws it.sellatec.ellips.capi.core.CapiException
     * @deprecated Use listCertificates(int signatureIndex) method.
     */
    @Deprecated
    public List<Certificate> listCertificates() throws CapiException {
        if (!this.isSigned()) {
            throw new CapiException("Pdf is not signed", 50001);
        }
        return this.lastSignature.getCertificatesArray();
    }

    /**
     * Retrieve certificates chain of the selected signature.
     *
     * @param signatureIndex signature index
     *
     * @return List containing the <b>Certificates</b> objects.
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public List<Certificate> listCertificates(int signatureIndex) throws CapiException {
        if (!this.isSigned()) {
            throw new CapiException("Pdf is not signed", 50001);
        }
        return this.signatures.get(signatureIndex).getCertificatesArray();
    }

    /**
     * Retrieve signer certificate of the selected signature
     *
     * @return the Certificate object of the Signer certificate.
     * @throws it.sellatec.ellips.capi.core.CapiException
     * @deprecated Use getSignerCertificate(int signatureIndex) method.
     */
    @Deprecated
    public Certificate getSignerCertificate() throws CapiException {
        return this.lastSignature.getSignerCertificate();
    }

    /**
     * Retrieve signer certificate of the selected signature
     *
     * @param signatureIndex signature index
     *
     * @return the Certificate object of the Signer certificate.
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public Certificate getSignerCertificate(int signatureIndex) throws CapiException {

        return this.signatures.get(signatureIndex).getSignerCertificate();
    }

    /**
     * Retrieves the reason of the signature.
     *
     * @return the reason of the signature.
     */
    public String getReason(int signatureIndex) {
        return this.signatures.get(signatureIndex).getReason();
    }

    /**
     * Retrieves the reason of the signature.
     *
     * @return the reason of the signature.
     * @deprecated Use getReason(int signatureIndex) method.
     */
    @Deprecated
    public String getReason() {
        return this.lastSignature.getReason();
    }

    /**
     *
     * @param reason
     */
    public void setSignatureReason(String reason) {
        this.reason = reason;
    }

    /**
     * Retrieves the subfilter of the signature.
     *
     * @return the sub filter of the signature.
     * @deprecated Use getSubFilter(int signatureIndex) method.
     */
    @Deprecated
    public String getSubFilter() {
        return this.lastSignature.getSubFilter();
    }

    /**
     * Tells whether the signature is PAdES-BES (subfilter ETSI.CAdES.detached) rather than PAdES
     * Basic (adbe.pkcs7.detached).
     */
    public boolean isBES() {
        return PDSignature.SUBFILTER_ETSI_CADES_DETACHED.getName().equals(this.lastSignature.getSubFilter());
    }

    /**
     * Retrieves the subfilter of the signature.
     *
     * @param signatureIndex
     * @return
     */
    @Deprecated
    public String getSubFilter(int signatureIndex) {
        return this.signatures.get(signatureIndex).getSubFilter();
    }

    /**
     * Retrieves the Certificate used for pkcs7 Envelope.
     *
     * @return
     * @deprecated Use getCertificateInSigDictionary(int signatureIndex) method.
     */
    @Deprecated
    public String getCertificateInSigDictionary() {
        return this.lastSignature.getCertificateInSigDictionary();
    }

    /**
     * Retrieves the Certificate used for pkcs7 Envelope.
     *
     * @param signatureIndex
     * @return
     */
    public String getCertificateInSigDictionary(int signatureIndex) {
        return this.signatures.get(signatureIndex).getCertificateInSigDictionary();
    }

    /**
     * Retrieve p7 detached bytearray. Can be used to completely verify pkcs7
     * content (that is CMS (pkcs7) and policy). To be used if added content (of
     * the SignedPDF) is "detached".
     *
     * @return bytearray containing p7 detached.
     * @deprecated Use getP7Detached(int signatureIndex) method.
     */
    @Deprecated
    public byte[] getP7Detached() {
        return this.lastSignature.getP7Detached();
    }

    /**
     * Retrieve p7 detached bytearray. Can be used to completely verify pkcs7
     * content (that is CMS (pkcs7) and policy). To be used if added content (of
     * the SignedPDF) is "detached".
     *
     * @return bytearray containing p7 detached.
     *
     * @param signatureIndex
     */
    public byte[] getP7Detached(int signatureIndex) {
        return this.signatures.get(signatureIndex).getP7Detached();
    }

    /**
     * Retrieves the location of the signature.
     *
     * @return the location of the signature.
     * @deprecated Use getLocation(int signatureIndex) method.
     */
    @Deprecated
    public String getLocation() {
        return this.lastSignature.getLocation();
    }

    /**
     *
     * @param signatureIndex
     * @return
     */
    public String getLocation(int signatureIndex) {
        return this.signatures.get(signatureIndex).getLocation();
    }

    /**
     *
     * @param location
     */
    @Deprecated
    public void setSignatureLocation(String location) {
        this.location = location;
    }

    /**
     * Retrieves the signing date as written in the signature.
     *
     * @return the signing date as written in the signature.
     * @deprecated Use getSignDate(int signatureIndex) method.
     */
    @Deprecated
    public Calendar getSignDate() {
        return this.lastSignature.getSignDate();
    }

    /**
     *
     * @param signatureIndex
     * @return
     */
    public Calendar getSignDate(int signatureIndex) {
        return this.signatures.get(signatureIndex).getSignDate();
    }

    /**
     * Retrieves the signature name.
     *
     * @return the signature name.
     * @deprecated Use getName(int signatureIndex) method.
     */
    @Deprecated
    public String getName() {
        return this.lastSignature.getName();
    }

    /**
     *
     * @param signatureIndex
     * @return
     *
     */
    public String getName(int signatureIndex) {
        return this.signatures.get(signatureIndex).getName();
    }

    /**
     *
     * @param signDate
     */
    public void setSignatureSignDate(Calendar signDate) {
        this.signDate = signDate;
    }

    /**
     * Verify selected signature.
     *
     * @return the <b>X509Certificate</b> of the signing certificate in DER
     * codification
     * @throws it.sellatec.ellips.capi.core.CapiException if verification is not
     * ok
     * @deprecated Use verify(int signatureIndex) method.
     */
    @Deprecated
    public String verify() throws CapiException {
        if (!this.isSigned()) {
            throw new CapiException("Pdf is not signed", 50001);
        } else if (!this.lastSignature.isValidSignature()) {
            throw new CapiException("Invalid signature", 3010);
        } else {
            return this.getSignerCertificate().getEncoded();
        }
    }

    /**
     * Verify selected signature.
     *
     * @param signatureIndex
     * @return the <b>X509Certificate</b> of the signing certificate in DER
     * codification
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public String verify(int signatureIndex) throws CapiException {
        if (!this.isSigned()) {
            throw new CapiException("Pdf is not signed", 50001);
        } else if (!this.signatures.get(signatureIndex).isValidSignature()) {
            throw new CapiException("Invalid signature", 3010);
        } else {
            return this.getSignerCertificate(signatureIndex).getEncoded();
        }
    }

    /**
     *
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    private void instanceDigest() throws CapiException {
        try {
            // Both digests come from the BouncyCastle provider. A missing algorithm fails
            // initialization with 50050.
            msgDigest = MessageDigest.getInstance(Constants.SHA1, ProvUtils.bcProvider);
        } catch (NoSuchAlgorithmException e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("SHA1 Digest Algorithm not available", 50050);
        }
        try {
            msgDigest256 = MessageDigest.getInstance(Constants.SHA256, ProvUtils.bcProvider);
        } catch (NoSuchAlgorithmException e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("SHA256 Digest Algorithm not available", 50050);
        }

    }

    /**
     *
     */
    private void deletePreviousRevisionsResources() {
        if (this.revisionsIsVector != null && this.revisionsIsVector.isEmpty() == false) {
            for (int i = 0; i < this.revisionsIsVector.size(); i++) {
                IOUtils.closeQuietly(this.revisionsIsVector.get(i));
            }
        }
        if (this.revisionsFileVector != null && this.revisionsFileVector.isEmpty() == false) {
            for (int i = 0; i < this.revisionsFileVector.size(); i++) {
                try {
                    this.revisionsFileVector.get(i).delete();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Retrieve signature bytes.
     *
     * @return the signature bytes.
     * @throws it.sellatec.ellips.capi.core.CapiException
     * @deprecated
     *
     */
    @Deprecated
    public byte[] getSignature() throws CapiException {
        return this.lastSignature.getSignature();

    }

    /**
     *
     * Retrieves the encryption algorithm.
     *
     * @return the encryption algorithm.
     * @param signerInfoIndex
     * @throws it.sellatec.ellips.capi.core.CapiException
     * @deprecated
     */
    @Deprecated
    public String getSignerEncryptionAlg(int signerInfoIndex) throws CapiException {
        if (!this.isSigned()) {
            throw new CapiException("Pdf is not signed", 50001);
        }
        return this.signatures.get(signerInfoIndex).getSignerEncryptionAlg();
    }

    /**
     * Retrieve the name of the digest algorithm (SHA1 or SHA256)
     *
     * @return the name of the digest algorithm.
     * @deprecated
     */
    @Deprecated
    public String getSignerDigestAlg() throws CapiException {
        return this.lastSignature.getSignerDigestAlg();
    }

    /**
     * Retrieve pkcs7 digest algorithm (OID).
     *
     * @return pkcs7 digest algorithm in OID form.
     * @throws it.sellatec.ellips.capi.core.CapiException
     * @deprecated
     */
    @Deprecated
    public String getSignerDigestAlgOid() throws CapiException {
        if (!this.isSigned()) {
            throw new CapiException("Pdf is not signed", 50001);
        }
        return this.lastSignature.getSignerDigestAlg();
    }

    /**
     *
     * @return
     * @throws it.sellatec.ellips.capi.core.CapiException
     * @deprecated
     */
    @Deprecated
    public byte[] getMessageDigest() throws CapiException {
        if (!this.isSigned()) {
            throw new CapiException("Pdf is not signed", 50001);
        }
        return this.lastSignature.getMessageDigest();
    }

    /**
     * Tells if certificate v2 reference is provide in the bytes Envelope.
     *
     * @return true if available, false otherwise.
     * @deprecated
     */
    @Deprecated
    public boolean hasSigningCertificateV2() throws CapiException {
        return this.lastSignature.hasSigningCertificateV2();
    }

    /**
     * Tells you which hash function is used to calculate the V2 certificate
     * digest
     *
     * @return the OID of the algorithm.
     * @deprecated
     */
    @Deprecated
    public String getSigningCertificateV2HashAlg() throws CapiException {
        return this.lastSignature.getSigningCertificateV2HashAlg();
    }

    /**
     * Tells if certificate reference is provide in the bytes Envelope.
     *
     * @return <b>true</b> if available, <b>false</b> otherwise.
     * @deprecated
     */
    @Deprecated
    public boolean hasSigningCertificate() throws CapiException {
        return this.lastSignature.hasSigningCertificate();
    }

    /**
     * Retrieve Timestamptoken of signature if present.
     *
     * @return TimeStampToken DER encoded.
     * @throws it.sellatec.ellips.capi.core.CapiException
     * @deprecated
     */
    @Deprecated
    public byte[] getSignatureTimeStampToken() throws CapiException {
        if (!this.isSigned()) {
            throw new CapiException("Pdf is not signed", 50001);
        }
        return this.lastSignature.getSignatureTimeStampToken();
    }

    /**
     *
     * @throws it.sellatec.ellips.capi.core.CapiException
     * @deprecated
     */
    @Deprecated
    private void checkSigningCertificateESSCertID() throws CapiException {
        if (!this.isSigned()) {
            throw new CapiException("Pdf is not signed", 50001);
        }
        this.lastSignature.hasSigningCertificateV2();
    }

    /**
     * Carries the password used, so the load failure message can say whether one was given.
     */
    private class LoadWithPasswordException extends IOException {

        String pwd = "";

        public LoadWithPasswordException(String pwd, Throwable cause) {
            super(cause);
            if (pwd != null) this.pwd = pwd;
        }
    }

    public static void setDebug(boolean _debug) {
        bDebug = _debug;
    }

    @Deprecated
    public AutenticaBinding getAutentica_info() {
        return this.lastSignature.getAutentica_info();
    }

    public FeaInfo getFeaInfo(int signatureIndex) {
        return this.signatures.get(signatureIndex).getFeaInfo();
    }

    public AutenticaBinding getAutentica_info(int signatureIndex) {
        return this.signatures.get(signatureIndex).getAutentica_info();
    }

    /**
     *
     * @param is
     * @param decryptPassword
     * @throws LoadWithPasswordException
     */
    private void load(InputStream is, String decryptPassword) throws LoadWithPasswordException {
        PDFParser parser = null;
        try {
            // The whole input stream is copied into the scratch buffer before the header check.
            this.pdfFileBuffer = this.SCRATCH_FILE_TEMP.createBuffer(is);
            if (checkPdf(this.pdfFileBuffer) == false) {
                throw new IOException("Input is not a PDF");
            }
            if (decryptPassword != null) {
                parser = new PDFParser(this.pdfFileBuffer, decryptPassword, null, null, SCRATCH_FILE_TEMP);
            } else {
                parser = new PDFParser(this.pdfFileBuffer, SCRATCH_FILE_TEMP);
            }
            parser.parse();
            this.document = parser.getPDDocument();
        } catch (IOException ioe) {
            throw new LoadWithPasswordException(decryptPassword, ioe);
        }
    }

    /**
     *
     * @param f
     * @param decryptPassword
     * @throws IOException
     */
    private void load(File f, String decryptPassword) throws IOException {
        PDFParser parser = null;
        // The file is read in place. The buffer is closed here only on a parse error.
        this.pdfFileBuffer = new RandomAccessBufferedFileInputStream(f);
        if (checkPdf(this.pdfFileBuffer)) {
            if (decryptPassword != null) {
                parser = new PDFParser(this.pdfFileBuffer, decryptPassword, null, null, SCRATCH_FILE_TEMP);
            } else {
                parser = new PDFParser(this.pdfFileBuffer, SCRATCH_FILE_TEMP);
            }
            try {
                parser.parse();
                this.document = parser.getPDDocument();
            } catch (IOException ioe) {
                IOUtils.closeQuietly(this.pdfFileBuffer);
                throw new LoadWithPasswordException(decryptPassword, ioe);
            }
        } else {
            throw new IOException("Input is not a PDF");
        }
    }

    /**
     * Splits the raw input into revisions at each "%%EOF" marker. Each revision's byte range is
     * {start, end}, where end is the offset just past the marker and its line ending. Every
     * non-empty signature is attached to the revision that contains its signed ranges.
     * this.signatures must already be filled, and pdfFileBuffer must hold the whole input.
     */
    private void findRevision() throws IOException {
        int readChar = 0;
        int currentByteLen = 0;
        int[] currentRange = new int[2];
        currentRange[0] = 0;
        RevisionInformation newRev = null;
        int revisionIndex = 0;
        RevisionInformation previous = null;

        this.pdfFileBuffer.seek(0);
        boolean first_signed_revision_find = false;
        while (this.pdfFileBuffer.isEOF() == false) {
            readChar = this.pdfFileBuffer.read();
            // currentByteLen mirrors the buffer position. Each byte that is not '%' just advances
            // it by one.
            if (((char) readChar) != '%') {
                currentByteLen++;
                continue;
            }
            // read() already moved past the '%', so the buffer is rewound to it before the 5-byte
            // comparison.
            this.pdfFileBuffer.seek(currentByteLen);
            byte[] eof = this.pdfFileBuffer.readFully(5);
            String test = new String(eof, 0, 5, "US-ASCII");
            if (test.trim().equals("%%EOF") == false) {
                // No marker at this '%': the scan resumes at the byte right after it.
                this.pdfFileBuffer.seek(currentByteLen + 1);
                currentByteLen++;
                continue;
            } else {
                //include nella revisione il fine riga che segue %%EOF
                readChar = this.pdfFileBuffer.read();
                if (((char) readChar) == '\n') {
                    currentByteLen++;
                    logger.debug("EOF 6 carattere \\n codifica unix");
                }
                if (((char) readChar) == '\r') {
                    currentByteLen++;
                    readChar = this.pdfFileBuffer.read();
                    if (((char) readChar) == '\n') {
                        logger.debug("EOF 6 carattere \\r settimo \\n codifica windows");
                        currentByteLen++;
                    }
                }
            }

            // Adds the five marker bytes, turning the offset of the first '%' into the exclusive
            // end of the revision.
            currentByteLen += 5;

            newRev = new RevisionInformation();

            currentRange[1] = currentByteLen;

            newRev.setRevisionId(revisionIndex);

            newRev.setByteRange(currentRange);

            for (PadesSignatureInformation signature : signatures) {
                int[] br = signature.getByteRangeArray();
                if (br != null) {
                    // A signature belongs to this revision when its first signed span ends after
                    // the revision start and its second span starts before the revision end.
                    if (br[1] > newRev.getByteRange()[0]
                            && br[2] < newRev.getByteRange()[1]) {
                        newRev.getSignatures().add(signature);
                        signature.setRevision(newRev);
                        newRev.setSignedRevision(true);
                        COSString contents = (COSString) signature.getSignatureDictionary().getDictionaryObject(COSName.CONTENTS);
                        // Length of the /Contents value as hex digits, two per byte.
                        int contentDimension = contents.toHexString().length();
                        // The gap between the two signed spans, minus the '<' and '>' that delimit
                        // the hex string. Example: byteRange {0, 1000, 9002, 500} gives 9002 - 1 -
                        // 1001 = 8000, which must equal the hex length of /Contents.
                        int evaluatedContentDimension = br[2] - 1 - (br[1] + 1);
                        int revisionDimension = newRev.getByteRange()[1];
                        signature.setSignature_cover_all_revision(false);
                        // The signature covers the whole revision only if the first span starts at
                        // 0, /Contents fills the gap exactly, and the second span ends exactly at
                        // the revision end. Continuing the example, the revision must end at 9002
                        // + 500 = 9502.
                        if (br[0] == 0
                        //controllo che il conetenuto si estenda per tutta la dimensione della firma
                        && evaluatedContentDimension == contentDimension
                                //controllo che la seconda da coprire inizi dopo la fine del contenuto
                                && (br[2] + br[3] - contentDimension) == (revisionDimension - contentDimension)
                                //controllo che la seconda copertura si estenda fino alla fine del file
                                && (br[2] + br[3]) == (revisionDimension)) {
                            signature.setSignature_cover_all_revision(true);
                        }
                    }
                }
            }
            this.pdfFileBuffer.seek(currentByteLen);
            // After the first signed revision is found, every later revision is added, signed or
            // not, and chained to its predecessor.
            if (first_signed_revision_find) {
                //Aggiungo la revisione firmata
                newRev.setPreviousRevision(previous);
                previous.setNextRevision(newRev);
                revisions.add(newRev);
                previous = newRev;
                logger.debug("Aggiunta revisione " + revisionIndex + " Range " + currentRange[0] + " " + currentRange[1]);
                revisionIndex++;
            } else if (newRev.getSignatures().size() != 0) {
                //Se è presente una revisione non firmata precedente a newRev
                if (previous != null) {
                    //La aggiungo all'elenco perchè altrimenti sfuggirebbe
                    //essendo previous l'ultima revisione
                    previous.getByteRange()[0] = 0;
                    previous.setRevisionId(0);
                    revisions.add(previous);
                    newRev.setPreviousRevision(previous);
                    previous.setNextRevision(newRev);
                    revisionIndex = 1;
                } else {
                    revisionIndex = 0;
                }
                first_signed_revision_find = true;
                newRev.setRevisionId(revisionIndex);
                revisions.add(newRev);
                previous = newRev;
                logger.debug("Aggiunta revisione " + revisionIndex + " Range " + currentRange[0] + " " + currentRange[1]);
                revisionIndex++;
            } else if (isParsableRevision(newRev)) {
                previous = newRev;
            }

            currentRange = new int[2];
            // The next revision's range starts one byte after the end just computed.
            currentRange[0] = currentByteLen + 1;
        }
        if (first_signed_revision_find == false) {
            //Se non c'è neanche una revisione firmata parziale
            previous.getByteRange()[0] = 0;
            previous.setRevisionId(0);
            revisions.add(previous);
        } else {
            //Aggiusto l'end del Byte Range dell'utima revisione
            previous.getByteRange()[1] = (int) this.pdfFileBuffer.length();
        }
        for (PadesSignatureInformation signature : signatures) {
            // Signatures whose byte range fits no revision are placed in the last revision and
            // marked as not covering it.
            if (signature.getRevision() == null) {
                //Se ci sono empty fields firmati nell'ultima revisione
                this.revisions.get(this.revisions.size() - 1).getSignatures().add(signature);
                signature.setRevision(this.revisions.get(this.revisions.size() - 1));
                signature.setSignature_cover_all_revision(false);
            }
        }
    }

    private boolean isParsableRevision(RevisionInformation rev) {
        ScratchFile scrachFile = null;
        RandomAccess randomAccess = null;
        PDDocument doc = null;
        BufferedInputStream bis = null;
        try {
            // Revisions ending at or beyond 1,000,000 bytes are taken as parsable without trying.
            // Smaller ones are test-parsed from a fresh copy of the whole input.
            if (rev.getByteRange()[1] >= 1000000) {
                return true;
            }

            bis = this.getBufferedInputStream();
            // Each trial parse uses its own ScratchFile with up to 10,000,000 bytes in memory,
            // closed in the finally block. Only an IOException marks the revision as unparsable.
            scrachFile = new ScratchFile(MemoryUsageSetting.setupMixed(10000000));
            randomAccess = scrachFile.createBuffer(bis);
            doc = rev.getDocument(randomAccess, scrachFile);

            return true;
        } catch (IOException ex) {
            logger.debug("Ipossibile parsare la revisioner");
            return false;
        } finally {
            Util.closeQuietly(doc);
            Util.closeQuietly(bis);
            Util.closeQuietly(randomAccess);
            Util.closeQuietly(scrachFile);
        }

    }

    /**
     * Marks revisions that add page content, annotations or non-signature form fields on top of an
     * earlier revision. It uses the offsets of the parsed objects, so findRevision must have
     * filled this.revisions first.
     */
    public void checkRevisions() throws FileNotFoundException, IOException, InterruptedException {

        for (int i = 0; i < document.getPages().getCount(); i++) {
            Iterator<PDStream> streams = document.getPages().get(i).getContentStreams();
            while (streams.hasNext()) {
                PDStream stream = streams.next();

                RevisionInformation objectRevision = getRevisionByObjectOffset(getOffsetPosition(stream.getCOSObject()));
                if (objectRevision != null) {
                    if (objectRevision.getPreviusRevision() != null) {
                        objectRevision.setUpdatePreviousObject(true);
                    }
                }
            }

            List<PDAnnotation> annotations = document.getPages().get(i).getAnnotations();
            for (int z = 0; z < annotations.size(); z++) {
                PDAnnotation anno = annotations.get(z);

                // Annotations carrying /FT are merged field widgets. They are left to the field
                // loop below, so a widget is not counted as an annotation change.
                if (anno.getCOSObject().getItem(COSName.FT) == null) {
                    RevisionInformation objectRevision = getRevisionByObjectOffset(getOffsetPosition(anno.getCOSObject()));
                    if (objectRevision != null) {
                        if (objectRevision.getPreviusRevision() != null) {
                            objectRevision.setUpdatePreviousAnnotation(true);
                        }
                    }
                }
            }

        }
        // Reached from initialize only after the catalog was found to have an AcroForm.
        List<PDField> fields = document.getDocumentCatalog().getAcroForm().getFields();
        for (int i = 0; i < fields.size(); i++) {
            PDField field = fields.get(i);
            // Signature fields are skipped, so adding a signature alone never marks a revision as
            // changing form fields.
            if (field.getFieldType() == null || field.getFieldType().equals("Sig") == false) {
                RevisionInformation objectRevision = getRevisionByObjectOffset(getOffsetPosition(field.getCOSObject()));
                if (objectRevision != null) {
                    if (objectRevision.getPreviusRevision() != null) {
                        objectRevision.setUpdatePreviousField(true);
                    }
                }
            }
        }
    }

    /**
     * A revision owns offsets from the end of its predecessor (inclusive) up to its own end
     * (exclusive); the first revision starts at its own range start. The first match wins, and
     * null is returned for offsets outside every window.
     */
    /** File offset of an indirect object, from the xref table of the parsed document; -1 if it has none. */
    private long getOffsetPosition(COSBase object) {
        Long offset = document.getDocument().getXrefTable().get(document.getDocument().getKey(object));
        return offset == null ? -1 : offset;
    }

    private RevisionInformation getRevisionByObjectOffset(long offset) {
        RevisionInformation objReturn = null;
        for (int i = 0; i < this.revisions.size(); i++) {
            long minOffset = 0;
            long maxOffset = 0;
            RevisionInformation rev = this.revisions.get(i);
            if (rev.getPreviusRevision() != null) {
                minOffset = rev.getPreviusRevision().getByteRange()[1];
            } else {
                minOffset = rev.getByteRange()[0];
            }
            maxOffset = rev.getByteRange()[1];
            if (offset < maxOffset && offset >= minOffset) {
                objReturn = rev;
                break;
            }
        }
        return objReturn;
    }

    public ArrayList<RevisionInformation> getRevisions() {
        return this.revisions;
    }

    /**
     * Only a fallback for instances never closed. Temporary files otherwise remain until the
     * object is collected.
     */
    @Override
    protected void finalize() throws IOException {
        if (bClosed == false) {
            logger.debug("Documento PDF non chiuso");
            this.close();
        }
    }

    public LinkedList<X509Certificate> getCerts() {
        // Without DSS data a new empty list is returned on each call.
        return (this.padesDssInfo != null) ? this.padesDssInfo.getCerts() : new LinkedList<X509Certificate>();
    }

    public LinkedList<BasicOCSPResp> getOcsps() {
        return (this.padesDssInfo != null) ? this.padesDssInfo.getOcsps() : new LinkedList<BasicOCSPResp>();
    }

    public LinkedList<CRL> getCrls() {
        return (this.padesDssInfo != null) ? this.padesDssInfo.getCrls() : new LinkedList<CRL>();
    }

    /**
     * Checks that the data starts with a PDF or FDF header, then rewinds it.
     *
     * @return <b>true</b> if the header is "%PDF-" or "%FDF-".
     *
     * @throws IOException If there is an error reading from the stream.
     */
    private boolean checkPdf(RandomAccessRead randomAccessRead) throws IOException {

        // Only the first five bytes are checked, and the buffer is always rewound to 0 for the
        // parser. Empty or shorter input yields false.
        boolean bRet = false;
        byte[] data = new byte[5];
        int nRead = 0;
        if ((nRead = randomAccessRead.read(data, 0, data.length)) != -1) {
            String str = new String(data);
            bRet = (str.startsWith("%FDF-") || str.startsWith("%PDF-"));
        }
        randomAccessRead.seek(0);
        return bRet;
    }

}
