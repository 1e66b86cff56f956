/*
 * Inspects DER, PEM or Base64 inputs, reports a content type OID and checks ESS certificate
 * identifiers against certificates. parseDer adds a decoding filter chosen from the first byte.
 * retrieveDerID then reads the top-level sequence with a streaming parser, and it descends into
 * the embedded content only when the outer type is one particular OID. Both validateESSCertID
 * overloads compare hash, serial and issuer name and report any mismatch or error as a
 * CapiException.
 */
package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.filter.Base64InputFilter;
import it.sellatec.ellips.capi.datahandlers.inputs.filter.PEMInputFilter;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTaggedObjectParser;
import org.bouncycastle.asn1.DERSequenceParser;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;

/**
 * The Class DerParserUtils.
 */
public class DerParserUtils {

	/**
	 * Parses the der.
	 *
	 * @param source
	 *            the source
	 * @param resetFilter
	 *            the reset filter
	 * @return the input handler
	 * @throws CapiException
	 *             the capi exception
	 */
	private static InputHandler parseDer(InputHandler source, boolean resetFilter) throws CapiException {

		// This returns before the try, so the finally block never runs on a null source.
		if (source == null) {
			return null;
		}

		InputHandler objReturn = null;

		try {
			// A first byte of 0x30 adds no filter, 0x2D adds the PEM filter, and any other value
			// adds the Base64 filter.
			int firstByte = source.getInputAsNewStream().read();

			boolean bIsDer = firstByte == 0x30;
			boolean bIsPem = firstByte == 0x2D;

			if (!bIsPem && !bIsDer) {
				source.addFilter(new Base64InputFilter());
			} else if (bIsPem) {
				source.addFilter(new PEMInputFilter());
			}

			objReturn = source;

		} catch (IOException e) {
			return null;
		} finally {
			// With resetFilter true the source's filters are reset before returning, which would
			// undo the choice above, so retrieveDerID passes false and resets in its own finally
			// block.
			if (resetFilter) {
				source.resetFilter();
			}
		}

		return objReturn;
	}

	/**
	 * Retrieve der ID.
	 *
	 * @param source
	 *            the source
	 * @param resetFilter
	 *            the reset filter
	 * @return the string
	 * @throws CapiException
	 *             the capi exception
	 */
	public static String retrieveDerID(InputHandler source, boolean resetFilter) throws CapiException {
		try {
			InputHandler handler = parseDer(source, false);

			ASN1StreamParser parser = new ASN1StreamParser(handler.getInputAsNewStream());
			ASN1SequenceParser asn1seq = (ASN1SequenceParser) parser.readObject();
			ASN1Encodable obj = asn1seq.readObject();

			// If the first element is itself a sequence, the OID is taken from the start of the
			// next sequence instead, e.g. SEQUENCE { SEQUENCE {...}, SEQUENCE { OID, ... } }
			// yields the OID inside the second sequence.
			if (obj.toASN1Primitive() instanceof ASN1Sequence) {
				obj = asn1seq.readObject();
				asn1seq = ((ASN1Sequence) obj.toASN1Primitive()).parser();
				obj = asn1seq.readObject();
			}

			if (obj == null || !(obj instanceof ASN1ObjectIdentifier)) {
				return null;
			}

			ASN1ObjectIdentifier contentType = (ASN1ObjectIdentifier) obj;

			// Any other OID is returned at once; only this one is inspected further.
			if (!contentType.getId().equals("1.2.840.113549.1.7.2")) {
				return contentType.getId();
			}

			obj = asn1seq.readObject();

			// For a fully parsed tagged object, the third element of the inner sequence is opened,
			// and its first element, if it is an OID, becomes the reported type.
			if (obj instanceof ASN1TaggedObject) {
				obj = ((ASN1TaggedObject) obj).getObject();

				asn1seq = ((ASN1Sequence) obj.toASN1Primitive()).parser();
				obj = asn1seq.readObject();
				obj = asn1seq.readObject();
				obj = asn1seq.readObject();
				asn1seq = ((ASN1Sequence) obj.toASN1Primitive()).parser();
				obj = asn1seq.readObject();

				if (obj != null && obj instanceof ASN1ObjectIdentifier) {
					contentType = (ASN1ObjectIdentifier) obj;
				} else {
					return null;
				}

			} else if (obj instanceof BERTaggedObjectParser) {
				// For a streamed tagged object, the whole inner sequence is searched recursively;
				// the fixed OID is returned if found, otherwise the outer content type.
				asn1seq = (ASN1SequenceParser) ((BERTaggedObjectParser) obj).getObjectParser(0, true);
				boolean bSubCheck = checkSubSeq(asn1seq, "1.2.840.113549.1.9.16.1.4");

				if (bSubCheck) {
					return "1.2.840.113549.1.9.16.1.4";
				}
			}

			return contentType.getId();

		} catch (Exception ex) {
			// Any error, including a failed cast on an unexpected element, gives null, so this
			// method never throws to its caller.
			return null;
		} finally {
			if (resetFilter && source != null) {
				source.resetFilter();
			}
		}
	}

	/**
	 * Check sub seq.
	 *
	 * @param asn1seq
	 *            the asn 1 seq
	 * @param searchId
	 *            the search id
	 * @return true, if successful
	 */
	private static boolean checkSubSeq(ASN1SequenceParser asn1seq, String searchId) {

		try {
			ASN1Encodable obj = asn1seq.readObject();

			// Depth-first search: OIDs are compared, nested sequence parsers are searched
			// recursively and other elements are skipped; an I/O error counts as not found.
			while (obj != null) {
				if (obj instanceof ASN1ObjectIdentifier) {
					ASN1ObjectIdentifier contentType = (ASN1ObjectIdentifier) obj;
					if (contentType.getId().equals(searchId)) {
						return true;
					}
				} else if (obj instanceof ASN1SequenceParser) {

					boolean bSubCheck = checkSubSeq(((ASN1Sequence) obj.toASN1Primitive()).parser(), searchId);
					if (bSubCheck) {
						return true;
					}
				}

				obj = asn1seq.readObject();
			}

			return false;
		} catch (IOException ex) {
			return false;
		}

	}

	/**
	 * Validate ESS cert ID.
	 *
	 * @param certID
	 *            the cert ID
	 * @param cert
	 *            the cert
	 * @throws CapiException
	 *             the capi exception
	 */
	public static void validateESSCertID(ESSCertID certID, X509Certificate cert) throws CapiException {
		try {
			// In this overload the hash is always SHA-1, computed with the BouncyCastle provider
			// and compared with MessageDigest.isEqual.
			if (!MessageDigest.isEqual(certID.getCertHash(),
					MessageDigest.getInstance("SHA-1", ProvUtils.bcProvider)
							.digest(cert.getEncoded()))) {
				throw new CapiException("ESSCertIDv1 certificate hash does not match certID hash",
						CapiException.CERT_VERIFY);
			}

			// Serial and issuer are checked only when an IssuerSerial is present; otherwise a hash
			// match alone passes.
			if (certID.getIssuerSerial() != null) {
				if (!certID.getIssuerSerial().getSerial().getValue().equals(cert.getSerialNumber())) {
					throw new CapiException(
							"ESSCertIDv1 certificate serial number does not match certID serial number",
							CapiException.CERT_VERIFY);
				}

				GeneralName[] names = certID.getIssuerSerial().getIssuer().getNames();
				X500Name x500nameCertificate = X500Name
						.getInstance(ASN1Primitive.fromByteArray(cert.getIssuerX500Principal().getEncoded()));

				boolean found = false;

				// Only directoryName entries are compared, and one match is enough; a list with no
				// such entry fails.
				for (int i = 0; i != names.length; i++) {
					if (names[i].getTagNo() == GeneralName.directoryName) {
						if (X500Name.getInstance(names[i].getName()).equals(x500nameCertificate)) {
							found = true;
							break;
						}
					}
				}

				if (!found) {
					throw new CapiException(
							"ESSCertIDv1 certificate Issuer Name does not match certID Issuer Name",
							CapiException.CERT_VERIFY);
				}
			}
		} catch (Exception ex) {
			// CapiExceptions are wrapped again with their error code kept; any other error, such
			// as an unknown algorithm, becomes INVALID_SIGNATURE.
			if (ex instanceof CapiException) {
				throw new CapiException(ex.getMessage(), ((CapiException) ex).getErrorCode(), ex);
			} else {
				throw new CapiException(ex.getMessage(), CapiException.INVALID_SIGNATURE, ex);
			}
		}
	}

	/**
	 * Validate ESS cert ID.
	 *
	 * @param certID
	 *            the cert ID
	 * @param cert
	 *            the cert
	 * @throws CapiException
	 *             the capi exception
	 */
	public static void validateESSCertID(ESSCertIDv2 certID, X509Certificate cert) throws CapiException {
		try {
			// The hash algorithm here comes from the certID's own algorithm OID, so an algorithm
			// the provider lacks ends as INVALID_SIGNATURE.
			if (!MessageDigest.isEqual(certID.getCertHash(), MessageDigest
					.getInstance(certID.getHashAlgorithm().getAlgorithm().getId(), ProvUtils.bcProvider)
					.digest(cert.getEncoded()))) {
				throw new CapiException("ESSCertIDv2 certificate hash does not match certID hash",
						CapiException.CERT_VERIFY);
			}

			if (certID.getIssuerSerial() != null) {
				if (!certID.getIssuerSerial().getSerial().getValue().equals(cert.getSerialNumber())) {
					throw new CapiException(
							"ESSCertIDv2 certificate serial number does not match certID serial number",
							CapiException.CERT_VERIFY);
				}

				GeneralName[] names = certID.getIssuerSerial().getIssuer().getNames();
				X500Name x500nameCertificate = X500Name
						.getInstance(ASN1Primitive.fromByteArray(cert.getIssuerX500Principal().getEncoded()));

				boolean found = false;

				for (int i = 0; i != names.length; i++) {
					if (names[i].getTagNo() == GeneralName.directoryName) {
						if (X500Name.getInstance(names[i].getName()).equals(x500nameCertificate)) {
							found = true;
							break;
						}
					}
				}

				if (!found) {
					throw new CapiException(
							"ESSCertIDv2 certificate Issuer Name does not match certID Issuer Name",
							CapiException.CERT_VERIFY);
				}
			}
		} catch (Exception ex) {
			if (ex instanceof CapiException) {
				throw new CapiException(ex.getMessage(), ((CapiException) ex).getErrorCode(), ex);
			} else {
				throw new CapiException(ex.getMessage(), CapiException.INVALID_SIGNATURE, ex);
			}
		}
	}
}
