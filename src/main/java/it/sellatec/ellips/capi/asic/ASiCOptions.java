package it.sellatec.ellips.capi.asic;

/**
 * Class containing the common options for the generation or the input of an
 * ASiC object.
 *
 */
abstract public class ASiCOptions {

	/**
	 * Both fields stay null until MutableASiCOptions sets them or a constructor copies them from
	 * another instance.
	 */
	protected ASiCConst.ASIC_FORMAT format;
	protected ASiCConst.ASIC_SIGNATURE_TYPE signatureType;

	public ASiCConst.ASIC_FORMAT getFormat() {
		return format;
	}

	public ASiCConst.ASIC_SIGNATURE_TYPE getSignatureType() {
		return signatureType;
	}

}
