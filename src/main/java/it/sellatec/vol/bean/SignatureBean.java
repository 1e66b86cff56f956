/*
 * Holds the verification results for one signature, countersignature or timestamp, as flags,
 * strings and nested beans filled in through setters. Countersignatures and the timestamp are
 * themselves SignatureBean instances, so one bean can root a tree that VerifyData.getMessageList
 * and counterSignatureMessageList walk recursively to collect messages. Most validity flags start
 * true and most strings start empty, so any check that never runs leaves its field at that
 * default. Two methods compute values: getReadableEnvelopeType builds a display label from
 * envelopeType and the validation level, and isAfterDPCM compares the verification date string
 * with a static cutoff parsed once when the class loads.
 */
package it.sellatec.vol.bean;

import zalmeno.validator.bean.LevelValidation;

import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.pdf.AutenticaBinding;
import it.sellatec.ellips.capi.pdf.GraphometricInfo;
import it.sellatec.vol.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;

/**
 * Plain mutable holder with no validation of its own; each setter replaces its field, so lists
 * passed in are kept by reference and later changes to them show through the getters.
 */
public class SignatureBean {

    /** 
     * idetificativo univoco
     */
    private String id = Utils.getNewId();
    
    /**
     * Data di firma dichiarata dal firmatario
     */
    private String signatureDate = "";
    
    /**
     * data di verifica della firma
     */
    private String verificationDate = "";
    
    /**
     * Origine della data di verifica usata nelle validazioni
     */
    private DateSource verificationDateSource=DateSource.NONE;
    
    /**
     * Digest algorithm utilizzato dal firmatario
     */
    private String signerDigestAlg = "";
    
    /**
     * messaggio corrispondente alla violazione
     */
    private String errorCauseSigner = "";
    
    /**
     * base64 della firma (può riferirsi al timestamp, alla firma o al contro firma).
     */
    private String signature = "";
    
    /**
     * Messagedigest della busta (può essere la firma, i certificati o il documento).
     */
    private String messageDigest = "";
    
    /**
     * Il tipo di envelope (es. p7m, pdf, padesbasic, padesbes)
     */
    private String envelopeType = "";
    
    /**
     * Indica se esiste l'attributo signingcertificate per il firmatario corrente
     */
    private boolean hasSigningCertificate = true;
    
    /**
     * Indica se esiste l'attributo signingcertificateV2 per il firmatario corrente
     */
    private boolean hasSigningCertificateV2 = true;
   
    /**
     * Indica se la signatura è valida o no.
     */
    private boolean isSignatureValid  = true;
    
    /**
     * Indica che i valori contenuti nel signedData sono corrotti 
     */
    private boolean isSignatureCorrupted  = false;
    
    /**
     * Indica che i valori contenuti nel signedData sono codificati in DER sta in 
     * collegamento con rfc5652_SignedAttrDER
     */
    private boolean hasRFC5652_SignedAttrDER=true;
    
 
    /**
     * Indica se la firma copre tutte le revisioni del documento
     */
    private boolean signatureCoverAllRevision = false;
    
    
    /**
     * Indica se il warning di digestAlgorithm è valorizzato
     */
    private boolean warningDelib45 = true;
    
    /**
     * Indica se il digest utilizzato è valido
     */
    private boolean validDigestAlgorithm=true;
    
    /** 
     * Informazioni del firmatario o del contro firmatario
     */
    private CertificateBean certificateBean = null;

    /**
     * Catena dei certificati path.
     */
    private List<CertificateBean> rootCertificateChainBean = new ArrayList<CertificateBean>();

    /**
     * Lista delle controfirme
     */
    private List<SignatureBean> counterSignatureList = new ArrayList<SignatureBean>();
    
    /**
     * Informazioni del TimeStamp
     */
    private SignatureBean timeStampToken = null;
    
    /**
     * timeStampToken
     */
    private TimeStampToken timeStampTokenCapi = null;
    
    /**
     * These revision flags have no initializer, so they start false until set; nothing in this
     * class reads them.
     */
    private boolean padesRevisioneUpdateData;

    
    private boolean padesRevisioneUpdateField;
    
    
    private boolean padesRevisioneUpdateAnnotation;
    
    
    /**
     * Starts at 0 and is stored as given, with no range check here.
     */
    private int padesCertificationLevel;
    
    /**
     * Starts at 2, not the int default 0; the getter and setter pass any int through unchanged.
     */
    private int isAdvancedSignatureOk=2;
    
    /**
     * Null until set, unlike the other lists, which start empty, so readers must check for null.
     */
    private List<String> references_uri;
    
    /**
     * Returns the raw int even though the name reads like a boolean.
     */
    public int isAdvancedSignatureOk() {
        return isAdvancedSignatureOk;
    }

    public void setAdvancedSignatureOk(int isAdvancedSignatureOk) {
        this.isAdvancedSignatureOk = isAdvancedSignatureOk;
    }

    /**
     * Backed by HasSignedAttribute, declared further down with default false.
     */
    public boolean isHasSignedAttribute() {
        return HasSignedAttribute;
    }

    public void setHasSignedAttribute(boolean HasSignedAttribute) {
        this.HasSignedAttribute = HasSignedAttribute;
    }
    
    private boolean isTsCorresponding=false;
    
    
    /**
     * Null by default, unlike most string fields here, which start as "".
     */
    private String subfilter=null;
            
    private boolean HasSignedAttribute=false;
    /**
     * Static and shared by every instance; it stays null if the static block fails to parse the
     * cutoff literal.
     */
    private static Date dpcm_date=null;
    private GraphometricInfo graphometricInfo = null;
    private boolean validGraphometricSignature = false;
    
    private AutenticaBinding autenticabinding;
    
    /**
     * Each bean starts with its own LevelValidation, so getReadableEnvelopeType can call
     * getLevel() on it unless setValidationLevel has replaced it with null.
     */
    private LevelValidation level = new LevelValidation();
    
    /**
     * Static fields and static blocks initialise in textual order, so this logger must stay above
     * the static block, or it would still be null when the block logs a parse failure.
     */
    private static final Logger logger = Trace.getLogger("General");

    // Data di riferimento per isAfterDPCM
    static {
        try {
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
            // DateFormat.parse(String) reads from the start and ignores trailing text, so the
            // trailing space after the zone does not cause a failure; the zzz field reads the zone
            // name, so the instant does not depend on the default time zone.
            dpcm_date = df.parse("30/06/2011 23:59:59 UTC ");
        } catch (ParseException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

  
    /**
     * isAfterDPCM expects this string in the form "dd/MM/yyyy HH:mm:ss zzz"; the default "" fails
     * to parse and gives false.
     */
    public void setVerificationDate(String verificationDate) {
        this.verificationDate = verificationDate;
    }

    public String getVerificationDate() {
        return verificationDate;
    }

    public void setSignatureDate(String signatureDate) {
        this.signatureDate = signatureDate;
    }

    public String getSignatureDate() {
        return signatureDate;
    }

    public boolean isSignatureValid() {
        return isSignatureValid;
    }

    public void setSignatureValid(boolean isSignatureValid) {
        this.isSignatureValid = isSignatureValid;
    }

    public String getSignerDigestAlg() {
        return signerDigestAlg;
    }

    public void setSignerDigestAlg(String signerDigestAlg) {
        this.signerDigestAlg = signerDigestAlg;
    }

    public boolean isHasSigningCertificateV2() {
        return hasSigningCertificateV2;
    }

    public void setHasSigningCertificateV2(boolean hasSigningCertificateV2) {
        this.hasSigningCertificateV2 = hasSigningCertificateV2;
    }

    public boolean isHasSigningCertificate() {
        return hasSigningCertificate;
    }

    public void setHasSigningCertificate(boolean hasSigningCertificate) {
        this.hasSigningCertificate = hasSigningCertificate;
    }

    public boolean isWarningDelib45() {
        return warningDelib45;
    }
    
    public void setWarningDelib45(boolean warningDelib45) {
        this.warningDelib45= warningDelib45;    
    }

     /**
      * The warning message is stored in errorCauseSigner, and this getter and the matching setter
      * are the only accessors for that field.
      */
     public String getWarningDelib45Message() {
        return errorCauseSigner;
    }
    
    public void setWarningDelib45Message(String errorCauseSigner) {
        this.errorCauseSigner= errorCauseSigner;    
    }
    
    public List<SignatureBean> getCounterSignatureList() {
        return counterSignatureList;
    }

    /**
     * Takes a raw List, so elements are not checked; anything other than SignatureBean fails with
     * a ClassCastException only when a caller iterates the list as SignatureBean, as VerifyData
     * does.
     */
    public void setCounterSignatureList(List counterSignatureList) {
        this.counterSignatureList = counterSignatureList;
    }

    public CertificateBean getCertificateBean() {
        return certificateBean;
    }

    public void setCertificateBean(CertificateBean certificateBean) {
        this.certificateBean = certificateBean;
    }

    /**
     * The timestamp is itself a SignatureBean, so it carries its own certificate, flags and
     * messages and is interpreted separately from the signer.
     */
    public SignatureBean getTimeStampToken() {
        return timeStampToken;
    }

    public void setTimeStampToken(SignatureBean timeStampToken) {
        this.timeStampToken = timeStampToken;
    }

    public boolean isValidDigestAlgorithm() {
        return validDigestAlgorithm;
    }
    
     public void setValidDigestAlgorithm(boolean validDigestAlgorithm) {
        this.validDigestAlgorithm = validDigestAlgorithm;
    }
     
     /**
      * Independent of timeStampToken: setting one does not update the other.
      */
     public TimeStampToken getTimeStampTokenCapi() {
        return timeStampTokenCapi;
    }

    public void setTimeStampTokenCapi(TimeStampToken timeStampTokenCapi) {
        this.timeStampTokenCapi = timeStampTokenCapi;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getMessageDigest() {
        return messageDigest;
    }

    public void setMessageDigest(String messageDigest) {
        this.messageDigest = messageDigest;
    }
    
     public boolean isSignatureCorrupted() {
        return isSignatureCorrupted;
    }

    public void setSignatureCorrupted(boolean isSignatureCorrupted) {
        this.isSignatureCorrupted = isSignatureCorrupted;
    }
    
    public boolean hasRFC5652_SignedAttrDER() {
        return hasRFC5652_SignedAttrDER;
    }

    public void setRFC5652_SignedAttrDER(boolean value) {
        this.hasRFC5652_SignedAttrDER = value;
    }
    
    public List<CertificateBean> getRootCertificateChainBean() {
        return rootCertificateChainBean;
    }
    
    /**
     * Raw List, assigned by reference like setCounterSignatureList.
     */
    public void setRootCertificateChainBean(List rootCertificateChainBean) {
        this.rootCertificateChainBean = rootCertificateChainBean;
    }

    public String getEnvelopeType() {
        return envelopeType;
    }

    /**
     * Passing null makes getReadableEnvelopeType throw at its isEmpty check, since the field
     * otherwise starts as "".
     */
    public void setEnvelopeType(String envelopeType) {
        this.envelopeType = envelopeType;
    }
    
    /**
     * Maps envelopeType to a label: "p7m" gives "CAdES-<level>", "Xml" gives "XAdES-<level>",
     * values starting with "padesbes" give "PAdES-<level>", values starting with "padesbasic" or
     * "pdf" give "PAdES-BASIC" without a level, and any other value gives "".
     */
    public String getReadableEnvelopeType() {
        if (envelopeType.isEmpty()) {
            return "";
        }

        String readableET = "";
        // Evaluated before the branch test, so getLevel() must return non-null even for envelope
        // types whose label does not use the level.
        String vLevel = getValidationLevel().getLevel().toString();
        if (envelopeType.equals("p7m")) {
            readableET = envelopeType.replace("p7m", "CAdES");
            readableET = readableET + "-" + vLevel;
        } else if (envelopeType.startsWith("padesbasic")) {
            readableET = envelopeType.replace("padesbasic", "PAdES-BASIC");
            readableET = readableET.substring(0, ("PAdES-BASIC").length());
        } else if (envelopeType.startsWith("padesbes")) {
            // For example, "padesbes-t" becomes "PAdES-t", is cut to "PAdES", and then gets "-"
            // plus the level.
            readableET = envelopeType.replace("padesbes", "PAdES");
            readableET = readableET.substring(0, ("PAdES").length());
            readableET = readableET + "-" + vLevel;
        } else if (envelopeType.startsWith("pdf")) {
            readableET = envelopeType.replace("pdf", "PAdES-BASIC");
            readableET = readableET.substring(0, ("PAdES-BASIC").length());
        }else if(envelopeType.equals("Xml")){ 
            readableET = envelopeType.replace("Xml", "XAdES");
            readableET = readableET + "-" + vLevel;
   
        }
        
        
        return readableET;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    public boolean isTsCorresponding() {
        return isTsCorresponding;
    }

    public void setTsCorresponding(boolean isTsCorresponding) {
        this.isTsCorresponding = isTsCorresponding;
    }

    public String getSubfilter() {
        return subfilter;
    }

    public void setSubfilter(String subfilter) {
        this.subfilter = subfilter;
    }

    
    /**
     * Parses verificationDate with the same pattern as the cutoff and returns true only when it is
     * strictly later; a parse failure is logged and gives false. A new SimpleDateFormat is created
     * on each call, so no formatter state is shared between calls or threads.
     */
    public boolean isAfterDPCM()   
    {
        boolean result = false;
        
        try
        {
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
            Date verdate = df.parse(verificationDate);
            
            // after() is strict, so a verification date equal to the cutoff instant gives false.
            if (verdate.after(dpcm_date))
                result = true;
        }
        catch (ParseException ex)
        {
            logger.error(ex.getMessage(),ex);
        }
        
        return result;
    }

    /**
     * @return the graphometricInfo
     */
    public GraphometricInfo getGraphometricInfo() {
        return graphometricInfo;
    }

    /**
     * @param graphometricInfo the graphometricInfo to set
     */
    public void setGraphometricInfo(GraphometricInfo graphometricInfo) {
        this.graphometricInfo = graphometricInfo;
    }

    /**
     * @return the validGraphometricSignature
     */
    public boolean isValidGraphometricSignature() {
        return validGraphometricSignature;
    }

    /**
     * @param validGraphometricSignature the validGraphometricSignature to set
     */
    public void setValidGraphometricSignature(boolean validGraphometricSignature) {
        this.validGraphometricSignature = validGraphometricSignature;
    }

    public AutenticaBinding getAutenticabinding() {
        return autenticabinding;
    }

    public void setAutenticabinding(AutenticaBinding autenticabinding) {
        this.autenticabinding = autenticabinding;
    }

   
    public List<String> getReferences_uri() {
        return references_uri;
    }

    public void setReferences_uri(List<String> references_uri) {
        this.references_uri = references_uri;
    }

    public boolean isPadesRevisioneUpdateData() {
        return padesRevisioneUpdateData;
    }

    public void setPadesRevisioneUpdateData(boolean padesRevisioneUpdateData) {
        this.padesRevisioneUpdateData = padesRevisioneUpdateData;
    }

    public boolean isPadesRevisioneUpdateField() {
        return padesRevisioneUpdateField;
    }

    public void setPadesRevisioneUpdateField(boolean padesRevisioneUpdateField) {
        this.padesRevisioneUpdateField = padesRevisioneUpdateField;
    }

    public int getPadesCertificationLevel() {
        return padesCertificationLevel;
    }

    public void setPadesCertificationLevel(int padesCertificationLevel) {
        this.padesCertificationLevel = padesCertificationLevel;
    }

    public boolean isPadesRevisioneUpdateAnnotation() {
        return padesRevisioneUpdateAnnotation;
    }

    public void setPadesRevisioneUpdateAnnotation(boolean padesRevisioneUpdateAnnotation) {
        this.padesRevisioneUpdateAnnotation = padesRevisioneUpdateAnnotation;
    }
    
    public boolean isSignatureCoverAllRevision() {
        return signatureCoverAllRevision;
    }

    public void setSignatureCoverAllRevision(boolean signatureCoverAllRevision) {
        this.signatureCoverAllRevision = signatureCoverAllRevision;
    }
    
    /**
     * Never null unless a caller passes null to setValidationLevel, since each bean starts with
     * its own instance.
     */
    public LevelValidation getValidationLevel()
    {
        return level;
    }
    
    public void setValidationLevel(LevelValidation level)
    {
        this.level = level;
    }

    /**
     * Starts as DateSource.NONE until a caller records where verificationDate came from.
     */
    public DateSource getVerificationDateSource() {
        return verificationDateSource;
    }

    public void setVerificationDateSource(DateSource verificationDateSource) {
        this.verificationDateSource = verificationDateSource;
    }

    
   
    
    
}
