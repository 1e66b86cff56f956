package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * The server side of an ExternalServerToken: the token hands its session, lookup and signing
 * calls to the helper set with setCurrent_helper.
 */
public abstract class ExternalServerHelper {

	public abstract void openSession(boolean asSO, String pin) throws CapiException;

	public abstract void closeSession() throws CapiException;

	public abstract boolean isSessionOpen() throws CapiException;

	/** @return the certificate of alias, Base64 encoded */
	public abstract String getCert(String alias) throws CapiException;

	public abstract PublicKey getPublicKey(String alias) throws CapiException;

	public abstract PrivateKey getPrivateKey(String alias) throws CapiException;

	public abstract byte[] doSign(byte[] digest, String alias, int mode) throws CapiException;

	public abstract String[] listObjects(String expr, byte type) throws CapiException;

	public abstract boolean exist(String alias) throws CapiException;
}
