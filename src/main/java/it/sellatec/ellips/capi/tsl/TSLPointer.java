/*
 * Describes one TSL to load: its URL, an optional CertDB, a not_importable_ski list, whether its
 * XML signature is verified (on by default) and an optional archived file. parseEUStateList uses
 * the archived file instead of the network whenever it is non-null.
 */
package it.sellatec.ellips.capi.tsl;

import it.sellatec.ellips.capi.certdb.CertDB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TSLPointer {
	private String url;
	private CertDB cacerts;
   private List<String> not_importable_ski;
   private boolean verifyXMLSignature;
   private File archivedFile;

	public TSLPointer(String url) {
		this.url = url;
		this.cacerts = null;
		this.not_importable_ski = null;
		this.verifyXMLSignature = true; //default is to verify the signature of xml tsl file
		this.archivedFile = null;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public CertDB getCacerts() {
		return cacerts;
	}

	public void setCacerts(CertDB cacerts) {
		this.cacerts = cacerts;
	}

	/**
	 * Created on first use, so callers never get null and each call returns the same list
	 * instance.
	 */
	public List<String> getNot_importable_ski() {
		if (not_importable_ski == null)
			not_importable_ski = new ArrayList<String>();

		return not_importable_ski;
	}

	public boolean isVerifyXMLSignature() {
		return verifyXMLSignature;
	}

	public void setVerifyXMLSignature(boolean verifyXMLSignature) {
		this.verifyXMLSignature = verifyXMLSignature;
	}

	public File getArchivedFile() {
		return this.archivedFile;
	}

	public void setArchivedFile(File archivedFile) {
		this.archivedFile = archivedFile;
	}

}
