package it.sellatec.ellips.capi.signature;

import java.security.KeyStore;
import java.util.Date;

/**
 * Key material and signing settings. Fields start as null or false and are not checked here;
 * SignatureGenerator checks them.
 */
public class SignatureOptions extends BaseSignatureOptions {

	private KeyStore keyStore = null;
	private String alias = null;
	/**
	 * When null, the key is read from the keystore with a null password.
	 */
	private String keyStorePassword = null;
	/**
	 * Stored as given; no default time is applied here.
	 */
	private Date signingTime = null;

	/** Flag controlling if certificate chain should be included in signature or not
	 */
	private boolean includeCertificateChain = false;



	/**
	 * @return the KeyStore
	 */
	public KeyStore getKeyStore() {
		return keyStore;
	}

	/**
	 * @param keyStore
	 *            the KeyStore to set
	 */
	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	/**
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * @param alias
	 *            the alias to set
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	
	public Date getSigningTime() {
		return signingTime;
	}

	public void setSigningTime(Date signingTime) {
		this.signingTime = signingTime;
	}

	/**
     * @return the includeCertificateChain
     */
    public boolean isIncludeCertificateChain() {
        return includeCertificateChain;
    }

    /**
     * @param includeCertificateChain the includeCertificateChain to set
     */
    public void setIncludeCertificateChain(boolean includeCertificateChain) {
        this.includeCertificateChain = includeCertificateChain;
    }

}
