/*
 * Collects the PDF settings for a PAdES signature on top of the inherited signature options:
 * password, reason, location, field name, profile, extra dictionary, certification level, visible
 * appearance and PDF/A preservation. The class only stores values, and every setter assigns its
 * argument directly without checking it.
 */
package it.sellatec.ellips.capi.pades;

import it.sellatec.ellips.capi.pades.enums.PadesCertificationLevel;
import it.sellatec.ellips.capi.pades.enums.PdfProfile;
import it.sellatec.ellips.capi.pdf.AdditionalDictionaryInfo;
import it.sellatec.ellips.capi.pdf.CapiPDFApparence;
import it.sellatec.ellips.capi.signature.SignatureOptions;

public class PadesSignatureOptions  extends SignatureOptions
{

    /**
     * Null until set; nothing in this class checks it.
     */
    private String ownerPassword;

    private String reason;

    private String location;

    private String fieldName;

    private PdfProfile profile;

    /**
     * Any AdditionalDictionaryInfo, such as AutenticaBinding, can be stored here; the reference is
     * kept as given.
     */
    private AdditionalDictionaryInfo additionalDictionaryInfo;

    /**
     * Defaults to NOT_CERTIFIED, so callers that never set a level get that value rather than
     * null.
     */
    private PadesCertificationLevel assignedCertificationLevel = PadesCertificationLevel.NOT_CERTIFIED;

    private CapiPDFApparence apparence;

    /**
     * False by default, so callers must turn PDF/A preservation on themselves.
     */
    private boolean preservePdfA = false;

    public PadesSignatureOptions()
    {

    }

    public String getOwnerPassword()
    {
        return ownerPassword;
    }

    public void setOwnerPassword(String ownerPassword)
    {
        this.ownerPassword = ownerPassword;
    }

    public CapiPDFApparence getApparence()
    {
        return this.apparence;
    }

    public void setApparence(CapiPDFApparence apparence)
    {
        this.apparence = apparence;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public PdfProfile getProfile() {
        return profile;
    }

    public void setProfile(PdfProfile profile) {
        this.profile = profile;
    }

    public AdditionalDictionaryInfo getAdditionalDictionaryInfo() {
        return additionalDictionaryInfo;
    }

    public void setAdditionalDictionaryInfo(AdditionalDictionaryInfo additional_dictionary_info) {
        this.additionalDictionaryInfo = additional_dictionary_info;
    }

    public PadesCertificationLevel getAssignedCertificationLevel() {
        return assignedCertificationLevel;
    }

    public void setAssignedCertificationLevel(PadesCertificationLevel assigned_certification_level) {
        this.assignedCertificationLevel = assigned_certification_level;
    }

    public boolean isPreservePdfA()
    {
        return preservePdfA;
    }

    public void setPreservePdfA(boolean preservePdfA)
    {
        this.preservePdfA = preservePdfA;
    }


}
