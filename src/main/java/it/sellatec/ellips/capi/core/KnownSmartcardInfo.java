/*
 * Pairs a card ATR with a description and with primary and backup PKCS#11 library IDs. The ATR has
 * no setter, so it cannot change after construction, while the other three can be replaced.
 */
package it.sellatec.ellips.capi.core;

public class KnownSmartcardInfo {

	public KnownSmartcardInfo(String ATR, String description, String IDlib, String IDbackuplib) {
		this.atr = ATR;
		this.descr = description;
		this.p11LibraryId = IDlib;
		backupP11LibraryId = IDbackuplib;
	}

	public String getATR() {
		return atr;
	}

	public String getP11LibraryID() {
		return p11LibraryId;
	}

	public String getBackupP11LibraryID() {
		return backupP11LibraryId;
	}

	public String getDescription() {
		return this.descr;
	}

	public void setDescription(String description) {
		this.descr = description;
	}

	public void setP11LibraryID(String P11) {
		p11LibraryId = P11;
	}

	public void setBackupP11LibraryID(String P11) {
		backupP11LibraryId = P11;
	}

	private String atr = null;

	private String p11LibraryId = null;

	private String backupP11LibraryId = null;

	private String descr = null;

}
