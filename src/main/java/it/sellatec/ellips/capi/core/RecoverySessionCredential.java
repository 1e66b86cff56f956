package it.sellatec.ellips.capi.core;

/**
 * Stores Recovery Session info.
 */
public class RecoverySessionCredential implements SessionCredentials 
{
	/**
	 * Holds the recovery id under the name sessionid. It is set only in the constructor.
	 */
	private String sessionid;
	
	public RecoverySessionCredential(String recoveryId) 
	{
		this.sessionid = recoveryId;
	}
	
	/**
	 * Getter for property sessionid.
	 * @return Value of property sessionid.
	 */
	public String getSessionid() {
		return sessionid;
	}
}
