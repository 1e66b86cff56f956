package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * This class implements the X.509 v3 version compliance step<br>
 * <br>
 * For certificates, check that x509 version =3<br>
 *
 */
public class StepX509VersionCompliance extends SingleValidationSubStepImpl{
    
    public StepX509VersionCompliance() {
        super(ValidationType.CERTIFICATE);
    }
    
    /**
     * Executes the certificate X.509 v3 version check and return its status
     * @param subMessage the messages relative to the n-1 step
     * @param param the parameters which define the execution context
     * @return Validator Message
     */
    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
        
        if (param != null && param.getSignerCertificate() != null && (param.getSignature() == null ||
                (param.getSignature().getFormat() !=null && !param.getSignature().getFormat().equals(SignatureFormat.TST)))) {
       
            //Checking version for signer certificate        
            boolean valid = false;
           
            try {
                if (param.getSignerCertificate().getCert().getVersion() == 3) {
                    valid = true;
                }
            } catch (CapiException e) {
                valid = false;
            }
     
            if (!valid) {
                return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0017_INVALID_CERT_VERSION);
            }
        
        }
        return null;
    }
}
