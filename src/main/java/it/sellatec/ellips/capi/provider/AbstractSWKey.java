package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A software key kept by a SoftToken: its encoded (PIN protected) form and the PIN that opens it.
 * SoftToken stores the class name of each key and rebuilds it with the no-argument constructor
 * followed by setAlias, setEncoded and setPin.
 */
public abstract class AbstractSWKey extends Sellatec_PrivateKey {

	protected String pin = null;
	protected byte[] encoded = null;

	public AbstractSWKey() {
		super();
	}

	public AbstractSWKey(String alias, String pin, byte[] encoded) {
		super(alias);
		this.pin = pin;
		this.encoded = encoded;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public void setEncoded(byte[] encoded) {
		this.encoded = encoded;
	}

	/** Prepares the key for doFinal with a Cipher transformation and mode. */
	public abstract void init(String alg, int mode);

	public abstract byte[] doFinal(byte[] bytes, int mode);

	public abstract PrivateKey getPrivateKeySpi();

	public abstract PublicKey getPublicKey();

	/** Encodes the key again under newPin, which becomes the key's PIN. */
	public abstract byte[] getForcedEncoded(String newPin);

	@Override
	public abstract byte[] getEncoded();
}
