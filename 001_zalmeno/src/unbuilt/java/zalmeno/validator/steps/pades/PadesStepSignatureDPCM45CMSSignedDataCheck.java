/*
 * Validation sub-step that checks the CMS structure of a PAdES signature, and applies only when
 * the calculated validation date falls before Constants.DPCM_AGID_121_2019. If the signature has
 * several signers it returns ES0013. For the ETSI.CAdES.detached subfilter it reads the signer's
 * authenticated attributes by OID and returns ES0015 when required ones are missing, or ES0016
 * when disallowed ones are present. The first failing rule ends the check with one
 * ValidatorMessage, and null means no problem was found or the inputs did not apply.
 */
package zalmeno.validator.steps.pades;

import zalmeno.validator.bean.PadesSpecific;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Constants;

import java.util.Date;
import java.util.LinkedList;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.SignedData;

public class PadesStepSignatureDPCM45CMSSignedDataCheck extends
		SingleValidationSubStepImpl {

	/**
	 * The step is registered under the SIGNATURE validation type.
	 */
	public PadesStepSignatureDPCM45CMSSignedDataCheck() {
		super(ValidationType.SIGNATURE);
	}

	protected ValidatorMessage innerCheck(final LinkedList<ValidatorMessage> alreadyFoundErrors,
			final ValidationContextParameters params) {

		// Se è una firma PKCS#7 controllo DPCM 45 su CMS
		if (params != null && params.getSignature() != null
				&& params.getSignature().getPadesSpecific() != null) {
			final SignatureInformation si = params.getSignature();
			final PadesSpecific padesSpecific = si.getPadesSpecific();
			// The validation date is read without a null check, so params must already carry a
			// calculated validation date.
			final Date dataValidazione = params.getCalculatedValidationDate()
					.getDate();

			// [13] Il supporto alla gestione di piu' firme non è previsto
			if (dataValidazione.before(Constants.DPCM_AGID_121_2019)) {
				if (padesSpecific.isMultipleSigners()) {
					return new ValidatorMessage(
							params.getConfig().getMessageFactory(),
							MessageLevel.ERROR,
							ValidatorMessageEnum.ES0013_FORMAT_PADES_NOTVALID_CMSMULTISIGNERS
					);
				}
			}

			// [14] PAdES-Part 3 e AgID Determinazione 121
			// tolleranza su Attributi "message-digest", "content-type" o di
			// "signing-certificate" assenti da "AuthenticatedAttributes"
			if (dataValidazione.before(Constants.DPCM_AGID_121_2019)) {
				final String subFilter = si.getPadesSpecific().getSubFilter();
				if (subFilter.equalsIgnoreCase("ETSI.CAdES.detached")) {

					final ASN1Set unauthenticatedAttributes = si
							.getSignerInfoData().getSignerInfo()
							.getUnauthenticatedAttributes();
					final ASN1Set authenticatedAttributes = si
							.getSignerInfoData().getSignerInfo()
							.getAuthenticatedAttributes();

					// Unsigned attributes with no signed attributes give ES0015. When both sets
					// are null, neither branch runs and the check passes.
					if (unauthenticatedAttributes != null
							&& authenticatedAttributes == null) {
						return new ValidatorMessage(
								params.getConfig().getMessageFactory(),
								MessageLevel.ERROR,
								ValidatorMessageEnum.ES0015_FORMAT_PADES_NOTVALID_MISSINGSIGNEDATTRS
						);
					}

					if (authenticatedAttributes != null) {

						// One flag per recognised attribute OID, each set when that attribute
						// shows up in the signed set.
						boolean messageDigest = false, contentType = false, signingCertificate = false, signingCertificateV2 = false, counterSignature = false, contentReference = false, contentIdentifier = false, contentHint = false, commitmentType = false, signerLocation = false;

						for (int i = 0; i < authenticatedAttributes.size(); i++) {

							String asn1Oid;

							// Each attribute is a sequence whose first element is the attribute
							// type OID. Its toString gives the dotted form that is compared with
							// getId() below.
							if (authenticatedAttributes.getObjectAt(i) instanceof DERSequence) {
								asn1Oid = ((DERSequence) authenticatedAttributes
										.getObjectAt(i)).getObjectAt(0)
										.toString();
							} else {
								asn1Oid = ((DLSequence) authenticatedAttributes
										.getObjectAt(i)).getObjectAt(0)
										.toString();
							}

							if (asn1Oid.equals(CMSAttributes.messageDigest
									.getId())) {
								messageDigest = true;
							} else if (asn1Oid
									.equals(CMSAttributes.contentType.getId())) {
								contentType = true;
							} else if (asn1Oid
									.equals(CMSAttributes.signingTime.getId())) {
								// Ok
							} else if (asn1Oid.equals(SignedData.id_aa_signingCertificate
									.getId())) {
								signingCertificate = true;
							} else if (asn1Oid.equals(SignedData.id_aa_signingCertificateV2
									.getId())) {
								signingCertificateV2 = true;
							} else if (asn1Oid.equals(SignedData.pkcs_9_at_counterSignature
									.getId())) {
								counterSignature = true;
							} else if (asn1Oid.equals(SignedData.id_aa_contentReference
									.getId())) {
								contentReference = true;
							} else if (asn1Oid.equals(SignedData.id_aa_contentIdentifier
									.getId())) {
								contentIdentifier = true;
							} else if (asn1Oid.equals(SignedData.id_aa_contentHint
									.getId())) {
								contentHint = true;
							} else if (asn1Oid.equals(SignedData.id_aa_ets_commitmentType
									.getId())) {
								commitmentType = true;
							} else if (asn1Oid.equals(SignedData.id_aa_ets_signerLocation
									.getId())) {
								signerLocation = true;
							}
						}

						// Requires content-type, message-digest and at least one of
						// signing-certificate v1 or v2. For example, content-type plus
						// message-digest plus signing-certificate-v2 passes on to the next test,
						// but dropping message-digest gives ES0015.
						if (!contentType || !messageDigest
								|| (!signingCertificate && !signingCertificateV2)) {
							return new ValidatorMessage(
									params.getConfig().getMessageFactory(),
									MessageLevel.ERROR,
									ValidatorMessageEnum.ES0015_FORMAT_PADES_NOTVALID_MISSINGSIGNEDATTRS
							);
						} else {
							// This runs only after the required set is complete. So a signature
							// that lacks message-digest but carries content-hint is reported as
							// ES0015, not ES0016.
							if (counterSignature || contentReference
									|| contentIdentifier || contentHint
									|| commitmentType || signerLocation) {
								return new ValidatorMessage(
										params.getConfig().getMessageFactory(),
										MessageLevel.ERROR,
										ValidatorMessageEnum.ES0016_FORMAT_PADES_NOTVALID_UNESPECTEDSIGNEDATTRS
								);
							}
						}
					}
				}
			}
		}

		// Reached when every applicable rule passed, or when params, the signature or its PAdES
		// data is null, or when the date is on or after the cut-off.
		return null;
	}
}
