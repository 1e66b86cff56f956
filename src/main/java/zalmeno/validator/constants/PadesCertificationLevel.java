package zalmeno.validator.constants;

/**
 * Certification level of a PAdES signature (the P value of its DocMDP transform).
 */
public enum PadesCertificationLevel {
	NOT_CERTIFIED(0),
	CERTIFIED_NO_CHANGES_ALLOWED(1),
	CERTIFIED_SIGN_FORM_FILLING(2),
	CERTIFIED_SIGN_FORM_FILLING_AND_ANNOTATIONS(3);

	private final int levelValue;

	PadesCertificationLevel(int levelValue) {
		this.levelValue = levelValue;
	}

	public int getLevelValue() {
		return levelValue;
	}
}
