package it.sellatec.ellips.capi.rs;

import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.security.KeyStore;

/**
 * Start parameters of the tokens that take no String[] (RemoteSignatureTokenV2, the ARSS V2
 * tokens, HsmBeToken): the two service URLs, the signer's identity, the network settings, the
 * HTTP Basic and application credentials, and the key store that decrypts an automatic PIN.
 */
public class RemoteHsmInitializeParameters implements TokenParameters {

	/** A user id ("user@domain" where a domain is needed) and password, optionally acting for a delegating identity. */
	public static class Identity {
		private String userid;
		private String password;
		private Identity delegatedBy;

		public String getUserid() {
			return userid;
		}

		public void setUserid(String userid) {
			this.userid = userid;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public Identity getDelegatedBy() {
			return delegatedBy;
		}

		public void setDelegatedBy(Identity delegatedBy) {
			this.delegatedBy = delegatedBy;
		}
	}

	private String url1;
	private String url2;
	private Identity identity;
	private NetworkConfig networkConfig;
	private String basicAuthUser;
	private String basicAuthPwd;
	private String applicationUser;
	private String applicationPassword;
	private KeyStore store;
	private String storePassword;
	private boolean enforceMode = true;

	public String getUrl1() {
		return url1;
	}

	public void setUrl1(String url1) {
		this.url1 = url1;
	}

	public String getUrl2() {
		return url2;
	}

	public void setUrl2(String url2) {
		this.url2 = url2;
	}

	public Identity getIdentity() {
		return identity;
	}

	public void setIdentity(Identity identity) {
		this.identity = identity;
	}

	public NetworkConfig getNetworkConfig() {
		return networkConfig;
	}

	public void setNetworkConfig(NetworkConfig networkConfig) {
		this.networkConfig = networkConfig;
	}

	public String getBasicAuthUser() {
		return basicAuthUser;
	}

	public void setBasicAuthUser(String basicAuthUser) {
		this.basicAuthUser = basicAuthUser;
	}

	public String getBasicAuthPwd() {
		return basicAuthPwd;
	}

	public void setBasicAuthPwd(String basicAuthPwd) {
		this.basicAuthPwd = basicAuthPwd;
	}

	public String getApplicationUser() {
		return applicationUser;
	}

	public void setApplicationUser(String applicationUser) {
		this.applicationUser = applicationUser;
	}

	public String getApplicationPassword() {
		return applicationPassword;
	}

	public void setApplicationPassword(String applicationPassword) {
		this.applicationPassword = applicationPassword;
	}

	public KeyStore getStore() {
		return store;
	}

	public void setStore(KeyStore store) {
		this.store = store;
	}

	public String getStorePassword() {
		return storePassword;
	}

	public void setStorePassword(String storePassword) {
		this.storePassword = storePassword;
	}

	public boolean isEnforceMode() {
		return enforceMode;
	}

	public void setEnforceMode(boolean enforceMode) {
		this.enforceMode = enforceMode;
	}
}
