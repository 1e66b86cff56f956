package zalmeno.validator.constants;

/**
 * The Enum ValidationSignatureFormats.
 */
public enum ValidationSignatureFormats {

	/** The all signature formats. */
	ALL_SIGNATURE_FORMATS(null),

	/** The cades. */
	CADES(SignatureFormat.CADES),

	/** The pades. */
	PADES(SignatureFormat.PADES),

	/** The xades. */
	XADES(SignatureFormat.XADES),

	/** The tst. */
	TST(SignatureFormat.TST);

	/** The format. */
	private SignatureFormat format = null;

	/**
	 * Instantiates a new validation signature formats.
	 *
	 * @param format
	 *            the format
	 */
	ValidationSignatureFormats(SignatureFormat format) {
		this.format = format;
	}

	/**
	 * Gets the format.
	 *
	 * @return the format
	 */
	public SignatureFormat getFormat() {
		// Returns null only for ALL_SIGNATURE_FORMATS; every other constant carries the
		// SignatureFormat of the same name.
		return format;
	}
}
