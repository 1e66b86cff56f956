/*
 * Like TempPwdResponse but without a description; it adds a cns_session string next to status and
 * tmppwd.
 */
package it.ralvanex.signservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TempPwdResponseEx {
	private String status;
	private String tmppwd;
	/**
	 * JSON name cns_session, underscore included, from getCns_session; a missing member leaves it
	 * null.
	 */
	private String cns_session;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTmppwd() {
		return tmppwd;
	}

	public void setTmppwd(String tmppwd) {
		this.tmppwd = tmppwd;
	}

	public String getCns_session() {
		return cns_session;
	}

	public void setCns_session(String cns_session) {
		this.cns_session = cns_session;
	}
}
