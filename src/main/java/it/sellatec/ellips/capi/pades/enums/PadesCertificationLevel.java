package it.sellatec.ellips.capi.pades.enums;

/**
 * Certification level given to a new PAdES signature (written as the P value of its DocMDP
 * transform).
 */
public enum PadesCertificationLevel {
	NOT_CERTIFIED(0),
	CERTIFIED_NO_CHANGES_ALLOWED(1),
	CERTIFIED_SIGN_FORM_FILLING(2),
	CERTIFIED_SIGN_FORM_FILLING_AND_ANNOTATIONS(3);

	private final int liv;

	PadesCertificationLevel(int liv) {
		this.liv = liv;
	}

	public int getLiv() {
		return liv;
	}
}
