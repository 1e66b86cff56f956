/*
 * Validates the signer certificate's chain and reports authority, profile and alteration errors.
 * It first validates the issuer recursively with its own part of the chain and stores the result
 * on the validated certificate. That result is stored before the issuer's messages are read, so an
 * authority error on the issuer carries down to this certificate. Trust is cleared when a
 * single-element chain came from the CA-issuer or signer-certificate source, or when the
 * certificate database rejects the chain for the profile.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;
import java.util.List;

public class StepX509ValidateCertificateChain extends MultipleValidationSubStepImpl {

	public StepX509ValidateCertificateChain() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> subMessage,
			ValidationContextParameters param) {
		LinkedList<ValidatorMessage> message = new LinkedList<ValidatorMessage>();

		if (param != null) {
			if (param.getSignerCertificate() == null) {
				message.add(new ValidatorMessage(param.getConfig().getMessageFactory(),
						MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR,
						this.getClass().getName()));
				// Without a signer certificate there is no chain to walk, so the error is returned
				// at once.
				return message;
			}
			ValidatedCertificate certificate = param.getSignerCertificate();
			CertDBItem[] certificateChain = certificate.getCert().getValidatedChain();

			if (certificateChain == null || certificateChain.length == 0) {
				message.add(new ValidatorMessage(param.getConfig().getMessageFactory(),
						MessageLevel.ERROR, ValidatorMessageEnum.EC0028_NO_CHAIN_FOUND,
						this.getClass().getName()));
				// A null or empty chain stops here, before the trust flag is set or any other
				// check runs.
				return message;
			}
			boolean isRoot = true;
			if (certificateChain.length > 1) { // la catena contiene almeno l'issuer
				isRoot = false;
				CertDBItem issuer = certificateChain[1];
				// Worked example: a chain [leaf, CA, root] gives issuer CA and issuerChain [CA,
				// root]. That becomes the validated chain of the issuer's certificate before it is
				// validated with the same profile and validation date.
				CertDBItem[] issuerChain = new CertDBItem[certificateChain.length - 1];
				System.arraycopy(certificateChain, 1, issuerChain, 0,
						certificateChain.length - 1);

				// A failure here is logged and the issuer is left unset, so the inheritance below
				// finds nothing to copy.
				try {
					Certificate issuerCertificate = issuer.getCertificate();
					issuerCertificate.setValidatedChain(issuerChain);

					// a questo punto, lancio la validazione su di lui.
					certificate.setIssuer(param.getValidator().validate(issuerCertificate,
							param.getProfile(), param.getValidationDate()));

				} catch (CapiException ex) {
					// Ignoro debitamente
					logger.error(ex.getMessage(), ex);
				}
			}

			boolean isInCdb = true;
			// Verifica della sorgente del primo elemento della catena
			if (certificateChain[0].getSource() == CertDBItem.SOURCE_TYPE_CAISSUER
					|| certificateChain[0].getSource() == CertDBItem.SOURCE_TYPE_SIGNER_CERTIFICATE) {
				// A chain of length one whose only element came from one of these two sources is
				// treated as not in the certificate database; TST signatures get the TSA-specific
				// authority error.
				if (isRoot) {
					isInCdb = false;

					if (param.getSignature() != null && param.getSignature().getFormat() != null
							&& param.getSignature().getFormat().equals(SignatureFormat.TST)) {
						message.add(new ValidatorMessage(param.getConfig().getMessageFactory(),
								MessageLevel.ERROR,
								ValidatorMessageEnum.EC0014_INVALID_CERT_TSA_AUTHORITY,
								this.getClass().getName()));
					} else {
						message.add(new ValidatorMessage(param.getConfig().getMessageFactory(),
								MessageLevel.ERROR,
								ValidatorMessageEnum.EC0002_INVALID_CERT_AUTHORITY,
								this.getClass().getName()));
					}
				// Se l'issuer ha già un errore di autorità, riporto lo stesso messaggio
				} else if (certificate.getIssuer() != null) {
					// When both are present on the issuer, EC0002 wins over EC0014; only one of
					// them is copied.
					if (certificate.getIssuer().hasMessage(ValidatorMessageEnum.EC0002_INVALID_CERT_AUTHORITY)) {
						message.add(new ValidatorMessage(param.getConfig().getMessageFactory(),
								MessageLevel.ERROR,
								ValidatorMessageEnum.EC0002_INVALID_CERT_AUTHORITY,
								this.getClass().getName()));
					} else if (certificate.getIssuer().hasMessage(ValidatorMessageEnum.EC0014_INVALID_CERT_TSA_AUTHORITY)) {
							message.add(new ValidatorMessage(param.getConfig().getMessageFactory(),
									MessageLevel.ERROR,
									ValidatorMessageEnum.EC0014_INVALID_CERT_TSA_AUTHORITY,
									this.getClass().getName()));
					}
				}
			}

			boolean chainValid = param.getCertDB().isValidChain(certificateChain,
					param.getProfile());

			// Both conditions are required, and isInCdb is cleared only in the single-element case
			// above.
			certificate.setCertTrusted(isInCdb && chainValid);
			if (!chainValid) {
				message.add(new ValidatorMessage(param.getConfig().getMessageFactory(),
						MessageLevel.ERROR,
						ValidatorMessageEnum.EC0023_CERT_AUTHORITY_NOT_VALID_FOR_PROFILE,
						this.getClass().getName()));
			}

			try {
				// An altered certificate adds EC0012 for TST signatures or EC0008 otherwise, on
				// top of any chain messages already listed; a read failure is only logged.
				if (certificate.isCertCorrupted()) {
					// Errore differente per i certificati TSA
					if (param.getSignature() != null && param.getSignature().getFormat() != null
							&& param.getSignature().getFormat().equals(SignatureFormat.TST)) {
						message.add(new ValidatorMessage(param.getConfig().getMessageFactory(),
								MessageLevel.ERROR,
								ValidatorMessageEnum.EC0012_CERT_TSA_ALTERED,
								this.getClass().getName()));
					} else {
						message.add(new ValidatorMessage(param.getConfig().getMessageFactory(),
								MessageLevel.ERROR, ValidatorMessageEnum.EC0008_CERT_ALTERED,
								this.getClass().getName()));
					}
				}
			} catch (CapiException ex) {
				logger.error(ex.getMessage(), ex);
			}

			return message;

		} else {
			// Unlike the other branches, a null param returns null rather than a list.
			return null;
		}
	}
}
