package zalmeno.validator.xades.bean;

/**
 * A ds:Transform of a reference, by its Algorithm attribute.
 */
public class XadesSignatureTransform {
	private String algorithm;

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}
}
