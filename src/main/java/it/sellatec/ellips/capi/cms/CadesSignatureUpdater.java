/*
 * Extends one existing signer in a parsed CAdES envelope, chosen by a colon-separated index path
 * through signers and their counter-signers. update turns the path into indexes, and
 * updateSignerInfos rebuilds the signer tree down to the target. It adds a signature timestamp
 * only when the target has none, and it adds the certificate chain when the level is above T or
 * the options ask for it. The rebuilt store, and any chain material, go to the builder passed in,
 * which the caller then uses to write the envelope.
 */
package it.sellatec.ellips.capi.cms;

import zalmeno.dts.TimeStampToken;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.pkcs7.SignedEnvelopeUtils;
import it.sellatec.ellips.capi.signature.LTResourceResolver;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.slf4j.Logger;

public class CadesSignatureUpdater {
	
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	private CadesSignatureOptions options;
	private CMSSignedDataParser parser;
	/**
	 * The builder that receives the rebuilt signer store and the certificate chain material.
	 */
	private CadesSignedDataBuilder signer;
	/**
	 * Certificates taken from the envelope; the signing certificate of the target signer is
	 * searched for here.
	 */
	private LinkedList<X509Certificate> certificates;
	private LTResourceResolver resourceResolver;

	CadesSignatureUpdater(CadesSignatureOptions options, CMSSignedDataParser parser, CadesSignedDataBuilder signer, LinkedList<X509Certificate> certificates, LTResourceResolver resourceResolver) {
		this.options = options;
		this.parser = parser;
		this.signer = signer;
		this.certificates = certificates;
		this.resourceResolver = resourceResolver;
	}
	
	/**
	 * "0:2" becomes {0, 2}. A non-numeric segment throws NumberFormatException, and an index out
	 * of range throws from LinkedList.get.
	 */
	final void update() throws CapiException, IOException, NumberFormatException, CertificateException, CertificateEncodingException, CMSException, CRLException {
        String[] split = options.getSignaturePath().split(":");
        int[] index = new int[split.length];
        for (int i = 0; i < index.length; i++)
        	index[i] = Integer.parseInt(split[i]);
		SignerInformationStore signerInfoStore = updateSignerInfos(index, new LinkedList<SignerInformation>(parser.getSignerInfos().getSigners()));
		signer.addSigners(signerInfoStore);
	}
	
	/**
	 * @param index the operation always start from the index[0] element
	 */
	private SignerInformationStore updateSignerInfos(int[] index, LinkedList<SignerInformation> signerInfos) throws CapiException, IOException, NumberFormatException, CertificateException, CertificateEncodingException, CMSException, CRLException {
		// Each call consumes index[0] at its own level. For {0, 2}: top signer 0 is taken, its
		// counter-signers are rebuilt with {2}, and only counter-signer 2 is timestamped.
		SignerInformation currentSignerInfo = signerInfos.get(index[0]);
		AttributeTable unsignedAttributeTable = currentSignerInfo.getUnsignedAttributes();
		if (index.length > 1) {
			//update counter signatures of current signature
			SignerInformationStore result = updateSignerInfos(Arrays.copyOfRange(index, 1, index.length), new LinkedList<SignerInformation>(currentSignerInfo.getCounterSignatures().getSigners()));
			// The rebuilt store holds every counter-signer of this signer, so the old
			// counterSignature attribute is stripped first to avoid listing them twice.
			currentSignerInfo = SignerInformation.addCounterSigners(
					stripCounterSignature(currentSignerInfo, unsignedAttributeTable),
					result);
		} else {
			currentSignerInfo = addSignatureTimestamp(unsignedAttributeTable, currentSignerInfo);	
		}
		// Replacing in place keeps the signer order, so the path still points to the same signers.
		signerInfos.set(index[0], currentSignerInfo);
		return new SignerInformationStore(signerInfos);
	}

	private static SignerInformation stripCounterSignature(SignerInformation signerInfo, AttributeTable unsignedAttributeTable) {
		// A signer without unsigned attributes has no counterSignature attribute to remove.
		if (unsignedAttributeTable == null) return signerInfo;
		logger.debug("replacing unsigned attribute... ");
        // if there are unsigned attributes we have to strip the counter signature.
        Hashtable<ASN1ObjectIdentifier, Attribute> unsignedAttributes = unsignedAttributeTable.toHashtable();          
        unsignedAttributes.remove(CMSAttributes.counterSignature);
		return SignerInformation.replaceUnsignedAttributes(signerInfo, new AttributeTable(unsignedAttributes));
	}

	/**
	 * An existing signature timestamp is kept as it is; a new one is only requested when none is
	 * found.
	 */
	private SignerInformation addSignatureTimestamp(AttributeTable unsignedAttributesTable, SignerInformation signerInfo) throws CapiException, IOException, CMSException, CRLException, CertificateException {
		TimeStampToken timeStampToken = null;
		Hashtable<ASN1ObjectIdentifier, Attribute> unsignedAttributesHash;
		if ( unsignedAttributesTable != null ) {
			// retrieve optional timestamp token from preexisting signature
			timeStampToken = SignedEnvelopeUtils.getTimeStampToken(unsignedAttributesTable);
			// create hash
			unsignedAttributesHash = unsignedAttributesTable.toHashtable();				
		}
		else {
			unsignedAttributesHash = new Hashtable<ASN1ObjectIdentifier, Attribute>();
		}
		
		if (timeStampToken == null) {
			logger.debug("Adding signature TimeStampToken");
			// The timestamp is taken over the signature value of the target signer.
			timeStampToken = CadesUnSignedAttributeGenerator.generateTimeStamp(signerInfo.getSignature(), options.getTimeStampOptions());
			signerInfo = putTimestampAttribute(signerInfo, timeStampToken, unsignedAttributesHash);
			logger.debug("Signature TimeStampToken adding OK");
		}
		
		// The chain is added when the level is above T or inclusion is requested. This holds
		// whether the timestamp already existed or was just created; either token is passed on.
		if (options.getSignatureLevel().compareTo(SignatureLevel.T) > 0 || options.isIncludeCertificateChain()) {
			addCertificateChain(signerInfo, timeStampToken);
		}
		return signerInfo;
	}

	private static SignerInformation putTimestampAttribute(SignerInformation signerInfo, TimeStampToken timestamp, Hashtable<ASN1ObjectIdentifier, Attribute> unsignedAttributesHash) throws CapiException, IOException {
		Attribute tssupply = CadesUnSignedAttributeGenerator.getTSUnsignedAttribute(timestamp.toByteArray(false, true));
		// Putting the attribute into the hash replaces any earlier attribute with the same
		// identifier.
		unsignedAttributesHash.put(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, tssupply);
		AttributeTable newAttrs = new AttributeTable(unsignedAttributesHash);
		return SignerInformation.replaceUnsignedAttributes(signerInfo, newAttrs);
	}

	private void addCertificateChain(SignerInformation signerInfo, TimeStampToken timestamp) throws CapiException, CMSException, CRLException, CertificateException, IOException {
		X509Certificate signerCert = SignedEnvelopeUtils.searchSigningCertificate(signerInfo, certificates);
		// Without the signing certificate among the envelope certificates, no chain can be built,
		// so the update stops with 30008.
		if (signerCert == null) {
			throw new CapiException("Missing signing certificate", 30008);
		}
		CadesUnSignedAttributeGenerator.addCertificateChain(signer, signerCert, resourceResolver, timestamp);
	}

}
