package it.sellatec.ellips.capi;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.ContentInfoParser;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.util.io.Streams;

/**
 * <p>
 * The StreamEncryptedEnvelope class provides a programmatic interface to
 * create a PKCS#7 EnvelopedData object in streaming mode and to extract the
 * data contained in a parsed EnvelopedData object (<b>PKCS#7</b>).
 * </p>
 * <p>
 * It is subtended that the EnvelopedData object is formatted using the DER
 * (Distinguished Encoding Rules) encoding rules.
 * <p>
 */
public class StreamEncryptedEnvelope {
    /**
     * Integer value for Data Encryption Algorithm: Triple DES CBC
     */
    public static final int DES_EDE3_CBC = 0;
    /**
     * Integer value for Data Encryption Algorithm: RC2 CBC
     */
    public static final int RC2_CBC = 1;
    /**
     * Integer value for Data Encryption Algorithm: AES with 256-bit performed
     * in CBC mode
     */
    public static final int AES256_CBC = 2;
    /**
     * Integer value for Data Encryption Algorithm: Camellia with 256-bit
     * performed in CBC mode
     */
    public static final int CAMELLIA256_CBC = 3;
    /**
     * represents internal status of the EnvelopedData object
     */
    private int status = -1;

    /* status values */
    /**
     * A E D has been created
     */
    private static final int ST_CREATE = 0;
    /**
     * A recipient has been declared
     */
    private static final int ST_CIPH_ADDING = 2;
    /**
     * Data have been ciphered
     */
    private static final int ST_CIPH = 3;
    /**
     * The object is the result of a parsing operation
     */
    private static final int ST_PARSE = 4;

    /*
     * if not null it is the stream the envelope has been parsed from
     */
    private InputStream der_enc = null;

    /**
     * the parsed object in bouncy castle format CMS: PKCS#7
     */
    protected CMSEnvelopedDataParser envelopedData = null;

    /**
     * generator used to create the envelope
     */
    private CMSEnvelopedDataStreamGenerator fact = null;

    /**
     * data encryption algorithm
     */
    protected ASN1ObjectIdentifier contentEA = CMSAlgorithm.DES_EDE3_CBC;

    static boolean debug = false;

    /**
     * Constructor that creates a StreamEncryptedEnvelope data object ready for
     * encryption. First the recipient certificate must be set, then the data
     * read from an InputStream are encrypted and written to an OutputStream.
     * The data encryption algorithm is DES_EDE3_CBC.<br>
     * For instance:<br>
     * 
     * <pre>
     * StreamEncryptedEnvelope envelope = new StreamEncryptedEnvelope();
     * envelope.addRecipient(your_recipient_certificate);
     * envelope.getEncoded(your_data_stream, os);
     * </pre>
     * 
     * any method that can be called at this stage is:
     * <ul>
     * <li>
     * {@link StreamEncryptedEnvelope#addRecipient(byte[]) addRecipient(byte[])};</li>
     * <li>
     * {@link StreamEncryptedEnvelope#addRecipientFromToken(String)
     * addRecipientFromToken(String)}.</li>
     * <li>
     * {@link StreamEncryptedEnvelope#getEncoded(InputStream, OutputStream, boolean)
     * getEncoded(InputStream, OutputStream, boolean)}.</li>
     * <li>
     * {@link StreamEncryptedEnvelope#getEncoded(InputStream, OutputStream)
     * getEncoded(InputStream, OutputStream)}.</li>
     * </ul>
     * 
     * @throws CapiException Failed initialization of library
     */
    public StreamEncryptedEnvelope() throws CapiException {
	status = ST_CREATE;
	contentEA = CMSAlgorithm.DES_EDE3_CBC;
	if (debug)
	    print("data encryption algorithm set to DES_EDE3_CBC");
	envelopedData = null;
    }

    /**
     * Constructor that creates a StreamEncryptedEnvelope data object ready for
     * encryption. First the recipient certificate must be added, then the data
     * read from an InputStream are encrypted and written to an OutputStream.<br>
     * For instance:<br>
     * 
     * <pre>
     * StreamEncryptedEnvelope envelope = new StreamEncryptedEnvelope(
     * 	AES256_CBC);
     * envelope.addRecipient(your_recipient_certificate);
     * envelope.getEncoded(your_data_stream, os, false);
     * </pre>
     * 
     * any method that can be called at this stage is:
     * <ul>
     * <li>
     * {@link StreamEncryptedEnvelope#addRecipient(byte[]) addRecipient(byte[])};</li>
     * <li>
     * {@link StreamEncryptedEnvelope#addRecipientFromToken(String)
     * addRecipientFromToken(String)}.</li>
     * <li>
     * {@link StreamEncryptedEnvelope#getEncoded(InputStream, OutputStream, boolean)
     * getEncoded(InputStream, OutputStream, boolean)}.</li>
     * <li>
     * {@link StreamEncryptedEnvelope#getEncoded(InputStream, OutputStream)
     * getEncoded(InputStream, OutputStream)}.</li>
     * </ul>
     * 
     * @param mode
     *            Data encryption algorithm. It assumes on of the
     *            following values: DES_EDE3_CBC, RC2_CBC, AES256_CBC or
     *            CAMELLIA256_CBC.
     * @throws CapiException Failed initialization of library or unknown
     *             encryption algorithm.
     */
    public StreamEncryptedEnvelope(int mode) throws CapiException {
	status = ST_CREATE;
	if (mode == CAMELLIA256_CBC) {
	    contentEA = CMSAlgorithm.CAMELLIA256_CBC;
	    if (debug)
		print("Content encryption algorithm set to CAMELLIA256_CBC");
	    envelopedData = null;
	} else if (mode == AES256_CBC) {
	    contentEA = CMSAlgorithm.AES256_CBC;
	    if (debug)
		print("Content encryption algorithm set to AES256_CBC");
	    envelopedData = null;
	} else if (mode == RC2_CBC) {
	    contentEA = CMSAlgorithm.RC2_CBC;
	    if (debug)
		print("Content encryption algorithm set to RC2_CBC");
	    envelopedData = null;
	} else if (mode == DES_EDE3_CBC) {
	    contentEA = CMSAlgorithm.DES_EDE3_CBC;
	    if (debug)
		print("Content encryption algorithm set to DES_EDE3_CBC");
	    envelopedData = null;
	} else
	    throw new CapiException("Supplied mode is invalid", 1002);
    }

    /**
     * <p>
     * Adds the encryption recipient's certificate. The certificate is decoded
     * to have accessed to the recipient's public key. The public key is used to
     * encrypt the session key used to encrypt the data.
     * <p>
     * Recipients must be added before the data are encrypted.
     * 
     * @param cert Byte array containing the der encoded certificate.
     * @throws CapiException Operation disallowed in the data object status.
     */
    public void addRecipient(byte[] cert) throws CapiException {
	Certificate capiCert = new Certificate(cert);
	addRecipient(capiCert.getInternalCert());
    }

    /**
     * Adds the encryption recipient's certificate.
     * 
     * @param cert
     *            recipient's certificate.
     * @param subjectkeyidentifier
     *            use SubjectKeyIdentifier in recipient's certificate.
     * 
     * @throws CapiException
     *             Operation disallowed in the data object status.
     */
    public void addRecipient(byte[] cert, boolean subjectkeyidentifier)
	    throws CapiException {
	Certificate capiCert = new Certificate(cert);
	X509Certificate recCert = capiCert.getInternalCert();

	if (recCert == null)
	    throw new CapiException("No certificate", 30005);

	if (!subjectkeyidentifier)
	    addRecipient(recCert);
	else {
	    /*-
	     * try to read KeyIdentifier extension
	     */
	    byte[] keyid = capiCert.getSubjectKeyIdentifier();
	    if (keyid != null && keyid.length > 0)
		addRecipient(recCert, keyid);
	    else
		throw new CapiException("Missing Extension Subject Key Identifier", 30006);
	}
    }

    /**
     * Adds the encryption recipient from token. Recipient's certificate is read
     * from the token specified by alias. The certificate is then decoded to have
     * accessed to the recipient's public key. The public key is used to encrypt
     * the session key used to encrypt the data.
     * 
     * @param alias
     *            Alias of the recipient's certificate in the token.
     * @throws CapiException
     *             Operation disallowed in the data object status.
     */
    public void addRecipientFromToken(String alias) throws CapiException {
	byte cert[] = null;
	TokenSpi ts = Token.getTokenSpi(alias);
	synchronized (ts) {
	    try {
		if (debug)
		    print("[addRecipientFromToken] getting credential...");
		cert = Util.getBytes(ts.getCert(alias));
		if (debug)
		    print("[addRecipientFromToken] getting credential ok");
	    } catch (CapiException ce) {
		if (debug)
		    Trace.print(ce);
		throw ce;
	    } catch (Exception t) {
		if (debug)
		    Trace.print(t);
		throw new CapiException("Internal error", 50050);
	    }
	}

	addRecipient(cert);
    }

    /**
     * Gets the encrypted envelope encoded as DER PKCS#7 EnvelopedData data
     * object.
     * 
     * @param msginput
     *            The stream to wrap.
     * @param der_encoded
     *            Stream to write the encrypted data. Can not be null.
     * @param base64
     *            set to true to encode output in BASE 64
     * @throws CapiException
     *             Failed to end the cyphering.
     */
    public void getEncoded(InputStream msginput, OutputStream der_encoded, boolean base64)
	    throws CapiException {
	Base64OutputStream base64os = null;
	try {
	    if (msginput == null || der_encoded == null)
		throw new CapiException("Null data", 1001);

	    /* only ST_CIPH_ADDING can pass */
	    if (status < ST_CIPH_ADDING)
		throw new CapiException("Recipient(s) must be set before", 51001);

	    if (status == ST_PARSE || status == ST_CIPH)
		throw new CapiException("Cannot ciphered", 51002);

	    if (debug)
		print("Creating envelopedData ...");

	    if (envelopedData != null) {
		throw new CapiException("Why envelopedData not null ?", 51002);
	    }
	    if (fact != null) {
		byte buffer[] = new byte[1024];
		int bufReaded = -1;

		/* cipher data */

		JceCMSContentEncryptorBuilder wrapper = new JceCMSContentEncryptorBuilder(
			contentEA).setProvider("BC");
		OutputStream os_ciph = null;
		if (base64) {
		    base64os = new Base64OutputStream(der_encoded, true);
		    os_ciph = fact.open(base64os, wrapper.build());
		} else {
		    os_ciph = fact.open(der_encoded, wrapper.build());
		}
		bufReaded = msginput.read(buffer);
		while (bufReaded > 0) {
		    os_ciph.write(buffer, 0, bufReaded);

		    bufReaded = msginput.read(buffer);
		}
		os_ciph.close();
		status = ST_CIPH;

		if (debug)
		    print("Envelope saved.");
	    } else
		throw new CapiException("Factory is null ?", 51002);
	} catch (CapiException ce) {
	    if (debug)
		Trace.print(ce);
	    throw ce;
	} catch (Exception ce) {
	    if (debug)
		Trace.print(ce);
	    throw new CapiException("Error encoding envelope", 50022);
	} catch (CapiError ce) {
	    if (debug)
		Trace.print(ce);
	    throw ce.getCapiException();
	} finally {
	    try {
		if (base64os != null)
		    base64os.close();
	    } catch (IOException E) {

	    }
	    /*-
	     * close all anyway
	     */
	    try {
		der_encoded.close();
	    } catch (Exception e) {
	    }
	    try {
		msginput.close();
	    } catch (Exception e) {
	    }
	}
    }

    /**
     * Gets the encrypted envelope encoded as DER PKCS#7 EnvelopedData data
     * object, without BASE 64 encoding.
     * 
     * @param der_encoded
     *            Stream to write the ciphered data into. Can not be null.
     * @param msginput
     *            the stream to wrap.
     * @throws CapiException
     *             Failed to end the cyphering.
     */
    public void getEncoded(InputStream msginput, OutputStream der_encoded)
	    throws CapiException {
	getEncoded(msginput, der_encoded, false);
    }

    /**
     * Builds the internal representation of the data.
     * 
     * @param enc_in
     *            Stream including the der representation of the
     *            EncryptedEnvelope object (fully conform to PKCS#7 standard).
     *            Cannot be null.
     */
    public StreamEncryptedEnvelope(InputStream enc_in) throws CapiException {
	try {
	    if (enc_in == null)
		throw new CapiException("Null data", 1001);

	    Token.initializeSecurityProvider();

	    parse(enc_in);
	    if (debug)
		print("parsed ok");
	    status = ST_PARSE;
	    der_enc = enc_in;
	} finally {
	    if (debug)
		print("der_encoded close after decrypt method");

	}
    }

    /**
     * 
     * Returns the encryption algorithm used for content encryption
     */
    public String getEncryptionAlgorithm() {
	if (status == ST_CREATE || status == ST_CIPH_ADDING || status == ST_CIPH)
	    return contentEA.getId();
	else
	    return envelopedData.getEncryptionAlgOID();
    }

    /**
     * Returns an array of Strings with length equal to number of recipients.
     * 
     * Each item in the array is composed by the certificate serial number (in
     * decimal format), followed by the string passed as parameter, followed by
     * the certificate issuer.
     */

    public String[] listRecipients(String fieldSeparator) throws CapiException {
	if (envelopedData == null)
	    throw new CapiException("Data must be encrypted before", 51001);
	try {
	    if (debug)
		print("getting recipients...");
	    RecipientInformationStore recipients = envelopedData
		    .getRecipientInfos();
	    Collection collection = recipients.getRecipients();
	    Vector vec = new Vector(collection);
	    if (debug)
		print("recipients are " + vec.size());
	    String s[] = new String[vec.size()];
	    for (int i = 0; i < vec.size(); i++) {
		RecipientInformation recipient = (RecipientInformation) vec
			.elementAt(i);

		KeyTransRecipientId recID = (KeyTransRecipientId) recipient.getRID();
		s[i] = recID.getSerialNumber().toString() + fieldSeparator
			+ recID.getIssuer().toString();

	    }
	    return s;
	} catch (Exception t) {
	    if (debug)
		Trace.print(t);
	}
	throw new CapiException("Internal error", 50050);

    }

    /**
     * Decrypts data using the credential found in the specified token alias.
     * 
     * @param alias
     *            the alias of the token
     * @param os
     *            the output stream where data will be written. The stream is
     *            closed when the method ends.
     * 
     * @throws CapiException
     *             token releated error
     * 
     */
    public void decrypt(String alias, OutputStream os) throws CapiException {
	BufferedOutputStream bo = null;

	try {
	    if (os == null)
		throw new CapiException("Null data", 1001);

	    if (status < ST_CIPH)
		throw new CapiException("Data must be encrypted before", 51001);

	    TokenSpi ts = Token.getTokenSpi(alias);
	    synchronized (ts) {

		Certificate tokencert = null;
		X509Certificate recp_cert = null;
		try {
		    if (debug)
			print("[decrypt] getting credential from token...");
		    String ss = ts.getCert(alias);
		    if (ss == null)
			throw new CapiException("alias not found", 51010);
		    tokencert = new Certificate(Util.getBytes(ss));
		    recp_cert = tokencert.getInternalCert();
		    if (debug)
			print("...cert ok");

		    RecipientInformationStore recipients = envelopedData
			    .getRecipientInfos();
		    RecipientId recipientID = new KeyTransRecipientId(
			    JcaX500NameUtil.getIssuer(recp_cert),
			    recp_cert.getSerialNumber());
		    KeyTransRecipientInformation recipient = (KeyTransRecipientInformation) recipients
			    .get(recipientID);

		    if (recipient != null) {
			if (debug)
			    print("[decrypt] recipient Issuer and Serial number match token alias certificate");
		    } else {

			if (debug)
			    print("[decrypt] try using subject key identifier...");
			/* try subject key identifier */
			byte[] subjectKeyIdentifier = tokencert
				.getSubjectKeyIdentifier();
			if (subjectKeyIdentifier == null
				|| subjectKeyIdentifier.length == 0)
			    throw new CapiException("Token alias certificate not match", 51010);

			recipientID = new KeyTransRecipientId(
				subjectKeyIdentifier);

			recipient = (KeyTransRecipientInformation) recipients
				.get(recipientID);

			if (recipient == null)
			    throw new CapiException("Token alias certificate not match", 51010);
			if (debug)
			    print("[decrypt] recipient SubjectKeyIdentifier match token alias certificate");
		    }

		    PrivateKey pk = ts.getPrivateKey(alias);

		    JceKeyTransEnvelopedRecipient jcek = new JceKeyTransEnvelopedRecipient(
			    pk);
		    jcek.setProvider("Sellatec");
		    jcek.setContentProvider("BC");

		    CMSTypedStream recData = recipient
			    .getContentStream(jcek);

		    InputStream is = recData.getContentStream();
		    if (debug)
			print("decrypting data...");

		    Streams.pipeAll(is, os);
		    if (debug) {

			print("[decrypt] done.");
		    }

		} catch (CapiException ce) {
		    if (debug)
			Trace.print(ce);
		    throw ce;
		} catch (IOException io) {

		    if (debug)
			Trace.print(io);
		    throw new CapiException("IOException", 50050);
		} catch (CMSException cms) {

		    if (debug)
			Trace.print(cms);
		    throw new CapiException("CMSException", 50050);
		} catch (Exception t) {
		    if (debug)
			Trace.print(t);
		    throw new CapiException("Internal error", 50050);
		} catch (CapiError ce) {
		    if (debug)
			Trace.print(ce);
		    throw ce.getCapiException();
		}
	    }
	} finally {
	    try {
		os.close();
	    } catch (Exception e) {
	    }
	    if (debug)
		print("closing der_encoded stream ...");
	    try {
		der_enc.close();
	    } catch (Exception e) {
	    }
	    try {
		bo.close();
	    } catch (Exception e) {
	    }
	}
    }

    /**
     * Decrypts Data retrieving from the server the key needed to decrypt
     * data.
     * 
     * @param ellipsserver
     *            the ellipsserver to connect to
     * @param ellipspin
     *            the ellips PIN
     * @param os
     *            the output stream where data will be written. Can not be
     *            null. The stream is closed when the method ends.
     * 
     * @throws CapiException
     *             token releated error
     */
    public void decryptAS(String ellipsserver, String ellipspin,
	    OutputStream os) throws CapiException {
	if (ellipsserver == null)
	    throw new CapiException("Null data", 1001);
	/*
	 * create new token
	 */
	ASToken ellipstoken = new ASToken(ellipsserver);
	decrypt(ellipstoken, ellipspin, os);
    }

    /**
     * The StreamEncryptedEnvelope class overrides this method returning a
     * string representation of the object's inernal data proper.
     * 
     * @return string representation of this object
     * @see Object#toString()
     */
    @Override
    public String toString() {
	String retVal = this.getClass().getName();
	try {
	    switch (status) {
	    case ST_CREATE:
		return "Envelope not ciphered yet";

	    case ST_CIPH:
	    case ST_PARSE:
		retVal = envelopedData.toString();
	    }
	} catch (Exception io) {
	    if (debug)
		Trace.print(io);
	}
	return retVal;
    }

    /**
     * Verifies if provided data are an EnvelopedDataObject.
     * 
     * @param token
     *            PKCS#7 object to be verified.
     * 
     * @return <code>true</code> if data are an EnvelopedObject;
     *         <code>false</code> otherwise.
     */
    public static boolean isEncryptedEnvelope(InputStream token) {
	if (token == null)
	    return false;

	ASN1SequenceParser asn = null;
	ContentInfoParser env = null;
	try {
	    ASN1StreamParser asn1sp = new ASN1StreamParser(token);
	    asn = (ASN1SequenceParser) asn1sp.readObject();

	    env = new ContentInfoParser((ASN1SequenceParser) asn);
	    DERObjectIdentifier doi = env.getContentType();
	    String type = doi.getId();

	    if (type.compareToIgnoreCase(PKCSObjectIdentifiers.envelopedData.getId()) == 0) {
		if (debug)
		    Trace.print("[" + StreamEncryptedEnvelope.class.getSimpleName()
			    + "] isEncryptedEnvelope true");
		return true;
	    } else {
		if (debug)
		    Trace.print("[" + StreamEncryptedEnvelope.class.getSimpleName()
			    + "] isEncryptedEnvelope false");
		return false;
	    }
	} catch (ClassCastException cc) {
	    if (debug) {
		Trace.print("[" + StreamEncryptedEnvelope.class.getSimpleName()
			+ "] ClassCastException");
	    }
	    Trace.print(cc);
	} catch (Exception io) {
	    Trace.print(io);
	} finally {
	    try {
		token.close();
	    } catch (IOException E) {
	    }
	}
	return false;
    }

    /**
     * Prints a debug message prefixed with the class name.
     * 
     * @param msg
     *            the message to print
     */
    protected void print(String msg) {
	Trace.print("[" + StreamEncryptedEnvelope.class.getSimpleName() + "] " + msg);
    }

    /**
     * Adds the encryption recipient's certificate. The certificate is decoded to
     * have accessed to the recipient's public key. The public key is used to
     * encrypt the session key used to encrypt the data.
     * 
     * @param recipient_cert
     *            the recipient's certificate.
     * @param subjectkeyident
     *            the recipient's subject key identifier, or null to identify
     *            the recipient by issuer and serial number.
     * @throws CapiException
     *             Operation disallowed in the data object status.
     */
    private void addRecipient(X509Certificate recipient_cert, byte[] subjectkeyident)
	    throws CapiException {
	if (status == ST_PARSE || status == ST_CIPH) {
	    throw new CapiException("Cannot add recipient", 51002);
	}

	if (debug)
	    print("adding Recipient ...");

	try {
	    /*
	     * create factory if is the first recipient
	     */
	    if (status != ST_CIPH_ADDING) {
		fact = new CMSEnvelopedDataStreamGenerator();
	    }

	    JceKeyTransRecipientInfoGenerator jktri = null;

	    if (subjectkeyident != null) {
		if (debug)
		    print("Recipient subjectkeyidentifier ...");
		jktri = new JceKeyTransRecipientInfoGenerator(
			subjectkeyident, recipient_cert.getPublicKey());
	    } else {
		if (debug)
		    print("Recipient Issuer and Serial number ...");
		jktri = new JceKeyTransRecipientInfoGenerator(recipient_cert);
	    }

	    fact.addRecipientInfoGenerator(jktri.setProvider("BC"));
	} catch (Exception t) {
	    if (debug)
		Trace.print(t);
	    throw new CapiException("Internal error", 50050);
	}

	if (debug)
	    print("Recipient added.");

	status = ST_CIPH_ADDING;
    }

    /**
     * Adds the encryption recipient's certificate, identified by issuer and
     * serial number.
     * 
     * @param recipient_cert
     *            the recipient's certificate.
     * @throws CapiException
     *             Operation disallowed in the data object status.
     */
    private void addRecipient(X509Certificate recipient_cert) throws CapiException {
	addRecipient(recipient_cert, null);
    }

    /**
     * Verifies envelope type.
     * <p>
     * An EnvelopedData object has a ContentInfo type equal to id-envelopedData
     * OID.
     * <p>
     * The first bytes of the stream are read and the stream is then reset, so
     * that it can still be read from the beginning. The stream is closed if it
     * is not an EnvelopedData object.
     * 
     * @param bis
     *            the stream to be verified
     */

    private boolean verifyIsEnveloped(BufferedInputStream bis) {
	if (debug)
	    print("Verifying if Envelope is EnvelopedData...");
	int cap = 1024;

	byte[] b = new byte[cap];
	try {
	    bis.mark(2 * cap);
	    bis.read(b, 0, b.length);
	    bis.reset();
	    ASN1StreamParser asp = new ASN1StreamParser(b);
	    ASN1SequenceParser cntseq = (ASN1SequenceParser) asp.readObject();
	    ASN1Encodable contentType = cntseq.readObject();

	    if (contentType != null && contentType instanceof DERObjectIdentifier) {
		DERObjectIdentifier roid = (DERObjectIdentifier) contentType;
		if (roid.getId().compareToIgnoreCase(
			PKCSObjectIdentifiers.envelopedData.getId()) == 0) {
		    if (debug)
			print("Envelope is EnvelopedData");
		    return true;
		}
	    }

	} catch (Exception ex) {
	    ex.printStackTrace();
	    try {
		bis.close();
	    } catch (IOException ioe) {

	    }
	    return false;
	}

	try {
	    bis.close();
	} catch (IOException ioe) {
	    Trace.print(ioe);
	}
	return false;
    }

    /**
     * Supposes the envelope, passed as argument, is of EnvelopedData type.
     * 
     * @param token
     * 
     * @see #isEncryptedEnvelope(InputStream)
     * @see #verifyIsEnveloped
     */
    private void parse(InputStream token) throws CapiException {

	try {
	    token = new BufferedInputStream(token);
	    envelopedData = new CMSEnvelopedDataParser(token);
	    if (debug)
		print("Content encryption algorithm: " + envelopedData.getEncryptionAlgOID() + " (" + EncryptedEnvelope.getContentEncryptionAlgName(envelopedData.getEncryptionAlgOID()) + ")");
	    if (debug)
		print("parsed enveloped data ok");

	} /* exception analysis follows */
	catch (CMSException cms) {
	    try {
		token.close();
	    } catch (Exception e) {
	    }
	    if (debug)
		Trace.print(cms);
	    throw new CapiException("Envelope format unknown or not implemented", 50023);
	} catch (IOException cms) {
	    try {
		token.close();
	    } catch (Exception e) {
	    }
	    if (debug)
		Trace.print(cms);
	    throw new CapiException("Envelope format unknown or not implemented", 50023);

	} catch (RuntimeException t) {
	    try {
		token.close();
	    } catch (Exception e) {
	    }
	    if (debug)
		Trace.print(t);
	    throw new CapiException("RuntimeException", 50050);
	} catch (Exception t) {
	    try {
		token.close();
	    } catch (Exception e) {
	    }
	    if (debug)
		Trace.print(t);
	    throw new CapiException("Internal error", 50050);
	}
    }

    /**
     * Decrypt data using token data.
     * 
     * @param token
     *            Specific token.
     * @param pin
     *            Token pin in string format.
     * @param os
     *            Result data (can not be null).
     * 
     * @throws CapiException
     */
    private void decrypt(ServerToken token, String pin, OutputStream os) throws CapiException {

	try {
	    if (os == null)
		throw new CapiException("Null data", 1001);

	    if (status < ST_CIPH)
		throw new CapiException("Data must be encrypted before", 51001);

	    TokenSpi ts = Token.getTokenSpi();
	    synchronized (ts) {
		Certificate cert = null;
		X509Certificate recp_cert = null;
		try {
		    if (debug)
			print("[decrypt] getting credential from token...");
		    token.getRSACred(pin);
		    cert = new Certificate(token.getRSAKeyCert());
		    recp_cert = cert.getInternalCert();
		    if (recp_cert == null)
			throw new CapiException("cert not found", 51010);
		    if (debug)
			print("...cert ok");
		    RecipientInformationStore recipients = envelopedData.getRecipientInfos();
		    RecipientId recipientID = new KeyTransRecipientId(JcaX500NameUtil.getIssuer(recp_cert), recp_cert.getSerialNumber());
		    KeyTransRecipientInformation recipient = (KeyTransRecipientInformation) recipients.get(recipientID);
		    int rjexitstatus = -1;
		    if (recipient == null)
			throw new CapiException("Issuerandserial number not found", 51010);
		    if (debug)
			print("[decrypt] recipient certificate match token alias certificate");

		    PrivateKey pk1 = token.getPrivateKey();

		    JceKeyTransEnvelopedRecipient jcek = new JceKeyTransEnvelopedRecipient(pk1);
		    jcek.setProvider("Sellatec");
		    jcek.setContentProvider("BC");
		    CMSTypedStream recData = recipient.getContentStream(jcek);
		    InputStream is = recData.getContentStream();
		    if (debug)
			print("decode> getting data...");
		    Streams.pipeAll(is, os);
		} catch (CapiException ce) {
		    if (debug)
			Trace.print(ce);
		    throw ce;
		} catch (IOException io) {
		    if (debug)
			Trace.print(io);
		    throw new CapiException("IOException", 50050);
		} catch (CMSException cms) {
		    if (debug)
			Trace.print(cms);
		    throw new CapiException("CMSException", 50050);
		} catch (Exception t) {
		    if (debug)
			Trace.print(t);
		    throw new CapiException("Internal error", 50050);
		} catch (CapiError ce) {
		    if (debug)
			Trace.print(ce);
		    throw ce.getCapiException();
		}
	    }
	} finally {
	    token.releaseRSACred();
	    try {
		os.close();
	    } catch (Exception e) {
	    }
	    if (debug)
		print("closing der_encoded stream ...");
	    try {
		der_enc.close();
	    } catch (Exception e) {
	    }
	}
    }
}
