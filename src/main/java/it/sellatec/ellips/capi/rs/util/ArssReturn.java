/*
 * Holds a single status string, which stays null until setStatus runs.
 */
package it.sellatec.ellips.capi.rs.util;

public class ArssReturn {
	private String status;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
