package it.sellatec.ellips.capi.tsl;

import it.sellatec.ellips.capi.certdb.CertDBItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What TSLParserFactory found in one trusted list and did to the certificate DB: counters, the
 * dates of the list, the service types seen with and without additional service information,
 * and the roots it met grouped by ParsingStatus (parsedRoots holds one list per status, indexed
 * by its ordinal).
 */
public class ParsingResults {

	/** The outcome for a root certificate of the list. */
	public enum ParsingStatus {
		TRUSTED, WARNING, UNTRUSTED, REMOVED, CAISSUER
	}

	public int nProviders = 0;
	public int nServices = 0;
	public int nServiceTrusted = 0;
	public int nServiceWarning = 0;
	public int nServiceUntrusted = 0;
	public int nServiceRemoved = 0;
	public int nServiceWithoutAdditionalSrvInfo = 0;

	public int nTotalCerts = 0;
	public int nCertImported = 0;
	public int nCertImportSkipped = 0;
	public int nCertImportedByCAIssuer = 0;
	public int nCertUpdated = 0;
	public int nCertUpdateSkipped = 0;
	public int nCertRemoved = 0;
	public int nCertRemoveSkipped = 0;
	public int nCertErrors = 0;

	public Date lastUpdate = null;
	public Date nextUpdate = null;

	public List<String> serviceTypeWithAdditionalSrvInfo = new ArrayList<String>();
	public List<String> serviceTypeWithoutAdditionalSrvInfo = new ArrayList<String>();

	public List<List<CertDBItem>> parsedRoots = new ArrayList<List<CertDBItem>>();

	public ParsingResults() {
		for (int i = 0; i < ParsingStatus.values().length; i++)
			parsedRoots.add(new ArrayList<CertDBItem>());
	}
}
