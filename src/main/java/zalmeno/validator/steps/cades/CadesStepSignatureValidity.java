package zalmeno.validator.steps.cades;

import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.steps.SignatureValidationStep;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;
import zalmeno.validator.steps.core.StepFormat;
import zalmeno.validator.steps.core.StepSignatureDigestAlgorithmCheck;
import zalmeno.validator.steps.core.StepSignatureIntegrity;
import zalmeno.validator.steps.core.StepSignatureIntegrityRelaxedCheck;
import zalmeno.validator.steps.core.StepValidationProfile;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * First CAdES step by order, applied only to the CAdES format.
 */
@StepOrder(order = 1)
@StepContext(formats = ValidationSignatureFormats.CADES)
public class CadesStepSignatureValidity extends SignatureValidationStep {

	public CadesStepSignatureValidity() {

		// These substeps supply the messages that innerCheck aggregates into the signature result.
		subSteps.add(new StepFormat());
		subSteps.add(new StepSignatureIntegrity());
		subSteps.add(new StepSignatureIntegrityRelaxedCheck());
		subSteps.add(new CadesStepSignatureETSICompliance());
		subSteps.add(new StepSignatureDigestAlgorithmCheck());
		subSteps.add(new CadesStepSignatureDPCM45Compliance());
		subSteps.add(new StepValidationProfile());

	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
		/* check parameter */
		if (param.getSignature() == null) {

			return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR,
					this.getClass().getName());

		}

		// The worst substep level becomes the level of the whole signature.
		MessageLevel fatherLevel = StepsUtils.retrieveWorstLevel(subMessage);

		/*
		 * Se la firma è già dichiarata Invalid allora sarà non valida anche la firma
		 * genitore
		 */
		if (fatherLevel == MessageLevel.ERROR) {
			
			return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0001_INVALID_SIGNATURE);

		} else {

			/*
			 * Se il certificato di firma è affidabile allora metto il livello della firma
			 * come il livello della verifica intera, altrimenti metto il livello WARNING in
			 * quanto non posso confermare l'affidabilità del certificato di firma
			 */
			
			
			if (param.getSignerCertificate() != null && param.getSignerCertificate().hasMessage(ValidatorMessageEnum.EC0003_CERT_NOT_RELIABLE)) {
				// An unreliable signer certificate raises an INFO result to WARNING. ERROR has
				// already returned above, so it is never lowered.
				fatherLevel = MessageLevel.WARNING;
			}

			// IS0005 is returned even at WARNING. Only the level tells a fully valid signature
			// apart.
			return new ValidatorMessage(param.getConfig().getMessageFactory(), fatherLevel, ValidatorMessageEnum.IS0005_SIGN_VALID);

		}
	}

}
