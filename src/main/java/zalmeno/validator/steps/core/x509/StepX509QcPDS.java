/*
 * Turns each PDS location in the signer certificate's QC statements into an informational message
 * carrying its language and URL. The messages are collected in list order. An empty list means
 * there is nothing to report.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.core.qc.PdsLocation;

import java.util.LinkedList;
import java.util.List;

public class StepX509QcPDS extends MultipleValidationSubStepImpl {

    public StepX509QcPDS() {
        super(ValidationType.CERTIFICATE);
    }

    @Override
    protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
        List<ValidatorMessage> objReturn = new LinkedList<>();
        // Missing inputs give an empty list, not null, so every path of this method returns a list
        // the caller can iterate.
        if((param==null)||(param.getSignerCertificate()==null)||(param.getSignerCertificate().getCert()==null)) 
            return objReturn;
        
        List<PdsLocation> pdsLocation = param.getSignerCertificate().getCert().getQcPdsLocation();
        if ( (pdsLocation !=null) && (pdsLocation.size() > 0)) {
            for (int j = 0; j < pdsLocation.size(); j++) {
                // Entries lacking either a URL or a language are skipped without notice; for
                // example, three locations where one has no language yield two messages.
                if ((pdsLocation.get(j).getUrl() != null) && (pdsLocation.get(j).getLanguage() != null)) {
                    objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0007_CERT_PDS, pdsLocation.get(j).getLanguage(), pdsLocation.get(j).getUrl()));
                }
            }
        }
        return objReturn;
    }

}
