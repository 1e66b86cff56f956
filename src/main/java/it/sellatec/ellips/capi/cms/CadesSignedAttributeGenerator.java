/*
 * Builds the signed attributes that BouncyCastle's CMS signer requests while producing a CAdES
 * signature. The options and signer certificate are fixed at construction, and getAttributes
 * receives a parameter map holding the content digest. It adds attributes in a fixed order: the
 * signing-certificate reference (version 1 for SHA-1, version 2 otherwise), a content type only
 * for a top-level signature, an optional signing time, and finally the message digest.
 */
package it.sellatec.ellips.capi.cms;

import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cms.CMSAttributeTableGenerationException;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.slf4j.Logger;

public class CadesSignedAttributeGenerator implements CMSAttributeTableGenerator{
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	/**
	 * Supplies the signing mode, detached content, digest algorithm, signature path,
	 * counter-signature flag and signing-time settings, which together decide every branch below.
	 */
	private CadesSignatureOptions options;
	/**
	 * Its issuer, serial number and DER encoding are bound into the signing-certificate attribute.
	 */
	private X509Certificate certificate;
	
	/**
	 * Constructor
	 * 
	 * @param options signature options
	 * @param certificate signature certificate
	 */
	public CadesSignedAttributeGenerator(CadesSignatureOptions options, X509Certificate certificate){
		this.options = options;
		this.certificate = certificate;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public AttributeTable getAttributes(Map parameters) throws CMSAttributeTableGenerationException {
		AttributeTable retValue = null;
		try {
			// Starts from the digest that BouncyCastle passes in; in detached mode with detached
			// content set, it is replaced by the digest of the bytes read from that content.
			byte[] content = (byte[])parameters.get(CMSAttributeTableGenerator.DIGEST);
			// detached signature
			if(options.getDetachedContent()!=null && options.getSignatureMode().equals(SignatureMode.DETACHED)) {
				// The whole detached stream is read into memory and hashed with the configured
				// algorithm, so the messageDigest attribute reflects the external content rather
				// than the digest BouncyCastle supplied.
				content = MessageDigest.getInstance(options.getDigestAlgorithm().getId(), ProvUtils.bcProvider)
						.digest(Utils.toByteArray(options.getDetachedContent().getInputAsNewStream()));
			}
			ASN1EncodableVector signedAtts = new ASN1EncodableVector();
			// add SigningCertificate
			IssuerSerial idIssuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(JcaX500NameUtil.getIssuer(certificate))),
														   new ASN1Integer(certificate.getSerialNumber()));
			// The algorithm id is compared with the SHA-1 constant ignoring case; every other id
			// takes the version 2 path, where an unknown id fails at getInstance and is reported
			// as a generation exception.
			if (options.getDigestAlgorithm().getId().compareToIgnoreCase(CMSSignedDataGenerator.DIGEST_SHA1)==0) {				
				logger.debug("using SHA1 digest ...");
				MessageDigest digestCert = MessageDigest.getInstance(Constants.SHA1, ProvUtils.bcProvider);
				ESSCertID essCertId = new ESSCertID(digestCert.digest(certificate.getEncoded()), idIssuerSerial);
				SigningCertificate signingCert = new SigningCertificate(essCertId);
				signedAtts.add(new Attribute(SignedData.id_aa_signingCertificate, new DERSet(signingCert)));		
			} else {				
				logger.debug("using V2 digest ...");
				MessageDigest digestCert = MessageDigest.getInstance(options.getDigestAlgorithm().getId(), ProvUtils.bcProvider);
				// The same id string is also parsed as an object identifier, so it must be a
				// dotted OID, not a name such as SHA-256.
				ESSCertIDv2 essCertIdV2 = new ESSCertIDv2(new AlgorithmIdentifier(new ASN1ObjectIdentifier(options.getDigestAlgorithm().getId())), 
														  digestCert.digest(certificate.getEncoded()),
														  idIssuerSerial);
				// The array has one entry because only the signer's own certificate is referenced.
				ESSCertIDv2[] certs = new ESSCertIDv2[1];
				certs[0] = essCertIdV2;
				SigningCertificateV2 signingCertV2 = new SigningCertificateV2(certs);
				signedAtts.add(new Attribute(SignedData.id_aa_signingCertificateV2, new DERSet(signingCertV2)));
			}
			// contentType
			// if is the outermost signature add the content-type
			if(!Util.isNullOrEmpty(options.getSignaturePath()) || (options instanceof CadesSignatureOptions && options.isCounterSignature())) {
				/*
				 * counter signature
				 */
				
			} else {
				// This is the well-known id-data type. It is reached only when no signature path
				// is set and the options are not marked as a counter-signature, because a
				// counter-signature's signed attributes carry no content type.
				signedAtts.add(new Attribute(CMSAttributes.contentType, new DERSet(new ASN1ObjectIdentifier("1.2.840.113549.1.7.1"))));		
			}
			if (options.isIncludeSigningTime()) {
				logger.debug("time is always true, including SigningTime!!");
				// An explicit signing time in the options takes precedence; otherwise the current
				// clock at the moment of attribute generation is used.
				if (options.getSigningTime()!=null)
					signedAtts.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(options.getSigningTime()))));
				else {
					Date date = new Date();
					signedAtts.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(date))));
				}
			}
			// This attribute is always present and always added last. It holds either the supplied
			// digest or, in detached mode with content set, the recomputed one.
			signedAtts.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(content))));
			retValue = new AttributeTable(signedAtts);
		} catch (NoSuchAlgorithmException e) {
			logger.error("Unable to generate signed attribute");
			// Each checked failure is logged and rethrown as the one exception type the interface
			// allows, with the original cause kept.
			throw new CMSAttributeTableGenerationException("Unable to generate signed attribute", e);
		} catch (CertificateEncodingException e) {
			logger.error("Unable to generate signed attribute");
			throw new CMSAttributeTableGenerationException("Unable to generate signed attribute", e);
		} catch (IOException e) {
			logger.error("Unable to generate signed attribute");
			throw new CMSAttributeTableGenerationException("Unable to generate signed attribute", e);
		}
		return retValue;
	}
}
