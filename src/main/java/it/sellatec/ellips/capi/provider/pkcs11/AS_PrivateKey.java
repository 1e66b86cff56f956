package it.sellatec.ellips.capi.provider.pkcs11;

import java.security.PrivateKey;

/**
 * The RSA private key of an {@link ASToken}: it stays on the device, so it has no encoding.
 * {@link AS_RSACipher} sends the operations with this key to the token it comes from.
 */
public class AS_PrivateKey implements PrivateKey {

	private static final long serialVersionUID = 1L;

	private final transient ASToken cryptoDev;

	public AS_PrivateKey(ASToken cryptoDev) {
		this.cryptoDev = cryptoDev;
	}

	public ASToken getCryptoDev() {
		return cryptoDev;
	}

	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}
}
