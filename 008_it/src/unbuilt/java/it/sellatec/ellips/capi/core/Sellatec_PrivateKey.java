/*
 * An RSA private key that carries only an alias, a modulus and a TokenSpi reference, which
 * identify a key held elsewhere; exponent, encoding and format return null.
 */
package it.sellatec.ellips.capi.core;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

public class Sellatec_PrivateKey implements RSAPrivateKey {

	/**
	 * Stays null until setCryptoDev is called; neither constructor sets it.
	 */
	TokenSpi cryptoDev = null;
	BigInteger modulus = null;
	
	public TokenSpi getCryptoDev(){
		return cryptoDev;
	}
	public void setCryptoDev(TokenSpi cryptoDev) {
		this.cryptoDev = cryptoDev;
	}
	public Sellatec_PrivateKey(){		
	}
	public Sellatec_PrivateKey(String alias){
		this.alias = alias;
	}
	public String getAlias(){
		return this.alias;
	}
	private String alias = null;
	@Override
	public BigInteger getPrivateExponent() {
		// The exponent is not held here, so callers get null.
		return null;
	}
	public void setAlias(String alias){
		this.alias = alias;
	}
	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}

	@Override
	public String getFormat() {		
		return null;
	}

	@Override
	public BigInteger getModulus() {
		return modulus;
	}
	public void setModulus(BigInteger modulus) {
		this.modulus = modulus;
	}

}
