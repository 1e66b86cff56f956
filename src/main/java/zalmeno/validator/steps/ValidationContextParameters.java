/*
 * Mutable holder of what a validation step reads or records while one signature is checked:
 * validator, document, signature under test, configuration, profile, dates, certificate store, and
 * the certificates and OCSP responses gathered along the way. Steps get it as their only
 * parameter, and the step bases read its profile and config directly.
 */
package zalmeno.validator.steps;

import zalmeno.validator.ValidationDate;
import zalmeno.validator.Validator;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.bean.LevelValidation;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.ValidationProfile;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.vol.utils.Constants;

import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.TimeZone;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

public class ValidationContextParameters{
	private Validator validator;
	private TransientDocument doc;
	private SignatureInformation signature;
	/**
	 * Must be set before steps run, because the step bases read its message factory even on their
	 * error fallback.
	 */
	private ValidatorConfig config;
	/**
	 * Compared by identity in StepsUtils.filterMessageByProfile; left null, only messages tagged
	 * ALL_PROFILES or with no profile pass.
	 */
	private ValidationProfile profile;
	private ValidationDate validationDate;
	private CertDB certDB;
	private LevelValidation levelValidation;
	private ValidatedCertificate signerCertificate;
	/**
	 * Created here and given no setter, so it is never null and callers add certificates to the
	 * list that getLstCert returns.
	 */
	private  LinkedList<X509Certificate> lstCert= new LinkedList<X509Certificate>();
	/**
	 * Filled the same way: callers add responses to the list returned by getLstOcsp.
	 */
	private  LinkedList<BasicOCSPResp> lstOcsp = new  LinkedList<BasicOCSPResp>();
	/**
	 * Kept apart from validationDate; nothing here derives one from the other.
	 */
	private ValidationDate calculatedValidationDate;
	/**
	 * Defaults to Constants.DEFAULT_TIMEZONE, the same default ParserUtils.parseDoc uses, so it is
	 * non-null unless set to null.
	 */
	private TimeZone timeZone = Constants.DEFAULT_TIMEZONE;

	public Validator getValidator() {
        return validator;
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public TransientDocument getDoc() {
        return doc;
    }

    public void setDoc(TransientDocument doc) {
        this.doc = doc;
    }
	
	public SignatureInformation getSignature() {
        return signature;
    }

    public void setSignature(SignatureInformation signature) {
        this.signature = signature;
    }



	public ValidatorConfig getConfig() {
		return config;
	}

	public void setConfig(ValidatorConfig config) {
		this.config = config;
	}

	public ValidationProfile getProfile() {
		return profile;
	}

	public void setProfile(ValidationProfile profile) {
		this.profile = profile;
	}

	public ValidationDate getValidationDate() {
		return validationDate;
	}

	public void setValidationDate(ValidationDate validationDate) {
		this.validationDate = validationDate;
	}

	public CertDB getCertDB() {
		return certDB;
	}

	public void setCertDB(CertDB certDB) {
		this.certDB = certDB;
	}

	public ValidatedCertificate getSignerCertificate() {
		return signerCertificate;
	}

	public void setSignerCertificate(ValidatedCertificate signerCertificate) {
		this.signerCertificate = signerCertificate;
	}	

	public LevelValidation getLevelValidation() {
		return levelValidation;
	}

	public void setLevelValidation(LevelValidation levelValidation) {
		this.levelValidation = levelValidation;
	}

	public LinkedList<X509Certificate> getLstCert() {
		return lstCert;
	}
	
	public LinkedList<BasicOCSPResp> getLstOcsp() {
		return lstOcsp;
	}

	public ValidationDate getCalculatedValidationDate() {
		return calculatedValidationDate;
	}

	public void setCalculatedValidationDate(ValidationDate calculatedValidationDate) {
		this.calculatedValidationDate = calculatedValidationDate;
	}
	
	
}
