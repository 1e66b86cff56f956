/*
 * Represents a private key that holds no key material itself, only an alias, a TokenSpi device
 * reference and a companion public key. The algorithm comes from the PureSWKey private key spec
 * for that subclass, otherwise from the public key.
 */
package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.provider.PureSWKey;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

public class Sellatec_PrivateKey implements PrivateKey {

	TokenSpi cryptoDev = null;
	
	public TokenSpi getCryptoDev() {
		return cryptoDev;
	}

	public void setCryptoDev(TokenSpi cryptoDev) {
		this.cryptoDev = cryptoDev;
	}
	
	public Sellatec_PrivateKey() {}
	
	public Sellatec_PrivateKey(String alias) {
		this.alias = alias;
	}
	
	public String getAlias() {
		return alias;
	}

	PublicKey publicInfo = null;
	private String alias = null;
	
	public BigInteger getPrivateExponent() {
		return null;
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public String getAlgorithm() {
		// Objects other than PureSWKey need setPublicInfo called first, since the algorithm is
		// read from publicInfo.
		if (this instanceof PureSWKey)
			return ((PureSWKey)this).getPrivateKeySpi().getAlgorithm();
		else
			return publicInfo.getAlgorithm();
	}

	@Override
	public byte[] getEncoded() {
		// Encoding, format and private exponent are all reported as null.
		return null;
	}

	@Override
	public String getFormat() {
		return null;
	}

	public PublicKey getPublicInfo() {
		return publicInfo;
	}

	public void setPublicInfo(PublicKey publicInfo) {
		this.publicInfo = publicInfo;
	}
}
