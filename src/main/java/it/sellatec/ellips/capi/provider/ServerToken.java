/*
 * Abstract base for a token bound to one alias, kept in thealias. Subclasses supply the
 * certificate, the key objects, signing of a given hash and decryption, with a pin-taking
 * getRSACred paired with releaseRSACred.
 */
package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;

import java.security.PrivateKey;
import java.security.PublicKey;

public abstract class ServerToken {
	public ServerToken(String alias) throws CapiException {
		thealias = alias;
	}

	protected String thealias = null;

	public abstract String getCertificate() throws CapiException;

	public abstract void getRSACred(String pinKey) throws CapiException;

	public abstract void releaseRSACred() throws CapiException;

	public abstract byte[] getRSAKeyCert() throws CapiException;

	public abstract PublicKey getPublicKey() throws CapiException;

	public abstract PrivateKey getPrivateKey() throws CapiException;

	public abstract byte[] doSign(byte[] hash) throws CapiException;

	public abstract byte[] doDecrypt(byte[] data) throws CapiException;

	public abstract void print(String mess);


}
