/*
 * Holds one PKCS#11 library entry as plain strings: an ID and description plus the library, slot,
 * flags and timeout. The ID is fixed once constructed, while the others have setters.
 */
package it.sellatec.ellips.capi.core;

public class KnownP11LibraryInfo {

	/**
	 * Leaves library, slot, flags and timeout null until set.
	 */
	protected KnownP11LibraryInfo(String ID, String description) {
		this.ID = ID;
		this.descr = description;
	}

	public KnownP11LibraryInfo(String ID, String description, String p11lib, String slot, String flags, String timeout) {
		this.ID = ID;
		this.descr = description;
		this.p11lib = p11lib;
		this.slot = slot;
		this.flags = flags;
		this.timeout = timeout;
	}

	public String getID() {
		return ID;
	}

	public String getDescription() {
		return this.descr;
	}

	public String getp11lib() {
		return this.p11lib;
	}

	public String getslot() {
		return this.slot;
	}

	public String getflags() {
		return this.flags;
	}

	public String gettimeout() {
		return this.timeout;
	}

	public void settimeout(String timeout) {
		this.timeout = timeout;
	}

	public void setflags(String flags) {
		this.flags = flags;
	}

	public void setslot(String slot) {
		this.slot = slot;
	}

	public void setp11lib(String p11lib) {
		this.p11lib = p11lib;
	}

	public void setDescription(String descr) {
		this.descr = descr;
	}

	private String ID = null;

	private String descr = null;

	private String p11lib = null;

	private String slot = null;
	private String flags = null;
	private String timeout = null;
}
