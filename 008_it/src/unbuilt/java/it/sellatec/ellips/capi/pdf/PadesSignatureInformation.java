/*
 * Reads one PDF signature field and its signature dictionary, then checks that signature against
 * the bytes of the original PDF. The constructor does all parsing up front. It collects the field
 * name, reason, location, date, SubFilter and certification level, any biometric, binding or FEA
 * metadata, and the raw Contents bytes, whose SHA-1 later keys the DSS VRI lookups. verify
 * re-reads the ByteRange bytes and picks a check by SubFilter, creating at most one of a
 * SignedEnvelope, a StreamSignedEnvelope or a TimeStampToken. It then checks the ByteRange layout
 * and the revision-coverage flag, which the caller must set beforehand. Most later accessors
 * delegate to whichever of those three objects verify created, and fall back to fixed defaults
 * otherwise.
 */
package it.sellatec.ellips.capi.pdf;

import it.sellatec.dts.draft15_rfc.crypto.api.TSException;
import it.sellatec.ellips.capi.cms.CadesSignedDataProxy;
import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.pades.PadesDssInfo;
import it.sellatec.ellips.capi.pades.PadesUtils;
import it.sellatec.ellips.capi.pades.enums.PdfProfile;
import it.sellatec.ellips.capi.pkcs7.SignedEnvelope;
import it.sellatec.ellips.capi.pkcs7.StreamSignedEnvelope;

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

/**
 * An instance built from a field without a value stays empty: every detail field stays null or
 * zero, and verify returns false.
 */
public class PadesSignatureInformation {

	/**
	 * The logger is named "SignedEnvelope" rather than after this class, and getLogger hands the
	 * same instance out.
	 */
	private static final Logger logger = Trace.getLogger("SignedEnvelope");

	/**
	 * Both dictionaries are set only when the field has a value. fieldDictionary is the field's
	 * own COS object, and signatureDictionary is its /V entry.
	 */
	private COSDictionary fieldDictionary;
	private COSDictionary signatureDictionary;

	private PDSignature pdSig = null;
	private String subFilter = null;

	private String detectedReason;
	private String detectedLocation;
	private String detectedSigName;
	private Calendar detectedSigDate;
	/**
	 * Starts false and changes only inside verify, so it reads false until verify has run.
	 */
	private boolean isValidSignature = false;
	/**
	 * Holds the /Cert entry as text when it is a string or a name. It stays null for any other
	 * type or when /Cert is absent.
	 */
	private String certificateInSigDictionary = null;
	/**
	 * Filled only by verify, from the envelope, token or /Cert certificates, depending on the
	 * SubFilter branch taken.
	 */
	private String[] certificatesArray;

	/**
	 * verify creates at most one of se, sse and tst. Most delegating getters check sse first, then
	 * se, then, for some getters, tst.
	 */
	private SignedEnvelope se = null;
	private StreamSignedEnvelope sse = null;
	private TimeStampToken tst = null;

	private GraphometricInfo graph_info = null;
	private AutenticaBinding autentica_info = null;

	/**
	 * The binary value of the /Contents string. It is parsed as ASN.1, hashed for the VRI key, and
	 * handed to the envelope or token in verify.
	 */
	private byte[] p7Detached = null;

	/**
	 * Holds the signer certificate in the string form returned by Certificate.getEncoded or the
	 * envelope. getSignerCertificate turns it back into a Certificate through its bytes.
	 */
	private String signerCertificate = null;
	/**
	 * The P value of the first DocMDP or FieldMDP reference, or 0 when none is found.
	 */
	private int detectedCertificationLevel = 0;

	private RevisionInformation revision = null;
	/**
	 * Set only through its setter and never by this class. It defaults to false, so verify returns
	 * false unless a caller has set it to true first.
	 */
	private boolean signature_cover_all_revision;

	private boolean empty = true;

	private PadesDssInfo padesDssInfo = null;

	/**
	 * SHA-1 of p7Detached, computed only when the Contents bytes begin with a parsable ASN.1
	 * object. Otherwise it stays null.
	 */
	private byte[] vri_sha1;
	private PDSignatureField signature_field;
	/**
	 * Defaults to true. Only the generic stream-envelope branch of verify overwrites it, and only
	 * after sse.verify(0) succeeds.
	 */
	private boolean hasRFC5652_SignedAttrDER = true;
	private PdfProfile pdfProfile;

	private FeaInfo fea_info = null;

	/**
	 * Everything is read eagerly here, while verify only adds the checks that need the PDF bytes.
	 * A field with a null value leaves empty true and pdfProfile null.
	 */
	public PadesSignatureInformation(PDSignatureField signature_field, PadesDssInfo padesDssInfo) {
		this.signature_field = signature_field;
		if (signature_field.getValue() != null) {
			this.empty = false;
			this.fieldDictionary = signature_field.getCOSObject();

			this.subFilter = null;
			this.detectedReason = null;
			this.detectedLocation = null;
			this.detectedSigDate = null;
			this.isValidSignature = false;
			this.p7Detached = null;
			this.detectedSigName = null;
			this.certificateInSigDictionary = null;
			this.detectedCertificationLevel = 0;
			this.padesDssInfo = padesDssInfo;
			this.hasRFC5652_SignedAttrDER = true;
			this.sse = null;
			this.certificatesArray = null;
			this.signerCertificate = null;
			this.se = null;
			// gets signature name
			COSString sigName = (COSString) this.fieldDictionary.getDictionaryObject(COSName.T);
			logger.debug("[initialize][PadesSignatureInformation] Signatue Field Name: " + sigName.getString());
			this.detectedSigName = sigName.getString();

			// /V is cast straight to a dictionary. A non-null field value is expected to be the
			// signature dictionary.
			this.signatureDictionary = (COSDictionary) this.fieldDictionary.getDictionaryObject(COSName.V);
			// get graphometric metadata
			COSBase bd = signatureDictionary.getItem("biometric_data");
			// biometric_data may be stored directly or as an indirect reference, so a COSObject is
			// unwrapped first. Only version "2.0.0" is parsed; any other version leaves graph_info
			// null.
			if (bd != null) {
				try {
					COSDictionary biometric_data = (COSDictionary) (bd instanceof COSObject ? ((COSObject) bd).getObject() : bd);
					if ("2.0.0".equals(biometric_data.getString("version"))) {
						COSArray g_blob = (COSArray) biometric_data.getItem("g_blob");
						// The g_blob array holds string chunks that are joined in array order and
						// then decoded as a single Base64 text. For example, ["QUJD","REVG"] is
						// decoded as "QUJDREVG".
						StringBuilder sb = new StringBuilder("");
						String s_blob = "";
						for (int i = 0; i < g_blob.size(); i++)
							sb.append(g_blob.getString(i));

						s_blob = sb.toString();

						String[] personal_data = null;
						COSArray a_personal_data = (COSArray) biometric_data.getItem("personal_data");
						personal_data = new String[a_personal_data.size()];
						for (int i = 0; i < a_personal_data.size(); i++)
							personal_data[i] = a_personal_data.getString(i);

						graph_info = new GraphometricInfo(Base64.decode(s_blob),
								Base64.decode(biometric_data.getString("Impronta_1")),
								Base64.decode(biometric_data.getString("Impronta_2")),
								Base64.decode(biometric_data.getString("Impr_signed")),
								biometric_data.getString("user_notice"), personal_data);
						// Only the first two integers of byte_range are read, so the array must
						// hold at least two COSInteger entries.
						COSArray byte_range = (COSArray) biometric_data.getItem("byte_range");
						long[] arr_byte_range = new long[2];

						arr_byte_range[0] = ((COSInteger) byte_range.get(0)).longValue();
						arr_byte_range[1] = ((COSInteger) byte_range.get(1)).longValue();

						graph_info.setByte_range(arr_byte_range);

					}
				} catch (CapiException ex) {
					logger.error("biometric_data non parsabile");
				}

			}

			// get autentica_d metadata
			COSBase autentica_d = signatureDictionary.getItem("binding_dictionary");
			if (autentica_d != null) {
				try {
					// binding_dictionary is cast directly to COSObject, so it must be an indirect
					// reference. Any Throwable, including a missing version entry, is logged and
					// leaves autentica_info null.
					COSDictionary autentica_data = (COSDictionary) ((COSObject) autentica_d).getObject();
					if (autentica_data.getString("version").equals("1.0.0")) {
						// read autenica data now
						String SP_signed = autentica_data.getString("SP_signed");
						String Imprt_SP = autentica_data.getString("Imprt_SP");

						COSArray byte_range = (COSArray) autentica_data.getItem("byte_range");
						long[] arr_byte_range = new long[2];
						arr_byte_range[0] = ((COSInteger) byte_range.get(0)).longValue();
						arr_byte_range[1] = ((COSInteger) byte_range.get(1)).longValue();

						// The same two-element byte range goes both to the constructor and to
						// setByte_range.
						autentica_info = new AutenticaBinding(SP_signed, Base64.decode(Imprt_SP), "1.0.0",
								arr_byte_range);
						autentica_info.setByte_range(arr_byte_range);
					}
				} catch (Throwable ex) {
					logger.error("autentica_d non parsabile");
				}

			}
			// get FEA SIGN
			COSBase fea_info_d = signatureDictionary.getItem("fea_dictionary");
			if (fea_info_d != null) {
				try {
					COSDictionary fea_info_data = (COSDictionary) ((COSObject) fea_info_d).getObject();
					// Only version "2.0.0" is read, and its fea_blob chunks are joined and
					// Base64-decoded the same way as g_blob. Any failure is logged and leaves
					// fea_info null.
					if (fea_info_data.getString("version").equals("2.0.0")) {
						COSArray fea_blob = (COSArray) fea_info_data.getItem("fea_blob");
						StringBuilder sb = new StringBuilder("");
						String s_blob = "";
						for (int i = 0; i < fea_blob.size(); i++)
							sb.append(fea_blob.getString(i));

						s_blob = sb.toString();
						COSArray byte_range = (COSArray) fea_info_data.getItem("byte_range");
						long[] arr_byte_range = new long[2];

						arr_byte_range[0] = ((COSInteger) byte_range.get(0)).longValue();
						arr_byte_range[1] = ((COSInteger) byte_range.get(1)).longValue();

						fea_info = new FeaInfo(Base64.decode(s_blob));
						fea_info.setByte_range(arr_byte_range);

					}
				} catch (Throwable ex) {
					logger.error("autentica_d non parsabile");
				}
			}
			COSString contents = (COSString) this.signatureDictionary.getDictionaryObject(COSName.CONTENTS);
			// /Cert is stored either as a string or as a name. It is kept here only as text; the
			// adbe.x509.rsa_sha1 branch of verify reads it again as raw bytes.
			COSBase cerDict = this.signatureDictionary.getDictionaryObject(COSName.getPDFName("Cert"));
			if (cerDict != null) {
				if (cerDict instanceof COSString) {
					this.certificateInSigDictionary = ((COSString) cerDict).getString();
				}
				if (cerDict instanceof COSName) {
					this.certificateInSigDictionary = ((COSName) cerDict).getName();
				}
			}

			this.p7Detached = contents.getBytes();

			try {
				// The first ASN.1 object must parse before the SHA-1 is taken. If parsing throws,
				// the exception is logged and vri_sha1 stays null.
				ASN1StreamParser in = new ASN1StreamParser(this.p7Detached);

				in.readObject().toASN1Primitive().getEncoded();
				vri_sha1 = Util.digestStreams("SHA1", new InputStream[] { new ByteArrayInputStream(this.p7Detached) });

			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}

			// PDSignature wraps the same dictionary, so reason, location, /M date and SubFilter
			// come straight from it. verify may later replace the date with the signing time from
			// the signature itself.
			this.pdSig = new PDSignature(this.signatureDictionary);

			this.detectedReason = this.pdSig.getReason();
			this.detectedLocation = this.pdSig.getLocation();
			this.detectedSigDate = this.pdSig.getSignDate();
			this.subFilter = this.pdSig.getSubFilter();

			logger.debug("[initialize][PadesSignatureInformation] Location: {}", this.detectedLocation);
			logger.debug("[initialize][PadesSignatureInformation] Reason: {}", this.detectedReason);
			logger.debug("[initialize][PadesSignatureInformation] SubFilter: {}", this.subFilter);
			// getting certification level
			COSBase refArr = pdSig.getCOSObject().getItem(COSName.getPDFName("Reference"));
			this.detectedCertificationLevel = getCertificationLevel(refArr);

			if (logger.isDebugEnabled()) {
				// getting byte range
				logger.debug("[initialize][PadesSignatureInformation] byteRangeArray: ");

				// getByteRangeArray rebuilds the array from the dictionary on every call, so this
				// debug loop reads /ByteRange once per element.
				if (this.getByteRangeArray() != null) {
					for (int h = 0; h < this.getByteRangeArray().length; h++) {
						logger.debug(" " + this.getByteRangeArray()[h]);
					}
				}
			}

			// setPdfProfile reads /V from fieldDictionary again instead of reusing
			// signatureDictionary.
			setPdfProfile();

		}
	}

	/**
	 * Determines if a SignatureField is valid
	 * 
	 * @return true if the signature is valid.
	 */
	public boolean verify(InputHandler origPdf) {
		// For an empty field all checks are skipped. isValidSignature keeps its prior value, which
		// is false unless setEmpty changed the state.
		if (!empty) {
			try {

				// Now verify the signature

				COSFilterInputStream signed_content_is = null;
				byte[] contents = null;
				try {

					// COSFilterInputStream returns only the bytes that the ByteRange (offset,
					// length) pairs cover. For example, [0, 1000, 19002, 500] yields bytes 0–999
					// followed by 19002–19501.
					signed_content_is = new COSFilterInputStream(origPdf.getInputAsNewStream(), this.getByteRangeArray());

					// try to get contents
					int[] byteRange = this.getByteRangeArray();
					int begin = byteRange[0] + byteRange[1] + 1;
					int len = byteRange[2] - begin;

					contents = getContents(new COSFilterInputStream(origPdf.getInputAsNewStream(),
							new int[] { begin, len }));

				} catch (Exception e) {
					logger.debug("Exception getting signed content: " + e.getMessage());

					e.printStackTrace();
				}

				byte[] digest = null;
				byte[] mdbytes = null;

				if (signed_content_is != null) {
					// With adbe.x509.rsa_sha1, the certificates come from /Cert and Contents holds
					// the raw RSA signature inside an ASN.1 octet string.
					if ("adbe.x509.rsa_sha1".equals(pdSig.getSubFilter())) {

						Collection certs = null;
						try {
							logger.debug(
									"[initialize][PadesSignatureInformation] subfilter adbe.x509.rsa_sha1, getting certificate...");

							COSString certificateString = (COSString) this.signatureDictionary
									.getDictionaryObject(COSName.getPDFName("Cert"));

							// generateCertificates returns every certificate in the /Cert bytes. A
							// /Cert that is not a COSString fails the cast, which leaves the
							// certificate collection null.
							byte[] certData = certificateString.getBytes();

							CertificateFactory factory = CertificateFactory.getInstance("X.509");
							ByteArrayInputStream certStream = new ByteArrayInputStream(certData);
							certs = factory.generateCertificates(certStream);
						} catch (Exception ex) {
							this.isValidSignature = false;
							logger.debug("no certificate found: " + ex.getMessage());
						}

						// With no certificates the stream is closed and isValidSignature is not
						// set to true.
						if (certs == null || certs.isEmpty()) {
							logger.debug("No certificate found");
							IOUtils.closeQuietly(signed_content_is);
						} else {
							logger.debug(
									"[initialize][PadesSignatureInformation] subfilter adbe.x509.rsa_sha1, digesting signed data ...");
							try {
								// The covered bytes are hashed with SHA-1 in 1024-byte reads. The
								// digest covers only the ByteRange parts, never the Contents gap.
								MessageDigest md = MessageDigest.getInstance("SHA1");

								byte[] dataBytes = new byte[1024];

								int nread = 0;
								while ((nread = signed_content_is.read(dataBytes, 0, dataBytes.length)) != -1) {
									md.update(dataBytes, 0, nread);
								}
								byte[] messagedigest = md.digest();
								logger.debug("[initialize][PadesSignatureInformation] digest done");
								String cd = new String(Hex.encode(messagedigest), "US-ASCII")
										.toUpperCase(Locale.ENGLISH);

								logger.debug("hash calcolato: " + cd);

								Iterator i = certs.iterator();
								X509Certificate signer = null;

								PublicKey pk = null;
								// The first certificate is taken as the signer, and its public key
								// recovers the signed block.
								if (i.hasNext()) {
									signer = (X509Certificate) i.next();
									pk = signer.getPublicKey();
									Certificate capiCert = new Certificate(signer.getEncoded());

									signerCertificate = capiCert.getEncoded();
									logger.debug("[initialize][PadesSignatureInformation] signerCertificate: "
											+ capiCert.getName());
								} else {
									logger.debug("No certificate found");
								}

								// The iterator already passed the signer, so certificatesArray
								// holds only the remaining certificates. For example, three
								// certificates in /Cert give an array of two.
								LinkedList<X509Certificate> v = new LinkedList<X509Certificate>();
								while (i.hasNext()) {
									X509Certificate crt = (X509Certificate) i.next();

									v.add(crt);
								}

								certificatesArray = new String[v.size()];
								for (int k = 0; k < v.size(); k++) {
									X509Certificate crt = v.get(k);
									Certificate capicert = new Certificate(crt);

									certificatesArray[k] = capicert.getEncoded();
								}
								ASN1StreamParser in = new ASN1StreamParser(this.p7Detached);

								ASN1OctetString oct = ASN1OctetString.getInstance(in.readObject());
								byte[] pkcs1signature = oct.getOctets();

								logger.debug(
										"[initialize][PadesSignatureInformation] decrypting signature and getting hash ... ");

								// Decrypting with the signer's public key under PKCS#1 padding
								// recovers the block that was signed.
								Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
								cipher.init(Cipher.DECRYPT_MODE, pk);
								byte[] cipherData = cipher.doFinal(pkcs1signature);

								String dec = new String(Hex.encode(cipherData), "US-ASCII").toUpperCase(Locale.ENGLISH);
								logger.debug("hash from decryption: " + dec);
								logger.debug("hash of pdf: " + cd);
								// Two forms are accepted: the digest behind the fixed prefix (35
								// bytes for a 20-byte SHA-1), or the bare 20-byte digest.
								if (Arrays.equals(cipherData, sha1DigestInfo(messagedigest))
										|| Arrays.equals(cipherData, messagedigest)) {
									logger.debug(
											"[initialize][PadesSignatureInformation] adbe.x509.rsa_sha1 successfully verified");

									this.isValidSignature = true;
								} else {
									logger.debug(
											"[initialize][PadesSignatureInformation] adbe.x509.rsa_sha1 not verified");
									this.isValidSignature = false;
								}

							} finally {
								IOUtils.closeQuietly(signed_content_is);
							}
						}
					} else if ("adbe.pkcs7.sha1".equals(pdSig.getSubFilter())) {
						logger.debug(
								"[initialize][PadesSignatureInformation] subfilter adbe.pkcs7.sha1, digesting signed data ...");
						try {
							MessageDigest md = MessageDigest.getInstance("SHA1");

							byte[] dataBytes = new byte[1024];

							int nread = 0;
							while ((nread = signed_content_is.read(dataBytes, 0, dataBytes.length)) != -1) {
								md.update(dataBytes, 0, nread);
							}
							mdbytes = md.digest();
							logger.debug("[initialize][PadesSignatureInformation] digest done");

							se = new SignedEnvelope(this.p7Detached, true);
							digest = se.getData();
							certificatesArray = se.listCertificates();
							signerCertificate = se.getSignerCertificate(0);

							// The signing time is formatted as yyyyMMddHHmmss and parsed back into
							// a Calendar, replacing the /M date. A null time keeps the date from
							// the constructor.
							String d = se.getSigningTime(0, "yyyyMMddHHmmss");

							logger.debug("[initialize][PadesSignatureInformation] signing time: " + d);
							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

							if (d != null) {
								Date date = sdf.parse(d);
								this.detectedSigDate = Calendar.getInstance();
								this.detectedSigDate.setTime(date);
							}
							try {
								se.verify(0);
								this.isValidSignature = true;
								logger.debug("[PadesSignatureInformation] valid signature");
							} catch (CapiException e) {
								// Error code 3010 marks the signature invalid, while any other
								// code is rethrown to the outer catch, where it is only logged.
								if (e.getErrorCode() != 3010) {
									throw e;
								}
								logger.debug("[initialize][PadesSignatureInformation]  invalid signature");
								this.isValidSignature = false;
							}
							// The digest comparison runs after se.verify, so a mismatch overrides
							// a successful envelope check.
							if (mdbytes != null) {
								logger.debug("[initialize][PadesSignatureInformation] comparing digest ...");
								if (!Arrays.equals(mdbytes, digest)) {
									logger.debug("[initialize][PadesSignatureInformation] digest do not match");
									this.isValidSignature = false;
								}
							} else {
								logger.debug("[initialize][PadesSignatureInformation] digest is null");
								this.isValidSignature = false;
							}
						} finally {
							IOUtils.closeQuietly(signed_content_is);
						}
					} else if ("ETSI.RFC3161".equals(pdSig.getSubFilter())) {
						try {
							tst = new TimeStampToken(this.p7Detached);
							certificatesArray = tst.listCertificates();
							signerCertificate = new String(tst.getTSACert());
							if (tst.getDate() != null) {
								this.detectedSigDate = Calendar.getInstance();
								this.detectedSigDate.setTime(tst.getDate());
							}
							try {
								boolean verifica = tst.verifySignature(tst.getTSACert());
								boolean verifica_contenuto = tst.compare(signed_content_is, null);
								if (verifica && verifica_contenuto) {

									this.isValidSignature = true;
									logger.debug("[PadesSignatureInformation] valid signature");
								}
							} catch (CapiException e) {
								if (e.getErrorCode() != 3010) {
									throw e;
								}
								logger.debug("[initialize][PadesSignatureInformation]  invalid signature");
								this.isValidSignature = false;
							}

						} finally {
							IOUtils.closeQuietly(signed_content_is);
						}
					} else {
						// Every other SubFilter is checked as a detached envelope, with the
						// covered bytes streamed in as its content. The DER flag is recorded only
						// after a successful verify.
						try {
							sse = new StreamSignedEnvelope(new ByteArrayInputStream(this.p7Detached), signed_content_is);
							certificatesArray = sse.listCertificates();
							signerCertificate = sse.getSignerCertificate(0);

							String d = sse.getSigningTime(0, "yyyyMMddHHmmss");

							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

							if (d != null) {
								Date date = sdf.parse(d);
								this.detectedSigDate = Calendar.getInstance();
								this.detectedSigDate.setTime(date);
							}
							try {
								sse.verify(0);
								this.isValidSignature = true;
								setRFC5652_SignedAttrDER(sse.hasRFC5652_SignedAttrDER(0));

								logger.debug("[PadesSignatureInformation] valid signature");
							} catch (CapiException e) {
								if (e.getErrorCode() != 3010) {
									throw e;
								}
								logger.debug("[initialize][PadesSignatureInformation]  invalid signature");
								this.isValidSignature = false;
							}
						} finally {
							IOUtils.closeQuietly(signed_content_is);
						}
					}
				}

				// The ByteRange layout is checked only after a cryptographic check has passed.
				if (!isValidSignature) {
					logger.debug("[initialize][PadesSignatureInformation] signature is invalid. Skip byterange check.");
				} else if (this.getByteRangeArray() != null) {

					// The gap between the two ranges holds the Contents as hex text plus its two
					// delimiters, so it must equal twice the signature's byte length. For example,
					// [0, 1000, 19002, 500] gives 19002 − 1000 − 2 = 18000, which matches a
					// 9000-byte p7Detached.
					int calculatedSignatureSize = this.getByteRangeArray()[2] - this.getByteRangeArray()[1] - 2;
					if (SignedPDF.bDebug) {
						logger.debug(
								"[initialize][PadesSignatureInformation] calculatedSignatureSize: " + calculatedSignatureSize);
					}
					int realSignatureSize = p7Detached.length * 2;

					if (SignedPDF.bDebug) {
						logger.debug("[initialize][PadesSignatureInformation] realSignatureSize: " + realSignatureSize);
					}
					// The end offset of the signed revision, for example 19002 + 500 = 19502. It
					// is only logged.
					int calculatedSize = this.getByteRangeArray()[2] + this.getByteRangeArray()[3];
					if (SignedPDF.bDebug) {
						logger.debug("[PadesSignatureInformation] calculatedRevisionSize: " + calculatedSize);
					}

					// check byte range
					if (SignedPDF.bDebug) {
						logger.debug("[initialize][PadesSignatureInformation] First ByteRange Offset: "
								+ this.getByteRangeArray()[0]);

					}
					// The first range must start at offset 0, and only then is the signature size
					// compared.
					if (this.getByteRangeArray()[0] != 0) {
						logger.debug(
								"[initialize][PadesSignatureInformation] invalid byteRange: first byte is not 0");
						this.isValidSignature = false;
					} else {
						if (calculatedSignatureSize != realSignatureSize) {
							logger.debug(
									"[initialize][PadesSignatureInformation] invalid byteRange: SignatureSize does not match");
							this.isValidSignature = false;
						} else {
							logger.debug("[initialize][PadesSignatureInformation] valid byteRange");
						}
					}
				} else {
					logger.debug("[initialize][PadesSignatureInformation] invalid byteRange");
					this.isValidSignature = false;
				}

			} catch (ParseException ex) {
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
		// Even a fully verified signature is reported invalid unless
		// setSignature_cover_all_revision(true) was called before verify.
		if (isValidSignature) {

			if (!isSignature_cover_all_revision()) {
				isValidSignature = false;
			}
		}
		return isValidSignature;

	}

	/**
	 * Prepends a fixed 15-byte prefix to the hash, so a 20-byte SHA-1 becomes 35 bytes, the form
	 * compared against the decrypted RSA block.
	 */
	private static byte[] sha1DigestInfo(byte[] hash) {
		byte[] prefix = Hex.decode("3021300906052B0E03021A05000414");
		byte[] out = new byte[prefix.length + hash.length];
		System.arraycopy(prefix, 0, out, 0, prefix.length);
		System.arraycopy(hash, 0, out, prefix.length, hash.length);
		return out;
	}

	private byte[] getContents(COSFilterInputStream fis) throws IOException {
		ByteArrayOutputStream byteOS = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];
		int c;
		while ((c = fis.read(buffer)) != -1) {
			if (buffer[0] != '<' && buffer[0] != '(') {
				if (buffer[c - 1] == '>' || buffer[c - 1] == ')') {
					byteOS.write(buffer, 0, c - 1);
				} else {
					byteOS.write(buffer, 0, c);
				}
			} else {
				byteOS.write(buffer, 1, c);
			}
		}

		fis.close();
		return COSString.parseHex(byteOS.toString("ISO-8859-1")).getBytes();
	}

	public COSDictionary getSignatureDictionary() {
		return signatureDictionary;
	}

	public String getName() {
		return this.detectedSigName;
	}

	/**
	 * Walks the /Reference array and returns P from the first SigRef entry whose TransformMethod
	 * is DocMDP or FieldMDP (case-insensitive) and whose TransformParams has Type TransformParams
	 * and an integer P. Array items and the Type, TransformMethod and P entries are read without
	 * dereferencing, so only direct objects match; TransformParams itself is resolved. Otherwise
	 * it returns 0.
	 */
	private int getCertificationLevel(COSBase refArr) {
		if (refArr != null && (refArr instanceof COSArray)) {
			if (SignedPDF.bDebug) {
				logger.debug("[getCertificatioLevel] Found Reference");
			}
			for (int j = 0; j < ((COSArray) refArr).size(); j++) {
				COSBase item = ((COSArray) refArr).get(j);
				if (item != null && (item instanceof COSDictionary)) {
					if (SignedPDF.bDebug) {
						logger.debug("[getCertificatioLevel] Found item");
					}
					COSBase ctype = ((COSDictionary) item).getItem(COSName.getPDFName("Type"));
					if (ctype != null && (ctype instanceof COSName)) {
						if (SignedPDF.bDebug) {
							logger.debug("[getCertificatioLevel] Type " + ((COSName) ctype).getName());
						}
						if (((COSName) ctype).getName().compareToIgnoreCase("SigRef") == 0) {
							COSBase ctr = ((COSDictionary) item).getItem(COSName.getPDFName("TransformMethod"));
							if (ctr != null && (ctr instanceof COSName)) {
								if (SignedPDF.bDebug) {
									logger.debug(
											"[getCertificatioLevel] TransformMethod " + ((COSName) ctr).getName());
								}
								if (((COSName) ctr).getName().compareToIgnoreCase("DocMDP") == 0
										|| ((COSName) ctr).getName().compareToIgnoreCase("FieldMDP") == 0) {

									COSBase transformParams = ((COSDictionary) item)
											.getDictionaryObject(COSName.getPDFName("TransformParams"));
									if (transformParams != null && (transformParams instanceof COSDictionary)) {
										COSBase t = ((COSDictionary) transformParams).getItem(COSName.getPDFName("Type"));
										if (t != null && (t instanceof COSName)) {
											if (SignedPDF.bDebug) {
												logger.debug("[getCertificatioLevel] Type "
														+ ((COSName) t).getName());
											}
											if (((COSName) t).getName().compareToIgnoreCase("TransformParams") == 0) {
												COSBase p = ((COSDictionary) transformParams).getItem(COSName.getPDFName("P"));
												if (p != null && (p instanceof COSInteger)) {
													if (SignedPDF.bDebug) {
														logger.debug("[getCertificatioLevel] P "
																+ ((COSInteger) p).intValue());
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
		return 0;
	}

	public int getCertificationLevel() {
		return this.detectedCertificationLevel;
	}

	/**
	 * certificatesArray is set only by verify, so this must be called after verify. It returns a
	 * copy.
	 */
	public String[] getCertificatesArray() {

		return (String[]) Util.copyOf(certificatesArray, certificatesArray.length);

	}

	public String getReason() {
		return this.detectedReason;
	}

	public String getLocation() {
		return this.detectedLocation;
	}

	public String getSignName() {
		return this.detectedSigName;
	}

	public Calendar getSignDate() {
		return this.detectedSigDate;
	}

	public String getSubFilter() {
		return this.subFilter;
	}

	/**
	 * Getter per l'attributo logger
	 * 
	 * @return Il valore dell'attributo logger
	 */
	public static Logger getLogger() {
		return logger;
	}

	public COSDictionary getFieldDictionary() {
		return fieldDictionary;
	}

	/**
	 * Getter per l'attributo isValidSignature
	 * 
	 * @return Il valore dell'attributo isValidSignature
	 */
	public boolean isIsValidSignature() {
		return this.isValidSignature;
	}

	public String getCertificateInSigDictionary() {
		return this.certificateInSigDictionary;
	}

	/**
	 * Built fresh from /ByteRange on each call, one getInt per entry. It returns null when the
	 * entry is absent.
	 */
	public int[] getByteRangeArray() {
		COSArray byteRange = (COSArray) signatureDictionary.getDictionaryObject(COSName.BYTERANGE);
		if (byteRange != null) {
			int[] ary = new int[byteRange.size()];
			for (int i = 0; i < ary.length; i++) {
				ary[i] = byteRange.getInt(i);
			}
			return ary;
		}
		return null;
	}

	public GraphometricInfo getGraphometricInfo() {
		return this.graph_info;
	}

	public AutenticaBinding getAutentica_info() {
		return this.autentica_info;
	}
	
	public FeaInfo getFeaInfo(){
		return this.fea_info;
	}

	/**
	 * Returns a copy so callers cannot change the bytes used for hashing and verification.
	 */
	public byte[] getP7Detached() {
		return Util.copyOf(this.p7Detached, this.p7Detached.length);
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

	public void setSignature_cover_all_revision(boolean signature_cover_all_revision) {
		this.signature_cover_all_revision = signature_cover_all_revision;
	}

	/**
	 * Only the two envelopes carry a signature time stamp, so the time-stamp and rsa_sha1 cases
	 * return null.
	 */
	public byte[] getSignatureTimeStampToken() throws CapiException {
		if (sse != null)
			return sse.getSignatureTimeStampToken(0);
		else if (se != null)
			return se.getSignatureTimeStampToken(0);
		else
			return null;
	}

	/**
	 * A token that throws TSException counts as having no signing-certificate-v2 attribute. The
	 * same fallback pattern, returning false or null, is used by the next two getters.
	 */
	public boolean hasSigningCertificateV2() throws CapiException {
		if (sse != null)
			return sse.hasSigningCertificateV2(0);
		else if (se != null)
			return se.hasSigningCertificateV2(0);
		else if (this.tst != null) {
			try {
				return tst.hasSigningCertificateV2();
			} catch (TSException e) {
				return false;
			}
		} else
			return false;
	}

	public String getSigningCertificateV2HashAlg() throws CapiException {
		if (sse != null)
			return sse.getSigningCertificateV2HashAlg(0);
		else if (se != null)
			return se.getSigningCertificateV2HashAlg(0);
		else if (this.tst != null) {
			try {
				return tst.getSigningCertificateV2HashAlg();
			} catch (TSException e) {
				return null;
			}
		} else
			return null;
	}

	public boolean hasSigningCertificate() throws CapiException {
		if (sse != null)
			return sse.hasSigningCertificate(0);
		else if (se != null)
			return se.hasSigningCertificate(0);
		else if (this.tst != null) {
			try {
				return tst.hasSigningCertificate();
			} catch (TSException e) {
				return false;
			}
		} else
			return false;
	}

	/**
	 * When no envelope or token exists, as after the rsa_sha1 branch or before verify, or the
	 * token throws, the result defaults to "SHA1".
	 */
	public String getSignerDigestAlg() throws CapiException {
		if (sse != null)
			return sse.getSignerDigestAlg(0);
		else if (se != null)
			return se.getSignerDigestAlg(0);
		else if (this.tst != null) {
			try {
				return tst.getSignerDigestAlg();
			} catch (TSException e) {
				return "SHA1";
			}
		} else
			return "SHA1";
	}

	/**
	 * Rebuilds the Certificate from the stored string's bytes. Any failure is logged and rethrown
	 * as CapiException with code 50050, and null is returned when no signer was recorded.
	 */
	public Certificate getSignerCertificate() throws CapiException {
		try {
			if (this.signerCertificate == null)
				return null;

			return new Certificate(signerCertificate.getBytes());
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Internal error", 50050);
		}
	}

	/**
	 * tst is not consulted here, so for time-stamp and rsa_sha1 signatures the whole Contents
	 * value is returned.
	 */
	public byte[] getSignature() throws CapiException {
		if (sse != null)
			return sse.getSignature(0);
		else if (se != null)
			return se.getSignature(0);
		else
			return this.p7Detached;
	}

	/**
	 * Falls back to "RSA" when there is no envelope or token, or when the token throws
	 * TSException, which is only logged.
	 */
	public String getSignerEncryptionAlg() throws CapiException {
		if (sse != null)
			return sse.getSignerEncryptionAlg(0);
		else if (se != null)
			return se.getSignerEncryptionAlg(0);
		else if (this.tst != null) {
			try {
				return tst.getSignerEncryptionAlg();
			} catch (TSException e) {
				logger.debug(e.getMessage(), e);
			}

		}
		return "RSA";
	}

	/**
	 * Tells whether any later revision updates an object of a previous revision.
	 * 
	 * @return true if a following revision updates a previous object.
	 */
	public boolean nextRevisionsUpdateObject( ) {
		
		// Starts from the revision after this one and follows getNext_revision to the end of the
		// chain. It returns true at the first revision that updates an earlier object.
		if (this.getRevision() != null) {
			RevisionInformation rev = this.getRevision();
			while ((rev = rev.getNext_revision()) != null) {
				if (rev.isUpdate_previus_object()) {
					return true;
				}

			}
		}

		return false;
	}

	public boolean nextRevisionUpdateField( ) {
		// Unlike nextRevisionsUpdateObject, this and the annotation check look only at the
		// immediately following revision.
		if (this.getRevision() != null && this.getRevision().getNext_revision() != null) {

			return this.getRevision().getNext_revision().isUpdate_previus_field();
		}

		return false;
	}

	public boolean nextRevisionUpdateAnnoatation( ) {
		if (this.getRevision() != null && this.getRevision().getNext_revision() != null) {

			return this.getRevision().getNext_revision().isUpdate_previus_annotation();
		}

		return false;
	}

	/**
	 * Unlike getSignature, this method also asks the time-stamp token, returning its hashed
	 * message.
	 */
	public byte[] getMessageDigest() throws CapiException {
		if (this.sse != null)
			return sse.getMessageDigest(0);
		else if (this.se != null)
			return se.getMessageDigest(0);
		else if (this.tst != null)
			return tst.getHashedMessage();
		else
			return null;

	}

	public byte[] getRawSignature() throws CapiException {
		CadesSignedDataProxy proxy = null;
		if (this.sse != null)
			return sse.getSignedDataProxy().getRawSignature(0);
		else if (this.se != null) {
			return se.getSignedDataProxy().getRawSignature(0);
		} else if (this.tst != null) {
			return tst.toByteArray(false, true);
		} else
			return null;
	}

	/**
	 * Looks up the VRI entry keyed by the upper-case hex SHA-1 of Contents; a 20-byte digest gives
	 * a 40-character key. Each Cert stream is read raw, without filter decoding, and parsed as a
	 * certificate. Any failure is logged, and the certificates read so far are returned.
	 */
	public LinkedList<X509Certificate> getCerts() {
		LinkedList<X509Certificate> certs = new LinkedList<X509Certificate>();
		if (this.padesDssInfo != null) {

			COSDictionary dicVRI;
			dicVRI = (COSDictionary) this.padesDssInfo.getDicDSS().getDictionaryObject("VRI");
			if (dicVRI != null) {
				/* retriving the VRI array */
				try {

					String vri_id = (new String(Hex.encode(vri_sha1))).toUpperCase();

					logger.debug("VRI id:{}", vri_id);

					COSDictionary currentVRI = (COSDictionary) dicVRI.getDictionaryObject(vri_id);
					if (currentVRI != null) {
						COSArray arrCert = PadesUtils.parseArray(currentVRI, "Cert");

						if (arrCert != null) {
							for (int i = 0; i < arrCert.size(); i++) {
								COSStream stream = (COSStream) arrCert.getObject(i);
								byte[] c = Util.getBytesFromInputStream(stream.createRawInputStream());
								Certificate intCert=new Certificate(c);
								certs.add(intCert.getInternalCert());
							}

						}
					}
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
				}

			}
		}

		return certs;
	}

	/**
	 * Uses the same VRI key as getCerts. Each OCSP stream is parsed as an OCSPResp whose response
	 * object is cast to BasicOCSPResp, and a failure stops the loop and keeps the earlier entries.
	 */
	public LinkedList<BasicOCSPResp> getOcsps() {
		LinkedList<BasicOCSPResp> ocsps = new LinkedList<BasicOCSPResp>();
		if (this.padesDssInfo != null) {

			COSDictionary dicVRI;
			dicVRI = (COSDictionary) this.padesDssInfo.getDicDSS().getDictionaryObject("VRI");
			if (dicVRI != null) {
				/* retriving the VRI array */
				try {

					String vri_id = (new String(Hex.encode(vri_sha1))).toUpperCase();

					logger.debug("VRI id:{}", vri_id);

					COSDictionary currentVRI = (COSDictionary) dicVRI.getDictionaryObject(vri_id);
					if (currentVRI != null) {
						COSArray arrOcsp = PadesUtils.parseArray(currentVRI, "OCSP");
						if (arrOcsp != null) {
							for (int i = 0; i < arrOcsp.size(); i++) {
								COSStream stream = (COSStream) arrOcsp.getObject(i);
								byte[] ocsp = Util.getBytesFromInputStream(stream.createRawInputStream());
								BasicOCSPResp resp = (BasicOCSPResp) new OCSPResp(ocsp).getResponseObject();
								ocsps.add(resp);
							}

						}
					}
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
				}

			}
		}

		return ocsps;
	}

	/**
	 * Same lookup as getCerts, with each raw CRL stream wrapped in a CRL. A failure returns the
	 * CRLs parsed so far.
	 */
	public LinkedList<CRL> getCrls() {
		LinkedList<CRL> crls = new LinkedList<CRL>();
		if (this.padesDssInfo != null) {

			COSDictionary dicVRI;
			dicVRI = (COSDictionary) this.padesDssInfo.getDicDSS().getDictionaryObject("VRI");
			if (dicVRI != null) {
				/* retriving the VRI array */
				try {

					String vri_id = (new String(Hex.encode(vri_sha1))).toUpperCase();

					logger.debug("VRI id:{}", vri_id);

					COSDictionary currentVRI = (COSDictionary) dicVRI.getDictionaryObject(vri_id);
					if (currentVRI != null) {
						COSArray arrCrl = PadesUtils.parseArray(currentVRI, "CRL");
						if (arrCrl != null) {
							for (int i = 0; i < arrCrl.size(); i++) {
								COSStream stream = (COSStream) arrCrl.getObject(i);
								byte[] bcrl = Util.getBytesFromInputStream(stream.createRawInputStream());
								CRL crl = new CRL(bcrl);
								crls.add(crl);
							}

						}
					}
				} catch (Exception ex) {
					logger.error(ex.getMessage(), ex);
				}

			}
		}

		return crls;
	}
	
	/**
	 * Only the SubFilter adbe.pkcs7.detached gives BASIC. Any other SubFilter, or a missing one,
	 * gives PADES.
	 */
	private void setPdfProfile(){
		boolean isBasic = false;
		//Check subfilter
		COSDictionary valueField = (COSDictionary)this.fieldDictionary.getDictionaryObject(COSName.V);
		if (valueField != null) {
			COSName subFilter = (COSName)valueField.getDictionaryObject(COSName.getPDFName("SubFilter"));
			if (subFilter != null &&
				subFilter.getName().equals("adbe.pkcs7.detached")) {
				isBasic = true;
			}
		}

		this.pdfProfile = isBasic ? PdfProfile.BASIC : PdfProfile.PADES;
	}

	/**
	 * isEmpty.
	 * 
	 * @return the empty
	 */
	public boolean isEmpty() {
		return empty;
	}

	/**
	 * empty.
	 * 
	 * @param empty
	 *            the empty to set
	 */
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
	 * Gives the same key that getCerts, getOcsps and getCrls use for the VRI lookup.
	 */
	public String getVri() {
		String vri_id = (new String(Hex.encode(vri_sha1))).toUpperCase();
		return vri_id;
	}

	public boolean hasRFC5652_SignedAttrDER() {
		return hasRFC5652_SignedAttrDER;
	}

	/**
	 * verify also sets this flag, from the stream envelope, after a successful check.
	 */
	public void setRFC5652_SignedAttrDER(boolean value) {
		hasRFC5652_SignedAttrDER = value;
	}
	
	public PdfProfile getPdfProfile(){
		return this.pdfProfile;
	}
}
