package it.sellatec.ellips.capi;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;

import it.sellatec.ellips.capi.dts.Client;
import it.sellatec.ellips.capi.dts.DTSClient;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.dts.util.IllegalParamException;
import it.sellatec.ellips.capi.http.HttpsClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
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

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.Streams;

/**
 * Digitally signed envelope.
 * Allows signed data encoding and verification, using PKCS#7 signed data structure.<br>
 * Methods for parameters generation and management of signature time stamping, based on
 * time stamp tokens, are provided.<br>
 * Found signers digital certificates can be retrieved and encoded using Certificate
 * object. Also Counter Signature envelope parsing is supported.<br>
 * If a signer certificate is not already included into the envelope, a certificates 
 * collection can be set and certificates added to signed data will be retrieved from 
 * this vector and reported into generated pkcs#7 signed data.<br>
 * This object can be used to create both "explicit" and "implicit" signed data 
 * structures.<br>
 */
public class StreamSignedEnvelope
{
    /**
     * IMPLICIT encapsulates the content in the envelope, and EXPLICIT writes only the signature
     * with detached content. The streaming encoders pass encapsulate=true only for IMPLICIT.
     */
    public final static int IMPLICIT   = 1;
    public final static int EXPLICIT   = 2;

    /**
     * These values are compared with signer digest OIDs and with
     * CMSSignedDataGenerator.DIGEST_SHA1/DIGEST_SHA256. They must hold the same OID text, ignoring
     * case, or the default digest is rejected by addSigner with 1002.
     */
    public static final String SHA1 = SignedEnvelope.SHA1;
    public static final String SHA256 = SignedEnvelope.SHA256;
    
    /**
     * This stays null until a parse or the first signer. Most getters fail with 1001 or 50001
     * while it is null. It is rebuilt after every signer, countersignature or time stamp change.
     */
    private CMSSignedDataParser pkcs7SignedData = null;
    /**
     * Both digest instances are shared by all signing calls of this object. MessageDigest.digest()
     * leaves an instance reset, so the content digest that follows a certificate hash starts
     * clean.
     */
    private MessageDigest msgDigest = null;
    private MessageDigest msgDigest256 = null;
    private String msgDigestToBeUsed = SHA256;
    /**
     * These three vectors are parallel, one entry per signer in getSigners() order. They are
     * refilled together by SignedEnvelope.verifySigners, so an index is valid only if it is below
     * all three sizes.
     */
    private Vector<String> signerDnVector = new Vector<String>();
    private Vector<String> signerCertVector = new Vector<String>();
    private Vector<VerifyInfo> signerVerifyVector = new Vector<VerifyInfo>();
    /**
     * This is shared by reference with CounterSignedEnvelope in getCounterSignature. Duplicates
     * are avoided with contains(), and X509Certificate equality compares the encoded form.
     */
    protected Vector<X509Certificate> certsVector = new  Vector<X509Certificate> ();
    
    /**
     * This is a temporary copy of the last content signed, countersigned or time stamped. It is
     * reread to rebuild the parser against the new signer infos, because the caller's stream has
     * been consumed and closed by then.
     */
    private File fileContent = null;

    /**
     * A value of -1 exists only while a parsing constructor runs. The numeric order matters
     * because getEncoded accepts any status of at least ST_SIGN_ADDED, so both ST_SIGN_ADDED and
     * ST_PARSED can be encoded.
     */
    private int status = -1;
    private static final int ST_CREATE_NEW    = 0;
    private static final int ST_CERT_ADDED    = 1;
    private static final int ST_SIGN_ADDED    = 2;
    private static final int ST_PARSED        = 3;

    /**
     * When TSA is null, addSigner skips time stamping. Any non-null value triggers a token
     * request, and a DTSClient stores the marker "TSCLIENT" here only to make it non-null.
     */
    private String TSA = null;
    private String TSAhashAlgorithm = null;
    private String TSApolicy = null;
    private boolean TSAcertReq = true;
    private HttpsClient TSAhttps = null;
    private String TSABasicAuthUser = null;
    private String TSABasicAuthPassword = null;
    private DTSClient TSAClient = null;

    private int mode = IMPLICIT;

    /**
     * This flag is static, so switching it changes tracing for every instance at once.
     */
    static boolean debug = false;

        
    /**
     * Creates a StreamSignedEnvelope object from an existing pkcs#7 signed
     * data structure <b>implicit</b> ecoded and certificates retrieved from
     * the envelope.
     * If provided content and not detached, enveloped data will be read from
     * input stream and copied to content output stream.
     * 
     * @param in - input stream, containing signed envelope to be parsed.
     * @param out - output stream to write enveloped data; if null, content
     *              is read and skipped.
     * @throws CapiException
     *             generic error code or:<br>
     *             error code 1001: null parameter<br>
     *             error code 50000: envelope is detached<br>
     *             error code 50023: unknown envelope format<br>
     *             error code 50025: error writing envelope content<br>
     *             error code 50050: internal error<br>
     */
    public StreamSignedEnvelope(InputStream in, OutputStream out)
     throws CapiException
    {
        // Both streams are closed in the finally block even on success, so the caller cannot reuse
        // them.
        try {
            if (in == null)
                throw new CapiException("Null data", 1001);

            mode = IMPLICIT;

            checkRange("mode",mode,IMPLICIT,IMPLICIT);

            // The provider must be registered before instanceDigest asks for "BC" digests.
            Token.initializeSecurityProvider();

            instanceDigest();

            // CMSSignedDataParser computes digests while the content is streamed and exposes
            // signer infos only after the content has been read to the end. The content is
            // therefore piped or drained here, before setCertificatesAndSigners.
            parseImplicit(in,out);

            setCertificatesAndSigners();

            if (debug)
                print("getting signers DN OK");
            status = ST_PARSED;
        }
        catch (CapiException ce) {
            // Only CapiException is caught here. Parse and certificate failures have already been
            // turned into CapiException codes by the helpers.
            throw ce;
        }
        finally {
            try { in.close(); } catch (Exception ex) {}
            try { if (out != null) out.close(); } catch (Exception ex) {}
        }
    }

    /**
     * Creates a StreamSignedEnvelope object from an existing pkcs#7 signed
     * data structure <b>explicit</b> ecoded and certificates retrieved from
     * the envelope.
     * 
     * @param signature - input stream, containing signed envelope to be parsed.
     * @param content - input stream containing detached content.
     * @throws CapiException
     *             error code 50050: any error<br>
     */
    public StreamSignedEnvelope(InputStream signature, InputStream content)
                                throws CapiException
    {
        try {
            if (signature == null)
                throw new CapiException("Null data", 1001);
            if (content == null)
                throw new CapiException("Null data", 1001);

            mode = EXPLICIT;

            checkRange("mode",mode,EXPLICIT,EXPLICIT);

            Token.initializeSecurityProvider();

            instanceDigest();

            // Draining the detached content inside parseExplicit feeds the digest calculators.
            // Signer infos read afterwards can then check messageDigest.
            parseExplicit(signature,content);

            setCertificatesAndSigners();

            if (debug)
                print("decode > Getting signers DN OK");
            status = ST_PARSED;
        }
        catch (Exception ex) {
            if (debug)
                Trace.print(ex);
            // Every failure in this constructor reaches the caller as 50050, carrying the cause's
            // message.
            throw new CapiException("Exception " + ex.getMessage(),
                                          50050);
        }
        finally {
            try { signature.close(); } catch (Exception ex) {}
            try { content.close(); } catch (Exception ex) {}
        }
    }
    
    /**
     * Check if the specified input stream content is DER encoded pkcs#7 
     * signed data.
     */
    public static boolean isDERSignedData(InputStream in)
    {
        // Only the outer SEQUENCE and the contentType OID are read. The result is true exactly
        // when that OID is id-signedData, and any parse error, including a non-SEQUENCE start,
        // gives false.
        ASN1InputStream asnInputStream = new ASN1InputStream(in);
        
        try
        {
            if (debug) 
                Trace.print("[isSignedData] Checking if content is a DER Signed Data ...");

            ASN1StreamParser parser = new ASN1StreamParser(in, Integer.MAX_VALUE);
            ASN1SequenceParser s = (ASN1SequenceParser)parser.readObject();

            ASN1Encodable doe = s.readObject();

            if(doe == null || !(doe instanceof DERObjectIdentifier))
                throw new CapiException("Invalid ContentInfo",
                                         50040);
        
            DERObjectIdentifier oid = (DERObjectIdentifier)doe;

            if (oid.getId().compareToIgnoreCase(CMSObjectIdentifiers.signedData.getId())!=0)
                throw new CapiException(oid.getId()+"  is not SignedData OID",
                                         50040);
                                         
            if (debug)
                    Trace.print("[isSignedData] Found SignedData OID Content Type.");
                                         
            return true;
        }
        catch(Exception ex)
        {
            if (debug) {
                Trace.print(ex);
            }
            return false;
        }
        finally 
        {
            // The caller's stream is always closed, so it cannot be rewound and reread after the
            // check.
            try { in.close(); } catch (IOException ex) {}
        }
    }

    /**
     * Check if the specified input stream content is PEM encoded pkcs#7 
     * signed data.
     */
    public static boolean isPEMSignedData(InputStream in)
    {
        ByteArrayInputStream bin = null;
        BufferedReader reader = null;
                
        try{
            byte[] buff = new byte[256];
            // Only one read of at most 256 bytes is made. A short read is enough, since just the
            // header and first base64 line are examined.
            in.read(buff,0,256);
            String strPkcs7 = new String(buff);
            bin = new ByteArrayInputStream(buff);
            reader = new BufferedReader(new InputStreamReader(bin));
           // The header test is case sensitive and expects exactly "-----BEGIN PKCS7-----".
           // Without it, the first line itself is taken as base64.
           if (strPkcs7.startsWith("-----BEGIN PKCS7-----"))
                reader.readLine();

           String firstLine = reader.readLine();
            // Lines of 40 characters or fewer give false. Only a prefix of the line is decoded,
            // because isDERSignedData stops after the content-type OID at the start of the
            // structure.
            if (firstLine != null && firstLine.length() > 40) {
                byte[] firstBytes = Base64.decode(firstLine.substring(0,40));
                return isDERSignedData(new ByteArrayInputStream(firstBytes));
            }
        } catch (FileNotFoundException ex) {
            Trace.print(ex);
        } catch (IOException ex) {
            Trace.print(ex);
        } finally {
            try { in.close(); } catch (IOException ex) {}
            try { if (bin != null) bin.close(); } catch (IOException ex) {}
            try { if (reader != null) reader.close(); } catch (IOException ex) {}
        }
        return false;
    }

    /**
     * This may run only after the parser's content has been fully read. It replaces certsVector
     * with the envelope's certificates and recomputes every signer's verification result.
     */
    private void setCertificatesAndSigners() throws CapiException
    {
        if (debug)
            print("getting certificates...");
        Store certstore = null;
        try {
            certstore = pkcs7SignedData.getCertificates();
        }
        catch (CMSException ex) {
            if (debug)
                Trace.print(ex);
            throw new CapiException("CMSException", 
                                          50050);
            
        }
        catch (Exception ex) {
            if (debug)
                Trace.print(ex);
            throw new CapiException("Exception " + ex.getMessage(), 
                                          50050);
        }
        
        try
        {
            if (debug && certstore == null)
                print("no certificates found!");
            X509Certificate[] certs =
                    Certificate.getX509CertificatesFromStore(certstore);
            // Certificates added earlier through addCertificate are replaced by those the envelope
            // actually carries.
            certsVector = new  Vector<X509Certificate> (Arrays.asList(certs));
        }
        catch (Exception ex) {
            if (debug)
                Trace.print(ex);
            throw new CapiException("StoreException", 50050);
            
        }
        if (debug)
            print(certsVector.size() + " certificates found");
        

        if (debug)
            print("getting signers DN...");
        try {
            SignerInformationStore signerInform = pkcs7SignedData.getSignerInfos();

            Collection c = signerInform.getSigners();
            Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(c);

            if (debug)
                print("signerInformVector size = " + signerInformVector.size());

            signerDnVector = new Vector<String>();
            signerCertVector = new Vector<String>();
            signerVerifyVector = new Vector<VerifyInfo>();

            // Verification happens here, once per signer. verify(index) only reports the stored
            // result.
            SignedEnvelope.verifySigners(certstore,signerInformVector,
                                       signerDnVector,
                                       signerCertVector,
                                       signerVerifyVector);
        }
        catch (Exception ex) {
            if (debug)
                Trace.print(ex);
            throw new CapiException(ex.getMessage(), 50050);
        }

    }

    /**
     * Gets an array of String list of signers DN.
     */
    public String [] listSigners()
    {
        // This copies into a new array, so callers cannot change the internal vector. The result
        // is empty before any parse or signer.
        String[] ret = new String[signerDnVector.size()];
        for (int i=0;i<ret.length;i++)
            ret[i] = (String)signerDnVector.elementAt(i);
        
        return ret;
    }



    /**
     * Gets an array of String containing envelope certificates.
     * Certificates strings are encoded in base64 format
     * without begin and end certificate string headers.
     * It may contain even CA certificates.
     * 
     * @return String array of certificates encoded in base64 format.
     * @throws CapiException
     *             generic error code or:<br>
     *             error code 50050: internal error<br>
     * @see Certificate#getEncoded()
     */
    public String [] listCertificates() throws CapiException
    {
        try {
            String[] ret = new String[certsVector.size()];
            for (int i=0;i<ret.length;i++)
            {
                X509Certificate cert = (X509Certificate)certsVector.elementAt(i);
                Certificate certBean = new Certificate(cert);
                
                ret[i] =  certBean.getEncoded();
            }
            return ret;
        }
        catch (CapiException ce) {
            if (debug)
                Trace.print(ce);
            throw ce;
        }
        catch (Exception ex) {
            if (debug)
                Trace.print(ex);
            throw new CapiException("Internal error", 50050);
        }
    }

    /**
     * Verifies the specified signer signature, if signed atributes hash matches
     * signature and if signed attributes contain same signer certificate returned
     * from this method, if SigningCertificate or SigningCertificateV2 attribute is
     * present.
     * If signed atributes are present, messageDigest of the content is also verified.
     * 
     * @param index - the index of signer to verify into the signer's array
     * @return this signer DN certificate string, encoded in base64 format
     *          without begin and end certificate string headers.
     * @throws CapiException
     *             generic error code or:<br>
     *             error code 50001: not signed envelope<br>
     *             error code 50010: unknown signers<br>
     *             error code 3010: signature verification failed<br>
     * @see Certificate#getEncoded()
     */
    public String verify(int index) throws CapiException
    {
        // The index must fit all three parallel vectors. A mismatch in their sizes is reported as
        // an unknown signer.
        if (pkcs7SignedData == null)
            throw new CapiException("Data must be signed before", 50001);

        if (index < 0 || index >= signerDnVector.size())
            throw new CapiException("Wrong signer index", 50010);

        if (index < 0 || index >= signerCertVector.size())
            throw new CapiException("Wrong signer index", 50010);

        if (index < 0 || index >= signerVerifyVector.size())
            throw new CapiException("Wrong signer index", 50010);

        // With ST_CERT_ADDED the envelope is rebuilt with certsVector and the signers are verified
        // again before the stored result is read.
        if (status == ST_CERT_ADDED)
            setCerts();

        VerifyInfo verifyInfo = (VerifyInfo) signerVerifyVector.elementAt(index);

        if (verifyInfo.isValid())
            return (String) signerCertVector.elementAt(index);
        else
            throw new CapiException("Invalid signature", 3010, verifyInfo.getReason());
    }
    
    /**
     * Gets the specified signer certificate string, without verifying it.
     * 
     * @param index - the index of signer to get into the signer's array
     * @return this signer DN certificate string, encoded in base64 format
     *          without begin and end certificate string headers.
     * @throws CapiException
     *             error code 50001: not signed envelope<br>
     *             error code 50010: unknown signers<br>
     * @see Certificate#getEncoded()
     */
    public String getSignerCertificate(int index) throws CapiException
    {
        if (pkcs7SignedData == null)
            throw new CapiException("Data must be signed before", 50001);

        if (index < 0 || index >= signerDnVector.size())
            throw new CapiException("Wrong signer index", 50010);

        if (index < 0 || index >= signerCertVector.size())
            throw new CapiException("Wrong signer index", 50010);

        if (index < 0 || index >= signerVerifyVector.size())
            throw new CapiException("Wrong signer index", 50010);
        
        return (String) signerCertVector.elementAt(index);
    }
    
    /**
     * Gets the specified signer digital signature value.
     * 
     * @param index - the index of signer to get into the signer's array
     * @return this signer signature encoded value.
     * @throws CapiException
     *             generic error code or:<br>
     *             error code 1001: null parameter<br>
     *             error code 50010: unknown signers<br>
     *             error code 50023: error parsing signature value<br>
     */
    public byte [] getSignature(int index)  throws CapiException
    {
        if (pkcs7SignedData == null)
            throw new CapiException("Null parameters", 1001);

        try
        {
            // The index is positional in getSigners(), the same collection
            // setCertificatesAndSigners walked, so it lines up with listSigners().
            SignerInformationStore signerInform = pkcs7SignedData.getSignerInfos();
            Collection c = signerInform.getSigners();
            Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(c);

            if (index < 0 || index >= signerInformVector.size())
                throw new CapiException("Wrong signer index", 50010);

            SignerInformation signerInfo = (SignerInformation) signerInformVector.elementAt(index);

            return signerInfo.getSignature();
        }
        catch (CapiException e)
        {
            if (debug)
                Trace.print(e);
            throw e;
        }
        catch (Exception e)
        {
            if (debug)
                Trace.print(e);
            throw new CapiException("Cannot get signature value",
                                          50023);
        }
    }

    /**
     * Checks if the specified signer signed attributes contain SigningCertificateV2
     * attribute, defined by IETF RFC 3850. 
     * 
     * @param index - the index of signer to verify into the signer's array
     * @return true if SigningCertificateV2 attribute in present.
     * @throws CapiException
     *             generic error code or:<br>
     *             error code 1001: null parameter<br>
     *             error code 50010: unknown signers<br>
     */
    public boolean hasSigningCertificateV2(int index) throws CapiException
    {
        if (pkcs7SignedData == null)
            throw new CapiException("Null parameters", 1001);
        if (pkcs7SignedData == null)
            throw new CapiException("Data must be signed before", 50001);

        if (index < 0 || index >= signerDnVector.size())
            throw new CapiException("Wrong signer index", 50010);

        if (index < 0 || index >= signerCertVector.size())
            throw new CapiException("Wrong signer index", 50010);

        if (index < 0 || index >= signerVerifyVector.size())
            throw new CapiException("Wrong signer index", 50010);

        VerifyInfo verifyInfo = (VerifyInfo) signerVerifyVector.elementAt(index);
        return verifyInfo.hasSigningCertificateV2();
    }

    /**
     * Checks if the specified signer signed attributes contain SigningCertificate
     * attribute.
     * 
     * @param index - the index of signer to verify into the signer's array
     * @return true if SigningCertificate attribute in present.
     * @throws CapiException
     *             generic error code or:<br>
     *             error code 1001: null parameter<br>
     *             error code 50010: unknown signers<br>
     */
    public boolean hasSigningCertificate(int index) throws CapiException
    {
        if (pkcs7SignedData == null)
            throw new CapiException("Null parameters", 1001);
        if (pkcs7SignedData == null)
            throw new CapiException("Data must be signed before", 50001);

        if (index < 0 || index >= signerDnVector.size())
            throw new CapiException("Wrong signer index", 50010);

        if (index < 0 || index >= signerCertVector.size())
            throw new CapiException("Wrong signer index", 50010);

        if (index < 0 || index >= signerVerifyVector.size())
            throw new CapiException("Wrong signer index", 50010);

        VerifyInfo verifyInfo = (VerifyInfo) signerVerifyVector.elementAt(index);
        return verifyInfo.hasSigningCertificate();
    }

    /**
     * Checks signedAttributes do not exist.
     * 
     * @param index - the index of signer to verify into the signer's array
     * @return true if no SignedAttribute is present; false also on errors.
     * @throws CapiException
     *             generic error code or:<br>
     *             error code 1001: null parameter<br>
     *             error code 50010: unknown signers<br>
     */
    public boolean hasNoSignerAttribute(int index) 
        throws CapiException
    {
        if (pkcs7SignedData == null)
            throw new CapiException("Null parameters", 1001);
        if (pkcs7SignedData == null)
            throw new CapiException("Data must be signed before", 50001);

        if (index < 0 || index >= signerDnVector.size())
            throw new CapiException("Wrong signer index", 50010);

        if (index < 0 || index >= signerCertVector.size())
            throw new CapiException("Wrong signer index", 50010);

        if (index < 0 || index >= signerVerifyVector.size())
            throw new CapiException("Wrong signer index", 50010);

        try
        {
            SignerInformationStore signerInform = pkcs7SignedData.getSignerInfos();
            Collection c = signerInform.getSigners();
            Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(c);

            if (index < 0 || index >= signerInformVector.size())
                throw new CapiException("Wrong signer index", 50010);

            SignerInformation signerInfo = (SignerInformation) signerInformVector.elementAt(index);

            // Any error here yields false instead of an exception.
            return SignedEnvelope.hasNoSignedAttribute(signerInfo);
        }
        catch (CapiException e)
        {
            if (debug)
                Trace.print(e);
            return false;
        }
        catch (Exception e)
        {
            if (debug)
                Trace.print(e);
            return false;
        }
    }

    /**
     * Checks if the specified signer signed attributes contain SigningCertificateV2
     * attribute, defined by IETF RFC 3850, and gets the digest algorithm used.
     * 
     * @param index - the index of signer to verify into the signer's array
     * @return the digest algorithm used, or null on errors.
     * @throws CapiException
     *             generic error code or:<br>
     *             error code 1001: null parameter<br>
     *             error code 50010: unknown signers<br>
     */
    public String getSigningCertificateV2HashAlg(int index)
        throws CapiException
    {
        if (pkcs7SignedData == null)
            throw new CapiException("Null parameters", 1001);
        if (pkcs7SignedData == null)
            throw new CapiException("Data must be signed before", 50001);

        if (index < 0 || index >= signerDnVector.size())
            throw new CapiException("Wrong signer index", 50010);

        if (index < 0 || index >= signerCertVector.size())
            throw new CapiException("Wrong signer index", 50010);

        if (index < 0 || index >= signerVerifyVector.size())
            throw new CapiException("Wrong signer index", 50010);

        String cert = (String) signerCertVector.elementAt(index);

        try
        {
            SignerInformationStore signerInform = pkcs7SignedData.getSignerInfos();
            Collection c = signerInform.getSigners();
            Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(c);

            if (index < 0 || index >= signerInformVector.size())
                throw new CapiException("Wrong signer index", 50010);

            SignerInformation signerInfo = (SignerInformation) signerInformVector.elementAt(index);

            // The signer certificate string is decoded back to a certificate, so the ESS hash in
            // the signed attributes can be compared against it.
            Certificate certificate = new Certificate(Util.getBytes(cert));

            return SignedEnvelope.getSigningCertificateV2HashAlg(signerInfo, certificate.getInternalCert());
        }
        catch (CapiException e)
        {
            if (debug)
                Trace.print(e);
            return null;
        }
        catch (Exception e)
        {
            if (debug)
                Trace.print(e);
            return null;
        }
    }

    
    /**
     * Returns the envelope signer info digest algoritm.
     * @param index - the index of signer to verify into the signer's array
     * @return "SHA256" or "SHA1", otherwise the digest algoritm <i>oid</i>.
     * @throws CapiException generic error code or:<br>
     *         error code 50023: error parsing signer data<br>
     *         error code 1001: null parameter<br>
     *         error code 50010: unknown signer<br>
     */
    public String getSignerDigestAlg(int index)  throws CapiException
    {
        if (pkcs7SignedData == null)
            throw new CapiException("Null parameters", 1001);

        try
        {
            SignerInformationStore signerInform = pkcs7SignedData.getSignerInfos();
            Collection c = signerInform.getSigners();
            Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(c);

            if (index < 0 || index >= signerInformVector.size())
                throw new CapiException("Wrong signer index", 50010);

            SignerInformation signerInfo = (SignerInformation) signerInformVector.elementAt(index);
        
            if (debug)
                print("[getSignerDigestAlg] " + signerInfo.getDigestAlgOID());
            
            // Only the two known OIDs are mapped to names. Any other digest comes back as its raw
            // OID string.
            if (signerInfo.getDigestAlgOID().equalsIgnoreCase(SHA256))
                return "SHA256";
            else if (signerInfo.getDigestAlgOID().equalsIgnoreCase(SHA1))
                return "SHA1";
            else
                return signerInfo.getDigestAlgOID();
        }
        catch(CapiException ce)
        {
            if (debug)
                Trace.print(ce);
            throw ce;
        }
        catch(Exception ex)
        {
            if (debug)
                Trace.print(ex);
            throw new CapiException("Cannot get signer digest algorithm oid " + ex.getMessage(),
                                    50023);
        }
    }

    /**
     * Returns the envelope signer info digest algoritm
     * <i>oid</i>.
     * @param index - the index of signer to verify into the signer's array
     * @return  signer info digest algoritm <i>oid</i>.
     * @throws CapiException generic error code or:<br>
     *         error code 50023: error parsing signer data<br>
     *         error code 1001: null parameter<br>
     *         error code 50010: unknown signer<br>
     */
    public String getSignerDigestAlgOid(int index)
      throws CapiException
    {
        if (pkcs7SignedData == null)
            throw new CapiException("Null parameters", 1001);

            try
        {
            SignerInformationStore signerInform = pkcs7SignedData.getSignerInfos();
            Collection c = signerInform.getSigners();
            Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(c);

            if (index < 0 || index >= signerInformVector.size())
                throw new CapiException("Wrong signer index", 50010);

            SignerInformation signerInfo = (SignerInformation) signerInformVector.elementAt(index);
        
            if (debug)
                print("[getSignerDigestAlg] " + signerInfo.getDigestAlgOID());

            return signerInfo.getDigestAlgOID();
        }
        catch(CapiException ce)
        {
            if (debug)
                Trace.print(ce);
            throw ce;
        }
        catch(Exception ex)
        {
            if (debug)
                Trace.print(ex);
            throw new CapiException("Cannot get signer digest algorithm oid " + ex.getMessage(),
                                    50023);
        }
    }

    /**
     * Returns the envelope signer info Encryption algoritm.
     * @param index - the index of signer to verify into the signer's array
     * @return "RSA" for RSA encryption, otherwise the encryption algoritm
     * <i>oid</i>.
     * @throws CapiException generic error code or:<br>
     *         error code 50023: error parsing signer data<br>
     *         error code 1001:  null parameter<br>
     *         error code 50010: unknown signer<br>
     */
    public String getSignerEncryptionAlg(int index) 
        throws CapiException
    {
        if (pkcs7SignedData == null)
            throw new CapiException("Null parameters", 1001);

        try
        {
            SignerInformationStore signerInform = pkcs7SignedData.getSignerInfos();
            Collection c = signerInform.getSigners();
            Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(c);

            if (index < 0 || index >= signerInformVector.size())
                throw new CapiException("Wrong signer index", 50010);

            SignerInformation signerInfo = (SignerInformation) signerInformVector.elementAt(index);

            // Only RSA is mapped to a name. Other signature algorithms are returned as OIDs.
            if (signerInfo.getEncryptionAlgOID().equalsIgnoreCase(CMSSignedDataGenerator.ENCRYPTION_RSA))
            {
                if (debug)
                    print("[getEncryptionAlgOID] is ENCRYPTION_RSA");
                return "RSA";
            }
            else
            {
                if (debug)
                    print("[getEncryptionAlgOID] " + signerInfo.getEncryptionAlgOID());
                return signerInfo.getEncryptionAlgOID();
            }
        }
        catch(CapiException ce)
        {
            if (debug)
                Trace.print(ce);
            throw ce;
        }
        catch(Exception ex)
        {
            if (debug)
                Trace.print(ex);
            throw new CapiException("Cannot get signer encryption algorithm oid " + ex.getMessage(),
                                    50023);
        }
    }

    /**
     * Returns the envelope signature signing time, if signing time signed
     * attribute exists. Otherwise return null value. The signing time set
     * by the signer is based on his local clock.
     * @param index - the index of signer to verify into the signer's array
     * @param dformat - date output format, as in java.text.SimpleDateFormat
     * @return the envelope signing time or null.
     * @throws CapiException
     *             generic error code or:<br>
     *             error code 50023: error parsing signer data<br>
     *             error code 1001: null parameter<br>
     *             error code 50010: unknown signer<br>
     * @see Date
     */
    public String getSigningTime(int index, String dformat)
            throws CapiException
    {
        if (pkcs7SignedData == null)
            throw new CapiException("Null parameters", 1001);

            Date signatureTime;

        try
        {
            SignerInformationStore signerInform = pkcs7SignedData.getSignerInfos();
            Collection c = signerInform.getSigners();
            Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(c);

            if (index < 0 || index >= signerInformVector.size())
                throw new CapiException("Wrong signer index", 50010);

            SignerInformation signerInfo = (SignerInformation) signerInformVector.elementAt(index);
            
            // A missing signingTime attribute, or a signer with no signed attributes, gives null
            // rather than an error. A bad dformat ends up as 50023.
            signatureTime = getSignatureTime(signerInfo);
            if (signatureTime == null)
                return null;

            return Util.formatDate(signatureTime, dformat);
        }
        catch(CapiException ce)
        {
            if (debug)
                Trace.print(ce);
            throw ce;
        }
        catch(Exception ex)
        {
            if (debug)
                Trace.print(ex);
            throw new CapiException("Wrong signingTime format",
                                     50023);
        }
    }

    /**
     * Returns so called "message digest authential attribute", if exists,
     * that is the same digest used to create the signature.<br>
     * When a signature is verified, content digest calculated by the
     * verification process is compared to this one.
     * @param index - the index of signer to verify into the signer's array
     * @return the message digest authential attribute value or
     *        null if the attribute is not exist.
     * @throws CapiException generic error code or:<br>
     *          error code 50023: error parsing signer data<br>
     *          error code 1001: null parameter<br>
     *          error code 50010: unknown signer<br>
     */
    public byte[] getMessageDigest(int index)
                            throws CapiException
   {
     if (pkcs7SignedData == null)
       throw new CapiException("Null parameters", 1001);

     try
     {
         SignerInformationStore signerInform = pkcs7SignedData.getSignerInfos();
         Collection c = signerInform.getSigners();
         Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(c);

         if (index < 0 || index >= signerInformVector.size())
             throw new CapiException("Wrong signer index", 50010);

         SignerInformation signerInfo = (SignerInformation) signerInformVector.elementAt(index);
         
         return getMessageDigest(signerInfo);
     }
     catch(CapiException ce)
     {
         if (debug)
             Trace.print(ce);
         throw ce;
     }
     catch(Exception ex)
     {
         if (debug)
             Trace.print(ex);
         throw new CapiException("Wrong signingTime format",
                                  50023);
     }
   }     
 
      /**
       * Only the first value of messageDigest is read. A value that is not an OCTET STRING fails
       * with ClassCastException, which the public wrapper reports as 50023.
       */
      private byte[] getMessageDigest(SignerInformation signerInformation)
      {
        AttributeTable signedAttributeTable = signerInformation.getSignedAttributes();
        byte[] messageDigest_value = null;

        if (signedAttributeTable != null)
        {
          Attribute messageDigest_attribute = signedAttributeTable.get(CMSAttributes.messageDigest);

          if (messageDigest_attribute != null)
          {
            ASN1OctetString val = (ASN1OctetString) messageDigest_attribute.getAttrValues().getObjectAt(0).toASN1Primitive();
            messageDigest_value = val.getOctets();
          }
        }
        return messageDigest_value;
    }

    
    private Date getSignatureTime(SignerInformation signerInformation)
    {
        AttributeTable signedAttributeTable = signerInformation.getSignedAttributes();
        Date signingTime = null;

        if (signedAttributeTable != null)
        {
            Attribute signingTime_attribute = signedAttributeTable.get(CMSAttributes.signingTime);

            if (signingTime_attribute != null)
            {
                // Time.getInstance accepts both UTCTime and GeneralizedTime encodings.
                Time time = Time.getInstance(signingTime_attribute.getAttrValues().getObjectAt(0).toASN1Primitive());
                signingTime = time.getDate();
            }
        }
        return signingTime;
    }

    private boolean isPreviousSigner(SignerInformation si) throws CMSException
    {
        if (pkcs7SignedData == null)
            return false;
        for (Object o : pkcs7SignedData.getSignerInfos().getSigners())
            if (Arrays.equals(((SignerInformation) o).getSignature(), si.getSignature()))
                return true;
        return false;
    }

    
    /*****************************************************************/
    /**
     * Creates a new StreamSignedEnvelope object specifying encoding mode (implicit or explicit).
     * 
     * @param mode IMPLICIT or EXPLICIT value.
     * @throws CapiException error code 1002
     */
    public StreamSignedEnvelope(int mode) throws CapiException
    {

        // Bounds are inclusive, so only 1 and 2 pass. Unlike the parsing constructors this does
        // not register the provider, so "BC" must already be available or instanceDigest fails
        // with 50050.
        checkRange("mode",mode,IMPLICIT,EXPLICIT);

        this.mode = mode;
        this.status = ST_CREATE_NEW;
        this.pkcs7SignedData = null;
       
        instanceDigest();
    }
    
    /**
     * Both digests are created eagerly, so a missing SHA1 or SHA256 fails construction even if
     * only the other is ever used.
     */
    private void instanceDigest() 
      throws CapiException
    {

        try
        {
          msgDigest = MessageDigest.getInstance("SHA1", "BC");
        }
        catch (NoSuchAlgorithmException nsaex)
        {
            if (debug)
                Trace.print(nsaex);
            throw new CapiException ("SHA1 Digest Algorithm not available", 50050);
        }
        catch (NoSuchProviderException nspex)
        {
            if (debug)
                Trace.print(nspex);
            throw new CapiException ("Bouncy Castle Security Provider not available", 
                                   50050);
        }
        try
        {
          msgDigest256 = MessageDigest.getInstance("SHA256", "BC");
        }
        catch (NoSuchAlgorithmException nsaex)
        {
            if (debug)
                Trace.print(nsaex);
            throw new CapiException ("SHA256 Digest Algorithm not available", 50050);
        }
        catch (NoSuchProviderException nspex)
        {
            if (debug)
                Trace.print(nspex);
            throw new CapiException ("Bouncy Castle Security Provider not available", 
                                   50050);
        }
    }
    /**
     * Adds a new certificate to enveloped certificates list.
     * If the specified certificate already exists into the list, it is not added.
     * 
     * @param derCert - certificate X509 encoded, as returned from Certificate's 
     * <em>getEncoded</em> function.
     * @throws CapiException processing failed.
     * @see Certificate#getEncoded
     */
    public void addCertificate(byte[] derCert) throws CapiException
    {
        // All four named states pass. Only the transient -1 of a parsing constructor is rejected.
        if (status != ST_CREATE_NEW && status != ST_CERT_ADDED
            && status != ST_SIGN_ADDED && status != ST_PARSED)
            throw new CapiException("Certificate cannot be set",
                                    50040);
        

        Certificate certificate = new Certificate(derCert);
        X509Certificate x509 = certificate.getInternalCert();

        if (!certsVector.contains(x509))
            certsVector.addElement(x509);
    }
    
    /**
     * Sets Time Stamp Server Authority (TSA) and signature time stamp 
     * token parameters, that will be used in the next addSigner calls.
     * This TSA is used with an HttpsClient connection, if given.
     * 
     * @param uri - URL of the the server providing Time Stamp Token service.
     * @param tsHashAlgorithm - hash algorithm used to build time stamping request:
     *      "SHA-1", "SHA-256", "MD5" or NULL.
     * @param tsPolicy - time Stamp policy OID.
     * @param certReq - true if signing authority cert is request too
     * @param https - an already connected HttpsClient, or null.
     * @throws CapiException invalid hash algorithm
     * @see HttpsClient
     * @see HTTP_URLConnection
     */
    public void setSignatureTimeStampParams(String uri,
                                            String tsHashAlgorithm,
                                            String tsPolicy, 
                                            boolean certReq,
                                            HttpsClient https)
                            throws CapiException
    {
        // A null hash algorithm is accepted here. Names are matched ignoring case, so "sha-256"
        // passes.
        if ( tsHashAlgorithm != null && tsHashAlgorithm.compareToIgnoreCase("SHA-1") != 0 &&
             tsHashAlgorithm.compareToIgnoreCase("SHA-256") != 0 &&
             tsHashAlgorithm.compareToIgnoreCase("MD5") != 0)
            throw new CapiException("Invalid hash Algorithm", 1002);

        // A null uri is stored as is and turns time stamping off. The basic-auth fields and any
        // DTSClient from an earlier call are left in place, and a DTSClient still takes precedence
        // in getTimeStamp.
        TSA = uri;
        TSAhashAlgorithm = tsHashAlgorithm;
        TSApolicy = tsPolicy;
        TSAcertReq = certReq;
        TSAhttps = https;

        if (debug)
            print("[setSignatureTimeStampParams] done.");
    }

    /**
     * Sets the signature time stamp token parameters, that will be used in the next 
     *  addSigner calls. This TSA is used with an HTTP connection and
     *  Basic Authentication.
     * @param uri - URL of the the server providing Time Stamp Token service.
     * @param tsHashAlgorithm - hash algorithm used to build time stamping request:
     *      "SHA-1", "SHA-256" or "MD5".
     * @param tsPolicy - time Stamp policy OID.
     * @param certReq - true if signing authority cert is request too
     * @param basicAuthUser - the user to be used for Basic Authentication
     * @param basicAuthPassword - the password to be used for Basic Authentication
     * @throws CapiException generic error code or:<br>
     *          error code 1001: null uri or hash algorithm<br>
     *          error code 1002: invalid hash algorithm<br>
     * @see HTTP_URLConnection 
     */
    public void setSignatureTimeStampParams(String uri,
                                            String tsHashAlgorithm,
                                            String tsPolicy, 
                                            boolean certReq,
                                            String basicAuthUser,
                                            String basicAuthPassword)
                            throws CapiException
    {
        // Both uri and hash algorithm are required here; otherwise the call fails with 1001 and no
        // setting changes.
        if (uri != null && tsHashAlgorithm != null) {
            if ( tsHashAlgorithm.compareToIgnoreCase("SHA-1") != 0 &&
               tsHashAlgorithm.compareToIgnoreCase("SHA-256") != 0 &&
                 tsHashAlgorithm.compareToIgnoreCase("MD5") != 0)
                throw new CapiException("Invalid hash Algorithm", 1002);

            TSA = uri;
            TSAhashAlgorithm = tsHashAlgorithm;
            TSApolicy = tsPolicy;
            TSAcertReq = certReq;
            TSABasicAuthUser = basicAuthUser;
            TSABasicAuthPassword = basicAuthPassword;
            // Clearing the HTTPS client makes getTimeStamp use the plain HTTP connection with
            // these credentials.
            TSAhttps = null;
            if (debug)
                print("[setSignatureTimeStampParams] done.");
        }
        else
            throw new CapiException("Null data", 1001);
    }
    
    /**
     * Sets the signature time stamp token parameters, that will be used in the next 
     *  addSigner calls. This TSA uses a local DTSClient object to get TimeStampToken.
     * @param tsHashAlgorithm - hash algorithm used to build time stamping request.
     * @param tsPolicy - time Stamp policy OID.
     * @param certReq - true if signing authority cert is request too
     * @param dtsClient - a DTSClient object
     * @throws CapiException generic error code or:<br>
     *          error code 1001: null DTSClient object<br>
     */
    public void setSignatureTimeStampParams(String tsHashAlgorithm,
                                            String tsPolicy, 
                                            boolean certReq,
                                            DTSClient dtsClient)
                            throws CapiException
    {
        if (dtsClient != null)
        {
            TSAhashAlgorithm = tsHashAlgorithm;
            TSApolicy = tsPolicy;
            TSAcertReq = certReq;
            TSAClient = dtsClient;
            // getTimeStamp checks TSAClient first, so this marker value is never used as a URL.
            // The hash algorithm is not validated on this path.
            TSA = "TSCLIENT";
            
            if (debug)
                print("[setSignatureTimeStampParams DTSClient] done.");
        }
        else
            throw new CapiException("Null DTSClient", 1001);
    }
    
    
    public String[] addSigner(String alias, boolean noAttrRequest,
                              InputStream content)
                throws CapiException
    {
        // A null date makes the helper use the current system clock for signingTime.
        return addSigner(alias, null, content);
    }
    
    public void addSigner(String alias, boolean noAttrRequest,
                              InputStream content,
                         OutputStream out)
                         throws CapiException
    {
        addSigner(alias,null,content,out);
    }
    
    /**
     * Adds a signer using a specified OSS alias and the signing time using the given
     * Date, and encodes enevelope to the specified output stream.
     * If signature Time Stamp 
     * Token parameters have been set, a time stamp token request is built and sent
     * to Time Stamp Server specified in setSignatureTimeStampParams method; the
     * time stamp token received is added to an unsigned attribute of the signature
     * and will be fully included into the pkcs7 signed data structure.
     * 
     * @param alias - the OSS alias that defines signer's credential used for signature.
     * @param date - the signing time (date-time) for this signer.
     * @param content - the content used to calculate message digest attribute.
     * @param out - the output stream to write to.
     * @see #setSignatureTimeStampParams(String,String,String,boolean, HttpsClient)
     * @see #setSignatureTimeStampParams(String,String,String,boolean, String, String)
     * @see #setSignatureTimeStampParams(String,String,boolean, DTSClient)
     * @throws CapiException generic error code or:<br>
     *          error code 1001: null parameter<br>
     *          error code 50040: signer cannot be added<br>
     *          error code 50050: internal error<br>
     */
    public void addSigner(String alias, Date date,
                          InputStream content,
                          OutputStream out)
                          throws CapiException
    {
        FileInputStream fin = null;
        try
        {
            if (alias == null)
                throw new CapiException("Null data", 1001);
            if (content == null)
                throw new CapiException("Null data", 1001);

            if (status != ST_CREATE_NEW && status != ST_CERT_ADDED
            && status != ST_SIGN_ADDED && status != ST_PARSED)
                throw new CapiException("Signer cannot be added",
                                    50040);

            // The token object is the lock. Certificate retrieval, key retrieval and signing for
            // one token are serialized across envelopes sharing it.
            TokenSpi token = Token.getTokenSpi(alias);
            synchronized(token)
            {
                X509Certificate x509Cert;
                byte[] certBuffer = null;
                ByteArrayInputStream bais = null;
                PrivateKey privKey;

                try {
                    if (debug)
                        print("[addSigner] getting credential from token...");

                    // get certificate from OSS, format could be PEM or DER
                    // given as string (no binary data) with or without delimiters
                    String certStr = token.getCert(alias);

                    // ISO8859_1 maps each char to exactly one byte, so a DER certificate carried
                    // in a String comes back byte for byte, and PEM text passes through unchanged.
                    certBuffer = certStr.getBytes("ISO8859_1");
                    bais = new ByteArrayInputStream(certBuffer);

                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    // The raw string is tried first, which covers DER and PEM with delimiters.
                    // Only on failure is it wrapped in PEM header and footer.
                    try {
                        x509Cert = (X509Certificate) cf.generateCertificate(bais);
                    } catch (CertificateException ce) {
                        // no, try PEM
                        certBuffer = (stringHeader("CERTIFICATE") +
                                certStr +
                                stringFooter("CERTIFICATE"))
                                .getBytes("ISO8859_1");
                        bais = new ByteArrayInputStream(certBuffer);
                        x509Cert = (X509Certificate) 
                                CertificateFactory
                                .getInstance("X.509")
                                .generateCertificate(bais);
                        if (debug)
                            print("alias cert Subject: " + x509Cert.getSubjectDN().getName());
                    }
                    if (debug)
                        print("...cert ok");

                    // get private key from OSS
                    privKey = token.getPrivateKey(alias);
                    if (debug)
                        print("[addSigner] getting credential from token ok");
                }
                catch(CapiException ce)
                {
                    if (debug)
                        Trace.print(ce);
                    throw ce;
                }
                catch(Exception ex)
                {
                    if (debug)
                        Trace.print(ex);
                    throw new CapiException("Internal error", 50050);
                }

                try
                {
                    addSigner(x509Cert, privKey, date, content);
                    // This status must be set before getEncoded below, which rejects anything
                    // under ST_SIGN_ADDED.
                    status = ST_SIGN_ADDED;

                    // The caller's content stream has already been consumed and closed by the
                    // signing step. The backup copy feeds the encoder instead.
                    fin = new FileInputStream(fileContent);

                    // getEncoded requires status ST_SIGN_ADDED or higher, which is why status is
                    // set just above. It also resets status to ST_CREATE_NEW and deletes the
                    // backup file, so the envelope cannot be encoded a second time after this
                    // call.
                    getEncoded(fin, out, false);
                    if (debug)
                        print("Signer added.");
                }
                catch(CapiError ce)
                {
                    if (debug)
                        Trace.print(ce);
                    // A CapiError is unwrapped, so callers see only CapiException.
                    throw ce.getCapiException();
                }
                catch(CapiException ce)
                {
                    if (debug)
                        Trace.print(ce);
                    throw ce;
                }
                catch(Exception ex)
                {
                    if (debug)
                        Trace.print(ex);
                    throw new CapiException("Internal error", 50050);
                }
            }
        }
        finally
        {
            // out is closed on every exit. fin is null if signing failed, and that close attempt
            // is swallowed.
            try { out.close(); } catch (Exception ex) {}
            try { content.close(); } catch (Exception ex) {}
            try { fin.close(); } catch (Exception ex) {}
        }
    }
    
    private void addSigner (X509Certificate x509Cert, PrivateKey privKey,
                            Date signingTime, InputStream content)
            throws CapiException
    {
        CMSSignedDataGenerator sigData = new CMSSignedDataGenerator();
        FileInputStream fin = null;

        ASN1EncodableVector signedAttrs = new ASN1EncodableVector();

        // This builds the signed attributes and backs up and digests the content. It returns the
        // signing time text used below to find this signer among all signers.
        String signingTime_value = addSigner(sigData, signedAttrs, x509Cert, signingTime, content);
        
        try {
            if (debug)
                print ("Pkcs7addSigner ...");

            // Any digest setting other than SHA256 selects SHA1withRSA, so only RSA keys are
            // usable. The signer provider named in the builder must hold this private key.
            String contentSignAlgorithm = "SHA256WithRSAEncryption";

            if (msgDigestToBeUsed.compareToIgnoreCase(SHA256)!=0)
                contentSignAlgorithm = "SHA1WithRSAEncryption";
            ContentSigner sig = new JcaContentSignerBuilder(contentSignAlgorithm).setProvider("Sellatec").build(privKey);

            DigestCalculatorProvider digCalcProv = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();

            // The signed-attribute table already holds messageDigest, computed over the backed-up
            // content. The default generator adds contentType, signingTime and messageDigest only
            // when they are missing, so the supplied value is kept even though generate below gets
            // absent content. Without that attribute the generator would sign the digest of empty
            // data.
            sigData.addSignerInfoGenerator(
                    new JcaSignerInfoGeneratorBuilder(
                        digCalcProv).setSignedAttributeGenerator(
                            new DefaultSignedAttributeTableGenerator(
                                new AttributeTable(signedAttrs))).build(sig, x509Cert));
            
            if (debug)
                print("Pkcs7 generating ...");
            
            CMSSignedData signedData;
            // content is detached here, it is read back from the backup file below
            signedData = sigData.generate(new CMSAbsentContent(), false);

            // The time stamp is requested after signing because its imprint is computed over the
            // finished signature value.
            if (TSA != null)
            {
                if (debug)
                    print("Signature TimeStampToken adding..");
                
                Collection signers = signedData.getSignerInfos().getSigners();
                Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signers);
                SignerInformation si;
                for (int i=0;i<signerInformVector.size();i++)
                {
                    si = (SignerInformation) signerInformVector.elementAt(i);
                    Date signTime = getSignatureTime(si);
                    // The new signer is found, among the signers not already in the envelope, by
                    // comparing Date.toString() text, which always prints whole seconds. The date
                    // read back from the attribute therefore matches the string captured when the
                    // attribute was built, whatever milliseconds the original Date had. Matching
                    // stops at the first equal signer in getSigners() order.
                    if (signTime != null && signTime.toString().compareToIgnoreCase(signingTime_value) == 0
                        && !isPreviousSigner(si))
                    {
                        // ok: we've found one
                        if (debug)
                            print("Found same signing time, Signature TimeStampToken adding..");
                        byte[] encSignature = si.getSignature();
                        
                        byte[] timeStampToken = getTimeStamp(encSignature);
                        
                        TimeStampToken TST = new TimeStampToken(timeStampToken); 
                        
                        Attribute tsUnsignedAttribute = getTSUnsignedAttribute(TST.toByteArray(false,true));

                        // The signer is replaced in place, so signer order, and with it every
                        // index, is unchanged.
                        signerInformVector.set(i,(setSignatuteTS(tsUnsignedAttribute,si)));
                        break;
                    }
                }
                // If no signer matched, the vector is unchanged and the envelope is rebuilt
                // identical.
                signedData = CMSSignedData.replaceSigners(signedData,
                        new SignerInformationStore(signerInformVector));
            }
            
            if (debug)
                print("new Pkcs7 parsing ...");                          

            // The parser pairs the backed-up content with the detached encoding, so the new
            // envelope can be verified. Draining is required before setCertificatesAndSigners can
            // read signers.
            fin = new FileInputStream(fileContent);
            CMSTypedStream cmsTypedStream = new CMSTypedStream(new BufferedInputStream(fin,2048));
            
            DigestCalculatorProvider digProv = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
            
            pkcs7SignedData = new CMSSignedDataParser(digProv, cmsTypedStream, signedData.getEncoded());
            
            pkcs7SignedData.getSignedContent().drain();

            setCertificatesAndSigners();

            if (debug)
                print("Signer added.");
        }
        catch (CapiException ce)
        {
            if (debug)
                Trace.print(ce);
            throw ce;
        }
        catch (Exception ex)
        {
            if (debug)
                Trace.print(ex);
            throw new CapiException("Internal error. Previous signers lost", 50040);
        }
        finally
        {
            // content was already closed by the helper; closing it again is harmless.
            try { content.close(); } catch (Exception ex) {}
            try { fin.close(); } catch (Exception ex) {}
        }

    }

    private String addSigner(CMSSignedGenerator sigData,
                             ASN1EncodableVector signedAttrs,
                             X509Certificate x509Cert,
                             Date signingTime,
                             InputStream content)
                             throws CapiException
    {
        byte[] contentToSignDigest = null;

        try
        {
            if (!(sigData instanceof CMSSignedDataGenerator) && !(sigData instanceof CMSSignedDataStreamGenerator))
                throw new CapiException("CMSSignedData", 50040);

            if (x509Cert == null) {
                if (debug)
                    print("x509Cert is null");

                throw new CapiException("x509Cert is null", 50040);
            }

            if (debug)
                print ("Adding signer ...");

            // The content digest uses SHA1 unless the SHA256 branch below switches it.
            MessageDigest digest = msgDigest;
            
            byte[] certDigest = null;

            //
            // create the SigningCertificate information object.
            //
            IssuerSerial issuerSerial = null;
            try
            {
                // ESS certificate identifiers carry issuer and serial alongside the hash, and both
                // certificate attribute versions need them.
                issuerSerial = new IssuerSerial(
                        new GeneralNames(new GeneralName(JcaX500NameUtil.getIssuer(x509Cert))),
                        new ASN1Integer(x509Cert.getSerialNumber()));
            }
            catch (Exception e) {
                throw new CapiException("Exception creating IssuerSerial", 50040);
            }

            // SHA1 produces a SigningCertificate with a 20-byte certificate hash. SHA256 produces
            // a SigningCertificateV2 with a 32-byte hash. Any other setting is refused with 1002.
            if (msgDigestToBeUsed.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA1) == 0)
            {
                if (debug)
                    print("using SHA1 digest ...");
                //
                // Get the SigningCertificate (V1) digest.
                //
                try
                {
                    msgDigest.reset();
                    certDigest = msgDigest.digest(x509Cert.getEncoded());
                    ESSCertID essCertId = new ESSCertID(certDigest,issuerSerial);
                    signedAttrs.add(new Attribute(SignedData.id_aa_signingCertificate, new DERSet(new SigningCertificate(essCertId))));
                }
                catch(Exception ex)
                {
                    throw new CapiException("Exception creating id_aa_signingCertificate.", 50040);
                }
            }
            else if (msgDigestToBeUsed.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA256) == 0)
            {
                if (debug)
                    print("using SHA256 digest ...");
                //
                // Get the SigningCertificateV2 digest; the content is digested with SHA256 too.
                //
                digest = msgDigest256;
                try
                {
                    msgDigest256.reset();
                    // single ESSCertIDv2 with the SHA256 hash of the whole signer certificate
                    ESSCertIDv2 certIdV2 = new ESSCertIDv2(
                            new AlgorithmIdentifier(new ASN1ObjectIdentifier(CMSSignedDataGenerator.DIGEST_SHA256)),
                            msgDigest256.digest(x509Cert.getEncoded()),
                            issuerSerial
                    );

                    ESSCertIDv2[] certIdsV2 = new ESSCertIDv2[1];
                    certIdsV2[0] = certIdV2;

                    signedAttrs.add(new Attribute(SignedData.id_aa_signingCertificateV2,
                                                            new DERSet(new SigningCertificateV2(certIdsV2))));
                }
                catch(Exception ex)
                {
                    throw new CapiException("Exception creating id_aa_signingCertificate.", 50040);
                }
            }
            else
                throw new CapiException("Invalid digest algorithm", 1002);



            // Existing signers and the accumulated certsVector, plus this signer's certificate,
            // are carried into the new envelope. Otherwise the certificates added so far and the
            // signer's own certificate are included.
            if (pkcs7SignedData != null && pkcs7SignedData.getSignerInfos().size() > 0)
            {
                // other signers could have been set already
                if (sigData instanceof CMSSignedDataGenerator)
                    ((CMSSignedDataGenerator)sigData).addSigners(pkcs7SignedData.getSignerInfos());
                else if (sigData instanceof CMSSignedDataStreamGenerator)
                    ((CMSSignedDataStreamGenerator)sigData).addSigners(pkcs7SignedData.getSignerInfos());
                
                if (!certsVector.contains(x509Cert))
                    certsVector.addElement(x509Cert);

                JcaCertStore cstore = new JcaCertStore(certsVector);
                
                if (sigData instanceof CMSSignedDataGenerator)
                    ((CMSSignedDataGenerator)sigData).addCertificates(cstore);
                else if (sigData instanceof CMSSignedDataStreamGenerator)
                    ((CMSSignedDataStreamGenerator)sigData).addCertificates(cstore);
            }
            else
            {
                Vector<X509Certificate> certsArray = new Vector<X509Certificate>(certsVector);
                if (!certsArray.contains(x509Cert))
                    certsArray.addElement(x509Cert);

                JcaCertStore cstore = new JcaCertStore(certsArray);
                
                if (sigData instanceof CMSSignedDataGenerator)
                    ((CMSSignedDataGenerator)sigData).addCertificates(cstore);
                else if (sigData instanceof CMSSignedDataStreamGenerator)
                    ((CMSSignedDataStreamGenerator)sigData).addCertificates(cstore);
            }

            // set some default signed PKCS9 attributes
            // id-data; contentType  1.2.840.113549.1.9.3 Content-Type
            signedAttrs.add(new Attribute(
                                CMSAttributes.contentType,
                                new DERSet(
                                    new DERObjectIdentifier("1.2.840.113549.1.7.1"))));

            if (debug)
                print("time is always true, including SigningTime!!");
            // The same Date feeds both the attribute and the returned text. The caller relies on
            // that to recognise this signer.
            String signingTime_value = null;
            if (signingTime != null) {
                signingTime_value = signingTime.toString();
                signedAttrs.add(new Attribute(CMSAttributes.signingTime, 
                                      new DERSet(new Time(signingTime))));
            } else {
            // use the system clock to generate the signing time
                Date currentDate = new Date();
                signingTime_value = currentDate.toString();
                signedAttrs.add(new Attribute(CMSAttributes.signingTime, 
                                      new DERSet(new Time(currentDate))));
            }


            byte[] contentBuffer = new byte[1024];

            // content digest

            if (debug)
                print("backing up content and digesting...");

            // On the first call fileContent is null; the exception from exists() is swallowed and
            // nothing is deleted.
            try {
                if (fileContent.exists())
                    fileContent.delete();
            }catch(Exception ex2) {}

            fileContent = File.createTempFile("dataToSign",null);

            // deleteOnExit covers backups that no later encode or time stamp step deletes.
            fileContent.deleteOnExit();

            FileOutputStream fos = new FileOutputStream(fileContent);

            // A single pass both backs up and digests, so the caller's stream is read only once.
            // The loop ends at the first read that returns 0 or -1.
            try {
                int dataRead = content.read(contentBuffer);
                while (dataRead > 0)
                {
                    fos.write(contentBuffer,0,dataRead);
                    digest.update(contentBuffer, 0, dataRead);
                    dataRead = content.read(contentBuffer);
                }
            } finally {
                fos.close();
            }
            
            if (debug)
                print("end of back up ...");

            // The result is 32 bytes with SHA256 or 20 with SHA1.
            contentToSignDigest = digest.digest();
            
            if (debug)
                print("end of digest ...");
            
            // for content digest
            signedAttrs.add(new Attribute(CMSAttributes.messageDigest,
                                      new DERSet(new DEROctetString(contentToSignDigest))));
            
            return signingTime_value;

        }
        catch (CapiException ce) {
            if (debug)
                Trace.print(ce);
            throw ce;
        }
        catch (Exception ex) {
            if (debug)
                Trace.print(ex);
            throw new CapiException("Internal error. Previous signers lost",
                                    50040);
        }
        finally {
            // The caller's content stream is always closed here, so it cannot be reused.
            try { content.close(); } catch (Exception ex) {}
        }
    }

    private String  stringHeader(String header) throws IOException
    {
        // This gives "-----BEGIN CERTIFICATE-----" followed by the platform line separator, so the
        // wrapped text parses as PEM.
        return "-----BEGIN " + header + "-----"+ System.getProperty("line.separator");
    }

     private String  stringFooter(String header) throws IOException
     {
         return     System.getProperty("line.separator")+"-----END "+header+"-----";
     }   

    /**
     * Adds a siger using a specified OSS alias and signing time.
     * 
     * @param alias - the OSS alias that defines signer's credential used for signature.
     * 
     * @param signingTime - the signing time for this signer, or null for the current time.
     * 
     * @param in - the content used to calculate message digest attribute.
     * 
     * @return an array of String list of signers DN.
     * 
     * @throws CapiException generic error code or:<br>
     *          error code 1001: null parameter<br>
     *          error code 30002: certificate format unknown<br>
     *          error code 50040: signer cannot be added<br>
     *          error code 50050: internal error<br>
     */
    public String [] addSigner(String alias, Date signingTime, InputStream in)
                 throws CapiException
    {
        try
        {
            if (alias == null)
                throw new CapiException("Null data", 1001);
            if (in == null)
                throw new CapiException("Null data", 1001);
            

            if (status != ST_CREATE_NEW && status != ST_CERT_ADDED
            && status != ST_SIGN_ADDED && status != ST_PARSED)
                throw new CapiException("Signer cannot be added",
                50040);

            TokenSpi token = Token.getTokenSpi(alias);
            synchronized(token)
            {
                X509Certificate x509Cert;
                byte[] certBuffer = null;
                byte[] derRepresentation = null;
                ByteArrayInputStream bais = null;
                PrivateKey privKey;

                try
                {
                    if (debug)
                        print("[addSigner] getting credential from token...");

                    // get certificate from OSS, format could be PEM or DER
                    // given as string (no binary data) with or without delimiters
                    String certStr = token.getCert(alias);

                    certBuffer = certStr.getBytes("ISO8859_1");
                    bais = new ByteArrayInputStream(certBuffer);

                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    try {
                        // A null certificate from the factory is treated as a parse failure, so
                        // the base64 attempt below still runs.
                        x509Cert = (X509Certificate) cf.generateCertificate(bais);
                        if (x509Cert == null)
                            {
                                if (debug)
                                    print("Probably this is an IMB JRE, cert is null, retry as base64");
                                throw new CertificateException("IBM problem");
                            }
                    } catch (CertificateException ce) {
                        // no a certificate, try decoding from base 64 
                        // (DER base 64, from a single String)
                        derRepresentation = Util.base64Decode(certBuffer);

                        try {
                            bais = new ByteArrayInputStream(derRepresentation);
                            x509Cert = (X509Certificate)cf.generateCertificate(bais);
                            if (debug)
                                print("certificate factory is "+cf.getClass().getName());
                            if (x509Cert == null) {
                                if (debug)
                                    print("cert is null");
                                throw new CertificateException("Null certificate");
                            }
                        } catch (CertificateException ex) {
                            // no, try PEM
                            certBuffer = (stringHeader("CERTIFICATE") +
                                    certStr +
                                    stringFooter("CERTIFICATE"))
                                    .getBytes("ISO8859_1");
                            bais = new ByteArrayInputStream(certBuffer);
                            x509Cert = (X509Certificate) 
                                    CertificateFactory
                                    .getInstance("X.509")
                                    .generateCertificate(bais);
                            if (x509Cert == null) {
                                if (debug)
                                    print("Cannot instantiate Certificate");
                                // Only a null certificate gives 30002. A factory exception here
                                // leaves the catch and becomes 50050.
                                throw new CapiException("Certificate format unknown or not implemented",
                                        30002);
                            }
                            if (debug)
                                print("alias cert Subject: " + x509Cert.getSubjectDN().getName());
                        }
                    }
                    if (debug)
                        print("...cert ok");

                    // get private key from OSS
                    privKey = token.getPrivateKey(alias);
                    if (debug)
                        print("[addSigner] getting credential from token ok");
                }
                catch(CapiException ce)
                {
                    if (debug)
                        Trace.print(ce);
                    throw ce;
                }
                catch(Exception ex)
                {
                    if (debug)
                        Trace.print(ex);
                    throw new CapiException("Internal error", 50050);
                }

                try
                {
                    addSigner(x509Cert, privKey, signingTime, in);
                    if (debug)
                        print("Signer added.");
                    status = ST_SIGN_ADDED;
                }
                catch(CapiError ce)
                {
                    if (debug)
                        Trace.print(ce);
                    throw ce.getCapiException();
                }
                catch(CapiException ce)
                {
                    if (debug)
                        Trace.print(ce);
                    throw ce;
                }
                catch(Exception ex)
                {
                    if (debug)
                        Trace.print(ex);
                    throw new CapiException("Internal error", 50050);
                }
            }
            // Nothing is encoded here. The caller must still call getEncoded with the same
            // content.
            return listSigners();
        }
        finally
        {
            try { in.close(); } catch (Exception ex) {}
        }
    }

    public void addSignerAS(String server, String alias, boolean isAttended,
                             InputStream in)
                throws CapiException
    {
        // Only the server is checked here; alias and content are checked by addSigner.
        if (server == null)
            throw new CapiException("Null data", 1001);

        ASToken tok = new ASToken(server);
        addSigner(tok,alias,in);
    }

    /**
     *Sets the digest algorithm to be used.
     * 
     * @param signingAlg - SHA1 or SH256. CMSSignedDataGenerator
     * object costants may be used: <code>CMSSignedDataGenerator.DIGEST_SHA256
     * </code>
     * or <code>CMSSignedDataGenerator.DIGEST_SHA1</code>.
     * @throws CapiException
     *             error code 1001: null parameter<br>
     *             error code 1002: invalid parameter<br>
     * @see CMSSignedDataGenerator
     */
      public void setDigestAlg (String signingAlg) throws CapiException
      {
        if (debug)
          print ("Setting digest algorithm ...");
        
        if (signingAlg == null)
            throw new CapiException("Null data",
                                     1001);

        // Only the two generator OIDs are accepted, ignoring case. The stored value is the
        // generator constant, and it affects only signers added later.
        if (signingAlg.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA1)!=0 )
        {
            if (signingAlg.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA256)!=0 )
                throw new CapiException("Invalid digest algorithm",
                                         1002);
            else
            {
                if (debug)
                    print ("set SHA256 digest ");
                
                msgDigestToBeUsed = CMSSignedDataGenerator.DIGEST_SHA256;
                
                return;
            }
        }
        
        if (debug)
            print ("set SHA1 digest");
        
        msgDigestToBeUsed = CMSSignedDataGenerator.DIGEST_SHA1;      
    }
    
    public String toString()
    {
        try
        {
            // A -1 status, or any exception, falls through to the class name.
            switch (status) {
                case ST_CREATE_NEW:
                    return "Envelope not signed yet";
                case ST_CERT_ADDED:
                    // Printing in this state rebuilds the envelope through setCerts as a side
                    // effect.
                    if (pkcs7SignedData == null)
                        return "Envelope not signed yet";
                    setCerts();
                    return (pkcs7SignedData.toString());
                case ST_SIGN_ADDED:
                case ST_PARSED:
                    return (pkcs7SignedData.toString());
            }
        }
        catch (Exception e) {
            if (debug)
                Trace.print(e);
        }
        
        return this.getClass().getName();
            
    }
    
    private void setCerts() throws CapiException
    {
        if (debug)
           print("setting certificates ...");
        // With an empty certsVector the envelope is left untouched.
        if (certsVector.size() <= 0)
            return;
        
        try
        {
            CMSSignedDataGenerator sigData = new CMSSignedDataGenerator();
            
            if (pkcs7SignedData == null)
                throw new CapiException("Error parsing envelope: no signers",
                                        50022);
            if (pkcs7SignedData.getSignerInfos().size() > 0)
                    sigData.addSigners(pkcs7SignedData.getSignerInfos());

            // The envelope is regenerated with every certificate in certsVector next to the
            // existing signer infos.
            sigData.addCertificates(new JcaCertStore(certsVector));

            CMSSignedData signedData = sigData.generate(new CMSAbsentContent(), false);
            
            DigestCalculatorProvider digProv = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
            pkcs7SignedData = new CMSSignedDataParser(digProv,signedData.getEncoded());
            setCertificatesAndSigners();
        }
        catch (Exception ex)
        {
            if (debug)
                Trace.print(ex);
            throw new CapiException("Error setting certificates",
                                     50040);
        }
    }

    
    
    /**
     * Parses signed envelope to get enveloped data if encoded in implicit
     * format and stores content in the specified output stream.
     * 
     * @param secEnv - input data stream containing CMS envolope.
     * @param data - output data stream where enveloped data, if any, is writed.
     * @throws CapiException
     *             generic error code or:<br>
     *             error code 1001: null parameter<br>
     *             error code 50000: envelope is detached<br>
     *             error code 50023: unknown envelope format<br>
     *             error code 50025: error writing envelope content<br>
     *             error code 50050: internal error<br>
     */
    public static void getPKCS7Content(InputStream secEnv, OutputStream data)
      throws CapiException
    {
        // Neither stream is closed here; the caller owns both.
        if (secEnv == null || data == null)
            throw new CapiException("Null parameters", 1001);

        try
        {
                    
            DigestCalculatorProvider digProv = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
            
            CMSSignedDataParser pkcs7SignedData = new CMSSignedDataParser(digProv,secEnv);

            CMSTypedStream cmsTypedStream = pkcs7SignedData.getSignedContent();
            // Both a missing content object and a missing content stream mean detached data and
            // give 50000.
            if (cmsTypedStream == null)
                throw new CapiException("Envelope is detached", 50000);

            InputStream in = cmsTypedStream.getContentStream();

            if (in == null)
                throw new CapiException("Envelope is detached", 50000);

            Streams.pipeAll(in, data);
        }
        catch(CapiException ce)
        {
            if (debug)
                Trace.print(ce);
            throw ce;
        }
        catch(CMSException pe)
        {
            if (debug)
                Trace.print(pe);
            throw new CapiException("Envelope format unknown or not implemented",
                                      50023);
        }
        catch(IOException ioe)
        {
            if (debug)
                Trace.print(ioe);
            throw new CapiException("Error writing envelope content", 50025);
        }
        catch (Exception e)
        {
            if (debug)
                Trace.print(e);
            throw new CapiException("Internal error", 50050);
        }
    }
    
    private void parseImplicit(InputStream in, OutputStream out)
      throws CapiException
    {       
        try
        {
            DigestCalculatorProvider digProv = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
            pkcs7SignedData = new CMSSignedDataParser(digProv,in);

            if (debug) 
                print("parsed implicit signed data ok");

            CMSTypedStream cmsTypedStream = pkcs7SignedData.getSignedContent();
            
            if (cmsTypedStream == null) {
                if (debug)
                    print("no content found into envelope... is detached...");
                throw new CapiException("Envelope is detached", 50000);
            }

            InputStream is = cmsTypedStream.getContentStream();

            if (is == null) {
                if (debug)
                    print("no content found into envelope... is detached...");
                throw new CapiException("Envelope is detached", 50000);
            }

            // The content must be consumed either way before signer infos can be read. A null out
            // drains it instead of copying it.
            if (out != null) {
                if (debug) 
                    print("parsed implicit: copying data...");
                Streams.pipeAll(is, out);
            } else
            {
                cmsTypedStream.drain();
                if (debug) 
                    print("parsed implicit: skipping data...");
            }

            if (debug) 
                print("parsed implicit: data ok");
        }
        catch(CapiException ce)
        {
            if (debug)
                Trace.print(ce);
            throw ce;
        }
        catch(CMSException pe)
        {
            if (debug)
                Trace.print(pe);
            throw new CapiException("Envelope format unknown or not implemented",
              50023);
        }
        catch(IOException ioe)
        {
            if (debug)
                Trace.print(ioe);
            throw new CapiException("Error writing envelope content", 50025);
        }
        catch (Exception e)
        {
            if (debug)
                Trace.print(e);
            throw new CapiException("Internal error", 50050);
        }
    }
    


    private void parseExplicit(InputStream in1, InputStream in2)
            throws CapiException
    {
        try {
            DigestCalculatorProvider digProv = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
            // in1 is the envelope and in2 the detached content. Draining feeds the content digests
            // used later by verification.
            pkcs7SignedData = new CMSSignedDataParser(digProv, new CMSTypedStream(in2), in1);
            pkcs7SignedData.getSignedContent().drain();   
            if (debug) 
                print("parsed explicit signed data ok");
        }
        catch(CMSException cmse) {
            if (debug)
                Trace.print(cmse);
            throw new CapiException("Envelope format unknown or not implemented",
                    50023);
        }
        catch (Exception e) {
            if (debug)
                Trace.print(e);
            throw new CapiException("Internal error", 50050);
        }
    }

    
    protected void print(String msg)
    {
        Trace.print("[StreamSignedEnvelope] " + msg);    
    }
    
    private void checkRange(String paramName, int paramValue, int min, int max)
                                    throws CapiException
    {
        // Bounds are inclusive. With mode 3 and range [1,2] the message reads "Parameter mode
        // value ( 3 ) is out of the range allowed [1 : 2]" and the code is 1002.
        if (!(paramValue >= min
            && paramValue <= max))
            throw new CapiException("Parameter " + paramName
                                   + " value ( " + paramValue
                                   + " ) is out of the range allowed [" + min
                                   + " : " + max + "]",
                                   1002);
    }
    
    /**
     * Adds a signer using the credentials acquired from a ServerToken
     * (ApplicationServer). The credentials are released at the end.
     * 
     * @param tk - the server token.
     * @param alias - the signer oss alias.
     * @param in - input data stream, where clear content is provided.
     * @throws CapiException generic error code or:<br>
     *          error code 1001: null parameter<br>
     *          error code 50022: error encoding signed envelope<br>
     *          error code 50040: signer cannot be added<br>
     *          error code 50050: internal error<br>
     */
    public void addSigner(ServerToken tk, String alias, InputStream in)
                                    throws CapiException
    {

        try {

            if (in == null)
                throw new CapiException("Null data", 1001);

            if (status != ST_CREATE_NEW && status != ST_CERT_ADDED
            && status != ST_SIGN_ADDED && status != ST_PARSED)
                throw new CapiException("Signer cannot be added",
                50040);



            X509Certificate x509Cert;
            byte[] certBuffer = null;
            ByteArrayInputStream bais = null;
            PrivateKey privKey;

            try
            {
                if (debug)
                    print("[addSigner] getting credential from token...");

                // The credentials stay acquired until releaseRSACred in the finally block, which
                // runs on every exit, including the null-content check.
                tk.getRSACred(alias);

                certBuffer = tk.getRSAKeyCert();
                bais = new ByteArrayInputStream(certBuffer);

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                x509Cert = (X509Certificate) cf.generateCertificate(bais);



                if (debug)
                    print("...cert ok");

                // get private key from server token
                privKey = tk.getPrivateKey();
                if (debug)
                    print("[addSigner] getting credential from token ok");
            }
            catch(CapiException ce)
            {
                if (debug)
                    Trace.print(ce);
                throw ce;
            }
            catch(Exception ex)
            {
                if (debug)
                    Trace.print(ex);
                throw new CapiException("Internal error", 50050);
            }

            try
            {
                // A null signing time makes the helper use the current clock.
                addSigner(x509Cert, privKey, null, in);
                
                // certsVector was just reloaded from the new envelope, so the contains() check
                // keeps the certificate from being listed twice.
                if (! certsVector.contains(x509Cert))
                    certsVector.addElement(x509Cert);

                if (debug)
                    print("Signer added.");
                status = ST_SIGN_ADDED;
            }
            catch(CapiError ce)
            {
                if (debug)
                    Trace.print(ce);
                throw ce.getCapiException();
            }
            catch(CapiException ce)
            {
                throw ce;
            }
            catch(Exception ex)
            {
                if (debug)
                    Trace.print(ex);
                throw new CapiException("Error encoding signed envelope", 50022);
            }


        }
        finally {
            tk.releaseRSACred();
            try { in.close(); } catch (Exception ex) {}
        }
    }

    /**
     * Creates a new StreamSignedEnvelope object to store parallel signatures of two 
     * different InputStream objects, containing implicit signed data.
     * 
     * @param sourceSignedData_1 - first input signed data to be merged; its content
     *      is written to originalDataRef_2
     * 
     * @param originalDataRef_1 - second input signed data to be merged; its content
     *      is used as content of the merged envelope
     * 
     * @param out - the output stream to write parallel signature to
     * @param originalDataRef_2 - the output stream where the content of
     *      sourceSignedData_1 is written
     * 
     * @throws CapiException generic error code or:<br>
     *          error code 1001: null parameter<br>
     *          error code 50022: error encoding signed envelope<br>
     */
    public StreamSignedEnvelope(InputStream sourceSignedData_1,
                                InputStream originalDataRef_1,
                                OutputStream out,
                                OutputStream originalDataRef_2  ) 
        throws CapiException
    {
        // assume implicit as default data mode
        this(IMPLICIT);

        // this(IMPLICIT) has already run, so the digests exist before the null checks.
        if (sourceSignedData_1 == null || originalDataRef_1 == null 
            || out == null || originalDataRef_2 == null)
            throw new CapiException("Null data", 1001);
        
        try
        {
            // content of the first parsed signed data is kept in a scratch file
            File scratchRef1 = File.createTempFile("doc",".tmp");
            scratchRef1.deleteOnExit();

            FileOutputStream orDataFileOut = new FileOutputStream(scratchRef1);

            // The nested constructors close every stream they receive, including orDataFileOut
            // here and originalDataRef_2 below. The scratch file is complete once this returns,
            // and originalDataRef_2 is already closed before this constructor's finally block
            // runs.
            StreamSignedEnvelope orSourceSignedData_1 = new StreamSignedEnvelope(originalDataRef_1,orDataFileOut);
            StreamSignedEnvelope orSourceSignedData_2 = new StreamSignedEnvelope(sourceSignedData_1,
                                                                        originalDataRef_2);

            CMSSignedDataStreamGenerator sigDataGen = new CMSSignedDataStreamGenerator();

            // first 
            if (orSourceSignedData_1 != null && orSourceSignedData_1.pkcs7SignedData.getSignerInfos().size() > 0)
            {
                sigDataGen.addSigners(orSourceSignedData_1.pkcs7SignedData.getSignerInfos());
                sigDataGen.addCertificates(orSourceSignedData_1.pkcs7SignedData.getCertificates());

            }
            
            // also second signer informations are stored
            if (orSourceSignedData_2 != null && orSourceSignedData_2.pkcs7SignedData.getSignerInfos().size() > 0)
            {
                sigDataGen.addSigners(orSourceSignedData_2.pkcs7SignedData.getSignerInfos());
                sigDataGen.addCertificates(orSourceSignedData_2.pkcs7SignedData.getCertificates());
            }

            // Only certsVector and signerDnVector of this object are filled. Equal DNs collapse to
            // one entry, and this object's parser stays null, so index-based getters answer 1001
            // or 50001.
            for (int i=0;i<orSourceSignedData_1.certsVector.size();i++)
            {
                if (!certsVector.contains(orSourceSignedData_1.certsVector.elementAt(i)))
                    certsVector.addElement(orSourceSignedData_1.certsVector.elementAt(i));
            }
            for (int i=0;i<orSourceSignedData_1.signerDnVector.size();i++)
            {
                if (!signerDnVector.contains(orSourceSignedData_1.signerDnVector.elementAt(i)))
                    signerDnVector.addElement(orSourceSignedData_1.signerDnVector.elementAt(i));
            }
            for (int i=0;i<orSourceSignedData_2.certsVector.size();i++)
            {
                if (!certsVector.contains(orSourceSignedData_2.certsVector.elementAt(i)))
                    certsVector.addElement(orSourceSignedData_2.certsVector.elementAt(i));
            }
            for (int i=0;i<orSourceSignedData_2.signerDnVector.size();i++)
            {
                if (!signerDnVector.contains(orSourceSignedData_2.signerDnVector.elementAt(i)))
                    signerDnVector.addElement(orSourceSignedData_2.signerDnVector.elementAt(i));
            }

            FileInputStream fin = new FileInputStream(scratchRef1);
            try {

            byte[] contentBuffer = new byte[1024];
                
            OutputStream sigDataGenOut = null;

            // mode is IMPLICIT here, so the content is encapsulated.
            if (mode == EXPLICIT)
            {
                sigDataGenOut = sigDataGen.open(out, false);
            }
            else
            {
                sigDataGenOut = sigDataGen.open(out, true);
            }

            int dataRead = fin.read(contentBuffer);
            while (dataRead > 0)
            {
                sigDataGenOut.write(contentBuffer,0,dataRead);
                dataRead = fin.read(contentBuffer);
            }

            // Closing the generator stream writes the signer infos after the content.
            sigDataGenOut.close();
            } finally {
                fin.close();
            }
            
            if (debug)
                print("Signer added and envelope saved.");
        }
        catch (Exception ex)
        {
            if (debug)
                Trace.print(ex);
            throw new CapiException("Error encoding signed envelope", 50022);
        }
        finally
        {
            try { out.close(); } catch (Exception ex) {}
            try { originalDataRef_2.close(); } catch (Exception ex) {}
            try { sourceSignedData_1.close(); } catch (Exception ex) {}
            try { originalDataRef_1.close(); } catch (Exception ex) {}
        }
       
    }

    /**
     * Creates a new StreamSignedEnvelope object to store parallel signatures of two input
     * streams: the first containing implicit signed data and the second containing detached
     * or explicit data.
     * 
     * @param sourceSignedData_1 - first input signed data (implicit) to be merged
     
     * @param explicitSignedData_2 - second input signed data (explicit) to be merged
     * 
     * @param out - the output stream to write parallel signature to
     *
     * @param contentRef_2 - the input stream containing original input data
     *      relative to explicitSignedData_2
     * 
     * @throws CapiException generic error code or:<br>
     *          error code 1001: null parameter<br>
     *          error code 50022: error encoding signed envelope<br>
     */
    public StreamSignedEnvelope(InputStream sourceSignedData_1,
                                InputStream explicitSignedData_2,
                                OutputStream out,
                                InputStream contentRef_2)
        throws CapiException
    {
        // Explicit mode is fixed before the null checks run.
        this(EXPLICIT);

        if (sourceSignedData_1 == null  || explicitSignedData_2 == null
            || out == null || contentRef_2 == null)
            throw new CapiException("Null data", 1001);
        
        try
        {
            // Both streams passed to the parsing constructors are closed by them.
            StreamSignedEnvelope orSourceSignedData_2 = new StreamSignedEnvelope(explicitSignedData_2, contentRef_2);
            // The cast selects the (InputStream, OutputStream) parsing constructor rather than the
            // explicit (InputStream, InputStream) one. Passing null as the output makes the
            // content be drained and discarded.
            StreamSignedEnvelope orSourceSignedData_1 = new StreamSignedEnvelope(sourceSignedData_1, (OutputStream)null);

            CMSSignedDataGenerator sigDataGen = new CMSSignedDataGenerator();

            if (orSourceSignedData_2 != null && orSourceSignedData_2.pkcs7SignedData.getSignerInfos().size() > 0)
            {
                sigDataGen.addSigners(orSourceSignedData_2.pkcs7SignedData.getSignerInfos());
                sigDataGen.addCertificates(orSourceSignedData_2.pkcs7SignedData.getCertificates());

            }
            if (orSourceSignedData_1 != null && orSourceSignedData_1.pkcs7SignedData.getSignerInfos().size() > 0)
            {
                sigDataGen.addSigners(orSourceSignedData_1.pkcs7SignedData.getSignerInfos());
                sigDataGen.addCertificates(orSourceSignedData_1.pkcs7SignedData.getCertificates());
            }

            for (int i=0;i<orSourceSignedData_2.certsVector.size();i++)
            {
                if (!certsVector.contains(orSourceSignedData_2.certsVector.elementAt(i)))
                    certsVector.addElement(orSourceSignedData_2.certsVector.elementAt(i));
            }
            for (int i=0;i<orSourceSignedData_2.signerDnVector.size();i++)
            {
                if (!signerDnVector.contains(orSourceSignedData_2.signerDnVector.elementAt(i)))
                    signerDnVector.addElement(orSourceSignedData_2.signerDnVector.elementAt(i));
            }
            for (int i=0;i<orSourceSignedData_1.certsVector.size();i++)
            {
                if (!certsVector.contains(orSourceSignedData_1.certsVector.elementAt(i)))
                    certsVector.addElement(orSourceSignedData_1.certsVector.elementAt(i));
            }
            for (int i=0;i<orSourceSignedData_1.signerDnVector.size();i++)
            {
                if (!signerDnVector.contains(orSourceSignedData_1.signerDnVector.elementAt(i)))
                    signerDnVector.addElement(orSourceSignedData_1.signerDnVector.elementAt(i));
            }
            
            
            CMSAbsentContent file = new CMSAbsentContent();

            CMSSignedData signedData = sigDataGen.generate(
                file, false);
            
             byte[] derConv = signedData.getEncoded();
             out.write(derConv);
            
            if (debug)
                print("Signer added and envelope saved.");
        }
        catch (Exception ex)
        {
            if (debug)
                Trace.print(ex);
            throw new CapiException("Error encoding signed envelope", 50022);
        }
        finally
        {
            try { out.close(); } catch (Exception ex) {}
            try { contentRef_2.close(); } catch (Exception ex) {}
            try { sourceSignedData_1.close(); } catch (Exception ex) {}
            try { explicitSignedData_2.close(); } catch (Exception ex) {}
        }
    }

    /**
     * Gets the CounterSignedEnvelope object relative to the specified envelope signer's
     * signature.
     * @param index - signer's index
     * @return CounterSignedEnvelope built from the signer's counter signatures.
     * @throws CapiException generic error code or:<br>
     *          error code 50001: envelope not signed or parsed<br>
     *          error code 50010: signer not found<br>
     *          error code 50050: internal error<br>
     * @see CounterSignedEnvelope
     */
    public CounterSignedEnvelope getCounterSignature(int index)
        throws CapiException
    {
        if (pkcs7SignedData == null)
            throw new CapiException("Data must be signed or parsed before", 50001);

        if (index < 0 || index >= signerDnVector.size())
            throw new CapiException("Wrong signer index", 50010);
        
        SignerInformationStore signerInform = null;
        try {
            signerInform = pkcs7SignedData.getSignerInfos();
        }
        catch (CMSException e) {
            if (debug)
                Trace.print(e);
            throw new CapiException("Internal error", 50050);
        }

        Collection c = signerInform.getSigners();

        Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(c);

        if (index < 0 || index >= signerInformVector.size())
            throw new CapiException("Wrong signer index", 50010);

        try {
            SignerInformation signerInfo = (SignerInformation) signerInformVector.elementAt(index);

            SignerInformationStore csinStore = signerInfo.getCounterSignatures();
            
            CounterSignedEnvelope csRequest = new CounterSignedEnvelope();
            // The vector is shared, not copied. Certificates added through either object appear in
            // both.
            csRequest.certsVector = certsVector;

            // A countersignature covers the signer's signature octets, so those are handed over as
            // the data.
            csRequest.setData(signerInfo.getSignature());
            
            csRequest.parseCounterSigners(csinStore, index);
            
            return csRequest;
        }
        catch (Exception ex) {
            if (debug)
                Trace.print(ex);
            throw new CapiException("Internal error", 50050);
        }
    }

    /**
     * Adds the counter signatures of a CounterSignedEnvelope to the specified signer,
     * replacing the existing ones. The content is backed up to a temporary file
     * and the envelope is parsed again.
     *
     * @param signerIndex - the index of the signer to counter sign
     * @param inCS - CounterSignedEnvelope object containing counter signers signature.
     * @param data - input data stream containing the signed content.
     * @return an array of String list of signers DN.
     * @throws CapiException generic error code or:<br>
     *          error code 1001: null CounterSignedEnvelope<br>
     *          error code 50001: envelope not signed or parsed<br>
     *          error code 50010: signer not found<br>
     *          error code 50050: internal error<br>
     */
    public String[] setCounterSignature(int signerIndex, CounterSignedEnvelope inCS, InputStream data)
        throws CapiException
    {
        FileInputStream fileIn = null;
        // Every early exit closes data, because the caller hands over ownership of it.
        if (pkcs7SignedData == null) {
            try { data.close(); } catch (IOException ioe) {}
            throw new CapiException("Data must be signed or parsed before", 
                                     50001);
        }
        if (signerIndex < 0 || signerIndex >= signerDnVector.size()) {
            try { data.close(); } catch (IOException ioe) {}
            throw new CapiException("Wrong signer index",
                                     50010);
        }
        if (inCS == null) {
            try { data.close(); } catch (IOException ioe) {}
            throw new CapiException("CounterSignedEnvelope must be valid and signed",
                                   1001);
        }
        
        Collection signerInfoCollection = null;
        try {
            signerInfoCollection = pkcs7SignedData.getSignerInfos().getSigners();
        }
        catch(CMSException e) {
            try { data.close(); } catch (IOException ioe) {}
            throw new CapiException("Data must be signed or parsed before",
                                     50001);
        }
        // The index is checked again against the real signer collection, which need not match the
        // size of the DN vector.
        if (signerIndex < 0 || signerIndex >= signerInfoCollection.size()) {
            try { data.close(); } catch (IOException ioe) {}
            throw new CapiException("Wrong signer index",
                                     50010);
        }
        try {

            CMSSignedDataGenerator sigData = new CMSSignedDataGenerator();

            // Certificates from the countersignature envelope are merged in. Duplicates are
            // skipped by equality.
            Collection certCollection = pkcs7SignedData.getCertificates().getMatches(null);
            Collection certAdditionalCollection = inCS.pkcs7SignedData.getCertificates().getMatches(null);
            
            Vector<?> certAdditionalVector = new Vector<Object>(certAdditionalCollection);

            for (int j = 0; j < certAdditionalVector.size(); j++) {
                if (! certCollection.contains(certAdditionalVector.elementAt(j)))
                    certCollection.add(certAdditionalVector.elementAt(j));
            }
            sigData.addCertificates(new JcaCertStore(certCollection));

            SignerInformationStore csins = inCS.getSignersInfos();
            if (debug)
                print("adding "+csins.size()+" countersignatures to signer "+signerIndex);
           
            // Step #1 : get all signed data
    
            Vector<SignerInformation> signerInfoVector = new Vector<SignerInformation>(signerInfoCollection);
            SignerInformation signerInfo =
                signerInfoVector.get(signerIndex);
            
             // Step #2 : get the CS attribute of specified signer
                
             AttributeTable unsignedAttributeTable = signerInfo.getUnsignedAttributes();
             
             // The existing counterSignature attribute is removed first, so addCounterSigners
             // leaves exactly the new set.
             if (unsignedAttributeTable != null)
             {
                 if (debug)
                     print ("replacing CS attribute ... ");
                 
                 // prepare for replacing Attribute 
                 Hashtable attrsHash = unsignedAttributeTable.toHashtable();
                 attrsHash.remove(CMSAttributes.counterSignature);
                 unsignedAttributeTable = new AttributeTable(attrsHash);
                 
                 // Step #3 : Build the new SignerInformation
                 signerInfo = SignerInformation.replaceUnsignedAttributes(signerInfo,unsignedAttributeTable);
             }
             signerInfoVector.set(signerIndex,
                     SignerInformation.addCounterSigners(signerInfo, csins));
            
            // Step #4 : Replace old
            sigData.addSigners(new SignerInformationStore(signerInfoVector));

            // storing CS envelope 
            
            CMSSignedData signedData = sigData.generate(
                                                  new CMSAbsentContent(), false);
            if (debug)
                print ("backing up content...");

            try {
                if (fileContent.exists())
                    fileContent.delete();
            } catch (Exception ex) {
            }

            fileContent = File.createTempFile("dataToSign",null);

            fileContent.deleteOnExit();

            FileOutputStream fos = new FileOutputStream(fileContent);

            byte[] contentBuffer = new byte[1024];
            int dataRead = data.read(contentBuffer);
            while (dataRead > 0) {
                fos.write(contentBuffer, 0, dataRead);
                dataRead = data.read(contentBuffer);
            }
            fos.close();
            if (debug)
                print ("end of back up ...");
            fileIn = new FileInputStream(fileContent);

            DigestCalculatorProvider digProv = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();

            pkcs7SignedData = new CMSSignedDataParser(digProv, new CMSTypedStream(new BufferedInputStream(fileIn,2048)),
                                                      signedData.getEncoded());

            pkcs7SignedData.getSignedContent().drain();

            setCertificatesAndSigners();
            
        }
        catch (Exception ex) {
            if (debug)
                Trace.print(ex);
            throw new CapiException("CounterSignature internal error",
                                    50050); 
        }
        finally {
            try {
                if (fileIn != null)
                    fileIn.close();
            } catch (IOException ioe) {}
            try {
                data.close();
            } catch (IOException ioe) {}


        }
        // Unlike the streaming variant, status is kept, so getEncoded can still write this
        // envelope.
        return listSigners();
    }

    /**
     * Adds the counter signatures of a CounterSignedEnvelope to the specified signer
     * and writes the encoded envelope to the output stream. In implicit mode the
     * content is read from the input stream and encapsulated.
     * After operation, the envelope status is reset.
     * 
     * @param userIndex - the index of signer to counter sign into the signer's array
     * @param cs - CounterSignedEnvelope object containing counter signers signature.
     * 
     * @param in - input data stream containing the signed content.
     * Stream will be closed, if not 'null'.
     * 
     * @param out - the output stream to write to
     * @throws CapiException generic error code or:<br>
     *          error code 1001: null parameter<br>
     *          error code 50001: envelope not signed or parsed<br>
     *          error code 50010: signer not found<br>
     *          error code 50040: error encoding counter signed envelope<br>
     */
    public void setCounterSignature(int userIndex, CounterSignedEnvelope cs, 
                                    InputStream in, OutputStream out)
        throws CapiException
    {
        if (pkcs7SignedData == null) {
            try { in.close(); } catch (IOException ioe) {}
            throw new CapiException("Data must be signed or parsed before",
                                    50001);
        }
        if (userIndex < 0 || userIndex >= signerDnVector.size()) {
            try { in.close(); } catch (IOException ioe) {}
            throw new CapiException("Wrong signer index",
                                    50010);
        }
        if (cs == null) {
            try { in.close(); } catch (IOException ioe) {}
            throw new CapiException("CounterSignedEnvelope must be valid and signed",
                                    1001);
        }
        
        Collection signerInfoCollection = null;
        try {
            signerInfoCollection = pkcs7SignedData.getSignerInfos().getSigners();
        }
        catch(CMSException e) {
            try { in.close(); } catch (IOException ioe) {}
            throw new CapiException("Data must be signed or parsed before",
                                    50001);
        }
        if (userIndex < 0 || userIndex >= signerInfoCollection.size()) {
            try { in.close(); } catch (IOException ioe) {}
            throw new CapiException("Wrong signer index",
                                    50010);
        }
        
        try {

            // The result is streamed straight to out. The parser of this object is not rebuilt.
            CMSSignedDataStreamGenerator sigData = new CMSSignedDataStreamGenerator();
            
            Collection certCollection = pkcs7SignedData.getCertificates().getMatches(null);
            // Here the countersignature certificates come from cs.certsVector rather than from its
            // parsed envelope.
            Vector<X509Certificate> certAdditionalVector = cs.certsVector;
            
            for (int j = 0; j < certAdditionalVector.size(); j++)
            {
                if (! certCollection.contains(certAdditionalVector.elementAt(j)))
                    certCollection.add(certAdditionalVector.elementAt(j));
            }
            sigData.addCertificates(new JcaCertStore(certCollection));
            
            SignerInformationStore csins = cs.getSignersInfos();
            if (debug)
                print("adding "+csins.size()+" countersignatures to signer "+userIndex);
            
            // Step #1 : get all signed data
            
            Vector<SignerInformation> signerInfoVector = new Vector<SignerInformation>(signerInfoCollection);
            SignerInformation signerInfo =
                signerInfoVector.get(userIndex);
            
            // Step #2 : get the CS attribute of specified signer
            
            AttributeTable unsignedAttributeTable = signerInfo.getUnsignedAttributes();
            
            if (unsignedAttributeTable != null)
            {
                if (debug)
                    print ("replacing CS attribute ... ");
                
                // prepare for replacing Attribute 
                Hashtable attrsHash = unsignedAttributeTable.toHashtable();
                attrsHash.remove(CMSAttributes.counterSignature);
                unsignedAttributeTable = new AttributeTable(attrsHash);
                
                // Step #3 : Build the new SignerInformation
                signerInfo = SignerInformation.replaceUnsignedAttributes(signerInfo, 
                                                                         unsignedAttributeTable);
            }
            signerInfoVector.set(userIndex,
                                 SignerInformation.addCounterSigners(signerInfo, csins));
            
            // Step #4 : Replace old
            sigData.addSigners(new SignerInformationStore(signerInfoVector));
            
            // storing CS envelope 
            
            if (debug)
                print("saving Pkcs7 envelope ...");

            byte[] contentBuffer = new byte[1024];
            
            OutputStream sigDataGenOut = null;

            // In explicit mode `in` is not read, but it is still closed below.
            if (mode == IMPLICIT)
                sigDataGenOut = sigData.open(out, true);
            else // explicit
                sigDataGenOut = sigData.open(out, false);

            if (mode == IMPLICIT)
            {
                int dataRead = in.read(contentBuffer);
                while (dataRead > 0)
                {
                    sigDataGenOut.write(contentBuffer,0,dataRead);
                    dataRead = in.read(contentBuffer);
                }
            }


            sigDataGenOut.close();
            if (debug)
                print("Envelope saved.");
        }
        catch (Exception ex) {
            if (debug)
                Trace.print(ex);
            throw new CapiException("Error encoding CounterSigned envelope",
                                    50040); 
        }
        finally
        {
            try { in.close(); } catch (Exception ex) {}
            try { out.close(); } catch (Exception ex) {}
            // Status is reset and the backup is deleted, so getEncoded is refused afterwards with
            // 50001.
            try { status = ST_CREATE_NEW;
                if (fileContent.exists()) fileContent.delete();
            } catch (Exception ex) {} // status no more usable
        }
    }

    /**
     * Checks if a signer already added to envelope has some counter signatures.
     * @param signerIndex - the signer position inside signers array.
     * @return true if the signer has some counter signatures
     * @throws CapiException
     *             generic error code or:<br>
     *             error code 50001: envelope not signed or parsed<br>
     *             error code 50010: signer not found<br>
     */
    public boolean hasCounterSignature(int signerIndex)
        throws CapiException
    {
        if (pkcs7SignedData == null)
            throw new CapiException("Data must be signed or parsed before", 
                                    50001);

        if (signerIndex < 0 || signerIndex >= signerDnVector.size())
            throw new CapiException("Wrong signer index",
                                    50010);

        Collection signerInfoCollection = null;
        try {
            signerInfoCollection = pkcs7SignedData.getSignerInfos().getSigners();
        }
        catch (CMSException e) {
            if (debug)
                Trace.print(e);
            throw new CapiException("CMSException getting signers",
                                    50050);
        }

        Vector<SignerInformation> signerInfoVector = new Vector<SignerInformation>(signerInfoCollection);
        SignerInformation si = (SignerInformation) signerInfoVector.elementAt(signerIndex);
        SignerInformationStore sis = si.getCounterSignatures();
        // True only when at least one countersigner is present.
        if (sis != null && sis.size() > 0)
          return true;
        else
          return false;
    }

    /**
     * Encodes a signed envelope after using one of addSigner methods, that
     * is storing in DER format a temporary store existing signers, with 
     * signed attributes produced.
     * After operation, SignedEnvelope status will be reset and cannot be used
     * again.
     * @param in - the data input stream to encapsulate in implicit mode;
     * ignored in explicit mode
     * @param out - the output stream to write encoded envelope to
     * @throws CapiException
     *             generic error code or:<br>
     *             error code 50001: not signed envelope<br>
     *             error code 50040: internal error<br>
     */
    public void getEncoded(InputStream in, OutputStream out)
      throws CapiException
    {
        getEncoded(in, out, false);
    }

    /**
     * Encodes a signed envelope after using one of addSigner methods, that
     * is storing in DER format a temporary store existing signers, with 
     * signed attributes produced.
     * After operation, SignedEnvelope status will be reset and cannot be used
     * again.
     * @param in - the data input stream to encapsulate in implicit mode;
     * ignored in explicit mode
     * @param out - the output stream to write encoded envelope to
     * @param base64 - true if pkcs#7 base64 encoding is needed
     * @throws CapiException
     *             generic error code or:<br>
     *             error code 50001: not signed envelope<br>
     *             error code 50040: internal error<br>
     */
    public void getEncoded(InputStream in, OutputStream out, boolean base64)
      throws CapiException
    {
        // Both ST_SIGN_ADDED and ST_PARSED pass, so a parsed envelope can be re-encoded with its
        // content.
        if (status < ST_SIGN_ADDED)
            throw new CapiException("Data must be signed before", 50001);

        if (debug)
            print("saving envelope ...");

        CMSSignedDataStreamGenerator sigDataGen = null;
        try {
            sigDataGen = new CMSSignedDataStreamGenerator();
            
            if (pkcs7SignedData != null && pkcs7SignedData.getSignerInfos().size() > 0) {
                sigDataGen.addSigners(pkcs7SignedData.getSignerInfos());
                sigDataGen.addCertificates(pkcs7SignedData.getCertificates());
            } else {
                throw new CapiException("Error parsing envelope: no signers",
                                        50022); 
            }
        }
        catch (Exception ex) {
            if (debug)
                Trace.print(ex);
            throw new CapiException("Error parsing signed envelope",
                                    50040); 
        }

        OutputStream b64Stream = null;
        try {
            OutputStream sigDataGenOut = null;

            // b64Stream wraps out. The finally block closes it ahead of out, so anything it still
            // buffers can be written while out is open.
            if (base64)
                b64Stream = new Base64OutputStream(out,true);

            if (mode == IMPLICIT)
                sigDataGenOut = sigDataGen.open(base64?b64Stream:out, true);
            else // explicit
                sigDataGenOut = sigDataGen.open(base64?b64Stream:out, false);

            byte[] contentBuffer = new byte[1024];
            if (mode == IMPLICIT) {
                // The content is not compared with the signed messageDigest here. `in` must
                // deliver exactly the bytes that were signed, or the written signatures will not
                // verify.
                int dataRead = in.read(contentBuffer);
                while (dataRead > 0) {
                    sigDataGenOut.write(contentBuffer,0,dataRead);
                    dataRead = in.read(contentBuffer);
                }
            }
            sigDataGenOut.close();
            if (debug)
                print("Envelope saved.");
        }
        catch (Exception ex) {
            if (debug)
                Trace.print(ex);
            throw new CapiException("Error encoding signed envelope",
                                    50040); 
        }
        finally {
            try { if (b64Stream != null) b64Stream.close(); } catch (IOException ioe) {}
            try { out.close(); } catch (Exception ex) {}
            try { in.close(); } catch (Exception ex) {}
            // This runs on every exit, including failures. Afterwards getEncoded rejects the
            // object with 50001 until a signer is added again. If no backup was ever made,
            // fileContent is null and the exception raised by exists() is swallowed.
            try { status = ST_CREATE_NEW; if (fileContent.exists()) fileContent.delete(); }
            catch (Exception ex) {} // status no more usable
        }
    }

    /*****************************************************************/
    /**
     * Gets RFC3161 Time Stamping signed time stamp, using signature to
     * calculate message imprint. The returned time stamp is 
     * provided by the TSA requested via setSignatureTimeStampParams
     * method.
     * 
     * @see #setSignatureTimeStampParams(String,String,String,boolean, String, String)
     * @see #setSignatureTimeStampParams(String,String,String,boolean, HttpsClient)
     * @see TimeStampToken
     */
    private byte[] getTimeStamp(byte[] signature) throws CapiException
    {
      String request = null;
      
      // The nonce is uniform in 0 to 2^64-1 (64 random bits) and is sent with the request.
      BigInteger nonce = new BigInteger(64,new SecureRandom());
      
      ByteArrayInputStream bis = null;
      byte[] tokenHttpResponse = null;

      try
      {
          // A DTSClient takes precedence over any URL or HTTPS settings.
          if (TSAClient != null)
          {
              return TSAClient.timeStamp(TSApolicy,TSAhashAlgorithm,
                                         signature,nonce,TSAcertReq).toByteArray(false,true);
          }
          
          Client tsaClient = new Client();

          request = tsaClient.getRequest(TSApolicy,TSAhashAlgorithm, signature,
                                                  false, nonce,TSAcertReq);

          if (debug)
              print("[getTimeStamp] generated TSReq");
          
          // The request comes back base64 encoded and is decoded to DER before posting.
          bis =  new ByteArrayInputStream(Util.base64DecodeStr(request));
      }
      catch(IllegalParamException ipe)
      {
          throw new CapiException("Error generating TSReq",
                                  50040);
      }
      catch(CapiException ce)
      {
          if (debug)
              print("[getTimeStamp] Error generating TSReq");
          throw ce;
      }
      catch (IOException ioe)
      {
          throw new CapiException("Error sending TSReq",
                                  50040);
      }
      catch (InterruptedException ie)
      {
          throw new CapiException("Error sending TSReq",
                                  50040);
      }
      

      if (debug)
          print("[getTimeStamp] trying send TSA Request ...");
      
      try
      {
          if (TSAhttps != null)
          {
              // "application/timestamp-query" is the RFC 3161 HTTP media type for time stamp
              // requests.
              tokenHttpResponse = TSAhttps.doPost(TSA, "application/timestamp-query", bis, null);
          }
          else
          {
              HTTP_URLConnection http = new HTTP_URLConnection();
              // When no HTTPS client is set, a plain HTTP post is made with the basic-auth
              // credentials, which may be null.
              tokenHttpResponse =  http.doPost(TSA, "application/timestamp-query", Util.base64DecodeStr(request),
                                              TSABasicAuthUser,TSABasicAuthPassword);
          }
      }
      catch (CapiException ce)
      {
          if (debug)
              print("[getTimeStamp] Error sending TSReq");
          throw ce;
      }
      catch (Exception e)
      {
          e.printStackTrace();
          if (debug)
              print("[getTimeStamp] Error sending TSReq");
          // Transport failures other than CapiException are reported as 91007.
          throw new CapiException("Exception posting TSReq using HTTP_URLConnection: " +
                                  e.getMessage(), 91007);
      }
      
      // verify response size
      if (tokenHttpResponse == null || tokenHttpResponse.length == 0)
          throw new CapiException("Null response from TSA",50040);
      
      if (debug)
          print ("[getTimeStamp] received Time Stamp Token form TSA.");
      
      // The raw response is returned; the caller parses it as a TimeStampToken.
      return tokenHttpResponse;
    }


    private Attribute getTSUnsignedAttribute(byte[] timeStampToken)
                                                     throws CapiException
    {
    	
    	Attribute ret = null; 
      try
      {
    	  // The token bytes must form a ContentInfo. It becomes the single value of the
    	  // signatureTimeStampToken attribute.
    	  ASN1InputStream st = new ASN1InputStream(new ByteArrayInputStream(timeStampToken));
          

          ContentInfo cinfo = ContentInfo.getInstance(st.readObject());
          ret = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                                              new DERSet(cinfo));    	  
      }
      catch(Exception ex)
        {
          if (debug)
              Trace.print(ex);
          throw new CapiException("Error adding signature Time Stamp Token",50040);
        }

        return ret;
    }
    
    /**
     * Adds an already built TimeStampToken object compliant to RFC 3161
     * as signature time stamp unsigned attribute of the specified signer.
     * If an existing Time Stamp Token signature attribute exists into SignerInfo
     * specified signer, it is replaced with the new one.
     * 
     * @param signatureIndex - this signature attribute signer index
     * @param timeStampToken - the Time Stamp Token.
     * @param content - the signed content.
     * @return an array of String list of signers DN.
     * @see TimeStampToken
     * 
     * @throws CapiException generic error code or:<br>
     *          error code 1001: null time stamp token<br>
     *          error code 50001: envelope not signed or parsed<br>
     *          error code 50010: signer not found<br>
     *          error code 50040: error adding time stamp token<br>
     */
     public String [] setSignatureTimeStampToken(int signatureIndex,
                                                   TimeStampToken timeStampToken,
                                                   InputStream content
                                                   ) throws CapiException
    {
        if (timeStampToken == null)
        {
            try { content.close(); } catch (IOException ioe) {}
            throw new CapiException("Time Stamp Token is null", 1001);
        }
        
        // The token is passed on in encoded form. Null was handled above, with content closed.
        return setSignatureTimeStampToken(signatureIndex,
                                            timeStampToken.toByteArray(false,true),
                                            content);
    }
    
    
    
    private SignerInformation setSignatuteTS(Attribute tsUnsignedAttribute,SignerInformation si)
    {
        ASN1EncodableVector unsignedAttributesVector;

        // Any existing time stamp attribute is dropped, so the signer carries exactly one. Other
        // unsigned attributes, such as countersignatures, are kept.
        AttributeTable unsignedAttributeTable = si.getUnsignedAttributes();
        if (unsignedAttributeTable != null)
        {
            if (debug)
                print ("removing existing TimeStampToken unsignedAttributes ... ");
            
            // prepare for replacing Attribute 
            Hashtable attrsHash = unsignedAttributeTable.toHashtable();
            attrsHash.remove(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            
            if (debug)
                print ("adding TS attribute to existing unsignedAttributes ... ");
            // Step #3 : Build the new AttributeTable
            unsignedAttributesVector = new AttributeTable(attrsHash).toASN1EncodableVector();
        }
        else
            unsignedAttributesVector = new ASN1EncodableVector();

        unsignedAttributesVector.add(tsUnsignedAttribute);

        return SignerInformation.replaceUnsignedAttributes(si,new AttributeTable(unsignedAttributesVector));

    }

    /**
     * Adds an already built DER encoded Time Stamp Token compliant to RFC 3161
     * as signature time stamp unsigned attribute of the specified signer.
     * If an existing Time Stamp Token signature attribute exists into SignerInfo
     * specified signer, it is replaced with the new one.
     * 
     * @param signatureIndex - this signature attribute signer index
     * @param timeStampToken - the encoded Time Stamp Token.
     * @param content - the signed content.
     * @return an array of String list of signers DN.
     * @throws CapiException generic error code or:<br>
     *          error code 1001: null time stamp token<br>
     *          error code 50001: envelope not signed or parsed<br>
     *          error code 50010: signer not found<br>
     *          error code 50040: error adding time stamp token<br>
     */
    public String [] setSignatureTimeStampToken(int signatureIndex,
                                                byte[] timeStampToken,
                                                InputStream content
                                                   ) throws CapiException
    {
        if (timeStampToken == null)
        {
            try { content.close(); } catch (IOException ioe) {}
            throw new CapiException("Time Stamp Token is null", 1001);
        }
        
        // The token is parsed before the envelope state is checked, so a malformed token fails
        // with 50040 first.
        Attribute tsUnsignedAttribute = getTSUnsignedAttribute(timeStampToken);

        FileInputStream fin = null;
        if (pkcs7SignedData == null)
        {
            try { content.close(); } catch (IOException ioe) {}
            throw new CapiException("Data must be signed or parsed before",
                                     50001);
        }
        if (signatureIndex < 0 || signatureIndex >= signerDnVector.size())
        {
            try { content.close(); } catch (IOException ioe) {}
            throw new CapiException("Wrong signer index",
                                     50010);
        }
        
        Collection signerInfoCollection = null;
        try {
            signerInfoCollection = pkcs7SignedData.getSignerInfos().getSigners();
        }
        catch(CMSException e)
        {
            try { content.close(); } catch (IOException ioe) {}
            throw new CapiException("Data must be signed or parsed before",
                                    50001);
        }
        if (signatureIndex < 0 || signatureIndex >= signerInfoCollection.size())
        {
            try { content.close(); } catch (IOException ioe) {}
            throw new CapiException("Wrong signer index",
                                     50010);
        }
        
        try {

            CMSSignedDataGenerator sigData = new CMSSignedDataGenerator();
            
            // Certificates are copied unchanged; a time stamp adds none.
            sigData.addCertificates(pkcs7SignedData.getCertificates());
            
            Vector<SignerInformation> signerInfoVector = new Vector<SignerInformation>(signerInfoCollection);

            SignerInformation siSignature = 
              setSignatuteTS(tsUnsignedAttribute,(SignerInformation) signerInfoVector.get(signatureIndex));
            
             signerInfoVector.set(signatureIndex,siSignature);
             
              sigData.addSigners(new SignerInformationStore(signerInfoVector));
            
            // The envelope is generated detached and then re-parsed with the backed-up content so
            // the signers stay verifiable. Draining comes before the refresh.
            CMSSignedData signedData = sigData.generate(
                                                  new CMSAbsentContent(), false);
            if (debug)
                print ("backing up content...");

            try {
                if (fileContent.exists())
                    fileContent.delete();
            } catch (Exception ex) {
            }

            fileContent = File.createTempFile("dataToSign",null);
            fileContent.deleteOnExit();

            FileOutputStream fos = new FileOutputStream(fileContent);

            byte[] contentBuffer = new byte[1024];
            int dataRead = content.read(contentBuffer);
            while (dataRead > 0) {
                fos.write(contentBuffer, 0, dataRead);
                dataRead = content.read(contentBuffer);
            }
            fos.close();
            if (debug)
                print ("end of back up ...");
            fin = new FileInputStream(fileContent);

            DigestCalculatorProvider digProv = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();

            pkcs7SignedData = new CMSSignedDataParser(digProv, new CMSTypedStream(new BufferedInputStream(fin,2048)),
                                                      signedData.getEncoded());

            pkcs7SignedData.getSignedContent().drain();

            setCertificatesAndSigners();

            return listSigners();
        }
        catch (Exception ex) {
            if (debug)
                Trace.print(ex);
            throw new CapiException("Error encoding CounterSigned envelope",
                                    50040); 
        }
        finally
        {
            try { content.close(); } catch (Exception ex) {}
            try { fin.close(); } catch (Exception ex) {}
            // Status is reset even on success, so getEncoded is refused until a new signer is
            // added, while the getters still read the rebuilt parser.
            try { status = ST_CREATE_NEW;
            if (fileContent.exists()) fileContent.delete();
            } catch (Exception ex) {} 
        }
    }
    
    /**
     * Retrieves the Time Stamp Token contained into SignerInfo unsigned attribute
     * pointed by index, compliant to RFC 3161.
     * 
     * @param index signer index position into signer's vector
     * 
     * @return timeStampToken or null if not ewxists.
     * 
     * @throws CapiException generic error code or:<br>
     *          error code 1001: null parameter<br>
     *          error code 50010: unknown signer<br>
     *          error code 50023: error parsing signer content<br>
     */
    public byte[] getSignatureTimeStampToken(int index)  throws CapiException
    {
        if (pkcs7SignedData == null)
            throw new CapiException("Null parameters", 1001);

        byte[] timeStampTokenValue = null;
        try
        {
            // The result is null when the signer has no unsigned attributes or no time stamp
            // attribute. Only the first value is read, and it is returned DER encoded.
            SignerInformationStore signerInform = pkcs7SignedData.getSignerInfos();
            Collection c = signerInform.getSigners();
            Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(c);

            if (index < 0 || index >= signerInformVector.size())
                throw new CapiException("Wrong signer index", 50010);

            SignerInformation signerInfo = (SignerInformation) signerInformVector.elementAt(index);

            AttributeTable unsignedAttributeTable = signerInfo.getUnsignedAttributes();

            if (unsignedAttributeTable != null)
            {
                Attribute timeStampToken = unsignedAttributeTable.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
                
                if (timeStampToken != null)
                {
                    ASN1Encodable aec = timeStampToken.getAttrValues().getObjectAt(0);
                    ContentInfo ci = ContentInfo.getInstance(aec.toASN1Primitive());
                    timeStampTokenValue = ci.getEncoded("DER");
                }
            }

            return timeStampTokenValue;

        }
        catch (CapiException e)
        {
            if (debug)
                Trace.print(e);
            throw e;
        }
        catch (Exception e)
        {
            if (debug)
                Trace.print(e);
            throw new CapiException("Wrong timeStampToken format",
                    50023);
        }
    }


}
