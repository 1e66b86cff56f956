package it.sellatec.ellips.capi.pkcs7;

import zalmeno.dts.Client;
import zalmeno.dts.DTSClient;
import zalmeno.dts.TimeStampToken;
import zalmeno.dts.util.IllegalParamException;

import it.sellatec.ellips.capi.cms.CadesSignedDataProxy;
import it.sellatec.ellips.capi.core.Base64OutputStream;
import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.net.HTTP_URLConnection;
import it.sellatec.ellips.capi.pkcs7.RFC5652.VerificationResult;
import it.sellatec.ellips.capi.provider.Token;
import it.sellatec.ellips.util.TmpFileUtils;
import it.sellatec.vol.utils.Constants;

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
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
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
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.Streams;
import org.slf4j.Logger;

/**
 * Create a Pkcs7 signed envelope.
 * This class can be used to start creating a signed envelope,
 * or to parse a received signed envelope.
 */
public class StreamSignedEnvelope {
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	/** Implicit mode signed envelope*/
	public static final int IMPLICIT = 1;
	/** Explicit mode signed envelope*/
	public static final int EXPLICIT = 2;

	public static final String SHA1 = SignedEnvelope.SHA1;

	public static final String SHA256 = SignedEnvelope.SHA256;

	/**
	 * Constructs a SignedEnvelope object from an encoded stream.
	 * The envelope shall be in implicit form,
	 * where the content is included in the envelope structure.
	 * @param der_encoded the signed envelope
	 * @param save_internal_doc the stream used to save the extracted content (may be null)
	 */
	public StreamSignedEnvelope(InputStream der_encoded, OutputStream save_internal_doc)
		throws CapiException
	{
		// Both streams are closed in the finally block, whether parsing succeeds or not. The
		// caller hands over ownership.
		try {
			if (der_encoded == null)
				throw new CapiException("Null data", 1001);
			mode = IMPLICIT;
			/* verify mode */
			checkRange("mode", mode, IMPLICIT, IMPLICIT);
			instanceDigest();
			// Parsing must come before setCertificatesAndSigners, because the streaming parser
			// yields signer infos only once the content has been read through.
			parseImplicit(der_encoded, save_internal_doc);
			setCertificatesAndSigners();
			logger.debug("getting signers DN OK");
			// ST_PARSED lets getEncoded run and further signers be added.
			status = ST_PARSED;
		}
		catch (CapiException ex) {
			throw ex;
		}
		finally {
			try { der_encoded.close(); } catch (Exception ex) {};
			try { if (save_internal_doc != null) save_internal_doc.close(); } catch (Exception ex) {};
		}
	}
	/**
	 * Constructs a SignedEnvelope object from an encoded stream.
	 * The envelope shall be in explicit form,
	 * where the content is detached from it.
	 * @param der_encoded the signed envelope
	 * @param original_doc the original content (for detached signature)
	 */
	public StreamSignedEnvelope(InputStream der_encoded, InputStream original_doc)
		throws CapiException
	{
		try {
			if (der_encoded == null)
				throw new CapiException("Null data", 1001);
			if (original_doc == null)
				throw new CapiException("Null data", 1001);
			mode = EXPLICIT;
			/* verify mode */
			checkRange("mode", mode, EXPLICIT, EXPLICIT);
			instanceDigest();
			parseExplicit(der_encoded, original_doc);
			setCertificatesAndSigners();
			logger.debug("decode > Getting signers DN OK");
			status = ST_PARSED;
		}
		catch (Exception ex) {
			// Every failure, including a CapiException raised while parsing, reaches the caller as
			// code 50050.
			logger.error(ex.getMessage(), ex);
			throw new CapiException("Exception " + ex.getMessage(), 50050);
		}
		finally {
			try { der_encoded.close(); } catch (Exception ex) {};
			try { original_doc.close(); } catch (Exception ex) {};
		}
	}
	/**
	 * Checks if some DER encoded content data is a Pkcs7 SignedData
	 * @param derEncoded a stream of data
	 * @return <code>true</code> if the data corresponds to a SignedData content, <code>false</code> otherwise
	 */
	public static boolean isDERSignedData(InputStream derEncoded) {
		// Only the outer SEQUENCE header and its first field are read. The rest of the structure
		// is not checked.
		ASN1SequenceParser asn1seq = null;
		try {
			logger.debug("[isSignedData] Checking if content is a DER Signed Data ...");
			ASN1StreamParser in;
			in = new ASN1StreamParser(derEncoded, Integer.MAX_VALUE);
			asn1seq = (ASN1SequenceParser)in.readObject();
			Object obj = asn1seq.readObject();
			if ((obj == null) || ! (obj instanceof ASN1ObjectIdentifier))
				throw new CapiException("Invalid ContentInfo", 50040);
			ASN1ObjectIdentifier contentType = (ASN1ObjectIdentifier) obj;
			// Dotted OID strings contain only digits and dots, so the case-insensitive comparison
			// amounts to equality.
			if (contentType.getId().compareToIgnoreCase(CMSObjectIdentifiers.signedData.getId()) != 0)
				throw new CapiException(contentType.getId() + "  is not SignedData OID", 50040);
			logger.debug("[isSignedData] Found SignedData OID Content Type.");
			return true;
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} catch (CapiException e) {
			logger.error(e.getMessage(), e);
		} finally {
			// The stream is always closed, so it cannot be reused after the check.
			try { derEncoded.close(); } catch (IOException ex) {}
		}
		return false;
	}

	/**
	 * Checks if some PEM encoded content data is a Pkcs7 SignedData.
	 *
	 * @param pemEncoded a stream of data
	 * @return <code>true</code> if the data corresponds to a SignedData content, <code>false</code> otherwise
	 */
	public static boolean isPEMSignedData(InputStream pemEncoded) {
		ByteArrayInputStream bIn = null;
		BufferedReader bufReader = null; 
		FileInputStream fis = null; 
		try {
			// Only the first 256 bytes are examined. The stream is closed afterwards in every
			// case.
			byte[] buf = new byte[256]; // read the first 256 bytes
			pemEncoded.read(buf, 0, 256); 
			String tmp = new String(buf); 
			bIn = new ByteArrayInputStream(buf); 
			bufReader = new BufferedReader(new InputStreamReader(bIn));
			// PEM header: skip the first line
			if (tmp.startsWith("-----BEGIN PKCS7-----"))
				bufReader.readLine();
			// After the optional header this is the first base64 line. If it is 40 characters or
			// shorter, the method returns false.
			String line = bufReader.readLine();
			if ((line != null) && (line.length() > 40)) {
				// Only a leading part of the line is decoded. The outer header and the contentType
				// OID sit at the start, which is all isDERSignedData reads.
				byte[] data = Base64.decode(line.substring(0, 40));
				return isDERSignedData(new ByteArrayInputStream(data));
			}
		}

		catch (FileNotFoundException fnf) {
			logger.error(fnf.getMessage(), fnf);
		}

		catch (IOException ioe) {
			logger.error(ioe.getMessage(), ioe);
		}

		finally{
			try {pemEncoded.close();} catch (IOException e) {}
			try {if (bIn != null)bIn.close();} catch (IOException e1) {}
			try {if (bufReader != null) bufReader.close();} catch (IOException e2) {}
		}
		return false;
	}
	/**
	 * Rebuilds certsVector and the three parallel signer lists from the current parser. The lists
	 * are replaced, not appended to. Index i in each list refers to the i-th signer in getSigners
	 * order.
	 */
	private void setCertificatesAndSigners()
		throws CapiException
	{
		logger.debug("getting certificates...");
		Store certsStore = null;
		try {
			certsStore = pkcs7SignedData.getCertificates();
		}
		catch (CMSException e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("CMSException", 50050);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("Exception " + e.getMessage(), 50050);
		}
		try {
			if (certsStore == null) {
				logger.debug("no certificates found!");
			}
			// certsVector is replaced, so certificates added through addCertificate that are not
			// in the envelope's store are dropped here.
			X509Certificate[] certsArray = Certificate.getX509CertificatesFromStore(certsStore);
			certsVector = new Vector<X509Certificate>(Arrays.asList(certsArray));
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("StoreException", 50050);
		}

		logger.debug(certsVector.size() + " certificates found");
		logger.debug("getting signers DN...");
		try {
			SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
			Collection<CapiSignerInformation> signerColl = new ArrayList<CapiSignerInformation>();
			CMSTypedData typedData;
			// In explicit mode the signers get no content. The parser already digested the
			// detached content while draining.
			if (mode == EXPLICIT) {
				typedData = new CMSAbsentContent();
			}
			else {
				byte[] data = null;
				try {
					data = IOUtils.toByteArray(pkcs7SignedData.getSignedContent().getContentStream());
				} catch (IOException ioe) {
					logger.error(ioe.getMessage(), ioe);
				}
				typedData = new CMSProcessableByteArray(data);
			}
			for (SignerInformation information : sig_infos.getSigners()) {
				signerColl.add(new CapiSignerInformation(information, typedData));
			}
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);
			logger.debug("signerInformVector size = " + signerInformVector.size());
			signerDnVector = new Vector<String>();
			signerCertVector = new Vector<Certificate>();
			signerVerifyVector = new Vector<VerifyInfo>();
			// verifySigners fills the DN, certificate and verification lists in signer order.
			SignedEnvelope.verifySigners(certsStore, signerInformVector, signerDnVector, signerCertVector, signerVerifyVector, getSignedDataProxy());
		}
		catch (CMSException e) {
			logger.error(e.getMessage(), e);
			throw new CapiException(e.getMessage(), 50050);
		}
	}

/**
 * Check if the Signer has a RFC5652 SingedAttr present as DER encoded
 * @param signerInfoIndex number of the signer to check (must be <code>>= 0 && < signers.length</code>)
 * @throws CapiException if the data are not signed or the signer index is invalid
 * @return <code>true</code> or <code>false</code>
 */
public boolean hasRFC5652_SignedAttrDER(int signerInfoIndex)
	throws CapiException
{
	if (pkcs7SignedData == null)
		throw new CapiException("Data must be signed before", 50001);
	// Here the index is checked only against signerVerifyVector.
	if ((signerInfoIndex < 0) || (signerInfoIndex >= signerVerifyVector.size()))
		throw new CapiException("Wrong signer index", 50010);
	VerifyInfo vi = signerVerifyVector.get(signerInfoIndex);
	return vi.hasRFC5652_SignedAttrDER();
}

	/**
	 * List the signers of the Pkcs7 signed envelope
	 * @return array of strings containing the signer names
	 */
	public String[] listSigners()
	{
		String[] res = new String[signerDnVector.size()];
		for (int i = 0; i < res.length; i++)
			res[i] = signerDnVector.get(i);
		return res;
	}

	/**
	 * List the certificates included in the Pkcs7 signed envelope
	 * @return a list of Certificate objects
	 * @exception CapiException if an internal error occurs
	 */
	public List<Certificate> listCertificates()
		throws CapiException
	{
		try {
			List<Certificate> res = new LinkedList<Certificate>();
			for (int i = 0; i < certsVector.size(); i++) {
				X509Certificate cert = certsVector.get(i);
				Certificate capicert = new Certificate(cert);
				res.add(capicert);
			}
			return res;
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("Internal error", 50050);
		}
	}

	/**
	 * Verify a signed envelope
	 * @param signerInfoIndex number of the signer to verify (must be <code>>= 0 && < signers.length</code>)
	 * @return a Certificate object representing the signer certificate
	 * @exception CapiException if the data are not signed, the signer index is invalid,
	 * the signature is invalid or an internal error occours
	 */
	public Certificate verify(int signerInfoIndex)
		throws CapiException
	{
		if (pkcs7SignedData == null)
			throw new CapiException("Data must be signed before", 50001);
		// The three lists are parallel, and the index must be valid in each of them.
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerDnVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerCertVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerVerifyVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		// In the ST_CERT_ADDED state the envelope is first re-encoded with certsVector, which also
		// rebuilds the lists.
		if (status == ST_CERT_ADDED)
			setCerts();
		// An invalid signature is reported as code 3010, carrying the verification reason value.
		Boolean v = signerVerifyVector.get(signerInfoIndex).isValid();
		if (v)
			return signerCertVector.get(signerInfoIndex);
		else
			throw new CapiException("Invalid signature", 3010, signerVerifyVector.get(signerInfoIndex).getReason().value());
	}

	/**
	 * Gets the signer certificate
	 *
	 * @param signerInfoIndex number of the signer integer
	 * @return a Certificate object representing the signer certificate
	 * @exception CapiException if the data are not signed or the signer index is invalid
	 */
	public Certificate getSignerCertificate(int signerInfoIndex)
		throws CapiException
	{
		if (pkcs7SignedData == null)
			throw new CapiException("Data must be signed before", 50001);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerDnVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerCertVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerVerifyVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		return signerCertVector.get(signerInfoIndex);
	}

	/**
	 * Get the signature from the SignerInfo structure
	 * @param signerInfoIndex index of the Signer
	 * @return the signature
	 * @exception CapiException if the internal data are wrong
	 */
	public byte[] getSignature(int signerInfoIndex)
		throws CapiException
	{
		if (pkcs7SignedData == null)
			throw new CapiException("Null parameters", 1001);
		try {
			// Signer infos are re-read on each call. The index lines up with the parallel lists
			// because getSigners returns them in the same order setCertificatesAndSigners used.
			SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
			Collection signerColl = sig_infos.getSigners();
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);
			if ((signerInfoIndex < 0)
					|| (signerInfoIndex >= signerInformVector.size()))
				throw new CapiException("Wrong signer index", 50010);
			SignerInformation sigInfo = signerInformVector.elementAt(signerInfoIndex);
			return sigInfo.getSignature();
		}
		catch (CapiException ce) {
			logger.error(ce.getMessage(), ce);
			throw ce;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException("Cannot get signature value", 50023);
		}
	}

	/**
	 * Gets the hasSigningCertificateV2 value
	 * @param signerInfoIndex number of the signer
	 * @return <code>true</code> if the signer has id_aa_signingCertificateV2 signed attribute, <code>false</code> otherwise
	 * @exception CapiException if the data is not signed yet or if a null parameter is passed or if the signer index is invalid
	 */
	public boolean hasSigningCertificateV2(int signerInfoIndex)
		throws CapiException
	{
		if (pkcs7SignedData == null)
			throw new CapiException("Null parameters", 1001);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerDnVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerCertVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerVerifyVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		VerifyInfo vi = signerVerifyVector.get(signerInfoIndex);
		return vi.hasSigningCertificateV2();
	}

	/**
	 * Gets the hasSigningCertificate value
	 * @param signerInfoIndex number of the signer
	 * @return <code>true</code> if the signer has id_aa_signingCertificate signed attribute, <code>false</code> otherwise
	 * @exception CapiException if the data is not signed yet or if a null parameter is passed or if the signer index is invalid
	 */
	public boolean hasSigningCertificate(int signerInfoIndex)
		throws CapiException
	{
		if (pkcs7SignedData == null)
			throw new CapiException("Null parameters", 1001);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerDnVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerCertVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerVerifyVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		VerifyInfo vi = signerVerifyVector.get(signerInfoIndex);
		return vi.hasSigningCertificate();
	}

	/**
	 * Gets the hasNoSigner value
	 * @param signerInfoIndex number of the signer
	 * @return <code>true</code> if the signer has no signed attributes, <code>false</code> otherwise
	 * @exception CapiException if the data is not signed yet or if a null parameter is passed or if the signer index is invalid
	 */
	public boolean hasNoSignerAttribute(int signerInfoIndex)
		throws CapiException
	{
		if (pkcs7SignedData == null)
			throw new CapiException("Null parameters", 1001);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerDnVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerCertVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerVerifyVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		// Once the index checks pass, any lookup failure yields false instead of an exception.
		boolean has = true;
		try {
			SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
			Collection<SignerInformation> signerColl = sig_infos.getSigners();
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);
			if ((signerInfoIndex < 0) || (signerInfoIndex >= signerInformVector.size()))
				throw new CapiException("Wrong signer index", 50010);
			SignerInformation sigInfo = signerInformVector.elementAt(signerInfoIndex);
			has = SignedEnvelope.hasNoSignedAttribute(sigInfo);
		}
		catch (CapiException ce) {
			logger.error(ce.getMessage(), ce);
			return false;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return false;
		}
		return has;
	}

	/**
	 * Gets the signature invalidity reason value
	 * @param signerInfoIndex number of the signer
	 * @return the reason of signature invalidity
	 * @exception CapiException if the data is not signed yet or if a null parameter is passed or if the signer index is invalid
	 */
	public int getSignatureInvalidityReason(int signerInfoIndex)
		throws CapiException
	{
		if (pkcs7SignedData == null)
			throw new CapiException("Null parameters", 1001);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerDnVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerCertVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerVerifyVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		return signerVerifyVector.get(signerInfoIndex).getReason().value();
	}

	/**
	 * Gets the signature verification result
	 * @param signerInfoIndex number of the signer
	 * @return the verification result of the signature
	 * @exception CapiException if the data is not signed yet or if a null parameter is passed or if the signer index is invalid
	 */
	public VerificationResult getSignatureVerificationResult(int signerInfoIndex)
		throws CapiException
	{
		if (pkcs7SignedData == null)
			throw new CapiException("Null parameters", 1001);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerDnVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerCertVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerVerifyVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		return signerVerifyVector.get(signerInfoIndex).getVerificationResult();
	}

	/**
	 * Gets the id_aa_signingCertificateV2 digest hash algorithm
	 * @param signerInfoIndex number of the signer
	 * @return hash algorithm OID string
	 * @exception CapiException if the data is not signed yet or if a null parameter is passed or if the signer index is invalid
	 */
	public String getSigningCertificateV2HashAlg(int signerInfoIndex)
		throws CapiException
	{
		if (pkcs7SignedData == null)
			throw new CapiException("Null parameters", 1001);
		/* the asn.1 id id-aa-signingCertificateV2 is not present, return */
		if (! hasSigningCertificateV2(signerInfoIndex))
			return null;
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerDnVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerCertVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerVerifyVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		Certificate signerCert = signerCertVector.get(signerInfoIndex);
		// Any failure from here on yields null instead of an exception, as does an absent
		// signingCertificateV2.
		try {
			SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
			Collection signerColl = sig_infos.getSigners();
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);
			if ((signerInfoIndex < 0) || (signerInfoIndex >= signerInformVector.size()))
				throw new CapiException("Wrong signer index", 50010);
			SignerInformation sigInfo = signerInformVector.elementAt(signerInfoIndex);
			X509Certificate X509Cert = signerCert.getInternalCert();
			return SignedEnvelope.getSigningCertificateV2HashAlg(sigInfo, X509Cert);
		}
		catch (CapiException ce) {
			logger.error(ce.getMessage(), ce);
			return null;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * Get signer digest algorithm in 'SHA-1' or 'SHA-256' format or by digest OID for other algorithms
	 * @param signerInfoIndex index of the Signer
	 * @return the digest algorithm
	 * @exception CapiException if the internal data are wrong
	 */
	public String getSignerDigestAlg(int signerInfoIndex)
		throws CapiException
	{
		if (pkcs7SignedData == null)
			throw new CapiException("Null parameters", 1001);
		try {
			SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
			Collection signerColl = sig_infos.getSigners();
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);
			if ((signerInfoIndex < 0) || (signerInfoIndex >= signerInformVector.size()))
				throw new CapiException("Wrong signer index", 50010);
			SignerInformation sigInfo = signerInformVector.elementAt(signerInfoIndex);
			logger.debug("[getSignerDigestAlg] " + sigInfo.getDigestAlgOID());
			// SHA256 and SHA1 are compared against the signer's digest algorithm OID. Matches map
			// to the Constants names, and other OIDs are returned unchanged.
			if (sigInfo.getDigestAlgOID().equalsIgnoreCase(SHA256))
				return Constants.SHA256;
			if (sigInfo.getDigestAlgOID().equalsIgnoreCase(SHA1))
				return Constants.SHA1;
			return sigInfo.getDigestAlgOID();
		}
		catch (CapiException ce) {
			logger.error(ce.getMessage(), ce);
			throw ce;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException("Cannot get signer digest algorithm oid " + ex.getMessage(), 50023);
		}
	}

	/**
	 * Get signer digest algorithm in OID format
	 * @param signerInfoIndex index of the Signer
	 * @return the digest algorithm OID
	 * @exception CapiException if the internal data are wrong
	 */
	public String getSignerDigestAlgOid(int signerInfoIndex)
		throws CapiException
	{
		if (pkcs7SignedData == null)
			throw new CapiException("Null parameters", 1001);
		try {
			SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
			Collection signerColl = sig_infos.getSigners();
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);
			if ((signerInfoIndex < 0) || (signerInfoIndex >= signerInformVector.size()))
				throw new CapiException("Wrong signer index", 50010);
			SignerInformation sigInfo = signerInformVector.elementAt(signerInfoIndex);
			logger.debug("[getSignerDigestAlg] " + sigInfo.getDigestAlgOID());
			return sigInfo.getDigestAlgOID();
		}
		catch (CapiException ce) {
			logger.error(ce.getMessage(), ce);
			throw ce;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException("Cannot get signer digest algorithm oid " + ex.getMessage(), 50023);
		}
	}

	/**
	 * Get signer encryption algorithm in 'RSA' format or by OID for other algorithms
	 * @param signerInfoIndex index of the Signer
	 * @return the encryption algorithm
	 * @exception CapiException if the internal data are wrong
	 */
	public String getSignerEncryptionAlg(int signerInfoIndex)
		throws CapiException
	{
		if (pkcs7SignedData == null)
			throw new CapiException("Null parameters", 1001);
		try {
			SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
			Collection signerColl = sig_infos.getSigners();
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);
			if ((signerInfoIndex < 0) || (signerInfoIndex >= signerInformVector.size()))
				throw new CapiException("Wrong signer index", 50010);
			SignerInformation sigInfo = signerInformVector.elementAt(signerInfoIndex);
			// Only RSA is mapped to a name. Any other algorithm comes back as its OID.
			if (sigInfo.getEncryptionAlgOID().equalsIgnoreCase(CMSSignedDataGenerator.ENCRYPTION_RSA)) {
				logger.debug("[getEncryptionAlgOID] is ENCRYPTION_RSA");
				return "RSA";
			}
			logger.debug("[getEncryptionAlgOID] " + sigInfo.getEncryptionAlgOID());
			return sigInfo.getEncryptionAlgOID();
		}
		catch (CapiException ce) {
			logger.error(ce.getMessage(), ce);
			throw ce;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException("Cannot get signer encryption algorithm oid " + ex.getMessage(), 50023);
		}
	}

	/**
	 * Get signingTime formatted in the default time zone, or null if signingTime attribute is not present
	 * @param signerInfoIndex index of the Signer
	 * @param format the date format to be used
	 * @return signing time as string in the indicated format
	 * @exception CapiException if the internal data are wrong
	 */
	public String getSigningTime(int signerInfoIndex, String format)
		throws CapiException
	{
		// The default time zone is read again on every call.
		return getSigningTime(signerInfoIndex, format, TimeZone.getDefault().getID());
	}

	/**
	 * Get signingTime formatted in the given time zone, or null if signingTime attribute is not present
	 * @param signerInfoIndex index of the Signer
	 * @param format the date format to be used
	 * @param timeZone the time zone
	 * @return signing time as string in the indicated format
	 * @exception CapiException if the internal data are wrong
	 */
	public String getSigningTime(int signerInfoIndex, String format, String timeZone)
		throws CapiException
	{
		if (pkcs7SignedData == null)
			throw new CapiException("Null parameters", 1001);
		try {
			SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
			Collection signerColl = sig_infos.getSigners();
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);
			if ((signerInfoIndex < 0) || (signerInfoIndex >= signerInformVector.size()))
				throw new CapiException("Wrong signer index", 50010);
			SignerInformation sigInfo = signerInformVector.elementAt(signerInfoIndex);
			Date signTime = getSignatureTime(sigInfo);
			// If the signingTime attribute is absent, null is returned rather than an exception.
			if (signTime == null)
				return null;
			return Util.formatDate(signTime, format, timeZone);
		}
		catch (CapiException ce) {
			logger.error(ce.getMessage(), ce);
			throw ce;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException("Wrong signingTime format", 50023);
		}
	}

	/**
	 * Get message digest from the messageDigest signed attribute of the SignerInfo
	 * @param signerInfoIndex index of the Signer
	 * @return the message digest octets, or null if the attribute is not present
	 * @exception CapiException if the internal data are wrong
	 */
	public byte[] getMessageDigest(int signerInfoIndex)
		throws CapiException
	{
		if (pkcs7SignedData == null)
			throw new CapiException("Null parameters", 1001);
		try {
			SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
			Collection signerColl = sig_infos.getSigners();
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);
			if ((signerInfoIndex < 0) || (signerInfoIndex >= signerInformVector.size()))
				throw new CapiException("Wrong signer index", 50010);
			SignerInformation sigInfo = signerInformVector.elementAt(signerInfoIndex);
			return getMessageDigest(sigInfo);
		}
		catch (CapiException ce) {
			logger.error(ce.getMessage(), ce);
			throw ce;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException("Wrong signingTime format", 50023);
		}
	}

	private byte[] getMessageDigest(SignerInformation signer) {
		AttributeTable atab = signer.getSignedAttributes();
		byte[] result = null;
		if (atab != null) {
			Attribute attr = atab.get(CMSAttributes.messageDigest);
			if (attr != null) {
				// Only the first attribute value is used. A value that is not an octet string
				// makes the public caller report 50023.
				ASN1OctetString t = (ASN1OctetString)(attr.getAttrValues().getObjectAt(0).toASN1Primitive());
				result = t.getOctets();
			}
		}
		return result;
	}

	private boolean isPreviousSigner(SignerInformation si) throws CMSException {
		if (pkcs7SignedData == null)
			return false;
		for (Object o : pkcs7SignedData.getSignerInfos().getSigners())
			if (Arrays.equals(((SignerInformation) o).getSignature(), si.getSignature()))
				return true;
		return false;
	}

	private Date getSignatureTime(SignerInformation signer) {
		AttributeTable atab = signer.getSignedAttributes();
		Date result = null;
		if (atab != null) {
			Attribute attr = atab.get(CMSAttributes.signingTime);
			if (attr != null) {
				// Time.getInstance accepts both UTCTime and GeneralizedTime encodings.
				Time t = Time.getInstance(attr.getAttrValues().getObjectAt(0).toASN1Primitive());
				result = t.getDate();
			}
		}
		return result;
	}

	/**
	 * Constructs an empty <code>StreamSignedEnvelope</code> object. <br>
	 * This object cannot be serialized until after <code>addSigner</code> method ends.
	 * The envelope content can be encoded as implicit or explicit,
	 * depending upon the value of 'mode' parameter.
	 * @param mode 1 for 'implicit' content in envelope,
	 * 2 for 'explicit' (ie. detached signature)
	 * @see  #addSigner
	 * @see  #getEncoded
	 */
	public StreamSignedEnvelope(int mode)
		throws CapiException
	{
		/* verify mode */
		checkRange("mode", mode, IMPLICIT, EXPLICIT);
		this.mode = mode;
		status = ST_CREATE_NEW;
		// With a null parser, the query methods throw until the first signer is added.
		pkcs7SignedData = null;
		instanceDigest();
	}

	/**
	 * Both digesters come from the BouncyCastle provider, and either one missing gives 50050.
	 * SHA-256 must therefore be available even when signing with SHA-1.
	 */
	private void instanceDigest() throws CapiException {
		try {
			msgDigest = MessageDigest.getInstance(Constants.SHA1, ProvUtils.bcProvider);
		}
		catch (NoSuchAlgorithmException e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("SHA1 Digest Algorithm not available", 50050);
		}
		try {
			msgDigest256 = MessageDigest.getInstance(Constants.SHA256, ProvUtils.bcProvider);
		}
		catch (NoSuchAlgorithmException e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("SHA256 Digest Algorithm not available", 50050);
		}
	}

	/**
	 * Add certificate to the envelope. The certificate will be included. 
	 * @param certificate the certificate to include
	 */
	public void addCertificate(byte[] certificate)
		throws CapiException
	{
		if ((status != ST_CREATE_NEW) && (status != ST_CERT_ADDED) && (status != ST_SIGN_ADDED) && (status != ST_PARSED))
			throw new CapiException("Certificate cannot be set", 50040);
		X509Certificate cert = (new Certificate(certificate)).getInternalCert();
		/* verify if cert is already included in the vector */
		if (! certsVector.contains(cert))
			certsVector.add(cert);
	}

	/*
	 * Time Stamp data
	 */
	private String TSA = null;

	private String TSAhashAlgorithm = null;

	private String TSApolicy = null;

	private boolean TSAcertReq = true;

	/**
	 * A non-null TSAhttps sends the request over HTTPS. Otherwise HTTP_URLConnection is used, with
	 * the basic-auth fields.
	 */
	private HttpsClient TSAhttps = null;

	private String TSABasicAuthUser = null;

	private String TSABasicAuthPassword = null;

	/**
	 * Once set, TSAClient takes precedence in getTimeStamp over any TSA URL. The URL setters do
	 * not clear it.
	 */
	private DTSClient TSAClient = null;

	/**
	 * Set TSA parameters.
	 * @param TSAserver url of the time stamp server
	 * @param hashAlgorithm the hash algorithm used to create TimeStampToken 
	 * @param policy the policy to be included in the request
	 * @param certReq set to <code>true</code> to include TSA certificates into the TimeStampToken response
	 * @param https HttpsClient object representing the secure https connection with TSA server
	 * @throws CapiException if the algorithm is not recognized
	 */
	public void setSignatureTimeStampParams(String TSAserver, String hashAlgorithm, String policy, boolean certReq,
			HttpsClient https)
		throws CapiException
	{
		// A null hashAlgorithm is allowed in this overload. Names are matched case-insensitively
		// against SHA-1, SHA-256 and MD5.
		if ((hashAlgorithm != null)
				&& (hashAlgorithm.compareToIgnoreCase("SHA-1") != 0)
				&& (hashAlgorithm.compareToIgnoreCase("SHA-256") != 0)
				&& (hashAlgorithm.compareToIgnoreCase("MD5") != 0)
				)
			throw new CapiException("Invalid hash Algorithm", 1002);
		TSA = TSAserver;
		TSAhashAlgorithm = hashAlgorithm;
		TSApolicy = policy;
		TSAcertReq = certReq;
		TSAhttps = https;
		logger.debug("[setSignatureTimeStampParams] done.");
	}

	/**
	 * Set TSA parameters. The connection to the TSA has no SSL
	 * @param TSAserver url of the time stamp server
	 * @param hashAlgorithm the hash algorithm used to create TimeStampToken 
	 * @param policy the policy to be included in the request
	 * @param certReq set to <code>true</code> to include TSA certificates into the TimeStampToken response
	 * @param basicAuthUser if not <code>null</code> authentication user for TSA with basic authentication
	 * @param basicAuthPassword if not <code>null</code> autentication password for TSA with basic authentication
	 * @throws CapiException if the algorithm is not recognized
	 */
	public void setSignatureTimeStampParams(String TSAserver, String hashAlgorithm, String policy, boolean certReq,
			String basicAuthUser, String basicAuthPassword)
		throws CapiException
	{
		if ((TSAserver == null) || (hashAlgorithm == null))
			throw new CapiException("Null data", 1001);
		if ((hashAlgorithm.compareToIgnoreCase("SHA-1") != 0)
				&& (hashAlgorithm.compareToIgnoreCase("SHA-256") != 0)
				&& (hashAlgorithm.compareToIgnoreCase("MD5") != 0)
				)
			throw new CapiException("Invalid hash Algorithm", 1002);
		TSA = TSAserver;
		TSAhashAlgorithm = hashAlgorithm;
		TSApolicy = policy;
		TSAcertReq = certReq;
		TSABasicAuthUser = basicAuthUser;
		TSABasicAuthPassword = basicAuthPassword;
		// Clearing TSAhttps makes a previously configured HTTPS client stop being used.
		TSAhttps = null;
		logger.debug("[setSignatureTimeStampParams] done.");
	}

	/**
	 * Set TSA DTS client parameters.
	 * @param hashAlgorithm the hash algorithm used to create TimeStampToken 
	 * @param policy the policy to be included in the request
	 * @param certReq set to <code>true</code> to include TSA certificates into the TimeStampToken response
	 * @param client DTS server with provided credentials
	 * @throws CapiException if the client is null
	 */
	public void setSignatureTimeStampParams(String hashAlgorithm, String policy, boolean certReq, DTSClient client)
		throws CapiException
	{
		if (client == null)
			throw new CapiException("Null DTSClient", 1001);
		// hashAlgorithm is not validated in this overload.
		TSAhashAlgorithm = hashAlgorithm;
		TSApolicy = policy;
		TSAcertReq = certReq;
		TSAClient = client;
		// TSA is set only so the TSA != null check turns timestamping on. The value is never sent
		// anywhere, because TSAClient is used first.
		TSA = "TSCLIENT";
		logger.debug("[setSignatureTimeStampParams DTSClient] done.");
	}

	/**
	 * Adds a signer to the envelope. This token will be used to sign data. <br>
	 * @param alias the alias of the signing certificate
	 * @param withSigningTime ignored
	 * @param message the data to be signed (Implicit envelope is produced)
	 * @param der_stream the OutputStream where to store the DER encoding of the Pkcs7 signature
	 * @see #getEncoded
	 */
	public void addSigner(String alias, boolean withSigningTime, InputStream message, OutputStream der_stream)
		throws CapiException
	{
		// withSigningTime is ignored. A null date means the current time when includeSigningTime
		// is on.
		addSigner(alias, null, message, der_stream);
	}

	private byte[] getTimeStamp(byte[] message)
		throws CapiException
	{
		// A fresh 64-bit random nonce is used for every request.
		BigInteger nonce = new BigInteger(64, Util.secureRandom);
		ByteArrayInputStream TSReq = null;
		String tsr = null;
		try {
			// The DTS client path returns the token bytes directly, with no HTTP request.
			if (TSAClient != null)
				return TSAClient.timeStamp(TSApolicy, TSAhashAlgorithm, message, nonce, TSAcertReq).toByteArray(false, true);
			Client cli = new Client();
			tsr = cli.getRequest(TSApolicy, TSAhashAlgorithm, message, false, nonce, TSAcertReq);
			logger.debug("[getTimeStamp] generated TSReq");
			// Decoding
			TSReq = new ByteArrayInputStream(Util.base64DecodeStr(tsr));
		}
		catch (IllegalParamException ex) {
			logger.debug("[getTimeStamp] Error generating TSReq: " + ex.getMessage(), ex);
			throw new CapiException("Error generating TSReq", 50040);
		}
		catch (CapiException c) {
			logger.error("[getTimeStamp] Error generating TSReq: " + c.getMessage(), c);
			throw c;
		}
		catch (IOException e) {
			logger.debug("[getTimeStamp] Error sending TSReq: " + e.getMessage(), e);
			if (e.getMessage() != null)
				throw new CapiException("Error sending TSReq: " + e.getMessage(), 50040);
			else
				throw new CapiException("Error sending TSReq", 50040);

		}
		byte[] signatureTS = null;
		logger.debug("[getTimeStamp] trying send TSA Request ...");
		try {
			// HTTPS posts the decoded request stream. Plain HTTP decodes the base64 request again
			// and passes the optional credentials.
			if (TSAhttps != null)
				signatureTS = TSAhttps.doPost(TSA, "application/timestamp-query", TSReq, null);
			else {
				HTTP_URLConnection u = new HTTP_URLConnection();

				signatureTS = u.doPost(TSA, "application/timestamp-query", Util.base64DecodeStr(tsr), TSABasicAuthUser, TSABasicAuthPassword);
			}
		}
		catch (CapiException c) {
			logger.error("[getTimeStamp] Error sending TSReq: " + c.getMessage(), c);
			throw c;
		}
		catch (Exception c) {
			logger.error("[getTimeStamp] Exception posting TSReq using HTTP_URLConnection: " + c.getMessage(), c);
			throw new CapiException("Exception posting TSReq using HTTP_URLConnection: " + c.getMessage(), 91007);
		}
		// A null or empty TSA response gives 50040.
		if ((signatureTS != null) && (signatureTS.length != 0)) {
			logger.debug("[getTimeStamp] received Time Stamp Token form TSA.");
		}
		else {
			throw new CapiException("Null response from TSA", 50040);
		}
		return signatureTS;
	}

	/**
	 * Adds a signer to the envelope. This token will be used to sign data. <br>
	 * @param alias the alias of the signing certificate
	 * @param date set the date to be included in the signinTime attribute 
	 * @param message the data to be signed (Implicit envelope is produced)
	 * @param der_stream the stream where to store the Pkcs7 signature (DER encoded)
	 * @see #getEncoded
	 */
	public void addSigner(String alias, Date date, InputStream message, OutputStream der_stream)
		throws CapiException
	{
		try {
			if (alias == null)
				throw new CapiException("Null data", 1001);
			if (message == null)
				throw new CapiException("Null data", 1001);
			// A signer can be added in any of the four defined states, so an envelope parsed from
			// a stream can be signed further.
			if ((status != ST_CREATE_NEW) && (status != ST_CERT_ADDED) && (status != ST_SIGN_ADDED) && (status != ST_PARSED))
				throw new CapiException("Signer cannot be added", 50040);
			// check if alias available 
			TokenSpi tk = ProvUtils.retrieveTokenByAlias(alias);
			addSigner(tk, alias, date, message, der_stream);
		}
		finally {
			// Both streams are closed even when signing fails. The caller hands over ownership.
			try { der_stream.close(); } catch (Exception ex) {};
			try { message.close(); } catch (Exception ex) {};
		}
	}

	/**
	 * Adds a signer to the envelope. This token will be used to sign data. <br>
	 * @param tk the token to use for signature generation
	 * @param alias the alias of the signing certificate
	 * @param date set the date to be included in the signinTime attribute 
	 * @param message the data to be signed (Implicit envelope is produced)
	 * @param der_stream the stream where to store the Pkcs7 signature (DER encoded)
	 * @see #getEncoded
	 */
	public void addSigner(TokenSpi tk, String alias, Date date, InputStream message, OutputStream der_stream)
		throws CapiException
	{
		FileInputStream bkMessage = null;
		try {
			X509Certificate cert = null;
			PrivateKey privKey = null;
			try {
				logger.debug("[addSigner] getting credential from token...");
				String base64Cert = tk.getCert(alias);
				// ISO8859_1 maps each char to exactly one byte, so the token string goes back to
				// bytes unchanged whether it holds PEM text or raw base64.
				byte[] c = base64Cert.getBytes("ISO8859_1");
				ByteArrayInputStream bais = new ByteArrayInputStream(c);
				CertificateFactory certificateFactory = CertificateFactory.getInstance(X509);
				try {
					// The first attempt parses the bytes as given. On failure, the catch block
					// wraps them in PEM header and footer and tries once more.
					cert = (X509Certificate) certificateFactory.generateCertificate(bais);
				}
				catch (CertificateException ce) {
					// retry with PEM header and footer
					String pemCert = stringHeader("CERTIFICATE") + base64Cert + stringFooter("CERTIFICATE");
					c = pemCert.getBytes("ISO8859_1");
					bais = new ByteArrayInputStream(c);
					certificateFactory = CertificateFactory.getInstance(X509);
					cert = (X509Certificate) certificateFactory.generateCertificate(bais);
					logger.debug("alias cert Subject: " + cert.getSubjectDN().getName());
				}
				logger.debug("...cert ok");
				privKey = tk.getPrivateKey(alias);
				logger.debug("[addSigner] getting credential from token ok");
			}
			catch (CapiException ex) {
				logger.error(ex.getMessage(), ex);
				throw ex;
			}
			catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				throw new CapiException("Internal error", 50050);
			}
			try {
				addSigner(cert, privKey, date, message);
				status = ST_SIGN_ADDED;
				// The content is re-read from the backed-up temp file, because message was already
				// consumed by the digest pass.
				bkMessage = new FileInputStream(fileContent);
				// finalize is true, so this call also resets status and deletes the temp copy once
				// the envelope is written.
				getEncoded(bkMessage, der_stream, false, true);
				logger.debug("Signer added.");
			}
			catch (CapiError e) {
				logger.error(e.getMessage(), e);
				throw e.getCapiException();
			}
			catch (CapiException ex) {
				logger.error(ex.getMessage(), ex);
				throw ex;
			}
			catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				throw new CapiException("Internal error", 50050);
			}
		}
		finally {
			// bkMessage is still null if signing failed. The resulting exception is swallowed.
			try { bkMessage.close(); } catch (Exception ex) {};
		}
	}

	/**
	 * Temp copy of the content last signed. It is replaced on every signing and deleted by a
	 * finalizing getEncoded and by close.
	 */
	private File fileContent = null;

	private void addSigner(X509Certificate x509Cert, PrivateKey privateKey, Date signTime, InputStream data)
		throws CapiException
	{
		CMSSignedDataGenerator pkcs7SignedDataGen = new CMSSignedDataGenerator();
		FileInputStream fis = null;
		ASN1EncodableVector hashTabAtt = new ASN1EncodableVector();
		Attribute attr = null;
		// The helper runs before any signer generator is built. It backs the content up to
		// fileContent, digests it and appends the messageDigest attribute that the signature will
		// cover. If it throws, pkcs7SignedData is left as it was.
		addSigner(pkcs7SignedDataGen, hashTabAtt, x509Cert, signTime, data);
		try {
			logger.debug("Pkcs7addSigner ...");
			String sigAlg = "SHA256WithRSAEncryption";
			// Only RSA signatures are produced. Any digest setting other than SHA256 falls back to
			// SHA1WithRSAEncryption, which pairs with the SHA-1 signingCertificate attribute the
			// helper adds in that case.
			if (msgDigestToBeUsed.compareToIgnoreCase(SHA256) != 0)
				sigAlg = "SHA1WithRSAEncryption";
			Certificate cert = new Certificate(x509Cert);
			ContentSigner contentSigner = null;
			if (cert.isRsVerified())
				contentSigner = new VerRsContentSignerBuilder(sigAlg).setProvider(ProvUtils.retrieveBestProviderForKey(privateKey)).build(privateKey);
			else
				contentSigner = new JcaContentSignerBuilder(sigAlg).setProvider(ProvUtils.retrieveBestProviderForKey(privateKey)).build(privateKey);
			DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().setProvider(ProvUtils.bcProvider).build();
			JcaSignerInfoGeneratorBuilder jtemp = new JcaSignerInfoGeneratorBuilder(dcp);
			// SimpleAttributeTableGenerator emits this table exactly as given, so contentType,
			// signingTime and messageDigest must all have been added by the helper. The generator
			// fills in nothing.
			JcaSignerInfoGeneratorBuilder j = jtemp.setSignedAttributeGenerator(new SimpleAttributeTableGenerator(new AttributeTable(hashTabAtt)));
			SignerInfoGenerator sigenerator = j.build(contentSigner, x509Cert);
			if (cert.isRsVerified())
				pkcs7SignedDataGen.addSignerInfoGenerator(new VerRsSignerInfoGenerator(sigenerator));
			else
				pkcs7SignedDataGen.addSignerInfoGenerator(sigenerator);
			logger.debug("Pkcs7 generating ...");
			// Content is absent and not encapsulated: the messageDigest attribute was computed
			// beforehand, so the generator never reads the content and the result is always a
			// detached structure.
			CMSSignedData signedData = pkcs7SignedDataGen.generate(new CMSAbsentContent(), false);

			SignerInformation currentSi = signedData.getSignerInfos().getSigners().iterator().next();
			for (Object o : signedData.getSignerInfos().getSigners())
				if (!isPreviousSigner((SignerInformation) o))
					currentSi = (SignerInformation) o;
			byte[] currentSignature = currentSi.getSignature();

			// Signature Time Stamp Token
			if (TSA != null) {
				logger.debug("Signature TimeStampToken adding..");
				SignerInformationStore sig_infos = signedData.getSignerInfos();
				Collection signerColl = sig_infos.getSigners();
				Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);
				// search the signerInfo having the same signature as the last added signature
				for (int i = 0; i < signerInformVector.size(); i++) {
					SignerInformation sigInfo = signerInformVector.elementAt(i);
					byte[] signature = sigInfo.getSignature();
					if ((signature != null) && (Arrays.equals(currentSignature, signature))) {
						logger.debug("Found same signature, Signature TimeStampToken adding..");
						// get the token
						byte[] ts = getTimeStamp(sigInfo.getSignature());
						TimeStampToken tsk = new TimeStampToken(ts);
						byte[] tstByteArray = tsk.toByteArray(false, true);
						attr = getTSUnsignedAttribute(tstByteArray);
						sigInfo = setSignatuteTS(attr, sigInfo);
						// replace the old signerInfo with timestamp attribute
						signerInformVector.set(i, sigInfo);
						break;
					}
				}
				CMSSignedData data1 = signedData;
				// replaceSigners returns a new structure with the updated signer infos. Changes to
				// unsigned attributes do not touch any signature value.
				signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signerInformVector));
			}

			logger.debug("new Pkcs7 parsing ...");
			fis = new FileInputStream(fileContent);
			dcp = new JcaDigestCalculatorProviderBuilder().setProvider(ProvUtils.bcProvider).build();
			// The parser is rebuilt over the detached encoding, with the content read back from
			// fileContent. From here on pkcs7SignedData always holds detached form, and getEncoded
			// alone decides whether the content is embedded when writing.
			pkcs7SignedData = new CMSSignedDataParser(dcp, new CMSTypedStream(new BufferedInputStream(fis)), signedData.getEncoded());
			// CMSSignedDataParser exposes signer infos only after the content stream has been
			// consumed, so drain must come before setCertificatesAndSigners reads them.
			pkcs7SignedData.getSignedContent().drain();
			setCertificatesAndSigners();
			logger.debug("Signer added.");
		}
		catch (CapiException ex) {
			logger.debug(ex.getMessage(), ex);
			throw ex;
		}
		catch (CMSException ex) {
			logger.debug(ex.getMessage(), ex);
			throw new CapiException(ex.getMessage(), 50040, ex);
		}
		catch (IOException ex) {
			logger.debug(ex.getMessage(), ex);
			throw new CapiException(ex.getMessage(), 50040, ex);
		}
		catch (OperatorCreationException ex) {
			logger.debug(ex.getMessage(), ex);
			throw new CapiException(ex.getMessage(), 50040, ex);
		}
		catch (CertificateEncodingException ex) {
			logger.debug(ex.getMessage(), ex);
			throw new CapiException(ex.getMessage(), 50040, ex);
		}
		catch (Error er) {
			logger.debug(er.getMessage(), er);
			throw new CapiException(er.getMessage(), 50040, er);
		}
		finally {
			try { data.close(); } catch (Exception ex) {};
			try { fis.close(); } catch (Exception ex) {};
		}
	}

	/**
	 * Checks the generator type, adds the signing-certificate and contentType attributes, and
	 * optionally signingTime. It carries over existing signers and certificates, backs up and
	 * digests the content, and finally adds messageDigest.
	 */
	private void addSigner(CMSSignedGenerator sd, ASN1EncodableVector hashTabAtt, X509Certificate x509Cert, Date signTime, InputStream data)
		throws CapiException
	{
		FileOutputStream dataBk = null;
		try {
			// Only the two CMS generator types are accepted, because the signer and certificate
			// calls below are cast to one of them.
			if (!(sd instanceof CMSSignedDataGenerator) && 
					!(sd instanceof CMSSignedDataStreamGenerator))
				throw new CapiException("CMSSignedData", 50040);
			if (x509Cert == null) {
				logger.debug("x509Cert is null");
				throw new CapiException("x509Cert is null", 50040);
			}
			logger.debug("Adding signer ...");
			MessageDigest selectedMessageDigest = msgDigest;
			Attribute attr = null;
			// Issuer and Serial Number formatted as ASN.1 primitive GeneralNames
			IssuerSerial issSerial = new IssuerSerial(new GeneralNames(new GeneralName(JcaX500NameUtil.getIssuer(x509Cert))), new ASN1Integer(x509Cert.getSerialNumber()));
			if (msgDigestToBeUsed.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA1) == 0) {
				logger.debug("using SHA1 digest ...");
				// This digester is shared by every signing on this object. Resetting discards any
				// input left over from an earlier pass that failed midway.
				msgDigest.reset();
				// The ESSCertID binds the signer certificate into the signed attributes through
				// the SHA-1 hash of its DER encoding plus issuer and serial number.
				ESSCertID essCertid = new ESSCertID(msgDigest.digest(x509Cert.getEncoded()), issSerial);
				attr = new Attribute(SignedData.id_aa_signingCertificate, new DERSet(new SigningCertificate(essCertid)));
				hashTabAtt.add(attr);
			}
			else if (msgDigestToBeUsed.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA256) == 0) {
				logger.debug("using SHA256 digest ...");
				selectedMessageDigest = msgDigest256;
				// Same reset rule as the SHA-1 branch. The certificate hash here is SHA-256 and is
				// carried in an ESSCertIDv2 with an explicit algorithm identifier.
				msgDigest256.reset();
				ESSCertIDv2 essCertidv2 = new ESSCertIDv2(new AlgorithmIdentifier(new ASN1ObjectIdentifier(CMSSignedDataGenerator.DIGEST_SHA256)),
						msgDigest256.digest(x509Cert.getEncoded()), issSerial);
				// only one certificate
				ESSCertIDv2[] essCertArray = new ESSCertIDv2[1];
				essCertArray[0] = essCertidv2;
				// id-aa-signingCertificateV2 -> 1.2.840.113549.1.9.16.2.47
				attr = new Attribute(SignedData.id_aa_signingCertificateV2, new DERSet(new SigningCertificateV2(essCertArray)));
				hashTabAtt.add(attr);
			}
			else
				throw new CapiException("Invalid digest algorithm", 1002);			

			// if the envelope already has signers, they are preserved
			if ((pkcs7SignedData != null) && (pkcs7SignedData.getSignerInfos().size() > 0)) {
				// Existing signer infos are copied unchanged into the generator. Their
				// certificates come from certsVector, which setCertificatesAndSigners last filled
				// from the envelope's own store.
				if (sd instanceof CMSSignedDataGenerator) 
					((CMSSignedDataGenerator)sd).addSigners(pkcs7SignedData.getSignerInfos());
				else 					
					((CMSSignedDataStreamGenerator)sd).addSigners(pkcs7SignedData.getSignerInfos());

				if (!certsVector.contains(x509Cert))
					certsVector.add(x509Cert);
				Store cStore = new JcaCertStore(certsVector);
				if (sd instanceof CMSSignedDataGenerator) 
					((CMSSignedDataGenerator)sd).addCertificates(cStore);
				else 
					((CMSSignedDataStreamGenerator)sd).addCertificates(cStore);
			}
			else {
				// For the first signer, the certificate store holds the certificates added so far
				// and that signer's certificate.
				Vector<X509Certificate> v = new Vector<X509Certificate>(certsVector);
				if (!v.contains(x509Cert))
					v.addElement(x509Cert);
				Store cStore = new JcaCertStore(v);
				if (sd instanceof CMSSignedDataGenerator) 
					((CMSSignedDataGenerator) sd).addCertificates(cStore);
				else 
					((CMSSignedDataStreamGenerator) sd).addCertificates(cStore);
			}
			// CMS requires a contentType attribute whenever signed attributes are present.
			attr = new Attribute(CMSAttributes.contentType, new DERSet(new ASN1ObjectIdentifier("1.2.840.113549.1.7.1")));
			hashTabAtt.add(attr);
			// When includeSigningTime is false, no signingTime attribute is written and the
			// signTime argument is ignored.
			if (includeSigningTime) {
				logger.debug("time is always true, including SigningTime!!");
				// A null signTime means the current time is recorded.
				if (signTime != null) {
					attr = new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signTime)));
					hashTabAtt.add(attr);
				}
				else {
					Date d = new Date();
					attr = new Attribute(CMSAttributes.signingTime, new DERSet(new Time(d)));
					hashTabAtt.add(attr);
				}
			}
			byte[] dataBytes = new byte[4096]; // 512 * 8
			logger.debug("backing up content and digesting...");
			int nread = 0;
			// fileContent is null on the first signing. The resulting exception is swallowed, and
			// a fresh temp file is created either way.
			try { if (fileContent.exists()) fileContent.delete(); } catch (Exception ex) {};
			fileContent = TmpFileUtils.createTempFile("dataToSign", null);
			dataBk = new FileOutputStream(fileContent);
			nread = data.read(dataBytes);
			// back up and digest the message
			while (nread > 0) {
				dataBk.write(dataBytes, 0, nread);
				// The content stream can be read only once, so the temp-file backup and the digest
				// are done in the same pass.
				selectedMessageDigest.update(dataBytes, 0, nread);
				nread = data.read(dataBytes);
			}
			// The file is closed before it is reopened for parsing. The field is nulled so the
			// finally block does not close it a second time.
			dataBk.close();
			dataBk = null;
			logger.debug("end of back up ...");
			byte[] mdbytes = selectedMessageDigest.digest();
			logger.debug("end of digest ...");
			//add the 'messageDigest' attribute
			attr = new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(mdbytes)));
			hashTabAtt.add(attr);
		}
		catch (CapiException ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		}
		catch (Exception x) {
			logger.error(x.getMessage(), x);
			throw new CapiException("Internal error. Previous signers lost", 50040);
		}
		finally {
			try { data.close(); } catch (Exception ex) {};
			if (dataBk != null) {
				try {
					dataBk.close(); 
				}
				catch (IOException ex) {
					logger.error(ex.getMessage(), ex);
				};
			}
		}
	}

	private static final String X509 = "X.509";

	private String stringHeader(String type)
		throws IOException
	{
		// The platform line separator is used between the PEM marker lines and the base64 body.
		return "-----BEGIN " + type + "-----" + System.getProperty("line.separator");
	}

	private String stringFooter(String type)
		throws IOException
	{
		return System.getProperty("line.separator") + "-----END " + type + "-----";
	}

	/**
	 * Adds a signer to the envelope. This token will be used to sign data. <br>
	 * @param tk the token to use for signature generation
	 * @param alias the alias of the signing certificate
	 * @param signingTime set the date to be included in the signinTime attribute 
	 * @param message the data to be signed
	 * @return keyaliases of all current signers (array of strings)
	 * @see #IMPLICIT
	 * @see #EXPLICIT
	 */
	public String[] addSigner(TokenSpi tk, String alias, Date signingTime, InputStream message)
		throws CapiException
	{
		X509Certificate cert = null;
		PrivateKey privKey = null;
		try {
			logger.debug("[addSigner] getting credential from token...");
			String base64Cert = tk.getCert(alias);
			byte[] c = base64Cert.getBytes("ISO8859_1");
			ByteArrayInputStream bais = new ByteArrayInputStream(c);
			CertificateFactory certificateFactory = CertificateFactory.getInstance(X509);
			try {
				// The certificate is tried in three forms, in this order: the string bytes as they
				// are, base64-decoded DER, and the string wrapped in PEM header and footer.
				cert = (X509Certificate) certificateFactory.generateCertificate(bais);
				// Some certificate factories return null instead of throwing. Null is turned into
				// an exception so the next fallback runs.
				if (cert == null) {
					logger.debug("Probably this is an IMB JRE, cert is null, retry as base64");
					throw new CertificateException("IBM problem");
				}
			}
			catch (CertificateException ce) {
				// Second attempt: treat the string as bare base64 and parse the decoded DER.
				byte[] derCer = Util.base64Decode(c);
				try {
					cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(derCer));
					logger.debug("certificate factory is " + certificateFactory.getClass().getName());
					if (cert == null) {
						logger.debug("cert is null");
						throw new CertificateException("Null certificate");
					}
				}
				catch (CertificateException ce2) {
					// retry with PEM header and footer
					String pemCert = stringHeader("CERTIFICATE") + base64Cert + stringFooter("CERTIFICATE");
					c = pemCert.getBytes("ISO8859_1");
					bais = new ByteArrayInputStream(c);
					certificateFactory = CertificateFactory.getInstance(X509);
					cert = (X509Certificate) certificateFactory.generateCertificate(bais);
					if (cert == null) {
						logger.debug("Cannot instantiate Certificate");
						throw new CapiException("Certificate format unknown or not implemented", 30002);
					}
					logger.debug("alias cert Subject: " + cert.getSubjectDN().getName());
				}
			}
			logger.debug("...cert ok");
			privKey = tk.getPrivateKey(alias);
			logger.debug("[addSigner] getting credential from token ok");
		}
		catch (CapiException ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		}
		catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException("Internal error", 50050);
		}
		catch (CertificateException ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException("Internal error", 50050);
		}
		try {
			// No envelope is written here. The caller must call getEncoded afterwards with the
			// same content.
			addSigner(cert, privKey, signingTime, message);
			logger.debug("Signer added.");
			// status advances only after the signer was added successfully.
			status = ST_SIGN_ADDED;
		}
		catch (CapiError e) {
			logger.error(e.getMessage(), e);
			throw e.getCapiException();
		}
		catch (CapiException ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException("Internal error", 50050);
		}
		return listSigners();
	}

	/**
	 * Adds a signer to the envelope. This token will be used to sign data. <br>
	 * @param alias the alias of the signing certificate
	 * @param signingTime set the date to be included in the signinTime attribute 
	 * @param message the data to be signed
	 * @return keyaliases of all current signers (array of strings)
	 * @see #IMPLICIT
	 * @see #EXPLICIT
	 */
	public String[] addSigner(String alias, Date signingTime, InputStream message)
		throws CapiException
	{
		try {
			if (alias == null)
				throw new CapiException("Null data", 1001);
			if (message == null)
				throw new CapiException("Null data", 1001);
			if ((status != ST_CREATE_NEW) && (status != ST_CERT_ADDED) && (status != ST_SIGN_ADDED) && (status != ST_PARSED))
				throw new CapiException("Signer cannot be added", 50040);
			// check if alias available 
			TokenSpi tk = ProvUtils.retrieveTokenByAlias(alias);
			addSigner(tk, alias, signingTime, message);
		}
		finally {
			try { message.close(); } catch (Exception ex) {};
		}
		return listSigners();
	}

	/**
	 * Set the digest algorithm that will be used to create signature
	 * @param digestAlg the digest algorithm (CMSSignedDataGenerator.DIGEST_SHA1 or CMSSignedDataGenerator.DIGEST_SHA256)
	 */
	public void setDigestAlg(String digestAlg)
		throws CapiException
	{
		logger.debug("Setting digest algorithm ...");
		if (digestAlg == null)
			throw new CapiException("Null data", 1001);
		// Only the two digest OIDs are accepted. The choice applies from the next signer on.
		if (digestAlg.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA1) == 0) {
			logger.debug("set SHA1 digest");
			msgDigestToBeUsed = CMSSignedDataGenerator.DIGEST_SHA1;
		}
		else if (digestAlg.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA256) == 0) {
			logger.debug("set SHA256 digest ");
			msgDigestToBeUsed = CMSSignedDataGenerator.DIGEST_SHA256;
		}
		else
			throw new CapiException("Invalid digest algorithm", 1002);
	}

	/**
	 * Include signingTime (default = true)
	 * @param include if true the signer information has a signingTime attribute
	 */
	public void includeSigningTime(boolean include) {
		// The flag takes effect at the next addSigner call.
		logger.debug("includeSigningTime called ... omit is " + include);
		includeSigningTime = include;
	}

	/**
	 * Call of the underlying BouncyCastle implementation toString method
	 * @return see BouncyCastle API
	 */
	@Override
	public String toString() {
		try {
			switch (status) {
			case ST_CREATE_NEW:
				return "Envelope not signed yet";
			// In this state the envelope is rebuilt, and the method then falls through to return
			// the class name.
			case ST_CERT_ADDED: {
				if (pkcs7SignedData == null)
					return "Envelope not signed yet";
				setCerts();
				break;
			}
			case ST_SIGN_ADDED:
			case ST_PARSED: {
				return pkcs7SignedData.toString();
			}
			}
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return super.getClass().getName();
	}

	/**
	 * Null until a signer is added or an envelope is parsed. After any signing it holds detached
	 * form over fileContent.
	 */
	private CMSSignedDataParser pkcs7SignedData = null;

	private MessageDigest msgDigest = null;

	private MessageDigest msgDigest256 = null;

	/**
	 * Compared case-insensitively against the DIGEST_SHA1 and DIGEST_SHA256 OIDs. Any other value
	 * makes signing fail with 1002.
	 */
	private String msgDigestToBeUsed = SignedEnvelope.SHA256;

	/**
	 * signerDnVector, signerCertVector and signerVerifyVector are parallel lists in getSigners
	 * order.
	 */
	private List<String> signerDnVector = new LinkedList<String>();

	private List<Certificate> signerCertVector = new LinkedList<Certificate>();

	private List<VerifyInfo> signerVerifyVector = new LinkedList<VerifyInfo>();

	/**
	 * Protected so the merge constructors and CounterSignedEnvelope can read and share it.
	 */
	protected List<X509Certificate> certsVector = new LinkedList<X509Certificate>();

	private int status = -1;

	/**
	 * Numeric order matters: getEncoded accepts only states at or above ST_SIGN_ADDED.
	 */
	private static final int ST_CREATE_NEW = 0;

	private static final int ST_CERT_ADDED = 1;

	private static final int ST_SIGN_ADDED = 2;

	private static final int ST_PARSED = 3;

	private int mode = IMPLICIT;

	/**
	 * Read only by the addSigner helper. The applet path always writes signingTime.
	 */
	private boolean includeSigningTime = true;

	private void setCerts()
		throws CapiException
	{
		logger.debug("setting certificates ...");
		// This is a no-op when there are no certificates to add.
		if (certsVector.size() <= 0)
			return;
		CMSSignedDataGenerator pkcs7SignedDataGen = null;
		try {
			pkcs7SignedDataGen = new CMSSignedDataGenerator();
			if (pkcs7SignedData == null)
				throw new CapiException("Error parsing envelope: no signers", 50022);
			if (pkcs7SignedData.getSignerInfos().size() > 0)
				pkcs7SignedDataGen.addSigners(pkcs7SignedData.getSignerInfos());
			Store cStore = new JcaCertStore(certsVector);
			pkcs7SignedDataGen.addCertificates(cStore);
			// Existing signers are re-emitted detached with the full certsVector. The parser is
			// rebuilt from bytes alone, with no content.
			CMSSignedData signedData = pkcs7SignedDataGen.generate(new CMSAbsentContent(), false);
			DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().setProvider(ProvUtils.bcProvider).build();
			pkcs7SignedData = new CMSSignedDataParser(dcp, signedData.getEncoded());
			setCertificatesAndSigners();
		}
		catch (CertificateEncodingException x) {
			logger.error(x.getMessage(), x);
			throw new CapiException("Error setting certificates", 50040);
		}
		catch (CMSException x) {
			logger.error(x.getMessage(), x);
			throw new CapiException("Error setting certificates", 50040);
		}
		catch (IOException x) {
			logger.error(x.getMessage(), x);
			throw new CapiException("Error setting certificates", 50040);
		}
		catch (OperatorCreationException x) {
			logger.error(x.getMessage(), x);
			throw new CapiException("Error setting certificates", 50040);
		}
	}

	/**
	 * Extracts content of Pkcs7 signed envelope
	 * @param der_encoded an envelope in implicit mode
	 * @param osdoc where to save (copy) content
	 * @exception CapiException if the envelope is detached (explicit mode) or an internal error occours
	 */
	public static void getPKCS7Content(InputStream der_encoded, OutputStream osdoc)
		throws CapiException
	{
		// Neither stream is closed here. The caller keeps ownership.
		if ((der_encoded == null) || (osdoc == null))
			throw new CapiException("Null parameters", 1001);
		try {
			DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().setProvider(ProvUtils.bcProvider).build();
			CMSSignedDataParser p = new CMSSignedDataParser(dcp, der_encoded);
			CMSTypedStream cmsTypedS = p.getSignedContent();
			if (cmsTypedS == null)
				throw new CapiException("Envelope is detached", 50000);
			InputStream is = cmsTypedS.getContentStream();
			if (is == null)
				throw new CapiException("Envelope is detached", 50000);
			// Detached envelopes are rejected above with 50000 before any bytes are copied.
			Streams.pipeAll(is, osdoc);
		}
		catch (CapiException e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
		catch (CMSException e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("Envelope format unknown or not implemented", 50023);
		}
		catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("Error writing envelope content", 50025);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("Internal error", 50050);
		}
	}

	private void parseImplicit(InputStream der_encoded, OutputStream osdoc)
		throws CapiException
	{
		try {
			DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().setProvider(ProvUtils.bcProvider).build();
			pkcs7SignedData = new CMSSignedDataParser(dcp, der_encoded);
			logger.debug("parsed implicit signed data ok");

			CMSTypedStream cmsTypedS = pkcs7SignedData.getSignedContent();
			if (cmsTypedS == null) {
				logger.debug("no content found into envelope... is detached...");
				throw new CapiException("Envelope is detached", 50000);
			}
			InputStream is = cmsTypedS.getContentStream();
			if (is == null) {
				logger.debug("no content found into envelope... is detached...");
				throw new CapiException("Envelope is detached", 50000);
			}
			if (osdoc != null) {
				logger.debug("parsed implicit: copying data...");
				// The 8 KiB buffer meets pipeAll's rule that the size is a positive multiple of 8.
				pipeAll(is, osdoc, 8 * 1024);
			}
			else
			{
				// With no target stream the content is still drained, since the signer infos
				// follow it in the encoding and cannot be read until it is consumed.
				cmsTypedS.drain();
				logger.debug("parsed implicit: skipping data...");
			}
			logger.debug("parsed implicit: data ok");
		}
		catch (CapiException e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
		catch (CMSException e) {
			logger.error("Formato busta non valido {}", e.getMessage());
			throw new CapiException("Envelope format unknown or not implemented", 50023);
		}
		catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("Error writing envelope content", 50025);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("Internal error", 50050);
		}
	}

	private static boolean pipeAll(InputStream inStr, OutputStream outStr, int BufferSize)
		throws IOException
	{
		if ((inStr == null) || (outStr == null) || (BufferSize <= 0))
			return false;
		// If the size is not a positive multiple of 8, nothing is copied and false is returned.
		if ((BufferSize % 8) != 0)
			return false;//BufferSize must be modulo 8
		byte[] bs = new byte[BufferSize];
		int numRead;
		while ((numRead = inStr.read(bs, 0, bs.length)) >= 0) {
			outStr.write(bs, 0, numRead);
		}
		return true;
	}

	private void parseExplicit(InputStream der_encoded, InputStream data_is)
		throws CapiException
	{
		try {
			DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().setProvider(ProvUtils.bcProvider).build();
			pkcs7SignedData = new CMSSignedDataParser(dcp, new CMSTypedStream(data_is), der_encoded);
			// Draining pushes the detached content through the digest calculators, which is what
			// later signature verification compares against.
			pkcs7SignedData.getSignedContent().drain();
			logger.debug("parsed explicit signed data ok");
		}
		catch (CMSException e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("Envelope format unknown or not implemented", 50023, e);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("Internal error", 50050, e);
		}
	}

	//Internal value check
	private void checkRange(String param_name, int val, int fromval, int toval)
		throws CapiException
	{
		// Both bounds are inclusive: checkRange(x, 1, 1, 2) passes, and 3 fails.
		if ((val < fromval) || (val > toval))
			throw new CapiException("Parameter " + param_name
					+ " value ( " + val
					+ " ) is out of the range allowed ["
					+ fromval + " : "
					+ toval + "]", 1002);
	}

	/**
	 * Builds an implicit envelope merging the signers of two implicit envelopes.
	 * @param der_encoded the DER encoding of the first Pkcs7 envelope
	 * @param der_encoded1 the DER encoding of the second Pkcs7 envelope, whose content is used
	 * @param save_internal_doc where to store the new envelope 
	 * @param save_internal_doc1 where to store the content extracted from the first envelope
	 * @see  #StreamSignedEnvelope(int)
	 */
	public StreamSignedEnvelope(InputStream der_encoded, InputStream der_encoded1, OutputStream save_internal_doc, OutputStream save_internal_doc1)
		throws CapiException
	{
		// Delegating first sets mode, the digesters and the initial state. Null arguments are
		// checked only afterwards.
		this(IMPLICIT);
		if ((der_encoded == null) || (der_encoded1 == null) || (save_internal_doc == null) || (save_internal_doc1 == null))
			throw new CapiException("Null data", 1001);
		FileInputStream inData = null;
		StreamSignedEnvelope se1 = null;
		StreamSignedEnvelope se = null;
		File temp = null;
		try {

			temp = TmpFileUtils.createTempFile("doc", ".tmp");
			// The second envelope's content goes to a temp file. The FileOutputStream is closed by
			// that constructor's finally block.
			se1 = new StreamSignedEnvelope(der_encoded1, new FileOutputStream(temp));
			// The first envelope's content is written to save_internal_doc1.
			se = new StreamSignedEnvelope(der_encoded, save_internal_doc1);
			CMSSignedDataStreamGenerator pkcs7SignedDataGen = new CMSSignedDataStreamGenerator();
			OutputStream copyData = null;
			//Copy signers and certificates of both envelopes
			if (se1.pkcs7SignedData.getSignerInfos().size() > 0) {
				pkcs7SignedDataGen.addSigners(se1.pkcs7SignedData.getSignerInfos());
				Store cStore = se1.pkcs7SignedData.getCertificates();
				pkcs7SignedDataGen.addCertificates(cStore);
			}
			if (se.pkcs7SignedData.getSignerInfos().size() > 0) {
				pkcs7SignedDataGen.addSigners(se.pkcs7SignedData.getSignerInfos());
				Store cStore = se.pkcs7SignedData.getCertificates();
				pkcs7SignedDataGen.addCertificates(cStore);
			}
			// The merged certificate list skips duplicates by equals, and the DN list skips equal
			// strings.
			for (int i = 0; i < se1.certsVector.size(); i++) {
				if (!certsVector.contains(se1.certsVector.get(i)))
					certsVector.add(se1.certsVector.get(i));
			}
			for (int i = 0; i < se1.signerDnVector.size(); i++) {
				if (!signerDnVector.contains(se1.signerDnVector.get(i)))
					signerDnVector.add(se1.signerDnVector.get(i));
			}
			for (int i = 0; i < se.certsVector.size(); i++) {
				if (!certsVector.contains(se.certsVector.get(i)))
					certsVector.add(se.certsVector.get(i));
			}
			for (int i = 0; i < se.signerDnVector.size(); i++) {
				if (!signerDnVector.contains(se.signerDnVector.get(i)))
					signerDnVector.add(se.signerDnVector.get(i));
			}
			inData = new FileInputStream(temp);

			// mode is always IMPLICIT in this constructor, so the content is encapsulated.
			if (mode == EXPLICIT)
				copyData = pkcs7SignedDataGen.open(save_internal_doc, false);
			else
				copyData = pkcs7SignedDataGen.open(save_internal_doc, true);
			byte[] dataBytes = new byte[4096]; // 512 * 8
			int nread = inData.read(dataBytes);
			// The second envelope's content is encapsulated, and no signature is recomputed.
			while (nread > 0) {
				copyData.write(dataBytes, 0, nread); // encode the content
				nread = inData.read(dataBytes);
			}
			// Closing the generator stream writes the certificates and signer infos after the
			// content.
			copyData.close();
			logger.debug("Signer added and envelope saved.");
		}
		catch (IOException x) {
			logger.error(x.getMessage(), x);
			throw new CapiException("Error encoding signed envelope", 50022);
		}
		catch (CMSException x) {
			logger.error(x.getMessage(), x);
			throw new CapiException("Error encoding signed envelope", 50022);
		}
		finally {
			try { save_internal_doc.close(); } catch (Exception ex) {};
			try { save_internal_doc1.close(); } catch (Exception ex) {};
			try { der_encoded.close(); } catch (Exception ex) {};
			try { der_encoded1.close(); } catch (Exception ex) {};
			if (inData != null) {
				try { inData.close(); } catch (IOException ex) {};
			}
			if (temp != null)
				temp.delete();
			// close deletes each inner envelope's temp copy, if any.
			if (se1 != null)
				se1.close();
			if (se != null)
				se.close();
		}
	}

	/**
	 * Builds an explicit envelope merging the signers of two envelopes.
	 * @param der_encoded the DER encoding of the implicit Pkcs7 envelope
	 * @param der_encoded1 the DER encoding of the explicit Pkcs7 envelope
	 * @param save_internal_doc where to store the new envelope 
	 * @param save_internal_doc1 the original content of the explicit envelope
	 * @see  #StreamSignedEnvelope(int)
	 */
	public StreamSignedEnvelope(InputStream der_encoded, InputStream der_encoded1, OutputStream save_internal_doc, InputStream save_internal_doc1)
		throws CapiException
	{
		// Delegation fixes mode to EXPLICIT before the arguments are checked.
		this(EXPLICIT);
		if ((der_encoded == null) || (der_encoded1 == null) || (save_internal_doc == null) || (save_internal_doc1 == null))
			throw new CapiException("Null data", 1001);
		StreamSignedEnvelope se1 = null;
		StreamSignedEnvelope se = null;
		try {

			// The explicit envelope is parsed with save_internal_doc1 as its detached content.
			se1 = new StreamSignedEnvelope(der_encoded1, save_internal_doc1);
			FileOutputStream save_internal_null = null;
			// The implicit envelope's content is drained and discarded, since the output is
			// detached.
			se = new StreamSignedEnvelope(der_encoded, (OutputStream)null);
			CMSSignedDataGenerator pkcs7SignedDataGen = new CMSSignedDataGenerator();

			if (se1.pkcs7SignedData.getSignerInfos().size() > 0) {
				pkcs7SignedDataGen.addSigners(se1.pkcs7SignedData.getSignerInfos());
				Store cStore = se1.pkcs7SignedData.getCertificates();
				pkcs7SignedDataGen.addCertificates(cStore);
			}
			if (se.pkcs7SignedData.getSignerInfos().size() > 0) {
				pkcs7SignedDataGen.addSigners(se.pkcs7SignedData.getSignerInfos());
				Store cStore = se.pkcs7SignedData.getCertificates();
				pkcs7SignedDataGen.addCertificates(cStore);
			}
			for (int i = 0; i < se1.certsVector.size(); i++) {
				if (!certsVector.contains(se1.certsVector.get(i)))
					certsVector.add(se1.certsVector.get(i));
			}
			for (int i = 0; i < se1.signerDnVector.size(); i++) {
				if (!signerDnVector.contains(se1.signerDnVector.get(i)))
					signerDnVector.add(se1.signerDnVector.get(i));
			}
			for (int i = 0; i < se.certsVector.size(); i++) {
				if (!certsVector.contains(se.certsVector.get(i)))
					certsVector.add(se.certsVector.get(i));
			}
			for (int i = 0; i < se.signerDnVector.size(); i++) {
				if (!signerDnVector.contains(se.signerDnVector.get(i)))
					signerDnVector.add(se.signerDnVector.get(i));
			}
			CMSSignedData sd = pkcs7SignedDataGen.generate(new CMSAbsentContent(), false);
			byte[] env = sd.getEncoded();
			// The whole encoding is produced in memory and written in one call.
			save_internal_doc.write(env);
			logger.debug("Signer added and envelope saved.");
		}
		catch (IOException x) {
			logger.error(x.getMessage(), x);
			throw new CapiException("Error encoding signed envelope", 50022);
		}
		catch (CMSException x) {
			logger.error(x.getMessage(), x);
			throw new CapiException("Error encoding signed envelope", 50022);
		}
		finally {
			try { save_internal_doc.close(); } catch (IOException ex) {};
			try { save_internal_doc1.close(); } catch (IOException ex) {};
			try { der_encoded.close(); } catch (IOException ex) {};
			try { der_encoded1.close(); } catch (IOException ex) {};
			if (se1 != null)
				se1.close();
			if (se != null)
				se.close();
		}
	}

	/**
	 * Extract Counter signature(s) of the selected signer of the Pkcs7 signed envelope
	 * A <code>CounterSignedEnvelope</code> is returned containing the SignerInfos of the counter signatures.
	 * @param signerInfoIndex number of the signer (must be <code>>= 0 && < signers.length</code>)
	 * @return The envelope containing counter signature(s)
	 * @exception CapiException if the index of the signer is invalid 
	 * or an internal error occours
	 */
	public CounterSignedEnvelope getCounterSignature(int signerInfoIndex)
		throws CapiException
	{
		if (pkcs7SignedData == null)
			throw new CapiException("Data must be signed or parsed before", 50001);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerDnVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		SignerInformationStore sig_infos = null;
		Collection signerColl = null;
		try {
			sig_infos = pkcs7SignedData.getSignerInfos();
			signerColl = sig_infos.getSigners();
		}
		catch (CMSException e1) {
			logger.error(e1.getMessage(), e1);
			throw new CapiException("Internal error", 50050);
		}
		Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerInformVector.size()))
			throw new CapiException("Wrong signer index", 50010);
		try {
			SignerInformation sInfo = signerInformVector.elementAt(signerInfoIndex);
			SignerInformationStore csStore = sInfo.getCounterSignatures();
			CounterSignedEnvelope ret = new CounterSignedEnvelope();
			// The returned envelope shares this certsVector list by reference, so additions
			// through either object show up in both.
			ret.certsVector = certsVector;
			// The countersignature covers the signature value of the selected signer.
			ret.setData(sInfo.getSignature());
			ret.parseCounterSigners(csStore, signerInfoIndex);
			return ret;
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("Internal error", 50050);
		}
	}

	/**
	 * Adds the SignerInformation set of a CounterSignedEnvelope as new countersignature of a signer contained in the Pkcs7 signed envelope.
	 * The counter signature will be added to the signer identified by <code>signerInfoIndex</code>
	 * @param signerInfoIndex number of the signer to be counter signed (must be <code>>= 0 && < signers.length</code>)
	 * @param counterSig a CounterSignedEnvelope object containing (at least) a signer
	 * @param message non-encoded content of the Pkcs7 signed envelope (NOTE: this must be exactly the same passed to the addSigner method)
	 * @return keyaliases of all current signers (array of strings)
	 * @see #getCounterSignature(int)
	 * @see #getEncoded(InputStream, OutputStream)
	 * @exception CapiException if the data are not already signed, the signer index is invalid or an internal error occours
	 */
	public String[] setCounterSignature(int signerInfoIndex, CounterSignedEnvelope counterSig, InputStream message)
		throws CapiException
	{
		FileInputStream fis = null;
		FileOutputStream dataBk = null;
		if (pkcs7SignedData == null) {
			try { message.close(); } catch (IOException ex) {};
			throw new CapiException("Data must be signed or parsed before", 50001);
		}
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerDnVector.size())) {
			try { message.close(); } catch (IOException ex) {};
			throw new CapiException("Wrong signer index", 50010);
		}
		if (counterSig == null) {
			try { message.close(); } catch (IOException ex) {};
			throw new CapiException("CounterSignedEnvelope must be valid and signed", 1001);
		}
		SignerInformationStore sig_infos = null;
		Collection signerColl = null;
		try {
			sig_infos = pkcs7SignedData.getSignerInfos();
			signerColl = sig_infos.getSigners();
		}
		catch (CMSException e1) {
			try { message.close(); } catch (IOException ex) {};
			throw new CapiException("Data must be signed or parsed before", 50001);
		}
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerColl.size())) {
			try { message.close(); } catch (IOException ex) {};
			throw new CapiException("Wrong signer index", 50010);
		}
		try {
			CMSSignedDataGenerator pkcs7SignedDataGen = new CMSSignedDataGenerator();
			// getMatches(null) returns every certificate. The countersigners' certificates are
			// merged in, skipping any already present.
			Collection signedCertColl = pkcs7SignedData.getCertificates().getMatches(null);
			Collection countersignedCertColl = counterSig.pkcs7SignedData.getCertificates().getMatches(null);
			Vector<X509CertificateHolder> cscertVector = new Vector<X509CertificateHolder>(countersignedCertColl);
			for (int i = 0; i < cscertVector.size(); i++)
				if (!signedCertColl.contains(cscertVector.elementAt(i)))
					signedCertColl.add(cscertVector.elementAt(i));

			Store newStore = new JcaCertStore(signedCertColl);
			pkcs7SignedDataGen.addCertificates(newStore);
			SignerInformationStore cSigners = counterSig.getSignersInfos();
			logger.debug("adding " + cSigners.size() + " countersignatures to signer " + signerInfoIndex);
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);
			SignerInformation currSI = signerInformVector.get(signerInfoIndex);
			AttributeTable unsignedAttr = currSI.getUnsignedAttributes();
			if (unsignedAttr != null) {
				logger.debug("replacing CS attribute ... ");
				// The existing countersignature attribute is removed, so the new set replaces any
				// earlier countersignatures of this signer. Other unsigned attributes are kept.
				Hashtable ht = unsignedAttr.toHashtable();
				ht.remove(CMSAttributes.counterSignature);
				AttributeTable newUA = new AttributeTable(ht);
				SignerInformation tmpSI = SignerInformation.replaceUnsignedAttributes(currSI, newUA);
				currSI = tmpSI;
			}
			// The countersigner infos are added as a fresh countersignature attribute on the
			// selected signer.
			SignerInformation newSI = SignerInformation.addCounterSigners(currSI, cSigners);
			signerInformVector.set(signerInfoIndex, newSI);
			pkcs7SignedDataGen.addSigners(new SignerInformationStore(signerInformVector));

			CMSSignedData signedData = pkcs7SignedDataGen.generate(new CMSAbsentContent(), false);

			logger.debug("backing up content...");
			// The content is backed up so the detached parser can be rebuilt over it. It must be
			// the same content that was originally signed.
			try { if (fileContent.exists()) fileContent.delete(); } catch (Exception ex) {};
			fileContent = TmpFileUtils.createTempFile("dataToSign", null);
			dataBk = new FileOutputStream(fileContent);
			byte[] dataBytes = new byte[4096]; // 512 * 8
			int nread = message.read(dataBytes);
			while (nread > 0) {
				dataBk.write(dataBytes, 0, nread);
				nread = message.read(dataBytes);
			}
			dataBk.close();
			dataBk = null;
			logger.debug("end of back up ...");
			fis = new FileInputStream(fileContent);
			DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().setProvider(ProvUtils.bcProvider).build();
			// Rebuilt and drained, as after a signing, so the signer infos and the parallel lists
			// reflect the countersignature.
			pkcs7SignedData = new CMSSignedDataParser(dcp, new CMSTypedStream(new BufferedInputStream(fis)), signedData.getEncoded());
			pkcs7SignedData.getSignedContent().drain();
			setCertificatesAndSigners();
			return listSigners();
		}
		catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("CounterSignature internal error", 50050);
		}
		catch (CMSException e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("CounterSignature internal error", 50050);
		}
		catch (CertificateEncodingException e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("CounterSignature internal error", 50050);
		}
		catch (OperatorCreationException e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("CounterSignature internal error", 50050);
		}
		finally {
			try { if (fis != null) fis.close(); } catch (IOException ex) {};
			try { message.close(); } catch (IOException ex) {};
			if (dataBk != null) {
				try { dataBk.close(); } catch (IOException ex) {};
			}
		}
	}

	/**
	 * Adds the SignerInformation set of a CounterSignedEnvelope as new countersignature of a signer contained in the Pkcs7 signed envelope.
	 * The counter signature will be added to the signer identified by <code>signerInfoIndex</code>
	 * @param signerInfoIndex number of the signer to be counter signed (must be <code>>= 0 && < signers.length</code>)
	 * @param counterSig a CounterSignedEnvelope object containing (at least) a signer
	 * @param message non-encoded content of the Pkcs7 signed envelope (NOTE: this must be exactly the same passed to the addSigner method) 
	 * useful only in IMPLICIT mode
	 * @param envelope OutputStream where to write encoded data
	 * @see #getCounterSignature(int)
	 * @see #getEncoded(InputStream, OutputStream)
	 * @exception CapiException if the data are not already signed, the selected signer is invalid or an internal error occours
	 */
	public void setCounterSignature(int signerInfoIndex, CounterSignedEnvelope counterSig,
			InputStream message, OutputStream envelope)
		throws CapiException
	{
		if (pkcs7SignedData == null) {
			try { message.close(); } catch (IOException ex) {};
			throw new CapiException("Data must be signed or parsed before", 50001);
		}
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerDnVector.size())) {
			try { message.close(); } catch (IOException ex) {};
			throw new CapiException("Wrong signer index", 50010);
		}
		if (counterSig == null) {
			try { message.close(); } catch (IOException ex) {};
			throw new CapiException("CounterSignedEnvelope must be valid and signed", 1001);
		}
		SignerInformationStore sig_infos = null;
		Collection signerColl = null;
		try {
			sig_infos = pkcs7SignedData.getSignerInfos();
			signerColl = sig_infos.getSigners();
		}
		catch (CMSException e1) {
			try { message.close(); } catch (IOException ex) {};
			throw new CapiException("Data must be signed or parsed before", 50001);
		}
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerColl.size())) {
			try { message.close(); } catch (IOException ex) {};
			throw new CapiException("Wrong signer index", 50010);
		}
		try {
			// This overload writes the envelope straight to envelope and leaves pkcs7SignedData
			// unchanged.
			CMSSignedDataStreamGenerator pkcs7SignedDataGen = new CMSSignedDataStreamGenerator();
			Collection certColl = pkcs7SignedData.getCertificates().getMatches(null);
			List<X509Certificate> countercerts = counterSig.certsVector;
			for (int i = 0; i < countercerts.size(); i++)
				if (!certColl.contains(countercerts.get(i)))
					certColl.add(countercerts.get(i));
			Store cStore = new JcaCertStore(certColl);
			pkcs7SignedDataGen.addCertificates(cStore);
			SignerInformationStore cSigners = counterSig.getSignersInfos();
			logger.debug("adding " + cSigners.size() + " countersignatures to signer " + signerInfoIndex);
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);
			SignerInformation currSI = signerInformVector.get(signerInfoIndex);
			AttributeTable unsignedAttr = currSI.getUnsignedAttributes();
			if (unsignedAttr != null) {
				logger.debug("replacing CS attribute ... ");
				Hashtable ht = unsignedAttr.toHashtable();
				ht.remove(CMSAttributes.counterSignature);
				AttributeTable newUA = new AttributeTable(ht);
				SignerInformation tmpSI = SignerInformation.replaceUnsignedAttributes(currSI, newUA);
				currSI = tmpSI;
			}
			SignerInformation newSI = SignerInformation.addCounterSigners(currSI, cSigners);
			signerInformVector.set(signerInfoIndex, newSI);
			pkcs7SignedDataGen.addSigners(new SignerInformationStore(signerInformVector));
			logger.debug("saving Pkcs7 envelope ...");
			OutputStream copyData = null;
			byte[] dataBytes = new byte[4096]; // 512 * 8					
			// In EXPLICIT mode message is never read, but it is still closed.
			if (mode == IMPLICIT)
				copyData = pkcs7SignedDataGen.open(envelope, true);
			else
				copyData = pkcs7SignedDataGen.open(envelope, false);
			if (mode == IMPLICIT) {
				int nread = message.read(dataBytes);
				while (nread > 0) {
					copyData.write(dataBytes, 0, nread); // encode the content
					nread = message.read(dataBytes);
				}

			}
			copyData.close();
			logger.debug("Envelope saved.");
		}
		catch (IOException x) {
			logger.error(x.getMessage(), x);
			throw new CapiException("Error encoding CounterSigned envelope", 50040);
		}
		catch (CMSException x) {
			logger.error(x.getMessage(), x);
			throw new CapiException("Error encoding CounterSigned envelope", 50040);
		}
		catch (CertificateEncodingException x) {
			logger.error(x.getMessage(), x);
			throw new CapiException("Error encoding CounterSigned envelope", 50040);
		}
		finally {
			try { message.close(); } catch (Exception ex) {};
			try { envelope.close(); } catch (Exception ex) {};
			try {
				// status is reset and the temp copy deleted whether or not writing succeeded.
				status = ST_CREATE_NEW;
				if (fileContent.exists())
					fileContent.delete();
			}
			catch (Exception ex) {};
		}
	}

	/**
	 * Check if there is at least a counter signature in the selected signer.
	 * @param signerInfoIndex number of the signer (<code>>= 0 && < signers.length</code>)
	 * @return <code>true</code> if the selected signer has a counter signature
	 * @exception CapiException if envelope is not ready for verification process
	 */
	public boolean hasCounterSignature(int signerInfoIndex)
		throws CapiException
	{
		if (pkcs7SignedData == null)
			throw new CapiException("Data must be signed or parsed before", 50001);
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerDnVector.size()))
			throw new CapiException("Wrong signer index", 50010);

		Collection coll;
		try {
			coll = pkcs7SignedData.getSignerInfos().getSigners();
		}
		catch (CMSException e) {
			logger.error(e.getMessage(), e);
			throw new CapiException("CMSException getting signers", 50050);
		}
		Vector<SignerInformation> v = new Vector<SignerInformation>(coll);
		// Only signerDnVector bounds the index here. It is assumed to have the same length as the
		// parser's signer list.
		SignerInformation sInfo = v.elementAt(signerInfoIndex);
		SignerInformationStore sStore = sInfo.getCounterSignatures();
		if ((sStore != null) && (sStore.size() > 0))
			return true;
		else
			return false;
	}

	/**
	 * Gets the DER encoding of the signed object
	 * @param message plain content of the envelope (the same corresponding to the one passed to the addSigner method)
	 * @param der_stream the stream where to store the the DER encoded envelope
	 */
	public void getEncoded(InputStream message, OutputStream der_stream)
		throws CapiException
	{
		getEncoded(message, der_stream, false, true);
	}

	/**
	 * Gets the DER or Base64 encoding of the signed object, marking the envelope as complete
	 * @param message plain content of the envelope (the same corresponding to the one passed to the addSigner method)
	 * @param der_stream the stream where to store the encoded envelope
	 * @param b64 <code>true</code> to output only base64 data, <code>false</code> use DER
	 */
	public void getEncoded(InputStream message, OutputStream der_stream, boolean b64)
		throws CapiException
	{
		getEncoded(message, der_stream, b64, true);
	}

	/**
	 * Gets the DER or Base64 encoding of the signed object
	 * @param message plain content of the envelope (the same corresponding to the one passed to the addSigner method)
	 * @param der_stream the stream where to store the the DER encoded envelope
	 * @param b64 <code>true</code> to output only base64 data, <code>false</code> use DER
	 * @param finalize <code>true</code> to mark the envelope as complete and drop any further modification, <code>false</code> to allow additional signatures
	 */
	public void getEncoded(InputStream message, OutputStream der_stream, boolean b64, boolean finalize)
		throws CapiException
	{
		// The state constants are ordered so that only ST_SIGN_ADDED and ST_PARSED pass this
		// check.
		if (status < ST_SIGN_ADDED)
			throw new CapiException("Data must be signed before", 50001);
		logger.debug("saving envelope ...");
		CMSSignedDataStreamGenerator pkcs7SignedDataGen = null;

		Base64OutputStream stream = null;

		try {
			pkcs7SignedDataGen = new CMSSignedDataStreamGenerator();
			if ((pkcs7SignedData == null) || (pkcs7SignedData.getSignerInfos().size() <= 0))
				throw new CapiException("Error parsing envelope: no signers", 50022);
			// Signer infos and certificates are re-emitted as they are, and nothing is re-signed.
			// In IMPLICIT mode the message must be byte-identical to the signed content, or the
			// written envelope will not verify.
			pkcs7SignedDataGen.addSigners(pkcs7SignedData.getSignerInfos());
			pkcs7SignedDataGen.addCertificates(pkcs7SignedData.getCertificates());
		}
		catch (CMSException x) {
			logger.error(x.getMessage(), x);
			throw new CapiException("Error parsing signed envelope", 50040);
		}
		try {
			OutputStream copyData = null;
			if (b64)
				stream = new Base64OutputStream(der_stream, true);
			// IMPLICIT encapsulates the message in the output. EXPLICIT writes a detached envelope
			// and never reads message.
			if (mode == IMPLICIT)
				copyData = pkcs7SignedDataGen.open(b64 ? (OutputStream)stream : der_stream, true);
			else
				copyData = pkcs7SignedDataGen.open(b64 ? (OutputStream)stream : der_stream, false);
			byte[] dataBytes = new byte[4096]; // 512 * 8
			if (mode == IMPLICIT) {
				int nread = message.read(dataBytes);
				while (nread > 0) {
					copyData.write(dataBytes, 0, nread); // encode the content
					nread = message.read(dataBytes);
				}

			}
			// Closing copyData writes the signer infos that follow the content. This must happen
			// before the Base64 stream is closed in the finally block.
			copyData.close();
			logger.debug("Envelope saved.");
		}
		catch (Exception x) {
			logger.error(x.getMessage(), x);
			throw new CapiException("Error encoding signed envelope", 50040);
		}
		finally {
			try { if (stream != null) ((OutputStream)stream).close(); } catch (IOException ex) {};
			try { der_stream.close(); } catch (Exception ex) {};
			try { message.close(); } catch (Exception ex) {};
			try {
				// Finalizing resets status to ST_CREATE_NEW and deletes the temp copy, so later
				// getEncoded calls throw 50001 until a new signer is added. pkcs7SignedData is
				// kept, so the query methods still work.
				if (finalize) {
					status = ST_CREATE_NEW;
					if (fileContent.exists())
						fileContent.delete();
				}
			}
			catch (Exception ex) {};
		}
	}

	private Attribute getTSUnsignedAttribute(byte[] tstByteArray)
		throws CapiException
	{
		try {
			// added to the signerInfo as unsigned attribute
			ASN1InputStream extIn = new ASN1InputStream(new ByteArrayInputStream(tstByteArray));
			// The token bytes must decode as a DER ContentInfo. It becomes the single value of a
			// signatureTimeStampToken unsigned attribute.
			ContentInfo ci = ContentInfo.getInstance(extIn.readObject());
			return new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ci));
		}
		catch (Exception x) {
			logger.error(x.getMessage(), x);
			throw new CapiException("Error adding signature Time Stamp Token", 50040);
		}
	}

	/**
	 * Sets the signature timeStampToken of a SignedEnvelope.
	 * @param signerInfoIndex number of the signer (must be <code>>= 0 && < signers.length</code>)
	 * @param tst a TimeStampToken object corresponding to the signature of the selected signerInfo
	 * @param message non-encoded content of the Pkcs7 signed envelope (the same corresponding to the one passed to the addSigner method)
	 * @throws CapiException
	 * @throws IOException
	 * @return keyaliases of all current signers (array of strings)
	 * @see #getEncoded(InputStream, OutputStream)
	 * @exception CapiException if the data are not already signed, the selected signer is invalid or an internal error occours
	 */
	public String[] setSignatureTimeStampToken(int signerInfoIndex, TimeStampToken tst, InputStream message)
		throws CapiException, IOException
	{
		if (tst == null) {
			try { message.close(); } catch (IOException ex) {};
			throw new CapiException("Time Stamp Token is null", 1001);
		}
		byte[] tstByteArray = tst.toByteArray(false, true);
		return setSignatureTimeStampToken(signerInfoIndex, tstByteArray, message);
	}

	private SignerInformation setSignatuteTS(Attribute attr, SignerInformation currSI) {
		AttributeTable unsignedAttr = currSI.getUnsignedAttributes();
		ASN1EncodableVector hashTabAtt;
		if (unsignedAttr != null) {
			logger.debug("removing existing TimeStampToken unsignedAttributes ... ");
			Hashtable ht = unsignedAttr.toHashtable();
			// Any earlier timestamp attribute is removed, so the signer ends up with only the new
			// one. Other unsigned attributes are kept.
			ht.remove(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			logger.debug("adding TS attribute to existing unsignedAttributes ... ");
			hashTabAtt = (new AttributeTable(ht)).toASN1EncodableVector();
		}
		else
			hashTabAtt = new ASN1EncodableVector();
		hashTabAtt.add(attr);
		return SignerInformation.replaceUnsignedAttributes(currSI, new AttributeTable(hashTabAtt));
	}

	/**
	 * Sets the signature timeStampToken of a SignedEnvelope.
	 * @param signerInfoIndex number of the signer (must be <code>>= 0 && < signers.length</code>)
	 * @param tst a DER encoded TimeStampToken object corresponding to the signature of the selected signerInfo
	 * @param message non-encoded content of the Pkcs7 signed envelope (the same corresponding to the one passed to the addSigner method)
	 * @return keyaliases of all current signers (array of strings)
	 * @see #getEncoded(InputStream, OutputStream)
	 * @exception CapiException if the data are not already signed, the selected signer is invalid or an internal error occours
	 */
	public String[] setSignatureTimeStampToken(int signerInfoIndex, byte[] tst, InputStream message)
		throws CapiException
	{
		FileOutputStream dataBk = null;
		if (tst == null) {
			try { message.close(); } catch (IOException ex) {};
			throw new CapiException("Time Stamp Token is null", 1001);
		}
		// The token is parsed before the state and index checks, so a malformed token fails first
		// with 50040.
		Attribute attr = getTSUnsignedAttribute(tst);
		FileInputStream fis = null;
		if (pkcs7SignedData == null) {
			try { message.close(); } catch (IOException ex) {};
			throw new CapiException("Data must be signed or parsed before", 50001);
		}
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerDnVector.size())) {
			try { message.close(); } catch (IOException ex) {};
			throw new CapiException("Wrong signer index", 50010);
		}
		SignerInformationStore sig_infos = null;
		Collection signerColl = null;
		try {
			sig_infos = pkcs7SignedData.getSignerInfos();
			signerColl = sig_infos.getSigners();
		}
		catch (CMSException e1) {
			logger.error(e1.getMessage(), e1);
			try { message.close(); } catch (IOException ex) {};
			throw new CapiException("Data must be signed or parsed before", 50001);
		}
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerColl.size())) {
			try { message.close(); } catch (IOException ex) {};
			throw new CapiException("Wrong signer index", 50010);
		}
		try {
			CMSSignedDataGenerator pkcs7SignedDataGen = new CMSSignedDataGenerator();
			Store cStore = pkcs7SignedData.getCertificates();
			pkcs7SignedDataGen.addCertificates(cStore);
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);
			SignerInformation currSI = signerInformVector.get(signerInfoIndex);
			// The updated signer replaces the old one at the same index, keeping the order of the
			// parallel lists.
			currSI = setSignatuteTS(attr, currSI);
			// replace the old signerInfo with timestamp attribute
			signerInformVector.set(signerInfoIndex, currSI);
			pkcs7SignedDataGen.addSigners(new SignerInformationStore(signerInformVector));
			CMSSignedData signedData = pkcs7SignedDataGen.generate(new CMSAbsentContent(), false);
			logger.debug("backing up content...");
			try { if (fileContent.exists()) fileContent.delete(); } catch (Exception ex) {};
			fileContent = TmpFileUtils.createTempFile("dataToSign", null);
			dataBk = new FileOutputStream(fileContent);
			byte[] dataBytes = new byte[4096]; // 512 * 8
			int nread = message.read(dataBytes);
			// nread holds the number of bytes actually read
			while (nread > 0) {
				dataBk.write(dataBytes, 0, nread);
				nread = message.read(dataBytes);
			}
			dataBk.close();
			dataBk = null;
			logger.debug("end of back up ...");
			fis = new FileInputStream(fileContent);
			DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().setProvider(ProvUtils.bcProvider).build();
			// The parser is rebuilt and drained over the backed-up content, as after a signing.
			pkcs7SignedData = new CMSSignedDataParser(dcp, new CMSTypedStream(new BufferedInputStream(fis)), signedData.getEncoded());
			pkcs7SignedData.getSignedContent().drain();
			setCertificatesAndSigners();
			status = ST_SIGN_ADDED;
			return listSigners();
		}
		catch (IOException x) {
			logger.error(x.getMessage(), x);
			throw new CapiException("Error encoding CounterSigned envelope", 50040);
		}
		catch (CMSException x) {
			logger.error(x.getMessage(), x);
			throw new CapiException("Error encoding CounterSigned envelope", 50040);
		}
		catch (OperatorCreationException x) {
			logger.error(x.getMessage(), x);
			throw new CapiException("Error encoding CounterSigned envelope", 50040);
		}
		finally {
			try { message.close(); } catch (Exception ex) {};
			try { fis.close(); } catch (Exception ex) {};
			try {
				if (fileContent.exists())
					fileContent.delete();
			}
			catch (Exception ex) {};
			if (dataBk != null) {
				try { dataBk.close(); } catch (IOException ex) {};
			}
		}
	}

	/**
	 * Returns the timeStampToken of a selected signer. (as DER encoding)
	 * @param signerInfoIndex number of the signer (<code>>= 0 && < signers.length</code>)
	 * @return the timeStampToken of the selected signer <code>signerInfoIndex</code>, or <code>null</code> if not present
	 * @see #setSignatureTimeStampToken(int, byte[], InputStream)
	 */
	public byte[] getSignatureTimeStampToken(int signerInfoIndex)
		throws CapiException
	{
		if (pkcs7SignedData == null)
			throw new CapiException("Null parameters", 1001);
		try {
			SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
			Collection signerColl = sig_infos.getSigners();
			Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);
			if ((signerInfoIndex < 0) || (signerInfoIndex >= signerInformVector.size()))
				throw new CapiException("Wrong signer index", 50010);
			SignerInformation sigInfo = signerInformVector.elementAt(signerInfoIndex);
			AttributeTable atab = sigInfo.getUnsignedAttributes();
			byte[] result = null;
			if (atab != null) {
				Attribute attr = atab.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
				if (attr != null) {
					// Only the first attribute value is returned, re-encoded as DER. If no token
					// is present, the result is null.
					ContentInfo t = ContentInfo.getInstance(attr.getAttrValues().getObjectAt(0).toASN1Primitive());
					result = t.getEncoded("DER");
				}
			}
			return result;
		}
		catch (CapiException ce) {
			logger.error(ce.getMessage(), ce);
			throw ce;
		}
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new CapiException("Wrong timeStampToken format", 50023);
		}
	}

	/**
	 * Deletes the temporary content file, if any.
	 */
	public void close() {
		// Deletes only this object's temp copy. Inner envelopes created by the merge constructors
		// are closed there.
		if ((fileContent != null) && (fileContent.exists()))
			fileContent.delete();
	}

	/**
	 * Retrieves the CadesSignedData representation of this StreamSignedEnvelope
	 * @return CadesSignedData representation
	 */
	public CadesSignedDataProxy getSignedDataProxy() {
		// The proxy wraps the parser as it currently is, which is null before any signing or
		// parsing.
		return new CadesSignedDataProxy(pkcs7SignedData);
	}

	/**
	 * Adds a signer to the envelope using the token retrieved for the alias.
	 * @param alias the alias of the signing certificate
	 * @param signingTime set the date to be included in the signinTime attribute 
	 * @param message the data to be signed
	 * @return keyaliases of all current signers (array of strings)
	 */
	public String[] addSignerByApplet(String alias, Date signingTime, InputStream message)
		throws CapiException
	{
		try {
			if (alias == null)
				throw new CapiException("Null data", 1001);
			if (message == null)
				throw new CapiException("Null data", 1001);
			if ((status != ST_CREATE_NEW) && (status != ST_CERT_ADDED) && (status != ST_SIGN_ADDED) && (status != ST_PARSED))
				throw new CapiException("Signer cannot be added", 50040);
			// check if alias available 
			TokenSpi tk = Token.getTokenSpi(alias);
			// Signing is serialized per token object, so concurrent calls that resolve to the same
			// token do not interleave.
			synchronized(tk) {
				X509Certificate cert = null;
				PrivateKey privKey = null;
				try {
					logger.info("[addSigner] getting credential from token...");
					String base64Cert = tk.getCert(alias);
					byte[] c = base64Cert.getBytes("ISO8859_1");
					ByteArrayInputStream bais = new ByteArrayInputStream(c);
					CertificateFactory certificateFactory = CertificateFactory.getInstance(X509);
					try {
						cert = (X509Certificate) certificateFactory.generateCertificate(bais);
						if (cert == null) {
							logger.info("Probably this is an IMB JRE, cert is null, retry as base64");
							throw new CertificateException("IBM problem");
						}
					}
					catch (CertificateException ce) {
						byte[] derCer = Util.base64Decode(c);
						try {
							cert = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(derCer));
							logger.info("certificate factory is " + certificateFactory.getClass().getName());
							if (cert == null) {
								logger.info("cert is null");
								throw new CertificateException("Null certificate");
							}
						}
						catch (CertificateException ce2) {
							// retry with PEM header and footer
							String pemCert = stringHeader("CERTIFICATE") + base64Cert + stringFooter("CERTIFICATE");
							c = pemCert.getBytes("ISO8859_1");
							bais = new ByteArrayInputStream(c);
							certificateFactory = CertificateFactory.getInstance(X509);
							cert = (X509Certificate) certificateFactory.generateCertificate(bais);
							if (cert == null) {
								logger.info("Cannot instantiate Certificate");
								throw new CapiException("Certificate format unknown or not implemented", 30002);
							}
							logger.info("alias cert Subject: " + cert.getSubjectDN().getName());
						}
					}
					logger.info("...cert ok");
					privKey = tk.getPrivateKey(alias);
					logger.info("[addSigner] getting credential from token ok");
				}
				catch (CapiException ex) {
					// Only the message is logged here, without the stack trace.
					logger.error(ex.getMessage());
					throw ex;
				}
				catch (Exception ex) {
					logger.error(ex.getMessage());
					throw new CapiException("Internal error", 50050);
				}
				try {
					// As with the three-argument addSigner, nothing is encoded. getEncoded must
					// follow with the same content.
					addSignerByApplet(cert, privKey, signingTime, message);
					logger.info("Signer added.");
					status = ST_SIGN_ADDED;
				}
				catch (CapiError e) {
					logger.error(e.getMessage());
					throw e.getCapiException();
				}
				catch (Exception ex) {
					logger.error(ex.getMessage());
					throw new CapiException("Internal error " + ex.getMessage(), 50050);
				}
			}
		}
		finally {
			try { message.close(); } catch (Exception ex) {};
		}
		return listSigners();
	}

	private void addSignerByApplet(X509Certificate x509Cert, PrivateKey privateKey, Date signTime, InputStream data)
		throws CapiException
	{
		CMSSignedDataGenerator pkcs7SignedDataGen = new CMSSignedDataGenerator();
		FileInputStream fis = null;
		ASN1EncodableVector hashTabAtt = new ASN1EncodableVector();
		Attribute attr = null;
		// The returned savedDate is the Date.toString() form of the signingTime placed in the
		// attributes. It is used below to find the new signer again.
		String savedDate = addSignerByApplet(pkcs7SignedDataGen, hashTabAtt, x509Cert, signTime, data);
		try {

			String sigAlg = "SHA256WithRSAEncryption";
			if (msgDigestToBeUsed.compareToIgnoreCase(SHA256) != 0)
				sigAlg = "SHA1WithRSAEncryption";
			ContentSigner contentSigner = null;
			DigestCalculatorProvider dcp = null;
			JcaSignerInfoGeneratorBuilder jtemp = null;

			JcaSignerInfoGeneratorBuilder j;
			try {
				// The provider is fixed, not chosen per key as in addSigner.
				contentSigner = (new JcaContentSignerBuilder(sigAlg)).setProvider(ProvUtils.sellatecProvider).build(privateKey);
				dcp = new JcaDigestCalculatorProviderBuilder().setProvider(ProvUtils.bcProvider).build();
				jtemp = new JcaSignerInfoGeneratorBuilder(dcp);
				j = null;
			}
			catch (Exception ex) {
				// The leading digits 1 to 8 in these messages identify which step failed. All of
				// them share code 1003.
				throw new CapiException("1 " + ex.getMessage(), 1003);
			}
			try {
				// DefaultSignedAttributeTableGenerator keeps the supplied attributes and adds
				// standard ones only where the table lacks them.
				j = jtemp.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(hashTabAtt)));
			}
			catch (Exception ex) {
				throw new CapiException("2 " + ex.getMessage(), 1003);
			}
			SignerInfoGenerator sigenerator = null;
			try {
				sigenerator = j.build(contentSigner, x509Cert);
			}
			catch (Exception ex) {
				throw new CapiException("3 " + ex.getMessage(), 1003);
			}
			CMSSignedData signedData = null;
			try {
				pkcs7SignedDataGen.addSignerInfoGenerator(sigenerator);
			}
			catch (Exception ex) {
				throw new CapiException("4 " + ex.getMessage(), 1003);
			}
			try {
				signedData = pkcs7SignedDataGen.generate(new CMSAbsentContent(), false);
			}
			catch (Exception ex) {
				throw new CapiException("5 " + ex.getMessage(), 1003);
			}
			try {
				// Signature Time Stamp Token
				if (TSA != null) {
					SignerInformationStore sig_infos = signedData.getSignerInfos();
					Collection signerColl = sig_infos.getSigners();
					Vector<SignerInformation> signerInformVector = new Vector<SignerInformation>(signerColl);
					// search the signerInfo having the signing time of the last added signer
					for (int i = 0; i < signerInformVector.size(); i++) {
						SignerInformation sigInfo = signerInformVector.elementAt(i);
						Date date = getSignatureTime(sigInfo);
						// Date.toString() has whole-second precision in the default time zone, and
						// the encoded signingTime keeps whole seconds, so both sides compare equal
						// for the signer just added.
						if ((date != null) && (date.toString().compareToIgnoreCase(savedDate) == 0)
								&& !isPreviousSigner(sigInfo)) {
							// get the token
							byte[] ts = getTimeStamp(sigInfo.getSignature());
							TimeStampToken tsk = new TimeStampToken(ts);
							byte[] tstByteArray = tsk.toByteArray(false, true);
							attr = getTSUnsignedAttribute(tstByteArray);
							// replace the old signerInfo with timestamp attribute
							sigInfo = setSignatuteTS(attr, sigInfo);
							signerInformVector.set(i, sigInfo);
							break;
						}
					}
					signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signerInformVector));
				}
			}
			catch (Exception ex) {
				throw new CapiException("6 " + ex.getMessage(), 1003);
			}

			try {
				fis = new FileInputStream(fileContent);
				dcp = new JcaDigestCalculatorProviderBuilder().setProvider(ProvUtils.bcProvider).build();
			}
			catch (Exception ex) {
				throw new CapiException("7 " + ex.getMessage(), 1003);
			}
			try {
				// Rebuilt and drained over the temp copy, as in addSigner, so the signer infos can
				// be read.
				pkcs7SignedData = new CMSSignedDataParser(dcp, new CMSTypedStream(new BufferedInputStream(fis, 4096)), signedData.getEncoded());
				pkcs7SignedData.getSignedContent().drain();
				setCertificatesAndSigners();
			}
			catch (Exception ex) {
				throw new CapiException("8 " + ex.getMessage(), 1003);
			}
		}
		catch (CapiException ex) {
			throw ex;
		}
		catch (Exception x) {
			throw new CapiException(x.getMessage(), 50040);
		}
		finally {
			try { data.close(); } catch (Exception ex) {};
			try { fis.close(); } catch (Exception ex) {};
		}
	}

	private String addSignerByApplet(CMSSignedGenerator sd, ASN1EncodableVector hashTabAtt, X509Certificate x509Cert, Date signTime, InputStream data)
		throws CapiException
	{
		FileOutputStream dataBkApp = null;
		String savedDate = null;
		try {
			if ((!(sd instanceof CMSSignedDataGenerator)) && !(sd instanceof CMSSignedDataStreamGenerator))
				throw new CapiException("CMSSignedData", 50040);
			if (x509Cert == null)
				throw new CapiException("x509Cert is null", 50040);
			MessageDigest selectedMessageDigest = msgDigest;
			byte[] mdbytes;
			Attribute attr = null;
			IssuerSerial issSerial = null;
			try {
				issSerial = new IssuerSerial(new GeneralNames(new GeneralName(JcaX500NameUtil.getIssuer(x509Cert))),
						new ASN1Integer(x509Cert.getSerialNumber()));
			}
			catch (Exception e1) {
				throw new CapiException("Exception creating IssuerSerial", 50040);
			}
			if (msgDigestToBeUsed.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA1) == 0) {
				try {
					msgDigest.reset();
					ESSCertID essCertid = new ESSCertID(msgDigest.digest(x509Cert.getEncoded()), issSerial);
					attr = new Attribute(SignedData.id_aa_signingCertificate, new DERSet(new SigningCertificate(essCertid)));
					hashTabAtt.add(attr);
				}
				catch (Exception e) {
					throw new CapiException("Exception creating id_aa_signingCertificate.", 50040);
				}
			}
			else if (msgDigestToBeUsed.compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA256) == 0) {
				selectedMessageDigest = msgDigest256;
				try {
					msgDigest256.reset();
					ESSCertIDv2 essCertidv2 = new ESSCertIDv2(new AlgorithmIdentifier(new ASN1ObjectIdentifier(CMSSignedDataGenerator.DIGEST_SHA256)),
							msgDigest256.digest(x509Cert.getEncoded()), issSerial);
					// only one certificate
					ESSCertIDv2[] essCertArray = new ESSCertIDv2[1];
					essCertArray[0] = essCertidv2;
					// id-aa-signingCertificateV2 -> 1.2.840.113549.1.9.16.2.47
					attr = new Attribute(SignedData.id_aa_signingCertificateV2, new DERSet(new SigningCertificateV2(essCertArray)));
					hashTabAtt.add(attr);
				}
				catch (Exception e) {
					throw new CapiException("Exception creating id_aa_signingCertificate.", 50040);
				}
			}
			else
				throw new CapiException("Invalid digest algorithm", 1002);			

			// if the envelope already has signers, they are preserved
			if ((pkcs7SignedData != null) && (pkcs7SignedData.getSignerInfos().size() > 0)) {
				try {
					if (sd instanceof CMSSignedDataGenerator) {
						((CMSSignedDataGenerator)sd).addSigners(pkcs7SignedData.getSignerInfos());
					}
					else {
						((CMSSignedDataStreamGenerator)sd).addSigners(pkcs7SignedData.getSignerInfos());
					}
					if (!certsVector.contains(x509Cert))
						certsVector.add(x509Cert);
					Store cStore = new JcaCertStore(certsVector);
					if (sd instanceof CMSSignedDataGenerator)
						((CMSSignedDataGenerator)sd).addCertificates(cStore);
					else
						((CMSSignedDataStreamGenerator)sd).addCertificates(cStore);
				}
				catch (Exception ex) {
					throw new CapiException("busta già firmata da aggiornare: " + ex.getMessage(), 1003);
				}
			}
			else {
				try {
					Vector<X509Certificate> v = new Vector<X509Certificate>(certsVector);
					if (!v.contains(x509Cert))
						v.addElement(x509Cert);
					Store cStore = new JcaCertStore(v);
					if (sd instanceof CMSSignedDataGenerator)                       
						((CMSSignedDataGenerator)sd).addCertificates(cStore);
					else
						((CMSSignedDataStreamGenerator)sd).addCertificates(cStore);
				}
				catch (Exception ex) {
					throw new CapiException("busta nuova: " + ex.getMessage(), 1003);
				}
			}
			try {
				attr = new Attribute(CMSAttributes.contentType, new DERSet(new DERObjectIdentifier("1.2.840.113549.1.7.1")));
				hashTabAtt.add(attr);
			}
			catch (Exception ex) {
				throw new CapiException("aggiunta attributi contentType: " + ex.getMessage(), 1003);
			}
			try {
				// Unlike addSigner, this path always writes signingTime, whatever
				// includeSigningTime says.
				if (signTime != null) {
					savedDate = signTime.toString();
					attr = new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signTime)));
					hashTabAtt.add(attr);
				}
				else {
					Date d = new Date();
					savedDate = d.toString();
					attr = new Attribute(CMSAttributes.signingTime, new DERSet(new Time(d)));
					hashTabAtt.add(attr);
				}
			}
			catch (Exception ex) {
				throw new CapiException("aggiunta attributi signingTime: " + ex.getMessage(), 1003);
			}
			// back up the content and compute the message digest
			byte[] dataBytes = new byte[4096]; // 512 * 8
			int nread = 0;
			// Same temp-file rules as addSigner: the old copy is deleted, the first-call exception
			// is swallowed, and digest and backup happen in one pass.
			try { if (fileContent.exists()) fileContent.delete(); } catch (Exception ex) {};
			fileContent = TmpFileUtils.createTempFile("dataToSign", null);
			dataBkApp = new FileOutputStream(fileContent);
			nread = data.read(dataBytes);
			// nread holds the number of bytes actually read
			while (nread > 0) {
				dataBkApp.write(dataBytes, 0, nread);
				selectedMessageDigest.update(dataBytes, 0, nread);
				nread = data.read(dataBytes);
			}
			dataBkApp.close();
			dataBkApp = null;
			mdbytes = selectedMessageDigest.digest();
			try {
				attr = new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(mdbytes)));
				hashTabAtt.add(attr);
			}
			catch (Exception ex) {
				throw new CapiException("aggiunta attributi messageDigest: " + ex.getMessage(), 1003);
			}
		}
		catch (CapiException x) {
			throw x;
		}
		catch (Exception x) {
			throw new CapiException(x.getMessage(), 50040);
		}
		finally {
			try { data.close(); } catch (Exception ex) {};
			try { if (dataBkApp != null) dataBkApp.close(); } catch (Exception ex) {};
		}
		return savedDate;
	}
}
