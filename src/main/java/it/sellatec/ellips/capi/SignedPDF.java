package it.sellatec.ellips.capi;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;

import com.itextpdf.text.Font;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.io.FileChannelRandomAccessSource;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import it.sellatec.ellips.capi.dts.Client;
import it.sellatec.ellips.capi.dts.DTSClient;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.dts.util.IllegalParamException;
import it.sellatec.ellips.capi.http.HttpsClient;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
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
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cms.CMSAttributeTableGenerationException;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.io.Streams;

/**
 *
 * A PDF document whose signatures can be read and verified, and to which
 * detached CMS signature revisions (adbe.pkcs7.detached) can be added.
 *
 */

public class SignedPDF {
    private PdfReader pdfReader = null;
    private ArrayList<String> names = null;
    private String name = null;
    private AcroFields af = null;
    private byte[] pwd = null;
    private boolean closed = false;
    static boolean debug = SignedEnvelope.debug;
    private String reason = null;
    /**
     * Language and stamp settings are static, shared by all instances, and passed to the
     * appearance viewer on each visual signature.
     */
    private static String language="IT";
    private static String lastCustomStamp=null;
    private static String defaultStamp=null;
    private String location = null;
    private Calendar signDate = null;
    /**
     * This collects certificates from the addSignatureCertificate(s) methods, plus the signer's
     * own certificate during signing. All of them become the embedded chain.
     */
    protected Vector<X509Certificate> certsVector = new Vector<X509Certificate>();
    private PdfPKCS7 pdfP7 = null;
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
    private int certificationLevel =0;
    private URL temporaryPDFURL = null;
    private byte[] temporaryPDFData = null;
    private String filePDF = null;

    public static final String SHA1 = CMSSignedDataGenerator.DIGEST_SHA1;
    public static final String SHA256 = CMSSignedDataGenerator.DIGEST_SHA256;


    /**
     * These values are passed straight to sap.setCertificationLevel and compared with
     * pdfReader.getCertificationLevel, so they must keep iText's numbering.
     */
    public static final int CERTIFIED_NO_CHANGES_ALLOWED = 1;
    public static final int CERTIFIED_SIGN_FORM_FILLING = 2;
    public static final int CERTIFIED_SIGN_FORM_FILLING_AND_ANNOTATIONS = 3;
    public static final int NOT_CERTIFIED = 0;


    protected SignedPDF() {
    }



    /**
     * Opens a PDF file. If it is signed, reads its last signature.
     * @param filePDF the pathname of the PDF file to open
     *
     * @throws CapiException if filePDF is not about a valid PDF file or nested exceptions occur.
     */
    public SignedPDF(String filePDF) throws CapiException {
        this(filePDF,null);
    }

    /**
     * Opens a PDF file. If it is signed, reads its last signature.
     * If the document is encrypted, needs the correct password to access it.
     * @param filePDF the pathname of the PDF file to open
     * @param password the password of the PDF file, null if no password
     * @throws CapiException if filePDF is not about a valid PDF file,
     * or if the document is encrypted and the password is wrong, or if nested exceptions occur.
     */
    public SignedPDF(String filePDF, byte[] password) throws CapiException {
        // On success the reader keeps the file channel open until close(). The resources are
        // closed here only on failure.
        RandomAccessFileOrArray raf = null;
        FileChannelRandomAccessSource clraf = null;
        RandomAccessFile rf = null;
        FileChannel fc = null;
          try {
            rf = new RandomAccessFile(filePDF, "r");
            fc = rf.getChannel();

            clraf = new FileChannelRandomAccessSource(fc);
            raf = new RandomAccessFileOrArray(clraf);
            pdfReader = new PdfReader(raf, password);
            if (debug) print("new PdfReader done");
          }
          catch (Exception e) {
            if (debug) Trace.print(e);
            // Each close has its own try, because opening may fail before the later objects exist.
            // Closing a null reference throws, and that is swallowed so the remaining closes still
            // run.
            try {
                raf.close();
            }
            catch (Exception ee) {
                if (debug) Trace.print(ee);
            }
            try {
                clraf.close();
            }
            catch (Exception ee) {
                if (debug) Trace.print(ee);
            }
            try {
                fc.close();
            }
            catch (Exception ee) {
                if (debug) Trace.print(ee);
            }
            try {
                rf.close();
            }
            catch (Exception ee) {
                if (debug) Trace.print(ee);
            }

            // Every failure gives the same 50023, whether the input is malformed or the password
            // is wrong.
            throw new CapiException("Input is not a PDF or supplied password is wrong", 50023);
          }
          initializeOrClose(password);
          // Keeping the path lets a visual signature hand the file to the appearance viewer
          // without copying it.
          this.filePDF = filePDF;

    }

    public static void setLan(String _lan){
        // Other values, and null, are ignored without error, keeping the previous language.
        if (_lan != null && (_lan.equalsIgnoreCase("IT") || _lan.equalsIgnoreCase("EN") || _lan.equalsIgnoreCase("DE")))
            language =_lan;
    }

    public static void setLastCustomStamp(String _lastCustomStamp){
        // null is ignored, so these setters cannot clear a stamp once it is set.
        if (_lastCustomStamp != null)
            lastCustomStamp =_lastCustomStamp;
    }

    public static void setDefaultStamp(String _defaultStamp){
        if (_defaultStamp != null)
            defaultStamp =_defaultStamp;
    }


    public static String getLastCustomStamp(){
        return lastCustomStamp;
    }

    /** initialize, closing the reader when it fails. */
    private void initializeOrClose(byte[] password) throws CapiException {
        boolean initialized = false;
        try {
            initialize(password);
            initialized = true;
        }
        finally {
            if (!initialized)
                pdfReader.close();
        }
    }

    private void initialize(byte[] password) throws CapiException {

        // This runs before instanceDigest, which asks the provider named "BC" for SHA-1 and
        // SHA-256 and fails with 50050 if it is missing.
        Token.initializeSecurityProvider();
        instanceDigest();

        af = pdfReader.getAcroFields();
        names = af.getSignatureNames();

        if (debug) print("af.getSignatureNames() done");

        if (debug) print("names size is " + names.size());

        for (int i = 0; i < names.size(); ++i) {
            if (debug) print("names " + i + " = " + names.get(i));
        }

        // name and pdfP7 end up as the last entry of getSignatureNames. Every signature is parsed
        // on the way, but only the last one's PdfPKCS7 is kept for the getters and verify. Whether
        // it covers the whole document is only logged here. With no signatures both stay null, and
        // isSigned returns false.
        for (int i = 0; i < names.size(); ++i) {
            String filterName = names.get(i);
            if (af.signatureCoversWholeDocument(filterName)) {
                name = filterName;
                if (debug) print(name + ": verifySignature ...");
                pdfP7 = af.verifySignature(name);
            } else {
                name = filterName;
                if (debug) print(name + " - signature not Covers Whole Document !!! ");
                pdfP7 = af.verifySignature(name);
            }
        }

        pwd = password;
    }

    /**
     * Opens a PDF file. If it is signed, reads its last signature.
     * @param byteArray the bytearray of the PDF file
     * @throws CapiException if byteArray is not a valid PDF file or nested exceptions occur.
     */
     public SignedPDF(byte[] byteArray)  throws CapiException
    {
	    this(byteArray, null);

    }

   /**
     * Opens a PDF file. If it is signed, reads its last signature.
     * If the document is encrypted, needs the correct password to access it.
     * @param byteArray the bytearray of the PDF file
     * @param password the password of the PDF file, null if no password
     * @throws CapiException if byteArray is not a valid PDF file,
     * or if the document is encrypted and the password is wrong, or if nested exceptions occur.
     */

    public SignedPDF(byte[] byteArray, byte[] password) throws CapiException
    {
         try{
            pdfReader = new PdfReader(byteArray, password);
        }
        catch (Exception e) {
            if (debug) Trace.print(e);
            throw new CapiException("Input is not a PDF or supplied password is wrong", 50023);
          }
        initialize(password);
        // The bytes are kept so that a visual signature can write them to a temporary file later.
        this.temporaryPDFData = byteArray;
    }



    /**
     * Opens a PDF file. If it is signed, reads its last signature.
     * @param url the URL of the PDF file to open
     *
     * @throws CapiException if url is not about a valid PDF file or nested exceptions occur.
     */
    public SignedPDF(URL url) throws CapiException {
        this(url, null);

    }

    /**
     * Opens a PDF file. If it is signed, reads its last signature.
     * If the document is encrypted, needs the correct password to access it.
     * @param url the URL of the PDF file to open
     * @param password the password of the PDF file, null if no password
     * @throws CapiException if url is not about a valid PDF file,
     * or if the document is encrypted and the password is wrong, or if nested exceptions occur.
     */

    public SignedPDF(URL url, byte[] password) throws CapiException {

          try{
            pdfReader = new PdfReader(url, password);
          }
          catch (Exception e) {
            if (debug) Trace.print(e);
            throw new CapiException("Input is not a PDF or supplied password is wrong", 50023);
          }
          initialize(password);
          // The URL is kept so that a visual signature can hand it to the appearance viewer.
          this.temporaryPDFURL = url;

    }


    /**
     * Opens a PDF file. If it is signed, reads its last signature.
     * @param pdfReader a PdfReader object on the PDF file to open
     *
     * @throws CapiException if nested exceptions occur.
     */
    public SignedPDF(PdfReader pdfReader) throws CapiException {

        this.pdfReader = pdfReader;
        // No file, bytes or URL are kept, so addVisualRenderedSignatureRevision throws 1003 on an
        // instance built this way.
        initialize(null);

    }

     /**
     * Opens a PDF file. If it is signed, reads its last signature.
     * The stream is saved to a temporary file and closed.
     * @param is the input stream of the PDF file to open
     * @param password the password of the PDF file, null if no password
     * @throws CapiException if the stream is not a valid PDF file,
     * or if the document is encrypted and the password is wrong, or if nested exceptions occur.
     */
    public SignedPDF(InputStream is, byte[] password) throws CapiException {
        FileChannel fc = null;
        try {
            // The stream is copied to a temporary file because the reader needs random access. The
            // copy is kept in temporaryPDFenv for visual signing and deleted by close().
            String filename = getTmpFile(is);
            fc = new RandomAccessFile(filename, "r").getChannel();
            FileChannelRandomAccessSource clraf = new FileChannelRandomAccessSource(fc);
            RandomAccessFileOrArray raf = new RandomAccessFileOrArray(clraf);

            pdfReader = new PdfReader(raf, password);
          }
          catch (Exception e) {
            if (debug) Trace.print(e);
            try {
                fc.close();
            }
            catch (Exception ee) {
                if (debug) Trace.print(ee);
            }
            throw new CapiException("Input is not a PDF or supplied password is wrong", 50023);
          }
          initializeOrClose(password);
    }

    private String getTmpFile(InputStream is) throws CapiException   {
        OutputStream os = null;
    	try {
            // deleteOnExit acts only at JVM exit; close() removes the file earlier. The input
            // stream is closed here whether or not copying succeeds.
            File f = File.createTempFile("PDFenv", null);
            temporaryPDFenv = f;
            f.deleteOnExit();
            os = new FileOutputStream(f);
            Streams.pipeAll(is, os);
            if (debug) print("InputStream saved in: " + f.getAbsolutePath());
            return f.getAbsolutePath();
    	}
    	catch (Exception e) {
            if (debug) Trace.print(e);
            throw new CapiException(e.getMessage(), 50025);
    	}
		finally {
			try {
				is.close();
			} catch (IOException e) {
			}
			try {
				os.close();
			} catch (IOException e) {
			}
		}
    }

    public SignedPDF(InputStream is) throws CapiException {

        this(is,null);
    }

    /**
     * Check if this document has previous signature revisions besides the last one.
     * @return true if there are previous signature revisions.
     * @throws CapiException if nested exceptions occur.
     */
    public boolean hasPreviousSignatureRevisions() throws CapiException {
        checkClosed();
        // With exactly one signature name, name holds that name, so the result is false.
        if (names == null || names.size()<=0) return false;
        else
            if (names.size()>1) return true;
            else return (name==null);
    }

    /**
     * Get the certification level.
     * @return a code saying if the document is certified and the kind of restrictions,
     * from no restrictions to empty signature form filling.
     * @throws CapiException if nested exceptions occur.
     */
     public int getCertificationLevel() throws CapiException {
        checkClosed();
        return pdfReader.getCertificationLevel();

    }

    /**
     * Get previous signature revisions of this document.
     * @return an InputStream array with all previous signature revisions,
     * null if there are no previous signature revisions.
     * @throws CapiException if nested exceptions occur.
     */
    public InputStream[] getPreviousSignatureRevisions() throws CapiException {
        checkClosed();

        if (!hasPreviousSignatureRevisions())
            return null;

        InputStream[] result;
        int i;
        // The last signature is left out. name is the very String object taken from names in
        // initialize, so the reference comparison skips exactly that entry and fills the array.
        int nOfSignatureRevisions = (isSigned()?names.size()-1:names.size());
        int j=0;

        result = new InputStream[nOfSignatureRevisions];

        for (i=0; i<names.size(); ++i) {
            String filterName = names.get(i);
            if (filterName != name)
                try {
                    result[j++] = af.extractRevision(filterName);
                }
                catch (Exception e) {
                    if (debug) Trace.print(e);
                    throw new CapiException("Input is not a PDF", 50023);
                }
        }
        return result;
    }

    /**
     * Get the signature revision related to the given name
     * only if it is within the list of all previous signature revisions.
     * @return a revised Input Stream
     * @throws CapiException if nested exceptions occur.
     */
    public InputStream getPreviousSignatureRevision(String name) throws CapiException {
        checkClosed();

        if (!hasPreviousSignatureRevisions())
            return null;
        else {
            if (this.name == null || !this.name.equals(name))
                try {
                    return af.extractRevision(name);
                }
                catch (Exception e) {
                    if (debug) Trace.print(e);
                    throw new CapiException("Input is not a PDF", 50023);
                }
            else
                return null;
        }
    }

    /**
     * Return an array containing the names of all empty signature fields
     * @return an array populated by String field names, or null.
     * @throws CapiException if nested exceptions occur.
     */
    public String[] getBlankSignatureNames() throws CapiException {

        checkClosed();
        ArrayList blankSignatureNames = af.getBlankSignatureNames();
        // Returns null rather than an empty array when no blank field exists.
        if (blankSignatureNames.size() == 0) {
            return null;
        }
        else {
            String[] result = new String[blankSignatureNames.size()];
            for (int i = 0; i<blankSignatureNames.size(); i++)
                result[i]= (String) blankSignatureNames.get(i);
            return result;
        }
    }

    /**
     * Get the names of previous signature revisions of this document.
     * @return an array with all previous signature revision names
     * @throws CapiException if nested exceptions occur.
     */
    public String[] getPreviousSignatureRevisionNames() throws CapiException {
        checkClosed();

        if (!hasPreviousSignatureRevisions())
            return null;

        String [] result;
        int i;
        int nOfSignatureRevisions = (isSigned()?names.size()-1:names.size());
        int j=0;

        result = new String[nOfSignatureRevisions];

        for (i=0; i<names.size(); ++i) {
            String filterName = names.get(i);
            if (filterName != name)
                result[j++] = filterName;
        }
        return result;
    }

    /**
     * Sets the digest algorithm to be used for the signature.
     * @param digestAlg the digest algorithm, can be SHA1 or SHA256 as defined by this class
     */
    public void setDigestAlg(String digestAlg) throws CapiException {

    	if (debug) print("Setting digest algorithm ...");

    	if (digestAlg == null)
    		throw new CapiException("Null data", 1001);

      // SHA1 and SHA256 are CMS digest algorithm OID strings, so only the class constants match.
      // Names such as "SHA-256" are rejected with 1002.
      if (digestAlg.compareToIgnoreCase(SHA1)==0){
    		if (debug) print("set SHA1 digest");
			msgDigestToBeUsed = SHA1;
		}
		else if (digestAlg.compareToIgnoreCase(SHA256)==0){
			if (debug) print("set SHA256 digest ");
			msgDigestToBeUsed = SHA256;
        }
		else {
			throw new CapiException("Invalid digest algorithm", 1002);
		}
    }

    /**
     *
     * Sets the parameters for requesting a signature timestamp token using the given HttpsClient.
     *
     * @param TSA the URL of the TSA
     * @param hashAlgorithm hashing algorithm for TS request, could be "SHA-1", "SHA-256", "MD5"
     * @param policy specifies the requested policy of the TSQ.
     * @param certReq set to true to request the TSA certificate in the TSQ message.
     * @param https the HttpsClient to use to send requests to TSA
     */

    public void setSignatureTimeStampParams(String TSA, String hashAlgorithm, String policy, boolean certReq, HttpsClient https)
            throws CapiException {

        if (TSA == null || hashAlgorithm == null || https == null)
            throw new CapiException("Null data", 1001);

        // These names are compared case-insensitively with the three spellings. They go to the
        // request builder, unlike setDigestAlg, which expects the class constants.
        if (hashAlgorithm.compareToIgnoreCase("SHA-1") != 0 && hashAlgorithm.compareToIgnoreCase("SHA-256") != 0
                && hashAlgorithm.compareToIgnoreCase("MD5") != 0)
            throw new CapiException("Invalid hash Algorithm", 1002);


        this.TSA = TSA;
        this.TSAhashAlgorithm = hashAlgorithm;
        this.TSApolicy = policy;
        this.TSAcertReq = certReq;
        this.TSAhttps = https;

        if (debug) print("[setSignatureTimeStampParams] done.");

	}

    /**
     *
     * Sets the parameters for requesting a signature timestamp token using HttpURLConnection.
     * Only Basic Authentication is provided for authentication on remote host.
     *
     * @param TSA the URL of the TSA
     * @param hashAlgorithm hashing algorithm for TS request, could be "SHA-1", "SHA-256", "MD5"
     * @param policy specifies the requested policy of the TSQ.
     * @param certReq set to true to request the TSA certificate in the TSQ message.
     * @param basicAuthUser user name for basic authentication on remote host
     * @param basicAuthPassword password for basic authentication on remote host

     */


      public void setSignatureTimeStampParams(String TSA, String hashAlgorithm, String policy, boolean certReq, String basicAuthUser, String basicAuthPassword)
          throws CapiException {

      if (TSA == null || hashAlgorithm == null)
          throw new CapiException("Null data", 1001);

      if (hashAlgorithm.compareToIgnoreCase("SHA-1") != 0 && hashAlgorithm.compareToIgnoreCase("SHA-256") != 0
              && hashAlgorithm.compareToIgnoreCase("MD5") != 0)
          throw new CapiException("Invalid hash Algorithm", 1002);


      this.TSA = TSA;
      this.TSAhashAlgorithm = hashAlgorithm;
      this.TSApolicy = policy;
      this.TSAcertReq = certReq;
	  this.TSABasicAuthUser = basicAuthUser;
	  this.TSABasicAuthPassword = basicAuthPassword;


      if (debug) print("[setSignatureTimeStampParams] done.");

	}

     /**
      *
      * Sets the parameters for requesting a signature timestamp token using an instance of DTSClient.
      *
      * @param hashAlgorithm hashing algorithm for TS request
      * @param policy specifies the requested policy of the TSQ.
      * @param certReq set to true to request the TSA certificate in the TSQ message.
      * @param tsClient the DTSClient
      */
         public void setSignatureTimeStampParams(String hashAlgorithm, String policy, boolean certReq, DTSClient tsClient) throws CapiException {

             if (tsClient == null)
                 throw new CapiException("Null DTSClient", 1001);


             // Unlike the other two variants, hashAlgorithm is passed on to the client unchecked,
             // and null is allowed.
             this.TSAhashAlgorithm = hashAlgorithm;
             this.TSApolicy = policy;
             this.TSAcertReq = certReq;
             this.TSAClient = tsClient;
             // Any non-null TSA turns on time stamping in addSignatureExternalDetached. With a
             // DTSClient this marker is never used as a URL, because getTimeStamp returns early.
             this.TSA = "TSCLIENT";

             if (debug) print("[setSignatureTimeStampParams DTSClient] done.");

         }

    private byte[] getTimeStamp(byte[] message) throws CapiException {
        // A fresh 64-bit random nonce per request lets the response be matched to this request.
        BigInteger nonce = new BigInteger(64, new SecureRandom());
        byte[] resp = null;
        ByteArrayInputStream bais;
        String base64TSReq;

		try {
		    // A configured DTSClient takes precedence. It returns the token itself, and the TSA
		    // URL, HttpsClient and basic-auth settings are then unused.
		    if (TSAClient != null) {
		        TimeStampToken tsToken = TSAClient.timeStamp(TSApolicy, TSAhashAlgorithm, message, nonce, TSAcertReq);
		        return tsToken.toByteArray(false, true);
		    }
		    // The request comes back Base64-encoded and is decoded before sending. The bytes
		    // posted are the DER request, sent as application/timestamp-query.
		    base64TSReq = new Client().getRequest(TSApolicy, TSAhashAlgorithm, message, false, nonce, TSAcertReq);
				if (debug) print("[getTimeStamp] generated TSReq");
			bais = new ByteArrayInputStream(Util.base64DecodeStr(base64TSReq));
		}  catch (IllegalParamException e) {
				throw new CapiException("Error generating TSReq", 50040);
		}
		catch (CapiException e) {
			if (debug) print("[getTimeStamp] Error generating TSReq");
			throw e;
		} catch (IOException e) {
			throw new CapiException("Error sending TSReq", 50040);
		} catch (InterruptedException e) {
			throw new CapiException("Error sending TSReq", 50040);
		}

		  if (debug) print("[getTimeStamp] trying send TSA Request ...");

			try {
			  // The HttpsClient from the first setSignatureTimeStampParams variant is used when
			  // present. Otherwise the request is posted with the basic-auth credentials, which
			  // may both be null.
			  if (TSAhttps != null)
    			  resp = TSAhttps.doPost(TSA, "application/timestamp-query" , bais, null);
    			else
    				resp = new HTTP_URLConnection().doPost(TSA, "application/timestamp-query", Util.base64DecodeStr(base64TSReq), TSABasicAuthUser, TSABasicAuthPassword);

        }
        catch (CapiException e) {
        if (debug) print("[getTimeStamp] Error sending TSReq");
            throw e;
		} catch (Exception e) {
			e.printStackTrace();
			if (debug) print("[getTimeStamp] Error sending TSReq");
			throw new CapiException("Exception posting TSReq using HTTP_URLConnection: " + e.getMessage(), 91007);
		}

		// An empty body counts as failure, because the caller parses the result as a token.
		if (resp == null || resp.length == 0)
			throw new CapiException("Null response from TSA", 50040);


		if (debug) print("[getTimeStamp] received Time Stamp Token form TSA.");

		return resp;
    }


    /**
     * Adds a certification signature with a rendered appearance to a PDF.
     * If this document is already signed or certified it throws an exception.
     * Field name (signature name too) is automatically generated.
     * Location and reason can be set using setSignatureLocation and setSignatureReason.
     * @param signer is the label of an existing signer on which the software tries to find a private key.
     * @param label the label rendered in the signature appearance.
     * @param fontSize the font size of the label.
     * @param outStr is the writer to append the new signature revision.
     * @param certificationLevel possible values: 0- NOT_CERTIFIED, 1- CERTIFIED_NO_CHANGES_ALLOWED, 2- CERTIFIED_SIGN_FORM_FILLING,
     *  3- CERTIFIED_SIGN_FORM_FILLING_AND_ANNOTATIONS.
     * @throws CapiException if exceptions occur or if this document is already signed or certified.
     */
    public void addVisualRenderedCertificationSignature(String signer, String label, int fontSize, OutputStream outStr, int certificationLevel) throws CapiException{

    	// This runs first, so nothing is written unless the document is unsigned and uncertified.
    	verifyAndSetCertificationPermission(certificationLevel);

        addVisualRenderedSignatureRevision(signer, label, fontSize, outStr);

    }

    /**
     * Builds the appearance by asking a viewer class, loaded by name through reflection, for page,
     * corners, image, reason and location. The PDF is handed over by path or URL, picked in this
     * order: original file, temporary copy, URL, then in-memory bytes written to a new temporary
     * file. If the viewer returns null, the signature is added invisibly.
     */
    public void addVisualRenderedSignatureRevision(String signer, String label, int fontSize, OutputStream outStr) throws CapiException{

        String inputFilePDF = null;
        URL urlFile = null;
        Object objAppearance = null;


        try{
            if (filePDF != null)
                inputFilePDF = filePDF;
            else
            if (temporaryPDFenv != null && temporaryPDFenv.exists())
                inputFilePDF = temporaryPDFenv.getAbsolutePath();
            else
            if (temporaryPDFURL != null)
                urlFile = temporaryPDFURL;
            else
            if (temporaryPDFData != null) {
                File f = File.createTempFile("PDFenv", null);
                temporaryPDFenv = f;
                f.deleteOnExit();
                FileOutputStream fos = new FileOutputStream(f);
                try {
                    fos.write(temporaryPDFData,0,temporaryPDFData.length);
                }
                finally {
                    fos.close();
                }
                if (debug) print("bytearray saved in: " + f.getAbsolutePath());
                inputFilePDF = temporaryPDFenv.getAbsolutePath();
            }
            else
                throw new CapiException("Cannot get PDF Input File or URL", 1003);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new CapiException("Exception " + e.getMessage(), 1003);
        }


        try{
            ClassLoader cl = SignedPDF.class.getClassLoader();
            // Loading by name keeps the viewer out of compile-time dependencies. A missing class
            // ends in 1003.
            Class cViewer = cl.loadClass("arubasign.pdf.PDFViewer");
            Object objViewer = cViewer.newInstance();
            // The appearance class is only loaded, so that its absence fails here rather than
            // while reading the result.
            cl.loadClass("arubasign.pdf.PDFSignApparence");
            if (debug) print("arubasign.pdf.PDFSignApparence loaded");

            if (inputFilePDF != null) {
                if (debug) print("call setLan...");
				Method m = cViewer.getMethod("setLan", new Class[] {String.class});
				m.invoke(objViewer, new Object[] {language});

				if (defaultStamp != null) {
                    if (debug) print("call defaultStamp...");
                    m = cViewer.getMethod("setDefaultStamp", new Class[] {String.class});
                    m.invoke(objViewer, new Object[] {defaultStamp});
				}

				if (lastCustomStamp != null) {
                    if (debug) print("call lastCustomStamp...");
					m = cViewer.getMethod("setLastCustomStamp", new Class[] {String.class});
					m.invoke(objViewer, new Object[] {lastCustomStamp});
				}

                if (debug) print("call checkApparence...");
                Method method = cViewer.getMethod("checkApparence", new Class[] {String.class, String.class, String.class});
                Object []params = new Object[] {inputFilePDF, reason, location};
                objAppearance = method.invoke(objViewer, params);
            }
            else if (urlFile != null) {
				// On the URL branch the language and stamp settings are not passed to the viewer.
				Method method = cViewer.getMethod("checkApparence", new Class[] {URL.class, String.class, String.class});
                Object []params = new Object[] {urlFile, reason, location};
                objAppearance = method.invoke(objViewer, params);
            }
            else
                throw new CapiException("No PDF Input File or URL", 1003);
        }
        catch(java.lang.ClassNotFoundException e) {
            e.printStackTrace();
            throw new CapiException("ClassNotFoundException: arubasign.pdf.PDFViewer", 1003);
        }
        catch(Exception e) {
            e.printStackTrace();
            throw new CapiException("Exception: " + e.getMessage(), 1003);
        }


        if (objAppearance != null)
        {
            try
            {
                if (debug) print("objAppearance is not null");

                // The returned object must expose these public fields with these types. A missing
                // field or wrong type ends in 1003.
                Field f = objAppearance.getClass().getField("page");
                Integer objNumPage = (Integer) f.get(objAppearance);

				if (debug) print("page= " + objNumPage.intValue());

                f = objAppearance.getClass().getField("reason");
                String reason = (String) f.get(objAppearance);
				if (debug) print("reason= " + reason);

                f = objAppearance.getClass().getField("location");
                String location = (String) f.get(objAppearance);
				if (debug) print("location= " + location);

                // The viewer's reason and location replace any set on this instance, null
                // included.
                setSignatureReason(reason);
                setSignatureLocation(location);

                f = objAppearance.getClass().getField("awtImage");
                Image img = (Image) f.get(objAppearance);
				if (debug) print("image= " + img);

				f = objAppearance.getClass().getField("customImagePath");
                String customImagePath = (String) f.get(objAppearance);
				if (debug) print("customImagePath= " + customImagePath);

				if (customImagePath != null)
					lastCustomStamp = customImagePath;

                f = objAppearance.getClass().getField("leftx");
                Integer objLeftx = (Integer) f.get(objAppearance);
				if (debug) print("leftx= " + objLeftx.intValue());

                f = objAppearance.getClass().getField("lefty");
                Integer objLefty = (Integer) f.get(objAppearance);
				if (debug) print("lefty= " + objLefty.intValue());

                f = objAppearance.getClass().getField("rightx");
                Integer objRightx = (Integer) f.get(objAppearance);
				if (debug) print("rightx= " + objRightx.intValue());

                f = objAppearance.getClass().getField("righty");
                Integer objRighty = (Integer) f.get(objAppearance);
				if (debug) print("righty= " + objRighty.intValue());

                Random r = new Random();

                // The field gets a random name "Signature_" plus a number;
                // Math.abs(Integer.MIN_VALUE) stays negative, so a minus sign can appear. Width
                // and height are corner differences, so leftx 100 and rightx 300 give a width of
                // 200.
                addSignatureRevision(signer, outStr, "Signature_" + java.lang.Math.abs(r.nextInt()), objNumPage.intValue(), objLeftx.intValue(),objLefty.intValue(), objRightx.intValue()-objLeftx.intValue(), objRighty.intValue()-objLefty.intValue(),
                        img, label, fontSize);

				if (debug) print("visible signature added.");

            }
            catch(CapiException e)
            {
                e.printStackTrace();
                throw e;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                throw new CapiException("Exception: " + e.getMessage(), 1003);
            }
        }
        else
        {
            if (debug) print("objAppearance is null");

            addSignatureRevision(signer, outStr);

        	if (debug) print("invisible signature added.");
        }


    }


    /**
     * Adds a Invisible Signature Revision.
     *
     * @param signer is the label of an existing signer on which the software tries to find a private key.
     * @param outStr the Output stream of the new signature revision.
     * @throws CapiException if nested exceptions occur.
     */
    public void addSignatureRevision(String signer, OutputStream outStr) throws CapiException{
        addSignatureRevision(signer, outStr, null);

        }

      /**
     * Adds a Invisible Signature Revision, specifying field name.
     *
     * @param signer is the label of an existing signer on which the software tries to find a private key.
     * @param outStr the Output stream of the new signature revision.
     * @param fieldName the name of an existing signature field to fill, or null.
     * @throws CapiException if nested exceptions occur.
     */
    public void addSignatureRevision(String signer, OutputStream outStr, String fieldName)
     throws CapiException{


        addSignatureRevision(false, signer, outStr, fieldName, 0,0,0,0,0, null, null, 0);

    }


    /**
     * Adds a Visible Signature Revision, specifying field name.
     *
     * @param signer is the label of an existing signer on which the software tries to find a private key.
     * @param outStr the Output stream of the new signature revision.
     * @throws CapiException if nested exceptions occur.
     */

    public void addSignatureRevision(
            String signer,
            OutputStream outStr,
            String fieldName,
            int numPage,
            float llx,
            float lly,
            float width,
            float height
            )
         throws CapiException{

        addSignatureRevision(true, signer, outStr, fieldName, numPage, llx,lly,width,height, null, null, 0);

    }


    /**
     * Adds a Visible Custom Signature Revision, specifying field name.
     *
     * @param signer is the label of an existing signer on which the software tries to find a private key.
     * @param outStr the Output stream of the new signature revision.
     * @throws CapiException if nested exceptions occur.
     */
    public void addSignatureRevision(
            String signer,
            OutputStream outStr,
            String fieldName,
            int numPage,
            float llx,
            float lly,
            float width,
            float height,
            Image image,
            String label,
            int fontSize)
         throws CapiException{

        addSignatureRevision(true, signer, outStr, fieldName, numPage, llx,lly,width,height, image, label, fontSize );

    }


    /**
     * Adds a Signature Revision to a PDF document.
     *
     * @param isVisible true for rendered visible signature and false for invisible signature
     * @param signer is the label of an existing signer on which the software tries to find a private key.
     * @param outStr is the new Output stream to be associated to this document.
     * @param fieldName is the name of the field that need to be filled out.
     * @param numPage is referring to the page of the document where the params refer to.
     * @param llx is the lower left x-coordinate of the signature field.
     * @param lly is the lower left y-coordinate of the signature field.
     * @param width is the width of the signature field
     * @param height is the height of the signature field
     * @param image: image to render in the visible signature.
     * @param label: label to apply to signature image in order to render personalized info.
     * @param fontSize: desired font size expressed as an integer value.
     * @throws CapiException if nested exceptions occur.
     *
     */

    @SuppressWarnings("deprecation")
    private void addSignatureRevision(
            boolean isVisible,
            String signer,
            OutputStream outStr,
            String fieldName,
            int numPage,
            float llx,
            float lly,
            float width,
            float height,
            Image image,
            String label,
            int fontSize)
         throws CapiException{


        // A visible signature creates a new field, which needs a name. Invisible signatures may
        // pass null.
        if (isVisible && fieldName==null)
            throw new CapiException("Null fieldName", 1001);

        checkClosed();

        // Level 1 forbids any change, including another signature. Levels 2 and 3 are not checked
        // here.
        int c = pdfReader.getCertificationLevel();
        if (c==CERTIFIED_NO_CHANGES_ALLOWED){
            if (debug) print("Document certified and no changes allowed");
            throw new CapiException("Document is certified and no changes are allowed.", 50026);
        }

        TokenSpi token = Token.getTokenSpi(signer);
        Certificate cert = null;
        PrivateKey pk = null;
        String signerCN = null;
        String userOrganization = null;
        String userTitle = null;

        try{
            if (debug) print("[addSigner] getting credential from token...");

            cert = new Certificate(token.getCert(signer).getBytes());

            addSignatureCertificate(Util.getBytes(token.getCert(signer)));

            if (debug) print("...cert ok");
            pk = token.getPrivateKey(signer);
            if (debug) print("[addSigner] getting credential from token ok");

    		signerCN = cert.getName();
    		if (signerCN != null)
    			signerCN = signerCN.toUpperCase();

    		String[] v = cert.getSubjectDNAttribute("organization");
    		if (v!= null && v.length>0)
    			userOrganization = v[0].toUpperCase();

    		v = cert.getSubjectDNAttribute("title");
    		if (v!= null && v.length>0)
    			userTitle = v[0];

       }
        catch(CapiException e) {
            if (debug) Trace.print(e);
            throw e;
        }
        catch(Exception e) {
            if (debug) Trace.print(e);
            throw new CapiException("Internal error", 50050);
        }

        if (debug) print("Adding signer...");

        java.security.cert.Certificate[] chain = new java.security.cert.Certificate[certsVector.size()];
        for (int i=0; i<chain.length; i++){
            chain[i] = (java.security.cert.Certificate)certsVector.elementAt(i);
        }

        // Everything below treats chain[0] as the signer. That covers sap.setCertificate, the
        // issuer, serial and hash of the signing-certificate attribute, the CN in the signature
        // dictionary, and the SignerInfo. addSignatureCertificate above has just put the signer
        // certificate into certsVector, so k is its position there.
        int k = certsVector.indexOf(cert.getInternalCert());

        // the signer certificate goes first in the chain
        if (k > 0) {
          chain[k] = chain[0];
          chain[0] = cert.getInternalCert();
        }

        PdfStamper stp = null;

        try{

            File stamperTempFile = File.createTempFile("PDFsig",null);

            stamperTempFile.deleteOnExit();

            // append is true when the file already holds signatures. The new signature is then
            // written as an incremental update, leaving the byte ranges of earlier signatures
            // unchanged. '\0' keeps the PDF version of the input. The temporary file holds the
            // stamped output until close copies it to outStr.
            stp = PdfStamper.createSignature(pdfReader, outStr, '\0', stamperTempFile, names!=null && names.size()>0);

        }
        catch(Exception e)
        {
            pdfReader.close();
            if (debug) Trace.print(e);
            throw new CapiException("PDF create signature error: " + e.getMessage(), 50004);
        }

        PdfSignatureAppearance sap = stp.getSignatureAppearance();
        sap.setCertificate(chain[0]);

        if (image != null)
        {
            com.itextpdf.text.Image x1Image = null;

            try
            {
                if (debug) print("imageFileName: " + image);

                /* Add visible signature */
                x1Image = com.itextpdf.text.Image.getInstance(image, null);
                float widthImage = x1Image.getWidth();
                float heightImage = x1Image.getHeight();

				if (debug) print("image.getWidth(): " + widthImage);
				if (debug) print("image.getHeight(): " + heightImage);

				// With an image, the field is at least 130 by 75 points, and smaller rectangles
				// are enlarged. This happens before setVisibleSignature uses width and height.
				// Without an image the given size is kept.
				if (width < 130f)
                width = 130;
				if (height < 75f)
				height = 75;

                SimpleDateFormat ft = new SimpleDateFormat ("dd/MM/yyyy");
                String signDate = ft.format(new Date());

                sap.setLayer2Font(new Font(Font.FontFamily.HELVETICA, fontSize, Font.BOLD));
                // The layer-2 text is the label, then the uppercased CN, then organization and
                // title on their own lines, then the current date as dd/MM/yyyy. Organization and
                // title are dropped when absent or "non presente". The date is today's even when
                // setSignatureSignDate set another one.
                sap.setLayer2Text(label + "\n" + signerCN + "\n" +
                    (userOrganization == null || userOrganization.trim().compareToIgnoreCase("non presente") == 0?"":userOrganization + "\n") +
                    (userTitle == null || userTitle.trim().compareToIgnoreCase("non presente") == 0?"":userTitle + "\n") + signDate);
				sap.setImage(x1Image);
                // A negative scale fits the image into the rectangle while keeping its
                // proportions.
                sap.setImageScale(-1);

            }
            catch (Exception e)
            {
                if (debug) print("Exception: " + e.getMessage());

                // If the image cannot be used, the signature falls back to name and description.
                // The remembered custom stamp is cleared, so it is not passed to the appearance
                // viewer again.
                sap.setRenderingMode(PdfSignatureAppearance.RenderingMode.NAME_AND_DESCRIPTION);

                lastCustomStamp = null;
            }
        }
        else
            sap.setRenderingMode(PdfSignatureAppearance.RenderingMode.NAME_AND_DESCRIPTION);


       // The rectangle is built from a corner plus a size. For example, llx 50, lly 50, width 130,
       // height 75 gives (50,50)-(180,125) on page numPage.
       if (isVisible)
            try
            {
              sap.setVisibleSignature
                        (
                        new Rectangle(llx,lly, llx+width, lly+height),
                        numPage,
                        fieldName
                        );

            }
        catch(Exception e)
        {
        	// No output will be produced, so the stamper's temporary file is removed with the
        	// reader.
        	try {
        		pdfReader.close();
        		sap.getTempFile().delete();
        	}
        	catch(Exception ee) {}
            throw new CapiException("PDF new visible signature creation error: " + e.getMessage(), 50004);
        }
        else
        	if (fieldName != null){
        		try {
				    sap.setVisibleSignature(fieldName);
				}
        		catch(Exception e) {
        			try {
        			    pdfReader.close();
        			    sap.getTempFile().delete();
        			}
        			catch(Exception ee) {}
        			throw new CapiException("PDF visible signature filling error: " + e.getMessage(), 50004);
        		}
        	}


        // This is 0 unless verifyAndSetCertificationPermission set it earlier on this instance.
        sap.setCertificationLevel(certificationLevel);

        if (reason != null)
            sap.setReason(reason);

        if (location != null)
            sap.setLocation(location);

        if (signDate != null)
            sap.setSignDate(signDate);

        if (debug) print("Signature External Detached adding..");
            try {
            addSignatureExternalDetached(sap, pk, chain);
        }
        catch (CapiException e) {
            try {
                // After a signing failure the reader is closed and every later call fails in
                // checkClosed. The document must be opened again.
                closed = true;
                pdfReader.close();
                sap.getTempFile().delete();
            }
                catch(Exception ee) {}
            throw e;
        }
        // addSignatureExternalDetached reports time-stamp failures, and most other signing
        // failures, only through timeStampTokenExc. This check is what turns them into an
        // exception for the caller.
        if (timeStampTokenExc != null) {
            try {
                pdfReader.close();
                sap.getTempFile().delete();
            }
            catch(Exception ee) {}
            throw this.timeStampTokenExc;
        }
        // One instance adds at most one revision. The result has to be read again from outStr.
        closed = true;
        pdfReader.close();

        if (debug) print("Signer added: Signature External Detached added");

    }


    /**
     * Parses the token as a ContentInfo and wraps it in a signatureTimeStampToken attribute for
     * the unsigned attribute table.
     */
    private Attribute getTSUnsignedAttribute(byte[] tsToken) throws CapiException{

       try {
       ASN1InputStream asn1is = new ASN1InputStream(new ByteArrayInputStream(tsToken));
        ContentInfo ci = ContentInfo.getInstance(asn1is.readObject());
        return new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ci));
       }
       catch (Exception e) {
       	if (debug) Trace.print(e);
    	   throw new CapiException("Error adding signature Time Stamp Token", 50040);

       }
    }

    private void setTimeStampTokenExc(CapiException e){
        this.timeStampTokenExc = e;
    }

    @SuppressWarnings("unchecked")
	private void addSignatureExternalDetached(PdfSignatureAppearance sap, PrivateKey pk, java.security.cert.Certificate[] chain
                                             )throws CapiException
    {

        PdfSignature dic = null;
        try {

            dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
            ASN1EncodableVector signed = new ASN1EncodableVector();
            IssuerSerial issuerSerial = null;

            ESSCertID essCertID = null; //for v1
            ESSCertIDv2 essCertIDv2 = null; //for v2

      if (debug) print ("[addSignatureExternalDetached] Adding signer ...");

            //building signing certificate attribute

      try {

      	issuerSerial =
      	  new IssuerSerial(
      	  	new GeneralNames(new GeneralName(
      	  	  JcaX500NameUtil.getIssuer((X509Certificate)chain[0]))),
      	  	  new ASN1Integer(((X509Certificate)chain[0]).getSerialNumber()));
      }
      catch (Exception e) {
        throw new CapiException("Exception creating IssuerSerial", 50040);

      }

      // The signing-certificate attribute follows the chosen digest. SHA1 gives
      // signingCertificate, an ESSCertID holding the SHA-1 hash of chain[0]. SHA256 gives
      // signingCertificateV2 with an explicit SHA-256 algorithm identifier. The digest objects are
      // shared by the instance, so each is reset before use.
      if (msgDigestToBeUsed.compareToIgnoreCase(SHA1)==0){
          if (debug) print ("[addSignatureExternalDetached] using SHA1 digest ...");
    		try{
          msgDigest.reset();
    			byte[] result = msgDigest.digest(chain[0].getEncoded());
    			essCertID = new ESSCertID(result, issuerSerial);
    			Attribute attr = new Attribute(SignedData.id_aa_signingCertificate, new DERSet(new SigningCertificate(essCertID)));
    			signed.add(attr);
    		}
    		catch (Exception e) {
          throw new CapiException("Exception creating id_aa_signingCertificate.", 50040);
    		}
        }
        else if (msgDigestToBeUsed.compareToIgnoreCase(SHA256)==0) {
          if (debug) print ("[addSignatureExternalDetached] using SHA256 digest ...");

          byte[] result = null;
    		try{
          msgDigest256.reset();
    			AlgorithmIdentifier algID = new AlgorithmIdentifier(new ASN1ObjectIdentifier(CMSSignedDataGenerator.DIGEST_SHA256));
    			result = msgDigest256.digest(chain[0].getEncoded());
    			essCertIDv2 = new ESSCertIDv2(algID, result, issuerSerial);
    			ESSCertIDv2[] ARessCertIDv2 = {essCertIDv2};
    			Attribute attr = new Attribute(SignedData.id_aa_signingCertificateV2, new DERSet(new SigningCertificateV2(ARessCertIDv2)));
    			signed.add(attr);
    		}
    		catch (Exception e) {
          throw new CapiException("Exception creating id_aa_signingCertificate.", 50040);
    		}
        }
        else
        	throw new CapiException("Invalid digest algorithm", 1002);


    	try{
            // signingTime comes from setSignatureSignDate when it was set, otherwise from the
            // current clock. Time encodes years 1950 to 2049 as UTCTime and any other year as
            // GeneralizedTime.
            if (signDate != null)
                signed.add(new Attribute(CMSAttributes.signingTime,new DERSet(new Time(signDate.getTime()))));
            else
    	    signed.add(new Attribute(CMSAttributes.signingTime,new DERSet(new Time(new Date()))));
    	}
    	catch (Exception e) {
          	throw new CapiException("Exception adding SignTime", 50040);
    	}


    	// sap.getSignDate is the date set before preClose, or the appearance's own default when
    	// none was set.
    	dic.setDate(new PdfDate(sap.getSignDate()));
    	try {
    		// The CN of chain[0] becomes the dictionary's /Name. If the subject has no CN, the [0]
    		// index throws, and the name is left out without failing the signature.
    		X500Name x500name = new X500Name(((X509Certificate)chain[0]).getSubjectX500Principal().getName());
            RDN cn = x500name.getRDNs(BCStyle.CN)[0];
    		dic.setName(IETFUtils.valueToString(cn.getFirst().getValue()));
    	}
    	catch (Exception e) {
    		if (debug) Trace.print(e);
    	}

        if (sap.getReason() != null)
    	   dic.setReason(sap.getReason());
        if (sap.getLocation() != null)
    	   dic.setLocation(sap.getLocation());

        sap.setCryptoDictionary(dic);

        // csize is the number of bytes reserved for the DER-encoded CMS signature. Everything in
        // pk7 has to fit in it, including the certificate chain and any time-stamp token. A longer
        // encoding makes the System.arraycopy below throw. The generic catch then records that as
        // a 50004 in timeStampTokenExc instead of throwing.
        int csize = 8000;

        HashMap<PdfName,Integer> exc = new HashMap<PdfName,Integer>();
        // The placeholder is counted in characters of the hex string. Each byte takes two hex
        // digits and the angle brackets add two, so 8000 bytes reserve 8000 * 2 + 2 = 16002
        // characters. This must agree with the PdfString that sap.close writes into the gap, which
        // is hex-written from an array of exactly csize bytes.
        exc.put(PdfName.CONTENTS, new Integer(csize * 2 + 2));

        // preClose fixes the byte layout of the revision and leaves the /Contents gap open. From
        // here on getRangeStream returns the bytes that get signed. The crypto dictionary, reason,
        // location and date must therefore all be set before this call.
        sap.preClose(exc);

        if (debug) print("[addSignatureExternalDetached] PdfSignatureAppearance preClosed");


        //-----------------------------------
        //getting unsigned attributes
        CMSAttributeTableGenerator tableGen = null;
      if (TSA != null) {
        	if (debug) print("[addSignatureExternalDetached] Signature Time Stamp Token adding..");

          // The time stamp covers the signature value ("encryptedDigest"), so it can only be added
          // as an unsigned attribute after signing. Errors cannot leave this callback as
          // CapiException, so they are saved with setTimeStampTokenExc and thrown later by
          // addSignatureRevision. When no TSA is set, tableGen stays null and no unsigned
          // attributes are added.
          tableGen=
            new CMSAttributeTableGenerator(){
              public AttributeTable getAttributes(Map parameters)throws CMSAttributeTableGenerationException{
                byte[] signature = null;
                AttributeTable attr = null;
                try {
                  signature = (byte[])((byte[])parameters.get("encryptedDigest"));
                    byte[] timeStampResp = getTimeStamp(signature);
                    TimeStampToken token = new TimeStampToken(timeStampResp);
                    byte[] ts = token.toByteArray(false, true);
                    Attribute attrTS = getTSUnsignedAttribute(ts);
                    Hashtable ht = new Hashtable();
                    ht.put(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, attrTS);
                    attr = new AttributeTable(ht);
                  } catch(CapiException e) {
                      if (debug) Trace.print(e);
                      setTimeStampTokenExc(e);
                      throw new CMSAttributeTableGenerationException(e.getMessage(), e);
                  } catch(Exception e) {
                      CapiException capie = new CapiException("Exception parsing TimeStamp", 93000);
                      setTimeStampTokenExc(capie);
                      throw new CMSAttributeTableGenerationException(e.getMessage(), e);
                  }
                  return attr;
              }
            };
        }


        //------------------------
        //Building signature
        String sigName = "SHA256WithRSAEncryption";
		// Only the hash half of the algorithm follows setDigestAlg, and the private key must suit
		// RSA. The content signer uses a JCA provider picked by name, while the SignerInfo digests
		// come from "BC".
		if (msgDigestToBeUsed.compareToIgnoreCase(SHA256)!=0)
            sigName = "SHA1WithRSAEncryption";

        //Content signer
        ContentSigner cs = new JcaContentSignerBuilder(sigName).setProvider("Sellatec").build(pk);

        DigestCalculatorProvider dp = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();

        //CAdES signer builder
        CMSSignedDataGenerator signer = new CMSSignedDataGenerator();
        signer.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(dp).
            setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(signed))).setUnsignedAttributeGenerator(tableGen).build(cs, (X509Certificate)chain[0]));

		// The whole chain, signer first, is embedded in the CMS certificate set. With only the
		// signer certificate, the set holds one entry.
		List certlist = new ArrayList();
		if (chain != null) {
            for (int i=0; i<chain.length; i++)
                certlist.add((java.security.cert.Certificate) chain[i]);
		}

		signer.addCertificates(new JcaCertStore(certlist));

        // The signer is fed the bytes from sap.getRangeStream, that is the revision without the
        // /Contents gap.
        CMSProcessableRange msg=new CMSProcessableRange(sap);
        CMSSignedData signedData = null;

        if (debug) print("[addSignatureExternalDetached] Generating CMS detached signedData using Sellatec provider ..");
        // false means detached: the document bytes are hashed but not embedded, as
        // adbe.pkcs7.detached expects. The unsigned attribute generator runs inside this call, and
        // with it the time-stamp request, after the signature value exists.
        signedData = signer.generate(msg, false); //parameter is detached data
        if (debug) print("[addSignatureExternalDetached]  CMS detached done");

        //-----------------------
        signedData.getEncoded();
        byte[] pk7 = signedData.getEncoded();
        // The array is zero-filled to the full reserved size, so the hex string written by
        // sap.close has exactly the length reserved in preClose. The trailing zeros pad the unused
        // room after the DER signature.
        byte[] outc = new byte[csize];

        PdfDictionary dic2 = new PdfDictionary();

        System.arraycopy(pk7, 0, outc, 0, pk7.length);

        dic2.put(PdfName.CONTENTS, new PdfString(outc).setHexWriting(true));

        sap.close(dic2);

        if (debug) print("[addSignatureExternalDetached] successfully done");
    }
    catch(CapiError e) {
        if (debug) Trace.print(e);
        throw e.getCapiException();
    }
    catch(CapiException e) {
        if (debug) Trace.print(e);
        throw e;
    }
    catch(Exception e) {
        // Failures here are not rethrown. The appearance is closed with an empty dictionary and
        // the error is kept in timeStampTokenExc. If a time-stamp error was recorded first, that
        // one is kept instead. addSignatureRevision throws it once this method returns.
        if (debug) print("[addSignatureExternalDetached] failed. Exception: " + e.getMessage());
        try{sap.close(new PdfDictionary());}
		catch(Exception ee){if (debug) print("sap.close exception");}

        Trace.print(e);

        CapiException capie = new CapiException(e.getMessage(),50004);
        if (this.timeStampTokenExc == null)
            setTimeStampTokenExc(capie);
    }

    }

    /**
     * Add a Certification Signature to a PDF, specifying signature field parameters.
     * Location and reason can be set using setSignatureLocation and setSignatureReason.
     * @param signer is the label of an existing signer on which the software tries to find a private key.
     * @param outStr is the writer to append the new signature revision.
     * @param fieldName is the name of the field that need to be filled out.
     * @param numPage is referring to the page of the document where the params refer to.
     * @param llx is the lower left x-coordinate of the signature field.
     * @param lly is the lower left y-coordinate of the signature field.
     * @param width is the width of the signature field
     * @param height is the height of the signature field
     * @param certificationLevel possible values: 0- NOT_CERTIFIED, 1- CERTIFIED_NO_CHANGES_ALLOWED, 2- CERTIFIED_SIGN_FORM_FILLING,
     *  3- CERTIFIED_SIGN_FORM_FILLING_AND_ANNOTATIONS.
     * @throws CapiException if exceptions occur or if this document is already signed or certified.
     */
    public void addCertificationSignature(String signer, OutputStream outStr,
            String fieldName, int numPage, float llx, float lly, float width, float height, int certificationLevel) throws CapiException{

    	verifyAndSetCertificationPermission(certificationLevel);

        addSignatureRevision(true, signer, outStr, fieldName, numPage, llx, lly, width, height, null, null, 0);

    }

     /**
     * Add a Certification Visible Signature revision to a PDF, specifying signature field parameters.
     * Location and reason can be set using setSignatureLocation and setSignatureReason.
     * @param signer is the label of an existing signer on which the software tries to find a private key.
     * @param outStr is the writer to append the new signature revision.
     * @param fieldName is the name of the field that need to be filled out.
     * @param numPage is referring to the page of the document where the params refer to.
     * @param llx is the lower left x-coordinate of the signature field.
     * @param lly is the lower left y-coordinate of the signature field.
     * @param width is the width of the signature field
     * @param height is the height of the signature field
     * @param certificationLevel possible values: 0- NOT_CERTIFIED, 1- CERTIFIED_NO_CHANGES_ALLOWED, 2- CERTIFIED_SIGN_FORM_FILLING,
     *  3- CERTIFIED_SIGN_FORM_FILLING_AND_ANNOTATIONS.
     * @param image: image to render in the visible signature.
     * @param label: label to apply to signature image in order to render personalized info.
     * @param fontSize: desired font size expressed as an integer value.
     * @throws CapiException if exceptions occur or if this document is already signed or certified.
     */

    public void addCertificationSignature(String signer, OutputStream outStr,
    		String fieldName, int numPage, float llx, float lly, float width, float height, int certificationLevel, Image image, String label, int fontSize) throws CapiException{

    	verifyAndSetCertificationPermission(certificationLevel);

        addSignatureRevision(true, signer, outStr, fieldName, numPage, llx, lly, width, height, image, label, fontSize);

    }

    /**
     * Add a Certification Signature to a PDF, optionally filling a pre-defined empty signature field.
     * Location and reason can be set using setSignatureLocation and setSignatureReason.
     * @param signer is the label of an existing signer on which the software tries to find a private key.
     * @param outStr is the writer to append the new signature revision.
     * @param fieldName is the name of the field that need to be filled out.
     * @param certificationLevel possible values: 0- NOT_CERTIFIED, 1- CERTIFIED_NO_CHANGES_ALLOWED, 2- CERTIFIED_SIGN_FORM_FILLING,
     *  3- CERTIFIED_SIGN_FORM_FILLING_AND_ANNOTATIONS.
     * @throws CapiException if exceptions occur or if this document is already signed or certified.
     */
     public void addCertificationSignature(String signer, OutputStream outStr,
                    String fieldName, int certificationLevel) throws CapiException{

    	verifyAndSetCertificationPermission(certificationLevel);

        addSignatureRevision(signer, outStr, fieldName);

         }


     /**
      * Certification is only allowed as the first signature of an uncertified document. A valid
      * level is stored on the instance and applies to the next signature added. Level 0 passes
      * too, but still requires an unsigned document.
      */
     private void verifyAndSetCertificationPermission(int certificationLevel) throws CapiException{

    	 checkClosed();

         ArrayList arr = af.getSignatureNames();
         if (arr != null && !arr.isEmpty())
        	 throw new CapiException("PDF is already signed. Certification Signature cannot be added.", 50050);


         int c = pdfReader.getCertificationLevel();
         if (c!=NOT_CERTIFIED) {
            if (debug) print("Document already certified");
            throw new CapiException("Document already certified. Certification signature cannot be added.", 50026);
         }

         switch (certificationLevel){
         case NOT_CERTIFIED:
         case CERTIFIED_NO_CHANGES_ALLOWED:
         case CERTIFIED_SIGN_FORM_FILLING:
         case CERTIFIED_SIGN_FORM_FILLING_AND_ANNOTATIONS:
        	 this.certificationLevel = certificationLevel;
        	 break;
         default:
        	 if (debug) print("Certification level value is not valid.");
             throw new CapiException("Certification level value not valid.", 1002);
         }
     }

    /**
     * Checks whether this Pdf is signed.
     * @return true if there is at least one filled signature, false otherwise.
     * @throws CapiException if nested exceptions occur.
     */
    public boolean isSigned() throws CapiException{
        checkClosed();
        return (name!=null);

    }

     /**
     * Adds a new empty signature field to the pdf
     *
     * @param outStr the Output stream of the new document.
     * @param t the signature field name
     * @param numPage is referring to the page of the document where the params refer to.
     * @param llx is the lower left x-coordinate of the signature field.
     * @param lly is the lower left y-coordinate of the signature field.
     * @param width is the width of the signature field
     * @param height is the height of the signature field
     *
     * @throws CapiException if nested exceptions occur.     */
    public void addEmptySignatureField(OutputStream outStr, String t, int numPage, float llx, float lly, float width, float height)  throws CapiException {

        if (t==null)
            throw new CapiException("Null fieldName", 1001);

        checkClosed();

        try{
            // Writes a full copy of the document, with a new blank signature field, to outStr.
            PdfStamper stp = new PdfStamper(pdfReader, outStr);
            PdfFormField sig = PdfFormField.createSignature(stp.getWriter());
            sig.setWidget(new Rectangle(llx,lly, llx+width, lly+height), null);
            sig.setFlags(PdfAnnotation.FLAGS_PRINT);
            // The default appearance is font Helv at size 0 (automatic size) in black.
            sig.put(PdfName.DA, new PdfString("/Helv 0 Tf 0 g"));
            sig.setFieldName(t);
            sig.setPage(numPage);
            stp.addAnnotation(sig, numPage);
            stp.close();

            if (debug) print("Empty visible signature field added.");

        }
        catch(Exception e) {
            if (debug) Trace.print(e);
            throw new CapiException("Errore adding empty signature field: " + e.getMessage(), 50050);
        }
        finally {
        	// Whatever the outcome, outStr and the reader are closed, and this instance refuses
        	// further use.
        	try {
        		outStr.close();
        	}
        	catch (IOException e){}
        	closed = true;
            pdfReader.close();

        }
    }

    /**
     * Deletes the temporary copy, if any. When there is none, the exception from the null field is
     * swallowed.
     */
    public void close()
    {
        pdfReader.close();
        try{
            if(temporaryPDFenv.exists())
                temporaryPDFenv.delete();
        }
        catch(Exception e){}
    }

    protected static void print(String s) {
    	Trace.print(System.currentTimeMillis() + ":[SignedPDF] " + s);
    }

    /**
    * Add a signature certificate to the pdf, if it is not already present in the pdf.
    *
    * @param bytes certificate data to add
    * @throws  CapiException if nested exceptions occur.
*/
   public void addSignatureCertificate(byte[] bytes) throws CapiException {
           checkClosed();

        Certificate cert = new Certificate(bytes);
        X509Certificate x509Cert = cert.getInternalCert();
        // X509Certificate equality compares encodings, so each certificate is stored once. The
        // vector's order becomes the chain order after the signer is moved first.
        if (!certsVector.contains(x509Cert))
            certsVector.addElement(x509Cert);
   }

   /**
    * After a revision is added, an empty field is added, or signing fails, the reader is closed
    * and the public methods refuse further use with 50003.
    */
   private void checkClosed() throws CapiException {
    if (closed)
        throw new CapiException("PDF has been closed, reread it from the outputstream used to add the signature revision", 50003);

   }



   /**
    * Add a set of certificate to the pdf, if it is not already present in the pdf.
    *
    * @param certArray certificates to be added to this document.
    * @throws  CapiException if nested exceptions occur.

   */
  public void addSignatureCertificates(Certificate[] certArray) throws CapiException{

      checkClosed();

      for (int i=0; i<certArray.length; i++)
          if (!certsVector.contains(certArray[i].getInternalCert()))
              certsVector.addElement(certArray[i].getInternalCert());


   }

   /**
   * Add a set of signature certificates to the pdf, if it is not already present in the pdf.
   *
   * @param strArray certificate data to add
   * @throws CapiException if nested exceptions occur.
*/
  public void addSignatureCertificates(String[] strArray) throws CapiException{

      checkClosed();

      for (int i=0; i<strArray.length; i++){
          Certificate cert = new Certificate(Util.getBytes(strArray[i]));
          if (!certsVector.contains(cert.getInternalCert()))
              certsVector.addElement(cert.getInternalCert());
      }
  }

    /**
     * List all the certificates included into the signed document.
     * @return an array of base64 encoded certificates data.
     * @throws CapiException if nested exceptions occur.
     */
    public String[] listCertificates() throws CapiException  {
        checkClosed();

        if (!isSigned())
            throw new CapiException("Pdf is not signed", 50001);


        String[] returnedCerts = null;

        try{

            // Returns the certificates stored in the last signature, each Base64-encoded.
            java.security.cert.Certificate[] arr = pdfP7.getCertificates();
            returnedCerts = new String[arr.length];

            for (int i=0; i<arr.length; i++)
                returnedCerts[i] = Util.base64EncodeStr(arr[i].getEncoded());
            return returnedCerts;

        }
        catch(Exception e) {
            if (debug) Trace.print(e);
            throw new CapiException("Internal error", 50050);
        }

    }

    /**
    * Gets signer certificate.
    *
    * @return the signer certificate
    *
    * @throws CapiException if the document is not signed or in case of an internal error.
    */
    public Certificate getSignerCertificate() throws CapiException
    {
        checkClosed();

        if (!isSigned())
            throw new CapiException("Pdf is not signed", 50001);

        Certificate cert = null;

        try {
            cert = new Certificate(pdfP7.getSigningCertificate().getEncoded());
        }
        catch (Exception e) {
            if (debug) Trace.print(e);
            throw new CapiException("Internal error", 50050);
        }
        return cert;
    }

    /**
     * Get the reason attached on the document.
     * @return a String representing the reason of signing the document.
     */
    public String getReason(){
        // This reads the reason of the last existing signature. A value set with
        // setSignatureReason is used only for the next revision.
        return (pdfP7==null?null:pdfP7.getReason());
    }

    /**
     * Set the reason attached to this signature revision.
     * @param reason a String representing the reason of signature.
     */
    public void setSignatureReason(String reason){
        this.reason = reason;

    }

    /**
     * Get the location attached on the document.
     * @return a String that represents the location of signing.
     */

    public String getLocation(){
        return (pdfP7==null?null:pdfP7.getLocation());
    }


    /**
     * Set the location attached to this signature revision.
     * @param location a String representing the location of signature.
     */
    public void setSignatureLocation (String location){
        this.location = location;
    }


    /**
     * Get the sign date attached on the document.
     * @return a Calendar that represents the sign date.
     */
    public Calendar getSignDate() {
        return (pdfP7==null?null:pdfP7.getSignDate());
    }

    /**
     * Get the name associated with the last signature revision.
     * @return a String that represents the last signature name.
     */
    public String getName(){
        return name;
    }

    /**
     * Set the current sign date of the document.
     * @param date: a Calendar representing the time of signing.
     */
    public void setSignatureSignDate(Calendar date){
        signDate = date;
    }

    /**
     * Verifies the signature and retrieves the signer certificate.
     * It does not verify the certificate chain nor check certificate revocation.
     * @return the encoded signer certificate.
     * @throws CapiException if document is not signed or the signature verification fails.
     *
    */
    public String verify() throws CapiException  {
           	checkClosed();

            if (!isSigned())
               throw new CapiException("Pdf is not signed", 50001);

            try {
            	if (!af.signatureCoversWholeDocument(name)){
            		if (debug) print("signatureCoversWholeDocument returned FALSE!" );
            		throw new CapiException("Signature does not cover whole document!", 3010);
            	}

            	PdfDictionary dicdic = af.getSignatureDictionary(name);
            	if (debug) print("af.getSignatureDictionary done " + name);
            	PdfName filter = dicdic.getAsName(PdfName.SUBFILTER);
            	if (debug) print("get SUBFILTER returned: " + filter.toString());
            	PdfObject o = dicdic.get(PdfName.BYTERANGE);
            	if (debug) print("get BYTERANGE done");
            	PdfArray ar = (PdfArray)PdfReader.getPdfObject(o);
            	// ByteRange is [start1, length1, start2, length2]. The gap between the two ranges
            	// is the hex /Contents string, and its two delimiters are subtracted here.
            	// Example: [0, 1000, 17002, 500] gives 17002 - 1000 - 2 = 16000 hex digits.
            	int calculatedSignatureSize = ar.getAsNumber(2).intValue() - ar.getAsNumber(1).intValue() - 2;

            	if (debug) print("calculatedSignatureSize: " + calculatedSignatureSize);

                o = PdfReader.getPdfObject(dicdic.get(PdfName.CONTENTS));
                // Each signature byte is two hex digits, so an 8000-byte /Contents gives 16000,
                // matching the example above.
                int realSignatureSize = o.getBytes().length *2;
                if (debug) print("realSignatureSize: " + realSignatureSize);

                // With the example ByteRange this is 17002 + 500 = 17502. It must equal the whole
                // file length, so no bytes may follow the signed revision.
                int calculatedRevisionSize = ar.getAsNumber(2).intValue()+ar.getAsNumber(3).intValue();
                if (debug) print("calculatedRevisionSize: " + calculatedRevisionSize);

                long retrievedRevisionSize = pdfReader.getFileLength();
                if (debug) print("retrievedRevisionSize: " + retrievedRevisionSize);

                if (debug) print("First ByteRange Offset: " + ar.getAsNumber(0).intValue());

                // The signature counts as covering the document only if all three hold: the first
                // range starts at byte 0, the gap holds exactly /Contents, and nothing follows the
                // second range. This is checked on top of signatureCoversWholeDocument.
                if (!(ar.getAsNumber(0).intValue()==0 && calculatedSignatureSize==realSignatureSize && calculatedRevisionSize==retrievedRevisionSize))
                	throw new CapiException("Signature does not cover whole document.", 3010);


            	// The signing-certificate attributes are checked before the cryptographic check. A
            	// mismatch found there stops verification before pdfP7.verify runs.
            	checkSigningCertificateESSCertID();

            	if (!pdfP7.verify()) {
                    throw new CapiException("Invalid signature" ,3010);
            	}
        		return getSignerCertificate().getEncoded();


        } catch(SignatureException se)  {
            if (debug) Trace.print(se);
            throw new CapiException("Invalid signature", 3010);
        } catch (CapiException e) {
            if (debug) Trace.print(e);
              throw e;
        } catch (Exception e) {
                if (debug) Trace.print(e);
                throw new CapiException("Internal error", 50050);
        }

    }

    private void instanceDigest() throws CapiException {
        try {
            msgDigest = MessageDigest.getInstance("SHA1", "BC");
          }
          catch (NoSuchAlgorithmException ex)
          {
                if (debug) Trace.print(ex);
                throw new CapiException("SHA1 Digest Algorithm not available", 50050);
          }
          catch (NoSuchProviderException ex)
          {
                if (debug) Trace.print(ex);
                throw new CapiException("Bouncy Castle Security Provider not available", 50050);
          }

        //creating second digest
        try
        {
            msgDigest256 = MessageDigest.getInstance("SHA256", "BC");
        }
        catch (NoSuchAlgorithmException ex)
        {
            if (debug) Trace.print(ex);
            throw new CapiException("SHA256 Digest Algorithm not available", 50050);
        }
        catch (NoSuchProviderException ex)
        {
            if (debug) Trace.print(ex);
            throw new CapiException("Bouncy Castle Security Provider not available", 50050);
        }
    }


    private CMSSignedData getSignedData() throws CapiException{


        PdfDictionary dicdic = af.getSignatureDictionary(name);
        PdfObject o = null;
        o = PdfReader.getPdfObject(dicdic.get(PdfName.CONTENTS));
    	// getOriginalBytes returns the decoded /Contents, including the zero padding after the DER
    	// signature.
    	byte[] signatureBytes = ((PdfString)o).getOriginalBytes();
        if (signatureBytes == null)
            throw new CapiException("Null parameters", 1001);

        CMSSignedData generator = null;

        try{

    	      generator = new CMSSignedData(signatureBytes);
    	      return generator;
      	}
    	catch(CMSException e)
    	{
            if (debug) Trace.print(e);
            throw new CapiException("Internal error", 50050);
        }
    }

    private SignerInformation getSignerInfo(CMSSignedData generator)
    throws CapiException
    {
        try {
            Collection c = (Collection) generator.getSignerInfos().getSigners();
            Vector signers = new Vector(c);
            if (signers.size() < 1) {
                throw new CapiException("No signer found", 50010);
            }
            // Only the first SignerInfo is used, by every getter that goes through this method.
            return (SignerInformation) signers.elementAt(0);
        }
        catch (Exception e) {
            if (debug) Trace.print(e);
            throw new CapiException("Cannot get signer info", 50023);
        }
    }


    /**
    * Gets signature value.
    *
    * @return the signer Signature value of the PDF
    *
    * @throws CapiException if the document is not signed or the format is not correct, or in case of an internal error.
    */
    public byte[] getSignature() throws CapiException
    {
        checkClosed();

        if (!isSigned())
            throw new CapiException("Pdf is not signed", 50001);

        CMSSignedData generator = getSignedData();

        SignerInformation signerInfo = null;
        byte[] result = null;

        try{
            signerInfo = getSignerInfo(generator);
            result = signerInfo.getSignature();

        }
        catch (Exception e) {
            if (debug) Trace.print(e);
            throw new CapiException("Cannot get signature value", 50023);
        }
        return result;
    }

    public String getSignerEncryptionAlg(int index) throws CapiException{
        checkClosed();
        if (!isSigned())
            throw new CapiException("Pdf is not signed", 50001);
        CMSSignedData generator = getSignedData();

        try{
            SignerInformation si = getSignerInfo(generator);

                // Only the plain RSA encryption OID maps to "RSA". Any other OID is returned as it
                // stands.
                if (si.getEncryptionAlgOID().equalsIgnoreCase(CMSSignedDataGenerator.ENCRYPTION_RSA)){
                    if (debug) print("[getEncryptionAlgOID] is ENCRYPTION_RSA");
                    return "RSA";
                }
                else {
                    if (debug) print("[getEncryptionAlgOID] " + si.getEncryptionAlgOID());
                    return si.getEncryptionAlgOID();
                }

           }
        catch (CapiException e) {
            if (debug) Trace.print(e);
            throw e;
        }
        catch (Exception e) {
            if (debug) Trace.print(e);
            throw new CapiException("Cannot get signer encryption algorithm oid " + e.getMessage(), 50023);
        }


    }

    /**
     * Get CMS SignerInfo digest algorithm: "SHA256", "SHA1" or otherwise its OID.
     * @throws CapiException if the document is not signed or nested exceptions occur.
     */
    public String getSignerDigestAlg() throws CapiException
    {
        checkClosed();

        if (!isSigned())
            throw new CapiException("Pdf is not signed", 50001);


        CMSSignedData generator = getSignedData();

        try{
          SignerInformation si = getSignerInfo(generator);
          if (debug) print("[getSignerDigestAlg] " + si.getDigestAlgOID());

          // The digest OID is compared with the same OID constants, so only SHA-1 and SHA-256 get
          // short names.
          if (si.getDigestAlgOID().equalsIgnoreCase(SHA256))
              return "SHA256";
          else if(si.getDigestAlgOID().equalsIgnoreCase(SHA1))
              return "SHA1";
          else
              return si.getDigestAlgOID();

           }
        catch (CapiException e) {
            if (debug) Trace.print(e);
            throw e;
           }
         catch (Exception e) {
             if (debug) Trace.print(e);
             throw new CapiException("Cannot get signer digest algorithm oid " + e.getMessage(), 50023);
       }


    }

    /**
     * Get CMS SignerInfo digest algorithm OID
     * @throws CapiException if the document is not signed or nested exceptions occur.
     */
    public String getSignerDigestAlgOid() throws CapiException
    {
        checkClosed();

        if (!isSigned())
            throw new CapiException("Pdf is not signed", 50001);


        CMSSignedData generator = getSignedData();

        try{
          SignerInformation si = getSignerInfo(generator);
          if (debug) print("[getSignerDigestAlg] " + si.getDigestAlgOID());
          return si.getDigestAlgOID();

           }
        catch (CapiException e) {
            if (debug) Trace.print(e);
            throw e;
           }
         catch (Exception e) {
             if (debug) Trace.print(e);
             throw new CapiException("Cannot get signer digest algorithm oid " + e.getMessage(), 50023);
       }


    }

    /**
     * Get signed attribute message-digest obj.
     * @return the message digest, or null if absent.
     * @throws CapiException if the document is not signed or nested exceptions occur.
     */
    public byte[] getMessageDigest() throws CapiException
    {
        checkClosed();

        if (!isSigned())
            throw new CapiException("Pdf is not signed", 50001);

        CMSSignedData generator = getSignedData();

        try {
            SignerInformation si = getSignerInfo(generator);

            return getMessageDigest(si);
        }
        catch (CapiException e) {
            if (debug) Trace.print(e);
            throw e;
       }
        catch (Exception e) {
            if (debug) Trace.print(e);
            throw new CapiException("Cannot get signer digest", 50023);
        }
    }



    private byte[] getMessageDigest(SignerInformation si) {
        AttributeTable at = si.getSignedAttributes();
        byte[] result = null;
        if (at != null){
            // Only the first value of the messageDigest attribute is read. The result is null when
            // the signer has no signed attributes or no such attribute.
            Attribute attr = at.get(CMSAttributes.messageDigest);
            if (attr != null)
                result = ((ASN1OctetString)attr.getAttrValues().getObjectAt(0).toASN1Primitive()).getOctets();
        }
        return result;
    }

    /**
    *  Verifies it exists and matches signing-certificate-v2 attribute.
    *
    *  @return returns the result of hasSigningCertificateV2.
    *
    */
    public boolean hasSigningCertificateV2() throws CapiException{

        checkClosed();

        if (!isSigned())
           throw new CapiException("Pdf is not signed", 50001);


        // Any failure is logged and reported as false rather than thrown.
        boolean result = false;

        try {

            X509Certificate x509Cert = pdfP7.getSigningCertificate();

            SignerInformation si = getSignerInfo(getSignedData());

            result = SignedEnvelope.hasSigningCertificateV2(si, x509Cert);

        }
        catch (CapiException e) {
            if (debug) Trace.print(e);
        }
        catch (Exception e) {
          if (debug) Trace.print(e);
        }
        return result;
   }

   /**
   *  Verifies it exists and matches signing-certificate-v2 attribute.
   *
   *  @return returns String containing algorithm OID or null if certificate-v2 is absent.
   *
   */
   public String getSigningCertificateV2HashAlg() throws CapiException{

       checkClosed();

       if (!isSigned())
          throw new CapiException("Pdf is not signed", 50001);


       // Any failure is logged and reported as null rather than thrown.
       String alg = null;

       try {

           X509Certificate x509Cert = pdfP7.getSigningCertificate();

           SignerInformation si = getSignerInfo(getSignedData());

           alg = SignedEnvelope.getSigningCertificateV2HashAlg(si, x509Cert);

       }
       catch (CapiException e) {
           if (debug) Trace.print(e);
       }
       catch (Exception e) {
         if (debug) Trace.print(e);
       }

        return alg;
  }

    /**
    *  Verifies it exists and matches signing-certificate attribute.
    *
    *  @return returns the result of hasSigningCertificate.
    *
    */
    public boolean hasSigningCertificate() throws CapiException{

        checkClosed();
        if (!isSigned())
           throw new CapiException("Pdf is not signed", 50001);


        boolean result = false;

        try {

            X509Certificate x509Cert = pdfP7.getSigningCertificate();

            SignerInformation si = getSignerInfo(getSignedData());

            result = SignedEnvelope.hasSigningCertificate(si, x509Cert);

        }
        catch (CapiException e) {
            if (debug) Trace.print(e);
        }
        catch (Exception e) {
          if (debug) Trace.print(e);
        }
        return result;
   }


    /**
     * Gets the signature timestamp token of the signer of the last signature on this document.
     * @return the byte array representing the timestamp token, or null if no signature token is found.
     * @throws CapiException if nested exceptions occur.
     */
    public byte[] getSignatureTimeStampToken() throws CapiException {
        checkClosed();

        if (!isSigned())
            throw new CapiException("Pdf is not signed", 50001);



        CMSSignedData generator = getSignedData();

        byte[] result = null;

        try{
           SignerInformation si = getSignerInfo(generator);

           AttributeTable attributes = si.getUnsignedAttributes();

           if (attributes != null) {
                // The token is the first attribute value, re-encoded as DER. The result is null
                // when unsigned attributes or this attribute are absent.
                Attribute attr = attributes.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
                if (attr != null) {
                    result = ContentInfo.getInstance(attr.getAttrValues().getObjectAt(0).toASN1Primitive()).getEncoded("DER");
                }

           }
        }
        catch (CapiException e) {
            if (debug) Trace.print(e);
            throw e;
        }
        catch (Exception e) {
            if (debug) Trace.print(e);
            throw new CapiException("Wrong timeStampToken format", 50023);
        }
    return result;
    }

    private void checkSigningCertificateESSCertID()throws CapiException{

    checkClosed();

    if (!isSigned())
       throw new CapiException("Pdf is not signed", 50001);

    CMSSignedData generator = getSignedData();

    SignerInformation si = null;

    try{
        si = getSignerInfo(generator);

        AttributeTable attributes = si.getSignedAttributes();
		if (attributes != null)  {
			// V1 is looked for first, and when it is present V2 is not checked. Only the first
			// entry of either list is compared with the signer certificate. A signature carrying
			// neither attribute passes this check.
			Attribute attr = attributes.get(PKCSObjectIdentifiers.id_aa_signingCertificate);
			if (attr != null) {
				if (debug) print("Found signing certificate attribute V1");

                ESSCertID essCertID_data = ESSCertID.getInstance(SigningCertificate.getInstance(attr.getAttrValues().getObjectAt(0)).getCerts()[0]);

				if (debug) print("Validating the first ESSCertID ...");
				SignedEnvelope.validateESSCertID(essCertID_data, pdfP7.getSigningCertificate());
				if (debug) print("ESSCertID V1 successfully validated.");
			}
			else {
			    attr = attributes.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
			    if (attr != null)
			    {
			        if (debug) print("Found signing certificate attribute V2.");

            		ASN1Sequence seq = (ASN1Sequence) attr.getAttrValues().getObjectAt(0);

                    SigningCertificateV2 signingCertV2 = SigningCertificateV2.getInstance(seq);
                    ESSCertIDv2 essCertIDv2_data = null;

                    try
                    {
                        essCertIDv2_data = signingCertV2.getCerts()[0];
                    }
                    catch(Exception e_ess)
                    {
                        if (debug) print("Cannot instantiate ESSCertIDv2: Exception " + e_ess.getMessage() + ". Retrying...");

                        // If getCerts cannot parse the list, the first entry is decoded by hand.
                        // seq[0] is the list of ESSCertIDv2, and its first element is the one
                        // checked.
                        ASN1Sequence subseq = ASN1Sequence.getInstance(seq.getObjectAt(0));

                        if(subseq.size()>0)
                        {
                            ASN1Sequence subseq2 = ASN1Sequence.getInstance(subseq.getObjectAt(0));

                            // A one-element ESSCertIDv2 leaves out hashAlgorithm, whose default is
                            // SHA-256. The hash is therefore wrapped with an explicit SHA-256
                            // identifier before validation.
                            if(subseq2.size()==1)
                            {
                                if (debug) print("ESSCertIDv2 contains only SHA256 Hash");

                                byte[] hash = ASN1OctetString.getInstance(subseq2.getObjectAt(0).toASN1Primitive()).getOctets();

                                essCertIDv2_data = new ESSCertIDv2(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), hash);
                            }
                            else
                            {
                                essCertIDv2_data = ESSCertIDv2.getInstance(subseq2);
                            }
                        }
                        else
                        {
                            throw new CapiException("Cannot parse ESSCertIDv2", 3010);
                        }
                    }

                    if(essCertIDv2_data==null)
                    {
                        throw new CapiException("Cannot parse ESSCertIDv2", 3010);
                    }

                    if (debug) print("Validating the first ESSCertID ...");
                    SignedEnvelope.validateESSCertID(essCertIDv2_data, pdfP7.getSigningCertificate());
                    if (debug) print("ESSCertID V2 successfully validated.");
			    }
			    else
			        if (debug) print("No signing certificate attribute V1 or V2 found.");
			}
		}
		else if(debug) print("No signed attribute found.");
	}
    catch (CapiException e) {
        if (debug) Trace.print(e);
        throw e;
    }
    catch (Exception e) {
        if (debug) Trace.print(e);
        throw new CapiException("Wrong timeStampToken format", 50023);
    }

    }

	/**
	* Sets debugging flag.
	*/
	public static void setDebug(boolean newDebug) {
		// Affects only this class. The initial value is copied from SignedEnvelope.debug when the
		// class loads.
		debug = newDebug;
	}

    /**
     * This class adapts the appearance's range stream to CMSTypedData, so the detached signature
     * is computed over exactly the ByteRange bytes. As an inner class, each instance also holds
     * its enclosing SignedPDF.
     */
    public class CMSProcessableRange implements CMSTypedData {
        private PdfSignatureAppearance sap;
        private byte[] buf=new byte[8192];
        public CMSProcessableRange(PdfSignatureAppearance sap) {
            super();
            this.sap=sap;
        }

        public void write(OutputStream out) throws IOException, CMSException {
            InputStream s = sap.getRangeStream();
            int read=0;
            // It copies in 8192-byte chunks and stops when read returns -1 at end of stream, or 0.
            while ((read=s.read(buf, 0, buf.length))>0){
                out.write(buf, 0, read);
            }
        }

        public Object getContent() { return sap; }

        public ASN1ObjectIdentifier getContentType() {
            // The content type is plain data, the eContentType a detached PDF signature carries.
            return new ASN1ObjectIdentifier(CMSSignedDataGenerator.DATA);
        }
    }

}
