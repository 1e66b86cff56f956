/*
 * Emits one informational message naming the signature format, ordered first among steps.
 * Timestamp formats are reported by bare name. For other formats, a suffix is appended from the
 * validation level when it is known, or otherwise inferred from PAdES data.
 */
package zalmeno.validator.steps.core;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

@StepOrder(order = 1)
public class StepFormat extends SingleValidationSubStepImpl {


	public StepFormat() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
		String formatName = param.getSignature().getFormat().name();

		// Any format name starting with TST is reported as a mark format with no suffix.
		if (formatName.startsWith("TST"))
			return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IS0002_MARK_FORMAT, formatName);
		else {
			// Without a level, the PAdES subfilter chooses the suffix: adbe.pkcs7.detached or
			// adbe.pkcs7.sha1 give "-basic", ETSI.CAdES.detached gives "-BES", any other subfilter
			// leaves the name bare, and no PAdES data gives "-BES".
			if (param.getLevelValidation() == null) {
				// REVISIONARE PERCHE' PUO' PRESENTARSI QUESTO SCENARIO? AL MOMENTO SUPPONIAMO SI
				// TRATTI DI UNA PADES
				if (param.getSignature() != null && param.getSignature().getPadesSpecific() != null) {
					String subfilter = param.getSignature().getPadesSpecific().getSubFilter();
					if (subfilter.equalsIgnoreCase("adbe.pkcs7.detached") || subfilter.equalsIgnoreCase("adbe.pkcs7.sha1")) {
						formatName = formatName + "-basic";
					} else if (subfilter.equalsIgnoreCase("ETSI.CAdES.detached")) {
						formatName = formatName + "-BES";
					}
				} else {
					formatName = formatName + "-BES";
				}
			}
			else {
				// With a level, a format named X at level L is reported as "X-L", using the
				// level's toString.
				formatName = formatName + "-" + param.getLevelValidation().getLevel().toString();

			}
			return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IS0001_SIGNATURE_FORMAT, formatName);

		}
	}
}
