/*
 * Validates parsed signed documents and standalone certificates by running pluggable validation
 * steps found through ServiceLoader. The constructor collects and sorts the steps, opens the
 * certificate databases and gets a status service. The validate overloads parse input into a
 * TransientDocument and then recurse through it and its referenced subdocuments. Each signature
 * becomes a ValidatedSigner, with counter-signatures and timestamp tokens handled recursively:
 * StepValidationLevel sets its level and date, the certificate chain is built, and certificate and
 * signature steps attach messages. A timestamp-derived date among a document's signers becomes the
 * date used for its subdocuments, and updateValidationDate reruns the checks on an existing result
 * after clearing its messages.
 */
package zalmeno.validator;

import zalmeno.validator.bean.LevelValidation;
import zalmeno.validator.bean.RefCertificate;
import zalmeno.validator.bean.RefOcsp;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.bean.ValidatedSigner;
import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.parser.utils.EventHandlerSelector;
import zalmeno.validator.parser.utils.ParserUtils;
import zalmeno.validator.steps.ExtraStepStore;
import zalmeno.validator.steps.MultipleValidationStep;
import zalmeno.validator.steps.SingleValidationStep;
import zalmeno.validator.steps.SingleValidationStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.ValidationStep;
import zalmeno.validator.steps.ValidationStepStore;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;
import zalmeno.validator.steps.core.StepValidationLevel;
import zalmeno.validator.x509status.X509StatusService;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.MessageFactory;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.util.TmpFileUtils;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ServiceLoader;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.slf4j.Logger;

/**
 * Fields are set only in the constructor and then read by every validate call; per-call state is
 * carried in a fresh ValidationContextParameters built by prepareStepParam.
 */
public class Validator {

    /**
     * Default logger, replaced in the constructor when the caller passes a non-null logger.
     */
    private Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * Steps from every ValidationStepStore provider, sorted once; each use selects the ones it
     * runs by ValidationType (DOCUMENT, SIGNATURE or CERTIFICATE).
     */
    private LinkedList<ValidationStep> lstConstraint = new LinkedList<>();
    /**
     * Steps from ExtraStepStore providers; checkDocConstraints runs them only on documents that
     * are not signed.
     */
    private LinkedList<ValidationStep> lstExtraConstraint = new LinkedList<>();
    private ValidatorConfig config = null;
    /**
     * Main certificate database, handed to every step context and used for chain building and
     * signer-certificate lookup.
     */
    private CertDB cdb_epc;
    /**
     * Opened only when certdb_grp.file is configured; otherwise it stays null.
     */
    private CertDB cdb_grp;
    private X509StatusService statusService;

    /**
     * Order matters: steps are loaded and sorted before any validation, and a failure to open the
     * main certificate database aborts construction with INTERNAL_ERR, so a built Validator always
     * has cdb_epc set.
     */
    public Validator(ValidatorConfig config, Logger callerLogger) throws CapiException {
        this.config = config;
        if (callerLogger != null) {
            logger = callerLogger;
        }
        // The steps of every store found are appended in discovery order and only then sorted as a
        // whole.
        ServiceLoader<ValidationStepStore> storesService = ServiceLoader.load(ValidationStepStore.class,
                Validator.class.getClassLoader());
        Iterator<ValidationStepStore> stores = storesService.iterator();
        while (stores.hasNext()) {
            ValidationStepStore store = stores.next();
            lstConstraint.addAll(store.getSteps());
        }
        try {
            // Collections.sort needs the steps to be mutually comparable; any Throwable here is
            // only logged and construction goes on, so steps may then run unsorted.
            Collections.sort(lstConstraint);
        } catch (Throwable e) {
            logger.error(e.getMessage());
        }
        // Extra stores are looked up with ExtraStepStore's class loader, not Validator's.
        ServiceLoader<ExtraStepStore> extraStoresService = ServiceLoader.load(ExtraStepStore.class,
                ExtraStepStore.class.getClassLoader());
        Iterator<ExtraStepStore> extraStores = extraStoresService.iterator();
        while (extraStores.hasNext()) {
            ExtraStepStore store = extraStores.next();
            lstExtraConstraint.addAll(store.getSteps());
        }

        try {
            Collections.sort(lstExtraConstraint);
        } catch (Throwable e) {
            logger.error(e.getMessage());
        }
        // The second database's file and password are read too, but that database is opened only
        // when its file name is present.
        String name = config.getElement("certdb.file");
        String pwd = config.getElement("certdb.pwd");
        String name_grp = config.getElement("certdb_grp.file");
        String pwd_grp = config.getElement("certdb_grp.pwd");
        try {
            cdb_epc = it.sellatec.ellips.capi.certdb.CertDB.getInstance(name, pwd, false, true);
        } catch (CertDBException e) {
            throw new CapiException("Unable to initialize the cdb", CapiException.INTERNAL_ERR, e);
        }
        if (name_grp != null) {
            try {
                cdb_grp = it.sellatec.ellips.capi.certdb.CertDB.getInstance(name_grp, pwd_grp, false, true);
            } catch (CertDBException e) {
                throw new CapiException("Unable to initialize graphometric cdb", CapiException.INTERNAL_ERR, e);
            }
        }
        // Obtained last, after both databases; this class only exposes it through
        // getStatusService.
        statusService = X509StatusService.getInstance(config, logger);
        logger.info("validator initialized");
    }

    /**
     * Same as the four-argument overload with no event handler selector.
     */
    public ValidatedDocument validate(InputHandler input, ValidationProfile profile, ValidationDate validationDate) {
        return validate(input, profile, validationDate, null);
    }

    public ValidatedDocument validate(InputHandler input, ValidationProfile profile, ValidationDate validationDate,
            EventHandlerSelector fileSelector) {
        File tmpDir = null;
        // If the temporary directory cannot be created the error is only logged and parsing still
        // runs with a null directory.
        try {
            tmpDir = TmpFileUtils.createTempDirectory("vrf", null);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
        // Parsing uses the configured network settings and time zone; the parsed tree is then
        // validated from its root with no parent.
        TransientDocument doc = ParserUtils.parseDoc(input, fileSelector, config.getNetConfiguration(), config.getTimeZone(),
                tmpDir);

        return validate(doc, profile, validationDate);
    }

    /**
     * The chain is built only when the certificate has none yet; CERT_ALTERED marks the result
     * corrupted, and on any failure the chain gathered so far is still completed with the
     * certificate itself at its head. The step context has no document or signature, so
     * isUsableStep lets only steps without a StepContext run; for example, a CERTIFICATE step
     * annotated with any formats is skipped here.
     */
    public ValidatedCertificate validate(Certificate cert, ValidationProfile profile, ValidationDate validationDate) {
        boolean alteredCertificate = false;
        if (cert.getValidatedChain() == null) {
            List<CertDBItem> chain = new ArrayList<>();
            try {
                buildCertificateChain(null, cert, chain);
            } catch (CapiException ex) {
                if (ex.getErrorCode() == CapiException.CERT_ALTERED) {
                    alteredCertificate = true;
                }
                logger.error("Errore nella costruzione della catena di certificati", ex);
            }
            List<CertDBItem> completeChain = completeChainWithSignerCertificate(chain, cert);
            cert.setValidatedChain(completeChain.toArray(new CertDBItem[completeChain.size()]));
        }

        ValidatedCertificate vCertificate = ValidatedCertificate.newInstance(cert);
        vCertificate.setCertCorrupted(alteredCertificate);
        ValidationContextParameters parms = prepareStepParam(null, null, vCertificate, profile, validationDate);
        ValidatedCertificate certificate = validateCert(vCertificate, parms);
        // Error messages of the direct issuer are copied onto the certificate after its own steps
        // ran, so its own messages come first.
        if (certificate.getIssuer() != null) {
            getMessagesFromIssuer(certificate, certificate.getIssuer(), parms.getConfig().getMessageFactory(), profile);
        }
        return certificate;
    }

    /**
     * Root entry: the document gets a null parent.
     */
    public ValidatedDocument validate(TransientDocument inputDoc, ValidationProfile profile, ValidationDate validationDate) {
        return generateValidatedDocument(inputDoc, null, profile, validationDate);
    }

    /**
     * Signers are built before the document checks so that their verification dates can pick the
     * date passed down to subdocuments. Each subdocument is checked once inside its own recursive
     * call against its own signatures, and once more here against the parent's signature list.
     */
    private ValidatedDocument generateValidatedDocument(TransientDocument inputDoc, ValidatedDocument parentDoc,
            ValidationProfile profile, ValidationDate validationDate) {
        ValidatedDocument validatedDoc = new ValidatedDocument();
        validatedDoc.setInternalDocument(inputDoc);
        validatedDoc.setId(inputDoc.getId());
        validatedDoc.setSigned(inputDoc.isSigned());
        LinkedList<ValidatedSigner> signers = generateValidatedSigner(validatedDoc, inputDoc, profile, validationDate);
        validatedDoc.setSigners(signers);
        validatedDoc.setParent(parentDoc);
        checkDocConstraints(validatedDoc, inputDoc, inputDoc.getSignerInfo());
        // check if validation date was changed by a timestamp
        validationDate = getValidationDateForNextStep(signers, validationDate);
        for (TransientDocument subdoc : inputDoc.getRefsDocs()) {
            ValidatedDocument subVDoc = generateValidatedDocument(subdoc, validatedDoc, profile, validationDate);
            validatedDoc.addSubResult(subVDoc);
            checkDocConstraints(subVDoc, subdoc, inputDoc.getSignerInfo());
        }
        return validatedDoc;
    }

    /**
     * Scans only top-level signers, and the last one whose date came from a timestamp wins.
     * Example: signers A (TIMESTAMP date t1), B (no date), C (TIMESTAMP date t2) give t2; if none
     * has a timestamp date, or the list is null or empty, the incoming date is returned unchanged.
     */
    private ValidationDate getValidationDateForNextStep(List<ValidatedSigner> signers, ValidationDate validationDate) {
        ValidationDate vd = validationDate;
        if (signers != null && signers.size() > 0) {
            for (ValidatedSigner signer : signers) {
                ValidationDate thisVd = signer.getVerificationDate();
                if (thisVd != null && thisVd.getDateSource() != null && thisVd.getDateSource().equals(DateSource.TIMESTAMP)) {
                    vd = thisVd;
                }
            }
        }
        return vd;
    }

    /**
     * Unsigned documents run every extra step once with only the document in context. Signed
     * documents run each DOCUMENT step once per signature, so with no signatures no DOCUMENT step
     * runs. isUsableStep is not applied here, and messages are not filtered by profile.
     */
    private void checkDocConstraints(ValidatedDocument validatedDoc, TransientDocument inputDoc,
            List<SignatureInformation> sis) {
        if (!inputDoc.isSigned()) {
            for (ValidationStep constraint : lstExtraConstraint) {
                LinkedList<ValidatorMessage> messages = new LinkedList<>();
                ValidationContextParameters parms = prepareStepParam(inputDoc, null, null, null, null);
                // Any step that is not a SingleValidationStep is cast to MultipleValidationStep,
                // so each step must be one of the two kinds.
                if (constraint instanceof SingleValidationStep) {
                    ValidatorMessage message = ((SingleValidationStep) constraint).check(parms);
                    if (message != null) {
                        messages.add(message);
                    }
                } else {
                    messages.addAll(((MultipleValidationStep) constraint).checks(parms));
                }
                if (!messages.isEmpty()) {
                    validatedDoc.setMessages(messages);
                }
            }
        } else {
            for (ValidationStep constraint : lstConstraint) {
                if (constraint.getType() == ValidationType.DOCUMENT) {
                    // The list is shared by all signatures for one step, and after each signature
                    // the accumulated list is passed to setMessages.
                    LinkedList<ValidatorMessage> messages = new LinkedList<>();
                    for (SignatureInformation si : sis) {

                        ValidationContextParameters parms = prepareStepParam(inputDoc, si, null, null, null);
                        if (constraint instanceof SingleValidationStep) {
                            ValidatorMessage message = ((SingleValidationStep) constraint).check(parms);
                            if (message != null) {
                                messages.add(message);
                            }
                        } else {
                            messages.addAll(((MultipleValidationStep) constraint).checks(parms));
                        }

                        if (!messages.isEmpty()) {
                            validatedDoc.setMessages(messages);
                        }
                    }
                }

            }
        }

    }

    /**
     * One signer per top-level signature, in document order; counter-signatures and timestamps
     * hang under their parent signer.
     */
    private LinkedList<ValidatedSigner> generateValidatedSigner(ValidatedDocument vDoc, TransientDocument doc,
            ValidationProfile profile, ValidationDate validationDate) {
        LinkedList<ValidatedSigner> ret = new LinkedList<>();
        for (SignatureInformation si : doc.getSignerInfo()) {
            ret.add(createValidatedSigner(vDoc, doc, si, profile, validationDate));
        }
        return ret;
    }

    /**
     * Null arguments pass through unchanged; only the signer certificate is skipped when null. The
     * main database and the configured time zone are always set.
     */
    private ValidationContextParameters prepareStepParam(TransientDocument doc, SignatureInformation si,
            ValidatedCertificate cert, ValidationProfile profile, ValidationDate validationDate) {
        ValidationContextParameters parm = new ValidationContextParameters();
        parm.setValidator(this);
        parm.setConfig(config);
        parm.setDoc(doc);
        parm.setSignature(si);
        parm.setCertDB(cdb_epc);
        if (cert != null) {
            parm.setSignerCertificate(cert);
        }
        parm.setTimeZone(config.getTimeZone());
        parm.setValidationDate(validationDate);
        parm.setProfile(profile);
        return parm;
    }

    /**
     * Steps run in a fixed order: copy signature facts, find the signer certificate, fill the
     * context with the document's certificates and OCSP responses, compute the level, build the
     * chain, run certificate then signature steps, then recurse into counter-signatures and
     * timestamps.
     */
    private ValidatedSigner createValidatedSigner(ValidatedDocument vDoc, TransientDocument doc, SignatureInformation si,
            ValidationProfile profile, ValidationDate validationDate) {
        ValidatedSigner signer = new ValidatedSigner();
        signer.setContainerFormat(si.getContainerFormat());
        signer.setFormat(si.getFormat());
        signer.setRefDocs(si.getRefDocs());
        try {
            // A new formatter is made per call, since SimpleDateFormat is not thread-safe. It
            // expects day/month/year time and a zone name. A parse failure, or a signature without
            // a date, leaves the signature date unset.
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
            df.setTimeZone(Constants.DEFAULT_TIMEZONE);
            if (si.getSignatureDate() != null)
                signer.setSignatureDate(df.parse(si.getSignatureDate()));
        } catch (ParseException ex) {
            logger.error("Signature date parsing error: " + ex.getMessage());
        }
        signer.setSignerName(si.getSignerName());
        signer.setSignatureInformation(si);

        ValidatedCertificate cert = null;
        try {
            // A parse failure of the referenced certificate is logged and treated like a missing
            // one: cert stays null and validation continues without it.
            cert = validateCertForSigner(doc, si);
        } catch (CapiException ex) {
            cert = null;
            logger.error("user certificate not found");
        }

        ValidationContextParameters parms = prepareStepParam(doc, si, cert, profile, validationDate);
        // Every certificate in the document is offered to the steps, not just the signer's; those
        // not yet parsed are parsed from their content, and unparsable ones are skipped.
        for (RefCertificate certRef : doc.getCerts()) {
            if (certRef.getCapiCertificate() != null) {
                parms.getLstCert().add(certRef.getCapiCertificate().getInternalCert());
            } else {
                try {
                    Certificate capi_cert = new Certificate(certRef.getContent());
                    parms.getLstCert().add(capi_cert.getInternalCert());
                } catch (CapiException ex) {
                    logger.error("Errore parsing certificato verrà ignorato");
                }
            }
        }

        // Each raw response is read as a DER sequence into a BasicOCSPResponse; any exception
        // drops only that response.
        for (RefOcsp ocspRef : doc.getOcspresps()) {
            try {
                BasicOCSPResp resp = new BasicOCSPResp(
                        BasicOCSPResponse.getInstance(DERSequence.fromByteArray(ocspRef.getContent())));
                parms.getLstOcsp().add(resp);
            } catch (Exception ex) {
                logger.error("Errore parsing ocsp verrà ignorato");
            }
        }
        // calculate validation level
        StepValidationLevel step = new StepValidationLevel();
        // The level must be computed before chain building, which uses it; with no level result
        // the signer falls back to BES.
        step.check(parms);
        if (parms.getLevelValidation() != null) {
            signer.setLevel(parms.getLevelValidation().getLevel());
        } else {
            signer.setLevel(SignatureLevel.BES);
        }
        signer.setVerificationDate(parms.getCalculatedValidationDate());
        // Failures other than CERT_ALTERED are only logged; either way the chain is completed and
        // stored through the context's signer certificate, which was set from cert.
        if (cert != null) {
            List<CertDBItem> chain = new ArrayList<>();
            try {
                buildCertificateChain(parms.getLevelValidation(), cert.getCert(), chain);
            } catch (CapiException ex) {
                if (ex.getErrorCode() == CapiException.CERT_ALTERED) {
                    cert.setCertCorrupted(true);
                } else {
                    logger.error("Errore nella costruzione della catena di certificati", ex);
                }
            }
            List<CertDBItem> completeChain = completeChainWithSignerCertificate(chain, cert.getCert());
            parms.getSignerCertificate().getCert().setValidatedChain(completeChain.toArray(new CertDBItem[completeChain.size()]));
        }

        // Certificate steps run even when cert is null, in which case their messages are
        // discarded.
        cert = validateCert(cert, parms);
        if (cert != null && cert.getIssuer() != null) {
            getMessagesFromIssuer(cert, cert.getIssuer(), parms.getConfig().getMessageFactory(), profile);
        }
        signer.setCert(cert);
        for (ValidationStep constraint : lstConstraint) {
            if (constraint.getType() == ValidationType.SIGNATURE && isUsableStep(constraint, parms)) {
                LinkedList<ValidatorMessage> messages = new LinkedList<>();
                if (constraint instanceof SingleValidationStep) {
                    ValidatorMessage message = ((SingleValidationStep) constraint).check(parms);
                    if (message != null) {

                        // A single step's message is kept only for ALL_PROFILES or the requested
                        // profile, and StepsUtils then filters the list by the profile held in the
                        // context.
                        if (message.getProfile() == ValidationProfile.ALL_PROFILES || message.getProfile() == profile) {
                            messages.add(message);
                        }
                    }
                } else {
                    messages.addAll(((MultipleValidationStep) constraint).checks(parms));
                }
                StepsUtils.filterMessageByProfile(messages, parms.getProfile());
                if (!messages.isEmpty()) {
                    signer.setMessages(messages);
                }
            }
        }
        // Counter-signatures and timestamp tokens are validated with the same document and the
        // incoming date, not the date calculated for this signer.
        if (si.getCounterSignaturesInformation() != null && si.getCounterSignaturesInformation().size() > 0) {
            for (SignatureInformation csi : si.getCounterSignaturesInformation()) {
                ValidatedSigner counterSigner = createValidatedSigner(vDoc, doc, csi, profile, validationDate);
                signer.addCounterSigner(counterSigner);
            }
        }
        if (si.getTimeStampTokens() != null && si.getTimeStampTokens().size() > 0) {
            for (SignatureInformation tst : si.getTimeStampTokens()) {
                ValidatedSigner tstSigner = createValidatedSigner(vDoc, doc, tst, profile, validationDate);
                signer.addTimeStamp(tstSigner);
            }
        }

        return signer;

    }

    /**
     * Puts the signer certificate at index 0 unless the chain already starts with it. Example:
     * chain [intermediate, root] becomes [signer, intermediate, root]. The database entry is
     * reused only if found and getBasicConstraints() is true; otherwise a new item is marked
     * SOURCE_TYPE_SIGNER_CERTIFICATE. On lookup or encoding errors the chain is returned without
     * the signer.
     */
    private List<CertDBItem> completeChainWithSignerCertificate(List<CertDBItem> chain, Certificate signingCertificate) {
        List<CertDBItem> completeChain = new ArrayList<>();
        try {
            if (chain.isEmpty() || (!chain.get(0).getCertificate().equals(signingCertificate))) {
                CertDBItem myCert = cdb_epc.contains(signingCertificate.getInternalCert().getEncoded());
                if (myCert == null || !signingCertificate.getBasicConstraints()) {
                    myCert = new CertDBItem(null, signingCertificate.getInternalCert().getEncoded());
                    myCert.setSource(CertDBItem.SOURCE_TYPE_SIGNER_CERTIFICATE);
                }
                completeChain.add(myCert);
            }
        } catch (CapiException | CertificateEncodingException ex) {
            logger.error(ex.getMessage(), ex);
        }
        completeChain.addAll(chain);
        return completeChain;
    }

    /**
     * Linear scan for the first document certificate whose id equals the signature's reference; no
     * match returns null, while a certificate that cannot be parsed throws.
     */
    private ValidatedCertificate validateCertForSigner(TransientDocument input, SignatureInformation si) throws CapiException {
        RefCertificate cert = null;
        for (RefCertificate current : input.getCerts()) {
            if (current.getId().equals(si.getRefsCertId())) {
                cert = current;
                break;
            }
        }
        if (cert != null) {
            return ValidatedCertificate.newInstance(new Certificate(cert.getContent()));
        }
        return null;
    }

    /**
     * A step whose StepOrder is 0 never applies. A step without StepContext always applies
     * otherwise. With a context, a signature is required and the step applies if any listed format
     * equals the signature's format or is ALL_SIGNATURE_FORMATS; for example formats {F1,
     * ALL_SIGNATURE_FORMATS} apply to a signature of format F2.
     */
    private boolean isUsableStep(ValidationStep step, ValidationContextParameters parms) {
        StepContext context = SingleValidationStepImpl.retrieveAnnotationContext(step);
        StepOrder order = SingleValidationStepImpl.retrieveAnnotationOrder(step);
        boolean applica = false;
        if (order == null || order.order() != 0) {
            if (context != null) {
                if (parms.getSignature() != null) {
                    for (ValidationSignatureFormats target : context.formats()) {
                        if (target.getFormat() != null && target.getFormat() == parms.getSignature().getFormat()) {
                            applica = true;
                        } else if (target.getFormat() == null && target == ValidationSignatureFormats.ALL_SIGNATURE_FORMATS) {
                            applica = true;

                        }
                    }
                }
            } else {
                applica = true;
            }
        }
        return applica;
    }

    /**
     * Runs every usable CERTIFICATE step against the shared context; messages reach the
     * certificate only when it is non-null, and the same object is returned.
     */
    private ValidatedCertificate validateCert(ValidatedCertificate cert, ValidationContextParameters parms) {
        for (ValidationStep constraint : lstConstraint) {
            if (constraint.getType() == ValidationType.CERTIFICATE && isUsableStep(constraint, parms)) {
                LinkedList<ValidatorMessage> messages = new LinkedList<>();
                if (constraint instanceof SingleValidationStep) {
                    ValidatorMessage message = ((SingleValidationStep) constraint).check(parms);
                    if (message != null) {
                        if (message.getProfile() == ValidationProfile.ALL_PROFILES || message.getProfile() == parms.getProfile()) {
                            messages.add(message);
                        }
                    }
                } else {
                    messages.addAll(((MultipleValidationStep) constraint).checks(parms));
                }
                StepsUtils.filterMessageByProfile(messages, parms.getProfile());
                if (cert != null && !messages.isEmpty()) {
                    cert.setMessages(messages);
                }

            }
        }
        return cert;
    }

    /**
     * Copies five error kinds from the issuer, each as a new ERROR message with no arguments,
     * skipping any the certificate already has so repeated calls add no duplicates.
     */
    private void getMessagesFromIssuer(ValidatedCertificate certificate, ValidatedCertificate issuer,
            MessageFactory messageFactory, ValidationProfile validationProfile) {
        if (issuer.hasMessage(ValidatorMessageEnum.EC0001_CERT_NOT_VALID)
                && !certificate.hasMessage(ValidatorMessageEnum.EC0001_CERT_NOT_VALID)) {
            certificate
                    .addMessage(new ValidatorMessage(messageFactory, MessageLevel.ERROR, ValidatorMessageEnum.EC0001_CERT_NOT_VALID,
                            validationProfile, new Object[]{}));
        }
        if (issuer.hasMessage(ValidatorMessageEnum.EC0005_CERT_NOT_TIME_VALID)
                && !certificate.hasMessage(ValidatorMessageEnum.EC0005_CERT_NOT_TIME_VALID)) {
            certificate.addMessage(new ValidatorMessage(messageFactory, MessageLevel.ERROR,
                    ValidatorMessageEnum.EC0005_CERT_NOT_TIME_VALID, validationProfile, new Object[]{}));
        }
        if (issuer.hasMessage(ValidatorMessageEnum.EC0006_CERT_SUSPENDED)
                && !certificate.hasMessage(ValidatorMessageEnum.EC0006_CERT_SUSPENDED)) {
            certificate.addMessage(new ValidatorMessage(messageFactory, MessageLevel.ERROR,
                    ValidatorMessageEnum.EC0006_CERT_SUSPENDED, validationProfile, new Object[]{}));
        }
        if (issuer.hasMessage(ValidatorMessageEnum.EC0007_CERT_REVOKED)
                && !certificate.hasMessage(ValidatorMessageEnum.EC0007_CERT_REVOKED)) {
            certificate.addMessage(new ValidatorMessage(messageFactory, MessageLevel.ERROR,
                    ValidatorMessageEnum.EC0007_CERT_REVOKED, validationProfile, new Object[]{}));
        }
        if (issuer.hasMessage(ValidatorMessageEnum.EC0026_DIGEST_ALGORITHM_FORBIDDEN)
                && !certificate.hasMessage(ValidatorMessageEnum.EC0026_DIGEST_ALGORITHM_FORBIDDEN)) {
            certificate.addMessage(new ValidatorMessage(messageFactory, MessageLevel.ERROR,
                    ValidatorMessageEnum.EC0026_DIGEST_ALGORITHM_FORBIDDEN, validationProfile, new Object[]{}));
        }
    }

    /**
     * Reruns an earlier result with a new date in the same order as the first pass: signers, then
     * document checks, then subdocuments with a possibly timestamp-derived date.
     */
    public void updateValidationDate(ValidatedDocument doc, ValidationProfile profile, ValidationDate validationDate) {
        for (ValidatedSigner signer : doc.getSigners()) {
            updateValidationDate(doc, signer, profile, validationDate);
        }
        checkDocConstraints(doc, doc.getInternalDocument(), doc.getInternalDocument().getSignerInfo());
        validationDate = getValidationDateForNextStep(doc.getSigners(), validationDate);
        for (ValidatedDocument subVDoc : doc.getSubResults()) {
            updateValidationDate(subVDoc, profile, validationDate);
        }
    }

    /**
     * Reuses the existing signer and certificate instead of creating them; the context is rebuilt
     * from the stored signature and the document's certificates and OCSP responses, and the level
     * is recalculated for the new date.
     */
    private void updateValidationDate(ValidatedDocument doc, ValidatedSigner signer, ValidationProfile profile,
            ValidationDate validationDate) {
        ValidatedCertificate cert = signer.getCert();
        ValidationContextParameters parm = prepareStepParam(doc.getInternalDocument(), signer.getSignatureInformation(), cert,
                profile, validationDate);
        for (RefCertificate certRef : doc.getInternalDocument().getCerts()) {
            if (certRef.getCapiCertificate() != null) {
                parm.getLstCert().add(certRef.getCapiCertificate().getInternalCert());
            } else {
                try {
                    Certificate capi_cert = new Certificate(certRef.getContent());
                    parm.getLstCert().add(capi_cert.getInternalCert());
                } catch (CapiException ex) {
                    logger.error("Errore parsing certificato verrà ignorato");
                }
            }
        }
        for (RefOcsp ocspRef : doc.getInternalDocument().getOcspresps()) {
            try {
                BasicOCSPResp resp = new BasicOCSPResp(
                        BasicOCSPResponse.getInstance(DERSequence.fromByteArray(ocspRef.getContent())));
                parm.getLstOcsp().add(resp);
            } catch (Exception ex) {
                logger.error("Errore parsing ocsp verrà ignorato");
            }
        }
        // calculate validation level
        StepValidationLevel step = new StepValidationLevel();
        step.check(parm);
        signer.setVerificationDate(parm.getCalculatedValidationDate());
        if (cert != null) {
            // Old certificate messages are cleared so results from the previous date do not
            // remain; the chain is rebuilt only when none is stored yet.
            cert.getMessages().clear();
            if (cert.getCert().getValidatedChain() == null) {
                List<CertDBItem> chain = new ArrayList<>();
                try {
                    buildCertificateChain(parm.getLevelValidation(), cert.getCert(), chain);
                } catch (CapiException ex) {
                    if (ex.getErrorCode() == CapiException.CERT_ALTERED) {
                        cert.setCertCorrupted(true);
                    } else {
                        logger.error("Errore nella costruzione della catena di certificati", ex);
                    }
                }
                List<CertDBItem> completeChain = completeChainWithSignerCertificate(chain, cert.getCert());
                parm.getSignerCertificate().getCert().setValidatedChain(completeChain.toArray(new CertDBItem[completeChain.size()]));
            }
        }
        cert = validateCert(cert, parm);

        if (cert != null && cert.getIssuer() != null) {
            getMessagesFromIssuer(cert, cert.getIssuer(), parm.getConfig().getMessageFactory(), profile);
        }
        // Signer messages are cleared before the signature steps run again, for the same reason.
        signer.getMessages().clear();
        for (ValidationStep constraint : lstConstraint) {
            if (constraint.getType() == ValidationType.SIGNATURE && isUsableStep(constraint, parm)) {
                LinkedList<ValidatorMessage> messages = new LinkedList<>();
                if (constraint instanceof SingleValidationStep) {
                    ValidatorMessage message1 = ((SingleValidationStep) constraint).check(parm);
                    if (message1 != null) {
                        if (message1.getProfile() == ValidationProfile.ALL_PROFILES || message1.getProfile() == profile) {
                            messages.add(message1);
                        }
                    }
                } else {
                    messages.addAll(((MultipleValidationStep) constraint).checks(parm));
                }
                if (!messages.isEmpty()) {
                    signer.setMessages(messages);
                }
            }
        }
        // Nested counter-signers and timestamps are updated with the same incoming date.
        if (signer.getCounterSigners() != null) {
            for (ValidatedSigner counterSigner : signer.getCounterSigners()) {
                updateValidationDate(doc, counterSigner, profile, validationDate);
            }
        }
        if (signer.getTimeStamps() != null) {
            for (ValidatedSigner tstSigner : signer.getTimeStamps()) {
                updateValidationDate(doc, tstSigner, profile, validationDate);
            }
        }

    }

    /**
     * For levels ordered after T the chain comes from the level result and only its root is
     * verified online, with an empty list for output. Otherwise online verification of the
     * certificate itself fills the chain. An encoding failure becomes CERT_FORMAT.
     */
    private void buildCertificateChain(LevelValidation levelValidation, Certificate certificate, List<CertDBItem> chain)
            throws CapiException {
        try {
            if (levelValidation != null && levelValidation.getLevel().compareTo(SignatureLevel.T) > 0) {
                CertDBItem[] tmpChain = levelValidation.getChain(certificate.getInternalCert());
                chain.addAll(Arrays.asList(tmpChain));
                X509Certificate root = levelValidation.getChainRootCertificate(certificate.getInternalCert());
                cdb_epc.onLineVerify(config.getNetConfiguration(), root.getEncoded(), new ArrayList<>());
            } else {
                cdb_epc.onLineVerify(config.getNetConfiguration(), certificate.getInternalCert().getEncoded(), chain);
            }
        } catch (CertificateEncodingException ex) {
            throw new CapiException("Error during certificate chain building", CapiException.CERT_FORMAT,
                    ex);
        }
    }

    /**
     * Status service created in the constructor from the same configuration and logger.
     */
    public X509StatusService getStatusService() {
        return statusService;
    }

}
