package zalmeno.validator.xades.bean;

import java.util.LinkedList;

/**
 * A ds:Reference of the ds:SignedInfo: its URI and Type attributes, its ds:DigestMethod algorithm,
 * its decoded ds:DigestValue and its ds:Transforms in document order.
 */
public class XadesSignatureReference {
	private String URI;
	private String type;
	private String digestMethodAlgorithm;
	private byte[] digestValue;
	private LinkedList<XadesSignatureTransform> transforms = new LinkedList<XadesSignatureTransform>();

	public String getURI() {
		return URI;
	}

	public void setURI(String URI) {
		this.URI = URI;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDigestMethodAlgorithm() {
		return digestMethodAlgorithm;
	}

	public void setDigestMethodAlgorithm(String digestMethodAlgorithm) {
		this.digestMethodAlgorithm = digestMethodAlgorithm;
	}

	public byte[] getDigestValue() {
		return digestValue;
	}

	public void setDigestValue(byte[] digestValue) {
		this.digestValue = digestValue;
	}

	public LinkedList<XadesSignatureTransform> getTransforms() {
		return transforms;
	}
}
