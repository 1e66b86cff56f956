/*
 * Looks up the revocation status of the signer certificate at the calculated validation date and
 * turns it into messages. These say whether OCSP or CRL was used, report a revocation or
 * suspension with its date, and warn when the status stays undetermined and no trusted TSL entry
 * in the certificate database backs the certificate. The lookup is skipped for levels LT and LTA,
 * but the verified-certificate check at the end runs either way. Any exception is turned into a
 * single unmanaged-error message.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.ValidationDate;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.x509status.CertificateStatus;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.tsl.TSLStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;

public class StepX509Status extends MultipleValidationSubStepImpl {

    /**
     * The formatter is shared by all calls; its time zone is set from the parameters just before
     * revocation dates are formatted.
     */
    private final DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");

    public StepX509Status() {
        super(ValidationType.CERTIFICATE);
    }

    @Override
    protected LinkedList<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
        LinkedList<ValidatorMessage> objReturn = new LinkedList<>();

        // Without parameters or configuration there is no message factory, so the error is built
        // with a null one and the method stops.
        if ((param == null) || (param.getConfig() == null)) {

            objReturn.add(new ValidatorMessage(null, MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR,
                    this.getClass().getName()));
            return objReturn;

        }

        // A missing signer certificate is reported as an unmanaged error naming this class rather
        // than being skipped.
        if (param.getSignerCertificate() == null) {

            objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
                    ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName()));
            return objReturn;

        }

        // A null validation level counts as "not LT", so the lookup runs. Level LT or LTA jumps
        // straight to the verified-certificate check.
        try {
            // Controllo lo stato del certificato solo se NON sono interessato a validare
            // fino alla fase LT
            if ((param.getLevelValidation() == null)
                    || ((param.getLevelValidation().getLevel() != SignatureLevel.LT)
                            && (param.getLevelValidation().getLevel() != SignatureLevel.LTA))) {

                ValidatedCertificate vCert = param.getSignerCertificate();
                ValidationDate validationDate = param.getCalculatedValidationDate();

                CertificateStatus sCert = param.getValidator().getStatusService()
                        .checkStatus(vCert.getCert(), validationDate);

                // The lookup result is applied to vCert here, and every test below reads status
                // fields from vCert, so this call must come first.
                sCert.applyToValidate(vCert);

                // messaggi che indicano i metodi sfruttati per la verifica dello stato
                // del certificato
                if (!"NOT FOUND".equals(vCert.getCrlStatus())) {
                    // This is reached whenever the CRL status is not "NOT FOUND", including a null
                    // status, because the literal is the receiver of equals. A null CRL bean then
                    // means OCSP was used.
                    if (vCert.getCrlBean() == null) {
                        objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO,
                                ValidatorMessageEnum.IC0017_OCSP_USED_FOR_CERT_VALIDATION));
                    } else {
                        objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO,
                                ValidatorMessageEnum.IC0018_CRL_USED_FOR_CERT_VALIDATION));
                    }
                }

                // Controllo lo stato del certificato
                df.setTimeZone(param.getTimeZone());

                // A revocation always adds an error with the date, in the parameters' time zone,
                // plus an info message. Reason "6" selects the suspended error instead of the
                // revoked one.
                if (vCert.isCertRevoked()) {
                    String revocationDate = df.format(vCert.getRevocationDate());
                    if (vCert.getRevocationReason().equalsIgnoreCase("6")) {
                        objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(),
                                MessageLevel.ERROR, ValidatorMessageEnum.EC0006_CERT_SUSPENDED, revocationDate));
                        objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO,
                                ValidatorMessageEnum.IC0014_CERT_VALIDATION_TO_DATE));
                    } else {
                        objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(),
                                MessageLevel.ERROR, ValidatorMessageEnum.EC0007_CERT_REVOKED, revocationDate));
                        objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO,
                                ValidatorMessageEnum.IC0014_CERT_VALIDATION_TO_DATE));
                    }
                }

                // Stato non determinato: verifico se il certificato e' presente e fidato nel CertDB
                if (vCert.getCertIssuer() != null) {
                    // Warnings apply only when the certificate is neither valid nor revoked and
                    // its CRL status, compared ignoring case, is neither VALID nor VERIFIED
                    // SIGNATURE.
                    if ((!vCert.isCertValid()) && (!vCert.isCertRevoked())
                            && (!vCert.getCrlStatus().equalsIgnoreCase("VALID"))
                            && (!vCert.getCrlStatus().equalsIgnoreCase("VERIFIED SIGNATURE"))) {
                        CertDB cdb = param.getCertDB();
                        CertDBItem dbItem = cdb.contains(vCert.getCert().getEncoded().getBytes());
                        // Warnings are suppressed only for a TSL-sourced entry whose status is in
                        // neither the untrusted nor the removed group. A missing entry, or one
                        // from another source, gets the warnings.
                        if (dbItem == null || dbItem.getSource() != CertDBItem.SOURCE_TYPE_TSL
                                || TSLStatus.isStatusIn(TSLStatus.StatusGroup.UNTRUSTED, dbItem.getStatus())
                                || TSLStatus.isStatusIn(TSLStatus.StatusGroup.REMOVED, dbItem.getStatus())) {

                            // Timestamp signatures get the TSA-specific pair of warnings, and any
                            // other or unknown format gets the generic pair.
                            if ((param.getSignature() != null) && (param.getSignature().getFormat() != null)
                                    && (param.getSignature().getFormat().equals(SignatureFormat.TST))) {
                                objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(),
                                        MessageLevel.WARNING, ValidatorMessageEnum.WC0004_TSACERT_STATUS_UNKNOWN));
                                objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(),
                                        MessageLevel.WARNING,
                                        ValidatorMessageEnum.WC0005_TSACERT_STATUS_TEMP_UNAVAIABLE));
                            } else {
                                objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(),
                                        MessageLevel.WARNING, ValidatorMessageEnum.WC0001_STATUS_UNKNOWN));
                                objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(),
                                        MessageLevel.WARNING, ValidatorMessageEnum.WC0002_STATUS_TEMP_UNAVAIABLE));
                            }

                        }
                    }
                }

            }
            // This depends only on the certificate's own flag, so it is added even when the status
            // lookup was skipped.
            if (param.getSignerCertificate().getCert().isRsVerified()) {
                objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(),
                        MessageLevel.INFO, ValidatorMessageEnum.IC0015_CERT_VERIFIED));
            }

        } catch (Exception e) {
            // Messages added before the failure stay in the list, and the error is appended after
            // them.
            objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(),
                    MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName()));
        }

        return objReturn;
    }
}
