/*
 * Records the result of validating one signature or time stamp: its format, level, dates and
 * certificate, the documents it references, and nested counter-signatures and time stamps held as
 * more instances of this type. Validity and warnings combine this signer's own messages with those
 * of its certificate. The nested lists are not consulted here; ValidatedDocument walks them. The
 * constructor creates the lists empty, and they grow only through the add methods, which skip
 * equal entries.
 */
package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmeno.validator.ValidationDate;
import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.constants.SignatureFormat;

import it.sellatec.ellips.capi.signature.SignatureLevel;

import java.util.Date;
import java.util.LinkedList;

public class ValidatedSigner extends ValidatedBean {

	private String signerName;
	private LinkedList<ValidatedSigner> counterSigners;
	private LinkedList<ValidatedSigner> timeStamps;
	/**
	 * Signing certificate; while it is null, isValid returns false.
	 */
	private ValidatedCertificate cert;

	// Tipo di firma riconosciuta dalla dlli
	private SignatureFormat format;
	private ContainerFormat containerFormat;

	// Livello di firma riconosciuto dalla dlli
	private SignatureLevel level;

	// Data di firma
	private Date signatureDate;

	// Data di verifica
	private ValidationDate verificationDate;

	/**
	 * Documents covered by the signature; ValidatedDocument matches their ids against its own id,
	 * both to check digests and to check that every sub-document is covered.
	 */
	private LinkedList<ReferenceDoc> refDocs;
	
	/**
	 * Left out of JSON through both of its accessors.
	 */
	private SignatureInformation signatureInformation;
	
	public ValidatedSigner() {
		super();
		counterSigners = new LinkedList<ValidatedSigner>();
		timeStamps = new LinkedList<ValidatedSigner>();
		refDocs = new LinkedList<ReferenceDoc>();
	}

	public String getSignerName() {
		return signerName;
	}

	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}

	public SignatureFormat getFormat() {
		return format;
	}

	public void setFormat(SignatureFormat format) {
		this.format = format;
	}

	public ContainerFormat getContainerFormat() {
		return this.containerFormat;
	}

	public void setContainerFormat(ContainerFormat containerFormat) {
		this.containerFormat = containerFormat;
	}

	public SignatureLevel getLevel() {
		return level;
	}

	public void setLevel(SignatureLevel level) {
		this.level = level;
	}

	public Date getSignatureDate() {
		return signatureDate;
	}

	public void setSignatureDate(Date signatureDate) {
		this.signatureDate = signatureDate;
	}

	public ValidationDate getVerificationDate() {
		return verificationDate;
	}

	public void setVerificationDate(ValidationDate verificationDate) {
		this.verificationDate = verificationDate;
	}

	public LinkedList<ValidatedSigner> getCounterSigners() {
		return counterSigners;
	}

	/**
	 * Appends to the existing list instead of replacing it; setTimeStamps and setRefDocs work the
	 * same way.
	 */
	public void setCounterSigners(LinkedList<ValidatedSigner> all) {
		for (int i = 0; i < all.size(); i++)
			addCounterSigner(all.get(i));
	}

	@JsonIgnore
	public void addCounterSigner(ValidatedSigner obj) {
		if (!counterSigners.contains(obj))
			counterSigners.add(obj);
	}

	public LinkedList<ValidatedSigner> getTimeStamps() {
		return timeStamps;
	}

	public void setTimeStamps(LinkedList<ValidatedSigner> all) {
		for (int i = 0; i < all.size(); i++)
			addTimeStamp(all.get(i));
	}

	@JsonIgnore
	public void addTimeStamp(ValidatedSigner obj) {
		if (!timeStamps.contains(obj))
			timeStamps.add(obj);
	}

	public ValidatedCertificate getCert() {
		return cert;
	}

	public void setCert(ValidatedCertificate cert) {
		this.cert = cert;
	}

	/**
	 * Needs no ERROR message on this signer and a non-null certificate with no ERROR message of
	 * its own. Counter-signers and time stamps are not considered here.
	 */
	@Override
	public boolean isValid() {
		return super.isValid()
				&& (this.cert != null && this.cert.isValid());
	}

	/**
	 * True when this signer or its certificate carries a WARNING message; a missing certificate
	 * adds nothing to the result.
	 */
	@Override
	public boolean hasBeanWarnings() {
		return super.hasBeanWarnings()
				|| (this.cert != null && this.cert.hasBeanWarnings());
	}

	public LinkedList<ReferenceDoc> getRefDocs() {
		return refDocs;
	}

	public void setRefDocs(LinkedList<ReferenceDoc> all) {
		for (int i = 0; i < all.size(); i++)
			addRefDoc(all.get(i));
	}

	@JsonIgnore
	public void addRefDoc(ReferenceDoc obj) {
		if (!refDocs.contains(obj))
			refDocs.add(obj);
	}
	
	@JsonIgnore
	public SignatureInformation getSignatureInformation() {
		return signatureInformation;
	}

	@JsonIgnore
	public void setSignatureInformation(SignatureInformation signatureInformation) {
		this.signatureInformation = signatureInformation;
	}

	
}
