/*
 * Result of open_session: the inherited code and message plus the session id.
 */
package zalmeno.capi.hsmservice.beans;

public class HsmOpenSessionReturn extends HsmUtilsReturn{
	private String sessionid=null;

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}
}
