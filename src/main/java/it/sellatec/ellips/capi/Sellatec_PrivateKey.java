package it.sellatec.ellips.capi;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

public class Sellatec_PrivateKey implements RSAPrivateKey {

	TokenSpi tokenSpi;

	TokenSpi getTokenSpi() {
		return tokenSpi;
	}

	void setTokenSpi(TokenSpi tokenSpi) {
		this.tokenSpi = tokenSpi;
	}

	private String alias;
	private static String algorithm;

	static {
		// XOR-decode the algorithm name with a 5-character repeating key
		String encoded = "";
		char[] array = encoded.toCharArray();
		for (int i = 0, len = array.length; i < len; i++) {
			array[i] ^= ((i % 5 == 0) ? '2' : (i % 5 == 1) ? 'U' : (i % 5 == 2) ? '\u0003' : (i % 5 == 3) ? 'X' : 'G');
		}
		algorithm = new String(array).intern();
	}

	Sellatec_PrivateKey() {
		super();
	}

	Sellatec_PrivateKey(String alias) {
		super();
		this.alias = alias;
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}

	@Override
	public BigInteger getPrivateExponent() {
		return null;
	}

	@Override
	public BigInteger getModulus() {
		return null;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
