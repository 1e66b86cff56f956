package it.sellatec.ellips.capi.asic;

/**
 * Class containing the common options for the generation or the input of an
 * ASiC object. Cannot be modified after generation.
 *
 */
public class ImmutableASiCOptions extends ASiCOptions {

	/**
	 * Copies both fields. Enum values are shared, so later changes to that do not show here.
	 */
	public ImmutableASiCOptions(ASiCOptions that) {
		this.format = that.format;
		this.signatureType = that.signatureType;
	}

}
