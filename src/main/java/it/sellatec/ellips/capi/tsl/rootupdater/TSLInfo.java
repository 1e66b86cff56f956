/*
 * Records the state of one trusted list fetched from a URL: its national id, last modification
 * date, hash, last error and parsing results. The URL is fixed at construction; the id, hash and
 * error start as empty strings, while the date and results start null.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

import it.sellatec.ellips.capi.tsl.ParsingResults;

import java.util.Date;

public class TSLInfo {
	private String url;
	private String nationalId;
	private Date lastModification;
	private String hash;
	private ParsingResults parsingResults = null;
	private String lastError;

	public TSLInfo(String url) {
		this.url = url;
		nationalId = "";
		lastError = "";
		hash = "";
	}

	public String getNationalId() {
		return nationalId;
	}

	public void setNationalId(String nationalId) {
		this.nationalId = nationalId;
	}

	public Date getLastModification() {
		return lastModification;
	}

	public void setLastModification(Date lastModification) {
		this.lastModification = lastModification;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getUrl() {
		return url;
	}

	public ParsingResults getParsingResults() {
		return parsingResults;
	}

	public void setParsingResults(ParsingResults parsingResults) {
		this.parsingResults = parsingResults;
	}

	/**
	 * Parsed means results are present; setParsingResults(null) makes the list count as unparsed
	 * again in RootUpdaterReport.
	 */
	public boolean isParsed() {
		return parsingResults != null;
	}

	public String getLastError() {
		return lastError;
	}

	public void setLastError(String lastError) {
		this.lastError = lastError;
	}
}
