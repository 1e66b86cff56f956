/*
 * Mutable holder for the credentials and endpoints a session needs: main, delegated, basic-auth
 * and application logins, two server URLs and a certificate alias. TSA and DTS client values are
 * not kept in fields here but forwarded to one TSAData object. That object is created by the first
 * TSA or DTS client setter call, and until then every TSA getter and getTsaData return null.
 */
package it.ralvanex.ca.utils;

import it.sellatec.ellips.capi.tsa.TSAData;

public class UserData {
	/**
	 * Plain fields with no validation; each setter stores whatever it is given, null included.
	 */
	private String username;
	private String password;
	private String domain;
	private String delegatedUsername;
	private String delegatedPassword;
	private String delegatedDomain;	
	private String basicAuthUsername;
	private String basicAuthPassword;
	private String applicationUsername;   // Username protocollo applicativo
	private String applicationPassword;   // Password protocollo applicativo

	private String serverUrl1;
	private String serverUrl2;
	/**
	 * Keeps "AS0" until setAliasCertId replaces it.
	 */
	private String aliasCertId = "AS0"; // Alias Certificato di Firma solo per i DTS
	
	/* Credenziali usati per l'accesso al TSA montati in locale */
	private TSAData tsaData;

	public String getDelegatedUsername() {
		return delegatedUsername;
	}

	public void setDelegatedUsername(String delegatedUsername) {
		this.delegatedUsername = delegatedUsername;
	}

	public String getDelegatedPassword() {
		return delegatedPassword;
	}

	public void setDelegatedPassword(String delegatedPassword) {
		this.delegatedPassword = delegatedPassword;
	}

	public String getDelegatedDomain() {
		return delegatedDomain;
	}

	public void setDelegatedDomain(String delegatedDomain) {
		this.delegatedDomain = delegatedDomain;
	}
	
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getServerUrl1() {
		return serverUrl1;
	}

	public void setServerUrl1(String serverUrl1) {
		this.serverUrl1 = serverUrl1;
	}

	public String getServerUrl2() {
		return serverUrl2;
	}

	public void setServerUrl2(String serverUrl2) {
		this.serverUrl2 = serverUrl2;
	}

	public String getBasicAuthUsername() {
		return basicAuthUsername;
	}

	public void setBasicAuthUsername(String basicAuthUsername) {
		this.basicAuthUsername = basicAuthUsername;
	}

	public String getBasicAuthPassword() {
		return basicAuthPassword;
	}

	public void setBasicAuthPassword(String basicAuthPassword) {
		this.basicAuthPassword = basicAuthPassword;
	}

	public String getApplicationUsername() {
		return applicationUsername;
	}

	public void setApplicationUsername(String applicationUsername) {
		this.applicationUsername = applicationUsername;
	}

	public String getApplicationPassword() {
		return applicationPassword;
	}

	public void setApplicationPassword(String applicationPassword) {
		this.applicationPassword = applicationPassword;
	}	
	
	/**
	 * Returns null both when no TSA setter has run and when the value was set to null, so callers
	 * cannot tell these cases apart.
	 */
	public String getTsaUsername() {
		if(tsaData == null)
		{
			return null;
		}		
		else
		{
			return tsaData.getTSAUser();
		}
	}

	/**
	 * Creates the TSAData only if it is absent, so setting one TSA value keeps the values already
	 * stored on the same object.
	 */
	public void setTsaUsername(String tsaUsername) {
		if(tsaData == null)
		{
			tsaData = new TSAData();			
		}
			tsaData.setTSAUser(tsaUsername);		
	}

	public String getTsaPassword() {
		if(tsaData == null)
		{
			return null;
		}		
		else
		{
			return tsaData.getTSAPassword();
		}
	}

	public void setTsaPassword(String tsaPassword) {
		if(tsaData == null)
		{
			tsaData = new TSAData();			
		}
		tsaData.setTSAPassword(tsaPassword);	
	}

	public String getTsaUrl() {
		if(tsaData == null)
		{
			return null;
		}		
		else
		{
			return tsaData.getTSAUrl();
		}
	}

	public void setTsaUrl(String tsaUrl) {
		if(tsaData == null)
		{
			tsaData = new TSAData();			
		}
		tsaData.setTSAUrl(tsaUrl);	
	}
	
	public String getTsaAlternativeUsername() {
		if(tsaData == null)
		{
			return null;
		}		
		else
		{
			return tsaData.getTSAAlternativeUser();
		}
	}

	/**
	 * Alternative TSA values are stored in the same TSAData as the primary ones, so any of these
	 * setters creates the shared object.
	 */
	public void setTsaAlternativeUsername(String tsaUsername) {
		if(tsaData == null)
		{
			tsaData = new TSAData();			
		}
			tsaData.setTSAAlternativeUser(tsaUsername);		
	}

	public String getTsaAlternativePassword() {
		if(tsaData == null)
		{
			return null;
		}		
		else
		{
			return tsaData.getTSAAlternativePassword();
		}
	}

	public void setTsaAlternativePassword(String tsaPassword) {
		if(tsaData == null)
		{
			tsaData = new TSAData();			
		}
		tsaData.setTSAAlternativePassword(tsaPassword);	
	}

	public String getTsaAlternativeUrl() {
		if(tsaData == null)
		{
			return null;
		}		
		else
		{
			return tsaData.getTSAAlternativeUrl();
		}
	}

	public void setTsaAlternativeUrl(String tsaUrl) {
		if(tsaData == null)
		{
			tsaData = new TSAData();			
		}
		tsaData.setTSAAlternativeUrl(tsaUrl);	
	}

	/**
	 * Returns the stored object itself, so changes made through it show up in the TSA getters
	 * here. It stays null until a TSA or DTS setter runs.
	 */
	public TSAData getTsaData()
	{
		return tsaData;
	}

	public String getAliasCertId() {
		return aliasCertId;
	}

	public void setAliasCertId(String aliasCertId) {
		this.aliasCertId = aliasCertId;
	}

	/**
	 * Creates the TSAData if needed, so getTsaData becomes non-null even when no TSA value has
	 * been set.
	 */
	public void setDTSClient(String dtsClient)
	{
		if(tsaData == null)
		{
			tsaData = new TSAData();			
		}
		tsaData.setDtsClient(dtsClient);	
	}

	public String getDTSClient()
	{
		if(tsaData == null)
		{
			return null;
		}		
		else
		{
			return tsaData.getDtsClient();
		}
	}	

}
