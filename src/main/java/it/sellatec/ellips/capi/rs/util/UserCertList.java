/*
 * Holds two lists of Cert entries, app1 and app2; each is null, not empty, until set.
 */
package it.sellatec.ellips.capi.rs.util;

import java.util.List;

public class UserCertList {
	private List<Cert> app1;
	private List<Cert> app2;

	public List<Cert> getApp1() {
		return app1;
	}

	public void setApp1(List<Cert> app1) {
		this.app1 = app1;
	}

	public List<Cert> getApp2() {
		return app2;
	}

	public void setApp2(List<Cert> app2) {
		this.app2 = app2;
	}
}
