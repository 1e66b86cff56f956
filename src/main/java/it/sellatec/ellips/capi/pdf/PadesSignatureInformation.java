/*
 * Reads one signature field of a PDF and verifies it. The constructor collects what can be read
 * without the file bytes: field name, reason, location, date, sub-filter, certification level,
 * optional biometric, binding and fea dictionaries, and the raw /Contents bytes. verify(origPdf)
 * rebuilds the signed bytes from /ByteRange and picks a check by sub-filter: raw RSA-SHA1, PKCS#7
 * SHA-1, an RFC 3161 timestamp token, or a streamed CMS envelope. It then checks the byte-range
 * layout. verify only returns true if setSignature_cover_all_revision(true) was called first.
 * After verify, the envelope or token it built (se, sse or tst) backs most accessors, while the
 * DSS lookups use a key derived from the contents.
 */
package it.sellatec.ellips.capi.pdf;

import zalmeno.dts.TimeStampToken;

import it.sellatec.ellips.capi.cms.CadesSignedDataProxy;
import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.pades.PadesDssInfo;
import it.sellatec.ellips.capi.pades.PadesUtils;
import it.sellatec.ellips.capi.pkcs7.SignedEnvelope;
import it.sellatec.ellips.capi.pkcs7.StreamSignedEnvelope;
import it.sellatec.ellips.capi.pkcs7.VerifyInfo;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.COSFilterInputStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

public class PadesSignatureInformation {
	/**
	 * Static logger shared by every instance and also exposed through getLogger().
	 */
	private static final Logger logger = EllipsLoggerFactory
	.getLogger(Constants.CAPI_LOGGER_NAME);
	private COSDictionary fieldDictionary;
	private COSDictionary signatureDictionary;
	private PDSignature pdSig = null;

	// sub-filter of this signature,
	private String subFilter = null;

	private String detectedReason;
	private String detectedLocation;
	private String detectedSigName;
	private Calendar detectedSigDate;
	/**
	 * Stays false until verify sets it; the isValidSignature() getter just reports the last
	 * outcome.
	 */
	private boolean isValidSignature = false;
	/**
	 * Text of the optional /Cert entry, taken from either a string or a name; stays null if /Cert
	 * is absent or of another type.
	 */
	private String certificateInSigDictionary = null;
	/**
	 * For adbe.x509.rsa_sha1 this holds the certificates after the first (the signer is kept
	 * apart); for other sub-filters it comes from the parsed envelope or token.
	 */
	private List<Certificate> certificatesArray;
	/**
	 * verify sets at most one of se, sse and tst, depending on the sub-filter; accessors below
	 * check sse first, then se, then tst.
	 */
	private SignedEnvelope se = null;
	private StreamSignedEnvelope sse = null;
	private TimeStampToken tst = null;
	private GraphometricInfo graph_info = null;
	private AutenticaBinding autentica_info = null;
	/**
	 * Raw bytes of the /Contents string, copied in the constructor and reused by every
	 * verification branch.
	 */
	private byte[] p7Detached = null;
	private Certificate signerCertificate = null;
	/**
	 * The /P value found by getCertificationLevel(COSBase), or 0 when no matching reference is
	 * present.
	 */
	private int detectedCertificationLevel = 0;
	private RevisionInformation revision = null;
	/**
	 * Not set by this class: callers must set it, and verify turns a valid result into false while
	 * it is false (its default).
	 */
	private boolean signature_cover_all_revision;
	/**
	 * True when the field has no /V value; verify then skips all checks.
	 */
	private boolean empty=true;
	private PadesDssInfo padesDssInfo=null;
	/**
	 * SHA-1 of the whole /Contents byte array, used as the DSS VRI key; it stays null if the
	 * contents do not parse as ASN.1.
	 */
	private byte[] vri_sha1;
	private PDSignatureField signature_field;
	/**
	 * Only changed through setRFC5652_SignedAttrDER; nothing in this class reads it besides the
	 * getter.
	 */
	private boolean hasRFC5652_SignedAttrDER=true;
	private FeaInfo fea_info=null;
	/**
	 * A field with no /V value leaves the object empty: only the field itself is kept (its name is
	 * listed among the blank signature fields), every other field keeps its default, and
	 * verify() then returns false. The casts below expect /T to be a string and /V a dictionary
	 * holding /Contents as a string.
	 */
	public PadesSignatureInformation(PDSignatureField signature_field, PadesDssInfo padesDssInfo) {
		this.signature_field=signature_field;
		// A field without a value is an unsigned placeholder, so only signature_field is stored.
		if (signature_field.getValue() != null) {
			this.empty=false;
			fieldDictionary = signature_field.getCOSObject();
			// These assignments repeat the field initializer values.
			subFilter = null;
			detectedReason = null;
			detectedLocation = null;
			detectedSigDate = null;
			isValidSignature = false;
			p7Detached = null;
			detectedSigName = null;
			certificateInSigDictionary = null;
			detectedCertificationLevel = 0;
			this.padesDssInfo=padesDssInfo;
			// default rfc5652
			this.hasRFC5652_SignedAttrDER=true;

			sse = null;
			certificatesArray = null;
			signerCertificate = null;
			se = null;
			// sign name
			COSString sigName = (COSString) fieldDictionary
					.getDictionaryObject(COSName.T);
			// Assumes /T is present, since sigName is dereferenced here without a null check.
			logger
					.debug("[initialize][PadesSignatureInformation] Signatue Field Name: "
							+ sigName.getString());
			detectedSigName = sigName.getString();
			// signature
			signatureDictionary = (COSDictionary) fieldDictionary
					.getDictionaryObject(COSName.V);

			/*
			 * Grapometric signature info is
			 * imported in the signature dictionary. If the signature has this
			 * kind of info, get it and add it to the general signatur
			 * information.
			 */
						
			COSBase bd =signatureDictionary.getItem("biometric_data");			 
			// The entry must be an indirect reference (cast to COSObject); any failure, including
			// casts, missing keys or bad Base64, is caught as Throwable and only logged, leaving
			// graph_info null.
			if(bd!=null){
				try {
					COSDictionary biometric_data  = (COSDictionary) ((COSObject)bd).getObject();

					// Only version "2.0.0" is parsed; any other version silently leaves graph_info
					// null.
					if(biometric_data.getString("version").equals("2.0.0")){
						COSArray g_blob = (COSArray) biometric_data.getItem("g_blob");					
						StringBuilder sb =new StringBuilder("");
						String s_blob="";
						// The blob is stored as an array of string chunks joined in order before
						// decoding, e.g. ["QUJD","REVG"] becomes "QUJDREVG".
						for(int i=0; i<g_blob.size();i++ ){
							sb.append(g_blob.getString(i));
						}
						s_blob=sb.toString();
						String[] personal_data = null;
						COSArray a_personal_data = (COSArray) biometric_data.getItem("personal_data");					
						personal_data = new String[a_personal_data.size()];
						for(int i=0; i<a_personal_data.size();i++ ){
							personal_data[i]=a_personal_data.getString(i);
						}
						// Impronta_2 is optional and passed as null when absent; the other Base64
						// entries are required or the catch below is reached.
						graph_info=new GraphometricInfo(Base64.decode(s_blob),Base64.decode(biometric_data.getString("Impronta_1")),
								biometric_data.getString("Impronta_2") == null ? null : Base64.decode(biometric_data.getString("Impronta_2")),
								Base64.decode(biometric_data.getString("Impr_signed")),
								biometric_data.getString("user_notice"),
								personal_data);
						// Only the first two entries of byte_range are read, as an offset/length
						// pair.
						COSArray byte_range = (COSArray) biometric_data.getItem("byte_range");											
						long[] arr_byte_range=new long[2];
						arr_byte_range[0]=(((org.apache.pdfbox.cos.COSInteger) byte_range.get(0)).longValue());
						arr_byte_range[1]=(((org.apache.pdfbox.cos.COSInteger)byte_range.get(1)).longValue());
						graph_info.setByte_range(arr_byte_range);
					}		
				}catch (Throwable ex) {
					logger.error("biometric_data non parsabile");
				}
			}
			

			COSBase autentica_d =signatureDictionary.getItem("binding_dictionary");	
			// Same pattern as the biometric block: an indirect dictionary, only version "1.0.0"
			// accepted, and any failure only logged with autentica_info left null.
			if(autentica_d!=null){
				try {
					COSDictionary autentica_data  = (COSDictionary) ((COSObject)autentica_d).getObject();

					if(autentica_data.getString("version").equals("1.0.0")){
						
						String SP_signed=autentica_data.getString("SP_signed");
						String Imprt_SP=autentica_data.getString("Imprt_SP");
						COSArray byte_range = (COSArray) autentica_data.getItem("byte_range");											
						long[] arr_byte_range=new long[2];
						arr_byte_range[0]=(((org.apache.pdfbox.cos.COSInteger) byte_range.get(0)).longValue());
						arr_byte_range[1]=(((org.apache.pdfbox.cos.COSInteger)byte_range.get(1)).longValue());

						// The byte range is given to the constructor and then also set through the
						// setter.
						autentica_info=new AutenticaBinding(SP_signed,Base64.decode(Imprt_SP),"1.0.0",arr_byte_range);
						autentica_info.setByte_range(arr_byte_range);
					}		
				}catch (Throwable ex) {
					logger.error("autentica_d non parsabile");
				}
			}
			
			COSBase fea_info_d = signatureDictionary.getItem("fea_dictionary");
			// Same pattern again for the fea dictionary, accepting version "2.0.0" and joining
			// fea_blob chunks before Base64 decoding.
			if(fea_info_d!=null){
				try {
					COSDictionary fea_info_data  = (COSDictionary) ((COSObject)fea_info_d).getObject();

					if(fea_info_data.getString("version").equals("2.0.0")){
						COSArray fea_blob = (COSArray) fea_info_data.getItem("fea_blob");					
						StringBuilder sb =new StringBuilder("");
						String s_blob="";
						for(int i=0; i<fea_blob.size();i++ ){
							sb.append(fea_blob.getString(i));
						}
						s_blob=sb.toString();
		
						COSArray byte_range = (COSArray) fea_info_data.getItem("byte_range");											
						long[] arr_byte_range=new long[2];
						arr_byte_range[0]=(((org.apache.pdfbox.cos.COSInteger) byte_range.get(0)).longValue());
						arr_byte_range[1]=(((org.apache.pdfbox.cos.COSInteger)byte_range.get(1)).longValue());

						fea_info=new FeaInfo(Base64.decode(s_blob));
						fea_info.setByte_range(arr_byte_range);
					}		
				}
				catch (Throwable ex) {
					logger.error("autentica_d non parsabile");
				}
				
			}

			// /Contents must be a string; contents.getBytes() below is dereferenced without a null
			// check.
			COSString contents = (COSString) signatureDictionary
			.getDictionaryObject(COSName.CONTENTS);	
			// find the Cert in SignatureDictionary
			COSBase cerDict = signatureDictionary.getDictionaryObject(COSName
					.getPDFName("Cert"));
			if (cerDict != null) {
				if (cerDict instanceof org.apache.pdfbox.cos.COSString)
					this.certificateInSigDictionary = ((org.apache.pdfbox.cos.COSString) cerDict)
					.getString();
				if (cerDict instanceof org.apache.pdfbox.cos.COSName)
					this.certificateInSigDictionary = ((org.apache.pdfbox.cos.COSName) cerDict)
					.getName();
			}
			// The bytes keep any trailing padding present in the /Contents string, so later
			// lengths and digests include it.
			this.p7Detached = contents.getBytes();
			try {
				// Reading one ASN.1 object serves only as a format check: if it throws, vri_sha1
				// is not computed and the error is just logged.
				ASN1StreamParser in = new ASN1StreamParser(p7Detached);
				in.readObject().toASN1Primitive().getEncoded();
				this.vri_sha1 = Util.digestStreams(Constants.SHA1,
						new InputStream[] { new ByteArrayInputStream(
								p7Detached) });
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
			// PDSignature wraps the same dictionary; the /M date read here may later be replaced
			// by the signing time from the envelope or token in verify.
			pdSig = new PDSignature(signatureDictionary);
			detectedReason = this.pdSig.getReason();
			detectedLocation = this.pdSig.getLocation();
			detectedSigDate = this.pdSig.getSignDate();
			// subfilter
			this.subFilter = this.pdSig.getSubFilter();
			logger
			.debug(
					"[initialize][PadesSignatureInformation] Location: {}",
					this.detectedLocation);
			logger.debug(
					"[initialize][PadesSignatureInformation] Reason: {}",
					this.detectedReason);
			logger.debug(
					"[initialize][PadesSignatureInformation] SubFilter: {}",
					subFilter);

			// get the certification level
			COSBase refArr = this.pdSig.getCOSObject().getItem(
					COSName.getPDFName("Reference"));
			// /Reference is taken with getItem, so an indirect reference is not followed and gives
			// level 0.
			detectedCertificationLevel = getCertificationLevel(refArr);

			// getByteRangeArray re-reads the array from the dictionary on each call, so this loop
			// parses it several times; this happens only for debug output.
			if (logger.isDebugEnabled()) {
				logger
				.debug("[initialize][PadesSignatureInformation] byteRangeArray: ");
				if (this.getByteRangeArray() != null)
					for (int h = 0; h < this.getByteRangeArray().length; h++) {
						logger.debug(" " + this.getByteRangeArray()[h]);
					}
			}
		}

	}

	/**
	 * Returns false at once for an empty field; otherwise the checked exceptions listed at the end
	 * are only logged, and the result is whatever isValidSignature holds by then, followed by the
	 * coverage check.
	 */
	public boolean verify(InputHandler origPdf) {
		if (!empty) {

			try {
				// ricostruita signed data
				COSFilterInputStream signed_content_is = null;
				// contenuto dei contents
				byte[] contents = null;
				try {

					// COSFilterInputStream joins the byte-range segments of a fresh copy of the
					// PDF, that is every byte except the /Contents hex string.
					signed_content_is = new COSFilterInputStream(
							origPdf.getInputAsNewStream(),
							this.getByteRangeArray());

					// prendo il contents
					int[] byteRange = getByteRangeArray();

					// calcolo begin
					int begin = byteRange[0] + byteRange[1] + 1;
					// begin skips the first range and the opening delimiter; e.g. ByteRange
					// [0,840,960,240] gives begin 841 and len 960-841 = 119, covering the hex
					// digits plus the closing '>' that getContents strips.
					int len = byteRange[2] - begin;
					contents = getContents(new COSFilterInputStream(origPdf
							.getInputAsNewStream(), new int[] { begin, len }));
				} catch (Exception e) {
					// On failure signed_content_is may stay null, in which case every sub-filter
					// branch below is skipped.
					logger.debug("Exception getting signed content: "
							+ e.getMessage());
					e.printStackTrace();
				}

				byte[] digest = null;
				byte[] mdbytes = null;

				if (signed_content_is != null) {

					// In this branch /Contents holds a DER OCTET STRING wrapping a PKCS#1
					// signature, and the certificate comes from /Cert instead of a CMS envelope.
					if (this.pdSig.getSubFilter().compareTo(
					"adbe.x509.rsa_sha1") == 0) {
						Collection certs = null;
						// 1. cerco certificato nel sig dict
						try {
							logger
							.debug("[initialize][PadesSignatureInformation] subfilter adbe.x509.rsa_sha1, getting certificate...");
							// /Cert must be a string here; a name or array causes a
							// ClassCastException, caught below, which leaves certs null.
							org.apache.pdfbox.cos.COSString certificateString = (org.apache.pdfbox.cos.COSString) this.signatureDictionary
							.getDictionaryObject(COSName
									.getPDFName("Cert"));

							// creo l'InputStream del certificato e ne ottengo
							// l'oggetto
							// X509Certificate
							byte[] certData = certificateString.getBytes();
							CertificateFactory factory = CertificateFactory
							.getInstance("X.509");
							ByteArrayInputStream certStream = new ByteArrayInputStream(
									certData);
							// /Cert may hold several DER certificates in sequence; the first one
							// is treated as the signer.
							certs = factory.generateCertificates(certStream);
						} catch (Exception ex) {
							this.isValidSignature = false;
							logger.debug("no certificate found: "
									+ ex.getMessage());
						}

						// Without certificates nothing is checked and the stream is just closed.
						if (certs != null && !certs.isEmpty()) {
							// 2. digest dei dati firmati
							logger
							.debug("[initialize][PadesSignatureInformation] subfilter adbe.x509.rsa_sha1, digesting signed data ...");
							try {
								MessageDigest md = MessageDigest.getInstance(
										Constants.SHA1, ProvUtils.bcProvider);
								// The covered bytes are streamed in 4096-byte chunks so the PDF is
								// never held in memory in full.
								final byte[] dataBytes = new byte[4096];
								int nread = 0;
								while ((nread = signed_content_is.read(
										dataBytes, 0, dataBytes.length)) != -1) {
									md.update(dataBytes, 0, nread);
								}
								byte[] messagedigest = md.digest();
								logger
								.debug("[initialize][PadesSignatureInformation] digest done");
								// converto in stringa
								String cd = new String(Hex
										.encode(messagedigest), "US-ASCII")
								.toUpperCase(Locale.ENGLISH);
								logger.debug("hash calcolato: " + cd);

								// leggo i certificati
								Iterator i = certs.iterator();
								X509Certificate signer = null;
								PublicKey pk = null;
								// The first certificate becomes signerCertificate and only the
								// rest go into certificatesArray; with no certificate pk stays
								// null and cipher.init fails.
								if (i.hasNext()) {
									signer = (X509Certificate) i.next();
									pk = signer.getPublicKey();
									Certificate capiCert = new Certificate(
											signer.getEncoded());
									this.signerCertificate = capiCert;
									logger
									.debug(
											"[initialize][PadesSignatureInformation] signerCertificate: {}",
											capiCert.getName());
								} else {
									logger.debug("No certificate found");
								}
								// creo array dei certificati
								this.certificatesArray = new LinkedList<Certificate>();
								while (i.hasNext()) {
									X509Certificate crt = (X509Certificate) i
									.next();
									this.certificatesArray
									.add(new Certificate(crt));
								}

								// estraggo la firma PKCS#1 dal contents
								ASN1StreamParser in = new ASN1StreamParser(
										this.p7Detached);
								// getInstance throws if the first object in /Contents is not an
								// OCTET STRING.
								ASN1OctetString oct = ASN1OctetString
								.getInstance(in.readObject());

								byte[] pkcs1signature = oct.getOctets();
								logger
								.debug("[initialize][PadesSignatureInformation] decrypting signature and getting hash ... ");
								// Decrypting with the signer's public key under PKCS#1 padding
								// recovers the block that was signed, which matchesSha1Digest then
								// compares with the computed digest.
								Cipher cipher = Cipher
								.getInstance("RSA/ECB/PKCS1Padding");
								cipher.init(Cipher.DECRYPT_MODE, pk);
								byte[] cipherData = cipher
								.doFinal(pkcs1signature);
								String dec = new String(Hex
										.encode(cipherData), "US-ASCII")
										.toUpperCase(Locale.ENGLISH);
								logger.debug("hash from decryption: " + dec);
								logger.debug("hash of pdf: " + cd);
								// Accepts either a bare 20-byte SHA-1 or a DigestInfo wrapping it;
								// see matchesSha1Digest.
								if (matchesSha1Digest(cipherData, messagedigest)) {
									logger
									.debug("[initialize][PadesSignatureInformation] adbe.x509.rsa_sha1 successfully verified");
									this.isValidSignature = true;
								} else {
									logger
									.debug("[initialize][PadesSignatureInformation] adbe.x509.rsa_sha1 not verified");
									this.isValidSignature = false;
								}
							} finally {
								IOUtils.closeQuietly(signed_content_is);
							}
						} else {
							logger.debug("No certificate found");
							IOUtils.closeQuietly(signed_content_is);
						}
					} else if (this.pdSig.getSubFilter().compareTo(
					"adbe.pkcs7.sha1") == 0) {
						// calcolare contenuti digest del signed content e
						// confrontarlo con quello contenuto nella busta
						logger
						.debug("[initialize][PadesSignatureInformation] subfilter adbe.pkcs7.sha1, digesting signed data ...");
						// Here the PKCS#7 envelope contains the SHA-1 of the covered bytes as its
						// content, so the local digest is compared with se.getData() after the
						// envelope's own verification.
						try {
							MessageDigest md = MessageDigest.getInstance(
									Constants.SHA1, ProvUtils.bcProvider);
							final byte[] dataBytes = new byte[4096];
							int nread = 0;
							while ((nread = signed_content_is.read(dataBytes,
									0, dataBytes.length)) != -1) {
								md.update(dataBytes, 0, nread);
							}
							mdbytes = md.digest();
							logger
							.debug("[initialize][PadesSignatureInformation] digest done");

							se = new SignedEnvelope(p7Detached, true);
							digest = se.getData();
							certificatesArray = se.listCertificates();
							// Only the first signer (index 0) is considered, both here and in the
							// verify call below.
							signerCertificate = se.getSignerCertificate(0);
							String d = se.getSigningTime(0,
							"yyyyMMddHHmmss");
							logger
							.debug(
									"[initialize][PadesSignatureInformation] signing time: {}",
									d);

							SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyyMMddHHmmss");
							// When the envelope carries a signing time, it replaces the /M date
							// read in the constructor.
							if (d != null) {
								Date date = sdf.parse(d);
								this.detectedSigDate = Calendar.getInstance();
								this.detectedSigDate.setTime(date);
							}

							try {
								// A CapiException with code 3010 is the invalid-signature outcome;
								// any other code is rethrown and ends up in the outer catch, where
								// it is only logged.
								se.verify(0);
								this.isValidSignature = true;
								logger
								.debug("[PadesSignatureInformation] valid signature");

							} catch (CapiException e) {
								if (e.getErrorCode() == 3010) {
									logger
									.debug("[initialize][PadesSignatureInformation]  invalid signature");
									this.isValidSignature = false;
								} else
									throw e;
							}
							// confrontare il digest in attributo
							if (mdbytes != null) {
								logger
								.debug("[initialize][PadesSignatureInformation] comparing digest ...");
								// A passing envelope verification is turned back to false when the
								// embedded content is not the digest of the covered bytes.
								if (!Arrays.equals(mdbytes, digest)) {
									logger
									.debug("[initialize][PadesSignatureInformation] digest do not match");
									this.isValidSignature = false;
								}
							} else {
								logger
								.debug("[initialize][PadesSignatureInformation] digest is null");
								this.isValidSignature = false;
							}
						} finally {
							IOUtils.closeQuietly(signed_content_is);
						}
					} else if (this.pdSig.getSubFilter().compareTo(
					"ETSI.RFC3161") == 0) {

						// Document timestamp: /Contents is a timestamp token, its TSA certificate
						// becomes the signer and its time becomes the signature date.
						try {
							tst = new TimeStampToken(p7Detached);
							certificatesArray = tst.listCertificates();
							signerCertificate = tst.getTSACert();
							// set date
							if (tst.getDate() != null) {
								this.detectedSigDate = Calendar.getInstance();
								this.detectedSigDate.setTime(tst.getDate());
							}
							try {

								boolean verifica = tst.verifySignature();
								boolean verifica_contenuto = tst
								.compare(signed_content_is);
								// Both the token signature and the imprint comparison against the
								// covered bytes must pass; if either is false, this branch leaves
								// the flag as it was.
								if (verifica && verifica_contenuto) {
									this.isValidSignature = true;
									logger
									.debug("[PadesSignatureInformation] valid signature");
								}

							} catch (CapiException e) {
								if (e.getErrorCode() == 3010) {
									logger
									.debug("[initialize][PadesSignatureInformation]  invalid signature");
									this.isValidSignature = false;
								} else
									throw e;
							}

						} finally {
							IOUtils.closeQuietly(signed_content_is);
						}
					} else {
						// Every other sub-filter value is treated as a detached CMS signature,
						// with the covered bytes streamed in as the external content.
						try {
							sse = new StreamSignedEnvelope(
									new ByteArrayInputStream(this.p7Detached),
									signed_content_is);

							certificatesArray = sse.listCertificates();
							signerCertificate = sse.getSignerCertificate(0);
							String d = sse.getSigningTime(0,
							"yyyyMMddHHmmss");
							SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyyMMddHHmmss");
							if (d != null) {
								Date date = sdf.parse(d);
								this.detectedSigDate = Calendar.getInstance();
								this.detectedSigDate.setTime(date);
							}

							try {

								sse.verify(0);
								this.isValidSignature = true;
								logger
								.debug("[PadesSignatureInformation] valid signature");
							} catch (CapiException e) {
								// Code 3010 marks the signature invalid; the detail reason is only
								// logged and does not change the result.
								if (e.getErrorCode() == 3010) {
									logger
									.debug("[initialize][PadesSignatureInformation]  invalid signature");
									this.isValidSignature = false;
									// test failure reason
									if (e.getDetailReason() == VerifyInfo.FailureReason.MISSING_SIGNER_CERT
											.value()) {
										logger.debug("reason: MISSING_SIGNER_CERT");
									} else if (e.getDetailReason() == VerifyInfo.FailureReason.WRONG_SIGNATURE
											.value()) {
										logger.debug("reason: WRONG_SIGNATURE");
									} else if (e.getDetailReason() == VerifyInfo.FailureReason.INVALID_SIGNING_CERTIFICATE_AUTH_ATTRIBUTE
											.value()) {
										logger
										.debug("reason: INVALID_SIGNING_CERTIFICATE_AUTH_ATTRIBUTE");
									}
								} else
									throw e;
							}
						} finally {
							IOUtils.closeQuietly(signed_content_is);
						}
					}
				}

				// The byte-range layout is checked only for signatures that passed the
				// cryptographic check.
				if (!isValidSignature) {
					logger
					.debug("[initialize][PadesSignatureInformation] signature is invalid. Skip byterange check.");
				} else if (getByteRangeArray() != null) {
					// Gap size minus the two delimiters; with [0,840,960,240] this gives 960-840-2
					// = 118 hex digits.
					int calculatedSignatureSize = this.getByteRangeArray()[2]
					                                                       - this.getByteRangeArray()[1] - 2;
					if (SignedPDF.bDebug) {
						logger
						.debug(
								"[initialize][PadesSignatureInformation] calculatedSignatureSize: {}",
								calculatedSignatureSize);
					}
					// /Contents is hex-encoded in the file, so each byte takes two characters: 59
					// bytes give 118 and match the example above.
					int realSignatureSize = p7Detached.length * 2; // in byte *2
					if (SignedPDF.bDebug) {
						logger
						.debug(
								"[initialize][PadesSignatureInformation] realSignatureSize: {}",
								realSignatureSize);
					}
					// End offset of the covered revision, e.g. 960+240 = 1200; it is only logged.
					int calculatedSize = this.getByteRangeArray()[2]
					                                              + this.getByteRangeArray()[3];

					if (SignedPDF.bDebug) {
						logger
						.debug(
								"[PadesSignatureInformation] calculatedRevisionSize: "
								+ calculatedSize);
					}

					// check ByteRanges
					// first byte
					if (SignedPDF.bDebug) {
						logger
						.debug(
								"[initialize][PadesSignatureInformation] First ByteRange Offset: {}",
								this.getByteRangeArray()[0]);
					}
					// The first range must start at offset 0, so coverage begins at the start of
					// the file.
					if (this.getByteRangeArray()[0] != 0) {
						logger
						.debug("[initialize][PadesSignatureInformation] invalid byteRange: first byte is not 0");
						this.isValidSignature = false;
					} else if (calculatedSignatureSize != realSignatureSize) {
						logger
						.debug("[initialize][PadesSignatureInformation] invalid byteRange: SignatureSize does not match");
						this.isValidSignature = false;
					} else {
						logger
						.debug("[initialize][PadesSignatureInformation] valid byteRange");
					}

				} else {
					// A missing /ByteRange makes the signature invalid even after a passing
					// cryptographic check.
					logger
					.debug("[initialize][PadesSignatureInformation] invalid byteRange");
					this.isValidSignature = false;
				}

			} catch (ParseException ex) {
				// Only these checked types are caught; unchecked exceptions such as a
				// ClassCastException or an unknown null sub-filter propagate to the caller.
				logger.error("Exception parsing signature: ", ex);
			} catch (GeneralSecurityException ex) {
				logger.error("Exception parsing signature: ", ex);
			} catch (UnsupportedEncodingException ex) {
				logger.error("Exception parsing signature: ", ex);
			} catch (IOException ex) {
				logger.error("Exception parsing signature: ", ex);
			} catch (CapiException ex) {
				logger.error("Exception parsing signature: ", ex);
			}

		}
		// check for coverage
		if (isValidSignature) {
			// check if signature cover all revisions
			if (!this.isSignature_cover_all_revision())
				isValidSignature = false;
		}

		// The coverage check just above runs for empty fields too, where the result is already
		// false.
		return isValidSignature;
	}

	/**
	 * Checks that the recovered PKCS#1 block is either the SHA-1 digest or a
	 * SHA-1 DigestInfo carrying exactly that digest.
	 */
	private static boolean matchesSha1Digest(byte[] block, byte[] hash) {
		// A 20-byte block equal to the SHA-1 itself is accepted as is.
		if (MessageDigest.isEqual(block, hash))
			return true;
		// Two fixed DER headers, 15 and 13 bytes long, which a DigestInfo block may start with.
		byte[][] prefixes = new byte[][] {
				Hex.decode("3021300906052B0E03021A05000414"),
				Hex.decode("301F300706052B0E03021A0414") };
		for (byte[] prefix : prefixes) {
			// A match needs the block length to be exactly header plus hash (35 or 33 bytes for a
			// 20-byte hash), the header bytes equal, and the remaining bytes equal to the hash.
			if (block.length == prefix.length + hash.length
					&& MessageDigest.isEqual(Arrays.copyOfRange(block, 0, prefix.length), prefix)
					&& MessageDigest.isEqual(Arrays.copyOfRange(block, prefix.length, block.length), hash))
				return true;
		}
		return false;
	}

	/**
	 * Reads the hex-encoded signature contents from the stream.
	 * NON INVOCARE SE SIGN STREAM NULL !!!
	 */
	private byte[] getContents(COSFilterInputStream fis) throws IOException {
		ByteArrayOutputStream byteOS = new ByteArrayOutputStream(4096);
		byte[] buffer = new byte[4096];
		int c;
		// Delimiters are stripped per read chunk, at most one per chunk, and only at its first or
		// last byte; a chunk that starts with '<' keeps its trailing '>'. With the 119-byte
		// example a single read drops the final '>' and leaves 118 hex characters.
		while ((c = fis.read(buffer)) != -1) {
			// strips the enclosing string delimiters
			if (buffer[0] == '<' || buffer[0] == '(')
				byteOS.write(buffer, 1, c - 1);
			else if (buffer[c - 1] == '>' || buffer[c - 1] == ')')
				byteOS.write(buffer, 0, c - 1);
			else
				byteOS.write(buffer, 0, c);
		}
		fis.close();

		// ISO-8859-1 maps each byte to one char, so parseHex gets the hex text unchanged and turns
		// digit pairs into bytes.
		return COSString.parseHex(byteOS.toString("ISO-8859-1")).getBytes();
	}

	public COSDictionary getSignatureDictionary() {
		return signatureDictionary;
	}

	public String getName() {
		return this.detectedSigName;
	}

	/**
	 * Walks /Reference and returns /P from the first SigRef dictionary whose TransformMethod is
	 * DocMDP or FieldMDP and whose TransformParams has Type TransformParams and an integer P;
	 * otherwise returns 0.
	 */
	private int getCertificationLevel(COSBase refArr) {
		int cert_level = 0;

		if (refArr != null) {

			if (refArr instanceof org.apache.pdfbox.cos.COSArray) {

				if (SignedPDF.bDebug) {
					logger
					.debug("[getCertificatioLevel] Found Reference");
				}

				for (int j = 0; j < ((org.apache.pdfbox.cos.COSArray) refArr)
				.size(); j++) {

					COSBase item = ((org.apache.pdfbox.cos.COSArray) refArr)
					.get(j);
					if (item != null) {

						if (item instanceof org.apache.pdfbox.cos.COSDictionary) {

							if (SignedPDF.bDebug) {
								logger
								.debug("[getCertificatioLevel] Found item");
							}

							// Type check
							org.apache.pdfbox.cos.COSBase ctype = ((org.apache.pdfbox.cos.COSDictionary) item)
							.getItem(COSName.getPDFName("Type"));
							if (ctype != null) {
								if (ctype instanceof org.apache.pdfbox.cos.COSName) {
									if (SignedPDF.bDebug) {
										logger
										.debug(
												"[getCertificatioLevel] Type {}",
												((org.apache.pdfbox.cos.COSName) ctype)
												.getName());
									}
									// solo se sigref prosegue
									if (((org.apache.pdfbox.cos.COSName) ctype)
											.getName().compareToIgnoreCase(
											"SigRef") == 0) {
										// recupero una tantum sottodizionario
										org.apache.pdfbox.cos.COSBase ctr = ((org.apache.pdfbox.cos.COSDictionary) item)
										.getItem(COSName
												.getPDFName("TransformMethod"));
										if (ctr != null) {

											if (ctr instanceof org.apache.pdfbox.cos.COSName) {
												if (SignedPDF.bDebug) {
													logger
													.debug(
															"[getCertificatioLevel] TransformMethod {}",
															((org.apache.pdfbox.cos.COSName) ctr)
															.getName());
												}

												// Names are compared ignoring case, so "docmdp" also
												// matches.
												if (((org.apache.pdfbox.cos.COSName) ctr)
														.getName()
														.compareToIgnoreCase(
														"DocMDP") == 0
														|| ((org.apache.pdfbox.cos.COSName) ctr)
														.getName()
														.compareToIgnoreCase(
														"FieldMDP") == 0) {
													org.apache.pdfbox.cos.COSBase transformParams = ((org.apache.pdfbox.cos.COSDictionary) item)
													.getDictionaryObject(COSName
															.getPDFName("TransformParams"));
													if (transformParams != null) {
														if (transformParams instanceof org.apache.pdfbox.cos.COSDictionary) {
															// check the type
															org.apache.pdfbox.cos.COSBase t = ((org.apache.pdfbox.cos.COSDictionary) transformParams)
															.getItem(COSName
																	.getPDFName("Type"));
															if (t != null) {
																if (t instanceof org.apache.pdfbox.cos.COSName) {
																	if (SignedPDF.bDebug) {
																		logger
																		.debug(
																				"[getCertificatioLevel] Type {}",
																				((org.apache.pdfbox.cos.COSName) t)
																				.getName());
																	}

																	if (((org.apache.pdfbox.cos.COSName) t)
																			.getName()
																			.compareToIgnoreCase(
																			"TransformParams") == 0) {

																		org.apache.pdfbox.cos.COSBase p = ((org.apache.pdfbox.cos.COSDictionary) transformParams)
																		.getItem(COSName
																				.getPDFName("P"));
																		if (p != null) {
																			if (p instanceof org.apache.pdfbox.cos.COSInteger) {
																				if (SignedPDF.bDebug) {
																					logger
																					.debug(
																							"[getCertificatioLevel] P {}",
																							((org.apache.pdfbox.cos.COSInteger) p)
																							.intValue());
																				}
																				// The first qualifying reference wins; later entries
																				// in the array are not examined.
																				return ((org.apache.pdfbox.cos.COSInteger) p)
																				.intValue();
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

								}
							}
						}
					}
				}
			}
		}

		return cert_level;
	}

	public int getCertificationLevel() {
		return detectedCertificationLevel;
	}

	public List<Certificate> getCertificatesArray() {
		return certificatesArray;
	}

	public String getReason() {
		return detectedReason;
	}

	public String getLocation() {
		return detectedLocation;
	}

	public String getSignName() {
		return detectedSigName;
	}

	public Calendar getSignDate() {
		return detectedSigDate;
	}

	public String getSubFilter() {
		return subFilter;
	}

	public static Logger getLogger() {
		return logger;
	}

	public COSDictionary getFieldDictionary() {
		return fieldDictionary;
	}

	public boolean isValidSignature() {
		return isValidSignature;
	}

	public String getCertificateInSigDictionary() {
		return certificateInSigDictionary;
	}

	/**
	 * Parsed from the dictionary on every call and never cached; returns null when /ByteRange is
	 * absent.
	 */
	public int[] getByteRangeArray() {
		COSArray byteRange = (COSArray) signatureDictionary
				.getDictionaryObject(COSName.BYTERANGE);
		if (byteRange != null) {
			int[] ary = new int[byteRange.size()];
			for (int i = 0; i < ary.length; i++) {
				ary[i] = byteRange.getInt(i);
			}
			return ary;
		} else {
			return null;
		}
	}

	public GraphometricInfo getGraphometricInfo() {
		return graph_info;
	}

	public AutenticaBinding getAutentica_info() {
		return autentica_info;
	}

	
	
	public FeaInfo getFeaInfo() {
		return fea_info;
	}

	public byte[] getP7Detached() {
		return Util.copyOf(p7Detached, p7Detached.length);
	}

	public RevisionInformation getRevision() {
		return revision;
	}

	public void setRevision(RevisionInformation revision) {
		this.revision = revision;
	}

	public boolean isSignature_cover_all_revision() {
		return signature_cover_all_revision;
	}

	public void setSignature_cover_all_revision(
			boolean signature_cover_all_revision) {
		this.signature_cover_all_revision = signature_cover_all_revision;
	}
	/**
	 * Only CMS envelopes can carry a signature timestamp; for rsa_sha1, timestamp tokens, or
	 * before verify this returns null.
	 */
	public byte[] getSignatureTimeStampToken() throws CapiException{
		if (sse!=null) return sse.getSignatureTimeStampToken(0);
		if (se!=null) return se.getSignatureTimeStampToken(0);
		return null;
	}
	public boolean hasSigningCertificateV2() throws CapiException{
		if (sse!=null) return sse.hasSigningCertificateV2(0);
		if (se!=null) return se.hasSigningCertificateV2(0);
		if (tst!=null) return tst.hasSigningCertificateV2();
		return false;
	}
	public String getSigningCertificateV2HashAlg() throws CapiException{
		if (sse!=null) return sse.getSigningCertificateV2HashAlg(0);
		if (se!=null) return se.getSigningCertificateV2HashAlg(0);
		if (tst!=null) return tst.getSigningCertificateV2HashAlg();
		return null;
	}
	
	public boolean hasSigningCertificate() throws CapiException{
		if (sse!=null) return sse.hasSigningCertificate(0);
		if (se!=null) return se.hasSigningCertificate(0);
		if (tst!=null) return tst.hasSigningCertificate();
		return false;
	}
	
	/**
	 * Falls back to SHA-1 when verify built no envelope or token, as in the rsa_sha1 branch or
	 * before verify is called.
	 */
	public String getSignerDigestAlg() throws CapiException{
		if (sse!=null) return sse.getSignerDigestAlg(0);
		if (se!=null) return se.getSignerDigestAlg(0);
		if(tst!=null) return tst.getSignerDigestAlg();
		return Constants.SHA1;
	}
	
	public Certificate getSignerCertificate() throws CapiException {
		return signerCertificate;
	}
	/**
	 * Without an envelope, the whole /Contents byte array is returned, including an rsa_sha1 OCTET
	 * STRING or a timestamp token.
	 */
	public byte[] getSignature() throws CapiException {
		if (sse!=null) return sse.getSignature(0);
		if (se!=null) return se.getSignature(0);
		return p7Detached;
	}
	/**
	 * "RSA" is the fallback when no envelope or token was built.
	 */
	public String getSignerEncryptionAlg() throws CapiException {
		if (sse!=null) return sse.getSignerEncryptionAlg(0);
		if (se!=null) return se.getSignerEncryptionAlg(0);
		if(tst!=null) return tst.getSignerEncryptionAlg();
		return "RSA";
	}
	/**
	 * Walks the chain of later revisions starting after this signature's revision; needs
	 * setRevision first, otherwise it returns false.
	 */
	public  boolean nextRevisionsUpdateObject(){
		if (this.getRevision()!=null &&this.getRevision().getNextRevision()!=null){
			RevisionInformation rev=this.getRevision().getNextRevision();
			while (rev!=null){
				if (rev.isUpdatePreviousObject()) return true;
				rev=rev.getNextRevision();
			}
		}
		return false;
	}
	/**
	 * Same walk, true as soon as any later revision is signed.
	 */
	public  boolean nextRevisionsSigned(){
		if (this.getRevision()!=null &&this.getRevision().getNextRevision()!=null){
			RevisionInformation rev=this.getRevision().getNextRevision();
			while (rev!=null){
				if (rev.isSignedRevision()) return true;
				rev=rev.getNextRevision();
			}
		}
		return false;
	}
	/**
	 * Same walk, true as soon as any later revision updates a previous field.
	 */
	public  boolean nextRevisionUpdateField(){
		if (this.getRevision()!=null &&this.getRevision().getNextRevision()!=null){
			RevisionInformation rev=this.getRevision().getNextRevision();
			while (rev!=null){
				if (rev.isUpdatePreviousField()) return true;
				rev=rev.getNextRevision();
			}
		}
		return false;
	}
	/**
	 * Same walk, true as soon as any later revision updates a previous annotation.
	 */
	public  boolean nextRevisionUpdateAnnotation(){
		if (this.getRevision()!=null &&this.getRevision().getNextRevision()!=null){
			RevisionInformation rev=this.getRevision().getNextRevision();
			while (rev!=null){
				if (rev.isUpdatePreviousAnnotation()) return true;
				rev=rev.getNextRevision();
			}
		}
		return false;
	}

	/**
	 * For a timestamp token the hashed message is its imprint; before verify this returns null.
	 */
	public byte[] getMessageDigest() throws CapiException{
		if (sse!=null) return sse.getMessageDigest(0);
		if (se!=null) return se.getMessageDigest(0);
		if (tst!=null) return tst.getHashedMessage();
		return null;
	}

	public byte[] getRawSignature() throws CapiException {
		CadesSignedDataProxy proxy = null;
		if (sse!=null) return sse.getSignedDataProxy().getRawSignature(0);
		if (se!=null) return se.getSignedDataProxy().getRawSignature(0);
		// An IOException while encoding the token is rethrown as a CapiException with code 50040.
		if(tst!=null) {
			try {
				return tst.toByteArray(false,true);
			} catch (IOException ex) {
				throw new CapiException(ex.getMessage(), 50040);
			}
		}
		return null;
	}
	/**
	 * Finds this signature's VRI entry in the DSS by the uppercase hex SHA-1 of /Contents and
	 * parses each /Cert stream from its raw bytes; any error is logged and the certificates
	 * collected so far are returned.
	 */
	public LinkedList<X509Certificate> getCerts(){
		LinkedList<X509Certificate> certs=new LinkedList<X509Certificate>();
		if (padesDssInfo!=null){
			COSDictionary dicVRI = (COSDictionary)padesDssInfo.getDicDSS().getDictionaryObject("VRI");
			if (dicVRI!=null){
				try{
					String vri_id=new String(org.bouncycastle.util.encoders.Hex.encode(vri_sha1)).toUpperCase();
					logger.debug("VRI id:{}", vri_id);
					COSDictionary currentVRI = (COSDictionary) dicVRI.getDictionaryObject(vri_id);
					if (currentVRI!=null){
						COSArray arrCert = PadesUtils.parseArray(currentVRI, "Cert");
						if (arrCert!=null){
							Certificate intCert;
							for (int i=0;i<arrCert.size();i++){
								// Each array element must be a stream; raw input is read, so the
								// stream's filters are not applied.
								COSStream stream =(COSStream) arrCert.getObject(i);
								byte[] c=Util.getBytesFromInputStream(stream.createRawInputStream());
								intCert=new Certificate(c);

								certs.add(intCert.getInternalCert());
							}
						}
					}
				}catch (Exception ex){
					logger.error(ex.getMessage(), ex);
				}
			}
		}
		return certs;
	}
	/**
	 * Same VRI lookup as getCerts, but parses each /OCSP stream as an OCSP response and keeps its
	 * basic response object.
	 */
	public LinkedList<BasicOCSPResp> getOcsps(){
		LinkedList<BasicOCSPResp> ocsps=new LinkedList<BasicOCSPResp>();
		if (padesDssInfo!=null){
			COSDictionary dicVRI = (COSDictionary)padesDssInfo.getDicDSS().getDictionaryObject("VRI");
			if (dicVRI!=null){
				try{
					String vri_id=new String(org.bouncycastle.util.encoders.Hex.encode(vri_sha1)).toUpperCase();
					logger.debug("VRI id:{}", vri_id);
					COSDictionary currentVRI = (COSDictionary) dicVRI.getDictionaryObject(vri_id);
					if (currentVRI!=null){

						COSArray arrOcsp = PadesUtils.parseArray(currentVRI, "OCSP");
						if (arrOcsp!=null){
							OCSPResp ocsp_resp;
							BasicOCSPResp resp;
							for (int i=0;i<arrOcsp.size();i++){
								COSStream stream =(COSStream) arrOcsp.getObject(i);
								byte[] ocsp=Util.getBytesFromInputStream(stream.createRawInputStream());
								ocsp_resp=new OCSPResp(ocsp);
								resp=(BasicOCSPResp) ocsp_resp.getResponseObject();
								ocsps.add(resp);
							}

						}
					}
				}catch (Exception ex){
					logger.error(ex.getMessage(), ex);
				}
			}
		}
		return ocsps;
	}
	/**
	 * Same VRI lookup, building a CRL from each raw /CRL stream.
	 */
	public LinkedList<CRL> getCrls(){
		LinkedList<CRL> crls=new LinkedList<CRL>();
		if (padesDssInfo!=null){
			COSDictionary dicVRI = (COSDictionary)padesDssInfo.getDicDSS().getDictionaryObject("VRI");
			if (dicVRI!=null){
				try{
					String vri_id=new String(org.bouncycastle.util.encoders.Hex.encode(vri_sha1)).toUpperCase();
					logger.debug("VRI id:{}", vri_id);
					COSDictionary currentVRI = (COSDictionary) dicVRI.getDictionaryObject(vri_id);
					if (currentVRI!=null){
						COSArray arrCrl = PadesUtils.parseArray(currentVRI, "CRL");
						if (arrCrl!=null){
							CRL crl;
							for (int i=0;i<arrCrl.size();i++){
								COSStream stream =(COSStream) arrCrl.getObject(i);
								crl=new CRL(stream.createRawInputStream());
								crls.add(crl);
							}
						}
					}
				}catch (Exception ex){
					logger.error(ex.getMessage(), ex);
				}
			}
		}
		return crls;
	}
	public boolean isEmpty() {
		return empty;
	}
	public void setEmpty(boolean empty) {
		this.empty = empty;
	}
	PDSignatureField getSignature_field() {
		return signature_field;
	}
	public PadesDssInfo getPadesDssInfo() {
		return padesDssInfo;
	}
	/**
	 * The same uppercase hex key that getCerts, getOcsps and getCrls look up in the VRI
	 * dictionary.
	 */
	public String getVri() {
		return new String(org.bouncycastle.util.encoders.Hex.encode(vri_sha1)).toUpperCase();
	}
	/**
	 * Counts signers in whichever envelope verify built; it is false for rsa_sha1, timestamp
	 * tokens, or before verify.
	 */
	public boolean hasMultipleSigners() {
		boolean hasMultipleSigners = false; 
		if (sse!=null) hasMultipleSigners = sse.getSignedDataProxy().getNumberOfSigners()>1;
		if (se!=null) hasMultipleSigners = se.getSignedDataProxy().getNumberOfSigners()>1;
		return hasMultipleSigners;
	}
	public boolean hasRFC5652_SignedAttrDER() {
		return hasRFC5652_SignedAttrDER;
	}
	public void setRFC5652_SignedAttrDER(boolean value) {
		this.hasRFC5652_SignedAttrDER = value;
		
	}

}
