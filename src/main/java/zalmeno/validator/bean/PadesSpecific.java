/*
 * Plain mutable holder with one getter and setter per field and no checks or derived values, so
 * whatever a parser stores is read back unchanged. Reference fields start null and boolean flags
 * start false, so a flag that no code has set reads the same as one set to false.
 */
package zalmeno.validator.bean;

import zalmeno.validator.constants.PadesCertificationLevel;

/**
 * What a PAdES signature adds to the common signature information: its dictionary entries,
 * certification level and what the later revisions of the document change.
 */
public class PadesSpecific {
	private String subFilter;
	private String reason;
	private String location;
	/**
	 * Kept as text rather than a Date, so nothing here parses or checks its format, and a caller
	 * that compares dates must parse it first.
	 */
	private String signatureDate;
	/**
	 * Null until set, not NOT_CERTIFIED, so callers must tell an unset level apart from
	 * NOT_CERTIFIED, whose getLevelValue is 0; the other levels give 1 to 3.
	 */
	private PadesCertificationLevel certificationLevel;
	/**
	 * The four next-revision flags are independent: setting one leaves the others unchanged, and
	 * nothing here keeps them consistent with allRevisionsCovered.
	 */
	private boolean nextRevisionsUpdateAnnotation;
	private boolean nextRevisionsUpdateForm;
	private boolean nextRevisionsUpdateObject;
	private boolean nextRevisionsSigned;
	private boolean allRevisionsCovered;
	private boolean certInDictionary;
	private boolean multipleSigners;

	public String getSubFilter() {
		return subFilter;
	}
	public void setSubFilter(String subFilter) {
		this.subFilter = subFilter;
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

	public String getSignatureDate() {
		return signatureDate;
	}
	public void setSignatureDate(String signatureDate) {
		this.signatureDate = signatureDate;
	}

	public PadesCertificationLevel getCertificationLevel() {
		return certificationLevel;
	}
	/**
	 * Accepts null, which returns the level to the unset state.
	 */
	public void setCertificationLevel(PadesCertificationLevel certificationLevel) {
		this.certificationLevel = certificationLevel;
	}

	public boolean isNextRevisionsUpdateAnnotation() {
		return nextRevisionsUpdateAnnotation;
	}
	public void setNextRevisionsUpdateAnnotation(boolean nextRevisionsUpdateAnnotation) {
		this.nextRevisionsUpdateAnnotation = nextRevisionsUpdateAnnotation;
	}

	public boolean isNextRevisionsUpdateForm() {
		return nextRevisionsUpdateForm;
	}
	public void setNextRevisionsUpdateForm(boolean nextRevisionsUpdateForm) {
		this.nextRevisionsUpdateForm = nextRevisionsUpdateForm;
	}

	public boolean isNextRevisionsUpdateObject() {
		return nextRevisionsUpdateObject;
	}
	public void setNextRevisionsUpdateObject(boolean nextRevisionsUpdateObject) {
		this.nextRevisionsUpdateObject = nextRevisionsUpdateObject;
	}

	public boolean isNextRevisionsSigned() {
		return nextRevisionsSigned;
	}
	public void setNextRevisionsSigned(boolean nextRevisionsSigned) {
		this.nextRevisionsSigned = nextRevisionsSigned;
	}

	public boolean isAllRevisionsCovered() {
		return allRevisionsCovered;
	}
	public void setAllRevisionsCovered(boolean allRevisionsCovered) {
		this.allRevisionsCovered = allRevisionsCovered;
	}

	public boolean isCertInDictionary() {
		return certInDictionary;
	}
	public void setCertInDictionary(boolean certInDictionary) {
		this.certInDictionary = certInDictionary;
	}

	public boolean isMultipleSigners() {
		return multipleSigners;
	}
	public void setMultipleSigners(boolean multipleSigners) {
		this.multipleSigners = multipleSigners;
	}
}
