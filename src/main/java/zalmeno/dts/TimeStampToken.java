package zalmeno.dts;

import com.amazonaws.util.Base64;

import zalmeno.dts.util.ApiGeneralException;
import zalmeno.validator.parser.utils.DerParserUtils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.util.DigestUtils;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.tsp.Accuracy;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.util.StoreException;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

/**
 * This class represents a RFC3161 Timestamp Token.
 * 
 */
public class TimeStampToken {
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	// ETSI EN 319 422 Attribute OID: 0.4.0.19422.1.1
	private final static ASN1ObjectIdentifier ID_ETSI_TSTS = new ASN1ObjectIdentifier("0.4.0.19422.1.1");
	private org.bouncycastle.tsp.TimeStampToken tst = null;
	private TimeStampResponse tsr = null;
	private Certificate tsaCert = null;
	private List<Certificate> lstCert = new ArrayList<Certificate>();
	private boolean eidasCompliance = false;

	/**
	 * Creates a Timestamp Token object with the given structure
	 * 
	 * @param data the byte array of the TimeStamp Structure
	 * @throws CapiException
	 */
	public TimeStampToken(byte[] data) throws CapiException {
		byte[] derData = data;
		try {
			// Input may be raw DER or base64 text; anything that does not start as a DER SEQUENCE
			// is base64-decoded before parsing.
			if (!Util.isDerSequence(data)) {
				// Try to base64 decoding:
				derData = Util.base64Decode(data);
			}
			tsr = new TimeStampResponse(derData);
			tst = tsr.getTimeStampToken();
		} catch (Exception e) {
			// Fallback when the bytes are not a full TimeStampResponse: parse them as a bare token
			// (a CMS ContentInfo). In that case tsr stays null, so getStatus() returns 0 and
			// toByteArray(x, false) throws.
			try {
				ASN1InputStream is = new ASN1InputStream(derData);
				ASN1Sequence instance = ASN1Sequence.getInstance(is.readObject());
				tst = new org.bouncycastle.tsp.TimeStampToken(ContentInfo.getInstance(instance));
			} catch (IOException | TSPException ex) {
				// If the fallback also fails, the error reported and rethrown is the first parse
				// failure, not the fallback's.
				logger.error(e.getMessage(), e);
				throw new CapiException(e.getMessage(), CapiException.ENV_FATAL);
			}
		}
		if (tst == null)
			throw new CapiException("TimeStamp token not present in response", CapiException.ENV_FATAL);
		try {
			// The signer certificate is found by matching the token's SID. The full certificate
			// list is filled only when that certificate is embedded, so lstCert stays empty for
			// tokens that omit it.
			LinkedList<X509CertificateHolder> certHolders = new LinkedList<X509CertificateHolder>(
					tst.toCMSSignedData().getCertificates().getMatches(tst.getSID()));
			if (!certHolders.isEmpty()) {
				tsaCert = new Certificate(certHolders.get(0).getEncoded());
				Collection<X509CertificateHolder> certs = tst.toCMSSignedData().getCertificates()
						.getMatches(null);
				for (X509CertificateHolder cholder : certs)
					lstCert.add(new Certificate(cholder.getEncoded()));
				
			}
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException(ex.getMessage(), CapiException.ENV_FATAL);
		}
		// The eIDAS flag is looked for only when the TSTInfo has both an accuracy field and
		// extensions; otherwise it stays false.
		if (tst.getTimeStampInfo().getAccuracy() != null) {
			if (tst.getTimeStampInfo().getExtensions() != null) {
				DERSequence exts = (DERSequence) tst.getTimeStampInfo().getExtensions().toASN1Primitive();
				for (int i = 0; i < exts.size(); i++) {

					DERSequence ext = (DERSequence) exts.getObjectAt(i).toASN1Primitive();
					ASN1ObjectIdentifier o = (ASN1ObjectIdentifier) ext.getObjectAt(0);
					// qcStatements extension
					if (o.getId().equals("1.3.6.1.5.5.7.1.3")) {

						try {
							// The extension value is an OCTET STRING wrapping a QCStatements
							// SEQUENCE. Only the statement OID of the first QCStatement is
							// compared.
							byte[] value = ((DEROctetString) (((DERSequence) exts.getObjectAt(i).toASN1Primitive())
									.getObjectAt(1))).getOctets();
							DLSequence seq = (DLSequence) ASN1Primitive.fromByteArray(value);
							ASN1ObjectIdentifier oLevel = (ASN1ObjectIdentifier) ((DLSequence) (seq.getObjectAt(0)))
									.getObjectAt(0).toASN1Primitive();
							if (oLevel.equals(ID_ETSI_TSTS)) {
								eidasCompliance = true;
								// Ends the constructor early; nothing follows the loop, so no
								// later step is skipped.
								return;
							}
						} catch (IOException e) {}
					}
				}
			}
		}

	}

	/**
	 * Gets the timestamp in YYYYMMDDhhmmssZ format.
	 * 
	 * @return a <code>String</code> representing the timestamp
	 */
	public String getTimeStamp() {
		// getTime() yields yyyyMMddHHmmss followed by optional fractional seconds and a zone
		// suffix. The substring keeps the 14 digits, so precision is whole seconds, and "Z" is
		// appended because genTime is UTC.
		ASN1GeneralizedTime gtime = new ASN1GeneralizedTime(tst.getTimeStampInfo().getGenTime());
		return gtime.getTime().substring(0, 14) + "Z";
	}

	/**
	 * Gets the ID of the policy on which the timestamp has been emitted.
	 * 
	 * @return a <code>String</code> with the OID of the TimeStamp policy
	 */
	public String getPolicyId() {
		return tst.getTimeStampInfo().getPolicy().getId();
	}

	/**
	 * Gets the Unique Serial Number of the TimeStamp.
	 * 
	 * @return the TimeStamp unique number
	 */
	public BigInteger getSerialNumber() {
		return tst.getTimeStampInfo().getSerialNumber();
	}

	/**
	 * Gets the name of the TSA that has released the TimeStamp.
	 * 
	 * @return the TSA General Name
	 */
	public String getTSAName() {
		if (tst.getTimeStampInfo().getTsa() == null)
			return null;
		return tst.getTimeStampInfo().getTsa().getName().toString();
	}

	public BigInteger getNonce() {
		return tst.getTimeStampInfo().getNonce();
	}

	public Accuracy getAccuracy() throws ApiGeneralException {
		return tst.getTimeStampInfo().getAccuracy();
	}

	public int getStatus() {
		// 0 is returned when the object was built from a bare token. That is the same value as the
		// "granted" PKIStatus, so callers cannot tell the two cases apart from this value.
		return tsr != null ? tsr.getStatus() : 0;
	}

	/**
	 * Encodes the TimeStamp response.
	 * 
	 * @param base64 true to return the encoding in base64
	 * @return the encoded TimeStamp response
	 * @throws CapiException
	 * @throws IOException
	 */
	public byte[] toByteArray(boolean base64) throws CapiException, IOException {
		return toByteArray(base64, false);
	}

	/**
	 * Encodes the TimeStamp token or the TimeStamp response.
	 * 
	 * @param base64 true to return the encoding in base64
	 * @param asTST true to encode the TimeStamp token, false to encode the TimeStamp response
	 * @return the encoded structure
	 * @throws CapiException if the response is requested but not available
	 * @throws IOException
	 */
	public byte[] toByteArray(boolean base64, boolean asTST) throws CapiException, IOException {
		byte[] arrReturn = null;
		if (asTST)
			arrReturn = tst.getEncoded();
		else {
			// The response encoding exists only when the constructor parsed a full
			// TimeStampResponse.
			if (tsr == null)
				throw new CapiException("Crypto Exception: TSResp toByteArray from a TST", CapiException.ENV_FATAL);
			arrReturn = tsr.getEncoded();
		}
		if (base64)
			return Base64.encode(arrReturn);
		else
			return arrReturn;
	}

	/**
	 * @return the string description of the TimeStamp
	 */
	@Override
	public String toString() {
		return tst.toString();
	}

	/**
	 * @return the signers <code>Certificate</code>.
	 * @throws CapiException
	 */
	public Certificate getTSACert() throws CapiException {
		// The certificate store is searched again on every call. Unlike verifySignature(), this
		// returns null instead of throwing when the signer certificate is not embedded.
		try {
			LinkedList<X509CertificateHolder> certHolders = new LinkedList<X509CertificateHolder>(
					tst.toCMSSignedData().getCertificates().getMatches(tst.getSID()));
			if (certHolders.isEmpty())
				return null;
			else
				return new Certificate(certHolders.get(0).getEncoded());
		} catch (CapiException | IOException | StoreException e) {
			throw new CapiException(e.getMessage(), CapiException.ENV_FATAL);
		}
	}

	/**
	 * Gets all the certificates present in the TimeStamp
	 * 
	 * @return a <code>List</code> of <code>Certificate</code>
	 * @throws ApiGeneralException
	 */
	public List<Certificate> listCertificates() throws ApiGeneralException {
		// The internal list is returned as is, so changes made by the caller are visible in this
		// object.
		return lstCert;
	}

	/**
	 * Compares an input to the Hash present in the TimeStamp to check if they match
	 * 
	 * @param message       This <code>byte[]</code> can be the input to be timestamped or it's hash
	 * @param messageIsHash Has to be true if the first argument is the message hash, and false if it's the input
	 * @return a boolean returning true if the check is OK, <code>false</code> if not.
	 */
	public boolean compare(byte[] message, boolean messageIsHash) {
		logger.debug("compare...");
		try {
			if (messageIsHash) {
				// Raw byte comparison with no algorithm check: the caller must hash with the
				// token's message imprint algorithm (see getSignerDigestAlg()).
				return java.util.Arrays.equals(tst.getTimeStampInfo().getMessageImprintDigest(), message);
			} else {
				ByteArrayInputStream is = new ByteArrayInputStream(message);
				return compare(is);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Compare the digest in the TimeStamp with another generated from the specified inputStream
	 * 
	 * @param message the input stream for the digest calculation.
	 * @return true if the digest is the same, false otherwise.
	 */
	public boolean compare(InputStream message) {
		try {
			// compute local digest of the message
			byte[] rec_digest = DigestUtils.calculate(DigestAlgorithm.valueFromCadesId(tst.getTimeStampInfo().getMessageImprintAlgOID().getId()), message);

			// take ASN1 digest
			byte[] digest = tst.getTimeStampInfo().getMessageImprintDigest();
			logger.debug("[verify]digest: " + new String(Hex.encode(digest)));
			logger.debug("[verify]recalc. digest: " + new String(Hex.encode(rec_digest)));
			return org.bouncycastle.util.Arrays.areEqual(digest, rec_digest);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * verify Timestamp Certificate signature using the TSA's public key.
	 * 
	 * @return <code>true</code> if the signature is valid, false otherwise.
	 * @throws CapiException
	 */
	public boolean verifySignature() throws CapiException {
		// Signature checks need the signer certificate embedded in the token; it is never fetched
		// from elsewhere.
		if (tsaCert == null) {
			throw new CapiException("TSA certificate not present.", CapiException.ENV_INVALID_SIGNER);
		} else {
			try {
				logger.debug("tsaCert not null");
				
				SignerInformationVerifier ver = new JcaSimpleSignerInfoVerifierBuilder()
						.setProvider(ProvUtils.bcProvider)
						.build(new Certificate(tsaCert.getInternalCert()).getInternalCert());
				return tst.isSignatureValid(ver);
			} catch (OperatorCreationException | TSPException e) {
				logger.error(e.getMessage(), e);
				throw new CapiException("Crypto Exception verifying SignerInfo signature: " + e.getMessage(), CapiException.ENV_INVALID_SIGNER);
			}
		}
	}
	
	/**
	 * Method to get hashed message
	 * 
	 * @return byte array with the hash of message
	 */
	public byte[] getHashedMessage() {
		return tst.getTimeStampInfo().getMessageImprintDigest();
	}

	/**
	 * get the signer digest algorithm in human-readable format - currently only SHA1 and SHA256
	 * 
	 * @return a <code>string</code> having the value of the hash algorithm
	 */
	public String getSignerDigestAlg() {
		// Only SHA-1 and SHA-256 get a name; any other algorithm is returned as its dotted OID.
		if (DigestAlgorithm.SHA1.getId().equals(tst.getTimeStampInfo().getMessageImprintAlgOID().getId()))
			return "SHA1";
		else if (DigestAlgorithm.SHA256.getId().equals(tst.getTimeStampInfo().getMessageImprintAlgOID().getId()))
			return "SHA256";
		else
			return tst.getTimeStampInfo().getMessageImprintAlgOID().getId();
	}

	/**
	 * checks if the signing certificate reference attribute is present as a signed attribute in the timestamp signer info
	 * 
	 * @return a <code>true</code> if the attribute is present, <code>false</code> otherwise
	 * @throws CapiException
	 */
	public boolean hasSigningCertificate() throws CapiException {
		if (tsaCert == null) {
			throw new CapiException("TSA certificate not present.", CapiException.ENV_INVALID_SIGNER);
		} else {
			return hasSigningCertificate(tsaCert.getInternalCert());
		}
	}

	private boolean hasSigningCertificate(X509Certificate c) throws CapiException {
		AttributeTable signedAttTable = tst.getSignedAttributes();
		Attribute attr = null;

		if (signedAttTable == null) {
			logger.debug("No signed attribute table found.");
			return false;
		}

		// Only the first attribute value and its first ESSCertID are checked against c. A failed
		// check throws with code 3010 instead of returning false.
		attr = signedAttTable.get(PKCSObjectIdentifiers.id_aa_signingCertificate);
		if (attr != null) {
			SigningCertificate certHash;
			ESSCertID cid = null;
			try {
				logger.debug("Found signing certificate attribute V1");
				certHash = SigningCertificate.getInstance(attr.getAttrValues().getObjectAt(0));
				cid = ESSCertID.getInstance(certHash.getCerts()[0]);
				logger.debug("Validating the first ESSCertID ...");
				DerParserUtils.validateESSCertID(cid, c);
			} catch (CapiException e) {
				throw new CapiException("Cannot parse ESSCertID", CapiException.INVALID_SIGNATURE, e);
			}
			logger.debug("ESSCertID V1 successfully validated.");
			return true;
		} else {
			logger.debug("No signing certificate attribute found.");
			return false;
		}
	}

	/**
	 * checks if the signing certificate reference attribute V2 is present as a signed attribute in the timestamp signer info
	 * 
	 * @return a <code>true</code> if the attribute is present, <code>false</code> otherwise
	 * @throws CapiException
	 */
	public boolean hasSigningCertificateV2() throws CapiException {
		if (tsaCert == null) {
			throw new CapiException("TSA certificate not present.", CapiException.ENV_INVALID_SIGNER);
		} else {
			// Presence is inferred from a non-null hash algorithm. A present attribute that does
			// not match the certificate throws rather than returning false.
			return getSigningCertificateV2HashAlg(tsaCert.getInternalCert()) != null;
		}
	}

	/**
	 * returns the hash algorithm used in the signing certificate reference attribute V2
	 * 
	 * @return a <code>String</code> with the hash algorithm, <code>null</code> if no such attribute is present
	 * @throws CapiException
	 */
	public String getSigningCertificateV2HashAlg() throws CapiException {
		if (tsaCert == null) {
			throw new CapiException("TSA certificate not present.", CapiException.ENV_INVALID_SIGNER);
		} else {
			return getSigningCertificateV2HashAlg(tsaCert.getInternalCert());
		}
	}

	private String getSigningCertificateV2HashAlg(X509Certificate c) throws CapiException {
		AttributeTable signedAttTable = tst.getSignedAttributes();
		Attribute attr = null;
		if (signedAttTable == null) {
			logger.debug("No signed attribute table found.");
			return null;
		}
		attr = signedAttTable.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
		if (attr != null) {

			logger.debug("Found signing certificate attribute V2.");
			ASN1Sequence seq = (ASN1Sequence) attr.getAttrValues().getObjectAt(0);
			SigningCertificateV2 certHash;
			ESSCertIDv2[] certIDarray = null;
			ESSCertIDv2 certID = null;

			certHash = SigningCertificateV2.getInstance(seq);
			try {
				certIDarray = certHash.getCerts();
				// An empty certs array raises an exception here and is handled by the manual parse
				// below, which then rejects it with code 3010.
				certID = certIDarray[0];
			} catch (Exception e) {
				logger.debug("Cannot instantiate ESSCertIDv2: Exception " + e.getMessage() + ". Retrying...");
				// retry manually:
				ASN1Sequence certIDseq = ASN1Sequence.getInstance(seq.getObjectAt(0));
				if (certIDseq.size() > 0) {
					ASN1Sequence ESSv2 = ASN1Sequence.getInstance(certIDseq.getObjectAt(0));
					if (ESSv2.size() == 1) {
						logger.debug("ESSCertIDv2 contains only SHA256 Hash");
						byte[] certHash2 = ASN1OctetString.getInstance(ESSv2.getObjectAt(0).toASN1Primitive()).getOctets();
						certID = new ESSCertIDv2(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), certHash2);
					} else
						certID = ESSCertIDv2.getInstance(ESSv2);
				} else
					throw new CapiException("Cannot parse ESSCertIDv2", CapiException.INVALID_SIGNATURE);
			}
			if (certID != null) {
				logger.debug("Validating the first ESSCertID ...");
				DerParserUtils.validateESSCertID(certID, c);
				logger.debug("ESSCertID V2 successfully validated.");
				// Returns the dotted OID; for example, SHA-256 yields 2.16.840.1.101.3.4.2.1.
				return certID.getHashAlgorithm().getAlgorithm().getId();
			} else
				throw new CapiException("Cannot parse ESSCertIDv2", CapiException.INVALID_SIGNATURE);
		} else {
			logger.debug("No signing certificate attribute V2 found.");
			return null;
		}
	}
	
	/**
	 * Returns the timestamp time in Java Date format
	 * 
	 * @return the TimeStamp time, <code>null</code> in case of Parsing Exception
	 */
	public Date getDate() {

		try {
			String time = this.getTimeStamp();
			TimeZone tz = TimeZone.getTimeZone("GMT");
			// The pattern covers only the 14 digits; the trailing "Z" is left unparsed. GMT is set
			// explicitly because the digits are UTC.
			SimpleDateFormat tstDF = new SimpleDateFormat("yyyyMMddHHmmss");
			tstDF.setTimeZone(tz);

			return tstDF.parse(time.trim());
		} catch (Exception e) {
			// Any parsing failure is reported as null instead of an exception.
			return null;
		}
	}
	
	/**
	 * Returns true if the Timestamp has the EIDAS ETSI Extension
	 * 
	 * @return true if the Timestamp is EIDAS extended
	 */
	public boolean isEIDASCompliance() {
		// Set only by the constructor's qcStatements scan.
		return eidasCompliance;
	}
	
	public String getSignerEncryptionAlg()
	{
		SignerId sid = tst.getSID();
		SignerInformationStore signers = tst.toCMSSignedData().getSignerInfos();
		// Looks up the SignerInfo whose SID matches the token's and returns its signature
		// algorithm OID as a string.
		SignerInformation verifyingSignerInfo = signers.get(sid);
		return verifyingSignerInfo.getEncryptionAlgOID();
	}

	/**
	 * Exposes the underlying Bouncy Castle token for operations this class does not wrap.
	 */
	public org.bouncycastle.tsp.TimeStampToken getInternalTst() {
		return tst;
	}
}
