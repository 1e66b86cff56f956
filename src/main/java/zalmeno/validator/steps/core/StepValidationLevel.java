/*
 * Works out the date a signature is judged at and stores it with setCalculatedValidationDate; it
 * produces no message, because innerCheck returns null on every path. A TST signature uses its own
 * signature date, and a signature carrying timestamp tokens uses the first token's date once its
 * level reaches T. A signer certificate flagged RS-verified uses the signing-time signed
 * attribute. Anything left unset falls back to the caller's validation date, or else to the
 * current system time. The two static helpers pull the signing-time value out of a CMS SignerInfo
 * and reject malformed attribute layouts.
 */
package zalmeno.validator.steps.core;

import zalmeno.dts.TimeStampToken;
import zalmeno.validator.DateSource;
import zalmeno.validator.ValidationDate;
import zalmeno.validator.bean.LevelValidation;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.steps.SignatureValidationStep;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepOrder;
import zalmeno.validator.utils.LevelValidationUtils;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.signature.SignatureLevel;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cms.CMSException;

@StepOrder(order = 0)
public class StepValidationLevel extends SignatureValidationStep {


    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
        LevelValidation levelValidation = null;
        // The pattern must match the string returned by getSignatureDate, or parse throws and the
        // outer catch leaves the date unset.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
        df.setTimeZone(param.getTimeZone());
        try{
            if (param.getSignature() != null){
                if (param.getSignature().getFormat().equals(SignatureFormat.TST)){
                    // Both a signer certificate and a signature date are needed to take the
                    // timestamp's own time; otherwise the caller's date is used, then the system
                    // clock.
                    if (param.getSignerCertificate() != null && param.getSignature().getSignatureDate() != null){
                        ValidationDate vDate = new ValidationDate(df.parse(param.getSignature().getSignatureDate()), DateSource.TIMESTAMP);
                        param.setCalculatedValidationDate(vDate);
                    }
                    else if (param.getValidationDate()!= null){
                        param.setCalculatedValidationDate(param.getValidationDate());
                    }
                    else{
                        ValidationDate vDate =  new ValidationDate(new Date(),DateSource.SYSTEM);
                        param.setCalculatedValidationDate(vDate);
                    }
                }
                else if (param.getSignature().getTimeStampTokens() != null && param.getSignature().getTimeStampTokens().size() > 0){
                    // Only the first timestamp token is considered; any further tokens are ignored
                    // here.
                    if (param.getSignature().getTimeStampTokens().get(0) != null){
                        TimeStampToken tsToken = new TimeStampToken(param.getSignature().getTimeStampTokens().get(0).getSignatureInfo());
                        Certificate tsaCert = tsToken.getTSACert();
                        // Without a TSA certificate no level validation is possible, so the method
                        // sets the fallback date and returns early, skipping setLevelValidation.
                        if (tsaCert == null){
                            if (param.getValidationDate() == null){
                                ValidationDate vDate =  new ValidationDate(new Date(),DateSource.SYSTEM);
                                param.setCalculatedValidationDate(vDate);
                                return null;
                            }
                            else {
                                param.setCalculatedValidationDate(param.getValidationDate());
                                return null;
                            }
                        }
                        X509Certificate cert = null;
                        // Any failure here, including a null signer certificate, is swallowed and
                        // cert stays null when passed to the level check.
                        try{
                            cert = param.getSignerCertificate().getCert().getInternalCert();
                        }catch (Exception e){

                        }
                        // Collects the certificate-database entries that match the encoded
                        // certificates in lstCert, so that chain entries with the same ID can be
                        // swapped for them below.
                        LinkedList<CertDBItem> rootsDBItems = new LinkedList<CertDBItem>();
                        for (int iCert = 0 ; iCert < param.getLstCert().size() ; iCert++){
                            CertDBItem dbItem = param.getCertDB().contains(param.getLstCert().get(iCert).getEncoded());
                            if (dbItem != null){
                                rootsDBItems.add(dbItem);
                            }
                        }
                        // The level is evaluated at the timestamp's time, using the supplied
                        // certificates, OCSP responses and the document's CRLs.
                        levelValidation = LevelValidationUtils.validateLevelByRefCRL(tsToken.getDate(), cert, tsaCert.getInternalCert(), param.getLstCert(), param.getLstOcsp(), param.getDoc().getCrls(), logger);
                        if (levelValidation != null){
                            if (levelValidation.getSignerChain() != null){
                                for (int iCert = 0 ; iCert < levelValidation.getSignerChain().length ; iCert++){
                                    for (int jCert = 0 ; jCert < rootsDBItems.size() ; jCert++){
                                        // On the first entry with an equal ID, the chain slot is
                                        // replaced by the database item, and the inner loop stops
                                        // there.
                                        if (levelValidation.getSignerChain()[iCert].getID().equals(rootsDBItems.get(jCert).getID())){
                                            levelValidation.getSignerChain()[iCert] = rootsDBItems.get(jCert);
                                            break;
                                        }
                                    }
                                }
                            }
                            param.setLevelValidation(levelValidation);
                            // Only a level ranking at or above T lets the timestamp date drive
                            // validation; a lower level leaves the date to the fallback at the
                            // end.
                            if (levelValidation.getLevel().compareTo(SignatureLevel.T) >= 0){
                                boolean useCustomDate = false;
                                if (param.getValidationDate() != null){
                                    try{
                                        Date customValidationDate = param.getValidationDate().getDate();
                                        Date timestampDate = tsToken.getDate();
                                        // The caller's date wins only when it is earlier than the
                                        // timestamp, e.g. timestamp 10 March and caller date 1
                                        // March gives 1 March, while caller date 20 March gives
                                        // the timestamp date.
                                        if (timestampDate.after(customValidationDate)){
                                            param.setCalculatedValidationDate(param.getValidationDate());
                                            useCustomDate = true;
                                        }
                                    }
                                    catch (Exception e){
                                        // A failure while comparing the dates is only logged, and
                                        // useCustomDate stays false, so the timestamp date is
                                        // used.
                                        logger.debug(e.getMessage());
                                    }
                                }
                                if (!useCustomDate){
                                    ValidationDate vDate =  new ValidationDate(tsToken.getDate(),DateSource.TIMESTAMP);
                                    param.setCalculatedValidationDate(vDate);
                                }
                            }
                        }
                    }
                }
                else if (param.getSignerCertificate() != null && param.getSignerCertificate().isRsVerified()){
                    SignerInfo info = param.getSignature().getSignerInfoData().getSignerInfo();
                    // getSigningTime returns null when the attribute is absent, and the getDate
                    // call then throws into the outer catch before the fallback below runs.
                    Time signingTime = getSigningTime(info);
                    ValidationDate vDate =  new ValidationDate(signingTime.getDate(),DateSource.RSVERIFIED);
                    param.setCalculatedValidationDate(vDate);
                }
                // Catches every branch above that set nothing, such as a null first token, a null
                // levelValidation or a level below T.
                if (param.getCalculatedValidationDate() == null){
                    if (param.getValidationDate() == null){
                        ValidationDate vDate =  new ValidationDate(new Date(),DateSource.SYSTEM);
                        param.setCalculatedValidationDate(vDate);
                        return null;
                    }
                    else {
                        param.setCalculatedValidationDate(param.getValidationDate());
                        return null;
                    }
                }
            }
            return null;
        }
        catch (Throwable ex){
            logger.error(ex.getMessage());
            return null;
        }
    }

    /**
     * Returns null when there is no signing-time attribute; throws CMSException when its value
     * cannot be read as a CMS Time.
     */
    private static Time getSigningTime(SignerInfo info) throws CMSException
    {
        ASN1Primitive validSigningTime = getSingleValuedSignedAttribute(CMSAttributes.signingTime, "signing-time", info);

        if (validSigningTime == null )
        {
            return null;
        }

        try
        {
            return Time.getInstance(validSigningTime);
        }
        catch (IllegalArgumentException ex)
        {
            throw new CMSException("signing-time attribute value not a valid 'Time' structure");
        }
    }

    /**
     * Returns the single value of the attribute when it sits among the signed attributes. It
     * returns null when there are no signed attributes or when the attribute is not among them. It
     * throws if the attribute also appears unsigned, appears more than once, or holds other than
     * exactly one value.
     */
    private static ASN1Primitive getSingleValuedSignedAttribute(ASN1ObjectIdentifier attrOID, String printableName, SignerInfo info) throws CMSException
    {
        AttributeTable unsignedAttrTable = null;
        if( info.getUnauthenticatedAttributes() != null ){
            unsignedAttrTable = new AttributeTable(info.getUnauthenticatedAttributes());
        }

        // The unsigned table is checked first, so an unsigned copy raises an error even when a
        // valid signed copy exists.
        if (unsignedAttrTable != null
                && unsignedAttrTable.getAll(attrOID).size() > 0)
        {
            throw new CMSException("The " + printableName + " attribute MUST NOT be an unsigned attribute");
        }

        AttributeTable signedAttrTable = null;
        if( info.getAuthenticatedAttributes() != null ){
            signedAttrTable = new AttributeTable(info.getAuthenticatedAttributes());
        }

        if (signedAttrTable == null)
        {
            return null;
        }

        ASN1EncodableVector v = signedAttrTable.getAll(attrOID);

        switch(v.size())
        {
            case 0:
                return null;
            case 1:
            {
                Attribute t = (Attribute)v.get(0);
                ASN1Set attrValues = t.getAttrValues();
                // An attribute whose value set holds zero values or two values is rejected, rather
                // than having its first value taken.
                if (attrValues.size() != 1)
                {
                    throw new CMSException("A " + printableName
                            + " attribute MUST have a single attribute value");
                }

                return attrValues.getObjectAt(0).toASN1Primitive();
            }
            default:
                throw new CMSException("The SignedAttributes in a signerInfo MUST NOT include multiple instances of the "
                        + printableName + " attribute");
        }
    }
}
