package it.sellatec.ellips.capi.pkcs7;

import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.cms.ContentInfoParser;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.util.io.Streams;
import org.slf4j.Logger;

/**
 *Class <code>StreamEncryptedEnvelope</code> supports stream based encryption and decryption
 * of arbitrary data as a CMS EnvelopedData.
 * Encryption process occurs in two steps.
 * Firstly method <code>addRecipient()</code> must be called at least
 * one time in order to add user (or users) who are authorized to decrypt. Only after 
 * call method <code>getEncoded()</code> to finish <code>StreamEncryptedEnvelope</code> creation.
 * New encryption session will need a new instance of <code>StreamEncryptedEnvelope</code>
 * <p>Decryption process requires the envelope to be parsed by the
 * <code>StreamEncryptedEnvelope(InputStream)</code> constructor, then call <code>decrypt()</code>.
 * <p>Algorithm used for the encryption event (Content Encryption Algorithm) are:
 * <ul>
 * <li> Triple-DES with three keys (default)
 * <li> RC2
 * <li> AES256
 * <li> CAMELLIA256
 * </ul>
 */
public class StreamEncryptedEnvelope {
	
	private static final Logger logger = EllipsLoggerFactory.getLogger(
			Constants.CAPI_LOGGER_NAME);

	/** Cipher selection */
	/** Triple-DES EDE__CBC mode */
	public static final int DES_EDE3_CBC       = 0;

	/** RC2 CBC mode */
	public static final int RC2_CBC            = 1;

	/** AES256 CBC mode */
	public static final int AES256_CBC         = 2;

	/** CAMELLIA256 CBC mode */
	public static final int CAMELLIA256_CBC    = 3;

	/**
	 * Constructs a <code>StreamEncryptedEnvelope</code> object for data encryption
	 * setting a Triple-DES EDE3_CBC as default
	 * encryption cipher.
	 *
	 * @throws CapiException if there is some error
	 */
	public StreamEncryptedEnvelope() throws CapiException {
		status=ST_CREATE;
		contentEA = CMSAlgorithm.DES_EDE3_CBC;

		logger.debug("data encryption algorithm set to DES_EDE3_CBC");
		envelopedData = null;
	}
	
	/**
	 * Constructs a <code>StreamEncryptedEnvelope</code> object for data encryption specifying 
	 * the content encryption cipher.
	 *
	 * <p>Possible values for <code>cEncrAlg</code> parameter are:
	 * <ul>
	 * <li><code>DES_EDE3_CBC</code>
	 * <li><code>RC2_CBC</code>
	 * <li><code>AES256_CBC</code>
	 * <li><code>CAMELLIA256_CBC</code>
	 * </ul>
	 *
	 * @param cEncrAlg  identifier for the content encryption algorithm
	 * @throws CapiException  if there is some error
	 */
	public StreamEncryptedEnvelope(int cEncrAlg) throws CapiException {
		status=ST_CREATE;

		if (cEncrAlg == CAMELLIA256_CBC) {
			contentEA = CMSAlgorithm.CAMELLIA256_CBC;
			logger.debug("Content encryption algorithm set to CAMELLIA256_CBC");
			envelopedData = null;
		} else if (cEncrAlg == AES256_CBC) {
			contentEA = CMSAlgorithm.AES256_CBC;
			logger.debug("Content encryption algorithm set to AES256_CBC");
			envelopedData = null;
		} else if (cEncrAlg == RC2_CBC) {
			contentEA = CMSAlgorithm.RC2_CBC;
			logger.debug("Content encryption algorithm set to RC2_CBC");
			envelopedData = null;
		} else if (cEncrAlg == DES_EDE3_CBC) {
			contentEA = CMSAlgorithm.DES_EDE3_CBC;
			logger.debug("Content encryption algorithm set to DES_EDE3_CBC");
			envelopedData = null;
		} else {
			throw new CapiException(
					"Supplied mode is invalid",
					1002);
		}
	}

	/**
	 * Adds a recipient to object <code>StreamEncryptedEnvelope</code> creation.
	 * It will add a <i>KeyTransRecipientInfo</i> used to put encrypted session keys.
	 * This type of method must be called at least one time before
	 * calling <code>getEncoded()</code>.
	 *
	 * @param der_cert  a DER encoded X.509 certificate
	 * @throws CapiException  if there is some error
	 */
	public void addRecipient(byte[] der_cert)
	throws CapiException {

		Certificate cert = new Certificate(der_cert);
		X509Certificate x509cert = cert.getInternalCert();
		addRecipient(x509cert);

	}
	
	/**
	 * Adds a recipient to object <code>StreamEncryptedEnvelope</code> creation.
	 * It will add a <i>KeyTransRecipientInfo</i> used to put encrypted session keys.
	 * This type of method must be called at least one time before
	 * calling <code>getEncoded()</code>.
	 *
	 * @param der_cert  a DER encoded X.509 certificate
	 * @param useSubjKeyId  true if use value of subjectKeyIdentifier extension (must be present), else false
	 * @throws CapiException  if there is some error
	 */
	public void addRecipient(byte[] der_cert, boolean useSubjKeyId)
	throws CapiException {

		Certificate cert = new Certificate(der_cert);
		X509Certificate x509cert = cert.getInternalCert();
		if (x509cert == null) throw new CapiException(
				"No certificate",
				30005);
		
		if (!useSubjKeyId) {
			addRecipient(x509cert);
		} else {
			byte[] skid = cert.getSubjectKeyIdentifier();
			if (skid != null && skid.length > 0) {
				addRecipient(x509cert, skid);
			} else {
				throw new CapiException(
						"Missing Extension Subject Key Identifier",
						30006);
			}
		}
	}
	
	/**
	 * Adds a recipient to object <code>StreamEncryptedEnvelope</code> creation. 
	 * It will add a <i>KeyTransRecipientInfo</i> used to put encrypted session keys.
	 * This type of method must be called at least one time before
	 * calling <code>getEncoded()</code>.
	 *
	 * @param alias is the token alias of the certificate belonging to
	 *              the one who should be able to read this data
	 * @throws CapiException  if there is some error
	 */
	public void addRecipientFromToken(String alias)
	throws CapiException {
		TokenSpi tk=ProvUtils.retrieveTokenByAlias(alias);

		byte[] cert = null;
		try {
			logger.debug("[addRecipientFromToken] getting credential...");
			cert=Util.getBytes(tk.getCert(alias));
			logger.debug("[addRecipientFromToken] getting credential ok");
		} catch(CapiException e) {
			logger.debug(e.getMessage(), e);
			throw e;
		} catch(Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException(
					"Internal error",
					50050);
		}
		addRecipient(cert);
	}


	/**
	 * Encrypts data saving the result in the specified output stream.
	 * The object status is set as <i>CIPHERED</i>.
	 * <code>getEncoded()</code> must be called after recipient(s) have been added.
	 * New envelopes require a new <code>StreamEncryptedEnvelope</code> object.
	 * Both streams are closed on return.
	 *
	 * @param indata   data to be encrypted, stored inside an input stream
	 * @param encodedDataStream the output stream where store ciphertext data
	 * @param base64Enc true if encrypted data must be base64 encoded, else false
	 * @throws CapiException  if there is some error
	 */
	public void getEncoded(InputStream indata, OutputStream encodedDataStream, boolean base64Enc)
	throws CapiException {
		OutputStream b64Stream = null;
		try {
			if (indata == null || encodedDataStream == null) {
				throw new CapiException(
						"Null data",
						1001);
			}

			if (status < ST_CIPH_ADDING) {
				throw new CapiException(
						"Recipient(s) must be set before",
						51001);
			}

			if (status == ST_CIPH || status == ST_PARSE) {
				throw new CapiException(
						"Cannot ciphered",
						51002);
			}

			logger.debug("Creating envelopedData ...");

			if (envelopedData != null) throw new CapiException(
					"Why envelopedData not null ?",
					51002);

			if (fact == null) throw new CapiException(
					"Factory is null ?",
					51002);

			OutputStream copyData = null;

			JceCMSContentEncryptorBuilder jceceb = new JceCMSContentEncryptorBuilder(contentEA);
			jceceb.setProvider(ProvUtils.bcProvider);
			if (base64Enc) {
				b64Stream = new Base64OutputStream(encodedDataStream,true);
				copyData = fact.open(b64Stream, jceceb.build());
			} else {
				copyData = fact.open(encodedDataStream, jceceb.build());
			}

			byte[] dataBytes = new byte[4096];
			int nread = indata.read(dataBytes);
			while(nread > 0) {
				copyData.write(dataBytes, 0, nread);
				nread = indata.read(dataBytes);
			}
			copyData.close();

			status = ST_CIPH;
			logger.debug("Envelope saved.");
		} catch (CapiException e) {
			logger.debug(e.getMessage(), e);
			throw e;
		} catch (Exception x) {
			logger.debug(x.getMessage(), x);
			throw new CapiException(
					"Error encoding envelope",
					50022);
		} catch (CapiError err) {
			logger.debug(err.getMessage(), err);
			throw err.getCapiException();
		} finally {
			try {
				if (b64Stream != null) b64Stream.close();
			} catch (IOException e) {}
			try {
				encodedDataStream.close();
			} catch (Exception e) {}
			try {
				indata.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Encrypts data saving the DER encoded result in the specified output stream.
	 * The object status is set as <i>CIPHERED</i>.
	 * <code>getEncoded()</code> must be called after recipient(s) have been added.
	 * New envelopes require a new <code>StreamEncryptedEnvelope</code> object.
	 *
	 * @param indata   data to be encrypted, stored inside an input stream
	 * @param encodedDataStream the output stream where store ciphertext data
	 * @throws CapiException  if there is some error
	 */
	public void getEncoded(InputStream indata, OutputStream encodedDataStream)
	throws CapiException {
		getEncoded(indata, encodedDataStream,false);
	}

	/**
	 * Constructs a <code>StreamEncryptedEnvelope</code> object by parsing an encoded envelope,
	 * ready to be decrypted.
	 *
	 * @param data      the encoded envelope
	 * @throws CapiException  if there is some error
	 */
	public StreamEncryptedEnvelope(InputStream data)
	throws CapiException {
		try {
			if (data == null) {
				throw new CapiException(
						"Null data",
						1001);
			}
			parse(data);
			logger.debug("parsed ok");
			status = ST_PARSE;
			der_enc = data;
		} finally {
			logger.debug("der_encoded close after decrypt method");
		}
	}

	/**
	 * Returns the OID of the encryption algorithm
	 *
	 * @return  the OID of the encryption algorithm
	 */
	public String getEncryptionAlgorithm() {
		if (status == ST_CREATE || status == ST_CIPH_ADDING || status == ST_CIPH)
			return contentEA.getId();
		return envelopedData.getEncryptionAlgOID();
	}

	/**
	 * Lists all of the recipients the object <code>StreamEncryptedEnvelope</code>.
	 * <p>Each element contains the serial number and the issuer separated by parameter
	 * <code>serialSeparator</code>:
	 *        32CB4F78 * C=IT, O=TEST SPA - 1398689378
	 *        2A2C2CDD * C=IT, O=TEST SPA - 1398689378
	 * @param serialSeparator is an optional serial number separator.
	 *        Typically it could be tab, or comma.
	 * @return the array contains all of the recipients that
	 * are allowed to take from the object <code>StreamEncryptedEnvelope</code>.
	 * The element <code>recipientsArray[x]</code> defines the certificate serial number &
	 * and the Distinct Name of the Issuer of that certificate
	 * @throws CapiException  if there is some error
	 */
	public String[] listRecipients(String serialSeparator)
	throws CapiException {
		if (envelopedData == null) {
			throw new CapiException(
					"Data must be encrypted before",
					51001);
		}
		String[] res = null;
		try {
			logger.debug("getting recipients...");
			RecipientInformationStore rec_infos = envelopedData.getRecipientInfos();
			@SuppressWarnings("unchecked")
			Collection<RecipientInformation> recColl = rec_infos.getRecipients();
			Vector<RecipientInformation> recVector = new Vector<RecipientInformation>(recColl);
			logger.debug("recipients are "+recVector.size());
			res = new String[recVector.size()];
			for (int i=0; i<recVector.size(); i++) {
				RecipientInformation ri = recVector.elementAt(i);
				KeyTransRecipientId ktri = (KeyTransRecipientId) ri.getRID();
				res[i] = ktri.getSerialNumber().toString() + serialSeparator+ ktri.getIssuer().toString();
			}
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException(
					"Internal error",
					50050);
		}
		return res;
	}
	
	/**
	 * Lists all of the recipients the envelope.
	 * @return a Map where key is the serial number of recipient and value is the Distinct Name of the Issuer of this certificate
	 * @throws CapiException
	 */
	public Map<String, X500Name> listRecipients()
	throws CapiException {
		if (envelopedData == null) {
			throw new CapiException(
					"Data must be encrypted before",
					51001);
		}
		Map<String, X500Name> res = null;
		try {
			logger.debug("getting recipients...");
			RecipientInformationStore rec_infos = envelopedData.getRecipientInfos();
			@SuppressWarnings("unchecked")
			Collection<RecipientInformation> recColl = rec_infos.getRecipients();
			Vector<RecipientInformation> recVector = new Vector<RecipientInformation>(recColl);
			logger.debug("recipients are "+recVector.size());
			res = new HashMap<String, X500Name>();
			for (int i=0; i<recVector.size(); i++) {
				RecipientInformation ri = recVector.elementAt(i);
				KeyTransRecipientId ktri = (KeyTransRecipientId) ri.getRID();
				res.put(ktri.getSerialNumber().toString(), ktri.getIssuer());
			}
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException(
					"Internal error",
					50050);
		}
		return res;
	}

	/**
	 * Decrypts data in the object <code>StreamEncryptedEnvelope</code> and
	 * writes its plaintext content to the given stream.
	 * Alias is the token alias of the certificate belonging to the one who should be able to
	 * take from the <code>StreamEncryptedEnvelope</code>.
	 * The decryption method can be called once time.
	 *
	 * @param alias is the token alias for the certificate of the recipient
	 * @param plaintext is the output stream to store data being decryped
	 * @throws CapiException  if there is some error
	 */
	public void decrypt(String alias, OutputStream plaintext)
	throws CapiException {
		try {
			if (plaintext == null) {
				throw new CapiException(
						"Null data",
						1001);
			}
			if (status < ST_CIPH) throw new CapiException(
					"Data must be encrypted before",
					51001);
			TokenSpi tk=ProvUtils.retrieveTokenByAlias(alias);

			X509Certificate cert = null;
			PrivateKey privKey = null;

			try {
				logger.debug("[decrypt] getting credential from token...");
				String pemcert=tk.getCert(alias);
				if (pemcert == null) {
					throw new CapiException(
							"alias not found",
							51010);
				}
				Certificate capicer = new Certificate(Util.getBytes(pemcert));
				cert=capicer.getInternalCert();
				logger.debug("...cert ok");
				KeyTransRecipientId recId =  new KeyTransRecipientId(
						JcaX500NameUtil.getIssuer(cert),
						cert.getSerialNumber());

				RecipientInformationStore rec_infos = envelopedData.getRecipientInfos();
				KeyTransRecipientInformation recipient = (KeyTransRecipientInformation) rec_infos.get(recId);
				if (recipient != null) {
					logger.debug("[decrypt] recipient Issuer and Serial number match token alias certificate");
				} else {
					logger.debug("[decrypt] try using subject key identifier...");
					byte[] skid = capicer.getSubjectKeyIdentifier();
					if (skid == null || skid.length == 0) {
						throw new CapiException(
								"Token alias certificate not match",
								51010);
					}
					recId = new KeyTransRecipientId(skid);
					recipient = (KeyTransRecipientInformation)
							rec_infos.get(recId);
					if (recipient == null) {
						throw new CapiException(
								"Token alias certificate not match",
								51010);
					}
					logger.debug("[decrypt] recipient SubjectKeyIdentifier match token alias certificate");
				}
				
				//Getting the privKey
				privKey = tk.getPrivateKey(alias);
				JceKeyTransEnvelopedRecipient jceR = new JceKeyTransEnvelopedRecipient(privKey);
				jceR.setProvider(ProvUtils.retrieveBestProviderForKey(privKey));
				jceR.setContentProvider(ProvUtils.bcProvider);
				CMSTypedStream typedStream = recipient.getContentStream(jceR);
				InputStream is = typedStream.getContentStream();
				logger.debug("decrypting data...");
				Streams.pipeAll(is, plaintext);
				logger.debug("[decrypt] done.");
			} catch(CapiException e) {
				logger.debug(e.getMessage(), e);
				throw e;
			} catch (IOException e) {
				logger.debug(e.getMessage(), e);
				throw new CapiException("IOException", 50050);
			} catch (CMSException e) {
				logger.debug(e.getMessage(), e);
				throw new CapiException("CMSException", 50050);
			} catch (Exception e) {
				logger.debug(e.getMessage(), e);
				throw new CapiException("Internal error", 50050);
			} catch (CapiError err) {
				logger.debug(err.getMessage(), err);
				throw err.getCapiException();
			}

		} finally {
			try {
				if (plaintext != null) plaintext.close();
			} catch (IOException e) {}
			logger.debug("closing der_encoded stream ...");
			try {
				if (der_enc != null) der_enc.close();
			} catch (IOException e) {}
		}
	}
	
	/**
	 * Decrypts data in <code>StreamEncryptedEnvelope</code> object and
	 * writes its plaintext content to the given stream.
	 *
	 * @param tk the token holding the recipient credentials
	 * @param alias is the token alias for the certificate of the recipient
	 * @param plaintext is the output stream to store data being decryped
	 * @return true when decryption completes
	 * @throws CapiException  if there is some error
	 */
	public boolean decrypt(TokenSpi tk, String alias, OutputStream plaintext)
	throws CapiException
	{
		boolean bRet = true;
		try {
			if (plaintext == null || tk == null) {
				throw new CapiException(
						"Null data",
						1001);
			}
			if (status < ST_CIPH) throw new CapiException(
					"Data must be encrypted before",
					51001);

			X509Certificate cert = null;
			PrivateKey privKey = null;

			try {
				logger.debug("[decrypt] getting credential from token...");
				String pemcert=tk.getCert(alias);
				if (pemcert == null) {
					throw new CapiException(
							"alias not found",
							51010);
				}
				Certificate capicer = new Certificate(Util.getBytes(pemcert));
				cert=capicer.getInternalCert();
				logger.debug("...cert ok");
				KeyTransRecipientId recId = new KeyTransRecipientId(JcaX500NameUtil.getIssuer(cert), cert.getSerialNumber());
				RecipientInformationStore rec_infos = envelopedData.getRecipientInfos();
				KeyTransRecipientInformation recipient = (KeyTransRecipientInformation) rec_infos.get(recId);
				if (recipient != null) {
					logger.debug("[decrypt] recipient Issuer and Serial number match token alias certificate");
				} else {
					logger.debug("[decrypt] try using subject key identifier...");
					byte[] skid = capicer.getSubjectKeyIdentifier();
					if (skid == null || skid.length == 0) {
						throw new CapiException(
								"Token alias certificate not match",
								51010);
					}
					recId = new KeyTransRecipientId(skid);
					recipient = (KeyTransRecipientInformation)
							rec_infos.get(recId);
					if (recipient == null) {
						throw new CapiException(
								"Token alias certificate not match",
								51010);
					}
					logger.debug("[decrypt] recipient SubjectKeyIdentifier match token alias certificate");
				}

				//Getting the privKey
				privKey = tk.getPrivateKey(alias);
				JceKeyTransEnvelopedRecipient jceR = new JceKeyTransEnvelopedRecipient(privKey);
				jceR.setProvider(ProvUtils.retrieveBestProviderForKey(privKey));
				jceR.setContentProvider(ProvUtils.bcProvider);
				CMSTypedStream typedStream = recipient.getContentStream(jceR);
				InputStream is = typedStream.getContentStream();
				logger.debug("decrypting data...");
				Streams.pipeAll(is, plaintext);
				logger.debug("[decrypt] done.");
			} catch(CapiException e) {
				logger.debug(e.getMessage(), e);
				throw e;
			} catch (IOException e) {
				logger.debug(e.getMessage(), e);
				throw new CapiException("IOException", 50050);
			} catch (CMSException e) {
				logger.debug(e.getMessage(), e);
				throw new CapiException("CMSException", 50050);
			} catch (Exception e) {
				logger.debug(e.getMessage(), e);
				throw new CapiException("Internal error", 50050);
			} catch (CapiError err) {
				logger.debug(err.getMessage(), err);
				throw err.getCapiException();
			}

		} finally {
			try {
				if (plaintext != null) plaintext.close();
			} catch (IOException e) {}
			logger.debug("closing der_encoded stream ...");
			try {
				if (der_enc != null) der_enc.close();
			} catch (IOException e) {}
		}
		return bRet;
	}

	/**
	 * Returns a short <code>String</code> describing the object
	 * <code>StreamEncryptedEnvelope</code>.
	 * @return  the <code>String</code> describing the object
	 */
	@Override
	public String toString() {
		try {
			switch (status) {
			case ST_CREATE:
				return "Envelope not ciphered yet";
			case ST_CIPH:
			case ST_PARSE: {
				return envelopedData.toString();
			}
			}
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
		}
		return getClass().getName();
	}

	/**
	 * Test if the given data is an encrypted envelope; the stream is closed on return
	 * @param indata the data to test
	 * @return true if indata is an encrypted envelope
	 */
	public static boolean isEncryptedEnvelope(InputStream indata) {
		if (indata == null) return false;
		ASN1StreamParser in = null;
		ASN1SequenceParser asn1seq = null;
		try {
			in = new ASN1StreamParser(indata);
			asn1seq = (ASN1SequenceParser)in.readObject();
			ContentInfoParser cinfo = new ContentInfoParser(asn1seq);
			if (cinfo.getContentType().getId().
					compareToIgnoreCase(PKCSObjectIdentifiers.envelopedData.getId()) == 0)
			{
				logger.debug("[StreamEncryptedEnvelope] isEncryptedEnvelope true");
				return true;
			} else {
				logger.debug("[StreamEncryptedEnvelope] isEncryptedEnvelope false");
				return false;
			}
		} catch (ClassCastException ce) {
			logger.debug("[StreamEncryptedEnvelope] ClassCastException");
			logger.debug(ce.getMessage(), ce);
			return false;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			try {
				indata.close();
			} catch (IOException e) {}
		}
	}

	// <PRIVATE>
	private int status = -1;
	private static final int ST_CREATE = 0;
	private static final int ST_CIPH_ADDING = 2;
	private static final int ST_CIPH = 3;
	private static final int ST_PARSE = 4;
	private InputStream der_enc = null;

	/** CMS EnvelopedData */
	protected CMSEnvelopedDataParser envelopedData = null;

	private CMSEnvelopedDataStreamGenerator fact = null;

	/** BC object identifier for the algorithm to be used in content encryption */
	protected ASN1ObjectIdentifier contentEA = CMSAlgorithm.DES_EDE3_CBC;
	static boolean debug = false;
	
	private void addRecipient(X509Certificate x509Cert, byte[] subjectKeyIdentifier)
	throws CapiException {
		if (status == ST_PARSE || status == ST_CIPH)
			throw new CapiException(
					"Cannot add recipient",
					51002);

		logger.debug("adding Recipient ...");
		try {
			if (status != ST_CIPH_ADDING) {
				fact = new CMSEnvelopedDataStreamGenerator();
			}
			JceKeyTransRecipientInfoGenerator rgen = null;
			if (subjectKeyIdentifier != null) {
				logger.debug("Recipient subjectkeyidentifier ...");
				rgen = new JceKeyTransRecipientInfoGenerator(subjectKeyIdentifier,
						x509Cert.getPublicKey());
			} else {
				logger.debug("Recipient Issuer and Serial number ...");
				rgen = new JceKeyTransRecipientInfoGenerator(x509Cert);
			}
			fact.addRecipientInfoGenerator(rgen.setProvider(ProvUtils.bcProvider));
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException(
					"Internal error",
					50050);
		}

		logger.debug("Recipient added.");
		status = ST_CIPH_ADDING;
	}
	
	/**
	 * adds a recipient to object <code>StreamEncryptedEnvelope</code> creation
	 *
	 * @param x509Cert Certificate of a user entitled to decrypt content
	 * @throws CapiException  if there is some error
	 */
	private void addRecipient(X509Certificate x509Cert)
	throws CapiException {
		addRecipient(x509Cert, null);
	}

	/**
	 * Parses the envelope to initialize envelopedData
	 * @param derBEREncoded PKCS#7 envelope
	 */
	private void parse(InputStream derBEREncoded) throws CapiException {
		try {
			derBEREncoded = new BufferedInputStream(derBEREncoded);
			envelopedData = new CMSEnvelopedDataParser(derBEREncoded);
			logger.debug(
					"Content encryption algorithm: " + envelopedData.getEncryptionAlgOID() + " (" +
							EncryptedEnvelope.getContentEncryptionAlgName(envelopedData.getEncryptionAlgOID()) + ")");
			logger.debug("parsed enveloped data ok");
		} catch(CMSException e) {
			try {
				derBEREncoded.close();
			} catch(Exception e2) {}
			logger.debug(e.getMessage(), e);
			throw new CapiException("Envelope format unknown or not implemented", 50023);
		} catch(IOException e) {
			try {
				derBEREncoded.close();
			} catch(Exception e2) {}
			logger.debug(e.getMessage(), e);
			throw new CapiException("Envelope format unknown or not implemented", 50023);
		} catch (RuntimeException e) {
			try {
				derBEREncoded.close();
			} catch(Exception e2) {}
			logger.debug(e.getMessage(), e);
			throw new CapiException("RuntimeException", 50050);
		} catch (Exception e) {
			try {
				derBEREncoded.close();
			} catch(Exception e2) {}
			logger.debug(e.getMessage(), e);
			throw new CapiException("Internal error", 50050);
		}
	}
	// </PRIVATE>
}
