package it.sellatec.ellips.capi.pkcs7;

import zalmeno.dts.Client;
import zalmeno.dts.DTSClient;
import zalmeno.dts.TimeStampToken;
import zalmeno.dts.util.IllegalParamException;
import zalmeno.validator.parser.utils.DerParserUtils;

import it.sellatec.ellips.capi.cms.CadesSignedDataProxy;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.net.HTTP_URLConnection;
import it.sellatec.ellips.capi.pkcs7.RFC5652.CheckSignerInformation;
import it.sellatec.ellips.capi.pkcs7.RFC5652.VerificationResult;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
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
 * This class provides methods for the management of a PKCS container used to store
 * signatures and certificates of those signatures.<br>
 * Two mode of use are possible:<br>
 * <ul>
 * <li>constructor(byte[]) is used to parse the envelope and to verify signatures.</li>
 * <li>constructor (int) is used to sign, the setDigestAlg allows to
 * specify the digest algorithm used.</li>
 * </ul>
 *
 */
public class SignedEnvelope {

	/** The Bouncy Castle CMS signed data */
	protected CMSSignedData pkcs7SignedData = null;

	/**
	 * The SHA-1 message digest.
	 */
	private MessageDigest msgDigest = null;
	
	/**
	 * The SHA-256 message digest.
	 */
	private MessageDigest msgDigest256 = null;	

	/**
	 * Holds an OID string from CMSSignedDataGenerator, not an algorithm name. Whichever of
	 * setDigestAlg and setData(..., TYPEDIGEST) runs last decides its value.
	 */
	private String msgDigestToBeUsed = SHA256; // default digest is SHA256
	
	/**
	 * The contents to be signed into the envelope
	 */
	private byte[] data = null;

	/**
	 * Data type: TYPEDATA or TYPEDIGEST
	 */
	private int type = 0;

	/**
	 * signerDnVector, signerCertVector and signerVerifyVector are read with the same signer index.
	 * When no certificate matches, verifySigner appends null to the DN and certificate lists so
	 * that all three stay aligned.
	 */
	private List<String> signerDnVector = new LinkedList<String>();

	private List<Certificate> signerCertVector = new LinkedList<Certificate>();

	private List<VerifyInfo> signerVerifyVector = new LinkedList<VerifyInfo>();

	protected List<X509Certificate> certsVector = new LinkedList<X509Certificate>();

	/** status of the pkcs7 object */
	private int status = -1;

	/** status constants */
	private static final int ST_CREATE = 0;

	/**
	 * The ST_ constants are compared with < and >, so their order matters. ST_PARSE (3) counts as
	 * past ST_SIGN: setData rejects it, and getEncoded accepts it.
	 */
	private static final int ST_CREATE_DATA = 1;

	private static final int ST_SIGN = 2;

	private static final int ST_PARSE = 3;

	/**
	 * mode signature: EXPLICIT signature needs contens to be signed
	 * IMPLICIT signature doesn't needs contens
	 */
	private int mode = IMPLICIT;

	/**
	 * IMPLICIT: the content is included into the envelope
	 */
	public final static int IMPLICIT = 1;

	/**
	 * EXPLICIT: the content is omitted from the envelope
	 */
	public final static int EXPLICIT = 2;

	/**
	 * The content to be signed include a whole file
	 */
	public final static int TYPEDATA = 1;

	/**
	 * The content to be signed is a digest
	 */
	public final static int TYPEDIGEST = 2;

	/**
	 * True if this envelope holds countersignatures
	 */
	protected boolean isCounterSignedEnv = false;

	/**
	 * SHA1 digest algorithm
	 */
	public final static String SHA1 = CMSSignedDataGenerator.DIGEST_SHA1;
	
	/**
	 * SHA256 digest algorithm
	 */
	public final static String SHA256 = CMSSignedDataGenerator.DIGEST_SHA256;	

	/**
	 * A null TSA means no timestamp is added while signing. The DTSClient setter stores a marker
	 * value here so that check still fires.
	 */
	private String TSA = null;

	private String TSAhashAlgorithm = null;

	private String TSApolicy = null;

	private boolean TSAcertReq = true;

	private HttpsClient TSAhttps = null;

	private String TSABasicAuthUser = null;

	private String TSABasicAuthPassword = null;

	/**
	 * Once set, this client takes precedence in getTimeStamp over both the HTTPS and the plain
	 * HTTP path. None of the setters clears it.
	 */
	private DTSClient TSAClient = null;

	private boolean includeSigningTime = true;

	/**
	 * Per thread: the two-argument parsing constructor sets it for its own parse, verifySigner reads
	 * it, and it is cleared in finally.
	 */
	private static final ThreadLocal<Boolean> threadAlternativeVerifier = new ThreadLocal<Boolean>();

	private final static Logger logger = EllipsLoggerFactory
			.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Parse an existing PKCS#7 SignedData envelope
	 *
	 * @param envelope The signed envelope encoded in PEM or DER format
	 * @throws CapiException if the passed envelope is invalid.
	 */
	public SignedEnvelope(byte[] envelope) throws CapiException {

		mode = IMPLICIT;

		status = ST_PARSE;

		if (envelope == null)
			throw new CapiException("Null data", 1001);

		instanceDigest();

		try {
			// DER is tried first. A CMSException means the bytes are not a DER SignedData, and the
			// Base64 reader and then the PEM reader are tried.
			pkcs7SignedData = new CMSSignedData(new ByteArrayInputStream(
					envelope));
			logger.debug("DER format");
		} // DER format
		catch (CMSException cmse) {
			loadB64orPEMEnvelope(envelope);
		}

		if (pkcs7SignedData == null) {
			logger.debug("null pkcs7SignedData");
			throw new CapiException("Internal error",
					50050);
		}
		logger.debug("signed data ok");
		// Passing null takes the content from the envelope itself. A detached envelope has no
		// encapsulated content and fails in parseEnvelope with 50000.
		parseEnvelope(null); // reading data from envelope
	}

	/**
	 * Parse an existing PKCS#7 SignedData envelope
	 *
	 * @param envelope The signed envelope encoded in PEM or DER format
	 * @param useAlternativeVerifier If true, use an alternative signature verifier
	 * 					for signers without signed attributes.
	 * @throws CapiException if the passed envelope is invalid.
	 */
	public SignedEnvelope(byte[] envelope, boolean useAlternativeVerifier) throws CapiException {

		mode = IMPLICIT;

		status = ST_PARSE;

		threadAlternativeVerifier.set(useAlternativeVerifier);

		try {

			if (envelope == null)
				throw new CapiException("Null data", 1001);

			instanceDigest();

			try {
				pkcs7SignedData = new CMSSignedData(new ByteArrayInputStream(
						envelope));
				logger.debug("DER format");
			} // DER format
			catch (CMSException cmse) {
				loadB64orPEMEnvelope(envelope);
			}

			if (pkcs7SignedData == null) {
				logger.debug("null pkcs7SignedData");
				throw new CapiException("Internal error",
						50050);
			}

			logger.debug("signed data ok");
			parseEnvelope(null); // reading data from envelope

		} catch (CapiException ex) {
			throw ex;
		} finally {
			// Later parses go back to the default verifier for signers without signed attributes.
			threadAlternativeVerifier.remove();
		}
	}

	/**
	 * Creates the SHA-1 and SHA-256 digests from the BC provider. Every constructor calls this, so
	 * a missing algorithm fails construction with 50050 rather than at signing time.
	 */
	private void instanceDigest() throws CapiException {
		try {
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
	 * Load a PKCS#7 SignedData envelope. This private method
	 * loads the SignedData envelope into the 'pkcs7SignedData'
	 * field only. This method doesn't parse others
	 * fields.
	 *
	 * @param envelope The envelope encoded in Base64 or PEM format
	 * @throws CapiException if the passed envelope is invalid.
	 * */
	private void loadB64orPEMEnvelope(byte[] envelope) throws CapiException {

		// Base64 format ?
		try {
			logger.debug("trying Base64 decode ... ");
			// A Base64 decoding failure and decoded bytes that are not CMS both fall through to
			// the PEM attempt.
			byte[] derByte = Util.base64Decode(envelope);
			pkcs7SignedData = new CMSSignedData(new ByteArrayInputStream(
					derByte));

		} catch (Exception e) {

			// The PEM reader must yield a ContentInfo. Any other object fails the cast and also
			// ends in 50021.
			PEMParser pemReader = new PEMParser(new StringReader(new String(envelope)));

			// PEM tagged format ?
			try {
				logger.debug("not Base64, trying PEM Tagged format  ... ");
				ContentInfo cInfo = null;

				// Empty input, or input with no PEM block, gives null and is reported as an
				// unknown format. A ContentInfo of any type other than signedData is rejected,
				// with its OID in the message.
				if ((Object) (cInfo = (ContentInfo) pemReader.readObject()) == null)
					throw new CapiException(
							"Envelope format unknown or not implemented",
							50021);
				else if (!cInfo.getContentType().equals(
						PKCSObjectIdentifiers.signedData))
					throw new CapiException(
							"Not a valid PKCS#7 signed-data object - wrong header "
									+ cInfo.getContentType().getId(),
							50021);
				else {
					pkcs7SignedData = new CMSSignedData(cInfo);
				}

			} catch (Exception e1) {
				logger.debug(e.getMessage(), e1);
				throw new CapiException(
						"Envelope format unknown or not implemented",
						50021);
			}
		}
	}

	/**
	 * Load a PKCS#7 SignedData envelope. This private method
	 * loads the SignedData envelope into the 'pkcs7SignedData'
	 * field only. This method doesn't parse others
	 * fields.
	 *
	 * @param envelope The envelope encoded in Base64 or PEM format
	 * @param detachedContent the detach content
	 * @throws CapiException if the passed envelope is invalid.
	 *
	 * */
	private void loadB64orPEMEnvelope(byte[] envelope, byte[] detachedContent)
			throws CapiException {

		// Base64 format ?
		try {
			logger.debug("trying Base64 decode ... ");
			byte[] derByte = Util.base64Decode(envelope);
			// Same sequence as the one-argument form, except the detached bytes are attached as
			// the content, so signatures over external data can be checked.
			this.pkcs7SignedData = new CMSSignedData(new CMSProcessableByteArray(detachedContent), new ByteArrayInputStream(
					derByte));
		}

		catch (Exception e) {

			PEMParser pemReader = new PEMParser(new StringReader(new String(envelope)));

			// PEM tagged format ?
			try {
				logger.debug("not Base64, trying PEM Tagged format  ... ");
				ContentInfo cInfo = null;

				if ((Object) (cInfo = (ContentInfo) pemReader.readObject()) == null)
					throw new CapiException(
							"Envelope format unknown or not implemented",
							50021);
				else if (!cInfo.getContentType().equals(
						PKCSObjectIdentifiers.signedData))
					throw new CapiException(
							"Not a valid PKCS#7 signed-data object - wrong header "
									+ cInfo.getContentType().getId(),
							50021);
				else {
					pkcs7SignedData = new CMSSignedData(new CMSProcessableByteArray(detachedContent), cInfo);
				}

			} catch (Exception e1) {
				logger.debug(e.getMessage(), e1);
				throw new CapiException(
						"Envelope format unknown or not implemented",
						50021);
			}
		}
	}

	/**
	 * Verify all signers of an Enviroment or a CounterEnviroment.
	 * This method is used by parseEnvelope() and by parseCounterSigners().
	 */
	protected static void verifySigners(Store certs,
			List<SignerInformation> signerInformVector, List<String> sDnVector,
			List<Certificate> sCertVector, List<VerifyInfo> sVerifyVector)
			throws CapiException {
		verifySigners(certs, signerInformVector, sDnVector, sCertVector, sVerifyVector, null);
	}

	/**
	 * Verifies every signer in list order and appends one result per signer to the output lists.
	 * dataProxy is passed through to CheckSignerInformation.
	 */
	protected static void verifySigners(Store certs,
			List<SignerInformation> signerInformVector, List<String> sDnVector,
			List<Certificate> sCertVector, List<VerifyInfo> sVerifyVector,
			CadesSignedDataProxy dataProxy)
		throws CapiException {

		// An exception from one signer stops the loop and is rethrown as 50050. verifySigner
		// records most failures as a VerifyInfo instead of throwing.
		for (int i = 0; i < signerInformVector.size(); i++) {
			try {
				SignerInformation si = signerInformVector.get(i);
				verifySigner(si, certs, sDnVector, sCertVector, sVerifyVector, dataProxy);
			} catch (Exception e1) {
				throw new CapiException(e1.getMessage(),
						50050);
			}
		}
	}

	/**
	 * Looks up the signer certificate by SignerId, records its DN and certificate, then records
	 * one VerifyInfo. Signers with signed attributes are checked through CheckSignerInformation.
	 * Signers without them are checked with a plain BC verifier.
	 */
	protected static void verifySigner(SignerInformation sigInf, Store certs,
			List<String> sDnVector, List<Certificate> sCertVector,
			List<VerifyInfo> sVerifyVector, CadesSignedDataProxy dataProxy)
		throws Exception {

		Collection<?> certCollection;

		SignerId id = null;
		try {
			id = sigInf.getSID();

			byte[] ski = id.getSubjectKeyIdentifier();

			if (ski != null)
				logger.debug("signerInfo has SubjectKeyIdentifier");
			else
				logger.debug("signerInfo has IssuerAndSerialNumber");

		} catch (Exception e) {
			logger.debug("Cannot validate signature: Exception "
					+ e.getMessage());
			logger.debug(e.getMessage(), e);
			sVerifyVector.add(new VerifyInfo(false,
					VerifyInfo.FailureReason.MISSING_SIGNER_CERT));
		}

		// When several certificates match the SignerId, the first one returned by the store is
		// used.
		if ((certCollection = certs.getMatches(id)).size() > 0) {
			try {
				X509CertificateHolder X509Cert = (X509CertificateHolder) certCollection
						.iterator().next();

				Certificate capiCert = new Certificate(X509Cert.getEncoded());

				String dn = capiCert.getSubjectDN();
				sDnVector.add(dn);
				sCertVector.add(capiCert);
				logger.debug("Found signer certificate: " + dn);

				boolean hasSigningCert = false;
				boolean hasSigningCertV2 = false;

				AttributeTable signedAttTable = sigInf.getSignedAttributes();

				if (signedAttTable != null) {

					// The version 1 attribute is looked for first, and version 2 is checked only
					// when version 1 is absent. A signer carrying both is reported as version 1
					// only.
					Attribute attr = sigInf.getSignedAttributes().get(
							PKCSObjectIdentifiers.id_aa_signingCertificate);

					if (attr != null) {
						logger.debug("Found signing certificate attribute V1");
						SigningCertificate signCert = SigningCertificate
								.getInstance(attr.getAttrValues().getObjectAt(
										0));

						// Only the first ESSCertID is compared with the signer certificate. Later
						// entries are ignored.
						ESSCertID certID = ESSCertID
								.getInstance(signCert.getCerts()[0]);

						logger.debug("Validating the first ESSCertID ...");
						try {
							DerParserUtils.validateESSCertID(certID,
									capiCert.getInternalCert());
						} catch (Exception e) {
							sVerifyVector.add(new VerifyInfo(
									false,
									VerifyInfo.FailureReason.INVALID_SIGNING_CERTIFICATE_AUTH_ATTRIBUTE));
							// A signing-certificate attribute that does not match the signer
							// certificate ends verification here. The signature value is then
							// never checked.
							return;
						}
						hasSigningCert = true;
						logger.debug("ESSCertID V1 successfully validated.");
					} else {
						try {
							hasSigningCertV2 = SignedEnvelope
									.hasSigningCertificateV2(sigInf,
											capiCert.getInternalCert());
						} catch (Exception e) {
							sVerifyVector
									.add(new VerifyInfo(
											false,
											VerifyInfo.FailureReason.INVALID_SIGNING_CERTIFICATE_AUTH_ATTRIBUTE));
							return;
						}
					}

					SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder()
							.setProvider(ProvUtils.bcProvider).build(X509Cert);

					VerificationResult vResult = null;
					try {
						vResult = CheckSignerInformation.customVerify(verifier, sigInf, dataProxy);
					} catch (CMSException cmse) {
						logger.error(cmse.getMessage(), cmse);
						sVerifyVector.add(new VerifyInfo(false, VerifyInfo.FailureReason.WRONG_SIGNATURE));
						return;
					}
					VerifyInfo vi = null;

					// Validity follows the relaxed result only. Non-DER signed attributes and a
					// signing time outside the certificate validity just set flags on the
					// VerifyInfo. They do not turn a valid result into an invalid one.
					if (vResult.isRelaxedValid()) {

						// SIGNATURE VALID
						logger.debug("Valid signature");
						vi = new VerifyInfo(true);

					} else {

						// SIGNATURE INVALID
						logger.debug("Invalid signature");
						vi = new VerifyInfo(false, VerifyInfo.FailureReason.WRONG_SIGNATURE);
					}
					// V2 takes priority if both flags are set, although the branches above set at
					// most one.
					if (hasSigningCertV2)
						vi.setSigningCertificateV2(hasSigningCertV2);
					else if (hasSigningCert)
						vi.setSigningCertificate(hasSigningCert);

					if (!vResult.isDerEncodedSignedAttributes()) {
						logger.warn("Valid signature, but signed attributes not DER encoded");
						vi.setRFC5652_SignedAttrDER(false);
					}

					if (!vResult.isValidSigningTime()) {
						logger.warn("Valid signature, but signing time is not included in the certificate validity period");
						vi.setValidSigningTime(false);
					}

					vi.setVerificationResult(vResult);
					sVerifyVector.add(vi);
					return;
				}

				logger.debug("No signed attribute table found.");

				// Without signed attributes, the BC RSA verifier is used only when the parsing
				// constructor asked for the alternative verifier. Otherwise the JCA verifier with
				// the BC provider is used.
				if (Boolean.TRUE.equals(threadAlternativeVerifier.get())) {

					logger.debug("No signed attribute table found. Using BcRSASignerInfoVerifierBuilder ...");

					BcRSASignerInfoVerifierBuilder bcv = new BcRSASignerInfoVerifierBuilder(
							new DefaultCMSSignatureAlgorithmNameGenerator(),
							new DefaultSignatureAlgorithmIdentifierFinder(),
							new DefaultDigestAlgorithmIdentifierFinder(),
							new BcDigestCalculatorProvider());

					SignerInformationVerifier siv = bcv.build(X509Cert);

					if (sigInf.verify(siv)) {
						// SIGNATURE VALID
						sVerifyVector.add(new VerifyInfo(true));
						logger.debug("Valid signature");
					} else {
						// SIGNATURE INVALID
						sVerifyVector.add(new VerifyInfo(false,
								VerifyInfo.FailureReason.WRONG_SIGNATURE));
						logger.debug("Invalid signature");
					}
				} else {
					if (sigInf.verify(new JcaSimpleSignerInfoVerifierBuilder()
							.setProvider(ProvUtils.bcProvider).build(X509Cert))) {
						// SIGNATURE VALID
						sVerifyVector.add(new VerifyInfo(true));
						logger.debug("Valid signature");
					} else {
						// SIGNATURE INVALID
						sVerifyVector.add(new VerifyInfo(false,
								VerifyInfo.FailureReason.WRONG_SIGNATURE));
						logger.debug("Invalid signature");
					}

				}
			} catch (Exception e) {
				logger.debug("Cannot validate signature: Exception "
						+ e.getMessage());

				logger.debug(e.getMessage(), e);

				sVerifyVector.add(new VerifyInfo(false,
						VerifyInfo.FailureReason.MISSING_SIGNER_CERT));
			}
		} else {
			logger.debug("Signer certificate not found. Cannot validate signature");
			// Callers must expect null DN and certificate entries for such signers.
			sDnVector.add(null);
			sCertVector.add(null);
			sVerifyVector.add(new VerifyInfo(false,
					VerifyInfo.FailureReason.MISSING_SIGNER_CERT));
		}
	}

	/**
	 * This method is used to extract content, certificates and signers
	 * from the loaded envelope.
	 */
	private void parseEnvelope(byte[] detachedContent) throws CapiException {

		if (detachedContent == null) {

			logger.debug("setting encapsulated content data...");

			try {

				// For an envelope without encapsulated content this throws, and the failure is
				// reported as 50000.
				data = (byte[]) pkcs7SignedData.getSignedContent().getContent();

			} catch (Exception e) {
				logger.debug(e.getMessage(), e);
				throw new CapiException(
						"No data found into encrypted envelope",
						50000);
			}

		} else {
			logger.debug("setting detached content data...");
			this.data = detachedContent;
		}

		logger.debug("getting certificates...");

		Store certsStore = null;

		try {
			certsStore = pkcs7SignedData.getCertificates();
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Exception " + e.getMessage(),
					50050);
		}

		try {
			if (certsStore == null)
				logger.debug("no certificates found!");

			X509Certificate[] certsArray = Certificate
					.getX509CertificatesFromStore(certsStore);
			// Replaces certsVector with every certificate held by the envelope, not only those of
			// the signers.
			certsVector = new Vector<X509Certificate>(Arrays.asList(certsArray));
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("StoreException",
					50050);
		}

		logger.debug(certsVector.size() + " certificates found");

		logger.debug("getting signers DN...");

		// The per-signer lists are recreated, so no entries from an earlier state remain.
		signerDnVector = new Vector<>();
		signerCertVector = new LinkedList<>();
		signerVerifyVector = new LinkedList<>();

		SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
		Collection<CapiSignerInformation> signerColl = new ArrayList<>();
		for (SignerInformation si : sig_infos.getSigners()) {
			// Each signer is wrapped together with the envelope's signed content so its
			// verification can reach the data.
			signerColl.add(new CapiSignerInformation(si, pkcs7SignedData.getSignedContent()));
		}
		Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);

		logger.debug("signerInformVector size = " + signerInformVector.size());

		verifySigners(certsStore, signerInformVector, signerDnVector,
				signerCertVector, signerVerifyVector);

		logger.debug("getting signers DN OK");
	}

	/**
	 * Checks whether the signer certificate is among those included in the
	 * signing-certificate attribute.
	 * @param sinf The signer's information.
	 * @param c The certificate to be checked.
	 */
	protected static boolean hasSigningCertificate(SignerInformation sinf,
			X509Certificate c)
		throws CapiException {

		AttributeTable signedAttTable = sinf.getSignedAttributes();

		if (signedAttTable == null) {
			logger.debug("No signed attribute table found.");
			return false;
		}

		Attribute attr = signedAttTable
				.get(PKCSObjectIdentifiers.id_aa_signingCertificate);

		if (attr == null) {
			logger.debug("No signing certificate attribute found.");
			return false; // signing-certificate signed attribute not found
		}
        try {
			logger.debug("Found signing certificate attribute V1");
			// Only the first ESSCertID is checked. A parse or match failure is reported as 3010
			// rather than false. Only a missing table or a missing attribute returns false.
			SigningCertificate signCert = SigningCertificate
					.getInstance(attr.getAttrValues().getObjectAt(0));
			ESSCertID certID = ESSCertID.getInstance(signCert.getCerts()[0]);

			logger.debug("Validating the first ESSCertID ...");
			DerParserUtils.validateESSCertID(certID, c);
        } catch (Exception e) {
        	throw new CapiException("Cannot parse ESSCertID", 3010);
        }			

		logger.debug("ESSCertID V1 successfully validated.");
		return true;
	}

	/**
	 * Checks whether no signed attribute is present
	 * @param sinf The signer's information.
	 */
	public static boolean hasNoSignedAttribute(SignerInformation sinf)
			throws Exception {

		AttributeTable signedAttTable = sinf.getSignedAttributes();

		if (signedAttTable == null) {
			logger.debug("No signed attribute table found.");
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the signer certificate is among those included in the
	 * signing-certificate-V2 attribute.
	 * @param sinf The signer's information.
	 * @param cert The certificate to be checked.
	 */
	protected static boolean hasSigningCertificateV2(SignerInformation sinf,
			X509Certificate cert) throws CapiException {

		// Null from the lookup means there are no signed attributes or no V2 attribute. A V2
		// attribute that fails to parse or match throws rather than returning false.
		return (getSigningCertificateV2HashAlg(sinf, cert) != null);
	}

	/**
	 * Returns OID of the algorithm used for the hash of signing-certificate-V2
	 * attribute.
	 * @param sinf The signer's information.
	 * @param cert The certificate to be checked.
	 */
	protected static String getSigningCertificateV2HashAlg(
			SignerInformation sinf, X509Certificate cert) throws CapiException {

		AttributeTable signedAttTable = sinf.getSignedAttributes();

		if (signedAttTable == null) {
			logger.debug("No signed attribute table found.");
			return null;
		}

		Attribute attr = signedAttTable
				.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);

		if (attr == null) {
			logger.debug("No signing certificate attribute V2 found.");
			return null;
		}

		logger.debug("Found signing certificate attribute V2.");

		// The cast requires the first attribute value to be a SEQUENCE.
		ASN1Sequence seq = (ASN1Sequence)attr.getAttrValues().getObjectAt(0);

		SigningCertificateV2 signCertV2 = SigningCertificateV2.getInstance(seq);

		ESSCertIDv2 certIDarray[] = null;
		ESSCertIDv2 certID = null;

		try {
			certIDarray = signCertV2.getCerts();
			certID = certIDarray[0];
		} catch (Exception e) {
			logger.debug("Cannot instantiate ESSCertIDv2: Exception "
					+ e.getMessage() + ". Retrying...");

			// Fallback parse when getCerts fails: the first element of the attribute value is read
			// as the list of ESSCertIDv2 entries, and only its first entry is used.
			ASN1Sequence certIDseq = ASN1Sequence.getInstance(seq.getObjectAt(0));
			if (certIDseq.size() > 0) {

				ASN1Sequence ESSv2 = ASN1Sequence.getInstance(certIDseq.getObjectAt(0));

				// A one-element ESSCertIDv2 has neither an algorithm nor an issuerSerial, so it is
				// rebuilt from the hash alone.
				if (ESSv2.size() == 1) {

					logger.debug("ESSCertIDv2 contains only SHA256 Hash");

					// only hash - no algorithm Identifier, assuming SHA-256
					byte certHash[] = ASN1OctetString.getInstance(ESSv2.getObjectAt(0).toASN1Primitive()).getOctets();

					certID = new ESSCertIDv2(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), certHash);

				} else {
					certID = ESSCertIDv2.getInstance(ESSv2);
				}

			} else
				throw new CapiException("Cannot parse ESSCertIDv2", 3010);
		}

		if (certID != null) {
			logger.debug("Validating the first ESSCertID ...");
			DerParserUtils.validateESSCertID(certID, cert);
			logger.debug("ESSCertID V2 successfully validated.");
			// Returns the hash algorithm as a dotted OID string. A mismatch raised by
			// validateESSCertID propagates instead of returning null.
			return certID.getHashAlgorithm().getAlgorithm().getId();

		} else

			throw new CapiException("Cannot parse ESSCertIDv2", 3010);

	}

	/**
	 * Parsing constructor. Parse a signed envelope.
	 *
	 * @param envelope Contain the pkcs7 envelope encoded with PEM format
	 */
	public SignedEnvelope(String envelope) throws CapiException {

		mode = IMPLICIT;

		status = ST_PARSE;

		if (envelope == null)
			throw new CapiException("Null data", 1001);

		instanceDigest();

		// A String envelope skips the DER attempt and goes straight to Base64, then PEM.
		loadB64orPEMEnvelope(envelope.getBytes());

		if (pkcs7SignedData == null) {
			logger.debug("null pkcs7SignedData");
			throw new CapiException("Internal error",
					50050);
		}
		logger.debug("signed data ok");
		parseEnvelope(null); // reading data from envelope
	}

	/**
	 * Constructor for detached signature
	 * Parse a detached signature envelope
	 *
	 * @param envelope Contain the pkcs7 envelope encoded in PEM
	 * @param detachedContent The detached Content signed
	 * @throws CapiException if the passed envelope is invalid.
	 * */
	public SignedEnvelope(String envelope, byte[] detachedContent) throws CapiException {
		mode = EXPLICIT;

		status = ST_PARSE;

		// Both the envelope and the detached content are required. An empty array still passes.
		if (envelope == null || detachedContent == null)
			throw new CapiException("Null data",
					1001);

		instanceDigest();

		loadB64orPEMEnvelope(envelope.getBytes(), detachedContent);

		if (pkcs7SignedData == null) {
			logger.debug("null pkcs7SignedData");
			throw new CapiException("Internal error",
					50050);
		}
		logger.debug("signed data ok");
		// The data exposed by getData is the detached content given here, not anything read from
		// the envelope.
		parseEnvelope(detachedContent); // reading data from envelope
	}

	/**
	 * Return the list of signers DN.
	 *
	 * @return	the list of signers DN.
	 */
	public String[] listSigners() {
		// Entries are null for signers whose certificate was not found in the envelope.
		String[] res = new String[signerDnVector.size()];

		for (int i = 0; i < res.length; i++)
			res[i] = signerDnVector.get(i);

		return res;
	}

	/**
	 * Returns retrieved document.
	 *
	 * @return	the data.
	 */
	public byte[] getData() {
		// Returns a copy, so callers cannot alter the stored content.
		byte[] data2 = new byte[data.length];
		System.arraycopy(data, 0, data2, 0, data.length);
		return data2;
	}

	/**
	 * Returns retrieved document type.
	 */
	public int getDataType() {

		// Parsed envelopes never set type, so 0 is reported as TYPEDATA.
		return (type == 0 ? TYPEDATA : type);
	}

	/**
	 * Return the list of signers certificate.
	 *
	 * @return the list of signers certificate.
	 */
	public List<Certificate> listCertificates() throws CapiException {
		try {
			List<Certificate> res = new LinkedList<>();

			// Returns every certificate held, not only signer certificates.
			for (int i = 0; i < certsVector
					.size(); i++) {
				X509Certificate cert = certsVector
						.get(i);

				Certificate capicert = new Certificate(cert);

				res.add(capicert);
			}

			return res;

		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Internal error",
					50050);
		}
	}

	/**
	 * Verify signature and returns signer Certificate
	 *
	 * @param signerInfoIndex index of the SignerInfo to be verified. Index starts from 0.
	 * @return Certificate if the signature is valid
	 * @throws CapiException if the signature is invalid.
	 * */
	public Certificate verify(int signerInfoIndex) throws CapiException {
		if (pkcs7SignedData == null)
			throw new CapiException("Data must be signed before",
					50001);

		// The index must be valid for all three per-signer lists.
		if (signerInfoIndex < 0 || signerInfoIndex >= signerDnVector.size())
			throw new CapiException("Wrong signer index",
					50010);

		if (signerInfoIndex < 0 || signerInfoIndex >= signerCertVector.size())
			throw new CapiException("Wrong signer index",
					50010);

		if (signerInfoIndex < 0 || signerInfoIndex >= signerVerifyVector.size())
			throw new CapiException("Wrong signer index",
					50010);

		Boolean v = signerVerifyVector.get(
				signerInfoIndex).isValid();

		// An invalid signature throws 3010 carrying the VerifyInfo failure reason code instead of
		// returning null.
		if (v)
			return signerCertVector
					.get(signerInfoIndex);

		throw new CapiException("Invalid signature",
				3010, signerVerifyVector
						.get(signerInfoIndex).getReason()
                        .value());
	}

	/**
	 * Return signer Certificate
	 *
	 * @param signerInfoIndex index of the SignerInfo. Index starts from 0.
	 * @return the signer Certificate
	 * @throws CapiException if the index is invalid.
	 * */
	public Certificate getSignerCertificate(int signerInfoIndex)
			throws CapiException {
		if (pkcs7SignedData == null)
			throw new CapiException("Data must be signed before",
					50001);

		if (signerInfoIndex < 0 || signerInfoIndex >= signerDnVector.size())
			throw new CapiException("Wrong signer index",
					50010);

		if (signerInfoIndex < 0 || signerInfoIndex >= signerCertVector.size())
			throw new CapiException("Wrong signer index",
					50010);

		if (signerInfoIndex < 0 || signerInfoIndex >= signerVerifyVector.size())
			throw new CapiException("Wrong signer index",
					50010);

		return signerCertVector
				.get(signerInfoIndex);
	}

	/**
	 * Returns the signer's message digest algorithm.
	 *
	 * @param signerInfoIndex index of the SignerInfo. Index starts from 0.
	 * @return name or OID of the message digest algorithm
	 * @throws CapiException if the parameters is invalid.
	 * */
	public String getSignerDigestAlg(int signerInfoIndex) throws CapiException {
		if (pkcs7SignedData == null)
			throw new CapiException("Null parameters",
					1001);

		try {
			SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();

			Collection<SignerInformation> signerColl = sig_infos.getSigners();
			// Indexes follow the order of the SignerInformationStore, which is the same order
			// parseEnvelope used to fill the per-signer lists.
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(
					signerColl);

			if (signerInfoIndex < 0 || signerInfoIndex >= signerInformVector.size())
				throw new CapiException("Wrong signer index",
						50010);

			SignerInformation sigInfo = signerInformVector.elementAt(signerInfoIndex);

			logger.debug("[getSignerDigestAlg] " + sigInfo.getDigestAlgOID());
			if ( sigInfo.getDigestAlgOID().equalsIgnoreCase(SHA256) ){
				return Constants.SHA256; //"2.16.840.1.101.3.4.2.1" -> Constants.SHA256
			}
			else if ( sigInfo.getDigestAlgOID().equalsIgnoreCase(SHA1) ) {
				return Constants.SHA1; //"1.3.14.3.2.26" -> Constants.SHA1
			}
			// default we give the OID of the algorithm
			else
				return sigInfo.getDigestAlgOID();
		} catch (CapiException e) {
			logger.debug(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Cannot get signer digest algorithm oid "
					+ e.getMessage(), 50023);
		}
	}

	/**
	 * Returns the OID of signer's message digest algorithm.
	 */
	public String getSignerDigestAlgOid(int signerInfoIndex) throws CapiException {

		if (pkcs7SignedData == null)
			throw new CapiException("Null parameters", 1001);

		try {
			SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();

			Collection<SignerInformation> signerColl = sig_infos.getSigners();
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(
					signerColl);

			if (signerInfoIndex < 0 || signerInfoIndex >= signerInformVector.size())
				throw new CapiException("Wrong signer index", 50010);

			SignerInformation sigInfo = signerInformVector.elementAt(signerInfoIndex);
			logger.debug("[getSignerDigestAlg] " + sigInfo.getDigestAlgOID());
			return sigInfo.getDigestAlgOID();

		} catch (CapiException e) {
			logger.debug(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Cannot get signer digest algorithm oid "
					+ e.getMessage(), 50023);
		}
	}
	
	/**
	 * Verifies if the Signing Certificate Attribute V2 exists and whether the signer certificate
	 * is found among its values.
	 *
	 * @param signerInfoIndex index of the SignerInfo to be verified. Index starts from 0.
	 * @return true if the signer certificate is found among attribute values, false otherwise.
	 * @throws CapiException if the parameters is invalid.
	 * */
	public boolean hasSigningCertificateV2(int signerInfoIndex)
			throws CapiException {
		if (pkcs7SignedData == null)
			throw new CapiException("Data must be signed before",
					50001);

		if (signerInfoIndex < 0 || signerInfoIndex >= signerDnVector.size())
			throw new CapiException("Wrong signer index",
					50010);

		if (signerInfoIndex < 0 || signerInfoIndex >= signerCertVector.size())
			throw new CapiException("Wrong signer index",
					50010);

		if (signerInfoIndex < 0 || signerInfoIndex >= signerVerifyVector.size())
			throw new CapiException("Wrong signer index",
					50010);

		VerifyInfo vi = signerVerifyVector.get(
				signerInfoIndex);

		return vi.hasSigningCertificateV2();
	}

	/**
	 * Returns whether the signed attributes of the signer are DER encoded.
	 *
	 * @param signerInfoIndex index of the SignerInfo. Index starts from 0.
	 */
	public boolean hasRFC5652_SignedAttrDER(int signerInfoIndex) throws CapiException {
		if (pkcs7SignedData == null)
			throw new CapiException("Data must be signed before", 50001);

		if (signerInfoIndex < 0 || signerInfoIndex >= signerVerifyVector.size())
			throw new CapiException("Wrong signer index", 50010);

		VerifyInfo vi = signerVerifyVector.get(signerInfoIndex);

		return vi.hasRFC5652_SignedAttrDER();
	}

	/**
	 * Returns the OID of signing certificate V2 algorithm hash value.
	 *
	 * @param signerInfoIndex index of the SignerInfo to be verified. Index starts from 0.
	 * @return OID of the hash algorithm
	 * @throws CapiException if the parameters is invalid.
	 * */
	public String getSigningCertificateV2HashAlg(int signerInfoIndex)
			throws CapiException {

		if (pkcs7SignedData == null)
			throw new CapiException("Data must be signed before",
					50001);

		// This call also validates the index and throws 50010 on a bad one. It returns null when
		// no V2 attribute was recorded for the signer.
		if (!hasSigningCertificateV2(signerInfoIndex))
			return null;

		if (signerInfoIndex < 0 || signerInfoIndex >= signerDnVector.size())
			throw new CapiException("Wrong signer index",
					50010);

		if (signerInfoIndex < 0 || signerInfoIndex >= signerCertVector.size())
			throw new CapiException("Wrong signer index",
					50010);

		if (signerInfoIndex < 0 || signerInfoIndex >= signerVerifyVector.size())
			throw new CapiException("Wrong signer index",
					50010);

		Certificate signerCert = signerCertVector
				.get(signerInfoIndex);

		try {
			SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();

			Collection<SignerInformation> signerColl = sig_infos.getSigners();
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(
					signerColl);

			if (signerInfoIndex < 0 || signerInfoIndex >= signerInformVector.size())
				throw new CapiException("Wrong signer index",
						50010);

			SignerInformation sigInfo = signerInformVector.elementAt(signerInfoIndex);
			X509Certificate X509Cert = signerCert.getInternalCert();

			return SignedEnvelope.getSigningCertificateV2HashAlg(sigInfo, X509Cert);
		} catch (CapiException e) {
			logger.debug(e.getMessage(), e);
			return null;
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Verifies if the Signing Certificate Attribute is found (it's a RFC2630 attribute)
	 * and whether the signer certificate is found among its values.
	 *
	 * @param signerInfoIndex index of the SignerInfo to be verified. Index starts from 0.
	 * @return true if the signer certificate is found among attribute values, false otherwise.
	 * @throws CapiException if the parameters is invalid.
	 * */
	public boolean hasSigningCertificate(int signerInfoIndex)
			throws CapiException {
		if (pkcs7SignedData == null)
			throw new CapiException("Data must be signed before",
					50001);

		if (signerInfoIndex < 0 || signerInfoIndex >= signerDnVector.size())
			throw new CapiException("Wrong signer index",
					50010);

		if (signerInfoIndex < 0 || signerInfoIndex >= signerCertVector.size())
			throw new CapiException("Wrong signer index",
					50010);

		if (signerInfoIndex < 0 || signerInfoIndex >= signerVerifyVector.size())
			throw new CapiException("Wrong signer index",
					50010);

		VerifyInfo vi = signerVerifyVector.get(
				signerInfoIndex);

		return vi.hasSigningCertificate();
	}

	/**
	 * Verifies if there are no signed attributes
	 *
	 * @param signerInfoIndex index of the SignerInfo to be verified. Index starts from 0.
	 * @return true if there are no signed attributes, false otherwise.
	 * @throws CapiException if the parameters is invalid.
	 * */
	public boolean hasNoSignerAttribute(int signerInfoIndex)
			throws CapiException {
		if (pkcs7SignedData == null)
			throw new CapiException("Data must be signed before",
					50001);

		if (signerInfoIndex < 0 || signerInfoIndex >= signerDnVector.size())
			throw new CapiException("Wrong signer index",
					50010);

		if (signerInfoIndex < 0 || signerInfoIndex >= signerCertVector.size())
			throw new CapiException("Wrong signer index",
					50010);

		if (signerInfoIndex < 0 || signerInfoIndex >= signerVerifyVector.size())
			throw new CapiException("Wrong signer index",
					50010);

		try {
			SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();

			Collection<SignerInformation> signerColl = sig_infos.getSigners();
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(
					signerColl);

			if (signerInfoIndex < 0 || signerInfoIndex >= signerInformVector.size())
				throw new CapiException("Wrong signer index",
						50010);

			SignerInformation sigInfo = signerInformVector.elementAt(signerInfoIndex);

			return SignedEnvelope.hasNoSignedAttribute(sigInfo);
		} catch (CapiException e) {
			logger.debug(e.getMessage(), e);
			// Failures are reported as false, which is the same answer as "has signed attributes".
			return false;
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Returns the type name of signer's encryption algorithm.
	 *
	 * @param signerInfoIndex index of the SignerInfo. Index starts from 0.
	 * @return "RSA" or the OID of the encryption algorithm
	 * @throws CapiException if the parameters is invalid.
	 * */
	public String getSignerEncryptionAlg(int signerInfoIndex)
			throws CapiException {
		if (pkcs7SignedData == null)
			throw new CapiException("Null parameters",
					1001);

		try {
			SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();

			Collection<SignerInformation> signerColl = sig_infos.getSigners();
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(
					signerColl);

			if (signerInfoIndex < 0 || signerInfoIndex >= signerInformVector.size())
				throw new CapiException("Wrong signer index",
						50010);

			SignerInformation sigInfo = signerInformVector.elementAt(signerInfoIndex);

			// The RSA OID is reported as "RSA". Every other algorithm is reported by its OID.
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
			throw new CapiException(
					"Cannot get signer encryption algorithm oid "
							+ e.getMessage(), 50023);
		}
	}

	/**
	 * Returns signature value of the signer.
	 *
	 * @param signerInfoIndex index of the SignerInfo. Index starts from 0.
	 * @return the signature value
	 * @throws CapiException if the parameters is invalid.
	 * */
	public byte[] getSignature(int signerInfoIndex) throws CapiException {
		if (pkcs7SignedData == null)
			throw new CapiException("Null parameters",
					1001);

		try {
			SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();

			Collection<SignerInformation> signerColl = sig_infos.getSigners();
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(
					signerColl);

			if (signerInfoIndex < 0 || signerInfoIndex >= signerInformVector.size())
				throw new CapiException("Wrong signer index",
						50010);

			SignerInformation sigInfo = signerInformVector.elementAt(signerInfoIndex);
			return sigInfo.getSignature();
		} catch (CapiException e) {
			logger.debug(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Cannot get signature value",
					50023);
		}
	}

	/**
	 * Returns signing time of the signer
	 *
	 * @param signerInfoIndex index of the SignerInfo. Index starts from 0.
	 * @return the formatted signing time, or null if not present
	 * @throws CapiException if the parameters is invalid.
	 * */
	public String getSigningTime(int signerInfoIndex, String format)
			throws CapiException {
		return getSigningTime(signerInfoIndex, format, null);
	}

	/**
	 * Returns signing time of the signer
	 *
	 * @param signerInfoIndex index of the SignerInfo. Index starts from 0.
	 * @param timeZone currently not used.
	 * @return the formatted signing time, or null if not present
	 * @throws CapiException if the parameters is invalid.
	 * */
	public String getSigningTime(int signerInfoIndex, String format,
			String timeZone) throws CapiException {
		if (pkcs7SignedData == null)
			throw new CapiException("Null parameters",
					1001);

		try {
			SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();

			Collection<SignerInformation> signerColl = sig_infos.getSigners();
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(
					signerColl);

			if (signerInfoIndex < 0 || signerInfoIndex >= signerInformVector.size())
				throw new CapiException("Wrong signer index",
						50010);

			SignerInformation sigInfo = signerInformVector.elementAt(signerInfoIndex);
			// Null when the signer has no signed attributes or no signingTime attribute. The
			// timeZone argument is not used.
			Date signTime = getSignatureTime(sigInfo);

			if (signTime == null)
				return null;

			return Util.formatDate(signTime, format);

		} catch (CapiException e) {
			logger.debug(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Wrong signingTime format",
					50023);
		}
	}

	/**
	 * Returns the message digest value of the signer.
	 *
	 * @param signerInfoIndex index of the SignerInfo. Index starts from 0.
	 * @return the message digest value, or null if not present
	 * @throws CapiException if the parameters is invalid.
	 * */
	public byte[] getMessageDigest(int signerInfoIndex) throws CapiException {
		if (pkcs7SignedData == null)
			throw new CapiException("Null parameters",
					1001);

		try {
			SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
			Collection<SignerInformation> signerColl = sig_infos.getSigners();
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(
					signerColl);

			if (signerInfoIndex < 0 || signerInfoIndex >= signerInformVector.size())
				throw new CapiException("Wrong signer index",
						50010);

			SignerInformation sigInfo = signerInformVector.elementAt(signerInfoIndex);

			return getMessageDigest(sigInfo);
		} catch (CapiException e) {
			logger.debug(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Wrong digest format",
					50023);
		}
	}

	private byte[] getMessageDigest(SignerInformation signer) {
		AttributeTable atab = signer.getSignedAttributes();
		byte[] result = null;
		if (atab != null) {
			Attribute attr = atab.get(CMSAttributes.messageDigest);
			if (attr != null) {
				// Only the first value of the messageDigest attribute is read. Null when there are
				// no signed attributes or no such attribute.
				ASN1OctetString t = ((ASN1OctetString) attr.getAttrValues()
						.getObjectAt(0).toASN1Primitive());
				result = t.getOctets();
			}
		}
		return result;
	}

	private Date getSignatureTime(SignerInformation signer) {
		AttributeTable atab = signer.getSignedAttributes();
		Date result = null;
		if (atab != null) {
			Attribute attr = atab.get(CMSAttributes.signingTime);
			if (attr != null) {
				// Time accepts both UTCTime and GeneralizedTime encodings.
				Time t = Time.getInstance(attr.getAttrValues().getObjectAt(0).toASN1Primitive());
				result = t.getDate();
			}
		}
		return result;
	}

	/**
	 * Creates a new instance of SignedEnvelope
	 */
	public SignedEnvelope() throws CapiException {
		this(IMPLICIT);
	}

	/**
	 * Creates a new instance of SignedEnvelope
	 *
	 * @param mode EXPLICIT or IMPLICIT signed envelope
	 */
	public SignedEnvelope(int mode) throws CapiException {
		// Only IMPLICIT (1) and EXPLICIT (2) pass, and the range is inclusive.
		checkRange("mode", mode, IMPLICIT, EXPLICIT);

		status = ST_CREATE;

		this.mode = mode;

		instanceDigest();
	}

	/**
	 * Set the signed data
	 *
	 * @param data The data to be signed (max 2GB)
	 */
	public void setData(byte[] data) throws CapiException {
		setData(data, TYPEDATA);
	}

	/**
	 * Set the data to be signed
	 *
	 * @param data the data to be signed (max 2GB)
	 * @param type Data linked type (file or digest)
	 */
	public void setData(byte[] data, int type) throws CapiException {
		// A bare digest cannot be encapsulated, so TYPEDIGEST requires EXPLICIT mode.
		if (type == TYPEDIGEST && mode == IMPLICIT)
			throw new CapiException(
					"DIGEST type only for explicit mode",
					50021);

		// Data may be set again before signing. After signing or parsing this fails with 50002.
		if (status > ST_CREATE_DATA)
			throw new CapiException("Not allowed if already signed",
					50002);

		if (data == null)
			throw new CapiException("Null data", 1001);

		this.type = type;
		// Copied, so later changes to the caller's array do not alter what is signed.
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);

		if (type == TYPEDIGEST) {

			// The digest length picks the algorithm: 20 bytes means SHA-1 and 32 bytes means
			// SHA-256. Any other length keeps the current setting.
			if (this.data.length == 20)
				msgDigestToBeUsed = SHA1;

			if (this.data.length == 32)
				msgDigestToBeUsed = SHA256;
		}

		status = ST_CREATE_DATA;
	}

	/**
	 * Add the signer to the signed message (only one signer is allowed right now)
	 *
	 * @param tk token provided by the caller
	 * @param alias alias of the certificate to retrieve on the token
	 */
	public void addSigner(TokenSpi tk, String alias) throws CapiException {
		addSigner(tk, alias, (Date) null);
	}

	/**
	 * Add the signer to the signed message (only one signer is allowed right now)
	 *
	 * @param tk token provided by the caller
	 * @param alias alias of the certificate to retrieve on the token
	 * @param withSigningTime not used
	 */
	@Deprecated
	public void addSigner(TokenSpi tk, String alias, boolean withSigningTime)
			throws CapiException {

		// the flag withSigningTime is not used, we follow only the
		// SignedEnvelope flag.
		addSigner(tk, alias);
	}

	/**
	 * Wraps text in PEM markers so CertificateFactory can read a certificate that the token
	 * returns as bare Base64.
	 */
	private String stringHeader(String type) throws IOException {
		return "-----BEGIN " + type + "-----"
				+ System.getProperty("line.separator");
	}

	private String stringFooter(String type) throws IOException {
		return System.getProperty("line.separator") + "-----END " + type
				+ "-----";
	}

	/**
	 * Add the signer to the signed message (only one signer is allowed right
	 * now)
	 *
	 * @param tk token provided by the caller
	 * @param alias alias of the certificate to retrieve on the token
	 * @param signingTime signing time to be used, or null for the current time
	 */
	public void addSigner(TokenSpi tk, String alias, Date signingTime)
			throws CapiException {

		X509Certificate cert = null;
		PrivateKey privKey = null;

		try {

			logger.debug("[addSigner] getting credential from token...");

			String base64Cert = tk.getCert(alias);

			// ISO-8859-1 maps each character to one byte, which keeps Base64 or PEM text
			// unchanged.
			byte c[] = base64Cert.getBytes("ISO8859_1");
			ByteArrayInputStream bais = new ByteArrayInputStream(c);
			CertificateFactory certificateFactory = CertificateFactory
					.getInstance("X.509");

			try {

				cert = (X509Certificate) certificateFactory
						.generateCertificate(bais);

			} catch (CertificateException ce) {
				// Retry with PEM markers added, for tokens returning Base64 without them.
				String pemCert = stringHeader("CERTIFICATE") + base64Cert
						+ stringFooter("CERTIFICATE");

				c = pemCert.getBytes("ISO8859_1");
				bais = new ByteArrayInputStream(c);
				certificateFactory = CertificateFactory.getInstance("X.509");
				cert = (X509Certificate) certificateFactory
						.generateCertificate(bais);
				logger.debug("alias cert Subject: "
						+ cert.getSubjectDN().getName());
			}
			logger.debug("...cert ok");

			privKey = tk.getPrivateKey(alias);

			logger.debug("[addSigner] getting credential from token ok");

		} catch (CapiException e) {
			logger.debug(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Internal error",
					50050);
		}

		// Signing happens before the per-signer lists are updated, so a failed signature leaves
		// the lists unchanged.
		addSigner(cert, privKey, signingTime);

		try {
			signerDnVector.add(new Certificate(cert.getEncoded())
					.getSubjectDN());
			Certificate capicert = new Certificate(cert);
			signerCertVector.add(capicert);
			// A signer added here is recorded as valid without verification, so index lookups for
			// the new signer work straight away.
			signerVerifyVector.add(new VerifyInfo(true));
		} catch (CertificateEncodingException e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Internal error",
					50050);
		}

		// contains relies on X509Certificate.equals, which compares encoded forms.
		if (!certsVector.contains(cert))
			certsVector.add(cert);

		logger.debug("Signer added.");

		status = ST_SIGN;
	}

	/**
	 * Adds the signer to the signed message (only one signer is allowed right now).
	 * Used to sign with SellatecSignature certificate.
	 *
	 * @param alias SellatecSignature certificate alias
	 * @param PIN Password of the certificate
	 * @throws CapiException
	 * @deprecated unsupported method.
	 */
	@Deprecated
	public void addSignerAS(String alias, String PIN, boolean withSigningTime)
			throws CapiException {
		throw new CapiException("unsupported token type",
				1003);
	}

	/**
	 * Add Certificate to local Certificate Vector Use it when your counterquery
	 * format does not support inclusion of all certificates in path.
	 *
	 * @param certificate
	 *            Certificate to be added
	 */
	public void addCertificate(byte[] certificate) throws CapiException {
		// Requires data to be set, or the envelope to be signed or parsed.
		if (status < ST_CREATE_DATA)
			throw new CapiException("Data must be set before",
					50000);

		X509Certificate cert = new Certificate(certificate).getInternalCert();

		if (!certsVector.contains(cert)) {
			certsVector.add(cert);
			// A parsed envelope moves to ST_SIGN once a new certificate is added. Duplicates
			// change nothing.
			if (status == ST_PARSE)
				status = ST_SIGN;
		}
	}

	/**
	 * Set parameters for TimeStamp.
	 *
	 * @param TSAserver Address of TSA server "http://...."
	 * @param hashAlgorithm Hash algorithm used for generation of Time Stamp value (SHA-1, SHA-256, MD5)
	 * @param policy Policy required for TimeStampToken
	 * @param certReq Certify flag
	 * @param https HTTPS client used to connect to TSAserver
	 */
	public void setSignatureTimeStampParams(String TSAserver,
			String hashAlgorithm, String policy, boolean certReq,
			HttpsClient https) throws CapiException {
		if (TSAserver == null | hashAlgorithm == null || https == null)
			throw new CapiException("Null data",
					1001);

		// Names are compared case-insensitively, and only SHA-1, SHA-256 and MD5 are accepted.
		if (hashAlgorithm.compareToIgnoreCase("SHA-1") != 0
				&& hashAlgorithm.compareToIgnoreCase("SHA-256") != 0
				&& hashAlgorithm.compareToIgnoreCase("MD5") != 0)
			throw new CapiException("Invalid hash Algorithm",
					1002);

		TSA = TSAserver;
		TSAhashAlgorithm = hashAlgorithm;
		TSApolicy = policy;
		TSAcertReq = certReq;
		// Basic-auth fields from the other setter are left as they were.
		TSAhttps = https;
		logger.debug("[setSignatureTimeStampParams] done.");
	}

	/**
	 * Set parameters for TimeStamp.
	 *
	 * @param TSAserver Address of TSA server "http://...."
	 * @param hashAlgorithm Hash algorithm used for generation of Time Stamp value (SHA-1, SHA-256, MD5)
	 * @param policy Policy required for TimeStampToken
	 * @param certReq Certify flag
	 * @param basicAuthUser TSA username for basic authentication (null if not using)
	 * @param basicAuthPassword TSA password for basic authentication (null if not using)
	 */
	public void setSignatureTimeStampParams(String TSAserver,
			String hashAlgorithm, String policy, boolean certReq,
			String basicAuthUser, String basicAuthPassword)
			throws CapiException {

		if (TSAserver == null || hashAlgorithm == null)
			throw new CapiException("Null data",
					1001);

		if (hashAlgorithm.compareToIgnoreCase("SHA-1") != 0
				&& hashAlgorithm.compareToIgnoreCase("SHA-256") != 0
				&& hashAlgorithm.compareToIgnoreCase("MD5") != 0)
			throw new CapiException("Invalid hash Algorithm",
					1002);

		TSA = TSAserver;
		TSAhashAlgorithm = hashAlgorithm;
		TSApolicy = policy;
		TSAcertReq = certReq;
		TSABasicAuthUser = basicAuthUser;
		TSABasicAuthPassword = basicAuthPassword;
		// Clearing the HTTPS client routes requests through HTTP_URLConnection with the basic-auth
		// credentials.
		this.TSAhttps = null;

		logger.debug("[setSignatureTimeStampParams] done.");
	}

	/**
	 * Set parameters for TimeStamp.
	 *
	 * @param hashAlgorithm Hash algorithm used for generation of Time Stamp
	 *            value (SHA-1, SHA-256, ...)
	 * @param policy Policy required for TimeStampToken
	 * @param certReq Certify flag
	 * @param client the TimeSource JDTS client
	 */
	public void setSignatureTimeStampParams(String hashAlgorithm,
			String policy, boolean certReq, DTSClient client)
			throws CapiException {

		if (client == null)
			throw new CapiException("Null DTSClient",
					1001);

		// The hash algorithm is not checked here. It is passed straight to the DTSClient.
		TSAhashAlgorithm = hashAlgorithm;
		TSApolicy = policy;
		TSAcertReq = certReq;
		this.TSAClient = client;

		// Marker value. With TSAClient set, getTimeStamp never uses it as an address.
		TSA = "TSCLIENT";
		logger.debug("[setSignatureTimeStampParams DTSClient] done.");
	}

	/**
	 * Return the encoded signed envelope
	 *
	 * @return pem encoded pkcs#7 SignedData
	 */
	public String getEncoded() throws CapiException {
		// Parsed envelopes also pass, because ST_PARSE is above ST_SIGN.
		if (status < ST_SIGN)
			throw new CapiException("Data must be signed before",
					50001);

		try {
			StringWriter strWr = new StringWriter();
			PEMWriter pemWr = new PEMWriter(strWr);
			pemWr.writeObject(pkcs7SignedData.toASN1Structure());
			pemWr.close();
			return Util.fromPemString(strWr.getBuffer().toString(), false);

		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Error encoding signed envelope",
					50022);
		}
	}

	/**
	 * It allows to set the digestAlgorithm that we want used.
	 * @param digestAlg It has to be CMSSignedDataGenerator.DIGEST_SHA1 if we
	 * want to use SHA1 digest algorithm or it has to be
	 * CMSSignedDataGenerator.DIGEST_SHA256 if we want to use SHA2-256 digest
	 * algorithm.
	 */
	public void setDigestAlg(String digestAlg) throws CapiException {
		logger.debug("Setting digest algorithm ...");

		if (digestAlg == null)
			throw new CapiException("Null data", 1001);

		// Accepts the OID strings of CMSSignedDataGenerator, not names such as "SHA-256".
		if (digestAlg
				.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA1) == 0) {
			logger.debug("set SHA1 digest");
			msgDigestToBeUsed = CMSSignedDataGenerator.DIGEST_SHA1;

		} else if (digestAlg
				.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA256) == 0) {
			logger.debug("set SHA256 digest ");
			msgDigestToBeUsed = CMSSignedDataGenerator.DIGEST_SHA256;

		} else
			throw new CapiException("Invalid digest algorithm",
					1002);
	}

	/**
	 * This method allows to specify if the signing time attribute is present or
	 * not in signature
	 *
	 * @param include false, signing time attribute is not present, true signing
	 *            time attribute is present
	 */
	public void includeSigningTime(boolean include) {
		if (logger.isDebugEnabled())
			logger.debug("includeSigningTime called ... omit is " + include);

		// When false, no signingTime attribute is added, and a Date passed to addSigner is
		// ignored.
		includeSigningTime = include;
	}

	/**
	 * Get from TSA the TimeStamp of the passed value
	 *
	 * @param message value to be stamped in queries to the TSA
	 * @return byte array with TimeStamp value
	 */
	private byte[] getTimeStamp(byte[] message)
				throws CapiException {
		String tsr = null;
		// A fresh random 64-bit nonce is used for each request.
		BigInteger nonce = new BigInteger(64, Util.secureRandom);
		ByteArrayInputStream TSReq = null;

		try {

			// The DTSClient path returns the token encoding directly and skips the HTTP post
			// below.
			if (TSAClient != null)
				return TSAClient.timeStamp(TSApolicy,
								TSAhashAlgorithm, message,
								nonce, TSAcertReq).toByteArray(false, true);

			else {

				Client cli = new Client();
				tsr = cli.getRequest(TSApolicy, TSAhashAlgorithm, message,
						false, nonce, TSAcertReq);

				logger.debug("[getTimeStamp] generated TSReq");

				// Only the HttpsClient path reads TSReq. The HTTP_URLConnection path decodes tsr
				// again.
				TSReq = new ByteArrayInputStream(Util.base64DecodeStr(tsr));
			}

		} catch (IllegalParamException e) {
			throw new CapiException("Error generating TSReq",
					50040);
		} // TSR not available

		catch (CapiException e) {
			logger.debug("[getTimeStamp] Error generating TSReq");
			throw e;
		} // TSR not available

		catch (IOException e) {
			if (e.getMessage() != null)
				throw new CapiException("Error sending TSReq: "
						+ e.getMessage(), 50040); // TSA does not answer

			else
				throw new CapiException("Error sending TSReq",
						50040); // TSA does not answer
		}

		byte[] signatureTS = null;

		// send TSA Request through HttpsClient Instance ...
		logger.debug("[getTimeStamp] trying send TSA Request ...");

		try {

			if (TSAhttps != null) {
				// application/timestamp-query is the RFC 3161 request content type.
				signatureTS = TSAhttps.doPost(TSA, "application/timestamp-query", TSReq, null);

			} else {

				HTTP_URLConnection u = new HTTP_URLConnection();
				signatureTS = u.doPost(TSA, "application/timestamp-query",
								Util.base64DecodeStr(tsr), TSABasicAuthUser, TSABasicAuthPassword);
			}

		} catch (CapiException c) {
			logger.debug("[getTimeStamp] Error sending TSReq");
			throw c;
		} // TSR not available

		catch (Exception c) {
			c.printStackTrace();
			logger.debug("[getTimeStamp] Error sending TSReq");
			throw new CapiException(
							"Exception posting TSReq using HTTP_URLConnection: "
							            + c.getMessage(), 91007);
		} // TSR not available

		// An empty body is treated the same as no answer.
		if (signatureTS == null || signatureTS.length == 0)
			throw new CapiException("Null response from TSA",
					50040);

		logger.debug("[getTimeStamp] received Time Stamp Token form TSA.");
		return signatureTS;
	}

	/**
	 * Get Unsigned Attribute from Time Stamp Token
	 *
	 * @param tstByteArray the Time Stamp Token bytes from TSA
	 */
	private Attribute getTSUnsignedAttribute(byte[] tstByteArray) throws CapiException {
		try {

			ASN1InputStream extIn = new ASN1InputStream(	new ByteArrayInputStream(tstByteArray));
			// The token must parse as a ContentInfo. It becomes the single value of a
			// signatureTimeStampToken attribute.
			ContentInfo ci = ContentInfo.getInstance(extIn.readObject());

			Attribute attr = new Attribute(
					PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
					new DERSet(ci)); // ID_AA_SIGNATURE_TIME_STAMP_TOKEN

			return attr;

		} catch (Exception x) {
			
			logger.debug(x.getMessage(), x);			
			throw new CapiException("Error adding signature Time Stamp Token",
					50040);
		}
	}

	/**
	 * Set Unsigned Attribute in SignerInformation
	 *
	 * @param attr signature Time Stamp attribute from TSA
	 */
	private SignerInformation setSignatuteTS(Attribute attr,
			SignerInformation currSI) {
		AttributeTable unsignedAttr = currSI.getUnsignedAttributes();
		ASN1EncodableVector hashTabAtt = null;
		if (unsignedAttr != null) {
			logger.debug("removing existing TimeStampToken unsignedAttributes ... ");
			Hashtable ht = unsignedAttr.toHashtable();
			// Any earlier signature timestamp is dropped, so the signer ends up with only the new
			// one. Other unsigned attributes are kept.
			ht.remove(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken); // ID_AA_SIGNATURE_TIME_STAMP_TOKEN
			logger.debug("adding TS attribute to existing unsignedAttributes ... ");
			AttributeTable newUA = new AttributeTable(ht);
			hashTabAtt = newUA.toASN1EncodableVector();
		} else
			hashTabAtt = new ASN1EncodableVector();
		hashTabAtt.add(attr);

		// Returns a new SignerInformation. The caller must put it back into the signer store.
		SignerInformation tmpSI = SignerInformation.replaceUnsignedAttributes(
				currSI,
				new AttributeTable(hashTabAtt));
		return tmpSI;
	}

	/**
	 * Adds the signer to the signed message (only one signer is allowed right now).
	 * Used when sign with generic private key and certificate of a token
	 *
	 * @param x509Cert signer certificate
	 * @param privateKey signer private key
	 * @param signTime signing time to be used, or null for the current time
	 */
	private void addSigner(X509Certificate x509Cert, PrivateKey privateKey, Date signTime)
		throws CapiException {
		
		// Starts as the SHA-1 instance. The SHA-256 branch switches it, so the messageDigest
		// attribute below uses the same algorithm as the signing-certificate attribute.
		MessageDigest selectedMessageDigest = msgDigest;

		ContentSigner contentSigner = null;

		Attribute attr = null;
		ASN1EncodableVector hashTabAtt = new ASN1EncodableVector();

		logger.debug("Adding signer ...");

		IssuerSerial issSerial = null;
		try {
			issSerial = new IssuerSerial(new GeneralNames(new GeneralName(JcaX500NameUtil.getIssuer(x509Cert))), new ASN1Integer(x509Cert.getSerialNumber()));
		} catch (Exception e1) {
			throw new CapiException("Exception creating IssuerSerial", 50040);
		}

		// The signing-certificate attribute follows the digest choice. SHA-1 yields the version 1
		// attribute with an ESSCertID, and SHA-256 yields the version 2 attribute with an
		// ESSCertIDv2 that names its hash. Both hash the DER of the signer certificate and bind
		// its issuer and serial.
		if (msgDigestToBeUsed
				.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA1) == 0) {

			logger.debug("using SHA1 digest ...");

			try {
				// The digest objects are fields reused across calls, so each is reset before
				// hashing the certificate.
				msgDigest.reset();
				ESSCertID essCertid = new ESSCertID(msgDigest.digest(x509Cert.getEncoded()), issSerial);

				attr = new Attribute(SignedData.id_aa_signingCertificate,
						new DERSet(new SigningCertificate(essCertid)));
				hashTabAtt.add(attr);

			} catch (Exception e) {
				throw new CapiException("Exception creating id_aa_signingCertificate.", 50040);
			}

		} else if (msgDigestToBeUsed
				.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA256) == 0) {

			logger.debug("using SHA256 digest ...");
			selectedMessageDigest = msgDigest256;

			try {
				msgDigest256.reset();

				ESSCertIDv2 essCertidv2 = new ESSCertIDv2(
						new AlgorithmIdentifier(
								new ASN1ObjectIdentifier(
										CMSSignedDataGenerator.DIGEST_SHA256)),
						msgDigest256.digest(x509Cert.getEncoded()), issSerial);

				ESSCertIDv2[] essCertArray = { essCertidv2 };
				attr = new Attribute(
						SignedData.id_aa_signingCertificateV2,
						new DERSet(new SigningCertificateV2(essCertArray)));
				hashTabAtt.add(attr);

			} catch (Exception e) {
				throw new CapiException("Exception creating id_aa_signingCertificate.", 50040);
			}
		} else
			throw new CapiException("Invalid digest algorithm", 1002);

		CMSSignedDataGenerator pkcs7SignedDataGen = null;

		try {

			pkcs7SignedDataGen = new CMSSignedDataGenerator();

			// CONTENT TYPE SIGNED ATTRIBUTES IS MANDATORY
			if (!isCounterSignedEnv) {

				logger.debug("this is a signature->Content type in signed attribute");

				// The content type is the PKCS#7 data type, 1.2.840.113549.1.7.1. It is also
				// written when the content is left out of the envelope (TYPEDIGEST or EXPLICIT).
				attr = new Attribute(
						CMSAttributes.contentType,
						new DERSet(new ASN1ObjectIdentifier("1.2.840.113549.1.7.1")));

				hashTabAtt.add(attr);

			} else {

				// CONTENT TYPE SIGNED ATTRIBUTES IS NOT ALLOWED IN COUNTERSIGNATURE
				logger.debug("this is a countersignature->No content type in signed attribute");
			}

			if (includeSigningTime) {

				if (signTime != null) {

					attr = new Attribute(CMSAttributes.signingTime,
							new DERSet(new Time(signTime)));
					hashTabAtt.add(attr);

				} else {

					attr = new Attribute(CMSAttributes.signingTime,
							new DERSet(new Time(new Date())));
					hashTabAtt.add(attr);
				}
			} // End if true signing time is required.

			// With TYPEDIGEST the caller's bytes are already the digest and go into the
			// messageDigest attribute unchanged. Otherwise the data is hashed here. Example: 32
			// bytes passed to setData(d, TYPEDIGEST) are stored as they are, and the algorithm is
			// set to SHA-256.
			if (type == TYPEDIGEST) {
				byte[] digest = data;

				// MESSAGE DIGEST SIGNED ATTRIBUTES IS MANDATORY
				attr = new Attribute(CMSAttributes.messageDigest,
						new DERSet(new DEROctetString(digest)));
				hashTabAtt.add(attr);

			} else {
				attr = new Attribute(
						CMSAttributes.messageDigest,
						new DERSet(new DEROctetString(selectedMessageDigest
								.digest(data))));

				hashTabAtt.add(attr);
			}

			logger.debug("pkcs7SignedDataGen.addSigner ...");

			// Uses SHA-256 with RSA unless the digest setting is anything other than SHA-256, in
			// which case it uses SHA-1 with RSA.
			String sigAlg = "SHA256WithRSAEncryption";
			if (msgDigestToBeUsed.compareToIgnoreCase(SHA256) != 0 )
				sigAlg = "SHA1WithRSAEncryption";
			
			// check if verified signature is available
			Certificate cert = new Certificate(x509Cert);
			// Certificates reporting isRsVerified are signed through VerRsContentSignerBuilder.
			// All others go through the JCA builder. Both use the provider picked for the key.
			if (cert.isRsVerified())
				contentSigner = new VerRsContentSignerBuilder(sigAlg).setProvider(ProvUtils.retrieveBestProviderForKey(privateKey)).build(privateKey);
			else
				contentSigner = new JcaContentSignerBuilder(sigAlg).setProvider(ProvUtils.retrieveBestProviderForKey(privateKey)).build(privateKey);

			DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().setProvider(ProvUtils.bcProvider).build();
			JcaSignerInfoGeneratorBuilder sigenbuilder = new JcaSignerInfoGeneratorBuilder(dcp);

			AttributeTable signedAttributesTable = new AttributeTable(hashTabAtt);
			ASN1EncodableVector table = signedAttributesTable.toASN1EncodableVector();
			// The signed attributes are handed over as a fixed table, so the generator signs
			// exactly the set built above.
			SimpleAttributeTableGenerator signedAttributeGenerator = new SimpleAttributeTableGenerator(signedAttributesTable);

			SignerInfoGeneratorBuilder signerInfoBuilder = new SignerInfoGeneratorBuilder(dcp);
			signerInfoBuilder.setSignedAttributeGenerator(signedAttributeGenerator);
			SignerInfoGenerator sigenerator = signerInfoBuilder.build(contentSigner, new JcaX509CertificateHolder(x509Cert));

			pkcs7SignedDataGen.addSignerInfoGenerator(sigenerator);

			logger.debug("pkcs7SignedDataGen.addSigner done.");
			
			Vector<X509Certificate> v = new Vector<X509Certificate>(certsVector);
			if (!v.contains(x509Cert))
				v.addElement(x509Cert);
			Store cStore = new JcaCertStore(v);
			// The signer's own certificate and those attached through addCertificate are placed in
			// the generated SignedData.
			pkcs7SignedDataGen.addCertificates(cStore);

			logger.debug("pkcs7SignedDataGen.generate ...");

			// Create Signature
			CMSSignedData signedData = null;

			// Only an IMPLICIT, non-digest signature that is not a countersignature encapsulates
			// the data. TYPEDIGEST, EXPLICIT mode and countersignatures all generate with absent
			// content and encapsulate set to false.
			if (type == TYPEDIGEST)
				signedData = pkcs7SignedDataGen.generate(new CMSAbsentContent(), false);

			else if (mode == EXPLICIT)
				signedData = pkcs7SignedDataGen.generate(new CMSAbsentContent(), false);

			else {

				CMSProcessableByteArray content = new CMSProcessableByteArray(data); // if signature is IMPLICIT and not COUNTERSIGNATURE

				if (isCounterSignedEnv)
					// if my SignedEnvelope is a countersignature I can't encapsulate content
					signedData = pkcs7SignedDataGen.generate(new CMSAbsentContent(), false);
				else
					signedData = pkcs7SignedDataGen.generate(content, true);
			}
			logger.debug("pkcs7SignedDataGen.generate done.");

			SignerInformationStore sig_infos = signedData.getSignerInfos();
			Collection<SignerInformation> signerColl = sig_infos.getSigners();
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);
			// The generator holds a single signer info generator, so element 0 is the signer just
			// created.
			SignerInformation newSigner = signerInformVector.elementAt(0);

			if (TSA != null) {
				// RETREIVING TIME STAMP TOKEN
				logger.debug("Signature TimeStampToken adding..");
				// The timestamp is requested over the new signer's signature value. It can
				// therefore only be fetched after generate has produced that SignerInformation.
				byte[] ts = getTimeStamp(newSigner.getSignature());
				TimeStampToken tsk = new TimeStampToken(ts);
				byte[] tstByteArray = tsk.toByteArray(false, true);

				attr = getTSUnsignedAttribute(tstByteArray);

				// ADDING TIME STAMP TOKEN TO UNSIGNED sinf ATTRIBUTES
				newSigner = setSignatuteTS(attr, newSigner);

				signerInformVector.set(0, newSigner);

				// Rebuilds the SignedData around the timestamped SignerInformation. Without this
				// the new unsigned attribute would exist only in the local copy.
				signedData = CMSSignedData.replaceSigners(signedData,
						new SignerInformationStore(signerInformVector));
			} // end adding signature TimeStamp

			// An envelope with no signers yet takes the freshly generated SignedData whole.
			// Otherwise the new signer is appended to the existing signer set.
			if (pkcs7SignedData == null
					|| pkcs7SignedData.getSignerInfos().size() <= 0)
				pkcs7SignedData = signedData; // first time the pkcs7SignedData is null

			else {

				// REPLACE SIGNER INFO, ADDING NEW SIGNER
				signerColl = pkcs7SignedData.getSignerInfos().getSigners();

				// Add sinf in new pkcs7SignedData
				newSigner = (SignerInformation) signedData.getSignerInfos().getSigners().toArray()[0];
				// The new signer goes after the existing ones, so its index equals the previous
				// signer count. This matches the appends made to the per-signer lists in
				// addSigner(TokenSpi, ...).
				signerColl.add(newSigner);
				pkcs7SignedData = CMSSignedData.replaceSigners(
						pkcs7SignedData, new SignerInformationStore(signerColl));

				Store oldCertColl = pkcs7SignedData.getCertificates();
				// The new signer's certificate is merged only when no certificate already in the
				// store matches its SignerId. A second signature with the same certificate
				// therefore adds no certificate.
				Collection oldCollection = oldCertColl.getMatches(newSigner
						.getSID());

				if (oldCollection.isEmpty()) {

					// REPLACE CERTIFICATES, ADDING NEW CERTIFICATE Add
					// certificates in new pkcs7SignedData
					Collection newCertificates = signedData.getCertificates()
							.getMatches(null);
					Collection oldCertificates = oldCertColl.getMatches(null);

					for (Object newCertificate : newCertificates)
						if (!oldCertificates.contains(newCertificate))
							oldCertificates.add(newCertificate);

					Store newStore = new JcaCertStore(oldCertificates);

					pkcs7SignedData = CMSSignedData.replaceCertificatesAndCRLs(
							pkcs7SignedData, newStore, null, pkcs7SignedData.getCRLs());
				}
			} // End adding new Signer

			logger.debug("Signer added.");

		} catch (CapiException e) {
			logger.debug(e.getMessage(), e);
			throw e;
		} catch (Exception ex) {
			logger.debug(ex.getMessage(), ex);
			throw new CapiException("Internal error: " + ex.getMessage(),
					1003, ex);
		}
	}

	private void checkRange(String param_name, int val, int fromval, int toval)
			throws CapiException {
		if (val < fromval || val > toval)
			throw new CapiException("Parameter " + param_name + " value ( "
					+ val + " ) is out of the range allowed [" + fromval
					+ " : " + toval + "]",
					1002);
	}

	/**
	 * Generate SignedEnvelope from two PKCS#7 SignedEnvelope This constructor
	 * uses as reference envelope env2, if the contents of two envelopes are
	 * identical into the one of these will be added only the signers (signerInfo
	 * and certificates) of the other envelope
	 *
	 * @param env1 1st SignedEnvelope of reference
	 * @param env2 2nd SignedEnvelope
	 * @throws CapiException if the both envelopes don't have same content.
	 */
	public SignedEnvelope(byte[] env1, byte[] env2) throws CapiException {
		// env2 is parsed into this object, and env1's signers and certificates are then appended
		// to it.
		this(env2); // parse env2
		SignedEnvelope se1 = new SignedEnvelope(env1); // parse env1
		byte[] dataor1 = se1.getData();
		byte[] dataor2 = getData();

		String[] signor1 = se1.listSigners();
		String[] signor2 = listSigners();

		if (dataor1 == null || dataor2 == null) {
			System.out.println("-- contenuti non uguali --");
			throw new CapiException("Parameter is wrong",
					1002);
		} else {
			// Contents are compared byte by byte.
			if (!Arrays.equals(dataor1, dataor2)) {
				System.out.println("-- contenuti non uguali --");
				throw new CapiException("Parameter is wrong",
						1002);
			} else // content of two envelopes are identical
			{
				try {
					System.out.println("-- contenuti uguali --");
					System.out.println("-- creare un ogetto pkcs7 uguale ad env 1 --");

					Collection<SignerInformation> s2Coll = this.pkcs7SignedData.getSignerInfos().getSigners();
					Collection<SignerInformation> s1Coll = se1.pkcs7SignedData.getSignerInfos().getSigners();

					// env1's signers are placed after env2's.
					s2Coll.addAll(s1Coll);

					// replace signer
					this.pkcs7SignedData = CMSSignedData.replaceSigners(this.pkcs7SignedData, new SignerInformationStore(s2Coll));
					signerDnVector.addAll(se1.signerDnVector);
					signerCertVector.addAll(se1.signerCertVector);
					signerVerifyVector.addAll(se1.signerVerifyVector);

					// replace certificate
					Store cc = this.pkcs7SignedData.getCertificates();
					Collection c2Coll = cc.getMatches(null);
					Store se1Certs = se1.pkcs7SignedData.getCertificates();
					Collection c1Coll = se1Certs.getMatches(null);

					// The certificate collections are concatenated without removing duplicates.
					c2Coll.addAll(c1Coll);

					Store newStore = new JcaCertStore(c2Coll);
					this.pkcs7SignedData = CMSSignedData.replaceCertificatesAndCRLs(this.pkcs7SignedData, newStore, null, this.pkcs7SignedData.getCRLs());

				} catch (Exception e) {
					logger.debug(e.getMessage(), e);
					throw new CapiException("Internal error",
							50050);
				}
				logger.debug("signer info and certificates added...");
			}
		}
	}

	/**
	 * Generate SignedEnvelope from two detached PKCS#7 SignedEnvelope This
	 * constructor uses as reference envelope env2, if the contents of two
	 * envelopes are identical into the one of these will be added only the
	 * signers (signerInfo and certificates) of the other envelope
	 *
	 * @param env1 1st SignedEnvelope of reference
	 * @param env2 2nd SignedEnvelope
	 * @throws CapiException if the both envelopes don't have same content.
	 */
	public SignedEnvelope(String env1, String env2, byte[] message)
			throws CapiException {
		this(env2, message); // parse env2
		// Both envelopes are parsed against the same detached message.
		SignedEnvelope se1 = new SignedEnvelope(env1, message); // parse env1

		byte[] dataor1 = se1.getData();
		byte[] dataor2 = getData();

		String[] signor1 = se1.listSigners();
		String[] signor2 = listSigners();

		if (dataor1 == null || dataor2 == null) {
			System.out.println("-- contenuti non uguali --");
			throw new CapiException("Parameter is wrong",
					1002);
		} else {
			String s1 = new String(dataor1);
			String s2 = new String(dataor2);
			if ((s1.compareTo(s2)) != 0) {
				System.out.println("-- contenuti non uguali --");
				throw new CapiException("Parameter is wrong",
						1002);
			} else // content of two envelopes are identical
			{
				try {
					System.out.println("-- contenuti uguali --");
					System.out.println("-- creare un ogetto pkcs7 uguale ad env 1 --");

					Collection<SignerInformation> sc2 = this.pkcs7SignedData.getSignerInfos().getSigners();
					Collection<SignerInformation> sc1 = se1.pkcs7SignedData.getSignerInfos().getSigners();

					sc2.addAll(sc1);

					// replace signer
					this.pkcs7SignedData = CMSSignedData.replaceSigners(this.pkcs7SignedData, new SignerInformationStore(sc2));
					signerDnVector.addAll(se1.signerDnVector);
					signerCertVector.addAll(se1.signerCertVector);
					signerVerifyVector.addAll(se1.signerVerifyVector);

					// replace certificate
					Store cc = this.pkcs7SignedData.getCertificates();
					Collection cc2Coll = cc.getMatches(null);
					Store se1Certs = se1.pkcs7SignedData.getCertificates();
					Collection cc1Coll = se1Certs.getMatches(null);

					cc2Coll.addAll(cc1Coll);

					Store newStore = new JcaCertStore(cc2Coll);
					this.pkcs7SignedData = CMSSignedData.replaceCertificatesAndCRLs(this.pkcs7SignedData, newStore, null, this.pkcs7SignedData.getCRLs());

				} catch (Exception e) {
					logger.debug(e.getMessage(), e);
					throw new CapiException("Internal error",
							50050);
				}
				logger.debug("signer info and certificates added...");
			}
		}
	}

	protected SignerInformationStore getSignersInfos() throws CapiException {

		if (pkcs7SignedData == null)
			throw new CapiException("Data must be signed before",
					50001);

		try {
			return pkcs7SignedData.getSignerInfos();

		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Internal error",
					50050);
		}
	}

	/**
	 * Get the PKCS7 CounterSignatures of the selected SignerInformation
	 *
	 * @param signerInfoIndex SignerInformation from which to take counterSignature, starts from 0.
	 * @return the countersignatures of the signer as a CounterSignedEnvelope
	 */
	public CounterSignedEnvelope getCounterSignature(int signerInfoIndex) throws CapiException {
		if (pkcs7SignedData == null)
			throw new CapiException("Data must be signed or parsed before", 50001);

		if (signerInfoIndex < 0 || signerInfoIndex >= signerDnVector.size())
			throw new CapiException("Wrong signer index",
					50010);

		// Get sinf info without counterSign attached
		SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
		Collection<SignerInformation> signerColl = sig_infos.getSigners();
		Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);

		if (signerInfoIndex < 0 || signerInfoIndex >= signerInformVector.size())
			throw new CapiException("Wrong signer index", 50010);

		try {

			SignerInformation sInfo = signerInformVector.elementAt(signerInfoIndex);

			SignerInformationStore csStore = sInfo.getCounterSignatures();

			CounterSignedEnvelope ret = new CounterSignedEnvelope();

			// The certificate list is shared rather than copied, so countersigners can be matched
			// against the parent's certificates.
			ret.certsVector = certsVector;
			// A countersignature signs the parent's signature value, which therefore becomes the
			// data of the returned envelope.
			ret.setData(sInfo.getSignature());
			ret.parseCounterSigners(csStore, signerInfoIndex);

			return ret;

		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Internal error",
					50050);
		}
	}

	/**
	 * Parses the PKCS7 CounterSignatures generated by selected SignerInformation
	 * @param csStore CounterSignatures of the selected signer
	 * @param signerInfoIndex index of the selected signer
	 */
	void parseCounterSigners(SignerInformationStore csStore, int signerInfoIndex) throws CapiException {

		if (status < ST_CREATE_DATA)
			throw new CapiException("Data must be set before",
					50000);

		// A SignedData is generated with no signers and then given csStore as its signer set, so
		// the countersigners can be verified like ordinary signers.
		CMSSignedDataGenerator pkcs7SignedDataGen = new CMSSignedDataGenerator();

		CMSProcessableByteArray content = new CMSProcessableByteArray(data);

		// Earlier results are cleared, so indexes restart at the first countersigner.
		if (!signerDnVector.isEmpty()) {
			signerDnVector.clear();
		}
		if (!signerVerifyVector.isEmpty()) {
			signerVerifyVector.clear();
		}

		try {

			if (csStore == null || csStore.size() == 0) {

				logger.debug("No CounterSignatures already present for signer "	+ signerInfoIndex);

				// With no countersigners the envelope holds only the non-encapsulated content and
				// no signers.
				pkcs7SignedData = pkcs7SignedDataGen.generate(content, false);

			} else {

				logger.debug("Found " + csStore.size()	+ " CounterSignatures for signer " + signerInfoIndex);

				Collection<SignerInformation> csignerColl = csStore.getSigners();

				// PUT CERTIFICATES IN STORE CERTIFICATES VECTOR INSIDE OF SIGNEDENVELOPE
				Store certStore = new JcaCertStore(certsVector);

				// COUNTER SIGNERS NEED CERTIFICATES TO BE VERIFIED
				pkcs7SignedDataGen.addCertificates(certStore);

				// GENERATING pkcs7 object to take SignerInformation
				pkcs7SignedData = pkcs7SignedDataGen.generate(content,false);

				// REPLACE CORRECT COUNTER SIGNERS
				pkcs7SignedData = CMSSignedData.replaceSigners(pkcs7SignedData,	csStore);

				Collection<CapiSignerInformation> tmpcsignerColl = new ArrayList<>();
				for (SignerInformation si : pkcs7SignedData.getSignerInfos().getSigners())
					tmpcsignerColl.add(new CapiSignerInformation(si, pkcs7SignedData.getSignedContent()));

				Vector<CapiSignerInformation> tmpcsignerInformVector = new Vector<>(tmpcsignerColl);

				for (int i = 0; i < tmpcsignerInformVector.size(); i++) {

					CapiSignerInformation cs = tmpcsignerInformVector.elementAt(i);

					verifySigner(cs, certStore, signerDnVector, signerCertVector,	signerVerifyVector, null);
				}
			}
			// ST_PARSE makes later setData calls fail.
			status = ST_PARSE;

		} catch (NoSuchAlgorithmException x) {
			logger.debug(x.getMessage(), x);
			throw new CapiException(
					"No implementation for signature algorithm:",
					50050);
		}

		catch (Exception e1) {
			logger.debug(e1.getMessage(), e1);
			throw new CapiException(e1.getMessage(), 50050);
		}
	}

	private boolean contentTypeIsInSignedAttribute(SignerInformation cs) {
		if (cs.getSignedAttributes() != null
				&& cs.getSignedAttributes().get(CMSAttributes.contentType) != null) {
			logger.debug("counterSigner Signed Attribute Table has contentType ...");
			return true;
		} else
			return false;
	}

	/**
	 * Add CounterSignature to Signer
	 *
	 * @param signerInfoIndex
	 *            SignerInformation to which CounterSignature have to be
	 *            added, starts from 0;
	 * @param counterSig
	 *            Envelope containing CounterSignatures (encoded or parsed)
	 */
	public void setCounterSignature(int signerInfoIndex,
			CounterSignedEnvelope counterSig) throws CapiException {

		if (pkcs7SignedData == null)
			throw new CapiException("Data must be signed or parsed before",
					50001);

		if (signerInfoIndex < 0 || signerInfoIndex >= signerDnVector.size())
			throw new CapiException("Wrong signer index",
					50010);

		if (counterSig == null)

			throw new CapiException(
					"CounterSignedEnvelope must be valid and signed",
					1001);

		// SignerInformation ArrayList
		SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
		Collection<SignerInformation> signerColl = sig_infos.getSigners();

		if (signerInfoIndex < 0 || signerInfoIndex >= signerColl.size())
			throw new CapiException("Wrong signer index",
					50010);

		try {
			// Certificates of the countersigning envelope are merged in, and holders already
			// present are skipped.
			Collection signedCertColl = pkcs7SignedData.getCertificates().getMatches(null);
			Collection countersignedCertColl = counterSig.pkcs7SignedData.getCertificates().getMatches(null);

			Vector<X509CertificateHolder> cscertVector = new Vector<X509CertificateHolder>(countersignedCertColl);

			for (int i = 0; i < cscertVector.size(); i++) {
				if (!signedCertColl.contains(cscertVector.elementAt(i)))
					signedCertColl.add(cscertVector.elementAt(i));
			}

			Store cStore = new JcaCertStore(signedCertColl);
			pkcs7SignedData = CMSSignedData.replaceCertificatesAndCRLs(pkcs7SignedData, cStore, null, pkcs7SignedData.getCRLs());

			// take countersignatures from passed envelope and insert them in signedEnvelope
			SignerInformationStore cSigners = counterSig.getSignersInfos();
			logger.debug("adding " + cSigners.size()
					+ " countersignatures to signer " + signerInfoIndex);

			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);

			SignerInformation currSI = signerInformVector.get(signerInfoIndex);

			// ERROR handling when counter signature is set at second time
			AttributeTable unsignedAttr = currSI.getUnsignedAttributes();

			if (unsignedAttr != null) {
				logger.debug("replacing CS attribute ... ");

				// Remove pre-existing signatures to avoid error in
				// CMSSignedData engine
				Hashtable ht = unsignedAttr.toHashtable();

				// The passed countersigners replace any the signer already had, instead of being
				// added to them.
				ht.remove(CMSAttributes.counterSignature);

				AttributeTable newUA = new AttributeTable(ht);

				SignerInformation tmpSI = SignerInformation.replaceUnsignedAttributes(currSI, newUA);
				currSI = tmpSI;
			}

			SignerInformation newSI = SignerInformation.addCounterSigners(currSI, cSigners);

			signerInformVector.set(signerInfoIndex,	newSI);
			pkcs7SignedData = CMSSignedData.replaceSigners(pkcs7SignedData, new SignerInformationStore(signerInformVector));

		} catch(Exception e){
			logger.debug(e.getMessage(), e);
			throw new CapiException("CounterSignature internal error", 50050);
		}
	}

	/**
	 * Verifies if the selected SignerInformation has the counterSignatures
	 *
	 * @param signerInfoIndex
	 *            SignerInformation of which we want to
	 *            check counterSignature existence, starts from 0.
	 * @return true if the selected SignerInformation has the counterSignature
	 */
	public boolean hasCounterSignature(int signerInfoIndex)
			throws CapiException {
		if (pkcs7SignedData == null)
			throw new CapiException(
					"Data must be signed or parsed before",
					50001);

		if (signerInfoIndex < 0 || signerInfoIndex >= signerDnVector.size())
			throw new CapiException("Wrong signer index",
					50010);

		Collection coll = pkcs7SignedData.getSignerInfos().getSigners();
		Vector<SignerInformation> v = new Vector<SignerInformation>(coll);
		SignerInformation sInfo = v.elementAt(signerInfoIndex);

		SignerInformationStore sStore = sInfo.getCounterSignatures();

		if (sStore != null && sStore.size() > 0)
			return true;

		return false;
	}

	/**
	 * Add a TimeStampToken to Signer
	 *
	 * @param signerInfoIndex
	 *            SignerInformation to which the TimeStampToken has to be
	 *            added, starts from 0;
	 * @param tst TimeStampToken to be added
	 */
	public void setSignatureTimeStampToken(int signerInfoIndex,
			TimeStampToken tst) throws CapiException, IOException {

		if (tst == null)
			throw new CapiException("Time Stamp Token is null",
					1001);

		byte[] tstByteArray = tst.toByteArray(false, true);

		setSignatureTimeStampToken(signerInfoIndex, tstByteArray);
	}

	/**
	 * Add a TimeStampToken to Signer
	 *
	 * @param signerInfoIndex
	 *            SignerInformation to which the TimeStampToken has to be
	 *            added, starts from 0;
	 * @param tst
	 *            Time Stamp Token bytes
	 */
	public void setSignatureTimeStampToken(int signerInfoIndex, byte[] tst)
			throws CapiException {

		if (tst == null) {
			throw new CapiException("Time Stamp Token is null",
					1001);
		} // getting TST error

		// The token is parsed before the envelope state is checked, so a malformed token fails
		// with 50040 first.
		Attribute attr = getTSUnsignedAttribute(tst);

		if (pkcs7SignedData == null)
			throw new CapiException(
					"Data must be signed or parsed before",
					50001);

		if (signerInfoIndex < 0 || signerInfoIndex >= signerDnVector.size())
			throw new CapiException("Wrong signer index",
					50010);

		SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
		Collection signerColl = sig_infos.getSigners();

		if (signerInfoIndex < 0 || signerInfoIndex >= signerColl.size())
			throw new CapiException("Wrong signer index",
					50010);

		try {

			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);

			SignerInformation currSI = signerInformVector
					.get(signerInfoIndex);

			// Replaces any earlier signature timestamp of this signer.
			currSI = setSignatuteTS(attr, currSI);

			signerInformVector.set(signerInfoIndex, currSI);

			pkcs7SignedData = CMSSignedData.replaceSigners(pkcs7SignedData,
					new SignerInformationStore(signerInformVector));

		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("CounterSignature internal error",
					50050);
		}
	}

	/**
	 * Get TimeStampToken of selected Signer
	 *
	 * @param signerInfoIndex SignerInformation from which to take the TimeStampToken, starts from 0.
	 */
	public byte[] getSignatureTimeStampToken(int signerInfoIndex) throws CapiException {

		if (pkcs7SignedData == null)
			throw new CapiException("Null parameters", 1001);

		try {

			SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();

			Collection<SignerInformation> signerColl = sig_infos.getSigners();
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);

			if (signerInfoIndex < 0 || signerInfoIndex >= signerInformVector.size())
				throw new CapiException("Wrong signer index", 50010);

			SignerInformation sigInfo = signerInformVector.elementAt(signerInfoIndex);
			AttributeTable atab = sigInfo.getUnsignedAttributes();
			byte[] result = null;
			if (atab != null) {
				Attribute attr = atab.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
				if (attr != null) {
					// Only the first value is returned, re-encoded as DER. Null when there are no
					// unsigned attributes or no token.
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

	/**
	 * Wraps the current SignedData, which is still null before signing or parsing.
	 */
	public CadesSignedDataProxy getSignedDataProxy() {
		return new CadesSignedDataProxy(pkcs7SignedData);
	}
}
