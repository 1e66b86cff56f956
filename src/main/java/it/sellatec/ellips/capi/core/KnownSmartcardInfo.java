package it.sellatec.ellips.capi.core;

/**
 * ATR has no setter and stays as constructed. The primary and backup library IDs can be replaced
 * later.
 */
public class KnownSmartcardInfo {

	/**
	 * IDlib becomes the primary library ID and IDbackuplib the backup. Nothing here rejects null
	 * for either.
	 */
	public KnownSmartcardInfo(String ATR, String description, String IDlib, String IDbackuplib) {
		this.atr = ATR;
		this.descr = description;
		this.id1 = IDlib;
		id2 = IDbackuplib;
	}

	public String getATR() {
		return atr;
	}

	public String getP11LibraryID() {
		return id1;
	}

	public String getBackupP11LibraryID() {
		return id2;
	}

	public String getDescription() {
		return this.descr;
	}

	public void setDescription(String description) {
		this.descr = description;
	}

	public void setP11LibraryID(String P11) {
		id1 = P11;
	}

	public void setBackupP11LibraryID(String P11) {
		id2 = P11;
	}

	private String atr = null;

	private String id1 = null;

	private String id2 = null;

	private String descr = null;

}
