package it.sellatec.ellips.capi.asic;

/**
 * Class containing the common options for the generation or the input of an
 * ASiC object. Can be modified after generation.
 *
 */
public class MutableASiCOptions extends ASiCOptions {

	/**
	 * There are no checks here. A null format or type only fails later, when a container is built
	 * from these options.
	 */
	public void setFormat(ASiCConst.ASIC_FORMAT format) {
		this.format = format;
	}

	public void setSignatureType(ASiCConst.ASIC_SIGNATURE_TYPE signatureType) {
		this.signatureType = signatureType;
	}

}
