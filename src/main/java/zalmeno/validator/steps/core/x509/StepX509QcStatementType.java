/*
 * Maps the QC statement type identifiers in the signer certificate to informational messages, one
 * per recognised entry, in the certificate's order. Only three exact identifier strings are
 * recognised, each with its own message code, and any other string is ignored.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;
import java.util.List;

public class StepX509QcStatementType extends MultipleValidationSubStepImpl {

    public StepX509QcStatementType() {
        super(ValidationType.CERTIFICATE);
    }

    @Override
    protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
        List<ValidatorMessage> objReturn = new LinkedList<>();
        // Missing inputs yield an empty list rather than null, so callers can iterate without a
        // check.
        if((param==null)||(param.getSignerCertificate()==null)||(param.getSignerCertificate().getCert()==null)) 
            return objReturn;

        List<String> types = param.getSignerCertificate().getCert().getQcStatementType();
        if( types != null){
            // The three comparisons are independent ifs on exact strings, so a list holding the
            // same identifier twice yields two identical messages. A list of the first identifier
            // plus an unknown one yields just one message.
            for( String type : types){
                if(type.equals("0.4.0.1862.1.6.1")){
                    objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0008_CERT_QC_TYPE_0_4_0_1862_1_6_1));
                }
                if(type.equals("0.4.0.1862.1.6.2")){
                    objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0009_CERT_QC_TYPE_0_4_0_1862_1_6_2));
                }
                if(type.equals("0.4.0.1862.1.6.3")){
                    objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0010_CERT_QC_TYPE_0_4_0_1862_1_6_3));
                }
            }
        }   
        return objReturn;
    }

}
