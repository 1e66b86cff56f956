package zalmeno.validator.constants;

/**
 * The Enum ValidationProfile.
 */
public enum ValidationProfile {

	/** The all profiles. */
	ALL_PROFILES(-1),

	/** The qualified electronic signature profile. */
	QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE(20),

	/** The cns advanced electronic signature profile. */
	CNS_ADVANCED_ELECTRONIC_SIGNATURE_PROFILE(15),

	/** The advanced electronic signature profile. */
	ADVANCED_ELECTRONIC_SIGNATURE_PROFILE(10),

	/** The graphometric signature profile. */
	GRAPHOMETRIC_SIGNATURE_PROFILE(5);

	/** The priority. */
	private int priority = -1;

	/**
	 * Instantiates a new validation profile.
	 *
	 * @param priority
	 *            the priority
	 */
	ValidationProfile(int priority) {
		// ALL_PROFILES holds -1, below every concrete profile; the others run from 5 for
		// graphometric up to 20 for qualified.
		this.priority = priority;
	}

}
