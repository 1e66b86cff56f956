/*
 * Builds a signed PKCS#10 certificate request from a key pair, subject fields and optional subject
 * alternative names. generateCertificateRequest has generateSAN turn the name entries into
 * BouncyCastle GeneralNames, then adds them with a keyUsage extension as an extensionRequest
 * attribute. It adds an optional challenge password, and signs with SHA-256 using RSA or ECDSA,
 * chosen from the public key's algorithm.
 */
package zalmeno.enroll;

import zalmeno.enroll.bean.CertificateFields;
import zalmeno.enroll.bean.GeneralNames;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.slf4j.Logger;

public class CSRUtils {
	
	private Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * The provider given here is used only for the signing step; the subject comes from
	 * certFields.getX500Name() and the public key from rsaKeyPair.
	 */
	public static PKCS10CertificationRequest generateCertificateRequest(
			Provider signature_provider,
			KeyPair rsaKeyPair,
			CertificateFields certFields,
			GeneralNames[] subjectAlternativeName) throws IOException,
			NoSuchAlgorithmException, OperatorCreationException, CapiException {

		PKCS10CertificationRequest objRet = null;
		ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator();

		// Null when the array is null or empty, in which case the request carries no
		// subjectAlternativeName extension.
		org.bouncycastle.asn1.x509.GeneralNames subjectAltNames = generateSAN(subjectAlternativeName);
		if (subjectAltNames != null) {
			extensionsGenerator.addExtension(Extension.subjectAlternativeName, false, subjectAltNames);
		}

		// Reads the public key's encoded form as a DER SubjectPublicKeyInfo sequence, so the key
		// must encode in that standard X.509 structure.
		SubjectPublicKeyInfo pki = new SubjectPublicKeyInfo(ASN1Sequence.getInstance(rsaKeyPair.getPublic().getEncoded()));
		PKCS10CertificationRequestBuilder builder = new PKCS10CertificationRequestBuilder(certFields.getX500Name(), pki);

		// CSR extensions
		extensionsGenerator.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation));
		// Extensions are generated here, after keyUsage is added, so both go into one attribute;
		// an extension added after this line would not reach the request. The attribute is never
		// empty, since keyUsage nonRepudiation is always present.
		builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensionsGenerator.generate());

		// CSR challenge password
		if (certFields.getChallengePassword() != null) {
			DERPrintableString pw = new DERPrintableString(certFields.getChallengePassword());
			// PKCS#9 attribute values are a SET, hence the DERSet wrapper around the single
			// password string.
			builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERSet(pw));
		}

		JcaContentSignerBuilder cs = null;

		// Only the exact name "RSA" selects SHA256withRSA; any other name, such as "EC", selects
		// SHA256withECDSA.
		if (rsaKeyPair.getPublic().getAlgorithm().equals("RSA")){
			cs = new JcaContentSignerBuilder("SHA256withRSA");
		}
		else{
			cs = new JcaContentSignerBuilder("SHA256withECDSA");
		}

		cs.setProvider(signature_provider);

		// The private key signs the request, so it must belong to the same pair as the public key
		// put in the SubjectPublicKeyInfo.
		objRet = builder.build(cs.build(rsaKeyPair.getPrivate()));

		return objRet;
	}

	/**
	 * Each entry's name is matched case-sensitively against a GeneralName tag name or its number
	 * as a string; for example ("2", "example.org") and ("dNSName", "example.org") both give a
	 * dNSName. The output keeps the input order, and any failing entry stops the whole conversion.
	 */
	private static org.bouncycastle.asn1.x509.GeneralNames generateSAN(GeneralNames[] subjectAlternativeName) throws CapiException {

		org.bouncycastle.asn1.x509.GeneralNames subjectAltNames = null;
		if (subjectAlternativeName != null && subjectAlternativeName.length>0) {

			ArrayList<GeneralName> general_names = new ArrayList<GeneralName>();

			for (GeneralNames name : subjectAlternativeName) {
				GeneralName name2 = null;
				try {
					// A value the library cannot build for the chosen tag makes the constructor
					// throw, which the catch below wraps.
					if (name.getName().equals("otherName") || name.getName().equals("0")) {
						name2 = new GeneralName(GeneralName.otherName, name.getValue());
					}
					else if (name.getName().equals("rfc822Name") || name.getName().equals("1")) {
						name2 = new GeneralName(GeneralName.rfc822Name, name.getValue());
					}
					else if (name.getName().equals("dNSName") || name.getName().equals("2")) {
						name2 = new GeneralName(GeneralName.dNSName, name.getValue());
					}
					else if (name.getName().equals("x400Address") || name.getName().equals("3")) {
						name2 = new GeneralName(GeneralName.x400Address, name.getValue());
					}
					else if (name.getName().equals("directoryName") || name.getName().equals("4")) {
						name2 = new GeneralName(GeneralName.directoryName, name.getValue());
					}
					else if (name.getName().equals("ediPartyName") || name.getName().equals("5")) {
						name2 = new GeneralName(GeneralName.ediPartyName, name.getValue());
					}
					else if (name.getName().equals("uniformResourceIdentifier") || name.getName().equals("6")) {
						name2 = new GeneralName(GeneralName.uniformResourceIdentifier, name.getValue());
					}
					else if (name.getName().equals("iPAddress") || name.getName().equals("7")) {
						name2 = new GeneralName(GeneralName.iPAddress, name.getValue());
					}
					else if (name.getName().equals("registeredID") || name.getName().equals("8")) {
						name2 = new GeneralName(GeneralName.registeredID, name.getValue());
					}
					// No branch matched, so the name is neither a known tag name nor a number from
					// 0 to 8.
					if (name2 == null) {
						throw new CapiException("Unsupported subject name: " + name.getName(), CapiException.INTERNAL_ERR);
					}
				}
				catch (Exception ex) {
					// This also catches the "Unsupported subject name" exception thrown above, so
					// callers always see this message, with the first exception kept as the cause.
					String msg = String.format("Unable to generate GeneralName from (%s, %s)", name.getName(), name.getValue());
					throw new CapiException(msg, CapiException.INTERNAL_ERR, ex);
				}
				general_names.add(name2);
			}
			// All entries collected in order are packed into one GeneralNames for the extension.
			subjectAltNames = new org.bouncycastle.asn1.x509.GeneralNames(general_names.toArray(new GeneralName[general_names.size()]));			                            
		}       
		return subjectAltNames;
	}

}
