/*
 * Holds the URL, policy and credentials of a primary and an alternative timestamp server, plus the
 * class name of the client meant to use them. The no-argument constructor fills in a default
 * primary URL and empty strings. The other constructors store exactly what they are given, nulls
 * included, and the clients in this package pass null as the policy.
 */
package it.sellatec.ellips.capi.tsa;

public class TSAData {
	private String TSAUrl = null;
	private String TSAAlternativeUrl = null;
	private String TSAAlternativeUser = null;
	private String TSAAlternativePassword = null;
	private String TSAPolicy = null;
	private String TSAUser = null;
	private String TSAPassword = null;
	/**
	 * Fully qualified class name, which defaults to the client class in this package; only the
	 * eight-argument constructor and the setter change it.
	 */
	private String dtsClient = "it.sellatec.ellips.capi.tsa.ArubaDTSClient";
	
	/**
	 * Every field but the URL starts as an empty string, not null.
	 */
	public TSAData() {
		TSAUrl = "https://timestamp.example/tsa/ngrequest.php";
		
		TSAAlternativeUrl="";
		TSAAlternativeUser="";
		TSAAlternativePassword="";
		TSAPolicy="";
		TSAUser="";
		TSAPassword="";
	}

	/**
	 * Parameter order differs from field order: the alternative user and password come last, after
	 * the primary credentials.
	 */
	public TSAData(String tsaURL, String tsaAltUrl, String tsaPolicy, String tsaUser, String tsaPassword, String tsaAltUser, String tsaAltPassword) {
		TSAUrl = tsaURL;
		TSAAlternativeUrl = tsaAltUrl;
		TSAAlternativeUser = tsaAltUser;
		TSAAlternativePassword = tsaAltPassword;
		TSAPolicy = tsaPolicy;
		TSAUser = tsaUser;
		TSAPassword = tsaPassword;
	}
	
	/**
	 * Same as the seven-argument form but also sets the client class name; a null here replaces
	 * the default.
	 */
	public TSAData(String tsaURL, String tsaAltUrl, String tsaPolicy, String tsaUser, String tsaPassword, String tsaAltUser, String tsaAltPassword, String dtsClient) {
		TSAUrl = tsaURL;
		TSAAlternativeUrl = tsaAltUrl;
		TSAAlternativeUser = tsaAltUser;
		TSAAlternativePassword = tsaAltPassword;
		TSAPolicy = tsaPolicy;
		TSAUser = tsaUser;
		TSAPassword = tsaPassword;
		this.dtsClient = dtsClient;
	}

	public String getTSAAlternativeUrl() {
		return TSAAlternativeUrl;
	}

	public void setTSAAlternativeUrl(String TSAAlternativeUrl) {
		this.TSAAlternativeUrl = TSAAlternativeUrl;
	}

	public String getTSAAlternativeUser() {
		return TSAAlternativeUser;
	}

	public void setTSAAlternativeUser(String TSAAlternativeUser) {
		this.TSAAlternativeUser = TSAAlternativeUser;
	}

	public String getTSAAlternativePassword() {
		return TSAAlternativePassword;
	}

	public void setTSAAlternativePassword(String TSAAlternativePassword) {
		this.TSAAlternativePassword = TSAAlternativePassword;
	}

	public String getTSAPolicy() {
		return TSAPolicy;
	}

	public void setTSAPolicy(String TSAPolicy) {
		this.TSAPolicy = TSAPolicy;
	}

	public String getTSAUrl() {
		return TSAUrl;
	}

	public void setTSAUrl(String TSAUrl) {
		this.TSAUrl = TSAUrl;
	}

	public String getTSAUser() {
		return TSAUser;
	}

	public void setTSAUser(String TSAUser) {
		this.TSAUser = TSAUser;
	}

	public String getTSAPassword() {
		return TSAPassword;
	}

	public void setTSAPassword(String TSAPassword) {
		this.TSAPassword = TSAPassword;
	}

	public String getDtsClient() {
		return dtsClient;
	}

	public void setDtsClient(String dtsClient) {
		this.dtsClient = dtsClient;
	}

}
